/*
 * Turns rows that describe the columns of a criterion into key/entity pairs. The rows come from a
 * JSON file or from a query over VW_CRITERIA_COLUMNS, and every field carries an Ignite SQL column
 * annotation. All 32 columns are copied into the nested key object, so the outer entity holds
 * nothing but that key, and an entry's identity is the whole row. Both createExtractor variants
 * return extractor subclasses whose extract() hands the extractor itself to the entity
 * constructor, which passes it on to the key constructor. getTypes lists the key class and then
 * the entity class.
 */
package ru.fentetec.platform.core.metamodel.cache.orm.core;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.T2;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.orm.DatabaseMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.JsonMetaStreamExtractor;
import ru.fentetec.platform.core.metamodel.cache.orm.MetaStreamExtractor;

/**
 * Колонки критерия
 */
public class VW_CRITERIA_COLUMNS implements IMetaObject<VW_CRITERIA_COLUMNS.VW_CRITERIA_COLUMNS$PK, VW_CRITERIA_COLUMNS> {

	/**
	 * Key class that holds the full row. Each field has index = true and its SQL column name, so
	 * Ignite builds a separate single-column index for every column. As a non-static inner class
	 * it can only be created through an enclosing VW_CRITERIA_COLUMNS instance, which is why the
	 * outer constructor builds it.
	 */
	public class VW_CRITERIA_COLUMNS$PK implements Serializable {
        /**
         * Идентификатор критерия
         */
		@QuerySqlField(
			index = true,
            name = "CRITERIA_ID"
		)
		private String criteriaId;
        /**
         * Позиция колонки
         */
        @QuerySqlField(
                index = true,
                name = "POSITION"
        )
        private Long position;
        /**
         * Название колонки
         */
        @QuerySqlField(
                index = true,
                name = "NAME"
        )
        private String name;
        /**
         * Ширина колонки
         */
        @QuerySqlField(
                index = true,
                name = "WIDTH"
        )
        private Long width;
        /**
         * Изменяемость размера колонки
         */
        @QuerySqlField(
                index = true,
                name = "SIZEABLE"
        )
        private String sizeable;
        /**
         * Выравнивание
         */
        @QuerySqlField(
                index = true,
                name = "ALIGN"
        )
        private String align;
        /**
         * Квалификатор
         */
        @QuerySqlField(
                index = true,
                name = "QUAL"
        )
        private String qual;
        /**
         * База
         */
        @QuerySqlField(
                index = true,
                name = "BASE"
        )
        private String base;
        /**
         * Точность числовых данных
         */
        @QuerySqlField(
                index = true,
                name = "DATA_PRECISION"
        )
        private Long dataPrecision;
        /**
         * Ссылка на справочник
         */
        @QuerySqlField(
                index = true,
                name = "REFERENCE_ID"
        )
        private String referenceId;
        /**
         * Идентификатор целевого класса
         */
        @QuerySqlField(
                index = true,
                name = "TARGET_CLASS_ID"
        )
        private String targetClassId;
        /**
         * Alias
         */
        @QuerySqlField(
                index = true,
                name = "ALIAS"
        )
        private String alias;
        /**
         * Не выводится
         */
        @QuerySqlField(
                index = true,
                name = "UNVISIBLE"
        )
        private String unvisible;
        /**
         * Способ отображения ссылки
         */
        @QuerySqlField(
                index = true,
                name = "FETCH_STYLE"
        )
        private String fetchStyle;
        /**
         * Тип ссылки
         */
        @QuerySqlField(
                index = true,
                name = "REF_TYPE"
        )
        private String refType;
        /**
         * Номер позиции при сортировке
         */
        @QuerySqlField(
                index = true,
                name = "ORDER_BY_POS"
        )
        private Long orderByPos;
        /**
         * Тип направления сортировки
         */
        @QuerySqlField(
                index = true,
                name = "ORDER_BY_TYPE"
        )
        private String orderByType;
        /**
         * Проверка прав доступа
         */
        @QuerySqlField(
                index = true,
                name = "ACCESS_CHECK"
        )
        private String accessCheck;
        /**
         * Позиция колонки в источнике
         */
        @QuerySqlField(
                index = true,
                name = "SRC_POS"
        )
        private Long srcPos;
        /**
         * Алиас исходной колонки
         */
        @QuerySqlField(
                index = true,
                name = "SRC_ALIAS"
        )
        private String srcAlias;
        /**
         * Всплывающая подсказка
         */
        @QuerySqlField(
                index = true,
                name = "TOOL_TIP"
        )
        private String toolTip;
        /**
         * Квалификатор ссылки
         */
        @QuerySqlField(
                index = true,
                name = "REF_QUAL"
        )
        private String refQual;
        /**
         * Класс для REFERENCE_ID
         */
        @QuerySqlField(
                index = true,
                name = "REF_CLASS_ID"
        )
        private String refClassId;
        /**
         * Критерий для REFERENCE_ID
         */
        @QuerySqlField(
                index = true,
                name = "REF_CRIT_ID"
        )
        private String refCritId;
        /**
         * Условие для REFERENCE_ID
         */
        @QuerySqlField(
                index = true,
                name = "REF_CONDITION"
        )
        private String refCondition;
        /**
         * Обязательность фильтра
         */
        @QuerySqlField(
                index = true,
                name = "FILTER_REQUIRED"
        )
        private String filterRequired;
        /**
         * Условие фильтра
         */
        @QuerySqlField(
                index = true,
                name = "FILTER_CONDITION"
        )
        private String filterCondition;
        /**
         * Подсказка к колонке
         */
        @QuerySqlField(
                index = true,
                name = "HINT"
        )
        private String hint;
        /**
         * Приоритет подсказки к колонке
         */
        @QuerySqlField(
                index = true,
                name = "HINT_PRIORITY"
        )
        private Long hintPriority;
        /**
         * Редактируемость колонки
         */
        @QuerySqlField(
                index = true,
                name = "EDITABLE"
        )
        private String editable;
        /**
         * Точность числовых данных источника
         */
        @QuerySqlField(
                index = true,
                name = "SOURCE_DATA_PRECISION"
        )
        private Long sourceDataPrecision;
        /**
         * Логирование изменений колонки
         */
        @QuerySqlField(
                index = true,
                name = "LOGGING"
        )
        private String logging;

        /**
         * Copies each column from the extractor by its SQL name, in declaration order. An
         * exception from any getter propagates out of the constructor, so no partly filled key
         * reaches the caller.
         */
        public VW_CRITERIA_COLUMNS$PK(MetaStreamExtractor extractor) throws Exception {        
            // The labels passed here must stay identical to the name values in the @QuerySqlField
            // annotations above; renaming a column means changing both places.
            criteriaId = extractor.getString("CRITERIA_ID");
            // The seven numeric columns (POSITION, WIDTH, DATA_PRECISION, ORDER_BY_POS, SRC_POS,
            // HINT_PRIORITY, SOURCE_DATA_PRECISION) go through getLong into Long fields. All the
            // others go through getString, so the getter chosen for each column must match its
            // field's type.
            position = extractor.getLong("POSITION");
            name = extractor.getString("NAME");
            width = extractor.getLong("WIDTH");
            sizeable = extractor.getString("SIZEABLE");
            align = extractor.getString("ALIGN");
            qual = extractor.getString("QUAL");
            base = extractor.getString("BASE");
            dataPrecision = extractor.getLong("DATA_PRECISION");
            referenceId = extractor.getString("REFERENCE_ID");
            targetClassId = extractor.getString("TARGET_CLASS_ID");
            alias = extractor.getString("ALIAS");
            unvisible = extractor.getString("UNVISIBLE");
            fetchStyle = extractor.getString("FETCH_STYLE");
            refType = extractor.getString("REF_TYPE");
            orderByPos = extractor.getLong("ORDER_BY_POS");
            orderByType = extractor.getString("ORDER_BY_TYPE");
            accessCheck = extractor.getString("ACCESS_CHECK");
            srcPos = extractor.getLong("SRC_POS");
            srcAlias = extractor.getString("SRC_ALIAS");
            toolTip = extractor.getString("TOOL_TIP");
            refQual = extractor.getString("REF_QUAL");
            refClassId = extractor.getString("REF_CLASS_ID");
            refCritId = extractor.getString("REF_CRIT_ID");
            refCondition = extractor.getString("REF_CONDITION");
            filterRequired = extractor.getString("FILTER_REQUIRED");
            filterCondition = extractor.getString("FILTER_CONDITION");
            hint = extractor.getString("HINT");
            hintPriority = extractor.getLong("HINT_PRIORITY");
            editable = extractor.getString("EDITABLE");
            sourceDataPrecision = extractor.getLong("SOURCE_DATA_PRECISION");
            logging = extractor.getString("LOGGING");
        }
	}

	/**
	 * Only state of the entity; it stays null when the no-argument constructor is used.
	 */
	private VW_CRITERIA_COLUMNS$PK primaryKey;
		
	/**
	 * Builds an entity with no key, so getKey returns null for such an instance.
	 */
	public VW_CRITERIA_COLUMNS() {
		super();
	}	
	
	/**
	 * Reads one row by delegating entirely to the key constructor, with this entity as the key's
	 * enclosing instance.
	 */
	public VW_CRITERIA_COLUMNS(MetaStreamExtractor extractor) throws Exception {
		super();

        this.primaryKey = new VW_CRITERIA_COLUMNS$PK(extractor);
    }

	/**
	 * Returns the key object the entity holds, so the pair produced by extract shares it with the
	 * entity.
	 */
	@Override
	public VW_CRITERIA_COLUMNS$PK getKey() {
		return primaryKey;
	}
	
	@Override 
	public Class<?>[] getTypes() {
		// Key class first and entity class second, matching the order of the IMetaObject type
		// parameters.
		return new Class[] { VW_CRITERIA_COLUMNS$PK.class, VW_CRITERIA_COLUMNS.class };
	}

    @Override
    public JsonMetaStreamExtractor<VW_CRITERIA_COLUMNS$PK, VW_CRITERIA_COLUMNS> createExtractor(String filePath) throws Exception {
        // The anonymous subclass overrides extract so that the JSON-backed extractor yields pairs
        // typed for this table.
        return new JsonMetaStreamExtractor<VW_CRITERIA_COLUMNS$PK, VW_CRITERIA_COLUMNS>(filePath) {
            @Override
            public Map.Entry<VW_CRITERIA_COLUMNS$PK, VW_CRITERIA_COLUMNS> extract() throws Exception {
            	// Inside the anonymous class, this is the extractor, not an entity. It is passed
            	// as the MetaStreamExtractor from which every column value is read.
            	VW_CRITERIA_COLUMNS c = new VW_CRITERIA_COLUMNS(this);
                // T2 is an Ignite two-element tuple that serves as a Map.Entry, and its key is the
                // entity's own primaryKey. For example, a row with CRITERIA_ID "X" and POSITION 3
                // gives an entry whose key holds both values plus the other 30 columns.
                return new T2<>(c.getKey(), c);
            }
        };
    }

    @Override
    public DatabaseMetaStreamExtractor<VW_CRITERIA_COLUMNS$PK, VW_CRITERIA_COLUMNS> createExtractor(Connection connection) throws Exception {
        // The default source is the whole view via SELECT *. Callers that want fewer rows use the
        // two-argument overload with their own SQL, whose result must still supply every column
        // name the key constructor reads.
        return createExtractor(connection, "SELECT * FROM VW_CRITERIA_COLUMNS");
    }

    @Override
    public DatabaseMetaStreamExtractor<VW_CRITERIA_COLUMNS$PK, VW_CRITERIA_COLUMNS> createExtractor(Connection connection, String sql) throws Exception {
        // The SQL goes to the database extractor as given. Its extract builds one entity per call,
        // the same way as the JSON variant, so both sources yield pairs of the same shape.
        return new DatabaseMetaStreamExtractor<VW_CRITERIA_COLUMNS$PK, VW_CRITERIA_COLUMNS>(connection, sql) {
            @Override
            public Map.Entry<VW_CRITERIA_COLUMNS$PK, VW_CRITERIA_COLUMNS> extract() throws Exception {
            	VW_CRITERIA_COLUMNS c = new VW_CRITERIA_COLUMNS(this);
                return new T2<>(c.getKey(), c);
            }
        };
    }
}
