package cib.cad.kernel.constr;

import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.Kernel;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Vector2D;

import java.awt.Cursor;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Reads geometry from the user the way commands need it: each method runs
 * the interactive construction of its kind (points typed, digitized,
 * intersected, projected ..., see {@link ConPoint2D} and its siblings) with
 * the prompt, an optional default and an optional filter of the components
 * that may be picked, and returns when the geometry is constructed.
 * Angles are in radians; <code>Double.NaN</code> means no default.
 * Each method throws <code>CmdAbortedException</code> if the user aborts.
 */
public class Construction {

    /** State flag: coordinates typed are relative to the last point (see {@link ConPoint2D}). */
    public static final int RELATIVE = 1;

    /** State flag: lines are constructed orthogonally (see {@link ConLineSeg2D}). */
    public static final int ORTHOGONAL = 2;

    private final Kernel m_krnl;

    /** Use {@link #getConstruction(Kernel)}. */
    public Construction(Kernel krnl) {
        m_krnl = krnl;
    }

    /** Returns the construction of the kernel. */
    public static Construction getConstruction(Kernel krnl) {
        return krnl.getConstruction();
    }

    /** Returns the construction settings: {@link #RELATIVE} and {@link #ORTHOGONAL}, or'ed. */
    public int getState() {
        // The state is read from class-level flags, so every Construction reports the same value.
        // For example, with both flags set it is 3.
        return (ConPoint2D.getRelCoordFlag() ? RELATIVE : 0) | (ConLineSeg2D.isOrthogonalMode() ? ORTHOGONAL : 0);
    }

    /** Sets the construction settings (see {@link #getState()}). */
    public void setState(int state) {
        // Bits that are not set clear their flag. For example, setState(RELATIVE) turns relative
        // coordinates on and orthogonal mode off.
        ConPoint2D.setRelCoordFlag((state & RELATIVE) != 0);
        ConLineSeg2D.setOrthogonalMode((state & ORTHOGONAL) != 0);
    }

    /** Returns the cursor shown while a component is to be picked. */
    public static Cursor getPickNearCursor() {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    /** Returns the cursor shown while a point is to be digitized. */
    public static Cursor getSnapCursor() {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    /**
     * Constructs a point with the default prompt into p.
     * @return where the point was digitized, null if it was not
     */
    public DigitizeObject point2D(Point2D p) throws CmdAbortedException {
        return point2D(null, p, null, null);
    }

    public DigitizeObject point2D(String prompt, Point2D p) throws CmdAbortedException {
        return point2D(prompt, p, null, null);
    }

    /**
     * Constructs a point into p.
     * @return where the point was digitized, null if it was not (typed, constructed)
     */
    public DigitizeObject point2D(String prompt, Point2D p, Point2D def, ConObject.Filter filter) throws CmdAbortedException {
        // A new construction on every call, so no listeners or dialog state carry over between
        // calls.
        ConPoint2D con = new ConPoint2D(m_krnl);
        con.setDefault(def);
        final _Outcome<Point2D> out = new _Outcome<Point2D>(con, prompt, filter);
        con.addListener(new ConPoint2D.Listener() {
            public void pointConstructed(Point2D pnt) { out.set(pnt); }
            public void dialogAborted() { out.abort(); }
        });
        // show throws on abort before this line, so p is changed only when a point was
        // constructed.
        p.setLocation(out.show());
        return con.getLastDigitizeObject();
    }

    public void vector2D(String prompt, Vector2D v, Vector2D def, ConObject.Filter filter) throws CmdAbortedException {
        ConVector2D con = new ConVector2D(m_krnl);
        con.setDefault(def);
        final _Outcome<Vector2D> out = new _Outcome<Vector2D>(con, prompt, filter);
        con.addListener(new ConVector2D.Listener() {
            public void vectorConstructed(Vector2D vec) { out.set(vec); }
            public void dialogAborted() { out.abort(); }
        });
        Vector2D vec = out.show();
        // The components are copied into the caller's v, which stays unchanged on abort.
        v.setLocation(vec.getX(), vec.getY());
    }

    public double angle2D(String prompt) throws CmdAbortedException {
        return angle2D(prompt, Double.NaN, null);
    }

    public double angle2D(String prompt, double def) throws CmdAbortedException {
        return angle2D(prompt, def, null);
    }

    public double angle2D(String prompt, double def, ConObject.Filter filter) throws CmdAbortedException {
        ConAngle2D con = new ConAngle2D(m_krnl);
        con.setDefault(def);
        final _Outcome<Double> out = new _Outcome<Double>(con, prompt, filter);
        con.addListener(new ConAngle2D.Listener() {
            public void angleConstructed(double angle) { out.set(angle); }
            public void dialogAborted() { out.abort(); }
        });
        // The Double is unboxed here. A null value cannot reach this line, because show throws
        // first.
        return out.show();
    }

    public double distance2D(String prompt) throws CmdAbortedException {
        return distance2D(prompt, Double.NaN, null);
    }

    public double distance2D(String prompt, double def) throws CmdAbortedException {
        return distance2D(prompt, def, null);
    }

    public double distance2D(String prompt, double def, ConObject.Filter filter) throws CmdAbortedException {
        ConDistance2D con = new ConDistance2D(m_krnl);
        con.setDefault(def);
        final _Outcome<Double> out = new _Outcome<Double>(con, prompt, filter);
        con.addListener(new ConDistance2D.Listener() {
            public void distanceConstructed(double dist) { out.set(dist); }
            public void dialogAborted() { out.abort(); }
        });
        return out.show();
    }

    /** Constructs an infinite line (through the two points of l) into l. */
    public void line2D(String prompt, Line2D l) throws CmdAbortedException {
        line2D(prompt, l, null, null);
    }

    public void line2D(String prompt, Line2D l, Line2D def, ConObject.Filter filter) throws CmdAbortedException {
        ConLine2D con = new ConLine2D(m_krnl);
        con.setDefault(def);
        final _Outcome<Line2D> out = new _Outcome<Line2D>(con, prompt, filter);
        con.addListener(new ConLine2D.Listener() {
            public void lineConstructed(Line2D line) { out.set(line); }
            public void dialogAborted() { out.abort(); }
        });
        l.setLine(out.show());
    }

    /** Constructs a line segment into l. */
    public void lineSeg2D(String prompt, Line2D l) throws CmdAbortedException {
        ConLineSeg2D con = new ConLineSeg2D(m_krnl);
        final _Outcome<Line2D> out = new _Outcome<Line2D>(con, prompt, null);
        con.addListener(new ConLineSeg2D.Listener() {
            public void lineSegConstructed(Line2D line) { out.set(line); }
            public void dialogAborted() { out.abort(); }
        });
        l.setLine(out.show());
    }

    public void circle2D(String prompt, Ellipse2D e) throws CmdAbortedException {
        circle2D(prompt, e, null, null);
    }

    public void circle2D(String prompt, Ellipse2D e, Ellipse2D def, ConObject.Filter filter) throws CmdAbortedException {
        ConCircle2D con = new ConCircle2D(m_krnl);
        con.setDefault(def);
        final _Outcome<Ellipse2D> out = new _Outcome<Ellipse2D>(con, prompt, filter);
        con.addListener(new ConCircle2D.Adapter() {
            public void circleConstructed(Ellipse2D circle) { out.set(circle); }
            public void dialogAborted() { out.abort(); }
        });
        // Only the frame is copied into e, so the caller keeps its own Ellipse2D instance.
        e.setFrame(out.show().getFrame());
    }

    /**
     * Constructs an arc into a. If the construction gives no arc (three
     * points on a line), a becomes a null arc.
     */
    public void arc2D(String prompt, Arc2D a) throws CmdAbortedException {
        ConArc2D con = new ConArc2D(m_krnl);
        final _Outcome<Shape> out = new _Outcome<Shape>(con, prompt, null);
        con.addListener(new ConArc2D.Listener() {
            public void arcConstructed(Shape arc) { out.set(arc); }
            public void dialogAborted() { out.abort(); }
        });
        Shape arc = out.show();
        // Any shape other than an Arc2D becomes a zero-size open arc.
        if (arc instanceof Arc2D) {
            a.setArc((Arc2D) arc);
        } else {
            a.setArc(0, 0, 0, 0, 0, 0, Arc2D.OPEN);
        }
    }

    /** The result of one construction: the first value constructed, or the abort. */
    private static class _Outcome<T> {
        private final ConObject m_con;
        private T m_value = null;
        private boolean m_done = false;

        _Outcome(ConObject con, String prompt, ConObject.Filter filter) {
            m_con = con;
            // A null prompt keeps the prompt the construction set for itself.
            if (prompt != null) {
                con.setPrompt(prompt);
            }
            // The filter is passed on even when it is null.
            con.setFilter(filter);
        }

        void set(T value) {
            if (!m_done) {
                m_value = value;
                m_done = true;
                // Disposing closes the construction's dialog, which lets the blocking show call
                // return.
                m_con.dispose();
            }
        }

        void abort() {
            if (!m_done) {
                m_done = true;
                m_con.dispose();
            }
        }

        /** Runs the construction; throws if it ended without a value. */
        T show() throws CmdAbortedException {
            // The construction must have ended by the time show returns, since the value is read
            // right after.
            m_con.show();
            // An abort leaves the value null. A listener handing null is also treated as an abort.
            if (m_value == null) {
                throw new CmdAbortedException();
            }
            return m_value;
        }
    }
}
