package cib.util;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An attributed shape that can be stored with the drawing. A shape that is
 * not serializable is stored as a path; a <code>BasicStroke</code> by its
 * parameters; paints and other strokes only if they are serializable.
 */
public class AttributedShapeSerializable extends AttributedShape implements Serializable {

    private static final long serialVersionUID = 0L;

    public AttributedShapeSerializable(Shape shape, Stroke stroke, Paint drawPaint, Paint fillPaint) {
        super(shape, stroke, drawPaint, fillPaint);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // A shape that is not serializable is copied into a Path2D.Double, so it is read back as a
        // path, not as its own class.
        out.writeObject(m_shape instanceof Serializable ? m_shape : new Path2D.Double(m_shape));
        // BasicStroke is not serializable, so its parameters are written one by one after a flag;
        // readObject must read them in this order.
        if (m_stroke instanceof BasicStroke) {
            BasicStroke s = (BasicStroke) m_stroke;
            out.writeBoolean(true);
            out.writeFloat(s.getLineWidth());
            out.writeInt(s.getEndCap());
            out.writeInt(s.getLineJoin());
            out.writeFloat(s.getMiterLimit());
            out.writeObject(s.getDashArray());
            out.writeFloat(s.getDashPhase());
        } else {
            out.writeBoolean(false);
            // A stroke that is not serializable is written as null and comes back null.
            writeSerializable(out, m_stroke);
        }
        writeSerializable(out, m_drawPaint);
        writeSerializable(out, m_fillPaint);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        m_shape = (Shape) in.readObject();
        if (in.readBoolean()) {
            // Java evaluates arguments left to right, so the reads follow the order written:
            // width, cap, join, miter limit, dash array, dash phase.
            m_stroke = new BasicStroke(in.readFloat(), in.readInt(), in.readInt(), in.readFloat(),
                (float[]) in.readObject(), in.readFloat());
        } else {
            m_stroke = (Stroke) in.readObject();
        }
        m_drawPaint = (Paint) in.readObject();
        m_fillPaint = (Paint) in.readObject();
    }

    /** Writes the object if it is serializable, null otherwise. */
    static void writeSerializable(ObjectOutputStream out, Object obj) throws IOException {
        out.writeObject(obj instanceof Serializable ? obj : null);
    }
}
