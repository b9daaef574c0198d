/*
 * Declares the localized message strings for the expression package using the Eclipse NLS
 * mechanism. Each public static String field is a message key. The static initializer fills the
 * fields from the properties bundle named by BUNDLE_NAME, matching each field name to a key of the
 * same name. Callers read the fields directly as plain strings. There is no lookup method, and the
 * class is never instantiated.
 */
package com.valtano.transform.expr;

import org.eclipse.osgi.util.NLS;

/**
 * Extends NLS only so the static initializer can hand this class to NLS.initializeMessages. No
 * instance state or behaviour is inherited or used.
 */
public class Messages extends NLS {
    /**
     * Base name of the properties bundle. NLS resolves it against the class loader as
     * messages.properties in this package, plus locale-specific variants, so renaming the package
     * or the file means changing this string.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.expr.messages"; //$NON-NLS-1$

    /**
     * Fields are bound by exact name, so renaming any field here without renaming its key in the
     * bundle leaves it holding NLS's missing-message text instead of the intended string. Keys
     * with numeric suffixes are used as they stand.
     */
    public static String ExprElemRefNode_0;

    public static String ExprElemRefNode_ElemRefCantHaveChildren;

    public static String ExprFuncArgNode_ArgExists;

    public static String ExprFuncArgNode_DropPasteHere;

    public static String ExprHolderNodeImpl_0;

    public static String ExprHolderNodeImpl_1;

    public static String ExprHolderNodeImpl_DeleteExprTree;

    public static String ExprHolderNodeImpl_ErrorParsingExpr;

    public static String ExprHolderNodeImpl_ExprTypeNotAllowed;

    public static String ExprHolderNodeImpl_MapToConstant;

    public static String ExprHolderNodeImpl_NodeCantPasteAlreadyHasExpr;

    public static String ExprHolderNodeImpl_NodeCantPasteNotAnExprHolder;

    public static String ExprHolderNodeImpl_on;

    public static String ExprHolderNodeImpl_PasteExprs;

    public static String ExprHolderNodeImpl_ProcessingPasteExprs;

    public static String ExprHolderNodeImpl_RemoveExpressions;

    public static String ExprHolderNodeImpl_SpaceExpression;

    public static String ExprIterFuncArgNode_AnArgAlreadyExists;

    public static String ExprIterFuncArgNode_DropPasteHere;

    public static String ExprIterFuncArgNode_LoopExpr;

    public static String ExprMapElemRefNode_OnlyIterFuncHere;

    public static String ExprMapElemRefNode_referencedMapelem;

    public static String ExprMapElemRefNode_refParan;

    public static String ExprNode_AutoAdded;

    public static String ExprNode_CannotBeAddedToUserFunc;

    public static String ExprNode_CantRefAnInvalidMapElem;

    public static String ExprNode_DropPasteElem;

    public static String ExprNode_DropPasteFunc;

    public static String ExprNode_DropPasteMapElem;

    public static String ExprNode_FixedArgFunc;

    public static String ExprNode_Handle;

    public static String ExprNode_NodeTypeNotSupported;

    public static String ExprNode_NoMapElemsInUserFuncs;

    public static String ExprNode_on;

    public static String ExprParseException_Expression;

    public static String ExprParser_at;

    public static String ExprParser_atDots;

    public static String ExprParser_column;

    public static String ExprParser_ComparisonAllowedOnlyIfSingleProperty;

    public static String ExprParser_EmptyArgsNotAllowed;

    public static String ExprParser_ErrorSettingProp;

    public static String ExprParser_ExpectedEqualsFound;

    public static String ExprParser_ExpectedFuncFound;

    public static String ExprParser_ExpectedIdGot;

    public static String ExprParser_ExpectedPathForMapElemRef;

    public static String ExprParser_FailedToAddArg;

    public static String ExprParser_FailedToCreateExpr;

    public static String ExprParser_FoundExtraOpenParen;

    public static String ExprParser_FoundMorePropsThanExpected;

    public static String ExprParser_FoundUnexpectedToken;

    public static String ExprParser_FoundUnexpectedTokenInExprArgs;

    public static String ExprParser_FuncNameMustBeFollowedBy;

    public static String ExprParser_FunctionNotFound;

    public static String ExprParser_InputMapElemRefNoInput;

    public static String ExprParser_InputMapElemRefNoOutput;

    public static String ExprParser_InvalidCharacter;

    public static String ExprParser_InvalidToken;

    public static String ExprParser_LoopExprInNonArgExpr;

    public static String ExprParser_MapElemRefNotAllowed;

    public static String ExprParser_MapStructElemRefNotFound;

    public static String ExprParser_NumericParseError;

    public static String ExprParser_on;

    public static String ExprParser_ProblemResolvingMapStructElemRef;

    public static String ExprParser_property;

    public static String ExprParser_StringConstNotAllowedHere;

    public static String ExprParser_to;

    public static String ExprParser_TooManyArgs;

    public static String ExprParser_UnexpectedErrorSettingProp;

    public static String ExprParser_value;

    public static String ExprRefCommonNode_Direct;

    public static String ExprRefCommonNode_EnclosingLoopingOutputElem;

    public static String ExprRefCommonNode_InvalidElemRef;

    public static String ExprRefCommonNode_Handle;

    public static String ExprRefCommonNode_RefedHandle;

    public static String ExprRefCommonNode_RefType;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class serves only as a holder of static fields.
     */
    private Messages() {
    }
}
