/*
 * Turns the rows of a geodatabase dataset into model objects, one layer builder per geometry kind.
 * Point rows become small square markers, polyline rows become chains of street nodes joined by
 * segments, polygon rows become single sources with ring indices and hole groups, and multipatch
 * rows become geometry data with optional texture coordinates and materials. Each builder reads
 * its row enumeration until next() returns null and collects the results in a ProtoLayer, and
 * addToModel later puts that layer into a model. Coordinates go through toRender, which always
 * uses the provider's current model, not the model argument, for origin and scene coordinate
 * system.
 */
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IMultiPartShapeBuffer;
import com.esri.filegdb.IMultiPatchShapeBuffer;
import com.esri.filegdb.IPointShapeBuffer;
import com.esri.filegdb.IRow;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.Num;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdbapi.MultiPatchShapeBufferJ;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cestreet.CEStreetNode;
import com.procedural.cestreet.CEStreetSegment;
import com.procedural.cestreet.GraphOperations;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.coords.CoordSys;
import com.procedural.formats.shapefile.ShapeImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

import org.corebounce.collections.FloatList;
import org.corebounce.collections.IntList;
import org.corebounce.collections.Tuple2;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.BasisUtilities;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.BufferUtilities;
import org.corebounce.util.EnumUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IFrameSink;
import org.corebounce.video.IFrameSource;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;

/**
 * Holds only static members. Every create method reads its IEnumRows to the end, so an enumeration
 * is used up after one call.
 */
public final class FileGDBImportUtils {

    @SuppressWarnings("hiding")
	private static final Log LOG = Activator.getDefault().log;

    private static final boolean DBG = false;
    
    /**
     * Label prefix for street nodes; a space and the row OID follow it, as in "Node 17".
     */
    private static final String DEFAULT_GRAPH_NAME = "Node"; //$NON-NLS-1$
    /**
     * Name prefix for markers and shape sources, also followed by a space and the row OID, as in
     * "Shape 17".
     */
    private static final String DEFAULT_SHAPE_NAME = "Shape"; //$NON-NLS-1$
    
    /**
     * Holds objects that are already built, together with the dataset name and path, until
     * addToModel attaches them to a layer.
     */
    public static class ProtoLayer<T extends ICELayerObject> {
    	List<T> objects;
    	String name;
    	String path;
    	
    	public ProtoLayer(List<T> objects, String name, String path) {
    		this.objects = objects;
    		this.name = name;
    		this.path = path;
    	}
    	
    	/**
    	 * Sets the label and adds the layer to the model before the collected objects are passed
    	 * to modify.
    	 */
    	public <L extends CELayer> void addToModel(L layer, CEModel model) {
			layer.setLabel(this.name);
			model.addLayer(layer);
			layer.modify(this.objects, null, false);
    	}
    }

	/**
	 * Makes one marker per row at the row's point. A Z value is used only when the shape type is
	 * non-null and reports Zs; otherwise null goes to toRender.
	 */
	public static ProtoLayer<CESingleDerivableSource> createPointShapeLayer(CEModel model, IEnumRows rows, FieldImporter fi, IDatasetReader reader, boolean importFields) throws GeodatabaseException {
		List<CESingleDerivableSource> sources = new ArrayList<CESingleDerivableSource>();

		for(IRow row = rows.next(); row != null; row = rows.next()) {
			IShapeBuffer shapeBuffer = row.getGeometry();
			assert shapeBuffer instanceof IPointShapeBuffer;
			IPointShapeBuffer pointShapeBuffer = (IPointShapeBuffer)shapeBuffer;

			IShapeBuffer.ShapeType shapeType = pointShapeBuffer.getShapeType();
			// A one-element array, so the point and its Z line up with the per-point arrays that
			// toRender expects.
			double[] zs = (shapeType != null && pointShapeBuffer.hasZs(shapeType))? new double[]{pointShapeBuffer.getZ()} : null;
			// Passes isPolygon as true here, while the polyline builder passes false.
			CESingleDerivableSource cs = createMarker(
					toRender(pointShapeBuffer.getPoint(), zs, reader.getCoordSys(), true), row);

			if(importFields)
				fi.importFields(cs, row);
			
			sources.add(cs);
		}

		return new ProtoLayer<CESingleDerivableSource>(sources, reader.getName(), reader.getPath());
	}
	
	/**
	 * Every part of every row becomes its own chain of new nodes, and consecutive nodes are joined
	 * by segments. Only the segments go into the returned layer.
	 */
	public static ProtoLayer<CEStreetSegment> createPolylineGraphLayer(
			FileGDBImportSession session, CEModel model, IEnumRows rows, FieldImporter fi,
			IDatasetReader reader, boolean omitShapes, boolean importFields) throws GeodatabaseException {
		List<CEStreetSegment> segments = new ArrayList<CEStreetSegment>();

		for(IRow row = rows.next(); row != null; row = rows.next()) {
			IShapeBuffer shapeBuffer = row.getGeometry();
			assert shapeBuffer instanceof IMultiPartShapeBuffer;
			IMultiPartShapeBuffer multipartShapeBuffer = (IMultiPartShapeBuffer)shapeBuffer;

			// Points are interleaved x,y pairs, so the point count is length/2. Each offsets entry
			// is the index of the first point of a part.
			double[] points = multipartShapeBuffer.getPoints();
			int[] offsets = multipartShapeBuffer.getParts();

			IShapeBuffer.ShapeType shapeType = multipartShapeBuffer.getShapeType();
			double[] z = (shapeType != null && multipartShapeBuffer.hasZs(shapeType))? multipartShapeBuffer.getZs() : null;

			for(int i=0; i<offsets.length; i++) {
				int startIndex = offsets[i];
				
				// The last part runs to the total point count. For example, offsets {0,3} with 10
				// doubles give parts [0,3) and [3,5).
				int endIndex = (i+1 < offsets.length)? offsets[i+1] : points.length/2;
				
				// The xy range is taken at twice the point indices and the Z range at the point
				// indices themselves. The result holds x,y,z triples.
				final float[] polyLinePoints = toRender(Arrays.copyOfRange(points, 2*startIndex, 2*endIndex), 
						(z == null)? null : Arrays.copyOfRange(z, startIndex, endIndex), reader.getCoordSys(), false);

				final String label = DEFAULT_GRAPH_NAME+' '+row.getOID();
				// The vertex count of this part, since toRender returns three floats per vertex.
				final int length = polyLinePoints.length/3;
				final CEStreetNode[] nodes = new CEStreetNode[length];

				// Each vertex becomes its own node with the row's label. Nodes are not shared
				// between parts or rows.
				for(int j=0; j<length; j++) {
					nodes[j] = new CEStreetNode(model, polyLinePoints[3*j], polyLinePoints[3*j+1], polyLinePoints[3*j+2]); 
					nodes[j].setLabel(label);
					if(!omitShapes)
						GraphOperations.enableShapeCreation(nodes[j], session.attributeMap, false);
					if(importFields)
						fi.importFields(nodes[j], row);
				}

				// Starts at 1, so n nodes give n-1 segments. A one-point part makes a node but no
				// segment.
				for(int j=1; j<length; j++) {
					CEStreetSegment segment = new CEStreetSegment(model, nodes[j-1], nodes[j]); 
					if(!omitShapes)
						GraphOperations.enableShapeCreation(segment, session.attributeMap, false);
					if(importFields)
						fi.importFields(segment, row);
					segments.add(segment);
				}
			}
		}

		return new ProtoLayer<CEStreetSegment>(segments, reader.getName(), reader.getPath());
	}

	/**
	 * Tags each polygon part. The multipart builder marks rings with positive area as INNER_RING
	 * and the others as OUTER_RING. Skipped parts keep a null entry.
	 */
	private enum PartState {
		OUTER_RING,
		INNER_RING;
	}

	/**
	 * Returns null if there are no inner rings, otherwise an array of groups of the form
	 * [ <outer part>, <inner parts inside it>, -1 ].
	 */	
	private static int[] computeHolesFromInnerRings(int[] partStartOffsets, PartState[] partStates,
			float[] vertices, int[] ringIndices, int[] faceEdgeCounts,
			int numInner) {
		// Null means the shape has no holes.
		if(numInner == 0)
			return null;
		
		int[] faceIndices = null;
		final int partCount = partStartOffsets.length;
		final int numOuter = partCount-numInner;
		// With a single outer ring, every inner ring becomes one of its holes without any
		// geometric test. For example, states [outer, inner, inner] give {0,1,2,-1}.
		if(numOuter == 1) {

			faceIndices = new int[1+numInner+1];
			int faceIndicesIndex = 1;
			
			// first face is the outer ring
			for(int partIndex=0; partIndex<partStartOffsets.length; partIndex++) {
				if(partStates[partIndex] == PartState.INNER_RING) {
					faceIndices[faceIndicesIndex++] = partIndex;
				} else {
					faceIndices[0] = partIndex;
				}
			}
			
			// terminate holes
			faceIndices[1+numInner] = -1;
		} else {
			// With several outer rings, each outer ring, in part order, claims the unclaimed inner
			// rings whose vertices all lie inside it.
			int remainingInnerPoly = numInner;
			int remainingOuterPoly = numOuter;

			// track all indices of the inner parts to make access less cumbersome
			int[] innerPartIndices = new int[numInner];
			{
				int t = 0;
				for(int partIndex=0; partIndex<partStartOffsets.length; partIndex++)
					if(partStates[partIndex] == PartState.INNER_RING)
						innerPartIndices[t++] = partIndex;
			}
			
			// Upper bound: each outer ring with holes uses its own index, its holes and a -1. The
			// array is trimmed at the end.
			faceIndices = new int[numOuter*2 + numInner];
			
			int faceIndicesIndex = 0;
			
			for(int partIndex=0; partIndex<partStartOffsets.length; partIndex++)
				if(partStates[partIndex] == PartState.OUTER_RING) {					
					
					int holeFaceCount = 0;
					Matrix4x4 trafo = null;
					OverlapUtilities.Polygon2D poly = null;

					for(int t=0; t<remainingInnerPoly; t++) {
						int innerPartIndex = innerPartIndices[t];
				
						boolean inside = true;

						// Once only one outer ring is left, it takes all remaining inner rings
						// without a test.
						if(remainingOuterPoly != 1) {
							// The outer ring's plane transform and 2D polygon are built at most
							// once per outer ring, and only when a containment test is needed.
							if(trafo == null) {
								final List<Vector3Df> points3D = new ArrayList<Vector3Df>();
								// Ring indices drop each part's closing point, so part p starts at
								// its point offset minus p. For example, parts starting at points
								// 0 and 5 start at ring indices 0 and 4.
								final int ringStartOffset = partStartOffsets[partIndex]-partIndex;
								final int ringEndOffset = faceEdgeCounts[partIndex];
								for(int k=0; k<ringEndOffset; k++) {
									final int pindex = ringIndices[ringStartOffset+k];
									points3D.add(new Vector3Df(vertices[pindex*3+0], 
											vertices[pindex*3+1], vertices[pindex*3+2]));
								}

								// The ring is projected into its own plane, using its normal and
								// its first point as the origin, so that the point-in-polygon test
								// runs in 2D.
								final Vector3Df normal = GeometryUtilities.calculateNormal(points3D);
								trafo = BasisUtilities.createPlaneTransformationD(new Vector3D(normal), 
										new Vector3D(points3D.get(0)));
								poly = OverlapUtilities.convert3Dto2DPolygon(points3D, trafo);
							}
							
							final int innerRingEdgeCount = faceEdgeCounts[innerPartIndex];
							final int innerRingStartIndex = partStartOffsets[innerPartIndex]-innerPartIndex;
							// An inner ring counts as inside only if all its vertices are inside.
							// The first vertex outside ends the test.
							for(int k=0; k<innerRingEdgeCount; k++) {
								final int pindex = ringIndices[innerRingStartIndex+k];
								
								if(!OverlapUtilities.pointPolygon3D(poly, trafo, 
										new Vector3Df(vertices[pindex*3+0], vertices[pindex*3+1], vertices[pindex*3+2]))) {
									inside = false;
									break;						
								}
							}	
						}
						
						if(inside) {

							// outer ring
							if(holeFaceCount == 0) {
								holeFaceCount = 1;
								faceIndices[faceIndicesIndex++] = partIndex;
							}
							
							faceIndices[faceIndicesIndex++] = innerPartIndex;
							// Swap-remove: the last unclaimed inner ring moves into slot t, and
							// t-- makes the loop check that slot again. For example, [3,5,7] with
							// 3 claimed at t=0 becomes [7,5], and slot 0 is tested next.
							if(t < --remainingInnerPoly) {
								innerPartIndices[t] = innerPartIndices[remainingInnerPoly]; 
							}

							// check the inner part swapped into this slot next
							t--;
						}
					}
					// Only groups that were opened get the -1 terminator.
					if(holeFaceCount != 0) {
						faceIndices[faceIndicesIndex++] = -1;
					}

					// this one's used up
					remainingOuterPoly--;
					
					// optimization
					if(remainingInnerPoly == 0)
						break;
				}
	
			// Inner rings that fit no outer ring are left out of the result.
			if(faceIndicesIndex != faceIndices.length) {
				faceIndices = Arrays.copyOf(faceIndices, faceIndicesIndex);
			}
		}
		return faceIndices;
	}

	/**
	 * Compacts the arrays by dropping face counts that are zero or less and ring indices below
	 * zero, which is how skipped parts are marked. The caller sizes the output arrays to match.
	 * The kept ring indices are not renumbered, so they still point into the full vertex array.
	 */
	private static void filterSkippedFaces(int[] faceEdgeCounts, int[] ringIndices,
			int[] newfaceEdgeCounts, int[] newringIndices) {
		int faceIndex = 0;
		int ringIndex = 0;

		for(int edgeCount : faceEdgeCounts)
			if(edgeCount > 0)
				newfaceEdgeCounts[faceIndex++] = edgeCount;

		for(int ringIndice : ringIndices)
			if(ringIndice >= 0)
				newringIndices[ringIndex++] = ringIndice;
	}
	
	/**
	 * Builds one source per polygon row from its parts. Parts with fewer than three vertices are
	 * skipped. Rings with positive area keep their winding and become hole candidates, and the
	 * other rings are reversed and become outer faces.
	 */
	public static ProtoLayer<CESingleDerivableSource> createMultiPartShapeLayer(CEModel model, IEnumRows rows, FieldImporter fi, IDatasetReader reader, boolean importFields) throws GeodatabaseException{
		List<CESingleDerivableSource> sources = new ArrayList<CESingleDerivableSource>();

		for(IRow row = rows.next(); row != null; row = rows.next()) {
			IShapeBuffer shapeBuffer = row.getGeometry();
			assert shapeBuffer instanceof IMultiPartShapeBuffer;
			IMultiPartShapeBuffer multipartShapeBuffer = (IMultiPartShapeBuffer)shapeBuffer;

			double[] points = multipartShapeBuffer.getPoints();
			int[] offsets = multipartShapeBuffer.getParts();

			IShapeBuffer.ShapeType shapeType = multipartShapeBuffer.getShapeType();
			double[] z = (shapeType != null && multipartShapeBuffer.hasZs(shapeType))? multipartShapeBuffer.getZs() : null;

			float vertices[] = null;
			int ringIndices[] = null;
			int faceEdgeCounts[] = null;
			PartState[] partStates = null;
			int holes[] = null;
			
			int numNegativePartsVerticesTotal = 0;
			int numSkippedVerticesTotal = 0;
			int skippedFaces = 0;
			int numPositiveRings = 0;
			{
				// Each part repeats its first point at the end, so one point per part is dropped.
				// For example, two rings of 5 points each hold 10 points but only 8 vertices.
				final int numVerticesTotal = points.length/2 - offsets.length;
				vertices = new float[numVerticesTotal*3];
				ringIndices = new int[numVerticesTotal];
				faceEdgeCounts = new int[offsets.length];
				partStates = new PartState[offsets.length];
				
				for(int i=0; i<offsets.length; i++) {
					int startIndex = offsets[i];
					
					int endIndex = (i+1 < offsets.length)? offsets[i+1] : points.length/2;
					// The number of distinct vertices in the part, which is also its edge count,
					// since the closing duplicate is excluded.
					final int num = endIndex-startIndex-1;
										
					// Where this part's vertices start in the output after the i closing points
					// before it are dropped.
					final int partIndexedBaseOffset = startIndex-i;
					
					// A part with fewer than three vertices is marked -1 in both arrays and later
					// compacted away. Its partStates entry stays null.
					if(num < 3) {
						LOG.warning("FileGDB Import: skipping a shape part with too few ("+num+") edges");
						skippedFaces++;

						faceEdgeCounts[i] = -1;

						numSkippedVerticesTotal += num;	
						
						for(int m=0; m<num; m++) {

							// disable the output vertex
							ringIndices[partIndexedBaseOffset+m] = -1;

						}
						
					} else {
						
						faceEdgeCounts[i] = num;  							
						
						/*
						 * convert per-ring points to render and then compute whether the
						 * area of the part is positive or negative.
						 */
						final float[] partpoints = toRender(Arrays.copyOfRange(points, 2*startIndex, 2*endIndex-1), 
								(z == null)? null : Arrays.copyOfRange(z, startIndex, endIndex), reader.getCoordSys(), false);

						System.arraycopy(partpoints, 0, vertices, partIndexedBaseOffset*3, partpoints.length);

						// A positive area keeps the source winding and makes the ring a hole
						// candidate. Zero or negative area makes it an outer face.
						if((GeometryUtilities.area3D(partpoints) > 0)) {

							for(int m=0; m<num; m++) {

								// simply map source faces to output faces directly without index shifting
								ringIndices[partIndexedBaseOffset+m] = (partIndexedBaseOffset+m);

							}

							// we'll have to determine the holes later
							numPositiveRings++;
							partStates[i] = PartState.INNER_RING;

						} else {

							numNegativePartsVerticesTotal += num;

							// Reverses the ring starting at its second vertex. For num=4, the
							// indices are offsets 1,0,3,2.
							for(int m=0, v = 1; m<num; m++) {

								// reverse the winding, starting at the second vertex
								ringIndices[partIndexedBaseOffset+m] = (partIndexedBaseOffset+v);

								v = (v-1+num) % num;
							}

							partStates[i] = PartState.OUTER_RING;	
						}						
					}
				}

				// only parts with at least one outer ring produce a shape
				if(numNegativePartsVerticesTotal > 0) {
					// Receives the original part offsets, so the hole groups refer to uncompacted
					// part indices.
					holes = computeHolesFromInnerRings(offsets,	partStates, vertices, 
							ringIndices, faceEdgeCounts, numPositiveRings);
			
					// After compaction, each hole entry above zero is lowered by the number of
					// null-state (skipped) parts before it. For example, with part 0 skipped,
					// {1,2,-1} becomes {0,1,-1}. The -1 terminators and index 0 are left as they
					// are.
					if(skippedFaces > 0 || numSkippedVerticesTotal > 0) {
						final int[] newfaceEdgeCounts = new int[faceEdgeCounts.length - skippedFaces];
						final int[] newringIndices = new int[ringIndices.length - numSkippedVerticesTotal];
						filterSkippedFaces(faceEdgeCounts, ringIndices,
								newfaceEdgeCounts, newringIndices);
						faceEdgeCounts = newfaceEdgeCounts;
						ringIndices = newringIndices;
						for(int h=0; holes!=null && h<holes.length; h++)
							if(holes[h] > 0) holes[h] -= Arrays.stream(partStates, 0, holes[h]).filter(java.util.Objects::isNull).count();
				}
				}
			}			

			// A row with no outer ring, where every part has positive area or was skipped, gives
			// no source and is dropped.
			if(numNegativePartsVerticesTotal > 0) {
				String name = DEFAULT_SHAPE_NAME + ' ' + row.getOID();

				CESingleDerivableSource cs = new CESingleDerivableSource(model, name, vertices, ringIndices, faceEdgeCounts, holes);

				if(importFields)
					fi.importFields(cs, row);
				
				sources.add(cs);

				// This importer also gets the total vertex count of the row's outer rings.
				if (fi instanceof StreetWidthAwareFieldImporter)
					((StreetWidthAwareFieldImporter)fi).recordSegments(
							cs, numNegativePartsVerticesTotal);
			} 
 		}
		return new ProtoLayer<CESingleDerivableSource>(sources, reader.getName(), reader.getPath());
	}
	
	/**
	 * Builds one source per multipatch row. When a material folder is given, texture images are
	 * written into it, named after their content, and referenced as materials.
	 */
	public static ProtoLayer<CESingleDerivableSource> createMultiPatchShapeLayer(CEModel model, IEnumRows rows, FieldImporter fi, IDatasetReader reader, IContainer materialTargetFolder, boolean importFields) throws GeodatabaseException, IOException, NoSuchAlgorithmException {
		List<CESingleDerivableSource> sources = new ArrayList<CESingleDerivableSource>();
		int holeCount = 0;
		// A one-element array, so createCEGeometry can add to one counter across all rows.
		int[] degeneratePartCounter = {0};

		// Materials and texture coordinates are handled only when a target folder is given.
		final boolean dumpMaterials = materialTargetFolder != null;
		
		int failures = 0;
		
		for(IRow row = rows.next(); row != null; row = rows.next()) {

			IShapeBuffer shapeBuffer = row.getGeometry();

			MultiPatchShapeBufferJ multiPatchShapeBuffer = null;
			// A row whose shape buffer cannot be parsed is counted in failures and skipped.
			try {
				multiPatchShapeBuffer = new MultiPatchShapeBufferJ(shapeBuffer.shapeBuffer());
			} catch(Throwable t) {
				failures++;
				// whatever, this not salvageable.
				continue;
			}

			Num numTexturesInMaterials = new Num();
			Num sizeOfMaterials = new Num();
			int[] materialStartOffsets = null;
			byte[] materialArray = new byte[multiPatchShapeBuffer.getMaterialBlockSize()];

			// Two calls: the first, with null offsets, fills the texture count, and the second
			// fills an offsets array of count+1 entries.
			if (dumpMaterials &&
					multiPatchShapeBuffer.hasMaterials(multiPatchShapeBuffer.getShapeType())) {
				multiPatchShapeBuffer.getMaterials(numTexturesInMaterials, sizeOfMaterials,
						materialStartOffsets, materialArray);

				materialStartOffsets = new int[(int)numTexturesInMaterials.value+1];

				multiPatchShapeBuffer.getMaterials(numTexturesInMaterials, sizeOfMaterials,
						materialStartOffsets, materialArray);
			}

			boolean hasTextures = (numTexturesInMaterials.value > 0 &&
					materialStartOffsets != null &&
					materialStartOffsets.length > 0);

			CEGeometry.Material[] materials = null;

			// With plain booleans, & gives the same result as &&. Both operands are already
			// computed.
			if (dumpMaterials & hasTextures) {
				materials = new CEGeometry.Material[(int)numTexturesInMaterials.value];
				MultiPatchShapeBufferJ.MaterialBlock[] materialBlocks = multiPatchShapeBuffer.getMaterialBlocks();
				for(int t=0; t<materials.length; t++) {

					materials[t] = null;

					// Only property type 2 yields a texture file. Other property types are
					// ignored.
					for(MultiPatchShapeBufferJ.MaterialProperty prop : materialBlocks[t].getProps())	{	
						switch (prop.materialType) {

						case 2: {
							try {
								// The file name is the hex SHA-1 of the texture bytes, so
								// identical textures share one file and an existing file is
								// reused, not rewritten.
								String texkey = TextUtilities.toHex(BufferUtilities.sha1(prop.texBuff));
								
								// When alphaOffset is positive, the bytes before it are written
								// out as an image and the bytes after it are inflated into one
								// value per pixel for the fourth channel.
								boolean has_alpha = prop.alphaOffset > 0;
								
								String extension = (has_alpha)? ".png" : ".jpg";
								
								IFile file = materialTargetFolder.getFile(new Path(texkey + extension));
								
								if(!file.exists()) {
									if(has_alpha) {
										// The color bytes are written to a temporary file and
										// decoded through a frame source, which gives the pixels.
										IFile tempfile = materialTargetFolder.getFile(new Path(texkey + "-tmp.jpg"));
										ByteBuffer textureBuffer = ByteBuffer.allocate(prop.alphaOffset);
										BufferUtilities.arraycopy(prop.texBuff, 0, textureBuffer, 0, prop.alphaOffset);
										fastFileWrite(textureBuffer, tempfile.getLocation().toFile());
										
										IFrameSource frameSource = FrameSourceSinkRegistry.newSource(WorkspaceResources.toFile(tempfile));
										frameSource.open(WorkspaceResources.toFile(tempfile));
										Frame frame = frameSource.getFrame(0.5);
										
										// An RGBA buffer. The first three channels of each pixel
										// are copied from the decoded frame at its own pixel
										// stride.
										ByteBuffer textureData = ByteBuffer.allocate(prop.width*prop.height*4);																				
										for(int j=0; j<prop.height; j++) {
											for(int k=0; k<prop.width; k++) {
												for(int m=0; m<3; m++) {
													textureData.put(j*prop.width*4 + k*4 + m, frame.pixels.get(j*prop.width*frame.pixelSize + k*frame.pixelSize + m));
												}
											}
										}
										
										// Inflater is created with its default settings, so it
										// expects zlib-wrapped data. It fills width*height bytes,
										// one per pixel.
										Inflater decompresser = new Inflater();
										byte[] tmp = new byte[prop.size-prop.alphaOffset];
										prop.texBuff.position(prop.alphaOffset);
										prop.texBuff.get(tmp, 0, tmp.length);
										decompresser.setInput(tmp, 0, tmp.length);
										byte[] alpha = new byte[prop.width*prop.height];
										decompresser.inflate(alpha);
										decompresser.end();
										
										for(int j=0; j<prop.height; j++) {
											for(int k=0; k<prop.width; k++) {
												// Alpha row j goes to row height-1-j, so the alpha
												// rows are stored flipped compared with the color
												// rows.
												textureData.put(((prop.height-1-j)*prop.width)*4 + k*4 + 3, alpha[j*prop.width+k]);
											}
										}
										
										// The combined RGBA frame is written under the final name,
										// then the source is closed and the temporary file
										// deleted.
										IFrameSink frameSink = FrameSourceSinkRegistry.newSink(WorkspaceResources.toFile(file));
										frameSink.setFrame(Frame.newFrame(frame.dimI, frame.dimJ, 1, 4, textureData));
										frameSink.close();
										
										frameSource.close(true);
										IOUtilities.delete(WorkspaceResources.toFile(tempfile));
									} else {
										fastFileWrite(prop.texBuff, file.getLocation().toFile());
									}
								}
								materials[t] = new CEGeometry.Material(TextUtilities.toString(file.getProjectRelativePath()));
							} catch (Throwable e) {
								LOG.warning(e);
							}								
							break;
						}
						default:
							break;
						}
					}
					if (materials[t] == null)
						materials[t] = new CEGeometry.Material(null);
				}
			}
			
			// All rows add to the one degenerate-part counter.
			C3DGeometryData data = createCEGeometry(multiPatchShapeBuffer, model.getOrigin(), reader.getCoordSys(), dumpMaterials, materials, degeneratePartCounter);	
			
			String name = DEFAULT_SHAPE_NAME + ' ' + row.getOID();
			CESingleDerivableSource cs = new CESingleDerivableSource(model, name, data);
			if(importFields)
				fi.importFields(cs, row);
			sources.add(cs);						
		}

		String name = reader.getName();
		
		// One summary warning per dataset, given only if anything was counted.
		if(failures > 0 || holeCount > 0 || degeneratePartCounter[0] > 0) {
			StringBuilder builder = new StringBuilder();
			builder.append(I18N.FILEGDB_IMPORT_WARNING_SUMMARY_FOR_label.value(name));
			builder.append('\n');
			builder.append(I18N.IGNORED_failedRows_FEATURES_WITH_INVALID_SHAPE_BUFFERS.value(failures));
			builder.append('\n');
			builder.append(I18N.IGNORED_holeCount_HOLES.value(holeCount));
			builder.append('\n');
			builder.append(I18N.IGNORED_degeneratePartCounter_DEGENERATE_PARTS_FACES.value(degeneratePartCounter[0]));
			LOG.warning(builder.toString());
		}
		return new ProtoLayer<CESingleDerivableSource>(sources, name, reader.getPath());
	}

	/**
	 * Converts every multipatch part to render coordinates and appends it to shared position,
	 * index, face-count and texture lists, rebasing indices as it goes. Ring parts are tracked, so
	 * hole rings attach to the last outer or first ring. Parts with fewer than three vertices are
	 * counted in degeneratePartCounter, when it is non-null, and skipped. The result holds
	 * positions and, with textures, a UV channel, plus face counts, material run offsets and
	 * holes.
	 */
	public static C3DGeometryData<CEGeometry.Material> createCEGeometry(MultiPatchShapeBufferJ data, C3DOrigin<?> origin, CoordSys coordSys, boolean importTextures, CEGeometry.Material[] materials, int[] degeneratePartCounter) throws GeodatabaseException {
		final int[] parts = data.getParts();

		int j = 0;

		// face index of the current outer ring
		int currentStart = -1;

		final double[] points = data.getPoints();
		final double[] zs = data.getZs();

		final int[] partDescriptors = data.getPartDescriptors();

		final Num texturesCount = new Num();
		final Num vector2fBuffer = new Num();

		int[] textureParts = new int[parts.length];
		float[] textures = null;

		// Same two-call pattern: the first call reports the count, then count*2 floats are
		// allocated for u,v pairs and filled.
		if (importTextures &&
				data.hasTextures(data.getShapeType())) {
			data.getTextures(texturesCount, vector2fBuffer, textureParts, textures);

			textures = new float[(int)texturesCount.value*2];

			data.getTextures(texturesCount, vector2fBuffer, textureParts, textures);
		}

		boolean hasTextures = (texturesCount.value > 0 &&
				vector2fBuffer.value > 0 &&
				textureParts.length > 0);

		IntList pointCounts = new IntList();
		FloatList pointValues = new FloatList();

		FloatList textureValues = new FloatList();

		IntList indices = new IntList();
		IntList indicesTextures = new IntList();

		List<CEGeometry.Material> inputMaterials = new ArrayList<CEGeometry.Material>();

		IC3DGeometryContainerUtils.HoleBuilder holeBuilder = new IC3DGeometryContainerUtils.HoleBuilder();

		for( ; j<parts.length; j++) {
			int startIndex = parts[j];
			int endIndex = (j+1 < parts.length)? parts[j+1] : points.length/2;
			final int[] indices_ ;

			IMultiPatchShapeBuffer.PartType partDescriptor = getPartDescriptor(partDescriptors[j]);

			// Triangle parts are not polygons. The flag is passed through to toRender.
			boolean isPolygon = !(partDescriptor == IMultiPatchShapeBuffer.PartType.triangleStrip ||
					partDescriptor == IMultiPatchShapeBuffer.PartType.triangleFan ||
					partDescriptor == IMultiPatchShapeBuffer.PartType.triangles);

			// convert this part's points to render coordinates
			final float[] points_ = toRender(Arrays.copyOfRange(points, startIndex*2, endIndex*2), 
					(zs == null)? null : Arrays.copyOfRange(zs, startIndex, endIndex), coordSys, isPolygon);
			
			final int numVertices = points_.length/3;

			// A degenerate part adds nothing, including texture entries, so face counts stay
			// consistent with the added geometry.
			if (numVertices < 3) {
				if (degeneratePartCounter != null)
					degeneratePartCounter[0]++;
			} else {
				// Gives the per-face vertex counts and the vertex indices for this part type and
				// vertex count.
				Tuple2<int[], int[]> res = ShapeImporter.createCountsAndIndices(partDescriptor.ordinal(), numVertices);

				final int[] numpoints_ = res.left;
				indices_ = res.right;

				if (partDescriptor == IMultiPatchShapeBuffer.PartType.outerRing ||
						partDescriptor == IMultiPatchShapeBuffer.PartType.firstRing) {
					currentStart = pointCounts.size();
				}

				// A part is a hole if it is an inner ring, or a plain ring after the first part
				// when the first part is a first ring.
				final boolean isHole = (partDescriptor == IMultiPatchShapeBuffer.PartType.innerRing ||
						(j>0 && partDescriptor == IMultiPatchShapeBuffer.PartType.ring &&
						getPartDescriptor(partDescriptors[0]) == IMultiPatchShapeBuffer.PartType.firstRing));

				assert !isHole || currentStart != pointCounts.size();

				if (isHole)
					holeBuilder.addHole(currentStart, pointCounts.size());

				int start = 0;
				for(int k=0; k<numpoints_.length; k++) {
					int end = start + numpoints_[k];
					// Non-hole faces are rotated by 2 and then reversed, which flips their
					// winding. Holes keep their source order.
					if(!isHole) {
						ArrayUtilities.rotateArrayRange(indices_, start, end, 2);
						ArrayUtilities.reverseArrayRange(indices_, start, end);
					}
					start = end;
				}

				// Rebases by the number of vertices already collected. For example, 12 floats so
				// far give an offset of 4.
				int point_offset = pointValues.size()/3;
				pointValues.addAll(points_);
				pointCounts.addAll(numpoints_);
				for(int k=0; k<indices_.length; k++)
					indices_[k] += point_offset;
				indices.addAll(indices_);

				if (importTextures) {

					float[] textures_ = new float[0];
					int vertices_offset = textureValues.size()/2;

					if (hasTextures) {
						int startIndex_ = textureParts[j];
						int endIndex_ = (j+1 < textureParts.length)? textureParts[j+1] : textures.length/2;

						assert textures != null;

						if (endIndex_ > startIndex_) {
							// numVertices u,v pairs are taken from the part's texture start, and V
							// is negated.
							textures_ = Arrays.copyOfRange(textures, startIndex_*2, startIndex_*2+numVertices*2);
							for(int k=1; k<textures_.length; k+=2) {
								textures_[k] *= -1;
							}

							// The same face indices are rebuilt and given the same winding change,
							// so the texture indices match the position indices face by face.
							final int[] indices_2 = ShapeImporter.createCountsAndIndices(partDescriptor.ordinal(), numVertices).right;
							start = 0;
							for(int k=0; k<numpoints_.length; k++) {
								int end = start + numpoints_[k];
								if(!isHole) {
									ArrayUtilities.rotateArrayRange(indices_2, start, end, 2);
									ArrayUtilities.reverseArrayRange(indices_2, start, end);
								}
								start = end;
							}

							for(int k=0; k<indices_2.length; k++)
								indices_2[k] += vertices_offset;

							textureValues.addAll(textures_);

							indicesTextures.addAll(indices_2);
						}
					}
					// A part without UVs gets one (0,0) coordinate, and all its texture indices
					// point to it. This keeps indicesTextures the same length as indices, as
					// checked below.
					if (textures_.length == 0)
					{
						float[] dumb = new float[]{0,0};
						int[] dumbIndices = new int[indices_.length];
						Arrays.fill(dumbIndices, vertices_offset);
						textureValues.addAll(dumb);
						indicesTextures.addAll(dumbIndices);
					}

					// One material entry is added per face, taken from the part's material index.
					if (materials != null) {
						int materialIndex = data.getMaterialIndex(j);
						for (int k=0; k<numpoints_.length; k++)
							inputMaterials.add(materials[materialIndex]);
					}
				}
			}
		}

		final int[] holes = holeBuilder.createArray();

		C3DGeometryData<CEGeometry.Material> geometry;

		if (importTextures) {
			assert indices.size() == indicesTextures.size();

			IntList materialOffsets = new IntList();
			List<CEGeometry.Material> materials_ = new ArrayList<CEGeometry.Material>();
			// Run-length encodes the materials by reference. For example, faces [A,A,B,B,A] give
			// offsets {0,2,4} and materials {A,B,A}.
			if (!inputMaterials.isEmpty()) {
				materialOffsets.add(0);
				materials_.add(inputMaterials.get(0));
				CEGeometry.Material material = materials_.get(0);
				for (int k=1; k<inputMaterials.size(); k++) {
					if (inputMaterials.get(k) != material) {
						materialOffsets.add(k);
						materials_.add(inputMaterials.get(k));
						material = inputMaterials.get(k);
					}
				}
			}

			// The layout is positions and UVs as float channels, matching index channels, and then
			// face counts, material offsets and holes.
			float[][] in_float = new float[][] {(float[])pointValues.toSimpleArray(), (float[])textureValues.toSimpleArray() };
			int[][] in_int = new int[][] {(int[])indices.toSimpleArray(), (int[])indicesTextures.toSimpleArray()};
			int[][] in_dict = new int[][] {(int[])pointCounts.toSimpleArray(), 
					materialOffsets.isEmpty()? new int[1] : (int[])materialOffsets.toSimpleArray(), 
							holes};
			CEGeometry.Material[] in_material = new CEGeometry.Material[]{new CEGeometry.Material(null)};
			if (!materials_.isEmpty())
				in_material = materials_.toArray(new CEGeometry.Material[materials_.size()]);

			geometry = new C3DGeometryData<CEGeometry.Material>(in_float, in_int, in_dict, in_material);

			assert IC3DGeometryContainerUtils.checkHoleWindings(geometry);
		} else {
			// The same layout without the UV channel.
			float[][] in_float = new float[][] {(float[])pointValues.toSimpleArray()};
			int[][] in_int = new int[][] {(int[])indices.toSimpleArray()};
			int[][] in_dict = new int[][] {(int[])pointCounts.toSimpleArray(), new int[1] /*0*/, holes};
			CEGeometry.Material[] in_material = new CEGeometry.Material[]{new CEGeometry.Material(null)};

			geometry = new C3DGeometryData<CEGeometry.Material>(in_float, in_int, in_dict, in_material);
		}
		return geometry;	
	}

	/**
	 * Only the low 8 bits of the descriptor pick the part type.
	 */
	private static IMultiPatchShapeBuffer.PartType getPartDescriptor(int descriptor) {
		return EnumUtilities.valueOf(IMultiPatchShapeBuffer.PartType.class, descriptor & 0xff);
	}

	/**
	 * Uses the provider's current model for the origin and the scene coordinate system. Any
	 * exception is rethrown as a GeodatabaseException that carries only the message.
	 */
	private static float[] toRender(double[] point, double[] z, CoordSys coordSys, boolean isPolygon) throws GeodatabaseException {

		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		try {
			return ShapeImporter.toRender(point, z, model.getOrigin(), coordSys, model.getSceneCS(coordSys), isPolygon);
		} catch (Exception ex) {
			throw new GeodatabaseException(ex.getMessage());
		}
	}
	
	/**
	 * A square of side 0.1 (half-size 0.05) in the x-z plane at the point's height y. Its corners
	 * run (-x,+z), (+x,+z), (+x,-z), (-x,-z).
	 */
	private static CESingleDerivableSource createMarker(float[] point, IRow row) throws GeodatabaseException {
		float parray[] = new float[12];
		float size = 0.05f;

		parray[0] = point[0]-size;
		parray[1] = point[1];
		parray[2] = point[2]+size;

		parray[3] = point[0]+size;
		parray[4] = point[1];
		parray[5] = point[2]+size;

		parray[6] = point[0]+size;
		parray[7] = point[1];
		parray[8] = point[2]-size;

		parray[9] = point[0]-size;
		parray[10] = point[1];
		parray[11] = point[2]-size;

		CEModel model = CEModelProvider.getDefault().getCurrentModel();

		return new CESingleDerivableSource(model, DEFAULT_SHAPE_NAME + ' ' + row.getOID(), parray);
	}
	
	private static void fastFileWrite(ByteBuffer buffer, File file) throws IOException {
		FileOutputStream fout = new FileOutputStream(file);	        
		FileChannel channel = fout.getChannel();
		// Rewinds the buffer, so writing starts at position 0 even when the buffer was read
		// earlier, and goes up to its limit.
		buffer.rewind();
		channel.write(buffer);
		fout.close();
	}
}
