package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.RowId;
import ru.fentetec.platform.core.runtime.type.TableKey;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * <pre>
 *   Системный пакет CONSTANT.
 *
 *   В нем определяются константы общего назначения, а также константы,
 *   предназначенные для задания типов BUSINESS_OBJECT, BUSINESS_DATA, BUSINESS_METHOD,
 *   и т.д.
 * </pre>
 */
public class constant extends CorePackage {
	private static final long serialVersionUID = -1693427664860725566L;
	
	/**
	 * Пользовательский тип массив. String_table. Ассоциативная строковая таблица. <br/>
	 */
	public static class StringTable extends IndexByTable<Number,Varchar2> {

		private static final long serialVersionUID = 1L;

		public StringTable() {
			super(new TableTraits<Number, Varchar2>(Null.toNumber(), Varchar2.class));
		}

		public StringTable(StringTable obj) {
			this();
			assign(obj);
		}

		@Override
		protected Varchar2 createValue() {
			return new Varchar2() ;
		}

		public StringTable copy(){
			StringTable object = new StringTable();
			object.assign( this );
			return object;
		}

        /**
         *
         * @param obj - значение для инициализации таблицы
         */
        public StringTable(Object obj) {
            this();
            if (obj instanceof StringTable) {
                assign((StringTable)obj);
            } else {
                throw new CoreRuntimeException("");
            }
        }

        @Override
        public Varchar2 set(Number indexValue, Varchar2 elemValue) {
            if (elemValue!=null && !elemValue.isNull_booleanValue()){
                if (elemValue.getValue().length() > 32767) {
                    throw new ValueErrorException("буфер символьных строк слишком маленький");
                }
            }
            return super.set(indexValue, elemValue);
        }
    }

	/**
	 * Пользовательский тип массив. String_table. Ассоциативная строковая таблица. <br/>
	 */
	public static class string_table extends StringTable {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Пользовательский тип массив. MemoTable. Ассоциативная строковая таблица. <br/>
	 */
	public static class MemoTable extends IndexByTable<Number,Varchar2> {

		private static final long serialVersionUID = 1L;

		public MemoTable() {
			super(new TableTraits<Number, Varchar2>(Null.toNumber(), Varchar2.class));
		}

		public MemoTable(MemoTable obj) {
			this();
			assign(obj);
		}

		@Override
		protected Varchar2 createValue() {
			return new Varchar2() ;
		}

		public MemoTable copy(){
			MemoTable object = new MemoTable();
			object.assign( this );
			return object;
		}
        @Override
        public Varchar2 set(Number indexVal, Varchar2 val) {
            if (val!=null && !val.isNull_booleanValue()){
                if (val.getValue().length() > 4000) {
                    throw new ValueErrorException("буфер символьных строк слишком маленький");
                }
            }
            return super.set(indexVal, val);
        }
    }

	/**
	 * Пользовательский тип массив. Memo_table. Ассоциативная строковая таблица. <br/>
	 */
	public static class memo_table extends MemoTable {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Пользовательский тип массив. boolstring_table. Ассоциативная строковая таблица. <br/>
	 */
	public static class boolstring_table extends IndexByTable<Number,Varchar2> {

		private static final long serialVersionUID = 1L;

		public boolstring_table() {
			super(new TableTraits<Number, Varchar2>(Null.toNumber(), Varchar2.class));
		}

		@Override
		protected Varchar2 createValue() {
			return new Varchar2() ;
		}

		public boolstring_table copy(){
			boolstring_table object = new boolstring_table();
			object.assign( this );
			return object;
		}
    }

	/**
	 * Пользовательский тип массив. Varchar2_table. Ассоциативная строковая таблица. <br/>
	 */
	public static class varchar2_table extends IndexByTable<Number,Varchar2> {

		private static final long serialVersionUID = 1L;

		public varchar2_table() {
			super(new TableTraits<Number, Varchar2>(Null.toNumber(), Varchar2.class));
		}

		public varchar2_table(varchar2_table obj) {
			this();
			assign(obj);
		}

		@Override
		protected Varchar2 createValue() {
			return new Varchar2() ;
		}

		public varchar2_table copy(){
			varchar2_table object = new varchar2_table();
			object.assign( this );
			return object;
		}
        @Override
        public Varchar2 set(Number indexVal, Varchar2 val) {
            if (val!=null && !val.isNull_booleanValue()){
                if (val.getValue().length() > 4000) {
                    throw new ValueErrorException("буфер символьных строк слишком маленький");
                }
            }
            return super.set(indexVal, val);
        }
	}

	/**
	 * Пользовательский тип массив. Varchar2_table_s. Ассоциативная строковая таблица. <br/>
	 */
	public static class varchar2_table_s extends IndexByTable<Varchar2,Varchar2> {

		private static final long serialVersionUID = 1L;

		public varchar2_table_s() {
			super(new TableTraits<Varchar2, Varchar2>(Null.toVarchar2(), Varchar2.class));
		}

		public varchar2_table_s(varchar2_table_s obj) {
			this();
			assign(obj);
		}

		@Override
		protected Varchar2 createValue() {
			return new Varchar2() ;
		}

		public varchar2_table_s copy(){
			varchar2_table_s object = new varchar2_table_s();
			object.assign( this );
			return object;
		}
        @Override
        public Varchar2 set(Varchar2 key, Varchar2 val) {
            if(key.getValue()!=null) {
                if (key.getValue().length() > 128) {
                    throw new ValueErrorException("ключ ассоциативной матрицы нарушает ограничение на его тип");
                }
            }
            if (val!=null && !val.isNull_booleanValue()){
                if (val.getValue().length() > 2000) {
                    throw new ValueErrorException("буфер символьных строк слишком маленький");
                }
            }
            return super.set(key, val);
        }
	}

	/**
	 * Пользовательский тип массив. defstring_table_s. Ассоциативная строковая таблица. <br/>
	 */
	public static class defstring_table_s extends IndexByTable<Varchar2,Varchar2> {

		private static final long serialVersionUID = 1L;

		public defstring_table_s() {
			super(new TableTraits<Varchar2, Varchar2>(Null.toVarchar2(), Varchar2.class));
		}

		public defstring_table_s(defstring_table_s obj) {
			this();
			assign(obj);
		}

		@Override
		protected Varchar2 createValue() {
			return new Varchar2() ;
		}

		public defstring_table_s copy(){
			defstring_table_s object = new defstring_table_s();
			object.assign( this );
			return object;
		}
        @Override
        public Varchar2 set(Varchar2 key, Varchar2 val) {
            if(key.getValue()!=null) {
                if (key.getValue().length() > REF_PREC) {
                    throw new ValueErrorException("ключ ассоциативной матрицы нарушает ограничение на его тип");
                }
            }
            if (val!=null && !val.isNull_booleanValue()){
                if (val.getValue().length() > 256) {
                    throw new ValueErrorException("буфер символьных строк слишком маленький");
                }
            }
            return super.set(key, val);
        }
	}

	/**
	 * Пользовательский тип массив. refstring_table_s. Ассоциативная строковая таблица. <br/>
	 */
	public static class refstring_table_s extends IndexByTable<Varchar2,Varchar2> {

		private static final long serialVersionUID = 1L;

		public refstring_table_s() {
			super(new TableTraits<Varchar2, Varchar2>(Null.toVarchar2(), Varchar2.class));
		}

		public refstring_table_s(refstring_table_s obj) {
			this();
			assign(obj);
		}

		@Override
		protected Varchar2 createValue() {
			return new Varchar2() ;
		}

		public refstring_table_s copy(){
			refstring_table_s object = new refstring_table_s();
			object.assign( this );
			return object;
		}
        @Override
        public Varchar2 set(Varchar2 key, Varchar2 val) {
            if(key.getValue()!=null) {
                if (key.getValue().length() > REF_PREC) {
                    throw new ValueErrorException("ключ ассоциативной матрицы нарушает ограничение на его тип");
                }
            }
            if (val!=null && !val.isNull_booleanValue()){
                if (val.getValue().length() > REF_PREC) {
                    throw new ValueErrorException("буфер символьных строк слишком маленький");
                }
            }
            return super.set(key, val);
        }
	}

	/**
	 * Пользовательский тип массив. refstring_table. Ассоциативная строковая таблица. <br/>
	 */
	public static class refstring_table extends IndexByTable<Number,Varchar2> {

		private static final long serialVersionUID = 1L;

		public refstring_table() {
			super(new TableTraits<Number, Varchar2>(Null.toNumber(), Varchar2.class));
		}

		public refstring_table(refstring_table obj) {
			this();
			assign(obj);
		}

		@Override
		protected Varchar2 createValue() {
			return new Varchar2() ;
		}

		public refstring_table copy(){
			refstring_table object = new refstring_table();
			object.assign( this );
			return object;
		}
        @Override
        public Varchar2 set(Number indexVal, Varchar2 val) {
            if (val!=null && !val.isNull_booleanValue()){
                if (val.getValue().length() > REF_PREC) {
                    throw new ValueErrorException("буфер символьных строк слишком маленький");
                }
            }
            return super.set(indexVal, val);
        }
	}

	/**
	 * Базовая ассоциативная таблица со строковым ключом ограниченной длины. <br/>
	 */
    private abstract static class AbstractTableS<T extends AbstractTableS<T, V>, V> extends IndexByTable<Varchar2,V> {

        private static final long serialVersionUID = 1L;
        private final int keyMaxLength;

        protected AbstractTableS(TableTraits<Varchar2, V> traits, int keyMaxLength) {
            super(traits);
            this.keyMaxLength = keyMaxLength;
        }
        protected abstract  T newTable();

        @Override
        public T copy(){
            T object = newTable();
            object.assign(this);
            return object;
        }

        @Override
        public  V set(Varchar2 key, V val) {
            Varchar2 var = key;
            if (var.getValue() != null && var.getValue().length() > keyMaxLength) {
                throw new ValueErrorException("ключ ассоциативной матрицы нарушает ограничение на его тип");
            }
            return super.set(var, val);
        }
    }

    private abstract static class AbstractStringTableS<T extends AbstractStringTableS<T>> extends AbstractTableS<T, Varchar2> {

        private static final long serialVersionUID = 1L;
        private final int valueMaxLength;

        protected AbstractStringTableS(int valueMaxLength) {
            super(new TableTraits<Varchar2, Varchar2>(Null.toVarchar2(), Varchar2.class), STR_PREC);
            this.valueMaxLength = valueMaxLength;
        }

        @Override
        protected Varchar2 createValue() {
            return new Varchar2() ;
        }

        @Override
        public Varchar2 set(Varchar2 key, Varchar2 value) {
            if (value != null && !value.isNull_booleanValue() && value.getValue().length() > valueMaxLength) {
                throw new ValueErrorException("буфер символьных строк слишком маленький");
            }
            return super.set(key, value);
        }
    }


    /**
     * Пользовательский тип массив. string_table_s. Ассоциативная строковая таблица. <br/>
     */
    public static class string_table_s extends AbstractStringTableS<string_table_s> {

        private static final long serialVersionUID = 1L;

        public string_table_s() {
            super(32767);
        }

        @Override
        public string_table_s newTable(){
            return new string_table_s();
        }
    }

    public static class string_tbl_s extends AbstractStringTableS<string_tbl_s> {

        private static final long serialVersionUID = 1L;

        public string_tbl_s() {
            super(8000);
        }

        @Override
        public string_tbl_s newTable(){
            return new string_tbl_s();
        }
    }

    /**
     * Пользовательский тип массив. memo_table_s. Ассоциативная строковая таблица. <br/>
     */
    public static class memo_table_s extends AbstractStringTableS<memo_table_s> {

        private static final long serialVersionUID = 1L;

        public memo_table_s() {
            super(4000);
        }

        @Override
        public memo_table_s newTable(){
            return new memo_table_s();
        }
    }

    /**
     * Пользовательский тип массив. boolstring_table_s. Ассоциативная строковая таблица. <br/>
     */
    public static class boolstring_table_s extends AbstractStringTableS<boolstring_table_s> {

        private static final long serialVersionUID = 1L;

        public boolstring_table_s() {
            super(1);
        }

        @Override
        public boolstring_table_s newTable(){
            return new boolstring_table_s();
        }
    }

    /**
	 * Пользовательский тип массив. number_table_s. Ассоциативная строковая таблица. <br/>
	 */
	public static class number_table_s extends AbstractTableS<number_table_s, Number> {

		private static final long serialVersionUID = 1L;

		public number_table_s() {
			super(new TableTraits<Varchar2, Number>(Null.toVarchar2(), Number.class), STR_PREC);
		}

        @Override
		public number_table_s newTable(){
			return new number_table_s();
		}
        @Override
		protected Number createValue() {
			return new Number() ;
		}

	}

	/**
	 * Пользовательский тип массив. integer_table_s. Ассоциативная строковая таблица. <br/>
	 */
    public static class integer_table_s extends number_table_s {

        private static final long serialVersionUID = 1L;

        /**
         * ЦЕЛОЧИСЛЕННЫЙ массив типа number_table_s
         */
        @Override
        protected Number createValue() {
            return new Number(38,0) ;
        }

        @Override
        public Number set(Varchar2 key, Number value) {
            Number roundValue = null;
            if (value != null && !value.isNull_booleanValue()) {
                if (value.getValue().doubleValue() > Integer.MAX_VALUE || value.getValue().doubleValue() < Integer.MIN_VALUE) {
                    throw new CoreRuntimeException("NUMERIC_OVERFLOW", -1426, "Числовое переполнение");
                }
                roundValue = value.round(Number.ZERO());
            }
            return super.set(key, roundValue);
        }
    }



    public static class index_table_s extends integer_table_s {

        private static final long serialVersionUID = 1L;

    }
	
	/**
	 * Пользовательский тип массив. integer_table. Ассоциативная строковая таблица. <br/>
	 */
	public static class integer_table extends IndexByTable<Number,Number> {

		private static final long serialVersionUID = 1L;
		
		public integer_table() {
			super(new TableTraits<Number, Number>(Null.toNumber(), Number.class));
		}
		
		public integer_table(integer_table obj) {
			this();
			assign(obj);
		}
		
		/**
		 * ЦЕЛОЧИСЛЕННЫЙ массив типа number_table.
		 */
		protected Number createValue() {
			return new Number(38,0) ;
		}

		@Override
    	public integer_table copy(){
    		integer_table integer_table = new integer_table();
    		integer_table.assign( this );
    		return integer_table;
    	}

        @Override
        public Number set(Number key, Number value) {
            Number roundValue = null;
            if (value != null && !value.isNull_booleanValue()) {
                if (value.getValue().doubleValue() > Integer.MAX_VALUE || value.getValue().doubleValue() < Integer.MIN_VALUE) {
                    throw new CoreRuntimeException("NUMERIC_OVERFLOW", -1426, "Числовое переполнение");
                }
                roundValue = value.round(Number.ZERO());
            }
            return super.set(key, roundValue);
        }
    }

	/**
	 * Пользовательский тип массив. DefstringTable. Ассоциативная строковая таблица. <br/>
	 */
	public static class DefstringTable extends string_table {

		private static final long serialVersionUID = 1L;
    }

	/**
	 * Пользовательский тип массив. number_table. Ассоциативная строковая таблица. <br/>
	 */
	public static class NumberTable extends IndexByTable<Number,Number> {

		private static final long serialVersionUID = 1L;

		public NumberTable() {
			super(new TableTraits<Number, Number>(Null.toNumber(), Number.class));
		}
		
		/**
		 * Создает объект таблицы с присвоением значения другой таблицы
		 * @param src - значение для инициализации таблицы
		 */
		public NumberTable(NumberTable src) {
			this();
			assign(src);
		}

        /**
         * Создает объект таблицы с присвоением значения другой таблицы
         * @param obj - значение для инициализации таблицы
         */
        public NumberTable(Object obj) {
            this();
            if (obj instanceof NumberTable) {
                assign((NumberTable)obj);
            } else {
                throw new CoreRuntimeException("");
            }
        }

		@Override
		protected Number createValue() {
			return new Number() ;
		}

		public NumberTable copy(){
			NumberTable object = new NumberTable();
			object.assign( this );
			return object;
		}
	}

	/**
	 * Пользовательский тип массив. BooleanTable. Ассоциативная строковая таблица. <br/>
	 */
	public static class BooleanTable extends IndexByTable<Number,Boolean> {

		private static final long serialVersionUID = 1L;

		public BooleanTable() {
			super(new TableTraits<Number, Boolean>(Null.toNumber(), Boolean.class));
		}

		@Override
		protected Boolean createValue() {
			return new Boolean() ;
		}

		public BooleanTable copy(){
			BooleanTable object = new BooleanTable();
			object.assign( this );
			return object;
		}
	}

	/**
	 * Пользовательский тип массив. RawTable. Ассоциативная строковая таблица. <br/>
	 */
	public static class RawTable extends IndexByTable<Number,Raw> {

		private static final long serialVersionUID = 1L;

		public RawTable() {
			super(new TableTraits<Number, Raw>(Null.toNumber(), Raw.class));
		}

		@Override
		protected Raw createValue() {
			return new Raw() ;
		}

		public RawTable copy(){
			RawTable object = new RawTable();
			object.assign( this );
			return object;
		}
	}

	/**
	 * Пользовательский тип массив. ClobTable. Ассоциативная строковая таблица. <br/>
	 */
	public static class ClobTable extends IndexByTable<Number,Clob> {

		private static final long serialVersionUID = 1L;

		public ClobTable() {
			super(new TableTraits<Number, Clob>(Null.toNumber(), Clob.class));
		}

		@Override
		protected Clob createValue() {
			return new Clob() ;
		}

		public ClobTable copy(){
			ClobTable object = new ClobTable();
			object.assign( this );
			return object;
		}
	}
	
	/**
	 * Пользовательский тип массив. BlobTable. Ассоциативная строковая таблица. <br/>
	 */
	public static class BlobTable extends IndexByTable<Number,Blob> {

		private static final long serialVersionUID = 1L;

		public BlobTable() {
			super(new TableTraits<Number, Blob>(Null.toNumber(), Blob.class));
		}

		@Override
		protected Blob createValue() {
			return new Blob() ;
		}

		public BlobTable copy(){
			BlobTable object = new BlobTable();
			object.assign( this );
			return object;
		}
	}
	
	/**
	 * Пользовательский тип массив. DateTable. Ассоциативная строковая таблица. <br/>
	 */
	public static class DateTable extends IndexByTable<Number,Date> {

		private static final long serialVersionUID = 1L;

		public DateTable() {
			super(new TableTraits<Number, Date>(Null.toNumber(), Date.class));
		}

		@Override
		protected Date createValue() {
			return new Date() ;
		}

		public DateTable copy(){
			DateTable object = new DateTable();
			object.assign( this );
			return object;
		}
	}
	
	/**
	 * Пользовательский тип массив. RowIdTable. Ассоциативная строковая таблица. <br/>
	 */
	public static class RowIdTable extends IndexByTable<Number,RowId> {

		private static final long serialVersionUID = 1L;

		public RowIdTable() {
			super(new TableTraits<Number, RowId>(Null.toNumber(), RowId.class));
		}
		
		/**
		 * Создает объект таблицы с присвоением значения другой таблицы
		 * @param src - значение для инициализации таблицы
		 */
		public RowIdTable(RowIdTable src) {
			this();
			assign(src);
		}

		@Override
		protected RowId createValue() {
			return new RowId() ;
		}

		public RowIdTable copy(){
			RowIdTable RowIdTable = new RowIdTable();
			RowIdTable.assign( this );
			return RowIdTable;
		}
	}

    public static class boolean_table_s extends AbstractTableS<boolean_table_s, ru.fentetec.platform.core.runtime.type.Boolean> {

        private static final long serialVersionUID = 1L;

        public boolean_table_s() {
            super(new TableTraits<Varchar2, ru.fentetec.platform.core.runtime.type.Boolean>(Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.class), STR_PREC);
        }

         @Override
        protected boolean_table_s newTable(){
            return new boolean_table_s();
        }

        /**
         * Логический массив типа boolean_table_s
         */
        @Override
        protected ru.fentetec.platform.core.runtime.type.Boolean createValue() {
            return new ru.fentetec.platform.core.runtime.type.Boolean() ;
        }
    }

    /**
     * Пользовательский тип-структура Archive_rec_t. Строка архива <br/>.
     */
    public static class archive_rec_t implements Clonable<archive_rec_t> {

        public final Varchar2 ID = new Varchar2();

        public final Varchar2 QUAL = new Varchar2();

        public final Date TIME = new Date();

        public final Varchar2 USERNAME = new Varchar2();

        public final Varchar2 BASE_ID = new Varchar2();

        public final Varchar2 VALUE = new Varchar2();

        public final void assign(archive_rec_t src) {
            this.ID.assign(src.ID);
            this.QUAL.assign(src.QUAL);
            this.TIME.assign(src.TIME);
            this.USERNAME.assign(src.USERNAME);
            this.BASE_ID.assign(src.BASE_ID);
            this.VALUE.assign(src.VALUE);
        }
        @Override
        public archive_rec_t copy() {
            archive_rec_t object = new archive_rec_t();
            object.assign(this);
            return object;
        }
    }


    /**
     * Пользовательский тип: Таблица строк архива.
     */
    public static class archive_rec_tbl_t extends IndexByTable<Number,archive_rec_t> {

        private static final long serialVersionUID = 1L;

        public archive_rec_tbl_t() {
            super(new TableTraits<Number,archive_rec_t>(Null.toNumber(), archive_rec_t.class));
        }

        @Override
        protected archive_rec_t createValue() {
            return new archive_rec_t() ;
        }

        public archive_rec_tbl_t(archive_rec_tbl_t src) {
            this();
            this.assign(src);
        }

        public archive_rec_tbl_t copy(){
            archive_rec_tbl_t object = new archive_rec_tbl_t();
            object.assign( this );
            return object;
        }
    }

	public constant(CorePackageProvider packageProvider) {
		super(packageProvider);
	}
	
	public static final String TB = String.valueOf('\u0009');
	public static final String LF = String.valueOf('\n');
	public static final String CR = String.valueOf('\r');
	public static final String ESC = String.valueOf('\u001b');
	public static final String NL = String.valueOf('\r') + String.valueOf('\n');
	public static final String NS = String.valueOf('\u0001') + String.valueOf('\u00ff');
	public static final String NC = String.valueOf('\u0001') + String.valueOf('\u007f');
	public static final String NO = "0";
	public static final String YES = "1";
	public static final Integer REF_PREC = 128 ; // длина ссылки
	public static final Integer STR_PREC = 128 ; // длина строки
	public static final Integer RAW_PREC = 255 ; // длина строки RAW
	public static final Integer MEMO_PREC = 2000 ; // длина memo
	public static final Integer BOOL_PREC = 1 ; // длина BOOLEAN
	public static final String METHOD_ATTRIBUTE = "A" ;
	public static final String GENERIC_STRING = "STRING";
	public static final String GENERIC_NUMBER = "NUMBER";
	public static final String GENERIC_INTEGER = "INTEGER";
	public static final String GENERIC_DATE = "DATE";
	public static final String GENERIC_TIMESTAMP = "TIMESTAMP";
	public static final String GENERIC_INTERVAL = "INTERVAL";
	public static final String GENERIC_BOOLEAN = "BOOLEAN";
	public static final String GENERIC_NULL = "NULL";
	public static final String GENERIC_TABLE = "TABLE";
	public static final String GENERIC_EXCEPTION = "EXCEPTION";
	public static final String STRUCTURE = "STRUCTURE";
	public static final String COLLECTION = "COLLECTION";
	public static final String REFERENCE = "REFERENCE";
	public static final String OBJECT = "OBJECT";
	public static final String OLE = "OLE";
	public static final String RUNTIME = "RUNTIME";
	public static final String SYSTEM = "SYSTEM";
	public static final String METACLASS = "METACLASS";
	public static final String BOOLSTRING = "BOOLSTRING" ;
	public static final String REFSTRING = "REFSTRING" ; // Строка, занимающая до 128 байт
	public static final String EXEC_ERROR = "EXEC" ;
	public static final String ADMIN_ERROR = "ADMIN" ;// код ошибки, возникающей при администрировании
	public static final String DATE_FORMAT = "YYYY-MM-DD HH24:MI:SS";
	
	public static final Varchar2 tb = new Varchar2(TB);
	public static final Varchar2 lf = new Varchar2(LF);
	public static final Varchar2 cr = new Varchar2(CR);
	public static final Varchar2 esc = new Varchar2(ESC);
	public static final Varchar2 nl = new Varchar2(NL);
	public static final Varchar2 ns = new Varchar2(NS);
	public static final Varchar2 nc = new Varchar2(NC);
	public static final Varchar2 no = new Varchar2(NO);
	public static final Varchar2 yes = new Varchar2(YES);
	public static final Number ref_prec = new Number(REF_PREC) ; // длина ссылки
	public static final Number str_prec = new Number(STR_PREC) ; // длина строки
	public static final Number raw_prec = new Number(RAW_PREC) ; // длина raw
	public static final Number memo_prec = new Number(MEMO_PREC) ; // длина memo
	public static final Number bool_prec = new Number(BOOL_PREC) ; // длина boolean
	
	/**
	 * признак "статический" для методов
	 */
	public static final Varchar2 method_static = new Varchar2("S");

	/**
	 * признак "обычный" для методов
	 */
	public static final Varchar2 method_usual = new Varchar2("M");

	/**
	 * признак "конструктор" для методов
	 */
	public static final Varchar2 method_new = new Varchar2("C");

	/**
	 * признак "деструктор" для методов
	 */
	public static final Varchar2 method_delete = new Varchar2("Y");

	/**
	 * признак "критерий" для методов
	 */
	public static final Varchar2 method_criterion = new Varchar2("Z");

	/**
	 * признак "отчет" для методов
	 */
	public static final Varchar2 method_report = new Varchar2("R");

	/**
	 * признак "дублирования" для методов
	 */
	public static final Varchar2 method_dublicate = new Varchar2("D");

	/**
	 * признак "печать" для методов
	 */
	public static final Varchar2 method_print = new Varchar2("P");

	/**
	 * признак "операция" для методов
	 */
	public static final Varchar2 method_operation = new Varchar2("O");

	/**
	 * признак "библиотека" для методов
	 */
	public static final Varchar2 method_library = new Varchar2("L");

	/**
	 * признак "группа" для методов
	 */
	public static final Varchar2 method_group = new Varchar2("G");

	/**
	 * признак "триггер" для методов
	 */
	public static final Varchar2 method_trigger = new Varchar2("T");

	/**
	 * признак "атрибут" для методов
	 */
	public static final Varchar2 method_attribute = new Varchar2(METHOD_ATTRIBUTE);

	/**
	 * признак "первичный" для атрибутов
	 */
	public static final Varchar2 primary_attr = new Varchar2("P");

	/**
	 * режим параметра "вход"
	 */
	public static final Varchar2 param_in = new Varchar2("I");

	/**
	 * режим параметра "выход"
	 */
	public static final Varchar2 param_out = new Varchar2("O");

	/**
	 * режим параметра "вход-выход"
	 */
	public static final Varchar2 param_in_out = new Varchar2("B");

	/**
	 * режим параметра "умолчание"
	 */
	public static final Varchar2 param_default = new Varchar2("D");

	/**
	 * rtl procedure
	 */
	public static final Varchar2 rtl_procedure = new Varchar2("P");

	/**
	 * rtl function
	 */
	public static final Varchar2 rtl_function = new Varchar2("F");

	/**
	 * rtl constant
	 */
	public static final Varchar2 rtl_constant = new Varchar2("C");

	/**
	 * rtl variable
	 */
	public static final Varchar2 rtl_variable = new Varchar2("V");

	/**
	 * rtl type
	 */
	public static final Varchar2 rtl_type = new Varchar2("T");

	/**
	 * rtl макрос
	 */
	public static final Varchar2 rtl_macro = new Varchar2("M");
	
	/**
	 * rtl глобальный макрос
	 */
	public static final Varchar2 rtl_globalmacro = new Varchar2("G");

	/**
	 * rtl generic
	 */
	public static final Varchar2 rtl_generic = new Varchar2("G");

	/**
	 * rtl reference
	 */
	public static final Varchar2 rtl_reference = new Varchar2("R");

	/**
	 * rtl dbobject
	 */
	public static final Varchar2 rtl_dbobject = new Varchar2("D");

	/**
	 * rtl collection
	 */
	public static final Varchar2 rtl_collection = new Varchar2("C");

	/**
	 * rtl table
	 */
	public static final Varchar2 rtl_table = new Varchar2("T");

	/**
	 * rtl dbrow
	 */
	public static final Varchar2 rtl_dbrow = new Varchar2("A");

	/**
	 * rtl dbtable
	 */
	public static final Varchar2 rtl_dbtable = new Varchar2("B");

	/**
	 * rtl object
	 */
	public static final Varchar2 rtl_object = new Varchar2("O");

	/**
	 * rtl STRING (неограниченная)
	 */
	public static final Varchar2 generic_string = new Varchar2(GENERIC_STRING);

	/**
	 * rtl NUMBER
	 */
	public static final Varchar2 generic_number = new Varchar2(GENERIC_NUMBER);

	/**
	 * rtl INTEGER
	 */
	public static final Varchar2 generic_integer = new Varchar2(GENERIC_INTEGER);

	/**
	 * rtl DATE
	 */
	public static final Varchar2 generic_date = new Varchar2(GENERIC_DATE);

	/**
	 * rtl TIMESTAMP
	 */
	public static final Varchar2 generic_timestamp = new Varchar2(GENERIC_TIMESTAMP);

	/**
	 * rtl INTERVAL
	 */
	public static final Varchar2 generic_interval = new Varchar2(GENERIC_INTERVAL);

	/**
	 * rtl BOOLEAN
	 */
	public static final Varchar2 generic_boolean = new Varchar2(GENERIC_BOOLEAN);

	/**
	 * rtl NULL
	 */
	public static final Varchar2 generic_null = new Varchar2(GENERIC_NULL);

	/**
	 * rtl TABLE 
	 */
	public static final Varchar2 generic_table = new Varchar2(GENERIC_TABLE);

	/**
	 * exception
	 */
	public static final Varchar2 generic_exception = new Varchar2(GENERIC_EXCEPTION);

	/**
	 * structure
	 */
	public static final Varchar2 structure = new Varchar2(STRUCTURE);

	/**
	 * collection
	 */
	public static final Varchar2 collection = new Varchar2(COLLECTION);

	/**
	 * reference
	 */
	public static final Varchar2 reference = new Varchar2(REFERENCE);

	/**
	 * object
	 */
	public static final Varchar2 object = new Varchar2(OBJECT);

	/**
	 * memo
	 */
	public static final Varchar2 memo = new Varchar2("MEMO");

	/**
	 * ole
	 */
	public static final Varchar2 ole = new Varchar2(OLE);

	/**
	 * self
	 */
	public static final Varchar2 self = new Varchar2("SELF");
	
	/**
	 * runtime 
	 */
	public static final Varchar2 runtime = new Varchar2(RUNTIME);
	
	/**
	 * system
	 */
	public static final Varchar2 system = new Varchar2(SYSTEM);
	
	/**
	 *  metaclass
	 */
	public static final Varchar2 metaclass = new Varchar2(METACLASS);
  
    /**
     *  boolstring
     */
    public static final Varchar2 boolstring = new Varchar2(BOOLSTRING);
	
	/**
     *  refstring
     */
    public static final Varchar2 refstring = new Varchar2(REFSTRING);
	
	/**
	 *  date_format
	 */
	public static final Varchar2 date_format = new Varchar2(DATE_FORMAT);

    /**
	 * DATE в виде YYYYDDDSSSSS
	 */
	public static final Varchar2 short_format = new Varchar2("YYYYDDDSSSSS");

	/**
	 * TIMESTAMP
	 */
	public static final Varchar2 timestamp_format = new Varchar2("YYYY-MM-DD HH24:MI:SS.FF9");
	
	/**
	 * Тег результата функции
	 */
	public static final Varchar2 func_result_tag = new Varchar2("'0R'");
	
	/**
	 * Тег статуса 
	 */
	public static final Varchar2 status_tag = new Varchar2("0S");
	
	/**
	 * тема для записи в журнал учета особых ситуаций
	 */
	public static final Varchar2 tips_topic = new Varchar2("TIP");
	
	/**
	 * ошибки при выполнении задания
	 */
	public static final Varchar2 exec_error = new Varchar2(EXEC_ERROR);
	
	/**
	 * ошибки в пакетах PLP
	 */
	public static final Varchar2 plp_error = new Varchar2("PLP");
	
	/**
	 * ошибки при администрировании
	 */
	public static final Varchar2 admin_error = new Varchar2(ADMIN_ERROR);
	
	/**
	 * сообщения для пользователей
	 */
	public static final Varchar2 app_error = new Varchar2("APP");

	/**
	 * ошибка при попытке экземпляра вернуть признак блокировки записи
	 */
	public static final Varchar2 lock_error = new Varchar2("LOCK");
	
	/**
	 * ошибка при выполнении метода класса 
	 */
	public static final Varchar2 class_error = new Varchar2("CLS");
	
	/**
	 * ошибка при выполнении метода класса из пакета META
	 */
	public static final Varchar2 meth_error = new Varchar2("MTD");
	
	/**
	 * ошибка при работе с сайтом в БД Архив   
	 */
	public static final Varchar2 www_error = new Varchar2("WWW");
	
	/**
	 * ядро системы
	 */
	public static final Varchar2 kernel_error = new Varchar2("KRNL");
    
    /**
	 * администраторы 
	 */
	public static final Varchar2 uadmin_error = new Varchar2("UADMIN");
	
    /**
	 * константа для задания типа ссылок для класса в таблице форм и протоколирования
	 */
	public static final Varchar2 class_ref_type = new Varchar2("C");
	
    /**
	 * константа для задания типа ссылок для атрибута в таблице форм
	 */
	public static final Varchar2 attr_ref_type = new Varchar2("A");
	
    /**
	 * константа для задания типа ссылок для метода в таблице форм
	 */
	public static final Varchar2 method_ref_type = new Varchar2("M");
	
    /**
	 * константа для задания типа ссылок для экземпляра в таблице протоколирования
	 */
	public static final Varchar2 object_ref_type = new Varchar2("O");
    
    /**
	 * константа для задания типа ссылок для представления в таблице протоколирования
	 */
	public static final Varchar2 view_ref_type = new Varchar2("V");
	
	/**
	 * признак для записей, полученных при генерировании исключения 
	 */
	public static final Varchar2 error_class = new Varchar2("E");
	
	/**
	 * признак для записей, полученных при предупреждении 
	 */
	public static final Varchar2 warning_class = new Varchar2("W");

	/**
	 * DATE MAX
	 */
    public static final Date date_max = new Varchar2("31/12/4012").toDate(new Varchar2("DD/MM/YYYY"));
}
