package cib.cad.kernel.cmds;

import cib.cad.db.comp.AddableFeatures;
import cib.cad.db.comp.Component;
import cib.cad.db.feature.StringFeature;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UndoableCmd;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.util.Set;

/**
 * Adds a string feature of a name the user gives (not shown in the drawing)
 * to the selected component.
 */
public class AddStringFeature extends UndoableCmd {

    private String m_toString = null;

    /** Tells whether one component is selected and it takes added features. */
    public static boolean isDoable() {
        // Null unless exactly one component is selected and it is an AddableFeatures.
        return _selected() != null;
    }

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        AddableFeatures comp = _selected();
        if (comp == null) {
            System.err.println(Messages.getString("kernel.cmds.AddStringFeature.0")); //$NON-NLS-1$
            return;
        }
        String name = _readName(krnl, comp);
        String value = krnl.readString(Messages.getString("kernel.cmds.AddStringFeature.1"), ""); //$NON-NLS-1$ //$NON-NLS-2$
        // The state is saved before the feature is added, so undo restores the component without
        // it.
        _saveObjectState(comp);
        comp.addFeature(new StringFeature(name, value));
        m_toString = Messages.getString("kernel.cmds.AddStringFeature.2") + name; //$NON-NLS-1$
        System.out.println(this);
    }

    @Override
    public String toString() {
        return (m_toString == null) ? super.toString() : m_toString;
    }

    /** Returns the one selected component if it takes added features, else null. */
    static AddableFeatures _selected() {
        Set<Component> selSet = Kernel.getInstance().getDatabase().getSelectSet();
        // No selection and a selection of several both give null, so the commands act on one
        // component only.
        if (selSet.size() != 1) {
            return null;
        }
        Component comp = selSet.iterator().next();
        return (comp instanceof AddableFeatures) ? (AddableFeatures) comp : null;
    }

    /** Reads the name of a new feature of the component until it is not empty and not in use. */
    static String _readName(Kernel krnl, Component comp) throws CmdAbortedException {
        // Loops until a name is given. Only an abort of readString, thrown as CmdAbortedException,
        // leaves the loop otherwise.
        for (;;) {
            String name = krnl.readString(Messages.getString("kernel.cmds.AddStringFeature.3")).trim(); //$NON-NLS-1$
            if (name.isEmpty()) {
                System.err.println(Messages.getString("kernel.cmds.AddStringFeature.4")); //$NON-NLS-1$
            } else if (comp.hasFeature(name)) {
                System.err.println(Messages.getString("kernel.cmds.AddStringFeature.5") + name); //$NON-NLS-1$
            } else {
                return name;
            }
        }
    }
}
