package cib.util;

/**
 * Debug output on <code>System.err</code>, printed only when the system
 * property <code>cib.debug</code> is <code>true</code>.
 */
public final class Dbg {

    /**
     * Read once at class load, so setting the property later has no effect; only "true" in any
     * letter case enables output.
     */
    private static final boolean s_enabled = Boolean.getBoolean("cib.debug");

    private Dbg() {
    }

    /** Prints a debug line. */
    public static void println(String text) {
        if (s_enabled) {
            System.err.println(text);
        }
    }

    /** Prints a debug line prefixed with the class of its source. */
    public static void println(Object source, String text) {
        if (s_enabled) {
            // source must not be null when output is enabled.
            System.err.println(source.getClass().getName() + ": " + text);
        }
    }

    /** Prints an exception with its stack trace. */
    public static void println(Throwable e) {
        if (s_enabled) {
            e.printStackTrace();
        }
    }
}
