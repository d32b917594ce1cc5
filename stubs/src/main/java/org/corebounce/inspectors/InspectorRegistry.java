/* Stand-in for CityEngine's org.corebounce.inspectors.InspectorRegistry (host API, not published): the inspectors the
 * plug-ins register (through java.util.ServiceLoader) and the file adapters they add. */
package org.corebounce.inspectors;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.corebounce.io.MIME;

public class InspectorRegistry {
	private static final List<IFileAdapter> FILE_ADAPTERS = new ArrayList<>();

	public static synchronized void addFileAdapter(IFileAdapter adapter) {
		FILE_ADAPTERS.add(adapter);
	}

	/** @return new inspectors for the object: those whose input type it has, or that load the file it stands for. */
	static List<AbstractInspector<?>> createInspectors(Object object) {
		List<AbstractInspector<?>> result = new ArrayList<>();
		for (AbstractInspector<?> inspector : ServiceLoader.load(AbstractInspector.class)) {
			if (inputType(inspector).isInstance(object) || toFile(object, inspector) != null)
				result.add(inspector);
		}
		return result;
	}

	/** @return the file the object stands for if the inspector supports its content type, else null. */
	static File toFile(Object object, AbstractInspector<?> inspector) {
		List<File> candidates = new ArrayList<>();
		if (object instanceof File f)
			candidates.add(f);
		synchronized (InspectorRegistry.class) {
			for (IFileAdapter a : FILE_ADAPTERS)
				candidates.add(a.adapt(object));
		}
		for (File f : candidates)
			if (f != null && MIME.match(MIME.getContentTypesFor(f), inspector.getSupportedContentTypes()))
				return f;
		return null;
	}

	private static Class<?> inputType(AbstractInspector<?> inspector) {
		for (Class<?> c = inspector.getClass(); c != null; c = c.getSuperclass()) {
			Type t = c.getGenericSuperclass();
			if (t instanceof ParameterizedType p && p.getRawType() == AbstractInspector.class
					&& p.getActualTypeArguments()[0] instanceof Class<?> input)
				return input;
		}
		return Object.class;
	}
}
