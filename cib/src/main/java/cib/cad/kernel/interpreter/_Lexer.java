package cib.cad.kernel.interpreter;

import cib.cad.lang.Messages;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits a character stream into the tokens of the command language: words,
 * string literals (<code>"..."</code> with backslash escapes) and hash tokens
 * (<code>#name</code> or <code>#name(...)</code>, the parentheses balanced and
 * string literals inside them kept whole). A token ends at white space, at a
 * string literal and, where asked, at a semicolon; a hash token also ends at
 * its closing parenthesis, so <code>#menu(Yes)1</code> gives two tokens.
 */
class _Lexer {

    /**
     * Marks an empty look-ahead; it is distinct from -1 (end of input) and from every char value.
     */
    private static final int NONE = -2;

    private final Reader m_in;

    private int m_c = NONE;

    private int m_line = 1;

    _Lexer(Reader in) {
        m_in = in;
    }

    /** Returns the next character without consuming it, -1 at the end. */
    int peek() {
        if (m_c == NONE) {
            try {
                // One character of look-ahead; after the end it stays -1 until next() clears it.
                m_c = m_in.read();
            } catch (IOException e) {
                throw new TokenMgrError(Messages.getString("kernel.interpreter._Lexer.0") + e.getMessage()); //$NON-NLS-1$
            }
        }
        return m_c;
    }

    /** Consumes and returns the next character. */
    int next() {
        int c = peek();
        m_c = NONE;
        // Lines are counted only when a newline is consumed, so peeking never advances the line.
        if (c == '\n') {
            m_line++;
        }
        return c;
    }

    /** Returns the current line (from 1). */
    int line() {
        return m_line;
    }

    /** Skips white space and returns the next character, -1 at the end. */
    int skipBlanks() {
        while (peek() != -1 && Character.isWhitespace(peek())) {
            next();
        }
        return peek();
    }

    /**
     * Reads the token that starts at the current (non-blank) character.
     * @param semicolons true if a semicolon ends a word
     * @return the token as written, literals with their quotes
     */
    String token(boolean semicolons) {
        StringBuilder sb = new StringBuilder();
        // A literal is returned with its quotes and its escapes left undecoded.
        if (peek() == '"') {
            _literal(sb);
            return sb.toString();
        }
        if (peek() == '#') {
            sb.append((char) next());
            // A hash name is letters, digits and underscores; without "(" after it the rest of the
            // word is read as usual, so "#a-b" is one word.
            while (Character.isLetterOrDigit(peek()) || peek() == '_') {
                sb.append((char) next());
            }
            if (peek() == '(') {
                _parens(sb);
                return sb.toString();
            }
        }
        // A quote ends a word, so abc"x" gives two tokens; a semicolon that ends a word is left
        // unread. Callers must not call this with semicolons true while at a semicolon: the token
        // would be empty and nothing would be consumed.
        for (int c = peek(); c != -1 && !Character.isWhitespace(c) && c != '"'
                && !(semicolons && c == ';'); c = peek()) {
            sb.append((char) next());
        }
        return sb.toString();
    }

    private void _literal(StringBuilder sb) {
        // The start line of the literal is kept for the error message.
        int line = m_line;
        sb.append((char) next());
        for (;;) {
            int c = next();
            // A backslash is kept together with the character after it, so an escaped quote does
            // not end the literal.
            if (c == '\\') {
                sb.append((char) c);
                c = next();
            } else if (c == '"') {
                sb.append((char) c);
                return;
            }
            // Checked after the escape step, so a backslash as the last character of input also
            // fails.
            if (c == -1) {
                throw new TokenMgrError(Messages.getString("kernel.interpreter._Lexer.1") + line); //$NON-NLS-1$
            }
            sb.append((char) c);
        }
    }

    private void _parens(StringBuilder sb) {
        int line = m_line;
        int depth = 0;
        // depth becomes 1 at the opening parenthesis and the loop ends when it returns to 0.
        // Parentheses inside literals are not counted, so #menu(")") is one token.
        do {
            int c = peek();
            if (c == -1) {
                throw new TokenMgrError(Messages.getString("kernel.interpreter._Lexer.2") + line); //$NON-NLS-1$
            }
            if (c == '"') {
                _literal(sb);
                continue;
            }
            sb.append((char) next());
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
        } while (depth > 0);
    }
}
