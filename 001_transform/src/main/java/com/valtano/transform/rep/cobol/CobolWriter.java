/*
 * Writes COBOL output through DelimitedBinaryWriter. The COBOL runtime is converted into a
 * positional delimited runtime that carries over only its encoding.
 */
package com.valtano.transform.rep.cobol;

import com.valtano.transform.rep.delimited.DelimitedBinaryWriter;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.CobolRepRuntimeImpl;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;

public class CobolWriter extends DelimitedBinaryWriter {
    public CobolWriter(CobolRepRuntimeImpl repNode,
            IoRuntime runtime, MapExecutionContextInternal ec,
            RuntimeElemNode rootElem) {
        // The delegate runtime comes from a static helper because it must exist before the
        // superclass constructor runs.
        super(getDelegateRuntimeImpl(repNode), runtime, ec, rootElem);
    }
    
    // Writing is delegated to a positional delimited representation
    private static DelimitedRepRuntimeImpl getDelegateRuntimeImpl(CobolRepRuntimeImpl repNode) {
        // Only the encoding is copied from the COBOL runtime. The physical and number encodings
        // are fixed values, and positional mode is switched on for every writer.
        DelimitedRepRuntimeImpl delimitedRep = new DelimitedRepRuntimeImpl(repNode.findType(
                693));
        delimitedRep.setEncoding(repNode.getEncoding());
        delimitedRep.setPhysicalEncoding(1);        
        delimitedRep.setPositional(true);
        delimitedRep.setNumberEncoding(1);
        return delimitedRep;
    }	
}
