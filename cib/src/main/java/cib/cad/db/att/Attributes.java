/*
 * Holds eight drawing attributes in a tuple obtained from AttributeTupleFactory: line width, line
 * pattern, draw paint, fill paint, font family, text size, visibility and mutability. Getters read
 * from the current tuple. Each setter rebuilds the full attribute string with one value replaced
 * and asks the factory for a new tuple, so the tuple is swapped rather than changed. Copies and
 * clones start out sharing one tuple reference. No method here changes the tuple itself.
 */
package cib.cad.db.att;

import java.io.Serializable;

public class Attributes implements Serializable, Cloneable {

	private static final long serialVersionUID = 0L;

	private _AttributeTuple m_attributeTuple = null;;


	public Attributes() {
		m_attributeTuple = AttributeTupleFactory.getFactory().getAttributeTuple();
	}

    /**
     * Starts with the same tuple as at, or with the factory's default tuple when at is null.
     */
    public Attributes(Attributes at) {
    		m_attributeTuple = (at != null ? at.m_attributeTuple : AttributeTupleFactory.getFactory().getAttributeTuple());
    }

    /**
     * Joins the values in this fixed order, separated by '\n'; a null argument becomes the text
     * "null" through String.valueOf and append. Every single-value setter below depends on this
     * order. For example, setTextSize passes its size as the sixth argument and re-reads the other
     * seven from the current tuple.
     */
    public void set(String lineWidth, String linePattern, String drawPaint, String fillPaint,  String fontFamily,  String textSize, String visibility, String mutability) {
    		String attString = (new StringBuilder(String.valueOf(lineWidth))).append('\n').append(linePattern).append('\n').append(drawPaint).append('\n').append(fillPaint).append('\n').append(fontFamily).append('\n').append(textSize).append('\n').append(visibility).append('\n').append(mutability).toString();
		m_attributeTuple = AttributeTupleFactory.getFactory().getAttributeTuple(attString);;
	}

	public String getDrawPaint() {
		return m_attributeTuple.getDrawPaint();
	}

	public void setDrawPaint(String paint) {
		set(getLineWidth(), getLinePattern(), paint, getFillPaint(), getFontFamily(), getTextSize(), getVisibility(), getMutability());
	}


	public String getFillPaint() {
		return m_attributeTuple.getFillPaint();
	}

	public void setFillPaint(String paint) {
		set(getLineWidth(), getLinePattern(), getDrawPaint(), paint, getFontFamily(), getTextSize(), getVisibility(), getMutability());
	}


	public String getLinePattern() {
		return m_attributeTuple.getLinePattern();
	}

	public void setLinePattern(String pattern) {
		set(getLineWidth(), pattern, getDrawPaint(), getFillPaint(), getFontFamily(), getTextSize(), getVisibility(), getMutability());
	}

	public String getLineWidth() {
		return m_attributeTuple.getLineWidth();
	}


	public void setLineWidth(String width) {
		set(width, getLinePattern(), getDrawPaint(), getFillPaint(), getFontFamily(), getTextSize(), getVisibility(), getMutability());
	}


	public String getFontFamily() {
		return m_attributeTuple.getFontFamily();
	}

	public void setFontFamily(String fontFamily) {
		set(getLineWidth(), getLinePattern(), getDrawPaint(), getFillPaint(), fontFamily, getTextSize(), getVisibility(), getMutability());
	}

	public String getTextSize() {
		return m_attributeTuple.getTextSize();
	}

	public void setTextSize(String size) {
		set(getLineWidth(), getLinePattern(), getDrawPaint(), getFillPaint(), getFontFamily(), size, getVisibility(), getMutability());
	}

	public String getVisibility() {
		return m_attributeTuple.getVisibility();
	}

	public void setVisibility(String visibility) {
		set(getLineWidth(), getLinePattern(), getDrawPaint(), getFillPaint(), getFontFamily(), getTextSize(), visibility, getMutability());
	}

	public String getMutability() {
		return m_attributeTuple.getMutability();
	}

	public void setMutability(String mutability) {
		set(getLineWidth(), getLinePattern(), getDrawPaint(), getFillPaint(), getFontFamily(), getTextSize(), getVisibility(), mutability);
	}

	public String toString() {
		return m_attributeTuple.toString();
	}
	/**
	 * Returns a new Attributes sharing this tuple; a later setter on either object replaces only
	 * that object's reference.
	 */
	public Object clone() {
		return new Attributes(this);
	}
}
