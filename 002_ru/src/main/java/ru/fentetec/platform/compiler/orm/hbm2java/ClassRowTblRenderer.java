/*
 * Generates the Java source of a static inner table class, named "NestedTable" when the
 * constructor's nested flag is set and "Table" otherwise. render writes the class header, choosing
 * one of three base types, and then calls the other methods in a fixed order: nested-table extras,
 * constructors, copy, and two families of init overloads. The fields type and convert hold the
 * index key type and the null-conversion expression that go into the TableTraits super calls.
 * render resets them before any output, so doConstructors always sees the defaults. All output
 * goes through wl on the given writer.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.constants.Constants;

public class ClassRowTblRenderer extends BasicRenderer {
    /**
     * Set once in the constructor; it selects the class name, the base type and most branches of
     * the emitted code.
     */
    private final boolean nested;
    private final String className;
    /**
     * Built from the given service name, a "$" and the class name, so "Orders" becomes
     * "Orders$NestedTable". It is passed only to the nested table descriptor renderer.
     */
    private String serviceName;

    /**
     * Default key type of the index table; doConstructors reads it when it writes the TableTraits
     * super call.
     */
    private String type = Constants.CORE_TYPE_NUMBER;
    private String convert = Constants.CORE_TYPE_NULL + ".toNumber()";

    /**
     * Handed unchanged to ClassNestedTableDescriptorRenderer; this class does not read it itself.
     */
    private Map<String, Collection<String>> services;

    public ClassRowTblRenderer(boolean nested, String serviceName, Map<String, Collection<String>> services) {
        this.nested = nested;
        this.className = nested ? "NestedTable" : "Table";
        this.serviceName = serviceName + "$" + className;
        this.services = services;
    }

    @Override
    public void render(String savedToPackage, String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) throws Exception {
        setSubClassLevel(2);
        wl(writer, 0, "/** class " + className + " @author Core ORM CodeGenerator */");
        // обнулим базовый тип индекса
        type = Constants.CORE_TYPE_NUMBER;
        convert = Constants.CORE_TYPE_NULL + ".toNumber()";
        // описание класса
        if (nested) {
            // A nested table whose mapping has a nested class extends CORE_TYPE_NESTEDTBL, typed
            // by Row and by itself. A nested table without one extends CORE_TYPE_TABLE of Row. A
            // non-nested table extends CORE_TYPE_INDEX, keyed by type.
            if (classMapping.getNestedCls() != null)
                wl(writer, 0, "public static final class " + className + " extends " + Constants.CORE_TYPE_NESTEDTBL + "<" + classMapping.getGeneratedName() + "." + "Row" + ", " + className + "> {");
            else
                wl(writer, 0, "public static final class " + className + " extends " + Constants.CORE_TYPE_TABLE + "<" + classMapping.getGeneratedName() + "." + "Row" + "> {");
        } else {
            wl(writer, 0, "public static final class " + className + " extends " + Constants.CORE_TYPE_INDEX + "<" + type + ", " + classMapping.getGeneratedName() + "." + "Row" + "> {");
        }
        wl(writer, 1, "private static final long serialVersionUID = 1L;");
        wl(writer, 1);
        // Only a nested table backed by a nested class gets the descriptor child class,
        // createArray, bindType, getSQLTypeName and compareTo.
        if (nested && classMapping.getNestedCls() != null) {
            ClassNestedTableDescriptorRenderer ntdr = new ClassNestedTableDescriptorRenderer(className, serviceName, services);
            doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, writer, ntdr);
            doNestedMethods(savedToClass, classMapping, class2classmap, writer);
            doCompareMethod(savedToClass, classMapping, class2classmap, writer);
        }
        doConstructors(savedToClass, classMapping, class2classmap, writer);
        // copy is left out only for a nested table without a nested class; createValue in
        // doConstructors is guarded by the same condition.
        if (!nested || classMapping.getNestedCls() != null)
            doCopy(savedToClass, classMapping, class2classmap, writer);
        // The init overloads, which fill the table from a source, are emitted only when the
        // mapping is not itself a nested type.
        if (!classMapping.isNestedType()) {
            doClassInitMethod(savedToClass, classMapping, class2classmap, writer);
            doClassInitMethod2(savedToClass, classMapping, class2classmap, writer);
        }
        wl(writer, 0, "}");
        wl(writer, 0);
    }

    /**
     * The emitted compareTo returns 0 when other is non-null and equal to this, and 1 in every
     * other case.
     */
    public void doCompareMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        wl(writer, 1, "public int compareTo(" + className + " other) {");
        wl(writer, 2, "return ((other == null || !this.equals(other))?1:0);");
        wl(writer, 1, "}" );
        wl(writer, 1);
    }

    /**
     * Emits createArray, which returns a Row array of the requested size, a static bindType that
     * returns the generated class literal, and getSQLTypeName.
     */
    public void doNestedMethods(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        wl(writer, 1, "@Override");
        wl(writer, 1, "public Row[] createArray(int size) {");
        wl(writer, 2, "return new Row[size];");
        wl(writer, 1, "}" );
        wl(writer, 1);
        wl(writer, 1, "public static Class<?> bindType() {");
        wl(writer, 2, "return " + className + ".class;" );
        wl(writer, 1, "}" );
        wl(writer, 1);
        // реализация интерфейса
        wl(writer, 1);
        wl(writer, 1, "@Override");
        wl(writer, 1, "public java.lang.String getSQLTypeName() {");
        // The SQL type name embeds the meta class id: an id of 42 yields the string Z#42#TABLE.
        wl(writer, 2, "return \"Z#" + classMapping.getMetaClass().getId() + "#" + "TABLE\";");
        wl(writer, 1, "}" );
        wl(writer, 1);
    }

    public void doCopy(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
       // метод copy
        wl(writer, 1, "@Override");
        wl(writer, 1, "public " + className + " copy() {");
        wl(writer, 2, "return new " + className + "(this);");
        wl(writer, 1, "}" );
        wl(writer, 1);
    }

    /**
     * In the default constructor, an index table passes TableTraits built from convert and
     * Row.class to super. A nested table without a nested class passes a new Row. A nested table
     * with a nested class gets an empty body. The copy constructor first builds a default
     * instance, by this() or by the same TableTraits super call, and then calls assign(tbl).
     */
    public void doConstructors(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        wl(writer, 1, "public " + className + "() {");
        if (!nested)
            wl(writer, 2, "super(new " + Constants.CORE_TYPE_INDEX + ".TableTraits<" + type + "," + classMapping.getGeneratedName() + "." + "Row" + ">(" + convert + ", " + classMapping.getGeneratedName() + "." + "Row" + ".class));");
        else
            if (classMapping.getNestedCls() == null)
                wl(writer, 2, "super(new " + classMapping.getGeneratedName() + "." + "Row" + "());");
        wl(writer, 1, "}" );
        wl(writer, 1);
        wl(writer, 1, "public " + className + "(" + className + " tbl) {");
        if (nested)
            wl(writer, 2, "this();");
        else
            wl(writer, 2, "super(new " + Constants.CORE_TYPE_INDEX + ".TableTraits<" + type + "," + classMapping.getGeneratedName() + "." + "Row" + ">(" + convert + ", " + classMapping.getGeneratedName() + "." + "Row" + ".class));" );
        wl(writer, 2, "this.assign(tbl);" );
        wl(writer, 1, "}" );
        wl(writer, 1);
        // метод createValue
        if (!nested || classMapping.getNestedCls() != null) {
            wl(writer, 1, "@Override");
            wl(writer, 1, "protected " + classMapping.getGeneratedName() + "." + "Row" + " createValue() {");
            wl(writer, 2, "return new " + classMapping.getGeneratedName() + "." + "Row" + "();" );
            wl(writer, 1, "}" );
            wl(writer, 1);
        }
    }

    /**
     * Emits five init overloads that take a RowTable. Each shorter overload fills its missing
     * trailing arguments with null numbers and delegates, ending at the five-argument version,
     * which does the work.
     */
    public void doClassInitMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(RowTable rt_) {" );
        wl(writer, 2, "init(rt_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE," + Constants.CORE_TYPE_NULL +".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl(writer, 1, "}" );
        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(RowTable rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {" );
        wl(writer, 2, "init(rt_, seq_," + Constants.CORE_TYPE_NULL +".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl(writer, 1, "}" );
        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(RowTable rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_) {" );
        wl(writer, 2, "init(rt_, seq_, first_," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl(writer, 1, "}" );
        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(RowTable rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_) {" );
        wl(writer, 2, "init(rt_, seq_, first_, last_," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl(writer, 1, "}" );
        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(RowTable rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_, " + Constants.CORE_TYPE_NUMBER + " set_) {" );
        // For nested tables the emitted body first calls super.init(), and the loop calls extend()
        // before it fetches each slot.
        if (nested)
            wl(writer, 2, "super.init();");
        // Null arguments are replaced by fresh numbers so that the isNull checks below can run
        // without a null reference.
        wl(writer, 2, Constants.CORE_TYPE_NUMBER + " i1 = set_;");
        wl(writer, 2, "if (i1 == null) i1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl(writer, 2, Constants.CORE_TYPE_NUMBER + " k1 = first_;");
        wl(writer, 2, "if (k1 == null) k1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl(writer, 2, Constants.CORE_TYPE_NUMBER + " k2 = last_;");
        wl(writer, 2, "if (k2 == null) k2 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl(writer, 2);
        // The check is repeated because last().add(1) can itself be null. In that case the start
        // slot falls back to ONE.
        wl(writer, 2, "if (i1.isNull_booleanValue())");
        wl(writer, 3, "i1.assign(this.last().add(1l));");
        wl(writer, 2, "if (i1.isNull_booleanValue())");
        wl(writer, 3, "i1.assign(" + Constants.CORE_TYPE_NUMBER + ".ONE());");
        wl(writer, 2, "if (k1.isNull_booleanValue())");
        // Missing bounds default to the first and last keys of rt_.ID.
        wl(writer, 3, "k1.assign(rt_." + "id".toUpperCase() + ".first());");
        wl(writer, 2, "if (k2.isNull_booleanValue())");
        wl(writer, 3, "k2.assign(rt_." + "id".toUpperCase() + ".last());");
        // If either bound key is absent from rt_.ID, the method returns without filling any row.
        // For a nested table, super.init() has already run by then.
        wl(writer, 2, "if (!rt_." + "id".toUpperCase() + ".exists(k1).booleanValue())");
        wl(writer, 3, "return;");
        wl(writer, 2, "if (!rt_." + "id".toUpperCase() + ".exists(k2).booleanValue())");
        wl(writer, 3, "return;");
        // The loop is inclusive at both ends and runs no iterations when k1 is greater than k2.
        // For example, with start slot 1 and keys 5 to 7, slots 1, 2 and 3 are initialized with
        // keys 5, 6 and 7.
        wl(writer, 2, "for (java.lang.Long k = k1.getLongValue();k <= k2.getLongValue();k++) {");
        if (nested)
            wl(writer, 3, "this.extend();");
        // get(i1, true) returns the row at slot i1, and the row's own init receives the source
        // table, the seq flag and the current key.
        wl(writer, 3, savedToClass + "." + "Row" + " rec = this.get(i1, true);");
        wl(writer, 3, "rec.init(rt_, seq_, new " + Constants.CORE_TYPE_NUMBER + "(k));");
        wl(writer, 3, "i1.assign(i1.add(1l));");
        wl(writer, 2, "}");
        wl(writer, 1, "}" );
        wl(writer, 1);
    }

    /**
     * Same shape as doClassInitMethod, but the source is another savedToClass.Table. Key bounds
     * come from rt_.first() and rt_.last(), and existence is checked with rt_.exists.
     */
    public void doClassInitMethod2(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
       wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(" + savedToClass + "." + "Table" + " rt_) {" );
        wl(writer, 2, "init(rt_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE," + Constants.CORE_TYPE_NULL +".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl(writer, 1, "}" );
        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(" + savedToClass + "." + "Table" + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {" );
        wl(writer, 2, "init(rt_, seq_," + Constants.CORE_TYPE_NULL +".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl(writer, 1, "}" );
        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(" + savedToClass + "." + "Table" + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_) {" );
        wl(writer, 2, "init(rt_, seq_, first_," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl(writer, 1, "}" );
        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(" + savedToClass + "." + "Table" + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_) {" );
        wl(writer, 2, "init(rt_, seq_, first_, last_," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl(writer, 1, "}" );
        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(" + savedToClass + "." + "Table" + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_, " + Constants.CORE_TYPE_NUMBER + " set_) {" );
        if (nested)
            wl(writer, 2, "super.init();");
        wl(writer, 2, Constants.CORE_TYPE_NUMBER + " i1 = set_;");
        wl(writer, 2, "if (i1 == null) i1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl(writer, 2, Constants.CORE_TYPE_NUMBER + " k1 = first_;");
        wl(writer, 2, "if (k1 == null) k1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl(writer, 2, Constants.CORE_TYPE_NUMBER + " k2 = last_;");
        wl(writer, 2, "if (k2 == null) k2 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl(writer, 2);
        wl(writer, 2, "if (i1.isNull_booleanValue())");
        wl(writer, 3, "i1.assign(this.last().add(1l));");
        wl(writer, 2, "if (i1.isNull_booleanValue())");
        wl(writer, 3, "i1.assign(" + Constants.CORE_TYPE_NUMBER + ".ONE());");
        wl(writer, 2, "if (k1.isNull_booleanValue())");
        wl(writer, 3, "k1.assign(rt_.first());");
        wl(writer, 2, "if (k2.isNull_booleanValue())");
        wl(writer, 3, "k2.assign(rt_.last());");
        wl(writer, 2, "if (!rt_.exists(k1).booleanValue())");
        wl(writer, 3, "return;");
        wl(writer, 2, "if (!rt_.exists(k2).booleanValue())");
        wl(writer, 3, "return;");
        wl(writer, 2, "for (java.lang.Long k = k1.getLongValue();k <= k2.getLongValue();k++) {");
        // Each source record is fetched by key before extend() runs, which is the reverse of the
        // order in doClassInitMethod. It is then passed to row.init together with the seq flag.
        wl(writer, 3, savedToClass + " rec = rt_.get(new " + Constants.CORE_TYPE_NUMBER + "(k),true);");
        if (nested)
            wl(writer, 3, "this.extend();");
        wl(writer, 3, savedToClass + "." + "Row" + " row = this.get(i1, true);");
        wl(writer, 3, "row.init(rec, seq_);");
        wl(writer, 3, "i1.assign(i1.add(1l));");
        wl(writer, 2, "}");
        wl(writer, 1, "}" );
        wl(writer, 1);
    }

}
