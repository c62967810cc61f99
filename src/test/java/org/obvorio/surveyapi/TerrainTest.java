/*
 * Tests SRTM tile loading and download, and the terrain corrections built on them. writeTile
 * writes a synthetic tile from a height function of row and column, and tileDirectory stores it
 * under the given name in the temporary directory and points the "srtm.path" preference there.
 * project builds one line holding a single station at a given position and ellipsoidal height,
 * with downloads off. The preferences are shared, so forgetPreferences removes the SRTM path and
 * URL after each test. Corrections run on Project's processor, so tests wait with waitForRecalc or
 * an empty task before checking results.
 */
package org.obvorio.surveyapi;

import static org.junit.jupiter.api.Assertions.*;
import static org.obvorio.surveyapi.ImportTest.waitForRecalc;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntBinaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.NbPreferences;

/** SRTM tiles and terrain corrections. */
class TerrainTest {

    @TempDir
    Path dir;

    @AfterEach
    void forgetPreferences() {
        NbPreferences.forModule(Project.class).remove("srtm.path");
        NbPreferences.forModule(Project.class).remove("srtm.url");
    }

    /** Writes the 1201 x 1201 big-endian samples of a tile, northern row first. */
    static void writeTile(OutputStream out, IntBinaryOperator height) throws IOException {
        // DataOutputStream.writeShort gives the big-endian order the javadoc asks for. Rows and
        // columns both run 0 to 1200 inclusive, giving 1201 × 1201 samples.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        for (int row = 0; row <= 1200; row++) {
            for (int col = 0; col <= 1200; col++) {
                data.writeShort(height.applyAsInt(row, col));
            }
        }
        // The stream is flushed but not closed, so the caller still owns it; the zip test keeps
        // writing its ZipOutputStream afterwards.
        data.flush();
    }

    void tileDirectory(String name, IntBinaryOperator height) throws IOException {
        try (OutputStream out = new FileOutputStream(dir.resolve(name).toFile())) {
            writeTile(out, height);
        }
        NbPreferences.forModule(Project.class).put("srtm.path", dir.toString());
    }

    static Project project(double lat, double lon, double alt) {
        Project p = new Project();
        // Downloads are off, so a missing tile does not start a download.
        p.setDownloadSrtmData(false);
        p.setLon(lon);
        p.setLat(lat);
        Line line = new Line();
        line.setName("1");
        p.getLines().put("1", line);
        Station s = new Station();
        s.setName("1");
        s.setLine("1");
        line.add(s);
        s.setLat(lat);
        s.setLon(lon);
        s.setAlt(alt);
        return p;
    }

    static Station station(Project p) {
        return p.getLines().get("1").getStations().getStations().get("1");
    }

    @Test
    void tileLoadsWithVoidsFilledAndGivesTheSrtmDifference() throws Exception {
        // heights rise by 1 m every 10 rows southward; two voids in the middle
        tileDirectory("N48E016.hgt", (row, col) -> row == 300 && (col == 600 || col == 601) ? -32768 : 100 + row / 10);
        Project p = project(48.5, 16.5, 210.0);
        Srtm srtm = Srtm.get(16, 48, p);
        // srtm.data holds the southern row first. data[0] is file row 1200 (100 + 120 = 220),
        // data[1200] is file row 0 (100), and file row 300 becomes data[900] (100 + 30 = 130).
        assertEquals(220, srtm.data[0][0]);
        assertEquals(100, srtm.data[1200][7]);
        assertEquals(130, srtm.data[900][599]);
        // a void takes the mean of its valid neighbours (130, 129, 130), the next one then (130, 129, 129, 130)
        assertEquals(129, srtm.data[900][600]);
        assertEquals(129, srtm.data[900][601]);
        // A second get for the same tile returns the cached object.
        assertSame(srtm, Srtm.get(16, 48, p));
        // the tile 1 degree east and 100 south is another one, which is missing
        assertNull(Srtm.get(17, -52, p));
        // A project with a different station height gets the same filled values.
        assertEquals(129, Srtm.get(16, 48, project(48.5, 16.5, 0)).data[900][600]);

        // Expected difference: the SRTM height at the station (file row 600 gives 100 + 60 = 160),
        // plus the EGM96 undulation n, minus the station's ellipsoidal 210 m.
        double n = new Egm96().computeDifference(48.5, 16.5);
        assertEquals(160.0 - 210.0 + n, station(p).computeSrtmDifference(p), 0.01);
        // Project.computeSrtmDifference stores the project-wide value after a background run, so
        // the test waits before reading it.
        p.computeSrtmDifference();
        waitForRecalc(p);
        assertEquals(160.0 - 210.0 + n, p.getSrtmDifference(), 0.01);
    }

    @Test
    void missingTileIsDownloadedFromTheServer() throws Exception {
        // The server delivers the tile as a zip holding one entry, N47E016.hgt, with every height
        // at 444.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("N47E016.hgt"));
            writeTile(out, (row, col) -> 444);
        }
        // Port 0 lets the system pick a free port; the URL preference is then built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        boolean[] drop = {true};
        server.createContext("/", exchange -> {
            // Only this path serves the tile; any other request gets 404.
            boolean tile = exchange.getRequestURI().getPath().equals("/Eurasia/N47E016.hgt.zip");
            if (tile && drop[0]) {
                // the first download breaks off halfway
                drop[0] = false;
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(zip.toByteArray(), 0, zip.size() / 2);
                exchange.getResponseBody().flush();
                // Throwing after half the body leaves the client with a truncated zip.
                throw new IOException("connection dropped");
            }
            exchange.sendResponseHeaders(tile ? 200 : 404, tile ? zip.size() : -1);
            if (tile) {
                exchange.getResponseBody().write(zip.toByteArray());
            }
            exchange.close();
        });
        server.start();
        try {
            NbPreferences.forModule(Project.class).put("srtm.path", dir.toString());
            NbPreferences.forModule(Project.class).put("srtm.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            Project p = project(47.5, 16.5, 500.0);
            // With downloads off, the tile is missing and missingSrtmFiles reports it.
            assertNull(Srtm.get(16, 47, p));
            assertArrayEquals(new String[]{"N47E016.hgt"}, p.missingSrtmFiles());
            p.setDownloadSrtmData(true);
            // The first download breaks off, so this get still returns null. The next get
            // downloads the full zip, reads the tile from it and leaves the zip in the SRTM
            // directory.
            assertNull(Srtm.get(16, 47, p));
            assertEquals(444, Srtm.get(16, 47, p).data[1200][1200]);
            assertTrue(new File(dir.toFile(), "N47E016.hgt.zip").exists());
            // The server answers 404 for N46E016. The missing list then holds it after N47E016,
            // which stays in the list even though a later download succeeded.
            assertNull(Srtm.get(16, 46, p));
            assertArrayEquals(new String[]{"N47E016.hgt", "N46E016.hgt"}, p.missingSrtmFiles());
        } finally {
            server.stop(0);
        }
    }

    /** A project whose station stands at the given EGM96 height, made ellipsoidal. */
    static Project projectAtGeoidHeight(double lat, double lon, double height) {
        // Adding the undulation turns an EGM96 height into the ellipsoidal height that the station
        // stores.
        return project(lat, lon, height + new Egm96().computeDifference(lat, lon));
    }

    @Test
    void flatGroundAndTerrainPointsAtTheStationsHeightGiveNoCorrection() throws Exception {
        // the EGM96 undulation is about 46 m here
        tileDirectory("N47E016.hgt", (row, col) -> 500);
        for (int mode = 1; mode <= 2; mode++) {
            Project p = projectAtGeoidHeight(47.4, 16.5, 500.0);
            // 30 / 111200 degrees of latitude is about 30 m north, at some 111.2 km per degree.
            double lat = 47.4 + 30 / 111200.0;
            // The terrain point gets the same geoid height of 500 as the ground, converted with
            // the undulation at its own latitude.
            p.getTerrainData().add(new double[]{lat, 16.5, 500.0 + new Egm96().computeDifference(lat, 16.5)});
            p.setTerrainCorrections(mode);
            p.dirtyAll();
            waitForRecalc(p);
            assertEquals(0.0, station(p).getTerrainCorrection(), 1e-3);
        }
    }

    @Test
    void hammerZonesOfAPlateauAroundTheStation() throws Exception {
        HammerCorr hammer = new HammerCorr();
        double expected = 0;
        // The plateau stands 50 m above the station. The expected value sums every segment of
        // zones 3 to 12 only.
        for (int zone = 3; zone < 13; zone++) {
            expected += hammer.getNumberOfSegments(zone) * hammer.ComputeHammerCorr(zone, 50.0, 2.67);
        }
        // the same plateau in UTM zone 33 and then, after it, in zone 43
        tileDirectory("N50E014.hgt", (row, col) -> 350);
        tileDirectory("N30E075.hgt", (row, col) -> 350);
        // in zone 43 the station's height lies 10 m under the SRTM heights
        for (double[] place : new double[][]{{50.5, 14.5, 0}, {30.5, 75.5, 10}}) {
            // place[2] lowers the station and is also set as the SRTM difference. In zone 43 that
            // 10 m offset must be taken out again to give the same sum.
            Project p = projectAtGeoidHeight(place[0], place[1], 300.0 - place[2]);
            p.setSrtmDifference(place[2]);
            p.setTerrainCorrections(1);
            p.dirtyAll();
            waitForRecalc(p);
            Station s = station(p);
            assertEquals(expected, s.getTerrainCorrection(), 1e-6);
            assertEquals(21, s.getState());
            // The complete Bouguer anomaly must be the Bouguer anomaly plus the Hammer sum.
            assertEquals(s.computeBouguerAnomaly(p) + expected, s.computeCompleteBouguerAnomaly(p), 1e-6);
            // missingSrtmFiles reports 8 tiles at each place.
            assertEquals(8, p.missingSrtmFiles().length);
        }
    }

    @Test
    void prismOfOneHillNodeOnFlatGround() throws Exception {
        // flat at the station's height but for one node 5 rows (about 460 m) north of the station,
        // in UTM zone 33 and then in zone 43, where the project then switches to Kalianpur 1975 /
        // UTM 43N (some 275 m off) and computes again
        tileDirectory("N49E014.hgt", (row, col) -> row == 595 && col == 600 ? 350 : 300);
        tileDirectory("N31E075.hgt", (row, col) -> row == 595 && col == 600 ? 350 : 300);
        for (int[] place : new int[][]{{49, 14, 0}, {31, 75, 1}}) {
            Project p = projectAtGeoidHeight(place[0] + 0.5, place[1] + 0.5, 300.0);
            // Only the second place also runs frame 1.
            for (int frame = 0; frame <= place[2]; frame++) {
                p.setOutputReferenceFrame(frame);
                // Switching the mode off and back to 2, each time with dirtyAll and a wait, forces
                // the prism correction to be computed again in the current frame.
                p.setTerrainCorrections(0);
                p.dirtyAll();
                waitForRecalc(p);
                p.setTerrainCorrections(2);
                p.dirtyAll();
                waitForRecalc(p);

                CrsTransformation toUtm = new CrsTransformation();
                // The station, the hill node and its diagonal neighbour are projected into the
                // project's UTM CRS. Half the node spacing on each side gives the prism's
                // footprint.
                toUtm.PrepareTransform("EPSG:4979", "EGM96", p.getProjectedEPSG(), "EGM96");
                double[] st = toUtm.transform(new double[]{place[0] + 0.5, place[1] + 0.5, 300});
                double[] node = toUtm.transform(new double[]{place[0] + 605 / 1200.0, place[1] + 0.5, 350});
                double[] next = toUtm.transform(new double[]{place[0] + 606 / 1200.0, place[1] + 601 / 1200.0, 300});
                double de = next[0] - node[0], dn = next[1] - node[1];
                // The expected prism spans 300 to 350 m over one cell centred on the node. The
                // station sits at 300 m on otherwise flat ground, so only this hill contributes.
                double expected = new PrismCorrections().prismCorrection(st[0], st[1], 300,
                        node[0] - de / 2, node[1] - dn / 2, 300, node[0] + de / 2, node[1] + dn / 2, 350, 2.67);
                assertTrue(Math.abs(expected) > 1e-3);
                // in Kalianpur 1975 the station's EGM96 height, taken at that datum's latitude and
                // longitude, is 2 mm above the ground, which adds some 0.2 %
                assertEquals(Math.abs(expected), station(p).getTerrainCorrection(),
                        frame == 0 ? 1e-6 : Math.abs(expected) / 100);
            }
        }
    }

    @Test
    void importedCorrectionsFollowTheModeAndTheDensity() throws Exception {
        Project p = project(45.5, 10.5, 200.0);
        // Mode 3 keeps a correction set on the station, here 0.5, instead of computing one.
        p.setTerrainCorrections(3);
        Station s = station(p);
        s.setTerrainCorrection(0.5);
        p.dirtyAll();
        waitForRecalc(p);
        assertEquals(0.5, s.getTerrainCorrection());
        assertEquals(21, s.getState());
        p.setBouguerDensity(2.0);
        // Waiting on an empty task posted to the same processor after the change makes sure the
        // rescaling has run. It scales from the default 2.67 to 2.0.
        Project.getProcessor().post(() -> { }).waitFinished();
        assertEquals(0.5 * 2.0 / 2.67, s.getTerrainCorrection(), 1e-12);
        // two changes queued behind a busy processor each scale by their own ratio
        CountDownLatch busy = new CountDownLatch(1);
        // This task blocks the processor until the latch is released, so both density changes
        // below queue behind it.
        Project.getProcessor().post(() -> {
            try {
                busy.await();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        });
        p.setBouguerDensity(2.5);
        p.setBouguerDensity(2.2);
        busy.countDown();
        Project.getProcessor().post(() -> { }).waitFinished();
        // Chained, 0.5 × 2.0/2.67 × 2.5/2.0 × 2.2/2.5 = 0.5 × 2.2 / 2.67. This holds only if each
        // queued change scales by the ratio of its own old and new density.
        assertEquals(0.5 * 2.2 / 2.67, s.getTerrainCorrection(), 1e-12);
        p.setTerrainCorrections(0);
        p.dirtyAll();
        waitForRecalc(p);
        // Mode 0 sets the correction to 0, and the station's state becomes 20.
        assertEquals(0.0, s.getTerrainCorrection());
        assertEquals(20, s.getState());
    }

    @Test
    void closedForms() {
        // Hammer zones 0-12 over flat ground 10 m up make a cylinder 21.9 km wide under the station
        HammerCorr hammer = new HammerCorr();
        double plate = 0;
        for (int zone = 0; zone < 13; zone++) {
            plate += hammer.getNumberOfSegments(zone) * hammer.ComputeHammerCorr(zone, 10.0, 2.67);
        }
        // The sum equals the attraction of a cylinder of radius R = 21943.3 m and height h = 10 m,
        // measured on its axis at one end face: 2πGρ(h + R − √(R² + h²)). 2670 is 2.67 g/cm3 in
        // kg/m3, and 1e5 converts m/s² to mGal.
        assertEquals(2 * Math.PI * 6.67e-11 * 2670 * (10.0 + 21943.3 - Math.hypot(21943.3, 10.0)) * 1e5, plate, 1e-9);
        assertEquals(3, hammer.zone(100.0));
        assertEquals(0, hammer.zone(0.0));
        // Distances at the outer radius 21943.3 m or below 0 fall in no zone and give −1.
        assertEquals(-1, hammer.zone(21943.3));
        assertEquals(-1, hammer.zone(-1.0));

        // a wide thin prism level with the station is a Bouguer plate; a far small one a point mass
        PrismCorrections prisms = new PrismCorrections();
        double wide = prisms.prismCorrection(0, 0, 0, -1e5, -1e5, 0, 1e5, 1e5, 10, 2.67);
        // A 200 km square that is 10 m thick acts as a plate, giving 2πGρt.
        assertEquals(2 * Math.PI * 6.67e-11 * 2670 * 10.0 * 1e5, Math.abs(wide), 1e-3);
        double far = prisms.prismCorrection(0, 0, 0, 4950, -50, 0, 5050, 50, 10, 2.67);
        // The far prism has volume 100 × 100 × 10 = 1e5 m³, and its centre lies 5000 m away
        // horizontally and 5 m up. The point-mass value GρV·z / r³ with r² = 5000² + 5² applies
        // within 1 %, and the trailing 1e5 converts to mGal.
        double pointMass = 6.67e-11 * 2670 * 1e5 * 5.0 / Math.pow(5000.0 * 5000.0 + 25.0, 1.5) * 1e5;
        assertEquals(pointMass, Math.abs(far), pointMass * 0.01);
        // A prism of zero thickness gives no attraction.
        assertEquals(0.0, prisms.prismCorrection(0, 0, 0, 4950, -50, 0, 5050, 50, 0, 2.67), 1e-12);
    }
}
