package cib.cad.kernel.interpreter;

import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.TextToken;
import cib.cad.lang.Messages;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the argument text of a command into tokens: a hash token
 * <code>#name(...)</code> becomes the token class of its name (cancel, dig,
 * normdig, menu, interrupt, win), a string literal or any other word a
 * {@link TextToken} of its text.
 */
public class ArgumentTokenizer {

    /**
     * Maps the lower-cased name of a hash token to the class instantiated for it. Each class needs
     * a no-argument constructor the reflective call below can reach.
     */
    private static final Map<String, String> s_tokenClasses = new HashMap<String, String>();

    static {
        s_tokenClasses.put("cancel", "cib.cad.kernel.CancelToken"); //$NON-NLS-1$ //$NON-NLS-2$
        s_tokenClasses.put("dig", "cib.cad.kernel.DigitizeToken"); //$NON-NLS-1$ //$NON-NLS-2$
        s_tokenClasses.put("normdig", "cib.cad.kernel.NormDigitizeToken"); //$NON-NLS-1$ //$NON-NLS-2$
        s_tokenClasses.put("menu", "cib.cad.kernel.MenuItemToken"); //$NON-NLS-1$ //$NON-NLS-2$
        s_tokenClasses.put("interrupt", "cib.cad.kernel.InterruptToken"); //$NON-NLS-1$ //$NON-NLS-2$
        s_tokenClasses.put("win", "cib.cad.kernel.WindowToken"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns the tokens of the text.
     * @throws IllegalArgumentException if a token is malformed or of an unknown kind
     */
    public List<CmdLineToken> getTokens(String text) throws IllegalArgumentException {
        List<CmdLineToken> tokens = new ArrayList<CmdLineToken>();
        _Lexer lexer = new _Lexer(new StringReader(text));
        try {
            // token(false) keeps semicolons inside words, so "a;b" is one argument here.
            while (lexer.skipBlanks() != -1) {
                tokens.add(_token(lexer.token(false)));
            }
        } catch (TokenMgrError e) {
            // Lexing failures are Errors; they are rethrown as IllegalArgumentException to keep
            // the declared contract of this method.
            throw new IllegalArgumentException(e.getMessage());
        }
        return tokens;
    }

    private CmdLineToken _token(String text) {
        if (text.startsWith("\"")) { //$NON-NLS-1$
            return new TextToken(TextToken.literalToString(text));
        }
        int i = text.indexOf('(');
        // Anything but "#name(...)" stays plain text, e.g. a bare "#menu" without parentheses.
        if (!text.startsWith("#") || i < 0 || !text.endsWith(")")) { //$NON-NLS-1$ //$NON-NLS-2$
            return new TextToken(text);
        }
        // Names match case-insensitively under Locale.ROOT, so the default locale cannot change
        // the lookup. An unknown name gives a null class name, and Class.forName then throws the
        // NullPointerException caught below.
        String className = s_tokenClasses.get(text.substring(1, i).toLowerCase(Locale.ROOT));
        CmdLineToken token;
        try {
            token = (CmdLineToken) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | NullPointerException e) {
            throw new IllegalArgumentException(Messages.getString("kernel.interpreter.ArgumentTokenizer.0") + text); //$NON-NLS-1$
        }
        // The new token reads its own values from the full token text.
        token.fromString(text);
        return token;
    }
}
