package cib.cad.kernel.cmds;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.cmds.util.RectangleRubberBand;
import cib.cad.lang.Messages;
import cib.util.AttributedImage;
import cib.util.AttributedShape;
import cib.util.AttributedText;
import cib.util.CoordSpace;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.geo.Geo2D;
import cib.util.view.DeviceRenderer;
import cib.util.view.Projection2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;

/**
 * Base of the print commands: prints an area of the whole drawing (two corners)
 * at the drawing's scale, reduced to fit the page when it is larger, on the
 * printer that the subclass chooses. While the property {@link #PROPERTY}
 * names a file, every print goes, without a printer dialog, to the stand-in
 * printer: the JDK's stream print service writing PostScript into that file.
 */
abstract class _Print extends CmdAdapter {

	/** The property naming the PostScript file of the stand-in printer. */
	public static final String PROPERTY = "PrintToFile"; //$NON-NLS-1$

	/**
	 * There are 72 points and 25.4 mm per inch, so about 2.835 points per millimetre.
	 */
	private static final double PT_PER_MM = 72 / 25.4;

	private String m_toString = null;

	/**
	 * Chooses the printer of the job, and sets the attributes of the print.
	 * @throws CmdAbortedException if the user cancels
	 */
	protected abstract void _selectPrinter(Kernel krnl, PrinterJob job, PrintRequestAttributeSet attrs)
		throws CmdAbortedException, PrinterException;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		List<Component> cmpList = krnl.getRootDatabase().getComponentList();
		if (cmpList.isEmpty()) {
			krnl.readOK(Messages.getString("kernel.cmds._Print.0"), 10); //$NON-NLS-1$
			return;
		}
		Point2D p1 = krnl.readPoint(Messages.getString("kernel.cmds._Print.1")); //$NON-NLS-1$
		RectangleRubberBand rb = new RectangleRubberBand(krnl, p1);
		Point2D p2;
		// The rubber band is closed even when reading the second corner is cancelled.
		try {
			p2 = krnl.readPoint(Messages.getString("kernel.cmds._Print.2")); //$NON-NLS-1$
		} finally {
			rb.close();
		}
		Rectangle2D area = new Rectangle2D.Double();
		area.setFrameFromDiagonal(p1, p2);
		// Two corners on one horizontal or vertical line give a zero side, which the fit
		// computation would divide by.
		if (area.getWidth() <= 0 || area.getHeight() <= 0) {
			System.err.println(Messages.getString("kernel.cmds._Print.3")); //$NON-NLS-1$
			return;
		}
		_Page page = new _Page(area, cmpList);
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(Messages.getString("view.GraphicalUserInterface.0")); //$NON-NLS-1$
		PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
		// A wide area prints landscape; a tall or square area prints portrait.
		attrs.add(area.getWidth() > area.getHeight() ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT);
		// When the property is empty or blank, the subclass chooses the printer as usual.
		String psFile = krnl.getProperty(PROPERTY, "").trim(); //$NON-NLS-1$
		// A null resource is allowed in try-with-resources. The PostScript file is created or
		// overwritten here and closed after the print.
		try (OutputStream out = psFile.length() > 0 ? new FileOutputStream(psFile) : null) {
			if (out != null) {
				StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
					DocFlavor.SERVICE_FORMATTED.PRINTABLE, DocFlavor.BYTE_ARRAY.POSTSCRIPT.getMimeType());
				if (factories.length == 0)
					throw new PrinterException(Messages.getString("kernel.cmds._Print.4")); //$NON-NLS-1$
				job.setPrintService(factories[0].getPrintService(out));
			} else {
				_selectPrinter(krnl, job, attrs);
			}
			job.setPrintable(page);
			job.print(attrs);
		} catch (PrinterException | IOException e) {
			System.err.println(Messages.getString("kernel.cmds._Print.5") + e.getMessage()); //$NON-NLS-1$
			return;
		} catch (HeadlessException e) {
			System.err.println(Messages.getString("kernel.cmds._Print.6")); //$NON-NLS-1$
			return;
		}
		m_toString = Messages.getString("kernel.cmds._Print.7") //$NON-NLS-1$
			+ Geo2D.formatCoordinate(area.getX()) + ", " + Geo2D.formatCoordinate(area.getY()) //$NON-NLS-1$
			+ Messages.getString("kernel.cmds._Print.8") //$NON-NLS-1$
			+ Geo2D.formatCoordinate(area.getMaxX()) + ", " + Geo2D.formatCoordinate(area.getMaxY()) //$NON-NLS-1$
			+ Messages.getString("kernel.cmds._Print.9") + job.getPrintService().getName() //$NON-NLS-1$
			+ Messages.getString("kernel.cmds._Print.10") + Geo2D.formatDouble(Math.round(page.m_scale * 100) / 100.0); //$NON-NLS-1$
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}

	/** The page: the visible components in the area, rendered as the panels show them. */
	private static class _Page implements Printable {
		private final Rectangle2D m_area;
		private final List<Component> m_comps = new ArrayList<Component>();
		/**
		 * Starts at the drawing's scale; print replaces it with the scale actually used on paper.
		 */
		private double m_scale = CoordSpace.getCoordSpace().getScale();

		_Page(Rectangle2D area, List<Component> cmpList) {
			m_area = area;
			AttributeManager atm = AttributeManager.getAttributeManager();
			for (Component comp : cmpList) {
				Attributes att = comp.getAttributes();
				// Components without attributes count as visible, the same rule _Select uses.
				if (att == null || atm.getVisibility(att.getVisibility()))
					m_comps.add(comp);
			}
		}

		public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
			// Everything goes on one page. The print system may call this several times for page
			// 0, and each call recomputes the layout.
			if (pageIndex > 0)
				return NO_SUCH_PAGE;
			CoordSpace cs = CoordSpace.getCoordSpace();
			// Points on paper per natural unit at the drawing's scale. Example: 1 mm per unit at
			// scale 100 gives 2.835 / 100 = 0.02835, so an area 10000 units wide needs 283.5 pt.
			double ptPerNU = PT_PER_MM * cs.getMillimetersPerNaturalUnit() / cs.getScale();
			// The fit factor is at most 1: a larger area is reduced to the imageable size, a
			// smaller one is never enlarged.
			double fit = Math.min(1, Math.min(pf.getImageableWidth() / (m_area.getWidth() * ptPerNU),
				pf.getImageableHeight() / (m_area.getHeight() * ptPerNU)));
			double w = m_area.getWidth() * ptPerNU * fit, h = m_area.getHeight() * ptPerNU * fit;
			// Reducing the print enlarges the scale denominator: fit 0.5 at scale 100 gives 200.
			m_scale = cs.getScale() / fit;
			_Printer printer;
			try {
				printer = new _Printer(new Projection2D(m_area, w, h), m_scale, m_comps);
			} catch (NoninvertibleTransformException e) {
				throw new PrinterException(e.getMessage());
			}
			Graphics2D g2 = (Graphics2D) g;
			g2.translate(pf.getImageableX(), pf.getImageableY());
			// The clip cuts off parts of components that reach beyond the chosen area.
			g2.clip(new Rectangle2D.Double(0, 0, w, h));
			printer.print(g2);
			return PAGE_EXISTS;
		}
	}

	/** Renders the shapes, texts and images of components onto the page. */
	private static class _Printer extends DeviceRenderer {
		_Printer(Projection2D prj, double scale, List<Component> comps) {
			super(prj, scale);
			for (Component comp : comps) {
				for (Iterator<AttributedShape> it = comp.shapeIterator(); it.hasNext();)
					addShape(it.next());
				for (Iterator<AttributedText> it = comp.textIterator(); it.hasNext();)
					addText(it.next());
				for (Iterator<AttributedImage> it = comp.imageIterator(); it.hasNext();)
					addImage(it.next());
			}
		}

		void print(Graphics2D g) {
			_render(g);
		}
	}
}
