package cib.util.geo;

import java.awt.geom.Point2D;

/** A 2D vector. Angles are in radians, measured counter-clockwise from the
 * x axis (x to the right, y up). The modifying methods change this vector
 * and return it, so that calls can be chained.
 * A vector shorter than {@link Geo2D#getEps()} counts as null vector.
 */
public class Vector2D extends Point2D.Double {

    private static final long serialVersionUID = 0L;

    /** The null vector (0, 0). Do not modify. */
    public static final Vector2D NULL = new Vector2D(0, 0);
    /** The unit vector in x direction (1, 0). Do not modify. */
    public static final Vector2D X_UNIT = new Vector2D(1, 0);

    /** Creates the null vector. */
    public Vector2D() {
    }

    /** Creates the vector (x, y).
     * @param x x component
     * @param y y component
     */
    public Vector2D(double x, double y) {
	super(x, y);
    }

    /** Creates the unit vector with the given direction.
     * @param angle angle to the x axis, counter-clockwise, in radians
     */
    public Vector2D(double angle) {
	super(Math.cos(angle), Math.sin(angle));
    }

    /** Creates the position vector of a point.
     * @param p the point
     */
    public Vector2D(Point2D p) {
	super(p.getX(), p.getY());
    }

    /** Creates the vector from one point to another.
     * @param from start point
     * @param to end point
     */
    public Vector2D(Point2D from, Point2D to) {
	setLocation(from, to);
    }

    /** Creates the vector from (x1, y1) to (x2, y2).
     * @param x1 x of the start point
     * @param y1 y of the start point
     * @param x2 x of the end point
     * @param y2 y of the end point
     */
    public Vector2D(double x1, double y1, double x2, double y2) {
	// Only the difference is stored, not the points, so e.g. (1, 1) to (4, 5) gives (3, 4).
	super(x2 - x1, y2 - y1);
    }

    /** Sets this vector to the vector from one point to another.
     * @param from start point
     * @param to end point
     */
    public void setLocation(Point2D from, Point2D to) {
	setLocation(to.getX() - from.getX(), to.getY() - from.getY());
    }

    /** @return the length of this vector */
    public double length() {
	return Math.sqrt(x * x + y * y);
    }

    /** Scales this vector to length 1.
     * @return this vector
     * @throws NullVectorException if this is a null vector
     */
    public Vector2D normalize() {
	// Checked first so that a zero length never reaches the division below.
	_checkNotNull(this);
	double len = length();
	x /= len;
	y /= len;
	return this;
    }

    /** Multiplies this vector by a factor.
     * @param s the factor
     * @return this vector
     */
    public Vector2D scaleBy(double s) {
	x *= s;
	y *= s;
	return this;
    }

    /** Adds a point or vector to this vector.
     * @param p the point or vector to add
     * @return this vector
     */
    public Vector2D add(Point2D p) {
	return add(p.getX(), p.getY());
    }

    /** Adds (dx, dy) to this vector.
     * @param dx x component to add
     * @param dy y component to add
     * @return this vector
     */
    public Vector2D add(double dx, double dy) {
	x += dx;
	y += dy;
	return this;
    }

    /** Rotates this vector counter-clockwise.
     * @param angle the rotation angle in radians
     * @return this vector
     */
    public Vector2D rotate(double angle) {
	double c = Math.cos(angle), s = Math.sin(angle);
	// Both new components are computed from the old x and y before either is stored; assigning x
	// first would corrupt y.
	setLocation(x * c - y * s, x * s + y * c);
	return this;
    }

    /** Rotates this vector by 90 degrees counter-clockwise.
     * @return this vector
     */
    public Vector2D left() {
	// Same as rotate: -y and x are read before setLocation stores them.
	setLocation(-y, x);
	return this;
    }

    /** Rotates this vector by 90 degrees clockwise.
     * @return this vector
     */
    public Vector2D right() {
	setLocation(y, -x);
	return this;
    }

    /** @param v another vector
     * @return the scalar (dot) product of this vector and v
     */
    public double getScalarProduct(Vector2D v) {
	return x * v.x + y * v.y;
    }

    /** Returns the angle to rotate this vector counter-clockwise to reach the direction of v.
     * @param v another vector
     * @return the angle in [0, 2*PI)
     * @throws NullVectorException if one of the vectors is a null vector
     */
    public double getAngleCCW(Vector2D v) {
	double a = _angle(v);
	if (a < 0)
	    a += 2 * Math.PI;
	// Adding 2*PI to a tiny negative angle can round to exactly 2*PI, so that value maps to 0 to
	// keep the result in [0, 2*PI).
	return a >= 2 * Math.PI ? 0 : a;
    }

    /** Returns the (unsigned) angle between this vector and v.
     * @param v another vector
     * @return the angle in [0, PI]
     * @throws NullVectorException if one of the vectors is a null vector
     */
    public double getAngleSmallest(Vector2D v) {
	// The signed angle lies in (-PI, PI], so its absolute value is in [0, PI].
	return Math.abs(_angle(v));
    }

    /* signed angle from this to v, in (-PI, PI] */
    private double _angle(Vector2D v) {
	_checkNotNull(this);
	_checkNotNull(v);
	// atan2 of the cross and dot product gives the signed angle without normalizing, since both
	// scale by the same lengths; e.g. this (1, 0), v (0, 2) gives atan2(2, 0) = PI/2.
	return Math.atan2(x * v.y - y * v.x, x * v.x + y * v.y);
    }

    private static void _checkNotNull(Vector2D v) {
	if (Geo2D.isNull(v))
	    throw new NullVectorException();
    }
}
