package com.valtano.transform;

import com.valtano.base.BaseMainNode;
import com.valtano.transform.runtime.RuntimeElemNode;

/**
 * The main node of a transform file (struct, map, namespace container, report). Main nodes are
 * ordered by their full identifying path.
 */
public interface TransformMainNode extends BaseMainNode, Comparable<TransformMainNode>
{
    /**
     * @return true if any of the given parsing state bits is set (for example 2, 4 or 8 while the
     *         file is being read and its expressions parsed)
     */
    public boolean isInParsingState(int stateCheck);

    /**
     * @return the counter that goes up each time a file this one depends on changes
     */
    public int getDependencyIncarnation();

    /**
     * @return true if the element (a root) needs an io expression to name its document
     */
    public boolean isNeedsRootIoExpr(RuntimeElemNode elemNode);

    /**
     * Sets the flag that isNeedsRootIoExpr reports for this root element. Passing false clears it,
     * and later checks then treat the root as needing no io expression.
     */
    public void setNeedsRootIoExpr(RuntimeElemNode elemNode, boolean needs);
}
