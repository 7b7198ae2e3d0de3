/*
 * Standalone entry point that opens the help with exit-on-close enabled and reports a help set
 * failure both on standard error and in a dialog.
 */
package cib.cadhelp.de;

import javax.help.HelpSetException;
import javax.swing.JOptionPane;

public class CadHelpStandAlone {

	public static void main(String[] args) { 
		try {
      CadHelp.init(CadHelpStandAlone.class.getClassLoader(),true);
    } catch (HelpSetException e) {
      System.err.println("Keine Hilfe verf\ufffdgbar! Vermutlich wurde die Datei jh.jar nicht gefunden!");
      JOptionPane.showMessageDialog(null,"Keine Hilfe verf\ufffdgbar! Vermutlich wurde die Datei jh.jar nicht gefunden!");
    }
  }
}
