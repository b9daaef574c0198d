/*
 * Holds one test case value: a map element paired with a string, placed under an input or output
 * header node. The element is resolved lazily. Import stores only its written path in _elemPath,
 * and getElem looks that path up through the owning map node once the node has a main node,
 * keeping the result in _elem. Export writes the value and the element's string form, which a
 * later import reads back as that path.
 */
package com.valtano.transform.testsuite;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.util.StringUtils;
import com.valtano.utillog.Log;

import java.io.IOException;

/**
 * An execution test value. Can represnet either an input into the mapping or an
 * output.
 */

public class TestCaseValueNodeImpl
    extends BaseNodeImpl
    implements TestCaseValueNode
{
    private static final Log          _log               = LoggerSupport.makeLogger();

    public static final String        ELEM               = "elem";                                                            //$NON-NLS-1$
    public static final String        VALUE              = "value";                                                           //$NON-NLS-1$

    protected MapElemNode             _elem;
    // The path of the element (as written), until the element is first asked for
    protected String                  _elemPath;
    protected String                  _value;
    // Was a match found when the test value was derived
    protected boolean                 _matched;

    private static final int          CURRENT_VERSION    = 1;
    private int                       _version;

    public TestCaseValueNodeImpl(BaseTypeNode typeNode) {
        super(typeNode);
    }

    @Override
    public BaseMainNode getMainNode() {
        // The main node comes from the parent, so a detached node has none and getElem cannot
        // resolve an imported path until the node is inserted.
        if (getParentBaseNode() != null) {
            return getParentBaseNode().getMainNode();
        }
        return null;
    }

    protected boolean beingCreated() {
        return false;
    }

    @Override
    public boolean isInput() {
        // Find our parent
        BaseNode valueHeader = getParentBaseNode();
        // 264 is the type of the header that TestCaseNodeImpl.getValueHeader(true) finds; any
        // other parent, such as the 265 output header, counts as output. A parent is required;
        // toString checks for one before calling this.
        if (valueHeader.getBaseTypeNode().getTypeNumber() == 264) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public MapElemNode getElem() {
        // Looks up only when nothing is resolved yet, a path was read and a main node exists; if
        // the lookup yields null, the next call tries again.
        if (_elem == null && _elemPath != null && getMainNode() != null) {
            _elem = ((MapNode) getMainNode()).findMapElem(_elemPath);
        }
        return _elem;
    }

    @Override
    public void setElem(MapElemNode newPath) {
        // _elemPath is left as is, so setting null here lets the next getElem resolve the imported
        // path again.
        _elem = newPath;
        treeCellModified();
    }

    @Override
    public String getValue() {
        return _value;
    }

    @Override
    public void setValue(String newValue) {
        _value = newValue;
        treeCellModified();
    }

    @Override
    public boolean isMatched() {
        return _matched;
    }

    @Override
    public void setMatched(boolean matched) {
        _matched = matched;
    }

    @Override
    public void setFrom(TestCaseValueNode otherValueNode) {
        // Goes through getElem, so a source node read from file has its element resolved before it
        // is copied.
        setValue(otherValueNode.getValue());
        setElem(otherValueNode.getElem());
    }

    /**
     * Used for the ordering for the treetable
     */
    @Override
    public String getIdentifyingPath() {
        // An empty path makes values without an element sort together.
        if (getElem() == null) {
            return ""; //$NON-NLS-1$
        }
        return getElem().getIdentifyingPath();
    }

    // //////////////////////////////////////////////////////////////////////////
    // Import and Export
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void doExport(ImportExportContext ie)
        throws IOException {

        int version = CURRENT_VERSION;
        ie.exportVersion(NodeTypeNumbers.TEST_CASE_VALUE, version);

        // The element is held in the map's trees: it is written as its path, a reference
        if (version >= 1) {
            ie.exportPropString(_value, VALUE);
            // The string written here is what import hands to findMapElem, so the element's
            // toString must give a path that findMapElem accepts.
            ie.exportPropString(getElem() == null ? null : getElem().toString(), ELEM);
        }

        super.doExport(ie);
    }

    @Override
    public void doImportProperties(ImportExportContext ie)
        throws IOException {

        _version = ie.importVersion(NodeTypeNumbers.TEST_CASE_VALUE, CURRENT_VERSION);

        _value = ie.importPropString(VALUE);
        // Only the path is kept; _elem is filled on the first getElem.
        _elemPath = ie.importPropString(ELEM);

        super.doImportProperties(ie);
    }

    @Override
    public void doImportObjects(ImportExportContext ie)
        throws IOException {

        super.doImportObjects(ie);
    }

    @Override
    public String treeDisplayString() {
        return toString();
    }

    /**
     * Elements are compared by their string form, so two distinct element objects with the same
     * path count as a match.
     */
    public boolean matches(Object obj) {
        if (!(obj instanceof TestCaseValueNode)) {
            return false;
        }

        TestCaseValueNode otherVal = (TestCaseValueNode) obj;
        String thisElem = null;
        if (getElem() != null) {
            thisElem = getElem().toString();
        }

        String otherElem = null;
        if (otherVal.getElem() != null) {
            otherElem = otherVal.getElem().toString();
        }

        if (!StringUtils.equals(thisElem, otherElem)) {
            return false;
        }

        if (!StringUtils.equals(_value, otherVal.getValue())) {
            return false;
        }

        return true;

    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        if (getParentBaseNode() != null) {
            if (isInput()) {
                sb.append("input "); //$NON-NLS-1$
            } else {
                sb.append("output "); //$NON-NLS-1$
            }
        }

        // Reads the fields directly rather than getElem, so no lookup is triggered; an unresolved
        // imported element under the input header with value "5" shows as "input ??? no elem - 5".
        if ((_elem == null) && (_value == null)) {
            // Returns input or output
            return sb.toString();
        }

        if (_elem != null) {
            sb.append(_elem.toString());
        } else {
            sb.append("??? no elem"); //$NON-NLS-1$
        }

        sb.append(" - "); //$NON-NLS-1$

        if (_value != null) {
            sb.append(_value);
        } else {
            sb.append(Messages.TestCaseValueNodeImpl_noValue);
        }

        return sb.toString();
    }

}
