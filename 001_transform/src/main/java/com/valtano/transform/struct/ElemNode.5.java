package com.valtano.transform.struct;
import com.valtano.base.LoggerSupport;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ElemNode extends RuntimeElemNodeImpl implements
        NamespaceHolderElem, MergeNode
{

    /**
     * Per-thread state for validation, reached through _threadContext.
     */
    private static class ValidationContext
    {
        public Set _validatedElems = new HashSet<>();
        public Map<ElemNode, StructNode> _importerElemsToHookUp;
        public ExecutionStatusInternal _es;
        public boolean _inConditionalValidate;

    }

    private static final Log _log = LoggerSupport.makeLogger();

    protected ElemNode _savedOrigCopy;

    protected ElemNode _savedOrigCopyAtInheritsFrom;

    protected ElemNode _savedDerivedCopy;

    // Flag bits of this elem:
    // 0x4 ignore inherited additions, 0x2 need inherit init,
    // 0x8 different from inherited, 0x10 different at inherits from,
    // 0x100 excluded, 0x200 read only
    private int _elemflags;

    // Elem used for a recursive inherits
    protected ElemNode _recursiveInheritElem;

    protected int _inheritsFromIncarnation;

    protected long _inheritsFromTimestamp;

    // Indicates the number of elems under this one that are different
    // from the inherited elem
    protected int _differentFromInheritedCount;

    /**
     * The order of these entries fixes the indexes used by getText and setText: 0 long description
     * up to 5 example.
     */
    public static final String[] TEXT_DESCRIPTIONS = { TEXT_NLONG_DESC,
            TEXT_NPURPOSE, TEXT_NSEMANTICS, TEXT_NCOMMENTS, TEXT_NUSER,
            TEXT_NEXAMPLE };

    // The text attached to this node, indexed like TEXT_DESCRIPTIONS
    protected String[] _textArray;

    protected String _templateAnchor;

    // Reference to the node which this node inherits from
    protected ElemNode _inheritedElem;

    // Reference to the node which this node inherits from at the inherits
    // from point
    protected ElemNode _inheritedElemAtInheritsFrom;

    protected int _iconType;

    // Junk we store in here during comparison with other structs
    protected String _otherCompareJunk;

    // Used during the validation process
    private static final ThreadLocal<ThreadContext> _threadContext;

    public ExecutionStatusImpl setInheritsFrom(StructNode inherit,
            Map<ElemNode, StructNode> elemsToHookUp, int validateOptions, boolean reset)
    {
        // A null struct removes inheritance: the incarnation goes to -1 and the timestamp to 0
        // before dependents are told and the elem is revalidated.
        if (inherit == null)
        {
            setInheritsFromFile(null);
            setInheritsInThisStruct(false);
            _inheritsFromIncarnation = -1;
            _inheritsFromTimestamp = 0L;
            clearoutInheritance();
            if (getDependencyManager() != null)
            {
                getDependencyManager().referencedFilesChanged(getStructNode());
            }
            return setupValidate(validateOptions);
        }

        StructNode currentInheritsFrom = getInheritsFrom();

        if (_log.isDebugEnabled())
        {
            _log.debug("setInheritsFrom: " + this + " struct: " + inherit);
        }

        // The elems to hook up are kept in this thread's validation context, which is created the
        // first time it is needed.
        if (elemsToHookUp != null)
        {
            ValidationContext valContext = _threadContext.get().getValContext();
            if (valContext == null)
            {
                valContext = new ValidationContext();
                _threadContext.get().setValContext(valContext);
            }

            valContext._importerElemsToHookUp = elemsToHookUp;
        }

        // Save the current inherits from so it can be restored if the new
        // one fails
        StructNode savedInheritsFrom = currentInheritsFrom;

        // Drops any derived copy made for the previous inheritance before the new file is set.
        setSavedDerivedCopy(null);

        setInheritsFromFile(inherit.getResource());
        setInheritsInThisStruct(true);

        // Whether children existed is captured before setup, because setup may add children. On
        // failure they are removed only if the elem started with none.
        boolean hasKids = false;
        Iterator it = allChildren();
        if (it.hasNext())
        {
            hasKids = true;
        }

        ExecutionStatusImpl status = setupInheritsFrom(savedInheritsFrom,
                validateOptions);
        // A severity of 4 or more counts as failure. The previous inheritance is then restored and
        // the failing status is still returned to the caller.
        if (status != null && status.getOverallSeverity() >= 4)
        {
            // Restoring the previous inheritance passes reset as true, so a failure while
            // restoring is treated as impossible rather than retried.
            if (reset)
            {
                System.err.println(status);
                Util.impossible("Error resetting inheritance ");
            }
            // Go back to the previous inheritance
            setInheritsFrom(savedInheritsFrom, 5, true);

            if (!hasKids)
            {
                // If there were no original kids, remove what was added
                it = allChildren();
                while (it.hasNext())
                {
                    it.next();
                    it.remove();
                }
            }
            return status;
        }
        else
        {
            // Notify the editor that the referenced file changed
            if (getEditor() != null)
            {
                getEditor().getDependencyManager().referencedFilesChanged(
                        getStructNode());
            }

            return status;
        }
    }

    protected ExecutionStatusImpl setupInheritsFrom(StructNode prevInheritsFrom, int options)
    {
        if (_inheritsFromFile == null)
        {
            return new ExecutionStatusImpl(getRuntime());
        }

        // The ignore bracket is closed in finally so it never stays open after an exception.
        try
        {
            startCondValidateIgnore();
            if (_log.isDebugEnabled())
            {
                _log.debug("setupInheritsFrom: " + this + " struct: "
                        + _inheritsFromFile);
            }

            // No previous inherits from, so the inheritance has to be
            // initialized
            if (prevInheritsFrom == null)
            {
                setNeedInheritInit(true);
            }
        }
        finally
        {
            endCondValidateIgnore();
        }

        StructNode inheritsFrom = getInheritsFrom();

        // Without an inherits struct or its root there is nothing to validate against, so an empty
        // status is returned.
        if (inheritsFrom == null || inheritsFrom.getRootElem() == null)
        {
            return new ExecutionStatusImpl(getRuntime());
        }

        return setupValidate(options);
    }

    /**
     * Depth first, parent before children. Collects this elem and every descendant whose inherits
     * from file is the given struct's resource.
     */
    private void findInheritedFrom(List foundElems, StructNode structNode)
    {
        if (ResourceHelper.equals(_inheritsFromFile,
                structNode.getResource()))
        {
            foundElems.add(this);
        }

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ElemNode childElem = (ElemNode)getChildAt(i);
            childElem.findInheritedFrom(foundElems, structNode);
        }
    }

    private ExecutionStatusImpl setupValidate(int options)
    {
        ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());

        conditionalValidate(results, options);
        if (options == 4)
        {
            return results;
        }

        // Find all nodes in the inherited struct which inherit from that
        // same struct and validate them
        List<ElemNode> foundElems = new ArrayList<>();
        if (hasInheritsFrom())
        {
            ElemNode startElem = getInheritsFrom().getRootElem();
            if (startElem != null)
            {
                // The walk uses getChildCount, which calls conditionalValidate, so it runs inside
                // the ignore bracket. The finally block ends the bracket even if the walk throws.
                try
                {
                    startCondValidateIgnore();
                    startElem.findInheritedFrom(foundElems, getInheritsFrom());
                }
                finally
                {
                    endCondValidateIgnore();
                }

                for (int i = 0, len = foundElems.size(); i < len; i++)
                {
                    ElemNode foundElem = foundElems.get(i);
                    foundElem.conditionalValidate(results, 5);
                }

                return results;
            }
        }
        return results;
    }

    public void setInheritsFromCopyRule(int inheritsFromCopyRule)
    {
        // An unchanged rule is a no-op. Any change forces a fresh inheritance init against the
        // current inherits from.
        if (inheritsFromCopyRule == _inheritsFromCopyRule)
        {
            return;
        }

        super.setInheritsFromCopyRule(inheritsFromCopyRule);
        setNeedInheritInit(true);
        invalidateLastSIValidated();
        setupInheritsFrom(getInheritsFrom(), 5);
    }

    public boolean isInheritsFromSomething()
    {
        if (getInheritedElem() == null
                && getInheritedElemAtInheritsFrom() == null)
        {
            return false;
        }
        return true;
    }

    public boolean isComingFromParent()
    {
        if (getInheritedElem() != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Renaming is forbidden for any inheriting elem, except one that has its own inherits from
     * whose copy rule has bit 1 clear.
     */
    public boolean isNameChangeForbidden()
    {
        if (!isInheritsFromSomething())
        {
            return false;
        }

        if (hasInheritsFrom()
                && (getInheritsFromCopyRule() & 1) == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * The direct inherited elem wins. The one at the inherits from point is used only when the
     * copy rule is non-zero.
     */
    public ExprHolderNode getInheritedExprHolder()
    {
        if (getInheritedElem() != null)
        {
            return getInheritedElem();
        }
        if ((getInheritedElemAtInheritsFrom() != null)
                && (getInheritsFromCopyRule() != 0))
        {
            return getInheritedElemAtInheritsFrom();
        }

        return null;
    }

    /**
     * Follows inherited elems, then the root of the inherits from struct, until an elem with
     * neither is reached.
     */
    public ElemNode getUltimateInheritedElem()
    {
        if (getInheritedElem() != null)
        {
            return getInheritedElem().getUltimateInheritedElem();
        }

        // If we have no inherited elem, follow the root of the inherits
        // from or return this one
        if (hasInheritsFrom() && getInheritsFrom().getRootElem() != null)
        {
            return getInheritsFrom().getRootElem().getUltimateInheritedElem();
        }

        return this;
    }

    public boolean allowsRecursiveExpand()
    {
        if (_useChildrenOf == null && _recursiveInheritElem == null)
        {
            return false;
        }

        return true;
    }

    /**
     * An elem may not use its own children or those of an elem in another struct.
     */
    public void setUseChildrenOf(RuntimeElemNode useChildrenOf)
    {
        if (useChildrenOf == this)
        {
            throw new DesignException(Messages.ElemNode_CannotSetToUseChildrenOfYourself
                    + this);
        }

        // Make sure useChildrenOf is not pointing to another structnode
        if (useChildrenOf != null
                && useChildrenOf.getStructNode() != getStructNode())
        {
            Util
                    .impossible("Can't set useChildrenOf to an elem in another struct");
        }

        super.setUseChildrenOf(useChildrenOf);
    }

    public boolean isNeedInheritInit()
    {
        if ((_elemflags & 2) != 0)
        {
            return true;
        }
        return false;
    }

    public void setNeedInheritInit(boolean need)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("setNeedInheritInit: " + this + " struct: "
                    + getStructNode() + ": " + need);
        }

        if (need)
        {
            _elemflags |= 2;
        }
        else
        {
            _elemflags &= ~2;
        }
    }

    /**
     * True if either difference flag (0x8 or 0x10) is set, or if any elem below has been counted
     * as different.
     */
    public boolean isDifferentFromInherited()
    {
        // Different if this elem itself is flagged
        if (isDifferentFromInheritedFlag())
        {
            return true;
        }
        // or if any elem under it is different
        if (_differentFromInheritedCount <= 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Always fails: callers must use an overload that passes condValOptions, which selects which
     * difference flag is meant.
     */
    public void setDifferentFromInherited(boolean different)
    {
        Util.impossible();
    }

    public void setDifferentFromInherited(boolean different,
            int condValOptions)
    {
        setDifferentFromInherited(different, condValOptions, false);
    }

    public void setDifferentFromInherited(boolean different,
            int condValOptions, boolean onlyAncestors)
    {
        ElemNode parentInherits = getEnclosingInheritsAtParent(false);

        if (_log.isDebugEnabled())
        {
            _log.debug("+++setDiff: " + this + " diff: "
                    + Boolean.toString(different).toUpperCase()
                    + (((condValOptions & 0x80) != 0)
                            ? " AT INHERITS "
                            : "") +
                           " parentInherits: "
                    + parentInherits);
        }

        boolean differentFromInherited = isDifferentFromInheritedFlag(condValOptions);

        // If there is an enclosing inherits, update the count on it
        // and set the flag here
        if (parentInherits != null)
        {
            // Counts on the enclosing inherits change only when the selected flag actually flips,
            // so setting the same value twice does not count twice.
            if (different != differentFromInherited)
            {
                if (different)
                {
                    parentInherits.updateDiffCount(1);
                }
                else
                {
                    parentInherits.updateDiffCount(-1);
                }
            }
            // With onlyAncestors the ancestor counts are adjusted but this elem's own flag is left
            // as it is.
            if (!onlyAncestors)
            {
                setDifferentFromInheritedFlag(different, condValOptions);
            }
        }
        else
        {
            // Without an inherits from the flag can only be cleared
            if ((_inheritsFromFile != null) || !different)
            {
                if (!onlyAncestors)
                {
                    setDifferentFromInheritedFlag(different, condValOptions);
                }
            }
        }
    }

    private boolean isDifferentFromInheritedFlag()
    {
        if ((_elemflags & 0x18) != 0)
        {
            return true;
        }
        return false;
    }

    // Option 0x80 selects the flag for the difference at the inherits from
    private boolean isDifferentFromInheritedFlag(int condValOptions)
    {
        int flag = 0;
        if ((condValOptions & 0x80) != 0)
        {
            flag = 16;
        }
        else
        {
            flag = 8;
        }

        if ((_elemflags & flag) != 0)
        {
            return true;
        }
        return false;
    }

    // Option 0x80 selects the flag for the difference at the inherits from
    private void setDifferentFromInheritedFlag(boolean different,
            int condValOptions)
    {
        int flag = 0;
        if ((condValOptions & 0x80) != 0)
        {
            flag = 16;
        }
        else
        {
            flag = 8;
        }
        if (different)
        {
            _elemflags |= flag;
        }
        else
        {
            _elemflags &= ~flag;
        }
    }

    protected void updateDiffCount(int number)
    {
        _differentFromInheritedCount += number;
        if (_log.isDebugEnabled())
        {
            _log.debug("updateDiffCount: " + this + " delta: " + number
                    + " count: " + _differentFromInheritedCount);
        }

        // Keep the count from going negative
        if (_differentFromInheritedCount < 0)
        {
            _differentFromInheritedCount = 0;
        }

        ElemNode parentInherits = getEnclosingInheritsAtParent(false);
        if (parentInherits != null)
        {
            parentInherits.updateDiffCount(number);
        }
    }

    public int getDifferentFromInheritedCount()
    {
        return _differentFromInheritedCount;
    }

    public void setDifferentFromInheritedCount(int count)
    {
        _differentFromInheritedCount = count;
    }

    /**
     * Starts the search at the parent, so this elem's own inherits from is not considered. A root
     * has no enclosing inherits.
     */
    protected ElemNode getEnclosingInheritsAtParent(boolean inThisOnly)
    {
        if (isRoot())
        {
            return null;
        }
        return ((ElemNode)getParentBaseNode())
                .getEnclosingInherits(inThisOnly);
    }

    /*
     * if inThisOnly is set, we only return the enclosing inherits which is
     * expanded in THIS struct.
     */
    protected ElemNode getEnclosingInherits(boolean inThisOnly)
    {
        // Unlike getEnclosingInheritsAtParent, the search starts with this elem itself.
        for (ElemNode lookElem = this; lookElem != null; lookElem = (ElemNode)lookElem
                .getParentBaseNode())
        {
            if (lookElem.hasInheritsFrom())
            {
                if (!inThisOnly || lookElem.isInheritsInThisStruct())
                {
                    return lookElem;
                }
            }
        }
        return null;
    }

    /**
     * New means not inherited, yet placed below some enclosing inherits.
     */
    public boolean isNewInChild()
    {
        // If this node inherits from something, then by definition it is
        // not new
        if (getInheritedElem() != null)
        {
            return false;
        }

        // If there is no enclosing inherits above this node, it cannot be
        // new in a child
        if (getEnclosingInheritsAtParent(false) == null)
        {
            return false;
        }
        return true;
    }

    public boolean isModifiedInChild()
    {
        return isDifferentFromInheritedFlag();
    }

    public boolean isIgnoreInheritedAdditions()
    {
        if ((_elemflags & 4) != 0)
        {
            return true;
        }
        return false;
    }

    public void setIgnoreInheritedAdditions(boolean ignore)
    {
        if (ignore)
        {
            _elemflags |= 4;
        }
        else
        {
            _elemflags &= ~4;
        }
    }

    public ElemNode getSavedOrigCopy()
    {
        return _savedOrigCopy;
    }

    public void setSavedOrigCopy(ElemNode cloneNode)
    {
        _savedOrigCopy = cloneNode;
    }

    public ElemNode getSavedOrigCopyAtInheritsFrom()
    {
        return _savedOrigCopyAtInheritsFrom;
    }

    public void setSavedOrigCopyAtInheritsFrom(
            ElemNode savedEnclosingOrigCopy)
    {
        _savedOrigCopyAtInheritsFrom = savedEnclosingOrigCopy;
    }

    public ElemNode getSavedDerivedCopy()
    {
        return _savedDerivedCopy;
    }

    public void setSavedDerivedCopy(ElemNode cloneNode)
    {
        _savedDerivedCopy = cloneNode;
    }

    public String getTextName(int i)
    {
        return TEXT_DESCRIPTIONS[i];
    }

    public String[] getText()
    {
        return _textArray;
    }

    public void setText(String[] textArray)
    {
        _textArray = textArray;
    }

    /**
     * Returns null for every index while no text has been set. An index outside 0 to 5 throws.
     */
    public String getText(int index)
    {
        if (_textArray == null)
        {
            return null;
        }
        return _textArray[index];
    }

    /**
     * The array of 6 is created lazily, one slot per TEXT_DESCRIPTIONS entry. Storing null when no
     * array exists leaves it unallocated.
     */
    public void setText(int index, String value)
    {
        if (_textArray == null)
        {
            if (value == null)
            {
                return;
            }
            _textArray = new String[6];
        }

        _textArray[index] = value;
    }

    public String getLongDesc()
    {
        return getText(0);
    }

    public void setLongDesc(String value)
    {
        setText(0, value);
    }

    public String getPurpose()
    {
        return getText(1);
    }

    public void setPurpose(String value)
    {
        setText(1, value);
    }

    public String getSemantics()
    {
        return getText(2);
    }

    public void setSemantics(String value)
    {
        setText(2, value);
    }

    public String getComments()
    {
        return getText(3);
    }

    public void setComments(String value)
    {
        setText(3, value);
    }

    public String getExampleValue()
    {
        return getText(5);
    }

    public void setExampleValue(String value)
    {
        setText(5, value);
    }

    public String getUserNotes()
    {
        return getText(4);
    }

    public void setUserNotes(String value)
    {
        setText(4, value);
    }

    public String getTemplateAnchor()
    {
        return _templateAnchor;
    }

    public void setTemplateAnchor(String argTemplateAnchor)
    {
        _templateAnchor = argTemplateAnchor;
    }

    /**
     * A group carries no data type, so any non-zero group type clears it.
     */
    public void setGroupType(int argGroupType)
    {
        super.setGroupType(argGroupType);

        // A group has no data type
        if (_groupType != 0)
        {
            setDataType(0);
        }
    }

    /**
     * isAttributes recognises the header by this exact name.
     */
    public void setupAttributeHeader()
    {
        setName("Attributes");
        setVisible(false);
        setDataType(0);
        setGroupType(3);
    }

    public static boolean isAttributes(RuntimeElemNode node)
    {
        if (node.getName() != null && node.getName().equals("Attributes"))
        {
            return true;
        }
        return false;
    }

    public static boolean isValue(RuntimeElemNode node)
    {
        if (node.getElemType() == 5)
        {
            return true;
        }
        return false;
    }

    /**
     * The attributes header is created on first use and inserted as the first child. Each new
     * attribute is appended after the existing ones.
     */
    public ElemNode addAttribute(String name, String defaultValue)
    {
        ElemNode attrHeader = (ElemNode)RuntimeElemHelper
                .getAttributeHeader(this);
        if (attrHeader == null)
        {
            attrHeader = (ElemNode)getBaseTypeNode().createBaseNode();
            attrHeader.setupAttributeHeader();
            attrHeader.setStructNode(getStructNode());
            insert(attrHeader, 0);
        }

        ElemNode attrNode = (ElemNode)getBaseTypeNode().createNode();
        attrNode.setName(name);
        attrNode.setElemType(1);
        attrNode.setStructNode(getStructNode());
        if (defaultValue != null)
        {
            attrNode.setDefaultValue(defaultValue);
        }
        attrHeader.insert(attrNode, attrHeader.getChildCount());
        return attrNode;
    }

    /**
     * Type 6 clears both data and group type. Type 5 turns the parent into a non-group elem and
     * gives it data type 2 if it had none.
     */
    public void setElemType(int elemType)
    {
        super.setElemType(elemType);
        _elemType = elemType;
        if (_elemType == 6)
        {
            setDataType(0);
            setGroupType(0);
        }
        else if (_elemType == 5)
        {
            // A value elem makes its parent a non-group elem with a data type
            ElemNode parent = (ElemNode)getParentBaseNode();
            if (parent != null)
            {
                parent.setGroupType(0);
                if (parent.getDataType() == 0)
                {
                    parent.setDataType(2);
                }
            }
        }
    }

    public void setElemGroupDataType(ElemNode otherElem)
    {
        setElemType(otherElem.getElemType());
        setGroupType(otherElem.getGroupType());
        setDataType(otherElem.getDataType());
    }

    public boolean isRowElem()
    {
        if (getStructNode().getRowElem() == this)
        {
            return true;
        }
        return false;
    }

    public ElemNode getInheritedElem()
    {
        return _inheritedElem;
    }

    public void setInheritedElem(ElemNode elem)
    {
        _inheritedElem = elem;
    }

    public ElemNode getInheritedElemAtInheritsFrom()
    {
        return _inheritedElemAtInheritsFrom;
    }

    public void setInheritedElemAtInheritsFrom(ElemNode elem)
    {
        _inheritedElemAtInheritsFrom = elem;
    }

    private void setIconType(int type)
    {
        _iconType = type;
        if (type != -1)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("setIconType: " + this + " type: " + _iconType);
            }
        }
    }

    /**
     * The icon type is cached. While no struct node is set, the uncalculated negative value is
     * returned and nothing is cached.
     */
    public int getIconType()
    {
        // A negative icon type means it still has to be calculated
        if (_iconType > -1)
        {
            return _iconType;
        }

        if (getStructNode() == null)
        {
            return logIconType(1);
        }

        // New in child is checked before modified in child, so it takes precedence. 0 means
        // neither.
        setIconType(0);

        if (isNewInChild())
        {
            setIconType(1);
        }
        else if (isModifiedInChild())
        {
            setIconType(2);
        }

        return logIconType(5);
    }

    private int logIconType(int where)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("getIconType: " + this + " iconType: " + _iconType
                    + " where: " + where);
        }
        return _iconType;
    }

    public void setExcluded(boolean excluded)
    {
        if (excluded)
        {
            _elemflags |= 0x100;
        }
        else
        {
            _elemflags &= ~0x100;
        }
    }

    public boolean isExcluded()
    {
        if ((_elemflags & 0x100) != 0)
        {
            return true;
        }
        return false;
    }

    public void setOtherCompareJunk(String junk)
    {
        _otherCompareJunk = junk;
    }

    public String getOtherCompareJunk()
    {
        return _otherCompareJunk;
    }

    /**
     * Children are brought up to date by conditionalValidate with option 33 before they are read.
     * The other child accessors below do the same.
     */
    public Iterator children()
    {
        // Make sure the children are set up before they are accessed
        conditionalValidate(null, 33);
        return super.children();
    }

    public Object[] childrenArray()
    {
        conditionalValidate(null, 33);
        return super.childrenArray();
    }

    public Object[] allChildrenArray()
    {
        conditionalValidate(null, 33);
        return super.allChildrenArray();
    }

    public Iterator allChildren()
    {
        conditionalValidate(null, 33);
        return super.allChildren();
    }

    public int getChildCount()
    {
        conditionalValidate(null, 33);
        return super.getChildCount();
    }

    /**
     * Reads the child count without triggering conditionalValidate.
     */
    protected int getChildCountSuper()
    {
        return super.getChildCount();
    }

    /**
     * The read-only bit is cleared first, so it always reflects the latest check.
     * super.getChildCount avoids triggering validation here.
     */
    private boolean canUseReadOnly()
    {
        _elemflags &= ~0x200;
        if (super.getChildCount() != 0)
        {
            // Has children, so we're editable
            return false;
        }

        if (isDifferentFromInherited())
        {
            return false;
        }

        // Read-only applies only to a childless, unmodified elem with a usable inherits from root
        // that is not a recursive inherits.
        if (hasInheritsFrom() && getInheritsFrom().getRootElem() != null
                && _recursiveInheritElem == null)
        {
            _elemflags |= 0x200;
            return true;
        }

        return false;
    }
}
