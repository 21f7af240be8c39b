/*
 * Declares native methods from the XmlParser_jni library, loaded when the class is initialized:
 * two path-based ISO-XML parses returning success, and a point-to-polygon distance.
 */
package de.garbenor.farmpilot.app.parser.isoxml;

public class DatabaseParserJni
{
    static {
        System.loadLibrary("XmlParser_jni");
    }
     
    public native boolean parseIsoXmlProductive(String sourcePath, String targetPath, String archivePath);
    public native boolean parseIsoXmlUpdate(String sourcePath, String targetPath, String archivePath, int partnerFarmId);
    public native double calculateMinDistanceFromPointToPolygon(double latitude, double longitude, double[] subFieldCornerLatitudes, double[] subFieldCornerLongitudes);
}
