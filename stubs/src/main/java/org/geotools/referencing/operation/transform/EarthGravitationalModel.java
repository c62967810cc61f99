/*
 * Stand-in for GeoTools' EarthGravitationalModel, which is not served. The EGM84 coefficients it
 * would use are served nowhere, so this answers the EGM96 geoid undulation from WorldWind's grid
 * (through surveyapi's Egm96) for every model.
 */
package org.geotools.referencing.operation.transform;

import org.apache.sis.parameter.ParameterBuilder;
import org.apache.sis.referencing.operation.transform.AbstractMathTransform;
import org.obvorio.surveyapi.Egm96;
import org.opengis.parameter.ParameterDescriptorGroup;
import org.opengis.referencing.operation.Matrix;

/**
 * Ellipsoidal height to height above the geoid, for (longitude, latitude, height) points.
 */
public class EarthGravitationalModel extends AbstractMathTransform {

    public static final ParameterDescriptorGroup PARAMETERS =
            new ParameterBuilder().addName("Earth gravitational model").createGroup();

    private final Egm96 egm96 = new Egm96();

    /**
     * @return the height of the geoid above the ellipsoid at lon, lat, in metres
     */
    public double heightOffset(double lon, double lat, double h) {
        return egm96.computeDifference(lat, lon);
    }

    @Override
    public int getSourceDimensions() {
        return 3;
    }

    @Override
    public int getTargetDimensions() {
        return 3;
    }

    @Override
    public Matrix transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, boolean derivate) {
        double lon = srcPts[srcOff];
        double lat = srcPts[srcOff + 1];
        double h = srcPts[srcOff + 2];
        if (dstPts != null) {
            dstPts[dstOff] = lon;
            dstPts[dstOff + 1] = lat;
            dstPts[dstOff + 2] = h - heightOffset(lon, lat, h);
        }
        return null;
    }
}
