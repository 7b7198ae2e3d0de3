package cib.util.msg;

import cib.util.Dbg;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * The MsgHandler class can be used to implement a publish/subscribe
 * and a send messages/process messages scheme.
 * 
 * Objects of this class represent a general client-server relationship.
 * The client starts the connection through a TCP socket.
 * 
 * To send a message to a client or server, call the send() method.
 * The object can be send all the way from a sender to a receiver through
 * an ObjectInputStream/OutputStream.
 * 
 * The MsgHandler is responsible for receiving messages.
 * Messages are received in the run() method. 
 * 
 * 
 * Both, the client and the server may register one or many reactors that take objects of
 * class Msg that are received through the internal data socket.
 * A reactor is an instance of class MsgReactor. Whenever a message matches a certain message
 * type, all reactors that have been registered for this type will be notified.
 */
public class MsgHandler extends Thread {

	private static Set<MsgHandler> s_allHandlers;
	
	static {
		// s_allHandlers is shared between threads and
		// therefore must be synchronized.
		s_allHandlers = Collections.synchronizedSet(new HashSet<MsgHandler>());
	}
	private Boolean m_connectionBroken = Boolean.TRUE;
	private OutputStream m_out = null;
	private InputStream m_in = null;
	private Hashtable<Class, HashSet<_MessageData>> m_reactors = new Hashtable<Class, HashSet<_MessageData>>();

	/** Lets a peer's stream hold only messages and the primitives and java.lang values (texts, numbers) that they carry. */
	private static final ObjectInputFilter s_msgFilter = info -> {
		Class<?> cls = info.serialClass();
		while (cls != null && cls.isArray()) {
			cls = cls.getComponentType();
		}
		if (cls == null) {
			return ObjectInputFilter.Status.UNDECIDED;
		}
		return cls.isPrimitive() || Msg.class.isAssignableFrom(cls) || "java.lang".equals(cls.getPackageName())
				? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
	};

	/** constructor.
	 * @param in input stream
	 * @param out output stream
	 */
	public MsgHandler(InputStream in, OutputStream out) {
		synchronized (s_allHandlers) {
			s_allHandlers.add(this);
		}
		m_connectionBroken = Boolean.FALSE;
		m_out = out;
		m_in = in;
	}
	
	/**
	 * close the input and output streams.
	 * The threads remains alive, therefore close() doesn't ensure garbage collection.
	 */
	public void close() {
		synchronized (s_allHandlers) {
			s_allHandlers.remove(this);
		}
		synchronized (m_reactors) {
			m_reactors.clear();
		}
		try {
			if (m_in != null) {
				m_in.close();
				m_in = null;
			}
			if (m_out != null) {
				m_out.close();
				m_out = null;
			}
		} catch (IOException e) {
		}
	}

	/** finalizer
	 */
	@Override
	protected void finalize() {
		this.close();
	}

	/** Get a complete list of all clients/servers that are currently connected. */
	static public Set<MsgHandler> getAllMsgHandlers() {
		synchronized (s_allHandlers) {
			return s_allHandlers;
		}
	}

	/** Send a message to the counterpart.
	 * @param m message
	 */
	public void send(Msg m) {
		if (connectionBroken() || m_out == null) {
			return;
		}
		if (m instanceof MsgBrokenConnection) {
			return;
		}
		Dbg.println(this, new StringBuilder("Send Msg of type ").append(m.getClass().getName()).toString());
		try {
			ObjectOutputStream oout = new ObjectOutputStream(m_out);
			oout.writeObject(m);
			oout.flush();
		} catch (IOException e) {
			Dbg.println(e);
			handleBrokenConnection();
		}
	} /* send */

	/** send a message to all message handlers.
	 * @param m message.
	 */ 
	static public void broadcast(Msg m) {
		synchronized (s_allHandlers) {
			for (MsgHandler mh : s_allHandlers) {
				if (mh != null) {
					mh.send(m);
				}
			}
		}
	}

	/** Register a reactor as a listener for messages from the other side.
	 * @param msgClass the class of the message to listen for; listening for Msg.class will return all messages.
	 * @param r the MsgReactor.
	 * @param context an arbitrary object, passed again when the MsgReactor is notified.
	 */
	public void registerReactor(Class msgClass, MsgReactor r, Object context) {
		final _MessageData data = new _MessageData(r, context);
		synchronized (m_reactors) {
			HashSet<_MessageData> set = m_reactors.get(msgClass);
			if (set == null) {
				set = new HashSet<_MessageData>();
			}
			set.add(data);
			m_reactors.put(msgClass, set);
		}
	}
	
	/** Register a reactor as a listener for messages from the other side.
	 * @param msgClass the class of the message to listen for; listening for Msg.class will return all messages.
	 * @param r the MsgReactor.
	 */
	public void registerReactor(Class msgClass, MsgReactor r) {
		this.registerReactor(msgClass, r, null);
	}

	/** Register a reactor as a listener for messages from the other side.
	 * @param m a message of the class of the message to listen for; listening for Msg.class will return all messages.
	 * @param r the MsgReactor.
	 * @param context an arbitrary object, passed again when the MsgReactor is notified.
	 */
	public void registerReactor(Msg m, MsgReactor r, Object context) {
		this.registerReactor(m.getClass(), r, context);
	}

	/** Register a reactor as a listener for messages from the other side.
	 * @param m a message of the class of the message to listen for; listening for Msg.class will return all messages.
	 * @param r the MsgReactor.
	 */
	public void registerReactor(Msg m, MsgReactor r) {
		this.registerReactor(m.getClass(), r, null);
	}

	/** Unregister the MsgReactor from listening for messages.
	 * @param r the MsgReactor.
	 */
	public void unregisterReactor(MsgReactor r) {
		synchronized (m_reactors) {
			final Enumeration<Class> e = m_reactors.keys();
			while (e.hasMoreElements()) {
				final Class cls = e.nextElement();
				final HashSet<_MessageData> set = m_reactors.get(cls);
				final Iterator<_MessageData> it = set.iterator();
				while (it.hasNext()) {
					final _MessageData data = it.next();
					if (r == data.getReactor()) {
						Dbg.println(this, new StringBuilder("unregisterReactor ").append(cls).toString());
						it.remove();
					}
				}
				if (set.isEmpty()) {
					m_reactors.remove(cls);
				}
			}
		}
	}

	/** Unregister all the reactors. */
	public void unregisterAllReactors() {
		synchronized (m_reactors) {
			m_reactors.clear();
		}
	}

	/**
	 * Run infinitely in the background, waiting for and handling Msg objects.
	 */
	@Override
	public void run() {
		try {
			while (m_in != null) {
				final ObjectInputStream oin = new ObjectInputStream(m_in);
				oin.setObjectInputFilter(s_msgFilter);
				final Msg msg = (Msg) oin.readObject();
				notifyReactors(msg);
			}
		} catch (IOException e) {
			this.handleBrokenConnection();
		} catch (ClassNotFoundException e) {
			this.handleBrokenConnection();
		}
	} /* run */

	/** returns true iff the connection is broken.
	 * @return broken connection?
	 */
	protected boolean connectionBroken() {
		synchronized (m_connectionBroken) {
			return m_connectionBroken;
		}
	}

	/** Indicate that the connection is broken.
	 */
	private void setConnectionBroken() {
		synchronized (m_connectionBroken) {
			m_connectionBroken = Boolean.TRUE;
		}
	}

	/** Notify all listeners about this.
	 * @param msg message
	 */
	private void notifyReactors(Msg msg) {
		synchronized (m_reactors) {
			final HashSet<_MessageData> dataObjects = new HashSet<_MessageData>();

			for (Class cls = msg.getClass(); cls != null; cls = cls
					.getSuperclass()) {
				final HashSet<_MessageData> set = m_reactors.get(cls);
				if (set != null) {
					for (_MessageData messageData : set) {
						dataObjects.add(messageData);
					}
				}
			}
			for (_MessageData data : dataObjects) {
				MsgReactor r = data.getReactor();
				r.notify(msg, data.getContext());
			}
		}
	}

	/**
	 * Whenever we detect that the connection is broken, we call this method.
	 * The reaction consists of removing the host from the set of known clients,
	 * setting the broken connection flag and notifying all reactors about
	 * this situation.
	 */
	protected void handleBrokenConnection() {
		// s_allHandlers is shared between threads and
		// therefore must be synchronized.
		synchronized (s_allHandlers) {
			s_allHandlers.remove(this);
		}
		this.setConnectionBroken();
		this.notifyReactors(new MsgBrokenConnection());
		this.close();
	}

}
