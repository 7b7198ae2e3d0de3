package cib.cad.db.feature;

import cib.util.geo.Geo2D;

/**
 * An angle: the value is in radians (counter-clockwise), the text form in
 * degrees.
 */
public class AngleFeature extends DoubleFeature {

    private static final long serialVersionUID = 0L;

    /**
     * @param angle the angle in radians
     */
    public AngleFeature(String name, double angle) {
        super(name, angle);
    }

    /** Returns the angle in radians. */
    public double getAngle() {
        return getDouble();
    }

    @Override
    protected double _valueFromText(String text) {
        // The text is in degrees: "90" gives π/2 ≈ 1.5708.
        return Math.toRadians(_parseDouble(text));
    }

    @Override
    protected String _valueToText(double value) {
        // Shown in degrees, the same unit _valueFromText expects back.
        return Geo2D.formatDegrees(Math.toDegrees(value));
    }
}
