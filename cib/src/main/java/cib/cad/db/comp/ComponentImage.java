package cib.cad.db.comp;

import cib.util.AttributedImage;
import cib.util.coll.NamedListIterator;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * An image placed in the drawing: it covers the rectangle (0,0)-(width,height)
 * of image space, which a transform maps into the drawing. Control points
 * 0..3: the corners (0,0), (width,0), (width,height), (0,height); setting one
 * corner scales the image along its axes with the opposite corner fixed,
 * setting several moves it. The image is stored as PNG.
 */
public class ComponentImage extends ComponentAdapter {

    private static final long serialVersionUID = 0L;

    private transient BufferedImage m_image;

    private double m_width, m_height;

    /** The transform from image space to world coordinates. */
    private AffineTransform m_transform;

    /**
     * @param image the image
     * @param width the width of the image in image space
     * @param height the height of the image in image space
     * @param transform the transform from image space to user coordinates
     */
    public ComponentImage(BufferedImage image, double width, double height, AffineTransform transform) {
        m_image = image;
        m_width = width;
        m_height = height;
        // The stored transform maps image space to user space, then user space to world.
        m_transform = _u2w();
        m_transform.concatenate(transform);
    }

    /** Returns the transform from image space to user coordinates. */
    public AffineTransform getTransform() {
        // World to user applied after m_transform gives image space to user coordinates.
        AffineTransform trf = _w2u();
        trf.concatenate(m_transform);
        return trf;
    }

    @Override
    public Object clone() {
        ComponentImage c = (ComponentImage) super.clone();
        c.m_transform = new AffineTransform(m_transform);
        return c;
    }

    @Override
    public void assign(Component comp) {
        ComponentImage rhs = (ComponentImage) comp;
        // The image object is shared with rhs; only the transform is copied.
        m_image = rhs.m_image;
        m_width = rhs.m_width;
        m_height = rhs.m_height;
        m_transform = new AffineTransform(rhs.m_transform);
        super.assign(comp);
    }

    @Override
    public void transformBy(AffineTransform at) {
        // preConcatenate applies the move after the existing image-to-world mapping.
        m_transform.preConcatenate(_worldTransform(at));
        _transformFeatures(at);
        _notifyWasChanged();
    }

    @Override
    public NamedListIterator<AttributedImage> imageIterator() {
        return _iterator(Arrays.asList(new AttributedImage(m_image, m_width, m_height, getTransform())));
    }

    /** Replaces the image, its size in image space and its placement (ith must be 0). */
    @Override
    public void setImage(AttributedImage image, int ith) {
        if (ith != 0) {
            throw new IllegalArgumentException(String.valueOf(ith));
        }
        m_image = image.getImage();
        m_width = image.getWidth();
        m_height = image.getHeight();
        m_transform = _u2w();
        m_transform.concatenate(image.getTransform());
        _notifyWasChanged();
    }

    @Override
    public boolean hasControlPoint(int num) {
        // An image always has exactly four corners.
        return num >= 0 && num <= 3;
    }

    @Override
    public Point2D getControlPoint(int num) throws IllegalArgumentException {
        return getTransform().transform(_corner(num), null);
    }

    private Point2D _corner(int num) {
        switch (num) {
        case 0: return new Point2D.Double(0, 0);
        case 1: return new Point2D.Double(m_width, 0);
        case 2: return new Point2D.Double(m_width, m_height);
        case 3: return new Point2D.Double(0, m_height);
        default: throw new IllegalArgumentException(String.valueOf(num));
        }
    }

    @Override
    public NamedListIterator<Point2D> controlPointIterator() {
        return new _ControlPointIterator(this, new int[] {0, 1, 2, 3});
    }

    @Override
    protected void _setControlPoints(Map<Integer, Point2D> points) {
        int num = points.keySet().iterator().next();
        Point2D p = points.get(num);
        Point2D old = getControlPoint(num);
        // With several points the image is only translated, by the first point's offset.
        if (points.size() > 1) {
            transformBy(AffineTransform.getTranslateInstance(p.getX() - old.getX(), p.getY() - old.getY()));
            return;
        }
        // (num + 2) % 4 picks the opposite corner: 0 with 2, and 1 with 3.
        Point2D c = _corner(num), o = _corner((num + 2) % 4);
        Point2D q;
        try {
            // The new location is taken back into image space so scaling happens along the image
            // axes.
            q = getTransform().inverseTransform(p, null);
        } catch (NoninvertibleTransformException e) {
            throw new IllegalStateException(e);
        }
        // For example, width 4, height 2, corner 2 at (4,2), opposite corner (0,0) and q=(6,1)
        // give sx=1.5 and sy=0.5.
        double sx = (q.getX() - o.getX()) / (c.getX() - o.getX());
        double sy = (q.getY() - o.getY()) / (c.getY() - o.getY());
        // A near-zero product would collapse the image to a line and make the transform
        // non-invertible. Negative factors, which mirror the image, are allowed.
        if (Math.abs(sx * sy) < 1e-12) {
            throw new IllegalArgumentException(String.valueOf(p));
        }
        // These operations are appended on the image-space side, so the image scales about o and o
        // keeps its drawing position.
        m_transform.translate(o.getX(), o.getY());
        m_transform.scale(sx, sy);
        m_transform.translate(-o.getX(), -o.getY());
        _notifyWasChanged();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG bytes follow the default fields, and readObject reads them in the same order.
        ImageIO.write(m_image, "png", png); //$NON-NLS-1$
        out.writeObject(png.toByteArray());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // ImageIO.read returns null when no reader recognises the bytes.
        m_image = ImageIO.read(new ByteArrayInputStream((byte[]) in.readObject()));
    }
}
