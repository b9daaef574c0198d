/*
 * Turns a representation name into a new runtime object. The name is looked up on the runtime
 * engine to get its rep type node, and that node's type number picks which runtime class is built
 * around it. A name the engine does not know and a type number with no case both end in an
 * IllegalArgumentException that carries the same message, bound to the name.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.db.DatabaseRepRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.RepTypeNode;

import org.eclipse.osgi.util.NLS;

public class RepRuntimeFactory
{
    /**
     * A new runtime is built on every call, so two calls with the same name give two separate
     * objects that share the same rep type node.
     */
    public static RepRuntime createRepRuntime(
        String repName,
        RuntimeEngineInternal runtimeEngine)
    {
        // Find the right node, if not found this is an error
        RepTypeNode repTypeNode = runtimeEngine.getRepTypeNode(repName);
        // The lookup failure is reported before the switch, so getTypeNumber is only ever called
        // on a node that was found.
        if (repTypeNode == null)
            throw new IllegalArgumentException(
                NLS.bind(
                    com.valtano.transform.runtime.Messages.RuntimeEngineImpl_UnknownRepresentation,
                    repName));

        // Now create the specific rep
        switch (repTypeNode.getTypeNumber())
        {

            case NodeTypeNumbers.REP_DATABASE :
                return new DatabaseRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_EDI :
                return new EdiRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_DELIMITED :
                return new DelimitedRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_XML :
                return new XmlRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_JAVA :
                return new JavaRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_NCPDP :
                return new NcpdpRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_JSON :
                return new JsonRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_MAP :
                return new MapRepRuntimeImpl(repTypeNode);

            case NodeTypeNumbers.REP_AVRO :
                return new AvroRepRuntimeImpl(repTypeNode);
            case NodeTypeNumbers.REP_COBOL :
                return new CobolRepRuntimeImpl(repTypeNode);
            case NodeTypeNumbers.REP_IDOCS :
                return new SapIDocsRepRuntimeImpl(repTypeNode);
        }

        // Reached only when the type number matches no case above, for example a known name whose
        // node has some other type number; the message is the same one used for an unknown name.
        throw new IllegalArgumentException(
            NLS.bind(
                com.valtano.transform.runtime.Messages.RuntimeEngineImpl_UnknownRepresentation,
                repName));
    }
}
