/*
 * Feeds element values to expression evaluation for COBOL data. addElemValues walks an expression
 * tree and registers each referenced runtime element, keyed both by node and by identifying path.
 * The reader then calls setExprValueIfNeeded, which stores string values only for registered
 * elements, and the inner engine's getElemData resolves a path to its node and converts the stored
 * value. Registration must happen before values are set, otherwise the values are dropped. The
 * engine also reads and writes the offset and size fields of this outer context.
 */
package com.valtano.transform.rep.cobol;

import com.valtano.transform.TypeConverter;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.transform.runtime.internal.ExecutionEngine;
import com.valtano.util.Util;

import java.util.HashMap;
import java.util.Map;

public class CobolExecuteContext implements ExecuteContext
{
    /**
     * A non-static inner class, so the engine reads this context's maps and offset fields
     * directly.
     */
    private final ExecutionEngine _executionEngine = new CobolExecutionEngine();

    private MapElemNode _outputMapElem;

    private int _offset;
    private int _currentElemSize;
    private int _currentElemCount;

    /**
     * The presence of a key marks an element as registered, and a null value means no value has
     * been read for it yet.
     */
    private final Map<RuntimeElemNode, Object> _exprValues = new HashMap<RuntimeElemNode, Object>();
    /**
     * Lets getElemData turn a path string into the node key used in _exprValues.
     */
    private final Map<String, RuntimeElemNode> _valuePaths = new HashMap<String, RuntimeElemNode>();

    /**
     * Walks the tree depth-first; registering an element again resets its stored value to null, so
     * this must finish before the reader sets values.
     */
    public void addElemValues(ExprNode pExprNode)
    {
        if (pExprNode instanceof ExprRefCommonNode) {
            ExprRefCommonNode exprElemRef = (ExprRefCommonNode) pExprNode;
            if (exprElemRef.getReferencedNode() != null) {
                // The referenced node is assumed to be a RuntimeElemNode; any other type throws
                // ClassCastException.
                RuntimeElemNode elemNode = (RuntimeElemNode) exprElemRef.getReferencedNode();
                _exprValues.put(elemNode, null);
                _valuePaths.put(elemNode.getIdentifyingPath(), elemNode);
            }
        }

        // Children are visited whether or not this node is a reference, so nested references are
        // found too.
        int len = pExprNode.getChildCount();
        for (int i = 0; i < len; i++) {
            addElemValues((ExprNode) pExprNode.getChildAt(i));
        }
    }

    // These methods are used by the reader to set values
    public void setExprValueIfNeeded(RuntimeElemNode pElem, String pValue)
    {
        // We may only need to set certain values
        if (_exprValues.containsKey(pElem)) {
            // containsKey rather than a null check lets registered elements with no value yet be
            // filled, and later calls overwrite earlier values.
            _exprValues.put(pElem, pValue);
        }
    }

    @Override
    public ExecutionEngine getExecutionEngine()
    {
        return _executionEngine;
    }

    @Override
    public MapElemNode getOutputMapElem()
    {
        return _outputMapElem;
    }

    @Override
    public void setOutputMapElem(MapElemNode pEleMapNode)
    {
        // Replaces any earlier output element.
        _outputMapElem = pEleMapNode;
    }

    private class CobolExecutionEngine implements ExecutionEngine
    {

        @Override
        public Object getElemData(int pResultFormat, String pPath)
        {
            // The path must equal the identifying path recorded during registration; a registered
            // element with no value yet passes null to the converter.
            RuntimeElemNode elemNode = _valuePaths.get(pPath);

            if (elemNode == null) {
                // A value may be requested for a path that was never
                // registered; this is not an error, so just return null.
                return null;
            }

            // The values are always in string format currently
            return TypeConverter.convert(2, 0,
                    _exprValues.get(elemNode), pResultFormat);
        }

        @Override
        public int getElemOffset(String pPath)
        {
            // Returns 0 for every path.
            return 0;
        }

        @Override
        public Object convert(int pInputType, int pInputFormat, Object pInputValue,
                int pOutputType)
        {
            // Delegates to TypeConverter, the same converter getElemData uses.
            return TypeConverter.convert(pInputType, pInputFormat, pInputValue,
                    pOutputType);
        }

        @Override
        public void emitOutput(ExecuteContext pExecuteContext)
        {
            Util.impossible("This method is not implemented");
        }

        @Override
        public int getOffset()
        {
            // Reads the outer _offset, which setOffset writes.
            return _offset;
        }

        @Override
        public void setOffset(int pOffset)
        {
            _offset = pOffset;
        }

        @Override
        public void setCurrentElemSize(int pSize)
        {
            _currentElemSize = pSize;
        }

        @Override
        public void setCurrentElemCount(int pCount)
        {
            _currentElemCount = pCount;
        }
    }

}
