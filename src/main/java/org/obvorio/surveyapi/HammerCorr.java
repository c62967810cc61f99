package org.obvorio.surveyapi;

/**
 * Hammer terrain correction zones.
 */
public class HammerCorr {

    final double gravity_constant = 6.67e-11;  // m^3/kg/s^2
    /**
     * Must equal the length of numberOfSegments and maxDistance.
     */
    int numberOfZones = 13;
    // number of computational segments in each zone
    int[] numberOfSegments = {1, 4, 6, 6, 8, 8, 12, 12, 12, 16, 16, 16, 16};
    // distance from computational point in each zone border in m
    double[] maxDistance = {2, 16.6, 53.3, 170.1, 390.1, 894.8, 1529.4,
        2614.4, 4468.8, 6652.2, 9902.5, 14740.9, 21943.3};

    /**
     * Compute Hammer correction for TC segment in zone
     * @param zone TC zone
     * @param heightDifference gravimeter - TC segment height (m)
     * @param density TC averaging density
     * @return Hammer correction coefficient (microgal)
     */
    public double ComputeHammerCorr(int zone, double heightDifference, double density) {
        double min = getMinDistance(zone);
        double max = getMaxDistance(zone);
        double segments = getNumberOfSegments(zone);
        // compute hammer correction
        return 2.0 * Math.PI * gravity_constant * density / segments
                * (max - min
                + Math.sqrt(min * min + heightDifference * heightDifference)
                - Math.sqrt(max * max + heightDifference * heightDifference))
                * 1.e8;
    }

    /**
     * Return number of segments in TC zone
     * @param zone TC zone
     * @return number of TC segments
     */
    public int getNumberOfSegments(int zone) {
        // zone must be 0..12, or the array access throws.
        return numberOfSegments[zone];
    }

    /**
     * Return distance of zone internal border (in m)
     * @param zone TC segment
     * @return zone internal border distance in meters
     */
    public double getMinDistance(int zone) {
        if (zone == 0) {
            return 0;
        }
        // A zone's inner border is the outer border of the previous zone. Zone 0 starts at the
        // station.
        return maxDistance[zone - 1];
    }

    /**
     * Return distance of zone external border
     * @param zone TC segment
     * @return zone external border distance in meters
     */
    public double getMaxDistance(int zone) {
        return maxDistance[zone];
    }

    /**
     * Return number of zone for given computation point distance
     * @param distance distance from gravimeter
     * @return zone number
     */
    public int zone(double distance) {
        // Zones are half-open, [min, max). A distance of 100 m gives zone 3 (53.3 <= 100 < 170.1).
        // Negative distances or distances from 21943.3 m upward give -1.
        for (int i = 0; i < numberOfZones; i++) {
            if ((distance >= getMinDistance(i))
                    && (distance < getMaxDistance(i))) {
                return i;
            }
        }
        return -1;
    }
}
