/*
 * Evaluates a fixed set of string and presence functions, choosing the behaviour from the node's
 * name on each execute call instead of storing it. IsPresent, HasValue, Left, Right and Substring
 * take one argument, and the string comes from that argument's own first argument. NormalizeSpace
 * takes any number of arguments and joins their normalized text. Start and length are node
 * properties, not call arguments. The builtin flag picks one of two lazily built, class-wide
 * descriptor sets and decides whether the display string shows the function name; export and
 * import carry that flag and the function name under version 1.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import java.io.IOException;

/**
 * Variable arg; XPath function defined by user.
 */
@SuppressWarnings("unchecked")
public class XPathNode extends FuncNodeImpl
{

    /** Class level logging. */
    private static final Log _log = LoggerSupport.makeLogger();
    /**
     * Descriptor attribute that setupPropDescriptors sets to TRUE on the start and length
     * descriptors.
     */
    public final static String XPATH_PARAMETER = "XPathParameter";
    public final static String LENGTH = "length";
    public final static String START = "start";
    public final static String BUILTIN = "builtin";
    /**
     * When true, the functionName descriptor is marked transient and exprTreeDisplayString falls
     * back to the superclass text.
     */
    protected boolean _builtin;

    public final static String FUNCTION_NAME = "functionName";
    protected String _functionName;
    protected Class _formClass;

    /**
     * One-based position used only by Substring; execute subtracts one before calling
     * StringUtils.mid.
     */
    protected int _start;

    /**
     * Character count used by Left, Right and Substring.
     */
    protected int _length;

    /** types of XPaths handled internally */
    private final static int HAS_VALUE = 1;
    private final static int IS_PRESENT = 2;
    private final static int NORMALIZE_SPACE = 3;
    private final static int LEFT = 4;
    private final static int RIGHT = 5;
    private final static int SUBSTRING = 6;
    

    private static PropertyDescriptor[] _propDescriptorsBuiltIn;
    private static PropertyDescriptor[] _propDescriptorsLocal;

    public XPathNode() {
	this(null);
    }

    public XPathNode(BaseTypeNode type) {
	super(type);
	setHelpId("func_xpathfunc");
	setReturnType(104);
	setVarArgType(104);
    }

    public void setBuiltin(boolean builtin)
    {
        _builtin = builtin;
    }

    public String getFunctionName()
    {
	return (_functionName);
    }

    public void setFunctionName(String argFunctionName)
    {
	_functionName = argFunctionName;
    }

    public int getLength()
    {
	return (_length);
    }

    public void setLength(int length)
    {
	_length = length;
    }

    public int getStart()
    {
	return (_start);
    }

    public void setStart(int start)
    {
	_start = start;
    }

    /**
     * Falls back to the superclass form class until setFormClass stores one.
     */
    public Class getFormClass()
    {
	if (_formClass == null)
	    return (super.getFormClass());
	return (_formClass);
    }

    public void setFormClass(Class c)
    {
	_formClass = c;
    }

    public int needsAttention()
    {
	// Returns 3004 while no function name is set and 0 once one is present.
	if (_functionName == null) {
	    return (3004);
	}
	return (0);
    }

    public Object execute(int type, ExprNode exprNode, ExprNode userFuncExpr,
	    ExecuteContext context)
    {
	// Maps the node name to one of the private function codes; an unrecognized name leaves 0,
	// which skips the switch and reaches Util.impossible at the end.
	int funcNum = 0;
	if (getName().equals("IsPresent"))
	    funcNum = IS_PRESENT;
	else if (getName().equals("HasValue"))
	    funcNum = HAS_VALUE;
	else if (getName().equals("NormalizeSpace"))
	    funcNum = NORMALIZE_SPACE;
	else if (getName().equals("Left"))
	    funcNum = LEFT;
	else if (getName().equals("Right"))
	    funcNum = RIGHT;
	else if (getName().equals("Substring"))
	    funcNum = SUBSTRING;

	switch (funcNum) {
	case HAS_VALUE:
	case IS_PRESENT:
	case LEFT:
	case RIGHT:
	case SUBSTRING: {
	    // These functions need exactly one argument; any other count is reported through
	    // Util.impossible and yields Boolean.FALSE.
	    int childCount = exprNode.getArgCount(userFuncExpr);
	    if (childCount == 1) {
		ExprNode childNode = (ExprNode) exprNode
				.getArgValue(0, userFuncExpr);
		// The string is read one level further down, from the first argument of that argument.
		childNode = (ExprNode) childNode.getArgValue(0, userFuncExpr);
		String value = (String) childNode.execute(
			Types.STRING, userFuncExpr, context);
		// A null value makes both presence tests false before the inner switch, so HasValue never
		// strips null; Left, Right and Substring pass null on to their helpers.
		if ((funcNum == HAS_VALUE || funcNum == IS_PRESENT)
		    && (value == null)) {
		    return (Boolean.FALSE);
		}
		switch (funcNum) {
		case HAS_VALUE: {
		    // HasValue is true only if StringUtils.strip leaves at least one character.
		    String normalValue = StringUtils.strip(value);
		    if (normalValue.length() > 0)
			return (Boolean.TRUE);
		    return (Boolean.FALSE);
		}
		case IS_PRESENT:
		    return (Boolean.TRUE);
		case LEFT:
		    return StringUtils.left(value, getLength());
		case RIGHT:
		    // When the length covers the whole string, or the value is null, the work goes to
		    // StringUtils.left. Otherwise the last length characters are kept: "abcdef" with
		    // length 2 gives substring(4), "ef", and a negative length is clamped to 0, giving "".
		    if (value == null || getLength() >= value.length())
			return StringUtils.left(value, getLength());
		    return value.substring(value.length()
			    - Math.max(getLength(), 0));
		case SUBSTRING:
		    // Converts the one-based start to an offset, so start 2 becomes offset 1.
		    return StringUtils.mid(value, getStart() - 1, getLength());
		}
	    } else {
		Util.impossible("Wrong number of args for: " + this);
	    }
	    return (Boolean.FALSE);
	}
	case NORMALIZE_SPACE: {
	    int childCount = exprNode.getArgCount(userFuncExpr);
	    // No arguments produce the empty string rather than null.
	    if (childCount == 0)
		return ("");

	    StringBuffer sb = new StringBuffer();

	    for (int childIndex = 0; childIndex < childCount; childIndex++) {
		ExprNode childNode = (ExprNode) exprNode.getArgValue(childIndex,
			userFuncExpr);
		String in = (String) childNode.execute(Types.STRING,
			userFuncExpr, context);
		int len = (in == null) ? 0 : in.length();

		// Starting in whitespace mode drops each argument's leading whitespace. The flag resets
		// per argument, so arguments are joined with no separator: "a" and "b" give "ab".
		boolean inWhitespace = true;

		// Runs of space, CR, LF and tab collapse to one space: two spaces, a, space, tab, space, b
		// gives "a b".
		for (int i = 0; i < len; i++) {
		    char c = in.charAt(i);
		    switch (c) {
		    case ' ':
		    case '\r':
		    case '\n':
		    case '\t':
			// whitespace character
			if (!inWhitespace) {
			    // All whitespace collapses down to a single space
			    sb.append(' ');
			    inWhitespace = true;
			}
			break;
		    default:
			sb.append(c);
			inWhitespace = false;
		    }
		}

		// Get rid of a trailing space
		int nlen = sb.length();
		// After collapsing, at most one trailing space can be present, so one removal per argument
		// is enough.
		if (nlen > 0) {
		    if (sb.charAt(nlen - 1) == ' ') {
			sb.setLength(nlen - 1);
		    }
		}
	    }

	    return (sb.toString());
	}
	}
	// Reached only for names outside the recognized set.
	Util.impossible("Function not implemented: " + getName());
	return (Boolean.FALSE);
    }

    public java.beans.PropertyDescriptor[] getPropertyDescriptors()
    {
	return getExprPropertyDescriptors();
    }

    public java.beans.PropertyDescriptor[] getExprPropertyDescriptors()
    {
	// Both descriptor sets are built once under the class lock and shared by all instances;
	// _builtin only chooses which cached array is returned.
	synchronized (XPathNode.class) {

	    if (_propDescriptorsBuiltIn == null) {

		_propDescriptorsBuiltIn = setupPropDescriptors(true);
	    }

	    if (_propDescriptorsLocal == null) {

		_propDescriptorsLocal = setupPropDescriptors(false);
	    }
	}

	if (_builtin)
	    return _propDescriptorsBuiltIn;

	return _propDescriptorsLocal;
    }

    /**
     * Builds the function name, start and length descriptors and combines them with the superclass
     * descriptors.
     */
    private java.beans.PropertyDescriptor[] setupPropDescriptors(boolean builtin)
    {
	PropertyDescriptor[] pd = new PropertyDescriptor[] {

	PropertySupport.createPropertyDescriptor(getClass(), FUNCTION_NAME, new Object[] { "shortDescription",
		Messages.XPathNode_NameAndArgsXPath, "displayName",
		    Messages.XPathNode_FuncNameArgs }),

	PropertySupport.createPropertyDescriptor(getClass(), START, new Object[] { "shortDescription",
		Messages.XPathNode_Start, XPATH_PARAMETER, Boolean.TRUE,
		"displayName", Messages.XPathNode_Start }),

	PropertySupport.createPropertyDescriptor(getClass(), LENGTH, new Object[] { "shortDescription",
		Messages.XPathNode_Length, XPATH_PARAMETER, Boolean.TRUE,
		"displayName", Messages.XPathNode_Length }),

	};

	// pd[0] is the functionName descriptor, hidden as transient for builtin functions.
	if (builtin) {
	    pd[0].setValue("transient", Boolean.TRUE);
	}

	return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    public String exprTreeDisplayString(ExprNode exprNode)
    {
	// An incomplete expression shows the name plus a prompt, a user-defined function shows its
	// function name, and a builtin one uses the superclass text.
	if (exprNode.needsAttention() > 0) {
	    return getName() + Messages.XPathNode_SpecifyXPathFunc;
	}
	if (!_builtin) {
	    return Messages.XPathNode_12 + getFunctionName();
	}
	return super.exprTreeDisplayString(exprNode);
    }

    private static final int CURRENT_VERSION = 1;

    public void doExport(ImportExportContext context) throws IOException
    {
        // Writes the version first so doImportProperties can branch on it.
        context.exportVersion(NodeTypeNumbers.FUNC_XPATHNODE, CURRENT_VERSION);

        int version = CURRENT_VERSION;

        if (version >= 1) {
            context.exportPropBoolean(_builtin,BUILTIN);
            context.exportPropString(_functionName, FUNCTION_NAME);
        }

        super.doExport(context);
    }

    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        // Reads the stored version; for version 1 or later it restores the builtin flag and
        // function name under the names doExport wrote, then lets the superclass read its own
        // properties.
        int version = context.importVersion(NodeTypeNumbers.FUNC_XPATHNODE,
            CURRENT_VERSION);

        if (version >= 1) {
            _builtin = context.importPropBoolean(BUILTIN);
            _functionName = context.importPropString(FUNCTION_NAME);
        }

        super.doImportProperties(context);
    }
    
}
