/*
 * Emits a static `Table` class of Ref elements keyed by the core number type, in one of three
 * shapes. A composite-id mapping extends the core index-by table with its own Ref. A single-id
 * root extends the class-ref table, or its kernel variant for string ids. A single-id subclass is
 * final and extends its root's Ref.Table. render chooses the parent type and passes it to
 * doConstructors, then adds copy and, for any mapping with a superclass, typed get overrides.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.constants.Constants;

public class ClassRefTableRenderer extends BasicRenderer {

  /**
   * Key type and key conversion expression, the same for every mapping; used in every traits and
   * get signature.
   */
  String type = Constants.CORE_TYPE_NUMBER;
  String convert = Constants.CORE_TYPE_NULL + ".toNumber()";

  @Override
  public void render(String savedToPackage, String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2class, PrintWriter wr) throws Exception {
    this.setSubClassLevel(2);
    wl(wr, 0);
    wl(wr, 0, "/** @author Core ORM CodeGenerator */");

    ClassMapping root = getRoot(classMapping);
    String parentRefTable = null;
    // The composite-id case ignores root for the parent type, so even a subclass extends the
    // index-by table directly.
    if (classMapping.isWithCompositeId() == false) {
      parentRefTable = classMapping.isStringId() ? Constants.CORE_TYPE_KERNELCLASSREF_TABLE : Constants.CORE_TYPE_CLASSREF_TABLE;
      if (root == null) {
        wl(wr, 0, "public static class Table extends " + parentRefTable + "<" + classMapping.getGeneratedName() + "." + "Ref" + "> {");
      } else {
        // Subclass tables inherit their parent table, so parentRefTable is still set but is used
        // only for the no-arg constructor's traits.
        wl(wr, 0, "public static final class Table extends " + root.getGeneratedName() + "." + "Ref.Table" + " {");
      }
    } else {
      parentRefTable = Constants.CORE_TYPE_INDEX_BY_TABLE;
      wl(wr, 0, "public static class Table extends " + parentRefTable + "<" + Constants.CORE_TYPE_NUMBER + "," + (classMapping.getGeneratedName()) + "." + "Ref" + "> {");
    }
    wl(wr, 1, "private static final long serialVersionUID = 1L;");
    wl(wr, 1);
    this.doConstructors(savedToClass, classMapping, root, class2class, wr, parentRefTable);
    this.doCopy(savedToClass, classMapping, class2class, wr);
    // Depends only on root, so composite-id subclasses get the get overrides too.
    if (root != null) {
      this.doGet(savedToClass, classMapping, root, class2class, wr);
    }
    wl(wr, 0, "}");
    wl(wr, 0);
  }

  /**
   * Same walk as in ClassRefNestedTableRenderer: the topmost superclass, or null for a root.
   */
  private ClassMapping getRoot(ClassMapping child) {
    ClassMapping item = child.getSuperClassMapping();
    while ((item != null) && (item.getSuperClassMapping() != null)) {
      item = item.getSuperClassMapping();
    }
    return item;
  }

  public void doGet(String savedToClass, ClassMapping classMapping, ClassMapping root, Map<String, ClassMapping> class2class, PrintWriter wr) {
    wl(wr, 1);
    wl(wr, 1, "@Override");
    wl(wr, 1, "public " + classMapping.getGeneratedName() + "." + "Ref" + " get(" + type + " key) {");
    // The one-argument get delegates with create set to false, and both overrides cast the result
    // to this mapping's Ref.
    wl(wr, 2, "return (" + classMapping.getGeneratedName() + "." + "Ref" + ")super.get(key, false);");
    wl(wr, 1, "}");
    wl(wr, 1, "");
    wl(wr, 1, "@Override");
    wl(wr, 1, "public " + classMapping.getGeneratedName() + "." + "Ref" + " get(" + type + " key, boolean create) {");
    wl(wr, 2, "return (" + classMapping.getGeneratedName() + "." + "Ref" + ")super.get(key,create);");
    wl(wr, 1, "}");
  }

  public void doCopy(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2class, PrintWriter wr) {
    wl(wr, 1);
    wl(wr, 1, "@Override");
    wl(wr, 1, "public Table copy() {");
    wl(wr, 2, "return new Table(this);");
    wl(wr, 1, "}");
  }

  public void doConstructors(String savedToClass, ClassMapping classMapping, ClassMapping root, Map<String, ClassMapping> class2class, PrintWriter wr, String parentRefTable) {
    String name = classMapping.getGeneratedName();
    // Traits are built for the root's Ref, so single-id subclass tables share the root's element
    // class in their traits, while createValue still makes the subclass's own Ref.
    if (root != null && classMapping.isWithCompositeId() == false) {
      name = root.getGeneratedName();
    }

    // The traits type here comes from parentRefTable, so it differs by case: class-ref, kernel
    // class-ref or index-by.
    wl(wr, 1, "public Table() {");
    wl(wr, 2, "super(new " + parentRefTable + ".TableTraits<" + type + "," + name + "." + "Ref" + ">(" + convert + ", " + name + "." + "Ref" + ".class));");
    wl(wr, 1, "}");
    wl(wr, 1);
    // The traits-taking constructor is written only when there is no root, so subclass tables
    // cannot be given custom traits.
    if (root == null) {
      wl(wr, 1, "public Table(" + Constants.CORE_TYPE_INDEX + ".TableTraits<" + type + "," + name + "." + "Ref" + "> traits) {");
      wl(wr, 2, "super(traits);");
      wl(wr, 1, "}");
      wl(wr, 1);
    }
    wl(wr, 1, "@Override");
    // createValue always uses this mapping's own Ref, even where the traits name the root's Ref.
    wl(wr, 1, "protected " + classMapping.getGeneratedName() + "." + "Ref" + " createValue() {");
    wl(wr, 2, "return new " + classMapping.getGeneratedName() + "." + "Ref" + "();");
    wl(wr, 1, "}");
    wl(wr, 1);
    
    wl(wr, 1, "public Table(Table tbl) {");
    // The copy constructor builds traits through the core index TableTraits, not parentRefTable's,
    // then assign copies tbl's contents.
    wl(wr, 2, "super(new " + Constants.CORE_TYPE_INDEX + ".TableTraits<" + type + "," + name + "." + "Ref" + ">(" + convert + ", " + name + "." + "Ref" + ".class));");
    wl(wr, 2, "this.assign(tbl);");
    wl(wr, 1, "}");

  }

}
