/*
 * Builds the Modify drop-down on the main window's menu bar and keeps its items' enabled state in
 * step with the database selection. _addMenu takes the kernel as its context and reaches the GUI
 * and menu bar through it. It returns early if a menu under NAME is already there. Otherwise it
 * adds the input device and fills m_menu with an attribute submenu and bands of command items,
 * each carrying a _CmdListener with its command string. It then attaches a MenuListener and
 * finally puts m_menu on the bar. Each time the menu opens, that listener reads the select set and
 * the isDoable tests of the modify, group and feature commands to enable or disable every item.
 */
package cib.cad.view.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentImage;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.ext.mod.Chamfer;
import cib.cad.ext.mod.CloseGroup;
import cib.cad.ext.mod.Extend;
import cib.cad.ext.mod.Fillet;
import cib.cad.ext.mod.GroupComponents;
import cib.cad.ext.mod.Join;
import cib.cad.ext.mod.Offset;
import cib.cad.ext.mod.OpenGroup;
import cib.cad.ext.mod.Smash;
import cib.cad.ext.mod.SplitSegments;
import cib.cad.ext.mod.UngroupComponents;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.cmds.AddStringFeature;
import cib.cad.kernel.cmds.AddTextFeature;
import cib.cad.kernel.cmds.ChangeFeatures;
import cib.cad.kernel.cmds.RemoveFeature;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * All construction happens in _addMenu. TEXT is the shown label and NAME the fixed key used for
 * the duplicate check and for the created menu.
 */
public class AddModifyMenu extends AddMenu {
  /**
   * Localised label of the top-level menu, read from the message bundle once when the class is
   * initialised.
   */
  public static final String TEXT = Messages.getString("view.cmds.AddModifyMenu.0"); //$NON-NLS-1$
  /**
   * Untranslated key passed both to containsMenu and to createMenu, so the duplicate test does not
   * depend on the locale's label.
   */
  public static final String NAME = "Modify"; //$NON-NLS-1$

  @Override
  protected void _addMenu(Object context) {
    // The context must be a Kernel, or this cast throws ClassCastException. The next cast likewise
    // needs the kernel's user interface to be a GraphicalUserInterface.
    Kernel krnl = (Kernel) context;
    GraphicalUserInterface gui = (GraphicalUserInterface)
        krnl.getUserInterface();
    JMenuBar menuBar = gui.getJMenuBar();

    // Check if the menu was previously added
    if (containsMenu(menuBar, NAME)) {
      // A second call finds the existing menu, only logs to standard error and returns. The bar is
      // left unchanged and the input-device step below is skipped.
      System.err.println(Messages.getString("view.cmds.AddModifyMenu.1") + NAME + Messages.getString("view.cmds.AddModifyMenu.2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      return;
    }

    // Done only past the duplicate check, so the input device is added once for each menu that
    // actually goes on the bar.
    gui.addInputDevice(m_inputDevice);

    // m_menu is inherited state. It is filled in below and only placed on the menu bar at the very
    // end, after the MenuListener is attached.
    m_menu = ViewUtilities.createMenu(TEXT, NAME, KeyEvent.VK_M);

    // Attribute menu
    JMenu attributeMenu = ViewUtilities.createMenu(
      Messages.getString("view.cmds.AddModifyMenu.3"), KeyEvent.VK_A); //$NON-NLS-1$
    attributeMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));

    // Set Layer Command
    JMenuItem item =
        ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddModifyMenu.4"), null, 'L', 0, 0, //$NON-NLS-1$
            Messages.getString("view.cmds.AddModifyMenu.5")); //$NON-NLS-1$
    // The command string is given to _CmdListener separately from the localised label, so changing
    // the label in the message bundle leaves this string untouched.
    item.addActionListener(new _CmdListener("setlayer")); //$NON-NLS-1$
    attributeMenu.add(item);

    // Modify Attributes by Layer Command
    item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddModifyMenu.7"), //$NON-NLS-1$
        getImageURL("cib/cad/img/modattbylayer.gif"), 'G', 0, 0, //$NON-NLS-1$ //$NON-NLS-2$
            Messages.getString("view.cmds.AddModifyMenu.9")); //$NON-NLS-1$
    item.addActionListener(new _CmdListener("modattbylayer")); //$NON-NLS-1$
    attributeMenu.add(item);

    // Separates the two layer-related items from the per-attribute ones below.
    attributeMenu.addSeparator();

    // Modify Line Width Command
    item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddModifyMenu.11"), //$NON-NLS-1$
        getImageURL("cib/cad/img/modlinewidth.gif"), 'w', 0, 0, //$NON-NLS-1$ //$NON-NLS-2$
            Messages.getString("view.cmds.AddModifyMenu.13")); //$NON-NLS-1$
    item.addActionListener(new _CmdListener("modlinewidth")); //$NON-NLS-1$
    attributeMenu.add(item);

    // Modify Line Pattern Command
    item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddModifyMenu.15"), //$NON-NLS-1$
        getImageURL("cib/cad/img/modlinepattern.gif"), 'p', 0, 0, //$NON-NLS-1$ //$NON-NLS-2$
            Messages.getString("view.cmds.AddModifyMenu.17")); //$NON-NLS-1$
    item.addActionListener(new _CmdListener("modlinepattern")); //$NON-NLS-1$
    attributeMenu.add(item);

    // Modify Draw Paint Command
    item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddModifyMenu.19"), //$NON-NLS-1$
        getImageURL("cib/cad/img/moddrawpaint.gif"), 'D', 0, 0, //$NON-NLS-1$ //$NON-NLS-2$
            Messages.getString("view.cmds.AddModifyMenu.21")); //$NON-NLS-1$
    item.addActionListener(new _CmdListener("moddrawpaint")); //$NON-NLS-1$
    attributeMenu.add(item);

    // Modify Fill Paint Command
    item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddModifyMenu.23"), //$NON-NLS-1$
        getImageURL("cib/cad/img/modfillpaint.gif"), 'F', 0, 0, //$NON-NLS-1$ //$NON-NLS-2$
            Messages.getString("view.cmds.AddModifyMenu.25")); //$NON-NLS-1$
    item.addActionListener(new _CmdListener("modfillpaint")); //$NON-NLS-1$
    attributeMenu.add(item);

    // Modify Font Family Command
    item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddModifyMenu.27"), //$NON-NLS-1$
        getImageURL("cib/cad/img/modfontfamily.gif"), 'o', 0, 0, //$NON-NLS-1$ //$NON-NLS-2$
            Messages.getString("view.cmds.AddModifyMenu.29")); //$NON-NLS-1$
    item.addActionListener(new _CmdListener("modfontfamily")); //$NON-NLS-1$
    attributeMenu.add(item);
    
    // Modify Text Size Command
    item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddModifyMenu.31"), //$NON-NLS-1$
        getImageURL("cib/cad/img/modtextsize.gif"), 'T', 0, 0, //$NON-NLS-1$ //$NON-NLS-2$
            Messages.getString("view.cmds.AddModifyMenu.33")); //$NON-NLS-1$
    item.addActionListener(new _CmdListener("modtextsize")); //$NON-NLS-1$
    attributeMenu.add(item);
    
    // Modify Visibility Command
    item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddModifyMenu.35"), //$NON-NLS-1$
        getImageURL(""), 'V', 0, 0, //$NON-NLS-1$ //$NON-NLS-2$
            Messages.getString("view.cmds.AddModifyMenu.37")); //$NON-NLS-1$
    item.addActionListener(new _CmdListener("modvisibility")); //$NON-NLS-1$
    attributeMenu.add(item);

    // Add attributeMenu to the main menu
    m_menu.add(attributeMenu);
    // The attribute submenu goes first. Separators then split the top-level items into bands of
    // related commands.
    m_menu.addSeparator();

    // Translate command
    final JMenuItem translateItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.39"), //$NON-NLS-1$
      getImageURL("cib/cad/img/translate.gif"), //$NON-NLS-1$
        'T',
        KeyEvent.VK_T,
        ViewUtilities.SHORTCUT+1,
        Messages.getString("view.cmds.AddModifyMenu.41")); //$NON-NLS-1$
    // Like Change Features at the end, the four transform items pass a key code with
    // ViewUtilities.SHORTCUT+1, while the items between them pass 0, 0. All four are enabled
    // purely on a non-empty selection.
    translateItem.addActionListener(new _CmdListener("translate")); //$NON-NLS-1$
    m_menu.add(translateItem);

    // Rotate command
    final JMenuItem rotateItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.43"), //$NON-NLS-1$
      getImageURL("cib/cad/img/rotate.gif"), //$NON-NLS-1$
        'R',
        KeyEvent.VK_R,
        ViewUtilities.SHORTCUT+1, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.45")); //$NON-NLS-1$
    rotateItem.addActionListener(new _CmdListener("rotate")); //$NON-NLS-1$
    m_menu.add(rotateItem);
    // Scale command
    final JMenuItem scaleItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.47"), //$NON-NLS-1$
      null,
        'S',
        KeyEvent.VK_S,
        ViewUtilities.SHORTCUT+1, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.48")); //$NON-NLS-1$
    scaleItem.addActionListener(new _CmdListener("scale")); //$NON-NLS-1$
    m_menu.add(scaleItem);
    // Mirror command
    final JMenuItem mirrorItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.50"), //$NON-NLS-1$
      null,
        'M',
        KeyEvent.VK_M,
        ViewUtilities.SHORTCUT+1, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.51")); //$NON-NLS-1$
    mirrorItem.addActionListener(new _CmdListener("mirror")); //$NON-NLS-1$
    m_menu.add(mirrorItem);

    m_menu.addSeparator();

    // Extend command
    final JMenuItem extendItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.53"), //$NON-NLS-1$
      null,
        'X',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.54")); //$NON-NLS-1$
    // Extend and Trim are both gated by the single Extend.isDoable() result in menuSelected, so
    // they are always enabled or disabled together.
    extendItem.addActionListener(new _CmdListener("extend")); //$NON-NLS-1$
    m_menu.add(extendItem);
    
    // Trim command
    final JMenuItem trimItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.56"), //$NON-NLS-1$
      null,
        'T',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.57")); //$NON-NLS-1$
    trimItem.addActionListener(new _CmdListener("trim")); //$NON-NLS-1$
    m_menu.add(trimItem);

    // Offset command
    final JMenuItem offsetItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.59"), //$NON-NLS-1$
      null,
        'T',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.60")); //$NON-NLS-1$
    // Offset is gated on its own by Offset.isDoable().
    offsetItem.addActionListener(new _CmdListener("offset")); //$NON-NLS-1$
    m_menu.add(offsetItem);
    
    m_menu.addSeparator();

    // Connect command
    final JMenuItem connectItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.62"), //$NON-NLS-1$
      null,
        'C',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.63")); //$NON-NLS-1$
    // Connect reuses the fillet command string with a trailing argument 0. It is enabled by the
    // same Fillet.isDoable() result as the Fillet item.
    connectItem.addActionListener(new _CmdListener("fillet 0")); //$NON-NLS-1$
    m_menu.add(connectItem);

    // Fillet command
    final JMenuItem filletItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.65"), //$NON-NLS-1$
      null,
        'F',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.66")); //$NON-NLS-1$
    filletItem.addActionListener(new _CmdListener("fillet")); //$NON-NLS-1$
    m_menu.add(filletItem);

    // Chamfer command
    final JMenuItem chamferItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.68"), //$NON-NLS-1$
      null,
        'C',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.69")); //$NON-NLS-1$
    // Chamfer is gated separately by Chamfer.isDoable().
    chamferItem.addActionListener(new _CmdListener("chamfer")); //$NON-NLS-1$
    m_menu.add(chamferItem);
    
    m_menu.addSeparator();

    // Segment split command
    final JMenuItem splitSegmentItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.71"), //$NON-NLS-1$
      null,
        'S',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.72")); //$NON-NLS-1$
    // Split, Break and the segment type change all follow one SplitSegments.isDoable() result, so
    // the three switch together.
    splitSegmentItem.addActionListener(new _CmdListener("split")); //$NON-NLS-1$
    m_menu.add(splitSegmentItem);

    // Segment break command
    final JMenuItem breakSegmentItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.74"), //$NON-NLS-1$
      null,
        'B',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.75")); //$NON-NLS-1$
    breakSegmentItem.addActionListener(new _CmdListener("break")); //$NON-NLS-1$
    m_menu.add(breakSegmentItem);

    // Segment modify command
    final JMenuItem setSegmentTypeItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.77"), //$NON-NLS-1$
      null,
        'M',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.78")); //$NON-NLS-1$
    setSegmentTypeItem.addActionListener(new _CmdListener("changeType")); //$NON-NLS-1$
    m_menu.add(setSegmentTypeItem);

    m_menu.addSeparator();

    // Group command
    final JMenuItem groupItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.79a"), //$NON-NLS-1$
      null,
        'J',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.79b")); //$NON-NLS-1$
    // Group and Ungroup are enabled from GroupComponents.isDoable() and
    // UngroupComponents.isDoable() respectively. Open Group uses OpenGroup.isDoable().
    groupItem.addActionListener(new _CmdListener("group")); //$NON-NLS-1$
    m_menu.add(groupItem);

    // Ungroup command
    final JMenuItem ungroupItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.79c"), //$NON-NLS-1$
      null,
        'J',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.79d")); //$NON-NLS-1$
    ungroupItem.addActionListener(new _CmdListener("ungroup")); //$NON-NLS-1$
    m_menu.add(ungroupItem);

    // Open Group command
    final JMenuItem openGroupItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.79e"), //$NON-NLS-1$
      null,
        'J',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.79f")); //$NON-NLS-1$
    openGroupItem.addActionListener(new _CmdListener("openGroup")); //$NON-NLS-1$
    m_menu.add(openGroupItem);

    // Close Group command
    final JMenuItem closeGroupItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.79g"), //$NON-NLS-1$
      null,
        'J',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.79h")); //$NON-NLS-1$
    closeGroupItem.addActionListener(new _CmdListener("closeGroup")); //$NON-NLS-1$
    m_menu.add(closeGroupItem);

    // Close All Group command
    final JMenuItem closeAllGroupsItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.79i"), //$NON-NLS-1$
      null,
        'J',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.79j")); //$NON-NLS-1$
    // In menuSelected this item follows CloseGroup.isDoable(), the same test that drives the Close
    // Group item above.
    closeAllGroupsItem.addActionListener(new _CmdListener("closeAllGroups")); //$NON-NLS-1$
    m_menu.add(closeAllGroupsItem);
    
    m_menu.addSeparator();

    // Join command
    final JMenuItem joinItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.80"), //$NON-NLS-1$
      null,
        'J',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.81")); //$NON-NLS-1$
    // Join and Smash each consult their own isDoable test when the menu opens.
    joinItem.addActionListener(new _CmdListener("join")); //$NON-NLS-1$
    m_menu.add(joinItem);

    // Smash command
    final JMenuItem smashItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.83"), //$NON-NLS-1$
      null,
        'S',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.84")); //$NON-NLS-1$
    smashItem.addActionListener(new _CmdListener("smash")); //$NON-NLS-1$
    m_menu.add(smashItem);

    m_menu.addSeparator();

    // Continue Path command
    final JMenuItem continuePath = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.86"), //$NON-NLS-1$
      null,
        'P',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.87")); //$NON-NLS-1$
    // Continue Path has no isDoable test. It is enabled only when exactly one component is
    // selected and that component is a ComponentPath2D.
    continuePath.addActionListener(new _CmdListener("continuePath")); //$NON-NLS-1$
    m_menu.add(continuePath);

    // Modify Images
    final JMenuItem modifyImages = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.89"), //$NON-NLS-1$
      null,
        ' ',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.90")); //$NON-NLS-1$
    // Enabled when at least one selected component is a ComponentImage, as found by the scan at
    // the top of menuSelected.
    modifyImages.addActionListener(new _CmdListener("modifyImages")); //$NON-NLS-1$
    m_menu.add(modifyImages);
    
    m_menu.addSeparator();
    
    // Add String Feature
    final JMenuItem addStringFeatureItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.91a"), //$NON-NLS-1$
      null,
        ' ',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.91b")); //$NON-NLS-1$
    // The three feature items are gated by AddStringFeature, AddTextFeature and RemoveFeature from
    // the kernel command package rather than by the selection directly.
    addStringFeatureItem.addActionListener(new _CmdListener("addstringfeature")); //$NON-NLS-1$
    m_menu.add(addStringFeatureItem);
    
    // Add Text Feature
    final JMenuItem addTextFeatureItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.91c"), //$NON-NLS-1$
      null,
        ' ',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.91d")); //$NON-NLS-1$
    addTextFeatureItem.addActionListener(new _CmdListener("addtextfeature")); //$NON-NLS-1$
    m_menu.add(addTextFeatureItem);
    
    // Remove Feature
    final JMenuItem removeFeatureItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.91e"), //$NON-NLS-1$
      null,
        ' ',
        0,
        0, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.91f")); //$NON-NLS-1$
    removeFeatureItem.addActionListener(new _CmdListener("removefeature")); //$NON-NLS-1$
    m_menu.add(removeFeatureItem);
    
    m_menu.addSeparator();

    
    // Change Features
    final JMenuItem changeFeaturesItem = ViewUtilities.createMenuItem(
      Messages.getString("view.cmds.AddModifyMenu.92"), //$NON-NLS-1$
      getImageURL("cib/cad/img/changefeatures.gif"), //$NON-NLS-1$
        'I',
        KeyEvent.VK_I,
        ViewUtilities.SHORTCUT+1, //$NON-NLS-1$
        Messages.getString("view.cmds.AddModifyMenu.94")); //$NON-NLS-1$
    // Gated by ChangeFeatures.isDoable(). It uses the same changefeatures command string and image
    // as the Modify toolbar button.
    changeFeaturesItem.addActionListener(new _CmdListener("changefeatures")); //$NON-NLS-1$
    m_menu.add(changeFeaturesItem);

    
    // Item state is recomputed every time the menu is opened, so it reflects the selection and
    // command tests at that moment. The anonymous listener captures krnl, attributeMenu and the
    // final item variables.
    m_menu.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent e) {
      	// The database is fetched again on each opening rather than held from the time _addMenu
      	// ran.
      	Database db = krnl.getDatabase();
      	
        Set<Component> selSet = db.getSelectSet();

        boolean imageComponentsSelected = false;
        // Stops at the first ComponentImage. An empty select set leaves the flag false, which
        // disables Modify Images.
        for (Component comp : selSet) {
          if (comp instanceof ComponentImage) {
            imageComponentsSelected = true;
            break;
          }
        }

        // Disabling the whole submenu makes every attribute item unreachable without touching each
        // one. It needs only a non-empty selection.
        attributeMenu.setEnabled(!selSet.isEmpty());
        
        // The four transforms need only something selected: one selected line is enough, while an
        // empty selection disables all four.
        translateItem.setEnabled(!selSet.isEmpty());
        rotateItem.setEnabled(!selSet.isEmpty());
        scaleItem.setEnabled(!selSet.isEmpty());
        mirrorItem.setEnabled(!selSet.isEmpty());

        joinItem.setEnabled(Join.isDoable());
        smashItem.setEnabled(Smash.isDoable());

        // One test drives two items, so its result is kept in a local rather than computed twice;
        // the same holds for toFillet and toChangeSegments.
        boolean toExtend = Extend.isDoable();
        extendItem.setEnabled(toExtend);
        trimItem.setEnabled(toExtend);
        
        offsetItem.setEnabled(Offset.isDoable());
        
        boolean toFillet = Fillet.isDoable();
        connectItem.setEnabled(toFillet);
        filletItem.setEnabled(toFillet);        
        
        chamferItem.setEnabled(Chamfer.isDoable());

        boolean toChangeSegments = SplitSegments.isDoable();
        splitSegmentItem.setEnabled(toChangeSegments);
        breakSegmentItem.setEnabled(toChangeSegments);
        setSegmentTypeItem.setEnabled(toChangeSegments);

        // The size check runs first, so iterator().next() is reached only when the set holds
        // exactly one element. With an empty set next() would throw NoSuchElementException, and
        // with two selected paths the item stays disabled.
        continuePath.setEnabled((selSet.size() == 1) && (selSet.iterator().next() instanceof ComponentPath2D));

        modifyImages.setEnabled(imageComponentsSelected);
        
        addStringFeatureItem.setEnabled(AddStringFeature.isDoable());
        addTextFeatureItem.setEnabled(AddTextFeature.isDoable());
        removeFeatureItem.setEnabled(RemoveFeature.isDoable());
        
        changeFeaturesItem.setEnabled(ChangeFeatures.isDoable());
        
        groupItem.setEnabled(GroupComponents.isDoable());
        ungroupItem.setEnabled(UngroupComponents.isDoable());
        openGroupItem.setEnabled(OpenGroup.isDoable());
        closeGroupItem.setEnabled(CloseGroup.isDoable());
        closeAllGroupsItem.setEnabled(CloseGroup.isDoable()); 
      }

      // Nothing is reset on close or cancel, because the next menuSelected call sets every item's
      // state again.
      public void menuDeselected(MenuEvent e) {
      }

      public void menuCanceled(MenuEvent e) {
      }
    });
    
    // Added last, so the menu appears on the bar only once it is fully populated and its listener
    // is in place.
    menuBar.add(m_menu);
  }
  

}
