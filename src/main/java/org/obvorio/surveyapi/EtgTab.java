package org.obvorio.surveyapi;

import java.io.FileNotFoundException;

/**
 * Earth-tide correction of gravity.
 *
 * The model ids 0..3 name tide-potential catalogues (0 Doodson 1921, 1 Cartwright-Tayler-Edden
 * 1973, 2 Buellesfeld 1985, 3 Tamura 1987). Their data is not available here, so every model is
 * computed the same way: directly from the positions of the Moon and the Sun after Longman (1959),
 * "Formulas for computing the tidal accelerations due to the Moon and the Sun", J. Geophys. Res.
 * 64, 2351-2355, with the gravimetric factor 1.16.
 */
public class EtgTab {

    /** gravitational constant, cgs */
    private static final double MU = 6.670e-8;
    /** mass of the Moon and of the Sun, g */
    private static final double MASS_MOON = 7.3537e25;
    private static final double MASS_SUN = 1.993e33;
    /** mean distance of the Moon and of the Sun, cm */
    private static final double C_MOON = 3.84402e10;
    private static final double C_SUN = 1.495e13;
    /** eccentricity of the Moon's orbit, of the Earth's orbit */
    private static final double E_MOON = 0.054899720;
    private static final double E_SUN = 0.01675104;
    /** inclination of the Moon's orbit to the ecliptic, obliquity of the ecliptic, radians */
    private static final double INCL = 0.08979719;
    private static final double OMEGA = 0.4093146162;
    /** ratio of the mean motion of the Sun to that of the Moon */
    private static final double M = 0.074804;
    /** equatorial radius of the Earth, cm */
    private static final double A = 6.378270e8;
    /** amplification of the rigid-Earth tide by the elastic Earth */
    private static final double GRAVIMETRIC_FACTOR = 1.16;

    /**
     * @param model tide-potential catalogue id 0..3 (all computed alike, see above)
     * @param lat latitude in degrees
     * @param lon longitude in degrees, east positive
     * @param alt height in metres
     * @param gravity gravity at the place (not needed for component 0)
     * @param azimuth azimuth (not needed for component 0)
     * @param component 0 for the vertical component of gravity
     * @param hour UTC hour of the day, with fraction
     * @return correction to add to observed gravity, in mGal; positive with the Moon or Sun
     * overhead
     */
    public static double get_etc_component(int model, double lat, double lon, double alt,
            double gravity, double azimuth, int component,
            int year, int month, int day, double hour) throws FileNotFoundException {
        // Julian centuries from 1899 December 31, 12h UT
        double t = (julianDay(year, month, day) + hour / 24.0 - 2415020.0) / 36525.0;
        double t2 = t * t;
        double t3 = t2 * t;
        // mean longitude of the Moon, of lunar perigee, of the Sun, of the Moon's ascending node,
        // of solar perigee
        double s = 4.72000889397 + 8399.70927456 * t + 3.45575191895e-5 * t2 + 3.49065850398e-8 * t3;
        double p = 5.83515162814 + 71.0180412089 * t - 1.80108282532e-4 * t2 - 2.18166156499e-7 * t3;
        double h = 4.88162798259 + 628.331950894 * t + 5.23598775598e-6 * t2;
        double n = 4.52360161181 - 33.757146295 * t + 3.6264063347e-5 * t2 + 3.39369576777e-8 * t3;
        double p1 = 4.90822941839 + 3.0005380065e-2 * t + 7.90296134647e-6 * t2 + 5.8177641733e-8 * t3;

        // inclination of the Moon's orbit to the equator
        double cosI = Math.cos(OMEGA) * Math.cos(INCL) - Math.sin(OMEGA) * Math.sin(INCL) * Math.cos(n);
        double sinI = Math.sqrt(1.0 - cosI * cosI);
        double bigI = Math.acos(cosI);
        // right ascension of the intersection of the Moon's orbit with the equator
        double nu = Math.asin(Math.sin(INCL) * Math.sin(n) / sinI);
        // longitude in the Moon's orbit of that intersection
        double cosAlpha = Math.cos(n) * Math.cos(nu) + Math.sin(n) * Math.sin(nu) * Math.cos(OMEGA);
        double sinAlpha = Math.sin(OMEGA) * Math.sin(n) / sinI;
        double alpha = Math.atan2(sinAlpha, cosAlpha);
        double xi = n - alpha;
        double sigma = s - xi;
        // longitude of the Moon in its orbit, of the Sun in the ecliptic
        double l = sigma + 2.0 * E_MOON * Math.sin(s - p) + 1.25 * E_MOON * E_MOON * Math.sin(2.0 * (s - p))
                + 3.75 * M * E_MOON * Math.sin(s - 2.0 * h + p) + 11.0 / 8.0 * M * M * Math.sin(2.0 * (s - h));
        double l1 = h + 2.0 * E_SUN * Math.sin(h - p1);

        // hour angle of the mean Sun at the place, right ascension of the meridian
        double phi = Math.toRadians(lat);
        double hourAngle = Math.toRadians(15.0 * (hour - 12.0) + lon);
        double chi = hourAngle + h - nu;
        double chi1 = hourAngle + h;

        // zenith distances of the Moon and of the Sun
        double cosTheta = Math.sin(phi) * sinI * Math.sin(l) + Math.cos(phi)
                * (Math.pow(Math.cos(bigI / 2.0), 2) * Math.cos(l - chi) + Math.pow(Math.sin(bigI / 2.0), 2) * Math.cos(l + chi));
        double cosPhi = Math.sin(phi) * Math.sin(OMEGA) * Math.sin(l1) + Math.cos(phi)
                * (Math.pow(Math.cos(OMEGA / 2.0), 2) * Math.cos(l1 - chi1) + Math.pow(Math.sin(OMEGA / 2.0), 2) * Math.cos(l1 + chi1));

        // distances of the Moon and of the Sun
        double aMoon = 1.0 / (C_MOON * (1.0 - E_MOON * E_MOON));
        double invD = 1.0 / C_MOON + aMoon * E_MOON * Math.cos(s - p) + aMoon * E_MOON * E_MOON * Math.cos(2.0 * (s - p))
                + 15.0 / 8.0 * aMoon * M * E_MOON * Math.cos(s - 2.0 * h + p) + aMoon * M * M * Math.cos(2.0 * (s - h));
        double aSun = 1.0 / (C_SUN * (1.0 - E_SUN * E_SUN));
        double invDSun = 1.0 / C_SUN + aSun * E_SUN * Math.cos(h - p1);

        // distance of the place from the centre of the Earth
        double c = Math.sqrt(1.0 / (1.0 + 0.006738 * Math.sin(phi) * Math.sin(phi)));
        double r = c * A + alt * 100.0;

        // upward tidal accelerations, gal
        double gMoon = MU * MASS_MOON * r * Math.pow(invD, 3) * (3.0 * cosTheta * cosTheta - 1.0)
                + 1.5 * MU * MASS_MOON * r * r * Math.pow(invD, 4) * (5.0 * Math.pow(cosTheta, 3) - 3.0 * cosTheta);
        double gSun = MU * MASS_SUN * r * Math.pow(invDSun, 3) * (3.0 * cosPhi * cosPhi - 1.0);
        return (gMoon + gSun) * GRAVIMETRIC_FACTOR * 1000.0;
    }

    private static double julianDay(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        int a = year / 100;
        int b = 2 - a + a / 4;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }
}
