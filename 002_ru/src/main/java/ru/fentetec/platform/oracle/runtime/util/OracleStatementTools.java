/*
 * Extends the generic statement helpers with Oracle-specific binds: XMLType in and out parameters,
 * and PL/SQL index-table parameters of strings and numbers. XML values move between the platform's
 * xmltype wrapper and the driver's XMLType. A wrapped Oracle value is used as it is, and any other
 * implementation is converted. Driver SQLExceptions are rethrown as CoreRuntimeException.
 */
package ru.fentetec.platform.oracle.runtime.util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.xdb.XMLType;

import ru.fentetec.platform.business.runtime.core.xml.XMLTypeValue;
import ru.fentetec.platform.business.runtime.core.xml.XMLTypeValueFactory;
import ru.fentetec.platform.business.runtime.core.xmltype;
import ru.fentetec.platform.business.runtime.oracle.xml.XMLTypeValueFactoryOracle;
import ru.fentetec.platform.business.runtime.oracle.xml.XMLTypeValueOracle;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.oracle.runtime.util.OracleStatement;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

/**
 * Инструменты для адаптации объектно-ориентированных объектов ядра к SQL-контексту
 * <p>
 * Класс содержит статические методы для отправки/получения значений параметров ( {@link PreparedStatement}, {@link CallableStatement} )
 * Работает с типами Oracle JDBC (XMLType, PL/SQL index-таблицы)
 *
 * @see java.sql.Statement
 * @see java.sql.CallableStatement
 */
public class OracleStatementTools extends StatementTools {

    /**
     * Registers the out slot under the SQL type name SYS.XMLTYPE, so that the driver returns an
     * XMLType object for that index.
     */
    public static void registerXMLType(CallableStatement cs, int column) {
        OracleStatement.register(cs, column, XMLType.class, "SYS.XMLTYPE");
    }

    public static void setXmltype(PreparedStatement ps, int column, xmltype value) {
        XMLType v = null;
        // A null xmltype is bound as a null XMLType. Otherwise an Oracle-backed value passes its
        // driver object through, and any other implementation is rebuilt from its document by a
        // new Oracle factory.
        if (!value.isNull_booleanValue()) {
            XMLTypeValue xmlTypeValue = value.getValue();
            if (xmlTypeValue instanceof XMLTypeValueOracle) {
                v = ((XMLTypeValueOracle) xmlTypeValue).getValue();
            } else {
                v = new XMLTypeValueFactoryOracle().create(xmlTypeValue.getDocument()).getValue();
            }
        }
        OracleStatement.set(ps, column, v);
    }

    public static void getXmltype(CallableStatement cs, int column, xmltype value) {
        // If the factory in use is not the Oracle one, the value is copied through its string
        // form. A null out parameter is passed on as a null value.
        XMLType v = OracleStatement.get(cs, column, (XMLType) null);
        XMLTypeValueFactory xmlTypeValueFactory = XMLTypeValueFactory.getInstance();
        XMLTypeValue xmlTypeValue;
        if (xmlTypeValueFactory instanceof XMLTypeValueFactoryOracle) {
            xmlTypeValue = ((XMLTypeValueFactoryOracle) xmlTypeValueFactory).create(v);
        } else {
            try {
                xmlTypeValue = v == null ? null : xmlTypeValueFactory.create(v.getStringVal());
            } catch (SQLException e) {
                throw new CoreRuntimeException(e);
            }
        }
        value.assign(xmlTypeValue, false);
    }

    public static void setStringTable(PreparedStatement ps, int columnIndex, String[] x) {
        try {
            OraclePreparedStatement ops = ps.unwrap(OraclePreparedStatement.class);
            // The array length is given as both the current and the maximum element count, so the
            // table holds exactly the given elements; an empty array binds an empty table. Each
            // VARCHAR element is allowed up to 32000 characters.
            ops.setPlsqlIndexTable(columnIndex, x, x.length, x.length, OracleTypes.VARCHAR, 32000);
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }
    public static void setBigDecimalTable(PreparedStatement ps, int columnIndex, BigDecimal[] x) {
        try {
            OraclePreparedStatement ops = ps.unwrap(OraclePreparedStatement.class);
            // Same binding as for strings, but with NUMBER elements and a maximum element length
            // of 0, since that length limit matters for character elements.
            ops.setPlsqlIndexTable(columnIndex, x, x.length, x.length, OracleTypes.NUMBER, 0);
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

}
