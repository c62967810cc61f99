/*
 * Fills a regular nx by ny grid with a smooth minimum-curvature surface that follows scattered 3D
 * data points. setGrid stores the geometry and the starting surface. gridData then marks a
 * two-cell frame of boundary codes in indexGrid, bins each data point into a cell and averages
 * points that share a cell. It solves per-point coefficients into b and runs over-relaxed sweeps
 * that rewrite grid in place. In each sweep computePoint uses the b coefficients at data cells and
 * computePattern's 5x5 integer stencils everywhere else. A summed squared Laplacian measures
 * convergence, and optional extrapolation from two earlier snapshots (grid_1, grid_2) can speed it
 * up.
 */
package org.obvorio.surveyapi;

import Jama.Matrix;

import java.text.DecimalFormat;
import java.util.TreeMap;

import javax.vecmath.Point3d;

import org.netbeans.api.progress.ProgressHandle;

/**
 * Griding by solving constr. problem of minimum curvature
 */
public class GriddingMinimumCurvature extends Gridding {

    /**
     * Maximum number of iterations limit
     */
    public int maxIterations = 5000;
    /**
     * Speed up solution process by prediction every step
     */
    public boolean predictiveGridding = false;
    /**
     * Maximum step interval to predict
     */
    public int maxPredictionStep = 90;
    /**
     * Minimum step interval to predict
     */
    public int minPredictionStep = 70;
    /**
     * Precision limit
     */
    public double threshold = 0.0001;
    /**
     * precision of last step
     */
    public double lastStep;
    /**
     * Starting iteration number (normally=zero)
     */
    public int startIteration = 0;
    /**
     * Total number of iterations precision
     */
    public int totalIterations = maxIterations;
    // private members
    /**
     * Pointer to data points: values >= 0 are data point indices,
     * -1 = interior cell without data, values below -1 select a boundary
     * pattern
     */
    int[][] indexGrid;
    /**
     * coeficients for curvature
     */
    double[][] b;
    /**
     * number of rejected points because they are outside the area
     */
    int rejectedData = 0;
    /**
     * number of inputs into the same cell
     */
    int multipleData = 0;
    /**
     * have minimum and maximum
     */
    boolean hasUmin = false;
    /**
     * minimum of data values
     */
    double umin;
    /**
     * relaxation factor, values 1-2 (1,1=poor rapid convergence, 1.99=excellent
     * slow convergence)
     */
    double omega = 1.978;
    /**
     * Formats the predicted-cell percentage in the progress text; ef below formats the precision
     * estimate.
     */
    DecimalFormat nf = new DecimalFormat("#.#######");
    DecimalFormat ef = new DecimalFormat("#.###E00");
    /**
     * multiple data collection (for average value)
     */
    TreeMap<Integer, Integer> multiples = new TreeMap<Integer, Integer>();
    /**
     * Grid values from the previous prediction point; grid_2 holds the one before it, so the two
     * give the trend that the prediction extrapolates.
     */
    private double[][] grid_1;
    private double[][] grid_2;

    /**
     * Marks the grid as not ready; setGrid must be used to initialize it
     *
     * @param xmin
     * @param ymin
     * @param step
     * @param nx
     * @param ny
     */
    @Override
    public void setupGrid(double xmin, double ymin, double step,
            int nx, int ny) {
        // Only the ready flag changes here; none of the arguments are stored, so gridData keeps
        // returning null until setGrid is called.
        gridReady = false;
    }

    /**
     * Initialize Gridding including 0 floor surface
     *
     * @param gr 0 surface grid
     * @param xmin
     * @param ymin
     * @param step
     * @param nx
     * @param ny
     */
    public void setGrid(final double[][] gr, double xmin, double ymin,
            double step, int nx, int ny) {
        this.xmin = xmin;
        this.ymin = ymin;
        this.step = step;
        this.nx = nx;
        this.ny = ny;
        // The caller's array is kept by reference, then overwritten in place by gridData and
        // returned from it.
        this.grid = gr;
        grid_1 = new double[nx][ny];
        grid_2 = new double[nx][ny];
        // The history grids are seeded from gr only if predictiveGridding is already true, so set
        // it before this call for the first prediction to start from the initial surface rather
        // than zeros.
        if (predictiveGridding) {
            for (int x = 0; x < nx; x++) {
                System.arraycopy(gr[x], 0, grid_1[x], 0, ny);
                System.arraycopy(gr[x], 0, grid_2[x], 0, ny);
            }
        }
        gridReady = true;
    }

    /**
     * Returns null when setGrid has not run or either dimension is below 10. Otherwise it returns
     * the same array given to setGrid, after at least min(20, maxIterations) sweeps unless
     * cancelled.
     */
    @Override
    public double[][] gridData(ProgressHandle progress) {

        int x, y;

        if (gridReady == false) {
            return null;
        }
        // Allocated fresh on every call, so a point whose coefficients are never computed keeps an
        // all-zero row.
        b = new double[data.length][5];
        indexGrid = new int[nx][ny];
        if ((gridReady == true) && (nx >= 10) && (ny >= 10)) {
            progress.switchToIndeterminate();
            progress.progress("Preparing data");
            // make points at the boundary and associate data points
            makeBoundary();
            rejectedData = 0;
            multipleData = 0;
            hasUmin = false;
            double sumu = 0;
            int ndata = 0;
            double maxdata = 0;
            double mindata = 0;
            boolean dataSet = false;
            for (int i = 0; i < data.length; i++) {
                Point3d p = data[i];
                // The cast truncates toward zero, so a point up to one step left of xmin lands in
                // column 0 instead of -1. Column 0 is a boundary cell, so that point is still
                // rejected below.
                x = (int) ((p.x - xmin) / step);
                if ((x < 0) || (x >= nx)) {
                    rejectedData++;
                    continue;
                }
                y = (int) ((p.y - ymin) / step);
                if ((y < 0) || (y >= ny)) {
                    rejectedData++;
                    continue;
                }
                // The outer two rows and columns hold codes below -1, so data falling there is
                // dropped. Every kept point therefore sits at least two cells from each edge,
                // which keeps computePoint's reach of two cells in bounds.
                if (indexGrid[x][y] < -1) {
                    // special pattern - do nothing
                    rejectedData++;
                } else if (indexGrid[x][y] > -1) {
                    // second data in the same cell
                    int num = 1;
                    // Counts the points merged into each data index so the running mean below
                    // weights earlier points correctly.
                    if (multiples.containsKey(indexGrid[x][y])) {
                        num = multiples.get(indexGrid[x][y]);
                    }
                    num++;
                    multiples.put(indexGrid[x][y], num);
                    // Running mean that overwrites the first point in place, e.g. z values 10 then
                    // 14 give num=2 and (10*1+14)/2=12, and a third value 18 gives (12*2+18)/3=14.
                    // The averaged position stays inside the same cell.
                    data[indexGrid[x][y]].set(
                            (data[indexGrid[x][y]].x * (num - 1) + data[i].x) / num,
                            (data[indexGrid[x][y]].y * (num - 1) + data[i].y) / num,
                            (data[indexGrid[x][y]].z * (num - 1) + data[i].z) / num);
                    multipleData++;
                    // Coefficients depend on the point's offset inside its cell, so they are
                    // recomputed for the moved, averaged position.
                    computeB(indexGrid[x][y], x, y);
                } else {
                    // first data in the cell
                    indexGrid[x][y] = i;
                    computeB(i, x, y);
                }
                if (hasUmin) {
                    // Uses the newly read point's own z, not the averaged value stored for the
                    // cell.
                    umin = Math.min(umin, data[i].z);
                } else {
                    umin = data[i].z;
                    hasUmin = true;
                }
                sumu += data[i].z;
                if (dataSet) {
                    maxdata = Math.max(maxdata, data[i].z);
                    mindata = Math.min(mindata, data[i].z);
                } else {
                    maxdata = data[i].z;
                    mindata = data[i].z;
                }
                ndata++;
            }

            // do the solving
            int iteration = 0;
            double curvature = 0;
            double lastCurvature = 0;
            // Starting above threshold lets the loop start, and prec is not updated again until
            // iteration 20.
            double prec = 2.0 * threshold;
            double maxprec = 0;

            // Progress runs on a scale of totalIterations offset by startIteration, so a run that
            // continues an earlier one reports its overall position.
            progress.switchToDeterminate(totalIterations);
            progress.progress(startIteration);
            // Starts at 1 so the percentage in the progress text does not divide by zero before
            // the first prediction resets the counts.
            long predictions = 1;
            long successful_predictions = 0;
            int fromPrediction = 0;
            while ((iteration < maxIterations) && (prec > threshold)) {
                lastCurvature = curvature;
                curvature = 0;
                for (x = 0; x < nx; x++) {
                    for (y = 0; y < ny; y++) {
                        // Gauss-Seidel order: each node is rewritten in place, so later nodes in
                        // the same sweep already see the new values of earlier ones.
                        grid[x][y] = computePoint(x, y);
                        // sum curvature
                        if ((x > 0) && (y > 0) && (x < nx - 1) && (y < ny - 1)) {
                            // The outermost ring is skipped because curvature reads one neighbour
                            // on each side.
                            curvature += curvature(x, y);
                        }
                    }
                }
                // predict from last two steps
                fromPrediction++;
                // Interval shrinks linearly from maxPredictionStep to minPredictionStep as the run
                // progresses, e.g. 90 - (90-70)*2500/5000 = 80 at iteration 2500 of 5000, using
                // integer division.
                int predictAt = maxPredictionStep - (maxPredictionStep - minPredictionStep) * (startIteration + iteration) / totalIterations;
                if (predictiveGridding && (fromPrediction >= predictAt)) {
                    fromPrediction = 0;
                    predictions = 0;
                    successful_predictions = 0;
                    for (x = 0; x < nx; x++) {
                        for (y = 0; y < ny; y++) {
                            predictions++;
                            double g = grid[x][y];
                            double g1 = grid_1[x][y];
                            double g2 = grid_2[x][y];
                            // xchange the grids
                            grid_2[x][y] = g1;
                            grid_1[x][y] = g;
                            // predict only if the value changes
                            if ((g == g1) && (g1 == g2)) {
                                continue;
                            }
                            // predict only if there is no local maximum/minimum
                            if (((g - g1) > 0) && ((g1 - g2) < 0)) {
                                continue;
                            }
                            if (((g - g1) < 0) && ((g1 - g2) > 0)) {
                                continue;
                            }
                            double koef = 1;
                            if ((g - g1) == (g1 - g2)) {
                                // linear
                                koef = 3 * predictAt * predictAt;
                            } else {
                                // A curved trend scales the step by the inverse of the second
                                // difference g - 2*g1 + g2, so stronger bending gives a smaller
                                // jump.
                                koef = Math.abs(1. / (g - 2 * g1 + g2));
                            }
                            // limit to maximum two grad
                            koef = Math.min(koef, 3 * predictAt * predictAt);
                            // perform prediction
                            double prediction = koef * (g - g1) * 2 / predictAt / predictAt;
                            successful_predictions++;
                            grid[x][y] = g + prediction;
                            // Both history values move by the same amount, so grid_1 - grid_2
                            // still equals g - g1 and the next prediction sees an unchanged trend.
                            grid_2[x][y] = g1 + prediction;
                            grid_1[x][y] = g + prediction;
                        }
                    }
                }
                iteration++;
                // lastCurvature starts at 0, so the first sweep's ratio is 1 for any nonzero
                // curvature, which keeps the first 20-sweep window above any threshold below 1.
                maxprec = Math.max(Math.abs((lastCurvature - curvature) / curvature), maxprec);
                // prec becomes the largest relative curvature change seen in the last 20 sweeps. The
                // threshold test can therefore end the loop only after a multiple of 20
                // iterations.
                if (iteration % 20 == 0) {
                    prec = maxprec;
                    maxprec = 0;
                }
                if (!predictiveGridding) {
                    progress.progress("Finished " + (startIteration + iteration) + " iterations, prec. estimate = " + ef.format(prec), startIteration + iteration);
                } else {
                    progress.progress("Finished " + (startIteration + iteration) + " iterations, prec. estimate = " + ef.format(prec)
                            + ", " + nf.format(100. * successful_predictions / predictions) + " % predicted (after " + predictAt + " iterations)", startIteration + iteration);
                }

                lastStep = prec;
                // Cancelling still lets this sweep's progress report and lastStep update happen,
                // then the loop exits at its next test.
                if (cancelProgress) {
                    iteration = maxIterations;
                }
            }
        } else {
            return null;
        }
        return grid;
    }

    /**
     * Make points at the boundary and initialize indexgrid
     */
    private void makeBoundary() {
        int i, j;

        // Every cell gets a code, and the 2x2 block at each corner gets its own four codes. For
        // example, (0,0) gets -6, (1,0) gets -5 and (nx-1,0) gets -24, and computePattern turns
        // each into a PATTERNS index by negating it. With nx and ny of at least 10, the first-row
        // and last-row tests never match the same cell.
        for (i = 0; i < nx; i++) {
            for (j = 0; j < ny; j++) {
                if ((j == 0) && (i == 0)) {
                    indexGrid[i][j] = -6;
                } else if ((j == 0) && (i == 1)) {
                    indexGrid[i][j] = -5;
                } else if ((j == 0) && (i == nx - 1)) {
                    indexGrid[i][j] = -24;
                } else if ((j == 0) && (i == nx - 2)) {
                    indexGrid[i][j] = -25;
                } else if (j == 0) {
                    indexGrid[i][j] = -3;
                } else if ((j == 1) && (i == 0)) {
                    indexGrid[i][j] = -7;
                } else if ((j == 1) && (i == 1)) {
                    indexGrid[i][j] = -4;
                } else if ((j == 1) && (i == nx - 1)) {
                    indexGrid[i][j] = -23;
                } else if ((j == 1) && (i == nx - 2)) {
                    indexGrid[i][j] = -22;
                } else if (j == 1) {
                    indexGrid[i][j] = -2;
                } else if ((j == ny - 1) && (i == 0)) {
                    indexGrid[i][j] = -12;
                } else if ((j == ny - 1) && (i == 1)) {
                    indexGrid[i][j] = -13;
                } else if ((j == ny - 1) && (i == nx - 1)) {
                    indexGrid[i][j] = -18;
                } else if ((j == ny - 1) && (i == nx - 2)) {
                    indexGrid[i][j] = -17;
                } else if (j == ny - 1) {
                    indexGrid[i][j] = -14;
                } else if ((j == ny - 2) && (i == 0)) {
                    indexGrid[i][j] = -11;
                } else if ((j == ny - 2) && (i == 1)) {
                    indexGrid[i][j] = -10;
                } else if ((j == ny - 2) && (i == nx - 1)) {
                    indexGrid[i][j] = -19;
                } else if ((j == ny - 2) && (i == nx - 2)) {
                    indexGrid[i][j] = -16;
                } else if (j == ny - 2) {
                    indexGrid[i][j] = -15;
                } else if (i == 0) {
                    indexGrid[i][j] = -8;
                } else if (i == 1) {
                    indexGrid[i][j] = -9;
                } else if (i == nx - 1) {
                    indexGrid[i][j] = -20;
                } else if (i == nx - 2) {
                    indexGrid[i][j] = -21;
                } else {
                    indexGrid[i][j] = -1;
                }
            }
        }
    }

    /**
     * Compute data point coeficients
     */
    private void computeB(int index, int x, int y) {
        double pp, pq;

        // Offsets of the point from its cell's lower-left node, each in the range [0, step)
        // because the cell index comes from truncating a non-negative ratio.
        pp = data[index].x - xmin - x * step;
        pq = data[index].y - ymin - y * step;
        if (pp == 0 && pq == 0) {
            // a point on the node, whose value the node takes, leaves the matrix singular
            return;
        }
        // Solves the 5x5 system for the coefficients of a point at offset (pp, pq) inside its
        // cell.
        double ma[][] = {{step, 0, -step, -step, pp},
        {-step, -step, 0, step, pq},
        {step * step, 0, step * step, step * step, pp * pp},
        {-step * step, 0, 0, -step * step, pp * pq},
        {step * step, step * step, 0, step * step, pq * pq}};
        // The right-hand side has 2 only in the rows holding the squared-offset terms pp*pp and
        // pq*pq.
        double mb[][] = {{0}, {0}, {2}, {0}, {2}};
        Matrix matrixA = new Matrix(ma);
        Matrix matrixB = new Matrix(mb);
        // Jama's solve throws a RuntimeException for a singular square matrix, which is why the
        // on-node case returns before this call.
        Matrix matrixX = matrixA.solve(matrixB);
        // The left side's array index is evaluated before get runs, so each pass stores component
        // i at slot i and then i++ advances to the next.
        for (int i = 0; i < 5; b[index][i] = matrixX.get(i++, 0));
    }

    /**
     * Compute curvature at a point
     */
    private double curvature(int x, int y) {
        double curvature = (grid[x - 1][y] + grid[x + 1][y] + grid[x][y - 1]
                + grid[x][y + 1] - 4 * grid[x][y]);
        // Squared discrete Laplacian over step squared, e.g. four neighbours of 1, a centre of 0
        // and step 2 give (4)^2/4 = 4.
        return (curvature * curvature / step / step);
    }

    /**
     * Grid equation for point and one relaxation
     */
    private double computePoint(int x, int y) {
        double b1, b2, b3, b4, b5, sumB, s2;
        double oldValue, newValue;
        int index;

        s2 = step * step;
        index = indexGrid[x][y];
        // Kept for the over-relaxation blend, e.g. old 1 and computed 2 with omega 1.978 give
        // (1-1.978)*1 + 1.978*2 = 2.978.
        oldValue = grid[x][y];
        newValue = 0;
        // Negative codes cover both boundary cells and interior cells without data; -1 selects the
        // full interior stencil PATTERNS[1].
        if (index < 0) {
            newValue = computePattern(x, y, -index);
        } else {
            b1 = b[index][0];
            b2 = b[index][1];
            b3 = b[index][2];
            b4 = b[index][3];
            b5 = b[index][4];
            sumB = b1 + b2 + b3 + b4 + b5;
            // The four b1-b4 terms adjust the weights of the neighbours at (x+1,y-1), (x,y-1),
            // (x-1,y) and (x-1,y+1), and b5 weights the data value. The two-cell reach stays in
            // bounds because data cells are never in the frame.
            newValue = (b5 * data[index].z * 4 * s2
                    - grid[x - 2][y] - grid[x + 2][y] - grid[x][y - 2]
                    - grid[x][y + 2] + 4 * grid[x][y + 1] + 4 * grid[x + 1][y]
                    - 2 * grid[x - 1][y - 1] - 2 * grid[x + 1][y + 1]
                    - (2 - 4 * b1 * s2) * grid[x + 1][y - 1]
                    + (4 + 4 * b2 * s2) * grid[x][y - 1]
                    + (4 + 4 * b3 * s2) * grid[x - 1][y]
                    - (2 - 4 * b4 * s2) * grid[x - 1][y + 1])
                    / (4 * sumB * s2 + 4);
            if (sumB == 0) {
                // a point on the node, whose coefficients computeB leaves 0, gives it its value
                newValue = data[index].z;
            }
        }
        // update with omega
        newValue = (1 - omega) * oldValue + omega * newValue;
        return newValue;
    }

    /**
     * Use precomputed pattern for boundary points
     */
    private double computePattern(int x, int y, int index) {
        double value = 0;
        double koef = 0;

        // Pattern rows are y offsets and columns are x offsets, both from -2 to +2. Every code
        // written by makeBoundary selects a pattern with a nonzero centre.
        int[][] pattern = PATTERNS[index];
        for (int i = -2; i < 3; i++) {
            for (int j = -2; j < 3; j++) {
                if ((i == 0) && (j == 0)) {
                    koef = pattern[i + 2][j + 2];
                } else if (pattern[i + 2][j + 2] != 0) {
                    // Skipping zero weights is what keeps edge cells in bounds, because boundary
                    // patterns put zeros wherever the neighbour would fall off the grid.
                    value -= grid[x + j][y + i] * pattern[i + 2][j + 2];
                }
            }
        }
        // Solves the stencil sum for the centre. At corner (0,0) with pattern 6, 2*g00 - 2*g10 +
        // g20 - 2*g01 + g02 = 0 gives g00 = (2*g10 - g20 + 2*g01 - g02)/2.
        return value / koef;
    }
    /**
     * Patterns from 5x5 kernels for boundary points
     */
    private final int[][][] PATTERNS = {
        // index 0 is not used
        {{0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 2, -8, 2, 0},
        {1, -8, 20, -8, 1},
        {0, 2, -8, 2, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 0, 0, 0},
        {0, 1, -4, 1, 0},
        {1, -8, 19, -8, 1},
        {0, 2, -8, 2, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {1, -4, 7, -4, 1},
        {0, 1, -4, 1, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 0, 0, 0},
        {0, 0, -4, 1, 0},
        {0, -4, 18, -8, 1},
        {0, 1, -8, 2, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, -2, 6, -4, 1},
        {0, 1, -4, 1, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 2, -2, 1},
        {0, 0, -2, 0, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 0, 0, 0},
        {0, 0, -2, 1, 0},
        {0, 0, 6, -4, 1},
        {0, 0, -4, 1, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 0, -4, 1, 0},
        {0, 0, 7, -4, 1},
        {0, 0, -4, 1, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 1, -8, 2, 0},
        {0, -4, 19, -8, 1},
        {0, 1, -8, 2, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 1, -8, 2, 0},
        {0, -4, 18, -8, 1},
        {0, 0, -4, 1, 0},
        {0, 0, 0, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 0, -4, 1, 0},
        {0, 0, 6, -4, 1},
        {0, 0, -2, 1, 0},
        {0, 0, 0, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 0, -2, 0, 0},
        {0, 0, 2, -2, 1},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 1, -4, 1, 0},
        {0, -2, 6, -4, 1},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 1, -4, 1, 0},
        {1, -4, 7, -4, 1},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 2, -8, 2, 0},
        {1, -8, 19, -8, 1},
        {0, 1, -4, 1, 0},
        {0, 0, 0, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 2, -8, 1, 0},
        {1, -8, 18, -4, 0},
        {0, 1, -4, 0, 0},
        {0, 0, 0, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 1, -4, 1, 0},
        {1, -4, 6, -2, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 0, -2, 0, 0},
        {1, -2, 2, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 1, -4, 0, 0},
        {1, -4, 6, 0, 0},
        {0, 1, -2, 0, 0},
        {0, 0, 0, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 1, -4, 0, 0},
        {1, -4, 7, 0, 0},
        {0, 1, -4, 0, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 1, 0, 0},
        {0, 2, -8, 1, 0},
        {1, -8, 19, -4, 0},
        {0, 2, -8, 1, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 0, 0, 0},
        {0, 1, -4, 0, 0},
        {1, -8, 18, -4, 0},
        {0, 2, -8, 1, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 0, 0, 0},
        {0, 1, -2, 0, 0},
        {1, -4, 6, 0, 0},
        {0, 1, -4, 0, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {1, -2, 2, 0, 0},
        {0, 0, -2, 0, 0},
        {0, 0, 1, 0, 0}},
        {{0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {1, -4, 6, -2, 0},
        {0, 1, -4, 1, 0},
        {0, 0, 1, 0, 0}}
    };
}
