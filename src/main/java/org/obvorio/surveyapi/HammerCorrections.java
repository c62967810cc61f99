/*
 * Computes a terrain correction for one station by sorting surrounding terrain heights into the
 * zones and angular segments of a HammerCorr and summing a correction per segment. Positions are
 * projected into the project's projected EPSG system by two static CrsTransformation objects,
 * which are rebuilt when a project with a different EPSG code arrives. SRTM tiles around the
 * station and the project's extra terrain points both add height differences relative to the
 * station, which are averaged per segment before ComputeHammerCorr is applied. All static fields
 * are shared by every instance and call.
 */
package org.obvorio.surveyapi;

import org.openide.util.Exceptions;

/**
 * The class computes a Hammer's terrain correction for a selected station
 *
 */
class HammerCorrections {

	/**
	 * Both transformations are static, so they are prepared with the EPSG code of the project
	 * passed in, and reused until a project in another projected system (projectedEPSG) comes.
	 */
	static CrsTransformation station2projected=null;
	static CrsTransformation srtm2projected=null;
	static String projectedEPSG=null;

	static HammerCorr hammer=null;

	double compute(Project project, Station station) {
		double stlat=station.getLat();
		double stlon=station.getLon();

		double[] from = new double[3];
		double[] to = new double[3];
		// On the first call projectedEPSG is null, so equals returns false and both transforms are
		// prepared.
		boolean otherSystem = !project.getProjectedEPSG().equals(projectedEPSG);
		projectedEPSG = project.getProjectedEPSG();
		if (station2projected==null || otherSystem) {
			try {
				station2projected=new CrsTransformation();
			} catch (Exception ex) {
				Exceptions.printStackTrace(ex);
				return 0;
			}
			// Station input has ellipsoidal heights, so this transform also converts them to
			// EGM96, which makes them comparable with SRTM heights.
			station2projected.PrepareTransform("EPSG:4979", "ELLIPS", project.getProjectedEPSG(), "EGM96");
		}
		if (srtm2projected==null || otherSystem) {
			try {
				srtm2projected=new CrsTransformation();
			} catch (Exception ex) {
				Exceptions.printStackTrace(ex);
				return 0;
			}
			// SRTM heights are already EGM96, so only the horizontal position changes here.
			srtm2projected.PrepareTransform("EPSG:4979", "EGM96", project.getProjectedEPSG(), "EGM96");
		}

		if (hammer == null) {
			hammer = new HammerCorr();
		}

		// The tile's floor gives its lower-left degree: lon 14.3, lat 46.7 gives tile (14, 46). If
		// this tile is null, the neighbouring tiles are skipped too.
		Srtm srtm = Srtm.get((int) Math.floor(stlon), (int) Math.floor(stlat), project);

		// The width of 16 requires that no zone has more than 16 segments.
		int[][] hits = new int[hammer.numberOfZones][16];
		double[][] sumdh = new double[hammer.numberOfZones][16];
		double e, n, h, r;
		double corr1, corr2;
		long voids = 0, mis = 0, hit = 0;
		int zone, segment;
		double ste, stn, sthSrtm;
		double angle;
		sthSrtm = station.getAlt() + project.getSrtmDifference();
		from[0]=stlat; from[1]=stlon; from[2]=sthSrtm;
		try {
			to=station2projected.transform(from);
		} catch (Exception ex) {
			// without the station's position no correction is computed
			Exceptions.printStackTrace(ex);
			return 0;
		}
		ste = to[0];
		stn = to[1];
		sthSrtm = to[2]; // EGM96 height, compared with SRTM and terrain heights

		n = stn;

		int lat, lon;
		if (srtm != null) {
			// Walks a 3 by 3 block of one-degree tiles centred on the station's tile.
			for (int dlon = -1; dlon <= 1; dlon++) {
				for (int dlat = -1; dlat <= 1; dlat++) {
					srtm = Srtm.get((int) Math.floor(stlon + dlon), (int) Math.floor(stlat + dlat), project);
					if (srtm==null) {
						continue;
					}
					for (lat = 0; lat <= 1200; lat++) {
						for (lon = 0; lon <= 1200; lon++) {
							if (lat > 1200) {
								lat = 1200;
							}
							to = srtm.getCoords(lat, lon, srtm2projected);
							e = to[0]; n = to[1]; h = to[2];

							r = Math.sqrt((e - ste) * (e - ste) + (n - stn) * (n - stn));
							// The break relies on easting growing with the lon index; beyond zone
							// 12's outer radius plus 50 m, the rest of the row is farther still.
							if (e - ste > hammer.getMaxDistance(12) + 50.0) {
								break;
							} else if (ste - e > hammer.getMaxDistance(12) + 50.0) {
								// skip grid points that are too far away
								lon += (int) ((ste - e - hammer.getMaxDistance(12) - 50.0) / 120.0);
								// The jump divides the excess by 120: an excess of 1200 m skips 10
								// indices, plus the loop's own step.
								continue;
							} else if (Math.abs(h - sthSrtm) > 10000.0) { //value is off-range
								voids++;
							} else if (r >= hammer.getMaxDistance(12) || r < hammer.getMinDistance(3)) {
								// SRTM points only feed the ring from zone 3's inner radius to
								// zone 12's outer radius; points closer or farther are only
								// counted.
								mis++;
							} else {
								zone = hammer.zone(r);
								angle = Math.atan2(n - stn, e - ste);
								// (angle + pi) / (2 pi) maps atan2's range onto the interval from
								// 0 to 1; with 4 segments, angle 0 gives 0.5 * 4 = 2, so segment
								// 2. Angle pi gives 4, which the clamp below turns into 3.
								segment = (int) Math.floor((hammer.getNumberOfSegments(zone)) * (((angle + Math.PI) / Math.PI) / 2.0));

								if (segment < 0) {
									segment = 0;
								}
								if (segment > hammer.getNumberOfSegments(zone) - 1) {
									segment = hammer.getNumberOfSegments(zone) - 1;
								}
								hit++;
								if (hits[zone][segment] == 0) {
									hits[zone][segment] = 1;
									sumdh[zone][segment] = h - sthSrtm;
								} else {
									hits[zone][segment]++;
									sumdh[zone][segment] += h - sthSrtm;
								}
							}
						}
						// Uses n from the row's last sample: north of the range stops the tile,
						// and south of it skips lat rows in the same way as the lon jump.
						if (n - stn > hammer.getMaxDistance(12) + 50.0) {
							break;
						} else if (stn - n > hammer.getMaxDistance(12) + 50.0) {
							lat += (int) ((stn - n - hammer.getMaxDistance(12) - 50.0) / 120.0);
							continue;
						}
					}
				}
			}
		}
		// Terrain points pass through station2projected, so each must be lat, lon, ellipsoidal
		// height, like from above.
		if (project.getTerrainData().size() > 0) {
			for (double[] point : project.getTerrainData()) {
				from=point;
				try {
					to=station2projected.transform(from);
				} catch (Exception ex) {
					Exceptions.printStackTrace(ex);
					continue;
				}
				e=to[0];
				n=to[1];
				h=to[2];

				r = Math.sqrt((e - ste) * (e - ste) + (n - stn) * (n - stn));
				// Terrain points may reach down to zone 1's inner radius, so the inner zones can
				// only come from them.
				if (!(r < hammer.getMaxDistance(12) && r >= hammer.getMinDistance(1))) {
					continue;
				} else {
					zone = hammer.zone(r);
					angle = Math.atan2(n - stn, e - ste);
					segment = (int) Math.floor((hammer.getNumberOfSegments(zone)) * (((angle + Math.PI) / Math.PI) / 2.0));

					if (segment < 0) {
						segment = 0;
					}
					if (segment > hammer.getNumberOfSegments(zone) - 1) {
						segment = hammer.getNumberOfSegments(zone) - 1;
					}
					hit++;
					if (hits[zone][segment] == 0) {
						hits[zone][segment] = 1;
						// Terrain heights are measured from sthSrtm, the station altitude shifted
						// by the project's SRTM difference, as an EGM96 height.
						sumdh[zone][segment] = h - sthSrtm;
					} else {
						hits[zone][segment]++;
						sumdh[zone][segment] += h - sthSrtm;
					}
				}
			}
		}

		corr2 = 0;
		// Zone 0 never enters the sum.
		for (zone = 1; zone < hammer.numberOfZones; zone++) {
			corr1 = 0.0;
			for (segment = 0; segment < hammer.getNumberOfSegments(zone); segment++) {
				if (hits[zone][segment] > 0) {
					// Mean height difference of the segment; segments without hits add nothing.
					h = sumdh[zone][segment] / hits[zone][segment];
					corr1 += hammer.ComputeHammerCorr(zone, h, project.getBouguerDensity());
				}
			}
			corr2 += corr1;
			
		}
		return corr2;
	}
}
