/*
 * Tests inverse-distance and minimum-curvature gridding on small point sets. Grids are indexed
 * [x][y], with node x at originX + x * step, as the plane test shows. Minimum curvature needs a
 * starting grid passed through setGrid, which these tests build with the inverse-distance gridder.
 * Each gridData call gets a newly started progress handle.
 */
package org.obvorio.surveyapi;

import static org.junit.jupiter.api.Assertions.*;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;

/** Gridding. */
class GriddingTest {

    /**
     * The handle is started before it is returned, so the gridders receive it already running.
     */
    static ProgressHandle progress() {
        ProgressHandle handle = ProgressHandleFactory.createHandle("gridding");
        handle.start();
        return handle;
    }

    /**
     * Four corners of a square and one centre point, none on an integer node, with values from 10
     * to 40.
     */
    static Point3d[] points() {
        return new Point3d[]{new Point3d(5.3, 5.4, 10), new Point3d(14.3, 5.4, 20), new Point3d(5.3, 14.4, 30),
            new Point3d(14.3, 14.4, 40), new Point3d(9.3, 9.4, 25)};
    }

    @Test
    void inverseDistanceHonoursAndFillsBetweenPoints() {
        GriddingInverseDistance idw = new GriddingInverseDistance();
        Point3d[] data = points();
        // The centre point is moved onto node (9, 9), so that node must equal its value exactly.
        data[4] = new Point3d(9.0, 9.0, 25);
        idw.setInputData(data);
        idw.setupGrid(0, 0, 1, 20, 20);
        double[][] grid = idw.gridData(progress());
        assertEquals(25.0, grid[9][9]);
        for (double[] column : grid) {
            for (double value : column) {
                // Every node must lie strictly between the extreme values 10 and 40, because a
                // weighted mean can reach an extreme only on that point's own node.
                assertTrue(value > 10 && value < 40);
            }
        }
        // Masking blanks nodes farther than 3 from every point. Node (0,0) is about 7.6 from (5.3,
        // 5.4), and node (9,19) is about 5.9 from (5.3, 14.4).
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
        // Without input data gridData returns null.
        assertNull(idw.gridData(progress()));
        idw.setInputData(two);
        idw.setupGrid(0, 0, 1, 5, 3);
        // Node (1,0) is 1 from the first point and 3 from the second. With the default order 2 the
        // weights are 1 and 1/9, so (0 + 8/9) / (10/9) = 0.8.
        assertEquals(0.8, idw.gridData(progress())[1][0], 1e-12);
        // equidistant points both count, in either order
        assertEquals(4.0, idw.gridData(progress())[2][0], 1e-12);
        idw.setInputData(new Point3d[]{two[1], two[0]});
        assertEquals(4.0, idw.gridData(progress())[2][0], 1e-12);
        // Order 1 weights by 1/d: (0 + 8/3) / (4/3) = 2.
        idw.order = 1;
        assertEquals(2.0, idw.gridData(progress())[1][0], 1e-12);
        idw.order = 2;
        // With one point allowed, only the nearest one, value 0 at distance 1, counts.
        idw.maxpoints = 1;
        assertEquals(0.0, idw.gridData(progress())[1][0]);
        idw.maxpoints = 20;
        // Radius 2.5 leaves node (1,0) only the first point and node (3,0) only the second. Node
        // (2,2) is about 2.83 from both, has none, and gets NANVALUE.
        idw.radius = 2.5;
        double[][] grid = idw.gridData(progress());
        assertEquals(0.0, grid[1][0]);
        assertEquals(8.0, grid[3][0]);
        assertEquals(Gridding.NANVALUE, grid[2][2]);
    }

    @Test
    void minimumCurvatureConvergesToAPlaneThroughItsPoints() {
        // z = 2x + 3y + 1 at nodes of the grid from (10, 20) in steps of 2 (data range 130), then
        // at points inside cells, whose nodes take the plane and not the points' values
        double[][] xy = {{16, 26}, {42, 26}, {16, 52}, {42, 52}, {28, 32}, {22, 40}, {36, 42}, {30, 48}};
        // Offsets 0 and 0.7 are run: first with every point on a node, then with points moved into
        // cells. Only the second run leaves the nodes free to follow the plane rather than the
        // point values.
        for (double offset = 0; offset < 1; offset += 0.7) {
            Point3d[] plane = new Point3d[xy.length];
            for (int i = 0; i < xy.length; i++) {
                double x = xy[i][0] + offset, y = xy[i][1] + offset * (i % 3) / 2;
                plane[i] = new Point3d(x, y, 2 * x + 3 * y + 1);
            }
            GriddingInverseDistance idw = new GriddingInverseDistance();
            idw.setInputData(plane);
            idw.setupGrid(10, 20, 2, 20, 20);
            GriddingMinimumCurvature mc = new GriddingMinimumCurvature();
            mc.setInputData(plane);
            // The inverse-distance grid of the same points is the starting surface that minimum
            // curvature refines.
            mc.setGrid(idw.gridData(progress()), 10, 20, 2, 20, 20);
            double[][] grid = mc.gridData(progress());
            if (offset == 0) {
                // Only the on-node run must end with its last update below the convergence
                // threshold.
                assertTrue(mc.lastStep < mc.threshold, "precision " + mc.lastStep);
            }
            for (int x = 3; x <= 16; x++) {
                for (int y = 3; y <= 16; y++) {
                    // Inner nodes 3..16 must match z = 2x + 3y + 1 at (10 + 2x, 20 + 2y); node
                    // (3,3) at (16, 26) gives 32 + 78 + 1 = 111.
                    assertEquals(2 * (10 + 2 * x) + 3 * (20 + 2 * y) + 1, grid[x][y], 1.3);
                }
            }
        }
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
        // setupGrid gives no starting grid, so minimum curvature returns null until setGrid
        // supplies one.
        assertNull(mc.gridData(progress()));
        mc.setGrid(base, 0, 0, 1, 20, 20);
        double[][] grid = mc.gridData(progress());
        // the surface between the nodes around each point passes close to it
        for (Point3d p : points()) {
            int x = (int) p.x, y = (int) p.y;
            double fx = p.x - x, fy = p.y - y;
            // Bilinear interpolation of the four nodes around each point must reproduce its value
            // within 0.2.
            assertEquals(p.z, (1 - fx) * (1 - fy) * grid[x][y] + fx * (1 - fy) * grid[x + 1][y]
                    + (1 - fx) * fy * grid[x][y + 1] + fx * fy * grid[x + 1][y + 1], 0.2);
        }
        for (int x = 2; x < 18; x++) {
            for (int y = 2; y < 18; y++) {
                // Second differences below 2 along x and y bound the curvature in the interior.
                assertTrue(Math.abs(grid[x + 1][y] - 2 * grid[x][y] + grid[x - 1][y]) < 2.0);
                assertTrue(Math.abs(grid[x][y + 1] - 2 * grid[x][y] + grid[x][y - 1]) < 2.0);
            }
        }
        // three points on one node give their mean
        mc.setInputData(new Point3d[]{new Point3d(9, 9, 177.1), new Point3d(9, 9, 183.1), new Point3d(9, 9, 189.1)});
        // Three points on node (9,9) valued 177.1, 183.1 and 189.1 must set it to their mean,
        // 183.1, even from a zero start grid.
        mc.setGrid(new double[20][20], 0, 0, 1, 20, 20);
        assertEquals(183.1, mc.gridData(progress())[9][9], 1e-9);

        GriddingMinimumCurvature small = new GriddingMinimumCurvature();
        small.setInputData(points());
        // This grid of 9 by 20 nodes is refused, and gridData returns null.
        small.setGrid(new double[9][20], 0, 0, 2, 9, 20);
        assertNull(small.gridData(progress()));
    }
}
