/*
 * Adapts the internal runtime to the AbstractAdaptorImpl framework, passing the map runtime to the
 * base constructor. Its compile, storage and show-element hooks return null, and storeInput hands
 * back the storage it was given, so callers get neither a compiled context nor storage from it.
 */
package com.valtano.transform.runtime.internal;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.runtime.AbstractAdaptorImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.LoggingContentHandler;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import javax.xml.transform.sax.SAXResult;

import org.talend.transform.runtime.api.MapRuntime;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Adaptor for the internal runtime; query execution is not implemented.
 */
public class InternalAdaptorImpl extends AbstractAdaptorImpl
{
    private static final Log _log = LoggerSupport.makeLogger();

    public InternalAdaptorImpl(MapRuntime runtime)
    {
        super(runtime);
    }

    /**
     * Storage with a null content handler and an emit that writes nothing; getStorage below does
     * not hand it out.
     */
    public class Storage implements RuntimeAdaptorStorage
    {
        @Override
        public ContentHandler getContentHandler()
        {
            return null;
        }

        public void emit(ContentHandler ch) throws Exception
        {
        }
    }

    @Override
    public RuntimeAdaptorStorage getStorage(CompileContext cc)
    {
        // Null storage; storeInput passes back whatever it receives, so this null stays null.
        return null;
    }

    @Override
    public CompileContext compile(MapExecutionContextInternal ec,
                               CodeGen codeGen,
                               CodeGenBaseNode cgBaseNodeMethod,
                               CodeGenBaseNode cgBaseNode)
    {
        return null;
    }

    /**
     * This string-input compile path goes straight to Util.impossible.
     */
    public CompileContext compile(MapExecutionContextInternal ec, String input)
    {
        // Should never be called
        Util.impossible("Not supported");
        return null;
    }

    @Override
    public RuntimeAdaptorStorage storeInput(MapExecutionContextInternal ec,
                                         CompileContext cc,
                                         RuntimeAdaptorStorage storage)
                                                                       throws Exception
    {
        return storage;
    }

    @Override
    public void executeQuery(MapExecutionContextInternal ec,
                          CompileContext cc,
                          RuntimeAdaptorStorage storage)
                                                        throws Exception
    {
        // Cast without a type check, so an adaptor result of another type throws
        // ClassCastException; null is allowed and handled below.
        SAXResult saxResult = (SAXResult)ec.getAdaptorResult();

        // The input logger goes into the inherited field; the output logger forwards to the
        // SAXResult's handler, or to a bare XMLFilterImpl when there is no result.
        _inputLogger = new LoggingContentHandler("Input");
        LoggingContentHandler lcAfter = new LoggingContentHandler("Output");
        if (saxResult != null) {
            lcAfter.setContentHandler(saxResult.getHandler());
        } else {
            lcAfter.setContentHandler(new XMLFilterImpl());
        }

        Util.impossible("This is not implemented yet");

    }

    @Override
    public CompileContext compileShowElem(MapExecutionContextInternal ec,
                                                 BaseNode showElem,
                                                 StructNode structNode)
    {
        return null;
    }
}
