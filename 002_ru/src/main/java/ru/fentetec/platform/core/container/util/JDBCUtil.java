package ru.fentetec.platform.core.container.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.connection.ConnectionService;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Набор утилитных методов для работы с JDBC
 */
public class JDBCUtil {

  /**
   * Read chunk size only; the field is read in full whatever its length.
   */
  private static final int LONG_RAW_BUFFER_SIZE = 1024;

  private static final ILogger LOG = Logger.getLogger(JDBCUtil.class);

  /**
   * Читает значение поля fieldName из ResultSet как целое число
   * (null, если значение поля null)
   */
  public static Integer getIntegerOrNull(ResultSet rs, String fieldName) throws SQLException {
    // getInt returns 0 for SQL NULL, so the value is first read as a string to tell NULL apart
    // from zero.
    if (rs.getString(fieldName) == null) {
      return null;
    } else {
      return rs.getInt(fieldName);
    }
  }

  /**
   * Замена макроса $$$ на данные о владельце БД
   * @param sql текст запроса
   * @return запрос с подстановкой владельца БД
   */
  public static String replaceOwner(String sql) {
    // Every occurrence of $$$ is replaced, not only the first.
    return sql.replace("$$$", GlobalSettings.get().getDbOwnerName());
  }

  /**
   * Замена макроса $$$ на данные об аудиторе БД
   * @param sql текст запроса
   * @return запрос с подстановкой аудитора БД
   */
  public static String replaceAuditor(String sql) {
    return sql.replace("$$$", GlobalSettings.get().getDbAuditorName());
  }

  /**
   * Читает поле LONG RAW целиком в массив байтов
   */
  public static byte[] readLongRawField(ResultSet resultSet, String fieldName) throws SQLException {
    InputStream stream = null;
    try {
      // getBinaryStream returns null for SQL NULL, in which case null is returned.
      stream = resultSet.getBinaryStream(fieldName);
      if (stream == null) {
        return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[LONG_RAW_BUFFER_SIZE];
      for (int read; (read = stream.read(buffer)) != -1; ) {
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    } catch (IOException e) {
      // The IOException is wrapped so callers deal with SQLException alone.
      throw new SQLException("ошибка чтения потока данных", e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          // ничего не делаем
        }
      }
    }
  }

  /**
   * Failures are swallowed, so a failed commit goes unreported.
   */
  public static void commitQuietly(Connection connection) {
    if(connection == null)
      return;
    try {
      connection.commit();
    } catch (SQLException ex) {
      // ничего не делаем
    }
  }

  public static void closeQuietly(Statement statement) {
    if(statement == null)
      return;
    try {
      statement.close();
    } catch (SQLException ex) {
      // ничего не делаем
    }
  }

  public static void closeQuietly(ResultSet set) {
    if(set == null)
      return;
    try {
      set.close();
    } catch (SQLException ex) {
      // ничего не делаем
    }
  }

  public static void closeQuietly(Connection connection) {
    if(connection == null)
      return;
    try {
      connection.close();
    } catch (SQLException ex) {
      // ничего не делаем
    }
  }

  public static void killConnectionQuietly(Connection connection) {
    if (connection == null)
      return;
    try {
      ConnectionService.killConnection(connection);
    } catch (Throwable ex) {
      LOG.error("error on killing connection", ex);
    }
  }

  public static boolean isConnectionInvalidException(SQLException ex) {
    if (ex == null)
      return false;
    // Vendor error codes treated as a lost or unusable connection.
    switch (ex.getErrorCode()) {
      case 31: case 28: case 17410: case 17447: case 17008: case 17009: case 1005: return true;
      default:
        // особая обработка ошибки для коннекта через Proxool
        if (ex.getMessage() != null && ex.getMessage().contains("It has been automatically closed by Proxool for some reason"))
          return true;
    }
    return false;
  }

  /**
   * Заключает в кавычки имя объекта, содержащее символ '#'
   */
  public static String escapeSqlObjectName(String name) {
    // Names without '#' are returned unchanged, including null and empty.
    if(name != null && !name.isEmpty() && name.contains("#")) {
      return "\"" + name + "\"";
    }
    return name;
  }

  private JDBCUtil() {}

}
