package com.valtano.transform.expr;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import org.eclipse.core.runtime.IStatus;

/**
 * Represents a reference to an Elem node either map elem in a standard map or an
 * elem of a TransformContext.
 */
public class ExprElemRefNode extends ExprRefCommonNode 
{
    private static final Log _log = LoggerSupport.makeLogger();

    public ExprElemRefNode(BaseTypeNode typeNode) 
    {
        super(typeNode);
    }

    @Override
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction) throws PasteException
    {
        throw new PasteException(Messages.ExprElemRefNode_ElemRefCantHaveChildren);
    }

    @Override
    protected void exportElemText(StringBuffer sb, int options) 
    {
        // A resolved ref exports the ELEMREF prefix followed by the target's identifying path. An
        // unresolved ref exports its raw invalid text instead. If there is neither, nothing is
        // appended.
        if (getReferencedNode() != null) 
        {
            sb.append(ExprParser.ELEMREF);
            sb.append(getReferencedNode().getIdentifyingPath());
        } 
        else if (_invalidText != null) 
        {
            sb.append(_invalidText);
        }
    }

    @Override
    public boolean validate(ExecutionStatusInternal results, int userData) 
    {
        // Resolution of the invalid text is retried against the struct of the enclosing node's
        // main node, so a ref whose elem now exists becomes valid again. The main node must be a
        // StructNode or the cast fails.
        if (_invalidText != null) 
        {
            StructNode structNode =
                (StructNode) getEnclosingNode().getMainNode();
            ElemNode elemNode = structNode.findElem(_invalidText);
            if (elemNode != null) 
            {
                _invalidText = null;
                setReferencedNode(elemNode);
            }
        }

        // A ref that is still unresolved is reported, with the side taken from the low two bits of
        // userData, and its referenced node is cleared.
        if (_invalidText != null) 
        {
            StatusItemImpl re =
                results.addItem(IStatus.WARNING,
                    109);

            re.setSide(userData & 3);
            re.setText(Messages.ExprMapElemRefNode_referencedMapelem +
                      _invalidText);
            re.addNode(getEnclosingNode());
            setReferencedNode(null);
        }

        return super.validate(results, userData);
    }

    @Override
    public void fixupExprTree(ExprHolderNodeImpl.FixupContext context) 
    {
        // For a standard map, the ref is moved from an elem used by the parent map to the
        // same-named elem under the child map's corresponding map elem.
        if (context instanceof StandardMapNodeImpl.FixupContext) 
        {
            StandardMapNodeImpl.FixupContext fc =
                (StandardMapNodeImpl.FixupContext) context;

            if (_log.isDebugEnabled())
                _log.debug("fixupElemRefs: " +
                           this +
                           " looking for: " +
                           getReferencedNode());

            // TODO - This is not right, but won't break too
            // badly, need to establish which extended map is used and use
            // that map elem
            if (_invalidText != null) 
            {
                _log.debug("fixupElemRefs: invalid elem ref, doing nothing");
                return;
            }

            // Find the corresponding mapElem in the parent map,
            // then find out which mapelem that maps to in the child map

            MapNode parentMap = fc._parentMap;

            // Find the parent of our referenced node, this is the one
            // that maps to the base map
            ElemNode parentElem =
                (ElemNode) getReferencedNode().getParentBaseNode();
            // The referenced elem needs a parent, because the parent is what is looked up as a map
            // elem. A root elem has none.
            if (parentElem == null)
                Util.impossible("Reference to root elem: " +
                                getReferencedNode() +
                                " enc: " +
                                getEnclosingNode());

            String parentPath = parentElem.getIdentifyingPath();

            MapElemNode parentMapElem = null;
            // See if the elem node is based on the input or output
            parentMapElem =
                (MapElemNode) parentMap.getInputMapElem().findChildByPath(parentPath);
            // The output side is searched only when the input side has no map elem at this path.
            if (parentMapElem == null)
                parentMapElem =
                    (MapElemNode) parentMap.getOutputMapElem().findChildByPath(parentPath);

            if (parentMapElem == null)
                Util.impossible("Can't find childMapElem in map: " +
                                getReferencedNode() +
                                " enc: " +
                                getEnclosingNode() +
                                " path: " +
                                parentPath);

            // Find the corresponding child map elem
            MapElemNode childParentMapElem =
                (MapElemNode) fc._parentToChildLookup.getInheritedChild(parentMapElem);

            // If there is no elem node to use, this maps to a constant
            ElemNode childParentElem =
                childParentMapElem.getElemNodeToUse(null);

            ElemNode childElem = null;
            if (childParentElem != null) 
            {
                childElem =
                    (ElemNode) childParentElem.findChildByName(getReferencedNode().getName());
            }
            // There is no child elem when the child map elem has no elem node, for example when it
            // maps to a constant, or when no child has the same name. The ref then keeps the old
            // node's toString as invalid text and is reported.
            if (childElem == null) 
            {
                // We don't have an elem node to refer to
                StatusItemImpl re =
                    fc._results.addItem(IStatus.ERROR,
                        102);
                re.setSide(fc._userData & 3);
                re.addNode(101,
                    getEnclosingNode());
                re.addNode(104,
                    getReferencedNode());
                // mark the expression text as invalid
                _invalidText = getReferencedNode().toString();
                setReferencedNode(null);
            } 
            else 
            {                
                if (_log.isDebugEnabled())
                    _log.debug("fixupElemRefs: " +
                               this +
                               " fixing from: " +
                               getReferencedNode() +
                               " to: " +
                               childElem);
                // New node we're pointing to - note that we don't possibly
                // point to a mapped constant
                setReferencedNode(childElem);
            }
        } 
        else if (context instanceof ElemNode.FixupContext) 
        {
            // For an elem fixup, the ref's path is rebased onto the child struct root and looked
            // up again.
            ElemNode.FixupContext fc = (ElemNode.FixupContext) context;
            
            // If the elem is invalid, this is fixed up later
            if (_referencedNode == null ) 
            {
                // An invalid ref has no node to rebase. It keeps its invalid text, and
                // super.fixupExprTree is skipped.
                return;
            }
            
            // The elem path should look like this: /<main>|/<rootName>/[s-|t-]<dataElemPath>/<attr>
            // The s- or t- are truncated if there is only a type, or if there is only one type.
            // We can get rid of the last part of the path that is the actual elem name (given that
            // we have a reference to the actual node we want)
            String path = _referencedNode.getIdentifyingPath();
            // This keeps the last count-1 components of the path. For example, a path of 4
            // components yields its last 3, which are appended to the child root's path.
            path =
                PathUtils.getLastComponents(PathUtils.getPathComponentCount(path)
                                                - 1,
                    path);

            // Attach the path from our context, note that the path returned does not end in a '/'
            path = fc._childStructRoot.getIdentifyingPath() + path;
            
            // If the path is not correct, the node will not be found
            RuntimeElemNode node =
                fc._childStructRoot.getStructNode().findElem(path);

            // If the rebased path is not found, the computed path becomes the invalid text, so the
            // export shows what was looked for.
            if (node == null) 
            {
                StatusItemImpl re =
                    fc._results.addItem(IStatus.ERROR,
                        414);
                re.addNode(101,
                    getEnclosingNode());
                re.addNode(104,
                    getReferencedNode());
                // Mark the expression text as invalid
                _invalidText = path;
                setReferencedNode(null);
            } 
            else 
            {
                setReferencedNode(node);
            }
        }

        // Both early returns above skip this call.
        super.fixupExprTree(context);
    }
}
