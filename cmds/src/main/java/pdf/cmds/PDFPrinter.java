/*
 * Renders the queued drawing items into a Graphics2D at a device resolution of 720 units per inch,
 * scaled down so the output lands in 72-per-inch PDF points. Print sets quality hints and resizes
 * the projection's device area to the viewport in those units. It then clips to that area and
 * hands drawing to the inherited renderer.
 */
package pdf.cmds;

import cib.util.view.DeviceRenderer;
import cib.util.view.Projection2D;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

public class PDFPrinter extends DeviceRenderer {
	public PDFPrinter (Projection2D p, double scale) {
		super(p, scale);
	}

	public void print (Graphics2D g) {
		RenderingHints qualityHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		qualityHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHints(qualityHints);
		
		// 72 / 720 = 0.1, so ten device units make one point.
		double graphics_scale = 72.0 / RESOLUTION;
		g.scale(graphics_scale, graphics_scale);
		
		try {
			Projection2D p = getProjection();
			// Device units per natural unit at the drawing scale: with 0.03937 inches per unit and
			// scale 1, 720 * 0.03937 ≈ 28.35, so a 100-unit viewport becomes about 2835 units,
			// which is 283.5 pt after the 0.1 scale.
			double scale = RESOLUTION * inPerNaturalUnit() / getScale();
			Rectangle2D viewPort = p.getViewPort();
			double deviceWidth = viewPort.getWidth() * scale;
			double deviceHeight = viewPort.getHeight() * scale;
			p.setDeviceDimensions(deviceWidth, deviceHeight);
			p.setProjection();
			// One unit is added to each side so the fraction cut off by the int casts is not
			// clipped away.
			g.setClip(0, 0, (int) deviceWidth + 1, (int) deviceHeight + 1);

		}
		catch (NoninvertibleTransformException e) {
			System.err.println(e);
			// If the projection cannot be inverted, nothing is drawn.
			return;
		}
		
		_render(g);
	}
	private static int RESOLUTION = 720;
}
