/*
 * Checks that renaming a loop, line, station or instrument re-keys the project's maps and the
 * names that readings and stations hold. It also checks that a full recalculation after each
 * rename gives the same per-station results, and how map grids are kept, saved and dropped. The
 * first two tests start from the CG5 sample file through Import and look stations up with
 * ImportTest.station by line and station name. results reduces every station to a string, so the
 * results before and after the renames can be compared as one map.
 */
package org.obvorio.surveyapi;

import static org.junit.jupiter.api.Assertions.*;
import static org.obvorio.surveyapi.ImportTest.scanner;
import static org.obvorio.surveyapi.ImportTest.station;
import static org.obvorio.surveyapi.ImportTest.waitForRecalc;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Renames and map definitions. */
class RenameAndMapsTest {

    @TempDir
    Path dir;

    @Test
    void renamesReKeyTheProjectsMaps() throws Exception {
        Project p = new Project();
        p.setAutoRecalc(false);
        // Recalculation is off; this test only looks at keys and names.
        new Import().importCG5(p, "A", scanner("cg5.txt"), false);

        Loop loop = p.getLoops().get("A");
        // Renaming the loop moves the same object to key "Z" and updates the loop name that every
        // reading holds.
        loop.setName("Z");
        assertSame(loop, p.getLoops().get("Z"));
        assertFalse(p.getLoops().containsKey("A"));
        for (GravityReading r : loop.getReadings().getReadings().values()) {
            assertEquals("Z", r.getLoop());
        }

        Line line = p.getLines().get("2");
        line.setName("9");
        assertSame(line, p.getLines().get("9"));
        assertFalse(p.getLines().containsKey("2"));
        assertEquals("9", station(p, "9", "5").getLine());

        Station s = station(p, "1", "2");
        s.setName("20");
        assertSame(s, station(p, "1", "20"));
        assertNull(station(p, "1", "2"));

        s.setLine("9");
        assertSame(s, station(p, "9", "20"));
        assertNull(station(p, "1", "20"));
        assertEquals(2, p.getLines().get("9").getStations().getStations().size());
        // the moved station's events still reach the project
        s.setName("21");
        assertSame(s, station(p, "9", "21"));

        Instrument inst = p.getInstruments().getInstruments().get("40777");
        inst.setSn("CG5-1");
        assertSame(inst, p.getInstruments().getInstruments().get("CG5-1"));
        // The serial-number change re-keys the instrument instead of adding a second entry.
        assertEquals(1, p.getInstruments().getInstruments().size());
    }

    /** Each station's readings count, state and absolute gravity. */
    static Map<Station, String> results(Project p) {
        Map<Station, String> r = new HashMap<>();
        for (Line line : p.getLines().values()) {
            for (Station s : line.getStations().getStations().values()) {
                // The string joins reading count, state and absolute gravity, so equal maps mean
                // no station lost readings or changed its result.
                r.put(s, s.getReadings().size() + " " + s.getState() + " " + s.getAbsGravity());
            }
        }
        return r;
    }

    @Test
    void renamedLinesStationsAndInstrumentsKeepTheirReadings() throws Exception {
        Project p = new Project();
        Import imp = new Import();
        imp.importCG5(p, "A", scanner("cg5.txt"), true);
        imp.importCoordsCSV(p, null, scanner("coords-semicolon.csv"));
        p.getLines().remove("3");
        Station s5 = station(p, "2", "5");
        s5.setLat(49.52);
        s5.setLon(14.53);
        s5.setAlt(320.0);
        station(p, "1", "1").setBaseGravity(981000.0);
        station(p, "1", "1").setIsGravityBase(true);
        waitForRecalc(p);
        Map<Station, String> before = results(p);
        assertEquals(3, before.size());
        for (Station s : before.keySet()) {
            // Each station must already be solved (state 30 or more, gravity above 980000) so that
            // an unchanged result after the renames means something.
            assertTrue(s.getState() >= 30 && s.getAbsGravity() > 980000, before.get(s));
        }

        Runnable[] renames = {
            () -> p.getLines().get("1").setName("L1"),
            () -> station(p, "L1", "2").setName("2a"),
            () -> station(p, "L1", "2a").setLine("2"),
            () -> p.getInstruments().getInstruments().get("40777").setSn("99999")};
        for (Runnable rename : renames) {
            // Each rename is followed by a full recalculation, and the results must match the run
            // before any rename.
            rename.run();
            p.dirtyAll();
            waitForRecalc(p);
            assertEquals(before, results(p));
        }
        assertEquals("99999", p.getLoops().get("A").getInstrument());
        assertEquals(2, p.getLines().get("2").getStations().getStations().size());
    }

    @Test
    void mapGridsAreKeptOrDroppedAndSaved() throws Exception {
        Project p = new Project();
        p.setAutoRecalc(false);
        Mapdef map = new Mapdef();
        map.setName("Bouguer");
        MapLayerDef stations = map.getLayers().get("Stations");
        // The default "Stations" layer is not a grid layer, while a layer whose "data" parameter
        // is "Complete Bouguer" is one.
        assertFalse(stations.isGridLayer());
        MapLayerDef layer = new MapLayerDef();
        layer.setName("cba");
        layer.getParameters().put("data", "Complete Bouguer");
        assertTrue(layer.isGridLayer());
        float[][] grid = {{1f, 2f}, {3f, 4f}};
        layer.setGrid(grid);
        map.getLayers().put("cba", layer);
        p.getMaps().put("Bouguer", map);
        assertSame(grid, layer.getGrid());

        p.setSaveMapGrids(true);
        // Turning grid saving on writes "savegrid" = "true" into the layer parameters and leaves
        // the grid in place, so the grid appears in the written file.
        assertEquals("true", stations.getParameters().get("savegrid"));
        assertSame(grid, layer.getGrid());
        p.setFilename(dir.resolve("kept.fsp").toString());
        p.write();
        MapLayerDef kept = Project.read(p.getFilename()).getMaps().get("Bouguer").getLayers().get("cba");
        assertArrayEquals(grid[1], kept.getGrid()[1]);
        assertEquals("true", kept.getParameters().get("savegrid"));

        p.setSaveMapGrids(false);
        // Turning it off makes getGrid return null while getGridForPlot still returns the same
        // array. The file written afterwards carries no grid for the layer.
        assertNull(layer.getGrid());
        assertSame(grid, layer.getGridForPlot());
        p.setFilename(dir.resolve("dropped.fsp").toString());
        p.write();
        Mapdef reopened = Project.read(p.getFilename()).getMaps().get("Bouguer");
        assertNull(reopened.getLayers().get("cba").getGridForPlot());
        assertEquals("Complete Bouguer", reopened.getLayers().get("cba").getParameters().get("data"));
        assertEquals("false", reopened.getLayers().get("Stations").getParameters().get("savegrid"));

        // clearGrids also drops the grid that getGridForPlot still held.
        map.clearGrids();
        assertNull(layer.getGridForPlot());
    }
}
