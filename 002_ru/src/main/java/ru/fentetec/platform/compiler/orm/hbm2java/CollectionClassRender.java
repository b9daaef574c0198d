/*
 * Generates a complete source file for a class named savedToClass that extends CORE_TYPE_NUMBER.
 * The file holds a package line, the imports and the class body, whose only member is a Ref class
 * produced by ComponentRefRenderer in array mode. The package is taken from savedToPackage when
 * that is non-blank, then from the mapping's generated package name; otherwise a comment is
 * written instead.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.constants.Constants;

public class CollectionClassRender extends BasicRenderer {

    @Override
    public void render(String savedToPackage, String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) throws Exception {
        // package
        if (savedToPackage != null && !savedToPackage.trim().equals(""))
            wl(writer, 0, "package " + savedToPackage + ";");
        else
            if (classMapping.getGeneratedPackageName() != null)
                wl(writer, 0, "package " + classMapping.getGeneratedPackageName() + ";");
            else
                wl(writer, 0, "// default package");
        wl(writer, 0);
        // imports
        doImports(classMapping, writer);
        wl(writer, 0);
        // класс
        wl(writer, 0, "/** @author Core ORM CodeGenerator */");
        // The nested Ref comes from an array-mode ComponentRefRenderer, so it carries only an id
        // and holds no object value.
        wl(writer, 0, "public class " + savedToClass + " extends " + Constants.CORE_TYPE_NUMBER + "{");
        // дочерний класс
        doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, writer, new ComponentRefRenderer(true));
        // закрываем класс
        wl(writer, 0, "}");
    }

    public void doImports(ClassMapping classMapping, PrintWriter writer) {
        // Clearing first discards any imports already collected on the mapping, so the file gets
        // these four core types followed by the configurator's imports.
        classMapping.getImports().clear();
        classMapping.getImports().add(Constants.CORE_TYPE_NUMBER);
        classMapping.getImports().add(Constants.CORE_TYPE_VARCHAR2);
        classMapping.getImports().add(Constants.CORE_TYPE_CLASSREF);
        classMapping.getImports().add(Constants.CORE_TYPE_ARCHIVE_CONDITION);
        for (Iterator<String> imports = classMapping.getImports().iterator();imports.hasNext();)
            wl(writer, 0, "import " + imports.next() + ";");
        for (Iterator<String> imports = configurator.getImports().iterator();imports.hasNext();)
            wl(writer, 0, "import " + imports.next() + ";");
        wl(writer, 0);
    }

}
