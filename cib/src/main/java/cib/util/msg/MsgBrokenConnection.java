package cib.util.msg;

/** Message to indicate a broken connection.
 */
public class MsgBrokenConnection extends Msg {
    
    /**
     * Created locally on failure; send() refuses to transmit this type.
     */
    private static final long serialVersionUID = 0L;

    /** constructor
     */
    public MsgBrokenConnection() {
    }
}
