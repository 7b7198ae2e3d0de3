package cib.util.geo;

/** Exception indicating that a the length of a vector is 0. 
 */
public class NullVectorException extends RuntimeException {

    /**
     * Fixed explicitly so the serialized form does not depend on a compiler-computed default.
     */
    private static final long serialVersionUID = 0L;

    /** constructor */
    public NullVectorException() {
    }
  
    /** constructor
     * @param msg message
     */
    public NullVectorException(String msg) {
	super(msg);
    }

}
