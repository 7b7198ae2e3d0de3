package cib.cad.kernel.cmds;

import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.util.cmd.CmdAdapter;

import java.util.Locale;

/**
 * Sets the command line that {@link Again} repeats: all queued arguments,
 * <code>setagain cmd args</code>. A line that runs 'again' or 'setagain'
 * itself is ignored (it would repeat itself without end).
 */
public class SetAgainCmd extends CmdAdapter {

    public void doCmd(Object context) {
        Kernel krnl = (Kernel) context;
        StringBuilder line = new StringBuilder();
        while (krnl.hasArgument()) {
            CmdLineToken token = krnl.consumeArgument();
            String text = token.toString();
            // Text with whitespace, quotes, ';', '#' or parentheses is written as a literal, so
            // the stored line parses back into the same tokens.
            if (token instanceof TextToken && !text.matches("[^\\s\";#()]+")) { //$NON-NLS-1$
                text = ((TextToken) token).toLiteral();
            }
            line.append(line.length() == 0 ? "" : " ").append(text); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The command name is the first word, compared without case. "AGAIN x" is ignored like
        // "again x".
        String name = line.toString().split("\\s", 2)[0].toLowerCase(Locale.ROOT); //$NON-NLS-1$
        if (!name.equals("again") && !name.equals("setagain")) { //$NON-NLS-1$ //$NON-NLS-2$
            krnl.setLastCmd(line.toString());
        }
    }
}
