package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.geo.Geo2D;

import java.awt.geom.Point2D;

/**
 * Base of the commands that construct a geometric object with the kernel's
 * construction (to measure or show it) and print it. They change nothing.
 */
abstract class _GetCon extends CmdAdapter {

    private String m_toString = null;

    public void doCmd(Object ctx) throws CmdAbortedException {
        // If _construct throws, m_toString keeps its old value and nothing is printed.
        m_toString = _construct((Kernel) ctx);
        System.out.println(this);
    }

    /** Constructs the object and returns its description. */
    abstract String _construct(Kernel krnl) throws CmdAbortedException;

    public String toString() {
        return (m_toString == null ? super.toString() : m_toString);
    }

    /** Returns "x y" of a point. */
    static String _point(Point2D p) {
        return Geo2D.formatCoordinate(p.getX()) + ' ' + Geo2D.formatCoordinate(p.getY());
    }

    /** Returns an angle (radians) in degrees, with the degree sign. */
    static String _degrees(double rad) {
        // For example, Math.PI / 2 is shown as 90 in Geo2D's degree format followed by the degree
        // sign.
        return Geo2D.formatDegrees(Math.toDegrees(rad)) + '\u00b0';
    }
}
