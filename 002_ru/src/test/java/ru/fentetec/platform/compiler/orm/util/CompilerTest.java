/*
 * Feeds Compiler.compile a one-class source through a byte stream and expects true, with the
 * collected messages as failure text. A CompilerStreamProbe.class must appear in the working
 * directory, and finally deletes it.
 */
package ru.fentetec.platform.compiler.orm.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CompilerTest {

    @Test
    void sourceReadFromTheStreamIsCompiled() throws Exception {
        // The source declares no package, so the class file is looked for directly in the current
        // directory.
        Path classFile = Path.of("CompilerStreamProbe.class");
        try {
            ByteArrayOutputStream messages = new ByteArrayOutputStream();
            assertTrue(Compiler.compile(new ByteArrayInputStream("public class CompilerStreamProbe {}".getBytes()), messages),
                    messages.toString());
            assertTrue(Files.isRegularFile(classFile));
        } finally {
            Files.deleteIfExists(classFile);
        }
    }
}
