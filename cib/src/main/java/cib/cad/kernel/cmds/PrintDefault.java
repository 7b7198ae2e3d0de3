package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Prints an area of the drawing on the default printer, without a dialog ("print0").
 */
public class PrintDefault extends _Print {

	protected void _selectPrinter(Kernel krnl, PrinterJob job, PrintRequestAttributeSet attrs)
		throws PrinterException {
		// The lookup returns null when no default printer is set. The command then fails with a
		// message instead of printing.
		PrintService service = PrintServiceLookup.lookupDefaultPrintService();
		if (service == null)
			throw new PrinterException(Messages.getString("kernel.cmds.PrintDefault.0")); //$NON-NLS-1$
		job.setPrintService(service);
	}
}
