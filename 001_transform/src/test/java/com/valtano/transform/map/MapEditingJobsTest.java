/*
 * Builds maps in one shared project through the editor API, runs them, and checks either their
 * output text or the codes and texts of their status items. start() must run first because every
 * helper uses the shared runtime, API and project. map() builds a map from sample structures,
 * run() feeds it a source and strips the XML declaration from the result, and items() flattens a
 * status into comparable strings. runTestCase() runs a map on a test case's own input. reopen()
 * reads a saved map into a fresh runtime, so callers save with uiSave() before reopening and close
 * that runtime afterwards.
 */
package com.valtano.transform.map;

import static com.valtano.transform.rep.StructRuntimeRoundTripTest.AM04;
import static com.valtano.transform.rep.StructRuntimeRoundTripTest.AM07;
import static com.valtano.transform.rep.StructRuntimeRoundTripTest.NCPDP;
import static com.valtano.transform.rep.StructRuntimeRoundTripTest.TH;
import static com.valtano.transform.rep.StructRuntimeRoundTripTest.claimsGuideline;
import static com.valtano.transform.rep.StructRuntimeRoundTripTest.ncpdp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.talend.transform.runtime.api.DescriptionItem;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.StatusItem;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.EquinoxHost;
import com.valtano.base.PasteException;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.EditorApi;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.importing.DefinitionImportersTest;
import com.valtano.transform.report.ReportMapNodeImpl;
import com.valtano.transform.report.ReportNodeImpl;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.runtime.internal.ExecuteContextImpl;
import com.valtano.transform.runtime.internal.ExecutionEngine;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.testsuite.TestCaseNode;
import com.valtano.transform.testsuite.TestCaseValueNode;
import com.valtano.util.XmlUtils;
import org.eclipse.core.runtime.IStatus;

/**
 * Maps made through the EditorApi with XML structures and run through their MapRuntime (default
 * XQuery generator): constants and default values, structure validation, test cases, report maps,
 * the CSV export, the output representation and a map that does not compile; maps reading (with
 * both generators) and writing NCPDP, and JSON and CSV (with both generators).
 */
public class MapEditingJobsTest
{
    /**
     * Runtime shared by all tests, created in start() and closed in stop(); maps built through
     * _api live in it, while maps from reopen() live in runtimes of their own.
     */
    static RuntimeEngineInternal _runtime;

    /**
     * Editor API bound to _runtime; a map opened in another runtime is edited through
     * EditorApi.getEditorApi of that runtime instead.
     */
    static EditorApi _api;

    /**
     * Project that holds every structure and map the tests create, so each test gives its maps and
     * structures names of their own.
     */
    static IProject _project;

    @BeforeAll
    static void start() throws Exception
    {
        // The Equinox host gets a fresh temporary workspace directory and starts before the
        // runtime and project are created.
        EquinoxHost.start(Files.createTempDirectory("map-jobs-ws").toFile());
        _runtime = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 1, 10);
        _api = new EditorApi(_runtime, null);
        _project = _api.createProject("MapJobs");
        // The current project is set here for the shared runtime, and reopen() sets it again for
        // each fresh runtime so that findMainNode can resolve saved resources.
        _runtime.setCurrentProject(_project);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Teardown runs in the reverse order of start(): the runtime is closed before the host
        // shuts down.
        _runtime.close();
        EquinoxHost.shutdown();
    }

    /** A map from the input structure to the output structure, both made from their samples */
    static MapNode map(String name, String in, String out) throws Exception
    {
        // The map is created first, then each structure is imported from its sample text under the
        // map's name plus "In" or "Out".
        MapNode map = _api.createMap(_project, name);
        // The boolean chooses the side: true adds the structure as the input, false as the output.
        map.addStructToMap(_api.importStructFromString(_project, name + "In", in), true);
        // With a null output sample the map has only an input structure, as the one-sided
        // inheritance test needs.
        if (out != null)
            map.addStructToMap(_api.importStructFromString(_project, name + "Out", out), false);
        return map;
    }

    /** Runs the map on the input (none: a test case's); the output without its declaration */
    static String run(MapNode map, String input, MapExecutionContext ec, ExecutionStatus[] status)
        throws Exception
    {
        // The output is gathered as bytes and decoded as UTF-8 only after the run ends.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With no input text no source is set, so the input must come from elsewhere;
        // runTestCase() relies on this and takes the input from the test case.
        if (input != null)
            ec.setSource(new StreamSource(new StringReader(input)));
        ec.setResult(new StreamResult(out));
        // The map runtime comes from the map's own runtime, so a map from reopen() runs in its
        // fresh runtime and not in _runtime. The status goes out through the one-element array
        // because the method already returns the output text.
        status[0] = map.getMapRuntime(runtime(map)).run(ec);
        // The lazy pattern removes only a leading declaration, up to its first "?>". For example,
        // "<?xml version=\"1.0\"?>\n<out/>" becomes "<out/>". JSON, CSV and NCPDP text pass
        // through with only their ends trimmed, so "one,two\n" becomes "one,two".
        return out.toString(StandardCharsets.UTF_8).replaceFirst("^<\\?xml.*?\\?>", "").trim();
    }

    static RuntimeEngineInternal runtime(MapNode map)
    {
        // The runtime of a map is read from it as a main node, which is what lets helpers work
        // both on _runtime maps and on reopened ones.
        return (RuntimeEngineInternal)((BaseMainNode)map).getRuntime();
    }

    static String run(MapNode map, String input) throws Exception
    {
        // Runs on a fresh context of the map's runtime and fails unless the overall severity is
        // below IStatus.ERROR. Warnings and infos therefore pass, and the status text becomes the
        // failure message.
        ExecutionStatus[] status = new ExecutionStatus[1];
        String output = run(map, input, runtime(map).getMapExecutionContext(), status);
        assertTrue(status[0].getOverallSeverity() < IStatus.ERROR, status[0].toString());
        return output;
    }

    /** Code and description of each item of the status at or above the severity */
    static List<String> items(ExecutionStatus status, int severity)
    {
        // An OK status yields an empty list without reading its items, so assertEquals(List.of(),
        // ...) means nothing was reported at or above the severity.
        List<String> items = new ArrayList<String>();
        for (StatusItem item : status.isOK() ? List.<StatusItem>of() : status.getItems())
        {
            // With IStatus values, a severity of 4 (ERROR) keeps only errors and worse, while 1
            // (INFO) keeps every reported item.
            if (item.getSeverity() < severity)
                continue;
            // Each string is the code followed by each non-null description, separated by spaces.
            // This gives strings such as "900 out$/out/d Expected: 2 Actual: 3", which the tests
            // compare as whole lists.
            StringBuilder sb = new StringBuilder().append(item.getCode());
            for (DescriptionItem di : item.getDescriptionItems())
                if (di.getDescription() != null)
                    sb.append(' ').append(di.getDescription());
            items.add(sb.toString());
        }
        return items;
    }

    @Test
    public void constantAndStructureDefaultValueReachTheOutput() throws Exception
    {
        // Output d gets no expression, so its text can only come from the default value declared
        // by the _osdtdefaultValue attribute of its sample.
        MapNode map = map("Constants", "<in><a/></in>",
            "<out><c/><d _osdtdefaultValue='dflt'/><e/></out>");
        // c is given a constant, while e takes the input a. The run therefore checks three sources
        // of output text at once: a constant, a structure default and an input.
        _api.findOutput(map, "c").setExprText(6, "Constant([\"x\"])");
        _api.findOutput(map, "e").setExprText(6, "in$/in/a");

        assertEquals("<out><c>x</c><d>dflt</d><e>1</e></out>", run(map, "<in><a>1</a></in>"));
    }

    /** A function pasted on an output with the caller's actions is recorded there once */
    @Test
    public void functionPastedOnAnOutputIsRecordedOnceInTheCallersActions() throws Exception
    {
        // A map with one output c onto which a function is pasted; the paste's edits are gathered
        // in a fresh composite instead of being applied at once.
        MapNode map = map("PasteFunc", "<in><a/></in>", "<out><c/></out>");
        MapElemNode c = _api.findOutput(map, "c");
        TreeActionComposite actions = new TreeActionComposite("paste", null);
        ((FuncTypeNode)c.findType(210)).doPasteFuncOnEnclosing(c, null,
            _runtime.findFunc("General/Constant"), actions, 6);
        // Exactly one edit must be recorded; a second record of the same paste would make the size
        // 2.
        assertEquals(1, actions.getEdits().size());
    }

    /** An input element marked xsi:nil="false" is not null: its text reaches the output */
    @Test
    public void inputElementNotNilKeepsItsText() throws Exception
    {
        // e takes a, and the input gives a the text 1 with xsi:nil='false', so "1" is expected
        // rather than an empty or missing e.
        MapNode map = map("NotNil", "<in><a/></in>", "<out><e/></out>");
        _api.findOutput(map, "e").setExprText(6, "in$/in/a");
        assertEquals("<out><e>1</e></out>", run(map, "<in xmlns:xsi="
            + "'http://www.w3.org/2001/XMLSchema-instance'><a xsi:nil='false'>1</a></in>"));
    }

    @Test
    public void structureValidationReportsMissingAndRepeatedElementsWithTheirLimits()
        throws Exception
    {
        // The input structure has no representation of its own; a has a length to check
        MapNode map = map("Validated",
            "<in><a _osdtoccurMinTimes='1' _osdtmaxSize='5'/>"
                + "<b _osdtoccurMinTimes='1' _osdtoccurMaxTimes='2'/></in>",
            "<out><c/></out>");
        // With validation on, the occurrence and size limits from the _osdt attributes of the
        // input sample are checked during the run.
        map.setUseStructValidation(true);
        _api.findOutput(map, "c").setExprText(6, "in$/in/a");
        // The run below uses the overload that does not assert severity, because this run is
        // expected to end with errors.
        ExecutionStatus[] status = new ExecutionStatus[1];

        // The input has no a and three b: a's minimum of 1 gives code 502 with 0 occurrences, and
        // b's maximum of 2 gives code 503 with 3 occurrences.
        run(map, "<in><b>1</b><b>2</b><b>3</b></in>", _runtime.getMapExecutionContext(), status);

        assertEquals(List.of("502 Expected to occur at least 1 times, but occurred: 0",
            "503 Expected to occur at most 2 times, but occurred: 3"), items(status[0], 4));
    }

    @Test
    public void testCaseWithTwoInputsPassesFailsAndIsSavedWithTheMap() throws Exception
    {
        // c copies a and d copies b. The test case then lists the input values a=1 and b=2 and the
        // expected outputs c=1 and d=2.
        MapNode map = map("Tested", "<in><a/><b/></in>", "<out><c/><d/></out>");
        _api.findOutput(map, "c").setExprText(6, "in$/in/a");
        _api.findOutput(map, "d").setExprText(6, "in$/in/b");
        TreeActionComposite actions = new TreeActionComposite("test case", null);
        TestCaseNode testCase = map.getOutputMapElem().createTestCase("case", null, actions);
        // In addValue, true marks an input value and false an expected output value. All four are
        // recorded in the composite and only applied by doAction().
        testCase.addValue(_api.findInput(map, "a"), true, "1", actions);
        testCase.addValue(_api.findInput(map, "b"), true, "2", actions);
        testCase.addValue(_api.findOutput(map, "c"), false, "1", actions);
        testCase.addValue(_api.findOutput(map, "d"), false, "2", actions);
        actions.doAction();

        // With matching values no item at INFO or above is reported, so the list is empty.
        assertEquals(List.of(), items(runTestCase(map, testCase), 1));

        // Saved, read again, and run with a wrong input value
        ((BaseMainNode)map).uiSave();
        _runtime.forgetMainNode((BaseMainNode)map);
        MapNode reloaded = (MapNode)_runtime.findMainNode(((BaseMainNode)map).getResource());
        // The reread test case is the first child of the test case root, the only one created.
        TestCaseNode reread = (TestCaseNode)reloaded.getOutputMapElem().getTestCaseRoot()
            .getChildAt(0);
        ((TestCaseValueNode)reread.getValueHeader(true).getChildAt(1)).setValue("3");

        // The only difference reported is d, with code 900, the output path, and the expected and
        // actual values; c still matches.
        assertEquals(List.of("900 out$/out/d Expected: 2 Actual: 3"),
            items(runTestCase(reloaded, reread), 1));

        // Accepting the actual values makes them the expected ones, so verifying again, without
        // another run, reports nothing.
        reread.acceptActualValues();
        assertEquals(List.of(), items(reread.verifyResults(), 1));
    }

    /** A test case's input gives an element that holds other elements its attribute values */
    @Test
    public void testCaseInputKeepsTheAttributesOfAGroupElement() throws Exception
    {
        // The output c reads the id attribute of group g through its Attributes child, and d reads
        // the element a inside g.
        MapNode map = map("GroupAttr", "<in><g id='x'><a/></g></in>", "<out><c/><d/></out>");
        _api.findOutput(map, "c").setExprText(6, "in$/in/g/Attributes/id");
        _api.findOutput(map, "d").setExprText(6, "in$/in/g/a");
        TreeActionComposite actions = new TreeActionComposite("test case", null);
        TestCaseNode testCase = map.getOutputMapElem().createTestCase("case", null, actions);
        // In the order the test case gathers them from <in><g id='7'><a>1</a></g></in>
        testCase.addValue(_api.findInput(map, "g/Attributes/id"), true, "7", actions);
        testCase.addValue(_api.findInput(map, "g/a"), true, "1", actions);
        testCase.addValue(_api.findOutput(map, "c"), false, "7", actions);
        testCase.addValue(_api.findOutput(map, "d"), false, "1", actions);
        actions.doAction();

        // An empty list shows that c received the attribute value 7 from the test case input.
        assertEquals(List.of(), items(runTestCase(map, testCase), 1));
    }

    /** Runs the map on the test case's input; the differences from its expected output */
    static ExecutionStatus runTestCase(MapNode map, TestCaseNode testCase) throws Exception
    {
        // The context comes from the map's own runtime, so reopened maps can run their test cases
        // too.
        MapExecutionContextInternal ec = (MapExecutionContextInternal)runtime(map)
            .getMapExecutionContext();
        // The test case is attached, and the next call makes the run take its input from that test
        // case; this is why run() gets a null input.
        ec.setTestCase(testCase);
        ec.setTestCaseInput(true);
        ExecutionStatus[] status = new ExecutionStatus[1];
        run(map, null, ec, status);
        // Only the run's own status must stay below ERROR; differences from the expected values
        // are reported by verifyResults(), which is returned to the caller.
        assertTrue(status[0].getOverallSeverity() < IStatus.ERROR, status[0].toString());
        return (ExecutionStatus)testCase.verifyResults();
    }

    @Test
    public void reportMapWithoutOutputStructureGivesTheHtmlOfItsStylesheet() throws Exception
    {
        // A report map is created with an input structure only; its output comes from the report's
        // stylesheet instead of an output structure.
        ReportMapNodeImpl map = (ReportMapNodeImpl)_api.createMap(_project, "Report",
            ReportMapNodeImpl.class);
        map.addStructToMap(_api.importStructFromString(_project, "ReportIn", "<in><a/></in>"),
            true);
        ReportNodeImpl report = (ReportNodeImpl)_api.createReport(_project, "Report", null);
        // The stylesheet writes HTML with no indentation, taking a from the root in, so the
        // expected text has no whitespace between the tags.
        report.setReportString("<xsl:stylesheet version='1.0' "
            + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='html' "
            + "indent='no'/><xsl:template match='/in'><html><body><p><xsl:value-of select='a'/>"
            + "</p></body></html></xsl:template></xsl:stylesheet>");
        map.setReport(report);

        assertEquals("<html><body><p>1</p></body></html>", run(map, "<in><a>1</a></in>"));
    }

    /** A report run again after its text changed uses the new text */
    @Test
    public void reportRunAgainAfterItsTextChangedUsesTheNewText() throws Exception
    {
        StructNode struct = _api.importStructFromString(_project, "Reported", "<in><a/></in>");
        ReportNodeImpl report = (ReportNodeImpl)_api.createReport(_project, "Changed", null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same report object is run twice on the structure, and its text is replaced between
        // the runs.
        report.setReportString(reportText("<xsl:template match='/'>one</xsl:template>"));
        report.runReport(struct, out);
        assertEquals("one", out.toString(StandardCharsets.UTF_8));

        out = new ByteArrayOutputStream();
        report.setReportString(reportText("<xsl:template match='/'>two</xsl:template>"));
        report.runReport(struct, out);
        // "two" shows that the second run used the replaced text instead of a result kept from the
        // first.
        assertEquals("two", out.toString(StandardCharsets.UTF_8));
    }

    /** A report whose stylesheet meets an error while running writes nothing, each time it runs */
    @Test
    public void reportRunTwiceWithAStylesheetErrorWritesNothingEachTime() throws Exception
    {
        StructNode struct = _api.importStructFromString(_project, "Failing", "<in><a/></in>");
        ReportNodeImpl report = (ReportNodeImpl)_api.createReport(_project, "Failing", null);
        // Two templates match the root element alike
        report.setReportString(reportText("<xsl:template match='*'>one</xsl:template>"
            + "<xsl:template match='*'>two</xsl:template>"));
        // Running twice checks that the second run, like the first, leaves its output stream
        // empty.
        for (int run = 1; run <= 2; run++)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            report.runReport(struct, out);
            assertEquals("", out.toString(StandardCharsets.UTF_8), "run " + run);
        }
    }

    static String reportText(String templates)
    {
        // The helper wraps the templates in an XSLT 2.0 stylesheet with text output, so the
        // results carry no declaration and no markup, as the exact assertions on "one" and "two"
        // need.
        return "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='text'/>" + templates + "</xsl:stylesheet>";
    }

    @Test
    public void mapExportsToCsv() throws Exception
    {
        // c maps a directly, while d concatenates a and b. The export lists both of d's inputs as
        // separate rows.
        MapNode map = map("Exported", "<in><a/><b/></in>", "<out><c/><d/></out>");
        _api.findOutput(map, "c").setExprText(6, "in$/in/a");
        _api.findOutput(map, "d").setExprText(6, "Concat(in$/in/a, in$/in/b)");
        StringWriter csv = new StringWriter();

        ((MapNodeImpl)map).exportToCsv(csv);

        // The input and output elements relative to their sides' common elements (in, out)
        assertTrue(csv.toString().endsWith("Mapping Expression\n"
            + ",Loop,,\"SimpleLoop([autoAdded=\"\"true\"\"],in$,{Filter},{Sort Keys},{Contexts})\"\n"
            + "a,Value,c,(default mapping)\n"
            + "a,Value,d,\"Concat(in$/a,in$/b)\"\n"
            + "b,Value,d,\"Concat(in$/a,in$/b)\"\n"), csv.toString());
    }

    /** A map may not inherit from a map that already inherits from it */
    @Test
    public void inheritingFromAMapThatInheritsFromItIsRefused() throws Exception
    {
        // b uses a's own structures, so a can take b as a parent with its input and output map
        // elements.
        StandardMapNode a = (StandardMapNode)map("LoopA", "<in><a/></in>", "<out><c/></out>");
        StandardMapNode b = (StandardMapNode)_api.createMap(_project, "LoopB");
        b.addStructToMap(a.getInputStruct(), true);
        b.addStructToMap(a.getOutputStruct(), false);
        a.addParentMap(b, a.getInputMapElem(), a.getOutputMapElem(), null);

        // Adding a as b's parent would close the loop a to b to a, and the call must throw
        // PasteException instead.
        assertThrows(PasteException.class,
            () -> b.addParentMap(a, b.getInputMapElem(), b.getOutputMapElem(), null));
    }

    /** A child map that inherits on its input side only is copied with its reference */
    @Test
    public void childMapInheritingOnOneSideIsCopiedWithItsReference() throws Exception
    {
        // The parent is built with no output structure.
        StandardMapNode parent = (StandardMapNode)map("OneSideA", "<in><a/></in>", null);
        StandardMapNode child = (StandardMapNode)_api.createMap(_project, "OneSideB");
        child.addStructToMap(parent.getInputStruct(), true);
        // A null is passed for the output map element, so the child inherits on its input side
        // only.
        child.addParentMap(parent, child.getInputMapElem(), null, null);

        // The clone is made for pasting, and postCloneFixup must run before its reference is read
        // so that the reference points into the copy.
        StandardMapNode copy = (StandardMapNode)child.cloneTree(BaseNodeImpl.CLONE_PASTE);
        copy.postCloneFixup(copy, 0);

        MapRefNode ref = (MapRefNode)copy.getRefHeader().getChildAt(0);
        // The reference's input must be the copy's own input map element, not the original
        // child's, and its output must stay null.
        assertSame(copy.getInputMapElem(), ref.getInputMapElem());
        assertNull(ref.getOutputMapElem());
    }

    @Test
    public void otherInputAndOutputRepresentationsAreSavedWithTheMap() throws Exception
    {
        // The map is saved after each of its two representation changes, so the reload must see
        // both.
        MapNode map = map("Represented", "<in><a/></in>", "<out><c/></out>");
        ((BaseMainNode)map).uiSave();

        // The output representation is added and set first, then the input one, each saved at
        // once.
        map.setOutputRep(map.getOutputStruct().addRep(172, null));
        ((BaseMainNode)map).uiSave();
        map.setInputRep(map.getInputStruct().addRep(177, null));
        ((BaseMainNode)map).uiSave();
        // Forgetting the map forces findMainNode to read it from its resource, so the fields below
        // reflect only what was saved.
        _runtime.forgetMainNode((BaseMainNode)map);

        MapNodeImpl reloaded = (MapNodeImpl)_runtime.findMainNode(((BaseMainNode)map)
            .getResource());
        assertEquals(172, reloaded._outputRepNumber);
        assertEquals(177, reloaded._inputRepNumber);
    }

    @Test
    public void mapChangedAndSavedInAFreshRuntimeRunsWithEachChange() throws Exception
    {
        // The test case expects c=0, which disagrees with the value 1 that the expression in$/in/a
        // produces.
        MapNode map = map("Reopened", "<in><a/><b/></in>", "<out><c/></out>");
        _api.findOutput(map, "c").setExprText(6, "in$/in/a");
        TreeActionComposite actions = new TreeActionComposite("test case", null);
        TestCaseNode testCase = map.getOutputMapElem().createTestCase("case", null, actions);
        testCase.addValue(_api.findInput(map, "a"), true, "1", actions);
        testCase.addValue(_api.findInput(map, "b"), true, "2", actions);
        testCase.addValue(_api.findOutput(map, "c"), false, "0", actions);
        actions.doAction();
        // Both structures and the map are saved, because reopen() reads everything from the
        // project in a fresh runtime.
        for (BaseMainNode node : List.of((BaseMainNode)map.getInputStruct(),
            (BaseMainNode)map.getOutputStruct(), (BaseMainNode)map))
            node.uiSave();

        // Opened in a fresh runtime; each change saved on its own
        MapNode second = reopen(map);
        testCase = (TestCaseNode)second.getOutputMapElem().getTestCaseRoot().getChildAt(0);
        // Running in the second runtime gives c=1, and accepting those values turns the expected 0
        // into 1.
        runTestCase(second, testCase);
        testCase.acceptActualValues();
        ((BaseMainNode)second).uiSave();
        // The output structure gets representation 177 and is saved, and the map is saved with
        // that representation chosen.
        second.setOutputRep(second.getOutputStruct().addRep(177, null));
        ((BaseMainNode)second.getOutputStruct()).uiSave();
        ((BaseMainNode)second).uiSave();
        // The change goes through the editor API of the second runtime, which holds the reopened
        // map, and is then saved on its own.
        EditorApi.getEditorApi(runtime(second)).findOutput(second, "c").setExprText(6, "in$/in/b");
        ((BaseMainNode)second).uiSave();
        // The second runtime is closed before the third opens the map, so the third reads only
        // what was saved.
        runtime(second).close();

        MapNode third = reopen(map);
        // The output is in representation 177, and c carries b's value 2, so both later changes
        // survived the save.
        assertEquals("{\"c\":\"2\"}", run(third, "<in><a>1</a><b>2</b></in>"));
        // The accepted values are expected, the later expression gives c another value
        assertEquals(List.of("900 out$/out/c Expected: 1 Actual: 2"), items(runTestCase(third,
            (TestCaseNode)third.getOutputMapElem().getTestCaseRoot().getChildAt(0)), 1));
        runtime(third).close();
    }

    @Test
    public void structureChangedAndSavedInAFreshRuntimeKeepsItsTextsAndItsMapItsInheritance()
        throws Exception
    {
        // Structure b is imported before in, because in's element b inherits from it.
        StructNode b = _api.importStructFromString(_project, "DescribedB", "<b><c/></b>");
        StructNode in = _api.importStructFromString(_project, "DescribedIn", "<in><a/><b/></in>");
        ((ElemNode)in.getRootElem().getChildAt(0)).setLongDesc("the a");
        ((ElemNode)in.getRootElem().getChildAt(1)).setInheritsFrom(b);
        MapNode map = _api.createMap(_project, "Described");
        map.addStructToMap(in, true);
        map.addStructToMap(_api.importStructFromString(_project, "DescribedOut", "<out><d/></out>"),
            false);
        _api.findOutput(map, "d").setExprText(6, "in$/in/a");
        // b is saved first, then in, the output structure and the map, so that every file the map
        // refers to exists when reopened.
        for (BaseMainNode node : List.of((BaseMainNode)b, (BaseMainNode)in,
            (BaseMainNode)map.getOutputStruct(), (BaseMainNode)map))
            node.uiSave();

        // Opened with its map in a fresh runtime, only a text of the structure changed and saved
        MapNode second = reopen(map);
        ((ElemNode)second.getInputStruct().getRootElem().getChildAt(1)).setComments("the b");
        ((BaseMainNode)second.getInputStruct()).uiSave();
        runtime(second).close();

        MapNode third = reopen(map);
        // The long description set before the first save must still be there after the second save
        // of the structure.
        assertEquals("the a",
            ((ElemNode)third.getInputStruct().getRootElem().getChildAt(0)).getLongDesc());
        assertEquals("the b",
            ((ElemNode)third.getInputStruct().getRootElem().getChildAt(1)).getComments());
        // The inheritance of in's element b must still point to b's resource after the structure
        // was saved again.
        assertEquals(((BaseMainNode)b).getResource(),
            EditorApi.getEditorApi(runtime(third)).findInput(third, "b").getInheritsFromFile());
        runtime(third).close();
    }

    @Test
    public void mapThatDoesNotCompileReportsItsErrorOnEachPrepareAndRun() throws Exception
    {
        MapNode map = map("NotCompiled", "<in><a/></in>", "<out><c/></out>");
        // The expression calls a function that does not exist, so the generated code fails to
        // compile.
        _api.findOutput(map, "c").setExprText(6,
            "XPathFunction([functionName=\"fn:nosuchfunc(%v)\"], in$/in/a)");
        ExecutionStatus[] status = new ExecutionStatus[1];

        // Calls 0 and 1 only prepare the map; calls 2 and 3 run it. Each call must report exactly
        // one error item whose code begins with 201, not just the first call.
        for (int i = 0; i < 4; i++)
        {
            if (i < 2)
                status[0] = map.getMapRuntime(_runtime).prepare(_runtime.getMapExecutionContext());
            else
                run(map, "<in><a>1</a></in>", _runtime.getMapExecutionContext(), status);
            assertEquals(List.of("201"), items(status[0], 4).stream().map(s -> s.substring(0, 3))
                .toList(), "call " + i);
        }
    }

    /** Concat with a join string run directly skips a first value that is null, and its join */
    @Test
    public void concatWithAJoinStringRunDirectlyJoinsOnlyTheValuesThatAreThere() throws Exception
    {
        MapNode map = map("Joined", "<in><a/><b/><c/></in>", "<out><d/></out>");
        MapElemNode d = _api.findOutput(map, "d");
        d.setExprText(6, "Concat([joinString=\"-\"], in$/in/a, in$/in/b, in$/in/c)");
        // Values stand in for the input paths; "/in/a" has no entry, so it reads as null.
        Map<String, String> values = Map.of("/in/b", "x", "/in/c", "y");
        // The proxy answers every engine call with the value stored under its second argument,
        // which the expression passes as an input path.
        ExecutionEngine engine = (ExecutionEngine)Proxy.newProxyInstance(
            ExecutionEngine.class.getClassLoader(), new Class<?>[] { ExecutionEngine.class },
            (proxy, method, args) -> values.get(args[1]));

        // With a null, b=x and c=y, the result is "x-y": no leading "-" is left for the missing a.
        assertEquals("x-y", d.getExpr(6).execute(2, null, new ExecuteContextImpl(engine)));
    }

    /** A string or an argument name left open is a parse error, not an endless scan */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    public void expressionWithAnUnclosedStringOrArgumentIsRefused() throws Exception
    {
        MapNode map = map("Unclosed", "<in><a/></in>", "<out><c/></out>");
        // An unclosed string literal and an unclosed brace must each throw ExprParseException; the
        // timeout in its own thread ends the test if parsing never returns.
        for (String text : new String[] { "Concat(\"x", "Concat({x" })
            assertThrows(ExprParseException.class,
                () -> _api.findOutput(map, "c").setExprText(6, text), text);
    }

    /**
     * Maps read the fields (402-D2, 407-D7) of the two transactions of an NCPDP transmission with
     * each generator, on the structure that the ncpdpGxml importer makes and on one made by hand
     * whose map is then set to read NCPDP (its header is read, not mapped); an unknown segment is
     * reported
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    public void mapReadsNcpdpFieldsWhoseNamesStartWithADigit() throws Exception
    {
        // The guideline is written into a temporary directory and imported as structure Claims,
        // and throwIfProblem stops the test if the import reports a problem.
        File guideline = claimsGuideline(Files.createTempDirectory("ncpdp"));
        ExecutionStatusImpl.throwIfProblem(DefinitionImportersTest.importWizard(
            _api.findImporterType("ncpdpGxml").createImporter(_api, null), _project, "Claims",
            i -> i.sourceCommitted(XmlUtils.getInputSource(guideline)), rep -> {}).getIStatus());
        // The hand-made structure repeats B1 up to four times, holding segment 07, with the header
        // TH and segment 04 alongside.
        StructNode byHand = _api.importStructFromString(_project, "ReadNcpdpIn",
            "<NCPDP-B1 _osdtgroupType='1'>" + ncpdp("TH", TH) + ncpdp("04", AM04)
                + "<B1 _osdtgroupType='1' _osdtoccurMaxTimes='4'>" + ncpdp("07", AM07)
                + "</B1></NCPDP-B1>");
        List<MapNode> maps = new ArrayList<MapNode>();
        for (StructNode in : List.of(_runtime.findStruct("Claims"), byHand))
        {
            // The imported structure names its segments with an AM prefix and the hand-made one
            // without it. For example, the card path is <root>/AM04/302-C2 on the imported
            // structure and in$/NCPDP-B1/04/302-C2 on the hand-made one.
            String root = "in$/" + in.getRootElem().getName(), am = in == byHand ? "" : "AM";
            // The size of the list numbers both the map and its output structure, giving
            // ReadNcpdp0 and ReadNcpdp1.
            MapNode map = _api.createMap(_project, "ReadNcpdp" + maps.size());
            map.addStructToMap(in, true);
            map.addStructToMap(_api.importStructFromString(_project, "ReadNcpdpOut" + maps.size(),
                "<out><card/><claim _osdtoccurMaxTimes='-1'><rx/><qty/></claim></out>"), false);
            // Representation 176 is added to the input structure and chosen for the map, which is
            // what makes the map read NCPDP text.
            map.setInputRep(in.addRep(176, null));
            map.findMapElem("out$/out/card").setExprText(6, root + "/" + am + "04/302-C2");
            map.findMapElem("out$/out/claim").setExprText(0, "SimpleLoop(" + root + "/B1)");
            map.findMapElem("out$/out/claim/rx").setExprText(6, root + "/B1/" + am + "07/402-D2");
            map.findMapElem("out$/out/claim/qty").setExprText(6, root + "/B1/" + am + "07/407-D7");
            // Input structure, output structure and map are saved so reopen() can read them all.
            for (BaseMainNode node : List.of((BaseMainNode)in, (BaseMainNode)map.getOutputStruct(),
                (BaseMainNode)map))
                node.uiSave();
            maps.add(map);
        }

        for (String generator : new String[] { "xquery", "xqpull" })
            for (MapNode map : maps)
            {
                // The generator property is set only while the fresh runtime opens the map and is
                // cleared before the run, so other runtimes never see it.
                System.setProperty("com.valtano.transform.codegen", generator);
                MapNode opened = reopen(map);
                System.clearProperty("com.valtano.transform.codegen");
                // Each of the two transactions gives one claim, with its prescription and
                // quantity, and the card number comes from segment 04.
                assertEquals("<out><card>ABC123456</card><claim><rx>RX0000000001</rx><qty>"
                    + "00002012345</qty></claim><claim><rx>RX0000000002</rx><qty>00002054321"
                    + "</qty></claim></out>", run(opened, NCPDP), generator);
                ExecutionStatus[] status = new ExecutionStatus[1];
                // Renaming segment AM07 to AM09 makes the transmission hold a segment the
                // structure does not know; the first error reported must have code 217.
                run(opened, NCPDP.replace("AM07", "AM09"), runtime(opened)
                    .getMapExecutionContext(), status);
                assertTrue(items(status[0], 4).get(0).startsWith("217 "), status[0].toString());
                runtime(opened).close();
            }
    }

    /** A map writes an NCPDP transmission of two transactions, on a structure made by hand */
    @Test
    public void mapWritesNcpdpFieldsWhoseNamesStartWithADigit() throws Exception
    {
        // The separator characters are written directly into the expected text below.
        char FS = 0x1c, SS = 0x1e, GS = 0x1d;
        // In the output structure, header field 101-A1 and the repeating transaction B1, with
        // fields 111-AM and 402-D2, carry sizes given to ncpdp().
        MapNode map = map("WriteNcpdp",
            "<in><bin/><claim _osdtoccurMaxTimes='-1'><rx/></claim></in>",
            "<NCPDP-B1 _osdtgroupType='1'>" + ncpdp("TH", "101-A1", 6)
                + "<B1 _osdtgroupType='1' _osdtoccurMaxTimes='4'>"
                + ncpdp("07", "111-AM", -2, "402-D2", -12) + "</B1></NCPDP-B1>");
        // Representation 176 on the output structure makes the map write NCPDP text instead of
        // XML.
        map.setOutputRep(map.getOutputStruct().addRep(176, null));
        map.findMapElem("out$/NCPDP-B1/TH/101-A1").setExprText(6, "in$/in/bin");
        map.findMapElem("out$/NCPDP-B1/B1").setExprText(0, "SimpleLoop(in$/in/claim)");
        map.findMapElem("out$/NCPDP-B1/B1/07/111-AM").setExprText(6, "Constant([\"07\"])");
        map.findMapElem("out$/NCPDP-B1/B1/07/402-D2").setExprText(6, "in$/in/claim/rx");
        // Each transaction writes field 111-AM as "AM07" and field 402-D2 as "D2" followed by its
        // value, so the claim text ends with "D2RX".
        String claim = GS + "" + SS + FS + "AM07" + FS + "D2RX";

        // The header gives 610066. The transactions give claim+"1" and claim+"2", where the
        // trailing digits complete "RX1" and "RX2".
        assertEquals("610066" + claim + "1" + claim + "2", run(map, "<in><bin>610066</bin>"
            + "<claim><rx>RX1</rx></claim><claim><rx>RX2</rx></claim></in>"));
    }

    /**
     * A field whose name XML can't write (1st) in a JSON and in a CSV structure made by hand: with
     * each generator, a map reading the structure gets its value, a map writing it writes it
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    public void mapReadsAndWritesJsonAndCsvFieldsWhoseNamesStartWithADigit() throws Exception
    {
        // a is named 1st, which XML cannot use as an element name. Both fields must occur, and the
        // XML side pairs x with 1st and y with b.
        String digit = "<root><a _osdtname='1st' _osdtoccurMinTimes='1'/>"
            + "<b _osdtoccurMinTimes='1'/></root>", xml = "<o><x>one</x><y>two</y></o>";
        List<MapNode> maps = new ArrayList<MapNode>();
        List<String[]> runs = new ArrayList<String[]>();
        // Representation 177 is paired with a JSON text and 173 with a CSV line. For each, one map
        // reads the structure and one writes it, giving four maps in the order read 177, write
        // 177, read 173, write 173.
        for (String[] rep : new String[][] { { "177", "{\"1st\":\"one\",\"b\":\"two\"}" },
            { "173", "one,two\n" } })
            for (boolean reads : new boolean[] { true, false })
            {
                MapNode map = reads ? map("ReadDigit" + rep[0], digit, "<o><x/><y/></o>")
                    : map("WriteDigit" + rep[0], "<o><x/><y/></o>", digit);
                // The representation goes on whichever side holds the digit structure: the input
                // for a reading map, the output for a writing one.
                StructNode s = reads ? map.getInputStruct() : map.getOutputStruct();
                if (reads)
                    map.setInputRep(s.addRep(Integer.parseInt(rep[0]), null));
                else
                    map.setOutputRep(s.addRep(Integer.parseInt(rep[0]), null));
                // The root ends at a newline and 1st ends at a comma; the CSV line "one,two\n" is
                // laid out by these terminators.
                s.findElem("/root").setDelimTerminator("\\n");
                s.findElem("/root/1st").setDelimTerminator(",");
                // On the structure's side, the field is found by its name 1st, not by the sample's
                // element a.
                String[] fields = { "root/1st", "root/b" }, xmlFields = { "o/x", "o/y" };
                for (int i = 0; i < 2; i++)
                    map.findMapElem("out$/" + (reads ? xmlFields : fields)[i])
                        .setExprText(6, "in$/" + (reads ? fields : xmlFields)[i]);
                for (BaseMainNode node : List.of((BaseMainNode)map.getInputStruct(),
                    (BaseMainNode)map.getOutputStruct(), (BaseMainNode)map))
                    node.uiSave();
                maps.add(map);
                // For each map, its input text and expected output are recorded: JSON or CSV in
                // and XML out for reading maps, and the reverse for writing ones.
                runs.add(reads ? new String[] { rep[1], xml } : new String[] { xml, rep[1] });
            }

        for (String generator : new String[] { "xquery", "xqpull" })
            for (int i = 0; i < maps.size(); i++)
            {
                System.setProperty("com.valtano.transform.codegen", generator);
                MapNode opened = reopen(maps.get(i));
                System.clearProperty("com.valtano.transform.codegen");
                // The expected text is trimmed because run() trims, so "one,two\n" is compared as
                // "one,two".
                assertEquals(runs.get(i)[1].trim(), run(opened, runs.get(i)[0]),
                    generator + " " + i);
                runtime(opened).close();
            }
    }

    /**
     * A CSV header field and a JSON member whose name XML can't write (1st), as the csvSample and
     * jsonSample importers make them: a map reading the structure gets its value
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    public void mapReadsImportedCsvAndJsonFieldsWhoseNamesStartWithADigit() throws Exception
    {
        // Each row gives the importer, the sample file's name, its content, and the path of the
        // record that repeats in the imported structure.
        String[][] samples = { { "csvSample", "digit.csv", "1st,b\none,two\n", "csv/row" },
            { "jsonSample", "digit.json", "{\"1st\":\"one\",\"b\":\"two\"}", "Root" } };
        File dir = Files.createTempDirectory("digit-samples").toFile();
        for (String[] sample : samples)
        {
            File file = new File(dir, sample[1]);
            Files.writeString(file.toPath(), sample[2]);
            // Each sample is written to a file and imported through its importer; the structure is
            // then found as the importer's name plus "/digit".
            _api.importDefinition(_api.findImporterType(sample[0]), sample[0], file.getPath(),
                null, new ExecutionStatusImpl(_runtime));
            MapNode map = _api.createMap(_project, sample[0] + "Digit");
            map.addStructToMap(_runtime.findStruct(_project, sample[0] + "/digit"), true);
            map.addStructToMap(_api.importStructFromString(_project, sample[0] + "DigitOut",
                "<o><r _osdtoccurMaxTimes='-1'><x/><y/></r></o>"), false);
            // One r is made for each record, and x and y read the fields 1st and b of that record.
            map.findMapElem("out$/o/r").setExprText(0, "SimpleLoop(in$/" + sample[3] + ")");
            map.findMapElem("out$/o/r/x").setExprText(6, "in$/" + sample[3] + "/1st");
            map.findMapElem("out$/o/r/y").setExprText(6, "in$/" + sample[3] + "/b");
            // The sample text itself is the input, so the importer's structure must also read it
            // back at run time.
            assertEquals("<o><r><x>one</x><y>two</y></r></o>", run(map, sample[2]), sample[0]);
        }
    }

    /**
     * A choice member with an xsi:type attribute, in a structure that inherits from none, made the
     * condition of an output: it is tested for presence
     */
    @Test
    public void conditionFromAnXsiTypedChoiceMemberWithoutInheritanceIsItsPresence()
        throws Exception
    {
        // The sample has a choice member a that carries xsi:type, next to a sibling ab, and it is
        // imported through the xmlSample importer.
        File sample = new File(Files.createTempDirectory("xsi-typed").toFile(), "xsityped.xml");
        Files.writeString(sample.toPath(), "<in xmlns:xsi='http://www.w3.org/2001/XMLSchema-"
            + "instance'><x><a xsi:type='T'/><ab/></x></in>");
        _api.importDefinition(_api.findImporterType("xmlSample"), "xmlSample", sample.getPath(),
            null, new ExecutionStatusImpl(_runtime));
        StructNode in = _runtime.findStruct(_project, "xmlSample/xsityped");
        // Group type 2 is set on x, making its members the choice that the test's comment
        // describes.
        in.findElem("/in/x").setGroupType(2);
        MapNode map = _api.createMap(_project, "XsiTyped");
        map.addStructToMap(in, true);
        map.addStructToMap(_api.importStructFromString(_project, "XsiTypedOut", "<out><c/></out>"),
            false);
        MapElemNode c = _api.findOutput(map, "c");

        // c gets a generated default expression from the input a, and 2 selects which of c's
        // expressions is both generated and then read back.
        c.generateDefaultExpr(map.findMapElem("in$/in/x/a"), 2, false, null);

        // The condition tests only a's presence.
        assertEquals("IsPresent(in$/in/x/a)", c.getExprText(2));
    }

    /** The map as a fresh runtime opens it from its project */
    static MapNode reopen(MapNode map) throws Exception
    {
        // Each call makes a new runtime, and the caller closes it through runtime() of the
        // returned map.
        RuntimeEngineInternal runtime = (RuntimeEngineInternal)RuntimeFactoryInternal
            .createRuntime(null, 0, 10);
        EditorApi.getEditorApi(runtime).setCurrentProject(_project);
        // The map is read from its saved resource, so only changes saved with uiSave() before this
        // call appear in it.
        return (MapNode)runtime.findMainNode(((BaseMainNode)map).getResource());
    }
}
