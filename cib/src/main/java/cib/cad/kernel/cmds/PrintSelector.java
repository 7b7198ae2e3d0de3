/*
 * Lets the user pick one of the installed print services from a command-line menu and sets it on
 * the printer job. The printers are listed as menu choices in lookup order, and the first is the
 * default choice. Anonymous listener callbacks store the answer in a field, and a loop keeps
 * showing the dialog until that field is set. A chosen index selects the service, and aborting
 * rethrows the stored CmdAbortedException to the caller.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Prints an area of the drawing on a printer chosen from the printers
 * installed, offered as the choices of the command line ("_print").
 */
public class PrintSelector extends _Print {

	/**
	 * Null until the dialog answers, then either an Integer index into the services or a
	 * CmdAbortedException.
	 */
	private Object m_input = null;

	protected void _selectPrinter(Kernel krnl, PrinterJob job, PrintRequestAttributeSet attrs)
		throws CmdAbortedException, PrinterException {
		PrintService[] services = PrinterJob.lookupPrintServices();
		// With no printer there is nothing to offer, so a PrinterException is thrown instead of
		// showing an empty menu.
		if (services.length == 0)
			throw new PrinterException(Messages.getString("kernel.cmds.PrintSelector.0")); //$NON-NLS-1$
		final UserInterface ui = krnl.getUserInterface();
		CmdLineDialog dlg = ui.getCmdLineDialog();
		dlg.setUniqueName("kernel.cmds.PrintSelector-menu0"); //$NON-NLS-1$
		dlg.setPrompt(Messages.getString("kernel.cmds.PrintSelector.1")); //$NON-NLS-1$
		dlg.enableTextInput(false);
		for (PrintService service : services)
			dlg.addChoice(service.getName());
		dlg.setDefaultChoice(0);
		dlg.addListener(new CmdLineDialog.Listener() {
			public void choiceSelected(int iChoice) {
				m_input = Integer.valueOf(iChoice);
				ui.disposeCmdLineDialog();
			}

			public void dialogAborted() {
				m_input = new CmdAbortedException();
				ui.disposeCmdLineDialog();
			}
		});
		// Each call shows the dialog once more; the loop ends only after a listener has stored an
		// answer.
		while (m_input == null)
			ui.showCmdLineDialog(dlg);
		if (m_input instanceof CmdAbortedException)
			throw (CmdAbortedException) m_input;
		// Choices were added in the order of services, so the chosen index maps straight back to
		// its service.
		job.setPrintService(services[((Integer) m_input).intValue()]);
	}
}
