/*
 * Emits a nested `Table` class that extends the core index type, keyed by the core number type and
 * holding rows whose type comes from the mapping's metadata, with two constructors, copy and
 * createValue. render picks rowName and only then calls doConstructors, which reads it. The key
 * type and the key conversion expression are fixed for every mapping.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.constants.Constants;

public class ClassNestedArrayTableRenderer extends BasicRenderer {

  String type = Constants.CORE_TYPE_NUMBER;
  String convert = Constants.CORE_TYPE_NULL + ".toNumber()";
  /**
   * Null until render sets it, so doConstructors called on its own would print "null" as the row
   * type.
   */
  String rowName = null;

  @Override
  public void render(String savedToPackage, String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2class, PrintWriter wr) throws Exception {
    this.setSubClassLevel(1);
    wl(wr, 0);
    wl(wr, 0, "/** @author Core ORM CodeGenerator */");
    // A non-empty "nested_tp" meta names the row type directly; otherwise "nested_arr" is
    // extended, e.g. "a.B" gives "a.B.Row.NestedTable".
    if (classMapping.getMetaAsString("nested_tp").length() > 0) {
      rowName = classMapping.getMetaAsString("nested_tp");
    } else {
      rowName = classMapping.getMetaAsString("nested_arr") + "." + "Row.NestedTable";
    }
    wl(wr, 0, "public static final class Table extends " + Constants.CORE_TYPE_INDEX + "<" + type + ", " + rowName + "> {");
    this.doConstructors(savedToClass, classMapping, class2class, wr);
    wl(wr, 0, "}");
    wl(wr, 0);
  }

  public void doConstructors(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2class, PrintWriter wr) {
    wl(wr, 1, "public Table() {");
    // Each constructor builds its own traits, pairing the key conversion with the row class.
    wl(wr, 2, "super(new " + Constants.CORE_TYPE_INDEX + ".TableTraits<" + type + "," + rowName + ">(" + convert + ", " + rowName + ".class));");
    wl(wr, 1, "}");
    wl(wr, 1);

    wl(wr, 1, "public Table(Table tbl) {");
    wl(wr, 2, "super(new " + Constants.CORE_TYPE_INDEX + ".TableTraits<" + type + "," + rowName + ">(" + convert + ", " + rowName + ".class));");
    // The copy constructor first gets the same traits as the no-arg one, then assign pulls in
    // tbl's contents.
    wl(wr, 2, "this.assign(tbl);");
    wl(wr, 1, "}");
    wl(wr, 1);

    wl(wr, 1, "@Override");
    wl(wr, 1, "public Table copy() {");
    wl(wr, 2, "return new Table(this);");
    wl(wr, 1, "}");
    wl(wr, 1);

    wl(wr, 1, "@Override");
    wl(wr, 1, "protected " + rowName + " createValue() {");
    wl(wr, 2, "return new " + rowName + "();");
    wl(wr, 1, "}");
    wl(wr, 1);
  }

}
