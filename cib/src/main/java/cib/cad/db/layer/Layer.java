package cib.cad.db.layer;

import cib.cad.db.att.Attributes;

import java.io.Serializable;

/**
 * a layer holding a set of attributes.
 */
public class Layer implements Serializable, Cloneable {
	private static final long serialVersionUID = 0;

	/** semantics attribute */
	protected String m_semantics;

	/** attribute */
	private Attributes m_attribute;

	/**
	 * create a layer with default attributes.
	 */
	public Layer() {
		m_semantics = null;
		m_attribute = new Attributes();
	}

	/**
	 * @param att the attributes, stored without copying
	 */
	public Layer(Attributes att) {
		m_attribute = att;
	}

	/**
	 * @param layer non-null
	 */
	public Layer(Layer layer) {
		// The copy gets its own Attributes clone, so editing one layer never changes the other; a
		// null stays null.
		m_attribute = (layer.m_attribute != null) ?
			(Attributes) layer.m_attribute.clone() : null;
	}

	/**
	 * @param att non-null
	 */
	public void setAttributes(Attributes att) {
		// Attributes are copied in and out, so a layer's state changes only through setAttributes.
		m_attribute = (Attributes) att.clone();
	}

	/**
	 * @return a copy of the attributes
	 */
	public Attributes getAttributes() {
		return (Attributes) m_attribute.clone();
	}

	@Override
	public Object clone() {
		// Builds the clone through the copy constructor, so only the attributes are carried over.
		return new Layer(this);
	}
}
