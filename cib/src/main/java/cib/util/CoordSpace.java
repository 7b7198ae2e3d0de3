package cib.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.io.Serializable;

/**
 * The coordinate settings of the drawing (one per program, see
 * {@link #getCoordSpace()}).
 * <ul>
 * <li>World coordinates are stored in the model; their unit measures
 * <code>getMillimetersPerWorldUnit()</code> real millimetres.</li>
 * <li>User coordinates are what the user types and sees: lengths in the
 * natural unit (<code>getMillimetersPerNaturalUnit()</code> real millimetres),
 * relative to the user coordinate system (UCS), whose origin and axes are
 * given in world coordinates.</li>
 * <li>The scale is real length per paper length (100 for 1:100).</li>
 * </ul>
 * A deserialized <code>CoordSpace</code> (from a stored drawing) becomes the
 * current settings.
 */
public class CoordSpace implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * The single instance; readResolve copies deserialized settings into it.
     */
    private static final CoordSpace s_coordSpace = new CoordSpace();

    /**
     * 1.0 means 1:1.
     */
    private double m_scale = 1.0;
    private double m_mmPerWorldUnit = 1.0;
    private double m_mmPerNaturalUnit = 1.0;
    private String m_naturalUnitName = "mm";
    private AffineTransform m_ucs = new AffineTransform();

    /** Returns the current coordinate settings. */
    public static CoordSpace getCoordSpace() {
        return s_coordSpace;
    }

    /** Returns the scale: real length per paper length. */
    public double getScale() {
        return m_scale;
    }

    public void setScale(double scale) {
        m_scale = _positive(scale);
    }

    public double getMillimetersPerWorldUnit() {
        return m_mmPerWorldUnit;
    }

    /** Sets the unit of the stored coordinates (the numbers stay, their real size changes). */
    public void setMillimetersPerWorldUnit(double mm) {
        m_mmPerWorldUnit = _positive(mm);
    }

    public double getMillimetersPerNaturalUnit() {
        return m_mmPerNaturalUnit;
    }

    /** Returns the name of the natural unit, or null if it has none. */
    public String getNaturalUnitName() {
        return m_naturalUnitName;
    }

    /**
     * Sets the natural unit.
     * @param mm real millimetres per natural unit
     * @param name name of the unit (e.g. "cm"), or null
     * @param keepWorldUnits if true the world unit stays, so the model keeps
     *        its real size and user input is converted into it; if false the
     *        world unit becomes the natural unit too (the stored numbers are
     *        read in the new unit)
     */
    public void setMillimetersPerNaturalUnit(double mm, String name, boolean keepWorldUnits) {
        m_mmPerNaturalUnit = _positive(mm);
        m_naturalUnitName = name;
        if (!keepWorldUnits) {
            // mm has already passed _positive above.
            m_mmPerWorldUnit = mm;
        }
    }

    /** Returns the user coordinate system: maps its axes and origin into world coordinates. */
    public AffineTransform getUserCoordinateSystem() {
        return new AffineTransform(m_ucs);
    }

    /**
     * Sets the user coordinate system (origin and axes in world coordinates).
     * @throws IllegalArgumentException if it is not invertible
     */
    public void setUserCoordinateSystem(AffineTransform ucs) {
        // A zero or NaN determinant has no inverse; getWorldToUserTransform relies on this check.
        if (ucs.getDeterminant() == 0 || Double.isNaN(ucs.getDeterminant())) {
            throw new IllegalArgumentException("UCS not invertible");
        }
        m_ucs = new AffineTransform(ucs);
    }

    /** Returns a new transform from user to world coordinates. */
    public AffineTransform getUserToWorldTransform() {
        AffineTransform trf = new AffineTransform(m_ucs);
        // The scale is applied in user space, before the UCS. Example: natural unit cm (10 mm),
        // world unit mm (1 mm), so k = 10 and 1 typed unit becomes 10 world units, while the UCS
        // origin stays in world units.
        double k = m_mmPerNaturalUnit / m_mmPerWorldUnit;
        trf.scale(k, k);
        return trf;
    }

    /** Returns a new transform from world to user coordinates. */
    public AffineTransform getWorldToUserTransform() {
        try {
            return getUserToWorldTransform().createInverse();
        } catch (NoninvertibleTransformException e) {
            // Not expected: the setters keep the UCS invertible and k positive.
            throw new IllegalStateException(e);
        }
    }

    private static double _positive(double value) {
        // !(value > 0) also rejects NaN.
        if (!(value > 0) || Double.isInfinite(value)) {
            throw new IllegalArgumentException(String.valueOf(value));
        }
        return value;
    }

    /**
     * Makes the stored settings current and keeps one shared instance; the UCS object of the
     * deserialized copy is taken over.
     */
    private Object readResolve() {
        s_coordSpace.m_scale = m_scale;
        s_coordSpace.m_mmPerWorldUnit = m_mmPerWorldUnit;
        s_coordSpace.m_mmPerNaturalUnit = m_mmPerNaturalUnit;
        s_coordSpace.m_naturalUnitName = m_naturalUnitName;
        s_coordSpace.m_ucs = m_ucs;
        return s_coordSpace;
    }
}
