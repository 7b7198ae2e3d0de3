package cib.util;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.HashMap;
import java.util.Map;

/**
 * A text with its font attributes (an <code>AttributedString</code>), placed by
 * a transform from text to model coordinates. The justification tells which
 * point of the text lies at the origin: horizontal h (0 left, 1 center,
 * 2 right) and vertical v (0 baseline, 1 center, 2 top) give
 * <code>3*h+v</code>; bottom gives <code>9+h</code>.
 * The text is stretched by the scale in text direction.
 */
public class AttributedText implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * AttributedString is not serializable; the text and the paints are transient and written by
     * hand in writeObject.
     */
    private transient AttributedString m_text;
    private AffineTransform m_transform;
    /**
     * 0 is left on the baseline.
     */
    private int m_justification = 0;
    private double m_scaleInTextDirection = 1.0;
    private transient Paint m_drawPaint;
    private transient Paint m_fillPaint;

    public AttributedText(AttributedString text, AffineTransform transform) {
        m_text = text;
        m_transform = new AffineTransform(transform);
    }

    /** Returns a copy of the text. */
    public AttributedString getAttributedString() {
        // The iterator carries the attributes, so the copy keeps them.
        return new AttributedString(m_text.getIterator());
    }

    /** Returns a copy of the transform from text to model coordinates. */
    public AffineTransform getTransform() {
        return new AffineTransform(m_transform);
    }

    public int getJustification() {
        return m_justification;
    }

    /** @throws IllegalArgumentException if not in 0..11 */
    public void setJustification(int justification) {
        // 0..8 are 3*h+v (8 is right top); 9..11 are bottom left, center and right.
        if (justification < 0 || justification > 11) {
            throw new IllegalArgumentException(String.valueOf(justification));
        }
        m_justification = justification;
    }

    public double getScaleInTextDirection() {
        return m_scaleInTextDirection;
    }

    public void setScaleInTextDirection(double scale) {
        m_scaleInTextDirection = scale;
    }

    public Paint getDrawPaint() {
        return m_drawPaint;
    }

    public void setDrawPaint(Paint paint) {
        m_drawPaint = paint;
    }

    public Paint getFillPaint() {
        return m_fillPaint;
    }

    public void setFillPaint(Paint paint) {
        m_fillPaint = paint;
    }

    // the string and the serializable attributes of each run
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Transform, justification and scale come first; readObject reads in the same order.
        out.defaultWriteObject();
        AttributedCharacterIterator it = m_text.getIterator();
        StringBuilder sb = new StringBuilder();
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
            sb.append(c);
        }
        out.writeObject(sb.toString());
        // Writes each run's limit and then its attributes. Example: "ab" with "a" bold gives (1,
        // {bold}) and (2, {}). An empty text writes no runs. setIndex repositions the iterator,
        // which the first loop left at DONE.
        for (int i = 0; i < sb.length(); i = it.getRunLimit()) {
            it.setIndex(i);
            Map<AttributedCharacterIterator.Attribute, Object> atts =
                new HashMap<AttributedCharacterIterator.Attribute, Object>();
            for (Map.Entry<AttributedCharacterIterator.Attribute, Object> e : it.getAttributes().entrySet()) {
                // Attribute values that are not serializable are dropped, so the text comes back
                // without them.
                if (e.getValue() instanceof Serializable) {
                    atts.put(e.getKey(), e.getValue());
                }
            }
            out.writeInt(it.getRunLimit());
            out.writeObject(atts);
        }
        AttributedShapeSerializable.writeSerializable(out, m_drawPaint);
        AttributedShapeSerializable.writeSerializable(out, m_fillPaint);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String s = (String) in.readObject();
        m_text = new AttributedString(s);
        // Reads runs until a limit reaches the string length; this must match the pairs
        // writeObject wrote.
        for (int i = 0; i < s.length(); ) {
            int limit = in.readInt();
            Map<AttributedCharacterIterator.Attribute, Object> atts =
                (Map<AttributedCharacterIterator.Attribute, Object>) in.readObject();
            if (!atts.isEmpty()) {
                m_text.addAttributes(atts, i, limit);
            }
            i = limit;
        }
        // Paints follow the runs, as written.
        m_drawPaint = (Paint) in.readObject();
        m_fillPaint = (Paint) in.readObject();
    }
}
