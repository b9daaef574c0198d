/*
 * Extends Hibernate's PostgreSQL dialect by swapping several JDBC type descriptors, registering a
 * type named "null", and post-processing every SQL string the base dialect transforms. That
 * post-processing finds marker comments in the generated SQL and rewrites them into PostgreSQL
 * syntax. The lock marker becomes a list of table aliases, the IS MEMBER OF marker becomes an "=
 * any(...)" comparison, and text between INTO markers is dropped. Plain placeholders become
 * recursive, as, no key and except. Patterns are compiled per call, so the dialect holds no
 * mutable state.
 */
package ru.fentetec.platform.hibernate.dialect;

import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.boot.model.TypeContributions;
import org.hibernate.dialect.DatabaseVersion;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.query.spi.QueryEngine;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.BasicTypeRegistry;
import org.hibernate.type.NullTypePg;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.spi.JdbcTypeRegistry;
import org.hibernate.type.spi.TypeConfiguration;

import ru.fentetec.platform.hibernate.type.CustomBooleanJdbcType;
import ru.fentetec.platform.hibernate.type.CustomVarcharJdbcType;

public class PostgreSQL82CustomDialect extends PostgreSQLDialect {

    // Placeholders in generated SQL that transformSelectString replaces with keywords
    private static final String RECURSIVE_PLACEHOLDER = "/*___RECURSIVE___*/";
    private static final String ALIAS_PLACEHOLDER = "/*___AS___*/";

    private static final String ALIAS_KEYWORD = "as";
    private static final String RECURSIVE_KEYWORD = "recursive";

    /**
     * Lazy, so each find stops at the nearest close marker; one optional whitespace on each side
     * belongs to the match.
     */
    private static final String MEMBER_PLACEHOLDER = "(\\s?/\\*IS MEMBER OF\\+\\*/(?<member>.+?)/\\*IS MEMBER OF-\\*/(\\s?))";
    /**
     * The columns group is greedy, so with several INTO pairs it runs to the last close marker;
     * whitespace must precede the open marker.
     */
    private static final String INTO = "(?<into>\\s+/\\*INTO\\+\\*/(?<columns>.+)/\\*INTO-\\*/(\\s+|$))";
    private static final String LOCK = "(?<lock>\\s+/\\*LOCK\\+\\*/(?<columns>.+)/\\*LOCK-\\*/(\\s+|$))";
    /**
     * Whitespace, then a run of non-space, non-dot characters ending at a dot: in " t.id" the
     * table is "t", and a qualifier with no whitespace before it is not found.
     */
    private static final String LOCK_TABLE = "(?:\\s+)(?<table>[\\S&&[^.]]+)(?:\\.)";
    private static final String NO_KEY_PLACEHOLDER = "/*__NO_KEY__*/ ";
    private static final String NO_KEY = "no key ";
    private static final String MINUS_PLACEHOLDER = "/*___MINUS___*/";
    private static final String MINUS_KEYWORD = "except";

    public PostgreSQL82CustomDialect() {
        // The base dialect is always built for PostgreSQL 9.5, whatever server is connected.
        super(DatabaseVersion.make(9, 5));
    }

    @Override
    public void initializeFunctionRegistry(QueryEngine queryEngine) {
        super.initializeFunctionRegistry(queryEngine);
        TypeConfiguration typeConfiguration = queryEngine.getTypeConfiguration();
        BasicTypeRegistry basicTypeRegistry = typeConfiguration.getBasicTypeRegistry();
        // Registered after the base registrations so the name "null" resolves to NullTypePg.
        basicTypeRegistry.register(NullTypePg.INSTANCE, "null");
    }

    @Override
    public void contributeTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
        super.contributeTypes(typeContributions, serviceRegistry);
        JdbcTypeRegistry jdbcTypeRegistry = typeContributions.getTypeConfiguration().getJdbcTypeRegistry();
        // Integer and bigint columns reuse the descriptor currently held for NUMERIC, so they are
        // bound and read like numeric ones.
        JdbcType bigDecimalJdbcType = jdbcTypeRegistry.getDescriptor(Types.NUMERIC);
        jdbcTypeRegistry.addDescriptor(Types.BIGINT, bigDecimalJdbcType);
        jdbcTypeRegistry.addDescriptor(Types.INTEGER, bigDecimalJdbcType);
        // These must follow the super call, because adding a descriptor for a type code replaces
        // the one the base dialect registered.
        jdbcTypeRegistry.addDescriptor(Types.CHAR, CustomVarcharJdbcType.INSTANCE);
        jdbcTypeRegistry.addDescriptor(Types.VARCHAR, CustomVarcharJdbcType.INSTANCE);
        jdbcTypeRegistry.addDescriptor(Types.BOOLEAN, CustomBooleanJdbcType.INSTANCE);
        jdbcTypeRegistry.addDescriptor(Types.DATE,LocalDatePgTypeDescriptor.INSTANCE);
        jdbcTypeRegistry.addDescriptor(Types.TIME, TimestampPgTypeDescriptor.INSTANCE);
        jdbcTypeRegistry.addDescriptor(Types.TIMESTAMP, TimestampPgTypeDescriptor.INSTANCE);
        jdbcTypeRegistry.addDescriptor(Types.CLOB, ClobToVarcharTypeCustomDescriptor.INSTANCE);
        jdbcTypeRegistry.addDescriptor(Types.BLOB, BlobToByteaTypeCustomDescriptor.INSTANCE);
    }

    @Override
    public String transformSelectString(String select) {
        String transformedSelect = super.transformSelectString(select);

        transformedSelect = replaceLock(transformedSelect);
        transformedSelect = replaceIsMemberOf(transformedSelect);
        transformedSelect = replaceReturningInto(transformedSelect);

        if (transformedSelect.contains(RECURSIVE_PLACEHOLDER))
            transformedSelect = transformedSelect.replace(RECURSIVE_PLACEHOLDER, RECURSIVE_KEYWORD);

        if (select.contains(ALIAS_PLACEHOLDER))
            transformedSelect = transformedSelect.replace(ALIAS_PLACEHOLDER, ALIAS_KEYWORD);

        if (transformedSelect.contains(NO_KEY_PLACEHOLDER))
            transformedSelect = transformedSelect.replace(NO_KEY_PLACEHOLDER, NO_KEY);

        if (transformedSelect.contains(MINUS_PLACEHOLDER))
            transformedSelect = transformedSelect.replace(MINUS_PLACEHOLDER, MINUS_KEYWORD);

        return transformedSelect;
    }

    // Rewrites "member" inside IS MEMBER OF markers to "= any(...)", moving a "not" to the front
    private String replaceIsMemberOf(String select) {
        // The matcher scans the string passed in, so reassigning select in the loop does not shift
        // later finds; each replace hits every occurrence of the matched text.
        Pattern patternIsMemberOf = Pattern.compile(MEMBER_PLACEHOLDER);
        String MEMBER = "member";
        String NOT_MEMBER = "not member";

        Matcher matcherLock = patternIsMemberOf.matcher(select);
        while (matcherLock.find()) {
            String memberText = matcherLock.group(MEMBER);
            String notMemberText = memberText;
            if (memberText != null && memberText.contains(NOT_MEMBER)) {
                int index = memberText.indexOf(NOT_MEMBER);
                String notBeforeAndArg = memberText.substring(0, index);
                String notGroupWithArg = notBeforeAndArg.concat(memberText.substring(index));
                String notGroup = notGroupWithArg.replace("not ","");
                notMemberText = "not".concat(notGroup);
            }
            String anyText;
            // Without negation, "x member y" becomes "x = any( y)"; the marker comments around it
            // stay in the SQL.
            if (notMemberText!= null && notMemberText.contains(MEMBER))
                anyText = notMemberText.replace(MEMBER, "= any(").concat(")");
            else anyText = notMemberText;
             select = select.replace(memberText, anyText);
        }
        return select;
    }

    private String replaceLock(String select) {
        Pattern patternLock = Pattern.compile(LOCK);
        Matcher matcherLock = patternLock.matcher(select);
        String lockTables;

        // Only the first lock marker pair is handled; without one the SQL is returned unchanged.
        if (!matcherLock.find()) return select;

        String lockText = matcherLock.group("lock");
        String columns = matcherLock.group("columns");

        if (lockText == null || columns == null) return select;

        Pattern patternLockTable = Pattern.compile(LOCK_TABLE);
        Matcher matcherLockTables = patternLockTable.matcher(columns);

        Set<String> tables = new HashSet<>();

        // The HashSet drops repeated aliases, so "t.a t.b" yields one "t", and the joined order is
        // not fixed.
        while (matcherLockTables.find()) {
            if (matcherLockTables.group("table") != null)
                tables.add(matcherLockTables.group("table"));
        }

        if (!tables.isEmpty()) lockTables = String.join(",", tables);
        else lockTables = "";

        // The whole marked block, surrounding whitespace included, becomes the aliases padded by
        // spaces, e.g. " t1,t2 "; with none found it becomes two spaces.
        return select.replace(lockText, " ".concat(lockTables).concat(" "));
    }

    private String replaceReturningInto(String sql) {
        Pattern pattern = Pattern.compile(INTO);
        Matcher matcherLock = pattern.matcher(sql);
        if (!matcherLock.find()) return sql;

        String columns = matcherLock.group("columns");
        if (columns == null) return sql;

        // Only the first INTO pair is read; the markers stay as SQL comments, and the captured
        // text is deleted wherever it occurs in the statement.
        return sql.replace(columns, "");
    }
}
