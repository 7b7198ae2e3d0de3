package cib.cad.db.feature;

import cib.cad.lang.Messages;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One value out of a fixed set of choices. Each choice has a text form (its
 * unlocalized name, e.g. "ARROW"); the localized text of a choice is the
 * bundle text <code>"FEATURE." + featureName + "." + choiceName</code>, or the
 * choice name itself if the bundle has none.
 *
 * @param <T> the type of the values
 */
public class ChoiceFeature<T> extends Feature {

    private static final long serialVersionUID = 0L;

    /** The values by choice name, in the order given. */
    private final LinkedHashMap<String, T> m_choices;

    /** The name of the current choice. */
    private String m_choice;

    /**
     * @param value the current value, one of the choices
     * @param choices the values by choice name (the map is copied)
     * @throws IllegalArgumentException if value is not one of the choices
     */
    public ChoiceFeature(String name, T value, Map<String, ? extends T> choices) {
        super(name);
        // Copied into a LinkedHashMap so that later changes to the caller's map have no effect and
        // the choices keep their given order.
        m_choices = new LinkedHashMap<String, T>(choices);
        for (Map.Entry<String, T> e : m_choices.entrySet()) {
            // A null-safe equality test. If several names map to equal values, the first one in
            // order becomes the choice.
            if (e.getValue() == null ? value == null : e.getValue().equals(value)) {
                m_choice = e.getKey();
                return;
            }
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    /** Returns the value of the current choice. */
    @Override
    public T getValue() {
        return m_choices.get(m_choice);
    }

    /** Returns the name of the current choice. */
    public String getChoice() {
        return m_choice;
    }

    /**
     * Selects the choice of the given name, or of the given localized text.
     */
    @Override
    public void valueFromString(String text) {
        // An exact choice name is matched before localized texts. If one choice's localized text
        // equals another choice's name, the name wins.
        if (m_choices.containsKey(text)) {
            m_choice = text;
            return;
        }
        for (String choice : m_choices.keySet()) {
            // The first choice in order whose localized text matches is taken.
            if (_localize(choice).equals(text)) {
                m_choice = choice;
                return;
            }
        }
        throw new IllegalArgumentException(Messages.getString("db.feature.ChoiceFeature.0") + text); //$NON-NLS-1$
    }

    @Override
    public String localizedValueToString() {
        return _localize(m_choice);
    }

    /**
     * Puts every choice into a map from its localized text to its name.
     * @param map the map to fill, or null for a new one
     * @return the filled map
     */
    public Map<String, String> localizedChoiceMap(Map<String, String> map) {
        // If two choices have the same localized text, the later one overwrites the earlier in the
        // map.
        Map<String, String> result = (map != null ? map : new HashMap<String, String>());
        for (String choice : m_choices.keySet()) {
            result.put(_localize(choice), choice);
        }
        return result;
    }

    private String _localize(String choice) {
        // For feature "LINE.END" and choice "ARROW", the key is "FEATURE.LINE.END.ARROW".
        String key = "FEATURE." + getName() + '.' + choice; //$NON-NLS-1$
        return Messages.containsKey(key) ? Messages.getString(key) : choice;
    }
}
