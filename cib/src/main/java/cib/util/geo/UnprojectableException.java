package cib.util.geo;

/** Exception indicating that a point cannot be unprojected.
 */
public class UnprojectableException extends RuntimeException {
    
    /**
     * Fixed explicitly so the serialized form does not depend on a compiler-computed default.
     */
    private static final long serialVersionUID = 0L;

    /**
     * constructor
     */
    public UnprojectableException() {
	super();
    }

    /** constructor.
     * @param msg message
     */
    public UnprojectableException(String msg) {
	super(msg);
    }

}
