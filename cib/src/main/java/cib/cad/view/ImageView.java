/*
 * Shows a raster image stretched over a width by height rectangle that an affine transform places
 * in world coordinates, framed by a border. The constructor maps the rectangle's four corners
 * through the transform once and keeps them. Hit testing, bounds and border drawing all read those
 * stored corners, while image drawing rebuilds a pixel-to-world transform on each call. Drawing
 * happens only when the graphics accepts the component layer.
 */
package cib.cad.view;

import cib.cad.kernel.LayeredGraphics2D;
import cib.cad.kernel.View;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class ImageView
implements View
{
	private static final Stroke BORDER_STROKE = new BasicStroke();
	
	/**
	 * Negates y; together with the translation in _draw it turns image rows, which grow downward,
	 * into the upward-growing y of the local rectangle.
	 */
	private static final AffineTransform FLIP_X =
		new AffineTransform(1, 0, 0, -1, 0, 0);
	
	private BufferedImage
	m_image = null;
	
	private AffineTransform
	m_trf = null;
	
	private double
	m_width = 0, m_height = 0;
	
	private Paint
	m_paint = Color.BLACK;
	
	private Stroke
	m_stroke = BORDER_STROKE;
	
	/**
	 * Corners in world coordinates, in order around the rectangle, so that i and (i+1)%4 always
	 * name one edge.
	 */
	Point2D[] m_vertices = new Point2D[]{};
	
	public ImageView(BufferedImage img, double width, 
			double height, AffineTransform trf) {
		
		m_image = img;
		m_width = width;
		m_height = height;
		m_trf = trf;
		
		m_vertices = new Point2D[] {
				new Point2D.Double(0, 0),
				new Point2D.Double(m_width, 0),
				new Point2D.Double(m_width, m_height),
				new Point2D.Double(0, m_height)};
		
		// Transforms each corner in place, so m_trf must be non-null and width and height already
		// stored.
		for(int i = 0; i < m_vertices.length; i++)
			m_trf.transform(m_vertices[i], m_vertices[i]);
	}
	
	public void setBorder(Stroke border)
	{
		m_stroke = border;		
	}
	
	/* (non-Javadoc)
	 * @see cib.cad.kernel.View#draw(java.awt.Graphics)
	 */
	public void draw(Graphics g)
	{
		// The cast requires that the graphics passed in is a LayeredGraphics2D.
		LayeredGraphics2D lg = (LayeredGraphics2D) g;
		
		if(lg.setLayer("COMPONENT_GRAPHICS"))
			_draw(g, m_paint);
	}
	
	/* (non-Javadoc)
	 * @see cib.cad.kernel.View#intersects(java.awt.geom.Rectangle2D)
	 */
	public boolean intersects(Rectangle2D r)
	{
		for(int i = 0; i < m_vertices.length; i++) {
			// The modulo closes the loop, so the last edge runs from corner 3 back to corner 0.
			int j = (i + 1) % 4;
			
			if(r.intersectsLine(m_vertices[i].getX(), m_vertices[i].getY(),
					m_vertices[j].getX(), m_vertices[j].getY()))
				return true;
		}
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see cib.cad.kernel.View#getBounds()
	 */
	public Rectangle2D getBounds()
	{
		// Axis-aligned box of the transformed corners; e.g. a 2 by 1 image turned 90 degrees
		// counterclockwise has corners (0,0), (0,2), (-1,2), (-1,0) and yields x -1, y 0, width 1,
		// height 2.
		double 
		minx = m_vertices[0].getX(), miny = m_vertices[0].getY(),
		maxx = m_vertices[0].getX(), maxy = m_vertices[0].getY();

		for(int i = 1; i < m_vertices.length; i++) {
			double v = m_vertices[i].getX();
			
			if(v < minx)
				minx = v;
			if(v > maxx)
				maxx = v;
			
			v = m_vertices[i].getY();
			
			if(v < miny)
				miny = v;
			if(v > maxy)
				maxy = v;
		}
		
		return new Rectangle2D.Double(minx, miny, maxx - minx, maxy - miny);
	}
		
	private void _draw(Graphics _g, Paint p)
	{
		Graphics2D g = (Graphics2D) _g;
		
		if(m_image != null) {
			// Pixel-to-local scale; e.g. a 100-pixel-wide image with m_width 200 gives sx 2.
			double sx = m_width / m_image.getWidth();
			double sy = m_height / m_image.getHeight();
			
			// Works on a copy so the stored transform stays unchanged. Applied to a point, the
			// steps run in reverse: flip, translate, scale, then m_trf. Pixel (0,0) goes to (0,0),
			// then (0,H), then (0,m_height), so the image's top row lands on the rectangle's upper
			// edge.
			AffineTransform trf = new AffineTransform(m_trf);
			trf.scale(sx, sy);
			trf.translate(0, m_image.getHeight());
			trf.concatenate(FLIP_X);
			
			g.drawImage(m_image, trf, null);
		}
		
		g.setColor(Color.BLACK);
		g.setStroke(m_stroke);
		
		for(int i = 0; i < m_vertices.length; i++) {
			int j = (i + 1) % 4;
			
			// World coordinates are truncated to int before drawing the border.
			g.drawLine((int) m_vertices[i].getX(), (int) m_vertices[i].getY(),
					(int) m_vertices[j].getX(), (int) m_vertices[j].getY());
		}
	}
}
