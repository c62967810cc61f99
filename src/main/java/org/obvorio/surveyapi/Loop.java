/*
 * Keeps a loop's gravity readings in a time-keyed map, derives a loop status from the states of
 * its enabled readings and solves the loop by least squares. solveLoop marks repeated station
 * visits, builds one equation per usable reading with an unknown per non-base station plus a drift
 * polynomial in minutes, or two linear drift spans when readings stretch past 20 hours, then
 * writes drift-corrected gravity, residuals, solved states and a standard deviation back. Change
 * events from the readings re-key moved readings, recompute the status, mark the loop dirty and
 * are passed on to the loop's own listeners. solveLoop brackets its work with "computing" events
 * and leaves the dirty flag false on success or true when it fails.
 */
package org.obvorio.surveyapi;

import Jama.Matrix;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;

import org.openide.util.WeakListeners;

/**
 * Implementation of gravity loop
 */
public class Loop extends FSPobject
        implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    /**
     * Loop status from checkStatus: 0 no enabled readings, 1 none solved, 2 some solved, 3 all
     * enabled readings solved, 4 an enabled reading in state 5.
     */
    private int status;
    private GravityReadings readings;
    private String description = "";
    private String instrument = null;
    /**
     * Standard deviation of the residuals from the last successful solveLoop.
     */
    private double sd;
    private boolean dirty = false;
    /**
     * True only while solveLoop runs; read through computing().
     */
    private boolean computing = false;
    /**
     * Scratch flags rewritten by checkStatus on each pass and meaningful only during that pass.
     */
    private boolean oneSolved;
    private boolean zeroexist;
    private boolean allSolved;
    /**
     * Status being built by checkStatus before it is stored with setStatus.
     */
    private int newStatus;

    /**
     * Default Constructor
     */
    public Loop()
    {
        readings = new GravityReadings();
        // The listener is held weakly, so the readings collection does not keep this loop
        // reachable; every event it fires lands in propertyChange.
        readings.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, readings));
    }

    /**
     * Re-entry guard: a nested checkStatus call returns at once instead of recomputing.
     */
    private boolean checkInProgress = false;

    /**
     * Checks loop status and stores it
     */
    private void checkStatus() {
        if (checkInProgress) {
            return;
        }
        checkInProgress = true;
        newStatus = 0;
        // An empty loop is status 0.
        if (readings.getReadings().size() == 0) {
            setStatus(newStatus);
            checkInProgress = false;
            return;
        }
        newStatus = 1;
        oneSolved = false;
        zeroexist = true;
        allSolved = true;
        Date r = null;
        if (readings.getReadings().size() > 0) {
            r = readings.getReadings().firstKey();
        }
        // Walks readings in time order, fetching the next key before handling the current reading.
        while (r != null) {
            GravityReading gr = readings.getReadings().get(r);
            r = readings.getReadings().higherKey(r);
            if (gr != null) {
                if (gr.isEnabled()) {
                    zeroexist = false;
                    // One enabled reading in state 5 decides the status as 4 at once, whatever the
                    // other readings are.
                    if (gr.getState() == 5) {
                        setStatus(4);
                        checkInProgress = false;
                        return;
                    }
                    // States 2 and 4 count as solved; any other enabled state makes allSolved
                    // false.
                    if (gr.getState() == 4 ||
                            gr.getState() == 2) {
                        oneSolved = true;
                    } else {
                        allSolved = false;
                    }
                }
            }
        }

        // zeroexist stays true when no reading is enabled, which gives status 0 like an empty
        // loop.
        if (zeroexist) {
            setStatus(0);
            checkInProgress = false;
            return;
        }
        // Example: enabled states 2 and 4 give 3; states 4 and 1 give 2; only state 1 leaves
        // newStatus at 1.
        if (oneSolved && allSolved) {
            newStatus = 3;
        } else {
            if (oneSolved) {
                newStatus = 2;
            }
        }
        setStatus(newStatus);
        checkInProgress = false;
    }

    /**
     * Checks repeating readings
     *
     * @param reading Reading
     * @param change If true, reading is updated
     * @return True if repeating readings exist
     */
    public boolean isRepeatingReading(GravityReading reading, boolean change) {
        // Disabled readings are never repeats and are left untouched.
        if (!reading.isEnabled()) {
            return false;
        }
        Date r = null;
        if (readings.getReadings().size() > 0) {
            r = readings.getReadings().firstKey();
        }
        while (r != null) {
            GravityReading aReading = readings.getReadings().get(r);
            r = readings.getReadings().higherKey(r);
            if (aReading != null) {
                // A match is another enabled reading on the same line and station whose state is
                // at least 2; the first match in time order ends the search.
                if (aReading.isEnabled() && !aReading.equals(reading) &&
                        aReading.getLine().equals(reading.getLine()) &&
                        aReading.getStation().equals(reading.getStation()) &&
                        aReading.getState() >= 2) {
                    // The earlier match moves from state 2 to 3, and so does this reading.
                    if (aReading.getState() == 2 &&
                            change) {
                        aReading.setState(3);
                    }
                    if (change) {
                        reading.setState(3);
                        // Listeners learn of the change through a "state" event whose new value is
                        // this loop.
                        reading.getChangeSupport().firePropertyChange("state", null, this);
                    }
                    return true;
                }
            }
        }
        // Without a match, a reading above state 2, such as 3 or 4, drops back to 2, so a station
        // visited once is no longer treated as a repeat.
        if (reading.getState() > 2 &&
                change) {
            reading.setState(2);
        }
        if (change) {
            // The event fires whenever change is true, even if the state stayed the same.
            reading.getChangeSupport().firePropertyChange("state", null, this);
        }
        return false;
    }

    /**
     * Solves loop for observed gravity values
     *
     * @param project Project in which to loop is defined
     */
    public void solveLoop(Project project) {
        // repStations holds the non-base stations in column order, repReadings the rows of the
        // adjustment and repObservations the readings that later get residuals.
        ArrayList<Station> repStations = new ArrayList<>();
        ArrayList<GravityReading> repReadings = new ArrayList<>();
        ArrayList<GravityReading> repObservations = new ArrayList<>();
        Station baseStation = null;
        Date firstTime = null;
        Date secondTime = null;
        // Either 0 or 1, and doubled to count the two extra columns of a second drift span.
        Integer twoDrifts = 0;

        computing = true;
        // Listeners see "computing" go true before any work; each return path below sends it back
        // to false.
        this.getChangeSupport().firePropertyChange("computing", false, true);
        try {
            Date r = null;
            Station station;
            if (readings.getReadings().size() > 0) {
                r = readings.getReadings().firstKey();
            }
            // Go through all readings
            while (r != null) {
                GravityReading reading = readings.getReadings().get(r);
                r = readings.getReadings().higherKey(r);
                if (reading != null) {
                    // Find the station
                    station = findStation(project, reading);
                    reading.checkState(project);
                    if (reading != null) {
                        if (reading.isEnabled() &&
                                reading.getState() != 5) {
                            // If findStation returned null this throws NullPointerException,
                            // ending the solve through the RuntimeException handler with the loop
                            // dirty.
                            station.checkState(project);
                            reading.checkState(project);
                            // Only readings of state 2 or above on stations of state 20 or above
                            // take part; all others are skipped here.
                            if (reading.getState() >= 2
                                    && station.getState() >= 20) {
                                // firstTime, the time of the first such reading, is the zero of
                                // the drift clock; baseStation is the first gravity-base station
                                // met.
                                if (firstTime == null) {
                                    firstTime = reading.getDatetime();
                                }
                                if (baseStation == null && station.isIsGravityBase() == true) {
                                    baseStation = station;
                                }
                                // Sort out the repeating readings
                                isRepeatingReading(reading, true);
                                // Readings left at state 3 or 4 by that call, and every base
                                // reading, receive residuals later.
                                if (reading.getState() == 3
                                        || reading.getState() == 4
                                        || station.isIsGravityBase() == true) {
                                    repObservations.add(reading);
                                }

                                // Collect the readings and stations used in the adjustment
                                if ((project.isIncludeBasesOnly() == false && reading.getState() == 3
                                        || reading.getState() == 4
                                        || station.isIsGravityBase() == true)) {
                                    repReadings.add(reading);
                                    // Base stations have known gravity and get no column; each
                                    // other station gets one column, in first-seen order.
                                    if (!repStations.contains(station) && station.isIsGravityBase() != true) {
                                        repStations.add(station);
                                    }
                                    // Must the drift be sort out in two spans?
                                    if (firstTime != null) {
                                        // 72,000,000 ms is 20 hours; the first included reading
                                        // past that mark starts the second span at secondTime.
                                        if ((reading.getDatetime().getTime() - firstTime.getTime()) > 72000000) {
                                            twoDrifts = 1;
                                            if (secondTime == null) {
                                                secondTime = reading.getDatetime();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Example: 10 rows and 3 stations in one span give 10 - 1 - 3 = 6; with a second span
            // it would be 4.
            int degOfFreedom = repReadings.size() - 1 - repStations.size() - (2 * twoDrifts); // detect insufficient number of data
            // With too few rows or no base to anchor the solution, the collected readings are set
            // to state 3 and the loop is marked clean without solving.
            if (degOfFreedom < 1 || baseStation == null) {
                // all readings must be ignored
                Iterator<GravityReading> iterator = repReadings.iterator();
                while (iterator.hasNext()) {
                    iterator.next().setState(3);
                }
                this.setDirty(false);
                computing = false;
                this.getChangeSupport().firePropertyChange("computing", true, false);
                return;
            }
            // The drift degree rises to 2 above 2 degrees of freedom and to 3 above 3, but a
            // second span keeps it at 1; the project's maximum then caps it, so 6 degrees with a
            // maximum of 2 give 2.
            int polynomDegree = 1;
            if (degOfFreedom > 2 && twoDrifts < 1) {
                polynomDegree = 2;
            }
            if (degOfFreedom > 3 && twoDrifts < 1) {
                polynomDegree = 3;
            }
            polynomDegree = Math.min(polynomDegree, project.getMaxPolynomDegree());
            // Create the matrices for least square solution
            int nrows = repReadings.size();
            // Columns: one per station, then constant, linear and optional quadratic and cubic
            // drift terms; with two spans, columns s and s+1 belong to the first span and s+2 and
            // s+3 to the second.
            int ncols = repStations.size() + polynomDegree + 1 + 2 * twoDrifts;
            double[][] a = new double[nrows][ncols];
            double[][] b = new double[nrows][1];
            // Fill the matrices
            int row = -1;
            int col;
            Iterator<GravityReading> gi = repReadings.iterator();
            double rtime;
            while (gi.hasNext()) {
                row++;
                GravityReading reading = gi.next();
                // Find the station
                station = findStation(project, reading);
                // Non-base rows model observed = station unknown + drift; base rows move the known
                // base gravity to the right side, leaving observed - base = drift.
                if (station.isIsGravityBase() == false) {
                    col = repStations.indexOf(station);
                    a[row][col] = 1;
                    b[row][0] = reading.getObservedGravity();
                } else {
                    b[row][0] = reading.getObservedGravity() - station.getBaseGravity();
                }
                col = repStations.size();
                // Integer division truncates to whole minutes before the value becomes a double,
                // so 90,500 ms gives 1.
                rtime = (reading.getDatetime().getTime() - firstTime.getTime()) / 1000 / 60;
                // rtime / 60 > 20 means more than 1200 whole minutes; such rows use the second
                // span's columns and measure time from secondTime.
                if (twoDrifts > 0 && (rtime / 60) > 20) {
                    col += 2;
                    rtime = (reading.getDatetime().getTime() - secondTime.getTime()) / 1000 / 60;
                }
                a[row][col] = 1;
                col++;
                a[row][col] = rtime;
                if (polynomDegree > 1) {
                    col++;
                    a[row][col] = rtime * rtime;
                }
                if (polynomDegree > 2) {
                    col++;
                    a[row][col] = rtime * rtime * rtime;
                }
            }

            // Solve the matrices
            Matrix matrixA = new Matrix(a);
            Matrix matrixB = new Matrix(b);
            Matrix matrixTA = matrixA.transpose();
            // Normal equations X = (A^T A)^-1 A^T b; a singular A^T A makes Jama's inverse throw a
            // RuntimeException, handled below.
            Matrix matrixC = matrixTA.times(matrixA).inverse();
            Matrix matrixX = matrixC.times(matrixTA).times(matrixB);
            // Only drift coefficients are read back: koef[0..3] are the first span's constant to
            // cubic terms, koef[4..5] the second span's constant and slope; X rows 0 to s-1 hold
            // the station terms.
            double[] koef = {0, 0, 0, 0, 0, 0};
            int s = repStations.size();
            koef[0] = matrixX.get(s, 0);
            koef[1] = matrixX.get(s + 1, 0);
            if (polynomDegree > 1) {
                koef[2] = matrixX.get(s + 2, 0);
            }
            if (polynomDegree > 2) {
                koef[3] = matrixX.get(s + 3, 0);
            }
            if (twoDrifts > 0) {
                // With two spans the degree is 1, so s+2 and s+3 are the second span's columns,
                // not quadratic or cubic terms.
                koef[4] = matrixX.get(s + 2, 0);
                koef[5] = matrixX.get(s + 3, 0);
            }
            double sumSquares = 0;
            // Compute the drift corrected gravity for all checked readings
            r = null;
            if (readings.getReadings().size() > 0) {
                r = readings.getReadings().firstKey();
            }
            while (r != null) {
                GravityReading reading = readings.getReadings().get(r);
                r = readings.getReadings().higherKey(r);
                station = findStation(project, reading);
                // Every enabled reading of state 2 to 4 is corrected, including those that were
                // not rows of the adjustment.
                if (reading.isEnabled() && reading.getState() >= 2 &&
                        reading.getState() != 5) {
                    // Readings on stations below state 20 have their values cleared to zero
                    // instead.
                    if (station.getState() < 20) {
                        reading.setGravity(0);
                        reading.setTidalCorr(0);
                        reading.setObservedGravity(0);
                        reading.setResiduum(0);
                    } else {
                        // Example with degree 1: koef[0] = 0.05, koef[1] = 0.001 and rtime = 30
                        // give gravity = observed - 0.08.
                        rtime = (reading.getDatetime().getTime() - firstTime.getTime()) / 1000 / 60;
                        if (twoDrifts > 0 && (rtime / 60) > 20) {
                            rtime = (reading.getDatetime().getTime() - secondTime.getTime()) / 1000 / 60;
                            reading.setGravity(reading.getObservedGravity() - koef[4] - koef[5] * rtime);
                        } else {
                            reading.setGravity(reading.getObservedGravity() - koef[0] - koef[1] * rtime
                                    - koef[2] * rtime * rtime - koef[3] * rtime * rtime * rtime);
                        }
                    }
                }
            }
            // Compute the residuals for all true observations (bases, ignored or temponarily disabled)
            gi = repObservations.iterator();
            double res;
            while (gi.hasNext()) {
                GravityReading reading = gi.next();
                // Find the station
                station = findStation(project, reading);
                if (station.isIsGravityBase()) {
                    // Residuals compare corrected gravity with the base's known gravity or the
                    // station's absolute gravity; each such reading then becomes state 4.
                    res = reading.getGravity() - station.getBaseGravity();
                } else {
                    res = reading.getGravity() - station.getAbsGravity();
                }
                reading.setResiduum(res);
                sumSquares = sumSquares + res * res;
                reading.setState(4); // set solved state
            }
            // The divisor is the observation count minus one; residuals 0.01, -0.02 and 0.01 give
            // sqrt(0.0006 / 2), about 0.0173.
            this.setSd(Math.sqrt(sumSquares / (repObservations.size() - 1)));

            // Recheck the state of the stations of the solved readings
            r = null;
            if (readings.getReadings().size() > 0) {
                r = readings.getReadings().firstKey();
            }
            while (r != null) {
                GravityReading reading = readings.getReadings().get(r);
                r = readings.getReadings().higherKey(r);
                if (reading.isEnabled() && reading.getState() >= 2
                        && reading.getState() != 5) {
                    // Stations are rechecked after their readings changed state, then the loop
                    // status is recomputed from the new reading states.
                    this.findStation(project, reading).checkState(project);
                }
            }
            checkStatus();
        } catch (ConcurrentModificationException ex) {
            this.setDirty(true);
            computing = false;
            this.getChangeSupport().firePropertyChange("computing", true, false);
            return;
        } catch (RuntimeException ex) {
            this.setDirty(true);
            computing = false;
            this.getChangeSupport().firePropertyChange("computing", true, false);
            return;
        }
        this.setDirty(false);
        this.computing = false;
        this.getChangeSupport().firePropertyChange("computing", true, false);
    }

    /**
     * Finds station for the reading
     *
     * @param project Project
     * @param reading Gravity reading for a station
     * @return Station to which the reading is observed
     */
    private Station findStation(Project project, GravityReading reading) {
        // Resolves the reading's line name among the project's lines and then its station name
        // within that line; a missing name, line or station gives null.
        if (reading == null) {
            return null;
        }
        Line line = null;
        if (reading.getLine() != null) {
            line = project.getLines().get(reading.getLine());
        }
        Station station = null;
        if (line != null && reading.getStation() != null) {
            station = line.getStations().getStations().get(reading.getStation());
        }
        return station;
    }

    /**
     * Gets the loop name
     * @return Loop name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets loop name
     * @param name Loop name
     */
    public void setName(String name) {
        // The old name is captured first so the extra "loop.name" event carries both old and new
        // values.
        String oldName = this.name;
        this.set("name", name);
        this.getChangeSupport().firePropertyChange("loop.name", oldName, name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.set("description", description);
    }

    public GravityReadings getReadings() {
        return readings;
    }

    public void setReadings(GravityReadings readings) {
        this.set("readings", readings);
        // The loop listens weakly to the newly set collection so its events reach propertyChange.
        this.readings.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, this.readings));
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.set("status", status);
    }

    public String getInstrument() {
        // With no instrument set, the first reading in time supplies it and is cached in the field
        // directly; an empty loop returns null.
        if (instrument == null && getReadings().getReadings().size() > 0) {
            instrument = getReadings().getReadings().get(getReadings().getReadings().firstKey()).getInstrument();
        }
        return instrument;    // get loop's gravimeter
    }

    public void setInstrument(String instrument) {
        this.set("instrument", instrument);
    }

    public void setProject(Project project) {
    }

    public double getSd() {
        return sd;
    }

    public void setSd(double sd) {
        this.set("sd", sd);
    }

    /**
     * Gets the dirty flag
     * @return True if changed
     */
    synchronized public boolean isDirty() {
        return dirty;
    }

    synchronized public void setDirty(boolean dirty) {
        this.set("dirty", dirty);
    }

    synchronized public boolean computing() {
        return computing;
    }

    /**
     * Averages the gravity of every reading on the same line and station as the given one, enabled
     * or not; when none matches, the reading's own gravity is returned. Matches of 10.0 and 12.0
     * give 11.0.
     */
    private double getAverageReading(GravityReading reading) {
        double r = 0.0;
        int i = 0;
        Date dd = readings.getReadings().firstKey();
        GravityReading rr = null;
        if (!readings.getReadings().isEmpty()) {
            rr = readings.getReadings().get(dd);
        }
        while (rr != null) {
            if (rr.getLine().equals(reading.getLine()) && rr.getStation().equals(reading.getStation())) {
                i++;
                r = r + rr.getGravity();
            }
            dd = readings.getReadings().higherKey(dd);
            rr = dd != null ? readings.getReadings().get(dd) : null;
        }
        if (i == 0) {
            return reading.getGravity();
        }
        return r / i;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The datetime is the reading's map key, so the reading is removed under the event's old
        // time and put back under its new one to keep time order.
        if (evt.getPropertyName().equalsIgnoreCase("datetime")) {
            GravityReading reading = readings.getReadings().remove(evt.getOldValue());
            if (reading != null) {
                readings.getReadings().put(reading.getDatetime(), reading);
            }
        }
        // Every event, whatever its property, recomputes the status, marks the loop changed and
        // dirty, then passes the same event on to the loop's listeners.
        checkStatus();
        objectChanged();
        setDirty(true);
        getChangeSupport().firePropertyChange(evt);
    }

    /**
     * Selects readings per run of consecutive readings on one line and station: a negative minutes
     * disables every reading; otherwise the last reading of each run is enabled and, when minutes
     * is positive, earlier readings in that run are enabled when they lie more than minutes
     * minutes before the last one enabled. Readings are only switched on here, so earlier
     * selections stay unless a negative call clears them.
     */
    public void groupSelectReadings(int minutes) {
        Date readingTime = getReadings().getReadings().isEmpty() ? null : getReadings().getReadings().firstKey();
        Date backTime;
        GravityReading reading = null;
        GravityReading lastReading;
        GravityReading backReading;
        String station = null;
        String line = null;
        Date lastReadingTime = null;
        Date lastBackTime;

        while (readingTime != null) {
            reading = getReadings().getReadings().get(readingTime);
            if (minutes < 0) {
                reading.setEnabled(false); // Unselect all
            } else {
                if (station == null) {
                    station = reading.getStation();
                    line = reading.getLine();
                }
                // A change of line or station closes the previous run, whose last reading is at
                // lastReadingTime.
                if (!station.equals(reading.getStation()) || !line.equals(reading.getLine())) {
                    lastReading = getReadings().getReadings().get(lastReadingTime);
                    lastReading.setEnabled(true);
                    if (minutes > 0) {
                        lastBackTime = lastReadingTime;
                        backTime = getReadings().getReadings().lowerKey(lastBackTime);
                        if (backTime != null) {
                            backReading = getReadings().getReadings().get(backTime);
                            // The backward walk stops at the first reading of another line or
                            // station, or at the start of the map.
                            while (backReading != null && station.equals(backReading.getStation())
                                    && line.equals(backReading.getLine())) {
                                // Example with minutes = 5 and a run at 10:00, 10:03, 10:07,
                                // 10:12: 10:12 is enabled, 10:07 is only 5 minutes back and
                                // skipped, 10:03 is 9 minutes back and enabled, and 10:00 is 3
                                // minutes before 10:03 and skipped.
                                if ((lastBackTime.getTime() - backTime.getTime()) > 60000 * minutes) {
                                    backReading.setEnabled(true);
                                    lastBackTime = backTime;
                                }
                                backTime = getReadings().getReadings().lowerKey(backTime);
                                if (backTime != null) {
                                    backReading = getReadings().getReadings().get(backTime);
                                } else {
                                    backReading = null;
                                }
                            }
                        }
                    }
                    // The run's station and line are replaced only after the backward walk, which
                    // still needs the old ones.
                    station = reading.getStation();
                    line = reading.getLine();
                }
            }
            lastReadingTime = readingTime;
            readingTime = getReadings().getReadings().higherKey(readingTime);
        }

        // The final run has no following reading to close it, so it is handled here the same way.
        if (minutes < 0 || lastReadingTime == null) {
            return;
        }
        lastReading = getReadings().getReadings().get(lastReadingTime);
        lastReading.setEnabled(true);
        if (minutes == 0) {
            return;
        }

        lastBackTime = lastReadingTime;
        backTime = getReadings().getReadings().lowerKey(lastBackTime);
        backReading = backTime != null ? getReadings().getReadings().get(backTime) : null;

        while (backReading != null && station.equals(backReading.getStation()) && line.equals(backReading.getLine())) {
            if ((lastBackTime.getTime() - backTime.getTime()) > 60000 * minutes) {
                backReading.setEnabled(true);
                lastBackTime = backTime;
            }
            backTime = getReadings().getReadings().lowerKey(backTime);
            if (backTime != null) {
                backReading = getReadings().getReadings().get(backTime);
            } else {
                backReading = null;
            }
        }

    }
}
