/*
 * Runs the runtime engine inside an Equinox host that is started once over a temporary workspace
 * for the whole class and shut down after all tests. Each test creates its own runtime through
 * RuntimeFactoryInternal.createRuntime and closes it when done. The ODT_DEV_WORKSPACE system
 * property points the development links at a temporary folder made for each test, and it is
 * cleared after every test. The last test sends a map's output to a local HTTP server on a free
 * port.
 */
package com.valtano.transform.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valtano.base.EquinoxHost;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.runtime.api.ExecutionStatus;

/**
 * A runtime made under EquinoxHost, the program's own start: an edition that needs a licence is
 * refused without one, the edition of the runtime API runs; and the development links of
 * ODT_DEV_WORKSPACE, a missing project and a file: URL with a space in the path; a map's output
 * sent to an http: URL.
 */
public class RuntimeEngineDevTest
{
    /**
     * Static, so the folder exists before the BeforeAll method starts Equinox on it, and all tests
     * share it.
     */
    @TempDir
    static Path ws;

    /**
     * A new folder for each test, used as the development workspace.
     */
    @TempDir
    Path dev;

    @BeforeAll
    static void startEquinox() throws Exception
    {
        EquinoxHost.start(ws.toFile());
    }

    @AfterAll
    static void stopEquinox() throws Exception
    {
        EquinoxHost.shutdown();
    }

    @AfterEach
    void clearDevWorkspace()
    {
        // System properties are global to the JVM, so clearing this one keeps a value set by one
        // test from reaching the next.
        System.clearProperty("ODT_DEV_WORKSPACE");
    }

    @Test
    public void anEditionThatNeedsALicenceIsRefusedUnderEquinoxHost()
    {
        // With 13 as the last argument, creation fails because no licence is found; with 10 it
        // succeeds, and the runtime is closed at once.
        IllegalStateException ex = assertThrows(IllegalStateException.class,
            () -> RuntimeFactoryInternal.createRuntime(null, 0, 13));
        assertEquals(Messages.RuntimeEngineImpl_LicenseRequiredAndNotFound, ex.getMessage());
        RuntimeFactoryInternal.createRuntime(null, 0, 10).close();
    }

    @Test
    public void devLinkAddsAnExistingProjectAndReportsAMissingOne() throws Exception
    {
        RuntimeEngineImpl runtime = (RuntimeEngineImpl)RuntimeFactoryInternal.createRuntime(null,
            0, 10);
        try
        {
            // The folder must exist under the development workspace for the link to succeed.
            Files.createDirectories(dev.resolve("Linked"));
            // The property is a plain path here; the sample data test gives it as a file: URL
            // instead.
            System.setProperty("ODT_DEV_WORKSPACE", dev.toString());
            runtime.addProjectDevLink("Linked");
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Linked");
            assertTrue(project.isOpen());
            // A name with no folder behind it throws IOException and leaves no project behind.
            assertThrows(IOException.class, () -> runtime.addProjectDevLink("Missing"));
            assertTrue(!ResourcesPlugin.getWorkspace().getRoot().getProject("Missing").exists());
        }
        finally
        {
            runtime.close();
        }
    }

    @Test
    public void sampleDataGoesUnderAFileUrlWithASpaceInThePath() throws Exception
    {
        RuntimeEngineImpl runtime = (RuntimeEngineImpl)RuntimeFactoryInternal.createRuntime(null,
            0, 10);
        try
        {
            // The property is given as a file: URL; the file must still land at the plain path
            // with its space, as read back below.
            System.setProperty("ODT_DEV_WORKSPACE", dev.toUri().toString());
            runtime.addSampleData("Examples/Sample Data/in.xml", "<a/>", "UTF-8");
            File file = dev.resolve("Examples/Sample Data/in.xml").toFile();
            assertEquals("<a/>", Files.readString(file.toPath()));
        }
        finally
        {
            runtime.close();
        }
    }

    @Test
    public void theSampleMapWritesItsOutputToAnHttpUrl() throws Exception
    {
        CompletableFuture<String> body = new CompletableFuture<>();
        // Port 0 lets the system pick a free port, which getAddress reads back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler completes the future with the request body decoded as UTF-8 and answers 200
        // with no body, since -1 means no response body.
        server.createContext("/", ex -> {
            body.complete(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        RuntimeEngineImpl runtime = (RuntimeEngineImpl)RuntimeFactoryInternal.createRuntime(null,
            0, 10);
        try
        {
            // The sample archive is added as a project and made current before the map is looked
            // up by name.
            runtime.setCurrentProject(runtime.addProjectArchive(
                new File(getClass().getResource("/samples/Sample.zip").toURI())));
            ExecutionStatus status = runtime.getMapRuntime("OrdersToSummary").run(
                new StreamSource(getClass().getResource("/samples/orders.xml").toString()),
                new StreamResult("http://127.0.0.1:" + server.getAddress().getPort() + "/out"));
            // Warnings are allowed and only ERROR or worse fails the test, with the status text as
            // the failure message.
            assertTrue(status.getOverallSeverity() < IStatus.ERROR, status.toString());
            // Waits at most 10 seconds for the server to receive the output.
            assertTrue(body.get(10, TimeUnit.SECONDS).contains("<orderId>A-100</orderId>"));
        }
        finally
        {
            runtime.close();
            // The server is stopped at once, after the runtime is closed.
            server.stop(0);
        }
    }
}
