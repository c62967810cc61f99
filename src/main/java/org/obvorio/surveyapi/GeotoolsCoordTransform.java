/*
 * Converts survey points between EPSG coordinate systems with GeoTools, and can convert heights
 * between the ellipsoid and the EGM84 or EGM96 geoid. Static helpers list the EPSG systems whose
 * area of use contains a given longitude and latitude. They cache that scan in static state shared
 * by every caller and keyed by the point. PrepareTransform configures an instance by decoding both
 * systems and building the horizontal transform. transform then raises the height to the ellipsoid
 * in the source system, moves the point horizontally, and lowers the height to the target geoid.
 */
package org.obvorio.surveyapi;

import java.util.Iterator;
import java.util.Set;

import org.geotools.referencing.CRS;
import org.geotools.referencing.ReferencingFactoryFinder;
import org.geotools.referencing.operation.transform.EarthGravitationalModel;
import org.opengis.metadata.extent.GeographicBoundingBox;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.util.NoSuchIdentifierException;
import org.opengis.referencing.crs.CRSFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.MathTransformFactory;
import org.opengis.referencing.operation.TransformException;

public class GeotoolsCoordTransform {

    /**
     * Decoded by PrepareTransform; transform also uses it to find the latitude and longitude for
     * the source geoid lookup.
     */
    CoordinateReferenceSystem fromCRS;
    CoordinateReferenceSystem toCRS;

    /**
     * Vertical reference names: "ELLIPS" means ellipsoidal heights with no geoid offset, "EGM84"
     * and "EGM96" select a geoid model, and any other value gives an offset of zero.
     */
    String fromVertical;
    String toVertical;
    /**
     * Set when the source and target strings are equal, so that step is skipped; the test compares
     * the text, not the decoded systems.
     */
    boolean doNotTransform;
    boolean doNotTransformVertical;

    /**
     * Built only when the horizontal codes differ; transform checks doNotTransform before using
     * it.
     */
    MathTransform transform;
    static CRSFactory crsFactory = ReferencingFactoryFinder.getCRSFactory(null);
    static MathTransformFactory mtFactory = ReferencingFactoryFinder.getMathTransformFactory(null);
    /**
     * Built by the constructor and used for EGM84 offsets.
     */
    EarthGravitationalModel ellips2geoid = null;
    Egm96 egm96 = new Egm96();

    /**
     * EPSG codes whose area of use contains the point (lastlon, lastlat), shared by all callers
     * and refilled only for a different point or when empty.
     */
    private static FSPList<String> allDatums = new FSPList<String>();
    private static double lastlon = 0.0;
    private static double lastlat = 0.0;

    /**
     * Get list of all coordinate systems that can be used with the point with
     * the given lon, lat. Projected coordinate systems have an Easting axis,
     * geographic ones a latitude axis.
     */
    public static FSPList<String> getAvailableSystems(double lon, double lat, boolean projected) {
        FSPList<String> result = new FSPList<String>();
        // Fills or reuses the cached code list; each code is decoded again below because the cache
        // holds only codes.
        createSystemsList(lon, lat);
        Iterator<String> it = allDatums.iterator();
        while (it.hasNext()) {
            String code = it.next();
            CoordinateReferenceSystem crs = null;
            try {
                // Decoded here with default axis order, so geographic systems have latitude as
                // axis 0; that is why the test below looks for "latitude" rather than longitude.
                crs = CRS.decode("EPSG:" + code);
            } catch (NoSuchAuthorityCodeException ex) {
                continue;
            } catch (FactoryException ex) {
                continue;
            }
            boolean isProjected = false;
            // The name of axis 0 decides the kind: "Easting" means projected, a latitude axis
            // means geographic, and anything else is dropped.
            String xaxis = crs.getCoordinateSystem().getAxis(0).getName().toString();
            if (xaxis.contains("Easting")) {
                isProjected = true;
            } else {
                if (!xaxis.contains("latitude")) {
                    // missing both latitude and easting axis
                    continue;
                }
            }

            // With projected set, each projected candidate costs a findDatumEPSG call, which
            // decodes every cached geographic code again; the cached list is not rebuilt because
            // lon and lat are unchanged.
            if (projected) {
                if (isProjected) {
                    // Desired system is projected system
                    // Keep only systems whose geographic datum is in the list of geographic systems
                    if (findDatumEPSG(lon, lat, "EPSG:" + code) != null) {
                        result.add("EPSG:" + code);
                    }
                }
            } else {
                if (!isProjected) {
                    // Desired system is geographic system
                    result.add("EPSG:" + code);
                }
            }
        }
        return result;
    }

    /**
     * Finds a geographic system in the area of lon, lat whose name equals the part of epsg's name
     * before " / ". For a name like "Datum A / Zone 5", it returns the first geographic code named
     * exactly "Datum A". It returns null when nothing matches or a code cannot be decoded.
     */
    public static String findDatumEPSG(double lon, double lat, String epsg) {
        // Called with false, getAvailableSystems never calls back into this method, so the two do
        // not recurse endlessly.
        FSPList<String> datums = getAvailableSystems(lon, lat, false);
        String code = null;
        try {
            CoordinateReferenceSystem crs = CRS.decode(epsg);
            String datumname = crs.getName().toString().replace("EPSG:", "").split(" / ")[0];
            for (String cc : datums) {
                crs = CRS.decode(cc);
                if (datumname.equals(crs.getName().toString().replace("EPSG:", ""))) {
                    code = cc;
                    break;
                }
            }
        } catch (NoSuchAuthorityCodeException ex) {
            return code;
        } catch (FactoryException ex) {
            return code;
        }
        return code;
    }

    /**
     * Keeps numeric codes from 1 to 10,000,000 for two-dimensional systems not named "Unknown" or
     * "Unspecified" whose bounding box contains the point. Example: for lon 15, lat 50, a box
     * spanning 12 to 19 east and 48 to 51 north is kept; one spanning 20 to 25 east is not.
     */
    private static void createSystemsList(double lon, double lat) {
        // Doubles are compared exactly, so only the identical point reuses the list, and an empty
        // list is always rebuilt.
        if ((lastlon == lon) && (lastlat == lat) && !allDatums.isEmpty()) {
            // Do not redo expensive compute if already computed
            return;
        }
        allDatums.clear();
        lastlon = lon;
        lastlat = lat;
        Set<String> codes = CRS.getSupportedCodes("EPSG");
        Iterator<String> it = codes.iterator();
        while (it.hasNext()) {
            String code = it.next();
            CoordinateReferenceSystem crs = null;
            long lcode;
            try {
                lcode = Long.parseLong(code);
            } catch (NumberFormatException ex) {
                // Erroneous coordinate system code
                continue;
            }
            if ((lcode < 1) || (lcode > 10000000)) {
                continue;
            }
            try {
                // true forces longitude-first axis order, so axis 0 is tested below for "Geodetic
                // longitude" or "Easting".
                crs = CRS.decode("EPSG:" + code, true);
            } catch (Exception ex) {
                continue;
            }
            if ((crs.getCoordinateSystem().getDimension() == 2)
                && !crs.getName().toString().contains("Unknown")
                && !crs.getName().toString().contains("Unspecified")) {
                // A system with no declared geographic bounding box is skipped.
                GeographicBoundingBox boundary = CRS.getGeographicBoundingBox(crs);
                if ((boundary != null)
                    && (lon >= boundary.getWestBoundLongitude())
                    && (lon <= boundary.getEastBoundLongitude())
                    && (lat >= boundary.getSouthBoundLatitude())
                    && (lat <= boundary.getNorthBoundLatitude())) {
                    if (crs.getCoordinateSystem().getAxis(0).getName().toString().contains("Geodetic longitude")
                        || crs.getCoordinateSystem().getAxis(0).getName().toString().contains("Easting")) {
                        allDatums.add(code);
                    }
                }
            }
        }
    }

    /**
     * Builds the gravitational-model transform from its default parameters; the cast relies on the
     * factory returning an EarthGravitationalModel for that name.
     */
    public GeotoolsCoordTransform() throws NoSuchIdentifierException, FactoryException {
        ParameterValueGroup p = mtFactory.getDefaultParameters("Earth gravitational model");
        ellips2geoid = (EarthGravitationalModel) mtFactory.createParameterizedTransform(p);
    }

    /**
     * Must run before transform, which reads every field set here; from and fromVert must be
     * non-null because equals is called on them.
     */
    public void PrepareTransform(String from, String fromVert, String to, String toVert) throws Exception {
        doNotTransform = from.equals(to);
        fromCRS = createCRS(from);
        toCRS = createCRS(to);

        doNotTransformVertical = fromVert.equals(toVert);
        fromVertical = fromVert;
        toVertical = toVert;

        if (!doNotTransform) {
            //lenient - try transform also if crs defs don't match exactly
            transform = CRS.findMathTransform(fromCRS, toCRS, true);
        }
    }

    private CoordinateReferenceSystem createCRS(String code) throws Exception {
        return CRS.decode(code);
    }

    /**
     * pt must have at least three elements, because pt[2] is always read. The result is a new
     * array; pt is not modified. The geoid offset is looked up at the point's latitude and
     * longitude, of the source point before the horizontal step and of the target point after it.
     */
    public double[] transform(double[] pt) throws Exception {
        double[] retpt = new double[]{pt[0], pt[1], pt[2]};
        if (!doNotTransformVertical
            && !fromVertical.equals("ELLIPS")
            && (pt.length > 2)) {
            // The source geoid offset is looked up in source coordinates before they change.
            // Example: from EGM96 with an offset of 45, a height of 100 becomes 145 on the
            // ellipsoid.
            retpt = geoid2ellipse(retpt, latLon(fromCRS, retpt));
        }
        if (!doNotTransform) {
            // Transforms one point in place, with retpt as both source and destination.
            transform.transform(retpt, 0, retpt, 0, 1);
        }
        if (!doNotTransformVertical
            && !toVertical.equals("ELLIPS")
            && (pt.length > 2)) {
            // The target offset uses the position after the horizontal step.
            retpt = ellipse2geoid(retpt, latLon(toCRS, retpt));
        }
        return retpt;
    }

    /**
     * Latitude and longitude of pt, which is in crs: pt itself for a geographic system.
     */
    private static double[] latLon(CoordinateReferenceSystem crs, double[] pt) throws TransformException {
        // Any system that is not projected returns pt as is, so its first two values are taken in
        // that system's own axis order.
        if (!(crs instanceof ProjectedCRS)) {
            return pt;
        }
        double[] ll = new double[2];
        ((ProjectedCRS) crs).getConversionFromBase().getMathTransform().inverse().transform(pt, 0, ll, 0, 1);
        return ll;
    }

    private double[] ellipse2geoid(double[] pt, double[] ll) throws TransformException {
        double dh = 0.0;
        if (toVertical.equals("EGM84")) {
            dh = ellips2geoid.heightOffset(ll[1], ll[0], pt[2]);
        } else if (toVertical.equals("EGM96")) {
            dh = egm96.computeDifference(ll[0], ll[1]);
        }
        // Subtracting the offset turns ellipsoidal height into geoid height: 145 with an offset of
        // 45 gives 100.
        pt[2] -= dh;
        return pt;
    }

    private double[] geoid2ellipse(double[] pt, double[] ll) throws TransformException {
        double dh = 0.0;
        if (fromVertical.equals("EGM84")) {
            dh = ellips2geoid.heightOffset(ll[1], ll[0], pt[2]);
        } else if (fromVertical.equals("EGM96")) {
            dh = egm96.computeDifference(ll[0], ll[1]);
        }
        // Adding the offset turns geoid height into ellipsoidal height, the reverse of
        // ellipse2geoid.
        pt[2] += dh;
        return pt;
    }

    /**
     * True only when GeoTools decodes the code; exceptions other than the two caught pass to the
     * caller.
     */
    public boolean AcceptEPSGcode(String EPSGcode) {
        try {
            CRS.decode(EPSGcode);
        } catch (NoSuchAuthorityCodeException ex) {
            return false;
        } catch (FactoryException ex) {
            return false;
        }
        return true;
    }
}
