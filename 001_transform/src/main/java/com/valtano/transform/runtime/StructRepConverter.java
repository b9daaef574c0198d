package com.valtano.transform.runtime;

import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoReadRuntimeImpl;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.Serializer;
import com.valtano.util.XmlUtils;

import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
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
        MapExecutionContextInternal execContext = (MapExecutionContextInternal) _engine
            .getMapExecutionContext();
        ExecutionStatusInternal execStatus = execContext.getExecutionStatusInternal();
        execContext.setMapRuntime(_structRuntime);
        execContext.setSource(source);
        execContext.setResult(result);
        // As a map's run does: the readers and writers keep their values in the properties
        execContext.synchronizeExecutionProperties();
        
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
            
            Serializer writer = _toRep.getWriter(execContext.getOutputProperties(), execContext, ioWriteRuntime, _rootElem);
            // When the target rep is configured to output only visible elements, a writer that
            // can filter is told to emit only visible elements.
            if (_toRep.isOutputOnlyVisibleElements() && writer instanceof ElemLookupFilter)
            {
                ((ElemLookupFilter)writer).setOnlyVisible(true);
            }
            
            writer.setResult(result);
            reader.setContentHandler((ContentHandler) writer);
            
            if (_structureValidated)
            {
                parse(reader, source);
            }
            else
            {
                // Do the detailed element validation on the first parse only
                try
                {
                    ElemNode.startCondValidateAllow();
                    parse(reader, source);
                    // Set only after a parse that completes, so a failed first parse is validated
                    // again next time.
                    _structureValidated = true;
                }
                finally
                {
                    ElemNode.endCondValidateAllow();
                }
            }
            return execStatus;
        }
        catch (Exception e)
        {
            StatusItemInternal statusItem = (StatusItemInternal)execStatus.addItem(
                    ExecutionStatus.FATAL, 217, e);
            // The read runtime's state is used as the item text to help locate where the read
            // failed.
            statusItem.setText(ioReadRuntime.toString());
            return execStatus;
        }
    }

    /**
     * A reader of the program's own reads the source itself (a Java object source too); any other
     * gets an input source, in the source rep's encoding, which overrides any encoding set on the
     * incoming source.
     */
    private void parse(XMLReader reader, Source source) throws IOException, SAXException
    {
        if (reader instanceof AbstractXmlReader)
        {
            ((AbstractXmlReader)reader).parse(source);
            return;
        }
        InputSource inputSource = XmlUtils.sourceToInputSource(source);
        inputSource.setEncoding(_fromRep.getEncodingOrDefault());
        reader.parse(inputSource);
    }
}
