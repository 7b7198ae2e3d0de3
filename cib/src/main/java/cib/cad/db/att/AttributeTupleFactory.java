package cib.cad.db.att;

import cib.cad.lang.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A factory class used to manage and create {@link _AttributeTuple}
 * instances.
 *
 */
public class AttributeTupleFactory implements Serializable {

	/** Serialization identifier for this class. */
	private static final long serialVersionUID = 0L;
	
	/** A map that holds <tt>AttributeTuple</tt>s. */
	private Map<String, _AttributeTuple> m_tupleMap = 
			new HashMap<String, _AttributeTuple>();
	
	/** The singleton instance of this class. */
	private static AttributeTupleFactory m_tupleFactory = null;
	
	/**
	 * A local constructor to allow for singleton control.
	 */
	private AttributeTupleFactory() {
		// Every construction overwrites the singleton. The constructor is private, so only
		// getFactory and deserialization produce instances.
		m_tupleFactory = this;
	}
	
	/**
	 * Returns the factory.
	 * 
	 * @return the factory
	 */
	protected static AttributeTupleFactory getFactory() {
		if (m_tupleFactory == null) {
			new AttributeTupleFactory();
			// The constructor has just stored the instance, so this recursive call takes the else
			// branch and returns it.
			return getFactory();
		} else {
			return m_tupleFactory;
		}
	}

	/**
	 * Sets this instance as the singleton upon deserialization.
	 * 
	 * @param in the object input stream
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) 
			throws IOException, ClassNotFoundException {
		
		in.defaultReadObject();
		// A deserialized factory replaces the current singleton and brings its cached tuples with
		// it.
		m_tupleFactory = this;
		
	}
	
	/**
	 * Returns an {@link _AttributeTuple} from the current collection or
	 * creates a new entry using the specified id. If the tuple exists, the
	 * entry in the table is returned. Otherwise the attribute manager checks
	 * whether all names in the id are valid before a new tuple is created.
	 * 
	 * @param id
	 *            a newline-separated string of: 1) lineWidth 2) linePattern
	 *            3) drawPaint 4) fillPaint 5) fontFamily 6) textSize
	 *            7) visibility 8) mutability
	 * @return a tuple associated with this id
	 */
	protected _AttributeTuple getAttributeTuple(String id) {

		// Look for the correct tuple within the map
		if (m_tupleMap.containsKey(id)) {
			// Tuples are cached by the full id string, so the same id always yields the same
			// tuple. Names are validated only when a tuple is first created. A cached tuple stays
			// in the map even if one of its names is later removed from the manager.
			return m_tupleMap.get(id);
		}

		// Split the id string into its attribute names
		String[] dicts = id.split("[\n]"); //$NON-NLS-1$

		// Acquire a reference to the overlooking manager
		AttributeManager atm = AttributeManager.getAttributeManager();

		// The id must hold exactly eight names
		if (dicts.length != 8) {
			// String.split drops trailing empty strings. An id whose last name is empty, e.g.
			// seven names followed by "\n", yields 7 parts and fails here. Empty names earlier in
			// the id are kept and checked below.
			throw new IllegalStateException(
					Messages.getString("db.att.AttributeTupleFactory.1") + id); //$NON-NLS-1$
		}

		// Check to make sure all keys are valid
		if (!atm.containsLineWidth(dicts[0])) {
			throw new IllegalArgumentException(
					Messages.getString("db.att.AttributeTupleFactory.2") //$NON-NLS-1$
							+ dicts[0]
							+ Messages.getString("db.att.AttributeTupleFactory.3")); //$NON-NLS-1$
		}
		if (!atm.containsLinePattern(dicts[1])) {
			throw new IllegalArgumentException(
					Messages.getString("db.att.AttributeTupleFactory.4") //$NON-NLS-1$
							+ dicts[1]
							+ Messages.getString("db.att.AttributeTupleFactory.5")); //$NON-NLS-1$
		}
		if (!atm.containsDrawPaint(dicts[2])) {
			throw new IllegalArgumentException(
					Messages.getString("db.att.AttributeTupleFactory.6") //$NON-NLS-1$
							+ dicts[2]
							+ Messages.getString("db.att.AttributeTupleFactory.7")); //$NON-NLS-1$
		}
		if (!atm.containsFillPaint(dicts[3])) {
			throw new IllegalArgumentException(
					Messages.getString("db.att.AttributeTupleFactory.8") //$NON-NLS-1$
							+ dicts[3]
							+ Messages.getString("db.att.AttributeTupleFactory.9")); //$NON-NLS-1$
		}
		if (!atm.containsFontFamily(dicts[4])) {
			throw new IllegalArgumentException(
					Messages.getString("db.att.AttributeTupleFactory.10") //$NON-NLS-1$
							+ dicts[4]
							+ Messages.getString("db.att.AttributeTupleFactory.11")); //$NON-NLS-1$
		}
		if (!atm.containsTextSize(dicts[5])) {
			throw new IllegalArgumentException(
					Messages.getString("db.att.AttributeTupleFactory.12") //$NON-NLS-1$
							+ dicts[5]
							+ Messages.getString("db.att.AttributeTupleFactory.13")); //$NON-NLS-1$
		}
		if (!atm.containsVisibility(dicts[6])) {
			throw new IllegalArgumentException(
					Messages.getString("db.att.AttributeTupleFactory.14") //$NON-NLS-1$
							+ dicts[6]
							+ Messages.getString("db.att.AttributeTupleFactory.15")); //$NON-NLS-1$
		}
		if (!atm.containsMutability(dicts[7])) {
			throw new IllegalArgumentException(
					Messages.getString("db.att.AttributeTupleFactory.16") //$NON-NLS-1$
							+ dicts[7]
							+ Messages.getString("db.att.AttributeTupleFactory.17")); //$NON-NLS-1$
		}

		// Create a new tuple
		_AttributeTuple tuple = new _AttributeTuple(dicts[0], dicts[1],
				dicts[2], dicts[3], dicts[4], dicts[5], dicts[6], dicts[7]);
		// Only ids whose eight names all passed are cached. A rejected id is checked again on
		// every call.
		m_tupleMap.put(id, tuple);
		return tuple;
	}
	
	/**
	 * Returns the tuple with all attributes named <tt>DEFAULT</tt>.
	 * This fails if any of these defaults is not known to the attribute
	 * manager.
	 * 
	 * @return a default tuple
	 */
	protected _AttributeTuple getAttributeTuple() {
		// Eight DEFAULT names joined by seven newlines, the same layout getAttributeTuple(String)
		// expects.
		String name = "DEFAULT\nDEFAULT\nDEFAULT" //$NON-NLS-1$
				+ "\nDEFAULT\nDEFAULT\nDEFAULT" //$NON-NLS-1$
				+ "\nDEFAULT\nDEFAULT"; //$NON-NLS-1$
		return getAttributeTuple(name);
	}
}
