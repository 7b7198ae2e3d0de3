package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.util.cmd.CmdAbortedException;

import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Prints an area of the drawing on the printer chosen in the system's
 * (native) print dialog ("print", "print1").
 */
public class Print extends _Print {

	protected void _selectPrinter(Kernel krnl, PrinterJob job, PrintRequestAttributeSet attrs)
		throws CmdAbortedException {
		// printDialog returns false when the user cancels, and the command is then aborted.
		if (!job.printDialog())
			throw new CmdAbortedException();
	}
}
