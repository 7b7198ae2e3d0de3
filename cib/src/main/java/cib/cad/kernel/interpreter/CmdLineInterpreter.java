package cib.cad.kernel.interpreter;

import cib.cad.lang.Messages;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads command lines, <code>command argument ... ;</code> (several per line,
 * over several lines, empty ones allowed), from typed input or a macro file
 * and tells its listeners each command name, each argument (as written, string
 * literals with their quotes) and each end of a command as soon as it is read.
 * Tokens are words, string literals and hash tokens such as
 * <code>#menu(Yes)</code>; see {@link ArgumentTokenizer}.
 */
public class CmdLineInterpreter {

    /**
     * Listeners are told in the order they were added; one added twice is told twice.
     */
    private final List<Listener> m_listeners = new ArrayList<Listener>();

    private _Lexer m_lexer;

    public CmdLineInterpreter(Reader in) {
        ReInit(in);
    }

    public CmdLineInterpreter(InputStream in) {
        ReInit(in);
    }

    /** Starts over on another input. */
    public void ReInit(Reader in) {
        m_lexer = new _Lexer(in);
    }

    /** Starts over on another input, read in the platform's encoding. */
    public void ReInit(InputStream in) {
        // Bytes are decoded with the platform's default charset.
        ReInit(new InputStreamReader(in));
    }

    public boolean addListener(Listener l) {
        return m_listeners.add(l);
    }

    public boolean removeListener(Listener l) {
        return m_listeners.remove(l);
    }

    /**
     * Reads the input to its end, telling the listeners what it reads.
     * @throws ParseException if a command does not end with a semicolon
     * @throws TokenMgrError if a literal or parenthesis is not closed or the input fails
     */
    public void start() throws ParseException {
        // A semicolon with no command before it is skipped without telling the listeners.
        for (int c = m_lexer.skipBlanks(); c != -1; c = m_lexer.skipBlanks()) {
            if (c == ';') {
                m_lexer.next();
                continue;
            }
            // The start line of the command is kept for the error message, since at end of input
            // the lexer's line has moved on.
            int line = m_lexer.line();
            // With token(true) a semicolon ends the name, so "cmd;" gives the name "cmd" and
            // leaves the semicolon to be read.
            String name = m_lexer.token(true);
            for (Listener l : m_listeners) {
                l.parsingCommand(name);
            }
            // Arguments are read up to the semicolon; end of input before it is a syntax error.
            for (c = m_lexer.skipBlanks(); c != ';'; c = m_lexer.skipBlanks()) {
                if (c == -1) {
                    throw new ParseException(Messages.getString("kernel.interpreter.CmdLineInterpreter.0") //$NON-NLS-1$
                        + name + Messages.getString("kernel.interpreter.CmdLineInterpreter.1") + line); //$NON-NLS-1$
                }
                String arg = m_lexer.token(true);
                for (Listener l : m_listeners) {
                    l.parsingArgument(arg);
                }
            }
            // The semicolon is consumed here; otherwise the outer loop would read it again as an
            // empty command.
            m_lexer.next();
            for (Listener l : m_listeners) {
                l.parsingEndOfCommand();
            }
        }
    }

    /** Told what the interpreter reads. */
    public static class Listener {
        /** A command starts. */
        public void parsingCommand(String cmdName) {}
        /** An argument of the current command, as written. */
        public void parsingArgument(String arg) {}
        /** The current command ended (at its semicolon). */
        public void parsingEndOfCommand() {}
    }
}
