/*
 * Runs the help viewer as its own program, exiting the process when the help window closes.
 */
package cib.cadhelp.dev;

import javax.help.HelpSetException;
import javax.swing.JOptionPane;

/**
 * starts the cad help as stand alone application
 *
 */
public class CadHelpStandAlone {

	public static void main(String[] args) {
		try {
			// Passing true adds the listener that calls System.exit when the help window closes.
			CadHelp.init(CadHelpStandAlone.class.getClassLoader(), true);
		} catch (HelpSetException e) {
			System.err.println("No help available! Probably file jh.jar not found");
			JOptionPane.showMessageDialog(null, "No help available! Probably file jh.jar not found");
		}	
	}
}
