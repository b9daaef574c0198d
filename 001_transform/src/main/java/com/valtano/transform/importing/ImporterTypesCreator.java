/*
 * Registers every import kind the transform runtime offers, each described by a fixed short name
 * and an ImporterType configured through setters. createImporterTypes builds each one in turn
 * against the runtime passed to the constructor. The exported-repository kinds all use
 * InternalImporter, while the file and sample formats each use their own importer class.
 * Structure, namespace container, CSV, XSD, DTD, WSDL, XML and JSON sample, COBOL, both SAP IDocs
 * kinds and Avro are always built. The map, database, user-function, direct database, EDI, NCPDP
 * and Java kinds are built only when hasCapability returns true for their pair of arguments.
 */
package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.avro.AvroSchemaImporter;
import com.valtano.transform.rep.db.DatabaseImporter;
import com.valtano.transform.rep.delimited.CobolImporter;
import com.valtano.transform.rep.delimited.DelimitedImporter;
import com.valtano.transform.rep.edi.EdiImporter;
import com.valtano.transform.rep.idocs.SapIDocsImporter;
import com.valtano.transform.rep.idocs.SapIDocsJsonImporter;
import com.valtano.transform.rep.java.JavaImporter;
import com.valtano.transform.rep.json.JsonSampleImporter;
import com.valtano.transform.rep.ncpdp.NcpdpImporter;
import com.valtano.transform.rep.xml.WsdlImporter;
import com.valtano.transform.rep.xml.XmlSampleImporter;
import com.valtano.transform.rep.xml.XsdImporter;
import com.valtano.transform.runtime.RuntimeEngineInternal;

public class ImporterTypesCreator {
	// These are short names and cannot be changed!!
	public static final String XSD = "xsd";
	/**
	 * DTD keeps a short name of its own even though it is built with XsdImporter below, so the two
	 * kinds stay separate entries.
	 */
	public static final String DTD = "dtd";
	public static final String CSV_SAMPLE = "csvSample";
	public static final String XML_SAMPLE = "xmlSample";
	public static final String JSON_SAMPLE = "jsonSample";
	public static final String WSDL = "wsdl";
	public static final String EDI_GXML = "ediGxml";
	public static final String POSITIONAL_GXML = "posGxml";
	public static final String NCPDP_GXML = "ncpdpGxml";
	public static final String DATABASE = "database";
	public static final String COBOL = "cobol";
	public static final String JAVA = "java";
	/**
	 * InternalImporter.setDirPath compares the type's short name with this constant, so it is the
	 * only exported kind that gets a struct directory path there.
	 */
	public static final String EXPORT_STRUCT = "expStruct";
	public static final String EXPORT_DATABASE = "expDatabase";
	public static final String EXPORT_NAMESPACE_CONTAINER = "expNamespaceContainer";
	public static final String EXPORT_MAP = "expMap";
	public static final String EXPORT_USER_FUNC = "expUserFunc";
	public static final String SAP_IDOCS = "sapIDocs";
	public static final String SAP_IDOCS_JSON = "sapIDocsJson";
	public static final String AVRO_SCHEMA = "avroSchema";

	/**
	 * Set once by the constructor and used for every type lookup and capability check; each
	 * ImporterType built here also receives it.
	 */
	RuntimeEngineInternal _runtime;

	/**
	 * A null runtime is not caught here; createImporterTypes fails when it first dereferences the
	 * field.
	 */
	public ImporterTypesCreator(RuntimeEngineInternal runtime) {
		_runtime = runtime;
	}

	/**
	 * Create the importer types, some of them only when the runtime has the
	 * matching capability.
	 */
	public void createImporterTypes() {
		// Reused for each kind and overwritten by the next constructor call, so the method keeps
		// no reference to what it builds and returns nothing.
		ImporterType it;

		// The exported kinds pass null as the fourth argument and -1 as the last, where the format
		// kinds pass a representation type from the runtime and a positive number.
		it = new ImporterType(_runtime, Messages.ImporterTypesCreator_ExportedStruct, EXPORT_STRUCT, null, -1);
		it.setImporterClass(InternalImporter.class);
		it.setImportRepositoryType("Structures");
		it.setSelectPathType(2);
		it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
		it.setAskFile(true);
		it.setCreateStruct(false);
		it.setSubclassCreatesNode(true);
		it.setAskRepProperties(false);

		it = new ImporterType(_runtime, Messages.ImporterTypesCreator_ExportedNamespaceContainer, EXPORT_NAMESPACE_CONTAINER, null, -1);
		it.setImporterClass(InternalImporter.class);
		it.setImportRepositoryType("Namespace Containers");
		it.setSelectPathType(2);
		it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.NAMESPACE_CONTAINER));
		it.setAskFile(true);
		it.setCreateStruct(false);
		it.setSubclassCreatesNode(true);
		it.setAskRepProperties(false);

		// Map, database and user-function exports all pass 16 as the second argument, while the
		// direct database, EDI, NCPDP and Java importers below pass 2.
		if (_runtime.hasCapability(11, 16)) {
			it = new ImporterType(_runtime, Messages.ImporterTypesCreator_ExportedMap, EXPORT_MAP, null, -1);
			it.setImporterClass(InternalImporter.class);
			it.setImportRepositoryType("Maps");
			it.setSelectPathType(2);
			it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.MAP));
			it.setAskFile(true);
			it.setCreateStruct(false);
			it.setSubclassCreatesNode(true);
			it.setAskRepProperties(false);
		}

		if (_runtime.hasCapability(19, 16)) {
			it = new ImporterType(_runtime, Messages.ImporterTypesCreator_ExportedDatabase, EXPORT_DATABASE, null, -1);
			it.setImporterClass(InternalImporter.class);
			it.setImportRepositoryType("Databases");
			it.setSelectPathType(2);
			it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.DATABASE));
			it.setAskFile(true);
			it.setCreateStruct(false);
			it.setSubclassCreatesNode(true);
			it.setAskRepProperties(false);
		}

		if (_runtime.hasCapability(14, 16)) {
			it = new ImporterType(_runtime, Messages.ImporterTypesCreator_ExportedUserFunc, EXPORT_USER_FUNC, null, -1);
			it.setImporterClass(InternalImporter.class);
			it.setImportRepositoryType("Functions");
			it.setSelectPathType(2);
			it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.FUNC_USER));
			it.setAskFile(true);
			it.setCreateStruct(false);
			it.setSubclassCreatesNode(true);
			it.setAskRepProperties(false);
		}

		// The CSV sample reads a file and creates a new structure; CSV and EDI are the only kinds
		// here that set AskRepProperties to true.
		it = new ImporterType(_runtime, Messages.ImporterTypesCreator_CSV, CSV_SAMPLE, _runtime.getType(NodeTypeNumbers.REP_DELIMITED), 200);
		it.setImporterClass(DelimitedImporter.class);
		it.setSelectPathType(3);
		it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
		it.setImportRepositoryType("Structures");
		it.setAskFile(true);
		it.setCreateStruct(true);
		it.setAskRepProperties(true);

		// The database kind asks for no file and treats the selected node as a directory. It runs
		// with a progress monitor and supplies its own path title, path description and properties
		// title.
		if (_runtime.hasCapability(19, 2)) {
			it = new ImporterType(_runtime, Messages.ImporterTypesCreator_Database, DATABASE, _runtime.getType(NodeTypeNumbers.REP_DATABASE), 25);
			it.setImporterClass(DatabaseImporter.class);
			it.setSelectPathType(2);
			it.setSelectPathTitle(Messages.ImporterTypesCreator_DirectoryForTables);
			it.setSelectPathDescription(Messages.ImporterTypesCreator_DirectoryForTablesDesc);
			it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
			it.setImportRepositoryType("Structures");
			it.setAskFile(false);
			it.setCreateStruct(false);
			it.setAskRepProperties(false);
			it.setNeedsProgressMonitor(true);
			it.setSelectedNodeIsDir(true);
			it.setImporterPropsTitle(Messages.ImporterTypesCreator_DatabaseInformation);
			it.setAllowFileDir(true);
		}

		// Shares the CSV shape of select path type 3, CreateStruct true and AskRepProperties true,
		// but is built only when this capability is present.
		if (_runtime.hasCapability(25, 2)) {
			it = new ImporterType(_runtime, Messages.ImporterTypesCreator_EDIGXML10, EDI_GXML, _runtime.getType(NodeTypeNumbers.REP_EDI), 15);
			it.setImporterClass(EdiImporter.class);
			it.setImportRepositoryType("Structures");
			it.setSelectPathType(3);
			it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
			it.setAskFile(true);
			it.setCreateStruct(true);
			it.setAskRepProperties(true);
		}

		if (_runtime.hasCapability(29, 2)) {
			it = new ImporterType(_runtime, Messages.ImporterTypesCreator_NCPDP_GXML, NCPDP_GXML, _runtime.getType(NodeTypeNumbers.REP_NCPDP), 20);
			it.setImporterClass(NcpdpImporter.class);
			it.setSelectPathType(3);
			it.setImportRepositoryType("Structures");
			it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
			it.setAskFile(true);
			it.setCreateStruct(true);
		}

		// The Java kind asks for no file and lets the importer show its own errors. It asks for
		// import properties only after a node is chosen, and its minimum path length is 2, against
		// 3 for XSD, DTD and WSDL.
		if (_runtime.hasCapability(28, 2)) {
			it = new ImporterType(_runtime, Messages.ImporterTypesCreator_Java, JAVA, _runtime.getType(NodeTypeNumbers.REP_JAVA),
					30);
			it.setImporterClass(JavaImporter.class);
			it.setImportRepositoryType("Structures");
			it.setSelectPathType(2);
			it.setSelectPathTitle(Messages.ImporterTypesCreator_JavaImportTitle);
			it.setImportRepositoryType("Structures");
			it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
			it.setAskFile(false);
			it.setImporterShowsErrors(true);
			it.setCreateStruct(false);
			it.setImportPropsAfterNodeSelection(true);
			it.setAskRepProperties(false);
			it.setNeedsProgressMonitor(true);
			it.setSelectedNodeIsDir(true);
			it.setMinimumPathLength(2);
		}

		// Fetched once and shared, so XSD, DTD, WSDL and the XML sample all receive the same
		// representation type node.
		BaseTypeNode xmlRepType = _runtime.getType(NodeTypeNumbers.REP_XML);

		// Of the XML kinds, only XSD also sets AllowFileDir, as the direct database kind does.
		it = new ImporterType(_runtime, Messages.ImporterTypesCreator_XSD, XSD, xmlRepType, 10);
		it.setDescription(Messages.ImporterTypesCreator_XSDDesc);
		it.setImporterClass(XsdImporter.class);
		it.setSelectPathType(2);
		it.setImportRepositoryType("Structures");
		it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
		it.setAskFile(true);
		it.setCreateStruct(false);
		it.setAskRepProperties(false);
		it.setNeedsProgressMonitor(true);
		it.setSelectedNodeIsDir(true);
		it.setAllowFileDir(true);
		it.setMinimumPathLength(3);

		it = new ImporterType(_runtime, Messages.ImporterTypesCreator_XmlDTD, DTD, xmlRepType, 11);
		it.setDescription(Messages.ImporterTypesCreator_XmlDTDDesc);
		// DTDs are handled by the XSD importer
		it.setImporterClass(XsdImporter.class);
		it.setSelectPathType(2);
		it.setImportRepositoryType("Structures");
		it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
		it.setAskFile(true);
		it.setCreateStruct(false);
		it.setAskRepProperties(false);
		it.setNeedsProgressMonitor(true);
		it.setSelectedNodeIsDir(true);
		it.setMinimumPathLength(3);

		// Its description text is read from the ImporterTypesCreator_0 message key.
		it = new ImporterType(_runtime, Messages.ImporterTypesCreator_WSDL, WSDL, xmlRepType, 15);
		it.setDescription(Messages.ImporterTypesCreator_0);
		it.setImporterClass(WsdlImporter.class);
		it.setSelectPathType(2);
		it.setImportRepositoryType("Structures");
		it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
		it.setAskFile(true);
		it.setCreateStruct(false);
		it.setAskRepProperties(false);
		it.setNeedsProgressMonitor(true);
		it.setSelectedNodeIsDir(true);
		it.setMinimumPathLength(3);

		// The sample kinds (CSV, XML, JSON and Avro) use select path type 3 and CreateStruct true,
		// unlike the schema kinds, which use type 2 and false.
		it = new ImporterType(_runtime, Messages.ImporterTypesCreator_XmlSample, XML_SAMPLE, xmlRepType, 100);
		it.setImporterClass(XmlSampleImporter.class);
		it.setSelectPathType(3);
		it.setImportRepositoryType("Structures");
		it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
		it.setAskFile(true);
		it.setCreateStruct(true);
		it.setAskRepProperties(false);

		it = new ImporterType(_runtime, Messages.ImporterTypesCreator_JsonSample, JSON_SAMPLE, _runtime.getType(NodeTypeNumbers.REP_JSON), 110);
		it.setImporterClass(JsonSampleImporter.class);
		it.setSelectPathType(3);
		it.setImportRepositoryType("Structures");
		it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
		it.setAskFile(true);
		it.setCreateStruct(true);
		it.setAskRepProperties(false);

		// COBOL uses the delimited representation type, as CSV does, and sets NeedsProgressMonitor
		// to false.
		it = new ImporterType(_runtime, Messages.ImporterTypesCreator_COBOLCopybook, COBOL, _runtime.getType(NodeTypeNumbers.REP_DELIMITED),
				300);

		it.setImporterClass(CobolImporter.class);
		it.setSelectPathType(2);
		it.setImportRepositoryType("Structures");
		it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
		it.setAskFile(true);
		it.setCreateStruct(false);
		it.setAskRepProperties(false);
		it.setNeedsProgressMonitor(false);
		it.setSelectedNodeIsDir(true);

		// The two IDocs kinds differ here only in their message, short name, importer class, last
		// argument and AskFile. This one asks for no file, and both leave node creation to the
		// importer subclass.
		it = new ImporterType(_runtime, Messages.ImporterTypesCreator_SapIDocs, SAP_IDOCS, _runtime.getType(NodeTypeNumbers.REP_DELIMITED),
				310);
		it.setImporterClass(SapIDocsImporter.class);
		it.setImportRepositoryType("Structures");
		it.setSelectPathType(2);
		it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
		it.setAskFile(false);
		it.setCreateStruct(false);
		it.setSubclassCreatesNode(true);
		it.setAskRepProperties(false);
		it.setNeedsProgressMonitor(true);

		it = new ImporterType(_runtime, Messages.ImporterTypesCreator_SapIDocsJson, SAP_IDOCS_JSON, _runtime.getType(NodeTypeNumbers.REP_DELIMITED),
				311);
		it.setImporterClass(SapIDocsJsonImporter.class);
		it.setImportRepositoryType("Structures");
		it.setSelectPathType(2);
		it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
		it.setAskFile(true);
		it.setCreateStruct(false);
		it.setSubclassCreatesNode(true);
		it.setAskRepProperties(false);
		it.setNeedsProgressMonitor(true);

		// Avro sets SubclassCreatesNode to false explicitly, unlike the IDocs kinds above, and it
		// creates the structure itself as the other sample kinds do.
		it = new ImporterType(_runtime, Messages.ImporterTypesCreator_AvroSchema, AVRO_SCHEMA, _runtime.getType(NodeTypeNumbers.REP_DELIMITED),
				310);
		it.setImporterClass(AvroSchemaImporter.class);
		it.setImportRepositoryType("Structures");
		it.setSelectPathType(3);
		it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
		it.setAskFile(true);
		it.setCreateStruct(true);
		it.setSubclassCreatesNode(false);
		it.setAskRepProperties(false);
		it.setNeedsProgressMonitor(false);
	}

}
