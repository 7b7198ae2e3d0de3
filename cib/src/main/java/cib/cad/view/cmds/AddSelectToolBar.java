/*
 * Builds the Selection toolbar: three image buttons that select components and three that unselect
 * them, split by a separator. Each button sends its command word through the input device
 * inherited from AddToolBar. A kernel listener enables or disables the buttons whenever a command
 * ends, comparing the database's component set with its select set. The method runs inside
 * AddToolBar.doCmd, which creates the toolbar panel and the input device before calling it.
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

/**
 * AddSelectToolBar adds a toolbar with buttons that provide ways to select
 * and unselect components.
 */
public class AddSelectToolBar extends AddToolBar {
  public static final String NAME = "Selection";

  /**
   * Returns without building anything when the panel already holds a toolbar named Selection, so
   * running the command twice leaves one copy and only prints the two message strings around the
   * name to standard error.
   */
  protected void _addToolBar(Object context) {
    Kernel krnl = (Kernel) context;
    GraphicalUserInterface gui = (GraphicalUserInterface) krnl
        .getUserInterface();
    JPanel tbp = gui.getToolBarPanel();
    if (containsToolBar(tbp, NAME)) {
      System.err
          .println(Messages.getString("view.cmds.AddSelectToolBar.1") + NAME
              + Messages.getString("view.cmds.AddSelectToolBar.2"));
      return;
    }
    // Registers the device created by doCmd with the interface; every button listener below fires
    // through this same device.
    gui.addInputDevice(m_inputDevice);
    m_toolBar = new JToolBar(NAME);
    m_toolBar.setRollover(true);
    JButton selectAllButton = ViewUtilities.createImageButton("SelectAll",
        getImageURL("cib/cad/img/selectall.gif"), Messages
            .getString("view.cmds.AddSelectToolBar.5"));
    // The one-argument _CmdListener uses INTERRUPTING_COMMAND, so a click sends
    // "selectall;setagain selectall" as interrupting input.
    selectAllButton
        .addActionListener(new AddToolBar._CmdListener("selectall"));
    m_toolBar.add(selectAllButton);
    JButton selectByNameButton = ViewUtilities.createImageButton("SelectByName",
        getImageURL("cib/cad/img/selectbyname.gif"), Messages
            .getString("view.cmds.AddSelectToolBar.9"));
    selectByNameButton.addActionListener(new AddToolBar._CmdListener(
        "selectbyname"));
    m_toolBar.add(selectByNameButton);
    JButton selectByPickButton = ViewUtilities.createImageButton(
        "SelectByPick", getImageURL("cib/cad/img/selectbypick.gif"), Messages
            .getString("view.cmds.AddSelectToolBar.13"));
    selectByPickButton
        .addActionListener(new AddToolBar._CmdListener("selectbypick"));
    m_toolBar.add(selectByPickButton);
    // Separator
    m_toolBar.addSeparator();
    JButton unselectAllButton = ViewUtilities.createImageButton("UnselectAll",
        getImageURL("cib/cad/img/unselectall.gif"), Messages
            .getString("view.cmds.AddSelectToolBar.17"));
    unselectAllButton.addActionListener(new AddToolBar._CmdListener(
        "unselectall"));
    m_toolBar.add(unselectAllButton);
    JButton unselectByNameButton = ViewUtilities.createImageButton(
        "UnselectByName", getImageURL("cib/cad/img/unselectbyname.gif"),
        Messages.getString("view.cmds.AddSelectToolBar.21"));
    unselectByNameButton.addActionListener(new AddToolBar._CmdListener(
        "unselectbyname"));
    m_toolBar.add(unselectByNameButton);
    JButton unselectByPickButton = ViewUtilities.createImageButton(
        "UnselectByPick", getImageURL("cib/cad/img/unselectbypick.gif"),
        Messages.getString("view.cmds.AddSelectToolBar.25"));
    unselectByPickButton.addActionListener(new AddToolBar._CmdListener(
        "unselectbypick"));
    m_toolBar.add(unselectByPickButton);
    // Listener that enables/disables buttons when a command stops
    krnl.addListener(new Kernel.Listener() {
      public void cmdEnds(String cmdName) {
        Database db = krnl.getDatabase();
        Set<Component> compSet = db.getComponentSet();
        Set<Component> selSet = db.getSelectSet();
        // Select buttons stay enabled only while the two set sizes differ: with 5 components and 5
        // selected they are disabled, with 5 and 3 they are enabled, and an empty database with
        // nothing selected also disables them.
        selectAllButton.setEnabled(compSet.size() != selSet.size());
        selectByNameButton.setEnabled(compSet.size() != selSet.size());
        selectByPickButton.setEnabled(compSet.size() != selSet.size());
        // Unselect buttons are enabled only while the select set has members.
        unselectAllButton.setEnabled(!selSet.isEmpty());
        unselectByNameButton.setEnabled(!selSet.isEmpty());
        unselectByPickButton.setEnabled(!selSet.isEmpty());
      }
    });
    tbp.add(m_toolBar);
  }

}
