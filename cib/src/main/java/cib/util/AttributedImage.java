package cib.util;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * An image placed in the model: it covers the rectangle (0,0)-(width,height)
 * of image space, which the transform maps into model coordinates.
 */
public class AttributedImage {

    private final BufferedImage m_image;
    private final double m_width;
    private final double m_height;
    private final AffineTransform m_transform;

    /**
     * width and height are the image-space extent and are not checked.
     */
    public AttributedImage(BufferedImage image, double width, double height, AffineTransform transform) {
        m_image = image;
        m_width = width;
        m_height = height;
        // Copied so later changes to the caller's transform do not move the image; the image
        // itself is held by reference.
        m_transform = new AffineTransform(transform);
    }

    public BufferedImage getImage() {
        return m_image;
    }

    public double getWidth() {
        return m_width;
    }

    public double getHeight() {
        return m_height;
    }

    /** Returns a copy of the transform from image space to model coordinates. */
    public AffineTransform getTransform() {
        return new AffineTransform(m_transform);
    }
}
