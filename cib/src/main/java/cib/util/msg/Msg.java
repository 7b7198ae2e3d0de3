package cib.util.msg;

import java.io.Serializable;

/**	
 * Msg is a very simple class that only serves as a placeholder for
 * client-server messages.
 * Messages are intended to be objects that contain specific
 * fields related to a certain event type.
 * Programmers can subclass Msg and add specific members.
 */
public abstract class Msg implements Serializable {
}
