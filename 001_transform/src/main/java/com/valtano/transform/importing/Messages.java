/*
 * Holds the translatable texts for the importing package as public static String fields. Eclipse
 * NLS fills them from the resource bundle when the class is initialised. ImporterTypesCreator
 * reads them as the labels, descriptions and titles of the import kinds.
 */
package com.valtano.transform.importing;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * NLS resolves this base name to a messages properties bundle in this package; each field
	 * below is matched to the bundle key that has exactly the same name.
	 */
	private static final String BUNDLE_NAME = "com.valtano.transform.importing.messages"; //$NON-NLS-1$

	/**
	 * Renaming any of these fields breaks the match with its bundle key. NLS does not leave an
	 * unmatched field null; it fills it with a missing-message text instead.
	 */
	public static String Importer_ImportErrorsWarnings;

	public static String Importer_ExceptionInImport;

	public static String Importer_FailedToImport;

	public static String Importer_ImportCreation;

	public static String Importer_ProblemOpening;

	public static String Importer_InheritanceProgress;

	public static String Importer_KeepImportedQuestion;

	public static String Importer_KeepImportedTitle;

	public static String Importer_SubclassProcessingProgress;

	public static String Importer_ValidatingInheritanceProgress;

	public static String ImporterStructNodeImpl_ImportStructs;

	public static String ImporterStructNodeImpl_StructureImporter;

	public static String ImporterStructReader_ElementShownIsParentOfElemWithoutName;

	/**
	 * Despite its generic name, ImporterTypesCreator uses this key as the WSDL description.
	 */
	public static String ImporterTypesCreator_0;

	public static String ImporterTypesCreator_CSV;

	public static String ImporterTypesCreator_Database;

	public static String ImporterTypesCreator_DatabaseInformation;

	public static String ImporterTypesCreator_DirectoryForTables;

	public static String ImporterTypesCreator_DirectoryForTablesDesc;

	public static String ImporterTypesCreator_EDIGXML10;

	public static String ImporterTypesCreator_ExportedDatabase;

	public static String ImporterTypesCreator_ExportedMap;

	public static String ImporterTypesCreator_ExportedNamespaceContainer;

	public static String ImporterTypesCreator_ExportedStruct;

	public static String ImporterTypesCreator_ExportedUserFunc;

	public static String ImporterTypesCreator_Java;

	public static String ImporterTypesCreator_JavaImportTitle;

	public static String ImporterTypesCreator_JsonSample;

	public static String ImporterTypesCreator_NCPDP_GXML;

	public static String ImporterTypesCreator_PositionalGXML10;

	public static String ImporterTypesCreator_WSDL;

	public static String ImporterTypesCreator_XmlDTD;

	public static String ImporterTypesCreator_XmlDTDDesc;

	public static String ImporterTypesCreator_XmlSample;

	public static String ImporterTypesCreator_XSD;

	public static String ImporterTypesCreator_XSDDesc;

	public static String UpdateByKeyImporterStructNodeImpl_0;

	public static String UpdateImporterStructNodeImpl_0;

	public static String ImporterTypesCreator_SapIDocs;

	public static String ImporterTypesCreator_SapIDocsJson;

	public static String ImporterTypesCreator_AvroSchema;

	public static String ImporterTypesCreator_COBOLCopybook;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private because the class only carries static fields and is never meant to be instantiated.
	 */
	private Messages() {
	}
}
