package cib.cad.kernel.cmds;

import cib.cad.db.comp.ComponentGroup;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.interpreter.CmdLineInterpreter;
import cib.cad.kernel.interpreter.ParseException;
import cib.cad.kernel.interpreter.TokenMgrError;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Adds a macro cell: the components that the commands of a macro file
 * (<code>*.cademia_macro</code>, as Play runs it) draw become the members of a
 * new group, whose origin (the macro's point 0,0) is put at the placement
 * point. The cell is undone as a whole: the commands of the macro leave no
 * entries in the undo history.
 */
public class AddMacroCell extends _AddComponent {

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        File file = krnl.readFile(new Kernel.FileDialogConfiguration() {
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().endsWith(".cademia_macro"); //$NON-NLS-1$
            }

            public String[] getExtensions() {
                return new String[] { "cademia_macro" }; //$NON-NLS-1$
            }

            public String getPrompt() {
                return Messages.getString("kernel.cmds.AddMacroCell.0"); //$NON-NLS-1$
            }

            public String getFileFormatDescription() {
                return Messages.getString("kernel.cmds.AddMacroCell.1") + " (*.cademia_macro)"; //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
        Point2D plp = krnl.readPoint(Messages.getString("kernel.cmds.AddMacroCell.2")); //$NON-NLS-1$
        ComponentGroup cell = new ComponentGroup(ComponentGroup.PLACEMENT);
        // The placement point is at the origin, so the macro's point 0,0 is the cell's origin
        // until the cell is moved to the placement point.
        cell.setPlacementPoint(new Point2D.Double());
        // The first undoable command is taken as the newest one, and everything the macro adds
        // after it is discarded.
        Iterator<Cmd> it = krnl.undoableCommandsIterator();
        Cmd last = it.hasNext() ? it.next() : null;
        // Only groups above this count are closed, including any the macro left open, so groups
        // opened before this command stay open.
        int nOpen = krnl.getOpenGroupCount();
        // Components drawn while the group is open become members of the cell.
        krnl.openGroup(cell, true);
        try {
            _play(krnl, file);
        } finally {
            while (krnl.getOpenGroupCount() > nOpen) {
                krnl.closeGroup();
            }
            // Runs even when playing fails, so the macro's commands never stay in the undo
            // history.
            krnl.discardUndoableCommandsAfter(last);
        }
        // A macro that draws nothing adds no cell.
        if (cell.getComponentSet().isEmpty()) {
            System.err.println(Messages.getString("kernel.cmds.AddMacroCell.3") + file.getPath()); //$NON-NLS-1$
            return;
        }
        // The cell is moved only after drawing, so the macro's 0,0 lands on the placement point.
        cell.transformBy(AffineTransform.getTranslateInstance(plp.getX(), plp.getY()));
        _add(krnl, cell, Messages.getString("kernel.cmds.AddMacroCell.4") + file.getName() //$NON-NLS-1$
            + Messages.getString("kernel.cmds.AddMacroCell.5") + _point(plp)); //$NON-NLS-1$
    }

    /** Runs the commands of the macro file. */
    private static void _play(Kernel krnl, File file) {
        // Each command runs as soon as its end is parsed. Errors are printed, not thrown, and
        // commands run before an error keep their effect.
        try (InputStream in = new FileInputStream(file)) {
            CmdLineInterpreter cli = new CmdLineInterpreter(in);
            cli.addListener(new CmdLineInterpreter.Listener() {
                private String m_cmdName = null;
                private StringBuilder m_args = new StringBuilder();

                public void parsingCommand(String cmdName) {
                    m_cmdName = cmdName;
                    m_args.setLength(0);
                }

                public void parsingArgument(String arg) {
                    // Arguments are joined with single spaces, including one trailing space.
                    m_args.append(arg).append(' ');
                }

                public void parsingEndOfCommand() {
                    krnl.doCmd(m_cmdName, m_args.toString());
                }
            });
            cli.start();
        } catch (ParseException | TokenMgrError e) {
            System.err.println(e.getMessage());
        } catch (IOException e) {
            System.err.println(Messages.getString("kernel.cmds.AddMacroCell.6") + file.getPath() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
