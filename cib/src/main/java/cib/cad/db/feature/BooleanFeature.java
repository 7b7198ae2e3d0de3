package cib.cad.db.feature;

import cib.cad.lang.Messages;

/**
 * A truth value. Text form "true"/"false"; the localized words of the feature
 * dialog's menu are accepted too.
 */
public class BooleanFeature extends Feature {

    private static final long serialVersionUID = 0L;

    private boolean m_value;

    public BooleanFeature(String name, boolean value) {
        super(name);
        m_value = value;
    }

    public boolean getBoolean() {
        return m_value;
    }

    /** Returns the value as <code>Boolean</code>. */
    @Override
    public Object getValue() {
        return Boolean.valueOf(m_value);
    }

    @Override
    public void valueFromString(String text) {
        // Blanks around the word and case are ignored. Both the English words and the dialog's
        // localized words are accepted.
        String t = text.trim();
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase(Messages.getString("view.FeatureDialog.89"))) { //$NON-NLS-1$ //$NON-NLS-2$
            m_value = true;
        } else if (t.equalsIgnoreCase("false") || t.equalsIgnoreCase(Messages.getString("view.FeatureDialog.90"))) { //$NON-NLS-1$ //$NON-NLS-2$
            m_value = false;
        } else {
            // Thrown before any assignment, so the value stays unchanged on bad input.
            throw new IllegalArgumentException(Messages.getString("db.feature.BooleanFeature.0") + text); //$NON-NLS-1$
        }
    }

    /** Returns "true" or "false" (the feature dialog's check box reads it). */
    @Override
    public String localizedValueToString() {
        // Always the English word, which valueFromString accepts back whatever the locale.
        return Boolean.toString(m_value);
    }
}
