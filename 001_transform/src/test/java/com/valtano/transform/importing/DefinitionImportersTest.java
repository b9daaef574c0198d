/*
 * Runs each definition importer (XSD, DTD, WSDL, EDI and NCPDP guideline XML, and CSV, XML and
 * JSON samples) into one project whose workspace starts once for the class. Each test checks what
 * was saved by making the runtime forget a structure and read it again. Input reaches an importer
 * in one of two ways: through importDefinition with a folder and a file path, or through
 * importWizard, which makes the wizard's calls in the wizard's order. The tree helper flattens an
 * element and its children into names, occurrence ranges and data types, so each expected string
 * is the whole saved shape. The runtime and project are shared, and the imports use distinct
 * structure names, apart from the dictionary structures that later guideline imports reuse.
 */
package com.valtano.transform.importing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.BaseNode;
import com.valtano.base.EquinoxHost;
import com.valtano.transform.EditorApi;
import com.valtano.transform.rep.edi.EdiRepNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.XmlUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The definition importers in a runtime without an editor (made with the import option): each
 * imports its input into the project, and the structures read back from disk have the elements,
 * occurrences and types of the input; a malformed input is reported.
 */
public class DefinitionImportersTest
{
    /**
     * One temporary folder serves the whole class as the workspace, and JUnit removes it after the
     * last test.
     */
    @TempDir
    static Path ws;

    /**
     * A new temporary folder for each test, into which file() writes that test's inputs.
     */
    @TempDir
    Path dir;

    static RuntimeEngineInternal runtime;
    static EditorApi api;
    static IProject project;

    @BeforeAll
    static void start() throws Exception
    {
        EquinoxHost.start(ws.toFile());
        runtime = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 1, 10);
        // The editor API is taken from the runtime instead of being made here.
        api = EditorApi.getEditorApi(runtime);
        project = api.createProject("Imports");
        api.setCurrentProject(project);
    }

    @AfterAll
    static void stop() throws Exception
    {
        EquinoxHost.shutdown();
    }

    File file(String name, String text) throws Exception
    {
        // Writes the text as UTF-8 and replaces any file of that name already in the folder.
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    static File resource(String name) throws Exception
    {
        // Reads from the test classpath. new File with a URI needs a file: URI, so the resources
        // must be on disk, not inside a jar.
        return new File(DefinitionImportersTest.class.getResource("/importers/" + name).toURI());
    }

    /** Imports the file through importDefinition into the folder of structures of that name */
    static ExecutionStatusImpl importInto(String type, String dirName, File input)
    {
        // A new status per call holds the importer's problems, which callers check instead of
        // expecting an exception.
        ExecutionStatusImpl status = new ExecutionStatusImpl(runtime);
        // The setup is null, so the importer reads the file at the absolute path given.
        api.importDefinition(api.findImporterType(type), dirName, input.getAbsolutePath(), null,
            status);
        return status;
    }

    static Importer importWizard(String type, File input, String name)
    {
        // No representation property is changed.
        return importWizard(type, input, name, rep -> {});
    }

    /**
     * Imports the file through the wizard's calls, into the structure of that name, with the
     * representation properties set as on the wizard's page
     */
    static Importer importWizard(String type, File input, String name, Consumer<RepNode> repProperties)
    {
        // The importer is made without a setup, and the file reaches it as the input source the
        // wizard would commit.
        return importWizard(api.findImporterType(type).createImporter(api, null), project, name,
            importer -> importer.sourceCommitted(XmlUtils.getInputSource(input)), repProperties);
    }

    /**
     * Runs the importer through the wizard's calls, into the structure of that name in the
     * project: source gives it its input, repProperties sets the representation as on the
     * wizard's page
     */
    public static Importer importWizard(Importer importer, IProject project, String name,
        Consumer<Importer> source, Consumer<RepNode> repProperties)
    {
        // The status is set first, so that every later step reports into it and getIStatus can
        // read it afterwards.
        importer.setExecutionStatus(new ExecutionStatusImpl(importer.getEditorApi().getRuntime()));
        // A wizard whose two node setters do nothing, so the importer runs without a page to show
        // its nodes.
        importer.setWizard(new ImportWizardRuntime()
        {
            public void setRepNode(RepNode repNode)
            {
            }

            public void setPropsNode(BaseNode propsNode)
            {
            }
        });
        // The steps follow the wizard's pages in order. The rep node is handed to repProperties
        // only after the source and node path are committed, and before propertiesCommitted and
        // the import.
        source.accept(importer);
        importer.nodePathCommitted(project.getFullPath().append("Structures"), name);
        repProperties.accept(importer.getRepNode());
        importer.propertiesCommitted();
        importer.doImport();
        importer.allCommitted();
        return importer;
    }

    /** The structure as saved: read from its file again */
    static StructNode reload(String path)
    {
        StructNode struct = runtime.findStruct(project, path);
        assertTrue(struct != null, path);
        // Forgetting the node makes the next find read the structure from its file. Earlier
        // references keep the objects that were in memory before.
        runtime.forgetMainNode(struct);
        return runtime.findStruct(project, path);
    }

    /** name min..max type of the element and of its children, depth first */
    static String tree(ElemNode e)
    {
        // Each element prints as name min..max type, and a maximum of -1 is printed as it stands.
        StringBuilder sb = new StringBuilder(e.getName() + " " + e.getOccurMinTimes() + ".."
            + e.getOccurMaxTimes() + " " + e.getDataType());
        for (int i = 0; i < e.getChildCount(); i++)
        {
            // The first child opens the parentheses and each later child follows a comma,
            // recursing depth first, so a childless element prints no parentheses.
            sb.append(i == 0 ? " (" : ", ").append(tree((ElemNode)e.getChildAt(i)));
        }
        return e.getChildCount() > 0 ? sb.append(")").toString() : sb.toString();
    }

    @Test
    public void xsdWithXmlLangAttribute() throws Exception
    {
        // The folder "order" gets the schema's elements under order/Elements.
        assertTrue(importInto("xsd", "order", resource("order.xsd")).isOK());
        ElemNode order = reload("order/Elements/order").getRootElem();
        assertEquals("order 1..1 0 (Attributes 0..1 0 (xml:lang 0..1 2), item 1..-1 2, qty 0..1 12)",
            tree(order));
        // xml:lang keeps the XML namespace URI, even though the schema only refers to it.
        assertEquals("http://www.w3.org/XML/1998/namespace",
            ((ElemNode)order.findChildByPath("Attributes/xml:lang")).getNamespaceUri());
    }

    @Test
    public void dtd() throws Exception
    {
        assertTrue(importInto("dtd", "note", resource("note.dtd")).isOK());
        assertEquals("note 1..1 0 (Attributes 0..1 0 (lang 0..1 2), to 1..-1 2, body 0..1 2)",
            tree(reload("note/Elements/note").getRootElem()));
    }

    @Test
    public void wsdlWithSoapEncodedTypes() throws Exception
    {
        assertTrue(importInto("wsdl", "lookup", resource("lookup.wsdl")).isOK());
        // The WSDL's elements go under lookup/Elements/tns and its types under lookup/Types/tns.
        assertEquals("tns:lookup 1..1 0 (names 1..1 0, id 0..1 13, count 0..1 16, photo 0..1 2)",
            tree(reload("lookup/Elements/tns/lookup").getRootElem()));
        // An array of the SOAP encoding
        assertEquals("tns:Names 0..1 0 (Attributes 0..1 0 (soapenc:arrayAttributes 0..1 0, "
            + "soapenc:commonAttributes 0..1 0, soapenc:arrayType 0..1 2), soapenc:Array 0..1 0)",
            tree(reload("lookup/Types/tns/Names").getRootElem()));
    }

    @Test
    public void ediGxmlEdifactGuideline() throws Exception
    {
        // Without the dictionary option, the whole transaction is one structure down to its
        // elements.
        assertTrue(importWizard("ediGxml", resource("orders.gxml"), "ORDERS").getIStatus().isOK());
        assertEquals("Transaction-ORDERS 0..1 0 (BGM 1..1 0 (BGM010 1..1 2, BGM020 0..1 30), "
            + "Loop-NAD 0..99 0 (NAD 1..1 0 (NAD010 1..1 22)))", tree(reload("ORDERS").getRootElem()));

        // Into a dictionary: the loop, its segment and the elements are structures of their own
        assertTrue(importWizard("ediGxml", resource("orders.gxml"), "ORDERS-dict",
            rep -> ((EdiRepNode)rep).setImportDictionary(true)).getIStatus().isOK());
        // With the dictionary option, the transaction stops at the loop and segment, whose
        // contents are the dictionary structures read below.
        assertEquals("Transaction-ORDERS 0..1 0 (BGM 1..1 0, Loop-NAD 0..99 0)",
            tree(reload("ORDERS-dict").getRootElem()));
        assertEquals("Loop-NAD 0..1 0 (NAD 1..1 0)", tree(reload("Transactions/NAD").getRootElem()));
        assertEquals("Segment-NAD 0..1 0 (NAD010 1..1 22)", tree(reload("Segments/NAD").getRootElem()));
        assertEquals("E6060 0..1 22", tree(reload("Elements/6060").getRootElem()));
        // A second import, into the dictionary now there, gives the same structure
        assertTrue(importWizard("ediGxml", resource("orders.gxml"), "ORDERS-dict2",
            rep -> ((EdiRepNode)rep).setImportDictionary(true)).getIStatus().isOK());
        // The second import reuses the dictionary that the first one made, and it must give the
        // same tree.
        assertEquals(tree(reload("ORDERS-dict").getRootElem()), tree(reload("ORDERS-dict2").getRootElem()));
    }

    @Test
    public void ncpdpGxmlIntoItsDictionary() throws Exception
    {
        assertTrue(importWizard("ncpdpGxml", resource("billing.gxml"), "Billing").getIStatus().isOK());
        // The transmission's segments and transactions are structures of their own, and fields too
        ElemNode billing = reload("Billing").getRootElem();
        assertEquals("B1-Request 0..1 0 (AM04 1..1 0, Claim 1..4 0)", tree(billing));
        // The first child of the transmission inherits from the SAM04 dictionary structure, whose
        // tree holds its field.
        assertEquals("SAM04 0..1 0 (302-C2 1..1 2)",
            tree(((ElemNode)billing.getChildAt(0)).getInheritsFrom().getRootElem()));
        assertEquals("Claim 0..1 0 (AM07 1..1 0 (402-D2 1..1 13, 442-E7 0..1 22))",
            tree(reload("Segments/Claim").getRootElem()));
        assertEquals("F402-D2 0..1 13", tree(reload("Fields/402-D2").getRootElem()));
        ElemNode quantity = reload("Fields/442-E7").getRootElem();
        assertEquals("F442-E7 0..1 22", tree(quantity));
        // The quantity field keeps its 3 decimal positions through the save and reload.
        assertEquals(3, quantity.getDecimalPositions());
        // A second import, into the dictionary now there, gives the same structure, and both
        // take over a change of the dictionary structure
        assertTrue(importWizard("ncpdpGxml", resource("billing.gxml"), "Billing2").getIStatus().isOK());
        ElemNode again = reload("Billing2").getRootElem();
        assertEquals(tree(billing), tree(again));
        // Changes the description in the saved dictionary structure, after both transmissions were
        // loaded.
        reload("Segments/AM04").getRootElem().setDescription("Insured");
        for (ElemNode root : new ElemNode[] { billing, again })
        {
            ElemNode insurance = (ElemNode)root.getChildAt(0);
            // validateForImport makes each inheriting child pick up the dictionary's new
            // description.
            insurance.validateForImport();
            assertEquals("Insured", insurance.getDescription());
        }
    }

    @Test
    public void gxmlImportersThroughImportDefinition() throws Exception
    {
        // The structure is named after the input, in the folder
        assertTrue(importInto("ediGxml", "edi", resource("orders.gxml")).isOK());
        // importDefinition names the structure after the input file without its extension, inside
        // the folder given.
        assertEquals("Transaction-ORDERS 0..1 0 (BGM 1..1 0 (BGM010 1..1 2, BGM020 0..1 30), "
            + "Loop-NAD 0..99 0 (NAD 1..1 0 (NAD010 1..1 22)))",
            tree(reload("edi/orders").getRootElem()));
        assertTrue(importInto("ncpdpGxml", "ncpdp", resource("billing.gxml")).isOK());
        assertEquals("B1-Request 0..1 0 (AM04 1..1 0, Claim 1..4 0)",
            tree(reload("ncpdp/billing").getRootElem()));
    }

    @Test
    public void sampleImportersThroughImportDefinition() throws Exception
    {
        // Each structure is named after its input, in the folder
        String[][] inputs = {
            { "csvSample", "people.csv", "name,city\nAnn,Oslo\n",
                "csv 0..1 0 (row 0..-1 0 (name 1..1 2, city 1..1 2, __osdtTerminator 0..1 2))" },
            { "xmlSample", "people.xml", "<people><person><name>Ann</name></person></people>",
                "people 1..1 0 (person 1..1 0 (name 1..1 2))" },
            { "jsonSample", "people.json", "{\"people\":[{\"name\":\"Ann\"}]}",
                "Root 0..1 0 (people 0..-1 0 (name 0..1 2))" } };
        // Each sample gets a folder named after its importer type, with a structure named after
        // its file, people.
        for (String[] in : inputs)
        {
            // file() writes the sample into this test's temporary folder first.
            assertTrue(importInto(in[0], in[0], file(in[1], in[2])).isOK(), in[0]);
            assertEquals(in[3], tree(reload(in[0] + "/people").getRootElem()));
        }
    }

    @Test
    public void malformedInputsAreReported() throws Exception
    {
        String[][] inputs = { { "xsd", "order.xsd" }, { "dtd", "note.dtd" }, { "wsdl", "lookup.wsdl" },
            { "ediGxml", "orders.gxml" }, { "ncpdpGxml", "billing.gxml" } };
        for (String[] in : inputs)
        {
            String text = Files.readString(resource(in[1]).toPath());
            // Cuts each input at half its length, which leaves it malformed.
            File cut = file(in[1], text.substring(0, text.length() / 2));
            // The guideline importers run through the wizard's calls and the others through
            // importDefinition, but each gives back an IStatus.
            IStatus status = in[0].endsWith("Gxml")
                ? importWizard(in[0], cut, "Cut" + in[0]).getIStatus()
                : importInto(in[0], "cut" + in[0], cut);
            // Severity at IStatus.ERROR or above is required, not an exact value.
            assertTrue(status.getSeverity() >= IStatus.ERROR, in[0] + ": " + status);
            if (in[0].equals("xsd"))
            {
                assertTrue(status.toString().contains("Problem in the schema (701)"), status.toString());
            }
            if (in[0].endsWith("Gxml"))
            {
                assertTrue(status.toString().contains("Error parsing the input (15)"), status.toString());
            }
        }
        // A parse error of the encoding has its own code
        String unknownEncoding = Files.readString(resource("billing.gxml").toPath()).replace("UTF-8", "XYZ-9");
        IStatus status = importWizard("ncpdpGxml", file("enc.gxml", unknownEncoding), "Enc").getIStatus();
        assertTrue(status.toString().contains("Encoding of the input not valid (24)"), status.toString());
    }

    @Test
    public void structFromStringWithABadPropertyValue() throws Exception
    {
        // A bad property value in a structure read from a string throws, rather than being
        // reported in a status.
        RuntimeException ex = assertThrows(RuntimeException.class,
            () -> api.importStructFromString(project, "BadProperty", "<a _osdtdataType='abc'/>"));
        assertTrue(ex.getMessage().contains("Error setting the property (2200)"), ex.getMessage());
    }
}
