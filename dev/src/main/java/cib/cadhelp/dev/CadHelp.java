package cib.cadhelp.dev;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.WindowPresentation;

/**
 * Opens the CadHelp with the help system. Note: some used classes are part of javax.help.
 * This class causes an error if the package is not accessible at runtime. Therefore do not
 * call the methods or code of this class without the availability of javax.help on the classpath.
 *
 */
public class CadHelp {

   /**
    * Loads the top level (hs) help set and displays it.
    * @param cl ClassLoader which loads the HelpFile
    * @param exitOnClose if true then the system exits when closing the help window
    */
	public static void init(final ClassLoader cl, boolean exitOnClose) throws HelpSetException {	
		// loads the helpset file
		URL url = cl.getResource("cib/cadhelp/dev/Help.hs");
		// Without the class loader argument, this help set file and the files it points to are
		// looked up relative to the URL.
		HelpSet hs = new HelpSet(null, url);
		if (hs != null)	{
			// create and show the help broker
			HelpBroker hb = hs.createHelpBroker();
			// The "content" ID must exist in the help set's map; otherwise the broker rejects it.
			hb.setCurrentID("content");
			hb.setSize(new Dimension(1000, 750));
			hb.setDisplayed(true);
			hb.setFont(new Font("SansSerif",Font.PLAIN,12));
			// Only DefaultHelpBroker exposes its help window. For any other broker no close
			// listener is added, so closing the window never exits.
			if (hb instanceof DefaultHelpBroker) {
				DefaultHelpBroker dhb=(DefaultHelpBroker) hb;
				final WindowPresentation wp = dhb.getWindowPresentation();
				
				if(exitOnClose) {
					Window w = wp.getHelpWindow();
					w.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosing(WindowEvent e) {
							// This ends the whole JVM, so it is used only when the help window is
							// the application itself.
							System.exit(0);
						}
					});
				}
			}
		}	
	}
}
