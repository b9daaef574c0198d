/*
 * Emulates a dynamic-SQL cursor API on top of JDBC: a caller opens a numeric cursor, parses SQL
 * text into a JDBC statement, binds values by name or position, executes, then fetches rows and
 * reads column or OUT values, and finally closes the cursor. Instance maps keyed by cursor id tie
 * the steps together: cursorIds holds open ids, statements holds each parsed SQLStatement,
 * limitationOnSizeVariable holds per-column size limits, and fetchedRows counts fetched rows for
 * last_row_count. Parsing hands the text to QueryHelper and records, for each upper-cased
 * placeholder name, the JDBC positions it occupies. Bindings later set a value at every recorded
 * position. Most public operations first check that the cursor is open, and most need a prior
 * parse.
 */
package ru.fentetec.platform.business.runtime;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.fentetec.platform.business.runtime.exception.BindVariableDoesNotExistException;
import ru.fentetec.platform.business.runtime.exception.CollectionContainsNoElementsException;
import ru.fentetec.platform.business.runtime.exception.DynamicSqlException;
import ru.fentetec.platform.business.runtime.exception.InconsistentTypeException;
import ru.fentetec.platform.business.runtime.exception.InvalidCursorException;
import ru.fentetec.platform.business.runtime.exception.InvalidLengthVariableException;
import ru.fentetec.platform.business.runtime.exception.NoStatementParsedException;
import ru.fentetec.platform.business.runtime.exception.StatementIsNotSupportedException;
import ru.fentetec.platform.business.runtime.exception.VariableNotInSelectListTipsException;
import ru.fentetec.platform.business.runtime.util.MultiKey;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.connection.ConnectionService;
import ru.fentetec.platform.core.container.connection.session.initialization.InitSessionLevel;
import ru.fentetec.platform.core.container.util.ExceptionHelper;
import ru.fentetec.platform.core.container.util.QueryHelper;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.packages.constant;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.TooManyRowsException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.NClob;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Nullable;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.TableKey;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class SqlPackage extends Package {
	/**
	 * Looked up once when the class loads; it may be null, so both places that use it test for
	 * null before passing execute errors to it.
	 */
	private static final Service SERVICE = ServiceUtils.lookup(
			SqlPackage.Service.class
			, null, false);

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by the ranged bind_array when either bound is null.
	 */
	public static class InvalidIndexException extends CoreRuntimeException {
		private static final long serialVersionUID = 1L;

		public InvalidIndexException() {
			super(
				"invalid_index_in_dbms_sql_bind_array",
				-29250,
				"Неверный индекс, заданный в вызове dbms_sql.bind_array"
			);
		}
	}

	/**
	 * Thrown by the ranged bind_array when the lower bound is greater than the upper bound.
	 */
	public static class IndexOrderException extends CoreRuntimeException {
		private static final long serialVersionUID = 1L;

		public IndexOrderException() {
			super(
				"index_ordering_in_dbms_sql_bind_array",
				-29251,
				"Index1 больше чем Index2 в вызове dbms_sql.bind_array"
			);
		}
	}

	/**
	 * Thrown by the ranged bind_array when the table has no element at either bound key.
	 */
	public static class NoSpecifiedElementException extends CoreRuntimeException {
		private static final long serialVersionUID = 1L;

		public NoSpecifiedElementException() {
			super(
				"no_specified_element_in_dbms_sql_bind_array",
				-29252,
				"в позиции индекса отсутствует элемент набора при вызове dbms_sql.bind_array"
			);
		}
	}


	/**
	 * Adds no fields of its own; only the type name is separate.
	 */
	public static class desc_rec2 extends desc_rec {}

	/**
	 * Describes one result column; describe_columns creates one per column and stores it under the
	 * column's 1-based index.
	 */
	public static class desc_rec
	implements Clonable<desc_rec>  {
		public final Number COL_TYPE = new Number(0);
		public final Number COL_MAX_LEN = new Number(0);
		public final Varchar2 COL_NAME = new Varchar2();
		public final Number COL_NAME_LEN = new Number(0);
		public final Varchar2 COL_SCHEMA_NAME = new Varchar2();
		public final Number COL_SCHEMA_NAME_LEN = new Number(0);
		public final Number COL_PRECISION = new Number(0);
		public final Number COL_SCALE = new Number(0);
		public final Boolean COL_NULL_OK = new Boolean(true);

		/**
		 * The fields are final holders, so copying works by assigning into this record's existing
		 * holders rather than replacing them.
		 */
		public final void assign(desc_rec other) {
			this.COL_TYPE.assign(other.COL_TYPE);
			this.COL_NAME.assign(other.COL_NAME);
			this.COL_NAME_LEN.assign(other.COL_NAME_LEN);
			this.COL_SCHEMA_NAME.assign(other.COL_SCHEMA_NAME);
			this.COL_SCHEMA_NAME_LEN.assign(other.COL_SCHEMA_NAME_LEN);
			this.COL_PRECISION.assign(other.COL_PRECISION);
			this.COL_SCALE.assign(other.COL_SCALE);
			this.COL_NULL_OK.assign(other.COL_NULL_OK);
		}

		@Override
		public desc_rec copy() {
			desc_rec dr = new desc_rec();
			dr.assign(this);
			return dr;
		}
	}

	public static class desc_tab2 extends desc_tab {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Index-by table of column descriptions keyed by Number; createValue gives the base table a
	 * fresh empty desc_rec when it needs a new value.
	 */
	public static class desc_tab extends IndexByTable<Number, desc_rec>  {
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		public desc_tab() {
			// The traits pass a null Number and the value class to the base IndexByTable.
			super(new IndexByTable.TableTraits<Number, desc_rec>(Null.toNumber(), desc_rec.class)); 
		}
		@Override
		protected desc_rec createValue() { 
			return new desc_rec(); 
		}
		@Override
		public IndexByTable<Number, desc_rec> copy() {
			desc_tab tbl = new desc_tab();
			tbl.assign(this);
			return tbl;
		}
	}

	/**
	 * Number-keyed table of numbers; copy builds a new table and assigns this one's contents into
	 * it.
	 */
	public static class number_table
	extends IndexByTable<Number, ru.fentetec.platform.core.runtime.type.Number> {
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		public number_table() { 
			super(new IndexByTable.TableTraits<Number, ru.fentetec.platform.core.runtime.type.Number>(Null.toNumber(), ru.fentetec.platform.core.runtime.type.Number.class));
		}
		@Override
		protected ru.fentetec.platform.core.runtime.type.Number createValue() { 
			return new ru.fentetec.platform.core.runtime.type.Number();
		}
		@Override
		public number_table copy() {
			number_table tbl = new number_table();
			tbl.assign(this);
			return tbl;
		}
	}

	/**
	 * Number-keyed table of strings; same construction and copy pattern as number_table.
	 */
	public static class varchar2_table extends IndexByTable<Number, Varchar2> {
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		public varchar2_table() { 
			super(new IndexByTable.TableTraits<Number, Varchar2>(Null.toNumber(), Varchar2.class)); 
		}
		@Override
		protected Varchar2 createValue() {
			return new Varchar2(); 
		}
		@Override
		public varchar2_table copy() {
			varchar2_table tbl = new varchar2_table();
			tbl.assign(this);
			return tbl;
		}
	}

	/**
	 * Reuses the string table type from constant under this package's name.
	 */
	public static class varchar2s  extends constant.string_table {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Number-keyed table of Blob values, usable as a bind_array source.
	 */
	public static class blob_table extends IndexByTable<Number, Blob> {
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		public blob_table() { 
			super(new IndexByTable.TableTraits<Number, Blob>(Null.toNumber(), Blob.class)); 
		}
		@Override
		protected Blob createValue() {
			return new Blob(); 
		}
		@Override
		public blob_table copy() {
			blob_table tbl = new blob_table();
			tbl.assign(this);
			return tbl;
		}
	}

	/**
	 * Number-keyed table of Clob values, usable as a bind_array source.
	 */
	public static class clob_table extends IndexByTable<Number, Clob> {
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		public clob_table() { 
			super(new IndexByTable.TableTraits<Number, Clob>(Null.toNumber(), Clob.class)); 
		}
		@Override
		protected Clob createValue() {
			return new Clob(); 
		}
		@Override
		public clob_table copy() {
			clob_table tbl = new clob_table();
			tbl.assign(this);
			return tbl;
		}
	}

	/** Привязки переменных */
	private static abstract class SQLBinding<T> {
		/**
		 * Parsed parameter whose recorded positions all receive the value from get() when
		 * doBindings runs.
		 */
		protected SQLParameter par;
		public SQLBinding(SQLParameter par) {
			super();
			this.par = par;
		}
		/**
		 * doBindings calls next on every binding before it calls get on any, so next must set up
		 * the current value and reset must rewind to before the first one.
		 */
		abstract boolean isVector();
		abstract boolean next();
		abstract T get();
		abstract void reset();
	}

	/** Одно значение */
	private static class SQLBindingScalar<T> 
	extends SQLBinding<T> {
		/**
		 * The single bound value, returned on every get.
		 */
		T value;
		public SQLBindingScalar(SQLParameter par, T value) {
			super(par);
			this.value = value;
		}
		/**
		 * Always true, so a scalar never ends an iteration; only array bindings decide when
		 * doBindings reports that no data is left.
		 */
		boolean next() { 
			return true; 
		}
		@Override
		T get() {
			return value;
		}
		@Override
		boolean isVector() {
			return false;
		}
		/**
		 * Nothing advances, so there is nothing to rewind.
		 */
		@Override
		void reset() {
		}
	}

	/** Массив значений */
	private static abstract class  SQLBindingVector<T> 
	extends SQLBinding<T> {
		public SQLBindingVector(SQLParameter par) {
			super(par);
		}
		/**
		 * Returning true makes hasArrayBinding report an array, which sends execute down the batch
		 * path.
		 */
		boolean isVector() {
			return true;
		};
	}

	/** Vector on IndexByTable */
	private static class  SQLBindingVectorTable<T> 
	extends SQLBindingVector<T>  {
		/**
		 * Table being walked; key is the current element's key, bof means next has not yet been
		 * called, and eof means the walk has ended.
		 */
		IndexByTable<Number, T> tab;
		Number key;
		Number lowerBound, upperBound;
		boolean ranged = false;
		boolean bof = true;
		boolean eof = false;
		/**
		 * Clears the position so the next call to next starts again from the first key or the
		 * lower bound.
		 */
		@Override
		public void reset() {
			key = null;
			bof = true;
			eof = false;
		}
		public SQLBindingVectorTable(SQLParameter par, IndexByTable<Number, T> tab) {
			super(par);
			this.tab = tab;
			this.ranged = false;
		}
		public SQLBindingVectorTable(SQLParameter par, IndexByTable<Number, T> tab,
				Number lowerBound, Number upperBound) {
			this(par, tab);
			this.ranged = true;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
		}

		@Override
		boolean next() {
			if (eof) 
				return false;
			Number res; 
			if (bof) {
				bof = false;
				if (ranged)
					res = lowerBound; // с обоими границами
				else
					res = tab.first();
			} else
				res = tab.next(key);  
			// A null key from first() or next() means the table has no more elements.
			if (res.isNull_booleanValue())  {
				eof = true;
				return false; // конец массива
			}
			// In ranged mode, the walk also stops at the first key beyond the upper bound, even if
			// the table has more elements.
			if (ranged && res.gt(upperBound).booleanValue()) {
				eof = true;
				return false; // конец с границами
			}
			key = res;
			return true;
		}

		@Override
		T get() {
			// Gives null outside a walk: before the first next or after the end.
			if (bof || eof)
				return null;
			return tab.get(key);
		}
	}

	/** Разобранный запрос */
	public class SQLStatement {
		/**
		 * Holds the SQL text as QueryHelper rewrote it, not the caller's original text.
		 */
		private String sql;
		/**
		 * Its JDBC kind, chosen by parse from the leading keyword, decides which branch execute
		 * takes.
		 */
		private Statement statement;
		/**
		 * Set only when execute runs a select; fetch and column reads go through getResultset,
		 * which requires it to be set.
		 */
		private ResultSet resultset;
		/**
		 * Keyed by upper-case placeholder name; each entry lists every JDBC position where that
		 * name appears.
		 */
		private Map<String, SQLParameter> parameters;
		/**
		 * Ordered by binding key; binding again under the same key replaces the earlier binding.
		 */
		private TreeMap<String, SQLBinding<?>> bindings = new TreeMap<String, SQLBinding<?>>();
		public SQLStatement(String sql) {
			this.parameters = new HashMap<String, SQLParameter>();
			// The parser fills parameters while it rewrites the text, so the map is complete once
			// the constructor returns.
			this.sql = SQLParser.parse(sql, this.parameters);
		}
		/** Имеется ли в привязках массив? */
		public boolean hasArrayBinding() {
			// Any single array binding is enough to make execute use batch mode.
			for(SQLBinding<?> bind :bindings.values())
				if (bind.isVector())
					return true;
			return false;
		}
		public Statement getStatement() {
			return this.statement;
		}
		@SuppressWarnings("unchecked")
		public void bindArray(String name, SQLParameter par, IndexByTable<?, ?> tab) {
			// The cast assumes the table is keyed by Number, as SQLBindingVectorTable walks Number
			// keys.
			this.bindings.put(name, new SQLBindingVectorTable<Object>(par, (IndexByTable<Number, Object>)tab));
		}
		@SuppressWarnings("unchecked")
		public void bindArray(String name, SQLParameter par, IndexByTable<?, ?> tab, Number lowerBound, Number upperBound) {
			this.bindings.put(name, new SQLBindingVectorTable<Object>(par, (IndexByTable<Number, Object>)tab, lowerBound, upperBound));
		}
		public <T> void bindScalar(String name, SQLParameter par, T val) {
			// Stores the value object itself; whatever it holds when doBindings runs is what gets
			// sent.
			this.bindings.put(name, new SQLBindingScalar<T>(par, val));			
		}
		/** Ошибка привязки */
		private void bindTypeError(Object elem) {
			// Reports the runtime class of the element that has no matching bind branch.
			throw new CoreRuntimeException("Привязка типа "+elem.getClass().getCanonicalName()+" не поддерживается");
		}
		/** Привязка */
		private void bind(Object elem, int pos, boolean registerAsOut) {
			//.0. Регистрация
			if (registerAsOut) {
				// Registration casts to CallableStatement, so registerAsOut may only be true for
				// statements from prepareCall; execute passes true only in that branch.
				// Registration comes before the input value is set for the same position.
				if (elem instanceof Varchar2)
					StatementTools.registerVarchar2((CallableStatement)this.statement, pos);
				else if (elem instanceof Number)
					StatementTools.registerNumber((CallableStatement)this.statement, pos);
				else if (elem instanceof Date)
					StatementTools.registerDate((CallableStatement)this.statement, pos);
				else if (elem instanceof Raw)
					StatementTools.registerRaw((CallableStatement)this.statement, pos);
				else if (elem instanceof Clob)
					StatementTools.registerClob((CallableStatement)this.statement, pos);
				else if (elem instanceof Blob)
					StatementTools.registerBlob((CallableStatement)this.statement, pos);
				else if (elem instanceof NClob)
					StatementTools.registerNClob((CallableStatement)this.statement, pos);
				else
					bindTypeError(elem);
			}
			//.1. Данные
			if (elem instanceof Varchar2)
				StatementTools.setVarchar2((PreparedStatement)this.statement, pos
					, (Varchar2)elem);
			else if (elem instanceof Number)
				StatementTools.setNumber((PreparedStatement)this.statement, pos
					, (Number)elem);
			else if (elem instanceof Date)
				StatementTools.setDate((PreparedStatement)this.statement, pos
					, (Date)elem);
			else if (elem instanceof Raw)
				StatementTools.setRaw((PreparedStatement)this.statement, pos
					, (Raw)elem);
			else if (elem instanceof Clob)
				StatementTools.setClob((PreparedStatement)this.statement, pos
					, (Clob)elem);
			else if (elem instanceof Blob)
				StatementTools.setBlob((PreparedStatement)this.statement, pos
					, (Blob)elem);
			else
				bindTypeError(elem);
		}
		/** .1. Шаг привязки (или массив)
		   .2. Привязка с регистрацией (только для процедурных запросов)
		 * @return признак, что еще есть данные
		**/
		public boolean doBindings(boolean registerAsOut) {
			//.0. Подвигаем все подготовленные зависимости
			for(SQLBinding<?> bind :this.bindings.values()) 
				if (!bind.next())
					return false;
			//.1. Передача данных
			for(SQLBinding<?> bind : this.bindings.values()) 
				for (Integer i : bind.par.getPositions()) 
					bind(bind.get(), i, registerAsOut);
			// Reaching this point means every binding advanced, so each position now holds the
			// current element. With array bindings of 3 and 2 elements, the third call stops in
			// the first loop and returns false, so the batch gets 2 rows.
			return true;
		}
		/** Сброс привязки (для повтора шагов при привязке массивов) */
		public void resetBindings() {
			// Rewinds every binding so that a later execute walks the arrays from the start again;
			// execute calls this in a finally block after batching.
			for(SQLBinding<?> bind :this.bindings.values()) 
				bind.reset();
		}
	}

	/** Параметр */
	public static class SQLParameter {
		/** Позиции, на которые ссылается параметр */
		private List<Integer> positions = new ArrayList<Integer>();
		/**
		 * Returns the live list, to which the parser appends; a name used twice in the SQL ends up
		 * with two positions.
		 */
		public List<Integer> getPositions() {
			return this.positions;
		}
		/**
		 * Package-private, so only code in this class creates parameters.
		 */
		SQLParameter() {
		}
	};

	/**
	 * Callback that QueryHelper.replaceParameters invokes for each placeholder it finds; it
	 * collects positions into the shared parameters map.
	 */
	private static class SQLParser
	implements QueryHelper.ParameterFoundEventListener {
		private Map<String, SQLParameter> parameters;
		public SQLParser(Map<String, SQLParameter> parameters) {
			super();
			this.parameters = parameters;
		}
		/**
		 * Creates a parser over the caller's map, so the results land in that map, and returns the
		 * rewritten text.
		 */
		public static String parse(String sql, Map<String, SQLParameter> parameters) {
			SQLParser ps = new SQLParser(parameters);
			return QueryHelper.replaceParameters(sql, ps);
		}
		/**
		 * Замена параметра в строке запроса. Запоминает, на какую позицию
		 * ссылается каждый из параметров.
		 * @param name Найденное имя параметра
		 * @param position Позиция параметра
		 * @return Заменяющий текст
		 */
		@Override
		public String onParameterFound(String name, int position) {
			// Upper-casing makes :a and :A share one parameter; getParameter upper-cases lookup
			// names the same way.
			name = name.toUpperCase();
			//.1. Извлекаем параметр
			SQLParameter pr = this.parameters.get(name);
			//.2. Если такого нет, добавляем в список
			if (pr == null) {
				// The first occurrence of a name creates the parameter; later occurrences only add
				// positions.
				pr = new SQLParameter();
				this.parameters.put(name, pr);
			}
			//.3. Запоминаем позицию, на которую будет передаваться значение
			pr.getPositions().add(position);
			return "";
		}
	};

	// --------------------- Methods ----------------------

	// открыть новый курсор
	public Number open_cursor() {
		// Ids rise from 1 within this instance. Example: two opens return 1 and 2, and once every
		// cursor is closed, close_cursor resets the counter so the next open returns 1 again.
		maxCursorId++;
		cursorIds.add(maxCursorId);
		Number retVal = new Number(maxCursorId);
		// Clears any size limits left over from an earlier cursor that had the same id.
		clearColumnCursorSize(retVal);
		// Seeds the row count at 0; calcFetchedRows needs an existing entry to increment.
		this.fetchedRows.put(maxCursorId, 0);
		return retVal;
	}
	// состояние курсора
	public ru.fentetec.platform.core.runtime.type.Boolean is_open(Number c) {
		// Turns the exception from checkCursorOpen into FALSE instead of letting it propagate.
		try {
			this.checkCursorOpen(c);
			return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
		} catch (InvalidCursorException e) {
			return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
		}
	}
	// проверка sql на критичные команды
	public void check_sql(Varchar2 sql) {
		// The check applies only in scripts mode and outside an autonomous context; otherwise, and
		// for null or empty text, the method returns without checking.
		String s = null;
		if (!SessionContext.get().inScriptsMode())
			return;
		if (OperationContext.get().isAutonomousContext())
			return;
		if (sql != null)
			s = sql.getValue();
		if (s == null || s.length() == 0)
			return;
		// Lower-cases the text and removes all spaces, tabs and line breaks before matching.
		// Example: "  CREATE  table t" becomes "createtablet", which starts with create and
		// throws; "update x; COMMIT;" contains "commit;" and also throws.
		s = s.trim().toLowerCase()
			.replace("\n", "")
			.replace("\t", "")
			.replace("\r", "")
			.replace(" ", "");
		if (! (s.startsWith("create")
			|| s.startsWith("alter")
			|| s.contains("commit;")))
			return;
		throw new DynamicSqlException("!!! Ahtung! Ahtung! Commit!!!: " + sql.getValue());
	}

	// парсинг предложения sql,
	// В табличной форме можно передавать значения, начиная с нижнего lb до верхнего ub
	public void parse(Number c
		, Varchar2 statement
		, Number language_flag) {
		// Resets this cursor's row count to 0, then rejects a null statement before delegating to
		// the string parse.
		this.fetchedRows.put(c.getIntValue(), 0);
		if (statement.isNull_booleanValue())
			throw new StatementIsNotSupportedException();
		parse(c, statement.getValue());
	}

	public void parse(Number c
		, IndexByTable<Number, Varchar2> statement
		, Number lb
		, Number ub
		, Boolean lfflg
		, Number language_flag) {
		// Joins table elements keyed lb through ub into one statement, adding CR LF after each
		// element when lfflg is true. Example: lb=1, ub=3 with lfflg true gives e1, CR LF, e2, CR
		// LF, e3, CR LF.
		this.fetchedRows.put(c.getIntValue(), 0);
		// An empty table is rejected before any element is read.
		if (statement.count().getIntValue() == 0)
			throw new StatementIsNotSupportedException();
		String stmt = "";
		// The loop counter starts at lb-1 and adds 1 when building the key, so the keys read are
		// lb through ub inclusive.
		for(int i = lb.getIntValue() - 1; i < ub.getIntValue(); i++) {
			stmt += statement.get(new Number(i + 1)).getValue() + (lfflg.booleanValue() ? "\r\n" : "");
		}
		parse(c, stmt);
	}

	public void parse(Number c, Clob statement, Number language_flag) {
		// Same steps as the Varchar2 form, using the Clob's value as the statement text.
		this.fetchedRows.put(c.getIntValue(), 0);
		if (statement.isNull_booleanValue())
			throw new StatementIsNotSupportedException();
		parse(c, statement.getValue());
	}

	/** Парсинг statement
	 * @param c Курсор
	 * @param statement
	**/
	private void parse(Number c, String statement) {
		// The cursor must already be open; parse neither opens cursors nor creates ids.
		this.checkCursorOpen(c);
		Integer id = c.getIntValue();
		try {
			//.1. Удаляем, если уже был парсен
			removeStatement(id);
			//.2. Парсинг
			SQLStatement st = new SQLStatement(statement);
			// Normalized copy used only to classify the statement; the statement is prepared from
			// the rewritten text st.sql.
			String s = st.sql.trim().toLowerCase()
				.replace("\n", "")
				.replace("\t", "")
				.replace("\r", "")
				.replace(" ", "");
			// A select gets a scrollable, read-only PreparedStatement, text starting with create
			// gets a plain Statement, and anything else gets a CallableStatement. The describe and
			// define methods cast to PreparedStatement, so they need one of the first or last
			// kinds.
			if (s.startsWith("select"))
				st.statement = OperationContext.get()
					.getCurrentConnection()
					.prepareStatement(st.sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			else
				if (s.startsWith("create"))
					st.statement = OperationContext.get()
						.getCurrentConnection().createStatement();
				else
					st.statement = OperationContext.get()
						.getCurrentConnection().prepareCall(
							st.sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The new statement is stored only after preparation succeeds; the earlier statement
			// was already removed and closed at step 1.
			this.statements.put(id, st);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	// описание колонок курсора
	public void describe_columns(Number c, Number col_cnt, desc_tab desc_t) {
		// Reads metadata from the prepared statement, so it works right after parse, before
		// execute.
		this.checkCursorOpen(c);
		PreparedStatement ps = (PreparedStatement)getStatement(c.getIntValue()).getStatement();
		try {
			ResultSetMetaData md = ps.getMetaData();
			int colCount = md.getColumnCount();
			for(int i = 1; i <= colCount; i++) {
				String colName = md.getColumnName(i);
				String colSchName = md.getSchemaName(i);
				desc_rec dr = new desc_rec();
				// Maps each JDBC column type to a numeric code; types not listed leave COL_TYPE at
				// its initial 0.
				switch (md.getColumnType(i)) {
				case Types.NCHAR: case Types.CHAR:
					dr.COL_TYPE.assign(96);
					break;
				case Types.NVARCHAR: case Types.VARCHAR:
					dr.COL_TYPE.assign(1);
					break;
				case Types.ROWID:
					dr.COL_TYPE.assign(11);
					break;
				case Types.BINARY:
					dr.COL_TYPE.assign(23);
					break;
				case Types.NUMERIC: case Types.INTEGER:
					dr.COL_TYPE.assign(2);
					break;
				case Types.DATE:
					dr.COL_TYPE.assign(12);
					break;
				case Types.BLOB:
					dr.COL_TYPE.assign(113);
					break;
				case Types.CLOB:
					dr.COL_TYPE.assign(112);
					break;
				default:
					break;
				}
				dr.COL_NAME.assign(colName);
				dr.COL_NAME_LEN.assign(colName.length());
				dr.COL_SCHEMA_NAME.assign(colSchName);
				dr.COL_SCHEMA_NAME_LEN.assign(colSchName.length());
				dr.COL_PRECISION.assign(md.getPrecision(i));
				dr.COL_SCALE.assign(md.getScale(i));
				dr.COL_NULL_OK.assign(md.isNullable(i));
				// Entries are keyed 1 through the column count, matching JDBC column numbering.
				desc_t.set(new Number(i), dr);
			}
			// col_cnt is an output argument; it receives the column count after the table is
			// filled.
			col_cnt.assign(colCount);
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Same metadata walk and type-code mapping as describe_columns, writing into a desc_tab2.
	 */
	public void describe_columns2(Number c, Number col_cnt, desc_tab2 desc_t) {
		this.checkCursorOpen(c);
		PreparedStatement ps = (PreparedStatement)getStatement(c.getIntValue()).getStatement();
		try {
			ResultSetMetaData md = ps.getMetaData();
			int colCount = md.getColumnCount();
			for(int i = 1; i <= colCount; i++) {
				String colName = md.getColumnName(i);
				String colSchName = md.getSchemaName(i);
				desc_rec dr = new desc_rec();
				switch (md.getColumnType(i)) {
				case Types.NCHAR: case Types.CHAR:
					dr.COL_TYPE.assign(96);
					break;
				case Types.NVARCHAR: case Types.VARCHAR:
					dr.COL_TYPE.assign(1);
					break;
				case Types.ROWID:
					dr.COL_TYPE.assign(11);
					break;
				case Types.BINARY:
					dr.COL_TYPE.assign(23);
					break;
				case Types.NUMERIC: case Types.INTEGER:
					dr.COL_TYPE.assign(2);
					break;
				case Types.DATE:
					dr.COL_TYPE.assign(12);
					break;
				case Types.BLOB:
					dr.COL_TYPE.assign(113);
					break;
				case Types.CLOB:
					dr.COL_TYPE.assign(112);
					break;
				default:
					break;
				}
				dr.COL_NAME.assign(colName);
				dr.COL_NAME_LEN.assign(colName.length());
				dr.COL_SCHEMA_NAME.assign(colSchName);
				dr.COL_SCHEMA_NAME_LEN.assign(colSchName.length());
				dr.COL_PRECISION.assign(md.getPrecision(i));
				dr.COL_SCALE.assign(md.getScale(i));
				dr.COL_NULL_OK.assign(md.isNullable(i));
				desc_t.set(new Number(i), dr);
			}
			col_cnt.assign(colCount);
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Checks that the position is a real select-list column, then records column_size as that
	 * column's size limit.
	 */
	public void define_column(Number c, Number position, Varchar2 column, Number column_size) {
		this.checkPositionColumnCursor(c, position);
		// The stored limit later shortens values read by column_value, and makes the Number, Date
		// and Clob forms of column_value reject this position.
		setColumnCursorSize(c, position, column_size);
	}

	/**
	 * Only validates the position; no size limit is stored for number, date or clob columns.
	 */
	public void define_column(Number c, Number position, Number column) {
		this.checkPositionColumnCursor(c, position);
	}

	public void define_column(Number c, Number position, Date column) {
		this.checkPositionColumnCursor(c, position);
	}

	public void define_column(Number c, Number position, Clob column) {
		this.checkPositionColumnCursor(c, position);
	}

	/**
	 * Stores a size limit like define_column does; column_value_char uses it to cut and then pad
	 * the value.
	 */
	public void define_column_char(Number c, Number position, Varchar2 column, Number column_size) {
		this.checkPositionColumnCursor(c, position);
		setColumnCursorSize(c, position, column_size);
	}

	public void define_column_long(Number c, Number position) {
		this.checkPositionColumnCursor(c, position);
	}

	private void checkTableNonEmpty(IndexByTable<?, ?> tab) {
		// Rejects a null table, a null count, and an empty table, in that order.
		if (tab.isNull_booleanValue()) 
			throw new CoreRuntimeException("таблица не может быть null");
		if (tab.count().isNull_booleanValue())
			throw new CoreRuntimeException("размер таблицы не может быть null");
		if (tab.count().getIntValue()==0)
			throw new CollectionContainsNoElementsException();
	}


	/**
	 * Binds the whole table; execute walks it from its first key until the keys run out.
	 */
	public void bind_array(Number c, Varchar2 name, IndexByTable<?, ?> tab) {
		this.checkCursorOpen(c);
		this.checkTableNonEmpty(tab);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameter(st, name.getValue());
		st.bindArray(name.getValue(), pr, tab);
	}

	public <K extends TableKey<K> & Comparable<K> & Nullable> 
	void bind_array(Number c, Varchar2 name, IndexByTable<K, ?> tab, K lowerBound, K upperBound) {
		this.checkCursorOpen(c);
		// The key type is generic, but only Number bounds are accepted.
		if (!(lowerBound instanceof Number) || !(upperBound instanceof Number))
			throw new CoreRuntimeException("Параметры #4,5 bind_array должны быть числовыми");
		Number lb = (Number)lowerBound, ub = (Number)upperBound;
		if (lowerBound == null || lb.isNull_booleanValue())
			throw new InvalidIndexException();
		if (upperBound == null || ub.isNull_booleanValue())
			throw new InvalidIndexException();
		// Bounds are checked before the keys' existence. Example: bounds 5 and 3 raise
		// IndexOrderException even if both keys exist.
		if (lb.gt(ub).booleanValue())
			throw new IndexOrderException();
		// The walk starts at the lower bound itself, so that key must exist in the table.
		if (!tab.exists(lowerBound).getValue())
			throw new NoSpecifiedElementException();
		if (!tab.exists(upperBound).getValue())
			throw new NoSpecifiedElementException();
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameter(st, name.getValue());
		// Both bounds are rounded to zero decimal places after the checks and before they are
		// stored in the binding.
		lb = lb.round(new Number(0));
		ub = ub.round(new Number(0));
		st.bindArray(name.getValue(), pr, tab, lb, ub);
	}

	private <T> void bindScalarByName(Number c, Varchar2 name, T value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameter(st, name.getValue());
		st.bindScalar(name.getValue(), pr, value);
	}

	/**
	 * Stores the binding under the decimal text of the position, e.g. "3"; the parameter found is
	 * the one whose positions include 3.
	 */
	private <T> void bindScalarByPos(Number c, int position, T value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameterByPosition(st, position);
		st.bindScalar(String.valueOf(position), pr, value);
	}
	/**
	 * Delegates to the three-argument form that binds by name.
	 */
	public void bind_variable(Number c, Varchar2 name, Varchar2 value, Number out_value_size) {
		bind_variable(c, name, value);
	}

	public void bind_variable(Number c, Varchar2 name, Varchar2 value) {
		bindScalarByName(c, name, value);
	}

	public void bind_variable(Number c, int position, Varchar2 value) {
		bindScalarByPos(c, position, value);
	}

	public void bind_variable(Number c, Varchar2 name, Number value) {
		bindScalarByName(c, name, value);
	}

	public void bind_variable(Number c, int position, Number value) {
		bindScalarByPos(c, position, value);
	}

	public void bind_variable(Number c, Varchar2 name, Date value) {
		bindScalarByName(c, name, value);
	}

	public void bind_variable(Number c, int position, Date value) {
		bindScalarByPos(c, position, value);
	}

	/**
	 * Delegates to the name-based Raw bind.
	 */
	public void bind_variable_raw(Number c, Varchar2 name, Raw value, Number out_value_size) { 
		bind_variable(c, name, value);
	}

	public void bind_variable(Number c, Varchar2 name, Raw value) {
		bindScalarByName(c, name, value);
	}

	public void bind_variable_raw(Number c, int position, Raw value, Number out_value_size) {
		bind_variable(c, position, value);
	}

	public void bind_variable(Number c, int position, Raw value) {
		bindScalarByPos(c, position, value);
	}

	public void bind_variable(Number c, Varchar2 name, Clob value) {
		bindScalarByName(c, name, value);
	}

	public void bind_variable(Number c, int position, Clob value) {
		bindScalarByPos(c, position, value);
	}

	public void bind_variable(Number c, Varchar2 name, Blob value) {
		bindScalarByName(c, name, value);
	}

	public void bind_variable(Number c, int position, Blob value) {
		bindScalarByPos(c, position, value);
	}

	public void bind_variable_char(Number c, Varchar2 name, Varchar2 value, Number out_value_size) {
		bind_variable_char(c, name, value);
	}

	public void bind_variable_char(Number c, Varchar2 name, Varchar2 value) {
		bind_variable(c, name, value);
	}

	/**
	 * Reads an OUT value after execute; getVarchar2 casts the statement to CallableStatement, so
	 * this needs a statement that parse prepared as a call.
	 */
	public void variable_value(Number c, Varchar2 name, Varchar2 value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameter(st, name.getValue());
		getVarchar2(st, pr, value);
	}

	/**
	 * Same read as the name form, but finds the parameter by one of its recorded positions.
	 */
	public void variable_value(Number c, int position, Varchar2 value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameterByPosition(st, position);
		getVarchar2(st, pr, value);
	}

	public void variable_value(Number c, Varchar2 name, Number value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameter(st, name.getValue());
		getNumber(st, pr, value);
	}

	public void variable_value(Number c,int position, Number value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameterByPosition(st, position);
		getNumber(st, pr, value);
	}

	public void variable_value(Number c, Varchar2 name, Date value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameter(st, name.getValue());
		getDate(st, pr, value);
	}

	public void variable_value(Number c, int position, Date value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameterByPosition(st, position);
		getDate(st, pr, value);
	}

	/**
	 * Delegates to variable_value for a Raw target.
	 */
	public void variable_value_raw(Number c, Varchar2 name, Raw value) {
		variable_value(c, name, value);
	}

	public void variable_value(Number c, Varchar2 name, Raw value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameter(st, name.getValue());
		getRaw(st, pr, value);
	}

	public void variable_value_raw(Number c, int position, Raw value) {
		variable_value(c, position, value);
	}

	public void variable_value(Number c, int position, Raw value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameterByPosition(st, position);
		getRaw(st, pr, value);
	}

	public void variable_value(Number c, Varchar2 name, Clob value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameter(st, name.getValue());
		getClob(st, pr, value);
	}

	public void variable_value(Number c, int position, Clob value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameterByPosition(st, position);
		getClob(st, pr, value);
	}

	public void variable_value(Number c, Varchar2 name, Blob value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameter(st, name.getValue());
		getBlob(st, pr, value);
	}

	public void variable_value(Number c, int position, Blob value) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		SQLParameter pr = getParameterByPosition(st, position);
		getBlob(st, pr, value);
	}

	/**
	 * Delegates to the Varchar2 variable_value.
	 */
	public void variable_value_char(Number c, Varchar2 name, Varchar2 value) {
		variable_value(c, name, value);
	}

	/**
	 * Runs the parsed statement. Call statements run once or as a batch, selects open a result
	 * set, and create scripts run directly. Returns the update or batch-count total, or 0 for
	 * selects and scripts.
	 */
	public Number execute(Number c) {
		this.checkCursorOpen(c);
		SQLStatement st = getStatement(c.getIntValue());
		Connection cn = null;
		try {
			cn = OperationContext.get().getCurrentConnection();
			// Before running, the connection gets session initialization when the session is
			// authenticated, and receives the user context items in every case.
			if (SessionContext.get().isAuthenticated())
				ConnectionService.setInitializationLevel(cn, InitSessionLevel.MEDIUM_INITIALIZATION);
			SessionContext.get().uploadUserContextItems(cn);
			int res = 0;
			// CallableStatement is tested first because it is a subtype of PreparedStatement and
			// would otherwise fall into the select branch.
			if (st.getStatement() instanceof CallableStatement) {
				CallableStatement cs = (CallableStatement)st.getStatement();
				// .1. If not bindings - execute simply
				if (!st.hasArrayBinding()) {
					// Single run: every bound position is registered as OUT and given its value,
					// so variable_value can read results afterwards.
					st.doBindings(true);
					res = cs.executeUpdate();
				}
				// .2. If array bindings - loop over bindings and execute batch
				else {
					try {
						// Each successful doBindings adds one batch row; OUT registration is off
						// in this mode.
						while (st.doBindings(false))
							cs.addBatch();
					} finally {
						// Runs even when addBatch fails, so the next execute walks the arrays from
						// the start.
						st.resetBindings();
					}
					// The returned count is the sum of the batch counts. Example: counts 1, 1 and
					// 0 give 2.
					int results[] = cs.executeBatch();
					// summary result 
					if (results != null)
						for(int r : results)
							res += r;
				}
			} else
				if (st.getStatement() instanceof PreparedStatement) {
					PreparedStatement ps = (PreparedStatement)st.getStatement();
					// Array bindings are refused for selects; only the call branch batches.
					if (st.hasArrayBinding())
						throw new CoreRuntimeException("В запросах bind array недопустимо");
					st.doBindings(false);
					// select set resultset
					st.resultset = ps.executeQuery();
					// The result set now holds the rows; the returned count for a select is 0.
					res = 0;
				} 
			else {
				// script
				st.getStatement().execute(st.sql);
				// The plain Statement runs the rewritten text without bindings; the returned count
				// is 0.
				res = 0;
			}
			// Id -1 never belongs to a cursor, so last_row_count returns 0 until the next fetch,
			// and this cursor's count starts again at 0.
			this.lastFetchedCursorId = -1;
			this.fetchedRows.put(c.getIntValue(), 0);
			return new Number(res);
		} catch (SQLException e) {
			// The optional Service sees the raw SQLException before it is converted and rethrown.
			if (SERVICE != null)
				SERVICE.handleExecuteException(e);
			throw ExceptionHelper.convert(e);
		}
	}

	// доставить строки запроса
	public Number fetch_rows(Number c) {
		// Moves the result set forward by one row and returns 1 if a row was found, else 0; the
		// row count grows only when a row was found. Needs an executed select.
		this.checkCursorOpen(c);
		ResultSet rs = getResultset(c.getIntValue());
		try {
			boolean next = rs.next();
			if (next) {
				calcFetchedRows(c);
			}
			return new Number(next ? 1 : 0);
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
	}

	// выполнение запроса (как execute) + осуществления доставки строк (как fetch_rows)
	public Number execute_and_fetch(Number c, Boolean exact) {
		// A null exact flag means no row-count check is made.
		if (exact == null)
			exact = Boolean.FALSE;
		// выполнение
		this.execute(c);
		// доставка
		ResultSet rs = getResultset(c.getIntValue());
		try {
			boolean next = rs.next();
			// With exact set, a result set that is not on its last row after the first next raises
			// TooManyRowsException.
			if (exact.booleanValue() && !rs.isLast()) {
				throw new TooManyRowsException();
			}
			calcFetchedRows(c);
			return new Number(next ? 1 : 0);
		} catch (SQLException e) {
			if (SERVICE != null)
				SERVICE.handleExecuteException(e);
			throw ExceptionHelper.convert(e);
		}
	}

	public Number execute_and_fetch(Number c) {
		return execute_and_fetch(c, null);
	}

	// сохранение значение колонки в переменной клиента
	private void column_value_varchar(Number c, Number position, Varchar2 value) {
		// Reads the column through getString whatever its SQL type; callers then apply their own
		// size handling.
		this.checkCursorOpen(c);
		ResultSet rs = getResultset(c.getIntValue());
		try {
			value.assign(rs.getString(position.getIntValue()));
		} catch (SQLException e) {
			// A SQLException with error code 17012 becomes InconsistentTypeException; all other
			// codes are wrapped in CoreRuntimeException.
			if (e.getErrorCode() == 17012)
				throw new InconsistentTypeException();
			throw new CoreRuntimeException(e);
		}
	}

	public void column_value(Number c, Number position, Varchar2 value) {
		column_value_varchar(c, position, value);
		// Shortens the value to the limit that define_column set for this position, if one exists.
		cutColumnCursor(c, position, value);
	}

	public void column_value(Number c, Number position, Number value) {
		this.checkCursorOpen(c);
		// A column that has a size limit was defined as character, so reading it as a number is
		// refused.
		this.checkColumnCursorSizeNotExists(c, position);
		ResultSet rs = getResultset(c.getIntValue());
		try {
			value.assign(rs.getBigDecimal(position.getIntValue()));
		} catch (SQLException e) {
			if (e.getErrorCode() == 17012)
				throw new InconsistentTypeException();
			throw new CoreRuntimeException(e);
		}		
	}

	public void column_value(Number c, Number position, Date value) {
		this.checkCursorOpen(c);
		this.checkColumnCursorSizeNotExists(c, position);
		ResultSet rs = getResultset(c.getIntValue());
		try {
			// Read as a timestamp, so the time of day is passed to the Date along with the date.
			value.assign(rs.getTimestamp(position.getIntValue()));
		} catch (SQLException e) {
			if (e.getErrorCode() == 17012)
				throw new InconsistentTypeException();
			throw new CoreRuntimeException(e);
		}
	}

	public void column_value(Number c, Number position, Clob value) {
		this.checkCursorOpen(c);
		this.checkColumnCursorSizeNotExists(c, position);
		ResultSet rs = getResultset(c.getIntValue());
		try {
			value.assign(rs.getClob(position.getIntValue()));
		} catch (SQLException e) {
			if (e.getErrorCode() == 17012)
				throw new InconsistentTypeException();
			throw new CoreRuntimeException(e);
		}
	}

	public void column_value_char(Number c, Number position, Varchar2 value) {
		column_value_varchar(c, position, value);
		cutColumnCursorChar(c, position, value);
		// After cutting, a value shorter than its declared size is padded on the right with
		// spaces. Example: size 5 and "ab" give "ab" followed by three spaces.
		if (value != null && value.length().lt(value.getSize()).booleanValue()) 
			value.assign(value.rpad(value.getSize(), " "));
	}

	public void column_value_long(Number c, Number position, Number length, Number offset
		, Varchar2 value
		, Number value_length) {
		// Reads the column text through column_value_varchar.
		column_value_varchar(c, position, value);
	}

	// закрытие курсора
	public void close_cursor(Number c) {
		// Clears size limits and closes the statement before the id is removed.
		this.checkCursorOpen(c);
		clearColumnCursorSize(c);
		try {
			removeStatement(c.getIntValue());
		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}
		// Removes the id as an object from the collection of open ids.
		this.cursorIds.remove(c.getIntValue());
		this.fetchedRows.remove(c.getIntValue());
		// When the last cursor closes, the id counter and all row counts reset, so the next
		// open_cursor returns 1.
		if (this.cursorIds.isEmpty()) { 
			this.maxCursorId = 0; 
			this.fetchedRows.clear();
		}
		// Sets the caller's cursor variable to null, so is_open on it then returns FALSE.
		c.assign(Null.toNumber());
	}

	/** Функция, возвращающая код последней SQL-функции */
	@Deprecated
	public Number last_sql_function_code() {
		// Always returns a null Number.
		return Null.toNumber();
	}



	//---------------------------------------------------------------------
	//                   Дополнительные методы для работы с
	//                   курсорами
	//---------------------------------------------------------------------

	// проверка открытости курсора
	public void checkCursorOpen(Number c) {
		// если курсор не открыт в текущей сессии
		// возбуждаем исключение
		if (c.isNull_booleanValue() || !this.cursorIds.contains(c.getIntValue()))
			throw new InvalidCursorException();
	}

	// проверка позиции колонки в курсоре
	private void checkPositionColumnCursor(Number c, Number position) {
		// Position must be at least 1 and at most the statement's column count, taken from
		// metadata; the statement must be a PreparedStatement.
		if (position.le(0).booleanValue())
			throw new VariableNotInSelectListTipsException();
		this.checkCursorOpen(c);
		PreparedStatement ps = (PreparedStatement)getStatement(c.getIntValue()).getStatement();
		try {
			ResultSetMetaData md = ps.getMetaData();
			int colCount = md.getColumnCount();
			// если номер колонки превысил количество колонок в курсоре
			if (position.gt(colCount).booleanValue())
				throw new VariableNotInSelectListTipsException();
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}

	// очистка ограничений по размеру колонок
	private void clearColumnCursorSize(Number c) {
		/** Номер колонки */
		// Очищаем все идентификаторы, соответствующие курсору
		int idx = 1;
		// Walks positions upward from 1 and stops at the first position that has no entry.
		MultiKey key = new MultiKey(c.getIntValue(), idx);
		if (this.limitationOnSizeVariable.containsKey(key)) {
			// Выходим, если такого нет
			this.limitationOnSizeVariable.remove(key);
			idx++;
			key = new MultiKey(c.getIntValue(), idx);
			while (this.limitationOnSizeVariable.containsKey(key)) {
				this.limitationOnSizeVariable.remove(key);
				idx++;
				key = new MultiKey(c.getIntValue(), idx);
			}
		}
	}

	// добавление ограничений по размеру колонки
	private void setColumnCursorSize(Number c, Number position, Number column_size) {
		// Negative sizes are rejected; zero is accepted and handled in cutColumnCursorChar.
		if (column_size.lt(0).booleanValue())
			throw new InvalidLengthVariableException();
		MultiKey key = new MultiKey(c.getIntValue(), position.getIntValue());
		this.limitationOnSizeVariable.put(key, column_size.getIntValue());
	}

	// проверка на наличие ограничений по размеру колонки
	private void checkColumnCursorSizeNotExists(Number c, Number position) {
		MultiKey key = new MultiKey(c.getIntValue(), position.getIntValue());
		if (this.limitationOnSizeVariable.containsKey(key))
			throw new InconsistentTypeException();
	}

	// обрезка по размерам колонки (как substr(1, column_size))
	private void cutColumnCursor(Number c, Number position, Varchar2 value) {
		if (value == null || value.isNull_booleanValue())
			return;
		MultiKey key = new MultiKey(c.getIntValue(), position.getIntValue());
		// Keeps the first n characters, as substr(1, n) does. Example: limit 3 and "abcdef" give
		// "abc"; null values are left as they are.
		if (this.limitationOnSizeVariable.containsKey(key)) 
			value.assign(value.substr(1, this.limitationOnSizeVariable.get(key)));
	}

	// обрезка по размерам колонки (как substr(1, column_size))
	private void cutColumnCursorChar(Number c, Number position, Varchar2 value) {
		if (value == null || value.isNull_booleanValue())
			return;
		MultiKey key = new MultiKey(c.getIntValue(), position.getIntValue());
		if (this.limitationOnSizeVariable.containsKey(key)) {
			int sizeColumn = this.limitationOnSizeVariable.get(key);
			// A zero limit on a variable with a positive declared size gives a single space
			// instead of an empty string.
			if (sizeColumn == 0 && value.getSize() > 0)
				value.assign(" ");
			else
				value.assign(value.substr(1, sizeColumn));
		}
	}

	private ResultSet getResultset(Integer id) {
		// Null until execute runs a select on this cursor, so fetching before that raises
		// NoStatementParsedException.
		ResultSet rs = getStatement(id).resultset; 
		if (rs == null)
			throw new NoStatementParsedException();
		return rs;
	}

	public SQLStatement getStatement(Integer id) {
		SQLStatement st = statements.get(id);
		// A cursor that is open but not yet parsed has no entry here.
		if (st == null) throw new NoStatementParsedException();
		return st;
	}

	/** Получить параметр по имени */
	private SQLParameter getParameter(SQLStatement st, String name) {
		//.1. Нормализация имени (все заглавными, откидываем :)
		if (name != null) {
			// Normalizes the lookup the way the parser stores names. Example: ":x" becomes "X".
			if (name.startsWith(":"))
				name = name.substring(1);
			name = name.toUpperCase();
		}
		//.2. Ищем параметр
		SQLParameter pr = st.parameters.get(name); 
		if (pr == null)
			throw new BindVariableDoesNotExistException();
		return pr;
	}

	/** Получить параметр по позиции */
	public SQLParameter getParameterByPosition(SQLStatement st, int position) {
		//.1. Ищем параметр, ссылающийся на позицию
		for(SQLParameter pr : st.parameters.values()) 
			if (pr.getPositions().contains(position))
				return pr;
		//.2. Ничего не нашли:(
		throw new BindVariableDoesNotExistException();
	}

	/** Удаление подготовленного запроса курсора */
	private void removeStatement(Integer id) throws SQLException {
		// Closes the JDBC statement before removing the entry, so a re-parse or close never keeps
		// an open statement.
		if (statements.containsKey(id)) {
			SQLStatement st = statements.get(id);
			st.getStatement().close();
			statements.remove(id);
		}
	}

	/**
	 * One position is read directly. With several positions, each is read in order, and value ends
	 * up holding the last non-null result. Example: positions 2 and 5 with null at 2 and 'a' at 5
	 * give 'a'.
	 */
	private void getVarchar2(SQLStatement st, SQLParameter pr, Varchar2 value) {
		CallableStatement cs = (CallableStatement)st.getStatement();
		if (pr.getPositions().size()==1)
			StatementTools.getVarchar2(cs, pr.getPositions().get(0), value);
		else {
			//	Если позиций несколько - идем зависимым способом
			Varchar2 result = Null.toVarchar2();
			for(Integer i : pr.getPositions()) {
				StatementTools.getVarchar2(cs, i, result);
				if (!result.isNull_booleanValue())
					value.assign(result);
			}
		}
	}
	/**
	 * Same reading rule as getVarchar2, for numbers.
	 */
	private void getNumber(SQLStatement st, SQLParameter pr, Number value) {
		CallableStatement cs = (CallableStatement)st.getStatement();
		if (pr.getPositions().size()==1)
			StatementTools.getNumber(cs, pr.getPositions().get(0), value);
		else {
			//		Если позиций несколько - идем зависимым способом
			Number result = Null.toNumber();
			for(Integer i : pr.getPositions()) {
				StatementTools.getNumber(cs, i, result);
				if (!result.isNull_booleanValue())
					value.assign(result);
			}
		}
	}
	/**
	 * Same reading rule as getVarchar2, for dates.
	 */
	private void getDate(SQLStatement st, SQLParameter pr, Date value) {
		CallableStatement cs = (CallableStatement)st.getStatement();
		if (pr.getPositions().size()==1)
			StatementTools.getDate(cs, pr.getPositions().get(0), value);
		else {
		//	Если позиций несколько - идем зависимым способом
			Date result = Null.toDate();
			for(Integer i : pr.getPositions()) {
				StatementTools.getDate(cs, i, result);
				if (!result.isNull_booleanValue())
					value.assign(result);
			}
		}
	}
	/**
	 * Same reading rule as getVarchar2, for raw values.
	 */
	private void getRaw(SQLStatement st, SQLParameter pr, Raw value) {
		CallableStatement cs = (CallableStatement)st.getStatement();
		if (pr.getPositions().size()==1)
			StatementTools.getRaw(cs, pr.getPositions().get(0), value);
		else {
			//		Если позиций несколько - идем зависимым способом
			Raw result = Null.toRaw();
			for(Integer i : pr.getPositions()) {
				StatementTools.getRaw(cs, i, result);
				if (!result.isNull_booleanValue())
					value.assign(result);
			}
		}
	}
	/**
	 * Same reading rule as getVarchar2, for Clob values.
	 */
	private void getClob(SQLStatement st, SQLParameter pr, Clob value) {
		CallableStatement cs = (CallableStatement)st.getStatement();
		if (pr.getPositions().size()==1)
			StatementTools.getClob(cs, pr.getPositions().get(0), value);
		else {
			//		Если позиций несколько - идем зависимым способом
			Clob result = Null.toClob();
			for(Integer i : pr.getPositions()) {
				StatementTools.getClob(cs, i, result);
				if (!result.isNull_booleanValue())
					value.assign(result);
			}
		}
	}
	/**
	 * Same reading rule as getVarchar2, for Blob values.
	 */
	private void getBlob(SQLStatement st, SQLParameter pr, Blob value) {
		CallableStatement cs = (CallableStatement)st.getStatement();
		if (pr.getPositions().size()==1)
			StatementTools.getBlob(cs, pr.getPositions().get(0), value);
		else {
			//		Если позиций несколько - идем зависимым способом
			Blob result = Null.toBlob();
			for(Integer i : pr.getPositions()) {
				StatementTools.getBlob(cs, i, result);
				if (!result.isNull_booleanValue())
					value.assign(result);
			}
		}
	}

	public Number last_row_count() {
		// Rows fetched on the cursor fetched most recently; 0 after execute sets the id to -1, and
		// 0 once that cursor is closed.
		return new Number(this.fetchedRows.getOrDefault(this.lastFetchedCursorId, 0));
	}

	// --------------------- Methods ----------------------

	@Override
	public void initialize() {}

	// --------------------- ServiceMethods ----------------------

	public static interface Service {

		/**
		 * Обработчик ошибок при выполнении операторов.
		 * @param e тело возникшего SQLException при execute
		 */
		public void handleExecuteException(SQLException e);

	}

	//последний cursor_id фетча и количество выбранных записей
	private Map<Integer, Integer> fetchedRows= new HashMap<>();
	/**
	 * Cursor id of the latest counted fetch; execute sets it to -1.
	 */
	private Integer lastFetchedCursorId = 0;

	//счетчик поставляемых рядов
	private void calcFetchedRows(Number curId) {
		// Increments an existing count, so an entry must already exist; open_cursor, parse and
		// execute all seed it with 0.
		this.lastFetchedCursorId = curId.getIntValue();
		this.fetchedRows.compute(this.lastFetchedCursorId, (k, v) -> v + 1);
	}

	// --------------------- Fields ----------------------

	// максимальное созданный идентификатор курсора в данной сессии
	private Integer maxCursorId = 0;
	// коллекция всех существующих курсоров
	private Collection<Integer> cursorIds = new ArrayList<Integer>();
	// коллекции подготовленных запросов, созданные на сервере
	//НЕТ ПОТОКОБЕЗОПАСНОСТИ!!
	private Map<Integer, SQLStatement> statements = new HashMap<>();
	// ограничения по размерам колонок (как substr(1, column_size))
	private Map<MultiKey, Integer> limitationOnSizeVariable = new HashMap<MultiKey, Integer>();

	// -------------------- Constants ---------------------
	public static final Number v6 = new Number(0);
	/**
	 * Numeric constants: v6 is 0, NATIVE is 1 and v7 is 2.
	 */
	public static final Number NATIVE = new Number(1);
	public static final Number v7 = new Number(2);

}
