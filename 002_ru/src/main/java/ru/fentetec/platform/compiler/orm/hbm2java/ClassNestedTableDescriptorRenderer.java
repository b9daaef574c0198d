/*
 * Emits a static `Descriptor` class that extends the core nested-table descriptor type and whose
 * two methods create and report the outer nested-table class. After writing it, render records the
 * descriptor's binary name in a services map shared with the caller, under the descriptor base
 * type. The name is fixed in the constructor from the outer class's full name.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.constants.Constants;

public class ClassNestedTableDescriptorRenderer extends BasicRenderer {
  private static final String CLASS_NAME = "Descriptor";
  private String serviceName;
  private String outerClassName;
  /**
   * Owned by the caller and mutated by render, so entries from every descriptor rendered with the
   * same map accumulate here.
   */
  private Map<String, Collection<String>> services;

  /**
   * @param  outerServiceName полное наименование класса
   */
  public ClassNestedTableDescriptorRenderer(String outerClassName, String outerServiceName, Map<String, Collection<String>> services) {
    this.outerClassName = outerClassName;
    // Uses "$" as in a nested class's binary name, e.g. "X$NestedTable" gives
    // "X$NestedTable$Descriptor".
    this.serviceName = outerServiceName + "$" + CLASS_NAME;
    this.services = services;
  }

  /**
   * @see ru.fentetec.platform.compiler.orm.hbm2java.Renderer#render(
   *        java.lang.String,
   *        java.lang.String,
   *        ru.fentetec.platform.compiler.orm.hbm2java.ClassMapping,
   *        java.util.Map,
   *        java.io.PrintWriter)
   *
   * @param savedToPackage имя пакета
   * @param savedToClass имя класса, в котором будет объявлен данный
   * @param classMapping {@link ClassMapping}
   * @param class2class {@link Map}
   * @param wr {@link PrintWriter}
   * 
   * @throws Exception ошибка
   */
  @Override
  public void render(String savedToPackage, String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2class, PrintWriter wr) throws Exception {
    this.setSubClassLevel(3);
    wl(wr, 0, "/** class " + outerClassName + "." + CLASS_NAME + " @author Core ORM CodeGenerator */");
    wl(wr, 0, "public static class Descriptor extends " + Constants.CORE_TYPE_NESTEDTBL_DISCR + " {");

    this.doMethods(savedToClass, classMapping, class2class, wr);

    wl(wr, 0, "}");
    wl(wr, 0);

    // The list is created on first use of the key; repeated render calls append the same name
    // again, since a list keeps duplicates.
    services.computeIfAbsent(Constants.CORE_TYPE_NESTEDTBL_DISCR, k -> new ArrayList<>()).add(serviceName);
  }

  public void doMethods(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2class, PrintWriter wr) {

    wl(wr, 1, "@Override");
    // The generated factory calls the outer class's no-arg constructor, so that class must declare
    // one.
    wl(wr, 1, "protected " + outerClassName + " newNestedTable() {");
    wl(wr, 2, "return new " + outerClassName + "();");
    wl(wr, 1, "}");
    wl(wr, 1);

    wl(wr, 1, "@Override");
    wl(wr, 1, "public Class<" + outerClassName + "> returnedClass() {");
    wl(wr, 2, "return " + outerClassName + ".class;");
    wl(wr, 1, "}");
    wl(wr, 1);
  }
}
