/* Stand-in for CityEngine's com.procedural.cga.CERuleFile (host API, not published): the CGA rule file of a shape, named
 * by its attribute /ce/rule/ruleFile relative to the open scene's project. Nothing is compiled here: the rule file's
 * "compiled" form is the rule file itself. */
package com.procedural.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cityengine.version.CEFolder;

import java.net.URI;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

public class CERuleFile {
	private final IFile file;

	private CERuleFile(IFile file) {
		this.file = file;
	}

	/** @return the rule file of the shape, null if it has none or it does not exist */
	public static CERuleFile getRuleFile(IDerivable derivable) {
		if (!(derivable.getDerivableSource() instanceof CESingleDerivableSource shape))
			return null;
		String path = shape.model.getAttributeMap().getString(derivable, "/ce/rule/ruleFile");
		IProject project = CEFolder.getCurrentProject();
		IFile file = path == null || project == null ? null : project.getFile(new Path(path));
		return file != null && file.exists() ? new CERuleFile(file) : null;
	}

	/** @return the location of the compiled rule */
	public URI getCGBURI() {
		return WorkspaceResources.toFile(file).toURI();
	}
}
