package org.obvorio.surveyapi;

/**
 * Tile cache keyed by 1000*lon + lat, e.g. lon 14, lat 50 gives key 14050; latitudes span -90..90,
 * so no two tiles share a key.
 */
class SRTMS {
    /* keys are longitude*1000+latitude */
    static FSPMap<Integer, Srtm> SRTMS = new FSPMap<Integer, Srtm>();
}
