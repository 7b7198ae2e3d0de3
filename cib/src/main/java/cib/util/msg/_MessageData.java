package cib.util.msg;

/** This class bundles conventions about the interaction between a MsgReactor and a MsgHandler.
 * Instances of this class can be stored in a mapping from Msg to MsgReactor and Context. Whenever a Msg is received, all reactors of all superclasses are notified.
 * Note that the Msg class is serializable. Therefore, all of its subclasses are. The MsgReactor may not be serializable, but this is okay, since MsgReactor will be a transient barrier.
 */
class _MessageData {
    /**
     * No equals or hashCode, so sets compare entries by identity; two registrations of one reactor
     * stay distinct entries.
     */
    private MsgReactor reactor = null;
    private Object context = null;

    /** constructor */
    _MessageData(MsgReactor r, Object c) {
	reactor= r; context = c;
    }
    
    MsgReactor getReactor() { return reactor; }
    Object getContext() { return context; }
}
