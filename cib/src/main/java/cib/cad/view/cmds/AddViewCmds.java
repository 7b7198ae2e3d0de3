/*
 * Registers the view commands with the kernel under their command names, in three groups: menu
 * builders, toolbar builders and a few basic view commands. Each name is mapped to the class the
 * kernel runs for it. Nothing here builds a menu or toolbar itself; that is left to the registered
 * classes.
 */
package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

public class AddViewCmds extends CmdAdapter {

  /**
   * The context must be the Kernel; any other object fails the cast with a ClassCastException.
   */
  public void doCmd(Object context) throws CmdAbortedException {
    Kernel krnl = (Kernel) context;
    /* Menus */
    krnl.addCmd("AddDefaultMenus", AddDefaultMenus.class); //$NON-NLS-1$
    krnl.addCmd("AddFileMenu", AddFileMenu.class); //$NON-NLS-1$
    krnl.addCmd("AddEditMenu", AddEditMenu.class); //$NON-NLS-1$
    krnl.addCmd("AddAttributesMenu", AddAttributesMenu.class); //$NON-NLS-1$
    krnl.addCmd("AddAddMenu", AddAddMenu.class); //$NON-NLS-1$
    krnl.addCmd("AddModifyMenu", AddModifyMenu.class); //$NON-NLS-1$
    krnl.addCmd("AddMiscMenu", AddMiscMenu.class); //$NON-NLS-1$
    krnl.addCmd("AddInfoMenu", AddInfoMenu.class); //$NON-NLS-1$
    krnl.addCmd("AddWindowMenu", AddWindowMenu.class); //$NON-NLS-1$
    krnl.addCmd("AddHelpMenu", AddHelpMenu.class); //$NON-NLS-1$
    /* Toolbars */
    krnl.addCmd("AddDefaultTools", AddDefaultToolBars.class); //$NON-NLS-1$
    // Toolbar commands are registered under names ending in Tool rather than the class names
    // ending in ToolBar, so AddUndoTool runs AddUndoToolBar.
    krnl.addCmd("AddFileTool", AddFileToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddUndoTool", AddUndoToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddSelectTool", AddSelectToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddCompTool", AddCompToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddDimTool", AddDimToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddModifyTool", AddModifyToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddMiscTool", AddMiscToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddInfoTool", AddInfoToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddWindowTool", AddWindowToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddLayerTool", AddLayerToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddLineWidthTool", AddLineWidthToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddLinePatternTool", AddLinePatternToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddDrawPaintTool", AddDrawPaintToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddFillPaintTool", AddFillPaintToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddFontFamilyTool", AddFontFamilyToolBar.class); //$NON-NLS-1$
    krnl.addCmd("AddTextSizeTool", AddTextSizeToolBar.class); //$NON-NLS-1$
    /* Basic commands */
    krnl.addCmd("PutViewController", PutViewController.class); //$NON-NLS-1$
    krnl.addCmd("AddMenuItem", AddMenuItem.class); //$NON-NLS-1$
    krnl.addCmd("ClearInfoArea", ClearInfoArea.class); //$NON-NLS-1$
  }

}
