package cib.cad.db.comp;

import cib.cad.db.feature.BooleanFeature;
import cib.cad.db.feature.ChoiceFeature;
import cib.cad.db.feature.DistanceFeature;
import cib.cad.db.feature.DoubleFeature;
import cib.cad.db.feature.Feature;
import cib.cad.db.feature.Point2DFeature;
import cib.cad.db.feature.StringFeature;
import cib.util.AttributedShape;
import cib.util.AttributedText;
import cib.util.CoordSpace;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Vector2D;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A single linear dimension: the distance between the points P1 and P2
 * measured along a direction, either parallel to P1-P2 or at a fixed angle
 * (world coordinates, e.g. 0 for horizontal). The dimension line lies at a
 * given place; extension lines lead to it from P1 (left) and P2 (right),
 * terminators mark its ends, the text shows the measured value.
 * Control points: 0 P1, 1 P2, 2 the middle of the dimension line (moves the
 * line). Features DIM.* and DIM_TEXT.* (lengths in paper millimetres) set the
 * look; GEOMETRY.LENGTH is the measured distance.
 */
public class ComponentDimSingle extends ComponentAdapter {

    private static final long serialVersionUID = 0L;

    private static final String START = "GEOMETRY.START_POINT_2D", END = "GEOMETRY.END_POINT_2D", //$NON-NLS-1$ //$NON-NLS-2$
        LENGTH = "GEOMETRY.LENGTH", TERMINATOR = "DIM.TERMINATOR", PROJ_LEFT = "DIM.PROJ_LEFT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        PROJ_RIGHT = "DIM.PROJ_RIGHT", PROJ_LEFT_MM = "DIM.PROJ_VALUE_LEFT_MM", //$NON-NLS-1$ //$NON-NLS-2$
        PROJ_RIGHT_MM = "DIM.PROJ_VALUE_RIGHT_MM", PROJ_EXT_MM = "DIM.PROJ_VALUE_EXT_MM", //$NON-NLS-1$ //$NON-NLS-2$
        JUSTIFICATION = "DIM_TEXT.JUSTIFICATION", UNIT = "DIM_TEXT.UNIT", PREFIX = "DIM_TEXT.PREFIX", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        POSTFIX = "DIM_TEXT.POSTFIX", SCALE = "DIM_TEXT.SCALE", FORMAT_SPEC = "DIM_TEXT.FORMAT_SPEC", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        FORMAT_STRING = "DIM_TEXT.FORMAT_STRING", MM_PER_UNIT = "DIM_TEXT.MM_PER_UNIT", //$NON-NLS-1$ //$NON-NLS-2$
        FREE_TEXT = "DIM_TEXT.FREE_TEXT", LOWER_TEXT = "DIM_TEXT.LOWER_TEXT"; //$NON-NLS-1$ //$NON-NLS-2$

    /** Terminator choices and text positions (above, on, below the dimension line). */
    private static final String[] TERMINATORS = {"ARROW", "TICK", "DOT", "NONE"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        JUSTIFICATIONS = {"ABOVE", "CENTER", "BELOW"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /** Terminator length, text gap (paper millimetres). */
    private static final double ARROW_MM = 2.5, GAP_MM = 1.0;

    /** P1, P2 and a point of the dimension line in world coordinates. */
    private double[] m_pnts = new double[6];

    /** Direction of the dimension line in world coordinates (radians), NaN if parallel to P1-P2. */
    private double m_angle;

    /** The DIM.* and DIM_TEXT.* features by name. */
    private LinkedHashMap<String, Feature> m_features = new LinkedHashMap<String, Feature>();

    /** Creates a dimension parallel to p1-p2 whose line passes through pd (user coordinates). */
    public ComponentDimSingle(Point2D p1, Point2D p2, Point2D pd) {
        // NaN selects the mode where the dimension line stays parallel to P1-P2.
        this(p1, p2, pd, Double.NaN);
    }

    /**
     * Creates a dimension measured in the direction 'angle' (world coordinates,
     * radians) whose line passes through pd (user coordinates).
     */
    public ComponentDimSingle(Point2D p1, Point2D p2, Point2D pd, double angle) {
        m_angle = angle;
        // Converts all three points (6 doubles) into world coordinates in one call.
        _u2w().transform(new double[] {p1.getX(), p1.getY(), p2.getX(), p2.getY(), pd.getX(), pd.getY()}, 0, m_pnts, 0, 3);
        Map<String, String> terminators = new LinkedHashMap<String, String>(), justifications = new LinkedHashMap<String, String>();
        for (String t : TERMINATORS) {
            terminators.put(t, t);
        }
        for (String j : JUSTIFICATIONS) {
            justifications.put(j, j);
        }
        // Defaults: arrows, both extension lines starting at the points (0 mm) and running 2 mm
        // past the line, text above, format 0.00. MM_PER_UNIT 0 means no unit conversion.
        for (Feature f : new Feature[] {
            new ChoiceFeature<String>(TERMINATOR, TERMINATORS[0], terminators),
            new BooleanFeature(PROJ_LEFT, true), new BooleanFeature(PROJ_RIGHT, true),
            new DoubleFeature(PROJ_LEFT_MM, 0), new DoubleFeature(PROJ_RIGHT_MM, 0), new DoubleFeature(PROJ_EXT_MM, 2),
            new ChoiceFeature<String>(JUSTIFICATION, JUSTIFICATIONS[0], justifications),
            new StringFeature(UNIT, ""), new StringFeature(PREFIX, ""), new StringFeature(POSTFIX, ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            new DoubleFeature(SCALE, 1), new StringFeature(FORMAT_SPEC, "0.00"), new StringFeature(FORMAT_STRING, ""), //$NON-NLS-1$ //$NON-NLS-2$
            new DoubleFeature(MM_PER_UNIT, 0), new StringFeature(FREE_TEXT, ""), new StringFeature(LOWER_TEXT, "")}) { //$NON-NLS-1$ //$NON-NLS-2$
            // The insertion order here is the order _featureNames reports.
            m_features.put(f.getName(), f);
        }
    }

    /** Returns P1 (user coordinates). */
    public Point2D getP1() {
        return _toUser(m_pnts[0], m_pnts[1]);
    }

    /** Returns P2 (user coordinates). */
    public Point2D getP2() {
        return _toUser(m_pnts[2], m_pnts[3]);
    }

    /**
     * Sets the measured points (user coordinates). A parallel dimension line
     * keeps its distance from P1, a dimension at an angle keeps its place.
     */
    public void setDimension(Point2D p1, Point2D p2) {
        // Taken before P1 and P2 change, because the offset is measured from the old P1 along the
        // old direction.
        double off = _offset();
        _u2w().transform(new double[] {p1.getX(), p1.getY(), p2.getX(), p2.getY()}, 0, m_pnts, 0, 2);
        if (Double.isNaN(m_angle)) {
            // In parallel mode the line is put back at the same signed distance from the new P1.
            // At a fixed angle the line point stays where it was.
            _setLinePoint(_direction().left().scaleBy(off).add(getP1()));
        }
        _notifyWasChanged();
    }

    /** Returns the unit direction of the dimension line (user coordinates). */
    private Vector2D _direction() {
        Vector2D d;
        if (Double.isNaN(m_angle)) {
            d = new Vector2D(getP1(), getP2());
        } else {
            // deltaTransform ignores translation, so only the direction of the world angle is
            // converted.
            Point2D v = _w2u().deltaTransform(new Point2D.Double(Math.cos(m_angle), Math.sin(m_angle)), null);
            d = new Vector2D(v.getX(), v.getY());
        }
        // Coinciding P1 and P2 in parallel mode fall back to (1, 0) instead of normalizing a zero
        // vector.
        return d.length() > 0 ? d.normalize() : new Vector2D(1, 0);
    }

    /** Returns the signed distance of the dimension line from P1 (user coordinates). */
    private double _offset() {
        return new Vector2D(getP1(), _toUser(m_pnts[4], m_pnts[5])).getScalarProduct(_direction().left());
    }

    private void _setLinePoint(Point2D p) {
        Point2D w = _toWorld(p.getX(), p.getY());
        m_pnts[4] = w.getX();
        m_pnts[5] = w.getY();
    }

    /** Returns the ends of the dimension line (feet of P1 and P2, user coordinates). */
    private Point2D[] _feet() {
        Point2D p1 = getP1();
        Vector2D d = _direction();
        // f1 is P1 moved along the normal onto the dimension line. f2 adds the part of P1-P2 along
        // the direction. Angle 0, P1 (0,0), P2 (4,3): f2 = f1 + (4,0).
        Point2D f1 = d.left().scaleBy(_offset()).add(p1);
        Point2D f2 = _direction().scaleBy(new Vector2D(p1, getP2()).getScalarProduct(_direction())).add(f1);
        return new Point2D[] {f1, f2};
    }

    /** Returns the measured distance (user coordinates). */
    public double getDistance() {
        // abs keeps the value positive when P2 lies behind P1 along the direction. With the
        // example above this gives 4 at angle 0 and 5 in parallel mode.
        return Math.abs(new Vector2D(getP1(), getP2()).getScalarProduct(_direction()));
    }

    @Override
    public Object clone() {
        ComponentDimSingle c = (ComponentDimSingle) super.clone();
        // The point array and features are copied so the clone and this dimension share no mutable
        // state.
        c.m_pnts = m_pnts.clone();
        c.m_features = _copy(m_features);
        return c;
    }

    private static LinkedHashMap<String, Feature> _copy(Map<String, Feature> features) {
        LinkedHashMap<String, Feature> copy = new LinkedHashMap<String, Feature>();
        for (Feature f : features.values()) {
            copy.put(f.getName(), (Feature) f.clone());
        }
        return copy;
    }

    @Override
    public void assign(Component comp) {
        ComponentDimSingle rhs = (ComponentDimSingle) comp;
        // Copied for the same reason as in clone.
        m_pnts = rhs.m_pnts.clone();
        m_angle = rhs.m_angle;
        m_features = _copy(rhs.m_features);
        super.assign(comp);
    }

    @Override
    public void transformBy(AffineTransform at) {
        AffineTransform w = _worldTransform(at);
        // Transforms all three points in place.
        w.transform(m_pnts, 0, m_pnts, 0, 3);
        if (!Double.isNaN(m_angle)) {
            // A fixed angle turns with the linear part of the transform, so a rotated drawing
            // keeps its measuring direction. In parallel mode the direction follows the points.
            Point2D v = w.deltaTransform(new Point2D.Double(Math.cos(m_angle), Math.sin(m_angle)), null);
            m_angle = Math.atan2(v.getY(), v.getX());
        }
        _transformFeatures(at);
        _notifyWasChanged();
    }

    /*------------------------------------------------------------
     |    Drawing
     +-----------------------------------------------------------*/
    private double _double(String name) {
        // These casts rely on _setFeature only accepting a feature of the same class as the one
        // created in the constructor.
        return ((Double) m_features.get(name).getValue()).doubleValue();
    }

    private String _string(String name) {
        return (String) m_features.get(name).getValue();
    }

    private boolean _bool(String name) {
        return ((Boolean) m_features.get(name).getValue()).booleanValue();
    }

    /** The lines (dimension line, extension lines, ticks), then the filled terminators. */
    @Override
    public NamedListIterator<AttributedShape> shapeIterator() {
        // User units per paper millimetre, so terminators and gaps keep their printed size at any
        // scale.
        double mm = _userPerPaperMM();
        Point2D[] f = _feet();
        Point2D[] p = {getP1(), getP2()};
        Vector2D n = _direction().left();
        GeneralPath lines = new GeneralPath(), solids = new GeneralPath();
        lines.moveTo(f[0].getX(), f[0].getY());
        lines.lineTo(f[1].getX(), f[1].getY());
        String[] projs = {PROJ_LEFT, PROJ_RIGHT}, lens = {PROJ_LEFT_MM, PROJ_RIGHT_MM};
        for (int i = 0; i < 2; i++) {
            Vector2D v = new Vector2D(p[i], f[i]);
            // The side of the dimension line P lies on. A point on the line counts as +1.
            double sgn = v.getScalarProduct(n) < 0 ? -1 : 1;
            if (_bool(projs[i])) {
                // A positive length starts the extension line that many mm from the foot, back
                // toward the point. 0 starts it at the point itself.
                Point2D s = _double(lens[i]) > 0 ? new Vector2D(n).scaleBy(-sgn * _double(lens[i]) * mm).add(f[i]) : p[i];
                // The extension line ends PROJ_EXT_MM beyond the dimension line, on the far side
                // from the point.
                Point2D e = new Vector2D(n).scaleBy(sgn * _double(PROJ_EXT_MM) * mm).add(f[i]);
                lines.moveTo(s.getX(), s.getY());
                lines.lineTo(e.getX(), e.getY());
            }
            Vector2D u = new Vector2D(f[i], f[1 - i]);
            // u points from this foot to the other and is 2.5 paper mm long. If the feet coincide,
            // ±direction is used so both terminators still face each other.
            u = (u.length() > 0 ? u.normalize() : _direction().scaleBy(i == 0 ? 1 : -1)).scaleBy(ARROW_MM * mm);
            String t = _string(TERMINATOR);
            if (t.equals(TERMINATORS[0])) {
                // The half-width is u/6, so an arrow 2.5 mm long has a base about 0.83 mm wide,
                // with its tip at the foot.
                Vector2D w = new Vector2D(u).left().scaleBy(1.0 / 6);
                solids.moveTo(f[i].getX(), f[i].getY());
                solids.lineTo(f[i].getX() + u.x + w.x, f[i].getY() + u.y + w.y);
                solids.lineTo(f[i].getX() + u.x - w.x, f[i].getY() + u.y - w.y);
                solids.closePath();
            } else if (t.equals(TERMINATORS[1])) {
                // With direction and normal unit and perpendicular, their sum has length √2. The
                // tick is then 2.5 mm long at 45°, centred on the foot.
                Vector2D w = new Vector2D(_direction().add(n)).scaleBy(0.5 * ARROW_MM * mm / Math.sqrt(2));
                lines.moveTo(f[i].getX() - w.x, f[i].getY() - w.y);
                lines.lineTo(f[i].getX() + w.x, f[i].getY() + w.y);
            } else if (t.equals(TERMINATORS[2])) {
                // A dot of radius 0.625 mm. The false below keeps it from joining the previous
                // subpath.
                double r = 0.25 * ARROW_MM * mm;
                solids.append(new Ellipse2D.Double(f[i].getX() - r, f[i].getY() - r, 2 * r, 2 * r), false);
            }
        }
        AttributedShape s = _attributeShape(new AttributedShape(solids));
        // Terminators are filled in the line paint, or black if there is none.
        s.setFillPaint(s.getDrawPaint() != null ? s.getDrawPaint() : Color.BLACK);
        return _iterator(Arrays.asList(_attributeShape(new AttributedShape(lines)), s));
    }

    /** Returns the dimension text: the free text, or prefix, value, unit and postfix. */
    public String getDimensionText() {
        // A free text replaces the whole text, including prefix, unit and postfix.
        if (_string(FREE_TEXT).length() > 0) {
            return _string(FREE_TEXT);
        }
        double value = getDistance() * _double(SCALE);
        if (_double(MM_PER_UNIT) > 0) {
            // A world value of 2500 with 1 mm per natural unit and MM_PER_UNIT 1000 shows as 2.5.
            value *= CoordSpace.getCoordSpace().getMillimetersPerNaturalUnit() / _double(MM_PER_UNIT);
        }
        // FORMAT_STRING takes precedence over FORMAT_SPEC. Locale.ROOT keeps '.' as the decimal
        // separator in every locale, e.g. 0.00 formats 3.14159 as 3.14.
        String number = _string(FORMAT_STRING).length() > 0 ? String.format(Locale.ROOT, _string(FORMAT_STRING), value)
            : new DecimalFormat(_string(FORMAT_SPEC), DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
        return _string(PREFIX) + number + _string(UNIT) + _string(POSTFIX);
    }

    /** The dimension text and the lower text, readable from below or the right. */
    @Override
    public NamedListIterator<AttributedText> textIterator() {
        Point2D[] f = _feet();
        Vector2D d = _direction();
        double angle = Math.atan2(d.y, d.x);
        // Directions pointing left are turned by 180° so text never reads upside down. Direction
        // (-1,0) at angle π becomes 0. The 1e-9 makes a vertical line read at +90° whichever way
        // it points.
        if (angle > Math.PI / 2 + 1e-9 || angle <= -Math.PI / 2 + 1e-9) {
            angle += Math.PI;
        }
        Vector2D up = new Vector2D(angle).left().scaleBy(GAP_MM * _userPerPaperMM());
        Point2D m = new Point2D.Double(0.5 * (f[0].getX() + f[1].getX()), 0.5 * (f[0].getY() + f[1].getY()));
        int j = Arrays.asList(JUSTIFICATIONS).indexOf(_string(JUSTIFICATION));
        List<AttributedText> texts = new ArrayList<AttributedText>();
        // j is 0 above, 1 on, 2 below the line, so the anchor moves by 1, 0 or -1 gaps.
        texts.add(_text(getDimensionText(), new Vector2D(up).scaleBy(1 - j).add(m), angle, j == 0 ? 10 : j == 1 ? 4 : 5));
        if (_string(LOWER_TEXT).length() > 0) {
            // One gap below the line, or three when the main text is already below, so the two
            // texts do not overlap.
            texts.add(_text(_string(LOWER_TEXT), new Vector2D(up).scaleBy(j == 2 ? -3 : -1).add(m), angle, 5));
        }
        texts.addAll(_featureTexts());
        return _iterator(texts);
    }

    private AttributedText _text(String s, Point2D p, double angle, int justification) {
        // Translate first, then rotate, so the text turns about its own anchor point.
        AffineTransform trf = AffineTransform.getTranslateInstance(p.getX(), p.getY());
        trf.rotate(angle);
        AttributedText t = new AttributedText(new AttributedString(s), trf);
        t.setJustification(justification);
        return _attributeText(t);
    }

    /*------------------------------------------------------------
     |    Control points
     +-----------------------------------------------------------*/
    @Override
    public boolean hasControlPoint(int num) {
        return num >= 0 && num <= 2;
    }

    @Override
    public Point2D getControlPoint(int num) throws IllegalArgumentException {
        switch (num) {
        case 0: return getP1();
        case 1: return getP2();
        case 2: {
            Point2D[] f = _feet();
            return new Point2D.Double(0.5 * (f[0].getX() + f[1].getX()), 0.5 * (f[0].getY() + f[1].getY()));
        }
        default: throw new IllegalArgumentException(String.valueOf(num));
        }
    }

    @Override
    public NamedListIterator<Point2D> controlPointIterator() {
        return new _ControlPointIterator(this, new int[] {0, 1, 2});
    }

    /** Sets P1 and P2 (see setDimension), then moves the dimension line through control point 2. */
    @Override
    protected void _setControlPoints(Map<Integer, Point2D> points) {
        // Validates every key first, so an unknown point throws before anything changes.
        for (int num : points.keySet()) {
            getControlPoint(num);
        }
        if (points.containsKey(0) || points.containsKey(1)) {
            // A missing end point keeps its current value.
            setDimension(points.containsKey(0) ? points.get(0) : getP1(), points.containsKey(1) ? points.get(1) : getP2());
        }
        if (points.containsKey(2)) {
            // Set after setDimension so the new line point overrides the offset that setDimension
            // kept. The line passes through this point.
            _setLinePoint(points.get(2));
        }
        _notifyWasChanged();
    }

    /*------------------------------------------------------------
     |    Features
     +-----------------------------------------------------------*/
    @Override
    protected String[] _featureNames() {
        // The derived geometry features come first, then the stored ones in construction order.
        List<String> names = new ArrayList<String>(Arrays.asList(START, END, LENGTH));
        names.addAll(m_features.keySet());
        return names.toArray(new String[names.size()]);
    }

    @Override
    protected Feature _getFeature(String name) {
        if (name.equals(START)) {
            return new Point2DFeature(name, getP1());
        } else if (name.equals(END)) {
            return new Point2DFeature(name, getP2());
        } else if (name.equals(LENGTH)) {
            Feature f = new DistanceFeature(name, getDistance());
            f.setChangeable(false);
            return f;
        }
        // A copy, so the stored feature changes only through _setFeature.
        return (Feature) m_features.get(name).clone();
    }

    /**
     * Sets a feature.
     * @throws IllegalArgumentException for a feature of another kind, a
     *         negative length, or a bad number format
     */
    @Override
    protected void _setFeature(Feature feature) {
        String name = feature.getName();
        if (name.equals(START)) {
            setDimension((Point2D) feature.getValue(), getP2());
            return;
        } else if (name.equals(END)) {
            setDimension(getP1(), (Point2D) feature.getValue());
            return;
        }
        Feature old = m_features.get(name);
        // LENGTH and other unknown names are rejected here, as is a value of another feature
        // class.
        if (old == null || old.getClass() != feature.getClass()) {
            throw new IllegalArgumentException(name);
        }
        Object v = feature.getValue();
        // && binds tighter than ||. Only the three PROJ_*_MM names end in _MM, so MM_PER_UNIT is
        // checked on its own. Zero is allowed in both cases.
        if (name.endsWith("_MM") && ((Double) v).doubleValue() < 0 //$NON-NLS-1$
            || name.equals(MM_PER_UNIT) && ((Double) v).doubleValue() < 0) {
            throw new IllegalArgumentException(name);
        } else if (name.equals(FORMAT_SPEC)) {
            // Built only to throw IllegalArgumentException on a bad pattern; the result is
            // discarded.
            new DecimalFormat((String) v);
        } else if (name.equals(FORMAT_STRING) && ((String) v).length() > 0) {
            // A pattern that cannot format one double throws an IllegalFormatException, an
            // IllegalArgumentException. An empty string skips the check and falls back to
            // FORMAT_SPEC.
            String.format(Locale.ROOT, (String) v, 1.0);
        }
        // A copy is stored, so later changes to the caller's feature do not reach this dimension.
        m_features.put(name, (Feature) feature.clone());
        _notifyWasChanged();
    }
}
