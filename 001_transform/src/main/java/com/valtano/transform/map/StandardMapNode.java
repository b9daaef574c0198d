package com.valtano.transform.map;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.DesignException;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeAdaptor;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import org.talend.transform.runtime.api.MapRuntime;

/**
 * A map from an input struct to an output struct. Besides its own mappings it holds the references
 * to the maps it uses for parts of its elements (map references, under the reference header), and
 * the code it generates for its runtime.
 */
public interface StandardMapNode extends MapNode
{
    public MapRefHeaderNode getRefHeader();

    /**
     * @return the map reference of the given name, or null
     */
    public MapRefNode findReferencingMap(String refName);

    /**
     * Makes this map inherit from the parent map for the given input and output elements.
     * 
     * @return the new map reference
     */
    public MapRefNode addParentMap(StandardMapNode parentMap, MapElemNode inputMapElem,
        MapElemNode outputMapElem, TreeActionComposite outerCAction);

    /**
     * Makes this map inherit from the parent map with input and output swapped.
     */
    public MapRefNode addReverseParentMap(StandardMapNode parentMap,
        TreeActionComposite outerCAction);

    /**
     * Moves the mappings of the given elements into the parent map.
     */
    public void extractToParent(MapNode parentMap, MapElemNode inputMapElem,
        MapElemNode outputMapElem);

    /**
     * @return the runtime of the map, with the adaptor through which it gets its input and output
     */
    public MapRuntime getMapRuntime(RuntimeEngineInternal runtime, RuntimeAdaptor adaptor);

    /**
     * @return the reference to another map that maps the given element, or null
     */
    public MapRefNode findMapRef(MapElemNode childMapElem);

    /**
     * Drops what this map took from a map that uses it, so it is taken again.
     */
    public void invalidateParentMap(MapNode parentMap);

    public void setNeedInitFromParent(boolean needInit);

    /**
     * Validates this map as it is used by a parent map, for the parent's input and output
     * elements.
     */
    public void validateParent(int valOptions, MapRefNode parentMapRef, MapNode parentMap,
        MapElemNode inputMapElem, MapElemNode outputMapElem, ExecutionStatusInternal results);

    /**
     * @return a map that validates the output struct
     */
    public MapNode makeOutputValidationMap();

    public int getCurrentCodegenSequence();

    public void setCurrentCodegenSequence(int seq);

    /**
     * Builds the code generation tree of the map for its runtime.
     * 
     * @param selectedNode
     *            the element to generate for, or null for the whole map
     */
    public void createCodeGenTree(MapRuntime mapRuntime, ExecutionStatusInternal results,
        MapElemNode selectedNode, String rootExpr) throws DesignException;
}
