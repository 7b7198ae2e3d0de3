package cib.cad.lang;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Access to the localized texts of the bundle <code>cib.cad.lang.messages</code>.
 */
public class Messages {

	private static final String BUNDLE_NAME = "cib.cad.lang.messages";

	/**
	 * The bundle is loaded once, at class initialization. If it is missing, getBundle throws
	 * MissingResourceException and the class cannot be initialized.
	 */
	private static final ResourceBundle s_bundle = ResourceBundle.getBundle (BUNDLE_NAME);

	private Messages () {
	}

	/**
	 * Returns the text for <code>key</code>, or <code>'!' + key + '!'</code> if there is none.
	 */
	public static String getString (String key) {
		try {
			return s_bundle.getString (key);
		} catch (MissingResourceException e) {
			// A missing key yields a marked text instead of an exception, so the key shows up in
			// the user interface.
			return '!' + key + '!';
		}
	}

	/**
	 * Tells whether the bundle holds a text for <code>key</code>.
	 */
	public static boolean containsKey (String key) {
		return s_bundle.containsKey (key);
	}
}
