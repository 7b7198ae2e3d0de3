package cib.cad.db.feature;

import cib.util.geo.Geo2D;

/**
 * A decimal number. Text form: the number with '.' as decimal separator.
 */
public class DoubleFeature extends Feature {

    private static final long serialVersionUID = 0L;

    private double m_value;

    public DoubleFeature(String name, double value) {
        super(name);
        m_value = value;
    }

    public double getDouble() {
        return m_value;
    }

    /** Returns the value as <code>Double</code>. */
    @Override
    public Object getValue() {
        return Double.valueOf(m_value);
    }

    @Override
    public void valueFromString(String text) {
        // Assigned only after _valueFromText returns, so a rejected text leaves the value
        // unchanged as Feature requires.
        m_value = _valueFromText(text);
    }

    @Override
    public String localizedValueToString() {
        return _valueToText(m_value);
    }

    /**
     * Converts the text form into the value.
     * @throws IllegalArgumentException if the text is no valid value
     */
    protected double _valueFromText(String text) {
        // Subclasses override this to convert units or check ranges. The default accepts any
        // finite number.
        return _parseDouble(text);
    }

    /** Converts the value into its text form. */
    protected String _valueToText(double value) {
        return Geo2D.formatDouble(value);
    }
}
