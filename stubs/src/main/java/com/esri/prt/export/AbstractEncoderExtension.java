/* Stand-in for CityEngine's com.esri.prt.export.AbstractEncoderExtension (procedural runtime export, not published):
 * an encoder of the procedural runtime, known by its id (its class name), with its options and their defaults. */
package com.esri.prt.export;

import com.esri.prt.clients.ce.CEClientException;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.GenerateJob;
import com.procedural.cga.CEModelGenerateContext;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractEncoderExtension {
	public String getId() {
		return getClass().getName();
	}

	/** @return the options the encoder takes, with their default values */
	public abstract Map<String, Object> getDefaultOptions();

	/** Encodes the models of the context's derivables, writing through the job's streams. */
	public abstract void encode(GenerateJob job, CEModelGenerateContext context, EncoderOptions options,
			IProgressMonitor monitor) throws IOException, CEClientException;
}
