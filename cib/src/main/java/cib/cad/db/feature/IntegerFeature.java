/*
 * Stores a whole-number feature as a primitive int, boxes it for getValue, and reads and prints it
 * in plain decimal form.
 */
package cib.cad.db.feature;

import cib.cad.lang.Messages;

/**
 * A whole number.
 */
public class IntegerFeature extends Feature {

    private static final long serialVersionUID = 0L;

    private int m_value;

    public IntegerFeature(String name, int value) {
        super(name);
        m_value = value;
    }

    public int getInteger() {
        return m_value;
    }

    /** Returns the value as <code>Integer</code>. */
    @Override
    public Object getValue() {
        return Integer.valueOf(m_value);
    }

    @Override
    public void valueFromString(String text) {
        try {
            // Surrounding blanks are trimmed, so " 42 " reads as 42.
            m_value = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            // A failed parse leaves m_value unchanged and reports the offending text.
            throw new IllegalArgumentException(Messages.getString("db.feature.IntegerFeature.0") + text); //$NON-NLS-1$
        }
    }

    @Override
    public String localizedValueToString() {
        return Integer.toString(m_value);
    }
}
