import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * annotations2model on the annotated test package dbisample: the .dbi file starts with the DBI#API
 * header, then the packages sorted by name (dbisample.calc, then the always added lib and pass),
 * each as METH with its FUNC/PROC and PARAM lines, CRLF-terminated.
 */
public class annotations2modelTest {

    @TempDir
    Path dir;

    @Test
    public void annotatedPackageBecomesDbiLines() throws Exception {
        Path out = dir.resolve("model.dbi");

        // -c names the annotated package to scan and -f the output file, which lives in the JUnit
        // temp dir so every run starts without it.
        annotations2model.main(new String[] {"-c", "dbisample", "-f", out.toString()});

        String text = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        // The default value def = "0" on B turns its direction into DEF, although the annotation
        // says "in".
        assertTrue(text.startsWith("CLASS name=DBI#API,aggregate=STRUCTURE,fullname=REJJI0FQSQ==,kernel=0,entity=TYPE\r\n"
                + "METH id=CALC,name=CALC,flag=L,fullname=Q0FMQw==\r\n"
                + "FUNC name=ADD,id=ADD,res.case=,res.base=NUMBER\r\n"
                + "PARAM name=A,dir=IN,type.case=,type.base=NUMBER\r\n"
                + "PARAM name=B,dir=DEF,type.case=,type.base=NUMBER\r\n"
                + "METH id=LIB,"), text);
        // Splitting on CRLF plus "METH " gives the header plus one piece per package, so 4 means
        // exactly calc, lib and pass.
        assertEquals(4, text.split("\r\nMETH ", -1).length);
    }
}
