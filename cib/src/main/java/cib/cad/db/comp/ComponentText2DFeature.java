package cib.cad.db.comp;

import cib.cad.db.feature.Feature;
import cib.util.AttributedText;

import java.awt.geom.AffineTransform;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Map;

/**
 * A feature whose value is a text placed in the drawing, e.g. a DXF block
 * attribute of a group or the content of a text component. The value is the
 * plain text (several lines allowed); a component shows the texts of its
 * added text features with its attributes.
 */
public class ComponentText2DFeature extends Feature {

    private static final long serialVersionUID = 0L;

    /** The text; its transform is a placement in world coordinates. */
    private AttributedText m_text;

    /**
     * @param text the text
     * @param transform the placement of the text in user coordinates
     */
    public ComponentText2DFeature(String name, AttributedString text, AffineTransform transform) {
        super(name);
        // Stored as a world placement; every reader converts back with _toUserPlacement.
        m_text = new AttributedText(text, ComponentAdapter._toWorldPlacement(transform));
    }

    /** Returns the plain text. */
    @Override
    public Object getValue() {
        // Only the characters; font attributes are dropped.
        return _plain(m_text.getAttributedString());
    }

    /** Replaces the text; the new text gets the font attributes of the first character. */
    @Override
    public void valueFromString(String text) {
        AttributedString as = m_text.getAttributedString();
        AttributedCharacterIterator it = as.getIterator();
        Map<AttributedCharacterIterator.Attribute, Object> atts = it.getAttributes();
        AttributedString s = new AttributedString(text);
        // AttributedString.addAttributes throws on an empty range, so an empty new text gets no
        // attributes. Attributes of characters after the first are lost.
        if (text.length() > 0 && it.getEndIndex() > 0 && !atts.isEmpty()) {
            s.addAttributes(atts, 0, text.length());
        }
        // A new text that carries over the placement, justification and stretch.
        AttributedText t = new AttributedText(s, m_text.getTransform());
        t.setJustification(m_text.getJustification());
        t.setScaleInTextDirection(m_text.getScaleInTextDirection());
        m_text = t;
    }

    @Override
    public String localizedValueToString() {
        return (String) getValue();
    }

    /** Returns the text placed in user coordinates. */
    public AttributedText getAttributedText() {
        // A new text on each call, with its placement converted to user coordinates.
        AttributedText t = new AttributedText(m_text.getAttributedString(),
            ComponentAdapter._toUserPlacement(m_text.getTransform()));
        t.setJustification(m_text.getJustification());
        t.setScaleInTextDirection(m_text.getScaleInTextDirection());
        return t;
    }

    /** Sets the justification of the text (see {@link AttributedText}). */
    void setJustification(int justification) {
        // Package access: only components here call this, and they notify the change themselves.
        m_text.setJustification(justification);
    }

    /** Sets the stretch of the text in its direction. */
    void setScaleInTextDirection(double scale) {
        m_text.setScaleInTextDirection(scale);
    }

    /** Moves the text with the component (user coordinates). */
    public void transformBy(AffineTransform at) {
        // at is in user coordinates: convert, apply at after the placement (preConcatenate), then
        // store the result as a world placement again.
        AttributedText u = getAttributedText();
        AffineTransform trf = u.getTransform();
        trf.preConcatenate(at);
        AttributedText t = new AttributedText(u.getAttributedString(), ComponentAdapter._toWorldPlacement(trf));
        t.setJustification(u.getJustification());
        t.setScaleInTextDirection(u.getScaleInTextDirection());
        m_text = t;
    }

    @Override
    public Object clone() {
        ComponentText2DFeature f = (ComponentText2DFeature) super.clone();
        // m_text is rebuilt because setJustification and setScaleInTextDirection change it in
        // place. A shared text would pass such changes on to the original.
        AttributedText t = new AttributedText(m_text.getAttributedString(), m_text.getTransform());
        t.setJustification(m_text.getJustification());
        t.setScaleInTextDirection(m_text.getScaleInTextDirection());
        f.m_text = t;
        return f;
    }

    /** Returns the characters of the text. */
    static String _plain(AttributedString as) {
        StringBuilder sb = new StringBuilder();
        AttributedCharacterIterator it = as.getIterator();
        // For an empty text, first() already returns DONE, so the result is "".
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
            sb.append(c);
        }
        return sb.toString();
    }
}
