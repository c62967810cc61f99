package org.obvorio.surveyapi;

import static org.junit.jupiter.api.Assertions.*;
import static org.obvorio.surveyapi.ImportTest.scanner;
import static org.obvorio.surveyapi.ImportTest.station;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: renames and map definitions. */
class RenameAndMapsTest {

    @TempDir
    Path dir;

    @Test
    void renamesReKeyTheProjectsMaps() throws Exception {
        Project p = new Project();
        p.setAutoRecalc(false);
        new Import().importCG5(p, "A", scanner("cg5.txt"), false);

        Loop loop = p.getLoops().get("A");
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
        assertEquals(1, p.getInstruments().getInstruments().size());
    }

    @Test
    void mapGridsAreKeptOrDroppedAndSaved() throws Exception {
        Project p = new Project();
        p.setAutoRecalc(false);
        Mapdef map = new Mapdef();
        map.setName("Bouguer");
        MapLayerDef stations = map.getLayers().get("Stations");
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
        assertEquals("true", stations.getParameters().get("savegrid"));
        assertSame(grid, layer.getGrid());
        p.setFilename(dir.resolve("kept.fsp").toString());
        p.write();
        MapLayerDef kept = Project.read(p.getFilename()).getMaps().get("Bouguer").getLayers().get("cba");
        assertArrayEquals(grid[1], kept.getGrid()[1]);
        assertEquals("true", kept.getParameters().get("savegrid"));

        p.setSaveMapGrids(false);
        assertNull(layer.getGrid());
        assertSame(grid, layer.getGridForPlot());
        p.setFilename(dir.resolve("dropped.fsp").toString());
        p.write();
        Mapdef reopened = Project.read(p.getFilename()).getMaps().get("Bouguer");
        assertNull(reopened.getLayers().get("cba").getGridForPlot());
        assertEquals("Complete Bouguer", reopened.getLayers().get("cba").getParameters().get("data"));
        assertEquals("false", reopened.getLayers().get("Stations").getParameters().get("savegrid"));

        map.clearGrids();
        assertNull(layer.getGridForPlot());
    }
}
