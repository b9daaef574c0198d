package com.valtano.transform.testsuite;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapElemRef;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.util.StringUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class TestCaseNodeImpl
    extends BaseNodeImpl
    implements TestCaseNode
{
    private static final Log          _log               = LoggerSupport.makeLogger();

    protected MapElemNode             _executeElem;

    protected List                    _actualList;

    private static final int          CURRENT_VERSION    = 1;
    private int                       _version;

    public TestCaseNodeImpl(BaseTypeNode typeNode) {
        super(typeNode);
    }

    @Override
    public BaseMainNode getMainNode() {
        // None while the test case is read: its execute element is set at the end
        return _executeElem == null ? null : _executeElem.getMainNode();
    }

    @Override
    public MapElemNode getExecuteElem() {
        return _executeElem;
    }

    @Override
    public void setExecuteElem(MapElemNode newExecuteElem) {
        _executeElem = newExecuteElem;
    }

    @Override
    public BaseNode getValueHeader(boolean inputValues) {
        if (inputValues) {
            // Type 264 is the input value header and 265 the output header; both are found among
            // this node's children.
            return findChildByType(264);
        } else {
            return findChildByType(265);
        }
    }

    @Override
    public TestCaseValueNode addValue(MapElemNode elem,
                                      boolean input,
                                      String value,
                                      TreeActionComposite cAction) {

        TestCaseValueNode valueNode = addValueNode(null, input, cAction);
        valueNode.setValue(value);
        valueNode.setElem(elem);
        return valueNode;

    }

    @Override
    public TestCaseValueNode addValueNode(TestCaseValueNode inputVal,
                                          boolean input,
                                          TreeActionComposite cAction) {
        if (_log.isDebugEnabled()) {
            _log.debug("addValueNode: " + inputVal); //$NON-NLS-1$
        }
        BaseNode valueHeader = getValueHeader(input);
        // The new value node is made by a tree action at the end of the chosen header, so the
        // values keep the order they are added in; when cAction is null the action is not
        // collected here.
        TreeAction action = getRuntime().getType(NodeTypeNumbers.TEST_CASE_VALUE)
                                        .createChildNode(null, valueHeader, null, -1);

        if (cAction != null) {
            cAction.add(action);
        }

        TestCaseValueNode inVal = (TestCaseValueNode) action.getNewNode();
        if (inputVal != null) {
            inVal.setFrom(inputVal);
        }
        return inVal;
    }

    @Override
    protected void modifiedSubclass(int type) {
        super.modifiedSubclass(type);
        // A change to the test case also marks its execute element modified.
        if (_executeElem != null) {
            _executeElem.modified(0);
        }

    }

    @Override
    public List getActualValues() {
        return _actualList;
    }

    @Override
    public void setActualValues(List actualList) {
        _actualList = actualList;
    }

    @Override
    public void populateTestCase(LinkedHashSet<MapElemRef> inputElems,
                                 List inputValues,
                                 List outputValues,
                                 TreeActionComposite cAction) {
        int len = inputValues.size();
        for (int i = 0; i < len; i++) {
            TestCaseValueNode value = (TestCaseValueNode) inputValues.get(i);
            // Each input value is copied at most once, on the first selected input element it is
            // at or below.
            for (Iterator<MapElemRef> it = inputElems.iterator(); it.hasNext();) {
                MapElemNode inputElem = it.next()._inputElem;
                // Create a test case value node for any values that exist
                // either at or below the identified elements
                if (inputElem.isAncestorOf(value.getElem())) {
                    // It will get created in the right place
                    addValueNode(value, true, cAction);
                    break;
                }
            }
        }

        // Output values
        int outputLen = outputValues.size();
        for (int i = 0; i < outputLen; i++) {
            addValueNode((TestCaseValueNode) outputValues.get(i), false, cAction);
        }
        // cAction must not be null, since the collected actions are run here.
        cAction.doAction();

    }

    @Override
    public void acceptActualValues() {

        TreeActionComposite cAction = new TreeActionComposite(Messages.TestCaseNodeImpl_AcceptTestCaseValues, getEditor());

        BaseNode valueHeader = getValueHeader(false);

        // Remove all the existing values
        while (valueHeader.getChildCount() > 0) {
            BaseNode child = valueHeader.getChildAt(0);
            child.nodeDelete(cAction);
        }

        int len = _actualList.size();
        for (int i = 0; i < len; i++) {
            BaseNode newValue = (BaseNode) _actualList.get(i);
            // The actual values themselves are inserted under the output header; _actualList must
            // be set before this is called.
            newValue.nodeInsert(valueHeader,
                                null,
                                -1);
        }

        cAction.doAction();

    }

    @Override
    public ExecutionStatusInternal verifyResults() {

        ExecutionStatusInternal results = (ExecutionStatusInternal) getRuntime().createExecutionStatus();

        BaseNode valueHeader = getValueHeader(false);

        int derivedLen = 0;
        if (_actualList != null) {
            derivedLen = _actualList.size();
        }

        int origLen = valueHeader.getChildCount();

        // Walk the derived values, matching each against the original
        // values from where the last match left off
        int origInd = 0;
        // Derived and expected values are matched in order: each search starts just past the last
        // match, so a value out of order is reported as missing (902) and the skipped expected
        // ones as not found (901).
        for (int derivedInd = 0; derivedInd < derivedLen; derivedInd++) {

            TestCaseValueNode derivedBaseNode = (TestCaseValueNode) _actualList.get(derivedInd);

            boolean found = false;
            int searchResult = -1;
            // Assume in order
            for (int i = origInd; i < origLen; i++) {
                TestCaseValueNode origNode = (TestCaseValueNode) valueHeader.getChildAt(i);
                if (origNode.getElem().equals(derivedBaseNode.getElem())) {
                    // Match, but did the values match?
                    if (!StringUtils.equals(origNode.getValue(), derivedBaseNode.getValue())) {
                        // Same element with a different value is reported as item 900, showing
                        // expected and actual text.
                        StatusItemImpl re = results.addItem(IStatus.ERROR, 900);
                        re.addNode(origNode.getElem());
                        re.setText(Messages.TestCaseNodeImpl_Expected + origNode.getValue() + Messages.TestCaseNodeImpl_Actual
                            + derivedBaseNode.getValue());
                    }
                    found = true;
                    searchResult = i;
                    break;
                }
            }

            if (!found) {

                if (_log.isDebugEnabled()) {
                    _log.debug("derivedMissingOrig: der: " + derivedBaseNode); //$NON-NLS-1$
                }

                // The derived value has no counterpart in the original values
                StatusItemImpl re = results.addItem(IStatus.ERROR, 902);
                re.addNode(derivedBaseNode.getElem());

            } else {
                // derivedInd is the current derived value;
                // origInd is the value where we last left off

                // Everything from origInd... searchResult-1 are
                // in the original, but not
                // found now

                if (searchResult > origInd) {
                    // Expected values passed over to reach this match had no derived counterpart.
                    for (int i = origInd; i < searchResult; i++) {
                        TestCaseValueNode origNode = (TestCaseValueNode) valueHeader.getChildAt(i);
                        StatusItemImpl re = results.addItem(IStatus.ERROR, 901);
                        re.addNode(origNode.getElem());
                    }
                }
                // Set up for next match
                origInd = searchResult + 1;
            }
        }

        // Fill in any we haven't seen
        if (origInd < origLen) {
            for (int i = origInd; i < origLen; i++) {
                TestCaseValueNode origNode = (TestCaseValueNode) valueHeader.getChildAt(i);
                StatusItemImpl re = results.addItem(IStatus.ERROR, 901);
                re.addNode(origNode.getElem());
            }
        }

        return results;
    }

    protected void createdRecreatedCommon() {
        // A test case created without an execute element takes the parent's, so the parent must be
        // a TestCaseNode.
        if (_executeElem == null) {
            // Take the execute elem from the parent test case
            TestCaseNode tc = (TestCaseNode) getParentBaseNode();
            _executeElem = tc.getExecuteElem();
        }
    }

    @Override
    public void created(TreeActionCommon cAction) {
        super.created(cAction);
        createdRecreatedCommon();
    }

    @Override
    public void recreated() {
        super.recreated();
        createdRecreatedCommon();
    }

    // //////////////////////////////////////////////////////////////////////////
    // Import and Export
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void doExport(ImportExportContext ie)
        throws IOException {

        int version = CURRENT_VERSION;
        ie.exportVersion(NodeTypeNumbers.TEST_CASE, version);

        // The execute element is not written (it holds the test case root, so writing it would
        // write the root again): the map element sets it on the root it reads, and each test case
        // takes its parent's when read.

        super.doExport(ie);
    }

    @Override
    public void doImportProperties(ImportExportContext ie)
        throws IOException {

        _version = ie.importVersion(NodeTypeNumbers.TEST_CASE,
                                    CURRENT_VERSION);

        super.doImportProperties(ie);
    }

    @Override
    public void doImportObjects(ImportExportContext ie)
        throws IOException {

        super.doImportObjects(ie);
    }

    @Override
    public void doImportEnd(ImportExportContext ie)
        throws IOException {
        super.doImportEnd(ie);
        if (getParentBaseNode() instanceof TestCaseNode) {
            createdRecreatedCommon();
        }
    }
}
