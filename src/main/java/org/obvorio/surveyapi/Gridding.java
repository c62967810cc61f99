/*
 * Base for gridding scattered points onto a regular grid, where node [x][y] lies at (xmin +
 * x*step, ymin + y*step). setInputData and setupGrid must run first; setupGrid allocates the grid
 * only for positive sizes. Subclasses compute node values in gridData.
 */
package org.obvorio.surveyapi;

import javax.vecmath.Point3d;

import org.netbeans.api.progress.ProgressHandle;

public abstract class Gridding {

    /**
     * Marker written into nodes that get no value.
     */
    public static double NANVALUE = 9.999999E14;
    Point3d[] data;
    double xmin, ymin;
    double step;
    int nx, ny;
    double grid[][];
    boolean gridReady = false;
    boolean cancelProgress = false;

    public Gridding() {
    }
    
    public abstract double[][] gridData(ProgressHandle progress);
    
    public void setInputData(Point3d[] data) {
        this.data = data;
    }
    
    public void setupGrid(double xmin, double ymin, double step, int nx, int ny) {
        this.xmin = xmin;
        this.ymin = ymin;
        this.step = step;
        this.nx = nx;
        this.ny = ny;
        
        if ((nx > 0) && (ny > 0)) {
            grid = new double[nx][ny];
            gridReady = true;
        }
    }
    
    /**
     * Nodes whose nearest data point lies farther than radius get NANVALUE, and others keep their
     * values. Squared distances are compared: with radius 10 and the nearest point at dx 6, dy 9,
     * 117 > 100, so the node is masked. data must be non-empty for firstKey.
     */
    public double[][] maskRadius(double radius, ProgressHandle progress) {
        progress.switchToIndeterminate();

        double dist;
        FSPMap<Double, Point3d> map = new FSPMap<Double, Point3d>(); // map of data points sorted by distance from grid node
        progress.switchToDeterminate(nx); // set progress indicator to grid iterator style
        // modify each grid node value
        for (int x = 0; x < nx; x++) {
            for (int y = 0; y < ny; y++) {
                map.clear();
                for (int k = 0; k < data.length; k++) {
                    double dx = xmin + x * step - data[k].x;
                    double dy = ymin + y * step - data[k].y;
                    dist = dx * dx + dy * dy;
                    map.put(dist, data[k]);
                }
                // squared distance to the closest data point
                dist = map.firstKey();
                if (dist > radius*radius) {
                    this.grid[x][y] = NANVALUE;
                }
            }
            progress.progress("Applying maximum radius mask", x);
        }
        return grid;
    }
    
    public void cancelProgress() {
        cancelProgress = true;
    }
}
