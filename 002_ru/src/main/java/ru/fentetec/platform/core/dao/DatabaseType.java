/*
 * Process-wide registry of named database types kept in static fields, with one name picked as the
 * default. Package code registers names with put and chooses the default with setDefault. get
 * throws for unknown names, and getDefault throws until a default is set. Two types are equal when
 * their names match, and a type also equals a String holding its name.
 */
package ru.fentetec.platform.core.dao;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DatabaseType {
    
    private static Map<String, DatabaseType> map = new HashMap<String, DatabaseType>();
    
    private static String defaultTypeName;
    
    private String name;
    
    private DatabaseType(String name) {
        this.name = name;
    }
    
    public static DatabaseType get(String name) {
        // getDefault called before any setDefault passes null here and so gets
        // NullPointerException.
        if (name == null) throw new NullPointerException();
        DatabaseType type = map.get(name);
        if (type == null) throw new UndefinedDatabaseTypeException(name);
        return type;
    }
    
    public static DatabaseType getDefault() {
        return get(defaultTypeName);
    }
    
    static DatabaseType put(String name) {
        if (name == null) throw new NullPointerException();
        DatabaseType dbType = new DatabaseType(name);
        // Registering a name again replaces the stored instance; earlier instances still equal the
        // new one because equality goes by name.
        map.put(name, dbType);
        return dbType;
    }
    
    static void setDefault(String name) {
        // A null name leaves the current default unchanged, and an unregistered name throws before
        // the default is changed.
        if (name != null) {
            get(name); // контроль на существование такого типа
            defaultTypeName = name;
        }
    }
    
    static Collection<DatabaseType> values() {
        return map.values();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof String) return name.equals(obj);
        if (obj instanceof DatabaseType) return name.equals(((DatabaseType) obj).name);
        return false;
    }
    
    @Override
    public int hashCode() {
        return name.hashCode();
    }
    
    @Override
    public String toString() {
        return name;
    }

}
