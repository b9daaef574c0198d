/*
 * Exports a metamodel cache from the database named in an ORM config file into a gz file in the
 * working directory. main logs the arguments and hands them to runIt(String[]), which loads the
 * config from the first argument and opens a connection. It then calls runIt(Connection, boolean),
 * which checks that the database supports plp2java, starts MetaModelCacheService, writes either
 * the full or the local export, and always stops the service.
 */
import java.io.File;
import java.sql.Connection;

import ru.fentetec.platform.compiler.orm.conf.ConfigBuilder;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;
import ru.fentetec.platform.core.metamodel.cache.MetaModelCacheService;

/**
 * Генерация файла metamodel.gz или metamodel-local.gz
 */
public class meta2metamodel {
    private static final String META_MODEL_FILE_NAME = "metamodel.gz";
    private static final String META_MODEL_LOCAL_FILE_NAME = "metamodel-local.gz";
    private static final String CONNECTION_NOT_ESTABLISHED_MESSAGE = "Connection is not established";

    public static void main(String[] args) {
    	String argv = "";
    	for (int i=0; i<args.length; i++) {
    		argv+=args[i]+" ";
    	}
    	System.out.println("Запуск meta2metamodel с параметрами "+argv);
    	runIt(args);
    }
    
    private static void runIt(String[] args) {
    	String configPath="";
    	try {
    		if (args.length > 0) {
    			configPath = args[0];
    		}
    		 
    		ConfigBuilder builder = new ConfigBuilder(configPath);
    		builder.loadConfig();
    		Connection conn = JDBCUtil.getConnection(builder.getConfigurator().getConnector());
    		boolean local = false;
    		// The local export is chosen only when a third argument equals "local" exactly;
    		// otherwise metamodel.gz is written.
    		if (args.length > 2 && args[2].equals("local")) {
    			local = true;
    		}
    		runIt(conn, local);
    	} catch (Exception e) {
    		e.printStackTrace();
			System.exit(1);
		}
	}
    
    private static void runIt(Connection connection, boolean local) throws Exception {
    	if (connection == null) {
    		throw new Exception (CONNECTION_NOT_ESTABLISHED_MESSAGE);
    	}
		// проверка поддержки plp2java версией БД
    	JDBCUtil.checkSupportVersionPlp2Java(connection);
    	MetaModelCacheService service = new MetaModelCacheService();
		try {
			// The service is started before either export, and the finally block stops it even
			// when the export throws.
			service.run();
			if (local) {
				// The connection's current schema is passed as the owner whose metadata is
				// exported.
				service.exportLocalCache(connection.getSchema(), connection, new File(META_MODEL_LOCAL_FILE_NAME).getAbsolutePath());
			} else {
				service.exportCache(connection.getSchema(), connection, new File(META_MODEL_FILE_NAME).getAbsolutePath());
			}
		} finally {
			service.stop();
		}
	}
}
