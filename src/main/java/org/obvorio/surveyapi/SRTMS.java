package org.obvorio.surveyapi;

/**
 * Tile cache keyed by 100*lon + lat, e.g. lon 14, lat 50 gives key 1450.
 */
class SRTMS {
    /* keys are longitude*100+latitude */
    static FSPMap<Integer, Srtm> SRTMS = new FSPMap<Integer, Srtm>();
}
