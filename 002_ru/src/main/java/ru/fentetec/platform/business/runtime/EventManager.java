/*
 * Turns notifications from the database side into actions in the Java session. processEvents first
 * collects the text that database connections have buffered and echoes it through stdio. It reads
 * fresh connections to every writable database for the debug-text command outside a long
 * transaction, and the current transaction's connections otherwise. It then scans that text for
 * events framed by EVENT_BEGIN and EVENT_END and dispatches each one by the code tag it contains.
 * Last, it drains the EventCache queue that sendEvent fills for a session. Blocks carried by
 * code-3 events are parsed into reflective calls on package classes, or run as dynamic code when
 * parsing finds no call.
 */
package ru.fentetec.platform.business.runtime;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import ru.fentetec.platform.business.runtime.core.calendar_mgr;
import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.business.runtime.dao.BusinessDAO;
import ru.fentetec.platform.business.runtime.dao.DataSourceService;
import ru.fentetec.platform.business.runtime.dynamic.DynamicPLP;
import ru.fentetec.platform.business.runtime.dynamic.DynamicPLPImpl;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodUtils;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.ProcedureBlock;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.connection.ConnectionService;
import ru.fentetec.platform.core.container.connection.session.BadSessionException;
import ru.fentetec.platform.core.container.connection.session.CloseSessionException;
import ru.fentetec.platform.core.container.util.JDBCUtil;
import ru.fentetec.platform.core.dao.CDAContainer;
import ru.fentetec.platform.core.dao.Database;
import ru.fentetec.platform.core.dao.TransactionContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class EventManager implements IEventManager {
    /**
     * Frame markers, newline included; only the text between a BEGIN and the next END is handled
     * as one event, and a BEGIN with no END runs to the end of the buffer.
     */
    private static final String EVENT_BEGIN = "<<< ++++++++++++++ >>>\n";
    private static final String EVENT_END = "<<< ============== >>>\n";
    /**
     * hasCode fills this template with an event code, and a frame matches when the formatted text
     * appears anywhere inside it.
     */
    private static final String QUERY_WITH_CODE_EXECUTED_MESSAGE = "Выполнен запрос с кодом %1$d";
    private static final ILogger LOGGER = Logger.getLogger(EventManager.class);
    /**
     * Closes the session both when found in the database buffer and when queued through sendEvent.
     */
    public static final Integer CODE_KILL_SEESION = 9;

    /**
     * Only queues the event; nothing happens until the session with that id runs
     * processEventCache, which acts on the kill code alone and discards other codes.
     */
    public static void sendEvent(final Integer sessionId, final Integer code, final String msg) {
        EventCache.getInstance().getEventContainer(sessionId).storeEvent(new EventContainer.Event(code, msg));
    }

    /**
     * Buffer processing runs before the cache; if it throws, for example on a kill or lock event,
     * the queued cache events stay in the container for a later call.
     */
    @Override
    public void processEvents(final boolean inDebugTextCommand) {
        if (inDebugTextCommand && !SessionContext.get().hasLongTransaction()) {
            processBuffer();
        } else {
            processTransactionBuffer();
        }

        processEventCache();
    }

    private static void processTransactionBuffer() throws CloseSessionException {
        LOGGER.debug("Process transaction buffer");
        checkBuffer(loadBuffer(TransactionContext.get().getConnections()));
    }

    private static void processBuffer() throws CloseSessionException {
        LOGGER.debug("Process buffer");
        // Connections are opened only for this read and closed in the finally even when reading
        // fails; read-only databases are skipped by filterDatabase.
        final Collection<Connection> connections = new ArrayList<>();
        final String buffer;

        try {
            CDAContainer.get().getAllDatabases()
                    .filter(EventManager::filterDatabase)
                    .map(EventManager::getConnection)
                    .forEach(connections::add);

            buffer = loadBuffer(connections);
        } finally {
            connections.forEach(JDBCUtil::closeQuietly);
        }

        // Events are dispatched only after the connections have been closed.
        checkBuffer(buffer);
    }

    private static void processEventCache() {
        LOGGER.debug("Process EventCache");
        final Integer curentSessionId = OperationContext.get().getSessionId();
        if (!EventCache.getInstance().contains(curentSessionId)) {
            return;
        }
        final EventContainer eventContainer = EventCache.getInstance().getEventContainer(curentSessionId);
        EventContainer.Event event;
        // obtainEvent is called until it returns null; a kill event ends the loop by throwing with
        // the event's message, leaving any later events queued.
        while ((event = eventContainer.obtainEvent()) != null) {
            if (event.getCode() == CODE_KILL_SEESION) {
                throw new CloseSessionException(event.getMessage());
            }
        }
    }

    private static boolean filterDatabase(Database db) {
        return !db.isReadOnly();
    }


    private static String loadBuffer(final Collection<Connection> connections) {
        final StringBuffer sb = new StringBuffer();
        // Each connection first reads its buffer, then its text is appended; with a parallel
        // stream the order of the parts across databases is not fixed, and StringBuffer
        // synchronizes each append so parts do not interleave.
        connections.parallelStream()
                .peek(ConnectionService::readBuffer)
                .map(ConnectionService::getBuffer)
                .filter(Objects::nonNull)
                .forEach(sb::append);
        final String result = sb.toString();
        // Only non-empty text is echoed; the output size setting is turned off for this write and
        // turned back on in the finally even if the write throws.
        if (!result.isEmpty()) {
            OutputPackage output = Context.getPackage(OutputPackage.class);
            output.setBufSizeEnabled(false);
            try {
                Packages.stdio().write_buf(new Varchar2(result));
            } finally {
                output.setBufSizeEnabled(true);
            }
        }
        return result;
    }

    /**
     * Wraps the checked SQLException so the method can be used as a mapping step in
     * processBuffer's stream.
     */
    private static Connection getConnection(Database db) {
        try {
            return db.getConnection();
        } catch (SQLException e) {
            throw new CoreRuntimeException(e);
        }
    }

    private static void checkBuffer(final String messages_) throws CloseSessionException {
        String messages = messages_;
        if (messages == null || messages.isEmpty()) {
            return;
        }

        // The marker is looked for once in the whole buffer before any event is handled; finding
        // it only adds the log entry and the rtl read, and dispatch still goes on.
        if (messages.indexOf("ORA-04063") >= 0) { // нужно прочитать сообщения у rtl
            LOGGER.error("В буфере get_debug_text  найдена ошибка, будет выполнено rtl.read():\n " + messages);
            rtl.getProxyService().read();
        }

        // Each pass cuts one framed event, or one stray END, out of messages, so the loop ends
        // once neither marker is left. Example: "x" + BEGIN + "m" + END + "y" handles "m" and
        // leaves "xy"; the next pass finds no marker and breaks.
        do {
            int beg = messages.indexOf(EVENT_BEGIN);
            // Without a BEGIN the END search starts at 0, so a lone END is found and only cut out,
            // with no event handled.
            int tmp = beg >= 0 ? beg + EVENT_BEGIN.length() : 0;

            int end = messages.indexOf(EVENT_END, tmp);

            if (beg < 0 && end < 0) {
                break;
            }

            boolean withoutEnd = end < 0;

            if (beg >= 0) {
                if (withoutEnd) {
                    end = messages.length();
                }

                // An empty frame, END right after BEGIN, is cut out without being dispatched.
                if (tmp < end) {
                    String message = messages.substring(tmp, end);
                    // Codes are tested in this order and only the first match acts on the frame.
                    if (hasCode(message, 2)) {
                        Context.initUserContext(true);
                    } else if (hasCode(message, 3)) {
                        // In scripts mode a code-3 block runs only when the current session id
                        // appears in the message text.
                        if (SessionContext.get().inScriptsMode()) {
                            if (isTestSession(message)) {
                                executeBlock(message);
                            }
                        } else {
                            executeBlock(message);
                        }
                    } else if (hasCode(message, 5)) {
                        // Throwing here abandons the rest of the buffer, including any events
                        // after this one; the same holds for the kill code below.
                        throw new BadSessionException("Lock context event is received");
                    } else if (hasCode(message, 6)) {
                        SessionPackage.reset_package();
                        Context.initUserContext(true);
                    } else if (hasCode(message, 7) || hasCode(message, 16)) {
                        Packages.valmgr().init_settings();
                    } else if (hasCode(message, CODE_KILL_SEESION)) {
                        throw new CloseSessionException();
                    } else if (hasCode(message, 10)) {
                        Packages.stdio().init_setting();
                    } else if (hasCode(message, 15) && !GlobalSettings.get().getEnableJavaCalendarCheckDate()) {
                        // The greedy pattern takes the text from the first [ to the last ], and
                        // the brackets are trimmed afterwards, so a message holding [CAL1] passes
                        // CAL1.
                        Varchar2 p_calendar_name =
                                standard.regexp_substr(new Varchar2(message), new Varchar2("\\[.*\\]"));
                        Context.getPackage(calendar_mgr.class).update_cache(p_calendar_name.ltrim("[").rtrim("]"));
                    }
                }
            }

            // Keeps the text before BEGIN and after END; for a frame with no END everything from
            // BEGIN on is dropped, and without a BEGIN the prefix is empty.
            messages = (beg > 0 ? messages.substring(0, beg) : "") +
                    (withoutEnd ? "" : messages.substring(end + EVENT_END.length()));
        } while (true);
    }

    private static boolean hasCode(String message, int code) {
        String tag = String.format(QUERY_WITH_CODE_EXECUTED_MESSAGE, code);
        return message.indexOf(tag) >= 0;
    }

    /**
     * Compares as text, so any occurrence of the id's digits in the message counts.
     */
    private static boolean isTestSession(String message) {
        long sessionId = OperationContext.get().getSessionId();
        int ind = message.indexOf(String.valueOf(sessionId));
        return ind >= 0;
    }

    /**
     * One parsed Z$ call: the class and method names that MethodUtils resolves, the procedure
     * name, and its arguments as strings, with null for NULL.
     */
    private static class ProcedureCall {
        String className;
        String methodName;
        String procName;
        List<String> procParams = new ArrayList<String>();
    }

    /**
     * StringTokenizer skips empty tokens, so "A,,B" yields two parameters; a token equal to null
     * in any letter case becomes a Java null.
     */
    private static void parseParams(String token, List<String> params) {
        StringTokenizer t = new StringTokenizer(token, ",");
        while (t.hasMoreTokens()) {
            String s = t.nextToken();
            if ("null".equals(s.toLowerCase())) {
                params.add(null);
            } else
                params.add(s);
        }
    }

    private static void parseBlock(String message, List<ProcedureCall> pCalls) {
        if (message == null || message.length() == 0)
            return;
        // Upper-casing comes before extraction, so procedure names and argument values reach the
        // Java call in upper case.
        message = message.toUpperCase().trim();
        // Only the text between the first BEGIN and the first END; is scanned; a missing END;
        // makes substring throw, which executeBlock catches and logs.
        message = message.substring(message.indexOf("BEGIN") + 5, message.indexOf("END;"));
        int i, callStart;
        callStart = message.indexOf("Z$");
        i = callStart;
        // Example: "begin z$system_variables.set_x('a', null); end;" gives class SYSTEM, method
        // VARIABLES, procedure SET_X and arguments "A" and null.
        while (callStart >= 0) {
            int callEnd = message.indexOf(";",i);
            String call = message.substring(callStart + 2, callEnd);
            ProcedureCall pCall = new ProcedureCall();
            String par = "";
            i = call.indexOf(".");
            pCall.className = call.substring(0, i);
            pCall.procName = call.substring(i + 1);
            // Only these four prefixes map to a class and method name; the first call with any
            // other prefix stops parsing, keeping the calls found before it.
            if (pCall.className.equals("FP_TUNE_LIB_CACHE")) {
                pCall.className = "FP_TUNE";
                pCall.methodName = "LIB_CACHE";
            } else if (pCall.className.equals("SYSTEM_VARIABLES")) {
                pCall.className = "SYSTEM";
                pCall.methodName = "VARIABLES";
            } else if (pCall.className.equals("DOCUMENT_LIB_CUR")) {
                pCall.className = "DOCUMENT";
                pCall.methodName = "LIB_CUR";
            } else if (pCall.className.equals("PRODUCT_GET_TUNE")) {
                pCall.className = "PRODUCT";
                pCall.methodName = "GET_TUNE";
            } else
                break;

            i = pCall.procName.indexOf("(");
            if (i >= 0) {
                par = pCall.procName.substring(i + 1);
                // Closing parentheses, quotes and spaces are stripped from the whole argument text
                // before splitting, so no value can contain them.
                par = par.replace(")", "").replace("'", "").replace(" ", "");
                pCall.procName = pCall.procName.substring(0, i);
                parseParams(par, pCall.procParams);
            }
            pCalls.add(pCall);
            // Scanning continues in the text after this call's semicolon.
            message = message.substring(callEnd + 1);
            callStart = message.indexOf("Z$");
            i = callStart;
        }
    }

    /**
     * Builds the argument through the type's no-argument constructor and then sets its value; Date
     * types parse the string with the format YYYY-MM-DD HH24:MI:SS, and other types take the
     * string as is, null included.
     */
    private static Object getRemoteObject(final Class<?> cls, final String remoteValue) {
        Object instance = null;
        try {
            instance = cls.newInstance();
        } catch (Exception e) {
            throw new CoreRuntimeException(e);
        }
        MethodAdapter.setParamObjValue(instance, instance instanceof Date
                ? new Date(remoteValue, "YYYY-MM-DD HH24:MI:SS")
                : remoteValue);
        return instance;
    }

    private static void executeBlock(final String message_) {
        String message = message_;
        List<ProcedureCall> pCalls = new ArrayList<ProcedureCall>();
        try {
            parseBlock(message, pCalls);
            // When parsing finds no call, the whole message is run as dynamic code instead.
            if (pCalls.isEmpty()) {
                executeImmediate(message);
                return;
            }

            // Each call runs in its own doWithDAO with the DAO chosen for its class name; an
            // exception from one call leaves the loop, so later calls are skipped, and it is only
            // logged below.
            for (final ProcedureCall pCall : pCalls) {
                Class<? extends ru.fentetec.platform.core.runtime.type.Package> javaClass = null;
                try {
                    javaClass = MethodUtils.getMethodClass(pCall.className, pCall.methodName);
                } catch (Throwable e) {
                    new CoreRuntimeException(e);
                }
                final Class<? extends ru.fentetec.platform.core.runtime.type.Package> fJavaClass = javaClass;
                final ProcedureCall fpCall = pCall;
                OperationContext.get().doWithDAO(new ProcedureBlock() {
                    @Override
                    public void invoke() {
                        try {
                            final Object method = Context.getPackage(fJavaClass);
                            // The method is chosen by short name and parameter count alone, and
                            // each string argument is converted to the declared parameter type at
                            // the same position.
                            final Method javaMethod = MethodUtils.getMethodWithParameters(
                                    fJavaClass.getMethods(),
                                    MethodUtils.getMethodShortName(fpCall.procName),
                                    fpCall.procParams.size());
                            if (javaMethod == null) {
                                throw new CoreRuntimeException("java method not found");
                            }
                            Class<?>[] argClasses = javaMethod.getParameterTypes();
                            Object[] argValues = new Object[fpCall.procParams.size()];
                            int i = 0;
                            for (String item : fpCall.procParams) {
                                argValues[i] = getRemoteObject(argClasses[i], item);
                                i++;
                            }
                            javaMethod.invoke(method, argValues);
                        } catch (Exception e) {
                            throw new CoreRuntimeException(e);
                        }
                    }
                }, DataSourceService.getClassDAO(pCall.className));
            }
        } catch (Throwable e) {
            LOGGER.error("Execute immediate error:\n" + message + "\n" + e.getMessage(), e);
        }
    }

    private static void executeImmediate(final String message) {
        try {
            OperationContext.get().doWithDAO(new ProcedureBlock() {
                @Override
                public void invoke() {
                    // Takes the text after the last code-3 tag: +27 passes the 26-character tag
                    // and one more character, and the end index +4 keeps END and the character
                    // after it.
                    String msg = message.substring(message.toUpperCase()
                            .lastIndexOf("ВЫПОЛНЕН ЗАПРОС С КОДОМ 3:") + 27,
                            message.toUpperCase().lastIndexOf("END") + 4);
                    final DynamicPLPImpl dynamicPLP = new DynamicPLPImpl();
                    final ru.fentetec.platform.business.runtime.dynamic.DynamicPLP d_plp =
                            dynamicPLP.get_dplp(new Varchar2(msg), 'E');

                    // A null from get_dplp means nothing runs.
                    if (d_plp != null) {
                        d_plp.EXECUTE(new Varchar2(""), new Varchar2(","));
                    }
                }
            }, BusinessDAO.get());
        } catch (Throwable e) {
            // Errors are logged with the message and not rethrown, so event processing goes on.
            LOGGER.error("Execute immediate error:\n" + message + "\n" + e.getMessage(), e);
        }
    }
}
