/*
 * Shared helpers for the e-document subsystem: reading the database character set, resolving
 * service settings per user profile, checking whether the session is a scheduled job allowed to
 * call a method, and packing or unpacking error code and message as named properties of one
 * string. It also defines four error classes numbered -20401 to -20404 and two holders of provider
 * and setting names. Instance state is a lazily cached character set and the current user's
 * profile, which initialize fills; the static get_setting reads that profile through
 * Packages.edoc_utils(). Error strings use property names from edoc_messages.error_params_t.
 */
package ru.fentetec.platform.business.runtime.core.edoc;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.stdio;
import ru.fentetec.platform.core.packages.rtl;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.sql.SqlCursor;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Package object reached through Packages.edoc_utils(); its non-static fields belong to that
 * instance, so the cached character set and profile last as long as it does.
 */
public class edoc_utils extends ru.fentetec.platform.core.runtime.type.Package {
    private static final long serialVersionUID = 1L;

    /**
     * Log levels for edoc_logger.ws; only proc is used below, for the lines is_system_job writes
     * when the mode is not enabled.
     */
    private final edoc_logger.loglevel_t loglevel = new edoc_logger.loglevel_t();

    /**
     * Reason names; is_system_job passes meth_not_in_job when the scheduled-job lookup finds no
     * row.
     */
    private final edoc_messages.reason_error_t reason = new edoc_messages.reason_error_t();

    /**
     * Property names for error strings: error_code, error_msg and reason are written by
     * format_err_msg, and the first two are read back by the extract helpers.
     */
    private final edoc_messages.error_params_t params = new edoc_messages.error_params_t();

    /**
     * Cache for get_db_characterset; it starts empty and keeps the first non-null value the query
     * returns.
     */
    private final Varchar2 db_characterset = new Varchar2();

    /**
     * Held by each edoc_utils instance; initialize fills it with the profile of the current user.
     */
    private final Varchar2 cur_profile = new Varchar2();

    /**
     * Fallback profile name get_setting uses when the current profile has no value for a setting;
     * being static, it is shared by all instances.
     */
    private static final Varchar2 def_profile = new Varchar2( "DEFAULT" );

    /**
     * Ошибка подписей.
     */
    public static final int SIGNS_ERROR_NUMBER_INT = -20401;
    /**
     * The same number as a platform Number, for comparisons done on platform types instead of int.
     */
    public static final Number signs_error_number = new Number( SIGNS_ERROR_NUMBER_INT );
    public final static class signs_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * The no-argument form passes only the error number.
         */
        public signs_error() {
            super( SIGNS_ERROR_NUMBER_INT );
        }

        /**
         * Wraps a cause under the qualified name edoc_utils.signs_error and number -20401.
         */
        public signs_error( Exception cause ) {
            super( "edoc_utils.signs_error", SIGNS_ERROR_NUMBER_INT, cause );
        }

        /**
         * Passes the given identifier string along with the qualified name and number.
         */
        public signs_error( String identifier ) {
            super( "edoc_utils.signs_error", SIGNS_ERROR_NUMBER_INT, identifier );
        }
    }

    /**
     * Ошибка работы с файлами.
     */
    public static final int FILES_ERROR_NUMBER_INT = -20402;
    public static final Number files_error_number = new Number( FILES_ERROR_NUMBER_INT );
    /**
     * Same three constructors as signs_error, with number -20402 and the name
     * edoc_utils.files_error.
     */
    public final static class files_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public files_error() {
            super( FILES_ERROR_NUMBER_INT );
        }

        public files_error( Exception cause ) {
            super( "edoc_utils.files_error", FILES_ERROR_NUMBER_INT, cause );
        }

        public files_error( String identifier ) {
            super( "edoc_utils.files_error", FILES_ERROR_NUMBER_INT, identifier );
        }
    }

    /**
     * Ошибка провайдера.
     */
    public static final int PROVIDER_ERROR_NUMBER_INT = -20403;
    public static final Number provider_error_number = new Number( PROVIDER_ERROR_NUMBER_INT );
    /**
     * Same three constructors as signs_error, with number -20403.
     */
    public final static class provider_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public provider_error() {
            super( PROVIDER_ERROR_NUMBER_INT );
        }

        public provider_error( Exception cause ) {
            super( "edoc_utils.provider_error", PROVIDER_ERROR_NUMBER_INT, cause );
        }

        public provider_error( String identifier ) {
            super( "edoc_utils.provider_error", PROVIDER_ERROR_NUMBER_INT, identifier );
        }
    }

    /**
     * Сбой выполнения операции.
     */
    public static final int OPERATION_FAILURE_NUMBER_INT = -20404;
    public static final Number operation_failure_number = new Number( OPERATION_FAILURE_NUMBER_INT );
    /**
     * Same three constructors as signs_error, with number -20404.
     */
    public final static class operation_failure extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public operation_failure() {
            super( OPERATION_FAILURE_NUMBER_INT );
        }

        public operation_failure( Exception cause ) {
            super( "edoc_utils.operation_failure", OPERATION_FAILURE_NUMBER_INT, cause );
        }

        public operation_failure( String identifier ) {
            super( "edoc_utils.operation_failure", OPERATION_FAILURE_NUMBER_INT, identifier );
        }
    }


    /**
     * Типы провайдеров для обработки файлов-образов документов и
     * их подписей, а также настройки.
     */
    public static final class cryptobox_t {

        /** Провайдер BCR. */
        public final Varchar2 bcr = new Varchar2( "BCR" );

        /** Провайдер PKI. */
        public final Varchar2 pki = new Varchar2( "PKI" );

        /** Провайдер Avest. */
        public final Varchar2 avest = new Varchar2( "Avest" );

        /** Уровень логирования. */
        public final Varchar2 loglevel = new Varchar2( "BCR_LOGLEVEL" );

        /** Путь к лог-файлу. */
        public final Varchar2 logname = new Varchar2( "BCR_LOGNAME" );

        /** Хост сервиса. */
        public final Varchar2 host = new Varchar2( "BCR_HOST" );

        /** Порт сервиса. */
        public final Varchar2 port = new Varchar2( "BCR_PORT" );

        /** Кодировка для образов документов. */
        public final Varchar2 characterset = new Varchar2( "BCR_CHARACTERSET" );

        /** Каталог в файловой системе сервиса с сохраняемыми образами документов. */
        public final Varchar2 sign_dat_bp = new Varchar2( "BCR_SIGN_DAT_BASE_PATH" );

        /** Присваивает значения atr. */
        public final void assign ( cryptobox_t atr ) {
            // Overwrites all nine fields from atr through each field's own assign; the first three
            // hold provider names, the other six hold BCR_ setting names, not setting values.
            this.bcr.assign( atr.bcr );
            this.pki.assign( atr.pki );
            this.avest.assign( atr.avest );
            this.loglevel.assign( atr.loglevel );
            this.logname.assign( atr.logname );
            this.host.assign( atr.host );
            this.port.assign( atr.port );
            this.characterset.assign( atr.characterset );
            this.sign_dat_bp.assign( atr.sign_dat_bp );
        }
    }

    /**
     * Настройки выполнения.
     */
    public static final class settings_t {

        /** Уровень отладки сервиса. */
        public final Varchar2 debug_level = new Varchar2( "BCR_DEBUG_LEVEL" );

        /** Имя канала отладки. */
        public final Varchar2 debug_pipe_name = new Varchar2( "BCR_DEBUG_PIPE_NAME" );

        /** Присваивает значения atr. */
        public final void assign ( settings_t atr ) {
            // Copies both debug setting names from atr.
            this.debug_level.assign( atr.debug_level );
            this.debug_pipe_name.assign( atr.debug_pipe_name );
        }
    }

    /**
     * Возвращает значение параметра NLS_CHARACTERSET в базе данных.
     */
    public Varchar2 get_db_characterset()
    {
        // The query runs only while the cache is null; once a non-null value is stored, later
        // calls return it without touching the database. A null value from the view leaves the
        // cache null, so the query repeats on the next call.
        if( db_characterset.isNull_booleanValue() )
        {
            SqlCursor sql = Context.SQL( );
            // Reads the NLS_CHARACTERSET row of Oracle's nls_database_parameters view; the
            // parameter name is bound rather than written into the SQL text.
            sql.prepare( "select value from nls_database_parameters where parameter = ?" );
            sql.setVarchar2( 1, new Varchar2( "NLS_CHARACTERSET" ) );
            sql.open( true );
            try
            {
                sql.fetchExactlyOne( );
                // The value is read straight into the cached field, so the cache is filled by this
                // fetch itself.
                sql.getVarchar2( 1, db_characterset );
            }
            finally
            {
                // Closing in finally releases the cursor even when the fetch throws; the exception
                // still reaches the caller and the cache stays null.
                sql.close( );
            }
        }
        // Returns the cached object itself, so a caller that assigns into the result changes what
        // later calls return.
        return db_characterset;
    }

    /**
     * Возвращает корректное значение параметра сервиса с именем p_name,
     * с учетом функции переключения профилей.
     *
     * @param p_name имя параметра.
     * @return значение параметра.
     */
    public static Varchar2 get_setting( final Varchar2 p_name )
    {
        // A new Varchar2 is created on each call and receives the value, so callers do not share
        // one result object.
        Varchar2 setting = new Varchar2( );
        // Because the method is static, the profile comes from the session's package instance,
        // Packages.edoc_utils(), which is the value initialize stored there.
        setting.assign( Packages.stdio().get_resource( Packages.edoc_utils( ).cur_profile, p_name ) );
        // Example: with cur_profile P1 and no BCR_HOST resource for P1, the first lookup gives
        // null and the DEFAULT profile is asked; if DEFAULT has no value either, the result stays
        // null.
        if( setting.isNull_booleanValue() )
        {
            setting.assign( Packages.stdio().get_resource( def_profile, p_name ) );
        }
        return setting;
    }

    /**
     * Возвращает признак того, что текущая сессия является заданием
     * по расписанию, в котором объявлен метод p_class_id.p_short_name.
     */
    public Boolean is_system_job (
                final Varchar2 p_class_id,
                final Varchar2 p_short_name
            )
    {
        rtl.users_info user_info = new rtl.users_info( );
        Number pos = new Number( );
        // When rtl cannot fill user_info, the else branch logs three lines and the method returns
        // FALSE without querying.
        if( Packages.rtl( ).get_user_info( user_info ).booleanValue( ) )
        {
            // Only IDs strictly between -1073741823 and 0 are checked against the job table; zero,
            // positive IDs and values at or below the lower bound go to the logging branch and
            // give FALSE.
            if( ( new Number( -1073741823 ).lt( user_info.ID ) ).
                and( user_info.ID.lt( new Number( 0 ) ) ).booleanValue( ) )
            {
                try
                {
                    SqlCursor sql = Context.SQL( );
                    sql.prepare(
                        "select 1 from z#system_jobs "
                        + "where c_job = ? and c_method_class = ? and c_short_name = ?"
                    );
                    // The job key is the ID with its sign flipped: ID -42 looks up c_job 42,
                    // together with the class and method names.
                    sql.setNumber( 1, Number.minus( user_info.ID ) );
                    sql.setVarchar2( 2, p_class_id );
                    sql.setVarchar2( 3, p_short_name );
                    sql.open( true );
                    try
                    {
                        sql.fetchExactlyOne( );
                        sql.getNumber( 1, pos );
                    }
                    finally
                    {
                        sql.close( );
                    }
                    // Reached only after the fetch succeeded and the cursor was closed in the
                    // finally above; a matching row for job, class and method is what yields TRUE.
                    return Boolean.TRUE;
                }
                catch( CoreRuntimeException e ) {
                    // The exception is pushed before handling and popped in finally, so the pop
                    // happens both when the message call returns and when e is rethrown.
                    Context.pushException( e );
                    try
                    {
                        // NO_DATA_FOUND here means the job has no entry for
                        // p_class_id.p_short_name; it is reported through message().error with
                        // EDOC, the meth_not_in_job reason and the class and method as the first
                        // two message arguments.
                        if( e.equalsTo( CoreRuntimeException.NO_DATA_FOUND ) )
                        {
                            //Вызываем метод, который не объявлен в задании по расписанию
                            Packages.message( ).error(
                                new Varchar2( "EDOC" ),
                                reason.meth_not_in_job,
                                p_class_id,
                                p_short_name,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null
                            );
                        }
                        else
                        {
                            // Any other CoreRuntimeException propagates to the caller unchanged
                            // after the pop.
                            throw e;
                        }
                    }
                    finally
                    {
                        Context.popException( e );
                    }
                }
            }
            else
            {
                // Logs the session ID and that the mode is not enabled at the proc level, then
                // falls through to return FALSE.
                Packages.edoc_logger( ).ws( loglevel.proc, 
                            new Varchar2( "[EDOC.ENABLE_AS_SIGN] "
                                    + "Текущая сессия не является заданием по расписанию: \"" ).
                                    concat( user_info.ID ).
                                    concat( "\"" )
                );
                Packages.edoc_logger( ).ws( loglevel.proc, 
                            new Varchar2( "[EDOC.ENABLE_AS_SIGN] "
                                    + "Режим не включен" )
                );
            }
        }
        else
        {
            Packages.edoc_logger( ).ws( loglevel.proc, 
                        new Varchar2( "[EDOC.ENABLE_AS_SIGN] "
                                + "Невозможно получить информацию "
                                + "о текущей сессии из пакета rtl" )
            );
            Packages.edoc_logger( ).ws( loglevel.proc, 
                        new Varchar2( "[EDOC.ENABLE_AS_SIGN] "
                                + "для проверки того, что текущая сессия "
                                + "является заданием по расписанию" )
            );
            Packages.edoc_logger( ).ws( loglevel.proc, 
                        new Varchar2( "[EDOC.ENABLE_AS_SIGN] "
                                + "Режим не включен" )
            );
        }
        // Reached from every path except the successful lookup, including after message().error
        // returns normally for a missing row.
        return Boolean.FALSE;
    }


    /**
     * Формирует строку ошибки со свойствами кода, сообщения и причины.
     * При нулевом или пустом коде возвращает null.
     */
    public Varchar2 format_err_msg(
        final Number p_code,
        Varchar2 message_arg,
        Varchar2 reason_arg
        )
    {
        // Null arguments become null-valued Varchar2 objects so the isNull checks below run on an
        // object instead of a null reference.
        Varchar2 p_message = ( message_arg != null )? message_arg: new Varchar2( Null.toVarchar2() );
        Varchar2 p_reason = ( reason_arg != null )? reason_arg: new Varchar2( Null.toVarchar2() );
        Varchar2 err = new Varchar2( );
        // nvl turns a null code into 0, so both a null and a zero code skip the build and give a
        // null result.
        if( standard.nvl( p_code, new Number( 0 ) ).ne( 0 ).booleanValue( ) )
        {
            // ERROR_CODE is written whenever a string is built, while message and reason are added
            // only when non-null. Example: code -20401, a message and a null reason give a string
            // with ERROR_CODE and ERROR_MSG properties and no REASON.
            Packages.method( ).put_property(
                err,
                params.error_code,
                new Varchar2( p_code )
            );
            if( !p_message.isNull_booleanValue( ) )
            {
                Packages.method( ).put_property(
                    err,
                    params.error_msg,
                    p_message
                );
            }
            if( !p_reason.isNull_booleanValue( ) )
            {
                Packages.method( ).put_property(
                    err,
                    params.reason,
                    p_reason
                );
            }
            return err;
        }
        else
        {
            // A null result tells callers that no error code was given.
            return Null.toVarchar2();
        }
    }


    /**
     * Reads back the ERROR_CODE property written by format_err_msg and converts it with toNumber;
     * a string built from code -20401 yields -20401.
     */
    public Number extract_err_num( final Varchar2 p_err )
    {
        return Packages.method( ).extract_property(
                   p_err,
                   params.error_code
               ).toNumber( );
    }


    public Varchar2 extract_err_mes( final Varchar2 p_err )
    {
        // Reads back the ERROR_MSG property; format_err_msg writes that property only when it was
        // given a non-null message.
        return Packages.method( ).extract_property(
                   p_err,
                   params.error_msg
               );
    }

    @Override
    public void initialize( ) {
        // Resolves the profile of the current user once, when the package initializes; get_setting
        // reads it from the package instance of the calling session.
        cur_profile.assign( stdio.get_profile( Packages.rtl( ).usr( ) ) );
    }
}
