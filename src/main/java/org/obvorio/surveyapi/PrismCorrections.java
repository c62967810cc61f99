package org.obvorio.surveyapi;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.util.Exceptions;

/**
 * Calculates terrain corrections in projected coordinates and elevation data
 * from SRTM
 */
class PrismCorrections {
    /**
     * Both transformations are created on the first call, with that call's project EPSG, and are
     * reused until a project in another projected system (projectedEPSG) makes them again.
     */
    static CrsTransformation station2projected = null;
    static CrsTransformation srtm2projected = null;
    static String projectedEPSG = null;

    /** Distance to SRTM node should not be smaller than this value */
    static final double minDistance = 80.00;

    /** Distance to SRTM node should not be greater than this value */
    static final double maxDistance = 120000.00;

    /** Value of universal gravitational constant 6.67e-11
     * units - [Nm2/kg2]
     *       - [m3/(kg.s2)]
     */
    static final double gravity_constant = 6.67e-11;    
    
    /** Logger for diagnostics of the plugin */
    static final Logger logger = Logger.getLogger("org.obvorio.surveyapi.PloufCorrections.logger");
    
    /**
     * Sums prism terrain effects of SRTM cells from a 5x5 block of one-degree tiles around the
     * station, using only cells between minDistance and maxDistance. Returns 0.0 when the
     * station's own tile has no data.
     */
    double compute(Project project, Station station) {
        // Initialize logger
        System.setProperty("org.obvorio.surveyapi.PloufCorrections.logger.level", "100");
        try {
            // Logging configuration is reread on every call, after the level property is set.
            LogManager.getLogManager().readConfiguration();
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } catch (SecurityException ex) {
            Exceptions.printStackTrace(ex);
        }
        
        double stlat = station.getLat();
        double stlon = station.getLon();
        double correction = 0.00;
        double[] from = new double[3];
        double[] to = new double[3];
        boolean otherSystem = !project.getProjectedEPSG().equals(projectedEPSG);
        projectedEPSG = project.getProjectedEPSG();
        if (station2projected == null || otherSystem) {
            try {
                station2projected = new CrsTransformation();
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
                return 0.0;
            }
            // GPS heights are ellipsoidal, so station heights go from ellipsoid to EGM96. SRTM
            // heights are already EGM96.
            station2projected.PrepareTransform("EPSG:4979", "ELLIPS",
                    project.getProjectedEPSG(), "EGM96");
        }
        if (srtm2projected == null || otherSystem) {
            try {
                srtm2projected = new CrsTransformation();
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
                return 0.0;
            }
            srtm2projected.PrepareTransform("EPSG:4979", "EGM96",
                    project.getProjectedEPSG(), "EGM96");
        }
        
        // floor maps negative coordinates to the tile south or west, e.g. -0.3 becomes -1.
        double startLat = Math.floor(stlat);
        double startLon = Math.floor(stlon);
        Srtm srtm = Srtm.get((int) startLon, (int) startLat, project);
        if (srtm == null) {
            logger.log(Level.WARNING, "No SRTM data for station{0}.", station.getName());
            return 0.0;
        }
        // elevation given by GPS is ellipsoidal, radar altimeter measures
        // elevation above geoid (EGM96)
        // station elevation from SRTM
        double sthSrtm = station.getAlt() + project.getSrtmDifference();
        from[0] = stlat;
        from[1] = stlon;
        from[2] = sthSrtm;
        try {
            to = station2projected.transform(from);
        } catch (Exception ex) {
            // without the station's position no correction is computed
            Exceptions.printStackTrace(ex);
            return 0.0;
        }
        double ste = to[0];  // easting - m
        double stn = to[1];  // northing - m
        sthSrtm = to[2];  // EGM96 height - m, compared with SRTM heights
        long voids = 0;
        long mis = 0;
        long hit = 0;
        double e = ste;
        double n = stn;
        double h = 0.0;
        ProgressHandle handle = ProgressHandleFactory.createHandle("Terrain corrections station " + station.getName());
        DecimalFormat df = new DecimalFormat("0.000");
        // 25 work units, one per tile of the 5x5 block.
        handle.start(25);
        int workunits = 0;
        // Tile offsets -2..2 in each direction around the station's own one-degree tile.
        for(int dlon=-2; dlon<=2; dlon++)
            for(int dlat=-2; dlat<=2; dlat++) {
            handle.progress("correction = " + df.format(correction) + " mGal ", workunits);
            workunits++;
            srtm = Srtm.get((int) Math.floor(stlon + dlon),
                    (int) Math.floor(stlat + dlat), project);
            // A missing neighbour tile only shrinks the summed area.
            if (srtm == null) {  // no SRTM data for this lon,lat interval
                continue;
            }
            // Only 0..1199 serve as cell origins, because each cell also reads node i+1, j+1 (1200
            // is the last index).
            for (int i = 0; i < 1200; i++) {
                for (int j = 0; j < 1200; j++) {
                    if (i > 1200) {
                        i = 1200;
                    }
                    h = srtm.data[i][j];
                    to = srtm.getCoords(i, j, srtm2projected);
                    e = to[0];
                    n = to[1];
                    // The diagonal neighbour node gives the cell extent de, dn.
                    to = srtm.getCoords(i + 1, j + 1, srtm2projected);
                    double e2 = to[0];
                    double n2 = to[1];
                    double r = Math.sqrt((e - ste) * (e - ste) + (n - stn) * (n - stn));
                    // Columns run eastward, so once a node is east beyond range the rest of the
                    // row is too, and j is pushed past the loop bound.
                    if (e - ste > maxDistance + 50.0) {
                        j = 2401;
                    } else {
                        if (ste - e > maxDistance + 50.0) {  // far beyond maxDistance, skip nodes
                            // Skips columns assuming at most 120 m per column, so it undershoots
                            // rather than overshoots. E.g. 130050 m west: (130050 - 120050) / 120
                            // = 83 columns.
                            j += (int) ((ste - e - maxDistance - 50) / 120.0);
                        } else {
                            // Nodes whose height differs from the station by more than 10000 m are
                            // counted as voids and skipped.
                            if (Math.abs(h - sthSrtm) > 10000.0) { // SRTM void
                                voids++;
                            } else {  // valid data - apply correction
                                // The 80 m lower bound also drops the station's own cell.
                                if ((r >= maxDistance) || (r < minDistance)) {
                                    // data too far
                                    // or too close - inside minDistance
                                    // - ignore the node
                                    mis++;
                                } else {
                                    // data close enough - use prism corrections
                                    hit++;
                                    double de = e2 - e;
                                    double dn = n2 - n;
                                    // The prism spans the cell, centred on the node, from station
                                    // height up or down to node height. Magnitudes are summed, so
                                    // terrain above and hollows below both add.
                                    double corr = Math.abs(prismCorrection(ste, stn, sthSrtm,
                                            e - de / 2.0, n - dn / 2.0, sthSrtm,
                                            e + de / 2.0, n + dn / 2.0, h,
                                            project.getBouguerDensity()));
                                    // Single prisms above 0.1 mGal are only logged, and still
                                    // added.
                                    if (corr > 0.1) {  // diagnostics
                                        logger.log(Level.WARNING,
                                                "Big terrain correction {0} mGal for line {1} station {2} ({3},{4}) at distance {5} m ({6},{7}) elevation difference = {8}.",
                                                new Object[]{df.format(corr), station.getLine(), station.getName(),
                                                             ste, stn, r, e, n, h - sthSrtm}
                                               );
                                    }
                                    correction += corr;
                                }
                            }
                        }
                    }
                }
                // Rows run northward (load flips them), so rows north beyond range end the tile.
                // Rows far south skip ahead by the same 120 m rule as columns.
                if (n - stn > maxDistance + 50.0) {
                    i = 1201;
                } else {
                    if (stn - n > maxDistance + 50.0) {  // far beyond maxDistance, skip rows
                        i += (int) ((stn - n - maxDistance - 50) / 120.0);
                    }
                }
            }
        }
        handle.finish();
        logger.log(Level.INFO, "Terrain correction for line {0} station {1} = {2} mGal", new Object[]{station.getLine(), station.getName(),
                    df.format(correction)});
        return correction;
    }

    /**
     * Compute prism correction for the specified prism.
     * @param x0 station easting
     * @param y0 station northing
     * @param z0 station elevation
     * @param x1 prism corner easting
     * @param y1 prism corner northing
     * @param z1 prism bottom elevation
     * @param x2 opposite prism corner easting
     * @param y2 opposite prism corner northing
     * @param z2 prism top elevation
     * @param rho prism density
     * @return the prism correction value
     */
    double prismCorrection(double x0, double y0, double z0,
            double x1, double y1, double z1,
            double x2, double y2, double z2, double rho) {
        // Closed-form gravity of a right rectangular prism. Corner offsets are taken relative to
        // the station and combined over all 8 corners with alternating signs.
        double g = 0.0;
        double[] x = new double[2];
        double[] y = new double[2];
        double[] z = new double[2];
        int[] sign = {-1, 1};

        x[0] = x0 - x1;
        y[0] = y0 - y1;
        // compute passes the station height as z1, so z[0] is 0 there and arg1 falls back to PI
        // for k = 0.
        z[0] = z0 - z1;   // station elevation - slab elevation
        x[1] = x0 - x2;  // station easting - opposite corner easting
        y[1] = y0 - y2;  // station northing - opposite corner northing
        z[1] = z0 - z2;  // station elevation - grid node elevation

        double sum = 0.0;
        for (int i = 0; i <= 1; i++) {
            for (int j = 0; j <= 1; j++) {
                for (int k = 0; k <= 1; k++) {
                    double rijk = Math.sqrt(x[i] * x[i] + y[j] * y[j] + z[k] * z[k]);
                    int ijk = sign[i] * sign[j] * sign[k];
                    double arg1 = Math.PI;
                    // A zero denominator, with the station level with the prism face, uses PI
                    // instead of atan2.
                    if (z[k] * rijk != 0.0) {
                        arg1 = Math.atan2(x[i] * y[j], z[k] * rijk);
                    }
                    // Shifts atan2 from (-PI, PI] to [0, 2 PI).
                    if (arg1 < 0.0) {
                        arg1 += 2 * Math.PI;
                    }
                    double arg2 = rijk + y[j];
                    double arg3 = rijk + x[i];
                    // A non-positive log argument makes the whole prism contribute 0.
                    if (arg2 <= 0.0 || arg3 <= 0.0) {
                        return 0.0;
                    }
                    arg2 = Math.log(arg2);
                    arg3 = Math.log(arg3);
                    sum += ijk * (z[k] * arg1 - x[i] * arg2 - y[j] * arg3);
                }
            }
        }

        // With G in SI units, 1e8 = 1e3 (g/cm3 to kg/m3) x 1e5 (m/s2 to mGal), so rho is in g/cm3
        // and the result is in mGal, e.g. rho 2.67.
        g = rho * gravity_constant * sum * 1.0e+8;

        return g;
    }
}
