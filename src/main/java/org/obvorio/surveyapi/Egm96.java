package org.obvorio.surveyapi;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.util.EGM96;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * EGM96 geoid undulation, from the grid that WorldWind ships in config/EGM96.dat.
 */
public class Egm96 {

    private static EGM96 model = null;

    private static synchronized EGM96 getModel() {
        if (model == null) {
            try {
                model = new EGM96("config/EGM96.dat");
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return model;
    }

    /**
     * @return the height of the EGM96 geoid above the WGS 84 ellipsoid, in metres
     */
    public double computeDifference(double lat, double lon) {
        return getModel().getOffset(Angle.fromDegrees(lat), Angle.fromDegrees(lon));
    }
}
