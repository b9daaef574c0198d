package com.valtano.transform.rep.delimited;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ElemValueManager;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.GetElemPropNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.func.functions.SetElemPropNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.IStatus;

/**
 * Build the tree of DelimitedElemNodes from the corresponding
 * RuntimeElemNodes. And also build the special Initiator and
 * Terminator stop lists.
 * 
 */
public class DelimitedElemBuilder
{
    private static final Log              _log            = LoggerSupport
                                                                .makeLogger();

    protected RuntimeElemNode             _rootElem;

    protected DelimitedRepRuntimeImpl     _repRuntime;

    protected DelimitedElemNode			  _rootDelimElem;

    public static final int               RESULT_UNKNOWN  = 0;

    public static final int               RESULT_MUST_STOP = 1;

    public static final int               RESULT_MAY_STOP = 2;

    /**
     * Unknown codes are treated as impossible. The null return is reached only if Util.impossible
     * returns.
     */
    protected static String resultToString(int result)
    {
        switch (result) {
        case RESULT_UNKNOWN:
            return "UNKNOWN";
        case RESULT_MUST_STOP:
            return "MUST_STOP";
        case RESULT_MAY_STOP:
            return "MAY_STOP";
        }
        Util.impossible();
        return null;
    }

    public static final String            VALUE           = "value";

    protected static final boolean        INITIATOR       = true;

    protected static final boolean        TERMINATOR      = false;

    protected ExecutionStatusInternal     _results;

    /** Class to manage element values */
    protected ElemValueManager           _elemValueManager;

    public static final boolean           SET_REP_NODE    = true;

    protected static final boolean        ROOT            = true;

    public DelimitedElemBuilder(DelimitedRepRuntimeImpl repRuntimeNode,
            ExecutionStatusInternal results, RuntimeElemNode rootElem)
    {
        _rootElem = rootElem;
        _repRuntime = repRuntimeNode;
        _results = results;
        _elemValueManager = repRuntimeNode.getElemValueManager();
    }

    public void build(boolean setRepNode)
    {
        if (_rootElem == null) {
            return;
        }

        if (_repRuntime.getStructName() == null
                && _rootElem.getStructNode() != null) {
            _repRuntime.setStructName(_rootElem.getStructNode()
                    .getIdentifyingPath());
        }

        Map delimElemMap = new HashMap();

        try {
            // Conditional validation is allowed only while the tree is built. The finally block
            // closes that window even when the build throws.
            ElemNode.startCondValidateAllow();
            // This is the rootDelimElem of the recursive build
            _rootDelimElem = buildDelimElems(_rootElem, null, ROOT,
                    delimElemMap);
        } finally {
            ElemNode.endCondValidateAllow();
        }
        // The order matters. The full path map must exist before expressions and odo references
        // can be resolved, and stop lists are built after the tree is final.
        checkDelimElems(_rootDelimElem, delimElemMap);

        // Set the references from the odo elements to the elements they
        // refer to (looked up in the delimElemMap)
        setOdoElems(_rootDelimElem, delimElemMap);

        if (setRepNode) {
            _repRuntime.setRootDelimElem(_rootDelimElem);
        }

        // Now build the Initiator and Terminator stop lists
        // for all of the elements
        buildStopLists(_rootDelimElem);
        checkStopLists(_rootDelimElem);

        if (_log.isDebugEnabled()) {
            traceStopLists(_rootDelimElem);
        }

        if (_repRuntime != null && _repRuntime.isRecordStopLists()) {
            _repRuntime.setRecordedStopLists(new StringBuffer());
            _repRuntime.getRecordedStopLists().append(
                    "Structure: " + _repRuntime.getStructName());
            _repRuntime.getRecordedStopLists().append("\n\n");
            traceStopListsString(_repRuntime.getRecordedStopLists(),
                    _rootDelimElem);
        }
    }


    /**
     * Set references from odo elements to the element it refers to.
     */
    protected void setOdoElems(DelimitedElemNode delimElem,
            Map delimElemMap)
    {
        // Only iterating non-root elements whose util expression is SetElementProperty are linked
        // to the element that supplies their value. The referenced path must already be in the
        // map.
        if (delimElem._canIterNotRoot && delimElem._utilExprNode != null
                && delimElem._utilExprNode.getName().equals(
                        "SetElementProperty")) {
            SetElemPropNode setElemProp = (SetElemPropNode)delimElem._utilExprNode.getFunc();
            ExprFuncArgNode argNode = (ExprFuncArgNode)delimElem._utilExprNode.getChildAt(
                    setElemProp.getValueProperty());
            ExprRefCommonNode ExprElemRefNode = (ExprRefCommonNode)argNode.getChildAt(0);
            String path = ExprElemRefNode.getReferencedNode().getIdentifyingPath();
            DelimitedElemNode valueNode = (DelimitedElemNode)delimElemMap.get(path);
            valueNode.addOdoElem(delimElem);
        }

        int len = delimElem.getChildCount();
        for (int i = 0; i < len; i++) {
            setOdoElems((DelimitedElemNode)delimElem.getChildAt(i), delimElemMap);
        }
    }
    
    /**
     * Create the tree of DelimitedElemNodes from the RuntimeElemNodes. Each
     * created node is recorded in the delimElemMap by its identifying path.
     */
    protected DelimitedElemNode buildDelimElems(RuntimeElemNode elemNode,
    		RuntimeElemNode valueElemNode,
            boolean root, Map delimElemMap)
    {
        StructNode repHandler = elemNode.getRepHandlerStruct();

        // An element with a rep handler is replaced by the handler's root tree. The original
        // element becomes the value element passed down to that tree.
        if (repHandler != null) {
            elemNode.setRepHandlerStruct(repHandler);

            RuntimeElemNode handlerElem = repHandler.getRootElem();
            if (handlerElem != null) {
                // Look at the handler, we ignore the original node
                DelimitedElemNode delimElem = buildDelimElems(handlerElem, elemNode, false,
                        delimElemMap);
                return delimElem;
            }
        }

        // A nested IO function (expression slot 5) marks the element as a leaf. Its children are
        // not built.
        boolean ioNested = false;
        if (!root) {
            // Check if it's nested on the parent
            ExprNode exprNode = elemNode.getExpr(5);
            if (exprNode != null) {
                IoNode func = (IoNode)exprNode.getFunc();
                if (func.isNested()) {
                    ioNested = true;
                }
            }
        }

        DelimitedElemNode delimElem = (DelimitedElemNode)_rootElem.getRuntime().
            	getType(NodeTypeNumbers.DELIM_ELEM).createNode();
        delimElem.init(elemNode, valueElemNode, _repRuntime, ioNested);
        // Later map lookups by path depend on every built node being registered here. The same
        // path registered again replaces the earlier node.
        delimElemMap.put(elemNode.getIdentifyingPath(), delimElem);

        if (_log.isDebugEnabled()) {
            _log.debug("making delimElem: " + delimElem.toStringDebug());
        }

        if (ioNested) {
            return delimElem;
        }

        int len = elemNode.getChildCount();
        for (int i = 0; i < len; i++) {
            RuntimeElemNode childRuntimeElem = (RuntimeElemNode)elemNode.getChildAt(i);

            // Children of element type 5 are skipped and get no delimited node.
            if (childRuntimeElem.getElemType() != ElemNode.ELEM_VALUE) {
                DelimitedElemNode childElem = buildDelimElems(
                		childRuntimeElem, valueElemNode, false, delimElemMap);
                delimElem.add(childElem);
            }
        }
        return delimElem;
    }

    protected void checkDelimElems(DelimitedElemNode delimElem, Map delimElemMap)
    {
        // Check any expressions and record anything of interest

        // Check the element for record level referencing
        if (_elemValueManager != null) {
            if (delimElem._exprNode != null) {
                // Check for record type element access
                checkRecordElemRefs(delimElem._exprNode, delimElem, delimElemMap);
            }
            if (delimElem._utilExprNode != null) {
                // Check for getElemProp which needs to set the record type
                checkRecordElemOffsets(delimElem._utilExprNode, delimElem, delimElemMap);
            }
        }
        
        int len = delimElem.getChildCount();
        for (int i = 0; i < len; i++) {
            checkDelimElems((DelimitedElemNode)delimElem.getChildAt(i), delimElemMap);
        }
    }

    /**
     * Record the values of any elements referenced in the expression
     */
    protected void checkRecordElemRefs(ExprNode exprNode, DelimitedElemNode delimElem, Map delimElemMap)
    {
        if (exprNode instanceof ExprRefCommonNode) {
            ExprRefCommonNode exprElemRef = (ExprRefCommonNode)exprNode;

            // An element referenced from an expression that uses a quote rep handler is reported
            // as an error. Recording of the value still continues.
            checkSupportedReference(exprElemRef);

            String path = exprElemRef.getReferencedNode().getIdentifyingPath();

            _elemValueManager.recordElemValue(path, delimElemMap.get(path));
        }

        int len = exprNode.getChildCount();
        for (int i = 0; i < len; i++) {
            checkRecordElemRefs((ExprNode)exprNode.getChildAt(i), delimElem, delimElemMap);
        }
    }

    /**
     * Check for getElemProp which needs to set the record type or the length of
     * a value
     */
    protected void checkRecordElemOffsets(ExprNode exprNode, DelimitedElemNode delimElem, Map delimElemMap)
    {
        if (exprNode instanceof ExprRefCommonNode) {
            ExprRefCommonNode exprElemRef = (ExprRefCommonNode)exprNode;
            if (exprElemRef.getReferencedNode() != null) {
                String path = exprElemRef.getReferencedNode().getIdentifyingPath();
                _elemValueManager.recordElemOffset(path, delimElemMap.get(path));   
                _elemValueManager.recordElemValue(path, delimElemMap.get(path));
            }
        }

        FuncNode funcNode = exprNode.getFunc();
        // GetElemProp records its offset element and does not descend further into its arguments.
        if (funcNode instanceof GetElemPropNode) {
            // Need to check for the record type and length
            String path = ((GetElemPropNode)funcNode).getByteOffsetElemPath(exprNode, null);

            if (path != null) {
                _elemValueManager.recordElemOffset(path, delimElemMap.get(path));
                _elemValueManager.recordElemValue(path, delimElemMap.get(path));
            }
            
            return;
        }

        int len = exprNode.getChildCount();
        for (int i = 0; i < len; i++) {
            checkRecordElemOffsets((ExprNode)exprNode.getChildAt(i), delimElem, delimElemMap);
        }
    }

    private void checkSupportedReference(ExprRefCommonNode exprElemRef)
    {
        RuntimeElemNode node = (RuntimeElemNode)exprElemRef.getReferencedNode();

        if (node.getRepHandlerStruct() != null) {
            String repHandlerName = node.getRepHandlerStruct().getName();
            if ("RequiredQuotes".equals(repHandlerName)
                    || "OptionalQuotes".equals(repHandlerName)) {
                StatusItemInternal re = _results.addItem(IStatus.ERROR, 821);
                re.setText(Messages.DelimitedElemBuilder_ElementReferencedInExpression
                        .replace("{0}", exprElemRef.toString())
                        + Messages.DelimitedElemBuilder_QuotesIncompatible);
            }
        }
    }

    /** Top level of building the stop lists for all the elements */
    protected DelimitedElemNode buildStopLists(DelimitedElemNode delimElem)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("***MAKING STOP LIST INIT: "
                    + delimElem.toStringDebug().toUpperCase()
                    + "*************************");
        }
        // Each element gets its own initiator and terminator lists. Both are built before
        // recursing into the children.
        StopList sl = delimElem._stopListInitiator = new StopList(_repRuntime,
                delimElem, INITIATOR);
        findStopElemsInitiator(sl, delimElem, null, 0);

        if (_log.isDebugEnabled()) {
            _log.debug("***MAKING STOP LIST TERM: "
                    + delimElem.toStringDebug().toUpperCase()
                    + "*************************");
        }
        sl = delimElem._stopListTerminator = new StopList(_repRuntime,
                delimElem, TERMINATOR);
        findStopElemsTerminator(sl, delimElem, 0, 0);

        int len = delimElem.getChildCount();
        for (int i = 0; i < len; i++) {
            buildStopLists((DelimitedElemNode)delimElem.getChildAt(i));
        }

        return delimElem;
    }

    /** just a temporary structure to remember what dups we've seen */
    protected static class DupPair
    {
        StopElem _one;

        StopElem _two;

        protected DupPair(StopElem one, StopElem two)
        {
            _one = one;
            _two = two;
        }

        /**
         * The hash is symmetric in _one and _two, which matches the order-insensitive equals.
         */
        public int hashCode()
        {
            return _one.hashCode() + _two.hashCode();
        }

        public boolean equals(Object other)
        {
            // Equality uses identity of the StopElems, in either order. Comparing against a
            // non-DupPair throws ClassCastException.
            DupPair oDupPair = (DupPair)other;
            if ((oDupPair._one == _one && oDupPair._two == _two)
                    || (oDupPair._one == _two && oDupPair._two == _one)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Find if we have duplicates in the stop list which might indicate a
     * problem for parsing
     */
    protected void checkStopList(DelimitedElemNode delimElem, boolean initiator)
    {
        List dupPairs = new ArrayList();

        StopList sl;
        if (initiator) {
            sl = delimElem._stopListInitiator;
        } else {
            sl = delimElem._stopListTerminator;
        }

        // A null list means no stops were recorded, so there is nothing to check.
        if (sl._list == null) {
            return;
        }
        sl.sortList();

        if (_log.isDebugEnabled()) {
            _log.debug("checkStopList: " + sl);
        }

        // Removals go to a copy, so the indices of the loop over sl._list stay valid while
        // duplicates are removed.
        List outList = new ArrayList();
        for (int i = 0, len = sl._list.size(); i < len; i++) {
            outList.add(sl._list.get(i));
        }

        /*
         * Get rid of duplicates. There are 2 notions of duplicate equality.
         *  1. Stop string equality - the same string (and other items) where
         * one stop list item is to an ancestor of the other 2. Stop item
         * equality - the same items, but one back to an ancestor of the other.
         *  Ambiguous duplicates (neither an ancestor of the other) are only
         * reported for initiators.
         */

        // Find the descendant case for both initiator and terminator, first get
        // rid of the dups
        for (int outerInd = 0, len1 = sl._list.size(); outerInd < len1; outerInd++) {
            StopElem stopElem = (StopElem)sl._list.get(outerInd);

            for (int innerInd = outerInd + 1, innerLen = sl._list.size(); innerInd < innerLen; innerInd++) {
                StopElem innerStopElem = (StopElem)sl._list.get(innerInd);

                // The same stop content reached through both an ancestor and its descendant is
                // redundant. maybeRemoveDup decides which of the two to keep.
                if (stopElem != innerStopElem
                        && stopElem.stopContentEquals(innerStopElem)) {
                    if (innerStopElem._delimElem.isAncestorOf(stopElem._delimElem)) {
                        maybeRemoveDup(sl, outList, innerStopElem, stopElem);
                    } else if (stopElem._delimElem.isAncestorOf(innerStopElem._delimElem)) {
                        maybeRemoveDup(sl, outList, stopElem, innerStopElem);
                    }
                }
            }
        }
        sl._list = outList;

        if (!initiator) {
            // Don't do the rest for terminator
            return;
        }

        // Find the case for initiator where there are dups ambiguous to at
        // least one element
        // At this point the descendant case will have been removed
        for (int outerInd = 0, len2 = sl._list.size(); outerInd < len2; outerInd++) {
            StopElem stopElem = (StopElem)sl._list.get(outerInd);

            // Both indices range over the full list, so each unordered pair is seen twice. DupPair
            // equality is order-insensitive, which keeps each reported pair unique.
            for (int innerInd = 0, innerLen = sl._list.size(); innerInd < innerLen; innerInd++) {
                StopElem innerStopElem = (StopElem)sl._list.get(innerInd);

                if (stopElem != innerStopElem
                        && stopElem.stopContentEquals(innerStopElem)) {
                    // Elements with an expression are not reported
                    if (stopElem._delimElem._exprNode != null
                            || innerStopElem._delimElem._exprNode != null) {
                        continue;
                    }

                    // Two matches where neither element is an ancestor of the other mean the same
                    // text could load either element, and this is reported as an error.
                    if (!innerStopElem._delimElem.isAncestorOf(stopElem._delimElem)
                            && !stopElem._delimElem.isAncestorOf(innerStopElem._delimElem)) {
                        // This is the error case
                        DupPair dupPair = new DupPair(stopElem, innerStopElem);

                        boolean found = false;
                        for (int dp = 0, dpLen = dupPairs.size(); dp < dpLen; dp++) {
                            DupPair d = (DupPair)dupPairs.get(dp);
                            if (d.equals(dupPair)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            dupPairs.add(dupPair);
                        }
                    }
                }
            }
        }

        // Only initiators reach this point, so errorNum is always 805 here.
        for (int dp = 0, dpLen = dupPairs.size(); dp < dpLen; dp++) {
            int errorNum = -1;
            if (initiator) {
                errorNum = 805;
            } else {
                errorNum = 806;
            }

            DupPair d = (DupPair)dupPairs.get(dp);

            if (initiator) {
                StatusItemInternal re = _results.addItem(IStatus.ERROR, errorNum);
                re.setText(Messages.DelimitedElemBuilder_StartingFrom
                        + delimElem + Messages.DelimitedElemBuilder_the
                        + (initiator ? Messages.DelimitedElemBuilder_initiator
                        		: Messages.DelimitedElemBuilder_terminator)
                        + Messages.DelimitedElemBuilder_text
                        + Util.escapeForPrint(d._one._stopString)
                        + Messages.DelimitedElemBuilder_canLoadToTwoDiff
                        + d._one._delimElem
                        + Messages.DelimitedElemBuilder_and
                        + d._two._delimElem);
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("checkStopList (after): " + sl);
        }
    }

    protected void maybeRemoveDup(StopList sl, List outList, StopElem ancestor,
            StopElem descendant)
    {
        // Both entries point to the same element, so neither is removed.
        if (ancestor._delimElem == descendant._delimElem) {
            return;
        }

        StopElem toRemove = descendant;

        // By default the descendant entry is dropped. The ancestor entry is dropped instead when
        // the descendant follows the list's element, or when an iterating element lies between the
        // descendant and the ancestor.
        if (!descendant._delimElem.follows(sl._delimElem)) {
            // Look up from the descendant to the ancestor, checking
            // for iteration
            DelimitedElemNode lookElem = descendant._delimElem;
            while (lookElem != null && lookElem != ancestor._delimElem) {
                if (lookElem._canIterNotRoot) {
                    // We're on the same iterating line, but we've not gone to
                    // the parent yet
                    toRemove = ancestor;
                    break;
                }
                lookElem = (DelimitedElemNode)lookElem.getParentBaseNode();
            }
        } else {
            toRemove = ancestor;
        }

        if (_log.isDebugEnabled()) {
            _log.debug(sl._delimElem.toStringDebug() + " removing: " + toRemove
                    + " because dup ancestor/descendant: " + ancestor
                    + "/" + descendant);
        }
        outList.remove(toRemove);
    }

    protected void checkStopLists(DelimitedElemNode delimElem)
    {
        checkStopList(delimElem, INITIATOR);
        checkStopList(delimElem, TERMINATOR);

        int len = delimElem.getChildCount();
        for (int i = 0; i < len; i++) {
            checkStopLists((DelimitedElemNode)delimElem.getChildAt(i));
        }
    }

    protected void traceStopLists(DelimitedElemNode delimElem)
    {

        _log.debug("stop list: " + delimElem.toStringDebug());
        StopList sl = delimElem._stopListInitiator;
        _log.debug("init: " + sl);
        sl = delimElem._stopListTerminator;
        _log.debug("term: " + sl);
        int len = delimElem.getChildCount();
        for (int i = 0; i < len; i++) {
            traceStopLists((DelimitedElemNode)delimElem.getChildAt(i));
        }
    }

    protected void traceStopListsString(StringBuffer sb, DelimitedElemNode delimElem)
    {
        sb.append(delimElem.toString());
        sb.append("\n");
        StopList sl = delimElem._stopListInitiator;
        if (sl._list != null) {
            sb.append("  initiate\n");
            for (int i = 0, len = sl._list.size(); i < len; i++) {
                sb.append("    ");
                sb.append(sl._list.get(i).toString());
                sb.append("\n");
            }
        }
        sl = delimElem._stopListTerminator;
        if (sl._list != null) {
            sb.append("  terminate\n");
            for (int i = 0, len = sl._list.size(); i < len; i++) {
                sb.append("    ");
                sb.append(sl._list.get(i).toString());
                sb.append("\n");
            }
        }
        sb.append("\n");
        int len = delimElem.getChildCount();
        for (int i = 0; i < len; i++) {
            traceStopListsString(sb, (DelimitedElemNode)delimElem.getChildAt(i));
        }
    }


    /** Write a message to the log at the current depth */
    protected void traceStopElemMessage(String message, DelimitedElemNode delimElem, int depth)
    {
        if (_log.isDebugEnabled()) {
            _log.debug(Util.indent(depth * 2) + message + " " + delimElem);
        }
    }

    /** Write a method entry to the log at the current depth */
    protected void traceStopElemMethod(String message, StopList sl, DelimitedElemNode delimElem,
            DelimitedElemNode elemToUse, int depth)
    {
        if (_log.isDebugEnabled()) {
            _log.debug(Util.indent(depth * 2) + message + " " + delimElem
                    + " elemToUse: " + elemToUse);
        }
    }

    /**
     * Find the initiator stop elements for this element.
     */
    protected int findStopElemsInitiator(StopList sl,
            DelimitedElemNode delimElem, DelimitedElemNode origElem, int depth)
    {
        traceStopElemMethod("findStopInit: start ", sl, delimElem, origElem, depth);

        // -1 means "not seen before". Otherwise the earlier result is reused, and the method still
        // adds this element's own entries before returning at the hasSeenResult check. This is
        // what bounds recursion through iterating parents.
        int hasSeenResult = -1;
        if (sl.hasSeen(delimElem, 0)) {
            // We've been here before on this element, use the result
            // recorded then
            hasSeenResult = sl.getResult(delimElem, 0);
        }

        traceStopElemMessage("findStopInit: processing ", delimElem, depth);

        // Record that we've looked at this element (but with no result)
        if (hasSeenResult == -1) {
            sl.recordResult(delimElem, 0, RESULT_UNKNOWN, depth);
        }

        int requireStop = 2;

        boolean lookAtChildren = true;
        DelimitedElemNode recordElem = delimElem;
        if (origElem != null) {
            recordElem = origElem;
        }

        // Leaving this block means we must stop here
        mustStop: {
            // On the list's own element at depth 0, it must not add itself as a stop. Children and
            // following elements are still examined.
            if (sl._delimElem == delimElem && depth == 0) {
                // We're on the element we're processing, ignore this item to avoid
                // an infinite loop
            } else if (delimElem._initiator != null || delimElem._column > 0) {
                // This element needs a stop element and it's always the same one
                sl.add(recordElem, delimElem._initiator,
                        delimElem._origInitiator,
                        delimElem._column, delimElem._startOffset,
                        3, depth);
                // Once a concrete entry for this element is added, origElem is cleared, so deeper
                // entries are recorded against their own element and not the original one.
                origElem = null;
                if (delimElem._occurMinTimes > 0) {
                    // Requires definitive stopping
                    requireStop = RESULT_MUST_STOP;
                    break mustStop;
                }

                // Don't need to look at the child to see anything, we know
                // already what we're getting in the initiator
                lookAtChildren = false;
            } else if (!delimElem._groupContainer) {
                // Only do it when the element does not refer to a group
                sl.add(recordElem, null, null, 0, 0, 5, depth);
                lookAtChildren = false;
                origElem = null;
                if (delimElem._occurMinTimes > 0) {
                    // Requires definitive stopping
                    requireStop = RESULT_MUST_STOP;
                    break mustStop;
                }
            }

            // If we have any expression treat it as a value item, unless it
            // is at the same line we're querying for obviously
            if (delimElem.hasExpr() && delimElem != sl._delimElem) {
                sl.add(recordElem, null, null, 0, 0, 1, depth);
            }

            // An optional iterating element that has a util expression adds a type 3 entry for
            // itself. This separates consecutive optional occurrences. Its children are not
            // examined.
            if (delimElem._canIterNotRoot && delimElem._occurMinTimes == 0 &&
            		delimElem._utilExprNode != null && 
            		delimElem != sl._delimElem) {
            	
            	// Put in a terminator to the same element to prevent an ambiguity
            	// in a sequence of optional elements
            	sl.add(recordElem, null, null, 0, 0, 3, depth);
            	lookAtChildren = false;
                origElem = null;
            }

            // See if we've been here before
            if (hasSeenResult >= 0) {
                return hasSeenResult;
            }

            if (lookAtChildren) {
                switch (delimElem._groupType) {
                case 1:
                    int found = findStopElemsSequenceInitiator(sl, delimElem, null, origElem,
                            depth + 1);
                    if (found == RESULT_MUST_STOP) {
                        requireStop = RESULT_MUST_STOP;
                        break mustStop;
                    }
                    break;

                case 2:
                    found = findStopElemsChoiceInitiator(sl, delimElem, origElem, depth + 1);
                    if (found == RESULT_MUST_STOP) {
                        requireStop = RESULT_MUST_STOP;
                        break mustStop;
                    }

                    break;

                default:
                    break;
                }
            }

            // A required element bounds the search. When the element is optional, the search must
            // continue past it into whatever follows.
            if (delimElem._occurMinTimes > 0) {
                // This one's got to be there
                requireStop = RESULT_MUST_STOP;
            } else {
                // _ignoreAnyCount is raised only around non-group elements and is always paired
                // with the decrement below. Changing this pairing would leave the counter skewed
                // for later additions.
                if (!delimElem._groupContainer) {
                    sl._ignoreAnyCount++;
                }
                int found = findStopElemsFollowing(sl, delimElem, origElem, depth + 1);
                if (!delimElem._groupContainer) {
                    sl._ignoreAnyCount--;
                }

                if (found == RESULT_MUST_STOP) {
                    requireStop = RESULT_MUST_STOP;
                } else if (delimElem._terminator != null) {
                    requireStop = RESULT_MUST_STOP;
                } else {
                    // We didn't find a stop elem here, we might have found it
                    // somewhere else, but we don't know
                    requireStop = RESULT_MAY_STOP;
                }
            }
        }

        // A MUST_STOP found below an optional element that is not an ancestor of the element being
        // processed cannot be relied on, because that element may be absent. The result is
        // therefore weakened to MAY_STOP before it is recorded.
        if (requireStop == RESULT_MUST_STOP
                && !delimElem.isAncestorOf(sl._delimElem)
                && delimElem._occurMinTimes <= 0) {
            // We're not a descendant, the only way we know it for
            // sure is if we found something
            traceStopElemMessage("findStopInit: resetting to RESULT_MAY_STOP ",
                    delimElem, depth);
            requireStop = RESULT_MAY_STOP;
        }

        sl.recordResult(delimElem, 0, requireStop, depth);

        // This runs only at the top of the recursion, on the element the list belongs to. Nested
        // calls never walk to parents, so the upward search happens once per list.
        if (requireStop != RESULT_MUST_STOP && sl._delimElem == delimElem) {
            // We've come up from the one we care about, and it did not
            // resolve itself, so find out what is above it.
            findStopElemsInitiatorParent(sl, delimElem, origElem, depth + 1);
        }

        // Make an entry indicating "the end" - but only if we're the root
        // and we may not stop
        if (delimElem.getParentBaseNode() == null && requireStop == RESULT_MAY_STOP) {
            sl.add(delimElem, null, null, 0, 0, 2, depth);
        }

        return requireStop;
    }

    /**
     * Go up through the parents, looking for initiator stop elements until
     * one of them requires a stop
     */
    protected void findStopElemsInitiatorParent(StopList sl, DelimitedElemNode delimElem,
            DelimitedElemNode origElem, int depth)
    {
        traceStopElemMethod("findStopInitParent: ", sl, delimElem, origElem, depth);

        DelimitedElemNode parentElem = (DelimitedElemNode)delimElem
                .getParentBaseNode();
        int result = RESULT_MAY_STOP;
        // The loop stops at the first MUST_STOP, at the root, or at a parent already visited for
        // initiators, which prevents re-walking.
        while (result != RESULT_MUST_STOP && parentElem != null
                && !sl.hasSeen(parentElem, 0)) {
            if (_log.isDebugEnabled()) {
                _log.debug("findStopInitParent: looking at parent: "
                        + parentElem);
            }

            // Entries contributed by a non-iterating parent are discarded after its result is
            // read. Only an iterating parent can restart at this point, so only its entries belong
            // in the list.
            StopList saveList = sl.save();
            // Ignore any item because it has to be in this same child
            sl._ignoreAnyCount++;
            result = findStopElemsInitiator(sl, parentElem, origElem, depth + 1);
            sl._ignoreAnyCount--;

            // Keep the entries added from the parent only if the parent
            // can iterate
            if (!parentElem._canIterNotRoot) {
                sl.restore(saveList);
            }

            traceStopElemMessage("findStopInitParent: result "
                    + resultToString(result) + " from parent ", parentElem, depth);
            parentElem = (DelimitedElemNode)parentElem.getParentBaseNode();
        }
        traceStopElemMessage("findStopInitParent: DONE ", delimElem, depth);
    }

    /**
     * Traverse upward and forward looking for anything after this one, if we
     * find something then we will have to assume that the given child indicates
     * we may not stop at this element
     */
    protected int findStopElemsFollowing(StopList sl, DelimitedElemNode delimElem,
            DelimitedElemNode origElem, int depth)
    {
        // The root has nothing after it. MAY_STOP lets the caller decide, for example by adding an
        // end entry.
        if (delimElem.getParentBaseNode() == null) {
            // We're done with this check, so we return MAY_STOP to avoid future
            // processing in the upper level
            return RESULT_MAY_STOP;
        }
        traceStopElemMethod("findStopFollowing: ", sl, delimElem, origElem, depth);

        // Then go up again looking for anything that follows
        DelimitedElemNode parentElem = (DelimitedElemNode)delimElem.getParentBaseNode();

        // Default - haven't found an element
        int localFoundStop = RESULT_MAY_STOP;

        if (parentElem._groupType == 1) {
            localFoundStop = findStopElemsSequenceInitiator(sl, parentElem, delimElem,
                    null, depth + 1);
            if (localFoundStop == RESULT_MUST_STOP) {
                // Definitively stopped
                return RESULT_MUST_STOP;
            }
        }

        // If nothing was found and the parent iterates without a terminator,
        // search again starting at the parent
        if (localFoundStop == RESULT_MAY_STOP
                && parentElem._canIterNotRoot && parentElem._terminator == null) {

            // Here we are on the iteration of the next element in the list,
            // but positioned on the parent, we want the search to occur
            // starting here
            findStopElemsInitiator(sl, parentElem,
                    origElem != null ? origElem : parentElem, depth + 1);

            return RESULT_MAY_STOP;
        }

        // If we don't find anything we have to say RESULT_MAY_STOP
        return RESULT_MAY_STOP;
    }

    /**
     * Find the terminator stop elements for this element, examining
     * ourself and then our parents
     */
    protected int findStopElemsTerminator(StopList sl, DelimitedElemNode delimElem,
            int depth, int termDepth)
    {
        traceStopElemMethod("findStopTerm: start ", sl, delimElem, null, depth);

        int hasSeenResult = -1;
        if (sl.hasSeen(delimElem, 1)) {
            // We've been here before on this element, use the result
            // recorded then
            hasSeenResult = sl.getResult(delimElem, 1);
        }

        traceStopElemMessage("findStopTerm: processing ", delimElem, depth);

        // Record that we've looked at this element (but with no result)
        if (hasSeenResult == -1) {
            sl.recordResult(delimElem, 1, RESULT_UNKNOWN, depth);
        }

        // The stops found from here on come after this element's own terminator
        int firstStop = sl.length();
        try {

            // Without its own terminator, items found from here are marked ignorable. The finally
            // block undoes this on every return path.
            if (delimElem._terminator == null) {
                sl._ignoreAnyCount++;
            }

            // An iterating element must stop at its own initiator for the next occurrence. It also
            // adds its initiator-search entries to the terminator list.
            if (delimElem._canIterNotRoot) {
                // We need to block any items that we encounter leaving
                // us at the same element we started
                sl.add(delimElem, delimElem._initiator,
                        delimElem._origInitiator,
                        delimElem._column, delimElem._startOffset,
                        3, depth);
                // And to allow this case to work // { B }? B
                // If one of the enclosed items is { A }?
                // we search backwards for the initiator
                findStopElemsInitiator(sl, delimElem, null, depth + 1);
            }

            // See if we've been here before
            if (hasSeenResult >= 0) {
                return hasSeenResult;
            }

            // First look forward to see if we're found
            sl._ignoreAnyCount -= (termDepth + 1);
            int foundStop = findStopElemsFollowing(sl, delimElem, null, depth + 1);
            sl._ignoreAnyCount += (termDepth + 1);
            if (foundStop == RESULT_MUST_STOP) {
                // It's as far as we need to go save this result
                // and return
                // We need to check if we can terminate early
                if (delimElem._mayTerminateEarly) {
                    DelimitedElemNode parentElem = (DelimitedElemNode)delimElem.getParentBaseNode();

                    // Record it so we know what to do at runtime
                    sl._earlyTerminator = parentElem._terminator;

                    // We need to add this early terminator to the
                    // stop list in case we are entering the loop
                    sl.add(parentElem, null, null, 0, 0,
                            4, depth + 1);
                }
                return sl.recordResult(delimElem, 1, foundStop, depth);
            }

            // Second look up the hierarchy to see if we're found
            // If we don't have a parent we have to terminate
            if (delimElem.getParentBaseNode() == null) {
                sl.add(delimElem, null, null, 0, 0, 2, depth);
                return sl.recordResult(delimElem, 1, foundStop, depth);
            }

            DelimitedElemNode parentElem = (DelimitedElemNode)delimElem.getParentBaseNode();
            traceStopElemMessage("findStopTerm: looking at parent ", parentElem, depth);
            // Recursing into the parent with termDepth+1 lets the forward search undo one more
            // level of the ignore count.
            return sl.recordResult(delimElem, 1,
                    findStopElemsTerminator(sl, parentElem, depth + 1,
                            termDepth + 1), depth);
        } finally {
            if (delimElem._terminator == null) {
                sl._ignoreAnyCount--;
            } else {
                sl.prefix(firstStop, delimElem._terminator, delimElem._origTerminator);
                // A stop inside this element after its terminator is its next occurrence: the
                // reader ends this element, taking the terminator, and starts it again
                for (int i = firstStop; i < sl.length(); i++) {
                    StopElem se = (StopElem)sl._list.get(i);
                    if (se._delimElem != delimElem && delimElem.isAncestorOf(se._delimElem)) {
                        se._delimElem = delimElem;
                    }
                }
            }
        }
    }

    /**
     * Add the item to the stop list if it doesn't exist already
     */
    protected void addToStopListIfNew(StopList sl, StopElem stopElem)
    {
        // Don't add duplicates
        for (Iterator it = sl._list.iterator(); it.hasNext();) {
            Object se = it.next();
            if (stopElem.equals(se)) {
                return;
            }
        }
        sl._list.add(stopElem);
    }

    /** Replace all entries of the given type with this one */
    protected void replaceStopElement(StopList sl, StopElem stopElem, int type)
    {
        for (Iterator it = sl._list.iterator(); it.hasNext();) {
            StopElem currentElem = (StopElem)it.next();
            if (currentElem._type == type) {
                it.remove();
            }
        }
        sl._list.add(stopElem);
    }


    /** Find stop elems for a choice */
    protected int findStopElemsChoiceInitiator(StopList sl,
            DelimitedElemNode delimElem, DelimitedElemNode origElem, int depth)
    {
        traceStopElemMethod("findStopInitChoice: ", sl, delimElem, origElem, depth);
        int foundStopCount = 0;
        int len = delimElem.getChildCount();
        for (int i = 0; i < len; i++) {
            DelimitedElemNode childElem = (DelimitedElemNode)delimElem.getChildAt(i);
            // An element with a max occurrence of 0 can never appear, so it contributes no stops
            // in choices and sequences.
            if (childElem._occurMaxTimes == 0) {
                // This one can't occur at all so it doesn't count
                continue;
            }
            int result = findStopElemsInitiator(sl, childElem, origElem, depth + 1);
            // An UNKNOWN result from any branch, such as one reached through a cycle, makes the
            // whole choice UNKNOWN.
            if (result == RESULT_UNKNOWN) {
                return RESULT_UNKNOWN;
            }
            if (result == RESULT_MUST_STOP) {
                foundStopCount++;
            }
        }
        // If even one child has a stop, we consider that we can stop
        if (foundStopCount > 0) {
            return RESULT_MUST_STOP;
        }
        return RESULT_MAY_STOP;
    }

    
    /**
     * Find stop elems for a sequence, we start at a specified element and go
     * from there
     */
    protected int findStopElemsSequenceInitiator(StopList sl, DelimitedElemNode parentElem,
            DelimitedElemNode delimElem, DelimitedElemNode origElem, int depth)
    {
        traceStopElemMethod("findStopInitSequence: looking at: ", sl, delimElem,
                origElem, depth);
        boolean foundElem = false;

        // A null delimElem means scanning from the first child. Otherwise only the children after
        // delimElem are examined.
        if (delimElem == null) {
            // We're starting from the beginning
            foundElem = true;
        }

        int len = parentElem.getChildCount();
        for (int i = 0; i < len; i++) {
            DelimitedElemNode childElem = (DelimitedElemNode)parentElem.getChildAt(i);

            if (childElem._occurMaxTimes == 0) {
                // This one can't occur at all so it doesn't count
                continue;
            }

            // When we find the given elem, start looking
            // after that
            if (childElem == delimElem) {
                foundElem = true;
                continue;
            }

            if (!foundElem) {
                continue;
            }
            traceStopElemMessage("findStopInitSequence: child: ", childElem, depth);
            int result = findStopElemsInitiator(sl, childElem, origElem, depth + 1);
            // The first required child ends the scan. Optional children let the scan continue to
            // the next sibling.
            switch (result) {
            case RESULT_MUST_STOP:
                return result;

            case RESULT_MAY_STOP:
                // Fall thru and continue
                break;

            case RESULT_UNKNOWN:
                return result;
            }
        }
        return RESULT_MAY_STOP;
    }
}
