/*
 * Tests the Import methods on resource files through a Project. They check reading counts and
 * summary messages, instruments, the project position, loop readings keyed by UTC time, station
 * coordinates and terrain data. Files of the wrong kind must give their error messages with
 * Import.ERROR status. Imports start background recalculation, so the tests end with
 * waitForRecalc, which polls calculating(). imp.status is set back to OK before each further call,
 * so every ERROR assertion reflects that call alone.
 */
package org.obvorio.surveyapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** The imports, through a Project as a caller runs them. */
class ImportTest {

    /**
     * Resources are resolved next to this class and read as UTF-8; a missing resource makes
     * getResource return null and toURI throw NullPointerException.
     */
    static Scanner scanner(String resource) throws Exception {
        return new Scanner(new File(ImportTest.class.getResource(resource).toURI()), "UTF-8");
    }

    /**
     * Sleeps first so a recalculation started just before the call is seen. It then polls every 50
     * ms for at most 1200 rounds, about a minute, and fails if the project is still calculating.
     */
    static void waitForRecalc(Project p) throws InterruptedException {
        Thread.sleep(50);
        for (int i = 0; i < 1200 && p.calculating(); i++) {
            Thread.sleep(50);
        }
        assertFalse(p.calculating());
    }

    /**
     * Parses a time as UTC, the clock of the reading keys after the importers apply the dump's
     * time offset.
     */
    static Date utc(String s) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.parse(s);
    }

    /**
     * Returns null for a missing station but throws NullPointerException for a missing line.
     */
    static Station station(Project p, String line, String name) {
        return p.getLines().get(line).getStations().getStations().get(name);
    }

    @Test
    void importCG5() throws Exception {
        Project p = new Project();
        Import imp = new Import();
        String msg = imp.importCG5(p, "A", scanner("cg5.txt"), true);
        assertEquals(Import.OK, imp.status);
        assertEquals("<html>Imported 6 readings on 4 stations occupations.<br>Created 2 new lines and 3 new stations.", msg);
        // The importers record instruments by serial with different type codes, 2 here and 1 in
        // importCG3.
        assertEquals(Integer.valueOf(2), p.getInstruments().getInstruments().get("40777").getType());
        // With rewriteParms true the project's position is taken from the dump.
        assertEquals(14.5, p.getLon());
        assertEquals(49.5, p.getLat());
        assertNotNull(station(p, "2", "5"));
        Loop loop = p.getLoops().get("A");
        assertEquals("40777", loop.getInstrument());
        // local 09:00 with GMT DIFF. 2.0 is 11:00 UTC; the applied tide is taken off GRAV
        GravityReading first = loop.getReadings().getReadings().get(utc("2024-03-25 11:00:00"));
        // The stored reading is GRAV less the tide already applied: 3000.100 - 0.040 = 3000.060,
        // with 0.040 kept as tidalCorr.
        assertEquals(3000.100 - 0.040, first.getReading(), 1e-9);
        assertEquals(0.040, first.getTidalCorr());
        assertFalse(first.isEnabled());
        assertTrue(loop.getReadings().getReadings().get(utc("2024-03-25 11:01:00")).isEnabled());
        assertTrue(loop.getReadings().getReadings().get(utc("2024-03-25 11:41:00")).isEnabled());
        waitForRecalc(p);
    }

    @Test
    void importCG3() throws Exception {
        Project p = new Project();
        Import imp = new Import();
        String msg = imp.importCG3(p, "B", scanner("cg3.txt"), true);
        assertEquals(Import.OK, imp.status);
        assertEquals("<html>Imported 5 readings on 4 stations occupations.<br>Created 2 new lines and 4 new stations.", msg);
        // The serial keeps its trailing dot as the instrument key.
        assertEquals(Integer.valueOf(1), p.getInstruments().getInstruments().get("7101.").getType());
        assertEquals(15.0, p.getLon());
        assertEquals(50.0, p.getLat());
        Loop loop = p.getLoops().get("B");
        assertEquals("7101.", loop.getInstrument());
        // 08:00 with GMT Difference -1hr is 07:00 UTC
        GravityReading first = loop.getReadings().getReadings().get(utc("2024-03-26 07:00:00"));
        assertEquals("10", first.getLine());
        // The same tide handling as the CG-5 dump gives 2345.678 - 0.034 = 2345.644.
        assertEquals(2345.678 - 0.034, first.getReading(), 1e-9);
        assertFalse(first.isEnabled());
        assertTrue(loop.getReadings().getReadings().get(utc("2024-03-26 07:01:00")).isEnabled());
        assertTrue(loop.getReadings().getReadings().get(utc("2024-03-26 08:00:00")).isEnabled());
        assertEquals("20", loop.getReadings().getReadings().get(utc("2024-03-26 08:00:00")).getLine());
        waitForRecalc(p);
    }

    @Test
    void importCoordsSemicolonWithLinesAndTerrain() throws Exception {
        Project p = new Project();
        Import imp = new Import();
        String msg = imp.importCoordsCSV(p, null, scanner("coords-semicolon.csv"));
        assertEquals(Import.OK, imp.status);
        // The terrain-correction column makes the import count corrections as well as coordinates.
        assertEquals("<html>Imported 3 coordinates and 3 terrain corrections<br>added 2 new lines and 3 new stations.", msg);
        Station s = station(p, "1", "2");
        assertEquals(49.5105, s.getLat(), 1e-9);
        assertEquals(14.5133, s.getLon(), 1e-9);
        assertEquals(352.80, s.getAlt(), 1e-9);
        assertEquals(0.734, s.getTerrainCorrection(), 1e-12);
        assertEquals(0.250, station(p, "3", "9").getTerrainCorrection(), 1e-12);
        waitForRecalc(p);
    }

    @Test
    void importCoordsUtmInProjectZone() throws Exception {
        Project p = new Project();
        // The position and line U are set first. The UTM file has no Line column (see the error
        // test), so stations go into the given line, and the zone follows the project longitude.
        p.setLon(15.0);
        p.setLat(50.0);
        Line line = new Line();
        line.setName("U");
        p.getLines().put("U", line);
        Import imp = new Import();
        String msg = imp.importCoordsCSV(p, line, scanner("coords-utm.csv"));
        assertEquals(Import.OK, imp.status, msg);
        Station s = station(p, "U", "1");
        assertEquals(50.0, s.getLat(), 1e-7);
        assertEquals(15.0, s.getLon(), 1e-7);
        assertEquals(400.0, s.getAlt());
        // Station 2 lies 1000 m east near latitude 50.009, where one degree of longitude is about
        // 111320 * cos(lat) = 71535 m, so it is about 0.0140 degrees farther east.
        assertEquals(15.0 + 1000 / (111320 * Math.cos(Math.toRadians(50.009))), station(p, "U", "2").getLon(), 1e-3);
        waitForRecalc(p);
    }

    @Test
    void importCoordsGNSS() throws Exception {
        Project p = new Project();
        Line line = new Line();
        line.setName("1");
        p.getLines().put("1", line);
        Import imp = new Import();
        String msg = imp.importCoordsGNSS(p, line, scanner("gnss.txt"));
        assertEquals(Import.OK, imp.status);
        assertEquals("<html>Imported 2 coordinates and added 2 new stations.", msg);
        Station s = station(p, "1", "1");
        // Angles come as degrees, minutes and seconds: 49°30'4.32" is 49 + 0.5 + 0.0012 = 49.5012.
        assertEquals(49 + 30 / 60.0 + 4.32 / 3600, s.getLat(), 1e-9);
        assertEquals(14 + 30 / 60.0 + 7.56 / 3600, s.getLon(), 1e-9);
        assertEquals(345.678, s.getAlt(), 1e-9);
        assertNull(station(p, "1", "5"));
        waitForRecalc(p);
    }

    @Test
    void importTerrainDataFromDataFrame() throws Exception {
        Project p = new Project();
        // The point already present is replaced, not appended: three remain after importing three.
        p.getTerrainData().add(new double[]{1, 2, 3});
        Import imp = new Import();
        assertEquals("Imported 3 terrain points.", imp.importTerrainDataCSV(p, scanner("terrain.csv")));
        assertEquals(3, p.getTerrainData().size());
        // Index 1 is the file's second row, stored as latitude, longitude, height.
        assertArrayEquals(new double[]{49.52, 14.53, 410.5}, p.getTerrainData().get(1), 1e-9);
        // points of another data frame and datum are moved to WGS 84 ellipsoidal heights
        p.setDataReferenceFrame(1);
        p.setDataElevationDatum(1);
        // Re-importing under data frame 1 and datum 1 converts each point: the latitude shifts,
        // and the height gains the local undulation, within 2 m.
        imp.importTerrainDataCSV(p, scanner("terrain.csv"));
        double[] pt = p.getTerrainData().get(0);
        assertNotEquals(49.51, pt[0], 1e-5);
        assertEquals(400.0 + new Egm96().computeDifference(49.51, 14.52), pt[2], 2.0);
        waitForRecalc(p);
    }

    @Test
    void wrongFilesAndBranches() throws Exception {
        Import imp = new Import();
        Project p = new Project();
        // An importer given another importer's file returns its own message and sets ERROR; the
        // failed import leaves no loop behind.
        assertEquals("Not a CG-5 TXT file. Please, dump a correct file and try again.",
                imp.importCG5(p, "A", scanner("cg3.txt"), false));
        assertEquals(Import.ERROR, imp.status);
        assertTrue(p.getLoops().isEmpty());
        imp.status = Import.OK;
        assertEquals("Not a CG-3 TXT file. Please, dump a correct file and try again.",
                imp.importCG3(p, "A", scanner("cg5.txt"), false));
        assertEquals(Import.ERROR, imp.status);
        imp.status = Import.OK;
        assertEquals("Not a properly formatted file. Please, prepare a correct file and try again.",
                imp.importCoordsCSV(p, null, scanner("terrain.csv")));
        assertEquals(Import.ERROR, imp.status);
        imp.status = Import.OK;
        // A CSV without coordinate columns is refused as badly formatted.
        assertEquals("Not a properly formatted file. Please, prepare a correct file and try again.",
                imp.importCoordsCSV(p, null, new Scanner("Station,Alt\n1,2\n")));
        imp.status = Import.OK;
        // Without a line argument importCoordsCSV needs a Line column, which the UTM file lacks.
        assertEquals("No \"Line\" column in the import file.",
                imp.importCoordsCSV(p, null, scanner("coords-utm.csv")));
        assertEquals(Import.ERROR, imp.status);
        imp.status = Import.OK;
        assertEquals("Not a GNSS Solutions export file. Please, prepare a correct file and try again.",
                imp.importCoordsGNSS(p, new Line(), scanner("terrain.csv")));
        assertEquals(Import.ERROR, imp.status);
        imp.status = Import.OK;
        assertEquals("Not a properly formatted file. Please, prepare a correct file and try again.",
                imp.importTerrainDataCSV(p, scanner("gnss.txt")));
        assertEquals(Import.ERROR, imp.status);

        // without the tide applied, GRAV is the reading; rewriteParms false leaves the position
        Project q = new Project();
        q.setAutoRecalc(false);
        // The \A delimiter reads the whole dump as one token, and replacing YES with NO marks the
        // tide as not applied.
        String dump = new Scanner(new File(ImportTest.class.getResource("cg5.txt").toURI())).useDelimiter("\\A").next()
                .replace("YES", "NO");
        imp.importCG5(q, "A", new Scanner(dump), false);
        assertEquals(Import.OK, imp.status);
        // rewriteParms false keeps the default longitude 0.0, and with no tide applied GRAV is
        // stored unchanged, 3000.100.
        assertEquals(0.0, q.getLon());
        assertEquals(3000.100, q.getLoops().get("A").getReadings().getReadings().get(utc("2024-03-25 11:00:00")).getReading());
    }
}
