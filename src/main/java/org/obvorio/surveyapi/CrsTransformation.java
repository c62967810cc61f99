package org.obvorio.surveyapi;

/**
 * The project's coordinate transformation: a GeotoolsCoordTransform that reports a failed
 * preparation as its message instead of throwing.
 */
public class CrsTransformation {

    private final GeotoolsCoordTransform transformation;

    public CrsTransformation() throws Exception {
        transformation = new GeotoolsCoordTransform();
    }

    /**
     * @return "" when the transformation is ready, else the error's message
     */
    public String PrepareTransform(String from, String fromVert, String to, String toVert) {
        try {
            transformation.PrepareTransform(from, fromVert, to, toVert);
        } catch (Exception ex) {
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
        return "";
    }

    public double[] transform(double[] pt) throws Exception {
        return transformation.transform(pt);
    }
}
