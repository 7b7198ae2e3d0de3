package cib.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of the plug-ins: a <code>URLClassLoader</code> to which
 * plug-ins add the libraries they need while the program runs.
 */
public class RuntimeExtensionClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    public RuntimeExtensionClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /** Adds a jar file or directory to the search path. */
    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }
}
