package com.valtano.transform.struct;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.SubReferenced;
import com.valtano.base.TreePath;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.talend.transform.runtime.api.ExecutionStatus;

/**
 * Element of a struct tree. Besides naming it carries inheritance state: saved clones of the
 * inherited and derived element, each detached from any struct, and an optional recursive-inherit
 * element that must sit in the same struct.
 */
public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode
{
    private static final Log     _log                        = LoggerSupport.makeLogger();

    /**
     * The structure that this node is a part of.
     */
    protected StructNode         _structNode;

    // Always cloned so it has no struct
    protected ElemNode           _savedOrigCopy;

    // Always cloned so it has no struct
    protected ElemNode           _savedOrigCopyAtInheritsFrom;

    // Always cloned so it has no struct
    protected ElemNode           _savedDerivedCopy;

    /**
     * Flags for this node.
     */
    private int                  _elemflags;

    /**
     * The element this one is recursively inherited from, in the same struct.
     */
    protected ElemNode           _recursiveInheritElem;

    // This is the element that is inherited at the point of the inheritance
    protected ElemNode           _inheritedElem;

    // This is the element that is inherited at the point of the inheritance,
    // as hooked up under the "recursive" node
    protected ElemNode           _inheritedElemAtInheritsFrom;

    /**
     * Characters are checked first. A rename is refused only when an existing name actually
     * changes, so a first naming or setting the same name passes. Only then is a prefixed name
     * resolved, and the resolved result is what gets stored.
     */
    @Override
    public void setName(String name)
    {
        if (name != null)
        {
            // if name is not null, we'll check for valid characters in it
            checkNameChars(name);
        }

        if ((_name != null) && !StringUtils.equals(_name, name) && isNameChangeForbidden())
        {
            String error = Messages.ElemNode_CantRenameElemInChild;
            _log.debug(error);
            throw new DesignException(
                111, error);
        }

        if (needsNsCheck(name))
        {
            name = checkNameNamespace(name);
        }
        setNameNoCheck(name);
    }

    /**
     * Sets the name but does not do any checking.
     */
    public void setNameNoCheck(String name)
    {
        super.setName(name);
    }

    /**
     * A name that has a prefix in it (i.e. "ns:foo") needs its namespace
     * checked, unless this is a text node.
     */
    public boolean needsNsCheck(String name)
    {
        // "ns:foo" returns true, "foo" and null return false, and a type-5 node always returns
        // false.
        if ((name != null) && (getElemType() != 5)
            && (name.indexOf(':') >= 0))
        {
            return true;
        }
        return false;
    }

    @Override
    protected void setMainNodeNeedsRootIoExpr(boolean needs)
    {
        _structNode.setNeedsRootIoExpr(this, needs);
    }

    /**
     * The 0x20000 bit is tested before 0x1000, so it wins when both are set. Under 0x20000
     * namespaces are ignored and a saved derived copy gets a second chance. Under 0x1000
     * namespaces are compared, may be fixed, and a match marks the derived node used. With neither
     * bit, or no context, only names are compared.
     */
    @Override
    public boolean isIdEqualToDerived(BaseNode derived,
        CompareTreesContext context)
    {
        RuntimeElemNode derivedNsHolderElem = (RuntimeElemNode)derived;
        if (context != null)
        {
            if ((context._userData & 0x20000) != 0)
            {
                if (isIdEqual(derivedNsHolderElem,
                    (TransformCompareTreesContext)context, false))
                {
                    return true;
                }

                // See if this is inheriting directly an entire value from
                // another
                ElemNode derivedElem = (ElemNode)derived;
                // The fallback applies only to a derived element inheriting with copy rule 31 that
                // has a saved derived copy; otherwise the result is false.
                if (derivedElem.hasInheritsFrom()
                    && (derivedElem.getInheritsFromCopyRule() == 31)
                    && (derivedElem.getSavedDerivedCopy() != null))
                {
                    derivedNsHolderElem = derivedElem.getSavedDerivedCopy();

                    if (isIdEqual(derivedNsHolderElem,
                        (TransformCompareTreesContext)context, false))
                    {
                        return true;
                    }
                }
                return false;
            }
            else if ((context._userData & 0x1000) != 0)
            {
                boolean retVal = isIdEqual(derivedNsHolderElem,
                    (TransformCompareTreesContext)context, true);
                if (retVal)
                {
                    derivedNsHolderElem.markUsed();
                }
                return retVal;
            }
        }

        return isIdEqual(derivedNsHolderElem, null, false);
    }

    // Compares the names (and the namespaces if asked to); a namespace
    // mismatch may be fixed in 'other', in which case true is returned
    private boolean isIdEqual(NamespaceHolderElem other,
        TransformCompareTreesContext context, boolean considerNamespace)
    {
        // A stored name that still has a prefix is compared with the other's full name, so "ns:a"
        // matches only a qualified name "ns:a". Namespace fixing is never reached on this path.
        String localName = getLocalName();

        // If the name includes the prefix, then we must do the comparison
        // with the full name
        if ((localName != null) && (localName.indexOf(':') >= 0))
        {
            if (!StringUtils.equals(localName, other.getName()))
            {
                return false;
            }
            return true;
        }

        if (!StringUtils.equals(localName, other.getLocalName()))
        {
            return false;
        }

        if (!considerNamespace)
        {
            // If don't care about namespace mismatches, call the names equal
            return true;
        }

        // Nodes that are not visible don't get their namespace compared/fixed
        if (!isVisible() && !other.isVisible())
        {
            // Both sides must be hidden to skip the check; if only one is hidden, the URIs are
            // still compared.
            return true;
        }

        String namespaceUri = getNamespaceUri();
        String otherNamespaceUri = other.getNamespaceUri();
        if (!StringUtils.equals(namespaceUri, otherNamespaceUri))
        {
            // An attribute with no actual URI is not considered a mismatch
            if ((getElemType() == 1)
                && (getNamespaceUri(true) == null))
            {
                return true;
            }

            // Without a context, any URI mismatch is simply unequal; nothing is fixed.
            if ((context == null) || !context._autoFixNamespaceMismatch)
            {
                return false;
            }

            // We're fixing it, record it and change the 'other' node
            StatusItemImpl se = context._results.addItem(
                2,
                16);

            se.setTransient(true);
            se.setText(Messages.ElemNode_SourceNodeNamespaceUri + namespaceUri
                + Messages.ElemNode_UriThatWasReplaced + otherNamespaceUri);

            // Form the path to 'other'
            se.addNode(other);

            // Form the path to 'this'
            se.addNode(105, this);
            // The low two bits of the user data pick the side, e.g. 0x1001 gives side 1.
            se.setSide(context._userData & 3);

            // The other node is changed in place and marked modified, so a comparison can edit the
            // other tree before reporting the pair equal.
            other.setNamespaceUri(namespaceUri, getStructNode().
                getXmlRepRuntime(null));
            other.modified(0);

            return true;
        }

        return true;
    }

    @Override
    public String getLocalName()
    {
        return _name;
    }

    /**
     * Outside a struct the bare stored name is returned; inside one, the struct builds the
     * qualified name. The result can therefore change after setStructNode.
     */
    @Override
    public String getName()
    {
        if (getStructNode() == null)
        {
            return super.getName();
        }
        return getStructNode().getElemQName(super.getName(), this);
    }

    @Override
    public String getName(Map<String, NamespaceNode> nsNodeMap)
    {
        return getName(nsNodeMap, null);
    }

    public String getName(Map<String, NamespaceNode> nsNodeMap,
        String namespaceUri)
    {
        return NamespaceHolderDelegate.makeQName(this,
            nsNodeMap, getNamespaceUriForRuntime(), getLocalName());
    }

    @Override
    public String getNamespaceUri()
    {
        return getNamespaceUri(false);
    }

    /**
     * Returns null whenever the element has no struct, whatever ignoreDefault says.
     */
    @Override
    public String getNamespaceUri(boolean ignoreDefault)
    {
        if (getStructNode() == null)
        {
            return null;
        }
        // NOTE: Default namespaces don't apply to attributes
        if (_elemType == 1)
        {
            ignoreDefault = true;
        }

        return getStructNode().getElemNamespaceUri(this, ignoreDefault);
    }

    public NamespaceNode getNamespaceNode()
    {
        if (getStructNode() == null)
        {
            return null;
        }
        return getStructNode().getElemNamespace(this);
    }

    @Override
    public String getXpathName(Map<String, NamespaceNode> nsNodeMap,
        String namespaceUri, int options, int qualifyingIndexOffset)
    {
        // Pass back the namespace used during execution
        namespaceUri = getNamespaceUriForRuntime();

        return super.getXpathName(nsNodeMap, namespaceUri, options,
            qualifyingIndexOffset);
    }

    protected boolean getNodeNameIndexComparator(BaseNode other)
    {
        // Elements are grouped according to their element type
        ElemNode otherElem = (ElemNode)other;
        if (getElemType() == otherElem.getElemType())
        {
            return true;
        }
        return false;
    }

    @Override
    public BaseMainNode getMainNode()
    {
        return _structNode;
    }

    public boolean isRetainThisDeletedNode()
    {
        // If this node is possibly inherited from some struct,
        // retain it as a deleted node
        if (isInheritsFromSomething())
        {
            return true;
        }
        return false;
    }

    /**
     * Returns a string defining the path with namespaces for debug
     */
    public static String getVisiblePathWithNamespaces(NamespaceHolderElem nsElem)
    {
        // Each step is "/", then "uri:" when the runtime URI is not blank, then the local name and
        // its index. A null path gives an empty string.
        TreePath tp = nsElem.getVisibleTreePathToRoot();
        if (tp == null)
        {
            return ""; //$NON-NLS-1$
        }
        StringBuffer s = new StringBuffer();
        int m = tp.getPathCount();
        for (int c = 0; c < m; c++)
        {
            NamespaceHolderElem nsPathElem = (NamespaceHolderElem)tp.
                getPathComponent(c);
            s.append("/"); //$NON-NLS-1$

            String uri = nsPathElem.getNamespaceUriForRuntime();
            if (StringUtils.isNotBlank(uri))
            {
                s.append(uri);
                s.append(":"); //$NON-NLS-1$
            }

            s.append(nsPathElem.getLocalName());
            nsPathElem.appendNodeIndex(s, '[', ']');
        }
        return s.toString();
    }

    // ///////////////////////////////////////////////
    // Inheritance
    // ///////////////////////////////////////////////

    // When _useChildrenOf is set, the children are taken from it
    @Override
    public List getReadOnlyVisibleChildren()
    {
        // A node delegating its children to itself would recurse forever, so that case is flagged
        // before delegating.
        if (_useChildrenOf == this)
        {
            Util.impossible("_useChildrenOf == this: " + this);
        }
        if (_useChildrenOf != null)
        {
            return _useChildrenOf.getReadOnlyVisibleChildren();
        }
        return super.getReadOnlyVisibleChildren();
    }

    @Override
    public List getReadOnlyChildren()
    {
        if (_useChildrenOf == this)
        {
            Util.impossible("_useChildrenOf == this: " + this);
        }
        if (_useChildrenOf != null)
        {
            return _useChildrenOf.getReadOnlyChildren();
        }
        return super.getReadOnlyChildren();
    }

    @Override
    public List getVisibleChildren()
    {
        if (_useChildrenOf == this)
        {
            Util.impossible("_useChildrenOf == this: " + this);
        }
        if (_useChildrenOf != null)
        {
            return _useChildrenOf.getVisibleChildren();
        }
        return super.getVisibleChildren();
    }

    // Does the element directly contain any character data
    // (i.e. is the element "mixed" in XML terms)
    @Override
    public boolean containsValues()
    {
        // Any non-zero group type gives false. Otherwise the first type-5 child gives true, and
        // having no children gives false.
        if (getGroupType() != 0)
        {
            return false;
        }
        int childCount = getReadOnlyChildCount();
        if (childCount > 0)
        {
            for (int i = 0; i < childCount; i++)
            {
                ElemNode child = (ElemNode)getReadOnlyChildAt(i);
                if (child.getElemType() == 5)
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * A repeat hit returns before visiting the children, so a subtree below a second reference is
     * not scanned and cyclic references end. With needSubReferences the set key is a SubReferenced
     * of the resource and this element, not the struct itself.
     */
    public void getReferencedStructs(Set set, boolean needSubReferences)
    {
        if (hasInheritsFrom() && isInheritsInThisStruct())
        {
            StructNode inheritsFrom = getInheritsFrom();

            if (needSubReferences)
            {
                Object ref = new SubReferenced(inheritsFrom.getResource(), this);
                if (set.contains(ref))
                {
                    return;
                }
                set.add(ref);
            }
            else
            {
                if (set.contains(inheritsFrom))
                {
                    return;
                }
                set.add(inheritsFrom);
            }
        }

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ElemNode)getChildAt(i)).getReferencedStructs(set,
                needSubReferences);
        }
    }

    protected void maybeMoveInherited(IFile oldStructFile, StructNode newStruct)
    {
        if ((_inheritsFromFile != null)
            && _inheritsFromFile.equals(oldStructFile))
        {
            setInheritsFromWithStatus(newStruct);
            modified(0);
        }
    }

    /**
     * The saved derived copy is retargeted too, since as a detached clone it keeps its own
     * inherits-from file.
     */
    public void moveReferencedStruct(IFile oldStructFile, StructNode newStruct)
    {
        maybeMoveInherited(oldStructFile, newStruct);
        if (_savedDerivedCopy != null)
        {
            _savedDerivedCopy.maybeMoveInherited(oldStructFile, newStruct);
        }
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ElemNode)getChildAt(i)).moveReferencedStruct(oldStructFile,
                newStruct);
        }
    }

    // //////////////////////////////////////////
    // Expression manipulation
    // //////////////////////////////////////////

    @Override
    public boolean isExprAllowedForUi(int index)
    {
        // Index 0 is also allowed when the element allows recursive expansion, even if
        // isExprAllowed denies it.
        boolean retValue = isExprAllowed(index, 3);

        // If the expr doesn't apply for this one, allow for recursive
        if (!retValue && (index == 0))
        {
            return allowsRecursiveExpand();
        }
        return retValue;
    }

    @Override
    public int getExprWeight(int index)
    {
        // Disallowed indexes weigh 0. Allowed indexes 0 to 7 have fixed weights, e.g. index 6 at
        // 60 outranks index 0 at 50. Any other index is flagged and weighs 0.
        if (!isExprAllowedForUi(index))
        {
            return 0;
        }

        switch (index)
        {
            case 0:
                return 50;

            case 1:
                return 30;

            case 2:
                return 20;

            case 3:
                return 19;

            case 4:
                return 10;

            case 5:
                return 15;

            case 6:
                return 60;

            case 7:
                return 10;
        }

        Util.impossible("Unknown expr index: " + index);
        return 0;
    }

    // Sometimes it is not actually set up...
    @Override
    public StructNode getStructNode()
    {
        return (StructNode)getMainNode();
    }

    public void setStructNode(StructNode argStructNode)
    {
        _structNode = argStructNode;
    }

    @Override
    public String getStructUserName()
    {
        if (_structNode == null)
        {
            return null;
        }
        return _structNode.getUserName();
    }

    /**
     * Sets the struct node - on each child recursively.
     */
    public void setStructNodeWithChildren(StructNode structNode)
    {
        setStructNode(structNode);
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ElemNode)getChildAt(i)).setStructNodeWithChildren(structNode);
        }
    }

    @Override
    public boolean isDefaultValue()
    {
        // The default value lives in expression slot 6, so any expression there counts, not only
        // one built by setDefaultValue.
        if (getExpr(6) != null)
        {
            return true;
        }
        return false;
    }

    public void setDefaultValue(String value)
    {
        // A null value clears slot 6. Otherwise "abc" becomes Constant(["abc"]).
        if (value == null)
        {
            try
            {
                setExprText(6, null);
            }
            catch (ExprParseException e)
            {
                // can't happen
                Util.impossible(e);
            }
            return;
        }

        // Create an expression that will output the value
        String text = "Constant([\"" + value + "\"])";

        try
        {
            // Without a main node, the text is stored through setExprTextInternal, skipping the
            // checking that setExprText does.
            if (getMainNode() != null)
            {
                setExprText(6, text);
            }
            else
            {
                // No main node, so don't check
                setExprTextInternal(6, text);
            }
        }
        catch (ExprParseException ex)
        {
            // should never happen
            Util.impossible(ex);
        }

    }

    // ////////////////////////////////////////////////////////////////////////
    // /// Special - "recursive" nodes
    // ////////////////////////////////////////////////////////////////////////

    private void setupSavedOrig()
    {
        // A saved original is a detached clone. Its struct, recursive link, own saved copies and
        // child delegation are cleared, so it cannot reach back into the live tree.
        setStructNode(null);

        clearRecursiveInheritElem();
        setSavedOrigCopy(null);
        setSavedOrigCopyAtInheritsFrom(null);

        setUseChildrenOf(null);
    }

    public void saveOrigCopy()
    {
        saveOrigCopy(true);
    }

    public void saveOrigCopyIncludingChildren()
    {
        // Always save the orig for each node
        saveOrigCopy(true);
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ElemNode childElem = (ElemNode)getChildAt(i);
            childElem.saveOrigCopyIncludingChildren();
        }
    }

    /**
     * Each copy is taken only when its inherited element exists. With overwrite false, an existing
     * copy is kept so the first snapshot survives.
     */
    protected void saveOrigCopy(boolean overwrite)
    {
        if ((_inheritedElem != null)
            && ((_savedOrigCopy == null) || overwrite))
        {
            _log.debug("saveOrigCopy");
            _savedOrigCopy = (ElemNode)_inheritedElem.cloneNode(1);
            _savedOrigCopy.setupSavedOrig();
        }
        if ((_inheritedElemAtInheritsFrom != null)
            && ((_savedOrigCopyAtInheritsFrom == null) || overwrite))
        {
            _log.debug("saveOrigCopy AtInheritsElem");
            _savedOrigCopyAtInheritsFrom = (ElemNode)_inheritedElemAtInheritsFrom.
                cloneNode(1);
            _savedOrigCopyAtInheritsFrom.setupSavedOrig();
        }
    }

    protected void saveDerivedCopy()
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("saveDerivedCopy: " + this);
        }
        // This is retaken on every call, replacing any earlier derived copy.
        _savedDerivedCopy = (ElemNode)cloneNode(1);
        _savedDerivedCopy.setStructNode(null);
        _savedDerivedCopy.setUseChildrenOf(null);
        _savedDerivedCopy.clearRecursiveInheritElem();
    }

    protected void clearoutSavedCopies()
    {
        setSavedDerivedCopy(null);
        setSavedOrigCopy(null);
        setSavedOrigCopyAtInheritsFrom(null);
    }

    /**
     * Unlike clearoutSavedCopies, this also drops the inherited and recursive links, and it
     * recurses into every child.
     */
    protected void clearoutInheritance()
    {
        setSavedOrigCopyAtInheritsFrom(null);
        setSavedOrigCopy(null);
        setSavedDerivedCopy(null);
        setInheritedElem(null);
        setInheritedElemAtInheritsFrom(null);
        clearRecursiveInheritElem();
        Iterator<ElemNode> it = allChildren();
        for (; it.hasNext();)
        {
            ElemNode childElem = (ElemNode)it.next();
            childElem.clearoutInheritance();
        }
    }

    public ElemNode getRecursiveInheritElem()
    {
        return _recursiveInheritElem;
    }

    public void clearRecursiveInheritElem()
    {
        setRecursiveInheritElem(null, false, null);
    }

    /**
     * The original is saved only when the link goes from null to non-null, and with overwrite
     * false, so an earlier snapshot is kept. Switching from one recursive element to another never
     * replaces the snapshot used to undo. The same-struct rule is checked both before and after
     * the assignment.
     */
    public void setRecursiveInheritElem(ElemNode recursiveInheritElem,
        boolean newNode, TransformCompareTreesContext context)
    {
        if (recursiveInheritElem != null)
        {
            if (recursiveInheritElem.getStructNode() != getStructNode())
            {
                Util.impossible("RecursiveInheritElem must be in the same struct");
            }

            // If previous was null, save the orig so we can undo
            if (_recursiveInheritElem == null)
            {
                saveOrigCopy(false);

                int copyRule;
                if (newNode)
                {
                    // For a new node the copy rule comes from the element being inherited;
                    // otherwise the node's own rule is used.
                    copyRule = recursiveInheritElem.getInheritsFromCopyRule();
                }
                else
                {
                    copyRule = getInheritsFromCopyRule();
                }

                // A copy rule of 0 links without copying anything from the saved original.
                if (copyRule != 0)
                {
                    // The copy taken at the inherits-from point is preferred over the plain saved
                    // original when both exist.
                    checkAndSetFromOrig(recursiveInheritElem,
                        ((getSavedOrigCopyAtInheritsFrom() != null) ? 
                            getSavedOrigCopyAtInheritsFrom() : getSavedOrigCopy()),
                        copyRule, false,
                        isNeedInheritInit(), context);
                }
            }
        }
        // This is assigned even for null, so clearRecursiveInheritElem only drops the link and
        // restores nothing.
        _recursiveInheritElem = recursiveInheritElem;

        if ((_recursiveInheritElem != null)
            && (_recursiveInheritElem.getStructNode() != getStructNode()))
        {
            Util.impossible("RecursiveInheritElem not in this struct");
        }
    }

    /**
     * Only bit 1 of the flags changes; 0x40 and other bits are left alone.
     */
    protected void setInheritsInThisStruct(boolean inherits)
    {
        if (inherits)
        {
            _elemflags |= 1;
        }
        else
        {
            _elemflags &= ~1;
        }
    }

    protected boolean isInheritsInThisStruct()
    {
        if ((_elemflags & 1) != 0)
        {
            return true;
        }
        return false;
    }

    protected void setMaybeDifferentFromInherited(boolean maybe)
    {
        if (maybe)
        {
            _elemflags |= 0x40;
        }
        else
        {
            _elemflags &= ~0x40;
        }
    }

    protected boolean isMaybeDifferentFromInherited()
    {
        if ((_elemflags & 0x40) != 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public String getInheritsFromUserName()
    {
        if (hasInheritsFrom())
        {
            return getInheritsFrom().getUserName();
        }
        return null;
    }

    public void setupNestedInheritsFrom(StructNode inherit)
    {
        setInheritsFromFile(inherit.getResource());
    }

    // Shows the results in the editor if setting the inheritance failed
    public void setInheritsFrom(StructNode inherit)
    {
        // The failure is shown only when an editor is available; otherwise the status is dropped
        // here.
        ExecutionStatusImpl status = setInheritsFromWithStatus(inherit);
        if (!status.isOK())
        {
            RuntimeEditor editor = (RuntimeEditor)getEditor();
            if (editor != null)
            {
                editor.showResultsDialog(Messages.ElemNode_ErrorSettingInheritance, status);
            }
        }
    }

    public ExecutionStatusImpl setInheritsFromWithStatus(StructNode inherit)
    {
        return setInheritsFrom(inherit, null, 5, false);
    }

    public ExecutionStatus setInheritsFrom(StructNode inherit, int validate)
    {
        return setInheritsFrom(inherit, null, validate, false);
    }

    public ExecutionStatusImpl setInheritsFrom(StructNode inherit, int validate, boolean reset)
    {
        return setInheritsFrom(inherit, null, validate, false);
    }
}
