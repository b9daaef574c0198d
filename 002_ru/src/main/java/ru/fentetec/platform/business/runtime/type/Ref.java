/*
 * Reference whose external id is a platform Number and whose internal id is a BigDecimal, built on
 * InstanceRef with an ArchiveCondition. The deprecated constructors default that condition to
 * ACTUAL. toExtId and toIntId convert between the two id forms, comparisons delegate to getId(),
 * and get$Instance resolves the target through the DAO using the stored id. The nested Table is an
 * index-by collection of such references that converts to and from constant number and string
 * tables key by key.
 */
package ru.fentetec.platform.business.runtime.type;

import java.math.BigDecimal;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.TableKey;
import ru.fentetec.platform.hibernate.SpecialEntity;

/**
 * Абстрактный класс для описания ссылочного поля на объект (ссылки или указатели).
 */
public abstract class Ref extends InstanceRef<Number, BigDecimal> {

    /**
     * Each call builds a new anonymous Ref whose entity classes, target class, value and copy are
     * all null. Through the no-argument constructor, its archive condition is ACTUAL.
     */
    public static Ref NULL() {
        return new Ref() {

            @Override
            public <T extends IBaseInstance<Number>> Class<? extends T>[] get$EntityClasses(Class<T> targetClass) {
                return null;
            }

            @Override
            protected <T extends IBaseInstance<Number>> Class<T> get$TargetClass() {
                return null;
            }

            @Override
            protected <T extends IBaseInstance<Number>> T get$Value() {
                return null;
            }

            @Override
            public BaseRef<Number, BigDecimal> copy() {
                return null;
            }
        };
    }

    /** @deprecated use {@link Ref#Ref(ArchiveCondition)} instead */
    @Deprecated
    protected Ref() {
        this(ArchiveCondition.ACTUAL);
    }

    protected Ref(ArchiveCondition archiveCondition) {
        super(archiveCondition);
    }

    /** @deprecated use {@link Ref#Ref(Number, ArchiveCondition)} instead */
    @Deprecated
    protected Ref(Number id) {
        this(id, ArchiveCondition.ACTUAL);
    }

    protected Ref(Number id, ArchiveCondition archiveCondition) {
        super(id, archiveCondition);
    }

    /** @deprecated use {@link Ref#Ref(BigDecimal, ArchiveCondition)} instead */
    @Deprecated
    protected Ref(BigDecimal id) {
        this(id, ArchiveCondition.ACTUAL);
    }

    protected Ref(BigDecimal id, ArchiveCondition archiveCondition) {
        super(id, archiveCondition);
    }

    /** @deprecated use {@link Ref#Ref(Long, ArchiveCondition)} instead */
    @Deprecated
    protected Ref(Long id) {
        this(id, ArchiveCondition.ACTUAL);
    }

    protected Ref(Long id, ArchiveCondition archiveCondition) {
        // A null Long stays a null id and is never unboxed. For example, 5L becomes BigDecimal 5.
        super((id == null) ? null : new BigDecimal(id), archiveCondition);
    }

    public Boolean eq(Long i) {
        // i.longValue() unboxes the argument, so passing null throws NullPointerException.
        return this.getId().eq(i.longValue());
    }

    public Boolean ne(long i) {
        return this.getId().ne(i);
    }


    public Boolean eq(int i) {
        return this.getId().eq(i);
    }

    public Boolean ne(int i) {
        return this.getId().ne(i);
    }


    public void setId(Long id) {
        // The Long is unboxed for the BigDecimal(long) constructor, so a null argument throws
        // NullPointerException instead of clearing the id.
        setId(new BigDecimal(id));
    }


    @Override
    protected Number toExtId(BigDecimal value) {
        // A null internal id maps to the platform's null Number rather than to a Java null.
        return value == null ? Null.toNumber() : new Number(value);
    }

    @Override
    protected BigDecimal toIntId(Number value) {
        return value.getValue();
    }


    @Override
    protected <I extends SpecialEntity> I get$Instance(Class<I> baseClass, Class<? extends I> entityClass, boolean guarantee) {
        // The guarantee flag is forwarded to the DAO together with both classes and the stored
        // BigDecimal id.
        return getDAO().getInstance(baseClass, entityClass, id, guarantee);
    }

    /**
     * Index-by table keyed by Number whose elements are references. Its traits are supplied by the
     * subclass constructor.
     */
    public static abstract class Table<V extends Ref> extends IndexByTable<Number, V> implements ConverterRef {

        private static final long serialVersionUID = 1L;

        protected Table(IndexByTable.TableTraits<Number, V> traits) {
            super(traits);
        }


        @Override
        public V get(Number key) {
            // The one-argument get never creates a missing element, because it always passes false
            // as the create flag.
            return super.get(key, false);
        }

        @Override
        public V get(Number key, boolean create) {
            return super.get(key, create);
        }

        @Override
        public constant.NumberTable toNumberTable() {
            // Builds a new constant table with the same keys, each holding that element's id. For
            // keys 1 and 5 with ids 10 and 20, the result maps 1 to 10 and 5 to 20.
            final constant.NumberTable cst = new constant.NumberTable();
            for (Number tr = first(); !tr.isNull_booleanValue(); tr = next(tr)) {
                cst.set(tr, get(tr).getId());
            }
            return cst;
        }

        @Override
        public constant.StringTable toStringTable() {
            final constant.StringTable cst = new constant.StringTable();
            for (Number tr = first(); !tr.isNull_booleanValue(); tr = next(tr)) {
                // Same walk as toNumberTable, except each id is converted to its VARCHAR2 text.
                cst.set(tr, get(tr).getId().toVarchar2());
            }
            return cst;
        }

        public void assign(constant.NumberTable table) {
            // delete() empties this table first, so keys missing from the source do not survive.
            // Each source key then gets a newly created reference carrying that id.
            delete();
            for (Number tr = table.first(); !tr.isNull_booleanValue(); tr = table.next(tr)) {
                final V v = createValue();
                v.setId(table.get(tr));
                set(tr, v);
            }
        }

        public void assign(constant.StringTable table) {
            delete();
            for (Number tr = table.first(); !tr.isNull_booleanValue(); tr = table.next(tr)) {
                final V v = createValue();
                // Each string is converted with toNumber before it becomes the id. Keys are kept
                // exactly as in the source table.
                v.setId(table.get(tr).toNumber());
                set(tr, v);
            }
        }
    }
    
}
