/*
 * Exports the visible drawing inside a user-picked rectangle to a PDF file whose page size matches
 * that rectangle at the current scale. The user picks two corners and a save file. The command
 * checks that the file can be written, then sizes an iText page in points. It fills a PDFPrinter
 * with every visible component's shapes, texts and images and has it paint into a page-sized
 * template. The steps must run in this order: points, file, writer, document.open, graphics,
 * printing, then document.close, which finishes the output.
 */
package pdf.cmds;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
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
import cib.util.coll.NamedListIterator;
import cib.util.view.FillPaint;
import cib.util.view.Projection2D;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ExportPDF extends CmdAdapter {
	
	/**
	 * Extension without a dot, shared by the dialog's filter list, default file name and format
	 * description.
	 */
	final String EXT = "pdf";
	
	public void doCmd (Object context) throws CmdAbortedException {
		
		Kernel krnl = (Kernel) context;
		RectangleRubberBand rb = null;
		Database db = krnl.getDatabase();
		List<Component> cmpList = db.getComponentList();
		// With no components there is nothing to export, so the command stops before asking for
		// any points.
		if (cmpList.isEmpty()) {
			krnl.readOK(Messages.getString("pdf.cmds.ExportPDF.1"), //$NON-NLS-1$
					    10);
			return;
		}

		Point2D startPoint;
		Point2D endPoint;
		// The rubber band shows the rectangle being dragged from the first corner.
		try {
			startPoint = krnl.readPoint(Messages.getString("pdf.cmds.ExportPDF.2")); //$NON-NLS-1$
			rb = new RectangleRubberBand(krnl, startPoint);
			endPoint = krnl.readPoint(Messages.getString("pdf.cmds.ExportPDF.3")); //$NON-NLS-1$
		}
		finally {
			// Runs even if either point read throws, so the rubber band never stays on screen
			// after an aborted command.
			if (rb != null)
				rb.close();
			rb = null;
		}

		File file = krnl.readFile(new Kernel.FileDialogConfiguration() {
			public boolean accept (File f) {
				// Directories are accepted so the user can still navigate; the extension match
				// ignores case.
				if (f.isDirectory() || f.getName().toLowerCase().endsWith(".pdf"))//$NON-NLS-1$
					return true;

				return false;
			}

			public String[] getExtensions() {
				return new String[] {EXT};
			}

			public String getPrompt() {
				// returns the dialog prompt
				return Messages.getString("pdf.cmds.ExportPDF.5"); //$NON-NLS-1$
			}

			public boolean isOpenDialog() {
				// true for open, false for save.
				return false;
			}

			// returns the file for the default selection
			public File getCurrentFile() {
				// Default selection is the localized base name followed by EXT.
				return new File(Messages.getString("pdf.cmds.ExportPDF.0") + EXT);//$NON-NLS-1$
			}

			public String getFileFormatDescription() {
				return EXT + Messages.getString("pdf.cmds.ExportPDF.7") + EXT + Messages.getString("pdf.cmds.ExportPDF.8");//$NON-NLS-1$ ////$NON-NLS-2$
			}
		});
		// A new empty file is created here so that canWrite below has a real file to test; a
		// creation failure ends the command.
		if (file.exists()) {
			System.out.println(Messages.getString("pdf.cmds.ExportPDF.9")); //$NON-NLS-1$
		}
		else {
			System.out.println(Messages.getString("pdf.cmds.ExportPDF.10"));//$NON-NLS-1$
			try {
				file.createNewFile();
			}
			catch (IOException e) {
				System.err.println(e.getMessage());
				return;
			}
		}

		// Stops before any PDF work if the file is read-only, so nothing is written.
		if (!file.canWrite()) {
			System.err.println(Messages.getString("pdf.cmds.ExportPDF.11") + file.getAbsolutePath());//$NON-NLS-1$
			return;
		}

		Rectangle2D printRect = new Rectangle2D.Double();
		startPoint.setLocation(startPoint.getX(), startPoint.getY());
		// Builds the frame from two opposite corners in any order, so width and height are never
		// negative.
		printRect.setFrameFromDiagonal(startPoint, endPoint);

		// points per natural unit, derived from the millimetres per natural unit
		CoordSpace cs = CoordSpace.getCoordSpace();
		double scale = cs.getScale();
		double mmPerNaturalUnit = cs.getMillimetersPerNaturalUnit();
		// Inches per natural unit: with 1 mm per unit this gives 39.37 * 1 / 1000 = 0.03937.
		double imPerNaturalUnit = IN_PER_M * mmPerNaturalUnit / 1000.0;
		// At 72 points per inch, 0.03937 inches becomes about 2.835 points per natural unit.
		double ptPerNaturalUnit = PT_PER_IN * imPerNaturalUnit;
		
		
		// Page size in points: a 100-unit-wide rectangle at scale 1 with 1 mm units gives 2.835 *
		// 100 / 1 ≈ 283.5 pt.
		float docWidth = (float) (ptPerNaturalUnit * printRect.getWidth() / scale);		
		float docHeight = (float) (ptPerNaturalUnit * printRect.getHeight() / scale);
		Document document = new Document(new Rectangle(docWidth, docHeight));
		PdfWriter writer = null;
		try { 
			writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		} catch (FileNotFoundException e) { 
			System.err.println(Messages.getString("pdf.cmds.ExportPDF.12") + file.getAbsolutePath());//$NON-NLS-1$ 
			return;
		} catch (DocumentException e) { 
			System.err.println(Messages.getString("pdf.cmds.ExportPDF.13") + file.getAbsolutePath()); //$NON-NLS-1$
			return;
		}
		document.open();
		// The mapper lets the Graphics2D turn AWT fonts into PDF fonts; registerDirectories makes
		// the system font directories known to iText first.
		DefaultFontMapper mapper = new DefaultFontMapper();
		FontFactory.registerDirectories();
		PdfContentByte contentByte = writer.getDirectContent(); 
		// Drawing goes into a template the size of the page, which is later placed at the page
		// origin.
		PdfTemplate template = contentByte.createTemplate(docWidth, docHeight);
		Graphics2D g2 = template.createGraphics(docWidth, docHeight, mapper);
		
		Projection2D printProjection;
		try {
			// Maps the chosen drawing rectangle onto a page-sized device area.
			printProjection = new Projection2D(printRect, docWidth, docHeight);
		}
		catch (NoninvertibleTransformException e) {
			System.err.println(e);
			return;
		}

		PDFPrinter printer = new PDFPrinter(printProjection, scale);

		AttributeManager atm = AttributeManager.getAttributeManager();
		Iterator<Component> it = cmpList.iterator();
		while (it.hasNext()) {
			Component component = it.next();
			// Components whose visibility attribute is switched off in the AttributeManager are
			// skipped with all their shapes, texts and images.
			if (!atm.getVisibility(component.getAttributes().getVisibility()))
				continue;

			NamedListIterator shapeIterator = component.shapeIterator();
			while (shapeIterator.hasNext()) {
				AttributedShape shape = (AttributedShape) shapeIterator.next();
				// A shape whose fill is a FillPaint gets plain light gray instead before it is
				// queued; this changes the shape object the iterator returned.
				if (shape.getFillPaint() instanceof FillPaint) shape.setFillPaint(Color.LIGHT_GRAY);
				printer.addShape(shape);
			}

			NamedListIterator textIterator = component.textIterator();
			while (textIterator.hasNext()) {
				AttributedText text = (AttributedText) textIterator.next();
				printer.addText(text);
			}

			NamedListIterator imageIterator = component.imageIterator();
			while (imageIterator.hasNext()) {
				AttributedImage image = (AttributedImage) imageIterator.next();
				printer.addImage(image);
			}

		}

		// Rendering happens only here, after every item has been queued.
		printer.print(g2);
		
		contentByte.addTemplate(template, 0, 0);
		g2.dispose();
		// Closing the document finishes the PDF and writes it to the file.
		document.close();
		
		System.out.println(Messages.getString("pdf.cmds.ExportPDF.14") + printRect.getX() + Messages.getString("pdf.cmds.ExportPDF.15") + printRect.getY() + Messages.getString("pdf.cmds.ExportPDF.16") + printRect.getWidth() + Messages.getString("pdf.cmds.ExportPDF.17") + printRect.getHeight() + Messages.getString("pdf.cmds.ExportPDF.18") + file.getAbsolutePath() + Messages.getString("pdf.cmds.ExportPDF.19") + scale + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
	/**
	 * Points per inch, the PDF user unit.
	 */
	private static final double PT_PER_IN = 72.0;
	/**
	 * Inches per metre.
	 */
	private static final double IN_PER_M = 39.37;
}
