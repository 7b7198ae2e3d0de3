package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Puts up the default menus in their order: File, Edit, Attributes, Add,
 * Modify, Misc, Info, Window, (the hidden Develop menu,) Help. The menus are
 * the commands that AddViewCmds registers.
 */
public class AddDefaultMenus extends CmdAdapter {
	/**
	 * Each command appends its menu to the bar, so this array order is the left-to-right order of
	 * the menus.
	 */
	private static final String[] MENU_CMDS = { "AddFileMenu", "AddEditMenu", "AddAttributesMenu", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		"AddAddMenu", "AddModifyMenu", "AddMiscMenu", "AddInfoMenu", "AddWindowMenu" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		for (String cmd : MENU_CMDS) {
			krnl.doCmd(cmd, ""); //$NON-NLS-1$
		}
		// Develop is built directly, not through krnl.doCmd. It comes after Window and just before
		// Help, so Help stays last.
		new AddDevelopMenu().doCmd(krnl);
		krnl.doCmd("AddHelpMenu", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
