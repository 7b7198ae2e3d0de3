/*
 * Builds a Swing tool bar of icon buttons, drop-down command menus and feature combo boxes, and
 * keeps their enabled and checked states in step with the kernel. Every button or menu item turns
 * a click into a text command string. That string goes through one private InputDeviceAdapter
 * registered with the graphical user interface, either as plain input or as interrupting input. A
 * Kernel.Listener then refreshes the controls. Before a command runs it disables undo, redo and
 * again. After a command it enables items from the database's component and selection sets and
 * from static modifier checks, and it syncs the preference check boxes.
 */
package cib.cad.view.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.ext.mod.Chamfer;
import cib.cad.ext.mod.DragPreferences;
import cib.cad.ext.mod.Extend;
import cib.cad.ext.mod.Fillet;
import cib.cad.ext.mod.Join;
import cib.cad.ext.mod.Offset;
import cib.cad.ext.mod.Smash;
import cib.cad.ext.mod.SplitSegments;
import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.cmds.ChangeFeatures;
import cib.cad.kernel.constr.ConLineSeg2D;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.lang.Messages;
import cib.cad.view.DrawPaintComboBox;
import cib.cad.view.FillPaintComboBox;
import cib.cad.view.FontFamilyComboBox;
import cib.cad.view.GraphicalUserInterface;
import cib.cad.view.LayerComboBox;
import cib.cad.view.LinePatternComboBox;
import cib.cad.view.LineWidthComboBox;
import cib.cad.view.TextSizeComboBox;
import cib.cad.view.VisibilityComboBox;
import cib.util.ExtendedMouseAdapter;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.view.ScrollableJPopupMenu;
import cib.util.view.SingleRowLayout;
import cib.util.view.ViewUtilities;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

/**
 * Command that, when run with a Kernel as context, installs the tool bar into that kernel's
 * graphical user interface. All Swing state it creates is held by local variables captured in
 * anonymous listeners. The only instance field is the input device.
 */
public class AddModernToolBar
	extends CmdAdapter {
	/**
	 * Input types a _CmdListener can use. COMMAND and INTERRUPTING_COMMAND also queue a setagain
	 * for the command, so the Again button can repeat it. INPUT sends the string unchanged.
	 */
	public static final int INPUT = 0;
	public static final int COMMAND = 1;
	public static final int INTERRUPTING_COMMAND = 2;
	public static final String NAME = "Windows tools";
	/**
	 * Channel through which every control of this tool bar sends its command text to the kernel.
	 * _CmdListener sends only while it is enabled.
	 */
	private InputDeviceAdapter m_inputDevice = new InputDeviceAdapter();
	/**
	 * Preferred size shared by every icon button made in _button.
	 */
	private static Dimension m_buttonDim = new Dimension(48, 32);
	/**
	 * Platform flags set once by the static block below. At most one of them becomes true; on any
	 * other system all three stay false.
	 */
	private static boolean MAC_OS = false;
	private static boolean WINDOWS = false;
	private static boolean LINUX = false;
	
	// Static:
	static {
		// The os.name value is lower-cased before the prefix tests, so "Windows 10" and "windows
		// 10" both set WINDOWS.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.startsWith("mac os x")) {
			MAC_OS = true;
		}
		else if (os.startsWith("windows")) {
			WINDOWS = true;
		}
		else if (os.startsWith("linux")) {
			LINUX = true;
		}
	}

	@Override
	public void doCmd(Object context)
	    throws CmdAbortedException {
		// The context must be a Kernel, and its user interface must be a GraphicalUserInterface;
		// otherwise the casts throw ClassCastException.
		Kernel krnl = (Kernel) context;
		// Initialization:
		GraphicalUserInterface gui = (GraphicalUserInterface) krnl
		    .getUserInterface();
		// The device is registered first but kept disabled while the controls are built, so
		// _CmdListener ignores any action fired before the final setEnabled(true).
		gui.addInputDevice(m_inputDevice);
		m_inputDevice.setEnabled(false);
		ViewUtilities.enableMenuIcons(false);

		// ToolBarPanel
		JPanel tbp = gui.createToolBarPanel();
		// Mouse listener to display or clear the button borders:
		MouseListener ml = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				JButton b = (JButton) e.getSource();
				if (b.isEnabled()) {
					b.setBorderPainted(true);
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				((JButton) e.getSource()).setBorderPainted(false);
			}
		};
		// Add continuation button at right:
		JButton continuationButton = new JButton("\u00BB"); // ">>"
		continuationButton.setFocusable(false);
		continuationButton.setBorderPainted(false);
		continuationButton.setBorder(new EmptyBorder(0, 2, 0, 2));
		continuationButton.setFont(new Font("sansserif", Font.PLAIN, 20));
		tbp.setLayout(new SingleRowLayout(continuationButton, 4));

		// Undo:
		JButton buttonUndo = _button("Tool_Undo.png", ml, null);
		buttonUndo.setEnabled(false);
		// A short click undoes one step. Holding the button opens a scrollable list of the
		// kernel's undoable commands instead.
		ExtendedMouseAdapter xma =
			new ExtendedMouseAdapter(1) {
				@Override
				public void mouseHolding(MouseEvent e) {
					// A new menu is built on every hold, so the list always reflects the kernel's
					// undo history at that moment.
					ScrollableJPopupMenu popupMenu = new ScrollableJPopupMenu();
					popupMenu.removeAll();
					ActionListener al = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// The selected index is turned into that many plus one undo steps. For
							// example, picking the item at index 2 builds "undo;undo;undo;" and
							// sends it as one input.
							int undoIndex = popupMenu.getSelectedIndex();
							String cmd = "";
							for (int i = 0; i <= undoIndex; i++) {
								cmd += "undo;";
							}
							// Sent with fireInput directly, so unlike _CmdListener this is not
							// gated by m_inputDevice.isEnabled() and is never interrupting.
							m_inputDevice.fireInput(cmd);
							popupMenu.setVisible(false);
						}
					};
					// Menu items appear in the iterator's order, and item i matches i+1 undo
					// steps. The code keeps that match only if this order is the order in which
					// undo applies the commands.
					Iterator<Cmd> undoableCmds = krnl.undoableCommandsIterator();
					while (undoableCmds.hasNext()) {
						Cmd cmd = undoableCmds.next();
						JMenuItem item = new JMenuItem(cmd.toString());
						item.addActionListener(al);
						popupMenu.add(item);
					}
					popupMenu.show(buttonUndo, 0, buttonUndo.getHeight());
				}
				
				@Override
				public void mouseClicked(MouseEvent e) {
					// Clicks with a click count of zero are ignored; any other click sends a
					// single "undo".
					if (e.getClickCount() != 0) {
						m_inputDevice.fireInput("undo");
					}
				}
			};
		// The same adapter is registered as both mouse and motion listener, because holding
		// detection may depend on both kinds of event.
		buttonUndo.addMouseListener(xma.asMouseInputListener());
		buttonUndo.addMouseMotionListener(xma.asMouseInputListener());
		tbp.add(_componentWithDescription(buttonUndo, Messages
		    .getString("view.cmds.AddModernToolBar.11"))); //$NON-NLS-1$

		// Redo:
		JButton buttonRedo = _button("Tool_Redo.png", ml, null);
		buttonRedo.setEnabled(false);
		// Redo mirrors undo. A click sends one "redo", and choosing the item at index n from the
		// held-button list sends n+1 "redo;" steps.
		xma =
			new ExtendedMouseAdapter(1) {
				@Override
				public void mouseHolding(MouseEvent e) {
					ScrollableJPopupMenu popupMenu = new ScrollableJPopupMenu();
					popupMenu.removeAll();
					ActionListener al = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							int redoIndex = popupMenu.getSelectedIndex();
							String cmd = "";
							for (int i = 0; i <= redoIndex; i++) {
								cmd += "redo;";
							}
							m_inputDevice.fireInput(cmd);
							popupMenu.setVisible(false);
						}
					};
					// Built from redoableCommandsIterator, in the same index-to-count pairing as
					// the undo list.
					Iterator<Cmd> redoableCmds = krnl.redoableCommandsIterator();
					while (redoableCmds.hasNext()) {
						Cmd cmd = redoableCmds.next();
						JMenuItem item = new JMenuItem(cmd.toString());
						item.addActionListener(al);
						popupMenu.add(item);
					}
					popupMenu.show(buttonRedo, 0, buttonRedo.getHeight());
				}
				
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() != 0) {
						m_inputDevice.fireInput("redo");
					}
				}
			};
		buttonRedo.addMouseListener(xma.asMouseInputListener());
		buttonRedo.addMouseMotionListener(xma.asMouseInputListener());
		tbp.add(_componentWithDescription(buttonRedo, Messages
		    .getString("view.cmds.AddModernToolBar.16"))); //$NON-NLS-1$

		// Again:
		JButton buttonAgain =
			_button("Tool_Again.png", ml, new _CmdListener("again", COMMAND));
		tbp.add(_componentWithDescription(buttonAgain, Messages
		    .getString("view.cmds.AddModernToolBar.19"))); //$NON-NLS-1$

		// Remove button:
		JButton buttonRemove =
			_button("Tool_Remove.png", ml, new _CmdListener("remove", COMMAND));
		tbp.add(_componentWithDescription(buttonRemove, Messages
		    .getString("view.cmds.AddModernToolBar.22"))); //$NON-NLS-1$

		// Add button:
		JButton buttonAdd = _button("Tool_Add.png", ml, null);
		tbp.add(_componentWithDescription(buttonAdd, Messages
		    .getString("view.cmds.AddModernToolBar.24"))); //$NON-NLS-1$
		JPopupMenu popupAdd = new JPopupMenu();
		JMenuItem item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.25")); //$NON-NLS-1$
		// The one-argument constructor uses INTERRUPTING_COMMAND, so each menu item here
		// interrupts a running command and also queues a setagain for its text.
		item.addActionListener(new _CmdListener("addline"));
		popupAdd.add(item);
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.27")); //$NON-NLS-1$
		item.addActionListener(new _CmdListener("addcircle"));
		popupAdd.add(item);
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.29")); //$NON-NLS-1$
		item.addActionListener(new _CmdListener("addarc"));
		popupAdd.add(item);
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.31")); //$NON-NLS-1$
		item.addActionListener(new _CmdListener("addpath"));
		popupAdd.add(item);
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.33")); //$NON-NLS-1$
		item.addActionListener(new _CmdListener("addbeziercurve"));
		popupAdd.add(item);
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.35")); //$NON-NLS-1$
		item.addActionListener(new _CmdListener("addrectangle"));
		popupAdd.add(item);
		popupAdd.addSeparator();
		// Add more:
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.36")); //$NON-NLS-1$
		item.addActionListener(new _CmdListener("addtext"));
		popupAdd.add(item);
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.37")); //$NON-NLS-1$
		item.addActionListener(new _CmdListener("addimage"));
		popupAdd.add(item);
		// Sub-menu for other:
		JMenu subMenu = new JMenu(Messages
		    .getString("view.cmds.AddModernToolBar.39")); //$NON-NLS-1$
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.40")); //$NON-NLS-1$
		// The whole string, including the text after the command name, is sent and repeated in
		// setagain, so Again replays the same arguments.
		item.addActionListener(new _CmdListener("adddxfgroup #menu(mm)"));
		subMenu.add(item);
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.41")); //$NON-NLS-1$
		item.addActionListener(new _CmdListener("addmacrocell"));
		subMenu.add(item);
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.42")); //$NON-NLS-1$
		item.addActionListener(new _CmdListener("adddxfgroup"));
		subMenu.add(item);
		popupAdd.add(subMenu);
		subMenu = new JMenu(Messages
		    .getString("view.cmds.AddModernToolBar.43")); //$NON-NLS-1$
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.44")); //$NON-NLS-1$
		// "adddim 0", "adddim 90" and plain "adddim" share one command name and differ only in the
		// argument text that follows it.
		item.addActionListener(new _CmdListener("adddim 0"));
		subMenu.add(item);
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.46")); //$NON-NLS-1$
		item.addActionListener(new _CmdListener("adddim 90"));
		subMenu.add(item);
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.48")); //$NON-NLS-1$
		item.addActionListener(new _CmdListener("adddim"));
		subMenu.add(item);
		item = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.50")); //$NON-NLS-1$
		item.addActionListener(new _CmdListener("adddimpar"));
		subMenu.add(item);
		popupAdd.add(subMenu);
		// Pressing the button again while the menu is open hides it; otherwise the menu drops down
		// just below the button's lower edge.
		buttonAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!popupAdd.isVisible()) {
					JButton button = (JButton) e.getSource();
					popupAdd.show(button, 0, button.getHeight());
				}
				else {
					popupAdd.setVisible(false);
				}
			}
		});

		// Select button:
		JButton buttonSelect = _button("Tool_Select.png", ml, null);
		tbp.add(_componentWithDescription(buttonSelect, Messages
		    .getString("view.cmds.AddModernToolBar.53"))); //$NON-NLS-1$

		// Declared as a local so the action listener below and the kernel listener can both reach
		// it. Its items are enabled or disabled in cmdEnds.
		final JPopupMenu popupSelect = new JPopupMenu();
		// Select menu:
		JMenuItem selectAllItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.54")); //$NON-NLS-1$
		// Select items are enabled only while the component and selection set sizes differ;
		// unselect items only while something is selected.
		selectAllItem.addActionListener(new _CmdListener("selectall"));
		popupSelect.add(selectAllItem);
		JMenuItem selectByNameItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.56")); //$NON-NLS-1$
		selectByNameItem.addActionListener(new _CmdListener("selectbyname"));
		popupSelect.add(selectByNameItem);
		JMenuItem selectByPickIntersectItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.58")); //$NON-NLS-1$
		selectByPickIntersectItem.addActionListener(new _CmdListener(
		    "selectbypick"));
		popupSelect.add(selectByPickIntersectItem);
		JMenuItem selectByPickInsideItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.60")); //$NON-NLS-1$
		selectByPickInsideItem.addActionListener(new _CmdListener(
		    "selectbypickinside"));
		popupSelect.add(selectByPickInsideItem);
		JMenuItem selectControlPointsItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.62")); //$NON-NLS-1$
		selectControlPointsItem
		    .addActionListener(new _CmdListener("selectPoints"));
		popupSelect.add(selectControlPointsItem);
		popupSelect.addSeparator();
		JMenuItem unselectAllItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.64")); //$NON-NLS-1$
		unselectAllItem.addActionListener(new _CmdListener("unselectall"));
		popupSelect.add(unselectAllItem);
		JMenuItem unselectByNameItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.66")); //$NON-NLS-1$
		unselectByNameItem
		    .addActionListener(new _CmdListener("unselectbyname"));
		popupSelect.add(unselectByNameItem);
		JMenuItem unselectByPickIntersectItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.68")); //$NON-NLS-1$
		unselectByPickIntersectItem.addActionListener(new _CmdListener(
		    "unselectbypick"));
		popupSelect.add(unselectByPickIntersectItem);
		JMenuItem unselectByPickInsideItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.70")); //$NON-NLS-1$
		unselectByPickInsideItem.addActionListener(new _CmdListener(
		    "unselectbypickinside"));
		popupSelect.add(unselectByPickInsideItem);
		JMenuItem unselectControlPointsItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.72")); //$NON-NLS-1$
		unselectControlPointsItem.addActionListener(new _CmdListener(
		    "unselectPoints"));
		popupSelect.add(unselectControlPointsItem);
		popupSelect.addSeparator();
		JMenuItem pickNearItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.74")); //$NON-NLS-1$
		pickNearItem.addActionListener(new _CmdListener("picknear"));
		popupSelect.add(pickNearItem);
		// Same show-or-hide toggle as the Add menu, anchored under the Select button.
		buttonSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!popupSelect.isVisible()) {
					JButton button = (JButton) e.getSource();
					popupSelect.show(button, 0, button.getHeight());
				}
				else {
					popupSelect.setVisible(false);
				}
			}
		});

		// Modify
		JButton buttonModify = _button("Tool_Modify.png", ml, null);
		tbp.add(_componentWithDescription(buttonModify, Messages
		    .getString("view.cmds.AddModernToolBar.77"))); //$NON-NLS-1$

		// cmdEnds scans this menu's children to decide whether the Modify button itself is
		// enabled, so every entry added here counts in that check.
		final JPopupMenu popupModify = new JPopupMenu();
		// Modify menu:
		JMenuItem translateItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.78")); //$NON-NLS-1$
		// Translate, rotate and both copy variants need a non-empty selection; the later entries
		// depend on the static isDoable checks.
		translateItem.addActionListener(new _CmdListener("translate"));
		popupModify.add(translateItem);
		JMenuItem rotateItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.80")); //$NON-NLS-1$
		rotateItem.addActionListener(new _CmdListener("rotate"));
		popupModify.add(rotateItem);
		popupModify.addSeparator();
		JMenuItem copyTranslateItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.82")); //$NON-NLS-1$
		copyTranslateItem.addActionListener(new _CmdListener("copy"));
		popupModify.add(copyTranslateItem);
		JMenuItem copyRotateItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.84")); //$NON-NLS-1$
		copyRotateItem.addActionListener(new _CmdListener("copyRotate"));
		popupModify.add(copyRotateItem);
		popupModify.addSeparator();
		JMenuItem extendItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.86")); //$NON-NLS-1$
		extendItem.addActionListener(new _CmdListener("extend"));
		popupModify.add(extendItem);
		JMenuItem trimItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.88")); //$NON-NLS-1$
		trimItem.addActionListener(new _CmdListener("trim"));
		popupModify.add(trimItem);
		JMenuItem offsetItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.90")); //$NON-NLS-1$
		offsetItem.addActionListener(new _CmdListener("offset"));
		popupModify.add(offsetItem);
		popupModify.addSeparator();
		JMenuItem connectItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.92")); //$NON-NLS-1$
		// Sends fillet with an argument of 0. It shares Fillet.isDoable() with the plain fillet
		// item, so both are always enabled together.
		connectItem.addActionListener(new _CmdListener("fillet 0"));
		popupModify.add(connectItem);
		JMenuItem filletItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.94")); //$NON-NLS-1$
		filletItem.addActionListener(new _CmdListener("fillet"));
		popupModify.add(filletItem);
		JMenuItem chamferItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.96")); //$NON-NLS-1$
		chamferItem.addActionListener(new _CmdListener("chamfer"));
		popupModify.add(chamferItem);
		popupModify.addSeparator();
		JMenuItem splitItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.98")); //$NON-NLS-1$
		// Split, break and change type all follow SplitSegments.isDoable().
		splitItem.addActionListener(new _CmdListener("split"));
		popupModify.add(splitItem);
		JMenuItem breakItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.100")); //$NON-NLS-1$
		breakItem.addActionListener(new _CmdListener("break"));
		popupModify.add(breakItem);
		JMenuItem changeTypeItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.102")); //$NON-NLS-1$
		changeTypeItem.addActionListener(new _CmdListener("changeType"));
		popupModify.add(changeTypeItem);
		popupModify.addSeparator();
		JMenuItem joinItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.104")); //$NON-NLS-1$
		joinItem.addActionListener(new _CmdListener("join"));
		popupModify.add(joinItem);
		JMenuItem smashItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.106")); //$NON-NLS-1$
		smashItem.addActionListener(new _CmdListener("smash"));
		popupModify.add(smashItem);
		popupModify.addSeparator();
		JMenuItem changeFeaturesItem = new JMenuItem(Messages
		    .getString("view.cmds.AddModernToolBar.108")); //$NON-NLS-1$
		changeFeaturesItem.addActionListener(new _CmdListener("changefeatures"));
		popupModify.add(changeFeaturesItem);
		// Toggle as for the other menus; it has no effect while cmdEnds has disabled the Modify
		// button.
		buttonModify.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!popupModify.isVisible()) {
					JButton button = (JButton) e.getSource();
					popupModify.show(button, 0, button.getHeight());
				}
				else {
					popupModify.setVisible(false);
				}
			}
		});

		// Preferences button:
		JButton buttonPrefs = _button("Tool_Config.png", ml, null);
		// Check box items whose clicks send prefs commands. Their checked state is overwritten in
		// cmdEnds from the static preference values, so after each command they show the real
		// setting rather than the last click.
		JPopupMenu popupPrefs = new JPopupMenu();
		JCheckBoxMenuItem itemPrefsAbsolute =
			new JCheckBoxMenuItem(Messages.getString("view.cmds.AddModernToolBar.109a"));
		// The prefs command is given a menu path through #menu(...) arguments: here the
		// Construction group, then the Absolute entry.
		itemPrefsAbsolute.addActionListener(new _CmdListener("prefs #menu(Construction) #menu(Absolute)"));
		popupPrefs.add(itemPrefsAbsolute);
		JCheckBoxMenuItem itemPrefsRelative =
			new JCheckBoxMenuItem(Messages.getString("view.cmds.AddModernToolBar.109b"));
		itemPrefsRelative.addActionListener(new _CmdListener("prefs #menu(Construction) #menu(Relative)"));
		popupPrefs.add(itemPrefsRelative);

		// Angle separator:
		popupPrefs.addSeparator();
		JCheckBoxMenuItem itemPrefsAngular =
			new JCheckBoxMenuItem(Messages.getString("view.cmds.AddModernToolBar.109c"));
		itemPrefsAngular.addActionListener(new _CmdListener("prefs #menu(Construction) #menu(Angular)"));
		popupPrefs.add(itemPrefsAngular);
		JCheckBoxMenuItem itemPrefsOrthogonal =
			new JCheckBoxMenuItem(Messages.getString("view.cmds.AddModernToolBar.109d"));
		itemPrefsOrthogonal.addActionListener(new _CmdListener("prefs #menu(Construction) #menu(Orthogonal)"));
		popupPrefs.add(itemPrefsOrthogonal);
		
		// Drag separator:
		popupPrefs.addSeparator();
		JCheckBoxMenuItem itemPrefsDragMoveComp =
			new JCheckBoxMenuItem(Messages.getString("view.cmds.AddModernToolBar.109e"));
		// The escaped quotes put literal double quotes around the two-word entry name in the
		// command string.
		itemPrefsDragMoveComp.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(\"Move comp\")"));
		popupPrefs.add(itemPrefsDragMoveComp);
		JCheckBoxMenuItem itemPrefsDragMovePoint =
			new JCheckBoxMenuItem(Messages.getString("view.cmds.AddModernToolBar.109f"));
		itemPrefsDragMovePoint.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(\"Move point\")"));
		popupPrefs.add(itemPrefsDragMovePoint);
		JCheckBoxMenuItem itemPrefsDragOffset =
			new JCheckBoxMenuItem(Messages.getString("view.cmds.AddModernToolBar.109g"));
		itemPrefsDragOffset.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(Offset)"));
		popupPrefs.add(itemPrefsDragOffset);
		JCheckBoxMenuItem itemPrefsDragExtend =
			new JCheckBoxMenuItem(Messages.getString("view.cmds.AddModernToolBar.109h"));
		itemPrefsDragExtend.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(Extend)"));
		popupPrefs.add(itemPrefsDragExtend);
		
		// Dragged components separator:
		popupPrefs.addSeparator();
		JCheckBoxMenuItem itemPrefsDragOriginal =
			new JCheckBoxMenuItem(Messages.getString("view.cmds.AddModernToolBar.109i"));
		itemPrefsDragOriginal.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(Original)"));
		popupPrefs.add(itemPrefsDragOriginal);
		JCheckBoxMenuItem itemPrefsDragClone =
			new JCheckBoxMenuItem(Messages.getString("view.cmds.AddModernToolBar.109j"));
		itemPrefsDragClone.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(Clone)"));
		popupPrefs.add(itemPrefsDragClone);
		
		// Listener:
		buttonPrefs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!popupPrefs.isVisible()) {
					JButton button = (JButton) e.getSource();
					popupPrefs.show(button, 0, button.getHeight());
				}
				else {
					popupPrefs.setVisible(false);
				}
			}
		});
		tbp.add(_componentWithDescription(buttonPrefs, Messages
		    .getString("view.cmds.AddModernToolBar.111"))); //$NON-NLS-1$

		// Info button:
		JButton buttonInfo = _button("Tool_Info.png", ml, null);
		// Menu of the condistance, conangle and conpoint commands. Neither these items nor the
		// Info button are touched by the kernel listener.
		JPopupMenu popupInfo = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem(Messages.getString("view.cmds.AddModernToolBar.112a"));
		menuItem.addActionListener(new _CmdListener("condistance"));
		popupInfo.add(menuItem);
		menuItem =
			new JMenuItem(Messages.getString("view.cmds.AddModernToolBar.112b"));
		menuItem.addActionListener(new _CmdListener("conangle"));
		popupInfo.add(menuItem);
		menuItem =
			new JMenuItem(Messages.getString("view.cmds.AddModernToolBar.112c"));
		menuItem.addActionListener(new _CmdListener("conpoint"));
		popupInfo.add(menuItem);
		buttonInfo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!popupInfo.isVisible()) {
					JButton button = (JButton) e.getSource();
					popupInfo.show(button, 0, button.getHeight());
				}
				else {
					popupInfo.setVisible(false);
				}
			}
		});
		tbp.add(_componentWithDescription(buttonInfo, Messages
		    .getString("view.cmds.AddModernToolBar.112d"))); //$NON-NLS-1$
		// Feature combo boxes:
		tbp.add(_componentWithDescription(new LayerComboBox(krnl, m_inputDevice),
		    Messages.getString("view.cmds.AddModernToolBar.113"))); //$NON-NLS-1$
		tbp.add(_componentWithDescription(new LineWidthComboBox(krnl, m_inputDevice),
		    Messages.getString("view.cmds.AddModernToolBar.114"))); //$NON-NLS-1$
		tbp.add(_componentWithDescription(new LinePatternComboBox(krnl, m_inputDevice),
		    Messages.getString("view.cmds.AddModernToolBar.115"))); //$NON-NLS-1$
		tbp.add(_componentWithDescription(new DrawPaintComboBox(krnl, m_inputDevice),
		    Messages.getString("view.cmds.AddModernToolBar.116"))); //$NON-NLS-1$
		tbp.add(_componentWithDescription(new FillPaintComboBox(krnl, m_inputDevice),
		    Messages.getString("view.cmds.AddModernToolBar.117"))); //$NON-NLS-1$
		tbp.add(_componentWithDescription(new FontFamilyComboBox(krnl, m_inputDevice),
		    Messages.getString("view.cmds.AddModernToolBar.118"))); //$NON-NLS-1$
		tbp.add(_componentWithDescription(new TextSizeComboBox(krnl, m_inputDevice),
		    Messages.getString("view.cmds.AddModernToolBar.119"))); //$NON-NLS-1$
		tbp.add(_componentWithDescription(new VisibilityComboBox(krnl, m_inputDevice),
		    Messages.getString("view.cmds.AddModernToolBar.120"))); //$NON-NLS-1$

		// Listener to krnl to enable/disable buttons from their state:
		krnl.addListener(new Kernel.Listener() {
			@Override
			public void waitingForCmd() {
				// The tooltip shows the first command from the undo iterator. When nothing can be
				// undone, the button is disabled and keeps the tooltip that cmdStarts cleared.
				boolean canUndoMore = krnl.canUndoMore();
				if (canUndoMore) {
					Iterator<Cmd> it = krnl.undoableCommandsIterator();
					if (it.hasNext()) {
						buttonUndo.setToolTipText(it.next().toString());
					}
				}
				buttonUndo.setEnabled(canUndoMore);
				boolean canRedoMore = krnl.canRedoMore();
				if (canRedoMore) {
					Iterator<Cmd> it = krnl.redoableCommandsIterator();
					if (it.hasNext()) {
						buttonRedo.setToolTipText(it.next().toString());
					}
				}
				buttonRedo.setEnabled(canRedoMore);
				// Again repeats the kernel's last command unless it was undo or redo with nothing
				// left. For example, if the last command was "undo" and canUndoMore() is false,
				// againCmd becomes null, the tooltip is set to null and the button is disabled.
				String againCmd = krnl.getLastCmd();
				// Disable again when the last undo / redo can't be repeated:
				if (againCmd != null) {
					if ((againCmd.equalsIgnoreCase("undo") && !canUndoMore)
					    || (againCmd.equalsIgnoreCase("redo") && !canRedoMore)) {
						againCmd = null;
					}
					buttonAgain.setToolTipText(againCmd);
				}
				buttonAgain.setEnabled(againCmd != null);
			}
			
			@Override
			public void cmdStarts(String cmdName) {
				buttonUndo.setEnabled(false);
				buttonUndo.setToolTipText(null);
				buttonRedo.setEnabled(false);
				buttonRedo.setToolTipText(null);
				buttonAgain.setEnabled(false);
				buttonAgain.setToolTipText(null);
			}
			
			@Override
			public void cmdEnds(String cmdName) {
				Database db = krnl.getDatabase();
				Set<Component> compSet = db.getComponentSet();
				Set<Component> selSet = db.getSelectSet();
				// Select/Unselect/PickNear:
				buttonRemove.setEnabled(!selSet.isEmpty());
				buttonSelect.setEnabled(!compSet.isEmpty());
				selectAllItem.setEnabled(compSet.size() != selSet.size());
				selectByNameItem.setEnabled(compSet.size() != selSet.size());
				selectByPickIntersectItem.setEnabled(compSet.size() != selSet.size());
				selectByPickInsideItem.setEnabled(compSet.size() != selSet.size());
				unselectAllItem.setEnabled(!selSet.isEmpty());
				unselectByNameItem.setEnabled(!selSet.isEmpty());
				unselectByPickIntersectItem.setEnabled(!selSet.isEmpty());
				unselectByPickInsideItem.setEnabled(!selSet.isEmpty());
				pickNearItem.setEnabled(!compSet.isEmpty());
				selectControlPointsItem.setEnabled(!compSet.isEmpty());
				unselectControlPointsItem.setEnabled(!selSet.isEmpty());
				// Modify menu:
				translateItem.setEnabled(!selSet.isEmpty());
				rotateItem.setEnabled(!selSet.isEmpty());
				copyTranslateItem.setEnabled(!selSet.isEmpty());
				copyRotateItem.setEnabled(!selSet.isEmpty());
				// These checks are static calls made without any argument taken from the database
				// or selection here.
				boolean toExtend = Extend.isDoable();
				extendItem.setEnabled(toExtend);
				trimItem.setEnabled(toExtend);
				offsetItem.setEnabled(Offset.isDoable());
				boolean toFillet = Fillet.isDoable();
				connectItem.setEnabled(toFillet);
				filletItem.setEnabled(toFillet);
				chamferItem.setEnabled(Chamfer.isDoable());
				boolean segmentsChangeable = SplitSegments.isDoable();
				splitItem.setEnabled(segmentsChangeable);
				breakItem.setEnabled(segmentsChangeable);
				changeTypeItem.setEnabled(segmentsChangeable);
				joinItem.setEnabled(Join.isDoable());
				smashItem.setEnabled(Smash.isDoable());
				changeFeaturesItem.setEnabled(ChangeFeatures.isDoable());
				// Disable category button if all associated menu items
				// are disabled:
				buttonModify.setEnabled(false);
				int nMenuItems = popupModify.getComponentCount();
				for (int i = 0; i < nMenuItems; i++) {
					java.awt.Component comp = popupModify.getComponent(i);
					if (comp instanceof JMenuItem && comp.isEnabled()) {
						buttonModify.setEnabled(true);
						break;
					}
				}
				// Reset menu preferences:
				itemPrefsAbsolute
				    .setState(!ConPoint2D.getRelCoordFlag());
				itemPrefsRelative
				    .setState(ConPoint2D.getRelCoordFlag());
				itemPrefsAngular
				    .setState(!ConLineSeg2D.isOrthogonalMode());
				itemPrefsOrthogonal
				    .setState(ConLineSeg2D.isOrthogonalMode());
				// Drag modes 0 to 3 check Move comp, Move point, Offset and Extend in that order.
				// Any other value leaves all four unchecked.
				itemPrefsDragMoveComp
					.setState(DragPreferences.getDragMode() == 0);
				itemPrefsDragMovePoint
					.setState(DragPreferences.getDragMode() == 1);
				itemPrefsDragOffset
					.setState(DragPreferences.getDragMode() == 2);
				itemPrefsDragExtend
					.setState(DragPreferences.getDragMode() == 3);
				itemPrefsDragOriginal
					.setState(!DragPreferences.getIsCloning());
				itemPrefsDragClone
					.setState(DragPreferences.getIsCloning());
			}
		});

		// Only now may _CmdListener send commands, after every control and the kernel listener are
		// in place.
		m_inputDevice.setEnabled(true);
	}

	// Association of a command name and an input type:
	protected class _CmdListener
		implements ActionListener {
		private String m_cmd = null;
		/**
		 * Defaults to INTERRUPTING_COMMAND when the one-argument constructor is used.
		 */
		private int m_inputType = INTERRUPTING_COMMAND;

		public _CmdListener(String cmd) {
			m_cmd = cmd;
		}

		public _CmdListener(String cmd,
		    int inputType) {
			m_cmd = cmd;
			m_inputType = inputType;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (m_inputDevice.isEnabled()) {
				switch (m_inputType) {
					case COMMAND:
						// For example, a COMMAND listener for "remove" sends "remove;setagain
						// remove" as one input, so the kernel then records remove as the command
						// Again repeats.
						m_inputDevice.fireInput(m_cmd + ";setagain " + m_cmd);
						break;
					case INTERRUPTING_COMMAND:
						m_inputDevice.fireInterruptingInput(m_cmd + ";setagain "
						    + m_cmd);
						break;
					// INPUT and any unknown type send the bare command, with no setagain and
					// without interrupting.
					default:
						m_inputDevice.fireInput(m_cmd);
				}
			}
		}
	}
	// _CmdListener

	// Retrieve image URL:
	private static URL getImageURL(String path) {
		return AddModernToolBar.class.getClassLoader().getResource(path);
	}
	
	// Build button and label for JPanel:
	private static JPanel _componentWithDescription(JComponent component,
	    String text) {
		// Add text:
		JLabel lb = new JLabel(text);
		lb.setFont(new Font("sansserif", Font.PLAIN, 10)); //$NON-NLS-1$
		lb.setAlignmentX(java.awt.Component.CENTER_ALIGNMENT);
		lb.setAlignmentY(java.awt.Component.BOTTOM_ALIGNMENT);
		component.setAlignmentX(java.awt.Component.CENTER_ALIGNMENT);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(component);
		// Combo boxes get a larger top inset than buttons, plus a strut before the caption of 3
		// pixels on Windows and 1 on Linux; on other systems no strut is added.
		if (component instanceof JComboBox) {
			panel.setBorder(new EmptyBorder(9, 0, 0, 0));
			if (WINDOWS) {
				panel.add(Box.createVerticalStrut(3));
			}
			else if (LINUX) {
				panel.add(Box.createVerticalStrut(1));
			}
		}
		else {
			panel.setBorder(new EmptyBorder(4, 0, 0, 0));
		}
		panel.add(lb);
		panel.setName(text);
		return panel;
	}
	
	// Create button:
	private static JButton _button(String name,
	    MouseListener ml,
	    _CmdListener cl) {
		URL url = getImageURL(
		    "cib/cad/img/" + name); //$NON-NLS-1$
		JButton button = new JButton(new ImageIcon(url));
		button.setFocusable(false);
		button.setBorderPainted(false);
		button.setPreferredSize(m_buttonDim);
		// The hover listener is skipped on macOS, so there buttons never show a border on
		// mouse-over.
		if (!MAC_OS) {
			button.addMouseListener(ml);
		}
		// A null listener leaves the button without an action of its own; the caller then attaches
		// one, or mouse handling as for undo and redo.
		if (cl != null) {
			button.addActionListener(cl);
		}
		return button;
	}
}
