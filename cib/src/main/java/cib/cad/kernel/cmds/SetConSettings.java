/*
 * Toggles the construction's relative and orthogonal flags from a repeating menu until Done is
 * chosen. Each choice is written to the construction at once, so later input within the same menu
 * already uses it. The menu is rebuilt every round with the current flags checked. Aborting
 * restores the state saved at the start and throws CmdAbortedException.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.constr.Construction;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Sets the construction settings with a menu: points typed relative to the
 * last point or absolute, lines orthogonal or at any angle; "Done" ends it
 * (a journal records the settings as
 * <code>setconsettings #menu(Relative) #menu(Orthogonal) #menu(Done)</code>).
 * Cancelling restores the settings as they were.
 */
public class SetConSettings extends CmdAdapter {

    /**
     * The order matters: indices 0 and 1 set and clear RELATIVE, indices 2 and 3 set and clear
     * ORTHOGONAL. An even index sets the flag and an odd index clears it.
     */
    private static final String[] CHOICES = {"Relative", "Absolute", "Orthogonal", "Angular", "Done"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    private static final int DONE = 4;

    /**
     * Stays -1 when the dialog is aborted, because dialogAborted does not write it.
     */
    private int m_choice;

    /**
     * The working flag bits, also read by toString for the report.
     */
    private int m_state;

    public void doCmd(Object ctx) throws CmdAbortedException {
        Kernel krnl = (Kernel) ctx;
        final UserInterface ui = krnl.getUserInterface();
        Construction con = krnl.getConstruction();
        // Kept so that an abort can undo all toggles already applied in earlier rounds.
        int old = con.getState();
        m_state = old;
        do {
            CmdLineDialog dlg = ui.getCmdLineDialog();
            dlg.setUniqueName("kernel.cmds.SetConSettings-menu0"); //$NON-NLS-1$
            dlg.setPrompt(Messages.getString("kernel.cmds.SetConSettings.0")); //$NON-NLS-1$
            dlg.enableTextInput(false);
            for (String choice : CHOICES) {
                dlg.addChoice(choice);
            }
            boolean rel = (m_state & Construction.RELATIVE) != 0, ortho = (m_state & Construction.ORTHOGONAL) != 0;
            // One of each pair is always checked: Relative or Absolute, then Orthogonal or
            // Angular.
            dlg.setChoiceChecked(rel ? 0 : 1, true);
            dlg.setChoiceChecked(ortho ? 2 : 3, true);
            dlg.setDefaultChoice(DONE);
            m_choice = -1;
            dlg.addListener(new CmdLineDialog.Listener() {
                public void choiceSelected(int iChoice) {
                    m_choice = iChoice;
                    ui.disposeCmdLineDialog();
                }

                public void dialogAborted() {
                    ui.disposeCmdLineDialog();
                }
            });
            ui.showCmdLineDialog(dlg);
            if (m_choice < 0) {
                con.setState(old);
                throw new CmdAbortedException();
            }
            if (m_choice < DONE) {
                int flag = m_choice < 2 ? Construction.RELATIVE : Construction.ORTHOGONAL;
                // For example, choice 3 (Angular) picks ORTHOGONAL, and since 3 is odd it clears
                // that bit; choice 0 (Relative) sets RELATIVE.
                m_state = (m_choice % 2 == 0) ? (m_state | flag) : (m_state & ~flag);
                con.setState(m_state);
            }
        } while (m_choice != DONE);
        System.out.println(this);
    }

    public String toString() {
        return Messages.getString("kernel.cmds.SetConSettings.1") //$NON-NLS-1$
            + Messages.getString((m_state & Construction.RELATIVE) != 0 ? "kernel.cmds.SetConSettings.2" : "kernel.cmds.SetConSettings.3") //$NON-NLS-1$ //$NON-NLS-2$
            + Messages.getString((m_state & Construction.ORTHOGONAL) != 0 ? "kernel.cmds.SetConSettings.4" : "kernel.cmds.SetConSettings.5"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
