/*
 * Emits a static `NestedTable` class holding Ref elements for a mapped class, with a nested
 * Descriptor, constructors and typed methods. A mapping with no superclass extends a core
 * nested-table-of-ref type, picked by whether the id is a string; a subclass mapping extends its
 * root's Ref.NestedTable and is final. The services map is only passed to
 * ClassNestedTableDescriptorRenderer, which adds the descriptor's name to it. The output order is
 * the class header, the Descriptor, the constructors, then the methods.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.constants.Constants;

public class ClassRefNestedTableRenderer extends BasicRenderer {
  private static final String CLASS_NAME = "NestedTable";
  private String serviceName;
  private Map<String, Collection<String>> services;

  /**
   * @param  outerServiceName полное наименование класса
   */
  public ClassRefNestedTableRenderer(String outerServiceName, Map<String, Collection<String>> services) {
    // E.g. "X" becomes "X$NestedTable", the base of the descriptor's "X$NestedTable$Descriptor".
    this.serviceName = outerServiceName + "$" + CLASS_NAME;
    this.services = services;
  }

  /**
   * @see ru.fentetec.platform.compiler.orm.hbm2java.Renderer#render(
   *      java.lang.String,
   *      java.lang.String,
   *      ru.fentetec.platform.compiler.orm.hbm2java.ClassMapping,
   *      java.util.Map,
   *      java.io.PrintWriter)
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
    this.setSubClassLevel(2);
    wl(wr, 0);
    wl(wr, 0, "/** class " + CLASS_NAME + " @author Core ORM CodeGenerator */");

    // Null means the mapping has no superclass, so it is its own root.
    ClassMapping root = this.getRoot(classMapping);
    if (root == null) {
      // Root tables stay non-final so subclass tables can extend root.Ref.NestedTable.
      wl(wr, 0, "public static class " + CLASS_NAME + " extends " + (classMapping.isStringId() ? Constants.CORE_TYPE_NESTEDTBL_OF_REFS : Constants.CORE_TYPE_NESTEDTBL_OF_REF) + "<" + classMapping.getGeneratedName() + "." + "Ref" + "> {");
    } else {
      wl(wr, 0, "public static final class " + CLASS_NAME + " extends " + root.getGeneratedName() + "." + "Ref" + "." + CLASS_NAME + " {");
    }
    wl(wr, 1, "private static final long serialVersionUID = 1L;");
    wl(wr, 1);

    // CLASS_NAME is passed as the outer class name, so the descriptor's methods create and return
    // NestedTable.
    ClassNestedTableDescriptorRenderer ntdr = new ClassNestedTableDescriptorRenderer(CLASS_NAME, serviceName, services);
    // The descriptor is written before the constructors, so it is the first member after
    // serialVersionUID.
    doChildClass(savedToPackage, savedToClass, classMapping, class2class, wr, ntdr);
    this.doConstructors(savedToClass, classMapping, root, class2class, wr);
    this.doMethods(savedToClass, classMapping, root, class2class, wr);

    wl(wr, 0, "}");
    wl(wr, 0);
  }

  /**
   * Вычисление корневого класса для заданного класса
   * @param child дочерний класс
   * @return родительский (базовый) класс. Если заданный класс является корнем, то возвращается {@code null}
   */
  private ClassMapping getRoot(ClassMapping child) {
    // Walks up to the topmost superclass: for C extends B extends A, starting at C gives A; for A
    // itself the first step already yields null.
    ClassMapping item = child.getSuperClassMapping();
    while ((item != null) && (item.getSuperClassMapping() != null)) {
      item = item.getSuperClassMapping();
    }
    return item;
  }

  public void doMethods(String savedToClass, ClassMapping classMapping, ClassMapping root, Map<String, ClassMapping> class2class, PrintWriter wr) {

    wl(wr, 1, "@Override");
    wl(wr, 1, "protected Ref createValue() {");
    wl(wr, 2, "return new Ref();");
    wl(wr, 1, "}");
    wl(wr, 1);

    wl(wr, 1, "@Override");
    wl(wr, 1, "public " + CLASS_NAME + " copy() {");
    wl(wr, 2, "return new " + CLASS_NAME + "(this);");
    wl(wr, 1, "}");
    wl(wr, 1);

    // Static, so the table type is available without an instance.
    wl(wr, 1, "public static Class<?> bindType() {");
    wl(wr, 2, "return " + CLASS_NAME + ".class;");
    wl(wr, 1, "}");
    wl(wr, 1);

    wl(wr, 1, "@Override");
    // Narrows the inherited get to Ref by a cast; the key type is the core number type.
    wl(wr, 1, "public Ref get(" + Constants.CORE_TYPE_NUMBER + " key) {");
    wl(wr, 2, "return (Ref) super.get(key);");
    wl(wr, 1, "}");
    wl(wr, 1);
  }

  public void doConstructors(String savedToClass, ClassMapping classMapping, ClassMapping root, Map<String, ClassMapping> class2class, PrintWriter wr) {

    // The no-arg constructor is what the descriptor's newNestedTable calls.
    wl(wr, 1, "public " + CLASS_NAME + "() {");
    wl(wr, 1, "}");
    wl(wr, 1);

    wl(wr, 1, "public " + CLASS_NAME + "(" + CLASS_NAME + " tbl) {");
    // The copy constructor that copy() uses; contents come from tbl through assign.
    wl(wr, 2, "this.assign(tbl);");
    wl(wr, 1, "}");
    wl(wr, 1);
  }
}
