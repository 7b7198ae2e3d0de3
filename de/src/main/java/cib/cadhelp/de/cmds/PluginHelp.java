/*
 * Command that adds jh.jar to the kernel's runtime extension class loader, taking it from the
 * directory that holds the help plugin.
 */
package cib.cadhelp.de.cmds;

import cib.cad.kernel.Kernel;
import cib.util.RuntimeExtensionClassLoader;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class PluginHelp extends CmdAdapter {

  public PluginHelp() {
  }

  @Override
  public void doCmd (Object context) throws CmdAbortedException {

    Kernel kernel = (Kernel) context;
    RuntimeExtensionClassLoader cl = kernel.getClassLoader();

    try {
      URL url = kernel.getPluginURL("CADEMIA_help_de");
      File file = new File(url.toURI());
      // jh.jar is expected next to the plugin's location
      String path = file.getParentFile().getAbsolutePath()+"/jh.jar";
      // Rebuilds the URL from the plugin URL's protocol and the absolute path, e.g. a plugin at
      // file:/a/b/help.jar yields file:/a/b/jh.jar.
      URL entryUrl = new URL (url.getProtocol()+":"+path);
      cl.addURL(entryUrl);
    }
    catch (MalformedURLException e) {
      e.printStackTrace();
    }
    catch (URISyntaxException e) {
      e.printStackTrace();
    }
  }
}
