/*
 * Round-trips a fully populated project through the file format and checks that nothing is lost.
 * sampleProject builds one instance of each part of the model: an instrument with a calibration
 * set, a line with a base station, a loop with one reading, a map with a grid layer and one
 * terrain point. assertSameProject checks each of those values after reading the file back. The
 * test writes and reads by file name and by stream, writes again to get a backup, reads a plain
 * XMLEncoder file, and expects a crafted file that calls a System method to be refused with an
 * IOException.
 */
package org.obvorio.surveyapi;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Save and open a project file. */
class ProjectFileTest {

    @TempDir
    Path dir;

    static Project sampleProject() {
        Project p = new Project();
        // Automatic recalculation is off so that no background run changes values between building
        // the project and comparing it.
        p.setAutoRecalc(false);
        p.setName("Survey");
        p.setBouguerDensity(2.5);
        Instrument inst = new Instrument();
        inst.setSn("L&R 77");
        inst.setType(0);
        // One calibration set starting at reading 1000 with gravity 980000 and factor 1.05;
        // assertSameProject checks it through reading2gravity(1010).
        inst.getCalibrationTable().addCalibrationSet(1000, 980000, 1.05);
        p.getInstruments().getInstruments().put("L&R 77", inst);
        Line line = new Line();
        line.setName("7");
        p.getLines().put("7", line);
        Station st = new Station();
        st.setName("12");
        st.setLine("7");
        st.setLat(50.1);
        st.setLon(14.4);
        st.setAlt(312.5);
        st.setIsGravityBase(true);
        st.setBaseGravity(981012.345);
        line.add(st);
        Loop loop = new Loop();
        loop.setName("L1");
        loop.setInstrument("L&R 77");
        p.getLoops().put("L1", loop);
        GravityReading r = new GravityReading();
        r.setLoop(loop);
        r.setDatetime(new Date(1700000000000L));
        r.setLine("7");
        r.setStation("12");
        r.setReading(1234.567);
        r.setTidalCorr(0.042);
        r.setEnabled(true);
        // Readings are keyed by their timestamp, so the lookup in assertSameProject must use the
        // same millisecond value.
        loop.getReadings().getReadings().put(r.getDatetime(), r);
        Mapdef map = new Mapdef();
        map.setName("Bouguer");
        MapLayerDef layer = new MapLayerDef();
        layer.setName("grid");
        layer.getParameters().put("data", "bouguer");
        layer.setGrid(new float[][]{{1f, 2f}, {3f, 4f}});
        map.getLayers().put("grid", layer);
        p.getMaps().put("Bouguer", map);
        p.getTerrainData().add(new double[]{50.2, 14.5, 400.0});
        return p;
    }

    static void assertSameProject(Project q) {
        assertEquals("Survey", q.getName());
        assertEquals(2.5, q.getBouguerDensity());
        Instrument inst = q.getInstruments().getInstruments().get("L&R 77");
        assertEquals(0, inst.getType());
        // 980000 + (1010 − 1000) × 1.05 = 980010.5, which holds only if the calibration set came
        // back intact.
        assertEquals(980010.5, inst.reading2gravity(1010), 1e-9);
        Station st = q.getLines().get("7").getStations().getStations().get("12");
        assertEquals(50.1, st.getLat());
        assertEquals(14.4, st.getLon());
        assertEquals(312.5, st.getAlt());
        assertTrue(st.isIsGravityBase());
        assertEquals(981012.345, st.getBaseGravity());
        Loop loop = q.getLoops().get("L1");
        assertEquals("L&R 77", loop.getInstrument());
        GravityReading r = loop.getReadings().getReadings().get(new Date(1700000000000L));
        assertEquals(1234.567, r.getReading());
        assertEquals(0.042, r.getTidalCorr());
        assertEquals("12", r.getStation());
        assertTrue(r.isEnabled());
        MapLayerDef layer = q.getMaps().get("Bouguer").getLayers().get("grid");
        assertEquals("bouguer", layer.getParameters().get("data"));
        // Row 1 of the stored 2 × 2 grid is {3, 4}.
        assertArrayEquals(new float[]{3f, 4f}, layer.getGridForPlot()[1]);
        // sampleProject never adds a "Stations" layer, yet the reopened map must hold one, as a
        // new Mapdef does.
        assertTrue(q.getMaps().get("Bouguer").getLayers().containsKey("Stations"));
        assertArrayEquals(new double[]{50.2, 14.5, 400.0}, q.getTerrainData().get(0));
    }

    @Test
    void writeAndReadBackAllFormats() throws Exception {
        Project p = sampleProject();
        String fname = dir.resolve("survey.fsp").toString();
        p.setFilename(fname);
        p.write();
        assertSameProject(Project.read(fname));
        try (FileInputStream in = new FileInputStream(fname)) {
            assertSameProject(Project.readFromStream(in));
        }
        // a second write keeps the first file as .bak
        p.write();
        assertTrue(dir.resolve("survey.fsp.bak").toFile().exists());

        // the old format: plain XML
        String old = dir.resolve("old.fsp").toString();
        // Uncompressed XMLEncoder output stands for the older format, which Project.read must
        // still accept.
        try (XMLEncoder enc = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(old)))) {
            enc.writeObject(p);
        }
        assertSameProject(Project.read(old));

        // a file that names a method of a class outside the project's model is refused, not run
        String xml = "<java><object class=\"org.obvorio.surveyapi.Project\"><void property=\"description\">"
                + "<object class=\"java.lang.System\" method=\"getProperty\"><string>user.home</string></object>"
                + "</void></object></java>";
        // The XML is gzip-compressed before being handed to readFromStream. Reading it must fail
        // with an IOException instead of evaluating System.getProperty.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        assertThrows(IOException.class, () -> Project.readFromStream(new ByteArrayInputStream(gz.toByteArray())));
    }
}
