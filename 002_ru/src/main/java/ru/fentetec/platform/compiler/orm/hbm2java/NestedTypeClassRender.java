/*
 * Generates the Java source for a class that holds nested types. It writes the package line to the
 * main writer and renders the class body into a string buffer through doChildClass with a
 * ClassRowRenderer. Then it writes the imports and appends the buffered body, so the imports read
 * from classMapping after body rendering come before the class text.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class NestedTypeClassRender extends BasicRenderer {
	/** список внешних сервисов */
	private Map<String, Collection<String>> services;

	public NestedTypeClassRender(Map<String, Collection<String>> services){
		this.services = services;
	}

	@Override
	public void render(String savedToPackage, String savedToClass,
			ClassMapping classMapping,
			Map<String, ClassMapping> class2classmap, PrintWriter mainWriter)
			throws Exception {
          // A non-blank savedToPackage wins; otherwise the mapping's generated package is used; if
          // that is null too, a comment marks the default package.
          if (savedToPackage != null && !savedToPackage.trim().equals(""))
              wl(mainWriter, 0, "package " + savedToPackage + ";");
          else if (classMapping.getGeneratedPackageName() != null)
              wl(mainWriter, 0, "package " + classMapping.getGeneratedPackageName() + ";");
          else
              wl(mainWriter, 0, "// default package");
          wl(mainWriter, 0);
		  // Emptied before the body is rendered, so imports left from earlier use of this mapping
		  // are not written again.
		  classMapping.getImports().clear();
        
        StringWriter classStringWriter = new StringWriter();
          PrintWriter classWriter = new PrintWriter(classStringWriter);
          wl(classWriter, 0, "/** @author Core ORM CodeGenerator */");
          wl(classWriter, 0, "public class " + savedToClass + " {");
            wl(classWriter, 1, "private static final long serialVersionUID = 1L;");
                
            wl(classWriter, 1);
          
            doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, classWriter, new ClassRowRenderer(savedToPackage +'.'+ savedToClass, services));
          wl(classWriter, 0, "}");
          doImports(classMapping, mainWriter);
          wl(mainWriter, 0);
          ws(mainWriter, classStringWriter.toString());
    }
	
    /**
     * Writes the mapping's imports first, then the configurator's, with no removal of duplicates,
     * and ends with one blank line.
     */
    public void doImports(ClassMapping classMapping, PrintWriter writer){
      for (Iterator<String> imports = classMapping.getImports().iterator(); imports.hasNext();)
        wl(writer, 0, "import "+imports.next()+";");
      for (Iterator<String> imports=configurator.getImports().iterator();imports.hasNext();)
        wl(writer, 0, "import "+imports.next()+";");
      wl(writer, 0);
    }

}
