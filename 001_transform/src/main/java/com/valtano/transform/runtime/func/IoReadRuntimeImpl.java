/*
 * Reads a map's input. createReader asks the representation runtime for an XMLReader, puts
 * optional filters in front of the map's content handler, and, when the representation needs a
 * source, builds one and hands it to the execution context for parsing. createSource takes the
 * first available of these: a stream in the per-I/O execution context, then a context override
 * over the resolved URL, then the context's default source. extractPart can wrap a stream source
 * so that only a window of characters is read, starting at an offset. Failures are not thrown;
 * they are added as status items naming the map and element, and null is returned.
 */
package com.valtano.transform.runtime.func;

import com.valtano.base.Environment;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.DescriptionItemInternal;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.Messages;
import com.valtano.transform.runtime.NestedLookupFilter;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.Reader;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.JavaMapReader;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class IoReadRuntimeImpl
    extends IoRuntimeImpl
    implements IoReadRuntime, Cloneable
{
    private static final Log _log = LoggerSupport.makeLogger();

    // The text used for identifying the type node in error messages
    private String _mapElemName;

    /**
     * The element this runtime reads for; it is passed to the representation's getReader and to
     * NestedLookupFilter.
     */
    protected RuntimeElemNode _elemNode;

    protected static final int BUF_SIZE = 16384;

    public IoReadRuntimeImpl()
    {}

    /**
     * Only records the text of the expression's enclosing node. A null expression keeps the
     * previous name, and toString shows <root> if no name was ever set.
     */
    public void setExpr(ExprNode exprNode)
    {
        if (exprNode != null)
        {
            ExprHolderNode exprHolder = exprNode.getEnclosingNode();
            _mapElemName = exprHolder.toString();
        }
    }

    public String getMapElemName()
    {
        return _mapElemName;
    }

    public void setElemNode(RuntimeElemNode elem)
    {
        _elemNode = elem;
    }

    public RuntimeElemNode getElemNode()
    {
        return _elemNode;
    }

    /**
     * Return the document system-id. The order is the overridden source, the
     * given url, the resolved url.
     */
    public String getDocumentSystemIdSubclass(MapExecutionContextInternal ec, String url)
    {
        // If there is an overridden source for this, treat its system-id as
        // the document system-id
        Source ecSource = ec.getSourceForIoRuntime(this);
        // An override that is not a StreamSource is ignored here, and the method falls back to the
        // url.
        if (ecSource instanceof StreamSource)
            return ((StreamSource)ecSource).getSystemId();

        // Otherwise use the resolved url
        if (url == null)
            return getUrlResolved();

        return url;
    }

    protected Source createSource(MapExecutionContextInternal ec,
        MapOrStructRuntimeInternal mapRuntime, IoRuntimeExecutionContext ioEc)
    {
        Source source = null;

        // A stream already held in the per-I/O context wins over the URL and any override. Its
        // system id comes from getDocumentSystemId, so parser messages can locate the document.
        if (ioEc != null
            && ioEc instanceof IoStreamRuntimeExecutionContext
            && ((IoStreamRuntimeExecutionContext)ioEc).getInputStream() != null)
        {
            IoStreamRuntimeExecutionContext sioEc = (IoStreamRuntimeExecutionContext)ioEc;

            source = new StreamSource(sioEc.getInputStream());

            // Important for error messages (and other things)
            source.setSystemId(getDocumentSystemId(ec));
            return source;
        }

        // Use the resolved url, if there is one
        String url = getUrlResolved();
        // The URL source is only a fallback: a later override replaces it, and the context's
        // default source is used only when neither exists.
        if (url != null)
            source = new StreamSource(url);

        // There might be a source override
        Source ecSource = ec.getSourceForIoRuntime(this);
        if (ecSource != null)
        {
            if (_log.isDebugEnabled())
                _log.debug("Using overridden Source: " + this + " url: " + ecSource);

            source = ecSource;
        }

        if (source == null)
            source = ec.getSource();

        return source;
    }

    /**
     * Order matters. The reader chain is built first, so nested reads return before any test-run
     * check or source work, and a Java map reader returns before source creation.
     */
    public XMLReader createReader(MapExecutionContextInternal ec,
        MapOrStructRuntimeInternal mapRuntime, ContentHandler mapReader)
    {
        _mapRuntime = mapRuntime;

        RepRuntime repRuntime = getRepRuntime(mapRuntime);

        IoRuntimeExecutionContext ioEc = ec.getIoRuntimeExecutionContext(this);

        XMLReader inputReader;
        try
        {
            inputReader = repRuntime.getReader(ec.getExecutionStatusInternal(), ec,
                this, _elemNode);
            // A null reader from the representation is passed back without adding any status item.
            if (inputReader == null)
                return null;

            inputReader.setContentHandler(mapReader);

            // Nested children use this too - not a top level I/O
            if (isHasNestedIoExprs())
            {
                // The filter becomes the reader's handler and forwards to the previous one, so
                // events reach NestedLookupFilter before mapReader.
                NestedLookupFilter nlf = new NestedLookupFilter(ec, _elemNode, true);
                nlf.setContentHandler(inputReader.getContentHandler());
                inputReader.setContentHandler(nlf);

                if (_log.isDebugEnabled())
                    _log.debug("createReader: NestedLookupFilter installed");
            }

            // For nested reads this is the last step: no test-run check, source creation or parse
            // setup is done.
            if (isNested())
                return inputReader;
        }
        // We need to catch this and add it to the runtime exceptions
        catch (Exception ex)
        {
            // Any exception while building the reader becomes status 312, carrying the map and
            // element names and the resolved URL as text. The null return tells the caller there
            // is no reader.
            StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal().addItem(
                IStatus.ERROR, 312,
                ex);
            re.addNode(DescriptionItemInternal.REASON_NODE, NodeTypeNumbers.MAP, mapRuntime.getName(),
                NodeTypeNumbers.MAP_ELEM, _mapElemName);
            re.setText(Messages.IoReadRuntimeImpl_URL + getUrlResolved());
            return null;
        }

        // If we are using a java reader, return the real reader
        if (ec.isUseJavaMapReader() && inputReader instanceof JavaMapReader)
        {
            // The reader is stored on the context, and no source is created on this path.
            ec.setJavaMapReader(((JavaMapReader)inputReader));
            // We need to stop execution to allow the callback
            ec.setExitToAllowCallback(true);
            return inputReader;
        }

        // In a test run, a representation that disallows test runs is refused with status 346,
        // unless the environment is in batch test mode.
        if (ec.isTestRun() && !repRuntime.isTestRunAllowed()
            && !Environment.isBatchTestMode())
        {
            StatusItemImpl re = ec.getExecutionStatusInternal()
                .addItem(IStatus.ERROR,
                    346);
            re.addNode(DescriptionItemInternal.REASON_NODE, NodeTypeNumbers.MAP, mapRuntime.getName(),
                NodeTypeNumbers.MAP_ELEM, _mapElemName);
            return null;
        }

        // We need a source
        Source source = null;
        // When the representation needs no source, this block is skipped and the reader is
        // returned without setting a source to parse.
        if (repRuntime.isRequiresSource())
        {
            // A null result means none of the stream, URL, override or default sources existed,
            // and it is reported as status 313.
            source = createSource(ec, mapRuntime, ioEc);

            if (source == null)
            {
                StatusItemImpl re = ec.getExecutionStatusInternal()
                    .addItem(IStatus.ERROR,
                        313);
                re.addNode(DescriptionItemInternal.REASON_NODE, NodeTypeNumbers.MAP,
                    mapRuntime.getName(), NodeTypeNumbers.MAP_ELEM, _mapElemName);
                return null;
            }

            try
            {
                // Might not be a StreamSource
                if (source instanceof StreamSource)
                {
                    // NOTE: A test context may limit the input
                    long length = _length;
                    // A test context's max input characters, when zero or more, replaces _length.
                    // For example, _length 0 with a limit of 500 reads 500 characters, while a
                    // limit of 0 makes length 0, which extractPart treats as unlimited.
                    if (ec.getTestContext() != null
                        && ec.getTestContext().getMaxInputCharacters() >= 0)
                        length = ec.getTestContext().getMaxInputCharacters();

                    // Wrapping happens only for a positive length or a positive offset; otherwise
                    // the stream source is parsed untouched.
                    if (length > 0 || _startOffset > 0)
                        extractPart(ec, length, (StreamSource)source,
                            repRuntime.getEncoding());
                }
            }
            // We need to catch this and add it to the runtime exceptions
            catch (Exception ex)
            {
                StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal()
                    .addItem(IStatus.ERROR,
                        312, ex);
                re.addNode(DescriptionItemInternal.REASON_NODE, NodeTypeNumbers.MAP, mapRuntime.getName(),
                    NodeTypeNumbers.MAP_ELEM, _mapElemName);
                re.setText(Messages.IoReadRuntimeImpl_URL + getUrlResolved());
                return null;
            }
            // Both calls come after any wrapping, so the source handed over already carries the
            // limited reader.
            ec.setSourceToParse(source);
            ec.setupSourceProperty();
        }
        return inputReader;
    }

    // Limits the source to the portion starting at _startOffset with the
    // given length
    protected void extractPart(final MapExecutionContextInternal ec, final long length,
        final StreamSource is, String encoding) throws IOException, SAXException
    {
        if (_log.isDebugEnabled())
            _log
                .debug("extractPart - start: " + _startOffset + " length: "
                    + length);

        // Builds a buffered character reader over the stream source, using the representation's
        // encoding and binary-stream setting.
        Reader r = XmlUtils.bufferedReaderFromStreamSource(is, encoding, _repRuntime
            .isUseBinaryStream());

        if (r == null)
            Util.impossible("Unable to create reader: " + this);

        // Skipping first means the length counts from the offset: offset 100 with length 50 covers
        // characters 100 to 149.
        r.skip(_startOffset);

        // A length of 0 becomes -1, meaning no limit; it must be final so the anonymous reader can
        // capture it.
        final long useLength = (length == 0 ? -1 : length); // To have in anon
                                                            // class
        Reader rToUse = new Reader()
        {
            Reader _delegate;

            // -1 means no limit
            long _remaining;

            {
                _delegate = r;
                _remaining = useLength;
            }

            // Closing the wrapper closes the underlying buffered reader.
            public void close() throws IOException
            {
                r.close();
            }

            // Each read is cut down to the remaining budget. Once the budget reaches 0, an info
            // status 343 with the limit is added and end of stream is returned, so parsing stops
            // at the window's end. For example, a limit of 10 and a request for 16 characters
            // reads at most 10, and the next read reports the end.
            public int read(char[] cbuf, int off, int len) throws IOException
            {
                if (_remaining < 0)
                    return _delegate.read(cbuf, off, len);
                else if (_remaining == 0)
                {
                    StatusItemImpl re = ec.getExecutionStatusInternal()
                        .addItem(IStatus.INFO,
                            343);
                    re.addDescription(Messages.IoReadRuntimeImpl_Limit, Long
                        .toString(useLength));
                    return -1;
                }

                if (len > _remaining)
                    len = (int)_remaining;
                int actRead = _delegate.read(cbuf, off, len);
                _remaining -= actRead;
                return actRead;
            }
        };

        // Now save it back into the source
        is.setReader(rToUse);
    }

    /**
     * Ignores its argument and returns the representation runtime held in the inherited
     * _repRuntime field.
     */
    public RepRuntime getRepRuntime(MapOrStructRuntimeInternal mapRuntime)
    {
        return _repRuntime;
    }

    /**
     * Delegates to the inherited clone. A CloneNotSupportedException goes to Util.impossible, and
     * null is returned.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            Util.impossible(e);
            return null;
        }
    }

    /**
     * Shows <root> when no element name was recorded, and <map/struct source> when there is no
     * resolved URL.
     */
    public String toString()
    {
        String url = getUrlResolved();
        return "IO Reader: Map Element: " + (_mapElemName != null ? _mapElemName
            : "<root>")
                + " " + super.toString()
                + " URL: "
                + (url != null ? url : "<map/struct source>");
    }

}
