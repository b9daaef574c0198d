/*
 * Generates Java sources and resource files for every DAO class that the metamodel reports.
 * `generate` stores the model's map from DAO class name to a set of string arrays in `daoClasses`.
 * It then writes three things in order: a DAO class and a session-factory holder class for each
 * key, with a services file listing the holders; one mapping list file per DAO; and a single
 * naming class that maps metaclass names to DAO class names. All three writers read `daoClasses`,
 * so `generate` must run first to fill it.
 */
package ru.fentetec.platform.compiler.orm.ddl2hbm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;
import ru.fentetec.platform.core.dao.SessionFactoryBuilder;

public class DAOGenerator extends AbstractGenerator
{
	/**
	 * Positions inside each `String[]` of a DAO's set: element 0 is written as a line of the DAO's
	 * `.lst` mapping list, and element 1 is the metaclass name that `writeNaming` routes to that
	 * DAO.
	 */
	private static final int JAVA_CLASS_NAME = 0;
	private static final int META_CLASS_NAME = 1;
	
	/**
	 * Metaclass names that `writeNaming` never binds to a model DAO. When a metamodel DAO is
	 * configured, every one of them is bound to that DAO instead.
	 */
	public static final HashSet<String> METADATA_DAO_CLASSES = new HashSet<String>(Arrays.asList("METACLASS", "CLASS_ATTRIBUTES", "CLASS_CONSTRAINTS",
			"CLASS_IND_COLUMNS", "CLASS_PARTITIONS", "CLASS_REC_FIELDS", "CLASS_RELATIONS", "CLASS_TABLES", "CLASS_TAB_COLUMNS", "METHOD_CONTROLS",
			"CRITERIA", "CRITERIA_COLUMNS", "CRITERIA_METHODS", "CRITERIA_TRIES", "CURSORS", "CURSORS_BINDS", "CURSORS_VIEW", "DEPENDENCIES", "ENTITIES", 
			"ERRORS", "MESSAGES", "METHOD", "METHOD_GROUPS", "METHOD_GROUP_MEMBERS", "METHOD_PARAMETERS", "METHOD_VARIABLES", "PARTITIONING_CONDITIONS",
			"PARTITIONING_PROFILES", "PART_SUBPROFS", "PART_SUBPROF_CONDS", "RTL_ENTRIES", "RTL_PARAMETERS", "SOURCES", "STATES", "STORAGE_PARAMETERS",
			"TRANSITIONS", "TRANSITION_METHODS"));
	
	public
	DAOGenerator(Configurator configurator)
	{
		super(configurator);
	}

	/**
	 * Maps a DAO class name to its set of entries. It stays null until `generate` assigns it, and
	 * the private writers assume it is non-null.
	 */
	Map<String, HashSet<String[]>> daoClasses = null;

	@Override
	public 
	void generate(MetaModel model) throws IOException, SQLException, Exception
	{
		daoClasses = model.getDaoClasses();
		
		// A null map aborts before any file is written. An empty map goes on: `writeDAO` and
		// `writeMapping` then write nothing, but `writeNaming` still emits its class.
		if (daoClasses == null)
			throw new Exception("No DAO classes found");
		
		writeDAO();
		writeMapping();
		writeNaming();
	}

	private
	void writeDAO() throws Exception
	{
		// With no DAO classes, the services file is not created at all.
		if (daoClasses.size() > 0)
		{
			// The file is named after `SessionFactoryBuilder`'s fully qualified name under
			// META-INF/services, the `java.util.ServiceLoader` provider-configuration layout, with
			// one implementation class name per line.
			File servicesDir = getResourcesDir("META-INF" + File.separatorChar + "services");
			FileWriter holderWriter = new FileWriter(new File(servicesDir, SessionFactoryBuilder.class.getName()));
			PrintWriter holderOut = new PrintWriter(holderWriter);
			// The finally block closes the services file even if writing one DAO's sources throws;
			// source files already written for earlier DAOs stay on disk.
			try
			{
				for (String dao : daoClasses.keySet())
				{
					String classPackage = getClassPackage(dao);
					String className = getClassName(dao);
					
					// Dots in the package become directory separators, so package `a.b` gives the
					// sources subdirectory `a/b`.
					File daoDir =  getSourcesDir(classPackage.replace('.', File.separatorChar));
					
					writeDAO(classPackage, className, daoDir);
					writeDAOSessionFactory(classPackage, className, daoDir);
					// Each line is the map key plus the same "SessionFactoryHolder" suffix that
					// `writeDAOSessionFactory` uses for the class it emits.
					holderOut.println(dao + "SessionFactoryHolder");
				}
			}
			finally
			{
				if (holderOut != null)
				{
					holderOut.close();
				}
			}
		}
	}

	/**
	 * Emits `<className>SessionFactoryHolder`, extending the configured holder base. It keeps the
	 * session factory in a static field that the generated DAO reads, and it loads mappings from
	 * META-INF/`<className>`.lst, the file that `writeMapping` writes.
	 */
	private
	void writeDAOSessionFactory(String classPackage, String className, File dir) throws Exception
	{
		File daoFile = new File(dir, className + "SessionFactoryHolder"
				 + '.' + "java");
		FileWriter outFile = new FileWriter(daoFile);
		PrintWriter out = new PrintWriter(outFile);
		String businessDAO = getConfigurator().getBusinessDAO();
		
		try
		{
			out.println("package " + classPackage + ";");
			out.println("");
			out.println("import " + Constants.CORE_TYPE_GLOBAL_SETTINGS + ";");
			out.println("import " + Constants.CORE_TYPE_DATABASE_UNIT + ";");
			out.println("import " + Constants.CORE_TYPE_HIBERNATE_SESSION_FACTORY + ";");
			out.println("import " + Constants.DEFAULT_BUSINESS_HOLDER + ";");
			out.println("");
			out.println("public class " + className + "SessionFactoryHolder extends " + 
					getConfigurator().getBusinessSessionFactoryHolder() + " {");
			out.println("");
			// The static field gets no access modifier, so the generated DAO in the same package
			// can read it directly.
			out.println("\tstatic SessionFactory sessionFactory;");
			out.println("");
			out.println("\t@Override");
			out.println("\tprotected SessionFactory getSessionFactory() {");
			out.println("\t\treturn sessionFactory;");
			out.println("\t}");
			out.println("");
			out.println("\t@Override");
			out.println("\tprotected void setSessionFactory(SessionFactory sf) {");
			out.println("\t\tsessionFactory = sf;");
			out.println("\t}");
			out.println("");
			out.println("\t@Override");
			out.println("\tpublic void doBuildSessionFactory(Configuration configuration) {");
			out.println("\t\tsuper.configure(configuration);");
			out.println("\t\tconfiguration.readMappings(\"META-INF/" + className + ".lst\");");
			out.println("\t}");
			out.println("");
			out.println("\t@Override");
			out.println("\tprotected void afterBuildSessionFactory() {");
			// After the factory is built, the DAO singleton is registered on the business DAO
			// under its qualified name.
			out.println("\t\t" + businessDAO + ".set(\"" + classPackage + "." + className + "\", " + className + ".get());");
			out.println("\t}");
			out.println("");
			out.println("\t@Override");
			out.println("\tprotected DatabaseUnit getDatabaseUnit() {");
			out.println("\t\treturn " + className + ".get().getDatabaseUnit();");
			out.println("\t}");
			out.println("");
			out.println("\t@Override");
			out.println("\tpublic void buildSessionFactory() {");
			// If the "`<package>.<class>`.database-unit" container setting is absent, the
			// generated code adds this DAO's mappings to the shared business holder and binds the
			// name to the business DAO instance. If a shared factory already exists, it closes
			// that factory and builds a new one so the added mappings take effect; otherwise it
			// builds its own factory.
			out.println("\t\tString unit =  GlobalSettings.get().getContainerSetting(\"" + classPackage + "." + className + ".database-unit\");");
			out.println("\t\tif (unit == null) {");
			out.println("\t\t\tBusinessSessionFactoryHolder.addMappingResource(\"META-INF/" + className + ".lst\");");
			out.println("\t\t\t\t" + businessDAO + ".set(\"" + classPackage + "." + className + "\", " + businessDAO + ".get());");
			out.println("\t\t\tSessionFactory sf = super.getSessionFactory();");
			out.println("\t\t\tif (sf != null) {");
			out.println("\t\t\t\tBusinessSessionFactoryHolder bsfh = null;");
			out.println("\t\t\t\ttry {");
			out.println("\t\t\t\t\tbsfh = BusinessSessionFactoryHolder.class.newInstance();");
			out.println("\t\t\t\t} catch (InstantiationException | IllegalAccessException e) {");
			out.println("\t\t\t\t\tthrow new RuntimeException(e);");
			out.println("\t\t\t\t}");
			out.println("\t\t\t\tsf.close();");
			out.println("\t\t\t\tsuper.setSessionFactory(null);");
			out.println("\t\t\t\tbsfh.buildSessionFactory();");
			out.println("\t\t\t}");
			out.println("\t\t} else");
			out.println("\t\t\tsuper.buildSessionFactory();");
			out.println("\t}");
			out.println("}");
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}

	/**
	 * Emits the DAO as a singleton subclass of the configured business DAO. Its constructor passes
	 * the database unit named by the container setting, or null when that setting is unset, and it
	 * takes its session factory from the holder's static field.
	 */
	private
	void writeDAO(String classPackage, String className, File daoDir) throws Exception
	{
		File daoFile = new File(daoDir, className + '.' + "java");
		FileWriter outFile = new FileWriter(daoFile);
		PrintWriter out = new PrintWriter(outFile);
		String businessDAO = getConfigurator().getBusinessDAO();
		
		try
		{
			out.println("package " + classPackage + ";");
			out.println("");
			out.println("import " + Constants.CORE_TYPE_CDA_CONTAINER + ";");
			out.println("import " + Constants.CORE_TYPE_DATABASE_UNIT + ";");
			out.println("import " + Constants.CORE_TYPE_HIBERNATE_SESSION_FACTORY + ";");
			out.println("import " + Constants.CORE_TYPE_GLOBAL_SETTINGS + ";");
			out.println("");
			out.println("public class " + className + " extends " + businessDAO + " {");
			out.println("");
			out.println("\tprivate static " + className + " instance = new " + className + "();");
			out.println("");
			out.println("\tpublic static " + className + " get() {");
			out.println("\t\treturn instance;");
			out.println("\t}");
			out.println("");
			out.println("\tprotected " + className + "() {");
			out.println("\t\tsuper(getDBUnit());");
			out.println("\t}");
			out.println("");
			out.println("\tprivate static DatabaseUnit getDBUnit() {");
			// The setting key is the same one the holder checks, so the DAO and its holder agree
			// on which database unit applies.
			out.println("   \tString res = GlobalSettings.get().getContainerSetting(\"" + classPackage + "." + className + ".database-unit\");");
			out.println("\t\tif (res != null)");
			out.println("\t\t\treturn CDAContainer.get().getDatabaseUnit(res);");
			out.println("\t\telse");
			out.println("\t\t\treturn null;");
			out.println("\t}");
			out.println("");
			out.println("\t@Override");
			out.println("\tprotected SessionFactory getSessionFactory() {");
			out.println("\t\treturn " + className + "SessionFactoryHolder.sessionFactory;");
			out.println("\t}");
			out.println("}");
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}

	/**
	 * Writes one META-INF/`<className>`.lst per DAO, with one line per entry holding element 0
	 * with backslashes turned into forward slashes; for example, `a\b\Foo.hbm.xml` becomes
	 * `a/b/Foo.hbm.xml`. Line order follows `HashSet` iteration.
	 */
	private
	void writeMapping() throws Exception
	{
		File metaDir = getResourcesDir("META-INF");
		
		for (Map.Entry<String, HashSet<String[]>> dao : daoClasses.entrySet())
		{
			String daoClassName = getClassName(dao.getKey());
			// The file is named by the simple class name only, which is the name the generated
			// holder reads back.
			FileWriter mappingsWriter = new FileWriter(new File(metaDir, daoClassName + ".lst"));
			PrintWriter mappingsOut = new PrintWriter(mappingsWriter);
			
			try
			{
				for (String[] className : dao.getValue())
				{
					String fname = className[0];
					
					mappingsOut.println(fname.replace("\\", "/"));
				}
			}
			finally
			{
				if (mappingsOut != null)
					mappingsOut.close();
			}
		}
	}

	/**
	 * Emits the configured naming class: a static map from metaclass name to DAO class name, plus
	 * a `lookup` that falls back to the business DAO name for ids not in the map.
	 */
	private
	void writeNaming() throws Exception
	{
		String namingImpl = getConfigurator().getBusinessApplicationNamingImpl();
		String namingClassPackage = getClassPackage(namingImpl);
		String namingClassName = getClassName(namingImpl);
		File namingDir =  getSourcesDir(namingClassPackage.replace('.', File.separatorChar));
		File namingFile = new File(namingDir, namingClassName + '.' + "java");
		FileWriter outFile = new FileWriter(namingFile);
		PrintWriter out = new PrintWriter(outFile);
		
		try
		{
			out.println("package " + namingClassPackage + ";");
			out.println("");
			out.println("import java.util.HashMap;");
			out.println("import java.util.Map;");
			out.println("");
			out.println("public class " + namingClassName + " extends BusinessApplicationNaming {");
			out.println("    static final Map<String, String> classes = new HashMap<String, String>();");
			out.println("");
			
			String metaModelDAO = getConfigurator().getMetaModelDAO();
			// The static block is emitted only when there is something to put; otherwise the map
			// stays empty and every lookup returns the business DAO.
			if (daoClasses.size() > 0 || metaModelDAO != null)
			{
				out.println("    static {");
				for (Map.Entry<String, HashSet<String[]>> dao : daoClasses.entrySet())
				{
					String daoClass = dao.getKey();
					
					// If two DAOs list the same metaclass name, the generated code calls `put`
					// twice and the later one wins, and which is later depends on `HashMap`
					// iteration order.
					for (String[] className : dao.getValue())
						if (!METADATA_DAO_CLASSES.contains(className[META_CLASS_NAME]))
							out.println("        classes.put(\"" + className[META_CLASS_NAME] + "\", \"" + daoClass + "\");");
				}
				
				// The metadata classes skipped above are all routed to the metamodel DAO.
				if (metaModelDAO != null)
					METADATA_DAO_CLASSES.forEach(cls -> out.println("        classes.put(\"" + cls + "\", \"" + metaModelDAO + "\");"));
				
				out.println("    }");
			}
			
			out.println("");
			out.println("    @Override");
			out.println("    public String lookup(String id) {");
			out.println("        String res = classes.get(id);");
			out.println("");
			out.println("        if (res == null)");
			out.println("            res = \"" + getConfigurator().getBusinessDAO() + "\";");
			out.println("");
			out.println("        return res;");
			out.println("    }");
			out.println("}");
			out.println("");
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}

}
