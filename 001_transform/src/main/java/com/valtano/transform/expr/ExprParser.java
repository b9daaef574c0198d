package com.valtano.transform.expr;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.base.TreeActionComposite;
import com.valtano.base.UserPropertyDescriptor;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.functions.CompareNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.osgi.util.NLS;

/**
 * Parses expressions and creates a tree of expression nodes as a result.
 */
public class ExprParser
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Each reference prefix is a keyword followed by this separator; the tokenizer matches the
     * whole prefix, separator included.
     */
    public static final char REF_SEP   = '$';
    public static final String INREF   = "in" + Character.toString(ExprParser.REF_SEP);
    public static final String OUTREF  = "out" + Character.toString(ExprParser.REF_SEP);
    public static final String INVREF  = "inv" + Character.toString(ExprParser.REF_SEP);
    public static final String ELEMREF = "elem" + Character.toString(ExprParser.REF_SEP);

    /**
     * These comparison codes pair one to one with the operator strings below;
     * convertCompareTokenToRef maps from code to text and returns null for any other value.
     */
    public static final int EQUAL              = 1;
    public static final int NOT_EQUAL        = 2;
    public static final int GREATER              = 3;
    public static final int GREATER_EQUAL      = 4;
    public static final int LESSER              = 5;
    public static final int LESSER_EQUAL      = 6;

    public static final String REF_NOT_EQUAL = "!=";
    public static final String REF_GREATER   = ">";
    public static final String REF_LESSER    = "<";
    public static final String REF_GREATER_EQUAL   = ">=";
    public static final String REF_LESSER_EQUAL    = "<=";
    public static final String REF_EQUAL     = "=";

    protected StringBuffer _text;
    protected int _pos;
    protected int _oldPos;

    protected int _tokenType;
    protected int _startPos;
    protected int _endPos;

    protected StringBuffer _strToken;
    protected int _intToken;
    protected int _compareType;

    protected BaseNode             _mainNode; // The main node (struct or map)
    protected ExprHolderNode _exprHolder;
    protected int           _exprIndex; // Index of the expression we are parsing
                                        // in the expression holder
    protected ExprNode        _parsedExpr;

    protected TreeActionComposite _cAction;
    protected ExecutionStatusInternal _executionStatus;
    protected RuntimeEngineInternal _runtime;

    /**
     * Token codes are compared only with each other; 0 is reserved to mean "not a separator" in
     * getSeparator.
     */
    protected static final int TOK_OPAREN     = 1;
    protected static final int TOK_CPAREN     = 2;
    protected static final int TOK_OBRACKET   = 3;
    protected static final int TOK_CBRACKET   = 4;
    protected static final int TOK_COMMA      = 5;
    protected static final int TOK_PATH       = 6; // References a path
    protected static final int TOK_ID         = 7; // References an id
    protected static final int TOK_STRINGCONST = 8;
    protected static final int TOK_INTCONST    = 9;
    protected static final int TOK_INREF       = 20; // References the in tree
    protected static final int TOK_OUTREF      = 21; // References the out tree
    protected static final int TOK_ELEMREF     = 22; // References the current tree doing
                                        // the transformation
    protected static final int TOK_INVREF     = 23; // An invalid reference - for reading and
                                       // error message only
    protected static final int TOK_COMPARE      = 30;
    protected static final int TOK_ARGNAME      = 40; // References a function arg name

    protected static final int TOK_END        = -1;

    protected static final boolean INVALID_ELEM_REF = true;

    // Which kind of conditional validation is allowed while
    // resolving an element reference
    protected static final int NEED_NONE = 0;
    protected static final int NEED_STRUCT = 1;
    protected static final int NEED_MAP = 2;

    /**
     * The runtime comes from the main node, which therefore must not be null. Only one of an
     * execution status or an action composite is passed by the factory methods.
     */
    protected ExprParser(BaseNode mainNode, ExprHolderNode exprHolder, int exprIndex,
            String text, ExecutionStatusInternal es, TreeActionComposite cAction)
    {
        _text = new StringBuffer(text);
        _strToken = new StringBuffer();

        _mainNode = mainNode;
        _exprHolder = exprHolder;
        _exprIndex = exprIndex;
        _cAction = cAction;
        _runtime = (RuntimeEngineInternal)_mainNode.getRuntime();
        _executionStatus = es;

        if (_log.isDebugEnabled())
        {
            _log.debug("new: main: " + _mainNode + " exprHolder: " + _exprHolder);
        }
    }

    /**
     * Parse an expression from text where one exists, and an arg pos must be
     * specified.
     * 
     * @throws ExprParseException
     *             if a parse problem occurs
     */
    public static ExprNode parseIntoExprHolder(BaseNode mainNode, ExprHolderNode exprHolder,
                                                     int exprIndex, String text, TreeActionComposite cAction)
        throws ExprParseException
    {
        // With no execution status, an unresolved element reference raises an exception instead of
        // being recorded.
        ExprParser p = new ExprParser(mainNode, exprHolder, exprIndex, text, null, cAction);
        return p.parse(null);
    }

    /**
     * Parse an expression from text where one exists, and an arg pos must be
     * specified.
     * 
     * @return parsed expression
     * @throws ExprParseException
     *             if a parse problem occurs
     */
    public static ExprNode parseIntoExprHolder(BaseNode mainNode, ExprHolderNode exprHolder,
                                                     int exprIndex, String text, ExecutionStatusInternal es)
        throws ExprParseException
    {
        // With an execution status, an unresolved element reference is recorded as a status item
        // and parsing goes on.
        ExprParser p = new ExprParser(mainNode, exprHolder, exprIndex, text, es, null);
        return p.parse(null);
    }

    /**
     * Parse an expression from text where one already exists, and an
     * insert pos may be specified.
     * 
     * @throws ExprParseException
     *             if a parse problem occurs
     */
    public static ExprNode parseIntoExpr(BaseNode mainNode, ExprNode parentExpr, String text,
                                               TreeActionComposite cAction) throws ExprParseException
    {
        ExprParser p = new ExprParser(mainNode, null, 0, text, null, cAction);
        return p.parse(parentExpr);
    }

    protected void doException(String message)
        throws ExprParseException
    {
        doException(message, false);
    }

    /**
     * The position recorded is the current scan position, just past the offending token in most
     * cases.
     */
    protected void doException(String message, boolean invalidElemRef)
        throws ExprParseException
    {
        ExprParseException ex = new ExprParseException(message, _pos);
        ex.setInvalidElemRef(invalidElemRef);

        _log.debug("ExprParseException", ex);
        throw ex;
    }

    /**
     * The original exception is kept as the cause.
     */
    protected void doException(String message, Exception ex)
        throws ExprParseException
    {
        ExprParseException newEx = new ExprParseException(message, _pos);
        newEx.initCause(ex);

        _log.debug("ExprParseException", newEx);
        throw newEx;
    }

    /**
     * Returns 0 for any character that is not a one-character separator token.
     */
    protected int getSeparator(char c)
    {
        switch (c)
        {
            case '(' :
                return TOK_OPAREN;
            case ')' :
                return TOK_CPAREN;
            case '[' :
                return TOK_OBRACKET;
            case ']' :
                return TOK_CBRACKET;
            case ',' :
                return TOK_COMMA;
            default :
                return 0;
        }
    }

    /**
     * Dashes may start an id as well as letters and underscores, so a leading "-" is read as part
     * of a name, never as a sign.
     */
    protected boolean isIdStartChar(char c)
    {
        // We will allow dashes as idstart characters as well
        if (!Character.isLetter(c) && c != '_' && c != '-')
        {
            return false;
        }

        return true;
    }

    protected boolean isIdChar(char c)
    {
        // Any character outside the element-name character set ends an id or a path.
        return StringUtils.containsOnly(Character.toString(c), ElemNode.VALID_NAME_CHARS);
    }

    /**
     * Only the most recent token can be pushed back; the buffer keeps that token's text.
     */
    protected void putBackToken()
    {
        _pos = _oldPos;
    }

    protected void getToken()
        throws ExprParseException
    {
        final int tpExpectingFirst = 0;
        final int tpExpectingId = 1;
        final int tpExpectingPath = 2;
        final int tpExpectingNumber = 3;
        final int tpExpectingString = 4;
        final int tpExpectingCompare = 5;
        final int tpExpectingArg = 6;

        int state = tpExpectingFirst;

        // Remember where this token starts so that putBackToken can rewind exactly one token; only
        // one level of push-back is possible because each call overwrites this.
        _oldPos = _pos;

        while (true)
        {
            int c;
            if (_pos < _text.length())
            {
                c = _text.charAt(_pos);
            }
            else
                c = -1;

            switch (state)
            {
                case tpExpectingFirst :
                    _startPos = _pos;
                    if (c == -1)
                    {
                        _tokenType = TOK_END;
                        return;
                    }

                    // Separators are single characters and always end the token at once.
                    _tokenType = getSeparator((char)c);
                    if (_tokenType != 0)
                    {
                        // Got a separator
                        _pos++;
                        _endPos = _pos;
                        return;
                    }
                    else if (Character.isWhitespace((char)c))
                    {
                        // Whitespace is ignored
                        _pos++;
                        continue;
                    }
                    else if (isIdStartChar((char)c))
                    {
                        // Any other letter begins an id
                        state = tpExpectingId;
                        _strToken.setLength(0);
                        _tokenType = TOK_ID;
                        continue;
                    }
                    else if (c == '/')
                    {
                        // A beginning / implies the ID refers to an element
                        // path, note that
                        // the in/out refs are not processed - if they are
                        // referred by path they
                        // should refer to the current item (up to the point the
                        // current
                        // item is transformed)
                        state = tpExpectingPath;
                        _strToken.setLength(0);
                        _tokenType = TOK_PATH;
                        continue;
                    }
                    else if (Character.isDigit((char)c))
                    {
                        state = tpExpectingNumber;
                        _tokenType = TOK_INTCONST;
                        continue;
                    }
                    else if (c == '{')
                    {
                        // Special for arg name
                        state = tpExpectingArg;
                        _strToken.setLength(0);
                        _tokenType = TOK_ARGNAME;
                        _pos++;
                        continue;
                    }
                    else if (c == '\"')
                    {
                        state = tpExpectingString;
                        _tokenType = TOK_STRINGCONST;
                        _strToken.setLength(0);
                        _pos++;
                        continue;
                    }
                    else if (c == '=' || c == '<' || c == '>' || c == '!')
                    {
                        state = tpExpectingCompare;
                        _tokenType = TOK_COMPARE;
                        _strToken.setLength(0);
                        _strToken.append((char)c);
                        _pos++;
                        continue;
                    }
                    else
                    {
                        doException(Messages.ExprParser_InvalidToken + Character.toString((char)c));
                    }

                // Id characters continue the token, and "/" or "$" are also taken in. A "$" that
                // completes in$, out$, elem$ or inv$ ends the token as a reference; any other "$"
                // stays part of the id.
                case tpExpectingId :
                    if (!isIdChar((char)c) && c != '/' && c != '$')
                    {
                        _endPos = _pos;
                        return;
                    }

                    // A / within an id turns it into a path
                    if (c == '/')
                    {
                        state = tpExpectingPath;
                    }

                    _strToken.append((char)c);
                    _pos++;

                    if (c == '$')
                    {
                        if (_strToken.toString().equals(INREF))
                        {
                            _endPos = _pos;
                            _tokenType = TOK_INREF;
                            return;
                        }
                        else if (_strToken.toString().equals(OUTREF))
                        {
                            _endPos = _pos;
                            _tokenType = TOK_OUTREF;
                            return;
                        }
                        else if (_strToken.toString().equals(ELEMREF))
                        {
                            _endPos = _pos;
                            _tokenType = TOK_ELEMREF;
                            return;
                        }
                        else if (_strToken.toString().equals(INVREF))
                        {
                            _endPos = _pos;
                            _tokenType = TOK_INVREF;
                            return;
                        }
                    }
                    continue;

                // Paths may contain indexes such as a/b[2], so brackets are part of the path token
                // here and are not separators.
                case tpExpectingPath :
                    // We continue to gather the path as long as we have
                    // more / or [] expressions
                    if (!isIdChar((char)c) && c != '/' && c != '[' && c != ']')
                    {
                        _endPos = _pos;
                        return;
                    }

                    _strToken.append((char)c);
                    _pos++;
                    continue;

                case tpExpectingNumber :
                    if (Character.isDigit((char)c))
                    {
                        _strToken.append((char)c);
                        _pos++;
                        continue;
                    }

                    try
                    {
                        _intToken = Integer.parseInt(_strToken.toString());
                    }
                    catch (NumberFormatException e)
                    {
                        doException(Messages.ExprParser_NumericParseError + _strToken + Messages.ExprParser_at + _pos);
                    }
                    _pos++;
                    return;

                // A string with no closing quote is rejected when the end of the text is reached.
                case tpExpectingString :
                    if (c == -1)
                    {
                        doException(Messages.ExprParser_FoundUnexpectedToken + printLocation());
                    }
                    if (c == '\"')
                    {
                        _pos++;
                        return;
                    }

                    // Catches \" or \\
                    if (c == '\\' && _pos + 1 < _text.length())
                    {
                        int d = _text.charAt(_pos + 1);
                        if (d == '"' || d == '\\')
                        {
                            _pos++;
                            c = d;

                            // Oops - we need them both
                            if (d == '\\')
                            {
                                _strToken.append((char)c);
                            }
                        }
                    }

                    _strToken.append((char)c);
                    _pos++;
                    continue;

                // One operator character may be followed by "=", giving the two-character forms; a
                // lone "!" matches no operator and is rejected.
                case tpExpectingCompare :
                    if (c == '=')
                    {
                        _strToken.append((char)c);
                        _pos++;
                    }

                    String compare = _strToken.toString();
                    if (compare.equals(REF_EQUAL))
                    {
                        _compareType = EQUAL;
                    }
                    else if (compare.equals(REF_LESSER_EQUAL))
                    {
                        _compareType = LESSER_EQUAL;
                    }
                    else if (compare.equals(REF_GREATER_EQUAL))
                    {
                        _compareType = GREATER_EQUAL;
                    }
                    else if (compare.equals(REF_LESSER))
                    {
                        _compareType = LESSER;
                    }
                    else if (compare.equals(REF_GREATER))
                    {
                        _compareType = GREATER;
                    }
                    else if (compare.equals(REF_NOT_EQUAL))
                    {
                        _compareType = NOT_EQUAL;
                    }
                    else
                    {
                        doException(Messages.ExprParser_InvalidCharacter + printLocation());
                    }

                    return;

                // Everything up to "}" becomes the argument name; the braces themselves are not
                // stored.
                case tpExpectingArg :
                    // We just scan to the end of the argument
                    if (c == -1)
                    {
                        doException(Messages.ExprParser_FoundUnexpectedToken + printLocation());
                    }
                    if (c == '}')
                    {
                        _pos++;
                        return;
                    }
                    _strToken.append((char)c);
                    _pos++;
                    continue;

                default :
                    // Invalid state - just ignore it
                    continue;
            }
        }
    }

    public static String convertCompareTokenToRef(int token)
    {
        switch (token)
        {
            case EQUAL :
                return REF_EQUAL;
            case NOT_EQUAL :
                return REF_NOT_EQUAL;
            case LESSER :
                return REF_LESSER;
            case LESSER_EQUAL :
                return REF_LESSER_EQUAL;
            case GREATER :
                return REF_GREATER;
            case GREATER_EQUAL :
                return REF_GREATER_EQUAL;
        }

        return null;
    }

    protected String printToken()
    {
        switch (_tokenType)
        {
            case TOK_END :
                return "<endOfText>";
            case TOK_OPAREN :
                return "(";
            case TOK_CPAREN :
                return ")";
            case TOK_OBRACKET :
                return "[";
            case TOK_CBRACKET :
                return "]";
            case TOK_COMMA :
                return ",";
            case TOK_INREF :
                return INREF;
            case TOK_OUTREF :
                return OUTREF;
            case TOK_ELEMREF :
                return ELEMREF;
            case TOK_INVREF :
                return INVREF;
            case TOK_PATH :
            case TOK_ID :
            case TOK_COMPARE :
            case TOK_ARGNAME :
                return _strToken.toString();
            case TOK_STRINGCONST :
                return "\"" + _strToken.toString() + "\"";
            case TOK_INTCONST :
                return Integer.toString(_intToken);
            default :
                return "??? Unknown token: " + _tokenType;
        }
    }

    protected String printLocation()
    {
        return printToken() + Messages.ExprParser_atDots + printAround(_pos)
            + Messages.ExprParser_column + _pos + ")";
    }

    /**
     * Shows up to 8 characters on each side of pos, clipped to the text bounds; for pos 3 in a
     * 20-character text this gives characters 0 to 10.
     */
    protected String printAround(int pos)
    {
        int start = Math.max(0, pos - 8);
        int end = Math.min(_text.length(), pos + 8);
        return _text.substring(start, end);
    }

    protected void checkExpectedToken(int expectedToken)
        throws ExprParseException
    {
        if (_tokenType != expectedToken)
        {
            doException(Messages.ExprParser_FoundUnexpectedToken + printLocation());
        }
    }

    protected void getExpectedToken(int expectedToken)
        throws ExprParseException
    {
        getToken();
        checkExpectedToken(expectedToken);
    }

    protected FuncNode findFunc(String name)
        throws ExprParseException
    {
        // Older holders carry function names that were renamed later; each check below rewrites a
        // name only for holders at or under the version where the rename happened. Version 0, and
        // a parse with no holder at all, are left untouched.
        int exprHolderVersion = 0;
        if (_exprHolder != null)
        {
            exprHolderVersion = _exprHolder.getExprHolderVersion();
            // For version 0, no renaming is done
            if (exprHolderVersion > 0)
            {
                if (exprHolderVersion <= 2)
                {
                    // Copy is now Concat
                    name = StringUtils.replace(name, "Copy", "Concat");
                }
                
                if (exprHolderVersion <= 4 && name.equals("MapProperty"))
                {
                    name = "Property";
                }
                
                if (exprHolderVersion <= 7 && name.equals("LoopReference"))
                {
                    name = "LoopCopy";
                }
                
                if (exprHolderVersion <= 12 && name.equals("GetEnclosingElementProperty"))
                {
                    name = "GetElementProperty";
                }

            }
        }

        // Functions are looked up relative to the runtime first, then among user functions, so a
        // runtime function hides a user function with the same name.
        FuncNode func = _runtime.findFuncRelative(name);

        if (func == null)
        {
            func = _runtime.findFuncUserRelative(null, name);
        }

        // Holders from versions 1 to 3 may name a Compare function that no lookup finds any more;
        // a fresh CompareNode is built for them under that name.
        if (func == null && name.equals("Compare") && exprHolderVersion <= 3 && exprHolderVersion > 0)
        {
            // Version 3 and below have a built-in Compare function
            CompareNode compareNode = (CompareNode)_runtime.getType(NodeTypeNumbers.FUNC)
                .createNode(CompareNode.class);
            compareNode.setName("Compare");
            return compareNode;
        }

        return func;
    }

    /**
     * Parse the expression.
     * 
     * @param parentExpr
     *            parent expression node or null
     * @throws ExprParseException
     */
    protected ExprNode parse(ExprNode parentExpr)
        throws ExprParseException
    {
        getToken();

        if (_log.isDebugEnabled())
        {
            _log.debug("parse: " + _exprHolder + " ind: " + _exprIndex + " text: " + _text);
        }

        // A leading reference token makes the whole expression an element reference; anything else
        // must be a function call, and empty text yields null.
        switch (_tokenType)
        {
            case TOK_INREF :
            case TOK_OUTREF :
            case TOK_ELEMREF :
            case TOK_INVREF :
                _parsedExpr = parseElemRef(parentExpr, 0);
                break;

            default :
                _parsedExpr = parseFuncCallExpr(parentExpr, 0, _exprHolder, _exprIndex);
                break;
        }

        // The whole text must be consumed; trailing tokens after a complete expression are an
        // error.
        getExpectedToken(TOK_END);

        return _parsedExpr;
    }

    /**
     * Parse an expression that is a function call
     * 
     * @param parentExpr
     *            parent expression or null if this is the top
     * @param childInd
     *            Am index to where in parent expr new expr is to be inserted or
     *            to be added when parent is null
     */
    protected ExprNode parseFuncCallExpr(ExprNode parentExpr, int childInd,
                                               ExprHolderNode enclosingNode, int enclosingIndex)
        throws ExprParseException
    {
        switch (_tokenType)
        {
            case TOK_END :
                return null;

            case TOK_PATH :
            case TOK_ID :
                FuncNode funcNode = findFunc(_strToken.toString());
                if (funcNode == null)
                {
                    doException(NLS.bind(Messages.ExprParser_FunctionNotFound, _strToken.toString()));
                }

                ExprNode expr = null;

                try
                {
                    // At the top level the function is pasted onto the holder at the given index
                    // and read back from there; nested calls go through insertExprArg instead.
                    if (parentExpr == null)
                    {
                        // This is the one that creates the expression for the
                        // enclosing holder node
                        ((FuncTypeNode)_mainNode.findType(210))
                            .doPasteFuncOnEnclosing(enclosingNode, null, funcNode, _cAction,
                                                    enclosingIndex);
                        expr = enclosingNode.getExpr(enclosingIndex);
                    }
                    else
                    {
                        expr = insertExprArg(parentExpr, childInd, funcNode, null);
                        // A null result means the argument was dropped by a version remap; its
                        // arguments are then not parsed here.
                        if (expr == null)
                        {
                            // This can happen when different versions of
                            // functions are found, and the
                            // new one is a different type, just return so we
                            // don't need the arg
                            return null;
                        }
                    }
                }
                catch (PasteException ex)
                {
                    doException(Messages.ExprParser_FailedToCreateExpr, ex);
                }

                // The token after the function name must be "(", which parseExprArgs checks.
                getToken();
                parseExprArgs(expr);
                return expr;

            default :
                doException(Messages.ExprParser_ExpectedFuncFound + printLocation());
                return null; // Can't happen
        }
    }

    /**
     * Parse an element reference, could be in$ or out$, or elem$ could even
     * reference another expression.
     * 
     * @throws ExprParseException
     */
    protected ExprNode parseElemRef(ExprNode parentExpr, int childInd)
        throws ExprParseException
    {
        ExprNode newExpr = null;
        switch (_tokenType)
        {
            case TOK_INREF :
            case TOK_OUTREF :
                // These only make sense in a map
                if (!(_mainNode instanceof MapNode))
                {
                    doException(NLS.bind(Messages.ExprParser_MapElemRefNotAllowed, printLocation()));
                }
                // Warning: FALL THROUGH

            case TOK_ELEMREF :
                ExprHolderNode exprHolderNode = null;
                // Are the conditions valid or should we allow invalid ones
                // as well
                int needCondValidate = 0;
                switch (_tokenType)
                {
                    case TOK_INREF :
                        exprHolderNode = ((MapNode)_mainNode).getInputMapElem();
                        needCondValidate = NEED_MAP;
                        break;

                    case TOK_OUTREF :
                        exprHolderNode = ((MapNode)_mainNode).getOutputMapElem();
                        needCondValidate = NEED_MAP;
                        break;

                    case TOK_ELEMREF :
                        // In a struct, elem$ resolves from the root element. In a map, it resolves
                        // from the input or output side according to which side the holder being
                        // parsed is on.
                        if (_mainNode instanceof StructNode)
                        {
                            exprHolderNode = ((StructNode)_mainNode).getRootElem();
                        }
                        else
                        {
                            // Only those functions mentioned here can take a
                            // mapped element reference
                            if (parentExpr != null && (parentExpr.getName().equals("ValueMapping")
                                    || parentExpr.getName().equals("Input Values")))
                            {
                                int exprHolderVersion = _exprHolder.getExprHolderVersion();
                                if (exprHolderVersion < 10)
                                {
                                    // This is no longer allowed, must be a constant
                                    FuncNode constPasteNode = _runtime.findFunc("General/Constant");
                                    newExpr = insertExprArg(parentExpr, childInd, constPasteNode, null);
                                    ConstNode constNode = (ConstNode)newExpr.getFunc();
                                    // Remove the $ or the / from the identifier, it is really
                                    // just an error message
                                    constNode.setValue(PathUtils.getLastComponent(_strToken.toString()));
                                }
                                else
                                {
                                	Util.impossible("ValueMapping func has elem ref argument past version 10");
                                    newExpr = null;
                                }
                            }
                            else
                            {
                                if (_exprHolder.isInput())
                                {
                                    exprHolderNode = ((MapNode)_mainNode).getInputMapElem();
                                }
                                else
                                {
                                    exprHolderNode = ((MapNode)_mainNode).getOutputMapElem();
                                }
                            }
                        }
                        needCondValidate = NEED_STRUCT;
                        break;

                    default :
                        Util.impossible("Invalid token type: " + _tokenType);
                        exprHolderNode = null;
                        break;
                }

                // The reference prefix text (in$, out$, elem$) is kept before the next token
                // replaces the buffer, because an invalid reference stores the prefix and the path
                // together.
                String tokenRefStr = printToken();

                // Now we should have either a / or identifier
                getToken();

                // Allow paths
                if (_tokenType != TOK_ID && _tokenType != TOK_PATH)
                {
                    doException(Messages.ExprParser_ExpectedPathForMapElemRef
                                    + printLocation());
                }

                if (exprHolderNode != null)
                {
                    ExprHolderNode argExprHolderNode = getArgExprHolderNode(needCondValidate,
                                                                                  parentExpr,
                                                                                  childInd,
                                                                                  tokenRefStr,
                                                                                  exprHolderNode);
                    // An unresolved path still produces an invalid-reference node carrying the
                    // original text. With an execution status the problem is recorded as a status
                    // item and parsing continues; without one, parsing stops with an
                    // invalid-element-reference error.
                    if (argExprHolderNode == null)
                    {
                        // Couldn't find the referenced element, create an
                        // invalid reference holding the text. Without an
                        // execution status an exception is thrown

                        final String invalidText = tokenRefStr + _strToken.toString();
                        newExpr = insertExprArg(parentExpr, childInd, null, invalidText);
                        
                        if (_executionStatus != null) {
                            // A status version of this error exists
                            StatusItemInternal re = _executionStatus.addItem(IStatus.ERROR, 109);
                            re.setText(Messages.ExprMapElemRefNode_referencedMapelem + invalidText);
                            re.addNode(101, _exprHolder);
                        }
                        else
                        {
                            doException(NLS.bind(Messages.ExprParser_MapStructElemRefNotFound, _strToken.toString()), true);
                        }
                    }
                    else
                    {
                        // Insert the struct or value node on the expression
                        newExpr = insertExprArg(parentExpr, childInd, argExprHolderNode, null);
                    }
                }
                else if (newExpr == null)
                {
                    Util.impossible("Can't find expr and no exprHolderNode");
                }

                // A reference followed by "(" takes an argument list applied to the referenced
                // node; any other token is pushed back for the caller.
                getToken();
                if (_tokenType == TOK_OPAREN)
                {
                    // This is a function call, build the resulting
                    // expression off of the one we have
                    // we put the parms in the child node, as we are
                    // really doing a copy() here with a transformation on the
                    // resulting node
                    parseExprArgs(newExpr);
                }
                else
                {
                    putBackToken();
                }
                break;

            // inv$ marks text that was already known to be an invalid reference; its path is kept
            // as the invalid text, without any lookup.
            case TOK_INVREF :
                // The path following the invalid reference marker
                getToken();
                if (_tokenType != TOK_ID && _tokenType != TOK_PATH)
                {
                    doException(Messages.ExprParser_ExpectedPathForMapElemRef
                                    + printLocation());
                }

                // Invalid reference
                newExpr = insertExprArg(parentExpr, childInd, null, _strToken.toString());
                break;

            case TOK_END :
            default :
                break;
        }

        return newExpr;
    }

    protected ExprNode getExprToUse(ExprNode expr, int childInd, BaseNode exprArgNode)
        throws ExprParseException
    {
        // The function may remap argument positions for older holder versions; -1 means this
        // argument is dropped, and callers skip it instead of raising an error.
        int newInd = checkExprChildInd(expr, childInd, exprArgNode);
        
        // If they don't allow this arg, skip it
        if (newInd == -1)
        {
            return null;
            
        }
        return (ExprNode)expr.getChildAt(newInd);
    }
    
    protected int checkExprChildInd(ExprNode expr, int childInd, BaseNode exprArgNode)
        throws ExprParseException
    {
        int newInd;
        if (_exprHolder != null)
        {
            newInd = expr.getFunc().handleExprArgVersionChange(_exprHolder.getExprHolderVersion(), childInd, exprArgNode);
        }
        else
        {
            newInd = childInd;
        }
        
        if (newInd == -1)
        {
            return -1;
        }
        
        // A remapped index past the existing argument slots means the text supplies more arguments
        // than the function takes.
        if (newInd >= expr.getChildCount())
        {
            doException(NLS.bind(Messages.ExprParser_TooManyArgs, expr));
        }
        
        return newInd;       
    }

    /**
     * Takes care of one or more levels of nested functions in an expression
     * node, this takes care of the case where functions in an expression are
     * nested. For example: Foo(Copy($srcElem),$tgtElem) - does this: ^Foo-^Copy
     * This also handles the case where the arg already exists. The caller may
     * specify a string containing the name of the invalid reference that should
     * be created.
     */
    protected ExprNode insertExprArg(ExprNode parentExpr, int childInd,
                                           BaseNode exprArgNode, String invalidText)
        throws ExprParseException
    {
        ExprNode exprToUse = null;

        if (_log.isDebugEnabled())
        {
            _log.debug("insertExprArg: " + parentExpr + " childInd: " + childInd + " exprArg: "
                    + exprArgNode + " invalidText: " + invalidText);
        }

        // With no parent, a plain element reference or invalid text becomes the whole expression,
        // pasted straight into the holder at _exprIndex; childInd plays no part in that case.
        if (parentExpr == null
                && (exprArgNode instanceof ExprHolderNode || invalidText != null))
        {
            // This is an expression that simply refers to an element, insert the
            // element ref at the expression holder where the expression is to
            // go.
            // childInd is ignored here
            return _exprHolder.pasteAsElemRef(invalidText == null ? (RuntimeElemNode)exprArgNode
                      : null, null, _exprIndex, -1, 0, invalidText, null);
        }

        // We only use the default iter function if we are in the first arg of
        // an IterNode func. From the parent's perspective, this looks just like
        // a FuncArgNode. But we need to insert in index value of 0.
        ExprNode grandParentExpr = (ExprNode)parentExpr.getParentBaseNode();

        if (childInd == 0 && grandParentExpr != null && grandParentExpr.getFunc() != null
            && grandParentExpr.getFunc().getIterType() == 1)
        {
            // The first argument of an iterating function's child is wrapped in a fresh
            // function-argument node inserted at index 0, and that node then becomes the parent,
            // so the element reference lands inside it rather than directly in the argument slot.
            ExprFuncArgNode exprIterArg = (ExprFuncArgNode)parentExpr.findType(234).createNode();
            exprIterArg.nodeInsert(parentExpr, null, 0);

            // Force the new parent function to be the arg
            parentExpr = exprIterArg;
        }

        // When an iteration expression is pasted into slot 0, any default Iter expression already
        // created there is removed first, and the reference is then added to the parent itself
        // instead of to a child slot.
        if (parentExpr.pastingIterExpr(exprArgNode) && childInd == 0)
        {
            // In this case we are going to override the existing Iter
            // Function that is automatically created.
            if (parentExpr.getChildCount() > 0)
            {
                ExprNode maybeIterExpr = (ExprNode)parentExpr.getChildAt(0);
                if (maybeIterExpr.getFunc() != null && maybeIterExpr.getFunc() instanceof IterNode)
                {
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("insertExprArg: " + parentExpr + " removing default iter expr");
                    }

                    parentExpr.getChildAt(0).nodeDelete();
                }
            }
            exprToUse = parentExpr;
        }
        else
        {

            FuncNode funcNode = parentExpr.getFunc();
            // Without a function this is only allowed for a variable
            // function arg.
            // Example:
            // Loop: Set($out/foo/bar,"a string", add this code)
            // The FuncArgNode is null because it can take IterArgs
            // Example:
            // LoopCopy: ($locSale/saleDate,add this code)
            if (funcNode == null
                && (!(parentExpr instanceof ExprFuncArgNode)
                    || !((ExprFuncArgNode)parentExpr).getFuncArg().isVariableArgs()))
            {
                doException(Messages.ExprParser_LoopExprInNonArgExpr + parentExpr);
            }

            if (funcNode == null || funcNode.isVariableArgs())
            {
                exprToUse = parentExpr;
            }
            else
            {
                // May return null exprToUse which signals that this expression
                // should be ignored.
                exprToUse = getExprToUse(parentExpr, childInd, exprArgNode);
                if (exprToUse == null)
                {
                    return null;
                }
            }
            // From here on -1 means "append at the end", both for doPaste and for nodeInsert, and
            // the result is then read back from the last child.
            childInd = -1;
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("insertExprArg: " + parentExpr + " childInd (new): " + childInd
                    + " exprFuncArg: " + exprToUse);
        }

        if (invalidText == null)
        {
            try
            {
                // We don't allow "overwrite", if childInd = -1 this just
                // inserts
                exprToUse.doPaste(null, exprArgNode, 2, childInd, null,
                                  _cAction);
            }
            catch (PasteException ex)
            {
                doException(Messages.ExprParser_FailedToAddArg + exprArgNode
                    + Messages.ExprParser_to + exprToUse + "'", ex);
            }
        }
        else
        {
            // Must be a reference that is an invalid element ref
            BaseNode invalidRef = ExprRefCommonNode.createInvalidRef(parentExpr,
                                                                               invalidText);
            invalidRef.nodeInsert(exprToUse, null, childInd);
        }

        ExprNode newExpr;
        // With -1 the new node was appended, so it is the last child; otherwise it sits at the
        // requested index.
        if (childInd == -1)
        {
            // We manually added this at the end
            // We realize that we can get the function node in any case, but
            // this path is more clear
            newExpr = (ExprNode)exprToUse.getChildAt(exprToUse.getChildCount() - 1);
        }
        else
        {
            newExpr = (ExprNode)exprToUse.getChildAt(childInd);
        }

        return newExpr;
    }

    /**
     * Parse the func args including the optional map elements
     * 
     * @param expr
     *            the expression the args belong to; the current token is
     *            expected to be '('
     */
    protected void parseExprArgs(ExprNode expr)
        throws ExprParseException
    {
        boolean needSeparator = false;
        if (_log.isDebugEnabled())
        {
            _log.debug("parseExprArgs: " + expr);
        }

        // Callers must already hold the "(" token; anything else is an error.
        if (_tokenType != TOK_OPAREN)
        {
            // We could do the check here, but this makes sure the
            // caller realizes what is going on
            doException(Messages.ExprParser_FuncNameMustBeFollowedBy
                            + printLocation());
        }

        // An optional bracketed property list may directly follow "("; when one is present, a
        // comma is required before the first argument.
        getToken();
        // Optional property list
        if (_tokenType == TOK_OBRACKET)
        {
            parseExprProps(expr);
            needSeparator = true;
        }
        else
        {
            putBackToken();
        }

        parseExprArgList(expr, needSeparator);
    }

    protected ExprHolderNode getArgExprHolderNode(int needCondValidate, ExprNode expr, int childInd,
                                                        String tokenRefStr, ExprHolderNode exprHolderNode)
        throws ExprParseException
    {
        ExprHolderNode argExprHolderNode = null;

        try
        {
            // Conditional validation is allowed only while the lookup runs; the finally block ends
            // the same mode that was started here, so the start and end calls stay paired even
            // when the lookup throws.
            switch (needCondValidate)
            {
                case NEED_STRUCT:
                    ElemNode.startCondValidateAllow();
                    break;
                    
                case NEED_MAP:
                    MapElemNode.startCondValidateAllow();
                    break;
                    
                // Nothing to do in case below    
                case NEED_NONE:                    
            }
            // _strToken following the in$ or node
            argExprHolderNode = (ExprHolderNode)exprHolderNode.findChildByPath(_strToken.toString());
        }
        catch (Exception ex)
        {
            // Any failure while resolving the path is reported as an invalid element reference, so
            // callers can tell it apart from a syntax error.
            ExprParseException pe = new ExprParseException(Messages.ExprParser_ProblemResolvingMapStructElemRef
                                        + _strToken.toString(), _pos);
            pe.setInvalidElemRef(INVALID_ELEM_REF);
            pe.initCause(ex.getCause());
            throw (pe);
        }
        finally
        {
            if (argExprHolderNode == null && _log.isDebugEnabled())
            {
                _log.debug("getArgExprHolderNode: - NOT FOUND: " + _strToken.toString() + ": "
                    + printLocation());
            }

            // This must mirror the switch above exactly; ending a mode that was not started, or
            // skipping one, would leave the allowance unbalanced.
            switch (needCondValidate)
            {
                case NEED_STRUCT:
                    ElemNode.endCondValidateAllow();
                    break;
                    
                case NEED_MAP:
                    MapElemNode.endCondValidateAllow();
                    break;     
                    
                // Nothing to do in case below    
                case NEED_NONE:                    
            }
        }
        return argExprHolderNode;
    }

    protected void parseExprArgList(ExprNode expr, boolean needSeparator)
        throws ExprParseException
    {
        int childInd = 0;

        while (true)
        {
            getToken();

            if (_log.isDebugEnabled())
            {
                _log.debug("parseExprArgList: " + expr + " arg: " + childInd + ": "
                    + printLocation());
            }

            switch (_tokenType)
            {
                // The closing parenthesis ends this list; any enclosing list carries on with the
                // following token.
                case TOK_CPAREN :
                    // A close terminates the list
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("parseExprArgList: " + expr + " (exit)");
                    }
                    return;

                case TOK_COMMA :
                    // Skip over commas
                    if (needSeparator)
                    {
                        needSeparator = false;
                        continue;
                    }

                    // We are in a "list" of things that can happen from function
                    // args (which are variable)
                    // or there was something there which indicates an empty
                    // expression
                    if (expr.getFunc() == null || expr.getFunc().isVariableArgs())
                    {
                        // This occurs when we have some variable function args
                        // that are taken
                        // in an iteration loop, so it is mysterious here
                        // It can also happen when we have some commas with
                        // nothing    in between
                        // them - void function calls
                        doException(Messages.ExprParser_EmptyArgsNotAllowed);
                        continue;
                    }

                    childInd++;
                    // Verify that the new index is still a valid argument
                    checkExprChildInd(expr, childInd, null);
                    continue;

                case TOK_OPAREN :
                    // We allow this so we handle void args (literal args that
                    // can only appear
                    // in loops), we will have a null function (which is OK,
                    // ExprFuncArgNode has another
                    // function)
                    // Note that this can happen when there is a paren where
                    // there are two
                    // expressions separated by a comma.
                    ExprNode exprToUse = null;
                    // A nested parenthesis groups arguments of the current slot's child
                    // expression; functions with variable arguments do not accept it.
                    if (!expr.getFunc().isVariableArgs())
                    {
                        exprToUse = getExprToUse(expr, childInd, null);
                        // If they don't allow this arg, skip it
                        if (exprToUse == null)
                        {
                            continue;
                        }
                    }
                    else
                    {
                        doException(Messages.ExprParser_FoundExtraOpenParen
                                        + printLocation() + ".");
                    }
                    // We still need to parse the exprs inside the paren
                    parseExprArgList(exprToUse, false);
                    needSeparator = true;
                    childInd++;
                    continue;

                case TOK_ID :
                    parseFuncCallExpr(expr, childInd, null, 0);
                    childInd++;
                    needSeparator = true;
                    continue;

                case TOK_INREF :
                case TOK_OUTREF :
                case TOK_ELEMREF :
                case TOK_INVREF :
                    parseElemRef(expr, childInd);
                    needSeparator = true;
                    childInd++;
                    continue;

                // Argument names in braces take up a slot but attach nothing to it.
                case TOK_ARGNAME :
                    // Skip this for now - this completely ignored for the
                    // moment.
                    childInd++;
                    needSeparator = true;
                    continue;

                // Literals and operators are not accepted as bare arguments; they fall through to
                // the error.
                case TOK_STRINGCONST :
                case TOK_INTCONST :
                case TOK_COMPARE :
                    // Special constants such as "a string" and 99 or 99.99 and
                    // >, that can't appear in a loop
                default :
                    // Any other token is unexpected
                    doException(Messages.ExprParser_FoundUnexpectedTokenInExprArgs
                                    + printLocation());
            }
        }
    }

    /**
     * Parse an expression property list format can be: [*string*=*string*, ...]
     * or [ a literal ] or [ == / != / etc ]
     * 
     * @param expr
     *            The expression to attach the props to.
     * @throws ExprParseException
     */
    protected void parseExprProps(ExprNode expr)
        throws ExprParseException
    {
        HashMap propsHash = new HashMap();
        Object singlePropValue = null;
        
        boolean done = false;

        // Used to get the right separator here
        int pos = 0;

        while (!done)
        {
            String name = null;
            // Either identifier or literal
            getToken();
            
            if (_tokenType == TOK_CBRACKET)
            {
                break;
            }
            
            // Skip commas after the first, but only if we are not 
            // at the start of a set of props, otherwise it is an error if we don't
            // have a comma
            if (pos > 0)
            {
                checkExpectedToken(TOK_COMMA);
                getToken();
            }
            
            pos++;
            
            switch (_tokenType)
            {
                case TOK_ID :
                    name = _strToken.toString();
                    break;

                // A string literal must be the only thing in the brackets; the closing bracket
                // must follow it, and any other token is reported as a misplaced string constant.
                case TOK_STRINGCONST :
                    singlePropValue = _strToken.toString();
                    try
                    {
                        getExpectedToken(TOK_CBRACKET);
                    }
                    catch (ExprParseException ex)
                    {
                        ExprParseException wrapper = new ExprParseException(Messages.ExprParser_StringConstNotAllowedHere);
                        wrapper.initCause(ex);
                        throw wrapper;
                    }
                    done = true;
                    continue;

                // A comparison operator alone, as in [>=], stores its operator code as the single
                // value, and the closing bracket must follow it.
                case TOK_COMPARE :
                    singlePropValue = _compareType;
                    try
                    {
                        getExpectedToken(TOK_CBRACKET);
                    }
                    catch (ExprParseException ex)
                    {                        
                        ExprParseException wrapper = new ExprParseException(Messages.ExprParser_ComparisonAllowedOnlyIfSingleProperty);
                        wrapper.initCause(ex);
                        throw wrapper;
                    }
                    done = true;
                    continue;

                default :
                    doException(Messages.ExprParser_ExpectedIdGot
                                    + printLocation());
            }

            // A named property must be followed by "=" and then a quoted string, so only
            // name="value" pairs are accepted.
            getExpectedToken(TOK_COMPARE);

            if (_compareType != EQUAL)
            {
                doException(Messages.ExprParser_ExpectedEqualsFound
                                + printLocation());
            }

            getExpectedToken(TOK_STRINGCONST);
            if (_log.isDebugEnabled())
            {
                _log.debug("read prop value: " + name + "=" + _strToken.toString());
            }
            
            propsHash.put(name, _strToken.toString());
        }
        
        PropertyDescriptor[] exprDescs = expr.getPropertyDescriptors();
        if (exprDescs != null && exprDescs.length > 0)
        {            
            for (int i = 0; i < exprDescs.length; i++)
            {
                String name = exprDescs[i].getName();
                // Apply the property value to the right target.
                Object target = expr.getPropTarget(exprDescs[i]);
                
                // The single property value goes to the function's first property (not to the
                // expression's own properties, which come first)
                if (propsHash.size() == 0 && singlePropValue != null && target != expr)
                {
                    propsHash.put(name, singlePropValue);
                    // Don't use it again
                    singlePropValue = null;
                }
                
                Object value = propsHash.get(name);
                // Each consumed entry is removed, so whatever remains after both descriptor loops
                // names a property the expression does not have.
                propsHash.remove(name);
                
                Method setter = exprDescs[i].getWriteMethod();

                try
                {
                    // Named values arrive as strings and are converted to the setter's single
                    // parameter type; a conversion that cannot parse is reported as a
                    // NumberFormatException below.
                    if (value instanceof String)
                    {
                        // Special: need to convert from string to what is required
                        Class[] params = setter.getParameterTypes();
                        
                        // There is only one, expect the parameter class
                        value = Util.valueFromString(params[0], (String)value);
                    }
                        
                    if (value != null) 
                    {                      
                        setter.invoke(target, value);
                        // For holders at version 3 or below, a compare function needs an
                        // adjustment after each property is set.
                        if (_exprHolder != null && _exprHolder.getExprHolderVersion() <= 3 && 
                            expr.getFunc() instanceof CompareNode)
                        {
                            // Special case for compare function nodes
                            ((CompareNode)expr.getFunc()).fixupCompareFunc(expr);
                        }
                    }
                }
                catch (InvocationTargetException itex)
                {
                    ExprParseException pe = new ExprParseException(Messages.ExprParser_UnexpectedErrorSettingProp
                                                + name + Messages.ExprParser_value
                                                + value + Messages.ExprParser_on
                                                + expr, _pos);
                    pe.initCause(itex.getCause());
                    throw pe;
                }
                catch (NumberFormatException nfex)
                {
                    ExprParseException pe = new ExprParseException(Messages.ExprParser_ErrorSettingProp  +
                                                name + Messages.ExprParser_value + value + Messages.ExprParser_on +
                                                expr, _pos);
                    pe.initCause(nfex);
                    throw pe;
                }
                catch (IllegalAccessException itex)
                {
                    Util.impossible(itex);
                }
            }
        }
        UserPropertyDescriptor[] userDescs = expr.getUserPropDescs();
        if (userDescs != null && userDescs.length > 0)
        {            
            for (int i = 0; i < userDescs.length; i++)
            {
                String name = userDescs[i].getName();

                // The single property value applies only when there is 
                // one property
                if (propsHash.size() == 0 && singlePropValue != null)
                {
                    propsHash.put(name, singlePropValue);
                }
                
                String value = (String)propsHash.get(name);
                propsHash.remove(name);
                if (value != null) 
                {                      
                    expr.setUserProp(name, value);
                }
            }
        }
        // Leftover entries mean the bracket named a property no descriptor or user descriptor
        // accepted.
        if (propsHash.size() > 0)
        {
            doException(Messages.ExprParser_FoundMorePropsThanExpected + expr + 
                           Messages.ExprParser_property + printLocation());
        }
    }
}
