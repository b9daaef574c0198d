package com.valtano.transform.expr;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.PasteGetChildrenHelper;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.base.VisitNodes;
import com.valtano.transform.DesignException;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.doc.DocRefHolder;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Node that provides fixed number of expr elements.
 * 
 */
public abstract class ExprHolderNodeImpl extends BaseNodeImpl implements ExprHolderNode
{

    private static final Log _logDetail = LoggerSupport
            .makeLogger("com.valtano.transform.expr.ExprHolderNodeImpl.detail");

    static final int EXPR_HOLDER_VERSION = 13;

    public static final int EXPR_TEXT_NAME = 0;
    public static final int EXPR_TEXT_DISPLAY_NAME = 1;
    public static final int EXPR_TEXT_DISPLAY_DESCRIPTION = 2;
    @Deprecated
    public static final int EXPR_TEXT_COPY_OF_PARENT = 3;
    public static final int EXPR_TEXT_MODIFIED_FROM_PARENT = 4;
    public static final int EXPR_TEXT_LAST = EXPR_TEXT_MODIFIED_FROM_PARENT;

    // The expr text for each byte code class is stored in a separate table
    // This map, indexed by the BaseNode subclass, gets an array of Strings
    /**
     * Maps subclass to array that specifies expr names and expr UI names.
     */
    private static Map<Class, String[][]> _exprTextMap = new HashMap<Class, String[][]>();

    /**
     * Exprs - equal in number to the expr names registered for this class.
     */
    protected ExprNode[] _exprs;

    /**
     * The text that a user entered for an expr. They expression is not actually
     * updated until they leave the field
     */
    protected String[] _exprText;

    /**
     * Bit in the expr counts marking an expr as modified from the inherited one.
     */
    private static final int EXPR_MODIFIED_FROM_INHERITED = 0x80000000;

    /**
     * The number of children using each Expr (and whether or not the expression
     * is modified from its parent). The EXPR_MODIFIED_FROM_INHERITED constant
     * defines the "modified" bit
     */
    private int[] _exprCounts;

    /** Flag indicating that the expressions are currently being parsed. */
    protected boolean _parsing;

    private static final int CURRENT_VERSION = EXPR_HOLDER_VERSION;

    private int _version;

    private static final Log _log = LoggerSupport.makeLogger();

    public ExprHolderNodeImpl()
    {
        this(null);
    }

    public ExprHolderNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    public void initNodeState()
    {
        super.initNodeState();
    }

    @Override
    public int getExprCount()
    {
        // A class with no registered texts reports zero exprs; allocateExprs then creates empty
        // arrays for it.
        String[][] texts = _exprTextMap.get(getClass());
        if (texts == null)
        {
            // This means that you have a "special" program element
            return 0;
        }
        return texts[EXPR_TEXT_NAME].length;
    }

    protected void allocateExprs()
    {
        int count = getExprCount();
        _exprs = new ExprNode[count];
        _exprText = new String[count];
        _exprCounts = new int[count];
    }

    public void resetExprs()
    {
        _exprs = null;
        _exprText = null;
        _exprCounts = null;
    }

    /**
     * If a program type has exprs, they must be set using this method.
     * <p>
     * 
     * ONLY FOR USE WITH PROGRAM ELEMENTS
     */
    public static void setExprText(Class cls, int type, String[] exprTexts)
    {
        // Registering the NAME texts also derives the COPY_OF_PARENT and MODIFIED_FROM_PARENT
        // property names by prefixing each name; for example "filter" yields "copyOfParent_filter"
        // and "modifiedFromParent_filter". Null names stay null.
        if (type == EXPR_TEXT_NAME)
        {
            // Automatically set up copy of parent/modified from parent
            String[] texts = new String[exprTexts.length];
            // For the copyOfParent_ we wish to copy the attribute
            // if it was set, so set the value if the expr was set
            for (int i = 0; i < texts.length; i++)
            {
                if (exprTexts[i] != null)
                {
                    texts[i] = "copyOfParent_" + exprTexts[i];
                }
            }
            setExprText(cls, EXPR_TEXT_COPY_OF_PARENT, texts);

            texts = new String[exprTexts.length];
            for (int i = 0; i < texts.length; i++)
            {
                if (exprTexts[i] != null)
                {
                    texts[i] = "modifiedFromParent_" + exprTexts[i];
                }
            }
            setExprText(cls, EXPR_TEXT_MODIFIED_FROM_PARENT, texts);
        }

        // Be paranoid about code changes...
        String[][] texts = _exprTextMap.get(cls);
        if (texts == null)
        {
            // One row is reserved for each text kind, from EXPR_TEXT_NAME up to EXPR_TEXT_LAST.
            texts = new String[EXPR_TEXT_LAST + 1][];
            _exprTextMap.put(cls, texts);
        }
        if (texts[type] != null)
        {
            // Verify that it is the same
            for (int j = 0; j < exprTexts.length; j++)
            {
                // The stored array is indexed with the new array's length, so a longer new array
                // would overrun the stored one.
                if (!texts[type][j].equals(exprTexts[j]))
                {
                    Util.impossible("Mismatch on expr texts: " + cls);
                }
            }
            // We are good if everything matches
            return;
        }

        texts[type] = exprTexts;
    }

    public boolean isInput()
    {
        return true;
    }

    public boolean isExprAllowed(int index, int purpose)
    {
        return true;
    }

    public boolean isExprAllowedForUi(int index)
    {
        return true;
    }

    /**
     * @return Whether or not the remove expression action is allowed.
     */
    public boolean isRemoveExprAllowed()
    {
        return true;
    }

    public int getExprWeight(int index)
    {
        return 0;
    }

    public abstract int getExprDataType(int index);

    public String[] getExprNames()
    {
        String[][] texts = _exprTextMap.get(getClass());
        if (texts == null)
        {
            return null;
        }
        return texts[EXPR_TEXT_NAME];
    }

    public String[] getExprDisplayNames()
    {
        String[][] texts = _exprTextMap.get(getClass());
        if (texts == null)
        {
            return null;
        }
        return texts[EXPR_TEXT_DISPLAY_NAME];
    }

    public String[] getExprDisplayDescriptions()
    {
        String[][] texts = _exprTextMap.get(getClass());
        if (texts == null)
        {
            return null;
        }
        return texts[EXPR_TEXT_DISPLAY_DESCRIPTION];
    }

    public String[] getExprCopyOfParentNames()
    {
        String[][] texts = _exprTextMap.get(getClass());
        if (texts == null)
        {
            return null;
        }
        return texts[EXPR_TEXT_COPY_OF_PARENT];
    }

    public String[] getExprModifiedFromParentNames()
    {
        String[][] texts = _exprTextMap.get(getClass());
        if (texts == null)
        {
            return null;
        }
        return texts[EXPR_TEXT_MODIFIED_FROM_PARENT];
    }

    public int getExprIndex(String exprName)
    {
        String[] exprNames = getExprNames();
        // getExprNames returns null for an unregistered class, so calling this on such a class
        // throws a NullPointerException; an unknown name returns -1.
        for (int i = 0; i < exprNames.length; i++)
        {
            if (exprNames[i].equals(exprName))
            {
                return i;
            }
        }
        // We never expect this to happen
        return -1;
    }

    public ExprNode getExpr(int index)
    {
        if (_exprs == null)
        {
            return null;
        }

        // Every stored expr must point back to this holder; a mismatch means the expr was attached
        // elsewhere without going through setExprInternal.
        if (_exprs[index] != null && _exprs[index].getEnclosingNode() != this)
        {
            Util.impossible("Expr " + _exprs[index] + " enclosing node: "
                    + _exprs[index].getEnclosingNode() + " != " + this);
        }

        return _exprs[index];
    }

    public void setExpr(int index, ExprNode expr)
    {
        invalidateExprText(index, false);
        setExprInternal(index, expr);
    }

    protected void setExprInternal(int index, ExprNode expr)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("setExprInternal: " + this + " " + index + " expr: " + expr);
        }

        // The enclosing link is set before the arrays are allocated and before the slot is
        // replaced.
        if (expr != null)
        {
            expr.setEnclosing(this, index);
        }
        if (_exprs == null)
        {
            allocateExprs();
        }

        ExprNode oldExpr = _exprs[index];
        _exprs[index] = expr;

        // If we actually changed the expr, perform dirty and initialization
        // processing
        if (oldExpr != expr)
        {
            exprModified(index);
        }
    }

    public ExprNode[] getExprs()
    {
        return _exprs;
    }

    /**
     * exprs must have at least as many entries as this holder has exprs; only that many are read.
     */
    public void setExprs(ExprNode[] exprs)
    {
        if (_exprs == null)
        {
            allocateExprs();
        }
        for (int i = 0; i < _exprs.length; i++)
        {
            setExpr(i, exprs[i]);
        }
    }

    public void setExprText(int index, String text) throws ExprParseException
    {
        setExprText(index, text, false);
    }

    public void setExprText(int index, String text, boolean force) throws ExprParseException
    {
        setExprText(index, text, force, null);
    }

    public void setExprText(final int index, final String text, boolean force,
            final ExecutionStatusInternal es) throws ExprParseException
    {

        if (_log.isDebugEnabled())
        {
            _log.debug("setExprText: " + this + " current: " + getExpr(index) + " ind: " + index
                    + " text: " + text);
        }
        // Check for equal text
        String currentText = getExprTextInternal(index);
        // Equal text skips reparsing unless force is set; callers that must rebuild the expr from
        // unchanged text pass force as true.
        if (currentText != null && currentText.equals(text) && !force)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("setExprText: equal text bypass");
            }
            return;
        }

        setExprTextInternal(index, text);

        // While _parsing is set, invalidateExprText ignores non-forced calls and the editor is not
        // refreshed, so the text just stored by setExprTextInternal survives the expr replacement
        // below.
        _parsing = true;
        try
        {

            getRuntime().showWaitCursorWhile(new Runnable()
            {
                public void run()
                {
                    // The old expr tree is deleted before parsing so the new expr never coexists
                    // with the old one on the same index.
                    deleteExprTree(null, index);

                    if (text != null)
                    {
                        setExprTextDirect(index, text, es);
                    }
                    else
                    {
                        setExprInternal(index, null);
                    }

                }
            }, 10);
        }
        catch (ExprParseExceptionWrapper e)
        {
            // A parse failure inside the Runnable arrives wrapped, since run() cannot throw a
            // checked exception; it is unwrapped here so callers see ExprParseException.
            throw e._exception;
        }
        finally
        {
            _parsing = false;
        }

    }

    public void setExprTextDirect(int index, String text)
    {
        setExprTextDirect(index, text, null);
    }

    public void setExprTextDirect(int index, String text, ExecutionStatusInternal es)
    {
        ExprNode newExpr = null;
        try
        {
            newExpr = ExprParser.parseIntoExprHolder(getMainNode(), this, index, text, es);
        }
        catch (ExprParseException e)
        {
            // On a parse error the index is left with no expr, while the text stored by
            // setExprText stays as entered.
            setExprInternal(index, null);
            // Wrap the exception so it can pass through the Runnable of the
            // caller
            ExprParseExceptionWrapper ew = new ExprParseExceptionWrapper(e);
            throw ew;
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("Parsed expr: " + index + " " + newExpr + " from text: " + text);
        }

        // We do this prior to setting the expr so we don't mark the enclosing
        // object as dirty when the
        // text is set
        setExprTextInternal(index, null);
        setExprInternal(index, newExpr);
    }

    public String getExprText(int index)
    {
        return getExprText(index, 0);
    }

    protected String getExprText(int index, int options)
    {
        ExprNode expr = getExpr(index);
        String exprText = getExprTextInternal(index);
        // You would think logically, if the expr and the text both existed, that
        // the text is the right one since they updated it and it perchance
        // hasn't been parsed. Turns out that in many cases we don't set the
        // text, so we don't have a lot of choice. It is better to regenerate
        // the text if it is valid
        if (expr != null && exprText == null)
        {
            StringBuffer sb = new StringBuffer();
            expr.exportAsText(sb, 0);
            String newExprText = sb.toString();
            setExprTextInternal(index, newExprText);
            if (_log.isDebugEnabled())
            {
                _log.debug("Created expr text: " + this + " ind: " + index + " text: "
                        + newExprText);
            }
        }
        else
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Return existing expr text: " + this + " ind: " + index + " text: "
                        + exprText);
            }
        }
        return getExprTextInternal(index);
    }

    public String[] getExprTexts()
    {
        String[] texts = new String[getExprCount()];
        for (int i = 0; i < texts.length; i++)
        {
            texts[i] = getExprText(i);
        }
        return texts;
    }

    /**
     * saveTexts must have at least getExprCount() entries; a null entry matches a missing text.
     */
    public boolean compareExprTexts(String[] saveTexts)
    {
        String[] texts = new String[getExprCount()];
        for (int i = 0; i < texts.length; i++)
        {
            if (!StringUtils.equals(saveTexts[i], getExprText(i)))
            {
                return false;
            }
        }
        return true;
    }

    protected void setExprTextInternal(int index, String text)
    {
        if (_exprs == null)
        {
            allocateExprs();
        }
        _exprText[index] = text;
    }

    private String getExprTextInternal(int index)
    {
        if (_exprText == null)
        {
            return null;
        }

        return _exprText[index];
    }

    public void invalidateExprText(int index, boolean force)
    {
        // Without force, clearing is suppressed during parsing so that the text being parsed is
        // kept.
        if (!force && _parsing)
        {
            return;
        }
        if (_log.isDebugEnabled())
        {
            _log.debug("invalidateExprText: " + this + " CLEARING TEXT " + " ind: " + index);
        }
        setExprTextInternal(index, null);
    }

    // This has to be fast, it can be done many times after an import
    public int getExprCount(int index)
    {
        if (_exprCounts == null)
        {
            return 0;
        }

        // The high bit is masked off so the count reads as a plain non-negative number; e.g. a
        // stored 0x80000003 gives 3.
        return _exprCounts[index] & (~EXPR_MODIFIED_FROM_INHERITED);
    }

    public void setExprCount(int index, int count)
    {
        if (_exprCounts == null)
        {
            allocateExprs();
        }

        // Setting a new count must not lose the modified-from-inherited flag, so it is read first
        // and re-applied after the plain assignment.
        boolean isModified = (_exprCounts[index] & EXPR_MODIFIED_FROM_INHERITED) != 0;
        _exprCounts[index] = count;
        if (isModified)
        {
            _exprCounts[index] |= EXPR_MODIFIED_FROM_INHERITED;
        }
    }

    public void incrementExprCount(int index, int delta)
    {
        // Hard coded for "attributeValue" exprs if we are using null values
        if (index == 6 && this instanceof RuntimeElemNode)
        {
            RuntimeElemNode re = (RuntimeElemNode)this;
            RepRuntime rep = re.getEffectiveRep();
            if (rep != null && rep.isIgnoreAttributeValueExprForOptional())
            {
                if (re.getElemType() == ElemNode.ELEM_ATTRIBUTE)
                {
                    return;
                }
            }
        }

        // Each increment also climbs to the parent so every ancestor's count covers all
        // descendants using this expr index.
        setExprCount(index, getExprCount(index) + delta);

        // Maintain on parent
        ExprHolderNode parentExprHolder = (ExprHolderNode)getParentBaseNode();

        if (parentExprHolder != null)
        {
            parentExprHolder.incrementExprCount(index, delta);
        }
    }

    // This has to be fast, it can be done many times after an import
    public boolean isExprModifiedFromInherited(int exprIndex)
    {
        if (_exprCounts == null)
        {
            return false;
        }

        if ((_exprCounts[exprIndex] & EXPR_MODIFIED_FROM_INHERITED) != 0)
        {
            return true;
        }
        return false;
    }

    public void setExprModifiedFromInherited(int exprIndex, boolean argModified)
    {
        if (_exprCounts == null)
        {
            allocateExprs();
        }

        if (argModified)
        {
            _exprCounts[exprIndex] |= EXPR_MODIFIED_FROM_INHERITED;
        }
        else
        {
            _exprCounts[exprIndex] &= (~EXPR_MODIFIED_FROM_INHERITED);
        }
    }

    protected String getExprParentText(int exprIndex, ExprHolderNode otherElem, int options)
    {
        return otherElem.getExprText(exprIndex);
    }

    /**
     * When bit 2 of options is set, this side's text is replaced by the text regenerated from the
     * parsed expr. A missing expr is first rebuilt from the text, and a parse failure there is
     * treated as impossible.
     */
    protected boolean isExprTextSameAsOther(int exprIndex, ExprHolderNode otherElem, int options)
    {
        String parentText = getExprParentText(exprIndex, otherElem, options);
        String exprText = getExprText(exprIndex, options);

        // A null text on this side is the same only if the other side's text is also null.
        if (exprText == null)
        {
            if (parentText == null)
            {
                return logSame(exprIndex, null, parentText, true, 10);
            }
            else
            {
                return logSame(exprIndex, null, parentText, false, 11);
            }
        }

        if ((options & 2) != 0)
        {
            // Compare using the text regenerated from the parsed expr
            ExprNode thisExprNode = getExpr(exprIndex);
            if (thisExprNode == null)
            {
                try
                {
                    setExprText(exprIndex, exprText, true);
                }
                catch (ExprParseException e)
                {
                    // The text was previously parsed before
                    Util.impossible(e);
                }
                thisExprNode = getExpr(exprIndex);
            }
            StringBuffer sb = new StringBuffer();
            thisExprNode.exportAsText(sb, 1);
            exprText = sb.toString();
        }

        if (StringUtils.equals(exprText, parentText))
        {
            return logSame(exprIndex, exprText, parentText, true, 8);
        }
        return logSame(exprIndex, exprText, parentText, false, 9);
    }

    // May NOT be the same as parent childrens, if not inherited pass null
    public boolean isExprSameAsOther(int exprIndex, ExprHolderNode otherElem, int options)
    {
        if (otherElem == null)
        {
            return logSame(exprIndex, null, null, true, 2);
        }

        if (!isExprAllowed(exprIndex, 1))
        {
            return logSame(exprIndex, null, null, true, 3);
        }
        return isExprSameAsOtherNoAllowedCheck(exprIndex, otherElem, options);
    }

    public boolean isExprSameAsOtherNoAllowedCheck(int exprIndex, ExprHolderNode otherElem,
            int options)
    {
        ExprNode thisExprNode = getExpr(exprIndex);
        ExprNode parentExprNode = otherElem.getExpr(exprIndex);

        // Bit 1 of options skips the node checks and compares the texts only.
        if (((options & 1) != 0))
        {
            return isExprTextSameAsOther(exprIndex, otherElem, options);
        }

        // If neither defined, they are the same
        if (thisExprNode == null && parentExprNode == null)
        {
            return logSame(exprIndex, null, null, true, 4);
        }

        if (thisExprNode == null && parentExprNode != null)
        {
            return logSame(exprIndex, null, otherElem.getExprText(exprIndex), false, 5);
        }

        if (thisExprNode != null && parentExprNode == null)
        {
            return logSame(exprIndex, getExprText(exprIndex), null, false, 6);
        }

        // The first two branches can never match here, since the null cases above have already
        // returned; only the both-auto-added branch is reached.
        if (
        // This is an auto added node, parent hasn't been expanded, so we
        // don't have to show this
        (thisExprNode != null && thisExprNode.isAutoAdded() && parentExprNode == null)

                // The parent is an auto added node and this one has not been
                // expanded & modified
                || (parentExprNode != null && parentExprNode.isAutoAdded()
                        && thisExprNode == null)

                // Both auto added
                || (parentExprNode != null && parentExprNode.isAutoAdded()
                        && (thisExprNode != null && thisExprNode.isAutoAdded())))
        {

            return logSame(exprIndex, null, null, true, 7);
        }

        // At this point they are both defined, they are filtered if they are not
        // modified
        return isExprTextSameAsOther(exprIndex, otherElem, options);
    }

    /**
     * codeLoc only tells the debug output which branch produced the result; the result is passed
     * through unchanged.
     */
    private boolean logSame(int exprIndex, String exprString, String parentString, boolean result,
            int codeLoc)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("isSameAsOther: " + this + " (" + codeLoc + ") " + ": " + result + " ind: "
                    + exprIndex + " this: " + exprString + " other: " + parentString);
        }
        return result;
    }

    public boolean hasExprWithChildren(int exprIndex)
    {
        if (getExpr(exprIndex) != null)
        {
            return true;
        }
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ExprHolderNodeImpl childNode = (ExprHolderNodeImpl)getChildAt(i);
            if (childNode.hasExprWithChildren(exprIndex))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return Child in the parent node context of this expr holder.
     */
    public ExprHolderNode getInheritedChild(ExprHolderNode parent)
    {
        return null;
    }

    /**
     * @return Parent of this expr holder.
     */
    public ExprHolderNode getInheritedExprHolder()
    {
        return null;
    }

    /*****************************************************************
     * UI Methods
     ****************************************************************/

    public void uiMapToConst(IBaseTree tree)
    {
        TreeActionComposite cAction = new TreeActionComposite(Messages.ExprHolderNodeImpl_MapToConstant, getEditor());

        RuntimeEngineInternal runtime = (RuntimeEngineInternal)getRuntime();
        ((FuncTypeNode)findType(210)).doPasteFuncOnEnclosing(this, null, runtime
                .findFunc("General/Constant"), cAction, 6);

        getEditor().asyncShowProperties(getExpr(6), cAction);
    }

    public void uiPasteExprs(IBaseTree tree)
    {
        getEditor().doPaste(tree, this, -1, 64, null, false);
    }

    public void uiRemoveExprs(int exprIndex)
    {
        TreeActionComposite cAction = new TreeActionComposite(Messages.ExprHolderNodeImpl_RemoveExpressions,
                getEditor());
        doRemoveExpr(cAction, exprIndex);
        cAction.doAction();
    }

    public void uiRemoveExprsWithChildren()
    {
        TreeActionComposite cAction = new TreeActionComposite(Messages.ExprHolderNodeImpl_RemoveExpressions,
                getEditor());
        uiRemoveExprsWithChildren(cAction);
        if (cAction.getEdits().size() > 0)
        {
            cAction.doAction();
        }
    }

    /** Remove all the expressions from the nodes described by the passed parameter */
    public void uiRemoveExprsWithChildren(List<ExprHolderNode> nodes)
    {
        TreeActionComposite cAction = new TreeActionComposite(Messages.ExprHolderNodeImpl_RemoveExpressions,
                getEditor());
        for (ExprHolderNode node : nodes)
        {
            ((ExprHolderNodeImpl)node).uiRemoveExprsWithChildren(cAction);
        }
        if (cAction.getEdits().size() > 0)
        {
            cAction.doAction();
        }
    }

    /** Remove the given expression from the nodes described by the passed parameter */
    public void uiRemoveExprsWithChildren(List<ExprHolderNode> nodes, int exprIndex)
    {
        TreeActionComposite cAction = new TreeActionComposite(Messages.ExprHolderNodeImpl_RemoveExpressions,
                getEditor());
        for (ExprHolderNode node : nodes)
        {
            ((ExprHolderNodeImpl)node).uiRemoveExprsWithChildren(cAction, exprIndex);
        }
        if (cAction.getEdits().size() > 0)
        {
            cAction.doAction();
        }
    }

    /**
     * User has chosen to delete an expression element.
     */
    public void uiRemoveExprsWithChildren(TreeActionComposite cAction)
    {

        int len = getExprCount();
        for (int i = 0; i < len; i++)
        {
            // Only do exprs & expr text that is allowed
            if ((getExpr(i) != null || getExprText(i) != null) && isExprAllowed(i, 1))
            {
                // Only do exprs that are set
                if (getExpr(i) != null)
                {
                    doRemoveExpr(cAction, i);
                }
                else
                {
                    // Clear the "data"
                    invalidateExprText(i, false);
                    modified(0);
                }
            }
        }

        int len1 = getChildCount();
        for (int i = 0; i < len1; i++)
        {
            ExprHolderNodeImpl childNode = (ExprHolderNodeImpl)getChildAt(i);
            childNode.uiRemoveExprsWithChildren(cAction);
        }
    }

    /**
     * User has chosen to delete an expression element.
     */
    public void uiRemoveExprsWithChildren(TreeActionComposite cAction, int exprIndex)
    {
        doRemoveExpr(cAction, exprIndex);

        int len1 = getChildCount();
        for (int i = 0; i < len1; i++)
        {
            ExprHolderNodeImpl childNode = (ExprHolderNodeImpl)getChildAt(i);
            childNode.uiRemoveExprsWithChildren(cAction, exprIndex);
        }
    }

    /**
     * Removes an expression from the program tree.
     */
    protected void doRemoveExpr(TreeActionComposite cAction, int exprIndex)
    {
        if (getExpr(exprIndex) != null)
        {
            getExpr(exprIndex).doDelete(cAction);
        }
    }

    /*****************************************************************
     * Support for filtering out duplicate functions/exprs
     ****************************************************************/

    /**
     * Information used to "fixup" an expression tree as a result of matching
     * children of a parent.
     */
    public static class ExprFixupInfo
    {
        /** Expr holder that should receive the fix up. */
        public ExprHolderNode _exprHolder;

        /** Expr holder that is the parent of _exprHolder. */
        public ExprHolderNode _inheritedExprHolder;

        /** Index of expr belonging to _exprHolder. */
        public int _exprIndex;

        /**
         * Creates a string useful for debugging.
         */
        public String toString()
        {
            return _exprHolder + " expr: " + _exprIndex + " - "
                    + _exprHolder.getExprText(_exprIndex);
        }
    }

    /**
     * Aligns an expression with a node from a parent object.
     * 
     * @param fixupList If needed, information is added to record that the parent
     *            expression tree must be fixed up for parent/child references
     *            (may be null).
     */
    protected void alignExprWithOther(int exprInd, ExprHolderNode other, List<ExprFixupInfo> fixupList)
    {
        if (!isExprAllowed(exprInd, 1))
        {
            return;
        }

        ExprNode parentExpr = other.getExpr(exprInd);
        if (_log.isDebugEnabled())
        {
            _log.debug("alignExprsWithInherited " + this + " expr: " + parentExpr + " ind: "
                    + exprInd + " modifiedFromParent: " + isExprModifiedFromInherited(exprInd));
        }

        if (parentExpr == null)
        {
            // Get rid of any value if the expr is not set on the parent
            if (getExprTextInternal(exprInd) != null)
            {
                setExprTextInternal(exprInd, null);
                modified(0);
            }

            deleteExprTree(null, exprInd);
        }
        else
        {
            // We clone the expression from the parent element.
            setExpr(exprInd, (ExprNode)parentExpr.cloneTree(2));

            // Only record this if we are part of a tree
            if (fixupList != null && (getMainNode() != null))
            {
                ExprFixupInfo ef = new ExprFixupInfo();
                ef._exprHolder = this;
                ef._inheritedExprHolder = other;
                ef._exprIndex = exprInd;
                fixupList.add(ef);
            }
        }
        // This must come after setting the expr, since setting it marks it
        // as modified
        setExprModifiedFromInherited(exprInd, false);

    }

    /*****************************************************************
     * Import and export
     ****************************************************************/
    public ExprNode findExprWithHandle(String handle)
    {
        if (_exprs != null)
        {
            for (int i = 0; i < _exprs.length; i++)
            {
                if (_exprs[i] != null)
                {
                    ExprNode retExpr = _exprs[i].findHandle(handle);
                    if (retExpr != null)
                    {
                        return retExpr;
                    }
                }
            }
            return null;
        }
        return null;
    }

    protected void parseExpr(int i, ExecutionStatusInternal results, int resultError)
    {
        String text = null;
        try
        {
            _parsing = true;
            text = getExprTextInternal(i);
            // Don't parse expr that is not allowed
            if (text != null && isExprAllowed(i, 1))
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("finishImport: " + this + " setting: " + text);
                }
                // This will parse the expression
                setExprInternal(i, null);
                setExprText(i, text, true, results);
            }
        }
        catch (ExprParseException ex)
        {
            recordExprParseException(text, i, resultError, ex, results);
        }
        finally
        {
            _parsing = false;
        }
    }

    public void recordExprParseException(String text, int exprType, int resultError,
            ExprParseException ex, ExecutionStatusInternal results)
    {
        ex.setExprText(text);
        ex.setExprHolder(this);
        // Without a results collector, a parse error is reported as impossible instead of being
        // recorded.
        if (results != null)
        {
            StatusItemImpl re = (StatusItemImpl)results.addItem(IStatus.ERROR, resultError,
                    ex);
            re.setText(getExprDisplayNames()[exprType] + Messages.ExprHolderNodeImpl_SpaceExpression);
            re.addNode(this);
        }
        else
        {
            Util.impossible("Error parsing: " + text, ex);
        }
    }

    /**
     * Needed to parse the expressions correctly after import. You can't parse
     * them during import because the elem references may not have done their
     * resolution within the tree. This method walks the tree parsing the
     * expressions of each node. Subclasses are encouraged to override this to
     * parse the appropriate expressions (the normal exprs, dest elems etc.)
     */
    public void parseExprTreesAfterImport(ExecutionStatusInternal results, IProgressMonitor pm,
            int resultError)
    {
        parseExprTreesAfterImportOnlyThis(results, resultError);
        parseExprTreesAfterImportChildren(results, resultError);
    }

    /**
     * Parse expressions but don't check children, allows subclasses to do
     * selective processing.
     */
    protected void parseExprTreesAfterImportOnlyThis(ExecutionStatusInternal results, int resultError)
    {
        int len = getExprCount();
        for (int i = 0; i < len; i++)
        {
            parseExpr(i, results, resultError);
        }
    }

    /**
     * Parse children, allows subclasses to not do it.
     */
    protected void parseExprTreesAfterImportChildren(ExecutionStatusInternal results, int resultError)
    {
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ExprHolderNodeImpl child = (ExprHolderNodeImpl)getChildAt(i);
            child.parseExprTreesAfterImport(results, null, resultError);
        }
    }

    protected void checkNested(ExecutionStatusInternal es, ExprHolderNode exprHolder)
    {
        // The search succeeds when this holder or any ancestor has expr 5; if none does, error 337
        // is added and it is attributed to this node, not to the ancestor.
        if (exprHolder != null && exprHolder.getExpr(5) != null)
        {
            return;
        }

        // Walk up the parents looking for the nested expr
        if (exprHolder != null && exprHolder.getParentBaseNode() != null)
        {
            checkNested(es, (ExprHolderNode)exprHolder.getParentBaseNode());
            return;
        }

        StatusItemImpl re = (StatusItemImpl)es
                .addItem(IStatus.ERROR, 337, null);
        re.addNode(this);
    }

    /**
     * Node changes are possible during the walk because validation can add document references and
     * alter counts.
     */
    public void validateExprTrees(final ValidateExprTreesContext context)
    {
        final VisitNodes vn = new VisitNodes(this)
            {
                public boolean visit(BaseNode node)
                {
                    ((ExprHolderNodeImpl)node).doValidateExprTrees(context);
                    return true;
                }
            };
        vn.setChangePossible(true);
        vn.start();
    }

    void handleAddedIoExpr(IoNode ioNode)
    {
        BaseMainNode mainNode = getMainNode();
        if (ioNode.isDocRefNeeded())
        {
            ((DocRefHolder)mainNode).addDocRefs((RuntimeElemNode)this);
        }

        if (!ioNode.isNested())
        {
            // Send this to the main node
            if (mainNode instanceof TransformMainNode)
            {
                setMainNodeNeedsRootIoExpr(false);
            }
        }

    }

    protected void doValidateExprTrees(ValidateExprTreesContext context)
    {

        if (_exprs != null)
        {
            for (int i = 0; i < _exprs.length; i++)
            {
                // Counts are reset to zero before recounting, and incrementExprCount adds the
                // count to every ancestor. This relies on the visitor reaching the parents before
                // their children, or the parents' totals are overwritten.
                setExprCount(i, 0);
                if (getExpr(i) != null && isExprAllowed(i, 1))
                {
                    incrementExprCount(i, 1);
                    getExpr(i).validateTree(context._results, context._userData);
                    validateExprSubclass(i, context);

                    // Need to handle the io expr specially
                    if (i == 5)
                    {
                        handleAddedIoExpr((IoNode)getExpr(5)
                                .getFunc());
                    }
                }
            }
        }

    }

    /**
     * Provides a hook for subclasses to allow other items to be validated.
     */
    protected void validateExprSubclass(int exprInd, ValidateExprTreesContext context)
    {
        // Does nothing unless overridden
    }

    protected void setMainNodeNeedsRootIoExpr(boolean needs)
    {

    }

    public void exprModified(int index)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("exprModified " + this + " expr: " + index);
        }

        TransformMainNode mainNode = (TransformMainNode)getMainNode();
        // While the holder is detached, or the main node is in parsing state 8, a change does not
        // mark the node dirty or flag it as modified.
        if (mainNode == null)
        {
            // The enclosing node is not set up yet, so nothing to do
            return;
        }

        if (isIgnoreSetDirty() || mainNode.isInParsingState(8))
        {
            return;
        }

        modified(0);

        // New node, was presumably edited
        setExprModifiedFromInherited(index, true);
    }

    @Override
    protected void modifiedSubclass(int options)
    {
        super.modifiedSubclass(options);
        // The editor refresh is skipped while parsing or when GUI updates are suppressed.
        if (!getRuntime().isSuppressGuiUpdate() && getEditor() != null && !_parsing)
        {
            ((RuntimeEditor)getEditor()).refreshEditorSelectedNode(this);
        }
    }

    /**
     * Context passed when fixing up expression trees.
     */
    public static class FixupContext
    {
        /** Status for reporting results. */
        public ExecutionStatusInternal _results;

        /** User data. */
        public int _userData;
    }

    /**
     * Fixes up expressions for references from child expressions to parent. Also
     * does syntactic sugar
     */
    public void fixupExprTrees(FixupContext context)
    {
        if (_exprs != null)
        {
            for (int i = 0; i < _exprs.length; i++)
            {
                // Exprs that were edited locally are left alone; only inherited copies get their
                // parent/child references fixed.
                if (isExprModifiedFromInherited(i))
                {
                    continue;
                }

                if (_log.isDebugEnabled())
                {
                    _log.debug("mapElemNode: " + this + " fixing parent/child refs " + " exprIndex: "
                            + i);
                }
                if (getExpr(i) != null)
                {
                    getExpr(i).fixupExprTree(context);
                    setExprModifiedFromInherited(i, false);
                }
            }
        }

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            // The children are cast to MapElemNode, so this recursion assumes every child is a
            // MapElemNode.
            MapElemNode child = (MapElemNode)getChildAt(i);
            child.fixupExprTrees(context);
        }
    }

    /*****************************************************************
     * Operations
     ****************************************************************/

    public void beforeSave()
    {
        super.beforeSave();

        if (_exprs != null)
        {
            for (int i = 0; i < _exprs.length; i++)
            {
                if (_exprs[i] != null)
                {
                    _exprs[i].saveExprs();
                }
            }
        }
        Iterator it = childrenNoExpandCheck();
        while (it.hasNext())
        {
            Object childNode = it.next();
            if (childNode instanceof ExprHolderNodeImpl)
            {
                ((ExprHolderNodeImpl)childNode).beforeSave();
            }
        }
    }

    public void deleteExprTree(TreeActionCommon action, int index)
    {

        if (getExpr(index) == null)
        {
            // If no expr, then nothing to do
            return;
        }

        TreeActionComposite cAction = new TreeActionComposite(Messages.ExprHolderNodeImpl_DeleteExprTree,
                getEditor());
        cAction.setParentNode(this);

        // When the caller supplies a composite, the delete is nested in it for undo; otherwise the
        // local composite stands alone.
        if (action != null && (action instanceof TreeActionComposite))
        {
            action.add(cAction);
        }
        try
        {
            getExpr(index).createDeleteActions(getEditor(), cAction, getExpr(index).getTree(),
                    index, false);
        }
        catch (BaseNodeImpl.DeleteAbortException e)
        {
            // Doesn't happen for this type of node
            Util
                    .impossible("This exception should only happen with repos nodes", e);
        }
        // Do even if in composite, since it will
        // check for nested
        cAction.doAction(false);
        setExprInternal(index, null);
    }

    /**
     * Checks whether this node or any of its descendants has the given expr.
     */
    public boolean checkIfAny(int index)
    {
        if (getExpr(index) != null)
        {
            return true;
        }
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ExprHolderNodeImpl childNode = (ExprHolderNodeImpl)getChildAt(i);
            if (childNode.checkIfAny(index))
            {
                return true;
            }
        }
        return false;
    }

    public void createDeleteActions(AppEditor editor, TreeActionComposite cAction, IBaseTree tree,
            int treeNumber, boolean topLevel) throws BaseNodeImpl.DeleteAbortException
    {
        // Don't do deletes when parent is deleted
        if ((cAction.getOptions() & 4) == 0)
        {
            // Delete children function, filter, consume, etc
            if (_exprs != null)
            {
                for (int i = 0; i < _exprs.length; i++)
                {
                    deleteExprTree(cAction, i);
                }
            }
        }
        super.createDeleteActions(editor, cAction, tree, treeNumber, topLevel);
    }

    public void beforeDelete(TreeActionCommon action)
    {

        // Without an action, delete the expr trees directly
        if (action == null)
        {
            if (_exprs != null)
            {
                for (int i = 0; i < _exprs.length; i++)
                {
                    deleteExprTree(null, i);
                }
            }
        }
    }

    public void afterDelete(BaseNode parent, TreeActionCommon action)
    {
        if (getEditor() != null)
        {
            ((RuntimeEditor)getEditor()).deleteEditorSelectedNode(this);
        }
        super.afterDelete(parent, action);
    }

    /*****************************************************************
     * Cut/copy/paste/etc
     ****************************************************************/

    /**
     * @return The type to use to construct an expr element ref.
     */
    public BaseTypeNode getElemRefType()
    {
        Util.impossible("subclass me");
        return null;
    }

    public ExprRefCommonNode createElemRef(ExprHolderNode sourceElem, String invalidText)
    {
        ExprRefCommonNode exprElemRef;
        if (sourceElem != null)
        {
            exprElemRef = (ExprRefCommonNode)(sourceElem).getElemRefType()
                    .createNode();
            exprElemRef.setReferencedNode(sourceElem);
        }
        else
        {
            // Will be an empty referenced node
            exprElemRef = (ExprRefCommonNode)getElemRefType().createNode();
            exprElemRef._invalidText = invalidText;
        }

        return exprElemRef;
    }

    public ExprNode pasteAsElemRef(RuntimeElemNode sourceElem, IBaseTree tree, int treeType,
            int position, int transferAction, String invalidText, TreeActionComposite cAction)
            throws DesignException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("pasteElemToElem: " + this);
        }
        String actionName = "";
        if (!getRuntime().isSuppressGuiUpdate())
        {
            actionName = NLS.bind(Messages.ExprHolderNodeImpl_1, this);
        }

        ExprRefCommonNode exprElemRef = createElemRef(sourceElem, invalidText);

        TransformTreeAction action = new TransformTreeAction(actionName, TreeAction.PASTE, tree,
                getEditor());
        action.setSourceNode(exprElemRef);
        action.setTargetNode(this);
        action.setSourceTreeNumber(treeType);
        // The tree type is used both as the source tree number and as the expr index.
        action.setExprIndex(treeType);
        // A transfer action of 0 is turned into 1 before it is recorded on the action.
        if (transferAction == 0)
        {
            transferAction = 1;
        }
        action.setTransferAction(transferAction);
        if (cAction != null)
        {
            cAction.add(action);
        }
        action.doAction();
        return exprElemRef;

    }

    protected ElemNode getSourceElem(BaseNode pasteCandidate)
    {
        if (pasteCandidate instanceof ElemNode)
        {
            return (ElemNode)pasteCandidate;
        }
        if (pasteCandidate instanceof ExprElemRefNode)
        {
            ExprElemRefNode exprRef = (ExprElemRefNode)pasteCandidate;
            return (ElemNode)exprRef.getReferencedNode();
        }
        return null;
    }

    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction)
    {
        FuncNode pasteCandidateFunc = null;

        // Have to test for IterNode first, since it is an ExprNode too
        if (pasteCandidate instanceof IterNode)
        {
            pasteCandidateFunc = (FuncNode)pasteCandidate;
        }
        else if (pasteCandidate instanceof ExprNode)
        {
            pasteCandidateFunc = ((ExprNode)pasteCandidate).getFunc();
        }

        ElemNode elemNode = getSourceElem(pasteCandidate);

        // A source element of type 5 is accepted at once, skipping the loop check and the
        // superclass checks.
        if (elemNode != null && (elemNode.getElemType() == ElemNode.ELEM_VALUE))
        {
            return;
        }

        // Partially determine this based on the tree names,
        // more specific checks are done as implemented by subclasses
        String[] exprNames = getExprNames();
        // A tree of type 6 whose expr is named "loop" only accepts an IterNode function.
        if ((tree != null && (exprNames != null)
        && (StringUtils.equals(exprNames[tree.getNumber()],"loop"))
        && (tree.getType() == RuntimeEditor.TREE_TYPE_EXPR)) && !(pasteCandidateFunc instanceof IterNode))
        {
            throw new PasteException(Messages.ExprHolderNodeImpl_0);
        }

        super.allowsPaste(tree, pasteCandidate, transferAction);
    }

    /*
     * The copy process has some hard coded knowledge or at least has some
     * expectations:
     * 
     * processCopyFromSubtree is called on the ExprHolder node. The ExprHolder
     * tree is examined for similar children in the copy and recursively
     * processCopyFromSubtree is called again. Processing continues in this way
     * until there are leaf nodes that need to be added.
     */

    /**
     * Can this transfer proceed? Does this item support the transfer?
     * 
     * @return true if we can proceed with it
     */
    protected boolean mayProcessCopy()
    {
        return true;
    }

    /**
     * Processes a copy just for this node and not its children.
     */
    protected boolean processCopyFromSubtreeSubclass(TreeActionComposite compAction,
            ExprHolderNode sourceNode, int transferAction, int depth, Object context)
            throws DesignException
    {
        // Bit 0x40 marks an expr paste; source exprs are pasted only into slots that are still
        // empty here, so existing exprs are kept.
        if ((transferAction & 0x40) != 0)
        {
            ExprNode[] exprs = sourceNode.getExprs();
            if (exprs != null)
            {
                for (int i = 0; i < exprs.length; i++)
                {
                    // The same index is used on both holders, which assumes the source has no more
                    // exprs than this holder.
                    if (exprs[i] != null && (_exprs == null || _exprs[i] == null))
                    {
                        super.doPasteSubclass(null, exprs[i], 66, -1, null, compAction);
                    }
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Find similar children between this and the source and add them in the copy
     */
    protected void processCopyFromSubtree(TreeActionComposite compAction, ExprHolderNode sourceNode,
            int transferAction, int depth, Object processContext) throws DesignException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("processCopyFromSubtree: " + this);
        }

        // Often overriden to determine if we can proceed with the copy
        if (!mayProcessCopy())
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Ignoring invalid node: " + this);
            }
            return;
        }

        // Often overriden to process the node
        if (!processCopyFromSubtreeSubclass(compAction, sourceNode, transferAction, depth,
                processContext))
        {
            // A false result means that processing stops at this node
            return;
        }

        Object context = beforeProcessChildren(sourceNode, transferAction);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            ExprHolderNodeImpl childNode = (ExprHolderNodeImpl)getChildAt(i);
            ExprHolderNodeImpl sourceChildNode = (ExprHolderNodeImpl)sourceNode
                    .findChildByLocalQualifiedNameIgnoreCase(childNode.getQualifiedName(childNode
                            .getLocalName(), 0));
            if (sourceChildNode != null)
            {
                // This process can take a very long time so allow it to be
                // cancelled.
                if (getEditor() != null && getEditor().getModalProgressMonitor() != null)
                {
                    if (getEditor().getModalProgressMonitor().isCanceled())
                    {
                        // undo should be called if canceled
                        return;
                    }
                }

                // depth grows with each matched child rather than once per level, so later
                // siblings see a larger value.
                depth++;
                childNode.processCopyFromSubtree(compAction, sourceChildNode, transferAction,
                        depth, processContext);
            }
        }

        if (context != null)
        {
            afterProcessChildren(sourceNode, transferAction, context);
        }
    }

    /**
     * Called before processCopyFromSubtree is done, does nothing unless overriden.
     */
    protected void beforeProcessCopyFrom()
    {
    }

    /**
     * Called after processCopyFromSubtree is done, does nothing unless
     * overriden.
     */
    protected void afterProcessCopyFrom()
    {
    }

    /**
     * Provides an opportunity to set up a processing context, called before any
     * children have been visited.
     */
    protected Object beforeProcessChildren(ExprHolderNode sourceNode, int transferAction)
    {
        return null;
    }

    /**
     * Provides an opportunity to clean up a processing context, called after all
     * children have been visited.
     * 
     * @param context The context returned from beforeProcessChildren.
     */
    protected void afterProcessChildren(ExprHolderNode sourceNode, int transferAction, Object context)
    {
    }

    public void setupTreeActionForPaste(TreeAction action, BaseNode sourceNode,
            BaseNode origSourceNode, int transferAction)
    {
        if ((transferAction & 0x40) != 0)
        {
            // Take the tree number from the original source expr
            ExprNode origSourceExpr = (ExprNode)origSourceNode;
            action.setSourceTreeNumber(origSourceExpr.getEnclosingNodeTree());
        }
    }

    protected void doPasteSubclass(final IBaseTree tree, final BaseNodeImpl sourceNode,
            final int transferAction, final int position, final String newName,
            TreeActionComposite outerCAction)
    {
        if ((transferAction & 0x40) != 0)
        {
            if (!(sourceNode instanceof ExprHolderNode))
            {
                throw new PasteException(NLS.bind(
                        Messages.ExprHolderNodeImpl_NodeCantPasteNotAnExprHolder, sourceNode, this));
            }

            String label = "";
            if (!getRuntime().isSuppressGuiUpdate())
            {
                label = Messages.ExprHolderNodeImpl_PasteExprs + sourceNode
                        + Messages.ExprHolderNodeImpl_on + this;
            }

            final TreeActionComposite cAction = new TreeActionComposite(label, getEditor());
            if (outerCAction != null)
            {
                outerCAction.add(cAction);
            }

            getRuntime().showWaitCursorWhileProgress(new Runnable()
                {

                    public void run()
                    {
                        try
                        {
                            beforeProcessCopyFrom();

                            processCopyFromSubtree(cAction, (ExprHolderNode)sourceNode,
                                    transferAction, 0, null);
                            cAction.doAction();

                            // Expand the pasted value expr in its tree
                            ExprNode valueExpr = getExpr(6);
                            if (valueExpr != null && valueExpr.getTree() != null)
                            {
                                valueExpr.getTree().expandNodeAndChildren(valueExpr);
                            }
                        }
                        catch (PasteException ex)
                        {
                            // Undo what was done so far
                            try
                            {
                                cAction.undo(null, null);
                            }
                            catch (ExecutionException ex1)
                            {
                                Util.impossible(ex1);
                            }
                            throw ex;
                        }
                        finally
                        {
                            afterProcessCopyFrom();
                        }
                    }
                }, Messages.ExprHolderNodeImpl_ProcessingPasteExprs, 16);
            return;
        }
        super.doPasteSubclass(tree, sourceNode, transferAction, position, newName, outerCAction);
    }

    protected Iterator doPasteGetChildren(int transferAction)
    {
        Iterator it = super.doPasteGetChildren(transferAction);

        if (_exprs == null)
        {
            return it;
        }

        // The exprs come first, followed by the regular children
        List l = new ArrayList();
        for (int i = 0; i < _exprs.length; i++)
        {
            if (_exprs[i] != null)
            {
                l.add(new PasteGetChildrenHelper(_exprs[i], i));
            }
        }
        while (it.hasNext())
        {
            l.add(it.next());
        }

        return l.iterator();

    }

    /**
     * Ensures that the action is set up correctly for a value copy, creates an
     * expression if necessary.
     * 
     * @param elemNode The ElemNode to use when creating the const node.
     */
    public static TransformTreeAction setupActionForValueCopy(TransformTreeAction tAction,
            ElemNode elemNode)
    {

        ExprNode expr = (ExprNode)tAction.getNewNode();
        // With no new node, a Constant expr is built from the element's name and description. The
        // action then points at this new expr with transfer action 2, so it is not copied again.
        if (expr == null)
        {
            expr = (ExprNode)elemNode.findType(230).createNode();
            FuncNode funcNode = ((RuntimeEngineInternal)elemNode.getRuntime())
                    .findFunc("General/Constant");
            expr.setFromFunc(funcNode);
            expr.setUserPropDescs(funcNode.getExprUserProps());
            ConstNode constNode = (ConstNode)expr.getFunc();
            constNode.setValue(elemNode.getName());
            constNode.setDescription(elemNode.getDescription());
            tAction.setNewNode(expr);
            // Since we make the copy right here, we don't want to make
            // a copy of the thing we just created.
            tAction.setSourceNode(expr);
            tAction.setTransferAction(2);
        }

        return tAction;
    }

    public void doAction(TreeAction action)
    {
        int actionEnum = action.getAction();

        switch (actionEnum)
        {
            case TreeAction.PASTE:
                if (!checkAllowsPaste(action))
                {
                    return;
                }
                ElemNode elemNode = getSourceElem((BaseNode)action.getSourceNode());

                // Branch off for Export value
                if (elemNode != null && (elemNode.getElemType() == ElemNode.ELEM_VALUE)
                        && ((action.getTransferAction() & 0x100) != 0))
                {
                    TransformTreeAction tAction = setupActionForValueCopy(
                            (TransformTreeAction)action, elemNode);
                    ExprNode expr = (ExprNode)tAction.getNewNode();
                    expr.setEnclosingNode(this);
                    expr.setEnclosingNodeTree(tAction.getExprIndex());
                    expr.created(null);
                    expr.updateEnclosingExpr(expr);
                    return;
                }

                if (action.getSourceNode() instanceof ExprNode)
                {
                    final ExprNode newExpr = (ExprNode)action.getSourceNode();

                    int treeNumber;

                    // A drop onto a tree of type 6 takes the expr index from that tree's number;
                    // otherwise the action's source tree number is used.
                    if (action.getTree() != null
                            && action.getTree().getType() == RuntimeEditor.TREE_TYPE_EXPR)
                    {
                        treeNumber = action.getTree().getNumber();
                    }
                    else
                    {
                        treeNumber = action.getSourceTreeNumber();
                    }

                    setExpr(treeNumber, newExpr);
                    // The tree is cleared and option 2 is added so the superclass treats the expr
                    // as already placed.
                    action.setTree(null);
                    action.setSourceTreeNumber(treeNumber);
                    action.addOption(2);
                }
                break;
            case TransformTreeActions.DROP_FUNC:
                ExprNode.processDropFuncAction(action, this);
                break;
            default:
                break;
        }

        super.doAction(action);
    }

    public void undoAction(TreeAction action)
    {
        int actionEnum = action.getAction();

        switch (actionEnum)
        {
            case TransformTreeActions.DROP_FUNC:
                TransformTreeAction tAction = (TransformTreeAction)action;
                setExpr(tAction.getExprIndex(), null);
                _log.debug("reset from from func: " + this);
                break;
            default:
                break;
        }
        super.undoAction(action);
    }

    /**
     * Clones the current non-expression fields of the node.
     */
    public Object cloneNoChildren(int reason)
    {
        ExprHolderNodeImpl holderNew = (ExprHolderNodeImpl)super.cloneNode(reason);
        if (_exprs != null)
        {
            // The clone's expr arrays are reset so it shares nothing with the original; only the
            // text is copied, and exprs and flags are left to cloneNode.
            holderNew.resetExprs();

            // A pure clone should retain the text
            for (int i = 0; i < _exprs.length; i++)
            {
                if (_exprText[i] != null)
                {
                    holderNew.setExprTextInternal(i, _exprText[i]);
                }
            }
            return holderNew;
        }
        return holderNew;
    }

    public Object cloneNode(int reason)
    {
        ExprHolderNodeImpl holderNew = (ExprHolderNodeImpl)cloneNoChildren(reason);
        if (_exprs != null)
        {
            for (int i = 0; i < _exprs.length; i++)
            {
                if (_exprs[i] != null)
                {
                    if (holderNew._exprs == null)
                    {
                        holderNew.allocateExprs();
                    }
                    holderNew._exprs[i] = (ExprNode)_exprs[i].cloneTree(reason);
                    holderNew._exprs[i].setEnclosing(holderNew, i);
                }
                // The modified flag is copied for every index, even one with no expr, which
                // allocates the arrays.
                holderNew.setExprModifiedFromInherited(i, isExprModifiedFromInherited(i));

            }
            return holderNew;
        }
        return holderNew;
    }

    public void postCloneFixup(BaseNode reposNode, int level)
    {
        if (_exprs != null)
        {
            for (int i = 0; i < _exprs.length; i++)
            {
                if (_exprs[i] != null)
                {
                    _exprs[i].recreateTree();
                }
            }
        }
        super.postCloneFixup(reposNode, level);
    }

    /**
     * @return Whether or not we want to re-parse exprs at save time.
     */
    protected boolean isExprReparseAllowed()
    {
        return true;
    }

    public void doExport(ImportExportContext context) throws IOException
    {
        int version = CURRENT_VERSION;

        boolean needExprParse = false;
        // Nodes imported with an older format version have unparsed text reparsed before export.
        // Bad element references are tolerated; other parse errors abort the export.
        if (_version != version)
        {
            needExprParse = true;
        }

        context.exportVersion(NodeTypeNumbers.EXPR_HOLDER, version);

        String[] exprNames = getExprNames();
        String[] exprModifiedFromParentNames = getExprModifiedFromParentNames();

        if (_exprs != null)
        {
            for (int i = 0; i < _exprs.length; i++)
            {
                if (needExprParse && isExprReparseAllowed())
                {
                    if (isExprAllowed(i, 1) && _exprs[i] == null
                            && _exprText[i] != null)
                    {
                        try
                        {
                            setExprText(i, _exprText[i], true);
                        }
                        catch (ExprParseException ex)
                        {
                            if (!ex.isInvalidElemRef())
                            {
                                IOException ioex = new IOException(
                                        Messages.ExprHolderNodeImpl_ErrorParsingExpr);
                                ioex.initCause(ex);
                                throw ioex;
                            }
                        }
                    }
                }

                // Only a true modified flag is written; import reads a missing property as false.
                if (isExprModifiedFromInherited(i))
                {
                    context.exportPropBoolean(true, exprModifiedFromParentNames[i]);
                }

                if (_exprs[i] != null || getExprTextInternal(i) != null)
                {
                    // This saves or regenerates
                    String text = getExprText(i);
                    if (text != null)
                    {
                        if (_log.isDebugEnabled())
                        {
                            _log.debug("doExport: expr: " + exprNames[i] + " (" + i + ") text: "
                                    + text);
                        }
                        context.exportString(text, exprNames[i]);
                    }
                }
            }
        }

        super.doExport(context);
    }

    public int getExprHolderVersion()
    {
        // A version of 0 means nothing was imported, so the node counts as current.
        if (_version == 0)
        {
            return CURRENT_VERSION;
        }
        else
        {
            return _version;
        }
    }

    public void doImportProperties(ImportExportContext context) throws IOException
    {
        _version = context.importVersion(NodeTypeNumbers.EXPR_HOLDER, CURRENT_VERSION);

        // This version has the current format, uses the "modified from parent"
        // flag only
        if (_version >= 12)
        {
            String[] exprNames = getExprModifiedFromParentNames();
            if (exprNames != null)
            {
                for (int i = 0; i < exprNames.length; i++)
                {
                    setExprModifiedFromInherited(i, context.importPropBoolean(exprNames[i]));
                }
            }
        }
        else
        {
            // Older versions use the "copy of parent" flag, an expr that is
            // not a copy of the parent is treated as modified.
            String[] exprNames = getExprCopyOfParentNames();
            if (exprNames != null)
            {
                for (int i = 0; i < exprNames.length; i++)
                {
                    boolean isCopy = context.importPropBoolean(exprNames[i]);
                    if (!isCopy)
                    {
                        setExprModifiedFromInherited(i, true);
                    }
                }
            }
        }

        super.doImportProperties(context);
    }

    public void doImportObjects(ImportExportContext context) throws IOException
    {
        int len = getExprCount();
        String[] exprNames = getExprNames();

        // This is the current format, we import all the exprs
        if (_version >= 9)
        {
            for (int i = 0; i < len; i++)
            {
                // Version 9 and later store every expr under its own name.
                importExpr(context, exprNames[i], i, null);
            }
        }
        else
        // There is back compatible logic for the conditionals
        if (_version < 6 && (this instanceof MapElemNode || this instanceof ElemNode))
        {
            // The first exprs are imported normally, the choice/optional
            // text goes into the conditional expr

            int i = 0;
            // Before version 6, exprs 0 and 1 come by name, and "choice" (or else "optional")
            // becomes expr 2. Expr 3 is skipped, because i + 1 starts the remaining pass at 4.
            for (; i < 2; i++)
            {
                importExpr(context, exprNames[i], i, null);
            }

            String choiceStr = context.importString("choice");
            String optionalStr = context.importString("optional");

            if (choiceStr != null)
            {
                importExprText(choiceStr, 2);
            }
            else if (optionalStr != null)
            {
                importExprText(optionalStr, 2);
            }

            handlePreVersion9PostNullExprs(context, exprNames, i + 1);
        }
        else
        if (_version < 9 && (this instanceof MapElemNode || this instanceof ElemNode))
        {
            int i = 0;
            // Versions 6 to 8 store exprs 0 to 3 by name, and the rest go through the null
            // handling.
            for (; i < 4; i++)
            {
                importExpr(context, exprNames[i], i, null);
            }

            handlePreVersion9PostNullExprs(context, exprNames, i);
        }

        super.doImportObjects(context);
    }

    /**
     * Handle exprs that are after the 'null' expression. Prior to version 9, the
     * null flag must be special handled.
     */
    protected void handlePreVersion9PostNullExprs(ImportExportContext context, String[] exprNames,
            int i) throws IOException
    {
        String nullExprText = null;

        nullExprText = context.importString("null");

        for (; i < exprNames.length; i++)
        {
            importExpr(context, exprNames[i], i, nullExprText);
        }

        // Where expr 6 is not allowed, the old null text is placed into expr 4 instead.
        if (!isExprAllowed(6, 1)
                && nullExprText != null)
        {
            importExprText(nullExprText, 4);
        }
    }

    public void importExpr(ImportExportContext context, String exprName, int exprIndex,
            String nullText) throws IOException
    {
        // Before version 7, expr 3 was stored under the name "consume".
        if (_version < 7 && exprIndex == 3)
        {
            exprName = "consume";
        }

        String str = context.importString(exprName);

        // Add the "null" processing if needed
        if (exprIndex == 6 && nullText != null)
        {
            // Old null handling is folded into the value expr; e.g. null text c and value v become
            // IfThenElse(c,Constant([null="true"]),v).
            str = "IfThenElse(" + nullText + ",Constant([null=\"true\"]),"
                    + str
                    + ")";
        }

        if (_log.isDebugEnabled())
        {
            _logDetail.debug("doImport: expr: " + exprName + " (" + exprIndex + ") text: " + str);
        }

        importExprText(str, exprIndex);
    }

    private void importExprText(String str, int exprIndex)
            throws IOException
    {
        if (str != null)
        {
            TransformMainNode tm = (TransformMainNode)getMainNode();
            // Text is parsed right away only in main-node parsing state 2; otherwise it is stored
            // raw and parsed later by parseExprTreesAfterImport.
            if (tm != null && tm.isInParsingState(2))
            {
                try
                {
                    setExprText(exprIndex, str);
                }
                catch (ExprParseException ex)
                {
                    IOException ioex = new IOException(Messages.ExprHolderNodeImpl_ErrorParsingExpr);
                    ioex.initCause(ex);
                    throw ioex;
                }
            }
            else
            {
                setExprTextInternal(exprIndex, str);
            }
        }
    }

}
