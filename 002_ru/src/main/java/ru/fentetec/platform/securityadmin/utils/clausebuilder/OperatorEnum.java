package ru.fentetec.platform.securityadmin.utils.clausebuilder;

/**
 * SQL text of the comparison and joining operators of the clause builder.
 */
public enum OperatorEnum {
    EQUAL("="),
    NOT_EQUAL("<>"),
    LESS("<"),
    GREATER(">"),
    LESS_EQUAL("<="),
    GREATER_EQUAL(">="),
    LIKE("like"),
    NOT_LIKE("not like"),
    /**
     * The values are SQL text placed in the clause as they are. Changing one changes every
     * generated condition.
     */
    AND("and"),
    OR("or");

    private final String value;

    OperatorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
