/*
 * Checks EtgTab's Earth-tide component: its size, sign and roughly 12.42-hour period at fixed
 * places and times in March 2024, and the spring-neap change in daily swing. It also checks that
 * project recalculation adds the tide of the chosen model to observed gravity. The helper tide
 * fixes height and date fields, so each check varies only model, place, day and hour.
 */
package org.obvorio.surveyapi;

import static org.junit.jupiter.api.Assertions.*;
import static org.obvorio.surveyapi.ImportTest.waitForRecalc;

import org.junit.jupiter.api.Test;

/** Tidal corrections. */
class TideTest {

    static double tide(int model, double lat, double lon, int day, double hour) throws Exception {
        return EtgTab.get_etc_component(model, lat, lon, 300.0, 0.0, 0.0, 0, 2024, 3, day, hour);
    }

    static double dailyRange(int day) throws Exception {
        // The seeds assume the tide stays within ±1, so the first sample replaces both.
        double max = -1, min = 1;
        // 96 samples, one every 15 minutes.
        for (double h = 0; h < 24; h += 0.25) {
            max = Math.max(max, tide(0, 0, 15, day, h));
            min = Math.min(min, tide(0, 0, 15, day, h));
        }
        return max - min;
    }

    @Test
    void earthTideHasTheMoonsSizeSignAndPeriod() throws Exception {
        // 2024-03-25 12:00 UTC, a day of full moon: the Moon stood over about 2.3 S 176.2 W
        double overhead = tide(0, -2.3, -176.2, 25, 12.0);
        assertTrue(overhead > 0.15 && overhead < 0.3, "Moon overhead " + overhead);
        assertTrue(tide(0, -2.3, -86.2, 25, 12.0) < -0.05);
        // Models 1 to 3 must give exactly model 0's value here, with no tolerance.
        for (int model = 1; model < 4; model++) {
            assertEquals(overhead, tide(model, -2.3, -176.2, 25, 12.0));
        }
        // at 50 N 15 E over three days: bounded and semidiurnal
        double last = 0, lastButOne = 0, firstPeak = -1, lastPeak = -1;
        int peaks = 0;
        // 72 hours at 5-minute steps: 864 samples, and the day rolls from 24 to 26.
        for (int i = 0; i < 72 * 12; i++) {
            double h = i / 12.0;
            double v = tide(0, 50, 15, 24 + (int) (h / 24), h % 24);
            assertTrue(Math.abs(v) < 0.3);
            // A peak is the previous sample above both neighbours; i > 1 ensures two earlier
            // samples exist.
            if (i > 1 && last > lastButOne && last > v) {
                lastPeak = (i - 1) / 12.0;
                firstPeak = firstPeak < 0 ? lastPeak : firstPeak;
                peaks++;
            }
            lastButOne = last;
            last = v;
        }
        // Span over intervals: for example, 6 peaks from 3.0 h to 65.1 h give 62.1 / 5 = 12.42.
        double period = (lastPeak - firstPeak) / (peaks - 1);
        assertEquals(12.42, period, 0.3);
        // on the equator the daily swing is largest at new (10th) and full moon (25th), least at
        // first quarter (17th)
        assertTrue(dailyRange(10) > 3 * dailyRange(17));
        assertTrue(dailyRange(25) > 3 * dailyRange(17));
    }

    @Test
    void observedGravityTakesTheTideOfTheModel() throws Exception {
        Project p = RecalculationTest.project(3);
        p.setLat(49.0);
        p.setLon(14.0);
        // 5400000 ms is 1.5 h after T0.
        GravityReading r = RecalculationTest.read(p, "B", RecalculationTest.T0 + 5400000L, 5000.0);
        r.setInstrHeight(0.5);
        r.setTidalCorr(0.1234);
        Station b = RecalculationTest.station(p, "B");
        for (int k = 1; k <= 4; k++) {
            p.setTidalCorrs(k);
            // The recalculation must finish before r is read, or the old tide setting would show.
            p.dirtyAll();
            waitForRecalc(p);
            // Maps setting k to model: 1→2, 2→3, 3→1, 4→0; index 0 is unused. The height is the
            // station's altitude plus the 0.5 m instrument height.
            double etc = EtgTab.get_etc_component(new int[]{-1, 2, 3, 1, 0}[k], b.getLat(), b.getLon(),
                    b.getAlt() + 0.5, 0, 0, 0, 2024, 3, 25, 9.5);
            // The reading plus the tide plus 0.3086 per metre of instrument height.
            assertEquals(5000.0 + etc + 0.5 * 0.3086, r.getObservedGravity(), 1e-9);
            assertNotEquals(0.0, etc);
        }
        // Setting 0 falls back to the correction stored on the reading.
        p.setTidalCorrs(0);
        p.dirtyAll();
        waitForRecalc(p);
        assertEquals(5000.0 + 0.1234 + 0.5 * 0.3086, r.getObservedGravity(), 1e-9);
    }
}
