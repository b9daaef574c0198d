/*
 * Supplies the runtime behaviour of the Java object representation, where map data is turned into
 * and out of Java objects through XStream. build walks the element tree under a project class
 * loader and collects the nodes that need special handling. createXstream then builds one XStream
 * from that list and the elementsAre value, and it is called lazily by getReader and getWriter.
 * unmarshalJava turns a reader into an object and sends it to whichever result the context holds.
 * Conversion failures become pruned status items through addConversionError, and elementsAre is
 * kept across export and import.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.VisitNodes;
import com.valtano.transform.ClasspathModel;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.external.xstream.core.ConversionExceptionHandler;
import com.thoughtworks.xstream.core.util.FastStack;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.valtano.transform.rep.java.JavaIoRuntimeContext;
import com.valtano.transform.rep.java.JavaReader;
import com.valtano.transform.rep.java.JavaRepNode;
import com.valtano.transform.rep.java.OaklandAbstractPullReader;
import com.valtano.transform.rep.java.SAXEventRecorderReader;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeTestContext;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.Writer;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.XMLReader;

/**
 * Java representation.
 */

public class JavaRepRuntimeImpl extends RepRuntimeImpl implements RepRuntime,
        ConversionExceptionHandler
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * A stream driver that can also be handed a SAXEventRecorderReader through a setter.
     */
    static interface JavaHierarchicalStreamDriver extends
            HierarchicalStreamDriver
    {
        void setSAXEventRecorderReader(SAXEventRecorderReader recorderReader);
    }

    /**
     * Passed to setImporterVersion by the constructor, and isExpandMandatoryElems compares the
     * importer version against 1.
     */
    protected static final int IMPORTER_VERSION = 1;

    /**
     * Callback for conversion errors that XStream reports to this handler; they are recorded at
     * ERROR severity, while errors thrown out of unmarshalJava are recorded as FATAL. The context
     * must be a MapExecutionContextInternal or the cast throws ClassCastException.
     */
    public void handle(Object context, ConversionException ce)
    {
        addConversionError((MapExecutionContextInternal)context, ce, IStatus.ERROR);
    }

    /**
     * Passed to JavaRepNode.createXStream, and saved and restored as the "elementsAre" property by
     * doExport and doImportProperties.
     */
    private int _elementsAre;

    // List of RuntimeElemNode that require special handling. They will
    // each have a special converter created for them for the XStream
    // object owned by this instance.
    protected List                         _specialHandlingList;

    /**
     * The XStream object is constructed the first time it is needed.
     */
    protected XStream                      _xs;

    private static final int CURRENT_VERSION = 1;

    /**
     * Holds the version that doImportProperties read for REP_RUNTIME_JAVA.
     */
    private int _version;

    /**
     * Looks up the Java rep type from the given type node; unlike the JSON and map runtimes there
     * is no null check, so a null repType throws NullPointerException here.
     */
    public JavaRepRuntimeImpl (BaseTypeNode repType)
    {
        super(repType);
        setRepType((RepTypeNode)repType.findType(NodeTypeNumbers.REP_JAVA));
        setImporterVersion(IMPORTER_VERSION);
    }

    /**
     * Returns a StreamResult only when a test context asks for output doc type 2, and a
     * JavaObjectResult otherwise, including when ec is null.
     */
    public Result getPreferredResult(MapExecutionContextInternal ec)
    {
        if ((ec != null) && (ec.getTestContext() != null)) {
            RuntimeTestContext tc = ec.getTestContext();
            if (tc.getOutputDocType() == 2) {
                return new StreamResult();
            }
        }
        return new JavaObjectResult();
    }

    public Class getExpectedSource(MapExecutionContextInternal ec)
    {
        return JavaObjectSource.class;
    }

    /**
     * A StreamSource passes only outside runtime-only mode, and every other source is left to the
     * superclass check; ec must be non-null whenever the source is a StreamSource.
     */
    public boolean checkSource(MapExecutionContextInternal ec, Source source)
    {
        // It is allowed for Java schemas to have either a JavaObjectSource or
        // a StreamSource when not running runtime-only
        if ((source instanceof StreamSource) &&
            !ec.getRuntime().isRuntimeOnly()) {
            return true;
        }
        return super.checkSource(ec, source);
    }

    /**
     * Returns a new JavaIoRuntimeContext on each call; getWriter relies on this type when it casts
     * the context it gets back from ec.
     */
    public IoRuntimeExecutionContext getIoExecutionContext(
            MapExecutionContextInternal ec)
    {
        return new JavaIoRuntimeContext(this, ec);
    }

    public boolean isUseXmlDuringTestRun(boolean input)
    {
        return false;
    }

    public boolean isProvidesDateConverter()
    {
        return true;
    }

    public boolean isOutputOnlyVisibleElements()
    {
        return true;
    }

    public boolean isEmitEmptyOptionalElems()
    {
        return true;
    }

    public boolean isShowOutputStreamResult()
    {
        // We are always going to write to a StreamResult if we need it
        return false;
    }

    public boolean isAttributesGenerated()
    {
        return true;
    }

    /**
     * Mandatory elements are expanded only for importer version 1 or later, which the constructor
     * sets.
     */
    public boolean isExpandMandatoryElems()
    {
        if (getImporterVersion() < 1) {
            return false;
        }
        return true;
    }

    public boolean isIgnoreAttributeValueExprForOptional()
    {
        return true;
    }

    public boolean needsClone()
    {
        return true;
    }

    /**
     * Only read when createXstream builds _xs, so a change made after _xs exists does not affect
     * the existing XStream.
     */
    public void setElementsAre(int elementsAre)
    {
        _elementsAre = elementsAre;
    }

    public int getElementsAre()
    {
        return _elementsAre;
    }

    public boolean isNeedsRootElem()
    {
        return true;
    }

    public String getNamespaceUri()
    {
        return "urn:valtano:rep:java";
    }

    /**
     * Null until build has run.
     */
    public List getSpecialHandlingList()
    {
        return _specialHandlingList;
    }

    public void build(final MapExecutionContextInternal ec,
                      RuntimeElemNode rootElem, IoRuntime ioRuntime)
    {
        // A fresh list on each build, so entries from an earlier build are dropped; once non-null,
        // createXstream no longer calls build, even if the build failed part way.
        _specialHandlingList = new ArrayList();
        ClassLoader saveClassLoader = Thread.currentThread()
            .getContextClassLoader();
        ClassLoader cl = saveClassLoader;
        // Paired with endCondValidateAllow in the finally block, so the allowance is closed on
        // every exit path.
        ElemNode.startCondValidateAllow();
        try {
            // We always try to re-use our or the original classloader, we only
            // create a new classloader if the existing one is not valid
            if (!ClasspathModel.isOurClassLoader(cl)) {
                cl = ClasspathModel.getClassLoader(ec,
                                                   rootElem.getProjectNode(),
                                                   saveClassLoader);
                Thread.currentThread().setContextClassLoader(cl);
            }
            // Find the nodes that require special handling
            VisitNodes vn = new VisitNodes(rootElem, true) {
                // Returning false for nodes named "Attributes" keeps them out of the special
                // handling list; every other node is cast to RuntimeElemNode and offered to
                // JavaRepNode.
                public boolean visit(BaseNode node)
                {
                    // Skip attributes
                    if (node.getName().equals("Attributes")) {
                        return false;
                    }
                    // This method adds to the special list if needed
                    JavaRepNode.buildSpecialHandlingList(_specialHandlingList,
                                                         (RuntimeElemNode)node,
                                                         ec
                                                             .getExecutionStatusInternal());
                    return true;
                }
            };
            vn.setChangePossible(true);
            vn.start();
        } catch (Exception e) {
            // Any failure, including class loading, is recorded as a transient FATAL item with
            // code 306; the list stays with whatever was added before the failure.
            StatusItemInternal si = (StatusItemInternal)ec
                .getExecutionStatusInternal()
                .addItem(ExecutionStatus.FATAL, 306, e);
            si.setTransient(true);
            return;
        } finally {
            // Restores the caller's loader first, then closes the loader only when this method
            // created it; a saved loader that was already ours is never closed.
            Thread.currentThread().setContextClassLoader(saveClassLoader);
            if (cl != saveClassLoader) {
                ClasspathModel.closeClassLoader(cl);
            }
            ElemNode.endCondValidateAllow();
        }
    }

    /**
     * Creates the XStream object based on the ElementsAre value and the
     * list of elements that need special handling.
     */
    protected void createXstream(MapExecutionContextInternal ec,
                                 IoRuntime runtime, RuntimeElemNode rootElem)
    {
        // Lazily runs build the first time, so that the special handling list exists before
        // XStream is configured from it.
        if (_specialHandlingList == null) {
            build(ec, rootElem, runtime);
        }

        try {
            // If this throws, _xs keeps its previous value, which is null on first use, so the
            // next getReader or getWriter call tries createXstream again.
            _xs = JavaRepNode.createXStream(_elementsAre,
                                            null,
                                            _specialHandlingList,
                                            this,
                                            ec);
        } catch (Exception e) {
            StatusItemInternal si = (StatusItemInternal)ec
                .getExecutionStatusInternal()
                .addItem(ExecutionStatus.FATAL, 306, e);
            si.setTransient(true);
        }
    }

    public XStream getXStream()
    {
        return _xs;
    }

    /**
     * Makes sure XStream exists before a new JavaReader is returned; a failed creation leaves _xs
     * null, with the fatal item already recorded.
     */
    public org.xml.sax.XMLReader getReader(ExecutionStatusInternal results,
                                           MapExecutionContextInternal ec,
                                           IoRuntime runtime,
                                           RuntimeElemNode rootElem)
    {
        if (_xs == null) {
            createXstream(ec, runtime, rootElem);
        }
        return new JavaReader(this, runtime, ec, rootElem);
    }

    /**
     * When elements are being shown, an XML writer is returned only so that its output properties
     * reach another writer. Otherwise XStream is built if needed, and the recorder held by this
     * runtime's Java IO context is returned.
     */
    public Serializer getWriter(Properties props,
                                MapExecutionContextInternal ec,
                                IoRuntime runtime, RuntimeElemNode rootElem)
    {
        if (ec.isShowElem()) {
            // Return an XML writer, it won't be used directly, just the output
            // properties
            // will be passed on to another writer
            return XmlRepRuntimeImpl.getDefaultWriter(ec
                .getOutputProperties(), ec);
        }

        if (_xs == null) {
            createXstream(ec, runtime, rootElem);
        }

        return ((JavaIoRuntimeContext)ec
            .getIoRuntimeExecutionContext(runtime)).getRecorder();
    }

    /**
     * Turns a conversion exception into one status item with a trimmed description. Each key
     * copied into the description is dropped from the entries looked at, so it is not used twice.
     * An item-type entry yields code 1303 and returns early. A missing-class entry clears everything
     * gathered before it, giving code 1306 with only the stack, if any, after it.
     */
    protected void addConversionError(MapExecutionContextInternal ec,
                                      ConversionException ex, int severity)
    {
        // The item is added with code 1302 and the exception before any pruning, so it remains in
        // that form when no known key is present.
        StatusItemInternal si = (StatusItemInternal)ec
            .getExecutionStatusInternal().addItem(severity, 1302, ex);
        // XStream's ConversionException cannot drop entries, so a copy of them is pruned
        Map<String, String> entries = new HashMap<String, String>();
        // Copies every key and value from the exception into the map, so the steps below can
        // remove the keys they have used.
        for (Iterator keys = ex.keys(); keys.hasNext();) {
            String key = (String)keys.next();
            entries.put(key, ex.get(key));
        }

        // Prune down the error to remove the excess description info and the
        // exception
        String descItem = entries.get("item-type");
        // The item-type case ends the method: code 1303 with the item type, and the converter type
        // when present, and the exception stays attached.
        if (descItem != null) {
            si.setCode(1303);
            si.addDescription(Messages.JavaRepRuntimeImpl_ItemType, descItem);
            descItem = entries.get("converter-type");
            if (descItem != null) {
                si.addDescription(Messages.JavaRepRuntimeImpl_Converter,
                                  descItem);
                entries.remove("item-type");
            }
            entries.remove("converter-type");
            return;
        }
        descItem = entries.get("property");
        // The property case clears the earlier descriptions and the exception, then lists the
        // property and its result type. For example {property=name, result-type=Foo, stack=/a/b}
        // gives code 1304 with Property=name, Class=Foo and Element=/a/b.
        if (descItem != null) {
            // Remove all the description items and the exception
            si.setDescriptionItems(new ArrayList());
            si.setException(null);
            // If we specify we don't need the exception, then we want only
            // these items in the description

            si.setCode(1304);
            si.addDescription(Messages.JavaRepRuntimeImpl_Property, descItem);
            descItem = entries.get("result-type");
            if (descItem != null) {
                si.addDescription(Messages.JavaRepRuntimeImpl_Class, descItem);
            }
            entries.remove("property");
            entries.remove("result-type");
            entries.remove("required-type");
            entries.remove("class");
        }
        // The field case does not clear anything, so the field and its result type are added after
        // whatever is already there, and the code is set to 1304.
        descItem = entries.get("field");
        if (descItem != null) {
            si.setCode(1304);
            si.addDescription(Messages.JavaRepRuntimeImpl_Field, descItem);
            descItem = entries.get("result-type");
            if (descItem != null) {
                si.addDescription(Messages.JavaRepRuntimeImpl_Class, descItem);
            }
            entries.remove("field");
        }
        descItem = entries.get("class");
        if (descItem != null) {
            si.addDescription(Messages.JavaRepRuntimeImpl_Class, descItem);
            entries.remove("class");
        }
        descItem = entries.get("missing-class");
        // A missing class resets the descriptions and drops required-type. For example {class=Foo,
        // missing-class=Bar, stack=/x} gives code 1306 with only Element=/x, because the Class
        // entry added just before is cleared.
        if (descItem != null) {
            si.setCode(1306);
            // Remove all the description items and the exception
            si.setDescriptionItems(new ArrayList());
            si.setException(null);
            entries.remove("missing-class");
            entries.remove("required-type");
        }
        descItem = entries.get("required-type");
        if (descItem != null) {
            si.addDescription(Messages.JavaRepRuntimeImpl_RequiredType, descItem);
            entries.remove("required-type");
        }

        // We might have a stack; show it as the element and remove it from
        // the exception
        // The reader puts the element path there (OaklandAbstractPullReader.appendErrors)
        String stack = entries.get("stack");
        if (stack != null) {
            si.addDescription(Messages.JavaRepRuntimeImpl_Element,
                              stack);
            entries.remove("stack");
        }
    }

    /**
     * Requires _xs to exist already, which getReader or getWriter ensure. The test class loader,
     * when present, becomes both the thread's context loader and XStream's loader for this call.
     * The object is then given to the first of these that applies: the streaming element result,
     * the context's JavaObjectResult, or a StreamResult.
     */
    public void unmarshalJava(JavaIoRuntimeContext ioContext,
                              MapExecutionContextInternal ec,
                              HierarchicalStreamReader reader)
    {
        ClassLoader saveClassLoader = Thread.currentThread()
            .getContextClassLoader();
        ClassLoader cl = ec.getTestClassLoader();
        if (cl != null) {
            Thread.currentThread().setContextClassLoader(cl);
        } else {
            cl = saveClassLoader;
        }
        boolean isUrlClassLoader = (cl instanceof URLClassLoader);

        Object obj = null;
        _xs.setClassLoader(cl);
        try {
            try {
                obj = _xs.unmarshal(reader);
            } catch (CannotResolveClassException ex) {
                ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 1300, ex);
                return;
            } catch (ConversionException ex) {
                addConversionError(ec, ex, ExecutionStatus.FATAL);
                return;
            }
            // A streaming element result set on the IO context takes priority over the execution
            // context's result.
            if (ioContext.getElemResult() != null) {
                // Streaming typed result
                JavaObjectResult jr = (JavaObjectResult)ioContext
                    .getElemResult();
                jr.setObject(obj);
                return;
            }
            // A default JavaObjectResult is created only outside test runs, so a test run with no
            // result can reach the end with nothing written.
            if ((ec.getResult() == null) && (ec.getTestContext() == null)) {
                ec.setResult(new JavaObjectResult());
            }
            if (ec.getResult() instanceof JavaObjectResult) {
                // JavaObjectSource -> something
                JavaObjectResult jr = (JavaObjectResult)ec.getResult();
                jr.setObject(obj);
                return;
            }
            // The context's own StreamResult is preferred, and the current stream result is used
            // only when the main result is not a StreamResult.
            if ((ec.getResult() instanceof StreamResult) ||
                (ec.peekCurrentStreamResult() instanceof StreamResult)) {
                StreamResult sresult = (StreamResult)(ec.getResult() instanceof StreamResult ? ec
                    .getResult() : ec.peekCurrentStreamResult());
                Writer sw = sresult.getWriter();
                // Pretty print if the test context asks for character output
                boolean pretty = false;
                if ((ec.getTestContext() != null) &&
                    (ec.getTestContext().getOutputDocType() == 2)) {
                    pretty = true;
                }
                JavaRepNode.objectToStream(obj, sw, pretty);
                return;
            }
            // A SAXResult, or a null result, falls through without output here; any other Result
            // type is passed to Util.impossible.
            if (!(ec.getResult() instanceof SAXResult) && (ec.getResult() != null)) {
                Util.impossible("Unimplemented Result: " + ec.getResult());
            }
        } finally {
            // Only the thread's context loader is restored; _xs keeps the loader that was set on
            // it above.
            Thread.currentThread().setContextClassLoader(saveClassLoader);
        }
    }

    /**
     * Writes the version, then elementsAre, then the superclass state, the same order in which
     * doImportProperties reads them.
     */
    public void doExport(ImportExportContext context) throws IOException
    {
        int version = 1;
        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_JAVA, version);
        context.exportPropInt(getElementsAre(), "elementsAre");

        super.doExport(context);
    }

    public void doImportProperties(ImportExportContext context)
            throws IOException
    {
        // The value read is kept in _version; elementsAre must then be read before the superclass
        // properties so the order matches doExport.
        _version = context.importVersion(NodeTypeNumbers.REP_RUNTIME_JAVA, 1);
        setElementsAre(context.importPropInt("elementsAre"));
        super.doImportProperties(context);
    }

    /**
     * Adds nothing beyond the superclass text.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        return sb.toString();
    }
}
