/*
 * Reads a javac (Ant) or Maven build log, turns its compiler error blocks into error records,
 * stores them and the whole log in database tables, and then updates the compile status of the
 * sources. main runs a fixed order. init opens the connection and resolves the log file and the -p
 * flag, and parse collects the errors into hosterrorList. clear_host_errors deletes old errors for
 * the classes the log lists as compiled, save_host_errors inserts the new ones with ids looked up
 * by module name, save_host_errors_hist stores the log, and punchStatus marks sources VALID or
 * INVALID. The static operList, methods and sources carry state between these steps, and the
 * connection runs without auto-commit, so each step commits its own work.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.fentetec.platform.compiler.logging.LogManager;
import ru.fentetec.platform.compiler.logging.Logger;
import ru.fentetec.platform.compiler.orm.conf.ConfigBuilder;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;

/**
 * <b>Назначение:</b> Анализ лога, получаемого при компиляции операций <br/>
 * <b>Параметры:</b><br/>
 * первый параметр - путь к файлу конфигурации config.xml <br/>
 * третий параметр - полный путь к файлу с анализируемыми данными <br/>
 * -p (третьим или четвёртым параметром) - флаг переокомпиляции <br/>
 * 
 */
public class AppCompileLogParser {

	/**
	 * Логгер
	 */
	private static final Logger logger = LogManager
		.getLogger(AppCompileLogParser.class);

	/**
	 * Соединения к БД
	 */
	private Connection conn = null;

	/**
	 * Файл с лог файлом
	 */
	private File file;

	/**
	 * Флаг переокомпиляции
	 */
	private static boolean pkg = false;

	/**
	 * Список методов с идентификаторами <key, id>
	 */
	private static HashMap<String, String> methods = null;

	/**
	 * Список методов с исходным кодом <key, code>
	 */
	private static HashMap<String, Clob> sources = null;

	/**
	 * Списк операций успешно прошедших компиляцию
	 */
	private static String[] operList = null;

	/**
	 * Класс для хранения информации об ошибках хоста
	 *
	 */
	class HostError {
		/**
		 * @param method_module
		 * @param line
		 * @param pos
		 * @param len
		 * @param text
		 */
		public HostError(String method_module, int line, int pos, int len,
			String text) {
			super();
			// One record per error block from the log. pos starts as the caret column read from
			// the log, and save_host_errors later adds the indentation of the matching source line
			// to it. line is counted from 1, as the source reader there counts it.
			this.method_module = method_module;
			this.line = line;
			this.pos = pos;
			this.len = len;
			this.text = text;
		}

		/**
		 * Метод (имя класса)
		 */
		private String method_module;

		/**
		 * Строка
		 */
		private int line;

		/**
		 * Позиция
		 */
		private int pos;

		/**
		 * Длина
		 */
		private int len;

		/**
		 * Текст ошибки
		 */
		private String text;

		/**
		 * @return the method_module
		 */
		public String getMethod_module() {
			return method_module;
		}

		/**
		 * @param method_module
		 *            the method_module to set
		 */
		public void setMethod_module(String method_module) {
			this.method_module = method_module;
		}

		/**
		 * @return the line
		 */
		public int getLine() {
			return line;
		}

		/**
		 * @param line
		 *            the line to set
		 */
		public void setLine(int line) {
			this.line = line;
		}

		/**
		 * @return the pos
		 */
		public int getPos() {
			return pos;
		}

		/**
		 * @param pos
		 *            the pos to set
		 */
		public void setPos(int pos) {
			this.pos = pos;
		}

		/**
		 * @return the len
		 */
		public int getLen() {
			return len;
		}

		/**
		 * @param len
		 *            the len to set
		 */
		public void setLen(int len) {
			this.len = len;
		}

		/**
		 * @return the text
		 */
		public String getText() {
			return text;
		}

		/**
		 * @param text
		 *            the text to set
		 */
		public void setText(String text) {
			this.text = text;
		}
	}

	/**
	 * Список ошибок хоста
	 * @see #HostError
	 */
	private List<HostError> hosterrorList = new ArrayList<HostError>();

	/**
	 * Точка входа
	 * @param args
	 */
	public static void main(String[] args) {
		String argv = "";
		for (int i = 0; i < args.length; i++) {
			argv = argv + args[i] + " ";
		}
		System.out.println("Запуск AppCompileLogParser с параметрами " + argv);

		AppCompileLogParser history = new AppCompileLogParser();
		try {
			// init must succeed first, because every later step uses the conn and file it sets.
			history.init(args);
			history.parse();
			// Old errors of the compiled classes are deleted before the new ones are inserted, so
			// a recompiled class gets its errors replaced, not duplicated. This call also fills
			// operList, which punchStatus reads later.
			history.clear_host_errors();
			history.save_host_errors();
			history.save_host_errors_hist();
			try {
				// проверяем наличие таблицы и обновляем статусы
				history.checTable();
				// punchStatus gets the static flag set by init and closes the connection in its
				// finally block, so it has to be the last database step.
				history.punchStatus(pkg);
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		} catch (Exception e) {
			// A failure in init, parse or the save steps ends the run after logging, while errors
			// from checTable or punchStatus are caught by the inner handler.
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Удаление ошибок для скомпилированных операций
	 */
	private void clear_host_errors() {
		// The list of compiled classes comes from a second pass over the log file, not from parse.
		fillOperList();
		logger.info("Удаление " + operList.length
			+ " cкомпилированных операций из host_errors");
		try {
			String sql = "DELETE FROM host_errors "
				+ "WHERE METHOD_ID in (select id from host_sources where module like ?)";
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < operList.length; i++) {
				// элементы списка хранятся в кавычках для подстановки в SQL
				ps.setString(1, operList[i].substring(1, operList[i].length() - 1).replace("''", "'"));
				ps.addBatch();
				// Rows are sent and committed every 1000 names and the remainder after the loop,
				// so 2500 names go out as 1000, 1000 and 500.
				if ((i + 1) % 1000 == 0) {
					ps.executeBatch();
					conn.commit();
				}
			}
			ps.executeBatch();
			conn.commit();
		} catch (SQLException e) {
			logger.error(e.getMessage());
			// The rollback undoes only the block not yet committed; earlier 1000-row blocks stay
			// in the table.
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					logger.error(e1.getMessage());
				}
			}
		}
	}

	/**
	 * Заполнение списка операций успешно прошедших компиляцию
	 */
	private void fillOperList() {
		RandomAccessFile raf = null;
		// A set, so a class named twice in the log is processed once.
		HashSet<String> operSet = new HashSet<String>();
		try {
			raf = new RandomAccessFile(file, "r");
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
			return;
		}
		String logLine = null;
		boolean inFileList = false;
		char separator = '/';
		String businessPackagePath = "/platform/business/";
		String fullPackagePath = "/src/main/java/ru/fentetec/platform/business/";
		try {
			// The first line of the log decides which format is parsed; any other opening line
			// stops the method without a list.
			logLine = raf.readLine();
			if (logLine.startsWith("Apache Ant")) { // if we have an app-compile log
				// for windows
				if (System.getProperty("os.name").contains("Windows") || 
					System.getProperty("os.name").contains("windows")) {
					separator = '\\';
					businessPackagePath = businessPackagePath.replace("/", "\\");
					fullPackagePath = fullPackagePath.replace("/", "\\");
				}
				// In an Ant log only the javac lines between the "Files to be compiled:" marker
				// and the first dashed line after it are file names; the dashed line ends the
				// scan.
				while ((logLine = raf.readLine()) != null) {
					if (logLine.contains("[javac]")) {
						String entry = logLine;
						if (!inFileList && entry.contains("[javac] Files to be compiled:"))
							inFileList = true;
						if (inFileList && entry.contains("[javac] ----------")) 
							break;
						if (entry.contains(businessPackagePath) && inFileList) {
	                        // The offset skips the "/src/main/java/ru/fentetec/platform/business/"
	                        // prefix that fullPackagePath holds. The trailing 5 characters cut off ".java".
	                        int startIndex = entry.lastIndexOf(fullPackagePath) + fullPackagePath.length();
							entry = entry.substring(startIndex, entry.length() - 5);
							// Each name is dotted, its single quotes are doubled and it is wrapped
							// in quotes, so punchStatus can paste it straight into an SQL IN list.
							entry = "\'ru.fentetec.platform.business." + entry.replace(separator, '.').replace("'", "''") + "\'";
							operSet.add(entry);
						}
					}
				}
			} else {
				if (logLine.startsWith("Apache Maven")) { // if we have an mvn build log
					while ((logLine = raf.readLine()) != null) {
						// In a Maven log only "adding entry" lines that contain the business path
						// and end in .java are taken.
						if (logLine.contains("adding entry ")) {
							String entry = logLine;
							if (entry.contains(businessPackagePath) && entry.endsWith(".java")) {
								// In a Maven log the text after the business package path up to
								// ".java" gives the class path, for example
								// ".../platform/business/a/B.java" becomes
								// 'ru.fentetec.platform.business.a.B'.
								int startIndex = entry.lastIndexOf(businessPackagePath) + businessPackagePath.length();
								int endIndex = entry.lastIndexOf(".java");
								entry = entry.substring(startIndex, endIndex);
								entry = "\'ru.fentetec.platform.business." + entry.replace(separator, '.').replace("'", "''") + "\'";
								operSet.add(entry);
							}
						}
					}
				} else {
					logger.error("Unrecognized log pattern!");
					return;
				}
			}
			raf.close();
			// With no names found the method returns without assigning operList.
			if (operSet.size() == 0) return;
			operList = operSet.toArray(new String[operSet.size()]);
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Разбор строки запуска
	 * @param args
	 *            аргументы
	 * @throws Exception
	 */
	private void init(String[] args) throws Exception {
		// args[0] is the path of the configuration file that holds the connection settings.
		ConfigBuilder configurator = new ConfigBuilder(args[0]);
		configurator.loadConfig();
		conn = JDBCUtil.getConnection(configurator.getConfigurator()
			.getConnector());
		if (conn == null)
			throw new Exception("Connection is not established");
		String fileName = "D:\\app_compile.txt";
		// тут проверка на существование файла
		if (args != null)
			fileName = (args.length >= 3 && !"-p".equals(args[2])) ? args[2]
				: fileName;
		file = new File(fileName);
		if (!file.exists())
			throw new Exception("File " + fileName + " not exists! ");
		// Auto-commit is off, so each step commits its own batches and the rollback in its catch
		// block undoes only the uncommitted part.
		conn.setAutoCommit(false);
		if (args.length == 3 && "-p".equals(args[2])) {
			pkg = true;
			logger.info("-pACKAGE ON");
		}
		if (args.length > 3 && "-p".equals(args[3])) {
			pkg = true;
			logger.info("-pACKAGE ON");
		}
	}

	/**
	 * Сохранение ошибок в таблице host_errors
	 * @see HostError
	 * @throws IOException
	 */
	private void save_host_errors() throws IOException {
		logger.info("Занесение " + hosterrorList.size()
			+ " ошибок в host_errors");
		PreparedStatement ps = null;
		try {
			if (hosterrorList.size() > 0) {
				// получаем Clob source и id по именам для вывода хелп
				String sql = "select id, module, code from host_sources where module in(";
				// Both maps are keyed by module name: one holds the host_sources id and the other
				// the source Clob, and the insert loop below reads them.
				methods = new HashMap<String, String>();
				sources = new HashMap<String, Clob>();
				int hostErrorCount = hosterrorList.size();
				for (int i = 0; i < hostErrorCount; i++) {
					HostError he = hosterrorList.get(i);
					// A module name is added once per block as a whole quoted list item; for each
					// block of 1000 errors a fresh IN list is built and run.
					String quoted = "'" + he.method_module.replace("'", "''") + "',";
					// A name is appended only if it is not already an item of the current block's
					// list, so a module with many errors is queried once per block.
					if (sql.indexOf("(" + quoted) < 0 && sql.indexOf("," + quoted) < 0) {
						sql += quoted;
					}
					// At every 1000th error and at the last one, the trailing comma is replaced by
					// ")" and the query runs; 1500 errors give two queries, for indices 0–999 and
					// 1000–1499.
					if ((i + 1) % 1000 == 0 || i == (hostErrorCount - 1)) {
						sql = sql.substring(0, sql.lastIndexOf(",")) + ")";
						ps = conn.prepareStatement(sql);
						ResultSet rs = ps.executeQuery();
						while (rs.next()) {
							String module = rs.getString(2);
							Clob code = rs.getClob(3);
							sources.put(module, code);
							methods.put(module, rs.getString(1));
						}
						rs.close();

						sql = "select id, module, code from host_sources where module in(";
					}
				}
			} else
				logger.info("Ошибок нет!");
			// With -p the table is emptied first, so it then holds only this run's errors.
			if (pkg) {
				ps = conn.prepareStatement("truncate table host_errors");
				ps.executeQuery();
			}
			ps = conn
				.prepareStatement("insert into host_errors values(?, ?, ?, ?, ?)");
			for (int i = 0; i < hosterrorList.size(); i++) {
				HostError he = hosterrorList.get(i);
				// берем id и код по имени метода, смещаем позицию на отступ строки
				methods.get(he.method_module);
				Clob code = sources.get(he.method_module);
				BufferedReader br = new BufferedReader(
					(code == null) ? new StringReader("")
						: code.getCharacterStream());
				String lineCode = "";
				int countLine = 0;
				// The source is read line by line until the line number of the error; a module
				// with no code reads as empty and leaves pos unchanged.
				while ((lineCode = br.readLine()) != null) {
					countLine++;
					if (countLine != he.line)
						continue;
					try {
						int pos = 0;
						// The index of the first non-blank character is the indentation of the
						// source line; for "    x = 1;" it is 4, so a caret pos of 3 becomes 7.
						Pattern p = Pattern.compile("\\S");
						Matcher m = p.matcher(lineCode);
						if (m.find()) {
							pos = m.start();
						}
						he.setPos(he.getPos() + pos);
					} catch (Exception iex) {
						continue;
					}
					break;
				}
				// The id comes from the map filled above; a module not found in host_sources gets
				// a null id.
				ps.setString(1, methods.get(he.method_module));
				ps.setInt(2, he.line);
				ps.setInt(3, he.pos);
				ps.setInt(4, he.len);
				ps.setString(5, he.text);
				ps.addBatch();
				if ((i + 1) % 1000 == 0) {
					ps.executeBatch();
					conn.commit();
					logger.info((i + 1) + " записей обработано...");
				}
			}
			ps.executeBatch();
			conn.commit();
			ps.close();
		} catch (SQLException e) {
			logger.error(e.getMessage());
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					logger.error(e1.getMessage());
				}
			}
			// Wrapped as IOException so that main stops before the history and status steps.
			throw new IOException(e);
		}
	}

	/**
	 * Сохранение ошибок в таблицу host_errors_hist
	 */
	private void save_host_errors_hist() {
		try {
			PreparedStatement ps = conn
				.prepareStatement("truncate table host_errors_hist");
			ps.executeQuery();
			ps = conn
				.prepareStatement("insert into host_errors_hist values(sysdate, ?)");
			// The whole log file is streamed in as a Clob, together with the database time.
			ps.setClob(1, new FileReader(file));
			ps.executeUpdate();
			ps.close();
			conn.commit();
		} catch (Exception e) {
			// Any failure here is only logged, and the status step still runs.
			logger.error(e.getMessage());
		}
	}

	/**
	 * Scans the log once and adds a HostError for every error block: a header line naming the file
	 * and line, then a line of carets, then the message line.
	 */
	private void parse() {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
			return;
		}
		String logLine = null;
		int lineNo = 0;
		try {
			while ((logLine = raf.readLine()) != null) {
				lineNo++;
				// Error headers contain ". ERROR in " after the start of the line; other lines are
				// skipped.
				if (logLine.indexOf(". ERROR in ") > 0) {
					try {
						String method = logLine;
						if (!System.getProperty("os.name").contains("Windows")
							&& !System.getProperty("os.name").contains(
								"windows"))
							// Linux logging
							method = method
								.substring(method.indexOf("/src/main/java") + 15);
						else
							// for windows
							method = method
								.substring(method.indexOf("\\src\\main\\java") + 15);
						String line = method.substring(method.indexOf("line ")
							+ 5, method.indexOf(")"));
						method = method.substring(0, method.indexOf(".java"));
						if (!System.getProperty("os.name").contains("Windows")
							&& !System.getProperty("os.name").contains(
								"windows"))
							method = method.replace("/", ".");
						else
							// for windows
							method = method.replace("\\", ".");
						int pos = 0;
						int len = 0;
						// Lines are skipped up to the one holding the caret marker, and lineNo is
						// kept in step for error messages.
						while (logLine != null && logLine.indexOf("^") < 0) {
							logLine = raf.readLine();
							lineNo++;
						}
						if (logLine != null) {
							// Only the text after the first tab is kept, with its tabs removed. In
							// "   ^^^^", pos is the caret index plus one (4), and len is the
							// trimmed caret run (4).
							logLine = logLine.substring(logLine.indexOf("\t"))
								.replace("\t", "");
							pos = logLine.indexOf("^") + 1;
							len = logLine.trim().length();
						}
						String text = "";
						// The line after the carets is the message; the "[javac]" tag is removed
						// and the text is cut to 4000 characters.
						logLine = raf.readLine();
						lineNo++;
						if (logLine != null) {
							text = logLine.replace("[javac]", "").trim();
							if (text.length() > 4000)
								text = text.substring(0, 4000);
						}
						hosterrorList.add(new HostError(method, Integer
							.valueOf(line), pos, len, text));
					} catch (Exception e) {
						logger.error("Error while parse string #" + lineNo
							+ ": " + e.getMessage());
					}
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Проставление статусов helper'у
	 * @param pkg
	 *            - флаг переокомпиляции
	 */
	private void punchStatus(boolean pkg) {
		logger.info("Проставление статусов host_sources");
		String sysdate = null;
		try {
			Statement stmt = conn.createStatement();
			// The database time is read once as text, so in -p mode the VALID and INVALID updates
			// stamp PACKAGE with the same value.
			stmt.executeQuery("select to_char(sysdate, 'yyyy.mm.dd hh24:mi:ss') from dual");
			stmt.getResultSet().next();
			sysdate = stmt.getResultSet().getString(1);
			logger.trace("\tБлокировка таблиц: ");
			// Изменение статусов:
			// 1. Ставим VALID скомпилированным операциям, которых нет в ошибках
			logger.trace("LOCK TABLE host_sources IN SHARE MODE NOWAIT");
			// NOWAIT makes the lock fail at once with SQLException if another session holds a
			// conflicting lock, which leads to the rollback below.
			stmt.execute("LOCK TABLE host_sources IN SHARE MODE NOWAIT");
			logger.trace("LOCK TABLE host_errors IN SHARE MODE NOWAIT");
			stmt.execute("LOCK TABLE host_errors IN SHARE MODE NOWAIT");
			logger.trace("\tИзменение статусов:");
			String sql = null;
			if (!pkg) {
				sql = "update HOST_SOURCES set STATUS='VALID' where module in(";
			} else {
				sql = "update HOST_SOURCES set STATUS='VALID', PACKAGE = to_date('"
					+ sysdate
					+ "','yyyy.mm.dd hh24:mi:ss') where module in(";
			}
			// The quoted operList entries are joined into IN lists of 1000. Each statement changes
			// only rows that are not yet VALID and have no error rows, so a compiled class with
			// errors keeps its status here.
			for (int i = 0; i < operList.length; i++) {
				sql += operList[i] + ",";
				if ((i + 1) % 1000 == 0) {
					stmt
						.addBatch(sql.substring(0, sql.lastIndexOf(","))
							+ ") and STATUS<>'VALID' and id not in (select distinct method_id from host_errors where method_id is not null)");
					logger
						.trace("\t\t"
							+ sql.substring(0, sql.lastIndexOf(","))
							+ ") and STATUS<>'VALID' and id not in (select distinct method_id from host_errors where method_id is not null)");
					if (!pkg) {
						sql = "update HOST_SOURCES set STATUS='VALID' where module in(";
					} else {
						sql = "update HOST_SOURCES set STATUS='VALID', PACKAGE = to_date('"
							+ sysdate
							+ "','yyyy.mm.dd hh24:mi:ss') where module in(";
					}
				}
			}
			// The last partial block is added when it has names left; 2300 names give three
			// statements.
			if (sql.endsWith(",")) {
				stmt
					.addBatch(sql.substring(0, sql.lastIndexOf(","))
						+ ") and STATUS<>'VALID' and id not in (select distinct method_id from host_errors where method_id is not null)");
				logger
					.trace("\t\t"
						+ sql.substring(0, sql.lastIndexOf(","))
						+ ") and STATUS<>'VALID' and id not in (select distinct method_id from host_errors where method_id is not null)");
			}
			stmt.executeBatch();
			conn.commit();
			int validRow = stmt.getUpdateCount();
			// 2. Ставим инвалид тем, которые есть в ошибках
			String query;
			if (!pkg) {
				query = "update HOST_SOURCES set STATUS='INVALID' where ID in (select distinct METHOD_ID from HOST_ERRORS where method_id is not null) and STATUS <> 'INVALID'";
			} else {
				query = "update HOST_SOURCES set STATUS='INVALID', PACKAGE = to_date('"
					+ sysdate
					+ "','yyyy.mm.dd hh24:mi:ss') where ID in (select distinct METHOD_ID from HOST_ERRORS where method_id is not null) "
					+ " and STATUS <> 'INVALID'";
			}
			// A source with any error row becomes INVALID, whether or not it was in the compiled
			// list.
			stmt.addBatch(query);
			stmt.executeBatch();
			logger.trace("\t\t" + query);
			conn.commit();
			int invalidRow = stmt.getUpdateCount();
			logger.info("Результат:");
			logger.info(validRow + " row change to status VALID.");
			logger.info(invalidRow + " row change to status INVALID.");			
			logger.info(operList.length + " compiled operations.");
			// 3. Операции с невалидным исходным кодом переводим в PROCESSED
			query = "update methods m "
				+ "set m.status='PROCESSED' "
				+ " where m.id in (select s.id from host_sources s where s.status = 'INVALID') "
				+ "and m.status='VALID'";
			// A methods row whose id matches an INVALID host_sources row moves from VALID to
			// PROCESSED.
			int processed = stmt.executeUpdate(query);
			logger.info(processed + " operations in the status of PROCESSED.");
			conn.commit();
			stmt.close();
		} catch (SQLException e1) {
			try {
				conn.rollback();
			} catch (SQLException e) {
				logger.error(e.getMessage());
			}
			logger.error(e1.getMessage());
			logger.error(e1.getSQLState());
		} finally {
			try {
				// The connection is closed here on both success and failure, so no database step
				// can follow this method.
				conn.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Проверка существования таблиц
	 * @throws SQLException
	 */
	private void checTable() throws SQLException {
		// The query fails with SQLException if host_sources or its STATUS column is missing, and
		// main then skips punchStatus.
		Statement stmt = conn.createStatement();
		stmt.execute("select STATUS from host_sources");
		stmt.close();
	}

}
