/*
 * Maps Oracle type names to Java type names for generated code. A fixed table of built-in types is
 * tried first, then the user-defined types in the static model. OracleTypesGenerator sets model
 * before generating anything. While model is null, only built-ins resolve, and any name that
 * matches nothing maps to null.
 */
package ru.fentetec.platform.compiler.oracle;

import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;
import ru.fentetec.platform.compiler.orm.metamodel.MetaOracleType;

public class OracleTypeMapper {
    public static final String TYPES_PACKAGE = "ru.fentetec.platform.business.runtime.oracle.types";
    
    public static final String OBJECT_TYPE = "OBJECT";
    
    public static final String COLLECTION_TYPE = "COLLECTION";
    
    public static final boolean ORACLE_JAVA_NAMING_CONVENSION = false;
    
    /**
     * Shared mutable static state, read by getJavaType on every call.
     */
    public static MetaModel model = null;
    
    /* Следует ли задавать максимальную длинну для этого типа.
     * Например, для VARCHAR2 всегда.
     */
    public static boolean allowSizeLimit(String type) {
        // Only VARCHAR2 qualifies, even though CHAR maps to the same Java type.
        if ("VARCHAR2".equals(type))
            return true;
        return false;
    }

    /**
     * For example, NUMBER gives CORE_TYPE_NUMBER without consulting the model, a name found in
     * model.getOracleTypes() gives that type's Java name, and anything else gives null.
     */
    public static String getJavaType(String type) {
      String javaType = getSysJavaType(type);
      if (javaType == null && model != null)
      {
        MetaOracleType oraType = model.getOracleTypes().get(type);
        if (oraType != null)
          javaType = oraType.getJavaName();
      }
      return javaType;
    }

    public static String getSysJavaType(String type) {
        String rv = null;
        // A switch on a null String throws NullPointerException, and matching is case-sensitive,
        // so lowercase names give null; several Oracle names share one Java type: TIMESTAMP and
        // DATE, NUMBER and INTEGER, VARCHAR2 and CHAR.
        switch (type) {
            case "TIMESTAMP":
                rv = Constants.CORE_TYPE_DATE;
                break;
            case "NUMBER":
                rv = Constants.CORE_TYPE_NUMBER;
                break;
                
            case "CLOB":
                rv = Constants.CORE_TYPE_CLOB;
                break;
            case "BLOB":
                rv = Constants.CORE_TYPE_BLOB;
                break;
            case "INTEGER":
                rv = Constants.CORE_TYPE_NUMBER;
                break;
            case "DATE":
                rv = Constants.CORE_TYPE_DATE;
                break;
            case "VARCHAR2":
                rv = Constants.CORE_TYPE_VARCHAR2;
                break;                

            case "XMLTYPE":
                rv = Constants.CORE_TYPE_XMLTYPE;
                break;

            case "RAW":
                rv = Constants.CORE_TYPE_RAW;
                break;
            case "CHAR":                        
                rv = Constants.CORE_TYPE_VARCHAR2;
                break;    
        }
        return rv;
    } //getSysJavaType
        

}
