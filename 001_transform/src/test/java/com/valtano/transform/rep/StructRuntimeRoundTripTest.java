package com.valtano.transform.rep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.EquinoxHost;
import com.valtano.transform.EditorApi;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.importing.DefinitionImportersTest;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.importing.ResourceImporter;
import com.valtano.transform.rep.delimited.CobolImporter;
import com.valtano.transform.rep.delimited.DelimitedRepNode;
import com.valtano.transform.rep.edi.EdiRepNode;
import com.valtano.transform.rep.java.JavaRepNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeEngineImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.talend.transform.runtime.api.StructRuntime;

/**
 * Documents of two records made by hand go through RuntimeEngine.getStructRuntime from a
 * representation to XML and back (or from XML and back) and come back equal, on structures made
 * by the program's importers or through the EditorApi; a bad input is reported as an error.
 */
public class StructRuntimeRoundTripTest
{
    @TempDir
    static Path                   dir;

    static RuntimeEngineInternal  rt;

    static EditorApi              api;

    static IProject               project;

    @BeforeAll
    static void start() throws Exception
    {
        EquinoxHost.start(dir.resolve("ws").toFile());
        rt = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 1, 10);
        api = new EditorApi(rt, null);
        project = api.createProject("Conversions");
        rt.setCurrentProject(project);
    }

    @AfterAll
    static void stop() throws Exception
    {
        rt.close();
        EquinoxHost.shutdown();
    }

    /** Converts the bytes (or object) and returns the status; the output goes to out */
    static ExecutionStatus run(String struct, String from, String to, Source in, Result out)
    {
        StructRuntime sr = rt.getStructRuntime(struct, from, to);
        ExecutionStatus status = sr.prepare();
        assertTrue(status.getOverallSeverity() < IStatus.ERROR, status.toString());
        return sr.run(in, out);
    }

    /** Converts the text, which must go without error, and returns the output */
    static String convert(String struct, String from, String to, String in)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExecutionStatus status = run(struct, from, to,
            new StreamSource(new ByteArrayInputStream(in.getBytes(StandardCharsets.ISO_8859_1))),
            new StreamResult(out));
        assertTrue(status.getOverallSeverity() < IStatus.ERROR, status.toString());
        String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        return text.startsWith("<?xml") ? text.substring(text.indexOf("?>") + 2).trim() : text;
    }

    /** Asserts that the conversion of the text reports an error with the number */
    static void fails(String struct, String from, String text, int error)
    {
        ExecutionStatus status = run(struct, from, "XML", new StreamSource(
            new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1))),
            new StreamResult(new ByteArrayOutputStream()));
        assertTrue(status.getOverallSeverity() >= IStatus.ERROR, status.toString());
        assertTrue(status.toString().contains("(" + error + ")"), status.toString());
    }

    /** Runs the importer of the type on the file (or, with none, the resource) into the folder */
    static void importStruct(String type, File file, String folder, String connection,
        String resource) throws Exception
    {
        importStruct(api.findImporterType(type).createImporter(api, null), file, folder,
            connection, resource);
    }

    static void importStruct(Importer importer, File file, String folder, String connection,
        String resource) throws Exception
    {
        ExecutionStatusImpl.throwIfProblem(DefinitionImportersTest.importWizard(importer, project,
            folder, i -> {
                if (file != null)
                    i.sourceCommitted(XmlUtils.getInputSource(file));
                else
                {
                    ((ResourceImporter)i).setConnectionUrl(connection);
                    ((ResourceImporter)i).setResourceName(resource);
                }
            }, rep -> {}).getIStatus());
    }

    @Test
    public void csvWithQuotes() throws Exception
    {
        String header = "id,name,city,amount\n";
        String rows = "1,Ann,\"Oslo, NO\",12.5\n2,\"Bob \"\"B\"\"\",Rome,7\n";
        File sample = dir.resolve("people.csv").toFile();
        Files.writeString(sample.toPath(), header + rows);
        importStruct("csvSample", sample, "People", null, null);

        String xml = convert("People", "Flat", "XML", header + rows);
        assertTrue(xml.contains("<city>Oslo, NO</city>") && xml.contains("<name>Bob \"B\"</name>"),
            xml);
        // The header is skipped on reading and written with the fields only
        StructNode s = rt.findStruct("People");
        ((DelimitedRepNode)s.getEffectiveRep()).setOutputDelimitedHeader(true);
        s.uiSave();
        assertEquals(header + rows, convert("People", "XML", "Flat", xml));
        // A quote left open runs into the end of the file
        fails("People", "Flat", header + "1,\"Ann,Oslo,2\n", 802);
    }

    @Test
    public void fixedWidth() throws Exception
    {
        StructNode s = api.importStructFromString(project, "Fixed",
            "<recs><rec _osdtoccurMaxTimes='-1'><id/><name/></rec></recs>");
        s.addRep(173, null);
        s.findElem("/recs/rec").setDelimTerminator("\\n");
        for (String[] field : new String[][] { { "id", "3" }, { "name", "5" } })
        {
            s.findElem("/recs/rec/" + field[0]).setOccurMinTimes(1);
            s.findElem("/recs/rec/" + field[0]).setMinSize(Integer.parseInt(field[1]));
            s.findElem("/recs/rec/" + field[0]).setMaxSize(Integer.parseInt(field[1]));
        }
        s.uiSave();

        String flat = "001Ann  \n002Bob  \n";
        assertEquals(flat, convert("Fixed", "XML", "Flat", convert("Fixed", "Flat", "XML", flat)));
        fails("Fixed", "Flat", "001Ann  \n002Bo", 802);
    }

    /** A quote handler on the first field, the line end on the row and none on its last field */
    @Test
    public void quotedFirstField() throws Exception
    {
        StructNode s = api.importStructFromString(project, "Quoted",
            "<recs><rec _osdtoccurMaxTimes='-1'><id _osdtoccurMinTimes='1'/>"
                + "<name _osdtoccurMinTimes='1'/></rec></recs>");
        s.addRep(173, null);
        s.findElem("/recs/rec").setDelimTerminator("\\n");
        s.findElem("/recs/rec/id").setDelimTerminator(",");
        s.findElem("/recs/rec/id").setRepHandlerStruct(
            rt.findStruct(rt.getBuiltinProject(), "Representation Handlers/OptionalQuotes"));
        s.uiSave();

        assertEquals("<recs><rec><id>1</id><name>Ann</name></rec><rec><id>2</id><name>Bob</name>"
            + "</rec></recs>", convert("Quoted", "Flat", "XML", "\"1\",Ann\n\"2\",Bob\n"));
    }

    /**
     * The Avro importer makes the record the root (and row), whose records read as one root each;
     * a file of records is carried by a struct whose repeating row inherits from the imported one.
     */
    @Test
    public void avroWithARepeatingElement() throws Exception
    {
        avroRows("Orders", "orders", "order", "{\"name\":\"name\",\"type\":\"string\"},"
            + "{\"name\":\"item\",\"type\":{\"type\":\"array\",\"items\":\"string\"}}");

        String xml = "<orders><order><name>Ann &amp; co</name><item>pen&amp;ink</item>"
            + "<item>b</item></order><order><name>Bob</name></order></orders>";
        assertEquals(xml, convert("Orders", "AVRO", "XML", convert("Orders", "XML", "AVRO", xml)));
        fails("Orders", "AVRO", "not avro", 217);
    }

    /** A record holding an array of records, under a repeating row that inherits the record */
    @Test
    public void avroArrayOfRecords() throws Exception
    {
        avroRows("Batches", "batches", "batch", "{\"name\":\"orders\",\"type\":{\"type\":"
            + "\"array\",\"items\":{\"type\":\"record\",\"name\":\"order\",\"fields\":["
            + "{\"name\":\"id\",\"type\":\"string\"}]}}}");

        String xml = "<batches><batch><orders><id>1</id></orders><orders><id>2</id></orders>"
            + "</batch><batch><orders><id>3</id></orders></batch></batches>";
        assertEquals(xml,
            convert("Batches", "AVRO", "XML", convert("Batches", "XML", "AVRO", xml)));
    }

    /** A choice of an element with an attribute: the attributes make the union's first member */
    @Test
    public void avroChoiceOfAnElementWithAnAttribute() throws Exception
    {
        StructNode s = api.importStructFromString(project, "Picks", "<picks><pick "
            + "_osdtoccurMaxTimes='-1'><v kind='x'><a/><b _osdtdataType='12'/></v></pick></picks>");
        s.findElem("/picks/pick/v").setGroupType(2);
        s.setRowElem(s.findElem("/picks/pick"));
        s.uiSave();

        String avro = convert("Picks", "XML", "AVRO", "<picks><pick><v><a>s</a></v></pick></picks>");
        assertTrue(avro.contains("\"name\":\"Attributes\",\"fields\":[{\"name\":\"kind\","
            + "\"type\":[\"string\",\"null\"]}]},\"string\",\"int\",\"null\"]"), avro);
    }

    @Test
    public void jsonWithCharactersToEscape() throws Exception
    {
        api.importStructFromString(project, "Firms",
            "<firms><firm _osdtoccurMaxTimes='-1'><name/><city/><staff _osdtdataType='12'/></firm>"
                + "</firms>").uiSave();

        String xml = "<firms><firm><name>ACME \"&amp;\" Co</name><city>Oslo</city>"
            + "<staff>12</staff></firm><firm><name>B\\b</name><city>Rome</city></firm></firms>";
        String json = convert("Firms", "XML", "JSON", xml);
        assertEquals("{\"firm\":[{\"name\":\"ACME \\\"&\\\" Co\",\"city\":\"Oslo\",\"staff\":12},"
            + "{\"name\":\"B\\\\b\",\"city\":\"Rome\"}]}", json);
        assertEquals(xml, convert("Firms", "JSON", "XML", json));
    }

    /** A repeating element inside a repeating row is written as one array */
    @Test
    public void jsonArrayInARepeatingRow() throws Exception
    {
        api.importStructFromString(project, "Lots", "<lots><lot _osdtoccurMaxTimes='-1'>"
            + "<orders _osdtoccurMaxTimes='-1'><id/></orders></lot></lots>").uiSave();

        String xml = "<lots><lot><orders><id>1</id></orders><orders><id>2</id></orders></lot>"
            + "<lot><orders><id>3</id></orders></lot></lots>";
        assertEquals("{\"lot\":[{\"orders\":[{\"id\":\"1\"},{\"id\":\"2\"}]},"
            + "{\"orders\":[{\"id\":\"3\"}]}]}", convert("Lots", "XML", "JSON", xml));
    }

    /** A member whose name XML can't write (1st) is named _1st in XML and comes back the same */
    @Test
    public void jsonMemberWhoseNameStartsWithADigit() throws Exception
    {
        api.importStructFromString(project, "Digit", "<root><a _osdtname='1st'/><b/></root>")
            .uiSave();

        String json = "{\"1st\":\"one\",\"b\":\"two\"}";
        String xml = convert("Digit", "JSON", "XML", json);
        assertEquals("<root><_1st>one</_1st><b>two</b></root>", xml);
        assertEquals(json, convert("Digit", "XML", "JSON", xml));
    }

    /** A member named as no element is read into the element whose jsonName has its name */
    @Test
    public void jsonMemberFoundByItsJsonName() throws Exception
    {
        StructNode s = api.importStructFromString(project, "Named",
            "<root><first jsonName=''/><second jsonName=''/></root>");
        s.findElem("/root/first/Attributes/jsonName").setDefaultValue("one");
        s.findElem("/root/second/Attributes/jsonName").setDefaultValue("two");
        s.uiSave();

        assertEquals("<root><second>2</second></root>",
            convert("Named", "JSON", "XML", "{\"two\":\"2\"}"));
    }

    @Test
    public void mapRows() throws Exception
    {
        api.importStructFromString(project, "Rows",
            "<rows><row _osdtoccurMaxTimes='-1'><name/><city/></row></rows>").uiSave();

        String xml = "<rows><row><name>Ann</name><city>Oslo</city></row><row><name>Bob</name>"
            + "<city>Rome</city></row></rows>";
        JavaObjectResult rows = new JavaObjectResult();
        ExecutionStatus status = run("Rows", "XML", "Map", new StreamSource(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), rows);
        assertTrue(status.getOverallSeverity() < IStatus.ERROR, status.toString());
        assertEquals("[{city=Oslo, name=Ann}, {city=Rome, name=Bob}]",
            String.valueOf(rows.getObject()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        status = run("Rows", "Map", "XML", new JavaObjectSource(rows.getObject()),
            new StreamResult(out));
        assertTrue(status.getOverallSeverity() < IStatus.ERROR, status.toString());
        assertTrue(out.toString(StandardCharsets.UTF_8).trim().endsWith(xml),
            out.toString(StandardCharsets.UTF_8));
    }

    /**
     * The Java importer names the root by the class's full name and keeps the class; a map is
     * written flat, a value used twice is written twice
     */
    @Test
    public void javaObject() throws Exception
    {
        String cls = StructRuntimeOrder.class.getName();
        importStruct("java",
            new File(StructRuntimeOrder.class.getResource("StructRuntimeOrder.class").toURI()),
            "Java", null, null);
        assertEquals(cls, rt.findStruct("Java/" + cls).getRootElem().getName());

        StructRuntimeOrder order = new StructRuntimeOrder();
        order.lines.add(order.first = new StructRuntimeLine());
        order.first.item = "bolt";
        order.first.quantity = 12;
        order.notes.put("priority", 2);
        order.notes.put("remark", "urgent");
        String line = "<item>bolt</item><quantity>12</quantity>";
        String lineCls = StructRuntimeLine.class.getName();
        String xml = "<" + cls + "><lines><" + lineCls + ">" + line + "</" + lineCls + "></lines>"
            + "<notes class=\"java.util.LinkedHashMap\"><priority class=\"int\">2</priority>"
            + "<remark>urgent</remark></notes><first>" + line + "</first></" + cls + ">";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExecutionStatus status = run("Java/" + cls, "Java", "XML", new JavaObjectSource(order),
            new StreamResult(out));
        assertTrue(status.getOverallSeverity() < IStatus.ERROR, status.toString());
        assertTrue(out.toString(StandardCharsets.UTF_8).trim().endsWith(xml),
            out.toString(StandardCharsets.UTF_8));

        JavaObjectResult back = new JavaObjectResult();
        status = run("Java/" + cls, "XML", "Java", new StreamSource(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), back);
        assertTrue(status.getOverallSeverity() < IStatus.ERROR, status.toString());
        StructRuntimeOrder read = (StructRuntimeOrder)back.getObject();
        assertEquals("bolt", read.lines.get(0).item);
        assertEquals(12, read.first.quantity);
        assertEquals(order.notes, read.notes);
    }

    /**
     * A value inside a nested object that can't be converted is reported and left out, and the
     * values after that object are still read
     */
    @Test
    public void javaObjectWithABadNestedValue() throws Exception
    {
        String cls = StructRuntimeOrder.class.getName();
        importStruct("java",
            new File(StructRuntimeOrder.class.getResource("StructRuntimeOrder.class").toURI()),
            "JavaBad", null, null);
        String lineCls = StructRuntimeLine.class.getName();
        String xml = "<" + cls + "><lines><" + lineCls + "><item>bolt</item><quantity>x</quantity>"
            + "</" + lineCls + "></lines><notes class=\"java.util.LinkedHashMap\"><remark>urgent"
            + "</remark></notes><first><item>nut</item></first></" + cls + ">";
        JavaObjectResult back = new JavaObjectResult();
        ExecutionStatus status = run("JavaBad/" + cls, "XML", "Java", new StreamSource(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), back);
        assertTrue(status.getOverallSeverity() >= IStatus.ERROR, status.toString());
        StructRuntimeOrder read = (StructRuntimeOrder)back.getObject();
        assertEquals("{remark=urgent}", String.valueOf(read.notes));
        assertEquals("nut", read.first.item);
    }

    /** A run with an editor reads a Java document given as the XML that shows its object */
    @Test
    public void javaObjectFromItsXmlWithAnEditor() throws Exception
    {
        String cls = StructRuntimeLine.class.getName();
        importStruct("java",
            new File(StructRuntimeLine.class.getResource("StructRuntimeLine.class").toURI()),
            "Shown", null, null);
        StructRuntimeLine line = new StructRuntimeLine();
        line.item = "bolt";
        line.quantity = 12;
        StringWriter shown = new StringWriter();
        JavaRepNode.objectToStream(line, shown, true);

        ((RuntimeEngineImpl)rt).setEditor((RuntimeEditor)Proxy.newProxyInstance(
            RuntimeEditor.class.getClassLoader(), new Class[] { RuntimeEditor.class },
            (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ExecutionStatus status = run("Shown/" + cls, "Java", "XML",
                new StreamSource(new StringReader(shown.toString())), new StreamResult(out));
            assertTrue(status.getOverallSeverity() < IStatus.ERROR, status.toString());
            assertTrue(out.toString(StandardCharsets.UTF_8).trim()
                .endsWith("<item>bolt</item><quantity>12</quantity></" + cls + ">"),
                out.toString(StandardCharsets.UTF_8));
        }
        finally
        {
            ((RuntimeEngineImpl)rt).setEditor(null);
        }
    }

    @Test
    public void idoc() throws Exception
    {
        Path folder = Files.createDirectory(dir.resolve("sap"));
        Files.writeString(folder.resolve("ORDERS05.json"),
            "{\"name\":\"ORDERS05\",\"description\":\"Orders\",\"release\":\"700\",\"segments\":["
                + segment("E2EDK01005", 2, 1, "CURCY", 3) + ","
                + segment("E2EDP01006", 2, 999, "MENGE", 15) + ","
                + segment("E2EDP19001", 3, 99, "IDTNR", 35) + "]}");
        importStruct("sapIDocs", null, "IDocs",
            "sap:cimt://user:pw@host:00/800?lang=EN;idoc.folder=" + folder, "ORDERS05");

        String xml = "<ORDERS05><EDI_DC40><TABNAM>EDI_DC40</TABNAM><DOCNUM>1</DOCNUM>"
            + "<IDOCTYP>ORDERS05</IDOCTYP></EDI_DC40><E2EDK01005><CURCY>EUR</CURCY></E2EDK01005>"
            + "<Loop-E2EDP01006><E2EDP01006><MENGE>1 &amp; 2</MENGE></E2EDP01006>"
            + "<E2EDP19001><IDTNR>BOLT</IDTNR></E2EDP19001></Loop-E2EDP01006>"
            + "<Loop-E2EDP01006><E2EDP01006><MENGE>7</MENGE></E2EDP01006></Loop-E2EDP01006>"
            + "</ORDERS05>";
        // The client the map leaves blank comes from the system property (with no execution
        // property); a segment in a loop is numbered under the loop's first
        System.setProperty("tdm.sap.client", "800");
        String flat;
        try
        {
            flat = convert("IDocs/ORDERS05", "XML", "IDocs", xml);
        }
        finally
        {
            System.clearProperty("tdm.sap.client");
        }
        assertTrue(flat.matches("(?s).*\nE2EDP19001 {20}800\\d{16}00000300000203BOLT .*"), flat);
        assertTrue(flat.contains("1 & 2"), flat);
        assertEquals(flat, convert("IDocs/ORDERS05", "XML", "IDocs",
            convert("IDocs/ORDERS05", "IDocs", "XML", flat)));
        fails("IDocs/ORDERS05", "IDocs", flat.replace("E2EDP01006", "E2EDP01007"), 217);
    }

    /**
     * The cobol importer makes the 01 level the root, read once; a file of such records is carried
     * by a struct whose repeating element inherits from the imported record.
     */
    @Test
    public void cobolRecords() throws Exception
    {
        File copybook = dir.resolve("customer.cpy").toFile();
        Files.writeString(copybook.toPath(), "       01  CUSTOMER.\n"
            + "           05  NAME    PIC X(4).\n           05  AMOUNT  PIC S9(3) COMP-3.\n"
            + "           05  FEE     PIC S9(3)V99.\n"
            + "           05  DISC    PIC 9(3) BLANK WHEN ZERO.\n           05  NTAGS   PIC 9.\n"
            + "           05  TAG     PIC X(2) OCCURS 0 TO 3 DEPENDING ON NTAGS.\n");
        Importer importer = api.findImporterType("cobol").createImporter(api, null);
        ((CobolImporter)importer).setEnableReferences(true);
        importStruct(importer, copybook, "Cobol", null, null);
        StructNode s = api.importStructFromString(project, "Customers",
            "<customers><CUSTOMER _osdtoccurMaxTimes='-1'/></customers>");
        s.findElem("/customers/CUSTOMER").setInheritsFrom(rt.findStruct("Cobol/CUSTOMER"));
        s.uiSave();

        String xml = "<customers><CUSTOMER><NAME>ANN </NAME><AMOUNT>12</AMOUNT><FEE>-012.34</FEE>"
            + "<DISC>120</DISC><NTAGS>2</NTAGS><TAG>AB</TAG><TAG>CD</TAG></CUSTOMER><CUSTOMER>"
            + "<NAME>BOB </NAME><AMOUNT>-7</AMOUNT><FEE>000.05</FEE><DISC>   </DISC>"
            + "<NTAGS>0</NTAGS></CUSTOMER></customers>";
        String cobol = convert("Customers", "XML", "Cobol", xml.replace(">   <", ">0<"));
        // A zero blank when zero reads back as spaces
        assertEquals(xml, convert("Customers", "Cobol", "XML", cobol));
        // A count of TAG that is not a number
        fails("Customers", "Cobol", cobol.substring(0, 14) + "*" + cobol.substring(15), 1501);
    }

    /**
     * A repeating group whose only field occurs 0 times reads nothing: it is read once and left
     * out, and the field after it is read
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    public void cobolGroupThatReadsNothing() throws Exception
    {
        File copybook = dir.resolve("tagged.cpy").toFile();
        Files.writeString(copybook.toPath(), "       01  TAGGED.\n           05  NTAGS   PIC 9.\n"
            + "           05  TAGS.\n               10  TAG  PIC X(2) OCCURS 0 TO 3 DEPENDING ON"
            + " NTAGS.\n           05  NAME    PIC X(3).\n");
        Importer importer = api.findImporterType("cobol").createImporter(api, null);
        ((CobolImporter)importer).setEnableReferences(true);
        importStruct(importer, copybook, "Tagged", null, null);
        StructNode s = rt.findStruct("Tagged/TAGGED");
        s.findElem("/TAGGED/TAGS").setOccurMaxTimes(-1);
        s.uiSave();

        String xml = "<TAGGED><NTAGS>0</NTAGS><NAME>ANN</NAME></TAGGED>";
        assertEquals(xml, convert("Tagged/TAGGED", "Cobol", "XML",
            convert("Tagged/TAGGED", "XML", "Cobol", xml)));
    }

    /** An X12 interchange with a repeating segment and an NCPDP transmission of two transactions */
    @Test
    public void ediAndNcpdp() throws Exception
    {
        api.importStructFromString(project, "X12", "<X12-850 _osdtgroupType='1'>"
            + edi("ISA", 2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5, 9, 1, 1, 1)
            + edi("GS", -2, -15, -15, -8, -8, -9, -2, -12) + edi("ST", -3, -9)
            + edi("BEG", -2, -2, -22, -30, -8).replace("<BEG ", "<BEG _osdtoccurMaxTimes='-1' ")
            + edi("SE", -10, -9) + edi("GE", -6, -9) + edi("IEA", -5, -9) + "</X12-850>").uiSave();
        String x12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       "
            + "*240131*1200*U*00401*000000001*0*P*>~GS*PO*SENDER*RECEIVER*20240131*1200*1*X*004010~"
            + "ST*850*0001~BEG*00*SA*PO123**20240131~BEG*00*SA*PO124**20240201~SE*4*0001~GE*1*1~"
            + "IEA*1*000000001~";
        String xml = convert("X12", "EDI", "XML", x12);
        assertTrue(xml.contains("<BEG03>PO124</BEG03>"), xml);
        assertEquals(x12, convert("X12", "XML", "EDI", xml));
        fails("X12", "EDI", x12.replace("BEG*00*SA*PO124", "BEX*00*SA*PO124"), 600);

        api.importStructFromString(project, "B1", "<NCPDP-B1 _osdtgroupType='1'>"
            + ncpdp("TH", TH) + ncpdp("04", AM04)
            + "<B1 _osdtgroupType='1' _osdtoccurMaxTimes='4'>" + ncpdp("07", AM07)
            + "</B1></NCPDP-B1>").uiSave();
        // Reading prints nothing of its own (the output may go to the console)
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        String json;
        try
        {
            json = convert("B1", "NCPDP", "JSON", NCPDP);
        }
        finally
        {
            System.setOut(console);
        }
        assertEquals("", printed.toString());
        assertTrue(json.contains("\"B1\":[{\"07\":{\"111-AM\":\"07\""), json);
        assertEquals(NCPDP, convert("B1", "JSON", "NCPDP", json));
        // In XML the NCPDP names (07, 402-D2), which it can't write, have an underscore before them
        xml = convert("B1", "NCPDP", "XML", NCPDP);
        assertTrue(xml.contains("<B1><_07><_111-AM>07</_111-AM><_455-EM>1</_455-EM>"), xml);
        assertEquals(NCPDP, convert("B1", "XML", "NCPDP", xml));
        fails("B1", "NCPDP", NCPDP.replace("AM07", "AM09"), 217);
    }

    /** A field whose element is a group of elements is read into the group's first element */
    @Test
    public void ncpdpFieldOfAGroup() throws Exception
    {
        String em =
            "<f _osdtname='455-EM' _osdtminSize='1' _osdtmaxSize='1' _osdtoccurMinTimes='0'/>";
        api.importStructFromString(project, "B1g", "<NCPDP-B1 _osdtgroupType='1'>"
            + ncpdp("TH", TH) + ncpdp("04", AM04)
            + "<B1 _osdtgroupType='1' _osdtoccurMaxTimes='4'>" + ncpdp("07", AM07).replace(em,
                "<g _osdtname='G-EM' _osdtgroupType='1' _osdtoccurMinTimes='0'>" + em
                    + "<f _osdtname='456-EN' _osdtoccurMinTimes='0'/></g>")
            + "</B1></NCPDP-B1>").uiSave();

        String xml = convert("B1g", "NCPDP", "XML", NCPDP);
        assertTrue(xml.contains("<_111-AM>07</_111-AM><G-EM><_455-EM>1</_455-EM></G-EM>"
            + "<_402-D2>RX0000000001</_402-D2>"), xml);
    }

    /** From ISA version 00402 on, ISA11 is the repetition separator */
    @Test
    public void x12RepetitionSeparator() throws Exception
    {
        api.importStructFromString(project, "X12r", "<X12-850 _osdtgroupType='1'>"
            + edi("ISA", 2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5, 9, 1, 1, 1) + edi("ST", -3, -9)
            + edi("BEG", -2, -2, -22).replace("<BEG03 ", "<BEG03 _osdtoccurMaxTimes='-1' ")
            + edi("SE", -10, -9) + edi("IEA", -5, -9) + "</X12-850>").uiSave();
        String xml = convert("X12r", "EDI", "XML", "ISA*00*          *00*          *ZZ*SENDER   "
            + "      *ZZ*RECEIVER       *240131*1200*!*00403*000000001*0*P*>~ST*850*0001~"
            + "BEG*00*SA*PO1!PO2~SE*3*0001~IEA*1*000000001~");
        assertTrue(xml.contains("<BEG03>PO1</BEG03><BEG03>PO2</BEG03>"), xml);
    }

    /**
     * NCPDP read to JSON on the structure the ncpdpGxml importer makes, whose segments and
     * transaction inherit from the structures of its dictionary
     */
    @Test
    public void ncpdpGuidelineToJson() throws Exception
    {
        assertEquals(CLAIMS_JSON, convert(claims(), "NCPDP", "JSON", NCPDP));
    }

    /**
     * NCPDP written on the imported structure, whose segments the importer names AM04, AM07, from
     * JSON and from the XML it reads to
     */
    @Test
    public void ncpdpGuidelineWritten() throws Exception
    {
        assertEquals(NCPDP, convert(claims(), "JSON", "NCPDP", CLAIMS_JSON));
        assertEquals(NCPDP,
            convert("Claims", "XML", "NCPDP", convert("Claims", "NCPDP", "XML", NCPDP)));
        fails("Claims", "NCPDP", NCPDP.replace("AM07", "AM09"), 217);
    }

    /**
     * EDIFACT on a guideline imported with ediGxml into its dictionary goes to JSON and back; read
     * from their files, the segments, the loop and the composites have their members only through
     * the structures they inherit from
     */
    @Test
    public void edifactGuidelineThroughJson() throws Exception
    {
        File guideline = dir.resolve("ordrsp.gxml").toFile();
        Files.writeString(guideline.toPath(), "<gXML Version='1.0.0' DocumentType='EDI'><Guideline>"
            + "<Object Type='Guideline' ID='G1'><Children><Object Type='Transaction' ID='ORDRSP'>"
            + "<Attributes><SimpleAttribute Name='Standard'>EDIFACT</SimpleAttribute>"
            + "<SimpleAttribute Name='StdVersion'>D96A</SimpleAttribute></Attributes><Children>"
            + edifact("Segment", "BGM", 10, "1004")
            + edifact("Segment", "DTM", 20,
                edifact("Composite", "C507", 10, "2005", "2380", "2379"))
            + edifact("Loop", "LIN", 30, edifact("Segment", "LIN", 40, "1082", "1229",
                edifact("Composite", "C212", 30, "7140", "7143")),
                edifact("Segment", "QTY", 50, edifact("Composite", "C186", 10, "6063", "6060")))
            + edifact("Segment", "CNT", 60, edifact("Composite", "C270", 10, "6069", "6066"))
            + "</Children></Object></Children></Object></Guideline></gXML>");
        ExecutionStatusImpl.throwIfProblem(DefinitionImportersTest.importWizard(
            api.findImporterType("ediGxml").createImporter(api, null), project, "ORDRSP",
            i -> i.sourceCommitted(XmlUtils.getInputSource(guideline)),
            rep -> ((EdiRepNode)rep).setImportDictionary(true)).getIStatus());
        // Read again from their files, as a run of its own reads them
        for (String s : new String[] { "ORDRSP", "Segments/BGM", "Segments/DTM", "Segments/LIN",
            "Segments/QTY", "Segments/CNT", "Transactions/LIN", "Composites/C507",
            "Composites/C212", "Composites/C186", "Composites/C270" })
            rt.forgetMainNode(rt.findStruct(s));

        String edi = "BGM+PO1'DTM+137:20250314:102'LIN+1++ART1:IN'QTY+21:5'LIN+2++ART2:IN'"
            + "QTY+21:7'CNT+2:2'";
        assertEquals(edi, convert("ORDRSP", "JSON", "EDI", convert("ORDRSP", "EDI", "JSON", edi)));
    }

    /** The header's fields, and those of the insurance (04) and the claim (07) segment */
    public static final Object[] TH = { "101-A1", 6, "102-A2", 2, "103-A3", 2, "104-A4", 10,
        "109-A9", 1, "202-B2", 2, "201-B1", 15, "401-D1", 8, "110-AK", 10 };

    public static final Object[] AM04 = { "111-AM", -2, "302-C2", -20 };

    public static final Object[] AM07 = { "111-AM", -2, "455-EM", -1, "402-D2", -12, "407-D7",
        -19 };

    /** A transmission of the header, the insurance segment and two B1 transactions of a claim */
    public static final String NCPDP;

    static
    {
        char fs = 0x1c, ss = 0x1e, gs = 0x1d;
        String claim = gs + "" + ss + fs + "AM07" + fs + "EM1" + fs + "D2RX000000000";
        NCPDP = "610066D0B1PCN12345671011234567890     20240131SW00000001" + ss + fs + "AM04" + fs
            + "C2ABC123456" + claim + "1" + fs + "D700002012345" + claim + "2" + fs
            + "D700002054321";
    }

    /** NCPDP as JSON on the imported structure */
    static final String CLAIMS_JSON = "{\"TH\":{\"101-A1\":\"610066\",\"102-A2\":\"D0\","
        + "\"103-A3\":\"B1\",\"104-A4\":\"PCN1234567\",\"109-A9\":\"1\",\"202-B2\":\"01\","
        + "\"201-B1\":\"1234567890     \",\"401-D1\":\"20240131\",\"110-AK\":\"SW00000001\"},"
        + "\"AM04\":{\"111-AM\":\"04\",\"302-C2\":\"ABC123456\"},\"B1\":[{\"AM07\":{"
        + "\"111-AM\":\"07\",\"455-EM\":\"1\",\"402-D2\":\"RX0000000001\","
        + "\"407-D7\":\"00002012345\"}},{\"AM07\":{\"111-AM\":\"07\",\"455-EM\":\"1\","
        + "\"402-D2\":\"RX0000000002\",\"407-D7\":\"00002054321\"}}]}";

    /**
     * Imports, once, the guideline of claimsGuideline with ncpdpGxml into the structure Claims
     * (with the segments, the transaction and the fields in its dictionary)
     */
    static String claims() throws Exception
    {
        if (rt.findStruct("Claims") == null)
            importStruct("ncpdpGxml", claimsGuideline(dir), "Claims", null, null);
        return "Claims";
    }

    /** Writes into the folder an NCPDP guideline Claims of these segments, claims.gxml */
    public static File claimsGuideline(Path folder) throws Exception
    {
        File guideline = folder.resolve("claims.gxml").toFile();
        Files.writeString(guideline.toPath(), "<gXML Version='1.0.0' DocumentType='NCPDP'>"
            + "<Guideline><Object Type='Guideline' ID='G1'><Children><Object "
            + "Type='Transmission' ID='Claims'><Attributes><SimpleAttribute Name='Type'>Request"
            + "</SimpleAttribute></Attributes><Children>" + gxml("TH", TH) + gxml("AM04", AM04)
            + "<Object Type='Transaction' ID='B1'><Attributes><SimpleAttribute Name='MaxUse'>"
            + "4</SimpleAttribute></Attributes><Children>" + gxml("AM07", AM07) + "</Children>"
            + "</Object></Children></Object></Children></Object></Guideline></gXML>");
        return guideline;
    }

    /** A gXML segment and its fields by id, as for ncpdp */
    static String gxml(String id, Object... fields)
    {
        StringBuilder sb = new StringBuilder("<Object Type='Segment' ID='" + id + "'><Children>");
        for (int i = 0; i < fields.length; i += 2)
        {
            int size = (Integer)fields[i + 1];
            sb.append("<Object Type='Field' ID='" + fields[i] + "'><Attributes>"
                + "<SimpleAttribute Name='MinSize'>" + (size < 0 ? 1 : size) + "</SimpleAttribute>"
                + "<SimpleAttribute Name='MaxSize'>" + Math.abs(size) + "</SimpleAttribute>"
                + "</Attributes></Object>");
        }
        return sb.append("</Children></Object>").toString();
    }

    /**
     * A gXML object of EDIFACT with its sequence number; a child is an object or the id of an
     * element, numbered by its place
     */
    static String edifact(String type, String id, int sequence, String... children)
    {
        StringBuilder sb = new StringBuilder(String.format("<Object Type='%s' ID='%s'><Attributes>"
            + "<SimpleAttribute Name='Sequence'>%03d</SimpleAttribute><SimpleAttribute "
            + "Name='MaxUse'>%d</SimpleAttribute></Attributes><Children>", type, id, sequence,
            type.equals("Loop") ? 9 : 1));
        for (int i = 0; i < children.length; i++)
            sb.append(children[i].startsWith("<") ? children[i]
                : edifact("Element", children[i], i * 10 + 10));
        return sb.append("</Children></Object>").toString();
    }

    /**
     * Imports the Avro record {@code row} with the fields given, and makes the struct {@code name}
     * whose repeating row inherits from it
     */
    static void avroRows(String name, String root, String row, String fields) throws Exception
    {
        File schema = dir.resolve(row + ".avsc").toFile();
        Files.writeString(schema.toPath(), "{\"type\":\"record\",\"name\":\"" + row
            + "\",\"fields\":[" + fields + "]}");
        importStruct("avroSchema", schema, row, null, null);
        StructNode s = api.importStructFromString(project, name,
            "<" + root + "><" + row + " _osdtoccurMaxTimes='-1'/></" + root + ">");
        s.findElem("/" + root + "/" + row).setInheritsFrom(rt.findStruct(row));
        s.setRowElem(s.findElem("/" + root + "/" + row));
        s.uiSave();
    }

    /** An NCPDP segment and its fields by id; a size is fixed, or minus the maximum */
    public static String ncpdp(String name, Object... fields)
    {
        StringBuilder sb = new StringBuilder(
            "<S" + name + " _osdtname='" + name + "' _osdtgroupType='1'>");
        for (int i = 0; i < fields.length; i += 2)
        {
            int size = (Integer)fields[i + 1];
            sb.append("<f _osdtname='" + fields[i] + "' _osdtminSize='" + (size < 0 ? 1 : size)
                + "' _osdtmaxSize='" + Math.abs(size) + "' _osdtoccurMinTimes='0'/>");
        }
        return sb.append("</S" + name + ">").toString();
    }

    /** An EDI segment and its elements NAME01, ...; a size is fixed, or minus the maximum */
    static String edi(String name, int... sizes)
    {
        StringBuilder sb = new StringBuilder(
            "<" + name + " _osdtgroupType='1' _osdtediElemType='2'>");
        for (int i = 0; i < sizes.length; i++)
            sb.append(String.format("<%s%02d _osdtediElemType='5' _osdtsequenceId='%02d' "
                + "_osdtminSize='%d' _osdtmaxSize='%d' _osdtoccurMinTimes='0'/>", name, i + 1,
                i + 1, sizes[i] < 0 ? 1 : sizes[i], Math.abs(sizes[i])));
        return sb.append("</" + name + ">").toString();
    }

    static String segment(String name, int level, int max, String field, int length)
    {
        return "{\"definitionName\":\"" + name + "\",\"description\":\"" + name
            + "\",\"hierarchyLevel\":" + level + ",\"minimumOccurrence\":1,\"maximumOccurrence\":"
            + max + ",\"fields\":[{\"name\":\"" + field + "\",\"dataType\":\"CHAR\",\"length\":"
            + length + "}]}";
    }
}

class StructRuntimeOrder
{
    List<StructRuntimeLine> lines = new ArrayList<StructRuntimeLine>();

    Map<String, Object>     notes = new LinkedHashMap<String, Object>();

    StructRuntimeLine       first;
}

class StructRuntimeLine
{
    String item;

    int    quantity;
}
