/*
 * Tests the command-language parser, the argument tokenizer and the number evaluator on fixed
 * strings. _parse records the listener callbacks in one string: the command name, '|' before each
 * argument and ';' at each command end. A single equality check therefore covers a whole parse.
 */
package cib.cad.kernel.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cib.cad.kernel.CancelToken;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeToken;
import cib.cad.kernel.InterruptToken;
import cib.cad.kernel.MenuItemToken;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.WindowToken;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

/**
 * The command language: command lines, argument tokens, numbers, literals.
 */
public class InterpreterTest {

    private static String _parse(String input) throws ParseException {
        final StringBuilder sb = new StringBuilder();
        CmdLineInterpreter cli = new CmdLineInterpreter(new StringReader(input));
        cli.addListener(new CmdLineInterpreter.Listener() {
            public void parsingCommand(String cmdName) { sb.append(cmdName); }
            public void parsingArgument(String arg) { sb.append('|').append(arg); }
            public void parsingEndOfCommand() { sb.append(';'); }
        });
        cli.start();
        return sb.toString();
    }

    @Test
    public void commandLines() throws ParseException {
        // "#menu(Yes)1" splits into two arguments, the newline counts as white space, the empty
        // command between ";;" produces nothing, and the quoted semicolon stays inside its
        // argument.
        assertEquals("a|1|\"b; c\"|#menu(Yes)|1|#interrupt(\"x (y)\");b;",
            _parse("a 1 \"b; c\" #menu(Yes)1\n #interrupt(\"x (y)\");; b;"));
        try {
            // Without a closing semicolon the parser throws ParseException; an unclosed literal
            // fails earlier, in the lexer, with TokenMgrError.
            _parse("a 1");
            fail();
        } catch (ParseException e) {
            // no semicolon
        }
        try {
            _parse("a \"1;");
            fail();
        } catch (TokenMgrError e) {
            // literal not closed
        }
    }

    @Test
    public void argumentTokens() {
        // After Java unescaping the input holds the literal "x \"y\"", which must decode to x "y";
        // #ff0000 is not a known # form and stays text.
        List<CmdLineToken> t = new ArgumentTokenizer().getTokens(
            "10 \"x \\\"y\\\"\" #menu(\"Yes no\") #cancel() #dig(1 2 4) #win(3) #interrupt(\"a b;c\") #ff0000");
        assertEquals("10", ((TextToken) t.get(0)).toString());
        assertEquals("x \"y\"", ((TextToken) t.get(1)).toString());
        assertEquals("Yes no", ((MenuItemToken) t.get(2)).getText());
        assertEquals(CancelToken.class, t.get(3).getClass());
        assertEquals(2, ((DigitizeToken) t.get(4)).getY());
        assertEquals(3, ((WindowToken) t.get(5)).getWindows());
        assertEquals("a b;c", ((InterruptToken) t.get(6)).getText());
        assertEquals("#ff0000", ((TextToken) t.get(7)).toString());
        // toLiteral quotes the text again and escapes its inner quotes.
        assertEquals("\"x \\\"y\\\"\"", ((TextToken) t.get(1)).toLiteral());
        for (String bad : new String[] {"#foo(1)", "#dig(1 x 2)", "#menu(a"}) {
            try {
                new ArgumentTokenizer().getTokens(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                // rejected
            }
        }
    }

    @Test
    public void numbers() {
        NumberInterpreter ni = new NumberInterpreter();
        // 2*(10+2.5) = 2*12.5 = 25, and -1e2/4 = -100/4 = -25 with the leading space allowed;
        // division by zero, a trailing operator, an open parenthesis and two numbers in a row are
        // rejected.
        assertEquals(25.0, ni.getNumber("2*(10+2.5)").doubleValue(), 0);
        assertEquals(-25.0, ni.getNumber(" -1e2/4").doubleValue(), 0);
        for (String bad : new String[] {"abc", "1/0", "2*", "(1", "1 2"}) {
            try {
                ni.getNumber(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                // rejected
            }
        }
    }
}
