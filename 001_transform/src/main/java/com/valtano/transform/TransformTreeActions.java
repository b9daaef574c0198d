package com.valtano.transform;

/**
 * Tree action codes of the transform trees, on top of the generic codes of TreeAction. The names
 * are those that TransformTreeAction.actionTypeName() reports.
 */
public interface TransformTreeActions
{
    /**
     * Each code here must differ from the others and from the generic TreeAction codes, since both
     * kinds are reported through the same action number.
     */
    public static final int DROP_ELEM          = 1024;

    public static final int DROP_STRUCT_TO_IO  = 1025;

    public static final int DROP_ELEM_ON_EXPR  = 1027;

    public static final int DROP_MAP           = 1028;

    public static final int REVERT_MAP_ELEM    = 1029;

    public static final int DROP_FUNC          = 1030;

    public static final int DROP_STRUCT        = 1032;

    public static final int EXPAND_RECURSIVE   = 1033;

    public static final int REMOVE_RECURSIVE   = 1034;

    public static final int UNROLL_LOOP        = 1035;

    public static final int UNROLL_LOOP_QUAL   = 1037;
}
