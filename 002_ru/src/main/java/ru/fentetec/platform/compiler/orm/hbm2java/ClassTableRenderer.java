/*
 * Generates the Java source of a nested static class Table, an indexed collection keyed by
 * CORE_TYPE_NUMBER whose elements are the mapped class, and writes it line by line to the given
 * PrintWriter. render is the single entry point and fixes the member order: constructors and copy
 * support, then save overloads for mappings that are neither components nor kernels, then several
 * families of init overloads. Each copying init family is a chain of shorter overloads that
 * delegate to one full overload, which copies a key range from a source into this table starting
 * at a target index. The families differ only in the source type and in how keys are read. The
 * integer given to wl is the nesting depth of the emitted line.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.constants.Constants;

/**
 * Extends BasicRenderer for the wl line writer and setSubClassLevel; all output goes through the
 * writer passed in, and nothing is returned.
 */
public class ClassTableRenderer extends BasicRenderer {

	/**
	 * Key type of the generated index, used as the first type argument both of the superclass and
	 * of TableTraits, so generated tables are keyed by Number.
	 */
	String type = Constants.CORE_TYPE_NUMBER;
    /**
     * Expression text, not a value: it is pasted into both generated constructors as the first
     * TableTraits argument, a null Number of the key type, next to the element class literal.
     */
    String convert = Constants.CORE_TYPE_NULL + ".toNumber()";

	@Override
	public void render (String savedToPackage, String savedToClass, ClassMapping classMapping, Map <String, ClassMapping> class2classmap, PrintWriter writer) throws Exception {

		// Called before any line is emitted; the generated Table is a static nested class, so it
		// is written inside an enclosing generated class.
		setSubClassLevel (1);

		wl (writer, 0);
		wl (writer, 0, "/** @author Core ORM CodeGenerator */");

		// Opens the nested class; the matching brace is written at the end of render, so every
		// helper below emits members at depth 1. For a mapping generated as Foo, the element type
		// argument is Foo.
		wl (writer, 0, "public static final class Table extends " + Constants.CORE_TYPE_INDEX + "<" + type + ", " + classMapping.getGeneratedName() + "> {");

		doConstructors (savedToClass, classMapping, class2classmap, writer);

        // Component and kernel mappings get no save overloads; every other mapping gets all three.
        if (!classMapping.isComponent() && !classMapping.isKernel())
            doClassTableSave (savedToClass, classMapping, class2classmap, writer);

        // All families are overloads of init, kept apart only by the type of the first parameter
        // (RowTable, an ancestor's Table, Row.Table, Row.NestedTable) or by having no source
        // parameter.
        doClassInitMethod (savedToClass, classMapping, class2classmap, writer);

        // Walks the superclass chain nearest first until a mapping has no superclass; a root
        // mapping adds nothing here, and a mapping with ancestors A and B adds two families taking
        // A.Table and B.Table.
        for (ClassMapping cm = classMapping.getSuperClassMapping(); cm != null; cm = cm.getSuperClassMapping()) {
            // The ancestor's own name is passed as the row type, so the generated loop declares
            // rec with the ancestor type.
            doClassInitMethod4 (cm.getGeneratedName(), cm, class2classmap, writer, cm.getGeneratedName() + ".Table");
        }

        // The same generator is used twice; only the source parameter type differs.
        doClassInitMethod2 (savedToClass, classMapping, class2classmap, writer, "Row.Table");
        doClassInitMethod2 (savedToClass, classMapping, class2classmap, writer, "Row.NestedTable");
        // The in-place family comes last and takes no source table.
        doClassInitMethod3 (savedToClass, classMapping, class2classmap, writer);

        wl (writer, 0, "}");
        wl (writer, 0);
	}

	/**
	 * Both generated constructors build an identical TableTraits from the key-type null expression
	 * and the element's class literal. The copy constructor then fills itself through assign from
	 * the given table, and copy() is built on that constructor, so both yield the same contents.
	 */
	public void doConstructors (String savedToClass, ClassMapping classMapping, Map <String, ClassMapping> class2classmap, PrintWriter writer) {

	    wl (writer, 1, "private static final long serialVersionUID = 1L;");
	    wl (writer, 1);
        wl (writer, 1, "public Table() {");
        wl (writer, 2, "super(new " + Constants.CORE_TYPE_INDEX + ".TableTraits<" + type + "," + classMapping.getGeneratedName() + ">(" + convert + ", " + classMapping.getGeneratedName() + ".class));");
        wl (writer, 1, "}");
        wl (writer, 1);
        wl (writer, 1, "@Override");
        // The generated createValue returns a fresh element of the mapped class on each call.
        wl (writer, 1, "protected " + classMapping.getGeneratedName() + " createValue() {");
		wl (writer, 2, "return new " + classMapping.getGeneratedName() + "();");
		wl (writer, 1, "}");
		wl (writer, 1);
		wl (writer, 1, "public Table(Table tbl)");
		wl (writer, 1, "{");
		wl (writer, 2, "super(new " + Constants.CORE_TYPE_INDEX + ".TableTraits<" + type + "," + classMapping.getGeneratedName() + ">(" + convert + ", " + classMapping.getGeneratedName() + ".class));");
		wl (writer, 2, "this.assign(tbl);");
		wl (writer, 1, "}");
        wl (writer, 1, "@Override");
        wl (writer, 1, "public Table copy()");
        wl (writer, 1, "{");
        wl (writer, 2, "return new Table(this);");
        wl (writer, 1, "}");
	}

    /**
     * Emits the init family that reads from a RowTable. The first four overloads only fill
     * trailing arguments: seq_ defaults to TRUE, and first_, last_ and set_ default to null
     * Numbers. All of them end in the five-argument overload.
     */
    public void doClassInitMethod (String savedToClass, ClassMapping classMapping, Map <String, ClassMapping> class2classmap, PrintWriter writer) {
        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(RowTable rt_) {");
        wl (writer, 2, "init(rt_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(RowTable rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
        wl (writer, 2, "init(rt_, seq_," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(RowTable rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_) {");
        wl (writer, 2, "init(rt_, seq_, first_," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(RowTable rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_) {");
        wl (writer, 2, "init(rt_, seq_, first_, last_," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(RowTable rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_, " + Constants.CORE_TYPE_NUMBER + " set_) {");
        // i1 is the target index; k1 and k2 form the inclusive source key range. A Java null
        // argument becomes a fresh Number so the isNull checks below can apply the defaults.
        // Because assign changes the object in place, a caller's set_ Number is advanced together
        // with i1.
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " i1 = set_;");
        wl (writer, 2, "if (i1 == null) i1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " k1 = first_;");
        wl (writer, 2, "if (k1 == null) k1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " k2 = last_;");
        wl (writer, 2, "if (k2 == null) k2 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2);
        // By default, writing starts one past the current last index, appending after existing
        // rows: with rows 1 to 3, i1 starts at 4.
        wl (writer, 2, "if (i1.isNull_booleanValue())");
        wl (writer, 3, "i1.assign(this.last().add(1l));");
        // If i1 is still null after the first step, writing starts at ONE.
        wl (writer, 2, "if (i1.isNull_booleanValue())");
        wl (writer, 3, "i1.assign(" + Constants.CORE_TYPE_NUMBER + ".ONE());");
        // Without first_ and last_, the range spans the source's whole ID column, from its first
        // key to its last.
        wl (writer, 2, "if (k1.isNull_booleanValue())");
        wl (writer, 3, "k1.assign(rt_." + "id".toUpperCase() + ".first());");
        wl (writer, 2, "if (k2.isNull_booleanValue())");
        wl (writer, 3, "k2.assign(rt_." + "id".toUpperCase() + ".last());");
        // Both endpoints must exist in the source ID column; otherwise the generated method
        // returns with the table unchanged and raises no error.
        wl (writer, 2, "if (!rt_." + "id".toUpperCase() + ".exists(k1).booleanValue())");
        wl (writer, 3, "return;");
        wl (writer, 2, "if (!rt_." + "id".toUpperCase() + ".exists(k2).booleanValue())");
        wl (writer, 3, "return;");
        // Every integer key from k1 to k2 inclusive makes one row, and keys between the endpoints
        // are not checked here. Example: ID keys 10 to 12 on an empty table give rows 1, 2 and 3,
        // initialised with keys 10, 11 and 12.
        wl (writer, 2, "for (java.lang.Long k = k1.getLongValue();k <= k2.getLongValue();k++) {");
        wl (writer, 3, "" + savedToClass + " rec = this.get(i1, true);");
        // rec.init receives the whole source table plus the key, so reading the source row is left
        // to the element class.
        wl (writer, 3, "rec.init(rt_, seq_, new " + Constants.CORE_TYPE_NUMBER + "(k));");
        wl (writer, 3, "i1.assign(i1.add(1l));");
        wl (writer, 2, "}");
        wl (writer, 1, "}");

        wl (writer, 1);
    }

    /**
     * Emits the save family. The one- and two-argument overloads default stateId_ to a null
     * Varchar2 and seq_ to TRUE, then delegate to the three-argument body, which saves the
     * existing rows between first() and last().
     */
    public void doClassTableSave (String savedToClass, ClassMapping classMapping, Map <String, ClassMapping> class2classmap, PrintWriter writer) {
        wl (writer, 1, "/** save method */");
        wl (writer, 1, "public void save(" + Constants.CORE_TYPE_NUMBER + " collectionId_) {");
        wl (writer, 2, "save(collectionId_," + Constants.CORE_TYPE_NULL + ".toVarchar2()," + Constants.CORE_TYPE_BOOLEAN + ".TRUE);");
        wl (writer, 1, "}");

        wl (writer, 1, "/** save method */");
        wl (writer, 1, "public void save(" + Constants.CORE_TYPE_NUMBER + " collectionId_, " + Constants.CORE_TYPE_VARCHAR2 + " stateId_) {");
        wl (writer, 2, "save(collectionId_, stateId_," + Constants.CORE_TYPE_BOOLEAN + ".TRUE);");
        wl (writer, 1, "}");

        wl (writer, 1, "/** save method */");
        wl (writer, 1, "public void save(" + Constants.CORE_TYPE_NUMBER + " collectionId_, " + Constants.CORE_TYPE_VARCHAR2 + " stateId_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " k1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " k2 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2, "k1.assign(this.first());");
        // A null first() index ends the generated method before anything else happens, so the
        // collection-id check below runs only when a first index exists.
        wl (writer, 2, "if(k1.isNull_booleanValue()) return;");
        wl (writer, 2, "k2.assign(this.last());");
        // A collection id equal to 0 is reported through the message package with code -20999 and
        // the mapping's class-id meta value; a Java null collectionId_ skips this check.
        wl (writer, 2, "if (collectionId_ != null && collectionId_.eq(0).booleanValue())");
        wl (writer, 3, "" + Constants.CORE_TYPE_CONTEXT + ".getPackage(" + Constants.CORE_TYPE_MESSAGE + ".class).err(-20999, \"CLS\",\"NO_STATIC\",\"" + classMapping.getMeta("class-id") + "\");");
        // Indices missing between first() and last() are skipped by the exists test: with rows 1,
        // 2 and 5, rows 1, 2 and 5 are saved, and 3 and 4 are passed over.
        wl (writer, 2, "for (java.lang.Long k = k1.getLongValue();k <= k2.getLongValue();k++) {");
        wl (writer, 3, "" + Constants.CORE_TYPE_NUMBER + " m;");
        wl (writer, 3, "if (this.exists(m = new " + Constants.CORE_TYPE_NUMBER + "(k)).booleanValue()) {");
        // Each row is fetched, stored back at the same index and given the collection id before
        // its own save runs.
        wl (writer, 4, "" + savedToClass + " rec = this.get(m, true);");
        wl (writer, 4, "this.set(m,rec);");
        wl (writer, 4, "rec.setCollectionId(collectionId_);");

        // The id argument of rec.save matches the id kind: a null Varchar2 for string ids, a null
        // Number otherwise, and a new <Class>ExtId for composite ids. The second argument is a
        // null Boolean in every case.
        if (!classMapping.isWithCompositeId())
            wl (writer, 4, "rec.save(" + Constants.CORE_TYPE_NULL + (classMapping.isStringId() ? ".toVarchar2()" : ".toNumber()") + ", " + Constants.CORE_TYPE_NULL + ".toBoolean(), stateId_, seq_);");
        else
            wl (writer, 4, "rec.save(new " + savedToClass + "ExtId" + "(), " + Constants.CORE_TYPE_NULL + ".toBoolean(),stateId_,seq_);");

        wl (writer, 3, "}");
        wl (writer, 2, "}");
        wl (writer, 1, "}");
        wl (writer, 1);
    }

    /**
     * Emits an init family reading from the Row.Table or Row.NestedTable named by tableClassName.
     * It mirrors the RowTable family, but it returns at once for a null source and takes the
     * default range from the source's own first() and last(). It also passes each existing source
     * row to rec.init, instead of passing the table and key.
     */
    public void doClassInitMethod2 (String savedToClass, ClassMapping classMapping, Map <String, ClassMapping> class2classmap, PrintWriter writer, String tableClassName) {
        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + tableClassName + " rt_) {");
        wl (writer, 2, "init(rt_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + tableClassName + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
        wl (writer, 2, "init(rt_, seq_," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + tableClassName + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_) {");
        wl (writer, 2, "init(rt_, seq_, first_," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + tableClassName + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_) {");
        wl (writer, 2, "init(rt_, seq_, first_, last_," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + tableClassName + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_, " + Constants.CORE_TYPE_NUMBER + " set_) {");
        wl (writer, 2, "if (rt_.isNull_booleanValue()) return;");
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " i1 = set_;");
        wl (writer, 2, "if (i1 == null) i1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " k1 = first_;");
        wl (writer, 2, "if (k1 == null) k1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " k2 = last_;");
        wl (writer, 2, "if (k2 == null) k2 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2);
        wl (writer, 2, "if (i1.isNull_booleanValue())");
        wl (writer, 3, "i1.assign(this.last().add(1l));");
        wl (writer, 2, "if (i1.isNull_booleanValue())");
        wl (writer, 3, "i1.assign(" + Constants.CORE_TYPE_NUMBER + ".ONE());");
        wl (writer, 2, "if (k1.isNull_booleanValue())");
        wl (writer, 3, "k1.assign(rt_.first());");
        wl (writer, 2, "if (k2.isNull_booleanValue())");
        wl (writer, 3, "k2.assign(rt_.last());");
        wl (writer, 2, "if (!rt_.exists(k1).booleanValue())");
        wl (writer, 3, "return;");
        wl (writer, 2, "if (!rt_.exists(k2).booleanValue())");
        wl (writer, 3, "return;");
        wl (writer, 2, "for (java.lang.Long k = k1.getLongValue();k <= k2.getLongValue();k++) {");
        // The slot at i1 is set before the key is checked, but i1 moves on only for an existing
        // key, so a skipped key's slot is set again for the next key. Since k2 is known to exist,
        // the last slot set is filled. Example: source keys 1, 2 and 5 on an empty table give rows
        // 1 to 3, with row 3 from key 5.
        wl (writer, 3, "" + savedToClass + " rec = this.set(i1, null);");
        wl (writer, 3, "ru.fentetec.platform.core.runtime.type.Number key = new ru.fentetec.platform.core.runtime.type.Number(k);");
        wl (writer, 3, "if (rt_.exists(key).booleanValue()) {");
        // rec.init receives the source row itself together with seq_.
        wl (writer, 4, "rec.init(rt_.get(new " + Constants.CORE_TYPE_NUMBER + "(key)), seq_);");
        wl (writer, 4, "i1.assign(i1.add(1l));");
        wl (writer, 3, "}");
        wl (writer, 2, "}");
        wl (writer, 1, "}");

        wl (writer, 1);
    }

    /**
     * Emits the init family taking an ancestor's Table, one family per superclass found by render.
     * Defaults and guards match the Row.Table family. Here savedToClass is the ancestor's name, so
     * rec is typed as the ancestor while this.set still stores into this table.
     */
    public void doClassInitMethod4 (String savedToClass, ClassMapping classMapping, Map <String, ClassMapping> class2classmap, PrintWriter writer, String tableClassName) {
        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + tableClassName + " rt_) {");
        wl (writer, 2, "init(rt_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + tableClassName + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
        wl (writer, 2, "init(rt_, seq_," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + tableClassName + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_) {");
        wl (writer, 2, "init(rt_, seq_, first_," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + tableClassName + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_) {");
        wl (writer, 2, "init(rt_, seq_, first_, last_," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + tableClassName + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_, " + Constants.CORE_TYPE_NUMBER + " set_) {");
        wl (writer, 2, "if (rt_.isNull_booleanValue()) return;");
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " i1 = set_;");
        wl (writer, 2, "if (i1 == null) i1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " k1 = first_;");
        wl (writer, 2, "if (k1 == null) k1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " k2 = last_;");
        wl (writer, 2, "if (k2 == null) k2 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2);
        wl (writer, 2, "if (i1.isNull_booleanValue())");
        wl (writer, 3, "i1.assign(this.last().add(1l));");
        wl (writer, 2, "if (i1.isNull_booleanValue())");
        wl (writer, 3, "i1.assign(" + Constants.CORE_TYPE_NUMBER + ".ONE());");
        wl (writer, 2, "if (k1.isNull_booleanValue())");
        wl (writer, 3, "k1.assign(rt_.first());");
        wl (writer, 2, "if (k2.isNull_booleanValue())");
        wl (writer, 3, "k2.assign(rt_.last());");
        wl (writer, 2, "if (!rt_.exists(k1).booleanValue())");
        wl (writer, 3, "return;");
        wl (writer, 2, "if (!rt_.exists(k2).booleanValue())");
        wl (writer, 3, "return;");
        wl (writer, 2, "for (java.lang.Long k = k1.getLongValue();k <= k2.getLongValue();k++) {");
        // This variant skips source keys that do not exist between k1 and k2, and i1 advances only
        // when a row is copied. Each row is initialised first and only then overwritten by
        // assign from the superclass row.
        wl (writer, 3, "if (rt_.exists(new " + Constants.CORE_TYPE_NUMBER + "(k)).booleanValue()) {");
        // The row is set only after the exists check, so unlike the Row.Table family no slot is
        // written for a missing key.
        wl (writer, 3, "" + savedToClass + " rec = this.set(i1, null);");
        // This is the same two-Boolean element init that the in-place family calls, here with its
        // first argument true.
        wl (writer, 3, "rec.init(new " + Constants.CORE_TYPE_BOOLEAN + "(true), seq_);");
        wl (writer, 3, "rec.assign(rt_.get(new " + Constants.CORE_TYPE_NUMBER + "(k)));");
        wl (writer, 3, "i1.assign(i1.add(1l));");
        wl (writer, 3, "}");
        wl (writer, 2, "}");
        wl (writer, 1, "}");

        wl (writer, 1);
    }

    /**
     * Emits the in-place init family, which re-initialises rows already in this table instead of
     * copying from a source. stat_ defaults to TRUE and seq_ to FALSE, unlike the TRUE seq_
     * default of the copying families. The range defaults to this table's own first() and last().
     */
    public void doClassInitMethod3 (String savedToClass, ClassMapping classMapping, Map <String, ClassMapping> class2classmap, PrintWriter writer) {
        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init() {");
        wl (writer, 2, "init(" + Constants.CORE_TYPE_BOOLEAN + ".TRUE," + Constants.CORE_TYPE_BOOLEAN + ".FALSE," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + Constants.CORE_TYPE_BOOLEAN + " stat_) {");
        wl (writer, 2, "init(stat_, " + Constants.CORE_TYPE_BOOLEAN + ".FALSE," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + Constants.CORE_TYPE_BOOLEAN + " stat_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
        wl (writer, 2, "init(stat_, seq_," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + Constants.CORE_TYPE_BOOLEAN + " stat_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_) {");
        wl (writer, 2, "init(stat_, seq_, first_," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl (writer, 1, "}");

        wl (writer, 1, "/** init method */");
        wl (writer, 1, "public void init(" + Constants.CORE_TYPE_BOOLEAN + " stat_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_) {");
        // Only k1 and k2 are needed; there is no target index, since each row is initialised where
        // it stands.
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " k1 = first_;");
        wl (writer, 2, "if (k1 == null) k1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2, "" + Constants.CORE_TYPE_NUMBER + " k2 = last_;");
        wl (writer, 2, "if (k2 == null) k2 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl (writer, 2);
        wl (writer, 2, "if (k1.isNull_booleanValue())");
        wl (writer, 3, "k1.assign(this.first());");
        wl (writer, 2, "if (k2.isNull_booleanValue())");
        wl (writer, 3, "k2.assign(this.last());");
        // A k1 that is still null after defaulting ends the method. The endpoints are not checked
        // for existence; missing indices are skipped inside the loop instead.
        wl (writer, 2, "if (k1.isNull_booleanValue())");
        wl (writer, 3, "return;");
        wl (writer, 2, "for (java.lang.Long k = k1.getLongValue();k <= k2.getLongValue();k++) {");
        wl (writer, 3, "" + Constants.CORE_TYPE_NUMBER + " m;");
        wl (writer, 3, "if (this.exists(m = new " + Constants.CORE_TYPE_NUMBER + "(k)).booleanValue()) {");
        // Each existing row in range gets init(stat_, seq_): with rows 1, 2 and 4 and no range
        // given, rows 1, 2 and 4 are re-initialised and index 3 is skipped.
        wl (writer, 4, "this.get(m, true).init(stat_, seq_);");
        wl (writer, 3, "}");
        wl (writer, 2, "}");
        wl (writer, 1, "}");

        wl (writer, 1);
    }

}
