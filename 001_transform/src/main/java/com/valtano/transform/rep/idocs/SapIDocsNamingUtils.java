/*
 * Converts between IDoc resource names, structure names and display descriptions using string
 * splitting and regular expressions only.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SapIDocsNamingUtils {

    private static final String IDOC_EXTENSION_NAME_SEP = ".";

    private static final Pattern STRUCTURE_NAME_INVALID_CHARS_PATTERN = Pattern.compile("[^a-zA-Z0-9_]");

    private static final Pattern IDOC_DESCRIPTION_PATTERN = Pattern.compile("\\s*IDoc\\s*[:\\-]?\\s*(.*?)", Pattern.CASE_INSENSITIVE);    

    /**
     * The name is split at its last '.': "A.B.C" gives ["A.B", "C"], ".X" gives ["X", null] and
     * null gives [null, null].
     */
    public static String [] toIDocId(final String idocTypeResourceName) {
        final String [] idocId = new String [2];
        if(idocTypeResourceName == null)
            return idocId;
        final int pos = idocTypeResourceName.lastIndexOf(IDOC_EXTENSION_NAME_SEP);
        if(pos < 0)
        {
            idocId[0] = idocTypeResourceName;
            return idocId;
        }
        if(pos == 0)
        {
            idocId[0] = idocTypeResourceName.substring(1);
            return idocId;
        }
        idocId[0] = idocTypeResourceName.substring(0, pos);
        idocId[1] = idocTypeResourceName.substring(pos + 1);
        return idocId;
    }

    /**
     * Each part has invalid characters replaced and is joined with '.'. For example, "ORDERS05"
     * and "Z-EXT" give "ORDERS05.Z_EXT".
     */
    public static String toIDocStructName(final String name, final String extensionName) {
        return toValidStructName(name) + (extensionName == null ? "" : IDOC_EXTENSION_NAME_SEP + toValidStructName(extensionName));
    }

    public static String toValidStructName(final String hint) {
        if(hint == null)
            return null;
        return STRUCTURE_NAME_INVALID_CHARS_PATTERN.matcher(hint).replaceAll("_");
    }

    /**
     * A leading "IDoc", optionally followed by ':' or '-', is stripped. For example, "IDoc: order"
     * becomes "order" before it is capitalized, while other text is capitalized whole and null
     * gives "".
     */
    public static String normalizeDescription(final String description) {
        if(description == null)
            return "";
        final Matcher m = IDOC_DESCRIPTION_PATTERN.matcher(description);
        return StringUtils.capitalize(m.matches() ? m.group(1) : description);
    }

}
