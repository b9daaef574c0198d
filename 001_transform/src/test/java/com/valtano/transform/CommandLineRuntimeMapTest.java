/*
 * Runs CommandLineRuntime end to end inside one Equinox, which is started once for the class on a
 * class-wide temporary workspace. Each test gets its own temporary folder for inputs and outputs.
 * args() puts the sample project archive and its selection in front of every command line. Outputs
 * are trimmed and compared with the sample's expected output file. Three tests subclass
 * CommandLineRuntime and override processCommandLine to store structures or maps through EditorApi
 * and then hand the arguments on, so the command finds them by name. The folder test runs the
 * command as a server in its own thread and ends it by interrupting that thread.
 */
package com.valtano.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.BaseMainNode;
import com.valtano.base.EquinoxHost;
import com.valtano.transform.builtin.SampleProjectGenerator;
import com.valtano.transform.external.DirectoryExecMapNodeImpl;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.rep.delimited.DelimitedRepNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the map of the sample project (samples/Sample.zip, made by SampleProjectGenerator) through
 * the command line: on one file, over a folder of inputs, and as a server with a folder
 * execution map that picks up the files dropped into its input folder. Equinox starts once in a
 * JVM: it runs for all the commands, which then leave it (and their runtimes, whose closing
 * would stop it) running.
 */
public class CommandLineRuntimeMapTest
{
    @TempDir
    static Path ws;

    /**
     * A fresh folder for each test, so outputs of one test cannot satisfy another's checks.
     */
    @TempDir
    Path dir;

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

    /**
     * Finds the file under /samples on the test classpath; new File(URI) accepts only file URIs,
     * so the resource must lie on disk and not inside a jar.
     */
    static File sample(String name) throws Exception
    {
        URL url = CommandLineRuntimeMapTest.class.getResource("/samples/" + name);
        return new File(url.toURI());
    }

    static String expected() throws Exception
    {
        // Trimmed like read(), so trailing line breaks do not affect the comparison.
        return Files.readString(sample(SampleProjectGenerator.OUTPUT_SAMPLE).toPath()).trim();
    }

    static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    /** The arguments that add the sample project and make it current, then the others */
    static String[] args(String... more) throws Exception
    {
        // Example: args("-map", "M") gives "-projar", the path of Sample.zip, "-setproj",
        // SAMPLE_PROJECT, "-map", "M".
        String[] start = { "-projar", sample("Sample.zip").toString(), "-setproj",
            SampleProjectGenerator.SAMPLE_PROJECT };
        String[] all = new String[start.length + more.length];
        System.arraycopy(start, 0, all, 0, start.length);
        System.arraycopy(more, 0, all, start.length, more.length);
        return all;
    }

    @Test
    public void runsTheSampleMapOnAFileWithBothGenerators() throws Exception
    {
        // The same map is run with each code generator; its output must match the same expected
        // file.
        for (String generator : new String[] { "xquery", "xqpull" })
        {
            File out = dir.resolve(generator + ".xml").toFile();
            // The command runs in the constructor, which reads this property; clearing it in
            // finally keeps it from reaching the next iteration or later tests, even if the
            // constructor throws.
            System.setProperty("com.valtano.transform.codegen", generator);
            CommandLineRuntime clr;
            try
            {
                clr = new CommandLineRuntime(args("-map", SampleProjectGenerator.MAP, "-infile",
                    sample("orders.xml").toString(), "-outfile", out.toString()));
            }
            finally
            {
                System.clearProperty("com.valtano.transform.codegen");
            }

            assertEquals(0, clr.getExitStatus());
            // The generator name is the failure message, so a mismatch shows which one produced
            // it.
            assertEquals(expected(), read(out), generator);
        }
    }

    @Test
    public void runsTheMapForEachFileOfAFolder() throws Exception
    {
        File in = Files.createDirectory(dir.resolve("in")).toFile();
        String orders = Files.readString(sample("orders.xml").toPath());
        Files.writeString(in.toPath().resolve("a.xml"), orders);
        // b.xml differs only in the customer name, so the two outputs can be told apart.
        Files.writeString(in.toPath().resolve("b.xml"), orders.replace("Ann Smith", "Cid Moore"));

        // The -indir flag takes -infile as a folder and -outautofile writes each output beside its
        // input with ".out" appended, as the reads below expect.
        CommandLineRuntime clr = new CommandLineRuntime(args("-map", SampleProjectGenerator.MAP,
            "-infile", in.toString(), "-indir", "-outautofile"));

        assertEquals(0, clr.getExitStatus());
        assertEquals(2, clr.getTimesExecuted());
        assertEquals(expected(), read(new File(in, "a.xml.out")));
        assertEquals(expected().replace("Ann Smith", "Cid Moore"),
            read(new File(in, "b.xml.out")));
    }

    @Test
    public void runsAStoredMapFromJsonToCsv() throws Exception
    {
        File in = dir.resolve("orders.json").toFile();
        // Two orders; the first customer's name holds escaped quotes, which must come out in the
        // CSV line as plain quotes.
        Files.writeString(in.toPath(), "{\"order\":[{\"series\":\"A-\",\"number\":100,\"customer\":"
            + "\"Ann \\\"A\\\" Smith\",\"quantity\":2},{\"series\":\"B-\",\"number\":7,"
            + "\"customer\":\"Bob Jones\",\"quantity\":5}]}");
        File out = dir.resolve("summary.csv").toFile();
        // processCommandLine runs after _runtime exists and before the command looks up its map,
        // so the map stored here is found by name.
        CommandLineRuntime clr = new CommandLineRuntime()
        {
            @Override
            protected void processCommandLine(String[] args) throws Exception
            {
                // The sample map's structures with a JSON input and a Flat (CSV) output, in a map
                // of the sample project, stored before the command runs it
                EditorApi api = new EditorApi((RuntimeEngineInternal)_runtime, null);
                IProject project = api.getCurrentProject();
                StructNode orders = api.importStructFromString(project, "ordersJson",
                    "<orders><order _osdtoccurMaxTimes='-1'><series/><number/><customer/>"
                        + "<quantity/></order></orders>");
                // The representation added here with number 177 is fetched again by the same
                // number to become the map's input.
                orders.addRep(177, null);
                orders.uiSave();
                StructNode summary = api.importStructFromString(project, "summaryCsv",
                    "<summary><line _osdtoccurMaxTimes='-1'><orderId/><customer/><quantity/></line>"
                        + "</summary>");
                // A delimited representation that writes comma separated lines.
                DelimitedRepNode csv = (DelimitedRepNode)summary.addRep(173, null);
                csv.setOutputAsDelimited(true);
                csv.setDelimiter(",");
                summary.uiSave();
                MapNode map = api.createMap(project, "JsonToCsv");
                map.addStructToMap(orders, true);
                map.addStructToMap(summary, false);
                map.setInputRep(orders.getRepByType(177));
                map.setOutputRep(csv);
                // One output line per order; orderId concatenates series and number, so "A-" and
                // 100 give "A-100".
                map.findMapElem("out$/summary/line").setExprText(ElemNode.ITER_EXPR,
                    "SimpleLoop(in$/orders/order)");
                map.findMapElem("out$/summary/line/orderId").setExprText(ElemNode.VALUE_EXPR,
                    "Concat(in$/orders/order/series, in$/orders/order/number)");
                map.findMapElem("out$/summary/line/customer").setExprText(ElemNode.VALUE_EXPR,
                    "in$/orders/order/customer");
                map.findMapElem("out$/summary/line/quantity").setExprText(ElemNode.VALUE_EXPR,
                    "in$/orders/order/quantity");
                // Saved before super.processCommandLine, which runs the map named JsonToCsv.
                map.uiSave();
                super.processCommandLine(args);
            }
        };
        // process is given the arguments here, because the no-argument constructor does not run a
        // command.
        clr.process(args("-map", "JsonToCsv", "-infile", in.toString(), "-outfile", out.toString()));

        assertEquals(0, clr.getExitStatus());
        // One line per input order, in input order, with the fields joined by the delimiter set
        // above.
        assertEquals("A-100,Ann \"A\" Smith,2\nB-7,Bob Jones,5", read(out));
    }

    @Test
    public void folderMapRunsTheSampleMapOnADroppedFile() throws Exception
    {
        final File in = Files.createDirectory(dir.resolve("in")).toFile();
        final File out = Files.createDirectory(dir.resolve("out")).toFile();
        final File done = Files.createDirectory(dir.resolve("done")).toFile();
        final CommandLineRuntime clr = new CommandLineRuntime()
        {
            @Override
            protected void processCommandLine(String[] args) throws Exception
            {
                // A folder map on the test's folders, added to the sample project before the
                // command runs it
                EditorApi api = new EditorApi((RuntimeEngineInternal)_runtime, null);
                // Asking createMap for this class makes a folder map, which is stored in the
                // sample project under the name Folder.
                DirectoryExecMapNodeImpl map = (DirectoryExecMapNodeImpl)api.createMap(
                    api.getCurrentProject(), "Folder", DirectoryExecMapNodeImpl.class);
                map.setInputDir(in.toString());
                map.setOutputDir(out.toString());
                map.setSuccessMovedInputDir(done.toString());
                map.setPollingInterval(100);
                // Each file found in the input folder is run through the sample map, looked up by
                // name.
                map.setExecuteMap(api.getRuntime().findMap(null, SampleProjectGenerator.MAP));
                ((BaseMainNode)map).uiSave();
                super.processCommandLine(args);
            }
        };
        // With -server the command keeps running, so it is started on its own thread and the test
        // goes on.
        final String[] args = args("-map", "Folder", "-server");
        Thread server = new Thread(() -> clr.process(args));
        server.start();

        File outFile = new File(out, "orders.xml");
        try
        {
            // Dropped whole, so that the folder map never sees it half written
            Path dropped = Files.copy(sample("orders.xml").toPath(), dir.resolve("orders.xml"));
            // Both paths lie under dir, so the atomic move stays within one file store.
            Files.move(dropped, in.toPath().resolve("orders.xml"),
                StandardCopyOption.ATOMIC_MOVE);
            // Waits up to 300 × 100 ms = 30 s for the input to reach the done folder.
            for (int i = 0; i < 300 && !new File(done, "orders.xml").exists(); i++)
            {
                Thread.sleep(100);
            }
        }
        finally
        {
            // Interrupting the server thread ends the -server command; join limits the wait to 60
            // s.
            server.interrupt();
            server.join(60000);
        }
        assertTrue(new File(done, "orders.xml").exists(), "input moved to the done folder");
        // The output keeps the input's file name in the output folder.
        assertEquals(expected(), read(outFile));
    }
}
