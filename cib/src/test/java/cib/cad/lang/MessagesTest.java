/*
 * Walks the main Java sources of five modules and finds each Messages.getString or
 * Messages.containsKey call whose argument is a string literal or a String constant of the same
 * file. It fails with a sorted list of every key that the bundle lacks or maps to itself. A second
 * test checks the placeholder that a missing key gives.
 */
package cib.cad.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Checks the bundle against the keys the sources of all modules use.
 */
public class MessagesTest {

	/**
	 * Group 1 takes a literal as written, with escapes not undone, and group 2 takes a bare
	 * identifier. An argument of any other form, such as a concatenation, does not match and goes
	 * unchecked.
	 */
	private static final Pattern CALL = Pattern.compile(
			"Messages\\s*\\.\\s*(?:getString|containsKey)\\s*\\(\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(\\w+))\\s*\\)");

	@Test
	public void everyKeyOfTheSourcesHasAText() throws IOException {
		// Run from a module directory, where ../cib exists, the parent holds the modules;
		// otherwise the current directory is taken as their parent.
		File root = new File("../cib").isDirectory() ? new File("..") : new File(".");
		Set<String> missing = new TreeSet<String>();
		int nKeys = 0;
		for (String module : new String[] {"cib", "de", "dev", "myPlugin", "cmds"}) {
			// try-with-resources closes the directory walk. If a module directory does not exist,
			// Files.walk throws and the test fails.
			try (Stream<Path> files = Files.walk(new File(root, module + "/src/main/java").toPath())) {
				for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
					String src = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
					Matcher m = CALL.matcher(src);
					while (m.find()) {
						String key = m.group(1);
						if (key == null) { // a String constant of the same file, e.g. KEY_CANCEL_HINTS
							// Only the first declaration with a plain literal counts. Without one,
							// the key stays null and the call is skipped.
							Matcher c = Pattern.compile("String\\s+" + m.group(2) + "\\s*=\\s*\"([^\"]*)\"\\s*;").matcher(src);
							key = c.find() ? c.group(1) : null;
						}
						if (key != null) {
							nKeys++;
							// A text equal to its own key counts as missing too.
							if (!Messages.containsKey(key) || Messages.getString(key).equals(key))
								missing.add(key + " (" + file.getFileName() + ")");
						}
					}
				}
			}
		}
		// Keeps the size check below from passing when the walk found no calls at all.
		assertTrue(nKeys > 1000);
		assertEquals("keys without a text: " + missing, 0, missing.size());
	}

	@Test
	public void missingKeyGivesPlaceholder() {
		assertFalse(Messages.containsKey("no.such.Key.0"));
		assertEquals("!no.such.Key.0!", Messages.getString("no.such.Key.0"));
		assertEquals("Cancel", Messages.getString("view.BasicUserForm.0"));
	}
}
