package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.util.cmd.CmdAbortedException;

import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Prints an area of the drawing on the printer chosen in Java's own
 * (cross-platform) print dialog, which also sets paper, copies and
 * orientation ("print2").
 */
public class PrintCrossPlatform extends _Print {

	protected void _selectPrinter(Kernel krnl, PrinterJob job, PrintRequestAttributeSet attrs)
		throws CmdAbortedException {
		// This overload shows Java's own dialog and writes the user's settings into attrs. False
		// means it was cancelled.
		if (!job.printDialog(attrs))
			throw new CmdAbortedException();
	}
}
