/*
 * Builds the SQL that fills and prunes the object_rights table for one subject and one class,
 * working from that subject's object rules. init must run first. It loads the rules and the class
 * table, and lets prepareData choose the table aliases, the join conditions, the class-id
 * expression and a column map keyed by attribute qualifier. It then renders one where clause for
 * the access group "" and one for "-". getAddRightsSql and getDeleteRightsSql only assemble text
 * from that shared state, so their output reflects the last init call on the instance.
 */
package ru.fentetec.platform.securityadmin;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.fentetec.platform.core.model.MetaClassTable;
import ru.fentetec.platform.core.model.MetaClassTableColumn;
import ru.fentetec.platform.core.model.MetaObjectRule;
import ru.fentetec.platform.securityadmin.dao.AbstractDao;
import ru.fentetec.platform.securityadmin.model.IMetaObject;

/**
 * Инкапсулирует генерацию sql-запросов для создания/удаления прав на объекты.
 */
public class ObjectRights extends AbstractDao {
    /**
     * Access group that marks a rule as a denial. Rules in this group feed the delete statement,
     * while rules in the group "" feed the insert statement.
     */
    private static final String REJECT_RULE = "-";
    /** Префикс условия исключения значений */
    public static final String NOT_BRACKET = "!(";
    /** Суффикс условия выбора значений*/
    public static final String R_BRACKET = ")";
    /** Префикс условия выбора значений */
    public static final String L_BRACKET = "(";
    /** Оператор "больше" */
    public static final String GT = ">";
    /** Оператор "меньше" */
    public static final String LT = "<";
    /** Оператор "меньше или равно" */
    public static final String LT_EQUAL = "<=";
    /** Оператор "больше или равно" */
    public static final String GT_EQUAL = ">=";
    /** Оператор "не равно" */
    public static final String NOT_EQUAL = "!=";
    /** Оператор "не равно" */
    public static final String LT_RT = "<>";
    /**
     * Часть сообщения об исключении, когда проверка аргумента не прошла.
     */
    private final static String ARGUMENT_CAN_NOT_BE_NULL_OR_EMPTY = "%s can not be null or empty";
    /**
     * Subject and class ids, trimmed and upper-cased by init. Both statements embed them as quoted
     * literals.
     */
    private String subjectId;
    private String classId;
    private MetaClassTable classTable;
    /**
     * Expression for the class_id of each inserted row: a1.class_id when the class has a CLASS_ID
     * column, otherwise the class id as a quoted literal.
     */
    private StringBuilder classColumn;
    /**
     * FROM list that starts with the class table as a1, followed by a2, a3 and so on that
     * prepareData appends for matched columns stored under other class ids.
     */
    private StringBuilder tables;
    /**
     * Rule conditions for the access group "" and for "-". init renders them once, so later rule
     * changes need a fresh init.
     */
    private StringBuilder addRightsWhereClause;
    private StringBuilder deleteRightsWhereClause;
    /**
     * Join conditions of the form " and aN.id = a1.id", one per extra alias. It stays empty when
     * every matched column lives in a1, and then appending it after the closing bracket adds
     * nothing.
     */
    private StringBuilder where;
    private Collection<MetaObjectRule> rules;
    /**
     * Maps each rule attribute qualifier to its SQL column expression and base type. A rule whose
     * qualifier is missing here makes init throw Secadmin_BadQualifier.
     */
    Map<String, ColumnAlias> columns;

    /**
     * Инициализирует генератор sql-запросов на основе групповых правил
     *
     * @param subjectId      группа пользователей для которых создаются права
     * @param classId        класс для которого создаются права на объекты
     */
    public void init(String subjectId, String classId) throws SecadminException {
        // Arguments are checked before any DAO call. Preconditions throws IllegalArgumentException
        // with the formatted name, e.g. "subjectId can not be null or empty".
        Preconditions.checkArgument(!Strings.isNullOrEmpty(subjectId), ARGUMENT_CAN_NOT_BE_NULL_OR_EMPTY, "subjectId");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(classId), ARGUMENT_CAN_NOT_BE_NULL_OR_EMPTY, "classId");
        Preconditions.checkArgument(getMetadataDao() != null, ARGUMENT_CAN_NOT_BE_NULL_OR_EMPTY, "metadataDao");
        Preconditions.checkArgument(getUadmDao() != null, ARGUMENT_CAN_NOT_BE_NULL_OR_EMPTY, "uadmDao");
        this.subjectId = subjectId.trim().toUpperCase();
        this.classId = classId.trim().toUpperCase();
        // With no rules the method returns before the class table is read, and getAddRightsSql
        // then returns null.
        rules = getUadmDao().getObjectRules(this.subjectId, this.classId);
        if (rules == null || rules.isEmpty())
            return;
        classTable = getMetadataDao().getClassTable(this.classId);
        if (classTable == null)
            throw new SecadminException(String.format(Messages.Secadmin_ClassTableNotFound, this.classId));
        tables = new StringBuilder();
        tables.append("\"");
        tables.append(classTable.getTableName());
        // The table name is quoted so its case is kept, and the class table always gets alias a1,
        // which every later alias joins to.
        tables.append("\" a1");
        classColumn = new StringBuilder();
        where = new StringBuilder();
        columns = new HashMap<>();
        // prepareData must run before the where clauses are rendered, because getRulesWhereClause
        // looks up every rule's qualifier in the columns map that prepareData fills.
        prepareData(this.classId, classColumn, where, tables, columns, rules);
        addRightsWhereClause = getRulesWhereClause(rules, columns, this.classId, "");
        // The same rule collection is rendered twice, each time keeping only the rules of one
        // access group.
        deleteRightsWhereClause = getRulesWhereClause(rules, columns, this.classId, "-");
    }

    /**
     * Возвращает sql-запрос для установки прав на объекты на основе групповых правил
     *
     * @return sql-запрос
     */
    public String getAddRightsSql() {

        String idPrefix = "";
        String idSufix = "";

        if (rules == null || rules.isEmpty())
            return null;

        // to_char( ... ) wraps a1.Id only when the class table has no old id source, and the
        // wrapper is used only inside the not exists check below.
        if (Strings.isNullOrEmpty(classTable.getOldIdSource())) {
            idPrefix = "to_char(";
            idSufix = ")";
        }

        // Подсчитаем количество правил в каждой группе доступа
        Map<String, Long> accGroupCounts = rules.stream().collect(
                Collectors.groupingBy(MetaObjectRule::getAccessGroup, Collectors.counting()));

        //Если существует группа правил доступа и это
        //отрицательное правило, то это ничего не делает - все правила отрицательные
        if (accGroupCounts == null
                || accGroupCounts.size() < 1
                || (accGroupCounts.size() == 1
                && accGroupCounts.containsKey(REJECT_RULE)
                && accGroupCounts.get(REJECT_RULE) > 0)) {
            // Example: rules only in the group "-" give the map {"-"=2}, so there is nothing to
            // grant and null is returned.
            return null;
        }

        // Inserts one row per matching object: the subject literal, a1.id and the class
        // expression, selected from the joined tables through the "" rule clause.
        StringBuilder sql = new StringBuilder("insert into object_rights(subj_id,obj_id,class_id) ");
        sql.append(System.lineSeparator());
        sql.append("select '");
        sql.append(escapeLiteral(subjectId));
        sql.append("', a1.id, ");
        sql.append(classColumn);
        sql.append(" from ");
        sql.append(tables);

        sql.append(System.lineSeparator());
        sql.append(" where (");
        sql.append(addRightsWhereClause);

        sql.append(")");

        // The join conditions follow the bracketed rule clause, so they apply to every OR branch
        // inside it.
        sql.append(where);

        // When more than one access group is present, objects the subject already holds a row for
        // in this class are skipped. Example: groups "" and "-" give a map of size 2, so the check
        // is added; with only "" it is not.
        if (accGroupCounts.size() > 1) {
            sql.append(" and not exists");
            sql.append(System.lineSeparator());
            sql.append(" (select 1 from object_rights where subj_id='");
            sql.append(escapeLiteral(subjectId));
            sql.append("' and obj_id=");
            sql.append(idPrefix);
            sql.append("a1.Id");
            sql.append(idSufix);
            sql.append(" and class_id=");
            sql.append(classColumn);
            sql.append(")");
        }

        return sql.toString();
    }

    /**
     * Возвращает sql-запрос для удаления прав на объекты на основе групповых
     * правил
     *
     * @return sql-запрос
     */
    public String getDeleteRightsSql() {
        // These checks repeat the ones in init, so a call before init fails here with
        // IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(subjectId), ARGUMENT_CAN_NOT_BE_NULL_OR_EMPTY, "subjectId");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(classId), ARGUMENT_CAN_NOT_BE_NULL_OR_EMPTY, "classId");
        Preconditions.checkArgument(getMetadataDao() != null, ARGUMENT_CAN_NOT_BE_NULL_OR_EMPTY, "metadataDao");
        Preconditions.checkArgument(getUadmDao() != null, ARGUMENT_CAN_NOT_BE_NULL_OR_EMPTY, "uadmDao");

        // Подсчитаем количество правил в каждой группе доступа
        Map<String, Long> accGroupCounts = rules.stream().collect(
                Collectors.groupingBy(MetaObjectRule::getAccessGroup, Collectors.counting()));

        // Если все правила положительные, то это ничего не делает
        if (accGroupCounts == null
                || accGroupCounts.size() < 1
                || (accGroupCounts.size() == 1
                && (!accGroupCounts.containsKey(REJECT_RULE)
                || accGroupCounts.get(REJECT_RULE) < 1))) {
            // Example: rules only in the group "" give {""=3}, so there is nothing to revoke and
            // null is returned. A map of {""=2, "-"=1} goes on to build the delete.
            return null;
        }

        // Deletes the subject's rows for this class whose obj_id equals to_char(a1.id) of an
        // object matching a "-" rule through the same joined tables.
        StringBuilder sql = new StringBuilder("delete from object_rights o");
        sql.append(System.lineSeparator());
        sql.append(" where subj_id = '");
        sql.append(escapeLiteral(subjectId));
        sql.append("' and class_id = '");
        sql.append(escapeLiteral(classId));
        sql.append("' and exists ");
        sql.append(System.lineSeparator());
        sql.append("(select 1 from ");
        sql.append(tables);
        sql.append(" where to_char(a1.id)=o.obj_id and (");
        sql.append(deleteRightsWhereClause);
        sql.append(")");

        // The join conditions sit inside the exists subquery, ahead of its closing bracket.
        sql.append(where);

        sql.append(")");

        return sql.toString();
    }

    /**
     * Fills the builders and the map passed in, which are the fields of init. Columns are sorted
     * by class id and walked once. A column takes part only if some rule names its qualifier, and
     * each time a taking-part column's class id differs from the previous one, a new alias aN with
     * a join on id is added. Example: for class DOC with matched columns from BASE and DOC, BASE
     * sorts first, so BASE gets a2 and DOC gets a3, both joined to a1.
     */
    private void prepareData(String classId, StringBuilder classColumn, StringBuilder where, StringBuilder tables, Map<String, ColumnAlias> columns, Collection<MetaObjectRule> rules) throws SecadminException {
        // Only membership matters here: how many rules name a qualifier does not change the joins.
        Set<String> attributes = rules.stream().map(MetaObjectRule::getAttributeId).collect(Collectors.toSet());

        int tableCount = 1;
        String tableClassId = classId;
        boolean hasClassColumn = false;
        Collection<MetaClassTableColumn> classTableColumns = getMetadataDao().getClassTableColumns(classId);
        if (classTableColumns == null || classTableColumns.isEmpty())
            throw new SecadminException(String.format(Messages.Secadmin_ClassTableNotFound, classId));
        Collection<MetaClassTableColumn> sortedClassTableColumns =
                classTableColumns.stream()
                        .sorted(Comparator.comparing(MetaClassTableColumn::getClassId))
                        .collect(Collectors.toList());

        for (MetaClassTableColumn column : sortedClassTableColumns) {

            // Checked before the attribute filter, so a CLASS_ID column counts even when no rule
            // uses it.
            if ("CLASS_ID".equalsIgnoreCase(column.getQual()))
                hasClassColumn = true;

            if (!attributes.contains(column.getQual()))
                continue;

            if (!tableClassId.equals(column.getClassId())) {
                tableCount++;
                tables.append(", \"");
                tables.append(column.getTableName());
                tables.append("\" a");
                tables.append(tableCount);
                where.append(" and a");
                where.append(tableCount);
                where.append(".id = a1.id");
            }
            addColumn(columns, tableCount, column);

            // Updated only for matched columns, so unmatched columns between two matched ones of
            // the same class do not force a new alias.
            tableClassId = column.getClassId();
        }
        // a1.class_id takes the class from each row; otherwise every inserted row gets this class
        // id as an escaped literal.
        if (hasClassColumn)
            classColumn.append("a1.class_id");
        else {
            classColumn.append("'");
            classColumn.append(escapeLiteral(classId));
            classColumn.append("'");
        }
    }

    /**
     * Records the SQL expression and base type for the column's qualifier. The qualified alias,
     * e.g. "a2.NAME" for table 2 and column NAME, is stored only when the column has no flags;
     * with any flags, the bare column name is stored. A reference to a kernel class gets the base
     * type REFSTRING, so its values are quoted and compared with =. A later column with the same
     * qualifier replaces the earlier entry.
     */
    private void addColumn(Map<String, ColumnAlias> columns, int tableCount, MetaClassTableColumn column) throws SecadminException {
        String alias = "a" + tableCount + ".";
        if (Strings.nullToEmpty(column.getFlags()).startsWith("P."))
            alias = alias + "id ";
        alias = alias + column.getColumnName();
        String baseClassId = Strings.nullToEmpty(column.getBaseClassId());

        if (baseClassId.equalsIgnoreCase("REFERENCE")) {
            IMetaObject targetClass = getMetadataDao().getClass(column.getTargetClassId());
            if (targetClass != null && targetClass.isKernel()) {
                baseClassId = "REFSTRING";
            }
        }
        columns.put(column.getQual(), new ColumnAlias(Strings.isNullOrEmpty(column.getFlags()) ? alias : column.getColumnName(), baseClassId));
    }

    /**
     * Renders the rules of one access group, in collection order, as an OR of AND groups.
     * Consecutive rules with the same attribute level are joined by and, and a change of level
     * starts an or on a new line. level starts at -1 so that the first rule opens a group.
     * Example: levels 1, 1, 2 give "c1 and c2" and then "or c3". A group with no rules yields an
     * empty builder.
     */
    private StringBuilder getRulesWhereClause(Collection<MetaObjectRule> rules, Map<String, ColumnAlias> columns, String classId, String accessGroup) throws SecadminException {
        StringBuilder whereClause = new StringBuilder();
        Integer level = -1;

        for (MetaObjectRule metaObjectRule : rules) {

            if (!accessGroup.equals(metaObjectRule.getAccessGroup()))
                continue;

            // The check happens before anything of this rule is appended, so the exception leaves
            // no partial condition behind.
            if (!columns.containsKey(metaObjectRule.getAttributeId()))
                throw new SecadminException(String.format(Messages.Secadmin_BadQualifier, metaObjectRule.getAttributeId(), classId));
            ColumnAlias columnAlias = columns.get(metaObjectRule.getAttributeId());
            fillRuleClause(whereClause, columnAlias, metaObjectRule.getAttributeValue(),
                    !metaObjectRule.getAttributeLevel().equals(level));
            level = metaObjectRule.getAttributeLevel();
        }
        return whereClause;
    }

    /**
     * Appends the connective, then the column expression, then an operator and a value parsed from
     * the leading characters of the rule value.
     */
    private  void fillRuleClause(StringBuilder whereClause, ColumnAlias columnAlias, String attributeValue, boolean newLevel) {
        if (newLevel) {
            if (whereClause.length() > 0) {
                whereClause.append(System.lineSeparator());
                whereClause.append("or ");
            }
        }
        else {
            if (whereClause.length() > 0) {
                whereClause.append(" and ");
            }
        }
        whereClause.append(columnAlias.column);

        String prefix, suffix, def=" = ";
        boolean isStringType=false;
        // The base type picks the literal wrapping. Text types are quoted and matched with like,
        // REFSTRING is quoted and compared with =, DATE goes through to_date, and any other type
        // is left bare so that valueLiteral quotes it when it is not a number.
        switch (columnAlias.baseClassId) {
            case "STRING":
            case "MEMO":
            case "BOOLEAN":
                prefix = "'";
                suffix = "'";
                def = " like ";
                isStringType = true;
                break;
            case "REFSTRING":
                prefix = "'";
                suffix = "'";
                break;
            case "DATE":
                prefix = "to_date('";
                suffix = "')";
                break;
            default :
                prefix = "";
                suffix = "";
                break;
        }

        // The two leading characters decide the operator. A one-character value is its own
        // operator and falls through to the plain comparison, e.g. "5" gives " = 5" on a numeric
        // column.
        String operator = attributeValue.length() > 1 ? attributeValue.substring(0, 2) : attributeValue;
        // A list is what stands between its brackets; the closing bracket may be left off.
        int listEnd = attributeValue.length() - (attributeValue.endsWith(R_BRACKET) ? 1 : 0);

        // Tested before the generic two-character branch so that negated text comparisons become
        // not like. Example: "!=A%" on a STRING column gives " not like 'A%'".
        if ((operator.equals(LT_RT) || operator.equals(NOT_EQUAL)) && isStringType) {
            whereClause.append(" not like ");
            whereClause.append(prefix);
            whereClause.append(valueLiteral(attributeValue.substring(2), prefix));
            whereClause.append(suffix);
        } else if (operator.equals(LT_RT) || operator.equals(NOT_EQUAL) || operator.equals(GT_EQUAL) || operator.equals(LT_EQUAL)) {
            whereClause.append(" ");
            whereClause.append(operator);
            whereClause.append(" ");

            whereClause.append(prefix);
            whereClause.append(valueLiteral(attributeValue.substring(2), prefix));
            whereClause.append(suffix);
        } else if (operator.startsWith(LT) || operator.startsWith(GT)) {
            whereClause.append(" ");
            whereClause.append(operator.substring(0, 1));
            whereClause.append(" ");

            whereClause.append(prefix);
            whereClause.append(valueLiteral(attributeValue.substring(1), prefix));
            whereClause.append(suffix);
        } else if (operator.startsWith(L_BRACKET)) {
            whereClause.append(" in (");

            whereClause.append(Arrays
                    .asList(attributeValue.substring(1, listEnd).split(","))
                    .stream().map(c->prefix + valueLiteral(c.trim(), prefix) + suffix)
                    .collect(Collectors.joining(", ")));

            whereClause.append(R_BRACKET);
        } else if (operator.equals(NOT_BRACKET)) {
            whereClause.append(" not in (");

            whereClause.append(Arrays
                    .asList(attributeValue.substring(2, listEnd).split(","))
                    .stream().map(c->prefix + valueLiteral(c.trim(), prefix) + suffix)
                    .collect(Collectors.joining(", ")));

            whereClause.append(R_BRACKET);
        } else {
            // Any other value is compared whole, with like for the text types and = for the rest.
            whereClause.append(def);
            whereClause.append(prefix);
            whereClause.append(valueLiteral(attributeValue, prefix));
            whereClause.append(suffix);
        }
    }

    /**
     * Doubles each single quote so the value stays inside its quoted literal, e.g. O'Neil becomes
     * O''Neil.
     */
    private static String escapeLiteral(String value) {
        return value.replace("'", "''");
    }

    /**
     * With a non-empty prefix the caller supplies the quotes, so this only escapes. Otherwise, a
     * value that BigDecimal parses after trimming is emitted as a number, returned untrimmed, e.g.
     * 12.5. Anything else is quoted, e.g. abc becomes 'abc'.
     */
    private static String valueLiteral(String value, String prefix) {
        if (!prefix.isEmpty())
            return escapeLiteral(value);
        try {
            new BigDecimal(value.trim());
            return value;
        } catch (NumberFormatException e) {
            return "'" + escapeLiteral(value) + "'";
        }
    }

    /**
     * Pairs the column expression written into the where clause with the base type that selects
     * quoting and the default operator in fillRuleClause.
     */
    private static class ColumnAlias {
        private String baseClassId;
        private String column;

        public ColumnAlias(String column, String baseClassId) {

            this.column = column;
            this.baseClassId = baseClassId;
        }
    }
}
