package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Loads a drawing file (see {@link Store}) in place of the drawing; once the
 * file is known, offers to store the changes of the drawing. The stored attributes and
 * coordinate settings become the current ones. A file that is not a drawing
 * is refused with a message, the drawing stays. The kernel's listeners are
 * told before and after (loadStarts, loadEnds). Clears the undo history.
 */
public class Load implements Cmd {

    private String m_toString = null;

    public void doCmd(Object ctx) throws CmdAbortedException {
        Kernel krnl = (Kernel) ctx;
        // The file is known before the changes of the drawing are offered for storing.
        File file = Store._readFile(krnl, true);
        Store._storeChanges(krnl);
        Database db;
        // fireLoadStarts comes before the reading. The finally block always pairs it with
        // fireLoadEnds, even when the file is refused.
        krnl.fireLoadStarts();
        try {
            db = _read(krnl, file);
            krnl.setDatabase(db);
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            System.err.println(file.getPath() + Messages.getString("kernel.cmds.Load.0") + " (" + e + ')'); //$NON-NLS-1$ //$NON-NLS-2$
            // On a refused file the drawing, its file and m_toString stay as they were, so
            // changesState stays false.
            return;
        } finally {
            krnl.fireLoadEnds();
        }
        // The file is recorded only after a successful load.
        Store._setFile(krnl, file);
        m_toString = Messages.getString("kernel.cmds.Load.1") + file.getPath() //$NON-NLS-1$
            + " (" + db.getComponentSet().size() + Messages.getString("kernel.cmds.Load.2"); //$NON-NLS-1$ //$NON-NLS-2$
        System.out.println(this);
    }

    /**
     * Reads the drawing of a file with the classes of the program and its
     * plug-ins; a stream that does not start with a drawing is refused before
     * anything of it is made.
     * @throws ClassCastException, InvalidClassException and other exceptions
     *         of the reading if the file holds no drawing
     */
    private static Database _read(final Kernel krnl, File file) throws IOException, ClassNotFoundException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file));
             ObjectInputStream oin = new ObjectInputStream(in) {
                 private boolean m_first = true;

                 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                     Class<?> c;
                     try {
                         // Classes are looked up first through the kernel's class loader so
                         // plug-in classes can be read. The default lookup is only the fallback.
                         c = Class.forName(desc.getName(), false, krnl.getClassLoader());
                     } catch (ClassNotFoundException e) {
                         c = super.resolveClass(desc);
                     }
                     // The first class resolved must be Database or a subclass. Anything else is
                     // refused before an object of it is made.
                     if (m_first && !Database.class.isAssignableFrom(c)) {
                         throw new InvalidClassException(desc.getName());
                     }
                     m_first = false;
                     return c;
                 }
             }) {
            return (Database) oin.readObject();
        }
    }

    public void undoCmd(Object ctx) {
    }

    public void redoCmd(Object ctx) {
    }

    /** True once a drawing was loaded (the histories are then cleared). */
    public boolean changesState() {
        return m_toString != null;
    }

    public boolean isUndoable() {
        // Never undoable, and undoCmd and redoCmd do nothing.
        return false;
    }

    public String toString() {
        return (m_toString == null ? super.toString() : m_toString);
    }
}
