/*
 * Adds a Visibility toolbar holding a single VisibilityComboBox, built with the kernel and this
 * command's input device after that device is registered with the interface. If a toolbar of the
 * same name already exists, it prints a message to standard error and stops.
 */
package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.cad.view.VisibilityComboBox;

import javax.swing.JPanel;
import javax.swing.JToolBar;

public class AddVisibilityToolBar extends AddToolBar {
  private Kernel m_krnl;
  public static final String NAME = "Visibility";

  protected void _addToolBar(Object context) {
    m_krnl = (Kernel) context;
    GraphicalUserInterface gui = (GraphicalUserInterface) m_krnl
        .getUserInterface();
    JPanel tbp = gui.getToolBarPanel();
    if (containsToolBar(tbp, NAME)) {
      System.err
          .println(Messages.getString("view.cmds.AddVisibilityToolBar.1")
              + NAME
              + Messages.getString("view.cmds.AddVisibilityToolBar.2"));
      return;
    }
    gui.addInputDevice(m_inputDevice);
    m_toolBar = new JToolBar(NAME);
    m_toolBar.setRollover(true);
    m_toolBar.add(new VisibilityComboBox(m_krnl, m_inputDevice));
    tbp.add(m_toolBar);
  }

}
