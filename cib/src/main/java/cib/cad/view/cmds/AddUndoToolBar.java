/*
 * Builds the Undo toolbar: plain undo and redo buttons, plus two popup buttons whose combo boxes
 * list the kernel's undoable and redoable commands. Picking a combo entry fires as many undo or
 * redo steps as its position requires, through the inherited fireInput. A kernel listener disables
 * all four buttons while a command runs. Once the kernel waits for a command again, it enables
 * each according to canUndoMore or canRedoMore. The history combos are refilled only when their
 * popup button fires.
 */
package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.cmd.Cmd;
import cib.util.view.ViewUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class AddUndoToolBar extends AddToolBar {
  private Kernel m_krnl;
  private ActionListener m_undoListener;
  private ActionListener m_redoListener;
  private JComboBox m_undoList = null;
  private JComboBox m_redoList = null;
  private JButton m_undoListButton;
  private JButton m_redoListButton;
  private JButton m_undoButton;
  private JButton m_redoButton;
  public static final String NAME = "Undo";

  protected void _addToolBar(Object context) {
    m_krnl = (Kernel) context;
    GraphicalUserInterface gui = (GraphicalUserInterface) m_krnl
        .getUserInterface();
    JPanel tbp = gui.getToolBarPanel();
    if (containsToolBar(tbp, NAME)) {
      System.err
          .println(Messages.getString("view.cmds.AddUndoToolBar.1") + NAME
              + Messages.getString("view.cmds.AddUndoToolBar.2"));
      return;
    }
    gui.addInputDevice(m_inputDevice);
    m_toolBar = new JToolBar(NAME);
    m_toolBar.setRollover(true);
    // The callbacks read the four button fields, which are assigned further down in this method.
    m_krnl.addListener(new Kernel.Listener() {
      public void waitingForCmd() {
        m_undoButton.setEnabled(m_krnl.canUndoMore());
        m_undoListButton.setEnabled(m_krnl.canUndoMore());
        m_redoButton.setEnabled(m_krnl.canRedoMore());
        m_redoListButton.setEnabled(m_krnl.canRedoMore());
      }

      public void cmdStarts(String cmdName) {
        m_undoButton.setEnabled(false);
        m_undoListButton.setEnabled(false);
        m_redoButton.setEnabled(false);
        m_redoListButton.setEnabled(false);
      }
    });
    JButton moreButton = ViewUtilities.createImageButton("UndoMore", //$NON-NLS-1$
        getImageURL("cib/cad/img/more.gif"), Messages.getString("view.cmds.AddUndoToolBar.5")); //$NON-NLS-1$ //$NON-NLS-2$
    m_undoListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JComboBox cb = (JComboBox) e.getSource();
        // Index i stands for i+1 steps: selecting index 2 builds "undo;undo;undo;" and fires it as
        // one input, while index -1 (no selection) sends nothing.
        if (cb.getSelectedIndex() >= 0) {
          String _cmd = ""; //$NON-NLS-1$
          for (int i = 0; i <= cb.getSelectedIndex(); i++) {
            _cmd += "undo;"; //$NON-NLS-1$
          }
          if (_cmd.length() != 0) {
            fireInput(_cmd);
          }
        }
      }
    };
    m_undoList = new JComboBox();
    m_undoList.setEditable(true);
    m_undoList.addActionListener(m_undoListener);
    m_undoListButton = ViewUtilities.createPopupButton(moreButton,m_undoList,true);
    // To set the undo history
    m_undoListButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _setUndoHistory();
      }
    });
    m_toolBar.add(m_undoListButton);
    m_undoButton = ViewUtilities.createImageButton("Undo", //$NON-NLS-1$
        getImageURL("cib/cad/img/undo.gif"), Messages.getString("view.cmds.AddUndoToolBar.10")); //$NON-NLS-1$ //$NON-NLS-2$
    // COMMAND type: a click sends "undo;setagain undo" through fireInput rather than as
    // interrupting input.
    m_undoButton.addActionListener(new _CmdListener(
        "undo", COMMAND)); //$NON-NLS-1$
    m_toolBar.add(m_undoButton);
    m_redoButton = ViewUtilities.createImageButton("Redo", //$NON-NLS-1$
        getImageURL("cib/cad/img/redo.gif"), Messages.getString("view.cmds.AddUndoToolBar.14")); //$NON-NLS-1$ //$NON-NLS-2$
    m_redoButton.addActionListener(new _CmdListener(
        "redo", COMMAND)); //$NON-NLS-1$
    m_toolBar.add(m_redoButton);
    // The moreButton variable is reused here; the undo side's button was already handed to
    // createPopupButton.
    moreButton = ViewUtilities.createImageButton("RedoMore", //$NON-NLS-1$
        getImageURL("cib/cad/img/more.gif"), Messages.getString("view.cmds.AddUndoToolBar.18")); //$NON-NLS-1$ //$NON-NLS-2$
    m_redoListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JComboBox cb = (JComboBox) e.getSource();
        if (cb.getSelectedIndex() >= 0) {
          String _cmd = ""; //$NON-NLS-1$
          for (int i = 0; i <= cb.getSelectedIndex(); i++) {
            _cmd += "redo;"; //$NON-NLS-1$
          }
          if (!_cmd.equals("")) { //$NON-NLS-1$
            fireInput(_cmd);
          }
        }
      }
    };
    m_redoList = new JComboBox();
    m_redoList.addActionListener(m_redoListener);
    m_redoListButton = ViewUtilities.createPopupButton(moreButton,m_redoList,true); 
    m_redoListButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _setRedoHistory();
      }
    });
    m_toolBar.add(m_redoListButton);
    tbp.add(m_toolBar);
  }

  /**
   * The action listener is detached while the combo is cleared, refilled and set to index -1.
   * Those changes can fire action events that would otherwise send undo input. It is reattached
   * once the combo shows the current history with nothing selected.
   */
  private void _setUndoHistory() {
    m_undoList.removeActionListener(m_undoListener);
    Iterator<Cmd> undoableCmds = m_krnl.undoableCommandsIterator();
    m_undoList.removeAllItems();
    while (undoableCmds.hasNext()) {
      m_undoList.addItem(undoableCmds.next().toString());
    }
    m_undoList.setSelectedIndex(-1);
    m_undoList.addActionListener(m_undoListener);
  }

  /**
   * Same steps as _setUndoHistory, applied to the redo combo with redoableCommandsIterator.
   */
  private void _setRedoHistory() {
    m_redoList.removeActionListener(m_redoListener);
    Iterator<Cmd> redoableCmds = m_krnl.redoableCommandsIterator();
    m_redoList.removeAllItems();
    while (redoableCmds.hasNext()) {
      m_redoList.addItem(redoableCmds.next().toString());
    }
    m_redoList.setSelectedIndex(-1);
    m_redoList.addActionListener(m_redoListener);
  }

}
