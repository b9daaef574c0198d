package ru.fentetec.platform.core.container.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Adds jar files (the model and business jars named in the container settings) to the class path
 * at start. Since Java 9 the application class loader takes no new entries, so the jars go into
 * one shared loader whose parent is the loader that was the thread's context loader at the first
 * call; that loader becomes the context class loader of the calling thread, and threads started
 * from it later inherit it. Adding the same file twice has no effect.
 */
public final class ClassPathLoader {

    /**
     * Replaced rather than grown each time a new file is added, and read or written only under the
     * class lock that addFile holds.
     */
    private static URLClassLoader loader;

    private ClassPathLoader() {
    }

    /**
     * Adds the jar or class folder at path. A path that does not exist is an error, so a wrong
     * setting stops the start instead of failing later on a missing class.
     */
    public static synchronized void addFile(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        // The canonical form makes two spellings of one file give the same URL, so the duplicate
        // check below catches them: "lib/../lib/a.jar" and "lib/a.jar" count as one entry.
        addURL(file.getCanonicalFile().toURI().toURL());
    }

    private static void addURL(URL url) {
        if (loader == null) {
            ClassLoader parent = Thread.currentThread().getContextClassLoader();
            // Some threads carry no context loader; the loader of this class is then the parent.
            if (parent == null) {
                parent = ClassPathLoader.class.getClassLoader();
            }
            loader = new URLClassLoader(new URL[] {url}, parent);
        } else if (!Arrays.asList(loader.getURLs()).contains(url)) {
            // A URLClassLoader cannot grow from outside, so a new one holds all the files added
            // so far, over the same parent.
            URL[] urls = Arrays.copyOf(loader.getURLs(), loader.getURLs().length + 1);
            urls[urls.length - 1] = url;
            // The new loader hangs from the first parent, not from the old loader. Classes the old
            // loader already defined stay with it, and the new one defines its own copies.
            loader = new URLClassLoader(urls, loader.getParent());
        }
        // Set even when the file was already present, so every calling thread ends up with the
        // current loader.
        Thread.currentThread().setContextClassLoader(loader);
    }
}
