package cib.cad.db.feature;

import cib.cad.lang.Messages;

/**
 * Base of the features whose value is the name of a defined attribute (line
 * width, draw paint ...): valueFromString takes a defined name, the localized
 * text is the attribute's localized name.
 */
abstract class _AttributeFeature extends Feature {

    private static final long serialVersionUID = 0L;

    private String m_value;

    protected _AttributeFeature(String name, String value) {
        super(name);
        // The constructor does not call _isDefined, so an undefined name is only rejected when set
        // through valueFromString.
        m_value = value;
    }

    /** Returns the attribute name. */
    @Override
    public Object getValue() {
        return m_value;
    }

    @Override
    public void valueFromString(String text) {
        // The check comes before the assignment, so a rejected name leaves the old value in place.
        if (!_isDefined(text)) {
            throw new IllegalArgumentException(Messages.getString("db.feature._AttributeFeature.0") + text); //$NON-NLS-1$
        }
        m_value = text;
    }

    @Override
    public String localizedValueToString() {
        return _localize(m_value);
    }

    /** Tells whether an attribute of this kind is defined under the name. */
    protected abstract boolean _isDefined(String name);

    /** Returns the localized name of an attribute of this kind. */
    protected abstract String _localize(String name);
}
