package org.obvorio.surveyapi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * EGM96 geoid undulation, interpolated bilinearly in the 15' grid that WorldWind ships in
 * config/EGM96.dat: 721 rows from 90 N to 90 S by 1440 columns from 0 E, big-endian int16
 * centimetres.
 */
public class Egm96 {

    private static final int ROWS = 721;
    private static final int COLUMNS = 1440;
    private static short[] grid = null;

    private static synchronized short[] getGrid() {
        if (grid == null) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    Egm96.class.getResourceAsStream("/config/EGM96.dat")))) {
                short[] posts = new short[ROWS * COLUMNS];
                for (int i = 0; i < posts.length; i++) {
                    posts[i] = in.readShort();
                }
                grid = posts;
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return grid;
    }

    /**
     * @return the height of the EGM96 geoid above the WGS 84 ellipsoid, in metres
     */
    public double computeDifference(double lat, double lon) {
        short[] posts = getGrid();
        double row = (90 - lat) * 4;
        double column = ((lon % 360 + 360) % 360) * 4;
        int r = Math.min((int) row, ROWS - 2);
        int c = (int) column;
        double fr = row - r;
        double fc = column - c;
        int c0 = c % COLUMNS;
        int c1 = (c + 1) % COLUMNS;
        return ((1 - fr) * ((1 - fc) * posts[r * COLUMNS + c0] + fc * posts[r * COLUMNS + c1])
                + fr * ((1 - fc) * posts[(r + 1) * COLUMNS + c0] + fc * posts[(r + 1) * COLUMNS + c1])) / 100;
    }
}
