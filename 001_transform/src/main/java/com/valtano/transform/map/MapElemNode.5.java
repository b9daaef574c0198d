package com.valtano.transform.map;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.Environment;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.functions.IoReadNode;
import com.valtano.transform.func.functions.IoWriteNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;

public class MapElemNode extends RuntimeElemNodeImpl implements Compatibility, NamespaceHolderElem, IsInput,
        HasChildrenToShow {
    private static final Log _log = LoggerSupport.makeLogger();

    protected ElemNode _elemNode;

    public BaseNode getPropertiesNode() {
        if (_elemNode != null) {
            return getElemNodeToUse(null);
        }

        return this;
    }

    public void doProperties(IBaseTree tree, PropertyResultListener prl, TreeActionComposite cAction) {
        if (_elemNode != null) {
            getElemNodeToUse(null).doProperties(tree, prl, cAction);
            return;
        }

        getEditor().showPropertySheetReadOnly(this);
    }

    public int getPreferredTransferAction(IBaseTree tree, int transferAction, BaseNode targetNode) {
        // A transfer action with bit 1 set is preferred as action 2
        if ((transferAction & 1) != 0) {
            return 2;
        }

        return transferAction;
    }

    public static interface GuiHandler {
        /**
         * Offers to use one of the possible inherited maps.
         * 
         * @param mapElem
         * @param otherMapElem
         * @param possibleMaps
         * @param cAction
         */
        public boolean offerMapInheritance(MapElemNode mapElem, MapElemNode otherMapElem, Set<IFile> possibleMaps,
                TreeActionComposite cAction);

        /**
         * Offers to extract the mapping.
         * 
         * @param mapElem
         * @param otherMapElem
         */
        public void offerMapExtraction(MapElemNode mapElem, MapElemNode otherMapElem);
    }

    /**
     * Checks for a potential loop in the mappings for output node to output node
     * mappings.
     * 
     * @param sourceMapElem
     *            where the value came from
     * @param startNode
     * @param pasteNode
     * @throws DesignException
     */
    public void checkForOutputLoop(MapElemNode sourceMapElem, ExprNode startNode, ExprNode pasteNode)
            throws DesignException {
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("checkForOutputLoop: ").append(this).append(" sourceMapElem: ").append(
                    sourceMapElem).append(" startNode: ").append(startNode).toString());
        }

        // No loop check if the paste node or one of its ancestors is allowed for output
        ExprNode parentPasteNode = pasteNode;
        // Walks up from the paste point. If any enclosing expression accepts output references, a
        // loop cannot come from this paste and the check stops.
        while (parentPasteNode != null) {
            if (isExprAllowedForOutput(parentPasteNode)) {
                return;
            }

            parentPasteNode = (ExprNode) parentPasteNode.getParentBaseNode();
        }

        // Referencing the source element from itself would make its value depend on itself.
        if (this == sourceMapElem) {
            String message = NLS.bind(Messages.MapElemNode_UsingOutputElemLoop, sourceMapElem);
            throw new DesignException(102, sourceMapElem, message);
        }

        if (startNode == null) {
            return;
        }

        if (startNode instanceof ExprMapElemRefNode) {
            ExprMapElemRefNode mapElemRefNode = (ExprMapElemRefNode) startNode;
            MapElemNode mapElem = mapElemRefNode.getMapElem();
            if (mapElem == null) {
                return;
            }

            // If a referenced map element is this node, the source's value reaches back here and
            // forms a cycle.
            if (mapElem == this) {
                String message = NLS.bind(Messages.MapElemNode_UsingOutputElemLoop, sourceMapElem);
                throw new DesignException(102, sourceMapElem, message);
            }

            // Now go through the mapElem's value expression, since it may have
            // loops
            checkForOutputLoop(sourceMapElem, mapElem.getExpr(6), null);
            return;
        }

        int len = startNode.getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            ExprNode child = (ExprNode) startNode.getReadOnlyChildAt(i);

            // If the child is allowed for output, don't search for loops below it
            if (!isExprAllowedForOutput(child)) {
                checkForOutputLoop(sourceMapElem, child, null);
            }
        }
    }

    @Override
    protected void doPasteSubclass(IBaseTree tree, final BaseNodeImpl sourceNode,
            final int transferAction, int position, String newName, final TreeActionComposite outerCAction) {
        // These transfer actions use the default paste
        if ((transferAction & 0x70) != 0) {
            super.doPasteSubclass(tree, sourceNode, transferAction, position, newName, outerCAction);
            return;
        }

        // With bit 0x80, the source is cast to MapElemNode without a check.
        if ((transferAction & 0x80) != 0) {
            // Copy from the subtree of the source map elem
            final MapElemNode sourceMapElem = (MapElemNode) sourceNode;
            String label = new StringBuilder(Messages.MapElemNode_DropPasteMapElem).append(sourceMapElem).append(
                    Messages.MapElemNode_on).append(this).toString();

            final TreeActionComposite cAction = new TreeActionComposite(label, getEditor());
            if (outerCAction != null) {
                outerCAction.add(cAction);
            }

            java.lang.Runnable moveRunnable = new java.lang.Runnable() {
                public void run() {
                    try {
                        processCopyFromSubtree(cAction, sourceMapElem, transferAction, 0, null);
                        // The actions are collected first and executed together, so a failure
                        // partway through can be undone as one unit.
                        cAction.doAction();
                    } catch (PasteException se) {
                        // Undo the actions that happened so far
                        try {
                            // On failure, everything done so far is rolled back and an error is
                            // shown. The exception is not rethrown here.
                            cAction.undo(null, null);
                        } catch (ExecutionException ex1) {
                            Util.impossible(ex1);
                        }
                        getRuntime().showError(Messages.MapElemNode_0, se);
                    }
                }
            };

            getRuntime().showWaitCursorWhileProgress(moveRunnable, Messages.MapElemNode_1, 16);
        } else {
            final RuntimeEditor e = (RuntimeEditor) getEditor();

            if (tree != null) {
                // Pasting into the input tree is ignored
                if (tree.getType() == 3) {
                    throw new PasteException(Messages.MapElemNode_IgnoredTargetInputTree);
                }

                if (tree.getNumber() == 5) {
                    // In tree number 5, a write IO function cannot go onto an input element and a
                    // read IO function cannot go onto an output element.
                    if (sourceNode instanceof IoWriteNode && isInput()) {
                        throw new PasteException(Messages.MapElemNode_CannotUseWriteIo, true);
                    }

                    if (sourceNode instanceof IoReadNode && !isInput()) {
                        throw new PasteException(Messages.MapElemNode_CannotUseReadIo, true);
                    }
                }

                // Tree type 4 pastes go to the value expression tree
                if (tree.getType() == 4) {
                    // A paste aimed at a type-4 tree is redirected to the value expression tree
                    // (6). This happens after the tree-number checks, which still see the original
                    // tree.
                    tree = e.getExprTree(6);
                }
            }

            TransformMainNode tm = (TransformMainNode) getMainNode();

            // During parsing state 8 the structure element may not exist yet, so the check is
            // skipped.
            if (!tm.isInParsingState(8)
                    && !isStructElemExists()) {
                throw new PasteException(Messages.MapElemNode_IgnoredStructElemNotExist);
            }

            boolean doPasteToOutput = false;

            if (sourceNode instanceof ElemNode && ((ElemNode) sourceNode).getElemType() == 5) {
                doPasteToOutput = true;
            }

            // A map element dropped with no tree, or onto tree 6, must exist and must belong to
            // the same map. An output source is also checked so that it does not close a reference
            // loop back to this node.
            if (sourceNode instanceof MapElemNode && (tree == null || (tree.getNumber() == 6))) {
                MapElemNode sourceMapElem = (MapElemNode) sourceNode;

                if (!sourceMapElem.isStructElemExists()) {
                    throw new PasteException(Messages.MapElemNode_CannotReferToInvalidMapElem);
                }

                if (sourceMapElem.getMapNode() != getMapNode()) {
                    throw new PasteException(Messages.MapElemNode_CannotPasteFromOtherMap);
                }

                if (!sourceMapElem.isInput()) {
                    // Handle the case that we are dropping map elem B back into map elem A
                    // B has an expr that references A which has expr that references B ...
                    // This is a loop, so complain
                    checkForOutputLoop(sourceMapElem, sourceMapElem.getExpr(6), null);
                }

                doPasteToOutput = true;
            }

            if (doPasteToOutput) {
                String label = "";
                // The label is built only when the GUI is being updated; otherwise it stays empty.
                if (!getRuntime().isSuppressGuiUpdate()) {
                    label = new StringBuilder(Messages.MapElemNode_DropPasteMapElem).append(sourceNode).append(
                            Messages.MapElemNode_on).append(this).toString();
                }

                final TreeActionComposite cAction = new TreeActionComposite(label, getEditor());
                if (outerCAction != null) {
                    outerCAction.add(cAction);
                }

                java.lang.Runnable execRunnable = new java.lang.Runnable() {
                    public void run() {
                        try {
                            // Validation options are set for the duration of the copy. The finally
                            // block always resets them, even when the paste fails.
                            setThreadUiValidateOptions(64);
                            startCondValidateAllow();

                            processCopyFromSubtree(cAction, (ExprHolderNode) sourceNode, transferAction, 0, null);
                            cAction.doAction();

                            // Expand the resulting value expression
                            ExprNode exprNode = getExpr(6);
                            if (exprNode != null) {
                                IBaseTree exprTree = exprNode.getTree();
                                if (exprTree != null) {
                                    exprTree.expandNodeAndChildren(exprNode);
                                }
                            }
                        } catch (PasteException se) {
                            // Undo the actions that happened so far
                            try {
                                cAction.undo(null, null);
                            } catch (ExecutionException ex1) {
                                Util.impossible(ex1);
                            }
                            // After undoing, the exception is rethrown so the caller of the
                            // progress runnable sees the failure. This differs from the 0x80
                            // branch, which only reports it.
                            throw se;
                        } finally {
                            endCondValidateAllow();
                            setThreadUiValidateOptions(0);
                        }
                    }
                };

                getRuntime().showWaitCursorWhileProgress(execRunnable, Messages.MapElemNode_ProcesingMappingInputToOutput,
                        18);

                try {
                    // The refresh runs with conditional validation suppressed. The matching end
                    // call is in the finally block, so the counter stays balanced.
                    startCondValidateIgnore();
                    fireRefresh();
                } finally {
                    endCondValidateIgnore();
                }
                return;
            }

            if (sourceNode instanceof FuncNode) {
                // A function needs a tree to be pasted into
                if (tree == null) {
                    throw new PasteException(Messages.MapElemNode_IgnoredValueNotAllowed);
                }

                // A function cannot be pasted into the value tree when a value expression already
                // exists.
                if (tree == e.getExprTree(6) && getExpr(6) != null) {
                    throw new PasteException(Messages.MapElemNode_IgnoredAlreadyHasValue);
                }

                // Let the function take responsibility for what it wants to do
                ((FuncTypeNode) findType(210)).doPasteFuncOnEnclosing(this, tree,
                        (FuncNode) sourceNode, outerCAction, tree.getNumber());
                return;
            }

            if (sourceNode instanceof ExprNode) {
                // Let the normal default paste take place
                super.doPasteSubclass(tree, sourceNode, transferAction, position, newName, outerCAction);
                return;
            }

            throw new PasteException(NLS.bind(Messages.MapElemNode_NodeCannotBePastedHere, sourceNode));
        }
    }

    protected void processNonContainer(TreeActionComposite compAction,
            ExprHolderNode sourceElemNodeP, int transferAction, int depth) {
        // Copying never overwrites an existing value expression.
        if (getExpr(6) != null) {
            if (_log.isDebugEnabled()) {
                _log.debug(new StringBuilder("Ignored, there is already a value expr: ").append(this).toString());
            }
            return;
        }

        RuntimeEngineInternal runtime = (RuntimeEngineInternal) getRuntime();

        try {
            // Without a structure element there is no data type to match, so nothing is copied.
            if (_elemNode == null) {
                return;
            }

            ElemNode sourceElem;
            MapElemNode sourceNode = null;
            if (sourceElemNodeP instanceof ElemNode) {
                sourceElem = (ElemNode) sourceElemNodeP;
            } else {
                sourceNode = (MapElemNode) sourceElemNodeP;
                sourceElem = sourceNode.getElemNode();
            }

            int myDataType = _elemNode.getDataType();

            // Incompatible data types are skipped silently, apart from the debug log; no error is
            // raised.
            if (!Types.isCompatible(sourceElem.getDataType(), myDataType)) {
                if (_log.isDebugEnabled()) {
                    _log.debug(new StringBuilder("Ignored, type incompatability: source: ").append(
                            Types.typeToString(sourceElem.getDataType())).append(" target type: ").append(
                            Types.typeToString(myDataType)).toString());
                }
                return;
            }

            // Check the iteration compatibility with the source
            if (sourceNode != null) {
                checkIterCompat(sourceNode);
            }

            FuncNode copyFunc = null;

            boolean useFirstArg = false;
            boolean showProperties = false;

            // Use the special concat function for element type 6
            if (_elemNode.getElemType() == 6) {
                copyFunc = runtime.findFunc("Special/AnyConcat"); //$NON-NLS-1$
            }
            else if (_elemNode.getGroupType() == 0 && sourceElem.getGroupType() == 0) {
                ElemNode thisFirstElem = null;
                ElemNode sourceFirstElem = null;

                if (_elemNode.getReadOnlyChildCount() > 0) {
                    thisFirstElem = (ElemNode) _elemNode.getReadOnlyChildAt(0);
                }

                if (sourceElem.getReadOnlyChildCount() > 0) {
                    sourceFirstElem = (ElemNode) sourceElem.getReadOnlyChildAt(0);
                }

                // Use the map values function if both first children have element type 5
                if (thisFirstElem != null && thisFirstElem.getElemType() == 5
                        && sourceFirstElem != null && sourceFirstElem.getElemType() == 5) {
                    copyFunc = runtime.findFunc("General/MapValues"); //$NON-NLS-1$
                    useFirstArg = true;

                    if (depth == 0) {
                        showProperties = true;
                    }
                }
            }

            if (copyFunc != null) {
                // If the copy function's return type does not fit the target, the whole copy is
                // skipped, including the plain reference.
                if (!Types.isCompatible(copyFunc.getReturnType(), myDataType)) {
                    // A problem, different types, no copy
                    return;
                }

                ((FuncTypeNode) findType(210)).doPasteFuncOnEnclosing(this,
                        null, copyFunc, compAction, 6);
            }

            RuntimeEditor e = (RuntimeEditor) getEditor();
            IBaseTree tree = null;
            if (e != null) {
                tree = e.getExprTree(6);
            }

            ExprNode valueExpr = getExpr(6);
            // A MapValues function - we just want the first child
            ExprNode pasteExpr = useFirstArg ? (ExprNode) valueExpr
                    .getReadOnlyChildAt(0) : valueExpr;

            // If no value expression exists yet, a new element reference becomes the value.
            // Otherwise the reference is pasted into the existing expression.
            if (pasteExpr == null) {
                pasteAsElemRef((RuntimeElemNode) sourceElemNodeP, tree, 6, -1, 0, null, compAction);
            } else {
                pasteExpr.pasteAsElemRef(sourceElemNodeP, tree, -1, null, compAction);
            }

            if (showProperties) {
                // Show the properties for the expr
                getEditor().asyncShowProperties(valueExpr);
            }

        } catch (PasteException se) {
            // The paste exception is wrapped with the source element as context.
            throw makePasteExceptionContext(sourceElemNodeP, se);
        }
    }

    protected boolean processCopyFromSubtreeSubclass(TreeActionComposite compAction,
            ExprHolderNode sourceExprHolder,
            int transferAction, int depth, Object context) throws DesignException {
        // Bit 0x40 uses only the base processing. Bit 0x80 only moves expression references and
        // reports the copy as handled.
        if ((transferAction & 0x40) != 0) {
            return super.processCopyFromSubtreeSubclass(compAction, sourceExprHolder, transferAction, depth, context);
        }

        if ((transferAction & 0x80) != 0) {
            processMoveExprRefs(compAction, sourceExprHolder, transferAction, depth);
            return true;
        }

        MapElemNode sourceNode = null;

        ElemNode sourceElem = null;
        if (sourceExprHolder instanceof ElemNode) {
            sourceElem = (ElemNode) sourceExprHolder;
        } else {
            sourceNode = (MapElemNode) sourceExprHolder;
            sourceElem = sourceNode.getElemNode();
        }
        boolean processSubclass = true;

        boolean offerExtraction = false;

        GuiHandler guiHandler = (GuiHandler) getBaseTypeNode().getGuiHandler();

        if (_elemNode != null && sourceElem != null) {

            // Special handling for nillable elements
            // If the outer element name is the plural of its only repeating
            // child's name, the child element is processed instead.

            if (sourceElem.isNullable() && isNullable()) {
                boolean done = false;

                // Check to see if we should process our child instead

                if (getChildCount() == 1 && sourceElem.getOccurMaxTimes() == -1) {
                    MapElemNode childMapElem = (MapElemNode) getChildAt(0);

                    // See if this is a form where we can ignore the
                    // outer element. For example:
                    // element Invoices
                    // Invoice
                    // where the element Invoices is nillable.

                    String thisName = getLocalName();
                    // If the child is repeating, and the our name is plural
                    // and the childs singular name, then we can assume
                    // this can be skipped.
                    if (childMapElem.getOccurMaxTimes() == -1 &&
                            thisName.length() == childMapElem.getLocalName().length() + 1) {
                        // This is not perfect, but it is close enough to check
                        // that the parent name is plural and the child name
                        // is singular
                        String childName = StringUtils.upperCase(thisName.substring(0, 1)) +
                                thisName.substring(1, thisName.length() - 1);

                        if (childMapElem.getLocalName().equals(childName)) {
                            try {
                                // The outer nillable element becomes an IsNull condition on the
                                // source in expression tree 4. The child then receives the actual
                                // mapping.
                                setExprText(4, "IsNull(" + //$NON-NLS-1$
                                        sourceNode.toString() + ")"); //$NON-NLS-1$
                            } catch (ExprParseException e) {
                                // Should not happen
                                Util.impossible(e);
                            }

                            // Processes the child node. We do not want the outer
                            // (nillable) node.
                            // The child node gets all information.
                            childMapElem.processCopyFromSubtree(compAction, sourceNode, transferAction, depth, context);
                            done = true;
                        }
                    }
                }

                // Check to see if we should process the child of the
                // source instead

                if (!done && sourceNode.getChildCount() == 1 && getOccurMaxTimes() == -1) {
                    MapElemNode sourceChildMapElem = (MapElemNode) sourceNode.getChildAt(0);

                    // See if this is a form where we can ignore the
                    // outer source element. For example:
                    // element Invoices
                    // Invoice
                    // where the element Invoices is nillable.

                    String sourceName = sourceNode.getLocalName();

                    // If the source child is repeating, and the source name is plural
                    // and the childs singular name, then we can assume
                    // this can be skipped.
                    if (sourceChildMapElem.getOccurMaxTimes() == -1 &&
                            sourceName.length() == sourceChildMapElem.getLocalName().length() + 1) {
                        // This is not perfect, but it is close enough to check
                        // that the parent name is plural and the child name
                        // is singular
                        String sourceChildName = StringUtils.upperCase(sourceName.substring(0, 1)) +
                                sourceName.substring(1, sourceName.length() - 1);

                        if (sourceChildMapElem.getLocalName().equals(sourceChildName)) {
                            try {
                                setExprText(4, "IsNull(" + //$NON-NLS-1$
                                        sourceNode.toString() + ")"); //$NON-NLS-1$
                            } catch (ExprParseException e) {
                                // Should not happen
                                Util.impossible(e);
                            }

                            // Process the child of the source instead
                            processCopyFromSubtree(compAction, sourceChildMapElem, transferAction, depth, context);
                            done = true;
                        }
                    }
                }

                // The collapsed path has already copied everything through the child, so the
                // normal processing must not run again.
                if (done) {
                    return false;
                }
            }

            if (!_elemNode.isGroupContainer() && !sourceElem.isGroupContainer()) {
                processNonContainer(compAction, sourceExprHolder, transferAction, depth);
            }
            // Containers
            else {

                // Inheritance is offered only on a top-level drop (depth 0), only when both sides
                // are roots or inherit from something, and only for input to output. It also needs
                // a GUI handler, no batch test mode and the editor option turned on. Any other
                // case falls through to the normal container copy.
                if (depth == 0 && (_elemNode.hasInheritsFrom() || _elemNode.isRoot())
                        && (sourceElem.hasInheritsFrom() || sourceElem.isRoot())
                        && !isInput()
                        && sourceNode.isInput() && guiHandler != null && !Environment.isBatchTestMode()
                        && ((RuntimeEditor) getEditor()).isOfferMapInheritance()) {

                    // Mapping an input container to an output container
                    if (hasExprWithChildren(6)) {
                        // We already have an expression with children, we can't update that
                        // expression
                        offerExtraction = true;
                    } else {
                        // We have no expression with children, offer the possible inherited maps
                        try {
                            getRuntime().getModalProgressMonitor().subTask(Messages.MapElemNode_CheckingForMaps);
                            Set<IFile> possibleMaps = sourceNode.getPossibleInheritedMaps(this);
                            // When the user accepts an inherited map, the handler returns true and
                            // the base subtree copy is skipped. An empty set never reaches the
                            // handler.
                            if (possibleMaps.size() > 0) {
                                processSubclass = !guiHandler.offerMapInheritance(sourceNode, this, possibleMaps,
                                        compAction);
                            }
                            // Clears the progress subtask text again. It is not reached if finding
                            // the maps throws.
                            getRuntime().getModalProgressMonitor().subTask("");
                        } catch (CoreException e) {
                            getEditor().showError(Messages.MapElemNode_ProblemDetermining, e);
                        }
                    }
                }
            }
        }

        // Do base function processing
        boolean result = false;
        if (processSubclass) {
            result = super.processCopyFromSubtreeSubclass(compAction, sourceExprHolder, transferAction, depth, context);
        }

        // Offer extracting the mapping
        if (offerExtraction) {
            guiHandler.offerMapExtraction(sourceNode, this);
        }

        return result;
    }

    protected boolean mayProcessCopy() {
        return isStructElemExists();
    }

    protected void beforeProcessCopyFrom() {
        startCondValidateAllow();
    }

    protected void afterProcessCopyFrom() {
        endCondValidateAllow();
    }

    public BaseTypeNode getElemRefType() {
        return findType(231);
    }

    public void handlePasteElem(IBaseTree tree, ExprNode exprNode, ExprRefCommonNode exprMapRef, int treeType,
            TreeActionComposite cAction) {
        if (treeType == 6) {
            boolean computeDefault = true;

            // For a function argument, the argument decides whether it contributes to default
            // expression calculation.
            if (exprNode instanceof ExprFuncArgNode) {
                // Check to see if we should get the default expressions for a function
                // arg
                computeDefault = ((ExprFuncArgNode) exprNode).getFuncArg().isConsiderInDefaultCalculation();
            }

            if (computeDefault && exprMapRef.getReferencedNode() != null) {
                // Not if we are inside an aggregate function
                if (exprNode == null || !exprNode.isAncestorAggregate()) {
                    // Now go compute the default expression
                    computeDefaultExprs((MapElemNode) exprMapRef.getReferencedNode(), cAction);
                }
            }
        }

        // For a function with iteration type 1, an iteration argument is added. Its default text
        // comes from the reference's first default map element and is parsed into that argument.
        if (tree != null && exprNode != null && exprNode.getFunc() != null
                && exprNode.getFunc().getIterType() == 1) {
            ExprNode exprIterArg = exprMapRef.addAgIterFuncArgExpr(tree, cAction);
            MapElemNode defaultMapElem = exprMapRef.getDefaultMapElem(0);
            if (defaultMapElem != null) {
                String defaultIterExpr = createDefaultRefIterExpr(defaultMapElem);
                if (_log.isDebugEnabled()) {
                    _log.debug("computeExprIter: found ag parent: " + exprNode + " computing default iter: "
                            + defaultIterExpr);
                }

                try {
                    ExprNode newExpr = ExprParser.parseIntoExpr(getMainNode(), exprIterArg, defaultIterExpr,
                            cAction);

                    fixupDefaultIterExpr(newExpr, cAction);

                } catch (ExprParseException e) {
                    // Should not happen
                    Util.impossible(e);
                }
            }
        }

    }
}
