package cib.cad.kernel;

import cib.cad.kernel.interpreter.TokenInterpreter;
import cib.cad.lang.Messages;
import cib.cad.view.DrawPanel;
import cib.util.view.Projection2D;

/**
  *
  * Digitize token independent on the winowed grid.
  * This information is normed to the window size.
  *
  */
  
public class NormDigitizeToken implements CmdLineToken {
	/**
	 * The x-coordinate
	 */
	private double m_x = 0;
	
	/**
	 * The y-coordinate
	 */
	private double m_y = 0;
	
	/**
	 * The window id
	 */
	private int m_id = 0;
	
	
	/**
	  * Default Constructor
	  */
	public NormDigitizeToken() {}         
	
	/**
	  * Constructor
	  */
	public NormDigitizeToken( double x, double y, int id) {        
		m_x = x;
		m_y = y;
		m_id = id;
	}
		
	@Override
	public void fromString( String token) {
		// The parsed token must hold exactly three numbers, x, y and the window id; any other
		// count is rejected.
		double args[] = TokenInterpreter.getNormDigitize( token);		
		if( args.length != 3)
			throw new IllegalArgumentException( 
							Messages.getString("kernel.NormDigitizeToken.0")); 
		m_x = args[0];
		m_y = args[1];
		// The id arrives as a double and is truncated toward zero.
		m_id = (int) args[2];
	}
	
	/**
	 * Convert the position into digitalizer unit
	 * 
	 * The pixel position is relative to the upper left corner of the control point grid.
	 * 
	 * The control point grid arranged that the window size is scaled to square to meet best 
	 * the real aspect ratio.
	 * 
	 * The digitized points are mapped into the grid region by a simple linear mapping
	 * with preservation of the aspect ratio. This mapping may violates the upper range. 
	 *  
	 */
	public DigitizeToken getDigitizeToken( GeometryPanel gp) {        
		
		// The panel must also be a DrawPanel, since its pixel size is read through that cast.
		if( gp == null) 
			throw new IllegalArgumentException( 
							Messages.getString("kernel.NormDigitizeToken.1")); 
		
		//get all needed values
		double w = (double) ((DrawPanel) gp).getWidth();
		double h = (double) ((DrawPanel) gp).getHeight();
		double D = w/h;
		Projection2D p = gp.getProjection();
		// sb is the pixels-per-unit scale at which the whole viewport fits, limited by the tighter
		// axis.
		double sb = Math.min( w/p.getViewPort().getWidth(), h/p.getViewPort().getHeight());
		// delta is a 10-pixel margin in viewport units, added on each side of the grid.
		double delta = 10d / sb;
		double u = p.getViewPort().getWidth() + delta + delta;
		double v = p.getViewPort().getHeight() + delta + delta;
		// V is the aspect ratio of the padded grid and D that of the window; comparing them
		// decides on which side the gap lies. With an 800x600 window and a 100x50 viewport: sb =
		// min(8, 12) = 8, delta = 1.25, u = 102.5, v = 52.5, V ≈ 1.95, D ≈ 1.33. So D < V, giving
		// x = m_x*w and y = m_y*w + dy.
		double V = u/v;
		// The offset is added only on the axis where the gap lies.
		double dx = p.getDeviceDX();
		double dy = p.getDeviceDY();
		
		double x, y;
		// now we can handle all 9 possible cases
		if( V < 1d) {
			if( D < 1) {
				if( D < V) {
					// the gap is between the grid and the left/right side
					x = m_x*w/V;
					y = m_y*w/V + dy;
				} else if( D > V) {
					// the gap is between the grid and the top/bottom side
					x = m_x * h + dx;
					y = m_y * h;
				} else { // D == V
					x = m_x * h;
					y = m_y * h;
				}
			} else { // D >= 1, the grid is normed by height
				x = m_x * h + dx;
				y = m_y * h;
			}
		} else if( V > 1d) {
			if( D > 1) {
				if( D > V) {
					// the gap is between the grid and the top/bottom side
					x = m_x*h*V + dx;
					y = m_y*h*V;
				} else if( D < V) {
					// the gap is between the grid and the left/right side
					x = m_x*w;
					y = m_y*w + dy;
				} else { // D == V
					x = m_x*w;
					y = m_y*w;
				}
			} else { // D <= 1, the grid is normed by width
				x = m_x * w;
				y = m_y * w + dy;
			}
		} else { // V == 1d
			if( D > 1) {
				x = m_x * h + dx;
				y = m_y * h;
			} else if( D < 1d) {
				x = m_x * w;
				y = m_y * w + dy;
			} else { // D == V
				x = m_x * w;
				y = m_y * w;
			}
		}
		
		// Rounding to whole pixels means the inverse mapping returns the normed values only
		// approximately.
		return new DigitizeToken( (int) Math.round(x), (int) Math.round(y), m_id); 
	}   
	
	/**
	 * Convert a digitizer position into a position normed to the window size.
	 * 
	 * This is the inverse mapping of getDigitizeToken.
	 *  
	 */
	public static NormDigitizeToken getNormDigitizeToken( GeometryPanel gp, DigitizeToken t) {           
		//get all needed values
		double w = (double) ((DrawPanel) gp).getWidth();
		double h = (double) ((DrawPanel) gp).getHeight();
		// These values must be derived exactly as in getDigitizeToken, or the two mappings no
		// longer invert each other.
		double D = w/h;
		Projection2D p = gp.getProjection();
		double sb = Math.min( w/p.getViewPort().getWidth(), h/p.getViewPort().getHeight());
		double delta = 10d / sb;
		double u = p.getViewPort().getWidth() + delta + delta;
		double v = p.getViewPort().getHeight() + delta + delta;
		double V = u/v;
		double dx = p.getDeviceDX();
		double dy = p.getDeviceDY();
		
		double x, y;
		// now we can handle all 9 possible cases
		if( V < 1d) {
			if( D < 1) {
				if( D < V) {
					// the gap is between the grid and the left/right side
					x = t.getX()/w*V;
					y = (t.getY() - dy)/ w*V;
				} else if( D > V) {
					// the gap is between the grid and the top/bottom side
					x = (t.getX() - dx)/h;
					y = t.getY()/h;
				} else { // D == V
					x = t.getX() / h;
					y = t.getY() / h;
				}
			} else { // D >= 1, the grid is normed by height
				x = (t.getX() - dx)/h;
				y = t.getY()/h;
			}
		} else if( V > 1d) {
			if( D > 1) {
				if( D > V) {
					// the gap is between the grid and the top/bottom side
					x = (t.getX() - dx)/h/V;
					y = t.getY()/h/V;
				} else if( D < V) {
					// the gap is between the grid and the left/right side
					x = t.getX()/w;
					y = (t.getY()-dy)/w;
				} else { // D == V
					x = t.getX()/w;
					y = t.getY()/w;
				}
			} else { // D <= 1, the grid is normed by width
				x = t.getX()/w;
				y = (t.getY()-dy)/w;
			}
		} else { // V == 1d
			if( D > 1) {
				x = (t.getX()-dx)/h;
				y = t.getY()/h;
			} else if( D < 1d) {
				x = t.getX()/w;
				y = (t.getY()-dy)/w;
			} else { // D == V
				x = t.getX()/w;
				y = t.getY()/w;
			}
		}
		
		return new NormDigitizeToken( x, y, t.getWindow());
	}
	
	public int getWindow() {        
		return m_id;
	}   
		
	public double getX() { return m_x; }
		
	public double getY() { return m_y; }
		
	@Override
	public String toString() {
		return "#normdig(" + m_x + " " + m_y + " " + m_id + ")";
	}
	
}
