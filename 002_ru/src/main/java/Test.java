/*
 * Builds a generator configuration in code, saves it to an XML file and reloads it, then reads
 * database metadata into a model and runs the generator on it. main times the whole run and prints
 * the elapsed milliseconds.
 */
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.fentetec.platform.compiler.orm.conf.ConfigBuilder;
import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.ddl2hbm.Generator;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;
import ru.fentetec.platform.compiler.orm.util.Param;

public class Test {
	public static void main(String[] args) {
		String argv = "";
		for (int i = 0; i < args.length; i++) {
			argv = argv + args[i] + " ";
		}
		System.out.println("Запуск Test с параметрами " + argv);
		Date d = new Date();
		generateHBM();
		System.out.println("Итого: " + (new Date().getTime() - d.getTime()));
	}

	public static void generateHBM() {
		try {
			Configurator conf = new Configurator();
			// The table list is left empty when it is passed to the configuration.
			List<String> tables = new ArrayList<String>();
			conf.getConnector().setDatabase("PLSQLJ");
			conf.getConnector().setDriverType("thin");
			conf.getConnector().setPort(1521);
			conf.getConnector().setProtocol("tcp");
			conf.getConnector().setPsw("<password>");
			conf.getConnector().setServer("db.example");
			conf.getConnector().setUser("dbuser");
			Connection conn = JDBCUtil.getConnection(conf.getConnector());
			conf.setTableNames(tables);
			conf.setMappingFile("hbmOut.xml");
			conf.setOutputDirectory(new File("c:\\temp2\\6"));
			conf.setPackageName("db");
			conf.setGenerator("native");
			List<Param> params = new ArrayList<Param>();
			// The sequence parameter is set as a generator parameter; the -cp option goes into the
			// compile options with two classpath entries separated by ";".
			params.add(new Param("sequence", "seq_id"));
			conf.getCompileOptions().add(
				new Param("-cp",
					"c:\\temp2\\6\\db2\\commons-lang-2.4.jar;c:\\temp2\\6\\"));
			conf.setGeneratorParameters(params);
			conf.setSingleMapFile(false);
			conf.setThreadsCount(1);
			conf.setGenerateHBM(true);
			conf.setGenerateSource(false);
			conf.setCompileSource(true);
			conf.getClassAttribs().put(
				"dynamic-update",
				conf.createNewAttrib("dynamic-update", "true", true));
			// Сохранение параметров
			ConfigBuilder builder = new ConfigBuilder(
				"c:\\temp2\\6\\config_out.xml");
				builder.setConfigurator(conf);
				builder.saveConfig();
				// The configuration is written out again, and only if that save reports success is
				// the same file loaded back into a new builder.
				if (builder.saveConfig()) {
					builder = new ConfigBuilder("c:\\temp2\\6\\config_out.xml");
					if (builder.loadConfig()) {
						// Взятие параметров по умолчанию из файла конфигурации
						Configurator conf2 = builder.getConfigurator();
						if (conf.getPackageName().equals(conf2.getPackageName()))
							conf.setPackageName(conf2.getPackageName());
					}
				}
			MetaModel model = new MetaModel();
			// The existence of the resolver is checked once on the open connection and passed to
			// fillMetaModel along with the configuration.
			boolean DAO_Exist = JDBCUtil.isJdaoResolverExist(conn);
			JDBCUtil.fillMetaModel(conn, model,false,conf,DAO_Exist,null);
			Generator generator = new Generator(conf);
			generator.generate(model);
			generator=null;
		} catch (Exception e) {
			// Any failure prints only its message, and main still prints the elapsed time.
			System.out.println(e.getMessage());
		}
	}
}
