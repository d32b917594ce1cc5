package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.ISpatialReferenceInfo;
import com.esri.filegdbapi.SpatialReferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.EnumMap;

/**
 * An EnumMap iterates in the declaration order of TableDefinitionTokens, which is also the order
 * in which tokens are replaced.
 */
public class TableTokenMap extends EnumMap<ITableTokenMap.TableDefinitionTokens, String> {

    private static final long serialVersionUID = 8705110199594859954L;

    public TableTokenMap() {
        super(ITableTokenMap.TableDefinitionTokens.class);
    }

    /***
     * Sets all values pertaining to spatial reference in the token map
     *
     * @param srid the spatial reference ID, or -1 for an unknown coordinate system
     */
    public void setSpatialRef(int srid) {

        //-1 denotes an unknown coordinate system
        if (srid == -1) {
            // WKT and WKID become empty, so their placeholders vanish from the template instead of
            // holding empty tags.
            put(ITableTokenMap.TableDefinitionTokens.SPATIALREFTYPE, "esri:UnknownCoordinateSystem");
            put(ITableTokenMap.TableDefinitionTokens.WKT, "");
            put(ITableTokenMap.TableDefinitionTokens.WKID, "");
        } else {
            ISpatialReferenceInfo spRefInfo = SpatialReferences.createReferenceInfo();
            try {
                SpatialReferences.findSpatialReferenceBySRID(srid, spRefInfo);
            } catch (GeodatabaseException e) {
                e.printStackTrace();
                // an SRID that cannot be found is written as an unknown coordinate system
                setSpatialRef(-1);
                return;
            }
            // Every SRID that is found is written as a projected coordinate system.
            put(ITableTokenMap.TableDefinitionTokens.SPATIALREFTYPE, "esri:ProjectedCoordinateSystem");
            put(ITableTokenMap.TableDefinitionTokens.WKT, "<WKT>" + spRefInfo.getSRText() + "</WKT>");
            // The WKID is taken from the looked-up reference info, not from the srid argument.
            put(ITableTokenMap.TableDefinitionTokens.WKID, "<WKID>" + String.valueOf(spRefInfo.getAuthSRID()) + "</WKID>");
        }
    }

    /***
     * Reads a template line by line and replaces every "$TOKEN" occurrence with the value
     * stored in the map for that token; all other text is kept as is
     *
     * @param templateStream The stream that will be parsed
     * @return The finished table definition
     * @throws IOException
     */
    public String buildTableDefinition(InputStream templateStream) throws IOException {
        // Reads with the platform default charset and closes the given stream. Each line gets
        // "\n", so the result always ends with a newline whatever the source line endings were.
        BufferedReader br = new BufferedReader(new InputStreamReader(templateStream));
        StringBuilder sb = new StringBuilder();
        String templateString = null;
        while ((templateString = br.readLine()) != null) {

            for (ITableTokenMap.TableDefinitionTokens i : this.keySet()) {
                // A token missing from the map stays in the text as $NAME. A token mapped to null
                // makes replace throw a NullPointerException.
                templateString = templateString.replace("$" + i.toString(), this.get(i));
            }
            sb.append(templateString + "\n");
        }
        br.close();
        return sb.toString();
    }

    /***
     * Calls the buildTableDefinition method and writes the result to the given output file,
     * creating the file if necessary.
     *
     * @param templateStream The stream that will be parsed
     * @param outFile        The file that will be written to
     * @throws IOException
     */
    public void writeTableDefinition(InputStream templateStream, File outFile) throws IOException {
        String fsString = buildTableDefinition(templateStream);
        // Replaces any existing content of outFile; the file is written in the platform default
        // charset.
        FileOutputStream fos = new FileOutputStream(outFile);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
        bw.write(fsString);
        bw.close();

    }
}
