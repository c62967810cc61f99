/*
 * Stand-in for GeoTools' org.geotools.referencing.CRS, which is not served: the few members that
 * surveyapi calls, handed on to Apache SIS and its EPSG database.
 */
package org.geotools.referencing;

import java.util.Set;

import org.apache.sis.referencing.crs.AbstractCRS;
import org.apache.sis.referencing.cs.AxesConvention;
import org.opengis.metadata.extent.GeographicBoundingBox;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.util.FactoryException;

public final class CRS {

    private CRS() {
    }

    /**
     * The system of an authority code such as "EPSG:4326", in the authority's axis order
     * (latitude first for geographic systems).
     */
    public static CoordinateReferenceSystem decode(String code) throws FactoryException {
        return org.apache.sis.referencing.CRS.forCode(code);
    }

    /**
     * As decode(code), with longitude first when longitudeFirst is true.
     */
    public static CoordinateReferenceSystem decode(String code, boolean longitudeFirst) throws FactoryException {
        CoordinateReferenceSystem crs = decode(code);
        return longitudeFirst ? AbstractCRS.castOrCopy(crs).forConvention(AxesConvention.RIGHT_HANDED) : crs;
    }

    /**
     * The codes of the authority's coordinate reference systems, without the authority prefix.
     */
    public static Set<String> getSupportedCodes(String authority) {
        try {
            return org.apache.sis.referencing.CRS.getAuthorityFactory(authority)
                    .getAuthorityCodes(CoordinateReferenceSystem.class);
        } catch (FactoryException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static GeographicBoundingBox getGeographicBoundingBox(CoordinateReferenceSystem crs) {
        return org.apache.sis.referencing.CRS.getGeographicBoundingBox(crs);
    }

    public static MathTransform findMathTransform(CoordinateReferenceSystem from, CoordinateReferenceSystem to,
            boolean lenient) throws FactoryException {
        return org.apache.sis.referencing.CRS.findOperation(from, to, null).getMathTransform();
    }
}
