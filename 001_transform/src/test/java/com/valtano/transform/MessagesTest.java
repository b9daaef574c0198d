/*
 * Checks every message field of the module's Messages classes. Each package's Messages class is
 * loaded by name with Class.forName, which initializes it, so the values read are those left by
 * its static initialization. Public static String fields are read reflectively, and those that are
 * null, blank or carry the NLS missing marker are collected. The test then fails with the full
 * list of such fields.
 */
package com.valtano.transform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Every message field of every Messages class of the module gets a text from its bundle.
 */
public class MessagesTest
{
    /**
     * Every package listed must have a Messages class; Class.forName throws ClassNotFoundException
     * otherwise, and the test fails.
     */
    private static final String[] PACKAGES = { "com.valtano.transform",
        "com.valtano.transform.codegen", "com.valtano.transform.db", "com.valtano.transform.doc",
        "com.valtano.transform.exporting", "com.valtano.transform.expr",
        "com.valtano.transform.external", "com.valtano.transform.func",
        "com.valtano.transform.func.functions", "com.valtano.transform.importing",
        "com.valtano.transform.map", "com.valtano.transform.rep", "com.valtano.transform.report",
        "com.valtano.transform.runtime", "com.valtano.transform.runtime.func",
        "com.valtano.transform.runtime.internal", "com.valtano.transform.runtime.rep",
        "com.valtano.transform.struct", "com.valtano.transform.testsuite" };

    @Test
    public void everyMessageFieldHasAText() throws Exception
    {
        List<String> missing = new ArrayList<String>();
        int count = 0;
        for (String pkg : PACKAGES) {
            Class<?> cls = Class.forName(pkg + ".Messages");
            for (Field f : cls.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Only public static String fields count as messages; other fields are skipped.
                if (f.getType() != String.class || !Modifier.isPublic(mod)
                    || !Modifier.isStatic(mod)) {
                    continue;
                }
                count++;
                // The field is static, so it is read with a null instance.
                String text = (String)f.get(null);
                // NLS fills a field without a bundle entry with "NLS missing message: ..."
                if (text == null || text.trim().length() == 0
                    || text.startsWith("NLS missing message")) {
                    missing.add(pkg + ".Messages." + f.getName());
                }
            }
        }
        // A lower bound on the count guards against a scan that finds almost nothing and so passes
        // trivially.
        assertTrue(count > 1000, "message fields found: " + count);
        // All names without text are listed in one failure message.
        assertTrue(missing.isEmpty(), "fields without text: " + missing);
    }
}
