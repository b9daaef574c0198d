package com.valtano.base;

import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Creates the loggers of the product and sets up where their output goes.
 * <p>
 * Loggers are java.util.logging loggers seen through {@link Log}. A logging setup is made of
 * three property resources (found with the class loader of the owner):
 * <ul>
 * <li>content ({@code logprops/content/NAME.properties}): {@code loggerName=LEVEL} lines naming
 * which loggers write and from which level (levels: debug, info, warn, error, off)</li>
 * <li>destination ({@code logprops/dest/NAME.properties}): {@code handler=console} or
 * {@code handler=file} with {@code file=PATH} and optionally {@code append=true}</li>
 * <li>format ({@code logprops/format/NAME.properties}): {@code format=...}, a
 * {@link String#format} pattern over date, level, logger name, message and thrown exception
 * (arguments 1 to 5)</li>
 * </ul>
 */
public class LoggerSupport
{
    private static final String   PROPS_SUFFIX   = ".properties";

    private static final String   DEFAULT_FORMAT = "%1$tF %1$tT %2$-5s [%3$s] %4$s%5$s%n";

    /**
     * RETAIN_CLASS_REFERENCE is required for getCallerClass; without it that call throws
     * UnsupportedOperationException.
     */
    private static final StackWalker WALKER      = StackWalker
                                                     .getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * @return a logger named after the class that calls this method
     */
    public static Log makeLogger()
    {
        // This is the class that called makeLogger(), so the logger is named after the caller and
        // not after LoggerSupport.
        Class<?> caller = WALKER.getCallerClass();
        return makeLogger(caller.getName());
    }

    /**
     * @return the logger of the given name
     */
    public static Log makeLogger(String name)
    {
        // Loggers of the same name are one shared java.util.logging logger. Levels and handlers
        // set by setupLogging therefore apply to every Log made for that name.
        return new JdkLog(Logger.getLogger(name));
    }

    /**
     * @return the logger named after the given class
     */
    public static Log makeLogger(Class<?> cls)
    {
        return makeLogger(cls.getName());
    }

    /**
     * Sends the loggers of the given content set to the console.
     *
     * @param content name of the content set (e.g. "execution" or "exception")
     * @param owner object whose class loader finds the log property resources
     */
    public static void logConsole(String content, Object owner)
    {
        setupLogging("logprops/dest/console", "logprops/content/" + content,
            "logprops/format/console", owner);
    }

    /**
     * Sets up logging from the three property resources described in the class comment.
     *
     * @param destResource resource of the destination, without ".properties"
     * @param contentResource resource of the content, without ".properties"
     * @param formatResource resource of the format, without ".properties"
     * @param owner object whose class loader finds the resources (may be null)
     */
    public static void setupLogging(String destResource, String contentResource,
        String formatResource, Object owner)
    {
        // A null owner falls back to the class loader of LoggerSupport.
        ClassLoader loader = owner != null ? owner.getClass().getClassLoader()
            : LoggerSupport.class.getClassLoader();

        Properties content = loadProps(loader, contentResource);
        if (content == null) {
            throw new IllegalArgumentException("Logging content not found: " + contentResource);
        }
        Properties dest = loadProps(loader, destResource);
        if (dest == null) {
            throw new IllegalArgumentException("Logging destination not found: " + destResource);
        }
        // Unlike content and destination, the format resource is optional. A missing resource or a
        // missing "format" key both give DEFAULT_FORMAT.
        Properties format = loadProps(loader, formatResource);
        String pattern = format != null ? format.getProperty("format", DEFAULT_FORMAT)
            : DEFAULT_FORMAT;

        Handler handler = makeHandler(dest);
        handler.setFormatter(new PatternFormatter(pattern));
        // Handler level ALL leaves all filtering to the logger levels from the content resource.
        handler.setLevel(Level.ALL);

        // All loggers of the content set share this one handler. Handlers added by earlier calls
        // stay attached, so each call adds another.
        for (Enumeration<?> en = content.propertyNames(); en.hasMoreElements();) {
            String loggerName = (String)en.nextElement();
            Level level = toLevel(content.getProperty(loggerName));
            // "root" stands for the java.util.logging root logger, whose name is empty.
            Logger logger = Logger.getLogger("root".equals(loggerName) ? "" : loggerName);
            logger.setLevel(level);
            logger.addHandler(handler);
            // The handler of this setup writes the records; parents must not write them again
            if (logger.getParent() != null) {
                logger.setUseParentHandlers(false);
            }
        }
    }

    static Properties loadProps(ClassLoader loader, String resource)
    {
        // The suffix is added only when the resource name does not already end with it.
        String name = resource.endsWith(PROPS_SUFFIX) ? resource : resource + PROPS_SUFFIX;
        // A null loader is the bootstrap loader, which the system resource lookup replaces here.
        InputStream is = loader != null ? loader.getResourceAsStream(name)
            : ClassLoader.getSystemResourceAsStream(name);
        if (is == null) {
            return null;
        }
        Properties props = new Properties();
        try {
            try {
                props.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read logging resource: " + name, e);
        }
        return props;
    }

    static Handler makeHandler(Properties dest)
    {
        // A missing "handler" key means console; the value is trimmed and compared ignoring case.
        String kind = dest.getProperty("handler", "console").trim();
        if ("console".equalsIgnoreCase(kind)) {
            return new ConsoleHandler();
        }
        if ("file".equalsIgnoreCase(kind)) {
            String file = dest.getProperty("file");
            if (file == null || file.trim().length() == 0) {
                throw new IllegalArgumentException("Logging destination 'file' needs a file name");
            }
            // Only the literal ${user.home} is replaced here. The name is still a FileHandler
            // pattern, so FileHandler expands % sequences such as %h, %t and %g.
            file = file.replace("${user.home}", System.getProperty("user.home"));
            try {
                // A missing "append" key parses as false, so an existing log file is overwritten.
                return new FileHandler(file, Boolean.parseBoolean(dest.getProperty("append")));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot open log file: " + file, e);
            }
        }
        throw new IllegalArgumentException("Unknown logging destination: " + kind);
    }

    static Level toLevel(String name)
    {
        // A null level becomes "" and ends in the exception below. Note that "all" maps to FINE,
        // so FINER and FINEST records stay off.
        String n = name == null ? "" : name.trim().toLowerCase();
        if (n.equals("debug") || n.equals("trace") || n.equals("all")) {
            return Level.FINE;
        }
        if (n.equals("info")) {
            return Level.INFO;
        }
        if (n.equals("warn") || n.equals("warning")) {
            return Level.WARNING;
        }
        if (n.equals("error") || n.equals("fatal")) {
            return Level.SEVERE;
        }
        if (n.equals("off")) {
            return Level.OFF;
        }
        throw new IllegalArgumentException("Unknown logging level: " + name);
    }

    /**
     * Maps any JDK level to the four names used in the output. For example, CONFIG (700) and FINE
     * (500) both print as DEBUG, while SEVERE and above print as ERROR.
     */
    static String levelName(Level level)
    {
        if (level.intValue() >= Level.SEVERE.intValue()) {
            return "ERROR";
        }
        if (level.intValue() >= Level.WARNING.intValue()) {
            return "WARN";
        }
        if (level.intValue() >= Level.INFO.intValue()) {
            return "INFO";
        }
        return "DEBUG";
    }

    /**
     * Formats a record with a {@link String#format} pattern.
     */
    static class PatternFormatter extends Formatter
    {
        private final String _pattern;

        PatternFormatter(String pattern)
        {
            _pattern = pattern;
        }

        @Override
        public String format(LogRecord record)
        {
            // Either empty or starting with a line separator. This way the default pattern's %5$s
            // puts the stack trace on the lines after the message.
            String thrown = "";
            if (record.getThrown() != null) {
                java.io.StringWriter sw = new java.io.StringWriter();
                sw.write(System.lineSeparator());
                record.getThrown().printStackTrace(new java.io.PrintWriter(sw));
                thrown = sw.toString();
            }
            // The argument order is the 1 to 5 order described in the class comment. Argument 1 is
            // a Date so that %1$tF and %1$tT work.
            return String.format(_pattern, new java.util.Date(record.getMillis()),
                levelName(record.getLevel()), record.getLoggerName(), formatMessage(record), thrown);
        }
    }

    /**
     * {@link Log} over a java.util.logging logger: debug is FINE, info INFO, warn WARNING and
     * error SEVERE.
     */
    static class JdkLog implements Log
    {
        private final Logger _logger;

        JdkLog(Logger logger)
        {
            _logger = logger;
        }

        private void log(Level level, Object message, Throwable t)
        {
            // Checking first avoids building the record, and calling String.valueOf on the
            // message, for disabled levels.
            if (_logger.isLoggable(level)) {
                LogRecord record = new LogRecord(level, String.valueOf(message));
                // A LogRecord made this way has no logger name, and the formatter prints it as
                // %3$s.
                record.setLoggerName(_logger.getName());
                record.setThrown(t);
                _logger.log(record);
            }
        }

        public boolean isDebugEnabled()
        {
            return _logger.isLoggable(Level.FINE);
        }

        public boolean isInfoEnabled()
        {
            return _logger.isLoggable(Level.INFO);
        }

        public boolean isWarnEnabled()
        {
            return _logger.isLoggable(Level.WARNING);
        }

        public boolean isErrorEnabled()
        {
            return _logger.isLoggable(Level.SEVERE);
        }

        public void debug(Object message)
        {
            log(Level.FINE, message, null);
        }

        public void debug(Object message, Throwable t)
        {
            log(Level.FINE, message, t);
        }

        public void info(Object message)
        {
            log(Level.INFO, message, null);
        }

        public void info(Object message, Throwable t)
        {
            log(Level.INFO, message, t);
        }

        public void warn(Object message)
        {
            log(Level.WARNING, message, null);
        }

        public void warn(Object message, Throwable t)
        {
            log(Level.WARNING, message, t);
        }

        public void error(Object message)
        {
            log(Level.SEVERE, message, null);
        }

        public void error(Object message, Throwable t)
        {
            log(Level.SEVERE, message, t);
        }

        public String toString()
        {
            return "Log(" + _logger.getName() + ")";
        }
    }
}
