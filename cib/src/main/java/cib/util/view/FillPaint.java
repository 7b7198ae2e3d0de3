package cib.util.view;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

/**
 * Fill pattern paint. The pattern is defined in paper millimetres; the
 * paper-to-model factor and the model-to-view transform place it on the device.
 */
public interface FillPaint extends Paint, Serializable, Cloneable
{
    /** Sets the model units per paper millimetre. */
    void setPaperToModel(double p2m);

    /** Returns the model units per paper millimetre. */
    double getPaperToModel();

    /** Sets the model-to-view transform of the device painted on. */
    void setModelToView(AffineTransform m2v);

    /** Returns a copy of the model-to-view transform (identity if unset). */
    AffineTransform getModelToView();

    /** Shows the paint as marked (selected). */
    void setMarked(boolean marked);

    /** Sets the alpha value (0..255) of the pattern colours. */
    void setTransparency(int alpha);

    /** Returns an independent copy of this paint. */
    Object clone();
}
