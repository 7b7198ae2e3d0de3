package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stores the drawing into its file (the one it was loaded from or stored to
 * last; a file is asked for if there is none, see {@link StoreAs}). A drawing
 * file (<code>*.cademia</code>) holds the whole drawing, the database with its
 * components, layers, attributes, bindings, names and coordinate settings,
 * in Java serialization. The kernel's listeners are told before and after
 * the writing (storeStarts, storeEnds), so that they take their listeners
 * off the drawing meanwhile.
 */
public class Store extends CmdAdapter {

    /** The extension of drawing files. */
    static final String EXT = "cademia"; //$NON-NLS-1$

    /** The file of the drawing, null if it has none yet. */
    private static File s_file = null;

    private String m_toString = null;

    public void doCmd(Object ctx) throws CmdAbortedException {
        Kernel krnl = (Kernel) ctx;
        // Without a file, StoreAs asks for one and does the storing and reporting.
        if (s_file == null) {
            new StoreAs().doCmd(krnl);
            return;
        }
        File file = s_file;
        if (_write(krnl, file)) {
            m_toString = Messages.getString("kernel.cmds.Store.0") + file.getPath(); //$NON-NLS-1$
            System.out.println(this);
        }
    }

    public String toString() {
        return (m_toString == null ? super.toString() : m_toString);
    }

    /** Returns the file of the drawing, null if it has none. */
    static File _getFile() {
        return s_file;
    }

    /** Notes the file of the drawing (null: none) and that the drawing is as stored there. */
    static void _setFile(Kernel krnl, File file) {
        s_file = file;
        krnl.setUnmodified();
    }

    /** Tells whether the drawing changed since it was stored, loaded or begun. */
    static boolean _isModified(Kernel krnl) {
        return krnl.isModified();
    }

    /**
     * Before the drawing is replaced: if it changed, asks whether to store it
     * and stores it if so.
     * @throws CmdAbortedException if storing was aborted
     */
    static void _storeChanges(Kernel krnl) throws CmdAbortedException {
        // The user is asked only if the drawing changed. A no leaves the changes unstored and lets
        // the replacement go on.
        if (_isModified(krnl) && krnl.readYesNo(Messages.getString("kernel.cmds.Store.1"), 1)) { //$NON-NLS-1$
            new Store().doCmd(krnl);
            // Still modified after storing means nothing was written, for example after a failed
            // write. The replacement is then aborted so the changes are not lost.
            if (_isModified(krnl)) {
                throw new CmdAbortedException();
            }
        }
    }

    /** Reads the name of a drawing file to open (open) or to store to. */
    static File _readFile(Kernel krnl, final boolean open) throws CmdAbortedException {
        return krnl.readFile(new Kernel.FileDialogConfiguration() {
            public boolean accept(File file) {
                // Directories are accepted so the dialog can move through them. The extension test
                // is case-sensitive.
                return file.isDirectory() || file.getName().endsWith('.' + EXT);
            }

            public String[] getExtensions() {
                return new String[] {EXT};
            }

            public String getPrompt() {
                return Messages.getString(open ? "kernel.cmds.Store.2" : "kernel.cmds.Store.3"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            public String getFileFormatDescription() {
                return Messages.getString("kernel.cmds.Store.4") + " (*." + EXT + ')'; //$NON-NLS-1$ //$NON-NLS-2$
            }

            public boolean isOpenDialog() {
                return open;
            }

            public File getCurrentFile() {
                return s_file;
            }
        });
    }

    /**
     * Writes the whole drawing (also while a group is open) to the file,
     * through a temporary file so that a failure leaves the file as it was.
     * @return false if it could not be written (reported)
     */
    static boolean _write(Kernel krnl, File file) {
        // The temporary file lies in the target's directory, so the move stays on one file system.
        // The absolute file gives a bare name a parent.
        File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp"); //$NON-NLS-1$
        // The finally block below makes sure storeEnds follows storeStarts even when the write
        // fails.
        krnl.fireStoreStarts();
        try {
            // Try-with-resources closes, and so flushes, the stream before the move, so only a
            // complete file replaces the old one.
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                // The root database is written, so the whole drawing is stored even while a group
                // is open.
                out.writeObject(krnl.getRootDatabase());
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // On failure the partial temporary file is removed and the target file stays
            // untouched.
            tmp.delete();
            System.err.println(Messages.getString("kernel.cmds.Store.5") + file.getPath() + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        } finally {
            krnl.fireStoreEnds();
        }
        // The file is noted, and the drawing marked unmodified, only after a successful write.
        _setFile(krnl, file);
        return true;
    }
}
