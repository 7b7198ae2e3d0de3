package cib.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Class loader of the plug-ins: a <code>URLClassLoader</code> to which
 * plug-ins add the libraries they need while the program runs, and which
 * serves the resources (icons, property files) of resource directories.
 */
public class RuntimeExtensionClassLoader extends URLClassLoader {

    static {
        // Must run in the static initializer, before any instance exists; it lets different class
        // names load concurrently instead of under one lock on the loader.
        ClassLoader.registerAsParallelCapable();
    }

    /** Directories whose files are served as resources (not classes). */
    private final List<File> m_resourceDirs = new ArrayList<File>();

    public RuntimeExtensionClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /** Adds a jar file or directory to the search path. */
    @Override
    public void addURL(URL url) {
        // URLClassLoader.addURL is protected; this override makes it public so plug-ins can extend
        // the search path at run time.
        super.addURL(url);
    }

    /** Adds a directory whose files are served as resources after those of the search path. */
    public synchronized void addResourceDir(File dir) {
        m_resourceDirs.add(dir.getAbsoluteFile());
    }

    /** Returns the resource directories, in the order they were added. */
    public synchronized List<File> getResourceDirs() {
        return new ArrayList<File>(m_resourceDirs);
    }

    @Override
    public URL findResource(String name) {
        // The search path wins; the resource directories are only asked when it has no match.
        URL url = super.findResource(name);
        if (url == null) {
            List<URL> urls = _findInResourceDirs(name);
            url = urls.isEmpty() ? null : urls.get(0);
        }
        return url;
    }

    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        // Search path matches come first, then the resource directories, the same order
        // findResource uses.
        List<URL> urls = Collections.list(super.findResources(name));
        urls.addAll(_findInResourceDirs(name));
        return Collections.enumeration(urls);
    }

    private List<URL> _findInResourceDirs(String name) {
        List<URL> urls = new ArrayList<URL>();
        // Iterates a copy taken under the lock, so a concurrent addResourceDir cannot break the
        // loop.
        for (File dir : getResourceDirs()) {
            File file = new File(dir, name);
            if (file.isFile()) {
                try {
                    urls.add(file.toURI().toURL());
                } catch (MalformedURLException e) {
                    // a file of a directory always has a URL
                }
            }
        }
        return urls;
    }
}
