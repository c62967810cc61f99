/*
 * Exercises the project's recalculation: loop drift adjustment against a base station, the rules
 * that decide when readings are solved, calibration of raw readings, automatic selection of
 * readings within a station visit, and normal gravity, anomalies and reduction density. project
 * builds one line of three positioned stations and an empty loop, and read adds readings to that
 * loop. setBase marks station A as base and waits through ImportTest.waitForRecalc for the
 * recalculation that change starts. Results are read from stations, loops and readings only after
 * that wait.
 */
package org.obvorio.surveyapi;

import static org.junit.jupiter.api.Assertions.*;
import static org.obvorio.surveyapi.ImportTest.waitForRecalc;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** Loop adjustment, anomalies and reduction density. */
class RecalculationTest {

    static final long T0 = 1711353600000L; // 2024-03-25 08:00 UTC
    /**
     * One hour in milliseconds; the tests space readings in multiples of it.
     */
    static final long HOUR = 3600000L;

    /** A project with one line of positioned stations A, B, C and an instrument of the given type. */
    static Project project(int instrumentType) {
        Project p = new Project();
        Instrument inst = new Instrument();
        inst.setSn("G1");
        inst.setType(instrumentType);
        p.getInstruments().getInstruments().put("G1", inst);
        Line line = new Line();
        line.setName("1");
        p.getLines().put("1", line);
        String[] names = {"A", "B", "C"};
        for (int i = 0; i < 3; i++) {
            Station s = new Station();
            s.setName(names[i]);
            s.setLine("1");
            line.add(s);
            s.setLat(50.0 + 0.01 * i);
            s.setLon(15.0 + 0.01 * i);
            // Stations step 0.01° in latitude and longitude and 25 m in height: A at 300 m, B at
            // 325 m, C at 350 m.
            s.setAlt(300.0 + 25.0 * i);
        }
        Loop loop = new Loop();
        loop.setName("L");
        p.getLoops().put("L", loop);
        return p;
    }

    /** Adds an enabled reading whose instrument is set on the reading only, as an import does. */
    static GravityReading read(Project p, String station, long time, double value) {
        Loop loop = p.getLoops().get("L");
        GravityReading r = new GravityReading();
        r.setLoop(loop);
        r.setInstrument("G1");
        r.setDatetime(new Date(time));
        r.setLine("1");
        r.setStation(station);
        r.setReading(value);
        loop.getReadings().getReadings().put(r.getDatetime(), r);
        r.setEnabled(true);
        return r;
    }

    static Station station(Project p, String name) {
        return p.getLines().get("1").getStations().getStations().get(name);
    }

    static void setBase(Project p, double gravity) throws InterruptedException {
        // Base gravity is set before the flag, and waitForRecalc then blocks until the run is
        // done, so callers can read results right after.
        station(p, "A").setBaseGravity(gravity);
        station(p, "A").setIsGravityBase(true);
        waitForRecalc(p);
    }

    @Test
    void adjustmentRecoversStationsAndLinearDrift() throws Exception {
        Project p = project(3);
        double[] truth = {0.0, 12.345, -9.876};
        String seq = "ABCABCA";
        for (int i = 0; i < seq.length(); i++) {
            // Readings come every half hour. Each value is the station's true offset plus a drift
            // of 0.02 per half hour (0.04 per hour), so the adjustment can fit exactly.
            long t = T0 + i * HOUR / 2;
            int k = seq.charAt(i) - 'A';
            read(p, "" + seq.charAt(i), t, 5000.0 + truth[k] + 0.04 * i / 2.0);
        }
        setBase(p, 981000.0);
        // With A fixed at 981000, B = 981000 + 12.345 and C = 981000 − 9.876 = 980990.124 once the
        // linear drift is removed.
        assertEquals(981012.345, station(p, "B").getAbsGravity(), 1e-6);
        assertEquals(980990.124, station(p, "C").getAbsGravity(), 1e-6);
        // Because the drift is exactly linear, both B's spread and the loop's sd come out as zero.
        assertEquals(0.0, station(p, "B").getSd(), 1e-6);
        assertEquals(40, station(p, "B").getState());
        Loop loop = p.getLoops().get("L");
        assertEquals(3, loop.getStatus());
        assertEquals(0.0, loop.getSd(), 1e-6);
        GravityReading last = loop.getReadings().getReadings().lastEntry().getValue();
        assertEquals(4, last.getState());
        // The last reading (i = 6, station A) observes 5000 + 0 + 0.04 × 6 / 2 = 5000.12. Its
        // adjusted gravity is the base value 981000, with a residual of zero.
        assertEquals(5000.12, last.getObservedGravity(), 1e-9);
        assertEquals(981000.0, last.getGravity(), 1e-6);
        assertEquals(0.0, last.getResiduum(), 1e-6);
    }

    @Test
    void adjustmentRules() throws Exception {
        // no base station: nothing is solved and the readings of repeated stations stay in state 3
        Project p = project(3);
        read(p, "A", T0, 5000.0);
        read(p, "B", T0 + HOUR, 5010.0);
        read(p, "A", T0 + 2 * HOUR, 5000.1);
        read(p, "B", T0 + 3 * HOUR, 5010.1);
        // setBase, which the other cases use to start a run, is not called here, so dirtyAll
        // forces the full recalculation that waitForRecalc then waits for.
        p.dirtyAll();
        waitForRecalc(p);
        for (GravityReading r : p.getLoops().get("L").getReadings().getReadings().values()) {
            assertEquals(3, r.getState());
            assertEquals(0.0, r.getGravity());
        }

        // too few degrees of freedom: a base and one other reading
        p = project(3);
        GravityReading a = read(p, "A", T0, 5000.0);
        GravityReading b = read(p, "B", T0 + HOUR, 5010.0);
        setBase(p, 981000.0);
        assertEquals(3, a.getState());
        // A base reading plus one reading of B is too few to solve. A ends in state 3, while B
        // ends in state 2 with its gravity left at 0.
        assertEquals(2, b.getState());
        assertEquals(0.0, b.getGravity());

        // a disabled reading is left out of the station's mean; sd and max error come from the rest
        p = project(3);
        read(p, "A", T0, 5000.0);
        read(p, "B", T0 + HOUR, 5010.0);
        // This B reading is one minute after the first and far off (5099); it is disabled before
        // the base is set.
        GravityReading off = read(p, "B", T0 + HOUR + 60000, 5099.0);
        read(p, "B", T0 + HOUR + 120000, 5010.0);
        read(p, "A", T0 + 2 * HOUR, 5000.0);
        read(p, "B", T0 + 3 * HOUR, 5010.0);
        read(p, "A", T0 + 4 * HOUR, 5000.0);
        off.setEnabled(false);
        setBase(p, 981000.0);
        assertEquals(0, off.getState());
        // B's mean comes only from its three enabled readings, all 5010, so B lies exactly 10
        // above the base and the 5099 outlier has no effect.
        assertEquals(981010.0, station(p, "B").getAbsGravity(), 1e-6);
        // a reading disabled later leaves its station's results at once
        GravityReading last = p.getLoops().get("L").getReadings().getReadings().lastEntry().getValue();
        assertTrue(station(p, "A").getReadings().containsValue(last));
        last.setEnabled(false);
        assertFalse(station(p, "A").getReadings().containsValue(last));
        // a station left with one enabled reading among its readings has no spread
        p.setAutoRecalc(false);
        Station sb = station(p, "B");
        // With recalculation off, B's readings after T0 + HOUR are dropped and the disabled one is
        // put back. This leaves one enabled and one disabled reading, and checkState is then
        // called directly.
        sb.getReadings().keySet().removeIf(d -> d.getTime() > T0 + HOUR);
        sb.getReadings().put(off.getDatetime(), off);
        sb.checkState(p);
        assertEquals(0.0, sb.getSd());
        assertEquals(40, sb.getState());

        // a repeat check marks both readings of a station as repeated
        p = project(3);
        p.setAutoRecalc(false);
        GravityReading b1 = read(p, "B", T0, 5010.0);
        GravityReading b2 = read(p, "B", T0 + HOUR, 5010.1);
        // Both readings start in state 2, so a change to 3 can only come from isRepeatingReading.
        b1.setState(2);
        b2.setState(2);
        assertTrue(p.getLoops().get("L").isRepeatingReading(b1, true));
        assertEquals(3, b1.getState());
        assertEquals(3, b2.getState());

        // readings more than 20 hours apart get a drift span of their own (here a tare of 0.5)
        p = project(3);
        String seq = "ABABABA";
        for (int day = 0; day < 2; day++) {
            for (int i = 0; i < seq.length(); i++) {
                // Day 0 drifts +0.03 per hour from zero, while day 1, 24 h later, starts 0.5
                // higher and drifts −0.02 per hour. No single linear drift could fit both days.
                double drift = day == 0 ? 0.03 * i : 0.5 - 0.02 * i;
                read(p, "" + seq.charAt(i), T0 + day * 24 * HOUR + i * HOUR, 5000.0 + (seq.charAt(i) == 'B' ? 7.777 : 0) + drift);
            }
        }
        setBase(p, 981000.0);
        assertEquals(981007.777, station(p, "B").getAbsGravity(), 1e-6);
        // A loop sd of zero shows that each day was fitted with its own offset and slope.
        assertEquals(0.0, p.getLoops().get("L").getSd(), 1e-6);

    }

    @Test
    void calibrationTableTurnsReadingsIntoGravity() throws Exception {
        // Instrument types 0 and 4 both apply the calibration table.
        for (int type : new int[]{0, 4}) {
            Project p = project(type);
            InstrCalibrationTable table = p.getInstruments().getInstruments().get("G1").getCalibrationTable();
            // Two sets: from reading 1000, gravity 980000 at 1.05 per unit; from reading 2000,
            // gravity 981050 at 1.01 per unit.
            table.addCalibrationSet(1000, 980000, 1.05);
            table.addCalibrationSet(2000, 981050, 1.01);
            GravityReading r = read(p, "A", T0, 1010);
            r.checkState(p);
            // 980000 + (1010 − 1000) × 1.05 = 980010.5.
            assertEquals(980010.5, r.getObservedGravity(), 1e-9);
            // 2010 falls in the second set: 981050 + 10 × 1.01 = 981060.1. 999 lies below the
            // first set and comes back unchanged.
            assertEquals(981060.1, table.computeGravity(2010), 1e-9);
            assertEquals(999.0, table.computeGravity(999), 1e-9);
        }
        // a reading's instrument becomes its loop's
        Project p = project(3);
        p.getInstruments().getInstruments().get("G1").getCalibrationTable().addCalibrationSet(1000, 980000, 1.05);
        GravityReading r = read(p, "A", T0, 1010);
        // Setting the instrument on a reading also changes the instrument of its loop.
        r.setInstrument("G2");
        assertEquals("G2", p.getLoops().get("L").getInstrument());
        // an instrument the project does not hold leaves the reading unusable
        r.checkState(p);
        assertEquals(5, r.getState());
        r.setInstrument("G1");
        r.setInstrHeight(1.0);
        r.setTidalCorr(0.05);
        r.checkState(p);
        // For type 3 the table is not applied. The observed value is the raw 1010 plus the tidal
        // correction 0.05 plus 0.3086 for the 1 m instrument height.
        assertEquals(1010 + 0.05 + 0.3086, r.getObservedGravity(), 1e-9);
    }

    @Test
    void groupSelectReadings() throws Exception {
        Project p = project(3);
        p.setAutoRecalc(false);
        // One minute in milliseconds.
        long m = 60000;
        // Station A is read at 0, 3, 7 and 10 minutes, and B at 20 and 21 minutes.
        GravityReading[] run = {read(p, "A", T0, 1), read(p, "A", T0 + 3 * m, 1), read(p, "A", T0 + 7 * m, 1),
            read(p, "A", T0 + 10 * m, 1), read(p, "B", T0 + 20 * m, 1), read(p, "B", T0 + 21 * m, 1)};
        Loop loop = p.getLoops().get("L");
        // A loop with no readings must accept the call without throwing.
        new Loop().groupSelectReadings(0);
        // A negative argument disables every reading of the loop.
        loop.groupSelectReadings(-1);
        for (GravityReading r : run) {
            assertFalse(r.isEnabled());
        }
        loop.groupSelectReadings(0);
        // With 0, only the last reading of each station visit stays enabled: A at 10 minutes and B
        // at 21.
        boolean[] last = {false, false, false, true, false, true};
        for (int i = 0; i < run.length; i++) {
            assertEquals(last[i], run[i].isEnabled(), "reading " + i);
        }
        loop.groupSelectReadings(-1);
        loop.groupSelectReadings(5);
        // With 5, the expected pattern keeps A at 10 and 3 minutes and B at 21. Counting back from
        // each visit's last reading, 7 and 0 lie within 5 minutes of a kept reading, and 20 lies
        // within 5 minutes of 21.
        boolean[] spaced = {false, true, false, true, false, true};
        for (int i = 0; i < run.length; i++) {
            assertEquals(spaced[i], run[i].isEnabled(), "reading " + i);
        }
    }

    @Test
    void anomaliesAndReductionDensity() throws Exception {
        Project p = new Project();
        p.setAutoRecalc(false);
        Station s = new Station();
        s.setLat(45.0);
        s.setLon(15.0);
        s.setAlt(100.0);
        s.setAbsGravity(980700.0);
        // Normal gravity at 45° under formula 0, the default; formulas 1 and 2 give the other two
        // expected values.
        assertEquals(980619.9202469, s.computeNormalGravity(p), 1e-6);
        p.setFormula(1);
        assertEquals(980619.1314454, s.computeNormalGravity(p), 1e-6);
        p.setFormula(2);
        assertEquals(980629.3866767, s.computeNormalGravity(p), 1e-6);
        p.setFormula(0);
        // The free-air anomaly is gravity minus normal gravity, plus 0.3086 × 100 m = 30.86.
        double freeAir = 980700.0 - 980619.9202469 + 30.86;
        assertEquals(freeAir, s.computeFreeAirAnomaly(p), 1e-6);
        // Bouguer slab per unit density for 100 m. The one-argument call uses the project density
        // 2.67, and the two-argument call uses the density it is given.
        double slab = 0.041908846 * 100.0;
        assertEquals(freeAir - 2.67 * slab, s.computeBouguerAnomaly(p), 1e-6);
        assertEquals(freeAir - 2.0 * slab, s.computeBouguerAnomaly(p, 2.0), 1e-6);
        // Without a terrain correction there is no complete Bouguer anomaly. Once 0.8 is set, the
        // complete anomaly is the Bouguer anomaly plus 0.8.
        assertNull(s.computeCompleteBouguerAnomaly(p));
        s.setTerrainCorrection(0.8);
        assertEquals(freeAir - 2.67 * slab + 0.8, s.computeCompleteBouguerAnomaly(p), 1e-6);

        // stations whose gravity holds the attraction of a 2.3 g/cm3 slab under them
        Line line = new Line();
        for (int i = 0; i < 5; i++) {
            Station st = new Station();
            st.setName("S" + i);
            st.setLat(50.0);
            st.setLon(15.0 + 0.01 * i);
            double h = 200.0 + 40.0 * i;
            st.setAlt(h);
            // Gravity falls with the free-air gradient and rises by a 2.3 g/cm3 slab. At the same
            // latitude and terrain correction, removing a 2.3 slab leaves an anomaly that does not
            // change with height, so the fitted density should be 2.3.
            st.setAbsGravity(981070.0 - 0.3086 * h + 0.041908846 * 2.3 * h);
            st.setTerrainCorrection(0.1);
            line.add(st);
        }
        assertEquals(2.3, line.computeReductionDensity(p), 1e-3);
        // An empty line gives back the project density, 2.67.
        assertEquals(2.67, new Line().computeReductionDensity(p));
        // with no complete Bouguer anomaly, or one elevation, the project density stays
        line.getStations().getStations().values().forEach(st -> st.setTerrainCorrection(0));
        assertEquals(2.67, line.computeReductionDensity(p));
    }
}
