package cib.cad.db.att;

import cib.cad.lang.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Holds only identifiers, not values. Each identifier is resolved through the _AttributeNamespaces
 * getters, which fall back to a default for null or unknown names. There are no setters, so a
 * tuple keeps its identifiers once built. On deserialization, a missing visibility or mutability
 * becomes "DEFAULT".
 */
public class _AttributeTuple implements Serializable {
	// Version
	private static final long serialVersionUID = 0L;
	
	// Possible attribute components
	/** Line width component */
	private String m_lineWidth = null;
	/** Line pattern component */
	private String m_linePattern = null;
	/** Drawing paint component */
	private String m_drawPaint = null;
	/** Fill paint component */
	private String m_fillPaint = null;
	/** Font family component */
	private String m_fontFamily = null;
	/** Font size component */
	private String m_textSize = null;
	/** Visibility component */
	private String m_visibility = null;
	/** Mutability component */
	private String m_mutability = null;
	
	
	/**
	 * Creates a new attribute set with identifiers for line width, line pattern, 
	 * drawing paint and fill paint
	 * 
	 * @param lineWidth the unique identifier for the line width
	 * @param linePattern the unique identifier for the line pattern
	 * @param drawPaint the unique identifier for the drawing paint
	 * @param fillPaint the unique identifier for the fill paint
	 * @param fontFamily the unique identifier for the font family
	 * @param textSize the unique identifier for the text size
	 * @param visibility the unique identifier for the visibility
	 * @param mutability the unique identifier for the mutability
	 */
	protected _AttributeTuple(String lineWidth, String linePattern, 
			String drawPaint, String fillPaint, String fontFamily, 
			String textSize, String visibility, String mutability) {
		// Initialize the varoiables
		m_lineWidth = lineWidth;
		// The identifiers are stored as given. Nothing checks that they exist in the namespaces,
		// and nulls are allowed.
		m_linePattern = linePattern;
		m_drawPaint = drawPaint;
		m_fillPaint = fillPaint;
		m_fontFamily = fontFamily;
		m_textSize = textSize;
		m_visibility = visibility;
		m_mutability = mutability;
	}
	
	
	/**
	 * Returns the natural id of the draw paint
	 * 
	 * @return the natural id of the draw paint
	 */
	public String getDrawPaint() {
		// This and the getters below return the identifier, which may be null. The value comes
		// from the matching _AttributeNamespaces getter.
		return m_drawPaint;
	}

	
	/**
	 * Returns the natural id of the fill paint
	 * 
	 * @return the natural id of the fill paint
	 */
	public String getFillPaint() {
		return m_fillPaint;
	}

	
	/**
	 * Returns the natural id of the line pattern
	 * 
	 * @return the natural id of the line pattern
	 */
	public String getLinePattern() {
		return m_linePattern;
	}

	
	/**
	 * Returns the natural id of the line width
	 * 
	 * @return the natural id of the line width
	 */
	public String getLineWidth() {
		return m_lineWidth;
	}

	
	/**
	 * Returns the natural id of the font family
	 * 
	 * @return the natural id of the font family
	 */
	public String getFontFamily() {
		return m_fontFamily;
	}

	
	/**
	 * Returns the natural id of the text size
	 * 
	 * @return the natural id of the text size
	 */
	public String getTextSize() {
		return m_textSize;
	}
	
	
	/**
	 * Returns the natural id of the visibility
	 * 
	 * @return the natural id of the visibility
	 */
	public String getVisibility() {
		return m_visibility;
	}
	
	
	/**
	 * Returns the natural id of the mutability
	 * 
	 * @return the natural id of the mutability
	 */
	public String getMutability() {
		return m_mutability;
	}

	
	/**
	 * Stringifies this attribute tuple
	 * 
	 * @return a string representation
	 */
	@Override
	public String toString() {
		// This calls Messages.getString directly, without the raw-identifier fallback that the
		// getLocalized*Name methods use.
		return
			Messages.getString("db.att.Attribute.LineWidth.Name." + m_lineWidth) + //$NON-NLS-1$
			", " + //$NON-NLS-1$
			Messages.getString("db.att.Attribute.LinePattern.Name." + m_linePattern) + //$NON-NLS-1$
			", " + //$NON-NLS-1$
			Messages.getString("db.att.Attribute.DrawPaint.Name." + m_drawPaint) + //$NON-NLS-1$
			", " + //$NON-NLS-1$
			Messages.getString("db.att.Attribute.FillPaint.Name." + m_fillPaint) + //$NON-NLS-1$
			", " + //$NON-NLS-1$
			Messages.getString("db.att.Attribute.FontFamily.Name." + m_fontFamily) + //$NON-NLS-1$
			", " + //$NON-NLS-1$
			Messages.getString("db.att.Attribute.TextSize.Name." + m_textSize) + //$NON-NLS-1$
			", " + //$NON-NLS-1$
			Messages.getString("db.att.Attribute.Visibility.Name." + m_visibility) + //$NON-NLS-1$
			", " + //$NON-NLS-1$
			Messages.getString("db.att.Attribute.Mutability.Name." + m_mutability); //$NON-NLS-1$
	}

	
	/**
	 * Describes what happens when an instance of the class is deserialized.
	 */ 
	private void readObject(ObjectInputStream in) 
	throws IOException, ClassNotFoundException {
		// Read the stream
		in.defaultReadObject();

		
		// Check if visibility is set
		if (m_visibility == null)
			m_visibility = "DEFAULT";

		// Check if mutability is set
		if (m_mutability == null)
			m_mutability = "DEFAULT";
	}
}
