/*
 * Holds one line of text: the constructor and valueFromString both pass through _check, so the
 * stored value never contains a line feed or carriage return.
 */
package cib.cad.db.feature;

import cib.cad.lang.Messages;

/**
 * A single line of text.
 */
public class StringFeature extends Feature {

    private static final long serialVersionUID = 0L;

    private String m_value;

    public StringFeature(String name, String value) {
        super(name);
        m_value = _check(value);
    }

    public String getString() {
        return m_value;
    }

    @Override
    public Object getValue() {
        return m_value;
    }

    /** Takes the text as it is; a line break is rejected. */
    @Override
    public void valueFromString(String text) {
        m_value = _check(text);
    }

    @Override
    public String localizedValueToString() {
        return m_value;
    }

    /**
     * Throws before any assignment, so a rejected text leaves the previous value in place;
     * accepted text is returned unchanged, blanks included.
     */
    private static String _check(String text) {
        if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
            throw new IllegalArgumentException(Messages.getString("db.feature.StringFeature.0")); //$NON-NLS-1$
        }
        return text;
    }
}
