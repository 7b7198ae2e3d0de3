/*
 * Loads the help set resource through the given class loader and builds a help broker for it. It
 * then opens the help window at the "content" entry and, on request, makes closing that window end
 * the whole JVM.
 */
package cib.cadhelp.de;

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

public class CadHelp {

  public static void init(ClassLoader cl,boolean exitOnClose) throws HelpSetException {

    // The path is resolved from the loader's root, so the loader passed in must be able to see the
    // help set file.
    URL url = cl.getResource( "cib/cadhelp/de/Help.hs");
    HelpSet hs = new HelpSet(null,url);
    
    if (hs != null) {
    	HelpBroker hb = hs.createHelpBroker();
      hb.setCurrentID("content");
    	hb.setSize(new Dimension(1000,750));
      hb.setDisplayed(true);
      hb.setFont(new Font("SansSerif", Font.PLAIN, 12));
      
      if (hb instanceof DefaultHelpBroker) {
        DefaultHelpBroker dhb = (DefaultHelpBroker)hb;
        WindowPresentation wp = dhb.getWindowPresentation();
        // Exit on close is wired only when the flag is set and the broker is the default
        // implementation; with any other broker the flag has no effect.
        if (exitOnClose) {
          Window w = wp.getHelpWindow();
          w.addWindowListener(
            new WindowAdapter() {
              
              @Override
              public void windowClosing (WindowEvent e) {
                System.exit(0);
              }
            }
          );
        }
      }
    }
  }
}
