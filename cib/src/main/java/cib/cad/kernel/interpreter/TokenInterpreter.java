package cib.cad.kernel.interpreter;

import cib.cad.kernel.TextToken;
import cib.cad.lang.Messages;

import java.io.StringReader;

/**
 * Interprets the text of one hash token: <code>#cancel()</code>,
 * <code>#dig(x y window)</code>, <code>#normdig(x y window)</code>,
 * <code>#menu(text)</code> or <code>#menu("text")</code>,
 * <code>#interrupt(command line)</code> and <code>#win(window mask)</code>.
 * Each method throws an <code>IllegalArgumentException</code> if the text is
 * not that token.
 */
public class TokenInterpreter {

    /**
     * Holds only static methods and is never instantiated.
     */
    private TokenInterpreter() {
    }

    /** Checks that the text is <code>#cancel()</code>. */
    public static void checkCancel(String token) {
        // Blanks inside the parentheses are allowed: "#cancel( )" passes.
        if (_content(token, "cancel").trim().length() != 0) { //$NON-NLS-1$
            throw _error(token);
        }
    }

    /** Returns x, y and the window of <code>#dig(x y window)</code>. */
    public static int[] getDigitize(String token) {
        // One value per blank-separated word; Integer.parseInt throws NumberFormatException, an
        // IllegalArgumentException, for a word that is not an integer.
        String[] s = _split(token, "dig"); //$NON-NLS-1$
        int[] v = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            v[i] = Integer.parseInt(s[i]);
        }
        return v;
    }

    /** Returns x, y and the window of <code>#normdig(x y window)</code>. */
    public static double[] getNormDigitize(String token) {
        String[] s = _split(token, "normdig"); //$NON-NLS-1$
        double[] v = new double[s.length];
        for (int i = 0; i < s.length; i++) {
            // Double.parseDouble likewise throws NumberFormatException for a word that is not a
            // number.
            v[i] = Double.parseDouble(s[i]);
        }
        return v;
    }

    /** Returns the command line of <code>#interrupt(...)</code> as written (maybe a string literal). */
    public static String getInterrupt(String token) {
        // Only trimmed; a string literal keeps its quotes and escapes.
        return _content(token, "interrupt").trim(); //$NON-NLS-1$
    }

    /** Returns the text of <code>#menu(text)</code> or <code>#menu("text")</code>. */
    public static String getMenu(String token) {
        return TextToken.literalToString(_content(token, "menu").trim()); //$NON-NLS-1$
    }

    /** Returns the window mask of <code>#win(mask)</code>. */
    public static int getWindow(String token) {
        String[] s = _split(token, "win"); //$NON-NLS-1$
        // Exactly one value is accepted.
        if (s.length != 1) {
            throw _error(token);
        }
        return Integer.parseInt(s[0]);
    }

    private static String[] _split(String token, String name) {
        String content = _content(token, name).trim();
        // Splitting an empty string yields one empty element, so empty content is turned into zero
        // values here.
        return content.length() == 0 ? new String[0] : content.split("\\s+"); //$NON-NLS-1$
    }

    private static String _content(String token, String name) {
        _Lexer lexer = new _Lexer(new StringReader(token));
        String t;
        try {
            // Leading blanks are skipped here. The skipBlanks check below requires the text to end
            // after this one token.
            lexer.skipBlanks();
            t = lexer.token(false);
        } catch (TokenMgrError e) {
            throw _error(token);
        }
        // The head is compared ignoring case, so "#MENU(" matches "menu".
        String head = '#' + name + '(';
        if (lexer.skipBlanks() != -1 || !t.regionMatches(true, 0, head, 0, head.length()) || !t.endsWith(")")) { //$NON-NLS-1$
            throw _error(token);
        }
        // The content between the outer parentheses: "#dig(3 4 1)" gives "3 4 1".
        return t.substring(head.length(), t.length() - 1);
    }

    private static IllegalArgumentException _error(String token) {
        return new IllegalArgumentException(Messages.getString("kernel.interpreter.TokenInterpreter.0") + token); //$NON-NLS-1$
    }
}
