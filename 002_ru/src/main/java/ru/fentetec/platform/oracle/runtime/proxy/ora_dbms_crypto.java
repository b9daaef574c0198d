/*
 * Calls DBMS_CRYPTO functions and procedures for hashing, MACs, random bytes, encryption and
 * decryption on the current operation's connection. Each method prepares one anonymous block as a
 * CallableStatement, binds its inputs through StatementTools, executes it and reads the output
 * parameter. Function forms register index 1 as a Raw result and return it. Procedure forms that
 * write into a LOB bind the caller's destination at index 1 in both directions and copy the output
 * back onto it with assign. A SQLException is wrapped in a CoreRuntimeException named after the
 * call, and the statement is closed in a finally block.
 */
package ru.fentetec.platform.oracle.runtime.proxy;

import java.sql.CallableStatement;
import java.sql.SQLException;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;

/**
 * Holds only static methods. Each call prepares, runs and closes its own CallableStatement, so
 * nothing carries over between calls.
 */
public class ora_dbms_crypto {

    /**
     * Hashes a Clob with the algorithm selected by hash_type. Placeholder 1 is the function
     * result, registered as a Raw OUT parameter before execution; the inputs follow at 2 and 3.
     */
    public static Raw hash(final Clob source, final Number hash_type) {

        // Starts as a Null Raw and is handed to getRaw as the target for the OUT value. On a
        // SQLException it is never returned, because the exception is thrown instead.
        Raw result = Null.toRaw();
        CallableStatement cs = null;
        try {
            cs = OperationContext
                    .get()
                    .getCurrentConnection()
                    .prepareCall("begin ? := dbms_crypto.hash(?, ?); end;");
            StatementTools.registerRaw(cs, 1);
            StatementTools.setClob(cs, 2, source);
            StatementTools.setNumber(cs, 3, hash_type);
            cs.executeUpdate();

            // Read only after executeUpdate, when the OUT parameter at index 1 holds the
            // function's return value.
            StatementTools.getRaw(cs, 1, result);
            return result;

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_crypto.hash call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Asks the database for number_bytes random bytes. The only input is bound at index 2 because
     * index 1 carries the returned Raw.
     */
    public static Raw randombytes(final Number number_bytes) {

        Raw result = Null.toRaw();
        CallableStatement cs = null;
        try {
            cs = OperationContext
                    .get()
                    .getCurrentConnection()
                    .prepareCall("begin ? := dbms_crypto.randombytes(?); end;");
            StatementTools.registerRaw(cs, 1);
            StatementTools.setNumber(cs, 2, number_bytes);
            cs.executeUpdate();

            StatementTools.getRaw(cs, 1, result);
            return result;

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_crypto.randombytes call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Computes a MAC over a Raw source with key. The three mac overloads share the same block text
     * and differ only in how src is bound: setRaw, setBlob or setClob.
     */
    public static Raw mac(final Raw src, final Number typ, final Raw key) {

        Raw result = Null.toRaw();
        CallableStatement cs = null;
        try {
            cs = OperationContext
                    .get()
                    .getCurrentConnection()
                    .prepareCall("begin ? := dbms_crypto.mac(?, ?, ?); end;");
            StatementTools.registerRaw(cs, 1);
            StatementTools.setRaw(cs, 2, src);
            StatementTools.setNumber(cs, 3, typ);
            StatementTools.setRaw(cs, 4, key);
            cs.executeUpdate();

            StatementTools.getRaw(cs, 1, result);
            return result;

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_crypto.mac call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Blob variant of mac. The call text is identical, and the source is bound through setBlob at
     * index 2.
     */
    public static Raw mac(final Blob src, final Number typ, final Raw key) {

        Raw result = Null.toRaw();
        CallableStatement cs = null;
        try {
            cs = OperationContext
                    .get()
                    .getCurrentConnection()
                    .prepareCall("begin ? := dbms_crypto.mac(?, ?, ?); end;");
            StatementTools.registerRaw(cs, 1);
            StatementTools.setBlob(cs, 2, src);
            StatementTools.setNumber(cs, 3, typ);
            StatementTools.setRaw(cs, 4, key);
            cs.executeUpdate();

            StatementTools.getRaw(cs, 1, result);
            return result;

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_crypto.mac call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Clob variant of mac, binding the source with setClob while typ and key keep indexes 3 and 4.
     */
    public static Raw mac(final Clob src, final Number typ, final Raw key) {

        Raw result = Null.toRaw();
        CallableStatement cs = null;
        try {
            cs = OperationContext
                    .get()
                    .getCurrentConnection()
                    .prepareCall("begin ? := dbms_crypto.mac(?, ?, ?); end;");
            StatementTools.registerRaw(cs, 1);
            StatementTools.setClob(cs, 2, src);
            StatementTools.setNumber(cs, 3, typ);
            StatementTools.setRaw(cs, 4, key);
            cs.executeUpdate();

            StatementTools.getRaw(cs, 1, result);
            return result;

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_crypto.mac call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Function form of encrypt that returns the ciphertext as a Raw. The source is at index 2 and
     * typ, key and iv follow at 3 to 5.
     */
    public static Raw encrypt(final Raw src, final Number typ, final Raw key, final Raw iv) {

        Raw result = Null.toRaw();
        CallableStatement cs = null;
        try {
            cs = OperationContext
                    .get()
                    .getCurrentConnection()
                    .prepareCall("begin ? := dbms_crypto.encrypt(?, ?, ?, ?); end;");
            StatementTools.registerRaw(cs, 1);
            StatementTools.setRaw(cs, 2, src);
            StatementTools.setNumber(cs, 3, typ);
            StatementTools.setRaw(cs, 4, key);
            StatementTools.setRaw(cs, 5, iv);
            cs.executeUpdate();

            StatementTools.getRaw(cs, 1, result);
            return result;

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_crypto.encrypt call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Procedure form of encrypt that writes into dst. The block has no result placeholder, so
     * index 1 is dst itself and carries data both into and out of the call.
     */
    public static void encrypt(final Blob dst, final Blob src, final Number typ, final Raw key, final Raw iv) {

        Blob resultdst = Null.toBlob();
        CallableStatement cs = null;
        try {
            cs = OperationContext
                    .get()
                    .getCurrentConnection()
                    .prepareCall("begin dbms_crypto.encrypt(?, ?, ?, ?, ?); end;");

            // Registering index 1 as a Blob OUT parameter and also setting it makes dst an IN OUT
            // argument. Dropping either call would leave the procedure without its destination or
            // the Java side without the output.
            StatementTools.registerBlob(cs, 1);
            StatementTools.setBlob(cs, 1, dst);
            StatementTools.setBlob(cs, 2, src);
            StatementTools.setNumber(cs, 3, typ);
            StatementTools.setRaw(cs, 4, key);
            StatementTools.setRaw(cs, 5, iv);
            cs.executeUpdate();

            // The LOB returned at index 1 is read into resultdst and then assigned onto the
            // caller's dst. The caller therefore sees the output through the object it passed in,
            // not through a return value.
            StatementTools.getBlob(cs, 1, resultdst);
            dst.assign(resultdst);

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_crypto.encrypt call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Same as the Blob-source encrypt, except the plaintext is a Clob bound with setClob at index
     * 2. The destination is still a Blob.
     */
    public static void encrypt(final Blob dst, final Clob src, final Number typ, final Raw key, final Raw iv) {

        Blob resultdst = Null.toBlob();
        CallableStatement cs = null;
        try {
            cs = OperationContext
                    .get()
                    .getCurrentConnection()
                    .prepareCall("begin dbms_crypto.encrypt(?, ?, ?, ?, ?); end;");

            StatementTools.registerBlob(cs, 1);
            StatementTools.setBlob(cs, 1, dst);
            StatementTools.setClob(cs, 2, src);
            StatementTools.setNumber(cs, 3, typ);
            StatementTools.setRaw(cs, 4, key);
            StatementTools.setRaw(cs, 5, iv);
            cs.executeUpdate();

            StatementTools.getBlob(cs, 1, resultdst);
            dst.assign(resultdst);

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_crypto.encrypt call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Function form of decrypt, mirroring the Raw encrypt: the same binding positions, with the
     * result read from index 1.
     */
    public static Raw decrypt(final Raw src, final Number typ, final Raw key, final Raw iv) {

        Raw result = Null.toRaw();
        CallableStatement cs = null;
        try {
            cs = OperationContext
                    .get()
                    .getCurrentConnection()
                    .prepareCall("begin ? := dbms_crypto.decrypt(?, ?, ?, ?); end;");
            StatementTools.registerRaw(cs, 1);
            StatementTools.setRaw(cs, 2, src);
            StatementTools.setNumber(cs, 3, typ);
            StatementTools.setRaw(cs, 4, key);
            StatementTools.setRaw(cs, 5, iv);
            cs.executeUpdate();

            StatementTools.getRaw(cs, 1, result);
            return result;

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_crypto.decrypt call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Decrypts a Blob into the Blob dst, using the same IN OUT handling of index 1 as the
     * procedure forms of encrypt.
     */
    public static void decrypt(final Blob dst, final Blob src, final Number typ, final Raw key, final Raw iv) {

        Blob resultdst = Null.toBlob();
        CallableStatement cs = null;
        try {
            cs = OperationContext
                    .get()
                    .getCurrentConnection()
                    .prepareCall("begin dbms_crypto.decrypt(?, ?, ?, ?, ?); end;");

            StatementTools.registerBlob(cs, 1);
            StatementTools.setBlob(cs, 1, dst);
            StatementTools.setBlob(cs, 2, src);
            StatementTools.setNumber(cs, 3, typ);
            StatementTools.setRaw(cs, 4, key);
            StatementTools.setRaw(cs, 5, iv);
            cs.executeUpdate();

            StatementTools.getBlob(cs, 1, resultdst);
            dst.assign(resultdst);

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_crypto.decrypt call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }

    /**
     * Decrypts a Blob into a Clob destination. Index 1 is therefore registered, set and read as a
     * Clob, and the temporary result starts as Null.toClob().
     */
    public static void decrypt(final Clob dst, final Blob src, final Number typ, final Raw key, final Raw iv) {

        Clob resultdst = Null.toClob();
        CallableStatement cs = null;
        try {
            cs = OperationContext
                    .get()
                    .getCurrentConnection()
                    .prepareCall("begin dbms_crypto.decrypt(?, ?, ?, ?, ?); end;");

            StatementTools.registerClob(cs, 1);
            StatementTools.setClob(cs, 1, dst);
            StatementTools.setBlob(cs, 2, src);
            StatementTools.setNumber(cs, 3, typ);
            StatementTools.setRaw(cs, 4, key);
            StatementTools.setRaw(cs, 5, iv);
            cs.executeUpdate();

            StatementTools.getClob(cs, 1, resultdst);
            // assign is reached only when both execution and reading the Clob succeeded. Only then
            // does the decrypted text reach the caller's dst.
            dst.assign(resultdst);

        } catch (SQLException e) {
            throw new CoreRuntimeException("dbms_crypto.decrypt call", e);
        } finally {
            StatementTools.closeStatement(cs);
        }
    }
}
