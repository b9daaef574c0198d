package com.valtano.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The registry of the node types of a runtime: by number, by repository type name (the folder
 * name main nodes of the type are stored under) and by the old type names found in files of
 * earlier versions.
 */
public class NodeTypeManager
{
    /**
     * A TreeMap keeps the types sorted by number, which getTypes and afterNodeTypesInit rely on.
     */
    protected Map<Integer, BaseTypeNode> _types = new TreeMap<Integer, BaseTypeNode>();

    protected Map<String, BaseTypeNode> _repTypes = new HashMap<String, BaseTypeNode>();

    protected Map<String, Integer> _oldTypes = new HashMap<String, Integer>();

    /**
     * Registers the type under its number; a type registered later under the same number
     * replaces the earlier one
     */
    public void addType(BaseTypeNode type)
    {
        _types.put(type.getTypeNumber(), type);
    }

    /**
     * Called once all types are registered and set up: every type that names a repository
     * type is registered for it, unless a type was registered for it explicitly
     */
    public void afterNodeTypesInit()
    {
        // Iteration runs by increasing number. Among types naming the same repository type, the
        // lowest number wins, and a setNodeTypeForRepType call made earlier beats all of them.
        for (BaseTypeNode type : _types.values())
        {
            String repType = type.getRepositoryType();
            if (repType != null && !_repTypes.containsKey(repType))
                _repTypes.put(repType, type);
        }
    }

    /**
     * The type with the number, null if none is registered
     */
    public BaseTypeNode getType(int typeNumber)
    {
        return _types.get(typeNumber);
    }

    /**
     * All types, by increasing number
     */
    public List<BaseTypeNode> getTypes()
    {
        // A copy, so types added later do not show up in a list already returned.
        return Collections.unmodifiableList(new ArrayList<BaseTypeNode>(_types.values()));
    }

    /**
     * Registers the type for a repository type name; the later registration for a name wins
     */
    public void setNodeTypeForRepType(String repType, BaseTypeNode type)
    {
        _repTypes.put(repType, type);
    }

    public BaseTypeNode getNodeTypeForRepType(String repType)
    {
        return _repTypes.get(repType);
    }

    /**
     * Adds old type names: the array holds pairs of an old name and the type number that
     * replaces it
     */
    public void addOldTypes(Object[] oldToNew)
    {
        // A trailing element without a partner is ignored. A length of 5 reads the pairs (0,1) and
        // (2,3). Elements of the wrong types throw ClassCastException.
        for (int i = 0; i + 1 < oldToNew.length; i += 2)
        {
            _oldTypes.put((String)oldToNew[i], ((Number)oldToNew[i + 1]).intValue());
        }
    }

    /**
     * The type that replaces an old type name; null if the name is not known
     */
    public BaseTypeNode getOldType(String oldName)
    {
        Integer type = _oldTypes.get(oldName);
        // The old name may map to a number no type is registered under; that also gives null.
        return type == null ? null : getType(type.intValue());
    }
}
