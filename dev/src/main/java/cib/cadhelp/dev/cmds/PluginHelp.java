package cib.cadhelp.dev.cmds;

import cib.cad.kernel.Kernel;
import cib.util.RuntimeExtensionClassLoader;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/*
 * adds the jh.jar located next to the helpdev plugin to the kernel class loader
 *
 */
public class PluginHelp extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel kernel = (Kernel) context;
		// jh.jar is added to this loader because Help passes the same loader to CadHelp.
		RuntimeExtensionClassLoader cl = kernel.getClassLoader();
		
		try {
			URL url = kernel.getPluginURL("CADEMIA_helpdev");
			
			// jh.jar is expected in the directory of the plugin
			File file = new File(url.toURI());
			// For a plugin at /opt/plugins/helpdev.jar this gives /opt/plugins/jh.jar.
			String path = file.getParentFile().getAbsolutePath()+"/jh.jar"; 
			// This builds, for example, "file:/opt/plugins/jh.jar" from the plugin URL's protocol.
			URL entryUrl = new URL(url.getProtocol()+":"+path);
			cl.addURL(entryUrl);		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}		
	}
}
