/*
 * Builds the Modify toolbar with Translate, Rotate and Change Features buttons and adds it to the
 * GUI's toolbar panel, unless a toolbar under NAME is already there. _addToolBar casts the context
 * to Kernel and adds the input device. It creates each button with a _CmdListener holding its
 * command string. It then registers a kernel listener that enables or disables all three buttons
 * from the select set whenever a command ends.
 */
package cib.cad.view.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class AddModifyToolBar extends AddToolBar {
  /**
   * Passed both to containsToolBar and to the JToolBar constructor, so the duplicate check uses
   * the same untranslated key.
   */
  public static final String NAME = "Modify"; //$NON-NLS-1$

  @Override
  protected void _addToolBar(Object context) {
    Kernel krnl = (Kernel) context;
    GraphicalUserInterface gui =
        (GraphicalUserInterface) krnl.getUserInterface();
    JPanel tbp = gui.getToolBarPanel();

    // Check if the toolbar was previously added
    if (containsToolBar(tbp, NAME)) {
      // A repeated call only logs and returns, so the input device is not added again and no
      // second toolbar is built.
      System.err.println(Messages.getString("view.cmds.AddModifyToolBar.1") + NAME + Messages.getString("view.cmds.AddModifyToolBar.2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      return;
    }

    gui.addInputDevice(m_inputDevice);

    m_toolBar = new JToolBar(NAME);
    m_toolBar.setRollover(true);

    // Translate command
    final JButton translateButton = ViewUtilities.createImageButton(
      "Translate", getImageURL("cib/cad/img/translate.gif"), //$NON-NLS-1$ //$NON-NLS-2$
      Messages.getString("view.cmds.AddModifyToolBar.5")); //$NON-NLS-1$
    translateButton.addActionListener(new _CmdListener("translate")); //$NON-NLS-1$
    m_toolBar.add(translateButton);

    // Rotate command
    final JButton rotateButton = ViewUtilities.createImageButton(
      "Rotate", getImageURL("cib/cad/img/rotate.gif"), //$NON-NLS-1$ //$NON-NLS-2$
      Messages.getString("view.cmds.AddModifyToolBar.9")); //$NON-NLS-1$
    rotateButton.addActionListener(new _CmdListener("rotate")); //$NON-NLS-1$
    m_toolBar.add(rotateButton);

    // ChangeFeatures command
    final JButton changeFeaturesButton = ViewUtilities.createImageButton(
      "ChangeFeatures", getImageURL("cib/cad/img/changefeatures.gif"), //$NON-NLS-1$ //$NON-NLS-2$
      Messages.getString("view.cmds.AddModifyToolBar.13")); //$NON-NLS-1$
    changeFeaturesButton.addActionListener(new _CmdListener("changefeatures")); //$NON-NLS-1$
    m_toolBar.add(changeFeaturesButton);

    // Enable the buttons only while components are selected
    krnl.addListener(new Kernel.Listener() {
      // Button state is refreshed only from cmdEnds, so it reflects the selection after each
      // finished command. An empty select set disables all three buttons.
      public void cmdEnds(String cmdName) {
      	Database db = krnl.getDatabase();
      	
        Set<Component> selSet = db.getSelectSet();

        translateButton.setEnabled(! selSet.isEmpty());
        rotateButton.setEnabled(! selSet.isEmpty());
        changeFeaturesButton.setEnabled(! selSet.isEmpty());
      }
    });

    // The toolbar goes into the panel only after its buttons and kernel listener are set up.
    tbp.add(m_toolBar);
  }

}
