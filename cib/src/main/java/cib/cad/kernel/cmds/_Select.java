package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.db.comp.Component;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UndoableCmd;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.cmds.util.RectangleRubberBand;
import cib.cad.kernel.cmds.util.SelectFilter;
import cib.cad.kernel.cmds.util.WindowRubberBand;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.lang.Messages;
import cib.util.AttributedImage;
import cib.util.AttributedShape;
import cib.util.AttributedText;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.IteratorFilter;
import cib.util.geo.Geo2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base of the commands that select or unselect components of the drawing
 * worked on (the open group's members while a group is open): all of them,
 * by name, or those inside or touching windows given by two corner points
 * (digitized or typed). Each asks until "Done"; the choice "Filter" sets or
 * clears a filter of the components taken (without one, the visible
 * components are taken). Cancelling restores the selection.
 */
abstract class _Select extends UndoableCmd {

    /** Dialog input: nothing, cancelled. */
    private static final Object NONE = new Object(), ABORT = new Object();

    /** Kinds: all components, by name, inside a window, touching a window. */
    protected static final int ALL = 0, NAME = 1, INSIDE = 2, INTERSECT = 3;

    /** true: select, false: unselect. */
    private final boolean m_select;

    private final int m_kind;

    private IteratorFilter<Component> m_filter = null;

    private int m_count = 0;

    private String m_toString = null;

    private transient Object m_input;

    protected _Select(boolean select, int kind) {
        m_select = select;
        m_kind = kind;
    }

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        try {
            _doCmd(krnl);
        } catch (CmdAbortedException e) {
            // On cancel, the saved states put the selection back as it was. The saved states are
            // then cleared and the abort is passed on.
            undoCmd(krnl);
            _clearAllSavedStates();
            throw e;
        }
        // The count covers every name or window handled during this one command.
        m_toString = m_count + Messages.getString(m_select ? "kernel.cmds._Select.0" : "kernel.cmds._Select.1"); //$NON-NLS-1$ //$NON-NLS-2$
        System.out.println(this);
    }

    /** Selects or unselects components as the user asks. */
    private void _doCmd(Kernel krnl) throws CmdAbortedException {
        String word = Messages.getString(m_select ? "kernel.cmds._Select.2" : "kernel.cmds._Select.3"); //$NON-NLS-1$ //$NON-NLS-2$
        if (m_kind == ALL) {
            // For ALL, the dialog has no text or digitize input. It only lets the user set a
            // filter before "Done" applies to every component.
            _ask(krnl, word + Messages.getString("kernel.cmds._Select.4"), false, false); //$NON-NLS-1$
            _apply(krnl, krnl.getDatabase().getComponentSet().iterator());
            return;
        }
        String prompt = word + Messages.getString(m_kind == NAME ? "kernel.cmds._Select.5" //$NON-NLS-1$
            : m_kind == INSIDE ? "kernel.cmds._Select.6" : "kernel.cmds._Select.7"); //$NON-NLS-1$ //$NON-NLS-2$
        for (;;) {
            // Text is always accepted. Digitizing is enabled only for windows, where typed text is
            // the first coordinate.
            Object in = _ask(krnl, prompt, true, m_kind != NAME);
            if (in == null) {
                return;
            } else if (m_kind == NAME) {
                // For NAME digitizing is disabled, so any input returned here is a String.
                _byName(krnl, ((String) in).trim());
            } else {
                _byWindow(krnl, in, prompt);
            }
        }
    }

    /** Takes the component of the name. */
    private void _byName(Kernel krnl, String name) {
        Database db = krnl.getDatabase();
        Object obj = db.getNameSpace().getObject(name);
        if (obj instanceof Component && db.getComponentSet().contains(obj)) {
            _apply(krnl, Collections.singleton((Component) obj).iterator());
        } else {
            System.err.println(Messages.getString("kernel.cmds._Select.8") + name); //$NON-NLS-1$
        }
    }

    /**
     * Reads the second corner of a window (the first one is the input given:
     * digitized, or the text of its first coordinate) and takes the
     * components inside or touching it: through the views of a panel the
     * window was digitized in, else through the components' geometry.
     */
    private void _byWindow(Kernel krnl, Object first, String prompt) throws CmdAbortedException {
        Point2D p1 = new Point2D.Double();
        DigitizeObject dig = null;
        if (first instanceof DigitizeObject) {
            dig = (DigitizeObject) first;
            dig.getGeometryPanel().getProjection().getViewToModel().transform(dig.getPoint(), p1);
            ConPoint2D.setRelCoord(p1);
        } else {
            // The typed text is pushed back as an argument, so the construction reads it as the
            // start of the first corner.
            krnl.pushBackArguments(new CmdLineToken[] { new TextToken((String) first) });
            dig = krnl.getConstruction().point2D(prompt, p1);
        }
        Point2D p2 = new Point2D.Double();
        // Exactly one rubber band exists at a time: a window band when the first corner was
        // digitized, else a rectangle band in model coordinates. It is closed even on cancel.
        WindowRubberBand wrb = (dig != null) ? new WindowRubberBand(krnl, dig) : null;
        RectangleRubberBand rrb = (dig == null) ? new RectangleRubberBand(krnl, p1) : null;
        DigitizeObject dig2;
        try {
            dig2 = krnl.getConstruction().point2D(Messages.getString("kernel.cmds._Select.9"), p2); //$NON-NLS-1$
        } finally {
            if (wrb != null) {
                wrb.close();
            } else {
                rrb.close();
            }
        }
        Rectangle2D window = new Rectangle2D.Double();
        window.setFrameFromDiagonal(p1, p2);
        boolean intersect = (m_kind == INTERSECT);
        // The first corner's panel takes precedence, then the second's. With neither, the
        // components' own geometry is tested.
        GeometryPanel gp = (dig != null) ? dig.getGeometryPanel() : (dig2 != null) ? dig2.getGeometryPanel() : null;
        if (gp != null) {
            // The window is mapped to view coordinates. Taking the bounds keeps its corners
            // ordered even if the projection flips an axis.
            Rectangle2D bounds = gp.getProjection().getModelToView().createTransformedShape(window).getBounds2D();
            _apply(krnl, gp.objectIterator(bounds, intersect));
        } else {
            List<Component> comps = new ArrayList<Component>();
            for (Component comp : krnl.getDatabase().getComponentSet()) {
                if (_inWindow(comp, window, intersect)) {
                    comps.add(comp);
                }
            }
            _apply(krnl, comps.iterator());
        }
    }

    /**
     * Tells whether a component lies inside the window (all of it) or touches
     * it: its shapes (flattened), the corners of its images, and the origins
     * of its texts.
     */
    static boolean _inWindow(Component comp, Rectangle2D w, boolean intersect) {
        double eps = Geo2D.getEps();
        // The box is grown by eps on every side, so points lying on the window's edge count as
        // inside despite rounding.
        Rectangle2D box = new Rectangle2D.Double(w.getX() - eps, w.getY() - eps, w.getWidth() + 2 * eps, w.getHeight() + 2 * eps);
        List<double[]> polylines = new ArrayList<double[]>();
        // The flatness is 1/1000 of the window's larger side, at least eps: a window 500 wide
        // gives 0.5.
        double flatness = Math.max(Math.max(w.getWidth(), w.getHeight()) / 1000, eps);
        for (Iterator<AttributedShape> it = comp.shapeIterator(); it.hasNext();) {
            _polylines(it.next().getPathIterator(null, flatness), polylines);
        }
        for (Iterator<AttributedImage> it = comp.imageIterator(); it.hasNext();) {
            AttributedImage img = it.next();
            // The five points repeat the first corner, so the closing edge of the image is tested
            // as well.
            double[] c = { 0, 0, img.getWidth(), 0, img.getWidth(), img.getHeight(), 0, img.getHeight(), 0, 0 };
            img.getTransform().transform(c, 0, c, 0, 5);
            polylines.add(c);
        }
        for (Iterator<AttributedText> it = comp.textIterator(); it.hasNext();) {
            AffineTransform t = it.next().getTransform();
            // Only a text's origin is tested, not its extent.
            polylines.add(new double[] { t.getTranslateX(), t.getTranslateY() });
        }
        // A component with no shapes, images or texts is never taken, in either mode.
        if (polylines.isEmpty()) {
            return false;
        }
        // In inside mode the first point outside fails. In intersect mode a point inside, or a
        // segment crossing the box, succeeds. Since the box is convex, all points inside means all
        // segments inside.
        for (double[] pl : polylines) {
            for (int i = 0; i < pl.length; i += 2) {
                boolean in = box.contains(pl[i], pl[i + 1]);
                if (in && intersect) {
                    return true;
                } else if (!in && !intersect) {
                    return false;
                } else if (intersect && i > 0 && box.intersectsLine(pl[i - 2], pl[i - 1], pl[i], pl[i + 1])) {
                    return true;
                }
            }
        }
        return !intersect;
    }

    /** Adds the sub paths of a flattened path as polylines (x0, y0, x1, y1 ...). */
    private static void _polylines(PathIterator pi, List<double[]> polylines) {
        double[] c = new double[6];
        // A segment that comes before any move-to is appended to this initially empty polyline.
        double[] pl = new double[0];
        double mx = 0, my = 0;
        for (; !pi.isDone(); pi.next()) {
            int type = pi.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                if (pl.length > 0) {
                    polylines.add(pl);
                }
                pl = new double[] { c[0], c[1] };
                mx = c[0];
                my = c[1];
            } else {
                // SEG_CLOSE carries no coordinates, so the sub path's move-to point is added to
                // keep the closing edge.
                if (type == PathIterator.SEG_CLOSE) {
                    c[0] = mx;
                    c[1] = my;
                }
                pl = Arrays.copyOf(pl, pl.length + 2);
                pl[pl.length - 2] = c[0];
                pl[pl.length - 1] = c[1];
            }
        }
        if (pl.length > 0) {
            polylines.add(pl);
        }
    }

    /**
     * Shows a dialog with the choices "Filter" and "Done" (the default) until
     * the user gives other input than "Filter".
     * @return the text typed, the DigitizeObject digitized, or null for "Done"
     */
    protected Object _ask(Kernel krnl, String prompt, boolean text, boolean digitize) throws CmdAbortedException {
        UserInterface ui = krnl.getUserInterface();
        for (;;) {
            // A new dialog is built each round because every listener callback disposes the
            // current one.
            CmdLineDialog dlg = ui.getCmdLineDialog();
            dlg.setUniqueName("kernel.cmds._Select-menu0"); //$NON-NLS-1$
            dlg.setPrompt(prompt);
            dlg.enableTextInput(text);
            if (digitize) {
                dlg.enableDigitize(-1);
            }
            // The checks below take Filter as choice 0 and Done as choice 1, so the order of
            // addChoice matters.
            dlg.setChoiceChecked(dlg.addChoice("Filter"), m_filter != null); //$NON-NLS-1$
            dlg.setDefaultChoice(dlg.addChoice("Done")); //$NON-NLS-1$
            // If the dialog ends without any listener call, the input stays NONE and the dialog is
            // shown again.
            m_input = NONE;
            dlg.addListener(new CmdLineDialog.Listener() {
                public void choiceSelected(int iChoice) {
                    m_input = Integer.valueOf(iChoice);
                    ui.disposeCmdLineDialog();
                }

                public void textEntered(String t) {
                    m_input = t;
                    ui.disposeCmdLineDialog();
                }

                public void digitized(int x, int y, GeometryPanel gp) {
                    m_input = new DigitizeObject(gp, x, y);
                    ui.disposeCmdLineDialog();
                }

                public void dialogAborted() {
                    m_input = ABORT;
                    ui.disposeCmdLineDialog();
                }
            });
            ui.showCmdLineDialog(dlg);
            if (m_input == ABORT) {
                throw new CmdAbortedException();
            } else if (Integer.valueOf(0).equals(m_input)) {
                // Filter toggles: an existing filter is cleared without a dialog, otherwise the
                // filter dialog is shown.
                m_filter = (m_filter == null) ? new SelectFilter().showDialog() : null;
            } else if (Integer.valueOf(1).equals(m_input)) {
                return null;
            } else if (m_input != NONE) {
                return m_input;
            }
        }
    }

    /** Selects (unselects) the components given that the filter takes. */
    protected void _apply(Kernel krnl, Iterator<Component> comps) {
        Database db = krnl.getDatabase();
        Set<Component> selSet = db.getSelectSet();
        AttributeManager atm = AttributeManager.getAttributeManager();
        // The iterator is drained before the select set is changed, so it is not read while the
        // selection changes.
        List<Component> list = new ArrayList<Component>();
        while (comps.hasNext()) {
            list.add(comps.next());
        }
        for (Component comp : list) {
            // Components already in the wanted state are skipped: not saved and not counted.
            if (selSet.contains(comp) == m_select) {
                continue;
            }
            // With a filter, the filter alone decides, even for invisible components. Without one,
            // only visible components are taken.
            if (m_filter != null ? !m_filter.matches(comp) : !_isVisible(atm, comp)) {
                continue;
            }
            // The state is saved before the change, so undo and cancel can restore it.
            _saveSelectState(comp);
            if (m_select) {
                selSet.add(comp);
            } else {
                selSet.remove(comp);
            }
            m_count++;
        }
        // The user interface is updated once per batch, not once per component.
        krnl.getUserInterface().updateUserInterface();
    }

    private static boolean _isVisible(AttributeManager atm, Component comp) {
        Attributes attr = comp.getAttributes();
        return attr == null || atm.getVisibility(attr.getVisibility());
    }

    @Override
    public String toString() {
        return (m_toString == null) ? super.toString() : m_toString;
    }
}
