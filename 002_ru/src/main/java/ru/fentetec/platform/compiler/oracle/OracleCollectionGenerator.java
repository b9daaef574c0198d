/*
 * Writes the Java source of one Oracle collection type into TYPES_PACKAGE. The class extends
 * CORE_TYPE_TABLE, parameterised by the element's Java class. It contains a serialVersionUID and
 * two constructors, each of which hands super a new element instance. The element class comes from
 * the known element MetaOracleType, or from OracleTypeMapper when the type has no such element. If
 * neither gives a class, the type is skipped with a warning. The helpers read fields that
 * writeType sets, so they are only valid while writeType runs.
 */
package ru.fentetec.platform.compiler.oracle;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.metamodel.MetaOracleType;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class OracleCollectionGenerator implements OracleObjectGenerator {
	private static ILogger logger = Logger
			.getLogger(OracleCollectionGenerator.class);

	/**
	 * sysElementType stays null when the element is a known MetaOracleType; it is set only on the
	 * fallback path.
	 */
	private MetaOracleType oraType = null;
	private MetaOracleType sysElementType = null;

	@Override
	public void writeType(File file, MetaOracleType oraType) throws Exception {
		this.oraType = oraType;

		// Element type is not a known Oracle type: fall back to a system Java type
		if (oraType.getElementType() == null) {
			// getJavaType checks the fixed built-in names first and then the shared model; for
			// example, an element string of NUMBER resolves to CORE_TYPE_NUMBER, while an
			// unresolved string ends the method.
			if (OracleTypeMapper.getJavaType(oraType.getElementTypeString()) == null) {
				logger.warn("!!!Oracle collection " + oraType.getName()
						+ " will not be generated.");
				return;
			}
			sysElementType = new MetaOracleType();
			sysElementType.setName(OracleTypeMapper.getJavaType(oraType
					.getElementTypeString()));
			sysElementType.setCode("OBJECT");
		}

		// The file is opened only after the element check, so a skipped collection leaves no file
		// behind.
		FileWriter outFile = new FileWriter(file);
		PrintWriter out = new PrintWriter(outFile);

		try {
			out.println("package " + OracleTypeMapper.TYPES_PACKAGE + ";");
			out.println("");

			doImports(out);

			out.println("");

			out.println("public class " + oraType.getJavaName() + " extends "
					+ Constants.CORE_TYPE_TABLE + "<" + getJavaElementName()
					+ ">{");

			doVersion(out);
			doConstructor(out);

			out.println("}");
		} finally {
			// Closing the PrintWriter also closes the FileWriter beneath it.
			if (out != null)
				out.close();
		}
	}

	private void doConstructor(PrintWriter out) {
		out.println("");
		out.println("  public " + oraType.getJavaName() + "() {");
		// The copy constructor calls assign(other), which the generated class does not declare, so
		// it must come from the CORE_TYPE_TABLE base for the output to compile.
		out.println("    super(new " + getJavaElementName() + "());");
		out.println("  }");
        out.println(""); //NOI18N
        out.println("  public " + oraType.getJavaName() + "(" + oraType.getJavaName() + " other) {"); //NOI18N
        out.println("    super(new " + getJavaElementName() + "());"); //NOI18N
        out.println("    this.assign(other);"); //NOI18N
        out.println("  }"); //NOI18N
	}

	private void doImports(PrintWriter out) {
		out.println(""); //NOI18N
		// A fallback element name is imported exactly as the mapper returned it, while a model
		// element type is imported from TYPES_PACKAGE, where its own generated class is written.
		if (sysElementType != null)
			out.println("import " + getJavaElementName() + ";"); //NOI18N
		else
			out.println("import " + OracleTypeMapper.TYPES_PACKAGE + "."
					+ getJavaElementName() + ";"); //NOI18N
	}

	private void doVersion(PrintWriter out) {
		out.println("");
		out.println("  private static final long serialVersionUID = 1L;");
	}

	/**
	 * Picks the fallback name when one was set, otherwise the element type's Java name.
	 */
	private String getJavaElementName() {
		if (sysElementType != null)
			return sysElementType.getName();
		else
			return oraType.getElementType().getJavaName();
	}

}
