package com.valtano.transform.runtime.rep;

import com.valtano.transform.rep.db.DatabaseRepRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.RepTypeNode;

import org.eclipse.osgi.util.NLS;

/**
 * Maps a representation name to the runtime class that handles it.
 */
public class RepRuntimeFactory
{
    public static RepRuntime createRepRuntime(
        String repName,
        RuntimeEngineInternal runtimeEngine)
    {
        // Find the right node, if not found this is an error
        RepTypeNode repTypeNode = runtimeEngine.getRepTypeNode(repName);
        // A name the engine does not know fails here, before any rep is created.
        if (repTypeNode == null)
            throw new IllegalArgumentException(
                NLS.bind(
                    com.valtano.transform.runtime.Messages.RuntimeEngineImpl_UnknownRepresentation,
                    repName));

        // Now create the specific rep
        switch (repTypeNode.getTypeNumber())
        {

            // The case values are the rep type numbers; each one must match exactly one runtime
            // class below.
            case 174 :
                return new DatabaseRepRuntimeImpl(repTypeNode);

            case 171 :
                return new EdiRepRuntimeImpl(repTypeNode);

            case 173 :
                return new DelimitedRepRuntimeImpl(repTypeNode);

            case 172 :
                return new XmlRepRuntimeImpl(repTypeNode);

            case 175 :
                return new JavaRepRuntimeImpl(repTypeNode);

            case 176 :
                return new NcpdpRepRuntimeImpl(repTypeNode);

            case 177 :
                return new JsonRepRuntimeImpl(repTypeNode);

            case 178 :
                return new MapRepRuntimeImpl(repTypeNode);

            case 179 :
                return new AvroRepRuntimeImpl(repTypeNode);
            case 180 :
                return new CobolRepRuntimeImpl(repTypeNode);
            case 181 :
                return new SapIDocsRepRuntimeImpl(repTypeNode);
        }

        // A known rep type whose number has no case ends up here, with the same message as an
        // unknown name.
        throw new IllegalArgumentException(
            NLS.bind(
                com.valtano.transform.runtime.Messages.RuntimeEngineImpl_UnknownRepresentation,
                repName));
    }
}
