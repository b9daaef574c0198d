package com.valtano.transform.runtime.xqpull;

import com.valtano.base.BaseNode;
import com.valtano.base.Event;
import com.valtano.base.LoggerSupport;
import com.valtano.base.SAXEventRecorder;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.xqpull.XqpGenerateCallContext;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;
import com.valtano.transform.runtime.AbstractAdaptorImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.LoggingContentHandler;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import javax.xml.transform.sax.SAXResult;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

public class
XqpAdaptorImpl extends AbstractAdaptorImpl {

    private final static Log _log = LoggerSupport.makeLogger();
    private final static Log _logDump = LoggerSupport.makeLogger("com.valtano.transform.xqp.Dump");
    private final static Log _logTrace = LoggerSupport.makeLogger("com.valtano.transform.xqp.Trace");

    public XqpAdaptorImpl(MapOrStructRuntime runtime)
    {
        super(runtime);
    }

    public CompileContext compile(MapExecutionContextInternal ec, 
        CodeGen codeGen, CodeGenBaseNode cgInputRoot, CodeGenBaseNode cgOutputRoot) 
    {
        XqpCompileContext cc = 
            (XqpCompileContext)createCompileContext(ec, codeGen, cgInputRoot, cgOutputRoot);
        cc._inputRoot = cgInputRoot;
        cc._outputRoot = cgOutputRoot;
        cc._codeGen = codeGen;

        return cc;
    }

    public CompileContext compileShowElem(MapExecutionContextInternal ec, 
        BaseNode showElem, StructNode structNode) 
    {
        XqpCompileContext cc = 
            (XqpCompileContext)createCompileContext(ec, null, null, null);
        cc._doShowElem = true;
        cc._showElem = showElem;
        return cc;
    }

    /**
     * This is redefined in any adaptor impls, they will create the 
     * compile context and override object creation as necessary.
     */
    protected CompileContext createCompileContext(MapExecutionContextInternal ec,
        CodeGen codeGen, CodeGenBaseNode cgInputRoot, CodeGenBaseNode cgOutputRoot)
    {
        return new XqpCompileContext(cgInputRoot, cgOutputRoot);
    }

    public RuntimeAdaptorStorage storeInput(MapExecutionContextInternal ec, 
        CompileContext cc, RuntimeAdaptorStorage dbDoc)
        throws Exception
    {
        // No storage: the pipeline reads the input itself while the query runs, so it runs here
        executeQuery(ec, cc, dbDoc);
        return dbDoc; 
    }
    
    public void executeQuery(MapExecutionContextInternal ec, 
        CompileContext cc, RuntimeAdaptorStorage storage)
        throws Exception
    {
        Log jlog = _log;
        
        final MapExecutionContextInternal _ec = ec;
        
        SAXResult saxResult = (SAXResult)ec.getAdaptorResult();

        // This shows the XML that goes in to what the adaptor (Dom,Xsom,Xqp) sees
        // (without qualification)
        _inputLogger = new LoggingContentHandler("Input");

        // This shows the XML that goes to the result that has had 
        // qualification applied to it if necessary.
        LoggingContentHandler lcAfter = new LoggingContentHandler("Output");
        if (saxResult != null)
            lcAfter.setContentHandler(saxResult.getHandler());
        else
            // Create something to make call become an event generator
            lcAfter.setContentHandler(new XMLFilterImpl());
        
        XqpCompileContext xcc = (XqpCompileContext)cc;

        CodeGenBaseNode outputRoot = xcc._outputRoot;
        
        final XqpRuntimeContext rcc;
        // The runtime context comes from the output root for a normal map, or from a type 314 node
        // for show-element mode.
        if (xcc._outputRoot != null)
           rcc = (XqpRuntimeContext)xcc._outputRoot.createContext(xcc._codeGen);
        else if (xcc._doShowElem)
           rcc = (XqpRuntimeContext)ec.getRuntime().getType(NodeTypeNumbers.CODEGEN_CONTEXT).createNode();
        else
        {
            Util.impossible("Unable to create XqpRuntimeContext");
            rcc = null;
        }
        
        // Step printing is on only when trace or dump logging is enabled.
        rcc.print_steps = false;
        if (_logTrace.isDebugEnabled())
            rcc._trace = true;
        if (_logDump.isDebugEnabled())
            rcc._dump = true;
        if (rcc._dump || rcc._trace)
            rcc.print_steps = true;

        // The parse thread fills this recorder while the pipeline reads from it.
        rcc._reader = new SAXEventRecorder();

        /* Create the XQP objects */
        XqpGenerateCallContext xgcc = 
            (XqpGenerateCallContext)rcc.createTopLevelObjects();

        // Show-element mode builds its own objects; otherwise the preamble is generated before the
        // output root.
        if (xcc._doShowElem)
            xgcc = (XqpGenerateCallContext)rcc.createShowObjects(xgcc, xcc._showElem, null);
        else
        {
            // This call occurs here so we can determine if anything will
            // be generated.
            callCodeGenGenerate(xcc._codeGen, xcc._codeGen.getPreamble(), null);
            xgcc = (XqpGenerateCallContext)outputRoot.generate(rcc,xgcc);
        }

        xgcc = (XqpGenerateCallContext)rcc.createEndObjects(xgcc);
        if ( rcc.print_steps ) jlog.debug("\nPipeline:             Propagated streams:      Propagated kickers:");
        final Iterator code = xgcc.getCode();
        // A severity of 4 or higher stops execution before setup and before the parse thread
        // starts.
        if (ec.getExecutionStatus().getOverallSeverity() >= IStatus.ERROR)
            return;
        code.setup(rcc);

        code.setMaxStreamNumber(rcc._stream_count);

        /* Thread that parses the input document into the recorder; a parse that fails (its error
           is reported) ends the document there, so the pipeline stops waiting for the rest */
        Runnable parseThread = new Runnable()
        {
            public void run()
            {
                try
                {
                    if (!XqpAdaptorImpl.this.parseDocument(_ec, rcc._reader, null))
                        rcc._reader.endDocument();
                }
                catch (SAXException ex)
                {
                    Util.impossible(ex);
                }
            }
        };
        Thread t = new Thread(parseThread);
        t.start();

        final Iterator it = xgcc.getRealCode();
        boolean debug = false;
        if (debug)
            {
            it.open();
            
            int c = 0;
            Event e;
            // Reads until the start/end event depth returns to zero; the first event is assumed to
            // be a start.
            do {
                e = it.next();
                if (e._event == 20)
                    c += 1;
                else if (e._event == 21)
                    c -= 1;
            }
            while (c != 0);
            it.close();
            
        }
        else {
            // Replays pipeline events to the result handler, counting start (20) and end (21)
            // events, and stops when the count returns to zero, closing the iterator and returning
            // null.
            SAXEventRecorder replay = new SAXEventRecorder()
            {
                int c = 0;
                
                protected void setupReplay()
                {
                    it.open();
                }
                
                protected Event nextEventForReplay() 
                    throws SAXException
                {
                    try
                        {
                        Event e = it.next();
                        if (e._event == 20)
                            c += 1;
                        else if (e._event == 21)
                            c -= 1;
                        if (c != 0)
                            return e;
                        
                        it.close();
                        return null;
                    }
                    catch (Error ex)
                        {
                        // A SAXException carried inside an Error is rethrown as itself so the
                        // replay caller sees the SAX failure.
                        Throwable cause = ex.getCause();
                        // Dig into the cause to see if the error was a SAXException
                        if (cause instanceof SAXException)
                            throw (SAXException)cause;
                        throw ex;
                    }
                }
            };

            // This path goes through lcAfter, which forwards to the handler of saxResult when
            // there is one.
            // The pipeline has no document events: the result is told of the document here
            lcAfter.startDocument();
            replay.replay(lcAfter);
            lcAfter.endDocument();
        }

        code.dump();
    }

}
