/*
 * Tests station coordinate conversion between stored WGS 84 ellipsoidal positions and the
 * project's output frames and datums. It also covers UTM projection, geoid heights from Egm96, and
 * the coordinate-system catalogue of GeotoolsCoordTransform. Projects and stations come from the
 * TerrainTest helpers, and recalculation is either switched off or awaited with
 * ImportTest.waitForRecalc.
 */
package org.obvorio.surveyapi;

import static org.junit.jupiter.api.Assertions.*;
import static org.obvorio.surveyapi.ImportTest.waitForRecalc;

import org.junit.jupiter.api.Test;

/** Coordinates, vertical datums and the coordinate system catalogue. */
class CoordinatesTest {

    /**
     * Geoid undulation at the test position, so the height checks need no hard-coded value.
     */
    static final double N_50_15 = new Egm96().computeDifference(50.0, 15.0);

    @Test
    void stationCoordinatesInTheProjectsSystems() throws Exception {
        Project p = TerrainTest.project(50.0, 15.0, 300.0);
        p.setAutoRecalc(false);
        // Longitude 15 lies in zone 33 (12 to 18 east) on its central meridian, so the easting
        // asserted below is exactly 500000 m.
        assertEquals(33, p.getUtmZone());
        Station s = TerrainTest.station(p);
        s.setPicketHeight(1.0);
        // The station stands on a 1 m picket, so its output height is the project altitude 300
        // less the picket, 299.
        assertArrayEquals(new double[]{50.0, 15.0, 299.0}, s.getOutputCoords(p), 1e-9);
        assertEquals(299.0, s.getElevation(), 1e-9);
        assertArrayEquals(new double[]{500000.0, 5538630.70, 299.0}, s.getProjectedCoords(p), 0.01);
        p.setOutputElevationDatum(1);
        // Output datum 1 turns the projected height into a geoid height, 299 less the undulation.
        // getElevation follows the data datum instead, as the next lines show.
        assertEquals(299.0 - N_50_15, s.getProjectedCoords(p)[2], 1e-6);
        p.setDataElevationDatum(1);
        assertEquals(299.0 - N_50_15, s.getElevation(), 1e-6);
        assertEquals(50.0, s.getLatitude(), 1e-9);

        // entering output coordinates: a height above the geoid becomes an ellipsoidal one, on
        // top of which the picket stands
        s.setElevation(500.0);
        // 500 above the geoid plus the undulation is the ellipsoidal picket top, and the 1 m
        // picket puts the stored altitude at 501 plus N.
        assertEquals(501.0 + N_50_15, s.getAlt(), 1e-6);
        assertEquals(500.0, s.getElevation(), 1e-6);
        s.setLatitude(50.5);
        assertEquals(50.5, s.getLat(), 1e-9);
        assertEquals(15.0, s.getLon(), 1e-9);

        // values above 90 and 180 are UTM easting and northing, here under an EGM84 output datum
        s.setLatitude(500000.0);
        s.setLongitude(5538630.70);
        assertEquals(50.0, s.getLat(), 1e-7);
        assertEquals(15.0, s.getLon(), 1e-7);
        s.setCoordsFromUTM(p, 571635.0, 5538630.70);
        // An easting 71635 m east of the central meridian at this northing lands about one degree
        // east, at 16.
        assertEquals(16.0, s.getLon(), 1e-3);

        // in another data frame the output coordinates are that frame's
        p.setDataReferenceFrame(1);
        CrsTransformation toData = new CrsTransformation();
        // An empty string means the transformation is prepared.
        assertEquals("", toData.PrepareTransform("EPSG:4326", "ELLIPS", "EPSG:4146", "EGM84"));
        double[] expected = toData.transform(new double[]{s.getLat(), s.getLon(), s.getAlt() - 1.0});
        // The expected values transform the picket-foot height (altitude less 1 m), so
        // getOutputCoords must convert that height and not the stored altitude.
        assertArrayEquals(expected, s.getOutputCoords(p), 1e-9);
        assertNotEquals(s.getLon(), expected[1], 1e-3);
    }

    @Test
    void projectedSystemFollowsThePositionAndGeoidFromItsGrid() throws Exception {
        // the zone from the floor of the longitude, the hemisphere from the latitude
        Project london = TerrainTest.project(51.5074, -0.1276, 20.0);
        // The zone is floor(lon + 180) / 6 + 1: London's -0.1276 floors to -1, giving zone 30
        // (truncating to 0 would give 31). Cape Town's 18.42 gives zone 34 in the southern 327xx
        // series.
        assertEquals("EPSG:32630", london.getProjectedEPSG());
        Project capeTown = TerrainTest.project(-33.9249, 18.4241, 20.0);
        assertEquals("EPSG:32734", capeTown.getProjectedEPSG());
        assertEquals(6243182.35, TerrainTest.station(capeTown).getProjectedCoords(capeTown)[1], 0.01);
        Project zone32 = new Project();
        zone32.setLon(9.0);
        // A project with only its longitude set still gets a northern zone, 9 east giving 32.
        assertEquals("EPSG:32632", zone32.getProjectedEPSG());

        // posts of the EGM96 grid file, and a point between them
        Egm96 egm96 = new Egm96();
        // The first two positions fall exactly on grid posts and check the stored values; the
        // third lies between posts and checks the bilinear interpolation.
        assertEquals(45.78, egm96.computeDifference(50.0, 14.0), 0.005);
        assertEquals(17.16, egm96.computeDifference(0.0, 0.0), 0.005);
        assertEquals(45.09, egm96.computeDifference(50.1, 14.4), 0.005);
    }

    @Test
    void changedDataFrameMovesEveryStationOnRecalculation() throws Exception {
        Project p = TerrainTest.project(50.0, 15.0, 300.0);
        Station s = TerrainTest.station(p);
        waitForRecalc(p);
        p.setDataReferenceFrame(1);
        p.setDataElevationDatum(1);
        p.dirtyAll();
        waitForRecalc(p);
        CrsTransformation toWgs84 = new CrsTransformation();
        toWgs84.PrepareTransform("EPSG:4146", "EGM84", "EPSG:4326", "ELLIPS");
        double[] expected = toWgs84.transform(new double[]{50.0, 15.0, 300.0});
        // After the frame change and dirtyAll, each stored WGS 84 position must equal the
        // data-frame coordinates transformed back, and the height gains roughly the undulation.
        assertArrayEquals(expected, new double[]{s.getLat(), s.getLon(), s.getAlt()}, 1e-9);
        assertEquals(300.0 + N_50_15, s.getAlt(), 1.0);
        assertTrue(Math.abs(s.getLon() - 15.0) > 1e-3 && Math.abs(s.getLon() - 15.0) < 0.02);
    }

    @Test
    void catalogueAndUnknownCodes() throws Exception {
        FSPList<String> geographic = GeotoolsCoordTransform.getAvailableSystems(15.0, 50.0, false);
        assertTrue(geographic.contains("EPSG:4326") && geographic.contains("EPSG:4258"));
        // The geographic listing leaves out projected codes and EPSG:4146; the projected listing
        // keeps only zone 33 at this position.
        assertFalse(geographic.contains("EPSG:4146") || geographic.contains("EPSG:32633"));
        FSPList<String> projected = GeotoolsCoordTransform.getAvailableSystems(15.0, 50.0, true);
        assertTrue(projected.contains("EPSG:32633") && projected.contains("EPSG:25833"));
        assertFalse(projected.contains("EPSG:32634") || projected.contains("EPSG:4326"));
        assertEquals("EPSG:4326", GeotoolsCoordTransform.findDatumEPSG(15.0, 50.0, "EPSG:32633"));
        assertEquals("EPSG:4258", GeotoolsCoordTransform.findDatumEPSG(15.0, 50.0, "EPSG:25833"));

        GeotoolsCoordTransform t = new GeotoolsCoordTransform();
        assertTrue(t.AcceptEPSGcode("EPSG:32633"));
        assertFalse(t.AcceptEPSGcode("EPSG:999999"));
        // An unknown code is rejected and has no datum, and PrepareTransform reports it as a
        // non-empty message instead of throwing.
        assertNull(GeotoolsCoordTransform.findDatumEPSG(15.0, 50.0, "EPSG:999999"));
        assertNotEquals("", new CrsTransformation().PrepareTransform("EPSG:999999", "ELLIPS", "EPSG:4326", "ELLIPS"));
    }
}
