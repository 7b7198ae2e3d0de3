/*
 * Builds and shows a right-click popup menu for the drawing area whose entries feed command
 * strings back into the kernel through one shared input device. doCmd reads a digitized point to
 * find the panel and position, then picks the entries from the kernel's command execution status,
 * the component and selection sets, and the static isDoable checks of the editing commands. Each
 * entry's listener, usually a _CmdListener, sends its command text through s_inputDevice only when
 * that device is enabled, so a first doCmd call must create and register the device before any
 * item can act. The finished menu is shown later on the Swing event thread.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentDimSingle;
import cib.cad.db.comp.ComponentImage;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.ext.mod.Chamfer;
import cib.cad.ext.mod.CloseAllGroups;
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
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.WindowToken;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A command whose run opens the context menu; the kernel object arrives as the doCmd context.
 */
public class ContextMenu extends CmdAdapter
{

    /**
     * Input type handled by the default branch of _CmdListener.actionPerformed: the text goes
     * through fireInput unchanged, with no setagain suffix; the cancel and interrupt entries use
     * it.
     */
    public static final int INPUT = 0;

    /**
     * Input type that sends the command followed by a setagain of the same text through fireInput.
     */
    public static final int COMMAND = 1;

    /**
     * Input type that sends the command and its setagain through fireInterruptingInput; it is the
     * default for _CmdListener.
     */
    public static final int INTERRUPTING_COMMAND = 2;

    /**
     * The shared input device, created on first use.
     */
    private static InputDeviceAdapter s_inputDevice = null;

    /**
     * Collects the kernel state, fills the popup for the current execution status and queues it
     * for display; status 1 gives the editing menu, any status above 1 gives cancel, interrupt,
     * view and dialog-supplied entries, and lower values add no items, so an empty popup is shown.
     */
    @Override
    public void doCmd(Object context) throws CmdAbortedException
    {
        Kernel krnl = (Kernel) context;
        UserInterface ui = krnl.getUserInterface();
        // Because the field is static, the device is built, added to the user interface and
        // enabled only on the first call, and every later menu reuses it; listeners check
        // isEnabled before firing, so items do nothing while it is disabled.
        if (s_inputDevice == null)
        {
            s_inputDevice = new InputDeviceAdapter();
            ui.addInputDevice(s_inputDevice);
            s_inputDevice.setEnabled(true);
        }
        Database db = krnl.getDatabase();
        Set<Component> cmpSet = db.getComponentSet();
        Set<Component> selSet = db.getSelectSet();
        // The digitize object supplies both the panel whose id the view entries target and the
        // point at which the popup opens.
        DigitizeObject dig = krnl
                .readDigitizeObject(((Messages.getString("kernel.cmds.ContextMenu.0")))); //$NON-NLS-1$
        GeometryPanel drawPanel = dig.getGeometryPanel();
        Point pos = dig.getPoint();
    /*
     * Creates a blank popup menu
     */
        JPopupMenu popupMenu = new JPopupMenu();
    /*
     * Menu item - repeat last command
     */
        if (krnl.getCmdExecutionStatus() == 1)
        {
            // The repeat entry shows the last command after a colon, so its label is the localized
            // repeat text plus ': ' plus the command's own localized text.
            String againCmd = krnl.getLastCmd();
            String againText = ""; //$NON-NLS-1$
            if (againCmd != null)
            {
                againText = ": "; //$NON-NLS-1$
                String locText = Messages.getString(againCmd);
                // A lookup result starting with ! while the bundle has no such key counts as
                // untranslated, so the raw command name is shown instead; a last command mycmd
                // without a translation yields ': mycmd'.
                againText += (locText.startsWith("!") && !Messages //$NON-NLS-1$
                                .containsKey(againCmd)) ? againCmd : locText;
            }
            JMenuItem menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.3")) //$NON-NLS-1$
                                               + againText);
            menuItem.addActionListener(new _CmdListener("again")); //$NON-NLS-1$
            // The repeat entry is disabled when there is no last command or it is empty, though
            // the entry itself is still added.
            menuItem.setEnabled(againCmd != null && !againCmd.equals("")); //$NON-NLS-1$
            popupMenu.add(menuItem);
            menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.6"))); //$NON-NLS-1$
            menuItem.addActionListener(new _CmdListener("undo")); //$NON-NLS-1$
            menuItem.setEnabled(krnl.canUndoMore());
            popupMenu.add(menuItem);
            menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.8"))); //$NON-NLS-1$
            menuItem.addActionListener(new _CmdListener("redo")); //$NON-NLS-1$
            menuItem.setEnabled(krnl.canRedoMore());
            popupMenu.add(menuItem);
        /*
         * Separator
         */
            popupMenu.addSeparator();
        /*
         * Menu item - view fit
         */
            menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.10"))); //$NON-NLS-1$
            // The panel id is appended so the fit applies to the panel the menu was opened on.
            menuItem.addActionListener(new _CmdListener("winfit " //$NON-NLS-1$
                                                        + drawPanel.getId()));
            popupMenu.add(menuItem);
        /*
         * Menu item - view zoom
         */
            menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.12"))); //$NON-NLS-1$
            menuItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The listener is registered before the input is fired so it sees the tokens
                    // of the winzoom command; on the second consumed token it appends a
                    // WindowToken for this panel as the window argument.
                    Kernel.Listener l = new Kernel.Listener()
                    {
                        int m_i = 0;

                        @Override
                        public void tokenConsumed(CmdLineToken token)
                        {
                            // m_i counts consumed tokens over the listener's whole lifetime; only
                            // the second one triggers the extra argument, so later tokens add
                            // nothing.
                            if (++m_i == 2) //winzoom *tok* -> add window argument
                                krnl.addArgument(new WindowToken(drawPanel.getId()));
                        }

                        @Override
                        public void cmdEnds(String cmdName)
                        {
                            // Removing the listener when the command ends keeps it from adding
                            // window arguments to later commands.
                            krnl.removeListener(this);
                        }
                    };
                    krnl.addListener(l);
                    // The zoom is sent as interrupting input chained with setagain winzoom, the
                    // same form _CmdListener uses for its default type.
                    if (s_inputDevice.isEnabled())
                        s_inputDevice.fireInterruptingInput("winzoom" //$NON-NLS-1$
                                                            + ";setagain winzoom"); //$NON-NLS-1$
                }
            }
                    );
            popupMenu.add(menuItem);
        /*
         * Position
         */
            if (!selSet.isEmpty() && cmpSet.size() > 1)
            {
                // The arrange submenu appears only with a non-empty selection and more than one
                // component in the drawing.
                JMenu menu = new JMenu((Messages.getString("kernel.cmds.ContextMenu.14"))); //$NON-NLS-1$
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.15"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("posBack")); //$NON-NLS-1$
                menu.add(menuItem);
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.17"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("posBackward")); //$NON-NLS-1$
                menu.add(menuItem);
                // Swapping needs exactly two selected components, so that entry sits between
                // backward and forward only for a selection of size 2.
                if (selSet.size() == 2)
                {
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.19"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("posSwap")); //$NON-NLS-1$
                    menu.add(menuItem);
                }
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.21"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("posForward")); //$NON-NLS-1$
                menu.add(menuItem);
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.23"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("posFront")); //$NON-NLS-1$
                menu.add(menuItem);
                popupMenu.add(menu);
            }
        /*
         * Separator
         */
            if (!cmpSet.isEmpty())
            {
                // The select submenu and the separator above it appear whenever the drawing has
                // components.
                popupMenu.addSeparator();
            /*
             * Select menu
             */
                JMenu menu = new JMenu((Messages.getString("kernel.cmds.ContextMenu.25"))); //$NON-NLS-1$
                // Comparing sizes treats the selection as complete when it holds as many
                // components as the drawing; 5 of 5 selected leaves only the select points entry,
                // while 3 of 5 shows all five entries.
                if (cmpSet.size() != selSet.size())
                {
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.26"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener(
                            "selectAll #menu(Done)"));
                    menu.add(menuItem);
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.28"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("selectByName")); //$NON-NLS-1$
                    menu.add(menuItem);
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.30"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("selectByPick")); //$NON-NLS-1$
                    menu.add(menuItem);
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.32"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener(
                            "selectByPickInside"));
                    menu.add(menuItem);
                }
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.34"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("selectPoints")); //$NON-NLS-1$
                menu.add(menuItem);
                popupMenu.add(menu);
            }
        /*
         * Unselect menu
         */
            if (!selSet.isEmpty())
            {
                // The unselect submenu is built only when something is selected, and it always
                // carries all five entries.
                JMenu menu = new JMenu((Messages.getString("kernel.cmds.ContextMenu.36"))); //$NON-NLS-1$
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.37"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener(
                        "unselectAll  #menu(Done)"));
                menu.add(menuItem);
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.39"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("unselectByName")); //$NON-NLS-1$
                menu.add(menuItem);
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.41"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("unselectByPick")); //$NON-NLS-1$
                menu.add(menuItem);
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.43"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener(
                        "unselectByPickInside"));
                menu.add(menuItem);
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.45"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("unselectPoints")); //$NON-NLS-1$
                menu.add(menuItem);
                popupMenu.add(menu);
            }
        /*
         * Group sub command
         */
            if (krnl.getCmdExecutionStatus() == 1)
            {
                // Group entries are preceded by a separator only when one of group, ungroup, open
                // group or close group is doable.
                if (GroupComponents.isDoable() || UngroupComponents.isDoable() ||
                    OpenGroup.isDoable() || CloseGroup.isDoable())
                {
                    popupMenu.addSeparator();
                    if (GroupComponents.isDoable())
                    {
                        menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.46a"))); //$NON-NLS-1$
                        menuItem.addActionListener(new _CmdListener("group")); //$NON-NLS-1$
                        popupMenu.add(menuItem);
                    }
                    if (UngroupComponents.isDoable())
                    {
                        menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.46b"))); //$NON-NLS-1$
                        menuItem.addActionListener(new _CmdListener("ungroup")); //$NON-NLS-1$
                        popupMenu.add(menuItem);
                    }
                    if (OpenGroup.isDoable())
                    {
                        menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.46c"))); //$NON-NLS-1$
                        menuItem.addActionListener(new _CmdListener("opengroup")); //$NON-NLS-1$
                        popupMenu.add(menuItem);
                    }
                    if (CloseGroup.isDoable())
                    {
                        menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.46d"))); //$NON-NLS-1$
                        menuItem.addActionListener(new _CmdListener("closegroup")); //$NON-NLS-1$
                        popupMenu.add(menuItem);
                    }
                    // Close all groups is checked only inside this block, so it can appear only if
                    // one of the four other group commands is doable as well.
                    if (CloseAllGroups.isDoable())
                    {
                        menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.46e"))); //$NON-NLS-1$
                        menuItem.addActionListener(new _CmdListener("closeallgroups")); //$NON-NLS-1$
                        popupMenu.add(menuItem);
                    }
                }
            }
        /*
         * Cmp edit sub command
         */
            if (krnl.getCmdExecutionStatus() == 1 && !selSet.isEmpty())
            {
                // The edit entries need status 1 and a non-empty selection; the transform submenu
                // and the copy submenu, whose rectangular array entry follows its own separator,
                // are always added together.
                popupMenu.addSeparator();
                JMenu menu = new JMenu((Messages.getString("kernel.cmds.ContextMenu.47"))); //$NON-NLS-1$
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.48"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("translate")); //$NON-NLS-1$
                menu.add(menuItem);
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.50"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("rotate")); //$NON-NLS-1$
                menu.add(menuItem);
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.52"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("scale")); //$NON-NLS-1$
                menu.add(menuItem);
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.54"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("mirror")); //$NON-NLS-1$
                menu.add(menuItem);
                popupMenu.add(menu);
                menu = new JMenu((Messages.getString("kernel.cmds.ContextMenu.56"))); //$NON-NLS-1$
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.57"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("copyTranslate")); //$NON-NLS-1$
                menu.add(menuItem);
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.59"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("copyRotate")); //$NON-NLS-1$
                menu.add(menuItem);
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.61"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("copyScale")); //$NON-NLS-1$
                menu.add(menuItem);
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.63"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("copyMirror")); //$NON-NLS-1$
                menu.add(menuItem);
                menu.addSeparator();
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.65"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("copyRectArray")); //$NON-NLS-1$
                menu.add(menuItem);
                popupMenu.add(menu);
                // Continuing a path is offered only when the single selected component is a 2D
                // path, the same condition ContinuePath checks before adding segments.
                if (selSet.size() == 1 && selSet.iterator().next() instanceof ComponentPath2D)
                {
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.67"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("continuePath")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                }
                // Scans the selection for any image; the break after the first match adds the
                // modify images entry at most once however many images are selected.
                Iterator<Component> icmp = selSet.iterator();
                while (icmp.hasNext())
                {
                    Component comp = icmp.next();
                    if (comp instanceof ComponentImage)
                    {
                        menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.69"))); //$NON-NLS-1$
                        menuItem.addActionListener(new _CmdListener("modifyImages")); //$NON-NLS-1$
                        popupMenu.add(menuItem);
                        break;
                    }
                }
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.71"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("remove")); //$NON-NLS-1$
                popupMenu.add(menuItem);
                // The dimension master entry, behind its own separator, needs exactly one selected
                // component that is a single dimension.
                if (selSet.size() == 1 && selSet.iterator().next() instanceof ComponentDimSingle)
                {
                    popupMenu.addSeparator();
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.73"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("setDimMaster")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                }
                // Each pair of doable checks is evaluated once and reused, so a separator is added
                // only when at least one entry of its pair follows; the same pattern repeats for
                // extend and offset and for fillet and chamfer.
                boolean toJoin = Join.isDoable();
                boolean toSmash = Smash.isDoable();
                if (toSmash || toJoin)
                    popupMenu.addSeparator();
                if (toJoin)
                {
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.75"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("join")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                }
                if (toSmash)
                {
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.77"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("smash")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                }
                boolean toExtend = Extend.isDoable();
                boolean toOffset = Offset.isDoable();
                if (toExtend || toOffset)
                    popupMenu.addSeparator();
                if (toExtend)
                {
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.79"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("extend")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                    // Trim is listed under the extend check and has no check of its own.
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.81"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("trim")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                }
                if (toOffset)
                {
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.83"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("offset")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                }
                boolean toFillet = Fillet.isDoable();
                boolean toChamfer = Chamfer.isDoable();
                if (toFillet || toChamfer)
                    popupMenu.addSeparator();
                if (toFillet)
                {
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.85"))); //$NON-NLS-1$
                    // Two fillet entries send fillet 0 and plain fillet; with the default type the
                    // first becomes fillet 0;setagain fillet 0, so the 0 argument is part of the
                    // setagain text too.
                    menuItem.addActionListener(new _CmdListener("fillet 0")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.87"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("fillet")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                }
                if (toChamfer)
                {
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.89"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("chamfer")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                }
                // Split, break and change type all share the split segments check and one leading
                // separator.
                if (SplitSegments.isDoable())
                {
                    popupMenu.addSeparator();
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.91"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("split")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.93"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("break")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.95"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("changeType")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                }
            }
        /*
         * Features sub command
         */
            boolean addStringFeature = AddStringFeature.isDoable();
            boolean addTextFeature    = AddTextFeature.isDoable();
            boolean removeFeature     = RemoveFeature.isDoable();
            // The feature checks run in every status 1 menu, with or without a selection; the
            // separator and each entry depend only on those checks.
            if (addStringFeature || addTextFeature || removeFeature)
            {
                popupMenu.addSeparator();
                if (addStringFeature)
                {
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.96a"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("addstringfeature")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                }
                if (addTextFeature)
                {
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.96b"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("addtextfeature")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                }
                if (removeFeature)
                {
                    menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.96c"))); //$NON-NLS-1$
                    menuItem.addActionListener(new _CmdListener("removefeature")); //$NON-NLS-1$
                    popupMenu.add(menuItem);
                }
            }
            // The change features entry has its own separator and check, independent of the three
            // feature entries above.
            if (ChangeFeatures.isDoable())
            {
                popupMenu.addSeparator();
                menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.97"))); //$NON-NLS-1$
                menuItem.addActionListener(new _CmdListener("changeFeatures")); //$NON-NLS-1$
                popupMenu.add(menuItem);
            }
        }
    /*
     * Menu item - command cancel
     */
        else if (krnl.getCmdExecutionStatus() > 1)
        {
            // While the status is above 1, the menu starts with cancel and interrupt instead of
            // the editing entries.
            JMenuItem menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.99"))); //$NON-NLS-1$
            // INPUT sends #cancel() as plain input through fireInput, without a setagain suffix
            // and not through fireInterruptingInput.
            menuItem.addActionListener(new _CmdListener("#cancel()", INPUT)); //$NON-NLS-1$
            popupMenu.add(menuItem);
            menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.101"))); //$NON-NLS-1$
            menuItem.addActionListener(new _CmdListener("#interrupt()", INPUT)); //$NON-NLS-1$
            popupMenu.add(menuItem);
        /*
         * Separator
         */
            popupMenu.addSeparator();
        /*
         * Menu item - view fit
         */
            menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.103"))); //$NON-NLS-1$
            // The view fit and zoom entries repeat the status 1 versions so viewing stays
            // available in this state too.
            menuItem.addActionListener(new _CmdListener("winfit " //$NON-NLS-1$
                                                        + drawPanel.getId()));
            popupMenu.add(menuItem);
        /*
         * Menu item - view zoom
         */
            menuItem = new JMenuItem((Messages.getString("kernel.cmds.ContextMenu.105"))); //$NON-NLS-1$
            menuItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Same token-counting listener as in the status 1 branch: the second consumed
                    // token triggers a WindowToken for this panel and cmdEnds removes it.
                    Kernel.Listener l = new Kernel.Listener()
                    {
                        int m_i = 0;

                        @Override
                        public void tokenConsumed(CmdLineToken token)
                        {
                            if (++m_i == 2) //winzoom *tok* -> add window argument
                                krnl.addArgument(new WindowToken(drawPanel.getId()));
                        }

                        @Override
                        public void cmdEnds(String cmdName)
                        {
                            krnl.removeListener(this);
                        }
                    };
                    krnl.addListener(l);
                    if (s_inputDevice.isEnabled())
                        s_inputDevice.fireInterruptingInput("winzoom" //$NON-NLS-1$
                                                            + ";setagain winzoom"); //$NON-NLS-1$
                }
            }
                    );
            popupMenu.add(menuItem);
        /*
         * Get registered additional context menus
         */
            CmdLineDialog cld = ui.getActiveCmdLineDialogAt(1);
            // Registered listeners of the command line dialog returned for index 1 may append
            // their own entries, in iterator order, after the view entries; with no such dialog
            // nothing is added.
            if (cld != null)
            {
                Iterator<CmdLineDialog.ContextMenuListener> cmit = cld
                        .contextMenuListenerIterator();
                while (cmit.hasNext())
                {
                    CmdLineDialog.ContextMenuListener cml = cmit.next();
                    cml.extendContextMenu(popupMenu);
                }
            }
        }
    /*
     * Show popup
     */
        final java.awt.Component comp = drawPanel != null && drawPanel instanceof JPanel ? (java.awt.Component) drawPanel
                : (java.awt.Component) ui;
        // The popup is shown on the drawing panel when it is a JPanel, otherwise on the user
        // interface, which must then be an AWT component for the cast to succeed; pos is taken as
        // coordinates in that component.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Showing is deferred with invokeLater so it runs on the Swing event thread after
                // doCmd has returned.
                popupMenu.show(comp, pos.x, pos.y);
            }
        });
    }

    /**
     * This implements {@link ActionListener} as the parent command for that
     * command's execution. It defines the command and the command input type.
     *
     */
    protected class _CmdListener implements ActionListener
    {
        /**
         * Command text sent by this listener; it may carry arguments, as in winfit followed by a
         * panel id.
         */
        private String m_cmd       = null;
        /**
         * Defaults to INTERRUPTING_COMMAND, which the one-argument constructor keeps.
         */
        private int    m_inputType = INTERRUPTING_COMMAND;

        /**
         * The constructor with command name.
         *
         * @param cmd The command name.
         */
        public _CmdListener(String cmd)
        {
            m_cmd = cmd;
        }

        /**
         * The constructor with command name and input type.
         *
         * @param cmd The command name.
         * @param inputType The input type.
         */
        public _CmdListener(String cmd, int inputType)
        {
            m_cmd = cmd;
            m_inputType = inputType;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // With the shared device disabled the click is ignored; doCmd assigns the field before
            // creating any listener, so it is not null here.
            if (s_inputDevice.isEnabled())
            {
                // A listener built for rotate with the default type sends rotate;setagain rotate
                // as interrupting input, while INPUT would send rotate alone.
                switch (m_inputType)
                {
                    case COMMAND:
                        s_inputDevice.fireInput(m_cmd + ";setagain " + m_cmd); //$NON-NLS-1$
                        break;

                    case INTERRUPTING_COMMAND:
                        s_inputDevice
                                .fireInterruptingInput(m_cmd + ";setagain " + m_cmd); //$NON-NLS-1$
                        break;

                    default:
                        // INPUT and any other unmatched type value land here and send the text
                        // unchanged.
                        s_inputDevice.fireInput(m_cmd);
                        break;
                }
            }
        }
    }
}
