package com.valtano.transform.builtin;

import com.valtano.base.BaseNode;
import com.valtano.base.EquinoxHost;
import com.valtano.transform.EditorApi;
import com.valtano.transform.external.DirectoryExecMapNodeImpl;
import com.valtano.transform.importing.ImportWizardRuntime;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.importing.ImporterType;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ProjectExporter;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Generates the sample project that the command line's example runs: the structures "orders"
 * and "summary", imported from the sample documents orders.xml and summary.xml, and the map
 * "OrdersToSummary" between them (one summary line for each order, its id made of the order's
 * series and number with the Concat function), and the folder map "FolderToSummary" that runs
 * OrdersToSummary on each file dropped into the folder "in" (output in "out", input then moved to
 * "done", all relative to the folder the program runs in), all in their stored form, kept as the
 * project archive Sample.zip.
 * <p>
 * Usage: SampleProjectGenerator &lt;folder of the samples&gt;, e.g.
 * src/main/resources/samples. The folder holds the two sample documents; the archive is written
 * into it. It runs a runtime with the importers (option 1) of the runtime API edition (10) in a
 * workspace of its own.
 * <p>
 * It also makes the project "Examples" that the servlet client TransformServletExample calls by
 * default, kept as Examples.zip beside Sample.zip: the structure "PayPal", imported from the
 * client's own document, and the map "PayPal/POPayPal_PO2" from it to itself, each value mapped
 * to the same element.
 */
public class SampleProjectGenerator
{
    public static final String SAMPLE_PROJECT = "Sample";

    public static final String MAP            = "OrdersToSummary";

    /** The folder map that runs MAP on each file dropped into its input folder */
    public static final String FOLDER_MAP     = "FolderToSummary";

    /** The folders of FOLDER_MAP, relative to the folder the program runs in */
    public static final String[] FOLDERS      = { "in", "out", "done" };

    public static final String INPUT_SAMPLE   = "orders.xml";

    public static final String OUTPUT_SAMPLE  = "summary.xml";

    public static final String EXAMPLES_PROJECT = "Examples";

    /** The map that TransformServletExample runs by default, as Examples:/PayPal/POPayPal_PO2 */
    public static final String EXAMPLES_MAP     = "PayPal/POPayPal_PO2";

    /** The client (in the default package) whose document the PayPal structure is made from */
    public static final String EXAMPLES_CLIENT  = "TransformServletExample";

    /** The values of the PayPal document, each mapped to the same element */
    protected static final String[] PAYPAL_VALUES = { "txn_id", "payment_date", "first_name",
        "last_name", "address_name", "address_street" };

    /** The runtime is made with the importers, which make the structures from the samples. */
    protected static final int OPTIONS_IMPORT = 1;

    /** The output elements and the expressions mapped to them */
    protected static final String[][] MAPPINGS = {
        { "out$/summary/line", ElemNode.ITER_EXPR + "", "SimpleLoop(in$/orders/order)" },
        { "out$/summary/line/orderId", ElemNode.VALUE_EXPR + "",
            "Concat(in$/orders/order/series, in$/orders/order/number)" },
        { "out$/summary/line/customer", ElemNode.VALUE_EXPR + "", "in$/orders/order/customer" },
        { "out$/summary/line/quantity", ElemNode.VALUE_EXPR + "", "in$/orders/order/quantity" } };

    public static void main(String[] args) throws Exception
    {
        // Exit status 2 marks a usage error and 0 a completed run.
        if (args.length != 1)
        {
            System.err.println("usage: SampleProjectGenerator <folder of the samples>");
            System.exit(2);
        }
        File folder = new File(args[0]).getAbsoluteFile();
        File workspace = Files.createTempDirectory("valtano-sample-ws").toFile();
        EquinoxHost.start(workspace);
        try
        {
            // Each step makes and closes its own runtime. Sample.zip is written before
            // Examples.zip, both into the same folder.
            generate(folder);
            generateExamples(folder);
        }
        finally
        {
            EquinoxHost.shutdown();
        }
        System.exit(0);
    }

    /** Makes the sample project from the samples of the folder and writes its archive there. */
    public static File generate(File folder) throws Exception
    {
        RuntimeEngineInternal runtime = (RuntimeEngineInternal)RuntimeFactoryInternal
            .createRuntime(null, OPTIONS_IMPORT, BuiltinProjectGenerator.EDITION_RUNTIME_API);
        try
        {
            EditorApi api = new EditorApi(runtime, null);
            IProject project = api.createProject(SAMPLE_PROJECT);
            runtime.setCurrentProject(project);

            // Both samples must be present in the folder, or importSample throws
            // FileNotFoundException with the missing path.
            StructNode input = importSample(api, new File(folder, INPUT_SAMPLE));
            StructNode output = importSample(api, new File(folder, OUTPUT_SAMPLE));

            MapNode map = api.createMap(project, MAP);
            // true adds the structure on the input side (in$ paths) and false on the output side
            // (out$ paths), as the MAPPINGS rows expect.
            map.addStructToMap(input, true);
            map.addStructToMap(output, false);
            for (String[] mapping : MAPPINGS)
            {
                // Each row holds the output path, the expression kind and the expression text. The
                // kind is kept in the table as a string and parsed back to its int here.
                map.findMapElem(mapping[0]).setExprText(Integer.parseInt(mapping[1]),
                    mapping[2]);
            }
            map.uiSave();

            // Passing the class makes createMap create a folder map instead of a plain map, and
            // the cast relies on that.
            DirectoryExecMapNodeImpl folderMap = (DirectoryExecMapNodeImpl)api.createMap(project,
                FOLDER_MAP, DirectoryExecMapNodeImpl.class);
            // The folder names stay relative, so they resolve against the folder the program runs
            // in, not the project.
            folderMap.setInputDir(FOLDERS[0]);
            folderMap.setOutputDir(FOLDERS[1]);
            folderMap.setSuccessMovedInputDir(FOLDERS[2]);
            folderMap.setPollingInterval(1000);
            // The folder map refers to the map just saved, so that map runs for each file found in
            // the input folder.
            folderMap.setExecuteMap(map);
            folderMap.uiSave();
            // The refresh makes the saved files known to the workspace before the project folder
            // is archived.
            project.refreshLocal(IResource.DEPTH_INFINITE, null);

            // The exporter returns the URL of the zip it wrote. The zip is copied into the samples
            // folder, replacing an archive from an earlier run.
            URL zip = new ProjectExporter().createZipFile(project.getLocationURI().toURL(),
                SAMPLE_PROJECT, null, false);
            File archive = new File(folder, SAMPLE_PROJECT + ".zip");
            Files.copy(Paths.get(zip.toURI()), archive.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            return archive;
        }
        finally
        {
            runtime.close();
        }
    }

    /**
     * Makes the project "Examples" from the document of the servlet client and writes its
     * archive Examples.zip into the folder.
     */
    public static File generateExamples(File folder) throws Exception
    {
        RuntimeEngineInternal runtime = (RuntimeEngineInternal)RuntimeFactoryInternal
            .createRuntime(null, OPTIONS_IMPORT, BuiltinProjectGenerator.EDITION_RUNTIME_API);
        // The client's document is written to a temporary folder. The finally block deletes that
        // folder whether or not the import succeeds.
        File documents = Files.createTempDirectory("valtano-examples").toFile();
        try
        {
            EditorApi api = new EditorApi(runtime, null);
            IProject project = api.createProject(EXAMPLES_PROJECT);
            runtime.setCurrentProject(project);

            File document = new File(documents, "PayPal.xml");
            // The document is the public static field EXAMPLE_INPUT of the client class in the
            // default package. That class must be on the class path, and get(null) works only
            // because the field is static.
            Files.writeString(document.toPath(), (String)Class.forName(EXAMPLES_CLIENT)
                .getField("EXAMPLE_INPUT").get(null));
            StructNode payPal = importSample(api, document);

            MapNode map = api.createMap(project, EXAMPLES_MAP);
            // The same structure is both input and output, so each value is mapped to its own
            // element.
            map.addStructToMap(payPal, true);
            map.addStructToMap(payPal, false);
            for (String value : PAYPAL_VALUES)
            {
                map.findMapElem("out$/pp:PayPal/" + value).setExprText(ElemNode.VALUE_EXPR,
                    "in$/pp:PayPal/" + value);
            }
            map.uiSave();
            project.refreshLocal(IResource.DEPTH_INFINITE, null);

            URL zip = new ProjectExporter().createZipFile(project.getLocationURI().toURL(),
                EXAMPLES_PROJECT, null, false);
            File archive = new File(folder, EXAMPLES_PROJECT + ".zip");
            Files.copy(Paths.get(zip.toURI()), archive.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            return archive;
        }
        finally
        {
            runtime.close();
            // The folder is deleted only after the runtime is closed.
            FileUtils.deleteDirectory(documents);
        }
    }

    /** Imports the structure of the sample document as Structures/&lt;its name&gt; */
    protected static StructNode importSample(EditorApi api, File sample) throws Exception
    {
        // This check comes first so that a missing sample is reported by its path rather than by
        // the importer.
        if (!sample.isFile())
        {
            throw new FileNotFoundException(sample.toString());
        }
        ImporterType type = api.findImporterType("xmlSample");
        Importer importer = type.createImporter(api, null);
        // The importer gathers its problems in this status, and throwIfProblem raises them after
        // the import.
        importer.setExecutionStatus(new ExecutionStatusImpl(api.getRuntime()));
        // No wizard shows the settings: the generator keeps the defaults of the importer
        importer.setWizard(new ImportWizardRuntime()
        {
            public void setRepNode(RepNode repNode)
            {
            }

            public void setPropsNode(BaseNode propsNode)
            {
            }
        });
        // The steps follow the order in which a wizard commits them: source, node path,
        // properties, then the import and the final commit.
        importer.sourceCommitted(XmlUtils.getInputSource(sample));
        // The structure is stored under Structures of the current project, using the name the
        // importer suggests.
        importer.nodePathCommitted(api.getCurrentProject().getFullPath().append("Structures"),
            importer.getSuggestedNodeName());
        importer.propertiesCommitted();
        importer.doImport();
        importer.allCommitted();
        // Problems gathered during the import are raised here as an exception, before the result
        // is used.
        ExecutionStatusImpl.throwIfProblem(importer.getIStatus());
        StructNode struct = (StructNode)importer.getImportReposNode();
        // The structure is saved so that its stored form exists before maps refer to it.
        struct.uiSave();
        return struct;
    }
}
