package com.valtano.transform.runtime;

import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoReadRuntimeImpl;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Serializer;
import com.valtano.util.XmlUtils;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Class that converts XML from one Rep to XML from another Rep using a Struct definition
 */
public class StructRepConverter
{
    private final RuntimeEngineInternal    _engine;
    private final StructExecutionRuntimeImpl _structRuntime;
    
    private final ElemNode _rootElem;
    /**
     * Cleared by init so that the first conversion after new reps are set runs the detailed
     * element validation again.
     */
    private boolean _structureValidated;
    
    private RepRuntime _fromRep;
    private RepRuntime _toRep;
    
    public StructRepConverter(StructNode structNode, RuntimeEngineInternal runtimeEngine)
    {
        _rootElem = structNode.getRootElem();
        _engine = runtimeEngine;
        _structRuntime = new StructExecutionRuntimeImpl(runtimeEngine, structNode);
    }

    /**
     * Sets the source / target Rep
     * @param fromRep
     * @param toRep
     */
    public void init(RepRuntime fromRep, RepRuntime toRep)
    {
        _fromRep = fromRep;
        _toRep = toRep;
        _structureValidated = false;
    }

    public ExecutionStatus convert(Source source, Result result)
    {
        // This status only collects exceptions thrown here; a normal run returns the execution
        // context's status instead.
        ExecutionStatusInternal execStatus = new ExecutionStatusImpl(_engine);
        MapExecutionContextInternal execContext = (MapExecutionContextInternal) _engine
            .getMapExecutionContext();
        execContext.setMapRuntime(_structRuntime);
        
        IoReadRuntime ioReadRuntime = new IoReadRuntimeImpl();
        IoWriteRuntime ioWriteRuntime = new IoWriteRuntimeImpl();
        try
        {
            ioReadRuntime.setMapRuntime(_structRuntime);
            ioReadRuntime.setRepRuntime(_fromRep);
            
            ioWriteRuntime.setMapRuntime(_structRuntime);
            ioWriteRuntime.setUseExecutionContextResult(true);
            ioWriteRuntime.setRepRuntime(_toRep);

            // As a map's io functions do when set up: each rep registers what it reads and
            // writes (a database rep its table's entity)
            _fromRep.setup(execContext, null, _rootElem, ioReadRuntime);
            _toRep.setup(execContext, null, _rootElem, ioWriteRuntime);
            
            // init must have been called first, or _fromRep and _toRep are null and a
            // NullPointerException here ends up in the returned status.
            XMLReader reader = _fromRep.getReader(execStatus, execContext, ioReadRuntime, _rootElem);
            
            InputSource inputSource = XmlUtils.sourceToInputSource(source);
            // The source rep's encoding overrides any encoding set on the incoming source.
            inputSource.setEncoding(_fromRep.getEncodingOrDefault());

            Serializer writer = _toRep.getWriter(execContext.getOutputProperties(), execContext, ioWriteRuntime, _rootElem);
            // When the target rep does not itself limit output to visible elements, a writer that
            // can filter is told to emit only visible elements.
            if (!_toRep.isOutputOnlyVisibleElements() && writer instanceof ElemLookupFilter)
            {
                ((ElemLookupFilter)writer).setOnlyVisible(true);
            }
            
            writer.setResult(result);
            reader.setContentHandler((ContentHandler) writer);
            
            if (_structureValidated)
            {
                reader.parse(inputSource);
            }
            else
            {
                // Do the detailed element validation on the first parse only
                try
                {
                    ElemNode.startCondValidateAllow();
                    reader.parse(inputSource);
                    // Set only after a parse that completes, so a failed first parse is validated
                    // again next time.
                    _structureValidated = true;
                }
                finally
                {
                    ElemNode.endCondValidateAllow();
                }
            }
            return execContext.getExecutionStatus();
        }
        catch (Exception e)
        {
            StatusItemInternal statusItem = (StatusItemInternal)execStatus.addItem(
                    64, 217, e);
            // The read runtime's state is used as the item text to help locate where the read
            // failed.
            statusItem.setText(ioReadRuntime.toString());
            return execStatus;
        }
    }

}
