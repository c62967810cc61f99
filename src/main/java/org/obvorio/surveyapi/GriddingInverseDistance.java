package org.obvorio.surveyapi;

import java.util.TreeMap;

import javax.vecmath.Point3d;

import org.netbeans.api.progress.ProgressHandle;

/**
 * Inverse-distance weighting: each node is the weighted mean of the nearest maxpoints values, with
 * weight 1/d^order.
 */
public class GriddingInverseDistance extends Gridding {

    /**
     * dist holds squared distance, so the weight uses dist^(order/2). For example, order 3 with d²
     * = 4 gives 4^1.5 = 8 = 2³.
     */
    public double order = 2; // IDW order
    public double radius = 0; // 0 - no limit
    public int maxpoints = 20;

    @Override
    public double[][] gridData(ProgressHandle progress) {
        // Null until setupGrid has been given positive nx and ny.
        if (!gridReady) {
            return null;
        }

        double sumdist;
        boolean notset;
        Double dist, wdist;
        // map of data points sorted by squared distance from grid node
        TreeMap<Double, Point3d> map = new TreeMap<Double, Point3d>();
        progress.switchToDeterminate(nx * ny); // set progress indicator to grid iterator style
        // do IDW interpolation for each grid node
        for (int x = 0; x < nx; x++) {
            for (int y = 0; y < ny; y++) {
                sumdist = 0; // sum of weights
                grid[x][y] = 0;
                notset = true; // true until the node gets a data point value directly
                map.clear();
                for (int k = 0; k < data.length; k++) {
                    double dx = xmin + x * step - data[k].x;
                    double dy = ymin + y * step - data[k].y;
                    dist = dx * dx + dy * dy;
                    // an equidistant point takes the next larger key, so none replaces another
                    while (map.containsKey(dist)) {
                        dist = Math.nextUp(dist);
                    }
                    map.put(dist, data[k]);
                }
                // sum from closest points
                dist = map.firstKey();
                int numpoints = 0;
                // Points beyond radius still count toward maxpoints. Keys are ascending, so once
                // one point is out of range, all later ones are too.
                while ((dist != null) && (numpoints < maxpoints)) {
                    // A point exactly on the node takes its value, avoiding division by zero.
                    if (dist == 0) {
                        // data point is even in the middle of grid node
                        // take this value as grid node value
                        grid[x][y] = map.get(dist).z;
                        notset = false;
                        break;
                    } else {
                        // finite range option
                        if ((radius == 0) || (dist <= radius * radius) && dist > 0) {
                            // valid for interpolation
                            // compute weight
                            wdist = dist;
                            if (order != 2) {
                                wdist = Math.pow(dist, order / 2);
                            }
                            grid[x][y] += map.get(dist).z / wdist;
                            sumdist += 1 / wdist;
                        }
                    }
                    dist = map.higherKey(dist);
                    numpoints++;
                }
                if (notset && (sumdist > 0)) {
                    // normalize by the sum of weights
                    grid[x][y] /= sumdist;
                } else if (notset && (sumdist == 0)) {
                    // no contribution from data
                    grid[x][y] = NANVALUE;
                }
            }
            // Progress is counted in nodes, matching switchToDeterminate(nx * ny).
            progress.progress("IDW", x * ny);
        }
        return grid;
    }
}
