package cib.cad.kernel.cmds;

import cib.cad.db.comp.AddableFeatures;
import cib.cad.db.comp.ComponentText2DFeature;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UndoableCmd;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.AttributedString;

/**
 * Adds a text feature of a name the user gives to the selected component:
 * a text placed at a point, shown with the component's attributes and
 * moved with it.
 */
public class AddTextFeature extends UndoableCmd {

    private String m_toString = null;

    /** Tells whether one component is selected and it takes added features. */
    public static boolean isDoable() {
        // Same rule as AddStringFeature: exactly one selected component that takes features.
        return AddStringFeature._selected() != null;
    }

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        AddableFeatures comp = AddStringFeature._selected();
        if (comp == null) {
            System.err.println(Messages.getString("kernel.cmds.AddStringFeature.0")); //$NON-NLS-1$
            return;
        }
        // The name must be new to the component and not empty.
        String name = AddStringFeature._readName(krnl, comp);
        String text;
        // An empty text is asked for again, so the feature never holds an empty text.
        do {
            text = krnl.readString(Messages.getString("kernel.cmds.AddTextFeature.0"), TextToken.stringToLiteral("")); //$NON-NLS-1$ //$NON-NLS-2$
        } while (text.isEmpty());
        Point2D p = krnl.readPoint(Messages.getString("kernel.cmds.AddTextFeature.1")); //$NON-NLS-1$
        // The state is saved before the feature is added, so undo removes it again.
        _saveObjectState(comp);
        comp.addFeature(new ComponentText2DFeature(name, new AttributedString(text),
            AffineTransform.getTranslateInstance(p.getX(), p.getY())));
        m_toString = Messages.getString("kernel.cmds.AddTextFeature.2") + name + Messages.getString("kernel.cmds.AddTextFeature.3") //$NON-NLS-1$ //$NON-NLS-2$
            + _AddComponent._point(p);
        System.out.println(this);
    }

    @Override
    public String toString() {
        return (m_toString == null) ? super.toString() : m_toString;
    }
}
