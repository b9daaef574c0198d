/*
 * Starts an Equinox host in a temporary workspace and one runtime shared by the test, then checks
 * that IoWriteRuntimeImpl leaves an enclosing element's stream alone. Its content handler writes
 * into a DOM result while that stream result sits on the context's stack. The stream must stay on
 * top of the stack and must not be closed. The runtime is created after the host starts and closed
 * before the host shuts down.
 */
package com.valtano.transform.runtime.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.ContentHandler;

import com.valtano.base.EquinoxHost;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.RepTypeNode;

/**
 * The write side of an element's io function: the stream results of nested elements.
 */
public class IoWriteRuntimeImplTest
{
    static RuntimeEngineInternal _runtime;

    @BeforeAll
    static void start() throws Exception
    {
        EquinoxHost.start(Files.createTempDirectory("io-write-ws").toFile());
        // The cast gives access to getMapExecutionContext and getType, which the test uses below.
        _runtime = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 1, 10);
    }

    @AfterAll
    static void stop() throws Exception
    {
        _runtime.close();
        EquinoxHost.shutdown();
    }

    /** An element writing to a DOM result, inside one writing to a stream, leaves that stream */
    @Test
    public void elementWritingToADomResultLeavesTheEnclosingElementsStreamOpen() throws Exception
    {
        MapExecutionContextInternal ec = (MapExecutionContextInternal)_runtime
            .getMapExecutionContext();
        StringBuilder closed = new StringBuilder();
        // Overriding close records any call in closed, so the test can tell whether finishing the
        // inner element closed the outer writer.
        StreamResult outer = new StreamResult(new StringWriter()
        {
            @Override
            public void close()
            {
                closed.append("closed");
            }
        });
        // Pushing the stream result plays the enclosing element's output; setting a DOMResult
        // afterwards makes that the inner element's target.
        ec.pushCurrentStreamResult(outer);
        ec.setResult(new DOMResult());
        IoWriteRuntimeImpl inner = new IoWriteRuntimeImpl();
        inner.setRepRuntime(new XmlRepRuntimeImpl((RepTypeNode)_runtime
            .getType(NodeTypeNumbers.REP_XML)));

        ContentHandler ch = inner.createContentHandler(ec, null, null, 0, null);
        // finishContentHandler is where a stream result could be popped or closed, so it runs on
        // the handler just created.
        inner.finishContentHandler(ec, null, ch);

        // assertSame checks identity: the very same StreamResult must still be on top, and closed
        // stays empty since close was never called.
        assertSame(outer, ec.peekCurrentStreamResult());
        assertEquals("", closed.toString());
    }
}
