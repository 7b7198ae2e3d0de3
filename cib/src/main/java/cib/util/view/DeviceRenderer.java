/*
 * Collects shapes, texts and images in one list and draws them in that order through the
 * projection's model-to-view transform. _render dispatches each item by type and then restores the
 * device transform, because the helpers add transforms to g. Shapes are filled in device space and
 * outlined in model space. Texts are split into lines, measured in points, offset by justification
 * and mapped through the item and text transforms. Images are scaled to the item size and flipped
 * upright.
 */
package cib.util.view;

import cib.util.AttributedImage;
import cib.util.AttributedShape;
import cib.util.AttributedText;
import cib.util.CoordSpace;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders attributed shapes, texts and images onto a device (a page) through
 * a projection, in the order they were added, the way the drawing panels show
 * them. Subclasses set up the device and call {@link #_render(Graphics2D)}.
 */
public abstract class DeviceRenderer
{
    /** Inches per metre. */
    private static final double IN_PER_M = 39.37;

    /** Text points to model units, y up (as in the drawing panels). */
    private static final AffineTransform TEXT_TRF = new AffineTransform(0.00035277848333474445, 0, 0, -0.00035277848333474445, 0, 0);

    /**
     * Mirrors y: image rows run top-down while model y points up.
     */
    private static final AffineTransform FLIP_Y = new AffineTransform(1, 0, 0, -1, 0, 0);

    /**
     * No transform, with antialiasing and fractional metrics, so lines are measured in text points
     * independent of the device.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private final Projection2D m_projection;

    private final double m_scale;

    /** Shapes, texts and images in drawing order. */
    private final List<Object> m_items = new ArrayList<Object>();

    /**
     * @param p projection of the printed model region onto the device
     * @param scale drawing scale (model length per paper length, e.g. 100 for 1:100)
     */
    public DeviceRenderer(Projection2D p, double scale)
    {
        m_projection = p;
        m_scale = scale;
    }

    public Projection2D getProjection()
    {
        return m_projection;
    }

    public double getScale()
    {
        return m_scale;
    }

    /** Returns the inches per natural (model) unit of the current coordinate space. */
    public double inPerNaturalUnit()
    {
        // E.g. with 1000 millimetres per natural unit this gives 39.37.
        return IN_PER_M * CoordSpace.getCoordSpace().getMillimetersPerNaturalUnit() / 1000.0;
    }

    public void addShape(AttributedShape shape)
    {
        m_items.add(shape);
    }

    public void addText(AttributedText text)
    {
        m_items.add(text);
    }

    public void addImage(AttributedImage image)
    {
        m_items.add(image);
    }

    /** Draws all items with the current model-to-view transform of the projection. */
    protected void _render(Graphics2D g)
    {
        // Taken once, so all items of one render share the same transform.
        AffineTransform m2v = m_projection.getModelToView();
        AffineTransform saved = g.getTransform();
        for(Object item : m_items)
        {
            if( item instanceof AttributedShape )
                _drawShape(g, (AttributedShape) item, m2v);
            else if( item instanceof AttributedText )
                _drawText(g, (AttributedText) item, m2v);
            else if( item instanceof AttributedImage )
                _drawImage(g, (AttributedImage) item, m2v);
            g.setTransform(saved);
        }
    }

    private void _drawShape(Graphics2D g, AttributedShape as, AffineTransform m2v)
    {
        Paint fill = as.getFillPaint();
        if( fill != null )
        {
            if( fill instanceof FillPaint )
            {
                // The clone takes the device transform, so the paint the item keeps is not
                // changed.
                fill = (Paint) ((FillPaint) fill).clone();
                ((FillPaint) fill).setModelToView(m2v);
            }
            g.setPaint(fill);
            // The shape is transformed instead of g, so the fill pattern is laid out in device
            // space.
            g.fill(m2v.createTransformedShape(as));
        }
        Stroke stroke = as.getStroke();
        Paint draw = as.getDrawPaint();
        // The outline is drawn under the model transform, so the stroke width is in model units;
        // width 0 gives the thinnest line the device draws.
        g.transform(m2v);
        g.setStroke(stroke == null ? new BasicStroke(0) : stroke);
        g.setPaint(draw == null ? Color.BLACK : draw);
        g.draw(as);
    }

    /** Lays out the lines and places them by justification as the drawing panels do. */
    private void _drawText(Graphics2D g, AttributedText at, AffineTransform m2v)
    {
        AttributedString as = at.getAttributedString();
        AttributedCharacterIterator aci = as.getIterator();
        List<TextLayout> lines = new ArrayList<TextLayout>();
        List<AttributedCharacterIterator> texts = new ArrayList<AttributedCharacterIterator>();
        int start = aci.getBeginIndex();
        // Each line feed or the end closes a line over [start, end); an empty line is kept as
        // null, so "ab\n\ncd" gives ab, null, cd.
        for(char c = aci.first();; c = aci.next())
        {
            if( c == '\n' || c == CharacterIterator.DONE )
            {
                int end = aci.getIndex();
                lines.add(start == end ? null : new TextLayout(as.getIterator(null, start, end), FRC));
                texts.add(start == end ? null : as.getIterator(null, start, end));
                start = end + 1;
                if( c == CharacterIterator.DONE )
                    break;
            }
        }
        double w = 0, h = 0;
        int n = 0;
        // h sums the heights and w takes the widest advance of the non-empty lines.
        for(TextLayout l : lines)
            if( l != null )
            {
                h += l.getAscent() + l.getDescent();
                w = Math.max(w, l.getAdvance());
                n++;
            }
        if( n == 0 )
            return;
        // If the first line is empty its ascent counts as 0, even after its placeholder is set
        // below.
        double ascent = lines.get(0) == null ? 0 : lines.get(0).getAscent();
        // Empty lines get a blank layout in a font of the mean line height (heights 11 and 13 give
        // size 12), so they still take vertical space.
        Font empty = new Font("SansSerif", Font.PLAIN, (int) Math.round(h / n)); //$NON-NLS-1$
        for(int i = 0; i < lines.size(); i++)
            if( lines.get(i) == null )
            {
                lines.set(i, new TextLayout(" ", empty, FRC)); //$NON-NLS-1$
                h += lines.get(i).getAscent() + lines.get(i).getDescent();
            }

        double s = at.getScaleInTextDirection();
        // Matches the x scale applied to the text later.
        w *= s;
        int j = at.getJustification();
        double dx = 0, dy = 0;
        // For 0 to 8 the column is j / 3 and the row j % 3; 9 to 11 use column j - 9 and put the
        // block bottom at the anchor. Columns 0, 1, 2 shift left by none, half or all of w; row 0
        // keeps the first baseline at the anchor, 1 centres, 2 puts the top there. E.g. j = 4
        // gives dx = -w/2, centred. Other values leave no offset.
        if( j >= 0 && j <= 11 )
        {
            int col = j < 9 ? j / 3 : j - 9;
            dx = -0.5 * col * w;
            if( j >= 9 )
                dy = ascent - h;
            else if( j % 3 == 1 )
                dy = lines.size() == 1 ? 0.5 * ascent : ascent - 0.5 * h;
            else if( j % 3 == 2 )
                dy = ascent;
        }

        AffineTransform a = at.getTransform();
        AffineTransform trf = new AffineTransform(m2v);
        trf.concatenate(a);
        int f = a.getType() & (AffineTransform.TYPE_FLIP | AffineTransform.TYPE_MASK_ROTATION);
        // When a's type bits are only a flip, or both rotation bits, the lengths of its unit x and
        // y images are divided out, so only its direction acts on the text.
        if( f == AffineTransform.TYPE_FLIP || f == AffineTransform.TYPE_MASK_ROTATION )
        {
            Point2D o = a.transform(new Point2D.Double(0, 0), null);
            trf.scale(1 / o.distance(a.transform(new Point2D.Double(1, 0), null)),
                    1 / o.distance(a.transform(new Point2D.Double(0, 1), null)));
        }
        // Applied to text coordinates from the last call back: x scaled by s, shifted by the
        // justification offset in points, turned into y-up model units, then through the item
        // transform and m2v.
        trf.concatenate(TEXT_TRF);
        trf.translate(dx, dy);
        trf.scale(s, 1);

        Paint paint = at.getDrawPaint();
        g.setPaint(paint == null ? Color.BLACK : paint);
        g.transform(trf);
        double ty = 0;
        for(int i = 0; i < lines.size(); i++)
        {
            TextLayout l = lines.get(i);
            // Each following baseline moves down by the height of that line itself; placeholders
            // advance but draw nothing.
            if( i > 0 )
                ty += l.getAscent() + l.getDescent();
            // drawn as a string, not as glyph outlines, so that a PDF keeps the text
            if( texts.get(i) != null )
                g.drawString(texts.get(i), 0, (float) ty);
        }
    }

    private void _drawImage(Graphics2D g, AttributedImage ai, AffineTransform m2v)
    {
        Image img = ai.getImage();
        if( img == null )
            return;
        // A size not yet known is reported as -1, so such an image is skipped.
        int iw = img.getWidth(null), ih = img.getHeight(null);
        if( iw <= 0 || ih <= 0 )
            return;
        AffineTransform trf = new AffineTransform(m2v);
        trf.concatenate(ai.getTransform());
        // Applied to pixels in reverse: flip y, shift by ih, scale to the item size; with ih =
        // 100, row 0 lands at the item height and row 100 at 0.
        trf.scale(ai.getWidth() / iw, ai.getHeight() / ih);
        trf.translate(0, ih);
        trf.concatenate(FLIP_Y);
        g.drawImage(img, trf, null);
    }
}
