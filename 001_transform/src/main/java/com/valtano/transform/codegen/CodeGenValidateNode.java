package com.valtano.transform.codegen;

/**
 * Code generation node of a validation of a map element; the validate type tells which.
 */
public interface CodeGenValidateNode
    extends CodeGenExprNode
{
    /**
     * Names of the validate types: 0 minimum occurrences, 1 maximum occurrences, 2 data type,
     * 3 values, 4 validation expression, 5 EDI syntax rules.
     */
    public static final String[] _validateTypes = { "occursMin", "occursMax",
        "dataType", "values", "expression", "ediSyntax" };

    public int getValidateType();

    /**
     * The validate type is an index into _validateTypes, from 0 to 5. For example, 4 is a
     * validation expression.
     */
    public void setValidateType(int validateType);

    public String getSyntaxRules();

    public void setSyntaxRules(String syntaxRules);

    public int getOccurTimes();

    public void setOccurTimes(int occurTimes);
}
