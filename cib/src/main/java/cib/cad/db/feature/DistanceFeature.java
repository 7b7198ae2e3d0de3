package cib.cad.db.feature;

import cib.util.geo.Geo2D;

/**
 * A length in natural units (user coordinates), e.g. "GEOMETRY.LENGTH".
 * Text form: the number as coordinates are shown.
 */
public class DistanceFeature extends DoubleFeature {

    private static final long serialVersionUID = 0L;

    public DistanceFeature(String name, double distance) {
        super(name, distance);
    }

    public double getDistance() {
        return getDouble();
    }

    @Override
    protected String _valueToText(double value) {
        // Only the display uses the coordinate format; parsing is inherited and accepts plain
        // decimal numbers.
        return Geo2D.formatCoordinate(value);
    }
}
