package com.esri.formats.mspk;

import com.esri.prt.clients.ce.IDerivable;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.cemodel.AbstractDerivableSource;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CELayerGroup;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.CEModelTreeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.util.NamePreparator;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Builds the I3S scene description for the i3s file from a CityEngine model or a selection therein.
 * This scene description consists out of the scene layes' ids (for the file path) and
 * the folder dependencies, which are also hold by a layer id.
 */
@SuppressWarnings({"javadoc"})
public final class SceneLayoutConversion{
	
	// Ordinals index the wizard tool bar and its saved preference, so changing the order changes
	// saved selections.
	public enum ExportSource {
		COMPLETE_SCENE	,
		SELECTION		,
	};
	
	/**
	 * Describes an element of the scene layout
	 */

	public interface IWebSceneLayer {
		
		/**
		 * Defines a scene layer, which can be a layer folder, a basemap or an I3S layer.
		 */
		public enum Type {
			/** An I3S scene layer */
			SCENE_SERVICE,
			/** A terrain representation for I3S */
			BASEMAP_SERVICE,
			/** An elevation model representation for I3S */
			ELEVATION_SERVICE,
			/** An empty group that holds some layers */
			GROUP_LAYER	
		};

		public String getId();
		public String getName();
		public String getTitle();
		public Type getType();
		public Optional<List<IWebSceneLayer>> getChildren(); 
		public Optional<String> getStoragePath();
	}
	
	// A set of converter classes are able to identify Objects that are convertible
	// and to extract the exportable elements.
	// The decision if a type can be handled at all and extraction of the exportables
	// in that case, are combined in a single class implementing the offered methods
	private static interface Converter{
		boolean canHandle(Object obj);
		boolean containsExportable(Object obj);
		void convert(Object obj, SceneLayoutConversion conversion);
	}
	
	// The NamePreparator makes the layer name unique and removes all characters
	// that are not letters, digits or underscores.
	private NamePreparator namePreparator;
	private CEModelTreeAdapter tree;
	
	private ArrayList<TpkExporter.TerrainLayer> terrains;
	private HashMap<CELayer, SlpkExporter.ExportableLayer> modelLayers;
	private GroupLayer root;
	private HashMap<CELayerGroup,GroupLayer> groupMap;
	
	private C3DBoundingBox bbox;
	
	// Each object is passed to the first converter of this list that can handle it,
	// which also makes the group conversion recursive.
	private static final Converter[] CONVERTERS = new Converter[]{
		new DerivableConverter(),
		new DerivableSourceConverter(),
		new CELayerConverter(),
		new CELayerGroupConverter(),
	};
	
	/**
	 * Creates a new collector for export, depending on the selection
	 * @param source Should the selection be taken in account
	 * @param selection the current selection to export
	 */
	SceneLayoutConversion(ExportSource source, IStructuredSelection selection){
		tree = CEModel.getCEModelTreeAdapter(CEModelProvider.getDefault().getCurrentModel());
		
		// Names are filtered before numbering, so "A-1" and "A 1" both reduce to "A1" and still
		// get distinct numbered names.
		namePreparator = new NamePreparator(true,'_'){
			@Override
			public String makeUniqueByNumber(String name)
			{
				//this step will erase all the not accepted characters from the name to avoid future problems when ensuring
				//the unicity through numbering.
				return super.makeUniqueByNumber(TextUtilities.filter(name,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_"));
			}
		};
		
		modelLayers = new HashMap<CELayer, SlpkExporter.ExportableLayer>();
		root = new GroupLayer(null);
		terrains = new ArrayList<>();
		bbox = new C3DBoundingBox();
		groupMap = new HashMap<>();
		switch( source ) {
		case COMPLETE_SCENE: extractElementsFromModel();break;
		// The SELECTION source is only offered when isSelectionExportable holds, so at least one
		// terrain or model layer is expected to result.
		case SELECTION: extractElementsFromSelection(selection); assert !terrains.isEmpty() || !modelLayers.isEmpty();break;
		}
	}
	
	/*
	 * Introduces a level of indirection between the list-of-layers and the layer object,
	 * because the export layer may be built from multiple CEModel layers
	 */
	public Collection<SlpkExporter.ExportableLayer> getModelLayers(){
		// This is a view of the HashMap's values, so the export order does not follow the tree
		// order.
		return modelLayers.values();
	}
	
	/**
	 * @return the terrains, all elevation and basemap stuff that should be packaged as TPK
	 */
	public List<TpkExporter.TerrainLayer> getTerrains(){
		return Collections.unmodifiableList(terrains);
	}
	
	/**
	 * @return The hierarchy that holds all layers that become part of the I3S generation.
	 * Items without parent are directly put in the list or in some group-layer.
	 */
	public List<IWebSceneLayer> getHierarchy(){
		// The root GroupLayer always has a children list, so the Optional is present.
		assert root.getChildren().isPresent();
		return root.getChildren().get();
	}
	
	/**
	 * @return minx,miny,maxx,maxy - description of the web scenes' extent.
	 */
	public double[] getExtent(){
		//z of the bounding box is used as the y axis of the extent
		return new double[]{bbox.getMinX(), bbox.getMinZ(), bbox.getMaxX(), bbox.getMaxZ()};
	}
	
	private void extractElementsFromSelection(IStructuredSelection selection){
		for( Object obj : selection.toArray() )
			addIfExportable(obj);
	}
	
	private void extractElementsFromModel(){
		// This local root is the model tree's root group, not the root GroupLayer field.
		CELayerGroup root = CEModel.getCEModelTreeAdapter(CEModelProvider.getDefault().getCurrentModel()).getRoot();
		for(Object obj : root.getChildren(root))
			addIfExportable(obj);
	}
	
	// Fires if a known type is found
	private void addIfExportable( Object obj ){
		// Only the first converter that can handle the object runs, even when later ones could
		// handle it too.
		Arrays.stream(CONVERTERS)
			.filter( conv -> conv.canHandle(obj))
			.limit(1)
			.forEach(conv -> conv.convert(obj, this));
	}
	
	private void addExportable( IDerivable derivable, CELayer layer ){
		getExportableLayerFor(layer).addElement(derivable);
		// If a layer and one of its objects are both selected, that object is passed here twice.
		bbox.add( derivable.getBoundingBox() );
	}
	
	
	/*
	 * Returns the ExportableLayer for a certain CELayer. If this is the first element of this CELayer,
	 * the ExportableLayer is created with a unique name from the layer label and the layer to export is registered
	 * as leaf in the tree structure.
	 */
	private SlpkExporter.ExportableLayer getExportableLayerFor( CELayer layer ){
		SlpkExporter.ExportableLayer exportable = modelLayers.get(layer);
		// The first derivable of a CELayer creates its ExportableLayer and its hierarchy leaf.
		// Later ones reuse them, so each CELayer appears once.
		if( exportable == null){
			final String uniqueName = namePreparator.makeUniqueByNumber( layer.getLabel());
			exportable = new SlpkExporter.ExportableLayer( uniqueName );
			modelLayers.put( layer , exportable);
			createHierarchy( layer, uniqueName, IWebSceneLayer.Type.SCENE_SERVICE);
		}
		return exportable;
	}
	
	// Creates the layer-leaf for the created layer. It will be added to it's
	// parent group (created if necessary)
	private void createHierarchy( CELayer layer, String name, IWebSceneLayer.Type type ){
		final CELayerGroup parent = tree.findParent(layer);
		getGroup(parent).add(new PackagedLayer(layer, name, type));
		
	}
	
	// creates groups - as known from the tree - as representative for a l gorup in the web-Scene
	private GroupLayer getGroup( CELayerGroup parent){
		// The tree root maps to the root GroupLayer, whose source is null. Only its children are
		// exposed, through getHierarchy.
		if( parent == tree.getRoot() )
			return root;
		GroupLayer parentGroup = groupMap.get(parent);
		if( parentGroup == null ){
			parentGroup = new GroupLayer(parent);
			groupMap.put(parent, parentGroup);
			// Missing ancestor groups are created recursively up to the tree root, each one linked
			// into its parent once. Groups with no exportable content never appear.
			getGroup(parent.getParent()).add(parentGroup);
		}
		return parentGroup;
	}

	public static boolean isSelectionExportable( IStructuredSelection selection ){
		return Arrays.stream(selection.toArray())
			.anyMatch(SceneLayoutConversion::isExportable);
	}

	//traverses the object to check, if an export option is available.
	//In fact, this is more like a copy of the "addIfExportable" - method.
	private static boolean isExportable(Object obj){
		// This applies the same first-match rule as addIfExportable, so the check and the
		// conversion agree on which converter handles an object.
		return Arrays.stream(CONVERTERS)
			.filter( conv -> conv.canHandle(obj))
			.limit(1)
			.anyMatch(conv -> conv.containsExportable(obj));
	}

	private static final class DerivableConverter implements Converter{
		@Override
		public boolean canHandle(Object obj){
			// A derivable needs an AbstractDerivableSource, because its layer is taken from that
			// source.
			return obj instanceof IDerivable
					&& ((IDerivable)obj).getDerivableSource() instanceof AbstractDerivableSource;
		}
		
		@Override
		public boolean containsExportable(Object obj){
			return true;
		}
		
		@Override
		public void convert(Object obj, SceneLayoutConversion conversion){
			conversion.addExportable((IDerivable)obj, ((AbstractDerivableSource)((IDerivable)obj).getDerivableSource()).getLayer());
		}
	}
	
	private static final class DerivableSourceConverter implements Converter{
		@Override
		public boolean canHandle(Object obj){
			return obj instanceof AbstractDerivableSource;
		}
		
		@Override
		public boolean containsExportable(Object obj){
			if( ((AbstractDerivableSource)obj).getDerivables(false).length > 0 )
				return true;
			return false;
		}
		
		@Override
		public void convert(Object obj, SceneLayoutConversion conversion){
			for(IDerivable derivable: ((AbstractDerivableSource)obj).getDerivables(false))
				conversion.addExportable(derivable, ((AbstractDerivableSource)obj).getLayer());
		}
	}
	
	private static final class CELayerConverter implements Converter{
		@Override
		public boolean canHandle(Object obj){
			return obj instanceof CELayer;
		}
		
		@Override
		public boolean containsExportable(Object obj){
			// Hidden layers are skipped in both the check and the conversion.
			if( !((CELayer)obj).isVisible() ) return false;
			if( obj instanceof CEFunctionAttributeLayer
					&& ((CEFunctionAttributeLayer)obj).getFunctionAttribute() instanceof HeightmapAttribute )
				return true;
			for( Object elem : ((CELayer)obj).getLayerObjects(true) )
				if( isExportable(elem)	)
					return true;
			return false;
		}
		
		@Override
		public void convert(Object obj, SceneLayoutConversion conversion){
			if( !((CELayer)obj).isVisible() ) return;
			// A heightmap layer becomes one TerrainLayer but two hierarchy leaves, for example
			// "Ground_Basemap" and "Ground_Elevation". Its objects are not scanned.
			if( obj instanceof CEFunctionAttributeLayer
							&& ((CEFunctionAttributeLayer)obj).getFunctionAttribute() instanceof HeightmapAttribute ) {
				// When there is a heightmap inside, don't scan for features and use the heightmap as basemap
				final CEFunctionAttributeLayer terrain = (CEFunctionAttributeLayer) obj;
				// Terrain and model layer names share one namePreparator, so they are unique
				// across both.
				final String name = conversion.namePreparator.makeUniqueByNumber( terrain.getLabel());
				conversion.terrains.add( new TpkExporter.TerrainLayer( terrain, name));
				conversion.createHierarchy( terrain, name + "_Basemap",	 IWebSceneLayer.Type.BASEMAP_SERVICE);
				conversion.createHierarchy( terrain, name + "_Elevation",IWebSceneLayer.Type.ELEVATION_SERVICE);
				conversion.bbox.add(terrain.getBoundingBox());
			} else {
				for( Object elem : ((CELayer)obj).getLayerObjects(true) )
					conversion.addIfExportable(elem);
			}
		}
	}
	
	private static final class CELayerGroupConverter implements Converter{
		@Override
		public boolean canHandle(Object obj){
			return obj instanceof CELayerGroup;
		}
		
		@Override
		public boolean containsExportable(Object obj){
			// A group counts as exportable as soon as any child layer does.
			for( Object child : ((CELayerGroup)obj).getChildrenLayers(null))
				if( isExportable( child ) )
					return true;
			return false;
		}
		
		@Override
		public void convert(Object obj, SceneLayoutConversion conversion){
			for(Object child : ((CELayerGroup)obj).getChildrenLayers(null))
				conversion.addIfExportable(child);
		}
	}
	
	private interface ILayerAddable{
		public void add(IWebSceneLayer layer);
	}
	
	private class GroupLayer implements IWebSceneLayer, ILayerAddable{
		private final String id; private CELayerGroup src; private List<IWebSceneLayer> children;
		
		public GroupLayer( CELayerGroup src ){
			// Each group gets a new GUID on every conversion.
			this.id = WebSceneJsonCreator.createGuid();
			this.src = src;
			this.children = new ArrayList<>();
		}
		
		// Builds the folder dependency
		@Override
		public void add( IWebSceneLayer layer ){
			children.add(layer);
		}
		
		@Override	public String getId(){
			return id;
		}
		@Override	public String getName(){
			return src.getLabel();
		}
		@Override	public String getTitle(){
			return src.getLabel();
		}
		@Override	public Type getType(){
			return IWebSceneLayer.Type.GROUP_LAYER;
		}
		@Override	public Optional<List<IWebSceneLayer>> getChildren(){
			return Optional.of(children);
		}
		@Override	public Optional<String> getStoragePath(){
			return Optional.empty();
		}
	}
	
	private class PackagedLayer implements IWebSceneLayer{
		private final CELayer src;
		private final String id, name;
		private final Type type;
		
		public PackagedLayer( CELayer src, String name, Type type){
			id = WebSceneJsonCreator.createGuid();
			this.src = src;
			this.name = name;
			assert type != IWebSceneLayer.Type.GROUP_LAYER;
			this.type = type;
		}
		
		@Override		public String getId(){
			return id;
		}
		@Override		public String getName(){
			return name;
		}
		@Override		public String getTitle(){
			return src.getLabel();
		}
		@Override		public Type getType(){
			return type;
		}
		@Override		public Optional<List<IWebSceneLayer>> getChildren(){
			return Optional.empty();
		}
		@Override		public Optional<String> getStoragePath(){
			// The storage path is the unique name, including the _Basemap or _Elevation suffix for
			// terrain leaves.
			return Optional.of(getName());
		}
	}
}
