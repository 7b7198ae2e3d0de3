/*
 * Builds the application's toolbar when run as a command with the kernel as context. Buttons,
 * popup menus and combo boxes turn user clicks into command strings and send them to the kernel
 * through one private input device. A kernel listener then keeps the toolbar in step with the
 * kernel: it clears the undo, redo and again buttons while a command runs, re-enables them with
 * tooltips when the kernel waits, and after each command enables menu items from the current
 * selection and syncs preference check marks. The input device is disabled while the toolbar is
 * built and enabled only after the listener is registered.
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

import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class AddMacToolBar extends CmdAdapter
{

	/**
	 * Input types for _CmdListener: INPUT sends the string as is, COMMAND and INTERRUPTING_COMMAND
	 * also append a "setagain" for the same string, and INTERRUPTING_COMMAND sends it as
	 * interrupting input.
	 */
	public static final int INPUT = 0;
	public static final int COMMAND = 1;
	public static final int INTERRUPTING_COMMAND = 2;

	public static final String NAME = "Tools";
	/**
	 * Every toolbar control sends its commands through this one device, and _CmdListener drops
	 * clicks while it is disabled.
	 */
	private InputDeviceAdapter m_inputDevice = new InputDeviceAdapter();
	/**
	 * Set by doCmd and read later by the mouse adapters and the kernel listener, so none of them
	 * may run before doCmd has run.
	 */
	private Kernel m_krnl = null;
	/**
	 * Initializes an instance of this class.
	 */
	public AddMacToolBar()
	{
		super();
	}


	/**
	 * The context must be a Kernel whose user interface is a GraphicalUserInterface; otherwise the
	 * casts below throw ClassCastException before anything is added.
	 */
	public void doCmd(Object context) throws CmdAbortedException
	{
		// Get the user interface and supporting classes
		m_krnl = (Kernel) context;
		GraphicalUserInterface gui = (GraphicalUserInterface) m_krnl.getUserInterface();
		ViewUtilities.enableMenuIcons(false);
		gui.createToolBarPanel();
		// All controls built below are added to this panel in order, so that order is their
		// left-to-right order in the single row.
		JPanel tbp = gui.getToolBarPanel();
		// The device is registered first and then disabled, so that a click during construction
		// sends nothing; it is enabled again as the last step.
		gui.addInputDevice(m_inputDevice);
		m_inputDevice.setEnabled(false);
		// Get images from Cocoa
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// Single row layout with a continuation button for overflowing items
		JButton continuationButton = new JButton("\u00bb");
		// Style 0 is Font.PLAIN.
		continuationButton.setFont(new Font("sansserif", 0, 20));
		continuationButton.putClientProperty("JButton.buttonType", "toolbar");
		tbp.setLayout(new SingleRowLayout(continuationButton, 5));
		Image image;
		// Undo/Redo button group
		ButtonGroup bg = new ButtonGroup();
		image = toolkit.getImage("NSImage://NSGoLeftTemplate");
		// The undo button starts disabled; waitingForCmd enables it once the kernel reports
		// something to undo.
		final JButton undoButton = createSegmentButton("segmentedTextured", "first", new ImageIcon(image), bg);
		undoButton.setEnabled(false);
		// On left-button hold the adapter shows a popup of undoable commands, and on a plain click
		// it sends a single undo.
		ExtendedMouseAdapter xma = new ExtendedMouseAdapter(MouseEvent.BUTTON1)
		{
			public void mouseHolding(MouseEvent e)
			{
				// A new popup is built on every hold, so its list always matches the kernel's undo
				// history at that moment.
				final ScrollableJPopupMenu popupMenu = new ScrollableJPopupMenu();
				popupMenu.removeAll();
				ActionListener al = new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Choosing the item at index i sends i + 1 undo commands joined by
						// semicolons; for the third item, index 2, the string is
						// "undo;undo;undo;".
						int undoIndex = popupMenu.getSelectedIndex();
						String cmd = "";
						for (int i = 0; i <= undoIndex; i++)
						{
							cmd += "undo;";
						}
						// This calls the device directly, not through _CmdListener, so it skips
						// the isEnabled check and sets no again command.
						m_inputDevice.fireInput(cmd);
						popupMenu.setVisible(false);
					}
				};
				// Menu items follow the iterator's order, which is what ties a selected index to
				// the number of undo steps.
				Iterator<Cmd> undoableCmds = m_krnl.undoableCommandsIterator();
				while (undoableCmds.hasNext())
				{
					Cmd cmd = undoableCmds.next();
					JMenuItem item = new JMenuItem(cmd.toString());
					item.addActionListener(al);
					popupMenu.add(item);
				}
				// Shows the popup with its top-left corner at the button's bottom-left corner.
				popupMenu.show(undoButton, 0, undoButton.getHeight());
			}

			public void mouseClicked(MouseEvent e)
			{
				// Simple mouse click
				if (e.getClickCount() != 0)
				{
					m_inputDevice.fireInput("undo");
				}
			}
		};
		// The adapter is attached as both a mouse listener and a motion listener, so it receives
		// press, release and drag events for the button.
		undoButton.addMouseListener(xma.asMouseInputListener());
		undoButton.addMouseMotionListener(xma.asMouseInputListener());
		image = toolkit.getImage("NSImage://NSGoRightTemplate");
		// Works like the undo button, but it reads the redo iterator and sends "redo" strings; for
		// example, index 1 sends "redo;redo;".
		final JButton redoButton = createSegmentButton("segmentedTextured", "last", new ImageIcon(image), bg);
		xma = new ExtendedMouseAdapter(MouseEvent.BUTTON1)
		{
			public void mouseHolding(MouseEvent e)
			{
				final ScrollableJPopupMenu popupMenu = new ScrollableJPopupMenu();
				popupMenu.removeAll();
				ActionListener al = new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						int redoIndex = popupMenu.getSelectedIndex();
						String cmd = "";
						for (int i = 0; i <= redoIndex; i++)
						{
							cmd += "redo;";
						}
						m_inputDevice.fireInput(cmd);
						popupMenu.setVisible(false);
					}
				};
				Iterator<Cmd> redoableCmds = m_krnl.redoableCommandsIterator();
				while (redoableCmds.hasNext())
				{
					Cmd cmd = redoableCmds.next();
					JMenuItem item = new JMenuItem(cmd.toString());
					item.addActionListener(al);
					popupMenu.add(item);
				}
				popupMenu.show(redoButton, 0, redoButton.getHeight());
			}

			public void mouseClicked(MouseEvent e)
			{
				// Simple mouse click
				if (e.getClickCount() != 0)
				{
					m_inputDevice.fireInput("redo");
				}
			}
		};
		redoButton.addMouseListener(xma.asMouseInputListener());
		redoButton.addMouseMotionListener(xma.asMouseInputListener());
		// Undo and redo are packed into one horizontal box so that they share a single description
		// label.
		tbp.add(_componentWithDescription(
			createLayoutComponent(undoButton, redoButton),
			Messages.getString("view.cmds.AddMacToolBar.17")));
		// Again button
		image = toolkit.getImage("NSImage://NSRefreshTemplate");
		final JButton buttonAgain = new JButton(new ImageIcon(image));
		buttonAgain.putClientProperty("JButton.buttonType", "textured");
		buttonAgain.setHorizontalTextPosition(SwingConstants.LEFT);
		buttonAgain.setFocusable(false);
		// As a COMMAND listener this sends "again;setagain again" through the normal input path.
		buttonAgain.addActionListener(new _CmdListener("again", COMMAND));
		tbp.add(_componentWithDescription(
			buttonAgain,
			Messages.getString("view.cmds.AddMacToolBar.22")));
		// Additional items
		image = toolkit.getImage("NSImage://NSAddTemplate");
		final JButton buttonAdd = new JButton(new ImageIcon(image));
		buttonAdd.putClientProperty("JButton.buttonType", "textured");
		buttonAdd.setHorizontalTextPosition(SwingConstants.LEFT);
		buttonAdd.setFocusable(false);
		final JPopupMenu popupAdd = new JPopupMenu();
		JMenuItem item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.26"));
		// The one-argument constructor leaves the type as INTERRUPTING_COMMAND, so this and every
		// other menu item built this way sends interrupting input plus a setagain.
		item.addActionListener(new _CmdListener("addline"));
		popupAdd.add(item);
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.28"));
		item.addActionListener(new _CmdListener("addcircle"));
		popupAdd.add(item);
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.30"));
		item.addActionListener(new _CmdListener("addarc"));
		popupAdd.add(item);
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.32"));
		item.addActionListener(new _CmdListener("addpath"));
		popupAdd.add(item);
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.34"));
		item.addActionListener(new _CmdListener("addbeziercurve"));
		popupAdd.add(item);
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.36"));
		item.addActionListener(new _CmdListener("addrectangle"));
		popupAdd.add(item);
		popupAdd.addSeparator();
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.37"));
		item.addActionListener(new _CmdListener("addtext"));
		popupAdd.add(item);
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.38"));
		item.addActionListener(new _CmdListener("addimage"));
		popupAdd.add(item);
		JMenu subMenu = new JMenu(Messages.getString("view.cmds.AddMacToolBar.39"));
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.40"));
		// Arguments after the command name, here and in the dimension items below, are passed
		// through as part of the command string.
		item.addActionListener(new _CmdListener("adddxfgroup #menu(mm)"));
		subMenu.add(item);
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.41"));
		item.addActionListener(new _CmdListener("addmacrocell"));
		subMenu.add(item);
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.42"));
		item.addActionListener(new _CmdListener("adddxfgroup"));
		subMenu.add(item);
		popupAdd.add(subMenu);
		subMenu = new JMenu(Messages.getString("view.cmds.AddMacToolBar.44"));
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.45"));
		item.addActionListener(new _CmdListener("adddim 0"));
		subMenu.add(item);
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.47"));
		item.addActionListener(new _CmdListener("adddim 90"));
		subMenu.add(item);
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.49"));
		item.addActionListener(new _CmdListener("adddim"));
		subMenu.add(item);
		item = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.51"));
		item.addActionListener(new _CmdListener("adddimpar"));
		subMenu.add(item);
		popupAdd.add(subMenu);
		// A click opens the popup below the button, and a second click while it is open hides it;
		// the select, modify, preferences and info buttons work the same way.
		buttonAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!popupAdd.isVisible())
				{
					JButton button =(JButton )e.getSource();
					popupAdd.show(button, 0, button.getHeight());
				}
				else
				{
					popupAdd.setVisible(false);
				}
			}
		});
		tbp.add(_componentWithDescription(
			buttonAdd,
			Messages.getString("view.cmds.AddMacToolBar.53")));
		// Remove button
		image = toolkit.getImage("NSImage://NSRemoveTemplate");
		final JButton buttonRemove = new JButton(new ImageIcon(image));
		buttonRemove.putClientProperty("JButton.buttonType", "textured");
		buttonRemove.setHorizontalTextPosition(SwingConstants.LEFT);
		buttonRemove.setFocusable(false);
		// Remove is sent as normal COMMAND input, not as interrupting input.
		buttonRemove.addActionListener(new _CmdListener("remove", COMMAND));
		tbp.add(_componentWithDescription(
			buttonRemove,
			Messages.getString("view.cmds.AddMacToolBar.58")));
		// Select button
		image = toolkit.getImage("NSImage://NSRevealFreestandingTemplate");
		final JButton buttonSelect = new JButton(new ImageIcon(image));
		buttonSelect.putClientProperty("JButton.buttonType", "textured");
		buttonSelect.setHorizontalTextPosition(SwingConstants.LEFT);
		buttonSelect.setFocusable(false);
		final JPopupMenu popupSelect = new JPopupMenu();
		final JMenuItem selectAllItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.62"));
		selectAllItem.addActionListener(new _CmdListener("selectall"));
		popupSelect.add(selectAllItem);
		final JMenuItem selectByNameItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.64"));
		selectByNameItem.addActionListener(new _CmdListener("selectbyname"));
		popupSelect.add(selectByNameItem);
		final JMenuItem selectByPickIntersectItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.66"));
		selectByPickIntersectItem.addActionListener(new _CmdListener("selectbypick"));
		popupSelect.add(selectByPickIntersectItem);
		final JMenuItem selectByPickInsideItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.68"));
		selectByPickInsideItem.addActionListener(new _CmdListener("selectbypickinside"));
		popupSelect.add(selectByPickInsideItem);
		final JMenuItem selectControlPointsItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.70"));
		// The initial enabled state of every select and unselect item is set in cmdEnds, from the
		// sizes of the component and selection sets.
		selectControlPointsItem.addActionListener(new _CmdListener("selectPoints"));
		popupSelect.add(selectControlPointsItem);
		popupSelect.addSeparator();
		final JMenuItem unselectAllItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.72"));
		unselectAllItem.addActionListener(new _CmdListener("unselectall"));
		popupSelect.add(unselectAllItem);
		final JMenuItem unselectByNameItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.74"));
		unselectByNameItem.addActionListener(new _CmdListener("unselectbyname"));
		popupSelect.add(unselectByNameItem);
		final JMenuItem unselectByPickIntersectItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.76"));
		unselectByPickIntersectItem.addActionListener(new _CmdListener("unselectbypick"));
		popupSelect.add(unselectByPickIntersectItem);
		final JMenuItem unselectByPickInsideItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.78"));
		unselectByPickInsideItem.addActionListener(new _CmdListener("unselectbypickinside"));
		popupSelect.add(unselectByPickInsideItem);
		final JMenuItem unselectControlPointsItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.80"));
		unselectControlPointsItem.addActionListener(new _CmdListener("unselectPoints"));
		popupSelect.add(unselectControlPointsItem);
		popupSelect.addSeparator();
		final JMenuItem pickNearItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.82"));
		pickNearItem.addActionListener(new _CmdListener("picknear"));
		popupSelect.add(pickNearItem);
		buttonSelect.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!popupSelect.isVisible())
				{
					JButton button =(JButton )e.getSource();
					popupSelect.show(button, 0, button.getHeight());
				}
				else
				{
					popupSelect.setVisible(false);
				}
			}
		});
		tbp.add(_componentWithDescription(
			buttonSelect,
			Messages.getString("view.cmds.AddMacToolBar.84")));
		// Modify button
		final JButton buttonModify = new JButton("\u238B");
		buttonModify.putClientProperty("JButton.buttonType", "textured");
		buttonModify.setHorizontalTextPosition(SwingConstants.LEFT);
		buttonModify.setFocusable(false);
		final JPopupMenu popupModify = new JPopupMenu();
		final JMenuItem translateItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.88"));
		translateItem.addActionListener(new _CmdListener("translate"));
		popupModify.add(translateItem);
		final JMenuItem rotateItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.90"));
		rotateItem.addActionListener(new _CmdListener("rotate"));
		popupModify.add(rotateItem);
		popupModify.addSeparator();
		final JMenuItem copyTranslateItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.92"));
		copyTranslateItem.addActionListener(new _CmdListener("copy"));
		popupModify.add(copyTranslateItem);
		final JMenuItem copyRotateItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.94"));
		copyRotateItem.addActionListener(new _CmdListener("copyRotate"));
		popupModify.add(copyRotateItem);
		popupModify.addSeparator();
		final JMenuItem extendItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.96"));
		extendItem.addActionListener(new _CmdListener("extend"));
		popupModify.add(extendItem);
		final JMenuItem trimItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.98"));
		trimItem.addActionListener(new _CmdListener("trim"));
		popupModify.add(trimItem);
		final JMenuItem offsetItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.100"));
		offsetItem.addActionListener(new _CmdListener("offset"));
		popupModify.add(offsetItem);
		popupModify.addSeparator();
		final JMenuItem connectItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.102"));
		// This item runs fillet with an argument of 0, while the next item runs fillet with no
		// argument.
		connectItem.addActionListener(new _CmdListener("fillet 0"));
		popupModify.add(connectItem);
		final JMenuItem filletItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.104"));
		filletItem.addActionListener(new _CmdListener("fillet"));
		popupModify.add(filletItem);
		final JMenuItem chamferItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.106"));
		chamferItem.addActionListener(new _CmdListener("chamfer"));
		popupModify.add(chamferItem);
		popupModify.addSeparator();
		final JMenuItem splitItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.108"));
		splitItem.addActionListener(new _CmdListener("split"));
		popupModify.add(splitItem);
		final JMenuItem breakItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.110"));
		breakItem.addActionListener(new _CmdListener("break"));
		popupModify.add(breakItem);
		final JMenuItem changeTypeItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.112"));
		changeTypeItem.addActionListener(new _CmdListener("changeType"));
		popupModify.add(changeTypeItem);
		popupModify.addSeparator();
		final JMenuItem joinItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.114"));
		joinItem.addActionListener(new _CmdListener("join"));
		popupModify.add(joinItem);
		final JMenuItem smashItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.116"));
		smashItem.addActionListener(new _CmdListener("smash"));
		popupModify.add(smashItem);
		popupModify.addSeparator();
		final JMenuItem changeFeaturesItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.118"));
		changeFeaturesItem.addActionListener(new _CmdListener("changefeatures"));
		popupModify.add(changeFeaturesItem);
		buttonModify.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!popupModify.isVisible())
				{
					JButton button =(JButton )e.getSource();
					popupModify.show(button, 0, button.getHeight());
				}
				else
				{
					popupModify.setVisible(false);
				}
			}
		});
		tbp.add(_componentWithDescription(
			buttonModify,
			Messages.getString("view.cmds.AddMacToolBar.120")));
		// Preferences button
		image = toolkit.getImage("NSImage://NSActionTemplate");
		final JButton buttonPrefs = new JButton(new ImageIcon(image));
		buttonPrefs.putClientProperty("JButton.buttonType", "textured");
		buttonPrefs.setHorizontalTextPosition(SwingConstants.LEFT);
		buttonPrefs.setFocusable(false);
		final JPopupMenu popupPrefs = new JPopupMenu();
		// The check marks on these preference items are overwritten in cmdEnds from the current
		// settings. A check that Swing toggles on click lasts only until the prefs command ends
		// and cmdEnds runs.
		final JCheckBoxMenuItem itemPrefsAbsolute = new JCheckBoxMenuItem(Messages.getString("view.cmds.AddMacToolBar.121a"));
		itemPrefsAbsolute.addActionListener(new _CmdListener("prefs #menu(Construction) #menu(Absolute)"));
		popupPrefs.add(itemPrefsAbsolute);
		final JCheckBoxMenuItem itemPrefsRelative = new JCheckBoxMenuItem(Messages.getString("view.cmds.AddMacToolBar.121b"));
		itemPrefsRelative.addActionListener(new _CmdListener("prefs #menu(Construction) #menu(Relative)"));
		popupPrefs.add(itemPrefsRelative);
		popupPrefs.addSeparator();
		final JCheckBoxMenuItem itemPrefsAngular = new JCheckBoxMenuItem(Messages.getString("view.cmds.AddMacToolBar.121c"));
		itemPrefsAngular.addActionListener(new _CmdListener("prefs #menu(Construction) #menu(Angular)"));
		popupPrefs.add(itemPrefsAngular);
		final JCheckBoxMenuItem itemPrefsOrthogonal = new JCheckBoxMenuItem(Messages.getString("view.cmds.AddMacToolBar.121d"));
		itemPrefsOrthogonal.addActionListener(new _CmdListener("prefs #menu(Construction) #menu(Orthogonal)"));
		popupPrefs.add(itemPrefsOrthogonal);
		popupPrefs.addSeparator();
		final JCheckBoxMenuItem itemPrefsDragMoveComp = new JCheckBoxMenuItem(Messages.getString("view.cmds.AddMacToolBar.121e"));
		// The option name contains a space, so it is quoted inside the command string.
		itemPrefsDragMoveComp.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(\"Move comp\")"));
		popupPrefs.add(itemPrefsDragMoveComp);
		final JCheckBoxMenuItem itemPrefsDragMovePoint = new JCheckBoxMenuItem(Messages.getString("view.cmds.AddMacToolBar.121f"));
		itemPrefsDragMovePoint.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(\"Move point\")"));
		popupPrefs.add(itemPrefsDragMovePoint);
		final JCheckBoxMenuItem itemPrefsDragOffset = new JCheckBoxMenuItem(Messages.getString("view.cmds.AddMacToolBar.121g"));
		itemPrefsDragOffset.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(Offset)"));
		popupPrefs.add(itemPrefsDragOffset);
		final JCheckBoxMenuItem itemPrefsDragExtend = new JCheckBoxMenuItem(Messages.getString("view.cmds.AddMacToolBar.121h"));
		itemPrefsDragExtend.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(Extend)"));
		popupPrefs.add(itemPrefsDragExtend);
		popupPrefs.addSeparator();
		final JCheckBoxMenuItem itemPrefsDragOriginal = new JCheckBoxMenuItem(Messages.getString("view.cmds.AddMacToolBar.121i"));
		itemPrefsDragOriginal.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(Original)"));
		popupPrefs.add(itemPrefsDragOriginal);
		final JCheckBoxMenuItem itemPrefsDragClone = new JCheckBoxMenuItem(Messages.getString("view.cmds.AddMacToolBar.121j"));
		itemPrefsDragClone.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(Clone)"));
		popupPrefs.add(itemPrefsDragClone);
		buttonPrefs.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!popupPrefs.isVisible())
				{
					JButton button =(JButton )e.getSource();
					popupPrefs.show(button, 0, button.getHeight());
				}
				else
				{
					popupPrefs.setVisible(false);
				}
			}
		});
		tbp.add(_componentWithDescription(
			buttonPrefs,
			Messages.getString("view.cmds.AddMacToolBar.125")));
		// Info button
		JButton buttonInfo = new JButton("<html><b><i>  i  </i></b></html>");
		buttonInfo.putClientProperty("JButton.buttonType", "textured");
		buttonInfo.setHorizontalTextPosition(SwingConstants.LEFT);
		buttonInfo.setFocusable(false);
		final JPopupMenu popupInfo = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.125a"));
		menuItem.addActionListener(new _CmdListener("condistance"));
		popupInfo.add(menuItem);
		menuItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.125b"));
		menuItem.addActionListener(new _CmdListener("conangle"));
		popupInfo.add(menuItem);
		menuItem = new JMenuItem(Messages.getString("view.cmds.AddMacToolBar.125c"));
		menuItem.addActionListener(new _CmdListener("conpoint"));
		popupInfo.add(menuItem);
		buttonInfo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!popupInfo.isVisible())
				{
					JButton button =(JButton )e.getSource();
					popupInfo.show(button, 0, button.getHeight());
				}
				else
				{
					popupInfo.setVisible(false);
				}
			}
		});
		tbp.add(_componentWithDescription(
			buttonInfo,
			Messages.getString("view.cmds.AddMacToolBar.125d")));
		// Layers
		tbp.add(_componentWithDescription(
			new LayerComboBox(m_krnl, m_inputDevice),
			Messages.getString("view.cmds.AddMacToolBar.126")));
		// Line width
		tbp.add(_componentWithDescription(
			new LineWidthComboBox(m_krnl, m_inputDevice),
			Messages.getString("view.cmds.AddMacToolBar.127")));
		// Line pattern
		tbp.add(_componentWithDescription(
			new LinePatternComboBox(m_krnl, m_inputDevice),
			Messages.getString("view.cmds.AddMacToolBar.128")));
		// Draw paint
		tbp.add(_componentWithDescription(
			new DrawPaintComboBox(m_krnl, m_inputDevice),
			Messages.getString("view.cmds.AddMacToolBar.129")));
		// Fill paint
		tbp.add(_componentWithDescription(
			new FillPaintComboBox(m_krnl, m_inputDevice),
			Messages.getString("view.cmds.AddMacToolBar.130")));
		// Font family
		tbp.add(_componentWithDescription(
			new FontFamilyComboBox(m_krnl, m_inputDevice),
			Messages.getString("view.cmds.AddMacToolBar.131")));
		// Text size
		tbp.add(_componentWithDescription(
			new TextSizeComboBox(m_krnl, m_inputDevice),
			Messages.getString("view.cmds.AddMacToolBar.132")));
		// Visibility
		tbp.add(_componentWithDescription(
			new VisibilityComboBox(m_krnl, m_inputDevice),
			Messages.getString("view.cmds.AddMacToolBar.133")));
		// Add classes to the kernel's listener mechanism
		m_krnl.addListener(new Kernel.Listener()
		{
			// Undo and redo are each enabled exactly when the kernel says more can be done. Their
			// tooltips show the first command from the matching iterator. If the iterator is empty
			// the tooltip keeps its old text, which is often the null set by cmdStarts.
			public void waitingForCmd()
			{
				// Enable/Disable and set text on undo and redo buttons
				boolean canUndoMore = m_krnl.canUndoMore();
				if (canUndoMore)
				{
					Iterator<Cmd> it = m_krnl.undoableCommandsIterator();
					if (it.hasNext())
						undoButton.setToolTipText(it.next().toString());
				}
				undoButton.setEnabled(canUndoMore);
				boolean canRedoMore = m_krnl.canRedoMore();
				if (canRedoMore)
				{
					Iterator<Cmd> it = m_krnl.redoableCommandsIterator();
					if (it.hasNext())
						redoButton.setToolTipText(it.next().toString());
				}
				redoButton.setEnabled(canRedoMore);
				// Set current 'again' command
				String againCmd = m_krnl.getLastCmd();
				// The again button is disabled when there is no last command. It is also disabled
				// when the last command is undo with nothing left to undo, or redo with nothing
				// left to redo. In those two cases the tooltip is set to null.
				if (againCmd != null)
				{
					if ((againCmd.equalsIgnoreCase("undo") && !canUndoMore)
						|| (againCmd.equalsIgnoreCase("redo") && !canRedoMore))
							againCmd = null;
					buttonAgain.setToolTipText(againCmd);
				}
				buttonAgain.setEnabled(againCmd != null);
			}

			// All three history buttons are disabled and their tooltips cleared for as long as a
			// command runs; waitingForCmd restores them.
			public void cmdStarts(String cmdName)
			{
				// Disable while a command is running
				undoButton.setEnabled(false);
				undoButton.setToolTipText(null);
				redoButton.setEnabled(false);
				redoButton.setToolTipText(null);
				buttonAgain.setEnabled(false);
				buttonAgain.setToolTipText(null);
			}

			// Runs after each command, so the enabled states below always reflect the database as
			// that command left it.
			public void cmdEnds(String cmdName)
			{
				Database db = m_krnl.getDatabase();
				Set<Component> compSet = db.getComponentSet();
				Set<Component> selSet = db.getSelectSet();
				// Remove and Select menu/button
				buttonRemove.setEnabled(!selSet.isEmpty());
				buttonSelect.setEnabled(!compSet.isEmpty());
				// The select items stay enabled while the two sets differ in size; for example,
				// with 5 components and 5 selected they are disabled, and with 5 components and 3
				// selected they are enabled.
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
				// Modify menu/button
				translateItem.setEnabled(!selSet.isEmpty());
				rotateItem.setEnabled(!selSet.isEmpty());
				copyTranslateItem.setEnabled(!selSet.isEmpty());
				copyRotateItem.setEnabled(!selSet.isEmpty());
				// Extend and trim share one check, and so do split, break and change type; each
				// other modify item is enabled by its own class's isDoable result.
				boolean toExtend = Extend.isDoable();
				extendItem.setEnabled(toExtend);
				trimItem.setEnabled(toExtend);
				offsetItem.setEnabled(Offset.isDoable());
				boolean toOffset = offsetItem.isEnabled();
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
				// The modify button is enabled only if at least one JMenuItem in its popup is
				// enabled. Separators are not JMenuItems and are skipped, and the loop stops at
				// the first enabled item.
				buttonModify.setEnabled(false);
				int nMenuItems = popupModify.getComponentCount();
				for (int i = 0; i < nMenuItems; i++)
				{
					java.awt.Component comp = popupModify.getComponent(i);
					if (comp instanceof JMenuItem)
					{
						if (comp.isEnabled())
						{
							buttonModify.setEnabled(true);
							break;
						}
					}
				}
				// Preferences
				itemPrefsAbsolute.setState(!ConPoint2D.getRelCoordFlag());
				itemPrefsRelative.setState(ConPoint2D.getRelCoordFlag());
				itemPrefsAngular.setState(!ConLineSeg2D.isOrthogonalMode());
				itemPrefsOrthogonal.setState(ConLineSeg2D.isOrthogonalMode());
				// Drag modes 0 to 3 each check one of the four drag items; any other mode value
				// leaves all four unchecked.
				itemPrefsDragMoveComp.setState(DragPreferences.getDragMode() == 0);
				itemPrefsDragMovePoint.setState(DragPreferences.getDragMode() == 1);
				itemPrefsDragOffset.setState(DragPreferences.getDragMode() == 2);
				itemPrefsDragExtend.setState(DragPreferences.getDragMode() == 3);
				itemPrefsDragOriginal.setState(!DragPreferences.getIsCloning());
				itemPrefsDragClone.setState(DragPreferences.getIsCloning());
			}
		});
		// Enabled only after every control and the listener are in place, so _CmdListener drops
		// clicks made before this point.
		m_inputDevice.setEnabled(true);
	}

	/**
	 * Creates a vertical panel that has component at the top and a small line of text at
	 * the bottom to describe what the component means.
	 *
	 * @param component the component to describe.
	 * @param text the text to use as the reference description.
	 */
	private static JPanel _componentWithDescription(final JComponent component, final String text)
	{
		// The label uses a 10-point plain font. Both the label and the component are centred with
		// an X alignment of 0.5, so the BoxLayout stacks them on a shared centre line.
		JLabel lb = new JLabel(text);
		lb.setFont(new Font("sansserif", Font.PLAIN, 10));
		lb.setAlignmentX(0.5f);
		component.setAlignmentX(0.5f);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(component);
		panel.add(lb);
		// The panel takes the description text as its name, so every labelled item can be found by
		// that text.
		panel.setName(text);
		return panel;
	}

	/**
	 * Turns a menu item or button click into a command string on the shared input device; the type
	 * chosen at construction decides how the string is sent.
	 */
	protected class _CmdListener implements java.awt.event.ActionListener
	{
		private String m_cmd = null;
		/**
		 * Defaults to INTERRUPTING_COMMAND, so the one-argument constructor makes an interrupting
		 * listener.
		 */
		private int m_inputType = INTERRUPTING_COMMAND;

		public _CmdListener(final String cmd)
		{
			m_cmd = cmd;
		}

		public _CmdListener(final String cmd, final int inputType)
		{
			m_cmd = cmd;
			m_inputType = inputType;
		}

		public void actionPerformed(final java.awt.event.ActionEvent e)
		{
			// Clicks are ignored while the device is disabled, which covers the time doCmd spends
			// building the toolbar.
			if (m_inputDevice.isEnabled())
			{
				switch (m_inputType)
				{
					case COMMAND:
						// Fire the command and register it as the 'again' command
						m_inputDevice.fireInput(m_cmd + ";setagain " + m_cmd);
						break;

					case INTERRUPTING_COMMAND:
						// Fire as interrupting input and register it as the 'again' command
						m_inputDevice.fireInterruptingInput(m_cmd + ";setagain " + m_cmd);
						break;

					case INPUT:
					// INPUT and any unrecognised type send the bare string, with no setagain.
					default:
						m_inputDevice.fireInput(m_cmd);
						break;
				}
			}
		}
	}

	/**
	 * Creates a button for use in a segmented button bar.
	 *
	 * @param style the style of the segmented button.
	 * @param position the position of the segmented button.
	 * @param icon the icon to use on the button or null for none.
	 * @param buttonGrp the button group to use for this button.
	 *
	 * @return the segment button created and added to the group button provided.
	 */
	private static JButton createSegmentButton(
		final String style, final String position, final ImageIcon icon, final ButtonGroup buttonGrp)
	{
		// The two client properties are read by the macOS Aqua look and feel, which uses them to
		// draw the button as one segment of a segmented control at the given position.
		final JButton segmentButton = new JButton(icon);
		segmentButton.putClientProperty("JButton.buttonType", style);
		segmentButton.putClientProperty("JButton.segmentPosition", position);
		// Adding the button to the group pairs it with the other segment; the group is shared by
		// undo and redo.
		buttonGrp.add(segmentButton);
		segmentButton.setFocusable(false);
		return segmentButton;
	}

	/**
	 * Creates a layout component with two buttons laid out horizontally using the Box
	 * container classes.
	 *
	 * @param firstButton the first button to lay out.
	 * @param lastButton the second button to lay out.
	 *
	 * @return the JComponent showing the two buttons
	 */
	public static JComponent createLayoutComponent(
		final JButton firstButton, final JButton lastButton)
	{
		// Buttons are placed left to right in argument order, with no gap between them.
		final Box layoutBox = Box.createHorizontalBox();
		layoutBox.add(firstButton);
		layoutBox.add(lastButton);
		return layoutBox;
	}
}
