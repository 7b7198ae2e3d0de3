package cib.util.view;

import cib.cad.lang.Messages;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

/**
 * Projection of a model viewport onto a device (panel, page). The viewport is
 * scaled uniformly (aspect ratio kept) to the largest size that fits the
 * device and centred on it; the model y axis points up, the device y axis down.
 */
public class Projection2D
{
    /** Viewport in model coordinates. */
    private Rectangle2D.Double m_viewPort;

    /** Device size in device units (pixels, points). */
    private double m_deviceWidth, m_deviceHeight;

    /** Offset of the viewport on the device. */
    private double m_deviceDX, m_deviceDY;

    private AffineTransform m_modelToView, m_viewToModel;

    /**
     * Creates the projection of viewPort onto a device of the given size.
     * @throws NoninvertibleTransformException if viewport or device is empty
     */
    public Projection2D(Rectangle2D viewPort, double deviceWidth, double deviceHeight) throws NoninvertibleTransformException
    {
        // Copied, so later changes to the caller's rectangle do not move the projection.
        m_viewPort = new Rectangle2D.Double(viewPort.getX(), viewPort.getY(), viewPort.getWidth(), viewPort.getHeight());
        m_deviceWidth = deviceWidth;
        m_deviceHeight = deviceHeight;
        setProjection();
    }

    /**
     * Recomputes the transforms from the viewport and the device dimensions.
     * @throws NoninvertibleTransformException if viewport or device is empty or
     *         the scale is out of range; the old transforms are kept then
     */
    public void setProjection() throws NoninvertibleTransformException
    {
        double w = m_viewPort.getWidth(), h = m_viewPort.getHeight();
        // Written negated, so NaN sizes are refused too.
        if( !(w > 0 && h > 0 && m_deviceWidth > 0 && m_deviceHeight > 0) )
            throw new NoninvertibleTransformException(Messages.getString("util.view.Projection2D.0")); //$NON-NLS-1$
        // Example: viewport 100x50 on an 800x600 device gives s = min(8, 12) = 8, dx = 0 and dy =
        // 100. The top left viewport corner (minX, maxY) lands at (dx, dy).
        double s = Math.min(m_deviceWidth / w, m_deviceHeight / h);
        double dx = 0.5 * (m_deviceWidth - s * w), dy = 0.5 * (m_deviceHeight - s * h);
        AffineTransform m2v = new AffineTransform(s, 0, 0, -s, dx - s * m_viewPort.getMinX(), dy + s * m_viewPort.getMaxY());
        double[] m = new double[6];
        m2v.getMatrix(m);
        // Extreme size ratios can overflow to infinity, so the matrix is checked before anything
        // is stored.
        for(double v : m)
            if( Double.isNaN(v) || Double.isInfinite(v) )
                throw new NoninvertibleTransformException(Messages.getString("util.view.Projection2D.1")); //$NON-NLS-1$
        // The inverse is computed before any field is assigned, so a failure leaves the old state
        // whole.
        m_viewToModel = m2v.createInverse();
        m_modelToView = m2v;
        m_deviceDX = dx;
        m_deviceDY = dy;
    }

    /**
     * Sets the viewport and recomputes the projection.
     * @return false, leaving the projection unchanged, if the viewport cannot be shown
     */
    public boolean setViewPort(Rectangle2D viewPort)
    {
        return setViewPort(viewPort.getX(), viewPort.getY(), viewPort.getWidth(), viewPort.getHeight());
    }

    /**
     * Sets the viewport by its lower left corner and size.
     * @return false, leaving the projection unchanged, if the viewport cannot be shown
     */
    public boolean setViewPort(double minU, double minV, double width, double height)
    {
        // setProjection reads m_viewPort, so the old viewport must be put back when it fails.
        Rectangle2D.Double old = m_viewPort;
        m_viewPort = new Rectangle2D.Double(minU, minV, width, height);
        try
        {
            setProjection();
            return true;
        }
        catch(NoninvertibleTransformException e)
        {
            m_viewPort = old;
            return false;
        }
    }

    /** Returns a copy of the viewport. */
    public Rectangle2D getViewPort()
    {
        return (Rectangle2D) m_viewPort.clone();
    }

    public double getMinU()
    {
        return m_viewPort.getMinX();
    }

    public double getMinV()
    {
        return m_viewPort.getMinY();
    }

    public double getMaxU()
    {
        return m_viewPort.getMaxX();
    }

    public double getMaxV()
    {
        return m_viewPort.getMaxY();
    }

    /** Sets the device size; takes effect with {@link #setProjection()}. */
    public void setDeviceDimensions(double width, double height)
    {
        // The transforms and offsets keep their old values until setProjection runs.
        m_deviceWidth = width;
        m_deviceHeight = height;
    }

    /** Returns the horizontal gap between device border and viewport. */
    public double getDeviceDX()
    {
        return m_deviceDX;
    }

    /** Returns the vertical gap between device border and viewport. */
    public double getDeviceDY()
    {
        return m_deviceDY;
    }

    /** Returns a copy of the model-to-view transform. */
    public AffineTransform getModelToView()
    {
        // Copies, so callers cannot change the projection through them.
        return new AffineTransform(m_modelToView);
    }

    /** Returns a copy of the view-to-model transform. */
    public AffineTransform getViewToModel()
    {
        return new AffineTransform(m_viewToModel);
    }
}
