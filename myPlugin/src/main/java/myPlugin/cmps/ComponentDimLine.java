package myPlugin.cmps;

import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentAdapter;
import cib.cad.db.feature.AngleFeature;
import cib.cad.db.feature.DistanceFeature;
import cib.cad.db.feature.Feature;
import cib.cad.db.feature.Point2DFeature;
import cib.util.AttributedShape;
import cib.util.AttributedText;
import cib.util.CoordSpace;
import cib.util.coll.NamedListIterator;
import cib.util.coll.NamedListIteratorAdapter;
import cib.util.geo.Geo2D;
import cib.util.geo.NullVectorException;
import cib.util.geo.Vector2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * This class implements a simple dim line component for illustrative
 * purposes.
 */
public class ComponentDimLine extends ComponentAdapter {

    /**
     * Serialization version.
     */
    private static final long serialVersionUID = 0;

    /**
     * The end points in world coordinates.
     */
    private double m_x1 = 0.0;
    /**
     * The getters and setters convert these world values through CoordSpace on every call, so a
     * change to that transform changes the user values reported without touching these fields.
     */
    private double m_y1 = 0.0;
    private double m_x2 = 0.0;
    private double m_y2 = 0.0;

    /**
     * Default constructor. Creates a line from (0, 0) to (1, 1).
     */
    public ComponentDimLine() {
        this.setLine(0.0, 0.0, 1.0, 1.0);
    }

    /**
     * Constructor specifying the location.
     * 
     * @param p1 the first location of the dim line in user coordinates.
     * @param p2 the second location of the dim line in user coordinates.
     */
    public ComponentDimLine(Point2D p1, Point2D p2) {
        this.setLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }

    public ComponentDimLine(double x1, double y1, double x2, double y2) {
        this.setLine(x1, y1, x2, y2);
    }

    /**
     * Returns the component's starting location.
     * 
     * @return The starting location in user coordinates.
     */
    public Point2D getP1() {
        // The transform is fetched on each call rather than cached, so the current coordinate
        // space always applies.
        CoordSpace cs = CoordSpace.getCoordSpace();
        AffineTransform w2u = cs.getWorldToUserTransform();
        Point2D pw = new Point2D.Double();
        pw.setLocation(m_x1, m_y1);
        Point2D pu = new Point2D.Double();
        return w2u.transform(pw, pu);
    }
	/**
     * Returns the x coordinate of the starting location.
     * @return The starting x coordinate in user coordinates.
     */
    public double getX1() {
        // Each call does a full transform; call getP1 once when both coordinates are needed.
        return getP1().getX();
    }
    
    public double getY1() {
        return getP1().getY();
    }
    
    /**
     * Returns the component's second location.
     * 
     * @return The second location in user coordinates.
     */
    public Point2D getP2() {
        CoordSpace cs = CoordSpace.getCoordSpace();
        AffineTransform w2u = cs.getWorldToUserTransform();
        Point2D pw = new Point2D.Double();
        pw.setLocation(m_x2, m_y2);
        Point2D pu = new Point2D.Double();
        return w2u.transform(pw, pu);
    }

    public double getX2() {
        return getP2().getX();
    }
    
    public double getY2() {
        return getP2().getY();
    }
    
    /**
     * Sets the component's line.
     * 
     * @param p1 The desired starting location in user coordinates.
     * @param p2 The desired finish location in user coordinates.
     */
    public void setLine(Point2D p1, Point2D p2) {
        this.setLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }
    
    /**
     * Sets the component's line from user coordinates, storing it in
     * world coordinates.
     */
    public void setLine(double x1, double y1, double x2, double y2) {
        CoordSpace cs = CoordSpace.getCoordSpace();
        AffineTransform u2w = cs.getUserToWorldTransform();
        // pwu is reused for both points, so each result is copied into the fields before the next
        // transform overwrites it.
        Point2D pwu = new Point2D.Double();
        Point2D puu = new Point2D.Double();
        
        puu.setLocation(x1, y1);
        u2w.transform(puu, pwu);
        m_x1 = pwu.getX();
        m_y1 = pwu.getY();
        
        puu.setLocation(x2, y2);
        u2w.transform(puu, pwu);
        m_x2 = pwu.getX();
        m_y2 = pwu.getY();
        
        // Notifies only after all four fields are set, so listeners never see a half-updated line.
        this._notifyWasChanged();
    }

    // ///////////////////////
    // Component methods.

    /**
     * Assigns the specified component into the current object, then
     * calls the superclass method.
     * 
     * @param rhs the component being assigned.
     */
    public void assign(Component rhs) {
        // A non-ComponentDimLine argument throws ClassCastException. World values are copied
        // directly, with no transform.
        ComponentDimLine rhsComp = (ComponentDimLine) rhs;
        m_x1 = rhsComp.m_x1;
        m_y1 = rhsComp.m_y1;
        m_x2 = rhsComp.m_x2;
        m_y2 = rhsComp.m_y2;
        super.assign(rhs);
    }

    /**
     * Performs an affine transform on the component attributes.
     * 
     * @param mat the affine transform to perform.
     */
    public void transformBy(AffineTransform mat) {
        // Works in user coordinates: mat maps each user endpoint, and setLine converts the results
        // back to world.
        Point2D p1 = this.getP1();
        Point2D p1t = new Point2D.Double();
        mat.transform(p1, p1t);

        Point2D p2 = this.getP2();
        Point2D p2t = new Point2D.Double();
        mat.transform(p2, p2t);
        
        this.setLine(p1t, p2t);
    }

    // ///////////////////////
    // Shape methods.

    /**
     * Creates the attributed line shape between the two end points.
     * 
     * @return The shape created.
     */
    private AttributedShape getShape() {
        Line2D l = new Line2D.Double(this.getP1(), this.getP2());
        return this._attributeShape(new AttributedShape(l));
    }

    /**
     * Creates an iterator over the shapes that will be rendered.
     * 
     * @return An iterator over shapes.
     */
    public NamedListIterator<AttributedShape> shapeIterator() {
        return NamedListIteratorAdapter.singletonNamedListIterator(getShape());
    }
    
    // ///////////////////////
    // Text methods.

    /**
     * Creates the length text, placed at the middle of the line and
     * rotated along it.
     * 
     * @return The text created.
     */
    private AttributedText getText() {

        // The dimension is at the center of the line
        Point2D p1 = this.getP1();
        Point2D p2 = this.getP2();

        // The translation and rotation
        AffineTransform trf = AffineTransform.getTranslateInstance(0.5*(p1.getX()+p2.getX()),0.5*(p1.getY()+p2.getY()));
        // Radians in -π..π, applied after the midpoint translation, so the text turns about the
        // midpoint. Example: p1=(0,0), p2=(4,0) gives translation (2,0), angle 0 and the text
        // "4.000".
        double angle = Math.atan2(p2.getY()-p1.getY(),p2.getX()-p1.getX());
        trf.rotate(angle);
       
        // We draw the length of the line in English locale
        
        double len = Geo2D.distance(p1, p2);
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the default locale is.
        String strLen = String.format(Locale.ENGLISH, "%.3f",len);
        AttributedText text =
            new AttributedText(new AttributedString(strLen), trf);
    
        text.setJustification(10);
        return this._attributeText(text);
    }

    public NamedListIterator<AttributedText> textIterator() {
        return NamedListIteratorAdapter.singletonNamedListIterator(getText());
    }

    // ///////////////////////
    // ControlPoint methods.

    /**
     * Returns <tt>true</tt> if this component has a control point with
     * the specified name.
     */
    public boolean hasControlPoint(int name) {
        // Valid names are exactly 0 and 1, matching getControlPoint and the iterator size of 2.
        if (name >= 0 && name <= 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the named control point location.
     * 
     * @param name The name of the control point.
     * @return The control point location.
     * @exception IllegalArgumentException Thrown if the control point name
     *            does not exist.
     */
    public Point2D getControlPoint(int name) throws IllegalArgumentException {
        switch (name) {
        case 0:
            return this.getP1();
        case 1:
            return this.getP2();
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Sets the named control point location.
     * 
     * @param name The name of the control point.
     * @param pnt The location to set the control point.
     * @exception IllegalArgumentException Thrown if the control point name
     *            does not exist.
     */
    public void setControlPoint(Point2D pnt, int name)
        throws UnsupportedOperationException {
        switch (name) {
        case 0:
            // The other end is read back in user coordinates and converted to world again by
            // setLine.
            this.setLine(pnt, this.getP2());
            break;
        case 1:
            this.setLine(this.getP1(), pnt);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Creates an iterator over the two control points of this component.
     * 
     * @return An iterator over control points.
     */
    public NamedListIterator<Point2D> controlPointIterator() {
        return new NamedListIteratorAdapter<Point2D>() {
            // Must stay in step with the control point names 0 and 1.
            protected int _size() { return 2; }
            protected Point2D _get(int index)
            	{ return getControlPoint(index); }
            protected void _set(int index, Point2D value)
            	{ Point2D p = value; setControlPoint(p, index); }
        };
    }

    // ///////////////////////
    // Feature methods.

    /** Constants for the names of our features. */
    private static final String[] FEATURE_NAMES = {
            "GEOMETRY.START_POINT_2D",
            "GEOMETRY.END_POINT_2D",
            "GEOMETRY.LENGTH",
            "GEOMETRY.ANGLE"
    };

    /**
     * Returns true if the feature is defined here or by the base class.
     * 
     * @param name the name of the feature being tested.
     * @return <tt>true</tt> iff the feature exists.
     */
    public boolean hasFeature(String name) {
        // Exact, case-sensitive match; a null name throws NullPointerException.
        for (int i = 0; i < FEATURE_NAMES.length; i++) {
			if (name.equals(FEATURE_NAMES[i])) {
				return true;
			}
		}
		return super.hasFeature(name);
    }

    /**
     * Gets a copy of the feature with the specified name. Unknown names
     * are passed on to the base class.
     * 
     * @param name The name of the feature.
     * @return feature a copy of the feature.
     */
    public Feature getFeature(String name) {
        if (name.equals(FEATURE_NAMES[0])) {
            return new Point2DFeature(FEATURE_NAMES[0], this.getP1());
        } else if (name.equals(FEATURE_NAMES[1])) {
            return new Point2DFeature(FEATURE_NAMES[1], this.getP2());
        } else if (name.equals(FEATURE_NAMES[2])) {
            return new DistanceFeature(FEATURE_NAMES[2],
                Geo2D.distance(this.getP1(), this.getP2()));
        } else if (name.equals(FEATURE_NAMES[3])) {
            Vector2D vec = new Vector2D(this.getP1(), this.getP2());
            double angle = 0.0;
            try {
                // A zero-length line throws NullVectorException, and the angle is then reported as
                // 0.0.
                angle = Vector2D.X_UNIT.getAngleCCW(vec);
            } catch (NullVectorException e) {
            }
            return new AngleFeature(FEATURE_NAMES[3], angle);
        }
        return super.getFeature(name);
    }

    /**
     * Sets the named feature. Unknown names are passed on to the base
     * class.
     * 
     * @param feature The new feature.
     */
    public void setFeature(Feature feature) {
        // getP1 and getP2 return new points, so changing p2 in place does not affect the component
        // until setLine.
        Point2D p1 = this.getP1();
        Point2D p2 = this.getP2();
        if (feature.getName().equals(FEATURE_NAMES[0])) {
            // The value must be a Point2D, or this throws ClassCastException.
            p1 = (Point2D) feature.getValue();
        } else if (feature.getName().equals(FEATURE_NAMES[1])) {
            p2 = (Point2D) feature.getValue();
        } else if (feature.getName().equals(FEATURE_NAMES[2])) {
            // Keeps p1 and the direction and moves p2: (0,0)-(3,4) with length 10 gives p2 =
            // (6,8). On a zero-length line the exception is swallowed and the line keeps its
            // points.
            double len = ((Double) feature.getValue()).doubleValue();
            Vector2D vec = new Vector2D(p1, p2);
            try {
                vec.normalize();
                vec.scaleBy(len);
                // We modify p2.
                p2.setLocation(vec.add(p1));
            } catch (NullVectorException e) {
            }
        } else if (feature.getName().equals(FEATURE_NAMES[3])) {
            double ang = ((Double) feature.getValue()).doubleValue();
            // Keeps p1 and places p2 along a vector built from the angle and scaled by the current
            // length.
            Vector2D vec = new Vector2D(ang);
            double dist = Geo2D.distance(p1, p2);
            vec.scaleBy(dist);
            // We modify p2.
            p2.setLocation(vec.add(p1));
        } else {
            // Returning here skips setLine, so an unknown feature causes no change notification
            // from this class.
            super.setFeature(feature);
            return;
        }
        this.setLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }

    /**
     * Adding features is not supported.
     * 
     * @param feature The new feature.
     */
    public void addFeature(Feature feature) {
        // The feature set is fixed: the four names here plus the base class features.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns an iterator over the base class features followed by
     * our own features.
     * 
     * @return An iterator over features.
     */
    public Iterator<Feature> featureIterator() {
        // Each feature is built by getFeature when next() is called, so it reflects the line at
        // that moment.
        final Iterator<Feature> itThis = new Iterator<Feature>() {
            private int m_index = 0;

            public boolean hasNext() {
                if (m_index < FEATURE_NAMES.length) {
                    return true;
                }
                return false;
            }
            public Feature next() {
                if (this.hasNext()) {
                    return getFeature(FEATURE_NAMES[m_index++]);
                }
                throw new NoSuchElementException();
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };

        final Iterator<Feature> itBase =
            super.featureIterator();

        return new Iterator<Feature>() {
            public boolean hasNext() {
                // Base features come first; this class's own follow once the base iterator is
                // exhausted.
                return itBase.hasNext() | itThis.hasNext();
            }
            public Feature next() {
                if(itBase.hasNext()) {
                    return itBase.next();
                }
                if(itThis.hasNext()) {
                    return itThis.next();
                }
                throw new NoSuchElementException();
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

}
