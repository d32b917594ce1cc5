/*
 * Exports one ExportableLayer as an I3S package into a caller-owned zip stream. exportSlpk sets up
 * a PRT export context for the I3S encoder, fills its encoder options from the layer name and an
 * Options object, validates it, and runs the export over the layer's elements. The context builds
 * a SlpkGenerateJob whose output streams all become zip entries. The job also records whether any
 * entry was opened, which decides if a client exception is dropped or rethrown.
 */
package com.esri.formats.mspk;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.formats.tpk.TilePackageExporter;
import com.esri.prt.clients.ce.CEClientException;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IPRTDelegate;
import com.esri.prt.export.AbstractEncoderExtension;
import com.esri.prt.export.PRTExportSettingsPage;
import com.esri.prt.export.PRTModelExportContext;
import com.esri.prt.export.ProgressMonitorRunnableContext;
import com.procedural.ceexport.ExportSelection;
import com.procedural.ceexport.IExportable;
import com.procedural.cga.CEModelGenerateContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.eclipse.core.runtime.IProgressMonitor;

public class SlpkExporter{
	
	private static final String EO_E_SCENE_TYPE = "sceneType";
	private static final String EV_SCENE_TYPE_LOCAL  = "Local";
	private static final String EV_SCENE_TYPE_GLOBAL = "Global";
		
	public static void exportSlpk(ExportableLayer layer, ZipOutputStream zip, Options options, IProgressMonitor monitor) throws Throwable{
		
		// The order is fixed: pick the encoder id, create its fields, fill the options, then
		// validate. doExport later calls createGenerateJob to build the job that writes into the
		// zip.
		SlpkModelExportContext context = new SlpkModelExportContext(zip);
		context.patchExportID("com.esri.prt.codecs.I3SEncoder");
		context.createFields();
		setEncoderOptions(context, layer, options);

		context.validate(new PRTExportSettingsPage());
		
		ExportSelection selection = new ExportSelection(layer.getElements());
		
		try{
			context.doExport(new ProgressMonitorRunnableContext(monitor), selection);
		}catch ( CEClientException e ){
			if( context.wasFileWritten() )// the exception is ignored once output has been written
				return;
			
			// If no file was written, the client exception reaches the caller unchanged.
			throw e;
		}
	}

	/**
	 * baseName comes from the layer's unique name and logging is turned off. Options.apply runs
	 * last and adds sceneType and, when one is set, outputPath.
	 */
	private static void setEncoderOptions( SlpkModelExportContext context, ExportableLayer layer, Options options ){
		EncoderOptions encOptions = context.getEncOptions();
		encOptions.put("baseName", layer.getName());
		encOptions.put("writeLog", false);
		options.apply(encOptions);
	}
	
	/**
	 * A layer set that is exported to I3S later. It contains a set of elements, that will be encoded
	 * as single I3S layer together.
	 */
	public static class ExportableLayer{
		private String name;
		private ArrayList<IExportable> elements;
		
		public ExportableLayer( String layerName ){
			this.name = layerName;
			this.elements = new ArrayList<>();
		}
		
		private String getName(){
			return name;
		}
		
		private Collection<IExportable> getElements(){
			return elements;
		}
		
		public void addElement( IExportable exportable ){
			elements.add(exportable);
		}
	}
	
	/**
	 * Export I3S options that may be changed for a current export of an ExportableLayer Set.
	 * The Methods can be chained to set multiple options
	 */
	public static final class Options{
		
		enum FeatureGranularity{
			PER_SHAPE, PER_LEAF_SHAPE
		};

		private TilePackageExporter.SceneType sceneType;
		private String outputPath;
		
		/**
		 * With these defaults apply writes "Global" and leaves outputPath out, because the path is
		 * empty.
		 */
		public Options(){
			this.sceneType = TilePackageExporter.SceneType.GLOBAL;
			this.outputPath = "";
		}
		
		public Options set( TilePackageExporter.SceneType sceneType ){
			this.sceneType = sceneType;
			return this;
		}

		public Options setOutputPath( String outputPath ){
			this.outputPath = outputPath;
			return this;
		}
		
		public void apply(EncoderOptions options){
			// For example, SceneType.GLOBAL gives "Global", and any other scene type gives
			// "Local".
			options.put(EO_E_SCENE_TYPE, sceneType == TilePackageExporter.SceneType.GLOBAL
							? EV_SCENE_TYPE_GLOBAL : EV_SCENE_TYPE_LOCAL);
			if( outputPath.length() > 0 )
				options.put("outputPath", outputPath);			
		}
	}
	
	static class SlpkGenerateJob extends GenerateJob{
		final private ZipOutputStream zipStream;
		private boolean fileWritten = false;
		
		public SlpkGenerateJob(AbstractEncoderExtension enc, CEModelGenerateContext context, EncoderOptionsList list, Map<String,Object> parameters, ZipOutputStream zipStream ) throws Exception{
			// The common data folder is the base directory, and createStream builds each zip entry
			// path under it.
			super(enc, context, list, parameters, new File(MobileScenePackageExporter.COMMON_DATA_FOLDER));
			this.zipStream = zipStream;
		}
		
		@Override public OutputStream createStream( String encoderId, AbstractCodecInfo.ContentType contentType, String fileName, IPRTDelegate.OpenMode openMode) throws IOException{
			// The flag is set when a stream is opened, before any bytes are written, so opening a
			// single entry makes wasFileWritten return true.
			fileWritten = true;
			return new ZipEntryOutputStream(zipStream, new File(getBaseDir(), fileName));
		}

		@Override public boolean streamsAlwaysSeekable(){
			return true;
		}
		
		public boolean wasFileWritten(){
			return fileWritten;
		}
	}
	
	static class SlpkModelExportContext extends PRTModelExportContext{
		final ZipOutputStream zipStream;
		private SlpkGenerateJob lastJob = null;
		
		public SlpkModelExportContext( ZipOutputStream zipStream ){
			this.zipStream = zipStream;
		}

		@Override protected GenerateJob createGenerateJob( CEModelGenerateContext context ) throws Exception, CEClientException{
			final SlpkGenerateJob[] jobs = new SlpkGenerateJob[1];
			final Exception es[] = new Exception[1];
			// The job is built synchronously on the SWT domain. The one-element arrays carry the
			// job and any exception out of the Runnable, and the exception is rethrown on the
			// calling thread.
			ExecDomain.SWT.schedule( new Runnable(){
				@Override
				public void run(){
					try{
						jobs[0] = new SlpkGenerateJob( encExt, context, optionsForExport(), null, zipStream );
					}catch ( Exception e ){
						es[0] = e;
					}
				}
			}, Exec.SYNC );
			if( es[0] != null )
				throw es[0];
			// Only the most recent job is kept, so wasFileWritten reflects the last job created.
			lastJob = jobs[0];
			return jobs[0];
		}
		
		public boolean wasFileWritten(){
			// Returns false when no job has been created yet.
			if( lastJob != null && lastJob.wasFileWritten())
				return true;
			return false;
		}
	}
}
