package cib.cad.db.feature;

import cib.cad.lang.Messages;

import java.io.Serializable;

/**
 * A named property of a component that the user can see and change (see
 * <code>cib.cad.view.FeatureDialog</code>). The name has the form
 * <code>GROUP.NAME</code> (e.g. <code>GEOMETRY.LENGTH</code>): the group is the
 * tab of the feature dialog, and the bundle key <code>"FEATURE." + name</code>
 * holds the localized name. Lengths, points and vectors are in user
 * coordinates (natural units), angles in radians; the text forms show
 * angles in degrees. A feature is a value object: a component hands out
 * copies (<code>getFeature</code>) and takes them back (<code>setFeature</code>).
 */
public abstract class Feature implements Serializable, Cloneable {

    private static final long serialVersionUID = 0L;

    private final String m_name;

    private boolean m_changeable = true;

    /**
     * @param name the name of the feature, e.g. "GEOMETRY.LENGTH"
     */
    protected Feature(String name) {
        // A null name fails here rather than later, where names are compared with equals.
        if (name == null) {
            throw new NullPointerException();
        }
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    /** Returns whether the user may change the value (default true). */
    public boolean isChangeable() {
        return m_changeable;
    }

    public void setChangeable(boolean changeable) {
        m_changeable = changeable;
    }

    /** Returns the value (a copy for mutable values). */
    public abstract Object getValue();

    /**
     * Sets the value from its text form, as the feature dialog and the
     * default feature values (kernel properties) give it.
     * @throws IllegalArgumentException if the text is no valid value; the
     *         value stays unchanged then
     */
    public abstract void valueFromString(String text) throws IllegalArgumentException;

    /** Returns the value as text for the user. */
    public abstract String localizedValueToString();

    @Override
    public Object clone() {
        try {
            // Feature is Cloneable, so the exception cannot occur. The copy is shallow: subclasses
            // with mutable fields must copy them, as ComponentText2DFeature does.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /**
     * Parses a decimal number written with '.' (optionally with an exponent).
     * @throws IllegalArgumentException if the text is no finite number
     */
    protected static double _parseDouble(String text) {
        String t = text.trim();
        // Optional sign, digits with an optional point, or a point followed by digits, then an
        // optional exponent. This rejects "NaN", "Infinity", hex and suffixes like "1d" that
        // Double.parseDouble would take; "-.5" passes.
        if (!t.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
            throw new IllegalArgumentException(Messages.getString("db.feature.Feature.0") + text); //$NON-NLS-1$
        }
        double d = Double.parseDouble(t);
        // Text such as "1e400" matches the pattern but parses to infinity.
        if (Double.isInfinite(d)) {
            throw new IllegalArgumentException(Messages.getString("db.feature.Feature.0") + text); //$NON-NLS-1$
        }
        return d;
    }

    /**
     * Parses two numbers separated by blanks or a comma ("x y").
     * @throws IllegalArgumentException if the text is no such pair
     */
    protected static double[] _parsePair(String text) {
        // Blanks, a comma, or a comma with blanks around it separate the numbers. "3, 4" gives two
        // parts; "3,,4" gives three and is rejected.
        String[] parts = text.trim().split("\\s*[\\s,]\\s*"); //$NON-NLS-1$
        if (parts.length != 2) {
            throw new IllegalArgumentException(Messages.getString("db.feature.Feature.1") + text); //$NON-NLS-1$
        }
        return new double[] {_parseDouble(parts[0]), _parseDouble(parts[1])};
    }
}
