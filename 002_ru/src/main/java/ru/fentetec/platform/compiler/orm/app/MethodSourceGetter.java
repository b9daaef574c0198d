package ru.fentetec.platform.compiler.orm.app;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import ru.fentetec.platform.compiler.logging.LogManager;
import ru.fentetec.platform.compiler.logging.Logger;
import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.util.ConnectionPool;

/**
 * Получение исходников приложения</br>
 * Загрузка исходников кода приложения из базы данных и сохранение их в файлы
 */
public class MethodSourceGetter implements Runnable {

    /** идентификатор метода (id в таблице host_sources) */
    private String methodId;
    /** тип исходников приложения (поле type в таблице host_sources) */
    private String sourceType;
    /** настройки */
    private Configurator config;
    /** пул подключений к БД */
    private ConnectionPool connectionPool;
    /** время ожидания подключения (мс) */
    private long waitConnectionTimeout = 2000;
    /** количество попыток дождаться подключения */
    private long getConnectionAttempts = 10;

    private Logger logger = LogManager.getLogger(MethodSourceGetter.class);
    
    public MethodSourceGetter(Configurator config, ConnectionPool connectionPool, String methodId, String sourceType) {
        this.config = config;
        this.connectionPool = connectionPool;
        this.methodId = methodId;
        this.sourceType = sourceType;
    }

    /**
     * Получить идентификатор метода
     * @return id метода
     */
    public String getMethodId() {
        return methodId;
    }

    /**
     * Задать идентификатор метода
     * @param methodId идентификатор метода
     */
    public void setMethodId(String methodId) {
        this.methodId = methodId;
    }

    /**
     * Получить тип исходников приложения
     * @return тип исходников
     */
    public String getSourceType() {
        return sourceType;
    }

    /**
     * Задать тип исходников приложения
     * @param sourceType тип исходников
     */
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Получить время ожидания подключения к БД (мс)
     * @return время ожидания (мс)
     */
    public long getWaitConnectionTimeout() {
        return waitConnectionTimeout;
    }

    /**
     * Задать время ожидания подключения к БД (мс)
     * @param waitConnectionTimeout время ожидания (мс)
     */
    public void setWaitConnectionTimeout(long waitConnectionTimeout) {
        // Negative values are ignored and the old value is kept; 0 means retry with no pause.
        if (waitConnectionTimeout >= 0) {
            this.waitConnectionTimeout = waitConnectionTimeout;
        }
    }

    /**
     * Получить количество попыток дождаться подключения
     * @return количество попыток
     */
    public long getGetConnectionAttempts() {
        return getConnectionAttempts;
    }

    /**
     * Задать количество попыток дождаться подключения
     * @param getConnectionAttempts количество попыток
     */
    public void setGetConnectionAttempts(long getConnectionAttempts) {
        // Negative values are ignored; 0 still gives one try because the retry loop checks the
        // count after the first try.
        if (getConnectionAttempts >= 0) {
            this.getConnectionAttempts = getConnectionAttempts;
        }
    }

    /**
     * Процесс получения исходников
     */
    @Override
    public void run() {
        // Without a pool or a non-empty method id the task cannot do anything, so it logs at debug
        // level and quits; a null sourceType is not checked here and is passed as is to the query.
        if (connectionPool == null || methodId == null || methodId.isEmpty()) {
            logger.debug(MethodSourceGetter.class.getName() + " is not initialized");
            return;
        }

        // The connection goes back to the pool only when one was obtained and only after the
        // download, which also saves the file, has finished.
        Connection conn = getConnection();
        if (conn != null) {
            downloadMethod(conn);
            putConnection(conn);
        } else {
            logger.error("Getting connection failed (" + methodId + ")");
        }
    }

    /**
     * Получить подключение к БД
     * @return Connection
     */
    private Connection getConnection() {
        Connection conn = null;

        // Makes at most getConnectionAttempts tries, sleeping waitConnectionTimeout ms after each
        // empty one: with the defaults 10 and 2000 that is about 20 s before giving up. Because
        // this is a do-while, a setting of 0 attempts still makes one try.
        int attempt = 1;
        do {
            try {
                logger.trace("Getting connection: attempt " + attempt);

                conn = connectionPool.getConnection();
                if (conn != null) {
                    break;
                } else {
                    logger.trace("Waiting connection...");
                    TimeUnit.MILLISECONDS.sleep(waitConnectionTimeout);
                }
                attempt++;
            } catch (Exception e) {
                logger.error(e.getMessage());
                break;
            }
        } while (attempt <= getConnectionAttempts);

        return conn;
    }

    /**
     * Вернуть подключение в пул
     * @param conn Connection
     */
    private void putConnection(Connection conn) {
        try {
            logger.trace("Putting connection");
            connectionPool.putConnection(conn);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Получить исходники текущего метода
     * @param conn Connection
     */
    private void downloadMethod(Connection conn) {
        String module = null;
        String code = null;

        PreparedStatement cs = null;
        ResultSet rs = null;
        try {
            logger.trace("Downloading method: " + methodId);
            cs = conn.prepareStatement("select module, code from host_sources "
                          + "where id = ? and type = ?");
            cs.setString(1, methodId);
            cs.setString(2, sourceType);
            rs = cs.executeQuery();
            // Only the first matching row is used; when no row matches, module and code stay null
            // and nothing is written.
            if (rs != null && rs.next()) {
                module = rs.getString("module");
                code = rs.getString("code");
            }
        } catch (SQLException e) {
            logger.error("Method " + methodId + " download error: " + e.getMessage());
        } finally {
            // Only the statement is closed here; the result set is left open.
            try {
                if (cs != null) cs.close();
            } catch (SQLException e) {
                logger.error(e.getMessage());
            }
        }

        // A null module or code, whether from a missing row, a NULL column or a query error, skips
        // the write without any further log message.
        if (module != null && code != null) {
            saveSource(module, code);
        }
    }

    /**
     * Сохранить исходники в файл
     * @param module полное имя класса
     * @param code исходники
     * @return имя файла или null, если файл уже есть и включен режим дополнения
     */
    private String saveSource(String module, String code) {

        // The module is a fully qualified class name mapped onto a package path, e.g. "a.b.C"
        // becomes <out>/a/b/C.java.
        String fileName = config.getOutputDirectory()
                        + "/" + module.replace(".", "/") + ".java";
        File file = new File(fileName);
        // In append mode a file that already exists is left untouched and null is returned;
        // otherwise the file is overwritten.
        if (file.exists() && config.isAppendMode()) {
            return null;
        }
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        FileWriter writer = null;
        try {
            writer = new FileWriter(file, false);
            writer.write(code);
        } catch (IOException e) {
            logger.error("File write error (" + fileName + "): "+e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {}
            }
        }

        // This line is reached and the name returned even when the write failed and was only
        // logged.
        logger.debug("Source saved to file " + fileName);
        return fileName;
    }
    
}
