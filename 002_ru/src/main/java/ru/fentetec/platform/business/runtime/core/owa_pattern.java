/*
 * Pattern matching in the owa_pattern style, built on java.util.regex. The pattern class keeps
 * pattern text that has been shown to compile. Each match overload recompiles that text after
 * removing the backslash before digits 1–9. It then searches with find, so a match anywhere in the
 * line counts, and it is case-insensitive only when flags equals "i".
 */
package ru.fentetec.platform.business.runtime.core;

import java.util.regex.Pattern;

import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class owa_pattern extends Package {
    private static final long serialVersionUID = 1L;

    public class pattern {
        private String P = null;

        public pattern(Varchar2 arg) {
            setValue(arg);
        }

        public void setValue(Varchar2 arg) {
            // Compiling fails fast on bad syntax, but only the source text is stored, so every
            // match compiles it again.
            P = Pattern.compile(arg.getValue()).pattern();
        }

        public String getValue() {
            return P;
        }
    }

    /**
     * Trace for \.\2: the escaped '.' is skipped, then the backslash before 2 is dropped, giving
     * \.2. \0 is kept.
     */
    private String removeBackRefs(String p) {
        int i = 0;
        int c = 0;
        while (i < p.length() && (c = p.indexOf("\\", i)) > -1) {
            i = ++c;
            if (c < p.length()) {
                if (p.charAt(c) <= '9' && p.charAt(c) > '0') { //if back ref - delete its backslash
                    p = (p.substring(0, c - 1)) + p.substring(c);
                } else {       //else pass the escaped character and search next
                    ++i;
                }
            }
        }
        return p;
    }

    @Override
    public void initialize() {
    }

    public void getpat(Varchar2 arg, pattern pat) {
        // The caller's pattern object is updated in place with the compiled argument.
        pat.setValue(arg);
    }

    public Boolean match(Varchar2 line, Varchar2 pat, Varchar2 flags) {
        return match(line, new pattern(pat), flags == null ? Null.toVarchar2() : flags);
    }

    public Boolean match(Varchar2 line, Varchar2 pat) {
        return match(line, pat, Null.toVarchar2());
    }

    public Boolean match(Varchar2 line, pattern pat, Varchar2 flags) {
        // Any flags value other than exactly "i", including null, gives a case-sensitive search.
        return new Boolean(Pattern.compile(removeBackRefs(pat.getValue()),
              flags.eq("i").booleanValue() ? Pattern.CASE_INSENSITIVE : 0).matcher(line.getValue()).find()
        );
    }

    public Boolean match(Varchar2 line, pattern pat) {
        return match(line, pat, Null.toVarchar2());
    }
}
