/*
 * Removes one added feature from the component returned by AddStringFeature._selected(). The menu
 * offers only features that the component reports as added, and the user may pick one or type its
 * name. The loop asks again until an offered name is given, and it stops early with
 * CmdAbortedException when the dialog is aborted. _saveObjectState is called before removeFeature.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.comp.AddableFeatures;
import cib.cad.db.feature.Feature;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UndoableCmd;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Removes a feature that was added to the selected component (chosen from
 * the added features or typed by name).
 */
public class RemoveFeature extends UndoableCmd {

    private String m_toString = null;

    /**
     * The listener's answer: a feature name as a String, a CmdAbortedException, or null when the
     * dialog closed without an answer.
     */
    private transient Object m_input = null;

    /** Tells whether one component is selected and it has added features. */
    public static boolean isDoable() {
        // False when no component is returned or it has no added features. A feature that is
        // present but not marked as added does not count.
        AddableFeatures comp = AddStringFeature._selected();
        return comp != null && !_addedFeatures(comp).isEmpty();
    }

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        UserInterface ui = krnl.getUserInterface();
        AddableFeatures comp = AddStringFeature._selected();
        // A null component is treated like one with no added features, so both cases print the
        // same message and return.
        List<String> names = (comp == null) ? new ArrayList<String>() : _addedFeatures(comp);
        if (names.isEmpty()) {
            System.err.println(Messages.getString("kernel.cmds.RemoveFeature.0")); //$NON-NLS-1$
            return;
        }
        String name = null;
        // The dialog is set up anew in every round, with the same choices, until a valid name is
        // given.
        while (name == null) {
            CmdLineDialog dlg = ui.getCmdLineDialog();
            dlg.setUniqueName("kernel.cmds.RemoveFeature-menu0"); //$NON-NLS-1$
            dlg.setPrompt(Messages.getString("kernel.cmds.RemoveFeature.1")); //$NON-NLS-1$
            dlg.enableTextInput(true);
            for (String n : names) {
                dlg.addChoice(n);
            }
            // Reset each round so that a dialog closed without any callback leaves null and simply
            // asks again.
            m_input = null;
            dlg.addListener(new CmdLineDialog.Listener() {
                public void choiceSelected(int iChoice) {
                    // The index refers to names, because the choices were added in list order.
                    m_input = names.get(iChoice);
                    ui.disposeCmdLineDialog();
                }

                public void textEntered(String text) {
                    m_input = text.trim();
                    ui.disposeCmdLineDialog();
                }

                public void dialogAborted() {
                    m_input = new CmdAbortedException();
                    ui.disposeCmdLineDialog();
                }
            });
            ui.showCmdLineDialog(dlg);
            if (m_input instanceof CmdAbortedException) {
                throw (CmdAbortedException) m_input;
            } else if (m_input != null && names.contains(m_input)) {
                name = (String) m_input;
            } else if (m_input != null) {
                System.err.println(Messages.getString("kernel.cmds.RemoveFeature.2") + m_input); //$NON-NLS-1$
            }
        }
        // Called while the feature is still present, so the state it records comes before the
        // removal.
        _saveObjectState(comp);
        comp.removeFeature(name);
        m_toString = Messages.getString("kernel.cmds.RemoveFeature.3") + name; //$NON-NLS-1$
        System.out.println(this);
    }

    @Override
    public String toString() {
        return (m_toString == null) ? super.toString() : m_toString;
    }

    /** Returns the names of the features added to the component. */
    private static List<String> _addedFeatures(AddableFeatures comp) {
        // Keeps the features' iterator order, which is also the menu order.
        List<String> names = new ArrayList<String>();
        for (Iterator<Feature> it = comp.featureIterator(); it.hasNext();) {
            String name = it.next().getName();
            if (comp.isAddedFeature(name)) {
                names.add(name);
            }
        }
        return names;
    }
}
