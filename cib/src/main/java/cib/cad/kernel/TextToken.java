package cib.cad.kernel;

/**
 * A text argument: a word or number as typed, or the text of a string
 * literal <code>"..."</code> (with the escapes <code>\" \\ \n \t</code>).
 * <code>toString()</code> returns the plain text, <code>toLiteral()</code>
 * the literal that reads back as the same text.
 */
public class TextToken implements CmdLineToken {

    private String m_text;

    public TextToken() {
        m_text = ""; //$NON-NLS-1$
    }

    /** @param text the plain text */
    public TextToken(String text) {
        m_text = text;
    }

    /** Sets the text from a word or a string literal. */
    public void fromString(String token) {
        m_text = literalToString(token);
    }

    public String toString() {
        return m_text;
    }

    /** Returns the text as a string literal. */
    public String toLiteral() {
        return stringToLiteral(m_text);
    }

    /** Returns the string literal of a text: quoted, with quotes, backslashes, newlines and tabs escaped. */
    public static String stringToLiteral(String text) {
        // literalToString(stringToLiteral(t)) gives t back; for example `a\` becomes `"a\\"`,
        // which reads back as `a\`.
        StringBuilder sb = new StringBuilder("\""); //$NON-NLS-1$
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break; //$NON-NLS-1$
            case '\\': sb.append("\\\\"); break; //$NON-NLS-1$
            case '\n': sb.append("\\n"); break; //$NON-NLS-1$
            case '\t': sb.append("\\t"); break; //$NON-NLS-1$
            default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Returns the text of a string literal; text that is not a literal
     * (not enclosed in quotes) is returned as it is.
     */
    public static String literalToString(String literal) {
        // Text shorter than two characters, or not quoted at both ends, is returned unchanged, so
        // a lone `"` stays `"`.
        if (literal.length() < 2 || literal.charAt(0) != '"' || literal.charAt(literal.length() - 1) != '"') {
            return literal;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < literal.length() - 1; i++) {
            char c = literal.charAt(i);
            // A backslash just before the closing quote is kept as it is: `"a\"` gives `a\`.
            if (c == '\\' && i < literal.length() - 2) {
                c = literal.charAt(++i);
                // Any other escaped character stands for itself, so `\"` gives `"` and `\\` gives
                // `\`.
                c = (c == 'n') ? '\n' : (c == 't') ? '\t' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
