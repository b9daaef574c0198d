/*
 * Checks that ClassPathLoader.addFile makes a jar's entries visible through the thread's context
 * class loader. It also checks that adding the same jar twice leaves the context loader object
 * unchanged, and that a missing file raises FileNotFoundException. Each test builds small jars in
 * a JUnit temporary directory. The context loader is saved before every test and put back after
 * it, so that loaders installed by addFile do not carry into other tests.
 */
package ru.fentetec.platform.core.container.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassPathLoaderTest {

    @TempDir
    Path dir;

    /**
     * The context class loader seen before each test, put back afterwards because addFile may
     * install another loader on the thread.
     */
    private ClassLoader original;

    @BeforeEach
    void keepLoader() {
        original = Thread.currentThread().getContextClassLoader();
    }

    @AfterEach
    void restoreLoader() {
        Thread.currentThread().setContextClassLoader(original);
    }

    /**
     * Writes a jar with one entry at the given path, whose content is the single character x, so
     * that a resource lookup by that path can find it.
     */
    private File jar(String name, String entry) throws IOException {
        File file = dir.resolve(name).toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("x".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return file;
    }

    @Test
    void addedJarsAreSeenThroughTheContextLoader() throws IOException {
        ClassPathLoader.addFile(jar("model.jar", "model/marker.txt").getPath());
        ClassPathLoader.addFile(jar("business.jar", "business/marker.txt").getPath());
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        assertNotNull(loader.getResource("model/marker.txt"));
        assertNotNull(loader.getResource("business/marker.txt"));
    }

    @Test
    void addingTheSameJarAgainChangesNothing() throws IOException {
        String path = jar("same.jar", "same/marker.txt").getPath();
        ClassPathLoader.addFile(path);
        ClassLoader first = Thread.currentThread().getContextClassLoader();
        ClassPathLoader.addFile(path);
        // Comparing loader identity shows that the second call with the same path installs no new
        // loader.
        assertSame(first, Thread.currentThread().getContextClassLoader());
    }

    @Test
    void missingJarStopsTheStart() {
        assertThrows(FileNotFoundException.class, () -> ClassPathLoader.addFile(dir.resolve("none.jar").toString()));
    }
}
