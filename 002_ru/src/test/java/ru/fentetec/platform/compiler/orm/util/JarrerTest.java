/*
 * Checks Jarrer two ways. main takes the jar name, a folder, a manifest properties file and the
 * files to add, and writes the jar into that folder. jar(File, File[]) stores a folder with its
 * name as the entry prefix.
 */
package ru.fentetec.platform.compiler.orm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarrerTest {

    @Test
    void mainWritesTheJarIntoTheSourceDirWithManifestAndFiles(@TempDir Path dir) throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "alpha");
        Path b = Files.writeString(dir.resolve("b.properties"), "k=v");
        Path manifest = Files.writeString(dir.resolve("manifest.properties"), "Main-Class=x.Main\n");

        // The manifest file holds properties, and Main-Class=x.Main comes out as the manifest's
        // Main-Class attribute. The file itself does not become an entry.
        Jarrer.main(new String[] {"out.jar", dir.toString(), manifest.toString(), a.toString(), b.toString()});

        File jar = dir.resolve("out.jar").toFile();
        assertTrue(jar.isFile());
        try (JarFile jf = new JarFile(jar)) {
            List<String> names = new ArrayList<>();
            jf.stream().forEach(e -> names.add(e.getName()));
            Collections.sort(names);
            // Entries carry bare file names, not the absolute paths given on the command line.
            assertEquals(List.of("META-INF/MANIFEST.MF", "a.txt", "b.properties"), names);
            assertEquals("x.Main", jf.getManifest().getMainAttributes().getValue("Main-Class"));
            assertEquals("alpha", new String(jf.getInputStream(jf.getEntry("a.txt")).readAllBytes()));
        }
    }

    @Test
    void aDirectoryIsJarredWithItsFiles(@TempDir Path dir) throws Exception {
        Path sub = Files.createDirectory(dir.resolve("d"));
        Files.writeString(sub.resolve("x.txt"), "x");
        File jar = dir.resolve("d.jar").toFile();

        assertTrue(Jarrer.jar(jar, new File[] {sub.toFile()}));
        try (JarFile jf = new JarFile(jar)) {
            // Folder d is stored as d/x.txt, so the folder name becomes part of each entry path.
            assertEquals("x", new String(jf.getInputStream(jf.getEntry("d/x.txt")).readAllBytes()));
        }
    }
}
