/* Stand-in for CityEngine's com.esri.prt.clients.ce.GenerateJob (procedural runtime client API, not published): one
 * generation: the encoder runs on the context's derivables and writes its output through the streams that the job's
 * subclass makes. */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.prt.export.AbstractEncoderExtension;
import com.procedural.cga.CEModelGenerateContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class GenerateJob {
	private final AbstractEncoderExtension encoder;
	private final CEModelGenerateContext context;
	private final EncoderOptionsList options;
	private final File baseDir;

	/**
	 * @param options the options of the encoders, the encoder's among them
	 * @param parameters generation parameters; the stand-in's encoders take none (null)
	 * @param baseDir the folder the output is written to, relative to where the streams go
	 */
	public GenerateJob(AbstractEncoderExtension encoder, CEModelGenerateContext context, EncoderOptionsList options,
			Map<String, Object> parameters, File baseDir) {
		this.encoder = encoder;
		this.context = context;
		this.options = options;
		this.baseDir = baseDir;
	}

	public File getBaseDir() {
		return baseDir;
	}

	/**
	 * Opens an output stream for an encoder; closing it completes the output.
	 * @param encoderId the id of the encoder that writes
	 * @param fileName the name of the output, e.g. "scene.slpk"
	 */
	public abstract OutputStream createStream(String encoderId, AbstractCodecInfo.ContentType contentType, String fileName,
			IPRTDelegate.OpenMode openMode) throws IOException;

	/** @return whether the streams of createStream can always be rewound */
	public abstract boolean streamsAlwaysSeekable();

	/** Runs the encoder with its options from the list. */
	public void run(IProgressMonitor monitor) throws IOException, CEClientException {
		for (EncoderOptions o : options)
			if (o.getEncoderId().equals(encoder.getId()))
				encoder.encode(this, context, o, monitor);
	}
}
