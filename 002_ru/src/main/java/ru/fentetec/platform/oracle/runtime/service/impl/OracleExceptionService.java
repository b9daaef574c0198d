/*
 * Turns database errors into the platform's named runtime exceptions by vendor error code. The
 * SQLException overload maps a fixed set of codes to specific exception types and falls back to a
 * plain CoreRuntimeException for every other code. The RuntimeException overload inspects
 * Hibernate exceptions: SQL grammar errors become a CoreRuntimeException with a negated code,
 * other JDBC errors are unwrapped and passed through the code mapping, and anything else is
 * rejected.
 */
package ru.fentetec.platform.oracle.runtime.service.impl;

import java.sql.SQLException;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.DupValOnIndexException;
import ru.fentetec.platform.core.runtime.exception.InvalidNumberException;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.exception.ResourceBusyException;
import ru.fentetec.platform.core.runtime.exception.ResourceWaitException;
import ru.fentetec.platform.core.runtime.exception.TooManyRowsException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.exception.ZeroDivideException;
import ru.fentetec.platform.core.runtime.service.ExceptionService;
import ru.fentetec.platform.hibernate.exception.HibernateException;
import ru.fentetec.platform.hibernate.exception.HibernateExceptionHandleService;

public class OracleExceptionService implements ExceptionService {

    @Override
    public RuntimeException convert(SQLException e) {
        switch (e.getErrorCode()) {
            case 1:
                return new DupValOnIndexException(e);
            case 54:
                return new ResourceBusyException(e);
            // Codes 100 and 1403 both yield NoDataFoundException, so either form of the no-data
            // condition ends in the same exception.
            case 100:
                // These no-data, too-many-rows, zero-divide and invalid-number exceptions are
                // built without the SQLException, unlike the cases for codes 1, 54, 6502 and
                // 30006.
                return new NoDataFoundException();
            case 1403:
                return new NoDataFoundException();
            case 1422:
                return new TooManyRowsException();
            case 1476:
                return new ZeroDivideException();
            case 1722:
                return new InvalidNumberException();
            case 6502:
                return new ValueErrorException(e);
            case 30006:
                return new ResourceWaitException(e);
            default:
                return new CoreRuntimeException(e);
        }
    }

    @Override
    public RuntimeException convert(RuntimeException e) {
        // The grammar check runs before the general JDBC check, so an exception that matches both
        // always takes this branch.
        if (HibernateExceptionHandleService.INSTANCE.match(e, HibernateException.SQLGrammarException)) {
            int code = HibernateExceptionHandleService.INSTANCE.getSQLException(e).getErrorCode();
            // The vendor code is negated, for example 942 becomes -942, and the original runtime
            // exception is kept as the cause.
            return new CoreRuntimeException(0 - code , e);
        } if (HibernateExceptionHandleService.INSTANCE.match(e, HibernateException.JDBCException)) {
            return convert(HibernateExceptionHandleService.INSTANCE.getSQLException(e));
        } else {
            // Input that matches neither Hibernate type is not converted; it is thrown here as an
            // IllegalArgumentException instead of being returned.
            throw new IllegalArgumentException("Wrong exception type: " + e.getClass().getName());
        }
    }
}
