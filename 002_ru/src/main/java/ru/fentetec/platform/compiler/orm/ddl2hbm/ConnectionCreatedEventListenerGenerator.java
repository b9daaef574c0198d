/*
 * Writes the source of ConnectionCreatedEventListenerImpl, a listener that, when a connection is
 * created, adds one entry per coded table to the connection's type map, binding a type name to the
 * table entity's nested Row class. The constructor sets the listener name and interface fields
 * inherited from ServiceGenerator and turns on listener generation. The parent class supplies
 * createPrintWriter, which receives the emitted lines.
 */
package ru.fentetec.platform.compiler.orm.ddl2hbm;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;
import ru.fentetec.platform.compiler.orm.metamodel.MetaTableInfo;

/**
 * Генерация EventListener-а, регистрирующего классы строк таблиц
 * в карте типов создаваемого соединения
 */
public class ConnectionCreatedEventListenerGenerator extends ServiceGenerator {

	protected ConnectionCreatedEventListenerGenerator(Configurator configurator) {
		super(configurator);
		nameListener = "ConnectionCreatedEventListener";
		canonicalNameListener = Constants.CORE_TYPE_CONN_CREATED_EVENT_LISTENER;
		needGenerateListener = true;
	}

	@Override
	protected void writeListenerImplementator(MetaModel model) throws IOException, SQLException, Exception {
		PrintWriter out = createPrintWriter();
		
		// The same configured package prefixes the entity class names written below, so the
		// generated listener and the entities share one package.
		out.println("package " + getConfigurator().getPackageName() + ";");
		out.println(""); 
		out.println("import java.sql.SQLException;");
		out.println("import java.util.Map;");
		out.println("");
		out.println("import java.sql.Connection;");
		out.println("import " + Constants.CORE_TYPE_CONN_CREATED_EVENT + ";");
		out.println("import " + Constants.CORE_TYPE_CONN_CREATED_EVENT_LISTENER + ";");
		out.println("");
		out.println("public class ConnectionCreatedEventListenerImpl implements ConnectionCreatedEventListener {");
		out.println("");
		out.println("\t@Override");
		out.println("\tpublic void onConnectionCreated(ConnectionCreatedEvent event) throws SQLException {");
		out.println("\t\tMap<java.lang.String, Class<?>> map = event.getConnection().getTypeMap();");

		
		// Only tables flagged as coded get an entry; for table id T the emitted line is
		// map.put("Z#T#TYPE", <package>.E.Row.class), where E is model.makeEntityName(T).
		for(MetaTableInfo info : model.getTablesInfo().values()) {
			if(info.isCoded()) {
				String className = getConfigurator().getPackageName() + "." + model.makeEntityName(info.getTableId()); 
				out.println("\t\tmap.put(\"Z#" + info.getTableId() + "#" + "TYPE\", " + className + ".Row.class);");
			}
		}
		
		out.println("\t}");
		out.println("");
		out.println("}");
		
		out.close();
	}
}
