package com.valtano.transform.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;

import com.valtano.base.EquinoxHost;
import com.valtano.transform.EditorApi;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import org.eclipse.core.runtime.IStatus;

/**
 * A map made through the EditorApi (orders to people: a loop over the orders and a Concat of
 * name and city for each label) is compiled by the generator that the system property
 * com.valtano.transform.codegen picks and run on a sample document.
 */
public class GeneratedMapRunTest
{
    static final String INPUT = "<orders><order><name>Ann</name><city>Oslo</city></order>"
        + "<order><name>Bob</name><city>Rome</city></order></orders>";

    static final String OUTPUT = "<people><person><label>AnnOslo</label></person>"
        + "<person><label>BobRome</label></person></people>";

    RuntimeEngineInternal _runtime;

    @BeforeAll
    static void startEquinox() throws Exception
    {
        EquinoxHost.start(Files.createTempDirectory("codegen-ws").toFile());
    }

    @AfterAll
    static void stopEquinox() throws Exception
    {
        EquinoxHost.shutdown();
    }

    @AfterEach
    void closeRuntime()
    {
        System.clearProperty("com.valtano.transform.codegen");
        if (_runtime != null)
            _runtime.close();
    }

    @Test
    public void xqueryGeneratorCompilesTheMapToAQueryThatMapsTheDocument() throws Exception
    {
        MapRuntime map = makeMap("xquery", false);
        MapExecutionContext ec = _runtime.getMapExecutionContext();

        String query = ((MapRuntimeImpl)map).getRuntimeCodeString(ec);

        // The loop over the orders and the function call for the label
        assertTrue(query.contains("declare function local:out_people_person("), query);
        assertTrue(query.contains("for $out_people_person at $out_people_person_i in"), query);
        assertTrue(query.contains("fn:concat("), query);
        assertEquals(OUTPUT, run(map, ec, INPUT));
    }

    @Test
    public void xqpullGeneratorBuildsAPipelineThatMapsTheDocument() throws Exception
    {
        MapRuntime map = makeMap("xqpull", false);
        MapExecutionContext ec = _runtime.getMapExecutionContext();

        // The pull generator's compiled form is its pipeline of iterators, listed when it is
        // set up
        final StringBuilder pipeline = new StringBuilder();
        Logger dump = Logger.getLogger("com.valtano.transform.xqp.Dump");
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                // A step, then the streams and kickers that pass it: "   For(4,2)  [ 3 ]  [ ]"
                if (record.getMessage().startsWith("   "))
                    pipeline.append(record.getMessage().trim()
                        .replaceAll("\\s*\\[( \\d+)* \\]\\s*\\[( \\d+)* \\]$", "")).append('\n');
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        Level level = dump.getLevel();
        dump.setLevel(Level.FINE);
        dump.addHandler(handler);
        String output;
        try
        {
            output = run(map, ec, INPUT);
        }
        finally
        {
            dump.removeHandler(handler);
            dump.setLevel(level);
        }

        String code = pipeline.toString();
        // The loop: each order of a copy of the orders is an item on stream 6, and makes a person
        assertTrue(code.contains("Clone(3,New5)\nChild(5,order,1)\nFor(6,5)\n"), code);
        assertTrue(code.contains("ConstructStart[only](7,6,[,person,person],)"), code);
        // The function call: name and city each on a stream of their own, merged in order into
        // the label's
        assertTrue(code.contains("Child(9,name,1)\nText(9)\nMerge(8,9)\n"), code);
        assertTrue(code.contains("Child(10,city,1)\nText(10)\nMerge(8,10)\n"), code);
        assertEquals(OUTPUT, output);
    }

    /**
     * A CSV input (an order a line: name,city), whose reader gives qualified names (Flat:order),
     * maps alike with both generators: three lines, and an empty file
     */
    @Test
    public void bothGeneratorsMapACsvInput() throws Exception
    {
        for (String generator : new String[] { "xquery", "xqpull" })
        {
            MapRuntime map = makeMap(generator, true);
            MapExecutionContext ec = _runtime.getMapExecutionContext();

            assertEquals(OUTPUT.replace("</people>", "<person><label>CidLima</label></person>"
                + "</people>"), run(map, ec, "Ann,Oslo\nBob,Rome\nCid,Lima\n"), generator);
            assertEquals("<people/>", run(map, ec, ""), generator);
            _runtime.close();
            _runtime = null;
        }
    }

    /**
     * Two loops side by side, then an element, mapped onto themselves: each element after a
     * repeating one comes after its last copy, with both generators
     */
    @Test
    public void bothGeneratorsPlaceAnElementAfterTheLastCopyOfALoop() throws Exception
    {
        String doc = "<r><d><v>1</v></d><d><v>2</v></d><n><w>x</w></n><n><w>y</w></n><u>U</u></r>";
        String struct = "<r><d _osdtoccurMaxTimes='-1'><v/></d><n _osdtoccurMaxTimes='-1'><w/></n>"
            + "<u/></r>";
        for (String generator : new String[] { "xquery", "xqpull" })
        {
            System.setProperty("com.valtano.transform.codegen", generator);
            _runtime = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 0, 10);
            EditorApi api = new EditorApi(_runtime, null);
            IProject project = api.createProject("Loops_" + generator);
            _runtime.setCurrentProject(project);
            MapNode map = api.createMap(project, "Loops");
            map.addStructToMap(api.importStructFromString(project, "In", struct), true);
            map.addStructToMap(api.importStructFromString(project, "Out", struct), false);
            for (String loop : new String[] { "d", "n" })
                map.findMapElem("out$/r/" + loop).setExprText(0, "SimpleLoop(in$/r/" + loop + ")");
            for (String value : new String[] { "d/v", "n/w", "u" })
                map.findMapElem("out$/r/" + value).setExprText(6, "in$/r/" + value);

            assertEquals(doc, run(map.getMapRuntime(_runtime), _runtime.getMapExecutionContext(),
                doc), generator);
            _runtime.close();
            _runtime = null;
        }
    }

    /**
     * Concat with a join string puts it only between the values that are there: a first value
     * missing leaves no separator before the others, and a single value none at all
     */
    @Test
    public void xqueryGeneratorJoinsOnlyTheValuesThatAreThere() throws Exception
    {
        System.setProperty("com.valtano.transform.codegen", "xquery");
        _runtime = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 0, 10);
        EditorApi api = new EditorApi(_runtime, null);
        IProject project = api.createProject("Joined");
        _runtime.setCurrentProject(project);
        MapNode map = api.createMap(project, "Joined");
        map.addStructToMap(api.importStructFromString(project, "In", "<in><a/><b/><c/></in>"),
            true);
        map.addStructToMap(api.importStructFromString(project, "Out", "<out><d/></out>"), false);
        map.findMapElem("out$/out/d").setExprText(6,
            "Concat([joinString=\"-\"], in$/in/a, in$/in/b, in$/in/c)");
        MapRuntime mr = map.getMapRuntime(_runtime);
        MapExecutionContext ec = _runtime.getMapExecutionContext();

        assertEquals("<out><d>x-y</d></out>", run(mr, ec, "<in><b>x</b><c>y</c></in>"));
        assertEquals("<out><d>x</d></out>", run(mr, ec, "<in><a/><b>x</b><c/></in>"));
        assertEquals("<out><d>w-x-y</d></out>", run(mr, ec, "<in><a>w</a><b>x</b><c>y</c></in>"));
    }

    /**
     * Makes the structures and the map in a project of their own, for the generator; with csv,
     * the map reads the orders as CSV
     */
    MapRuntime makeMap(String generator, boolean csv) throws Exception
    {
        System.setProperty("com.valtano.transform.codegen", generator);
        _runtime = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 0, 10);
        EditorApi api = new EditorApi(_runtime, null);
        IProject project = api.createProject("Codegen_" + generator + (csv ? "_csv" : ""));
        _runtime.setCurrentProject(project);

        StructNode orders = api.importStructFromString(project, "Orders",
            "<orders><order _osdtoccurMaxTimes='-1'><name/><city/></order></orders>");
        StructNode people = api.importStructFromString(project, "People",
            "<people><person _osdtoccurMaxTimes='-1'><label/></person></people>");
        MapNode map = api.createMap(project, "OrdersToPeople");
        map.addStructToMap(orders, true);
        map.addStructToMap(people, false);
        if (csv)
        {
            map.setInputRep(orders.addRep(173, null));
            orders.findElem("/orders/order").setDelimTerminator("\\n");
            orders.findElem("/orders/order/name").setDelimTerminator(",");
            orders.findElem("/orders/order/name").setOccurMinTimes(1);
            orders.findElem("/orders/order/city").setOccurMinTimes(1);
        }

        api.findOutput(map, "person").setExprText(0, "SimpleLoop(in$/orders/order)");
        MapElemNode label = map.findMapElemWithMaterialize(map.getOutputMapElem(),
            "person/label");
        label.setExprText(6, "Concat(in$/orders/order/name, in$/orders/order/city)");
        return map.getMapRuntime(_runtime);
    }

    /** Runs the map on the input; the output without its XML declaration */
    static String run(MapRuntime map, MapExecutionContext ec, String input) throws Exception
    {
        StringWriter out = new StringWriter();
        ec.setSource(new StreamSource(new StringReader(input)));
        ec.setResult(new StreamResult(out));
        ExecutionStatus status = map.run(ec);
        assertTrue(status.getOverallSeverity() < IStatus.WARNING, status.toString());
        String text = out.toString();
        return text.substring(text.indexOf("?>") + 2).trim();
    }
}
