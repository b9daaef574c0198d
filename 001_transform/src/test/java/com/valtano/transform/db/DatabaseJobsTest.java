/*
 * Tests the database jobs against an in-memory HSQLDB database. The database is created and filled
 * once, then imported once as ShopDb, before any test runs. All tests share one runtime, editor
 * API and project. Each finds the table structures under ShopDb/Tables, and the first one checks
 * the start-up import through _importStatus. Maps are built with the editor API and run through
 * the run helper, which fails the test if the status reaches a warning. The effect of an update is
 * then read back over plain JDBC. No other test reads the rows or tables that a test changes or
 * drops (STOCK row 1, ORDERS row 11, GONE), so the order the tests run in does not change their
 * results.
 */
package com.valtano.transform.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.StatusItem;
import org.talend.transform.runtime.api.StructRuntime;

import com.valtano.base.EquinoxHost;
import com.valtano.transform.EditorApi;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.rep.db.DatabaseImporter;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;

/**
 * The database jobs on an HSQLDB 1.8 database in this JVM (CUSTOMER, and ORDERS with a foreign
 * key to it): the database importer, run as its wizard runs it or through importDefinition,
 * makes the database node and saves the tables as structures; maps read a table, select from it,
 * look a column up through the SQL generator and update rows; a wrong password or table is
 * reported in the status.
 */
public class DatabaseJobsTest
{
    /**
     * The mem: URL keeps the database inside this JVM, so each connection that sql opens sees the
     * same tables. The importer reaches this database by the name mem:shop, so the two names must
     * stay in step.
     */
    static final String URL = "jdbc:hsqldb:mem:shop";

    /**
     * Rows come out in ID order, so customer 1 (Ann) comes before customer 2 (Bob).
     */
    static final String PEOPLE = "<people><person><name>Ann</name><city>Oslo</city></person>"
        + "<person><name>Bob</name><city>Rome</city></person></people>";

    static RuntimeEngineInternal _runtime;

    static EditorApi _api;

    static IProject _project;

    /**
     * Set once in start from the ShopDb import and checked by the first test rather than in start,
     * so a failed import fails only that test.
     */
    static ExecutionStatus _importStatus;

    @BeforeAll
    static void start() throws Exception
    {
        // The workspace must run before a runtime or project can be made.
        EquinoxHost.start(Files.createTempDirectory("db-ws").toFile());
        // The tables are made before the import, because the importer saves a structure for each
        // table it finds. CUSTOMER must exist before ORDERS can reference it. GONE exists only so
        // that a later test can drop it after its structure has been saved.
        sql("CREATE TABLE CUSTOMER (ID INTEGER PRIMARY KEY, NAME VARCHAR(40), CITY VARCHAR(40))",
            "CREATE TABLE ORDERS (ID INTEGER PRIMARY KEY, CUSTOMER_ID INTEGER, AMOUNT INTEGER,"
                + " FOREIGN KEY (CUSTOMER_ID) REFERENCES CUSTOMER (ID))",
            "CREATE TABLE GONE (ID INTEGER PRIMARY KEY)",
            "CREATE TABLE STOCK (ID INTEGER PRIMARY KEY, QTY INTEGER)",
            "INSERT INTO STOCK VALUES (1, 4)", "INSERT INTO STOCK VALUES (2, 5)",
            "INSERT INTO CUSTOMER VALUES (1, 'Ann', 'Oslo')",
            "INSERT INTO CUSTOMER VALUES (2, 'Bob', 'Rome')",
            "INSERT INTO ORDERS VALUES (10, 1, 5)", "INSERT INTO ORDERS VALUES (11, 2, 7)");
        _runtime = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null,
            RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        _api = new EditorApi(_runtime, null);
        _project = _api.createProject("Shop");
        _runtime.setCurrentProject(_project);
        // An empty password matches the sa account that sql connects with.
        _importStatus = importDatabase("ShopDb", "");
    }

    @AfterAll
    static void stop() throws Exception
    {
        EquinoxHost.shutdown();
    }

    /**
     * Each call opens its own connection and runs the statements in order. The first statement
     * that fails throws, and the statements before it stay applied.
     */
    static void sql(String... statements) throws Exception
    {
        // Loads the HSQLDB driver class so that DriverManager can hand out connections for the
        // hsqldb URL.
        Class.forName("org.hsqldb.jdbcDriver");
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
            Statement s = c.createStatement())
        {
            for (String statement : statements)
                s.execute(statement);
        }
    }

    /** Sets the database importer up as its wizard's pages do: this database, all tables */
    static Importer.ImporterSetup shopDb(String name, String password)
    {
        // The setup runs on the importer that createImporter makes, and it casts that importer to
        // DatabaseImporter, so it suits only the database importer type.
        return i -> {
            DatabaseNode db = ((DatabaseImporter)i).getDatabaseNode();
            db.setName(name);
            db.setDatabaseType(DatabaseTypeNode.HSQLDB);
            ((DatabaseTypeNode)db.getBaseTypeNode()).setupDatabaseNode(db);
            db.setDatabaseName("mem:shop");
            db.setUserName("sa");
            db.setPassword(password);
            ((DatabaseImporter)i).setImportAll(true);
        };
    }

    /** The database importer, set up and run as its wizard does, on all tables */
    static ExecutionStatus importDatabase(String name, String password)
    {
        DatabaseImporter importer = (DatabaseImporter)_api.findImporterType("database")
            .createImporter(_api, shopDb(name, password));
        // Commits the Structures folder and the name. The tables then land under name/Tables, as
        // table() expects, and the database node under Databases/name.xml.
        importer.nodePathCommitted(_project.getFolder("Structures").getFullPath(), name);
        importer.doImport();
        // Problems such as a refused login come back in this status instead of being thrown.
        return importer.getExecutionStatus();
    }

    static StructNode table(String name)
    {
        // The path is relative to the project's structures, and the file name is the table name
        // plus .xml.
        return _runtime.findStruct(_project, "ShopDb/Tables/" + name + ".xml");
    }

    /** Converts the rows of the table to XML: its structure from its Database rep to its XML rep */
    static ExecutionStatus convert(String table, StringWriter out)
    {
        // Asks for a conversion from the structure's Database representation to its XML
        // representation.
        StructRuntime sr = _runtime.getStructRuntime("ShopDb/Tables/" + table, "Database", "XML");
        sr.prepare();
        // The rows come from the database, so the source is only an empty reader.
        return sr.run(new StreamSource(new StringReader("")), new StreamResult(out));
    }

    /** Runs the map on the input (null: none); the output without its XML declaration */
    static String run(MapNode map, String input) throws Exception
    {
        MapRuntime mr = map.getMapRuntime(_runtime);
        MapExecutionContext ec = _runtime.getMapExecutionContext();
        StringWriter out = new StringWriter();
        // With a null input no source is set, which suits maps whose input is a table.
        if (input != null)
            ec.setSource(new StreamSource(new StringReader(input)));
        ec.setResult(new StreamResult(out));
        ExecutionStatus status = mr.run(ec);
        // Severity below IStatus.WARNING means OK or INFO.
        assertTrue(status.getOverallSeverity() < IStatus.WARNING, status.toString());
        // Removes a leading XML declaration only if one is there, then trims the surrounding
        // whitespace.
        return out.toString().replaceFirst("^<\\?xml[^>]*\\?>", "").trim();
    }

    /** A map from the CUSTOMER table to people, reading through the io function if given */
    static MapNode customersToPeople(String name, String readFunction) throws Exception
    {
        // Each map gets a People structure named after it, so maps made in the one shared project
        // do not clash.
        StructNode people = _api.importStructFromString(_project, "People" + name,
            "<people><person _osdtoccurMaxTimes='-1'><name/><city/></person></people>");
        MapNode map = _api.createMap(_project, name);
        map.addStructToMap(table("CUSTOMER"), true);
        map.addStructToMap(people, false);
        // The read function goes on the input element, where the select test places a
        // DatabaseSelect with its where clause.
        if (readFunction != null)
            map.getInputMapElem().setExprText(5, readFunction);
        // One person is made per Row of the CUSTOMER structure.
        _api.findOutput(map, "person").setExprText(0, "SimpleLoop(in$/CUSTOMER/Row)");
        map.findMapElemWithMaterialize(map.getOutputMapElem(), "person/name").setExprText(6,
            "in$/CUSTOMER/Row/NAME");
        map.findMapElemWithMaterialize(map.getOutputMapElem(), "person/city").setExprText(6,
            "in$/CUSTOMER/Row/CITY");
        return map;
    }

    @Test
    public void importerSavesTheDatabaseAndTablesAsStructuresInTheProject() throws Exception
    {
        assertTrue(_importStatus.isOK(), _importStatus.toString());
        assertTrue(_project.getFile("Databases/ShopDb.xml").exists());
        // The table structures are saved, their rows in the columns of the single-row ones
        StructNode orders = table("ORDERS");
        assertTrue(orders.getResource().exists());
        // The row element holds one child per column, so the foreign-key column CUSTOMER_ID shows
        // up as a child.
        assertNotNull(orders.getRowElem().findChildByName("CUSTOMER_ID"));
        assertNotNull(table("CUSTOMER").getRowElem().findChildByName("CITY"));
    }

    @Test
    public void importDefinitionSavesTheTablesInTheFolderGiven() throws Exception
    {
        // A fresh status collects the import's problems, and importDefinition fills it in.
        ExecutionStatusImpl status = new ExecutionStatusImpl(_runtime);
        // The input path is null because the setup names the database. "Defined" is the folder the
        // tables go into.
        _api.importDefinition(_api.findImporterType("database"), "Defined", null,
            shopDb("DefinedDb", ""), status);
        assertTrue(status.isOK(), status.toString());
        assertTrue(_project.getFile("Databases/DefinedDb.xml").exists());
        // The tables go to the folder given, while the database node still goes to
        // Databases/DefinedDb.xml.
        StructNode orders = _runtime.findStruct(_project, "Defined/Tables/ORDERS.xml");
        assertTrue(orders.getResource().exists());
        assertNotNull(orders.getRowElem().findChildByName("CUSTOMER_ID"));
    }

    @Test
    public void structureConversionReadsTheRowsOfATable() throws Exception
    {
        StringWriter out = new StringWriter();
        ExecutionStatus status = convert("CUSTOMER", out);
        assertTrue(status.getOverallSeverity() < IStatus.WARNING, status.toString());
        // endsWith skips whatever comes before the root element. The rows appear in ID order, and
        // a newline follows the closing tag.
        assertTrue(out.toString().endsWith("<CUSTOMER><Row><ID>1</ID><NAME>Ann</NAME>"
            + "<CITY>Oslo</CITY></Row><Row><ID>2</ID><NAME>Bob</NAME><CITY>Rome</CITY></Row>"
            + "</CUSTOMER>\n"), out.toString());
    }

    @Test
    public void mapReadsTheRowsOfATableIntoADocument() throws Exception
    {
        assertEquals(PEOPLE, run(customersToPeople("ReadCustomers", null), null));
    }

    @Test
    public void mapSelectsRowsWithDatabaseSelect() throws Exception
    {
        // Only the row whose CITY is Rome passes the where string, so only Bob is output.
        MapNode map = customersToPeople("SelectCustomers",
            "DatabaseSelect([whereString=\"CUSTOMER_.CITY = 'Rome'\"])");
        assertEquals("<people><person><name>Bob</name><city>Rome</city></person></people>",
            run(map, null));
    }

    @Test
    public void mapLooksUpAColumnThroughTheSqlGenerator() throws Exception
    {
        StructNode orders = _api.importStructFromString(_project, "OrderIds",
            "<orders><order _osdtoccurMaxTimes='-1'><custId/></order></orders>");
        StructNode names = _api.importStructFromString(_project, "Names",
            "<names><name _osdtoccurMaxTimes='-1'/></names>");
        MapNode map = _api.createMap(_project, "LookupNames");
        map.addStructToMap(orders, true);
        map.addStructToMap(names, false);
        // One name is made per order in the input.
        _api.findOutput(map, "name").setExprText(0, "SimpleLoop(in$/orders/order)");
        // Looks up CUSTOMER.NAME in the row whose ID equals the order's custId.
        _api.findOutput(map, "name").setExprText(6, "DatabaseLookup("
            + "[column=\"/Shop/Databases/ShopDb.CUSTOMER.NAME\"], Equal(DatabaseColumn("
            + "[column=\"/Shop/Databases/ShopDb.CUSTOMER.ID\"]), in$/orders/order/custId))");

        // The condition is SQL made by the SQL generator
        String query = ((MapRuntimeImpl)map.getMapRuntime(_runtime))
            .getRuntimeCodeString(_runtime.getMapExecutionContext());
        // The generated query passes the column, its name and its table to databaseLookup, and
        // builds the condition's SQL with fn:concat around a cast of the input value.
        assertTrue(query.contains("databaseLookup('/Shop/Databases/ShopDb.CUSTOMER.NAME','NAME',"
            + "'CUSTOMER',fn:concat('CUSTOMER.ID = cast('''"), query);
        // The names follow the order of the input: custId 2 gives Bob, then custId 1 gives Ann.
        assertEquals("<names><name>Bob</name><name>Ann</name></names>", run(map,
            "<orders><order><custId>2</custId></order><order><custId>1</custId></order></orders>"));
    }

    /** The lookup's update (QTY = ID) changes only the row its condition selects */
    @Test
    public void lookupAndUpdateChangesOnlyTheRowLookedUp() throws Exception
    {
        // There is no loop here: a single id gives a single qty.
        MapNode map = _api.createMap(_project, "TakeStock");
        map.addStructToMap(_api.importStructFromString(_project, "StockIds", "<ids><id/></ids>"),
            true);
        map.addStructToMap(_api.importStructFromString(_project, "Taken", "<taken><qty/></taken>"),
            false);
        // Looks up STOCK.QTY in the row whose ID equals the input id, and updates that QTY to the
        // row's ID.
        _api.findOutput(map, "qty").setExprText(6, "DatabaseLookupAndUpdate("
            + "[column=\"/Shop/Databases/ShopDb.STOCK.QTY\"], Equal(DatabaseColumn("
            + "[column=\"/Shop/Databases/ShopDb.STOCK.ID\"]), in$/ids/id), DatabaseColumn("
            + "[column=\"/Shop/Databases/ShopDb.STOCK.ID\"]))");

        // The output is 4, the QTY that was there before the update, which for row 1 sets QTY to
        // 1.
        assertEquals("<taken><qty>4</qty></taken>", run(map, "<ids><id>1</id></ids>"));
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
            Statement s = c.createStatement();
            ResultSet rs = s.executeQuery("SELECT QTY FROM STOCK ORDER BY ID"))
        {
            // Row 1 now holds its own ID, 1, and row 2 keeps its 5 because the condition did not
            // select it.
            assertTrue(rs.next() && rs.getInt(1) == 1 && rs.next() && rs.getInt(1) == 5);
        }
    }

    @Test
    public void mapUpdatesRowsWithDatabaseUpdate() throws Exception
    {
        StructNode changes = _api.importStructFromString(_project, "Changes",
            "<changes><change _osdtoccurMaxTimes='-1'><id/><customer/><amount/></change></changes>");
        MapNode map = _api.createMap(_project, "UpdateOrders");
        map.addStructToMap(changes, true);
        map.addStructToMap(table("ORDERS"), false);
        // DatabaseUpdate goes on the output element, with the table given by its path in the
        // database node.
        map.getOutputMapElem().setExprText(5,
            "DatabaseUpdate([table=\"/Shop/Databases/ShopDb.xml.ORDERS\"])");
        // One Row is written per change element.
        _api.findOutput(map, "Row").setExprText(0, "SimpleLoop(in$/changes/change)");
        // Each pair is a table column and the input element that fills it.
        String[][] columns = { { "ID", "id" }, { "CUSTOMER_ID", "customer" },
            { "AMOUNT", "amount" } };
        for (String[] column : columns)
            map.findMapElemWithMaterialize(map.getOutputMapElem(), "Row/" + column[0])
                .setExprText(6, "in$/changes/change/" + column[1]);
        // The single change names order 11 and gives it customer 1 and amount 9.
        run(map, "<changes><change><id>11</id><customer>1</customer><amount>9</amount></change>"
            + "</changes>");

        StringBuilder rows = new StringBuilder();
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
            Statement s = c.createStatement();
            ResultSet rs = s.executeQuery("SELECT * FROM ORDERS ORDER BY ID"))
        {
            while (rs.next())
                rows.append(rs.getInt(1)).append(' ').append(rs.getInt(2)).append(' ')
                    .append(rs.getInt(3)).append(';');
        }
        // Order 10 is untouched and order 11 now holds customer 1 and amount 9. No row is added,
        // so the change updated the existing row.
        assertEquals("10 1 5;11 1 9;", rows.toString());
    }

    @Test
    public void wrongPasswordOrTableIsReportedInTheStatus() throws Exception
    {
        // The first status item has severity 4 (IStatus.ERROR), and its exception's cause carries
        // the database's refusal.
        ExecutionStatus status = importDatabase("WrongPassword", "wrong");
        StatusItem item = status.getItem(0);
        assertEquals(4, item.getSeverity(), status.toString());
        assertTrue(String.valueOf(item.getException().getCause()).contains("Access is denied"),
            status.toString());

        // GONE's structure was saved by the import in start, so converting it now reaches a table
        // that no longer exists.
        sql("DROP TABLE GONE");
        status = convert("GONE", new StringWriter());
        item = status.getItem(0);
        assertEquals(4, item.getSeverity(), status.toString());
        assertEquals(1101, item.getCode(), status.toString());
    }
}
