/*
 * Maps a set of dynamic-SQL package entry points, declared to the platform runtime through the
 * PackageImpl* annotations, onto a session's SqlPackage. Almost every method is a one-line
 * pass-through. It gets that SqlPackage lazily from the SessionContext, caches it in the
 * sqlPackage field, and forwards its arguments unchanged, so validation, cursor state and results
 * all live in SqlPackage. The Number c passes through most calls and is what SqlPackage resolves
 * to a statement, as the XmlType methods show with checkCursorOpen and getStatement. XmlType
 * binding and reading, and last_error_position, go instead to a Service found once at class load,
 * and throw NotImplemented when no Service was found.
 */
package ru.fentetec.platform.business.runtime.oracle;

import ru.fentetec.platform.business.runtime.SqlPackage;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplType;
import ru.fentetec.platform.core.runtime.annotation.PackageImplTypeField;
import ru.fentetec.platform.core.runtime.annotation.PackageImplTypeFields;
import ru.fentetec.platform.core.runtime.annotation.PackageImplVariable;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Nullable;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.TableKey;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.type.XmlType;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

@SuppressWarnings({"deprecation", "WeakerAccess"})
@PackageImplementation
public class dbms_sql extends ru.fentetec.platform.core.runtime.type.Package {

    // Fixed serialization id, so a serialized instance of this package stays readable across
    // rebuilds that keep the class compatible; change it only when the serialized form must break.
    private static final long serialVersionUID = -5416912087152712225L;

    // Resolved once, when the class is initialized, and shared by every instance. It may be null,
    // and each method that uses it checks for null first, throwing NotImplemented with the Service
    // method's name rather than failing with a NullPointerException.
    private static final Service INSTANCE = ServiceUtils.lookup(Service.class, null, false);

    // Adds only a serialization id to the SqlPackage exception, so a handler that catches
    // SqlPackage.InvalidIndexException also catches this subclass.
    public static class InvalidIndexException extends SqlPackage.InvalidIndexException{
        private static final long serialVersionUID = -1474227325366054800L;
    }

    // Same pattern: a catch on SqlPackage.IndexOrderException covers this type too.
    public static class IndexOrderException extends SqlPackage.IndexOrderException{
        private static final long serialVersionUID = 6510073831856678486L;
    }

    // Adds only a serialization id; a catch on the SqlPackage base exception it extends covers it
    // as well.
    public static class NoSpecifienElementException extends SqlPackage.NoSpecifiedElementException{
        private static final long serialVersionUID = -954292025522357723L;
    }

    @PackageImplVariable(name = "v6", base = "integer", def = "0")
    public static final ru.fentetec.platform.core.runtime.type.Number v6 = SqlPackage.v6;

    // Exposed to the runtime as the package variable native with a declared default of 1. The Java
    // field holds the same reference as SqlPackage.NATIVE, since a static final reference is
    // assigned here rather than a new Number built.
    @PackageImplVariable(name = "native", base = "integer", def = "1")
    public static final ru.fentetec.platform.core.runtime.type.Number NATIVE = SqlPackage.NATIVE;

    @PackageImplVariable(name = "v7", base = "integer", def = "2")
    public static final ru.fentetec.platform.core.runtime.type.Number v7 = SqlPackage.v7;

    // Adds nothing to SqlPackage.desc_rec2 and, unlike desc_rec below, carries no PackageImplType
    // annotation in this class.
    public static class desc_rec2 extends SqlPackage.desc_rec2 {
    }

    // Declares the record type desc_rec to the runtime as eleven fields with base types, sizes and
    // defaults. The eight binary_integer fields default to 0, the two names are varchar2 of size
    // 32, and col_null_ok defaults to true. The Java class declares no fields of its own, so the
    // values are held by what SqlPackage.desc_rec provides.
    @PackageImplType(name = "desc_rec", selfcase = "record")
    @PackageImplTypeFields({
            @PackageImplTypeField(name = "col_type", base = "binary_integer", def = "0"),
            @PackageImplTypeField(name = "col_max_len", base = "binary_integer", def = "0"),
            @PackageImplTypeField(name = "col_name", base = "varchar2", size = "32", def = "''"),
            @PackageImplTypeField(name = "col_name_len", base = "binary_integer", def = "0"),
            @PackageImplTypeField(name = "col_schema_name", base = "varchar2", size = "32", def = "''"),
            @PackageImplTypeField(name = "col_schema_name_len", base = "binary_integer", def = "0"),
            @PackageImplTypeField(name = "col_precision", base = "binary_integer", def = "0"),
            @PackageImplTypeField(name = "col_scale", base = "binary_integer", def = "0"),
            @PackageImplTypeField(name = "col_charsetid", base = "binary_integer", def = "0"),
            @PackageImplTypeField(name = "col_charsetform", base = "binary_integer", def = "0"),
            @PackageImplTypeField(name = "col_null_ok", base = "boolean", def = "true")
    })
    public static class desc_rec extends SqlPackage.desc_rec {
    }

    // Table type used as the out argument of describe_columns2; apart from its serialization id it
    // inherits everything from SqlPackage.desc_tab2.
    public static class desc_tab2 extends SqlPackage.desc_tab2 {
        private static final long serialVersionUID = 1341814568686530681L;

    }

    // Declared to the runtime as a table type whose elements are the desc_rec record (basecase
    // udt), tying it to the desc_rec declaration above; describe_columns takes an instance of it
    // as its out argument.
    @PackageImplType(name = "desc_tab", selfcase = "table", basecase = "udt", base = "desc_rec")
    public static class desc_tab extends SqlPackage.desc_tab {

        private static final long serialVersionUID = 8003405838144112939L;
    }

    // This and the varchar2, blob and clob tables below are plain subclasses of the SqlPackage
    // collection types with only serialization ids, and none of them is declared with
    // PackageImplType here.
    public static class number_table extends SqlPackage.number_table {
        private static final long serialVersionUID = -1643406315704295916L;
    }

    public static class varchar2_table extends SqlPackage.varchar2_table {

        private static final long serialVersionUID = 1814662383673843679L;
    }

    // Declared as a table type of varchar2 elements of size 256; the storage comes from
    // SqlPackage.varchar2s.
    @PackageImplType(name = "varchar2s", selfcase = "table", base = "varchar2", size = "256")
    public static class varchar2s extends SqlPackage.varchar2s {

        private static final long serialVersionUID = -7972095975446975389L;
    }

    public static class blob_table extends SqlPackage.blob_table {

        private static final long serialVersionUID = -2123847352576767464L;
    }

    public static class clob_table extends SqlPackage.clob_table {

        private static final long serialVersionUID = 8105224157235951985L;
    }

    // Per-instance cache of the session's SqlPackage, set on first use by getSqlPackage. It stays
    // null until then, so every access goes through that method rather than reading this field
    // directly.
    private SqlPackage sqlPackage;

    @Override
    public void initialize() {

    }

    // Delegates cursor creation to the session's SqlPackage and returns its Number unchanged;
    // resbase integer tells the runtime the result is integer-typed.
    @PackageImplFunction(name = "open_cursor", resbase = "integer")
    public ru.fentetec.platform.core.runtime.type.Number open_cursor() {
        return getSqlPackage().open_cursor();
    }

    // Answers from SqlPackage's own cursor state; this class keeps no record of which cursors are
    // open.
    @PackageImplFunction(name = "is_open", resbase = "boolean")
    public ru.fentetec.platform.core.runtime.type.Boolean is_open(
            @PackageImplFunctionParam(name = "c", base = "integer")
            ru.fentetec.platform.core.runtime.type.Number c) {
        return getSqlPackage().is_open(c);
    }

    // Has no PackageImplFunction annotation, unlike parse; the SQL text goes unchanged to
    // SqlPackage.check_sql.
    public void check_sql(Varchar2 sql) {
        getSqlPackage().check_sql(sql);
    }

    // Parses statement text given as varchar2 for cursor c. language_flag is passed through
    // untouched, so whatever meaning it has, including the native constant above, is applied in
    // SqlPackage.
    @PackageImplFunction(name = "parse")
    public void parse(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "statement", base = "varchar2")
                    Varchar2 statement,
            @PackageImplFunctionParam(name = "language_flag", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number language_flag) {
        getSqlPackage().parse(c, statement, language_flag);
    }

    // Multi-part form: the statement arrives as an index-by table of varchar2 pieces keyed by
    // Number, together with lb and ub bounds and the lfflg flag. How the pieces between the bounds
    // are combined, and what lfflg changes, is decided in SqlPackage. This overload has no
    // PackageImplFunction annotation.
    public void parse(
            ru.fentetec.platform.core.runtime.type.Number c,
            IndexByTable<ru.fentetec.platform.core.runtime.type.Number, Varchar2> statement,
            ru.fentetec.platform.core.runtime.type.Number lb,
            ru.fentetec.platform.core.runtime.type.Number ub,
            ru.fentetec.platform.core.runtime.type.Boolean lfflg,
            ru.fentetec.platform.core.runtime.type.Number language_flag
    ) {
        getSqlPackage().parse(c, statement, lb, ub, lfflg, language_flag);
    }

    // Same as the varchar2 form but with the text in a Clob; Java picks this overload by the
    // static type of statement.
    @PackageImplFunction(name = "parse")
    public void parse(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "statement", base = "clob")
                    Clob statement,
            @PackageImplFunctionParam(name = "language_flag", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number language_flag) {
        getSqlPackage().parse(c, statement, language_flag);
    }

    // The method is void, so col_cnt and desc_t, both declared dir out, are the only way
    // SqlPackage's column count and descriptions can reach the caller. They reach the caller
    // through the objects passed in.
    @PackageImplFunction(name = "describe_columns")
    public void describe_columns(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "col_cnt", dir = "out", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number col_cnt,
            @PackageImplFunctionParam(name = "desc_t", selfcase = "udt", dir = "out", base = "desc_tab")
                    desc_tab desc_t) {
        getSqlPackage().describe_columns(c, col_cnt, desc_t);
    }

    // Same shape as describe_columns, but the out argument is a desc_tab2 instead of a desc_tab.
    @PackageImplFunction(name = "describe_columns2")
    public void describe_columns2(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "col_cnt", dir = "out", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number col_cnt,
            @PackageImplFunctionParam(name = "desc_t", dir = "out", selfcase = "udt", base = "desc_tab2")
                    desc_tab2 desc_t) {
        getSqlPackage().describe_columns2(c, col_cnt, desc_t);
    }

    // Java overload resolution on the static type of column picks which define_column runs:
    // Varchar2 with a column_size here, then Number, Date and Clob below, none of which takes a
    // size.
    @PackageImplFunction(name = "define_column")
    public void define_column(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "position", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number position,
            @PackageImplFunctionParam(name = "column", base = "varchar2")
                    Varchar2 column,
            @PackageImplFunctionParam(name = "column_size", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number column_size) {
        getSqlPackage().define_column(c, position, column, column_size);
    }

    // Number column; no size argument, unlike the varchar2 form.
    @PackageImplFunction(name = "define_column")
    public void define_column(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "position", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number position,
            @PackageImplFunctionParam(name = "column", base = "number")
                    ru.fentetec.platform.core.runtime.type.Number column) {
        getSqlPackage().define_column(c, position, column);
    }

    @PackageImplFunction(name = "define_column")
    public void define_column(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "position", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number position,
            @PackageImplFunctionParam(name = "column", base = "date")
                    Date column) {
        getSqlPackage().define_column(c, position, column);
    }

    // Clob column, forwarded the same way as the Number and Date forms.
    @PackageImplFunction(name = "define_column")
    public void define_column(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "position", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number position,
            @PackageImplFunctionParam(name = "column", base = "clob")
                    Clob column) {
        getSqlPackage().define_column(c, position, column);
    }

    // Needs its own name because its Java parameters (Number, Number, Varchar2, Number) match the
    // varchar2 define_column exactly, so the two could not coexist as overloads; only the declared
    // base char tells them apart.
    @PackageImplFunction(name = "define_column_char")
    public void define_column_char(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "position", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number position,
            @PackageImplFunctionParam(name = "column", base = "char")
                    Varchar2 column,
            @PackageImplFunctionParam(name = "column_size", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number column_size) {
        getSqlPackage().define_column_char(c, position, column, column_size);
    }

    @Deprecated
    @PackageImplFunction(name = "bind_array")
    public void bind_array_number(
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "c_tab", selfcase = "udt", base = "number_table")
                    ru.fentetec.platform.core.runtime.type.Number c_tab)
    {

    }

    @Deprecated
    @PackageImplFunction(name = "bind_array")
    public void bind_array_varchar2(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "c_tab", selfcase = "udt", base = "varchar2_table")
                    ru.fentetec.platform.core.runtime.type.Number c_tab)
    {

    }

    @Deprecated
    @PackageImplFunction(name = "bind_array")
    public void bind_array_blob(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "c_tab", selfcase = "udt", base = "blob_table")
                    ru.fentetec.platform.core.runtime.type.Number c_tab)
    {
    }

    @Deprecated
    @PackageImplFunction(name = "bind_array")
    public void bind_array_clob(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "c_tab", selfcase = "udt", base = "clob_table")
                    ru.fentetec.platform.core.runtime.type.Number c_tab)
    {

    }

    // The wildcard IndexByTable<?,?> lets one method take a table of any key and element type.
    // Handling of those element types is left to SqlPackage.
    @SuppressWarnings("unchecked")
    public void bind_array(
            @PackageImplFunctionParam(name = "c", base = "integer") ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2") Varchar2 name,
            @PackageImplFunctionParam(name = "c_tab", selfcase = "udt", base = "varchar2_table") IndexByTable<?,?> tab) {
        getSqlPackage().bind_array(c, name, tab);
    }

    @Deprecated
    @PackageImplFunction(name = "bind_array")
    public void bind_array_number(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "c_tab", selfcase = "udt", base = "number_table")
                    ru.fentetec.platform.core.runtime.type.Number c_tab,
            @PackageImplFunctionParam(name = "index1", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number index1,
            @PackageImplFunctionParam(name = "index2", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number index2)
            {
    }

    @Deprecated
    @PackageImplFunction(name = "bind_array")
    public void bind_array_varchar2(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "c_tab", selfcase = "udt", base = "varchar_table")
                    ru.fentetec.platform.core.runtime.type.Number c_tab,
            @PackageImplFunctionParam(name = "index1", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number index1,
            @PackageImplFunctionParam(name = "index2", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number index2)
    {
    }

    @Deprecated
    @PackageImplFunction(name = "bind_array")
    public void bind_array_blob(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "c_tab", selfcase = "udt", base = "blob_table")
                    ru.fentetec.platform.core.runtime.type.Number c_tab,
            @PackageImplFunctionParam(name = "index1", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number index1,
            @PackageImplFunctionParam(name = "index2", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number index2)
    {
    }

    @Deprecated
    @PackageImplFunction(name = "bind_array")
    public void bind_array_clob(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "c_tab", selfcase = "udt", base = "clob_table")
                    ru.fentetec.platform.core.runtime.type.Number c_tab,
            @PackageImplFunctionParam(name = "index1", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number index1,
            @PackageImplFunctionParam(name = "index2", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number index2)
    {
    }

    // Range-limited form. K must be a table key that is both comparable and nullable, and both
    // bounds share that key type with tab, so the compiler rejects bounds whose type differs from
    // the table's key type. Which entries fall inside the range is decided by SqlPackage.
    public <K extends TableKey<K> & Comparable<K> & Nullable> void bind_array(
            ru.fentetec.platform.core.runtime.type.Number c,
            Varchar2 name,
            IndexByTable<K, ?> tab,
            K lowerBound,
            K upperBound
    ) {
        getSqlPackage().bind_array(c, name, tab, lowerBound, upperBound);
    }

    // Binds a varchar2 value to the placeholder called name; out_value_size goes through
    // unchanged, and the three-argument overload below omits it.
    @PackageImplFunction(name = "bind_variable")
    public void bind_variable(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", base = "varchar2")
                    Varchar2 value,
            @PackageImplFunctionParam(name = "out_value_size", base = "number")
                    ru.fentetec.platform.core.runtime.type.Number out_value_size) {
        getSqlPackage().bind_variable(c, name, value, out_value_size);
    }
    public void bind_variable(
            ru.fentetec.platform.core.runtime.type.Number c,
            Varchar2 name,
            Varchar2 value
    ){
        getSqlPackage().bind_variable(c, name, value);
    }

    // Positional counterpart: the placeholder is chosen by a plain int instead of a name. This and
    // the other int-position overloads carry no annotations, unlike the name-based ones.
    public void bind_variable(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            Varchar2 value
    ){
        getSqlPackage().bind_variable(c, position, value);
    }

    // Number value; the static type of value selects this overload, and the matching SqlPackage
    // overload receives it.
    @PackageImplFunction(name = "bind_variable")
    public void bind_variable(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", base = "number")
                    ru.fentetec.platform.core.runtime.type.Number value) {
        getSqlPackage().bind_variable(c, name, value);
    }
    public void bind_variable(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            ru.fentetec.platform.core.runtime.type.Number value
    ){
        getSqlPackage().bind_variable(c, position, value);
    }

    @PackageImplFunction(name = "bind_variable")
    public void bind_variable(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", base = "date")
                    Date value) {
        getSqlPackage().bind_variable(c, name, value);
    }
    public void bind_variable(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            Date value
    ){
        getSqlPackage().bind_variable(c, position, value);
    }

    // Raw with out_value_size goes to SqlPackage.bind_variable_raw, while the Raw form without a
    // size below goes to plain SqlPackage.bind_variable, so the two reach different SqlPackage
    // methods.
    @PackageImplFunction(name = "bind_variable_raw")
    public void bind_variable_raw(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", base = "raw")
                    Raw value,
            @PackageImplFunctionParam(name = "out_value_size", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number out_value_size) {
        getSqlPackage().bind_variable_raw(c, name, value, out_value_size);
    }

    @PackageImplFunction(name = "bind_variable")
    public void bind_variable(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", base = "raw")
                    Raw value) {
        getSqlPackage().bind_variable(c, name, value);
    }
    // Positional raw with size, forwarded to SqlPackage's positional bind_variable_raw.
    public void bind_variable_raw(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            Raw value,
            ru.fentetec.platform.core.runtime.type.Number out_value_size
    ){
        getSqlPackage().bind_variable_raw(c, position, value, out_value_size);
    }

    public void bind_variable(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            Raw value
    ){
        getSqlPackage().bind_variable(c, position, value);
    }

    @PackageImplFunction(name = "bind_variable")
    public void bind_variable(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", base = "clob")
                    Clob value) {
        getSqlPackage().bind_variable(c, name, value);
    }
    public void bind_variable(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            Clob value
    ){
        getSqlPackage().bind_variable(c, position, value);
    }

    @PackageImplFunction(name = "bind_variable")
    public void bind_variable(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", base = "blob")
                    Blob value) {
        getSqlPackage().bind_variable(c, name, value);
    }
    public void bind_variable(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            Blob value
    ){
        getSqlPackage().bind_variable(c, position, value);
    }

    // Separate name because its Java parameters (Number, Varchar2, Varchar2, Number) are identical
    // to the varchar2 bind_variable with out_value_size; only the declared base char tells them
    // apart.
    @PackageImplFunction(name = "bind_variable_char")
    public void bind_variable_char(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", base = "char")
                    Varchar2 value,
            @PackageImplFunctionParam(name = "out_value_size", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number out_value_size) {
        getSqlPackage().bind_variable_char(c, name, value, out_value_size);
    }

    // Same as above without out_value_size, which likewise matches the three-argument varchar2
    // bind_variable exactly.
    @PackageImplFunction(name = "bind_variable_char")
    public void bind_variable_char(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", base = "char")
                    Varchar2 value) {
        getSqlPackage().bind_variable_char(c, name, value);
    }

    // XmlType binding is the one bind_variable this class assembles itself. It resolves the
    // statement and parameter through SqlPackage, then hands them to the Service, because no
    // SqlPackage bind method is called with an XmlType here.
    public void bind_variable(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            XmlType value
    ){
        // Fetched once into a local, so the open check and both lookups use the same SqlPackage
        // instance.
        SqlPackage sql = getSqlPackage();
        // Runs before the lookups and before the Service check. A cursor that fails SqlPackage's
        // open check fails here even when no Service exists and bindxmltype would otherwise throw
        // NotImplemented.
        sql.checkCursorOpen(c);

        SqlPackage.SQLStatement st = sql.getStatement(c.getIntValue());
        // The statement must be resolved first, because getParameterByPosition searches the
        // statement it is given.
        SqlPackage.SQLParameter pr = sql.getParameterByPosition(st, position);

        // Only now is the Service consulted; a missing Service throws NotImplemented after the
        // cursor check and both lookups have already run.
        bindxmltype(st, pr, value);
    }

    // Reads the named bind variable's value into the passed Varchar2. The method is void, so that
    // object, declared dir out, is the only way the value reaches the caller.
    @PackageImplFunction(name = "variable_value")
    public void variable_value(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", dir = "out", base = "varchar2")
                    Varchar2 value) {
        getSqlPackage().variable_value(c, name, value);
    }
    public void variable_value(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            Varchar2 value
    ){
        getSqlPackage().variable_value(c, position, value);
    }

    // Mirrors the XmlType bind: the same open check and the same two lookups in the same order,
    // then the Service's getxmltype receives value.
    public void variable_value(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            XmlType value
    ){
        SqlPackage sql = getSqlPackage();
        sql.checkCursorOpen(c);

        SqlPackage.SQLStatement st = sql.getStatement(c.getIntValue());
        SqlPackage.SQLParameter pr = sql.getParameterByPosition(st, position);

        getxmltype(st, pr, value);
    }

    @PackageImplFunction(name = "variable_value")
    public  void variable_value(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", dir = "out", base = "number")
                    ru.fentetec.platform.core.runtime.type.Number value) {
        getSqlPackage().variable_value(c, name, value);
    }

    public void variable_value(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            ru.fentetec.platform.core.runtime.type.Number value
    ){
        getSqlPackage().variable_value(c, position, value);
    }

    @PackageImplFunction(name = "variable_value")
    public void variable_value(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", dir = "out", base = "date")
                    Date value) {
        getSqlPackage().variable_value(c, name, value);
    }
    public void variable_value(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            Date value
    ){
        getSqlPackage().variable_value(c, position, value);
    }

    // The name-based raw read goes to SqlPackage.variable_value_raw, while the unannotated
    // variable_value(c, name, Raw) below goes to SqlPackage.variable_value; the same arguments can
    // reach two different SqlPackage methods depending on which entry point is called.
    @PackageImplFunction(name = "variable_value_raw")
    public void variable_value_raw(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", dir = "out", base = "raw")
                    Raw value) {
        getSqlPackage().variable_value_raw(c, name, value);
    }

    public void variable_value(
            ru.fentetec.platform.core.runtime.type.Number c,
            Varchar2 name,
            Raw value
    ) {
        getSqlPackage().variable_value(c, name, value);
    }

    // Calls this class's own positional variable_value(c, position, Raw), which forwards to
    // SqlPackage.variable_value, so no positional variable_value_raw is ever called on SqlPackage
    // from here.
    public void variable_value_raw(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            Raw value
    ) {
        variable_value(c, position, value);
    }

    public void variable_value(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            Raw value
    ){
        getSqlPackage().variable_value(c, position, value);
    }

    @PackageImplFunction(name = "variable_value")
    public  void variable_value(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", dir = "out", base = "clob")
                    Clob value) {
        getSqlPackage().variable_value(c, name, value);
    }

    public void variable_value(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            Clob value
    ){
        getSqlPackage().variable_value(c, position, value);
    }

    @PackageImplFunction(name = "variable_value")
    public  void variable_value(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", dir = "out", base = "blob")
                    Blob value) {
        getSqlPackage().variable_value(c, name, value);
    }

    public void variable_value(
            ru.fentetec.platform.core.runtime.type.Number c,
            int position,
            Blob value
    ){
        getSqlPackage().variable_value(c, position, value);
    }

    // Separate name because its Java parameters are identical to the varchar2 variable_value by
    // name; only the method name distinguishes the char read.
    @PackageImplFunction(name = "variable_value_char")
    public  void variable_value_char(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "name", base = "varchar2")
                    Varchar2 name,
            @PackageImplFunctionParam(name = "value", dir = "out", base = "varchar2")
                    Varchar2 value) {
        getSqlPackage().variable_value_char(c, name, value);
    }

    // Runs cursor c through SqlPackage and returns its Number result unchanged; no
    // PackageImplFunction annotation is attached here.
    public ru.fentetec.platform.core.runtime.type.Number execute(
            ru.fentetec.platform.core.runtime.type.Number c
    ) {
        return getSqlPackage().execute(c);
    }

    // Returns SqlPackage's result as an integer-typed Number with no conversion in this class.
    @PackageImplFunction(name = "fetch_rows", resbase = "integer")
    public ru.fentetec.platform.core.runtime.type.Number fetch_rows(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c
    ) {
        return getSqlPackage().fetch_rows(c);
    }

    // Declared to the runtime as exact_ with default false, while the Java parameter is named
    // exact; the declared default lets runtime callers omit it, and Java callers without a flag
    // use the one-argument overload below.
    @PackageImplFunction(name = "execute_and_fetch", resbase = "integer")
    public ru.fentetec.platform.core.runtime.type.Number execute_and_fetch(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "exact_", base = "boolean", def = "false")
                    ru.fentetec.platform.core.runtime.type.Boolean exact
    ) {
        return getSqlPackage().execute_and_fetch(c, exact);
    }
    // Does not supply false itself but calls SqlPackage's own one-argument execute_and_fetch, so
    // any default applied to the missing flag is SqlPackage's.
    public ru.fentetec.platform.core.runtime.type.Number execute_and_fetch(
            ru.fentetec.platform.core.runtime.type.Number c
    ){
        return getSqlPackage().execute_and_fetch(c);
    }

    // Reads the column at the given position for cursor c into value. Like variable_value it is
    // void, so the out object is the only result.
    @PackageImplFunction(name = "column_value")
    public void column_value(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "position", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number position,
            @PackageImplFunctionParam(name = "value", dir = "out", base = "varchar2")
                    Varchar2 value) {
        getSqlPackage().column_value(c, position, value);
    }

    @PackageImplFunction(name = "column_value")
    public void column_value(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "position", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number position,
            @PackageImplFunctionParam(name = "value", dir = "out", base = "number")
                    ru.fentetec.platform.core.runtime.type.Number value) {
        getSqlPackage().column_value(c, position, value);
    }

    @PackageImplFunction(name = "column_value")
    public void column_value(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "position", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number position,
            @PackageImplFunctionParam(name = "value", dir = "out", base = "date")
                    Date value) {
        getSqlPackage().column_value(c, position, value);
    }

    @PackageImplFunction(name = "column_value")
    public void column_value(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "position", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number position,
            @PackageImplFunctionParam(name = "value", dir = "out", base = "clob")
                    Clob value) {
        getSqlPackage().column_value(c, position, value);
    }

    // Named apart from column_value because its Java parameters match the varchar2 column_value
    // exactly.
    @PackageImplFunction(name = "column_value_char")
    public void column_value_char(
            @PackageImplFunctionParam(name = "c", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c,
            @PackageImplFunctionParam(name = "position", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number position,
            @PackageImplFunctionParam(name = "value", dir = "out", base = "char")
                    Varchar2 value) {
        getSqlPackage().column_value_char(c, position, value);
    }

    // c is declared dir inout, the only in-out parameter in this class, and the same Number object
    // is passed on to SqlPackage.close_cursor.
    @PackageImplFunction(name = "close_cursor")
    public void close_cursor(
            @PackageImplFunctionParam(name = "c", dir = "inout", base = "integer")
                    ru.fentetec.platform.core.runtime.type.Number c
    ) {
        getSqlPackage().close_cursor(c);
    }

    // Always returns the Number from Null.toNumber() and touches neither SqlPackage nor the
    // Service; it carries no PackageImplFunction annotation.
    @Deprecated
    public ru.fentetec.platform.core.runtime.type.Number last_sql_function_code() {
        return Null.toNumber();
    }

    // Served by the Service rather than SqlPackage, so it returns a value only when a Service was
    // found at class load.
    @PackageImplFunction(name = "last_error_position", resbase = "integer")
    public ru.fentetec.platform.core.runtime.type.Number last_error_position() {
        if (INSTANCE == null) {
            throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_sql.Service.last_error_position()");
        }
        return INSTANCE.last_error_position();
    }

    // Public, unlike bindxmltype, and called by the positional XmlType variable_value after its
    // lookups. It does no cursor check of its own, so a direct caller must pass st and pr already
    // resolved.
    public void getxmltype(
            SqlPackage.SQLStatement st,
            SqlPackage.SQLParameter pr,
            XmlType value) {
        if (INSTANCE == null) {
            throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_sql.Service.getxmltype(...)");
        }
        INSTANCE.getxmltype(st, pr, value);
    }

    // Delegates to SqlPackage; this class stores no row counts of its own.
    @PackageImplFunction(name = "last_row_count", resbase = "integer")
    public ru.fentetec.platform.core.runtime.type.Number last_row_count() {
        return getSqlPackage().last_row_count();
    }

    // Returns the cached SqlPackage, asking SessionContext only on first use. Because the cache is
    // per instance and never cleared, an instance keeps using the SqlPackage of whichever session
    // was current at that first call.
    private SqlPackage getSqlPackage() {
        // If getPackage returns null, the field stays null and the lookup is repeated on the next
        // call.
        if (sqlPackage == null) {
            sqlPackage = SessionContext.get().getPackage(SqlPackage.class);
        }
        return sqlPackage;
    }

    // Private, and reached only from the positional XmlType bind_variable, which has already
    // checked the cursor and resolved st and pr before calling it.
    private void bindxmltype(
            SqlPackage.SQLStatement st,
            SqlPackage.SQLParameter pr,
            XmlType value
    ){
        if (INSTANCE == null) {
            throw new NotImplemented("ru.fentetec.platform.business.runtime.oracle.dbms_sql.Service.bindxmltype(...)");
        }
        INSTANCE.bindxmltype(st, pr, value);
    }

    // Extension point looked up through ServiceUtils for the XmlType transfers and
    // last_error_position, which this class does not route through SqlPackage. The two XmlType
    // methods receive an already resolved statement and parameter; last_error_position takes no
    // arguments.
    @SuppressWarnings("WeakerAccess")
    public interface Service {
        void getxmltype(SqlPackage.SQLStatement st, SqlPackage.SQLParameter pr, XmlType value);
        void bindxmltype(SqlPackage.SQLStatement st, SqlPackage.SQLParameter pr, XmlType value);
        ru.fentetec.platform.core.runtime.type.Number last_error_position();
    }
}
