package cib.cad.db.att;

import cib.cad.db.comp.Component;
import cib.cad.lang.Messages;
import cib.util.coll.ObservableSet;
import cib.util.geo.Geo2D;

import java.awt.Paint;
import java.awt.Stroke;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A graphical attribute manager class. Graphical attributes are used
 * to determine the appearance of user-drawn entities in the display.
 *
 */
public class AttributeManager implements Serializable {
	
	/** Serialization identifier for this class. */
	private static final long serialVersionUID = 0L;

	/** The alpha value to use for drawn objects. */
	public static final int ALPHA = 180;
	
	/** The singleton instance. */
	private static AttributeManager s_instance = null;
	
	/** The managed attribute namespaces. */
	private _AttributeNamespaces m_attNamespaces;
	
	/** The managed attribute tuple factory. */
	private AttributeTupleFactory m_attFactory;
	
	/** The default attributes. */
	private Attributes m_defaultAttributes;
	
	/**
	 * All registered listeners.
	 */
	private Set<Listener> m_listeners = new HashSet<Listener>();
	
	/**
	 * A private constructor to allow for singleton control.
	 */
	private AttributeManager() {
		
		// Set this instance as the singleton
		if (s_instance == null) {
			// Only the first instance becomes the singleton here. readObject later replaces it
			// unconditionally, so a deserialized manager takes over from one built by this
			// constructor.
			s_instance = this;
		}
		
		// Acquire the attribute namespaces
		m_attNamespaces = _AttributeNamespaces.getNamespaces();
		
		// Acquire the attribute tuple factory
		m_attFactory = AttributeTupleFactory.getFactory();
		
		// Construct and set the default attributes
		m_defaultAttributes = new Attributes();
		
	}
	
	/**
	 * An accessor for the single instance.
	 * 
	 * @return the single instance
	 */
	public static AttributeManager getAttributeManager() {
		// Creates the manager lazily on first use. Construction also fetches the namespaces and
		// the tuple factory, so both exist once this returns.
		if (s_instance == null) {
			// The new object is not assigned here because the constructor already stores it in
			// s_instance.
			new AttributeManager();
		}
		return s_instance;
	}

	/**
	 * Registers a listener on the specified component set that gives
	 * the default attributes to added components without attributes.
	 * Nothing is registered if such a listener is already present.
	 * 
	 * @param set the set of components
	 */
	public void setComponentSet(ObservableSet<Component> set) {
		// Guards against registering twice. Any listener whose class is nested in
		// AttributeManager, such as the anonymous one added below, counts as already present.
		// Repeated calls on the same set therefore add at most one such listener. Moving or
		// renaming this class changes the prefix, and the check would then stop matching.
		Iterator<ObservableSet.Listener<Component>> it = set.listenerIterator();
		while (it.hasNext()) {
			if (it.next().getClass().getName()
					.startsWith("cib.cad.db.att.AttributeManager$")) {
				return;
			}
		}
		// The listener reads m_defaultAttributes each time a component is added. A later
		// setDefaultAttributes therefore applies only to components added after it, not to ones
		// that already received defaults. The listener holds a reference to this manager.
		set.addListener(new ObservableSet.Listener<Component>() {

			/** Serialization identifier for this class. */
			private static final long serialVersionUID = 0L;

			// Components that already carry attributes keep them. Only a null value is replaced by
			// the defaults.
			@Override public void wasAdded(Component comp) {
				Attributes attr = comp.getAttributes();
				if (attr == null) {
					comp.setAttributes(m_defaultAttributes);
				}
			}
			
		});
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
		
		// Default fields, including the registered listeners, are restored first. Then this
		// instance replaces any existing singleton, even one made by the constructor, so
		// getAttributeManager returns the deserialized state.
		in.defaultReadObject();
		s_instance = this;
		
	}
	
	/* ################################################################ *
	 *                      ATTRIBUTE TUPLE FACTORY                     *
	 * ################################################################ */
	
	/**
	 * Gets the attribute tuple factory managed by this class.
	 * 
	 * @return the attribute tuple factory
	 */
	protected AttributeTupleFactory getAttributeTupleFactory() {
		return m_attFactory;
	}
	
	/* ################################################################ *
	 *                        DEFAULT ATTRIBUTES                        *
	 * ################################################################ */
	
	public Attributes getDefaultAttributes() {
		// Returns the stored object itself. Callers see whatever setDefaultAttributes last stored,
		// including null if that was set.
		return m_defaultAttributes;
	}
	
	/**
	 * No null check is made. The field is assigned before listeners run, so they can read the new
	 * value through getDefaultAttributes. They are notified even when the same object is set
	 * again.
	 */
	public void setDefaultAttributes(Attributes at) {
		m_defaultAttributes = at;
		for (Listener l : m_listeners) {
			l.defaultAttributesChanged();
		}
	}
	
	/* ################################################################ *
	 *                         ATTRIBUTE LISTENER                       *
	 * ################################################################ */
	
	/**
	 * A listener for attribute changes. All methods do nothing by
	 * default.
	 */
	public static class Listener implements Serializable {
		
		/** Serialization identifier for this class. */
		private static final long serialVersionUID = 0L;

		public void defaultAttributesChanged() {}
		
		public void lineWidthAdded(String name) {}
		public void lineWidthRemoved(String name) {}
		public void lineWidthChanged(String name) {}
		
		public void linePatternAdded(String name) {}
		public void linePatternRemoved(String name) {}
		public void linePatternChanged(String name) {}
		
		public void drawPaintAdded(String name) {}
		public void drawPaintRemoved(String name) {}
		public void drawPaintChanged(String name) {}
		
		public void fillPaintAdded(String name) {}
		public void fillPaintRemoved(String name) {}
		public void fillPaintChanged(String name) {}
		
		public void fontFamilyAdded(String name) {}
		public void fontFamilyRemoved(String name) {}
		public void fontFamilyChanged(String name) {}
		
		public void textSizeAdded(String name) {}
		public void textSizeRemoved(String name) {}
		public void textSizeChanged(String name) {}
		
		public void visibilityAdded(String name) {}
		public void visibilityRemoved(String name) {}
		public void visibilityChanged(String name) {}
		
		public void mutabilityAdded(String name) {}
		public void mutabilityRemoved(String name) {}
		public void mutabilityChanged(String name) {}
		
	}

	/**
	 * Adds a listener to this instance.
	 * 
	 * @param l the listener to add
	 * @return <tt>true</tt> if the listener was not already added
	 */
	public boolean addListener(Listener l) {
		// Backed by a HashSet. Adding an equal listener twice has no effect, and it is still
		// notified only once. Notification order follows the hash set, not the order of
		// registration.
		return m_listeners.add(l);
	}
	
	/**
	 * Removes a listener from this instance.
	 * 
	 * @param l the listener to remove
	 * @return <tt>true</tt> if the listener was added
	 */
	public boolean removeListener(Listener l) {
		return m_listeners.remove(l);
	}

	
	/* ################################################################ *
	 *                           LINE WIDTHS                            *
	 * ################################################################ */
	
	/**
	 * Adds a line width attribute to the collection in this class and
	 * notifies all listeners.
	 * 
	 * @param name the name of the line width
	 * @param lineWidth the line width
	 */
	public void addLineWidth(String name, double lineWidth) {
		// The namespace is updated before any listener runs. Code 1 means the name was new and 3
		// that an existing name was redefined. Any other code raises InternalError after the
		// namespace call has already returned. The code is only examined inside the loop, so it is
		// not checked when no listener is registered.
		int action = m_attNamespaces.addLineWidth(name, lineWidth);
		for (Listener l : m_listeners) {
			// action code 1 means added, 3 means changed
			if (action == 1) {
				l.lineWidthAdded(name);
			} else if (action == 3) {
				l.lineWidthChanged(name);
			} else {
				// invalid action code
				throw new InternalError();
			}
		}
	}
	
	/**
	 * Returns the line width for the specified name.
	 * 
	 * @param name the name of the line width
	 * @return the line width for the specified name
	 */
	public double getLineWidth(String name) {
		return m_attNamespaces.getLineWidth(name);
	}
	
	/**
	 * Returns the set of all names of all valid line widths.
	 * 
	 * @return the set of all names of all valid line widths
	 */
	public Set<String> getLineWidths() {
		return m_attNamespaces.getLineWidths();
	}
	
	/**
	 * Removes the line width of the specified name and notifies all
	 * listeners.
	 * 
	 * @param name the name of the line width to remove
	 */
	public void removeLineWidth(String name) {
		// Listeners are told of the removal without checking here whether the name existed.
		// Whether an unknown name throws first is decided by the namespace call.
		m_attNamespaces.removeLineWidth(name);
		for (Listener l : m_listeners) {
			l.lineWidthRemoved(name);
		}
	}
	
	/**
	 * Indicates whether the manager includes a line width that maps
	 * to the specified String.
	 * 
	 * @param name the name used to query the map
	 * @return <tt>true</tt> if the manager includes a line width for
	 *      the name
	 */
	public boolean containsLineWidth(String name) {
		return m_attNamespaces.containsLineWidth(name);
	}
	
	/**
	 * Returns the localized name corresponding to the specified name.
	 * 
	 * @param name the name whose localized version will be returned
	 * @return the localized name corresponding to the specified name
	 */
	public String getLocalizedLineWidthName(String name) {
		return m_attNamespaces.getLocalizedLineWidthName(name);
	}
	
	/* ################################################################ *
	 *                          LINE PATTERNS                           *
	 * ################################################################ */
	
	/**
	 * Adds a line pattern attribute to the collection in this class. 
	 * The line pattern array is a set of lengths corresponding to
	 * on-off segments of the pattern. An empty array is treated as
	 * <tt>null</tt>, and a single length is used for both the on and
	 * the off segment.
	 * 
	 * @param name the name of the line pattern
	 * @param linePattern the line pattern segment array
	 */
	public void addLinePattern(String name, double[] linePattern) {
		// A null pattern is passed on unchanged. An empty array is turned into null, so both reach
		// the namespaces as the same value.
		if (linePattern != null) {
			if (linePattern.length == 0) {
				linePattern = null;
			} else if (linePattern.length == 1) {
				// A single length must be at least Geo2D.getEps(). Zero, negative or tiny values
				// are rejected before anything is stored.
				if (linePattern[0] < Geo2D.getEps()) {
					throw new IllegalArgumentException(
							Messages.getString("db.att.AttributeManager.0")); //$NON-NLS-1$
				}
				// A single length is doubled into equal on and off segments, e.g. {3.0} becomes
				// {3.0, 3.0}. A new array is built, so the caller's array is not modified.
				linePattern = new double[] {linePattern[0], linePattern[0]};
			} else {
				// For two or more entries only the sum is tested: {2.0, 1.0} (sum 3.0) passes and
				// {0.0, 0.0} fails. Individual entries are not tested, and the array itself is
				// passed on as given.
				double length = 0.0;
				for (int i = 0; i < linePattern.length; i++) {
					length += linePattern[i];				
				}
				if (length < Geo2D.getEps()) {
					throw new IllegalArgumentException(
							Messages.getString("db.att.AttributeManager.1")); //$NON-NLS-1$
				}
			}
		}
		// Same action codes as addLineWidth: 1 for added and 3 for changed. Any other code raises
		// InternalError while notifying, after the namespace has been updated.
		int action = m_attNamespaces.addLinePattern(name, linePattern);
		for (Listener l : m_listeners) {
			if (action == 1) {
				l.linePatternAdded(name);
			} else if (action == 3) {
				l.linePatternChanged(name);
			} else {
				// invalid action code
				throw new InternalError();
			}
		}
	}
	
	/**
	 * Returns the line pattern for the specified name.
	 * 
	 * @param name the name of the line pattern
	 * @return the line pattern for the specified name
	 */
	public double[] getLinePattern(String name) {
		return m_attNamespaces.getLinePattern(name);
	}
	
	/**
	 * Returns the set of all names of all valid patterns.
	 * 
	 * @return the set of all names of all valid patterns
	 */
	public Set<String> getLinePatterns() {
		return m_attNamespaces.getLinePatterns();
	}
	
	/**
	 * Removes the line pattern of the specified name and notifies all
	 * listeners.
	 * 
	 * @param name the name of the line pattern to remove
	 */
	public void removeLinePattern(String name) {
		m_attNamespaces.removeLinePattern(name);
		for (Listener l : m_listeners) {
			l.linePatternRemoved(name);
		}
	}
	
	/**
	 * Indicates whether the manager includes a line pattern that maps
	 * to the specified String.
	 * 
	 * @param name the name used to query the map
	 * @return <tt>true</tt> if the manager includes a line pattern 
	 *      for the name
	 */
	public boolean containsLinePattern(String name) {
		return m_attNamespaces.containsLinePattern(name);
	}
	
	/**
	 * Returns the localized name corresponding to the specified name.
	 * 
	 * @param name the name whose localized version will be returned
	 * @return the localized name corresponding to the specified name
	 */
	public String getLocalizedLinePatternName(String name) {
		return m_attNamespaces.getLocalizedLinePatternName(name);
	}
	
	
	/**
	 * Returns the model stroke for the specified line width and line
	 * pattern names.
	 * 
	 * @param lineWidth the name of the line width
	 * @param linePattern the name of the line pattern
	 * @return the model stroke
	 */
	public Stroke getModelStroke(String lineWidth, String linePattern) {
		return m_attNamespaces.getModelStroke(lineWidth, linePattern);
	}
	
	/**
	 * Returns the model text size for the specified text size name.
	 * 
	 * @param textSize the name of the text size
	 * @return the model text size
	 */
	public double getModelTextSize(String textSize) {
		return m_attNamespaces.getModelTextSize(textSize);
	}
	
	/**
	 * Returns the model fill paint for the specified fill paint name.
	 * 
	 * @param paint the name of the fill paint
	 * @return the model fill paint
	 */
	public Paint getModelFillPaint(String paint) {
		return m_attNamespaces.getModelFillPaint(paint);
	}
	
	/* ################################################################ *
	 *                             DRAW PAINT                           *
	 * ################################################################ */
	
	/**
	 * Adds a draw paint attribute to the collection in this class and
	 * notifies all listeners.
	 * 
	 * @param name the name of the draw paint
	 * @param drawPaint the draw paint
	 */
	public void addDrawPaint(String name, Paint drawPaint) {
		// Same action-code handling as addLineWidth. The paint is stored before listeners learn of
		// it.
		int action = m_attNamespaces.addDrawPaint(name, drawPaint);
		for (Listener l : m_listeners) {
			if (action == 1) {
				l.drawPaintAdded(name);
			} else if (action == 3) {
				l.drawPaintChanged(name);
			} else {
				// invalid action code
				throw new InternalError();
			}
		}
	}
	
	/**
	 * Returns the draw paint for the specified name.
	 * 
	 * @param name the name of the draw paint
	 * @return the draw paint for the specified name
	 */
	public Paint getDrawPaint(String name) {
		return m_attNamespaces.getDrawPaint(name);
	}
	
	/**
	 * Returns the set of all names of all valid draw paints.
	 * 
	 * @return the set of all names of all valid draw paints
	 */
	public Set<String> getDrawPaints() {
		return m_attNamespaces.getDrawPaints();
	}
	
	/**
	 * Removes the draw paint of the specified name and notifies all
	 * listeners.
	 * 
	 * @param name the name of the draw paint to remove
	 */
	public void removeDrawPaint(String name) {
		// Listeners are notified after the namespace call returns, with no check that the name was
		// present.
		m_attNamespaces.removeDrawPaint(name);
		for (Listener l : m_listeners) {
			l.drawPaintRemoved(name);
		}
	}
	
	/**
	 * Indicates whether the manager includes a draw paint that maps
	 * to the specified String.
	 * 
	 * @param name the name used to query the map
	 * @return <tt>true</tt> if the manager includes a draw paint for
	 *      the name
	 */
	public boolean containsDrawPaint(String name) {
		return m_attNamespaces.containsDrawPaint(name);
	}

	/**
	 * Returns the localized name corresponding to the specified name.
	 * 
	 * @param name the name whose localized version will be returned
	 * @return the localized name corresponding to the specified name
	 */
	public String getLocalizedDrawPaintName(String name) {
		return m_attNamespaces.getLocalizedDrawPaintName(name);
	}
	
	/* ################################################################ *
	 *                             FILL PAINT                           *
	 * ################################################################ */
	
	/**
	 * Adds a fill paint attribute to the collection in this class and
	 * notifies all listeners.
	 * 
	 * @param name the name of the fill paint
	 * @param fillPaint the fill paint
	 */
	public void addFillPaint(String name, Paint fillPaint) {
		// Same action-code handling as addLineWidth. The paint is stored before listeners learn of
		// it.
		int action = m_attNamespaces.addFillPaint(name, fillPaint);
		for (Listener l : m_listeners) {
			if (action == 1) {
				l.fillPaintAdded(name);
			} else if (action == 3) {
				l.fillPaintChanged(name);
			} else {
				// invalid action code
				throw new InternalError();
			}
		}
	}
	
	/**
	 * Returns the fill paint for the specified name.
	 * 
	 * @param name the name of the fill paint
	 * @return the fill paint for the specified name
	 */
	public Paint getFillPaint(String name) {
		return m_attNamespaces.getFillPaint(name);
	}
	
	/**
	 * Returns the set of all names of all valid fill paints.
	 * 
	 * @return the set of all names of all valid fill paints
	 */
	public Set<String> getFillPaints() {
		return m_attNamespaces.getFillPaints();
	}
	
	/**
	 * Removes the fill paint of the specified name and notifies all
	 * listeners.
	 * 
	 * @param name the name of the fill paint to remove
	 */
	public void removeFillPaint(String name) {
		// Listeners are notified after the namespace call returns, with no check that the name was
		// present.
		m_attNamespaces.removeFillPaint(name);
		for (Listener l : m_listeners) {
			l.fillPaintRemoved(name);
		}
	}
	
	/**
	 * Indicates whether the manager includes a fill paint that maps
	 * to the specified String.
	 * 
	 * @param name the name used to query the map
	 * @return <tt>true</tt> if the manager includes a fill paint for
	 *      the name
	 */
	public boolean containsFillPaint(String name) {
		return m_attNamespaces.containsFillPaint(name);
	}
	
	/**
	 * Returns the localized name corresponding to the specified name.
	 * 
	 * @param name the name whose localized version will be returned
	 * @return the localized name corresponding to the specified name
	 */
	public String getLocalizedFillPaintName(String name) {
		return m_attNamespaces.getLocalizedFillPaintName(name);
	}
	
	/* ################################################################ *
	 *                            FONT FAMILY                           *
	 * ################################################################ */
	
	/**
	 * Adds a font family attribute to the collection in this class and
	 * notifies all listeners.
	 * 
	 * @param name the name of the font family
	 * @param fontFamily the font family
	 */
	public void addFontFamily(String name, String fontFamily) {
		// Same action-code handling as addLineWidth. The family is stored before listeners learn
		// of it.
		int action = m_attNamespaces.addFontFamily(name, fontFamily);
		for (Listener l : m_listeners) {
			if (action == 1) {
				l.fontFamilyAdded(name);
			} else if (action == 3) {
				l.fontFamilyChanged(name);
			} else {
				// invalid action code
				throw new InternalError();
			}
		}
	}
	
	/**
	 * Indicates whether a font family is defined for the specified
	 * name.
	 * 
	 * @param name the name for which a font family will be found
	 * @return <tt>true</tt> if the font family is defined
	 */
	public boolean fontFamilyDefined(String name) {
		return m_attNamespaces.fontFamilyDefined(name);
	}
	
	/**
	 * Returns the font family for the specified name.
	 * 
	 * @param name the name of the font family
	 * @return the font family for the specified name
	 */
	public String getFontFamily(String name) {
		return m_attNamespaces.getFontFamily(name);
	}
	
	/**
	 * Returns the set of all names of all valid font families.
	 * 
	 * @return the set of all names of all valid font families
	 */
	public Set<String> getFontFamilies() {
		return m_attNamespaces.getFontFamilies();
	}
	
	/**
	 * Removes the font family of the specified name and notifies all
	 * listeners.
	 * 
	 * @param name the name of the font to remove
	 */
	public void removeFontFamily(String name) {
		// Listeners are notified after the namespace call returns, with no check that the name was
		// present.
		m_attNamespaces.removeFontFamily(name);
		for (Listener l : m_listeners) {
			l.fontFamilyRemoved(name);
		}
	}
	
	/**
	 * Indicates whether the manager includes a font family that maps
	 * to the specified String.
	 * 
	 * @param name the name used to query the map
	 * @return <tt>true</tt> if the manager includes a font family for
	 *      the name
	 */
	public boolean containsFontFamily(String name) {
		return m_attNamespaces.containsFontFamily(name);
	}
	
	/**
	 * Returns the localized name corresponding to the specified name.
	 * 
	 * @param name the name whose localized version will be returned
	 * @return the localized name corresponding to the specified name
	 */
	public String getLocalizedFontFamilyName(String name) {
		return m_attNamespaces.getLocalizedFontFamilyName(name);
	}
	
	
	/* ################################################################ *
	 *                             TEXT SIZE                            *
	 * ################################################################ */
	
	/**
	 * Adds a text size attribute to the collection in this class and
	 * notifies all listeners.
	 * 
	 * @param name the name of the text size
	 * @param size the size of text
	 */
	public void addTextSize(String name, double size) {
		// Same action-code handling as addLineWidth. The size is stored before listeners learn of
		// it.
		int action = m_attNamespaces.addTextSize(name, size);
		for (Listener l : m_listeners) {
			if (action == 1) {
				l.textSizeAdded(name);
			} else if (action == 3) {
				l.textSizeChanged(name);
			} else {
				// invalid action code
				throw new InternalError();
			}
		}
	}
	
	/**
	 * Returns the size for the specified name.
	 * 
	 * @param name the name of the size
	 * @return the text size for the specified name
	 */
	public double getTextSize(String name) {
		return m_attNamespaces.getTextSize(name);
	}
	
	/**
	 * Returns the set of all names of all valid text sizes.
	 * 
	 * @return the set of all names of all valid text sizes
	 */
	public Set<String> getTextSizes() {
		return m_attNamespaces.getTextSizes();
	}
	
	/**
	 * Removes the text size of the specified name and notifies all
	 * listeners.
	 * 
	 * @param name the name of the text size to remove
	 */
	public void removeTextSize(String name) {
		// Listeners are notified after the namespace call returns, with no check that the name was
		// present.
		m_attNamespaces.removeTextSize(name);
		for (Listener l : m_listeners) {
			l.textSizeRemoved(name);
		}
	}
	
	/**
	 * Indicates whether the manager includes a text size that maps
	 * to the specified String.
	 * 
	 * @param name the name used to query the map
	 * @return <tt>true</tt> if the manager includes a text size for
	 *      the name
	 */
	public boolean containsTextSize(String name) {
		return m_attNamespaces.containsTextSize(name);
	}
	
	/**
	 * Returns the localized name corresponding to the specified name.
	 * 
	 * @param name the name whose localized version will be returned
	 * @return the localized name corresponding to the specified name
	 */
	public String getLocalizedTextSizeName(String name) {
		return m_attNamespaces.getLocalizedTextSizeName(name);
	}

	/* ################################################################ *
	 *                            VISIBILITY                            *
	 * ################################################################ */
	
	/**
	 * Adds a visibility attribute to the collection in this class and
	 * notifies all listeners. A visibility attribute is a label for an
	 * entity for which a visibility flag will be applied.
	 * 
	 * @param name the name of the visibility
	 * @param visible <tt>true</tt> to display, <tt>false</tt> to hide
	 */
	public void addVisibility(String name, boolean visible) {
		// Same action-code handling as addLineWidth. The flag is stored before listeners learn of
		// it.
		int action = m_attNamespaces.addVisibility(name, visible);
		for (Listener l : m_listeners) {
			if (action == 1) {
				l.visibilityAdded(name);
			} else if (action == 3) {
				l.visibilityChanged(name);
			} else {
				// invalid action code
				throw new InternalError();
			}
		}
	}
	
	/**
	 * Returns the visibility attribute value for the specified name.
	 * 
	 * @param name the name whose visibility flag will be returned
	 * @return the visibility flag for the specified name
	 */
	public boolean getVisibility(String name) {
		return m_attNamespaces.getVisibility(name);
	}
	
	/**
	 * Returns the set of all names of all valid visibilities.
	 * 
	 * @return the set of all names of all valid visibilities
	 */
	public Set<String> getVisibilities() {
		return m_attNamespaces.getVisibilities();
	}
	
	/**
	 * Removes the visibility attribute of the specified name and
	 * notifies all listeners.
	 * 
	 * @param name the name of the visibility to remove
	 */
	public void removeVisibility(String name) {
		// Listeners are notified after the namespace call returns, with no check that the name was
		// present.
		m_attNamespaces.removeVisibility(name);
		for (Listener l : m_listeners) {
			l.visibilityRemoved(name);
		}
	}
	
	/**
	 * Indicates whether the manager includes a visibility that maps
	 * to the specified String.
	 * 
	 * @param name the name used to query the map
	 * @return <tt>true</tt> if the manager includes a visibility
	 *      attribute for the name
	 */
	public boolean containsVisibility(String name) {
		return m_attNamespaces.containsVisibility(name);
	}
	
	/**
	 * Returns the localized name corresponding to the specified name.
	 * 
	 * @param name the name whose localized version will be returned
	 * @return the localized name corresponding to the specified name
	 */
	public String getLocalizedVisibilityName(String name) {
		return m_attNamespaces.getLocalizedVisibilityName(name);
	}
	
	/* ################################################################ *
	 *                            MUTABILITY                            *
	 * ################################################################ */
	
	/**
	 * Adds a mutability attribute to the collection in this class and
	 * notifies all listeners. A mutability attribute is a label for an
	 * entity for which the mutability can be changed.
	 * 
	 * @param name the name of the mutability
	 * @param canModify <tt>true</tt> if mutable, <tt>false</tt>
	 *      otherwise
	 */
	public void addMutability(String name, boolean canModify) {
		// Same action-code handling as addLineWidth. The flag is stored before listeners learn of
		// it.
		int action = m_attNamespaces.addMutability(name, canModify);
		for (Listener l : m_listeners) {
			if (action == 1) {
				l.mutabilityAdded(name);
			} else if (action == 3) {
				l.mutabilityChanged(name);
			} else {
				// invalid action code
				throw new InternalError();
			}
		}
	}
	
	/**
	 * Returns the mutability attribute value for the specified name.
	 * 
	 * @param name the name whose mutability flag will be returned
	 * @return the mutability flag for the specified name
	 */
	public boolean getMutability(String name) {
		return m_attNamespaces.getMutability(name);
	}
	
	/**
	 * Returns the set of all names of all valid mutabilities.
	 * 
	 * @return the set of all names of all valid mutabilities
	 */
	public Set<String> getMutabilities() {
		return m_attNamespaces.getMutabilities();
	}
	
	/**
	 * Removes the mutability attribute of the specified name and
	 * notifies all listeners.
	 * 
	 * @param name the name of the mutability to remove
	 */
	public void removeMutability(String name) {
		// Listeners are notified after the namespace call returns, with no check that the name was
		// present.
		m_attNamespaces.removeMutability(name);
		for (Listener l : m_listeners) {
			l.mutabilityRemoved(name);
		}
	}
	
	/**
	 * Indicates whether the manager includes a mutability that maps
	 * to the specified String.
	 * 
	 * @param name the name used to query the map
	 * @return <tt>true</tt> if the manager includes a mutability
	 *      attribute for the name
	 */
	public boolean containsMutability(String name) {
		return m_attNamespaces.containsMutability(name);
	}
	
	/**
	 * Returns the localized name corresponding to the specified name.
	 * 
	 * @param name the name whose localized version will be returned
	 * @return the localized name corresponding to the specified name
	 */
	public String getLocalizedMutabilityName(String name) {
		return m_attNamespaces.getLocalizedMutabilityName(name);
	}

	/* ################################################################ *
	 *                          MISCELLANEOUS                           *
	 * ################################################################ */
	
	/**
	 * Returns a debug String representation of this manager.
	 */
	@Override public String toString() {
		// The debug text lists the namespaces, then the default attributes between two localized
		// labels.
		return m_attNamespaces.toString() + "\n" + //$NON-NLS-1$
				Messages.getString("db.att.AttributeManager.3") + //$NON-NLS-1$
				m_defaultAttributes +
				Messages.getString("db.att.AttributeManager.4"); //$NON-NLS-1$
	}
	
}
