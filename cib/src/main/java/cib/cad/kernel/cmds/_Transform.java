package cib.cad.kernel.cmds;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UndoableCmd;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the commands that transform the selected components in place
 * (Translate, Rotate, Scale, Mirror): it reads the transformation, applies it
 * and undoes it by the saved states of the components.
 */
abstract class _Transform extends UndoableCmd {

    private String m_toString = null;

    /** Reads the transformation from the user. */
    abstract AffineTransform _readTransform(Kernel krnl) throws CmdAbortedException;

    /** Returns the result text for n transformed components. */
    abstract String _resultText(int n);

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        List<Component> comps = new ArrayList<Component>(krnl.getDatabase().getSelectSet());
        if (comps.isEmpty()) {
            System.err.println(Messages.getString("kernel.cmds._Transform.0")); //$NON-NLS-1$
            return;
        }
        AffineTransform at = _readTransform(krnl);
        for (Component comp : comps) {
            _saveObjectState(comp);
            comp.transformBy(at);
        }
        m_toString = _resultText(comps.size());
        System.out.println(this);
    }

    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }
}
