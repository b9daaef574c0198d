/*
 * Builds a sample project from the command line with no user interface. It starts the platform
 * host on the workspace folder given first, creates a runtime and an editor API, and makes the new
 * project Shop current. It then sets up and runs the database importer from the host:port and
 * password arguments, and stops with exit code 1 when the import status reaches error severity.
 * Last it creates four maps over the imported table structures, each saved with uiSave. Two copy
 * customers into People, one looks names up by id, and one writes changes to the orders table.
 */
import com.valtano.base.EquinoxHost;
import com.valtano.transform.EditorApi;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.db.DatabaseTypeNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.rep.db.DatabaseImporter;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;

/**
 * java ... ShopProject.java WORKSPACE HOST:PORT PASSWORD (see README): in the workspace, the
 * project Shop with the database ShopDb imported by the database importer from the PostgreSQL
 * database shop (user shop, schema public), and the maps CustomersToPeople (reads the table
 * customer), RomeToPeople (DatabaseSelect), LookupNames (DatabaseLookup) and UpdateOrders
 * (DatabaseUpdate of the table orders).
 */
public class ShopProject
{
    public static void main(String[] args) throws Exception
    {
        // The platform and its workspace must be running before the runtime is created, since the
        // runtime works on the running workspace.
        EquinoxHost.start(new File(args[0]));
        try
        {
            RuntimeEngineInternal runtime = (RuntimeEngineInternal)RuntimeFactoryInternal
                .createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
            EditorApi api = new EditorApi(runtime, null);
            IProject project = api.createProject("Shop");
            // Making Shop current lets relative object paths resolve in it.
            runtime.setCurrentProject(project);

            // The importer, set up and run as its wizard does
            DatabaseImporter importer = (DatabaseImporter)api.findImporterType("database")
                .createImporter(api, i -> {
                    // The callback receives the importer and fills in its database node before the
                    // import is configured further below.
                    DatabaseNode db = ((DatabaseImporter)i).getDatabaseNode();
                    db.setName("ShopDb");
                    db.setDatabaseType(DatabaseTypeNode.POSTGRESQL);
                    ((DatabaseTypeNode)db.getBaseTypeNode()).setupDatabaseNode(db);
                    db.setHostPort(args[1]);
                    db.setDatabaseName("shop");
                    db.setSchema("public");
                    db.setUserName("shop");
                    db.setPassword(args[2]);
                });
            // Places the imported database, under the name ShopDb, in the project's Structures
            // folder.
            importer.nodePathCommitted(project.getFolder("Structures").getFullPath(), "ShopDb");
            importer.setImportAll(true);
            importer.doImport();
            System.out.println("Import: " + importer.getExecutionStatus());
            // Any severity at or above ERROR, which includes a cancelled import, ends the program.
            if (importer.getExecutionStatus().getOverallSeverity() >= IStatus.ERROR)
            {
                // The platform is shut down here because System.exit does not run the finally
                // block below.
                EquinoxHost.shutdown();
                System.exit(1);
            }

            // The structure the importer produced for the customer table, used as input by both
            // reading maps.
            StructNode customer = runtime.findStruct(project, "ShopDb/Tables/public.customer.xml");
            StructNode people = api.importStructFromString(project, "People",
                "<people><person _osdtoccurMaxTimes='-1'><name/><city/></person></people>");
            // Each row holds a map name and an optional input expression: null keeps the default
            // read of the whole table, while RomeToPeople reads only rows whose city is Rome.
            String[][] reads = { { "CustomersToPeople", null }, { "RomeToPeople",
                "DatabaseSelect([whereString=\"public_customer_.city = 'Rome'\"])" } };
            for (String[] read : reads)
            {
                // Both maps read the same customer structure and write the same People structure;
                // only the input expression differs.
                MapNode map = map(api, project, read[0], customer, people);
                if (read[1] != null)
                    map.getInputMapElem().setExprText(5, read[1]);
                set(map, "person", 0, "SimpleLoop(in$/public.customer/Row)");
                set(map, "person/name", 6, "in$/public.customer/Row/name");
                set(map, "person/city", 6, "in$/public.customer/Row/city");
                // Each map is saved as soon as its expressions are set.
                map.uiSave();
            }

            // One output name per input order; the value is the customer name of the row whose id
            // equals that order's custId.
            MapNode lookup = map(api, project, "LookupNames",
                api.importStructFromString(project, "OrderIds",
                    "<orders><order _osdtoccurMaxTimes='-1'><custId/></order></orders>"),
                api.importStructFromString(project, "Names",
                    "<names><name _osdtoccurMaxTimes='-1'/></names>"));
            set(lookup, "name", 0, "SimpleLoop(in$/orders/order)");
            set(lookup, "name", 6, "DatabaseLookup([column=\"/Shop/Databases/ShopDb.public.customer.name\"],"
                + " Equal(DatabaseColumn([column=\"/Shop/Databases/ShopDb.public.customer.id\"]),"
                + " in$/orders/order/custId))");
            lookup.uiSave();

            // The output is the imported orders table structure, so each Row written becomes a row
            // of that table.
            MapNode update = map(api, project, "UpdateOrders",
                api.importStructFromString(project, "Changes", "<changes><change"
                    + " _osdtoccurMaxTimes='-1'><id/><customer/><amount/></change></changes>"),
                runtime.findStruct(project, "ShopDb/Tables/public.orders.xml"));
            // Kind 5 on the output element makes the map write through a database update of the
            // orders table instead of producing a document.
            update.getOutputMapElem().setExprText(5,
                "DatabaseUpdate([table=\"/Shop/Databases/ShopDb.xml.public.orders\"])");
            set(update, "Row", 0, "SimpleLoop(in$/changes/change)");
            set(update, "Row/id", 6, "in$/changes/change/id");
            set(update, "Row/customer_id", 6, "in$/changes/change/customer");
            set(update, "Row/amount", 6, "in$/changes/change/amount");
            update.uiSave();
            // The runtime is closed while the platform is still running.
            runtime.close();
        }
        finally
        {
            // Runs also when an exception leaves the try block, so the platform is stopped on
            // failure as well.
            EquinoxHost.shutdown();
        }
        // Ends the process explicitly, stopping any thread the platform left running.
        System.exit(0);
    }

    /**
     * The input structure is added first (true) and the output second (false); set below finds its
     * elements under the output.
     */
    static MapNode map(EditorApi api, IProject project, String name, StructNode in, StructNode out)
    {
        MapNode map = api.createMap(project, name);
        map.addStructToMap(in, true);
        map.addStructToMap(out, false);
        return map;
    }

    /** Sets the expression of the kind (0 loop, 6 value) of the output element at the path */
    static void set(MapNode map, String path, int kind, String expr) throws Exception
    {
        // The path is taken relative to the map's output element, for example "person/name" below
        // People's root.
        map.findMapElemWithMaterialize(map.getOutputMapElem(), path).setExprText(kind, expr);
    }
}
