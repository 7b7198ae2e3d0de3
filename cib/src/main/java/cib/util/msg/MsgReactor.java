package cib.util.msg;

/**
 * This interface indicates how a subclass can act in a certain situation while
 * handling messages.
 */
public interface MsgReactor {

	/** notify this object of event.
	 * @param msg message object
	 * @param context an arbitrary object, passed during registration.
	 */
	void notify(Msg msg, Object context);
}
