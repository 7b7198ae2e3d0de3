package cib.util.geo;

/** Exception indicating that geometric objects have no (finite set of)
 * intersection points, e.g. parallel lines or coincident circles.
 */
public class NoIntersectionException extends RuntimeException {

    /**
     * Kept fixed so that instances serialized earlier still deserialize; changing it stops them
     * from being read.
     */
    private static final long serialVersionUID = 0L;

    /** constructor */
    public NoIntersectionException() {
    }

    /** constructor
     * @param msg message
     */
    public NoIntersectionException(String msg) {
	super(msg);
    }

}
