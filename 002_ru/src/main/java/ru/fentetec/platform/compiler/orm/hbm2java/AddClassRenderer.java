/*
 * Writes a public static nested class named savedToClass into the enclosing class's output. The
 * nested class extends the mapping's generated class, has a no-argument constructor that calls
 * super, and gets the table-name methods from doTableNameMethods. When the archive condition is
 * ACTUAL, it also gets a save override that delegates to save$.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Map;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.compiler.orm.constants.Constants;

/**
 * generate additional nested classes
 */
public class AddClassRenderer extends BasicRenderer {

	/**
	 * The archive condition given here is read back in render to decide whether the save override
	 * is emitted.
	 */
	protected AddClassRenderer(ArchiveCondition archiveCondition) {
		setArchiveCondition(archiveCondition);
	}

		@Override
		public void render(String savedToPackage, String savedToClass,
						ClassMapping classMapping, Map<String, ClassMapping> class2classmap,
						PrintWriter mainwriter) throws Exception
		{
			wl(mainwriter,1);
			wl(mainwriter,1,"/** @author Core ORM CodeGenerator */");
			wl(mainwriter,1);
				wl(mainwriter,1,"public static class " + savedToClass + " extends " + classMapping.getGeneratedName() + " {");
				wl(mainwriter,2,"public " + savedToClass + "() {");
				wl(mainwriter,3,"super();");
				wl(mainwriter,2,"}");
				wl(mainwriter,1);
				this.doTableNameMethods(classMapping, mainwriter);
				// The core types are recorded on classMapping rather than written to mainwriter,
				// because this output lands inside a class body, where Java allows no import
				// lines.
				if(getArchiveCondition() == ArchiveCondition.ACTUAL) {
					classMapping.getImports().add(Constants.CORE_TYPE_BOOLEAN);
					classMapping.getImports().add(Constants.CORE_TYPE_NUMBER);
					classMapping.getImports().add(Constants.CORE_TYPE_VARCHAR2);

					wl(mainwriter,2,"@Override");
					// The id parameter uses the Varchar2 type constant when the mapping has a
					// string id, and the Number type constant otherwise.
					wl(mainwriter,2,"public void save(" + (classMapping.isStringId() ? Constants.CORE_TYPE_VARCHAR2 : Constants.CORE_TYPE_NUMBER) + " id, "+"Boolean stat_, Varchar2 stateId, Boolean seq_) {");
					wl(mainwriter,3,"this.save$(id, stat_, stateId, seq_);");
					wl(mainwriter,2,"}");
					wl(mainwriter,2);
				}
				wl(mainwriter,1,"}");
		}
}
