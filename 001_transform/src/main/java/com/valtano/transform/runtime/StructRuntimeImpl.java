/*
 * Exposes a stored struct as a StructRuntime that converts XML from one rep to another. The
 * constructor looks the struct up by path and resolves the source and result reps by name. It
 * clones the rep runtime the struct defines, or creates one from the factory when the struct has
 * none by that name. prepare builds both reps against the struct's root element, and initialises
 * the converter only while the context status stays below error. run relies on that initialisation
 * and passes source and result to the StructRepConverter.
 */
package com.valtano.transform.runtime;

import com.valtano.transform.runtime.func.IoReadRuntimeImpl;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.RepRuntimeFactory;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.StructRuntime;

public class StructRuntimeImpl implements StructRuntime
{
    private final RuntimeEngineImpl    _re;
    private final StructRepConverter _repConverter;
    private final RepRuntime _sourceRepRuntime;
    private final RepRuntime _resultRepRuntime;
    private final String             _path;
    private final StructNode _structNode;
    
    public StructRuntimeImpl(String path, String sourceRepName, String resultRepName, RuntimeEngineImpl re)
    {
        _path = path;
        _structNode = re.getStructure(path);
        
        _repConverter = new StructRepConverter(_structNode, re);
        
        _sourceRepRuntime = getFromRepRuntime(_structNode, sourceRepName, re);
        _resultRepRuntime = getFromRepRuntime(_structNode, resultRepName, re);
        
        _re = re;
    }

    /**
     * For a name the struct has no rep for, the name is passed to RepRuntimeFactory. For a known
     * rep, this runtime works on the object returned by cloneNode(2), not on the struct's own rep
     * runtime.
     */
    private RepRuntime getFromRepRuntime(StructNode structNode, String sourceRepName, RuntimeEngineImpl re)
    {
        RepNode repNode = structNode.getRepByName(sourceRepName);
        if (repNode == null)
        {
            return RepRuntimeFactory.createRepRuntime(sourceRepName, re);
        }
        else
        {
            return (RepRuntime) repNode.getRepRuntime().cloneNode(2);
        }
    }

    @Override
    public ExecutionStatus run(MapExecutionContext ec)
    {
        // Only the context's source and result are passed on.
        return run(ec.getSource(), ec.getResult());
    }

    @Override
    public ExecutionStatus run(Source source, Result result)
    {
        return _repConverter.convert(source, result);
    }

    @Override
    public ExecutionStatus prepare()
    {
        MapExecutionContextInternal execContext = (MapExecutionContextInternal) _re
            .getMapExecutionContext();

        // The source rep receives a read runtime and the result rep a write runtime.
        buildRep(_path, _sourceRepRuntime, execContext, new IoReadRuntimeImpl());
        buildRep(_path, _resultRepRuntime, execContext, new IoWriteRuntimeImpl());
        // If building either rep raised the status to error or higher, the converter is not
        // initialised.
        if (execContext.getExecutionStatus().getOverallSeverity() < IStatus.ERROR)
        {
            _repConverter.init(_sourceRepRuntime, _resultRepRuntime);
        }
        
        return execContext.getExecutionStatus();
    }

    private void buildRep(String path, RepRuntime rep,
            MapExecutionContextInternal execContext, IoRuntime ioRuntime)
    {
        StructNode structNode = _re.getStructure(path);
        rep.build(execContext, structNode.getRootElem(), ioRuntime);
        // The rows, as a map's I/O sets them up (a delimited writer ends each row with a newline)
        rep.setUpRows(structNode.getRootElem());
    }

    @Override
    public String getName()
    {
        return _structNode.getName();
    }

    @Override
    public String getRelativeName()
    {
        // Drops the first path segment; for example, "proj/folder/s" gives "folder/s".
        return new Path(_path).removeFirstSegments(1).toPortableString();
    }

    @Override
    public ExecutionStatus validate(MapExecutionContext ec)
    {
        // Validation reports into the status of the engine's current execution context, under the
        // engine lock, which is released in finally.
        ExecutionStatusInternal execStatus = ((MapExecutionContextInternal) _re.getMapExecutionContext())
            .getExecutionStatusInternal();
        try
        {
            _re.lock();
            
            // Validate structure
            _structNode.validate(execStatus);
            return execStatus;
            
        }
        finally
        {
            _re.unlock();
        }
    }

}
