package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.io.File;

/**
 * Loads a drawing from a macro: like {@link Play} it runs the commands of a
 * macro file (<code>*.cademia_macro</code>), but on a new, empty drawing that
 * replaces the drawing, as {@link Load} does with a drawing file (the changes
 * of the drawing may be stored first). The drawing made has no drawing file
 * yet, and the commands of the macro cannot be undone one by one: the undo
 * history is cleared.
 */
public class MacroLoad implements Cmd {

    private static final String EXT = "cademia_macro"; //$NON-NLS-1$

    private String m_toString = null;

    public void doCmd(Object ctx) throws CmdAbortedException {
        Kernel krnl = (Kernel) ctx;
        File file = krnl.readFile(new Kernel.FileDialogConfiguration() {
            public boolean accept(File f) {
                // Directories are accepted so the dialog can browse into them. Files need the
                // ".cademia_macro" ending.
                return f.isDirectory() || f.getName().endsWith('.' + EXT);
            }

            public String[] getExtensions() {
                return new String[] {EXT};
            }

            public String getPrompt() {
                return Messages.getString("kernel.cmds.MacroLoad.0"); //$NON-NLS-1$
            }

            public String getFileFormatDescription() {
                return Messages.getString("kernel.cmds.Play.4") + " (*." + EXT + ')'; //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
        // Changes are offered for storing only after a macro file was chosen.
        Store._storeChanges(krnl);
        // Listeners are told before and after the drawing is replaced, even if setDatabase throws.
        krnl.fireLoadStarts();
        try {
            krnl.setDatabase(new Database());
        } finally {
            krnl.fireLoadEnds();
        }
        Store._setFile(krnl, null);
        // The path is pushed back as a text token, so Play reads it as its argument.
        krnl.pushBackArguments(new CmdLineToken[] {new TextToken(file.getPath())});
        new Play().doCmd(krnl);
        // Counts the components of the root database after the macro's commands have run.
        m_toString = Messages.getString("kernel.cmds.MacroLoad.1") + file.getPath() + " (" //$NON-NLS-1$ //$NON-NLS-2$
            + krnl.getRootDatabase().getComponentSet().size() + Messages.getString("kernel.cmds.MacroLoad.2"); //$NON-NLS-1$
        // This is printed only after Play returned, so the count includes what the macro made.
        System.out.println(this);
    }

    public void undoCmd(Object ctx) {
    }

    public void redoCmd(Object ctx) {
    }

    /** True once the drawing was replaced (the histories are then cleared). */
    public boolean changesState() {
        return m_toString != null;
    }

    public boolean isUndoable() {
        return false;
    }

    public String toString() {
        return (m_toString == null ? super.toString() : m_toString);
    }
}
