/*
 * Provides the shared command that places a named toolbar on the interface's toolbar panel. doCmd
 * prepares the panel and a fresh input device, then calls the subclass's _addToolBar to build and
 * attach the toolbar. Buttons forward command strings through the protected _CmdListener, which
 * fires them on that device only while it is enabled. The device stays disabled from its creation
 * until the toolbar is built and the panel revalidated.
 */
package cib.cad.view.cmds;

import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.view.GraphicalUserInterface;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.view.ToolBarLayout;
import cib.util.view.ViewUtilities;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Sets up a toolbar and fires commands from its buttons.
 */
public abstract class AddToolBar extends CmdAdapter {
  /**
   * Input types for _CmdListener: INPUT and any unlisted value send the command word alone, while
   * COMMAND and INTERRUPTING_COMMAND append a setagain for the same word.
   */
  public static final int INPUT = 0;
  public static final int COMMAND = 1;
  public static final int INTERRUPTING_COMMAND = 2;
  protected JToolBar m_toolBar;
  protected InputDeviceAdapter m_inputDevice;

  public void doCmd(Object context) throws CmdAbortedException {
    Kernel krnl = (Kernel) context;
    UserInterface ui = krnl.getUserInterface();
    GraphicalUserInterface gui = (GraphicalUserInterface) ui;
    if (gui.getToolBarPanel() == null) {
      gui.createToolBarPanel();
    }
    // Each run replaces the device, so m_inputDevice refers to the one made for the latest run of
    // this instance.
    m_inputDevice = new InputDeviceAdapter();
    m_inputDevice.setEnabled(false);
    JPanel tbp = gui.getToolBarPanel();
    // The layout is reset on every run, even when the panel already existed: left-aligned with 2
    // pixel gaps.
    ToolBarLayout layout = new ToolBarLayout();
    layout.setAlignment(FlowLayout.LEFT);
    layout.setHgap(2);
    layout.setVgap(2);
    tbp.setLayout(layout);
    _addToolBar(context);
    ViewUtilities.enableMenuIcons(true);
    tbp.revalidate();
    m_inputDevice.setEnabled(true);
  }

  protected void fireInput(String input) {
    if (m_inputDevice.isEnabled()) {
      m_inputDevice.fireInput(input);
    }
  }

  protected abstract void _addToolBar(Object context);

  protected class _CmdListener implements ActionListener {
    private String m_cmd = null;
    private int m_inputType = INTERRUPTING_COMMAND;

    public _CmdListener(String cmd) {
      m_cmd = cmd;
    }

    public _CmdListener(String cmd, int inputType) {
      m_cmd = cmd;
      m_inputType = inputType;
    }

    public void actionPerformed(ActionEvent e) {
      if (m_inputDevice.isEnabled()) {
        switch (m_inputType) {
        case COMMAND:
          // With cmd "undo" this sends "undo;setagain undo"; the interrupting case builds the same
          // string but passes it to fireInterruptingInput.
          m_inputDevice.fireInput(m_cmd + ";" + "setagain " + m_cmd);
          break;
        case INTERRUPTING_COMMAND:
          m_inputDevice.fireInterruptingInput(m_cmd + ";" + "setagain " + m_cmd);
          break;
        default:
          m_inputDevice.fireInput(m_cmd);
          break;
        }
      }
    }

  }

  protected URL getImageURL(String path) {
    return AddToolBar.class.getClassLoader().getResource(path);
  }

  protected boolean containsToolBar(JPanel panel, String name) {
    Component[] tbpComps = panel.getComponents();
    for (int i = 0; i < tbpComps.length; i++) {
      Component c = tbpComps[i];
      // Matches on the component name, which the JToolBar(String) constructor sets to the title
      // each subclass passes.
      if (c instanceof JToolBar && ((JToolBar) c).getName().equals(name)) {
        return true;
      }
    }
    return false;
  }
}
