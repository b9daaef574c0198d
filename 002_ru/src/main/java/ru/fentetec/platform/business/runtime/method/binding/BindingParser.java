/*
 * Turns the binding string of a method parameter or variable into BindType rules and appends them
 * to a caller's list. Each pipe-separated token holds a condition, a left qualifier and a right
 * qualifier. The left side must be the feature itself or a dotted path under it; the right side
 * may be an attribute, system, parameter or variable qualifier. Paths are resolved through a
 * BindingResolver built on the checker's method, and classes are validated with the shared
 * BindingChecker. Failures found by these checks are stored as error codes on both elements, and
 * the rule is still added to the list.
 */
package ru.fentetec.platform.business.runtime.method.binding;

import java.util.List;
import java.util.StringTokenizer;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.core.container.orm.metamodel.BindType;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodFeature;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodParameter;
import ru.fentetec.platform.core.container.orm.metamodel.ReferenceType;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class BindingParser {
    // позиции частей правила связи
    public static final Integer BIND_CONDITION = 0;
    public static final Integer BIND_LEFT_QUAL = 1;
    public static final Integer BIND_RIGHT_QUAL = 2;

    // коды ошибок связывания
    public static final Integer ERR_BND_OPERATOR = -100;
    public static final Integer ERR_BND_DEFVAL = -200;
    public static final Integer ERR_BND_IN_COLUMN = -300;
    public static final Integer ERR_BND_IN_TYPES = -400;

    // возможные условия связи записей
    public static final String COND_DEF = "DEF";
    public static final String COND_EQ  = "EQ";
    public static final String COND_EQN = "EQN";
    public static final String COND_NEQ = "NEQ";
    public static final String COND_LIKE = "LIKE";
    public static final String COND_GT = "GT";
    public static final String COND_GEQ = "GEQ";
    public static final String COND_LT = "LT";
    public static final String COND_LEQ = "LEQ";
    public static final String COND_IN = "IN";

    private BindingResolver resolver = null;
    private BindingChecker checker = null;

    /**
     * Leaves resolver and checker null, so parse cannot work on an instance made this way.
     */
    private BindingParser() {
    }

    /**
     * The checker's adapter must already hold its method, because the resolver is bound to that
     * method here.
     */
    public BindingParser(BindingChecker checker) {
        this.resolver = new BindingResolver(checker.getAdapter().getMethod());
        this.checker = checker;
    }

    /**
     * Разбор строки связей параметра или переменной и добавление
     * найденных правил связи в список.
     */
    public void parse(MetaMethodFeature param, List<BindType> bindings) {
        boolean ok = false;
        // errorCode is reset for each token; ok and qual are reused from one token to the next.
        Integer errorCode = 0;
        String qual = "";

        // Computed before the null check, which is harmless here because instanceof is false for
        // null.
        boolean isParam = (param instanceof MetaMethodParameter);

        if (param == null) {
            throw new IllegalArgumentException("Illegal parameter or variable!");
        }

        // Features of any other reference type, or with no binding string, add no rules.
        if ((param.getBindingsString() != null)
                && ((param.getReferenceType() == ReferenceType.DIRECT)
                || (param.getReferenceType() == ReferenceType.REFERENCE))) {
            StringTokenizer tokens = new StringTokenizer(param.getBindingsString(), "|");

            while (tokens.hasMoreTokens()) {
                // A limit of 3 keeps any further whitespace inside the right qualifier; a token
                // with fewer than three parts fails on indexing.
                String[] token = tokens.nextToken().split("\\s", 3);

                BindType bnd = new BindType(token[BIND_CONDITION],
                        new BindType.BindElement(token[BIND_LEFT_QUAL]), new BindType.BindElement(token[BIND_RIGHT_QUAL]));

                // Needs a right qualifier of at least five characters. A "%RTF%" right side ends
                // parsing of this whole feature, so later tokens are never added.
                if (bnd.getRight().getQualifier().substring(0, 5).equals("%RTF%")) {
                    return;
                }

                ok = bnd.getCondition().equals(COND_DEF)
                        || bnd.getCondition().equals(COND_EQ)
                        || bnd.getCondition().equals(COND_EQN)
                        || bnd.getCondition().equals(COND_NEQ)
                        || bnd.getCondition().equals(COND_LIKE)
                        || bnd.getCondition().equals(COND_GT)
                        || bnd.getCondition().equals(COND_GEQ)
                        || bnd.getCondition().equals(COND_LT)
                        || bnd.getCondition().equals(COND_LEQ)
                        || bnd.getCondition().equals(COND_IN);

                errorCode = 0;

                if (ok) {
                    // LIKE-style match: for short name "P", "P.A" matches while "P" alone does
                    // not, and the plain name is checked on the next line.
                    ok = new Varchar2(bnd.getLeft().getQualifier()).like(param.getShortName() + ".%").booleanValue();

                    if (param.getShortName().equals(bnd.getLeft().getQualifier()) || ok) {
                        bnd.getLeft().setBase(param.getTypeClass().getBaseClass().toString());
                        bnd.getLeft().setSelf(param.getTypeClass().getTargetClassId());
                        bnd.getLeft().setTargetClass(param.getTypeClass().getTargetClassId());

                        if (ok) {
                            // Keeps the path after the first dot, so "P.A.B" gives "A.B", which is
                            // then resolved into the left element's type fields.
                            qual = bnd.getLeft().getQualifier().substring(bnd.getLeft().getQualifier().indexOf('.') + 1);
                            ok = resolver.get_class((isParam ? "%PARAM%." : "%VAR%.").concat(bnd.getLeft().getQualifier()), qual, bnd.getLeft());
                        } else {
                            // The bare feature name needs no path resolution; its type was filled
                            // just above.
                            ok = true;
                        }

                        if (ok) {
                            if (isParam) {
                                ok = checker.checkClass("%PARAM%.".concat(bnd.getLeft().getQualifier()));
                            } else {
                                ok = checker.checkClass("%VAR%.".concat(bnd.getLeft().getQualifier()));
                            }

                            if (!ok) {
                                bnd.getLeft().setError(MetaMethodControl.ERR_CTL_BAD_CLASS);
                            }
                        } else {
                            bnd.getLeft().setError(MetaMethodControl.ERR_CTL_BAD_QUAL);
                        }
                    } else {
                        bnd.getLeft().setError(MetaMethodControl.ERR_CTL_NO_PARAM);
                    }
                } else {
                    errorCode = ERR_BND_OPERATOR;
                }

                // From here on, ok means the left side is valid; its qualifier gets the same
                // prefix used for class checks.
                if (ok) {
                    if (isParam) {
                        bnd.getLeft().setQualifier("%PARAM%.".concat(bnd.getLeft().getQualifier()));
                    } else {
                        bnd.getLeft().setQualifier("%VAR%.".concat(bnd.getLeft().getQualifier()));
                    }

                    qual = bnd.getRight().getQualifier();

                    if (MetaMethodControl.isQualAttribute(qual)) {
                        // A DEF rule whose right side equals the feature's own default value is
                        // rejected as a whole rule.
                        if (bnd.getCondition().equals(COND_DEF) && qual.equals(param.getDefaultValue())) {
                            ok = false;
                            errorCode = ERR_BND_DEFVAL;
                        } else {
                            // Drops the prefix and types the right side as a reference to the
                            // method's owner class.
                            qual = qual.substring(7);

                            bnd.getRight().setBase("REFERENCE");
                            bnd.getRight().setSelf(checker.getAdapter().getMethod().getOwnerClass().getShortName());
                            bnd.getRight().setTargetClass(checker.getAdapter().getMethod().getOwnerClass().getShortName());
                        }
                    } else if (MetaMethodControl.isQualSystem(qual)) {
                        if (bnd.getCondition().equals(COND_DEF) && qual.equals(param.getDefaultValue())) {
                            ok = false;
                            errorCode = ERR_BND_DEFVAL;
                        } else {
                            qual = qual.substring(9);

                            bnd.getRight().setBase("REFERENCE");
                            bnd.getRight().setSelf("SYSTEM");
                            bnd.getRight().setTargetClass("SYSTEM");
                        }
                    } else {
                        // Only a parameter or variable qualifier can set ok again; anything else
                        // ends with ERR_CTL_NO_PARAM on the right side.
                        ok = false;

                        if (MetaMethodControl.isQualParameter(qual)) {
                            // Drops the eight-character parameter prefix; a null position from
                            // qual2var_pos means no such parameter path exists.
                            qual = qual.substring(8);
                            ok = !BindingResolver.qual2var_pos(param, new Varchar2(qual), true).isNull_booleanValue();

                            if (ok) {
                                // The right side takes the type info of the parameter it names.
                                MetaMethodFeature right = param.getOwnerMethod().getParameterByShortName(qual.split("\\.", 2)[0]);
                                // The parameter is found by the first path segment, so "Q.R" looks
                                // up "Q".
                                bnd.getRight().setBase(right.getTypeClass().getBaseClass().toString());
                                bnd.getRight().setSelf(right.getTypeClass().getTargetClassId());
                                bnd.getRight().setTargetClass(right.getTypeClass().getTargetClassId());
                            }
                        } else if (MetaMethodControl.isQualVariable(qual)) {
                            qual = qual.substring(6);
                            ok = !BindingResolver.qual2var_pos(param, new Varchar2(qual), false).isNull_booleanValue();

                            if (ok) {
                                MetaMethodFeature right = param.getOwnerMethod().getVariableByShortName(qual.split("\\.", 2)[0]);
                                bnd.getRight().setBase(right.getTypeClass().getBaseClass().toString());
                                bnd.getRight().setSelf(right.getTypeClass().getTargetClassId());
                                bnd.getRight().setTargetClass(right.getTypeClass().getTargetClassId());
                            }
                        }

                        // qual keeps only the path after the feature name, so "Q.R" gives "R",
                        // while a bare "Q" gives null and skips class resolution.
                        if (ok) {
                            int dot = qual.indexOf(".");

                            if (dot > 0) {
                                qual = qual.substring(dot + 1);
                            } else {
                                qual = null;
                            }
                        } else {
                            bnd.getRight().setError(MetaMethodControl.ERR_CTL_NO_PARAM);
                        }
                    }

                    if (ok) {
                        if (ok && (qual != null)) {
                            // The remaining path is resolved against the full right qualifier,
                            // which fills the right element's type fields.
                            ok = resolver.get_class(bnd.getRight().getQualifier(), qual, bnd.getRight());
                        }

                        if (ok) {
                            ok = checker.checkClass(bnd.getRight().getQualifier());

                            if (!ok) {
                                bnd.getRight().setError(MetaMethodControl.ERR_CTL_BAD_CLASS);
                            }
                        } else {
                            bnd.getRight().setError(MetaMethodControl.ERR_CTL_BAD_QUAL);
                        }
                    }
                }

                // An IN rule also needs a REFERENCE left side, a COLLECTION right side and a
                // COLLECTION_ID column in the right class.
                if (ok && bnd.getCondition().equals(COND_IN)) {
                    Varchar2 columnName = new Varchar2();
                    Varchar2 fieldName = new Varchar2();
                    Varchar2 qualifierOut = new Varchar2();

                    // qual_column fills fieldName, columnName and qualifierOut as output
                    // arguments; an empty columnName after the call fails the rule.
                    Packages.lib()
                            .qual_column(new Varchar2(bnd.getRight().getTargetClass()), new Varchar2("COLLECTION_ID"),
                            fieldName, columnName, qualifierOut, new Varchar2("2"));

                    // Base strings are compared by content.
                    ok = "REFERENCE".equals(bnd.getLeft().getBase()) && "COLLECTION".equals(bnd.getRight().getBase()) && !columnName.isNull_booleanValue();

                    if (ok) {
                        // The right element's field name becomes the field and the qualifier
                        // joined by a dot.
                        bnd.getRight().setFName(new Varchar2(fieldName.concat(".").concat(qualifierOut)).getValue());

                        // Passes when either target class is a parent of the other.
                        ok = Packages.lib()
                                .is_parent(new Varchar2(bnd.getLeft().getTargetClass()), new Varchar2(bnd.getRight().getTargetClass()))
                                .booleanValue()
                                || Packages.lib()
                                .is_parent(new Varchar2(bnd.getRight().getTargetClass()), new Varchar2(bnd.getLeft().getTargetClass()))
                                .booleanValue();
                        if (!ok) {
                            // If that fails, the right class's details are reloaded into
                            // columnName and qualifierOut. The rule passes only if the column is a
                            // REFERENCE whose class is related by parentage to the left class.
                            BindingResolver.fill_class(new Varchar2(bnd.getRight().getTargetClass()),
                                    columnName, qualifierOut);

                            ok = columnName.eq("REFERENCE").booleanValue()
                                    && (Packages.lib()
                                    .is_parent(new Varchar2(bnd.getLeft().getTargetClass()), (qualifierOut)).booleanValue()
                                    || Packages.lib()
                                    .is_parent((qualifierOut), new Varchar2(bnd.getLeft().getTargetClass())).booleanValue()
                                    );

                            if (ok) {
                                bnd.getLeft().setFName("REF@" + bnd.getRight().getTargetClass());
                            } else {
                                errorCode = ERR_BND_IN_TYPES;
                            }
                        }
                    } else {
                        errorCode = ERR_BND_IN_COLUMN;
                    }
                }

                if (!ok) {
                    // A zero errorCode means an element-level error was set, and it is
                    // sign-flipped here. BindingManager skips any rule with a negative code on
                    // either side, and all rule-level codes are negative.
                    if (errorCode.equals(0)) {
                        bnd.getLeft().setError(-bnd.getLeft().getError());
                        bnd.getRight().setError(-bnd.getRight().getError());
                    } else {
                        bnd.getLeft().setError(errorCode);
                        bnd.getRight().setError(errorCode);
                    }
                }

                // Failed rules are kept too, so their error codes stay on the method's rule list.
                bindings.add(bnd);
            }
        }
    }

}
