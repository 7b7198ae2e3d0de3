/*
 * Paints an area with a repeating tile, drawn from paths that each carry their own Attributes,
 * over a base color. createContext uses the plain base color when there are no paths, the tile
 * size is zero or no model-to-view transform is set. Otherwise generatePaint renders a fresh tile
 * bitmap through draw and setAlpha and wraps it in a TexturePaint. It falls back to MAXCOLOR when
 * the tile would be under 1 or over MAXPIXEL pixels. The pixel size depends on setPaperToModel and
 * setModelToView, so both belong before painting.
 */
package cib.cad.db.att;

import cib.util.geo.Path2D;
import cib.util.view.FillPaint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DefaultFillPaint implements FillPaint, Transparency{
	
	private static final long serialVersionUID = 0L;

	private Color m_paint = Color.YELLOW;
	
	private Set<Pair> m_attributedPaths = null;
	
	/**
	 * Tile size in paper units and the factor turning paper units into model units; generatePaint
	 * combines them with the view scale to get pixels.
	 */
	private double m_tileWidth = 1, m_tileHeight = 1, m_paperToModel = 0.1;
	
	private transient AffineTransform m_m2v = null;
	
	private transient Paint m_texture = null;
	
	private boolean m_isMarked = false;
	
	private final static Point2D ORIGIN = new Point2D.Double(0, 0);
	
	private final static int MAXPIXEL = 500;
	
	/**
	 * Flat color painted instead of the texture when the tile is too large or too small to render.
	 */
	private final static Color MAXCOLOR = new Color(180, 180, 180, 150);
	
	/**
	 * Alpha from 0 to 255 applied to the base color and to every Color the paths use.
	 */
	private int m_alpha = 255;
	
	public DefaultFillPaint (Color paint) {
		m_paint = paint;
		m_attributedPaths = new HashSet<Pair>();
	}
	
	/**
	 * The path set is shared, not copied, so add on the copy also changes this paint. The
	 * transform is taken through getModelToView, so a source without one gives the copy an
	 * identity transform.
	 */
	public DefaultFillPaint (DefaultFillPaint dfp) {
		m_paint = dfp.m_paint;
		m_attributedPaths = dfp.m_attributedPaths;
		m_tileWidth = dfp.m_tileWidth;
		m_tileHeight = dfp.m_tileHeight;
		m_paperToModel = dfp.m_paperToModel;
		m_m2v = dfp.getModelToView();
		m_isMarked = dfp.m_isMarked;
		m_texture = dfp.m_texture;
		m_alpha = dfp.m_alpha;
	}
	
	public DefaultFillPaint (Color paint, double width, double height) {
		m_paint = paint;
		m_tileWidth = width;
		m_tileHeight = height;
		m_attributedPaths = new HashSet<Pair>();
	}
	
	public void add (Path2D path, Attributes att) {
		m_attributedPaths.add (new Pair (path, att));
	}
	
	public void setPaperToModel (double p2m) {
		m_paperToModel = p2m;
	}
	
	public double getPaperToModel() {
		return m_paperToModel;
	}

	public void setModelToView(AffineTransform m2v) {
		m_m2v = m2v;
	}
	
	public void setMarked (boolean marked) {
		m_isMarked = marked;
	}
	
	/**
	 * Returns a copy, so callers cannot change the held transform; with none set it returns the
	 * identity.
	 */
	public AffineTransform getModelToView() {
		if (m_m2v == null) return new AffineTransform();
		return (AffineTransform) m_m2v.clone();
	}
	
	public void setTransparency (int alpha) {
		m_alpha = alpha;
	}
	
	/**
	 * Builds m_texture. With view scale 2, paper-to-model 0.1 and a 100 by 50 tile, the tile is 20
	 * by 10 pixels, anchored at the view position of the model origin. A size such as 20.4 is
	 * rounded to 20, and korr scales the drawing by 20/20.4 so the paths fill the rounded bitmap
	 * exactly.
	 */
	private void generatePaint() {
		
		Rectangle bild = new Rectangle();
		
		Point2D ursprung = new Point2D.Double();
		m_m2v.transform (ORIGIN, ursprung);
		
		AffineTransform scaleTrf = AffineTransform.getScaleInstance (m_m2v.getScaleX(), m_m2v.getScaleY());
		Point2D dim = new Point2D.Double (m_tileWidth, m_tileHeight);
		AffineTransform xform = AffineTransform.getScaleInstance (m_paperToModel, m_paperToModel);
		xform.preConcatenate (scaleTrf);
		xform.transform (dim, dim);
		
		
		double width = Math.abs (dim.getX());
		double height = Math.abs (dim.getY());
		bild.setBounds ((int) Math.round (ursprung.getX()), (int) Math.round (ursprung.getY()), (int) Math.round (width), (int) Math.round (height));
		
		// correct the scale so the tile fits the rounded pixel size exactly
		AffineTransform korr = AffineTransform.getScaleInstance (Math.abs (Math.round (dim.getX()) / dim.getX()), Math.abs (Math.round (dim.getY()) / dim.getY()));
		xform.concatenate(korr);
		
		double tx = 0, ty = -m_tileHeight;
		AffineTransform model2bmp = AffineTransform.getTranslateInstance (tx, ty);
		model2bmp.preConcatenate (xform);
		
		// A tile that is too large or empty is not rendered; createContext then paints MAXCOLOR.
		boolean textureError = bild.width > MAXPIXEL || bild.height > MAXPIXEL || bild.width < 1 || bild.height < 1;
		if (textureError) {
			m_texture = null;
			return;
		}
		
		BufferedImage bi = new BufferedImage (bild.width, bild.height, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D big = bi.createGraphics();
		RenderingHints qualityHints = new RenderingHints (RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
		qualityHints.put (RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		big.setRenderingHints (qualityHints); 
		big.setTransform (model2bmp);
		if (m_paint != null)
			big.setBackground (new Color (m_paint.getRed(), m_paint.getGreen(), m_paint.getBlue(), m_alpha));
		else
			big.setBackground (new Color (0, 0, 0, 0));
		// Clears to the base color at m_alpha, or to full transparency when there is no base
		// color, before the paths are drawn over it.
		big.clearRect (-1, -1, bi.getWidth()+1, bi.getHeight()+1);
		
		Iterator<Pair> it = m_attributedPaths.iterator();
		
		while (it.hasNext())
			draw (big, it.next());
		
		big.dispose();
		
		// Marking overlays dots with a 4-pixel period, so a side not divisible by 4 is repeated
		// fourfold, e.g. 10 pixels becomes 40. This keeps the dot grid seamless across tiles and
		// keeps the w + 1 and h + 1 writes inside the raster. bild grows too, so TexturePaint does
		// not shrink the larger bitmap back to one tile.
		if (m_isMarked) {
			
			// repeat the tile four times in any dimension not divisible by 4 so the marker grid fits
			int newWidth = bi.getWidth(), newHeight = bi.getHeight();
			
			if (newWidth % 4 != 0) {
	
				newWidth *= 4;
				bild.width *= 4;
				BufferedImage newBitmapWidth = new BufferedImage (newWidth, newHeight, BufferedImage.TYPE_4BYTE_ABGR);
				
				for (int w = 0; w < bi.getWidth(); w++) {
					for (int h = 0; h < bi.getHeight(); h++) {
						int[] bandValues = new int[4];
						bi.getRaster().getPixel (w, h, bandValues);
						newBitmapWidth.getRaster().setPixel (w, h, bandValues);
						newBitmapWidth.getRaster().setPixel (w + bi.getWidth(), h, bandValues);
						newBitmapWidth.getRaster().setPixel (w + 2*bi.getWidth(), h, bandValues);
						newBitmapWidth.getRaster().setPixel (w + 3*bi.getWidth(), h, bandValues);
					}
				}
				
				newBitmapWidth.flush();
				bi = newBitmapWidth;
				
				// The height is still unchanged after widening, so this inner check lets both
				// sides be enlarged.
				if (newHeight % 4 != 0) {
	
					newHeight *= 4;
					bild.height *= 4;
					BufferedImage newBitmapHeight = new BufferedImage (newWidth, newHeight, BufferedImage.TYPE_4BYTE_ABGR);
					
					for (int w = 0; w < newBitmapWidth.getWidth(); w++)
						for (int h = 0; h < newBitmapWidth.getHeight(); h++) {
							int[] bandValues = new int[4];
							newBitmapWidth.getRaster().getPixel (w, h, bandValues);
							newBitmapHeight.getRaster().setPixel (w, h, bandValues);
							newBitmapHeight.getRaster().setPixel (w, h + newBitmapWidth.getHeight(), bandValues);
							newBitmapHeight.getRaster().setPixel (w, h + 2*newBitmapWidth.getHeight(), bandValues);
							newBitmapHeight.getRaster().setPixel (w, h + 3*newBitmapWidth.getHeight(), bandValues);
						}
					
					newBitmapHeight.flush();
					bi = newBitmapHeight;
				}
			}
			
			else if (newHeight % 4 != 0) {
	
				newHeight *= 4;
				bild.height *= 4;
				BufferedImage newBitmapHeight = new BufferedImage (newWidth, newHeight, BufferedImage.TYPE_4BYTE_ABGR);
	
				for (int w = 0; w < bi.getWidth(); w++) {
					for (int h = 0; h < bi.getHeight(); h++) {
						int[] bandValues = new int[4];
						bi.getRaster().getPixel (w, h, bandValues);
						newBitmapHeight.getRaster().setPixel (w, h, bandValues);
						newBitmapHeight.getRaster().setPixel (w, h+bi.getHeight(), bandValues);
						newBitmapHeight.getRaster().setPixel (w, h + 2*bi.getHeight(), bandValues);
						newBitmapHeight.getRaster().setPixel (w, h + 3*bi.getHeight(), bandValues);
					}
				}
	
				newBitmapHeight.flush();
				bi = newBitmapHeight;
			}
			
			int[] mask = new int[4];
			mask[0] = 255;
			mask[1] = 0;
			mask[2] = 0;
			mask[3] = 0;
			
			// draw a 2x2 marker dot every 4 pixels
			WritableRaster wr = bi.getRaster();
			// Dots start at pixel 2 and repeat every 4 pixels; with a 40-pixel width the last dot
			// covers columns 38 and 39.
			for (int w = 2; w < wr.getWidth(); w+=4)
				for (int h = 2; h < wr.getHeight(); h+=4) {
					wr.setPixel (w, h, mask);
					wr.setPixel (w + 1, h, mask);
					wr.setPixel (w, h + 1, mask);
					wr.setPixel (w + 1, h + 1, mask);
				}
			
		}		
		bi.flush();
		
		m_texture = new TexturePaint (
				bi,
				bild );
	}
	
	/**
	 * Resolves the attribute names to paints, width and dash pattern through AttributeManager.
	 * Fills first so the outline lies on top. A null dash pattern gives a solid line, and the
	 * miter limit 0 is accepted because the join is round.
	 */
	private void draw (Graphics2D g, Pair pair) {
		
		AttributeManager ns = AttributeManager.getAttributeManager();
		
		Shape path = pair.m_path.getShape();
		
		Paint draw = ns.getDrawPaint (pair.m_att.getDrawPaint());
		
		Paint fill = ns.getFillPaint (pair.m_att.getFillPaint());
		
		float lw = (float) ns.getLineWidth (pair.m_att.getLineWidth());
	
		float[] lp = null;
		
		double[] lp_d = ns.getLinePattern (pair.m_att.getLinePattern());
		if (lp_d != null) {
			int l = lp_d.length;
			lp = new float[l];
			
			for(int i = 0; i < l; i++)
				lp[i] = (float) lp_d[i];
		}
		
		Stroke stroke = new BasicStroke(lw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0,	lp, 0);
		
		
		if (fill != null) {
			g.setPaint (setAlpha (fill));
			g.fill (path);
		}
		
		g.setStroke (stroke);
		g.setPaint (setAlpha (draw));
		g.draw (path);
	}
	
	/**
	 * Only plain Colors get m_alpha; gradients, textures and other Paints pass through unchanged.
	 */
	private Paint setAlpha(Paint paint) {
		if (paint instanceof Color) {
			Color c = (Color) paint;
			return new Color(c.getRed(), c.getGreen(), c.getBlue(), m_alpha);
		}
		return paint;
	}
	
	@Override
	public PaintContext createContext (ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		Paint temp;
		
		// Any of these conditions leaves no tile to draw, so the base color is used, or full
		// transparency when there is none.
		if (m_attributedPaths.isEmpty() || m_tileWidth == 0d || m_tileHeight == 0d || m_m2v == null) {
			if (m_paint == null)
				temp = new Color (0, 0, 0, 0);
			else
				temp = m_paint;
		} else {
			// A new tile is generated on every call, so changes to the transform or paths show on
			// the next paint.
			generatePaint();
			
			if (m_texture == null)
				temp = MAXCOLOR;
			else
				temp = m_texture;
		}
		
		// An empty hint set replaces null before it is handed to the chosen Paint.
		if (hints == null)
			hints = new RenderingHints (null);
		
		return temp.createContext (cm, deviceBounds, userBounds, xform, hints);
	}

	@Override
	public int getTransparency() {
		return Transparency.TRANSLUCENT;
	}
	
	/**
	 * Binds a path to the attributes it is drawn with in the tile.
	 */
	private class Pair implements Serializable{
		private static final long serialVersionUID = 0L;
		private Path2D m_path = null;
		private Attributes m_att = null;
		
		public Pair (Path2D path, Attributes att) {
			m_path = path;
			m_att = att;
		}
	}
	
	public Object clone() {
		return new DefaultFillPaint(this);
	}


	/**
	 * Repeats the pixel-size calculation of generatePaint without the rounding correction. When
	 * the tile falls outside 1 to MAXPIXEL pixels it clears m_texture and returns MAXCOLOR;
	 * otherwise it returns null. The model-to-view transform must already be set.
	 */
	public Color getReplacementColor() {
		
		Rectangle bild = new Rectangle();
		
		Point2D ursprung = new Point2D.Double();
		m_m2v.transform (ORIGIN, ursprung);
		
		AffineTransform scaleTrf = AffineTransform.getScaleInstance (m_m2v.getScaleX(), m_m2v.getScaleY());
		Point2D dim = new Point2D.Double (m_tileWidth, m_tileHeight);
		AffineTransform xform = AffineTransform.getScaleInstance (m_paperToModel, m_paperToModel);
		xform.preConcatenate (scaleTrf);
		xform.transform (dim, dim);
		
		double width = Math.abs (dim.getX());
		double height = Math.abs (dim.getY());
		bild.setBounds ((int) Math.round (ursprung.getX()), (int) Math.round (ursprung.getY()), (int) Math.round (width), (int) Math.round (height));
		
		boolean textureError = bild.width > MAXPIXEL || bild.height > MAXPIXEL || bild.width < 1 || bild.height < 1;
		if (textureError) {
			m_texture = null;
			return MAXCOLOR;
		}
		return null;
	}

}
