/*
 * Stand-in for GeoTools' org.geotools.referencing.ReferencingFactoryFinder, which is not served:
 * Apache SIS factories, and a math transform factory that also knows the "Earth gravitational
 * model" of this stand-in's EarthGravitationalModel.
 */
package org.geotools.referencing;

import org.apache.sis.referencing.factory.GeodeticObjectFactory;
import org.apache.sis.referencing.operation.transform.DefaultMathTransformFactory;
import org.geotools.referencing.operation.transform.EarthGravitationalModel;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.crs.CRSFactory;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.MathTransformFactory;
import org.opengis.util.FactoryException;
import org.opengis.util.NoSuchIdentifierException;

public final class ReferencingFactoryFinder {

    private ReferencingFactoryFinder() {
    }

    /**
     * Hints are ignored, and each call builds a fresh SIS factory; GeoTools instead uses hints to
     * choose among its registered factories.
     */
    public static CRSFactory getCRSFactory(Object hints) {
        return new GeodeticObjectFactory();
    }

    public static MathTransformFactory getMathTransformFactory(Object hints) {
        return new DefaultMathTransformFactory() {
            @Override
            public ParameterValueGroup getDefaultParameters(String method) throws NoSuchIdentifierException {
                if (EarthGravitationalModel.PARAMETERS.getName().getCode().equals(method)) {
                    return EarthGravitationalModel.PARAMETERS.createValue();
                }
                return super.getDefaultParameters(method);
            }

            @Override
            public MathTransform createParameterizedTransform(ParameterValueGroup parameters) throws FactoryException {
                if (parameters.getDescriptor() == EarthGravitationalModel.PARAMETERS) {
                    return new EarthGravitationalModel();
                }
                return super.createParameterizedTransform(parameters);
            }
        };
    }
}
