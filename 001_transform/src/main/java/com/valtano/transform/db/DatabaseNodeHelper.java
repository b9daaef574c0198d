package com.valtano.transform.db;

import com.valtano.base.AppRuntime;
import com.valtano.transform.rep.db.DatabaseRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Helpers for structs that describe database tables. A single-table struct is one whose database
 * rep (type 174) maps it to one table; a multi-table struct is built from elements that inherit
 * from single-table structs.
 */
public class DatabaseNodeHelper
{
    /**
     * The rep type under which getRepByType finds the database rep of a struct.
     */
    public static final int DATABASE_REP_TYPE = 174;

    /**
     * @return true if the struct has a database rep that stands for a single table
     */
    public static boolean isSingleTableStruct(StructNode structNode)
    {
        if (structNode == null)
        {
            return false;
        }
        RepNode repNode = structNode.getRepByType(DATABASE_REP_TYPE);
        if (repNode == null)
        {
            return false;
        }
        RepRuntime rep = repNode.getRepRuntime();
        // A database rep whose runtime is not a DatabaseRepRuntimeImpl, or that stands for several
        // tables, does not count.
        return rep instanceof DatabaseRepRuntimeImpl && ((DatabaseRepRuntimeImpl)rep).isSingleTableRep();
    }

    /**
     * Finds the single-table struct behind a struct: the struct itself, or the first struct up the
     * chain of structs its root element inherits from that is a single-table struct.
     * 
     * @return the struct, or null if the chain has none (a struct without fields maps to no table)
     */
    public static StructNode findSingleTableStruct(AppRuntime runtime, StructNode structNode)
    {
        // The seen set ends the walk when the inheritance chain loops back to a struct already
        // visited. In that case the method returns null.
        Set<StructNode> seen = new HashSet<StructNode>();
        StructNode current = structNode;
        while (current != null && seen.add(current))
        {
            if (isSingleTableStruct(current))
            {
                return current;
            }
            ElemNode root = current.getRootElem();
            // A struct with no root element inherits from nothing, so the chain ends here.
            if (root == null)
            {
                return null;
            }
            IFile inheritsFromFile = root.getInheritsFromFile();
            if (inheritsFromFile == null)
            {
                return null;
            }
            // The cast expects the inherited-from file to hold a struct. If findMainNode gives
            // null, the loop ends and the method returns null.
            current = (StructNode)runtime.findMainNode(inheritsFromFile);
        }
        return null;
    }
}
