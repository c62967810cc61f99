package org.obvorio.surveyapi;

import static org.junit.jupiter.api.Assertions.*;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;

/** Job 14: gridding. */
class GriddingTest {

    static ProgressHandle progress() {
        ProgressHandle handle = ProgressHandleFactory.createHandle("gridding");
        handle.start();
        return handle;
    }

    static Point3d[] points() {
        return new Point3d[]{new Point3d(5.3, 5.4, 10), new Point3d(14.3, 5.4, 20), new Point3d(5.3, 14.4, 30),
            new Point3d(14.3, 14.4, 40), new Point3d(9.3, 9.4, 25)};
    }

    @Test
    void inverseDistanceHonoursAndFillsBetweenPoints() {
        GriddingInverseDistance idw = new GriddingInverseDistance();
        Point3d[] data = points();
        data[4] = new Point3d(9.0, 9.0, 25);
        idw.setInputData(data);
        idw.setupGrid(0, 0, 1, 20, 20);
        double[][] grid = idw.gridData(progress());
        assertEquals(25.0, grid[9][9]);
        for (double[] column : grid) {
            for (double value : column) {
                assertTrue(value > 10 && value < 40);
            }
        }
        double[][] masked = idw.maskRadius(3.0, progress());
        assertEquals(Gridding.NANVALUE, masked[0][0]);
        assertEquals(Gridding.NANVALUE, masked[9][19]);
        assertEquals(25.0, masked[9][9]);
        assertTrue(masked[7][7] > 10 && masked[7][7] < 25);
    }

    @Test
    void inverseDistanceOptions() {
        Point3d[] two = {new Point3d(0, 0, 0), new Point3d(4, 0, 8)};
        GriddingInverseDistance idw = new GriddingInverseDistance();
        assertNull(idw.gridData(progress()));
        idw.setInputData(two);
        idw.setupGrid(0, 0, 1, 5, 3);
        assertEquals(0.8, idw.gridData(progress())[1][0], 1e-12);
        idw.order = 1;
        assertEquals(2.0, idw.gridData(progress())[1][0], 1e-12);
        idw.order = 2;
        idw.maxpoints = 1;
        assertEquals(0.0, idw.gridData(progress())[1][0]);
        idw.maxpoints = 20;
        idw.radius = 2.5;
        double[][] grid = idw.gridData(progress());
        assertEquals(0.0, grid[1][0]);
        assertEquals(8.0, grid[3][0]);
        assertEquals(Gridding.NANVALUE, grid[2][2]);
    }

    @Test
    void minimumCurvatureHonoursDataAndIsSmooth() {
        GriddingInverseDistance idw = new GriddingInverseDistance();
        idw.setInputData(points());
        idw.setupGrid(0, 0, 1, 20, 20);
        double[][] base = idw.gridData(progress());

        GriddingMinimumCurvature mc = new GriddingMinimumCurvature();
        mc.setInputData(points());
        mc.setupGrid(0, 0, 1, 20, 20);
        assertNull(mc.gridData(progress()));
        mc.setGrid(base, 0, 0, 1, 20, 20);
        double[][] grid = mc.gridData(progress());
        for (Point3d p : points()) {
            assertEquals(p.z, grid[(int) p.x][(int) p.y], 1e-3);
        }
        for (int x = 2; x < 18; x++) {
            for (int y = 2; y < 18; y++) {
                assertTrue(Math.abs(grid[x + 1][y] - 2 * grid[x][y] + grid[x - 1][y]) < 2.0);
                assertTrue(Math.abs(grid[x][y + 1] - 2 * grid[x][y] + grid[x][y - 1]) < 2.0);
            }
        }
        GriddingMinimumCurvature small = new GriddingMinimumCurvature();
        small.setInputData(points());
        small.setGrid(new double[9][20], 0, 0, 2, 9, 20);
        assertNull(small.gridData(progress()));
    }
}
