/*
 * Static helpers convert names between database form (spaces, optional schema prefix), element
 * form (hyphens) and Hibernate entity form (underscores), and split or build schema-qualified
 * table names.
 */
package com.valtano.transform.db;

import org.hibernate.mapping.Table;

public class DatabaseNameFixer {

    public static String cleanDbTableColumn(String name) {
        // TODO: don't assume, look at the db
        if ((name.startsWith("\"") && name.endsWith("\""))
                || (name.startsWith("'") && name.endsWith("'"))) {
            // Only one matching outer pair of double or single quotes is removed, so "Order Items"
            // in double quotes becomes Order Items, while mixed quotes are left as they are.
            name = name.substring(1, name.length() - 1);
        }
        return name;
    }

    public static String dbTableColumnToElem(String dbTableName) {
        return dbTableName.replace(' ', '-');
    }

    public static String elemToDbTableColumn(String elemName) {
        return elemName.replace('-', ' ');
    }

    public static String elemToHibernateEntity(String elemName) {
        return elemName.replace('-', '_');
    }

    public static String dbTableColumnToHibernateEntity(String dbTableName) {
        return dbTableName.replace(' ', '_');
    }

    public static String tableNameFromTable(Table table, String databaseType) {
        // Only a non-null schema on a type that does not ignore schemas adds the "schema." prefix.
        if (table.getSchema() == null
                || DatabaseTypeNode.isIgnoreSchema(databaseType)) {
            return table.getName();
        }

        return table.getSchema() + "." + table.getName();
    }

    public static String entityNameFromTableName(String tableName) {
        // For example, sales.orders becomes sales_orders.
        return tableName.replace('.', '_');
    }

    public static String tableNameToBaseTableName(String tableName) {
        // This splits at the first dot, so a.b.c gives base b.c here and schema a in
        // tableNameToSchemaName.
        int pos = tableName.indexOf('.');
        if (pos == -1) {
            return tableName;
        }
        return tableName.substring(pos + 1);
    }

    public static String tableNameToSchemaName(String tableName) {
        int pos = tableName.indexOf('.');
        if (pos == -1) {
            // Null signals a name with no schema prefix.
            return null;
        }
        return tableName.substring(0, pos);
    }

}
