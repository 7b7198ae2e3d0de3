package cib.cad.kernel.interpreter;

import cib.cad.lang.Messages;

/**
 * Reads the numbers the user types: a number (<code>.</code> as decimal
 * separator, exponent allowed) or an arithmetic expression of numbers with
 * <code>+ - * /</code> and parentheses, e.g. <code>2*(10+2.5)</code>.
 */
public class NumberInterpreter {

    /**
     * Returns the value of the text.
     * @throws IllegalArgumentException if the text is no number or expression, or its value not finite
     */
    public Number getNumber(String text) throws IllegalArgumentException {
        // Recursive descent: sums of products of factors, so * and / bind tighter than + and -,
        // and both are left-associative: 8-2-1 gives 5 and 2+3*4 gives 14.
        _Parser p = new _Parser(text);
        double v = p.sum();
        p.blanks();
        // Text left after the expression fails, so "2 3" is rejected. Division by zero gives an
        // infinite value or NaN (0/0), and both are rejected too.
        if (p.m_pos != text.length() || Double.isNaN(v) || Double.isInfinite(v)) {
            throw p.error();
        }
        return Double.valueOf(v);
    }

    private static class _Parser {
        private final String m_text;
        private int m_pos = 0;

        _Parser(String text) {
            m_text = text;
        }

        double sum() {
            double v = product();
            for (char c = blanks(); c == '+' || c == '-'; c = blanks()) {
                m_pos++;
                v = (c == '+') ? v + product() : v - product();
            }
            return v;
        }

        double product() {
            double v = factor();
            for (char c = blanks(); c == '*' || c == '/'; c = blanks()) {
                m_pos++;
                v = (c == '*') ? v * factor() : v / factor();
            }
            return v;
        }

        double factor() {
            char c = blanks();
            // Unary signs nest: "--2" is 2 and "2*-3" is -6.
            if (c == '+' || c == '-') {
                m_pos++;
                return c == '-' ? -factor() : factor();
            }
            if (c == '(') {
                m_pos++;
                double v = sum();
                if (blanks() != ')') {
                    throw error();
                }
                m_pos++;
                return v;
            }
            int start = m_pos;
            // Scans digits, dots, an e or E after the first character and a sign right after that
            // e. Validity is left to parseDouble: "1.2.3" is scanned whole and then fails, and
            // when nothing is scanned (a stray ")" or the end of text) parsing fails as well.
            while (m_pos < m_text.length() && (Character.isDigit(m_text.charAt(m_pos)) || m_text.charAt(m_pos) == '.'
                    || ((m_text.charAt(m_pos) == 'e' || m_text.charAt(m_pos) == 'E') && m_pos > start)
                    || ((m_text.charAt(m_pos) == '+' || m_text.charAt(m_pos) == '-')
                        && m_pos > start && Character.toLowerCase(m_text.charAt(m_pos - 1)) == 'e'))) {
                m_pos++;
            }
            try {
                return Double.parseDouble(m_text.substring(start, m_pos));
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        /** Skips blanks and returns the next character, 0 at the end. */
        char blanks() {
            while (m_pos < m_text.length() && Character.isWhitespace(m_text.charAt(m_pos))) {
                m_pos++;
            }
            // 0 marks the end of text; it matches no operator and ends every loop above.
            return m_pos < m_text.length() ? m_text.charAt(m_pos) : 0;
        }

        IllegalArgumentException error() {
            // The message carries the whole text, not the position of the error.
            return new IllegalArgumentException(Messages.getString("kernel.interpreter.NumberInterpreter.0") + m_text); //$NON-NLS-1$
        }
    }
}
