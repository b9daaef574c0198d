/*
 * Writes the source of a generated top-level class: a package line, the import list, then a class
 * body whose nested content comes from a ClassNestedArrayTableRenderer through doChildClass. The
 * package line uses savedToPackage, otherwise the mapping's generated package, otherwise a
 * default-package comment. doImports rewrites the mapping's import set before printing it, so
 * render changes the mapping it is given.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.constants.Constants;

public class ClassNestedArrayRender extends BasicRenderer {

  @Override
  public void render(String savedToPackage, String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2class, PrintWriter wr) throws Exception {
    // A null, empty or whitespace-only target package falls back to the mapping's own generated
    // package.
    if ((savedToPackage == null) || (savedToPackage.trim().equals(""))) {
      if (classMapping.getGeneratedPackageName() != null)
        wl(wr, 0, "package " + classMapping.getGeneratedPackageName() + ";");
      else
        wl(wr, 0, "// default package");
    } else
      wl(wr, 0, "package " + savedToPackage + ";");
    wl(wr, 0);
    doImports(classMapping, wr);
    wl(wr, 0);
    wl(wr, 0, "/** @author Core ORM CodeGenerator */");
    wl(wr, 0, "public class " + savedToClass + " {");
    // A new ClassNestedArrayTableRenderer is made for each call, so its rowName is set fresh for
    // this mapping.
    this.doChildClass(savedToPackage, savedToClass, classMapping, class2class, wr, new ClassNestedArrayTableRenderer());
    wl(wr, 0, "}");
  }

  public void doImports(ClassMapping classmapping, PrintWriter wr) {
    // Clearing discards any imports collected earlier on the mapping, so the printed list is these
    // three core types followed by the configurator's imports.
    classmapping.getImports().clear();
    classmapping.getImports().add(Constants.CORE_TYPE_NUMBER);
    classmapping.getImports().add(Constants.CORE_TYPE_VARCHAR2);
    classmapping.getImports().add(Constants.CORE_TYPE_CLASSREF);

    for (Iterator<String> il = classmapping.getImports().iterator(); il.hasNext();) {
      String im = il.next();
      wl(wr, 0, "import " + im + ";");
    }
    for (Iterator<String> il = configurator.getImports().iterator(); il.hasNext();) {
      String im = il.next();
      wl(wr, 0, "import " + im + ";");
    }
    wl(wr, 0);
  }

}
