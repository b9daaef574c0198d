/*
 * Reads an XML settings file into a Configurator and writes a Configurator back out as XML for the
 * DDL2HBM and related generators. Loading parses with dom4j and checks for the compilator root and
 * its orm child. It then fills the shared configurator field in a fixed order: connection (skipped
 * when only changed artifacts are generated), common, meta2class, mth2java, ddl2hbm and hbm2java.
 * Saving builds a W3C DOM tree with the docBuilder made in the constructor, adds connection,
 * common, ddl2hbm and hbm2java under compilator/orm, and serializes it through the shared
 * TransformerFactory to the same configFile path. The configurator field is the state both
 * directions share: loadConfig replaces it, and saveConfig reads whatever it currently holds.
 */
package ru.fentetec.platform.compiler.orm.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.ErrorHandler;

import ru.fentetec.platform.compiler.orm.util.Param;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * XML concigurator for DDL2HBM parameters  
 */
public class ConfigBuilder {
	
	/** where to catch all messages*/
	private static ILogger logger = Logger.getLogger("ru.fentetec.platform.compiler.orm");
	/**
	 * configFile is both the path loadConfig reads and the path saveConfig overwrites. configPath
	 * stays null unless the two-argument constructor is used; when it is set, it replaces the
	 * outputdir text on load.
	 */
	private String configFile,
					configPath;
	/**
	 * Starts as a new Configurator from the constructor and is swapped for the one passed to
	 * loadConfig, so saveConfig can run before any load and then writes that new Configurator's
	 * initial values.
	 */
	private Configurator 			configurator;
	/**
	 * Created once in the constructor and used only to make the empty DOM documents in
	 * createMappingDoc.
	 */
	private DocumentBuilder 		docBuilder;
	/**
	 * Created once, after the system properties are set, so it resolves to the JDK transformer
	 * named there; writeFile makes a new Transformer from it on each save.
	 */
	private TransformerFactory 		tFactory;
	
	/**
	 * Any failure while building the parser or transformer factories is rethrown as an unchecked
	 * RuntimeException that carries only the message, so a caller never gets a half-built builder.
	 */
	public ConfigBuilder(final String configFile_) {
		try {
			// Sets JVM-wide system properties before the factories below are created, so the JDK
			// parsers and transformer are used for every later caller in the process (and not a
			// provider found on the class path, such as Oracle's xmlparserv2, which rejects the
			// entity features set in loadConfig). A SecurityException from setProperty is swallowed.
			System.setProperty("javax.xml.transform.TransformerFactory",
						"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
			System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
						"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
			System.setProperty("javax.xml.parsers.SAXParserFactory",
						"com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
		} catch (Exception e) {
		}

		// The path is stored as given; nothing checks that it exists until loadConfig opens it or
		// writeConfig creates it.
		configFile = configFile_;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			docBuilder = dbf.newDocumentBuilder();
			tFactory = TransformerFactory.newInstance();
			setConfigurator(new Configurator());
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Joins the directory and file name with a forward slash, so ("/opt/cfg", "orm.xml") reads and
	 * writes "/opt/cfg/orm.xml". The directory is also kept in configPath, which becomes the
	 * output directory on load instead of the outputdir text.
	 */
	public ConfigBuilder(final String configPath_, final String fileName) {
		this(configPath_ + "/" + fileName);
		// configPath can only be assigned after this(...) returns, because the delegating call
		// must come first; the one-argument constructor therefore leaves it null.
		configPath = configPath_;
	}
	
	/**
	 * Loads into a fresh Configurator rather than the current one, so values set earlier through
	 * setConfigurator are dropped.
	 */
	public boolean loadConfig() {
		return loadConfig(new Configurator());
	}
	
	/**
	 * Returns true only when every section parses. Exceptions such as a malformed file, a
	 * non-numeric port or threadscount, or a kernelclass with no id are printed and give false.
	 * The missing-tag checks throw Error, which is not an Exception, so they pass through the
	 * catch and reach the caller instead of returning false. Sections parsed before a failure stay
	 * applied to the configurator.
	 */
	public boolean loadConfig(final Configurator configurator_) {
		boolean res = false;
		try {
			SAXReader builder = new SAXReader();
			// Both external entity features are turned off before read, so entity declarations
			// that point outside the document are not fetched while parsing.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Assigned before the section parsers run, because each of them writes into this
			// field. It is also assigned before the isOnlyGenerateChangedArtifacts check, which
			// reads the passed-in configurator's own setting.
			configurator = configurator_;

			// Errors and warnings are only logged with the file's system id and line; the handler
			// never throws, so whether parsing stops is left to the parser.
			builder.setErrorHandler(new ErrorHandler() {

				public void error(org.xml.sax.SAXParseException error) {
					logger.error("Error parsing XML: " + error.getSystemId() + '(' + error.getLineNumber() + ')', error);
				}

				public void fatalError(org.xml.sax.SAXParseException error) {
					error(error);
				}

				public void warning(org.xml.sax.SAXParseException error) {
					logger.warn("Warning parsing XML: " + error.getSystemId() + '(' + error.getLineNumber() + ')');
				}
			});

			// A missing or unreadable file throws here, and loadConfig then returns false.
			Document document = builder.read(new File(configFile));

			Element el = document.getRootElement();
			// The root must be named exactly compilator and contain an orm element; every section
			// below is looked up as a child of orm.
			if (!el.getName().equals("compilator")) {
				throw new Error("Неизвестный тэг [" + el.getName() + "]");
			}
			el = el.element("orm");
			if (el == null) {
				throw new Error("Tag is absent [orm]");
			}
			// When only changed artifacts are generated, the connection section is not read at
			// all. It may then be absent from the file without error, and the connector keeps
			// whatever values the configurator already had.
			if (!configurator.isOnlyGenerateChangedArtifacts())
				parseConnectionSection(el);
			parseCommonSection(el);
			parseMeta2ClassSection(el);
			parseMth2JavaSection(el);
			parseDDL2HBMSection(el);
			parseHBM2JavaSection(el);
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * A url element with non-empty text wins, and only then are database and server optional.
	 * Otherwise database and server are required, and port and drivertype are optional. user and
	 * psw are required in both cases. Example: a url with text "" falls back to the database
	 * branch and throws Error if database is absent.
	 */
	private void parseConnectionSection(final Element parent) {
		Element common = parent.element("connection");
		if (common == null) {
			throw new Error("Tag is absent [connection]");
		}
		Element el = common.element("protocol");
		if (el != null) {
			configurator.getConnector().setProtocol(el.getText());
		}
		el = common.element("url");
		if (el != null && !el.getText().isEmpty()) {
			configurator.getConnector().setURL(el.getText());
		} else {
			el = common.element("database");
			if (el == null) {
				throw new Error("Tag is absent [database]");
			}
			configurator.getConnector().setDatabase(el.getText());
			el = common.element("server");
			if (el == null) {
				throw new Error("Tag is absent [server]");
			}
			configurator.getConnector().setServer(el.getText());
			el = common.element("port");
			if (el != null) {
				// A non-numeric port throws NumberFormatException, which loadConfig catches and
				// reports as false.
				configurator.getConnector().setPort(Integer.parseInt(el.getText()));
			}
			el = common.element("drivertype");
			if (el != null) {
				configurator.getConnector().setDriverType(el.getText());
			}
		}
		el = common.element("user");
		if (el == null) {
			throw new Error("Tag is absent [user]");
		}
		configurator.getConnector().setUser(el.getText());
		el = common.element("psw");
		if (el == null) {
			throw new Error("Tag is absent [psw]");
		}
		configurator.getConnector().setPsw(el.getText());
		el = common.element("owner");
		if (el != null) {
			configurator.getConnector().setOwner(el.getText());
		}
		el = common.element("catalog");
		if (el != null) {
			configurator.getConnector().setCatalog(el.getText());
		}
	}

	/**
	 * Only common and its action child are required. Every other element is optional and leaves
	 * the configurator's value untouched when absent.
	 */
	private void parseCommonSection(final Element parent) {
		Element common = parent.element("common");
		if (common == null) {
			throw new Error("Tag is absent [common]");
		}
		Element el = common.element("package");

		if (el != null) {
			configurator.setPackageName(el.getText());
		}
		el = common.element("threadscount");
		if (el != null) {
			// As with port, a non-numeric value here makes loadConfig return false.
			configurator.setThreadsCount(Integer.parseInt(el.getText()));
		}

		el = common.element("outputdir");
		if (el != null) {
			try {
				// When configPath was given to the constructor, it replaces the element text. With
				// ("/opt/cfg", "orm.xml"), output goes to /opt/cfg whatever outputdir says.
				String outputDirectory = (configPath != null ? configPath : el.getText());
				configurator.setOutputDirectory(new File(outputDirectory));
				// Only the exact attribute value "1" sets root; "true" or a missing attribute
				// gives false. Failures in this block are printed and parsing goes on.
				configurator.setRoot("1".equals(el.attributeValue("root")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if ((el = common.element("outputmode")) != null) {
			try {
				String s = el.getText();
				if (s != null) {
					// Matching ignores case and looks for a substring, so "Append" or
					// "overwrite-append" both turn append mode on, and any other text turns it
					// off.
					configurator.setAppendMode(s.toLowerCase().indexOf("append") >= 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		el = common.element("mappingfile");
		if (el != null) {
			configurator.setMappingFile(el.getText());
		}
		Element action = common.element("action");
		if (action == null) {
			throw new Error("Tag is absent [action]");
		}

		// An empty hbm element gives trimmed text "" and so enables generation; only absence of
		// the element or the text false, in any case, disables it.
		el = action.element("hbm");
		// The presence of an element switches generation on unless its text is false, as
		// saveConfig writes these elements with true or false text.
		configurator.setGenerateHBM(el != null && !"false".equalsIgnoreCase(el.getText().trim()));
		el = action.element("source");
		configurator.setGenerateSource(el != null && !"false".equalsIgnoreCase(el.getText().trim()));
		if (el != null) {
			// A mode that is not an integer is silently ignored, keeping the previous source mode;
			// an empty or missing attribute is skipped before parsing.
			String s = el.attributeValue("mode");
			if (s != null && s.length() > 0) {
				try {
					configurator.setSourceMode(Integer.parseInt(s));
				} catch (Exception e) { }
			}
		}

		el = action.element("class");
		configurator.setCompileSource(el != null && !"false".equalsIgnoreCase(el.getText().trim()));

		el = action.element("jarfile");
		if (el != null) {
			configurator.setJarFile(el.getText());
			// Boolean.parseBoolean is true only for "true" in any case, so a missing delete
			// attribute gives false.
			configurator.setJarDeleteFiles(Boolean.parseBoolean(el.attributeValue("delete")));
		}
	}

	/**
	 * Optional section. Only the trimmed text of its first sql child is stored, and nothing
	 * changes if either element is missing.
	 */
	private void parseMeta2ClassSection(final Element parent) {
		Element meta2class = parent.element("meta2class");
		if (meta2class != null) {
			Element sqlElement = meta2class.element("sql");
			if (sqlElement != null) {
				configurator.setSqlClasses(sqlElement.getText().trim());
			}
		}
	}

	/**
	 * Each sql child becomes a two-element array: its own trimmed text, and the trimmed text of
	 * its except child or "" when there is none. dom4j's getText skips child elements, so the
	 * except text is not part of the first entry. When mth2java exists, the whole list is
	 * replaced, even by an empty one; when it is absent, the configurator is left as it was.
	 */
	private void parseMth2JavaSection(final Element parent) {
		Element mth2java = parent.element("mth2java");
		if (mth2java != null) {
			List<Element> sqlElements = mth2java.elements("sql");
			List<String[]> sqls = new ArrayList<String[]>();
			if (sqlElements != null) {
				for (Element sqlElement : sqlElements) {
					if (sqlElement != null) {
						Element sqlExcept = sqlElement.element("except");
						String[] sql1 = new String[2];
						sql1[0] = sqlElement.getText().trim();
						sql1[1] = (sqlExcept == null ? "" : sqlExcept.getText().trim());
						sqls.add(sql1);
					}
				}
			}
			configurator.setMethodToCompileSQL(sqls);
			mth2java.elements("sql");
		}
	}

	/**
	 * Only ddl2hbm and its generator child are required. List-style children (gparams, tables,
	 * props, cachetables, kernelclasses, clsmetas, classattrs) are added into the configurator's
	 * existing collections rather than replacing them, so entries loaded earlier into the same
	 * configurator are kept.
	 */
	private void parseDDL2HBMSection(final Element parent) {
		Element el, params;
		Iterator<Element> iter, iter2;
		Element hbm = parent.element("ddl2hbm");
		if (hbm == null) {
			throw new Error("Tag is absent [ddl2hbm]");
		}
		el = hbm.element("hibernatetypes");
		if (el != null) {
			// Only the text true, in any case, selects Hibernate types; any other text selects SQL
			// types, and a missing element keeps the current setting.
			configurator.setPropertiesTypes(Boolean.parseBoolean(el.getText()) ? Configurator.dataTypes.hibernateTypes : Configurator.dataTypes.sqlTypes);
		}

		el = hbm.element("referenceproperty");
		if (el != null) {
			configurator.setReferenceProperty(Boolean.parseBoolean(el.getText()));
		}

		el = hbm.element("generator");
		if (el == null) {
			throw new Error("Tag is absent [generator]");
		}
		configurator.setGenerator(el.getText());

		params = hbm.element("gparams");
		if (params != null) {
			for (iter = params.elements("gparam").iterator(); iter != null && iter.hasNext();) {
				el = iter.next();
				// Each gparam adds a name/value Param in document order; a missing name attribute
				// gives a Param with a null name.
				configurator.getGeneratorParameters().add(new Param(el.attributeValue("name"), el.getText()));
			}
		}
		params = hbm.element("tables");
		if (params != null) {
			for (iter = params.elements("table").iterator(); iter != null && iter.hasNext();) {
				configurator.getTableNames().add(iter.next().getText());
			}
		}
		params = hbm.element("props");
		if (params != null) {
			for (iter = params.elements("prop").iterator(); iter != null && iter.hasNext();) {
				el = iter.next();
				// Keyed by the clsid attribute, so a repeated clsid keeps only the last prop's
				// text.
				configurator.getClassExtraProperties().put(el.attributeValue("clsid"), el.getText());
			}
		}
		params = hbm.element("cachetables");
		if (params != null) {
			for (iter = params.elements("cachetable").iterator(); iter != null && iter.hasNext();) {
				el = iter.next();
				// Keyed by the table text, with usage taken from its attribute; saving writes
				// usage and table name back from the CacheTable values.
				configurator.getCachedTableNames().put(el.getText(), configurator.createNewCacheTable(el.getText(), el.attributeValue("usage")));
			}
		}
		params = hbm.element("kernelclasses");
		if (params != null) {
			for (iter = params.elements("kernelclass").iterator(); iter != null && iter.hasNext();) {
				el = iter.next();
				// учитывается только первый id класса
				iter2 = el.elements("id").iterator();
				// A kernelclass without any id child makes next() throw NoSuchElementException,
				// which loadConfig catches and reports as false. The id becomes a Version with an
				// empty column, and saving writes back only its name and type.
				Element el2 = iter2.next();
				configurator.getKernelClasses().put(el.attributeValue("name"), configurator.createNewVersion(el2.attributeValue("type"), el2.attributeValue("name"), ""));
			}
		}

		params = hbm.element("clsmetas");
		if (params != null) {
			for (iter = params.elements("clsmeta").iterator(); iter != null && iter.hasNext();) {
				el = iter.next();
				// Keyed by the attribute attribute, whose value is also stored inside the
				// MetaAttrib; inherit is true only for the text true.
				configurator.getClassMetaAttrs().put(el.attributeValue("attribute"),
					configurator.createNewMetaAttrib(el.attributeValue("attribute"), Boolean.parseBoolean(el.attributeValue("inherit")), el.getText()));
			}
		}

		el = hbm.element("id");
		if (el != null) {
			// Missing attributes give null here, but saving writes them as empty strings, so after
			// a save and reload idName and idType are "" rather than null.
			configurator.setIdName(el.attributeValue("name"));
			configurator.setIdType(el.attributeValue("type"));
		}

		el = hbm.element("version");
		if (el != null) {
			// version and versionuser both become Version objects built from the type, name and
			// column attributes. Saving writes them only when they are non-null, so an absent
			// element stays absent after a round trip.
			configurator.setVersion(configurator.createNewVersion(el.attributeValue("type"), el.attributeValue("name"), el.attributeValue("column")));
		}

		el = hbm.element("versionuser");
		if (el != null) {
			configurator.setVersionUser(configurator.createNewVersion(el.attributeValue("type"), el.attributeValue("name"), el.attributeValue("column")));
		}

		el = hbm.element("singlemapfile");
		if (el != null) {
			configurator.setSingleMapFile(Boolean.parseBoolean(el.getText()));
		}

		el = hbm.element("jointype");
		if (el != null) {
			configurator.setJoinType(el.getText());
		}

		el = hbm.element("jnc");
		if (el != null) {
			configurator.setJNC(Boolean.parseBoolean(el.getText()));
		}

		el = hbm.element("qualRT");
		if (el != null) {
			configurator.setQualRT(Boolean.parseBoolean(el.getText()));
		}

		el = hbm.element("dtdfile");
		if (el != null) {
			configurator.setMappingDTDFile(el.getText());
		}

		params = hbm.element("classattrs");
		if (params != null) {
			for (iter = params.elements("attr").iterator(); iter != null && iter.hasNext();) {
				el = iter.next();
				// Keyed by name, so a repeated name keeps the last attr. Value and inherit come
				// from attributes; the element text is not used.
				configurator.getClassAttribs().put(el.attributeValue("name"),
					configurator.createNewAttrib(el.attributeValue("name"), el.attributeValue("value"), Boolean.parseBoolean(el.attributeValue("inherit"))));
			}
		}

		el = hbm.element("gsrtmode");
		if (el != null) {
			configurator.setGetterSetterRTMode(Boolean.parseBoolean(el.getText()));
		}

		el = hbm.element("optimizecollections");
		if (el != null) {
			configurator.setCollectionOptimization(Boolean.parseBoolean(el.getText()));
		}

		el = hbm.element("genDAO");
		if (el != null) {
			configurator.setGenDAO(Boolean.parseBoolean(el.getText()));
		}

		el = hbm.element("externalGenDAO");
		if (el != null) {
			configurator.setExternalGenDAO(Boolean.parseBoolean(el.getText()));
		}

		el = hbm.element("schema");
		if (el != null) {
			configurator.setSchema(el.getText());
		}

		el = hbm.element("metamodeldao");
		if (el != null) {
			configurator.setMetaModelDAO(el.getText());
		}

		el = hbm.element("includeschema");
		if (el != null) {
			configurator.setIncludeSchema(Boolean.parseBoolean(el.getText()));
		}

		el = hbm.element("hibernate-new");
		if (el != null) {
			configurator.setHibernateNewVersion(Boolean.parseBoolean(el.getText()));
		}

		setFieldReplaces(hbm);
	}

	/**
	 * Lowercases each id under fieldreplaces before adding it, so "CUST_ID" is stored as
	 * "cust_id". For the variable, an unset or empty value, "true" or "1" keeps replacements on,
	 * while "yes" or "0" skips the section entirely.
	 */
	private void setFieldReplaces(Element hbm) {
		// По умолчанию замены полей используются; непустая env-переменная
		// DDL2HBM_USE_FIELD_REPLACES включает их только при значении "1" или "TRUE"
		final String envUseFieldReplaces = System.getenv("DDL2HBM_USE_FIELD_REPLACES");
		boolean useFieldReplaces = true;
		if (envUseFieldReplaces != null && !envUseFieldReplaces.isEmpty())
			useFieldReplaces = "1".equals(envUseFieldReplaces)  ||  "TRUE".equalsIgnoreCase(envUseFieldReplaces);
		if (!useFieldReplaces)
			return;
		Element params = hbm.element("fieldreplaces");
		if (params != null)
			params.elements("id").forEach(el -> configurator.getFieldReplaces().add(el.getText().toLowerCase()));
	}

	/**
	 * hbm2java is required. Import texts, and compiler options made of a name attribute plus text,
	 * are appended in document order to the configurator's lists.
	 */
	private void parseHBM2JavaSection(final Element parent) {
		Element el;
		Iterator<Element> iter;
		Element hbm = parent.element("hbm2java");
		if (hbm == null) {
			throw new Error("Tag is absent [hbm2java]");
		}
		Element params = hbm.element("imports");
		if (params != null) {
			for (iter = params.elements("import").iterator(); iter != null && iter.hasNext();) {
				configurator.getImports().add(iter.next().getText());
			}
		}
		params = hbm.element("compilatoroptions");
		if (params != null) {
			for (iter = params.elements("compilatoroption").iterator(); iter != null && iter.hasNext();) {
				el = iter.next();
				configurator.getCompileOptions().add(new Param(el.attributeValue("name"), el.getText()));
			}
		}
	}

	/**
	 * Returns true when the document is built and written. Any Exception is printed and gives
	 * false, including a null value hit while building (for example a null output directory) or
	 * the RuntimeException from writeFile.
	 */
	public boolean saveConfig() {
		boolean res = false;
		try {
			org.w3c.dom.Document hbm = createMappingDoc();
			writeConfig(hbm);
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Changes the path used by later loadConfig and saveConfig calls; configPath is left as it
	 * was.
	 */
	public void setConfigFile(String configFile_) {
		configFile = configFile_;
	}

	public String getConfigFile() {
		return configFile;
	}

	/**
	 * Replaces the object saveConfig reads; calling loadConfig() without arguments replaces it
	 * again with a fresh one.
	 */
	public void setConfigurator(final Configurator configurator) {
		this.configurator = configurator;
	}

	public Configurator getConfigurator() {
		return configurator;
	}

	/**
	 * Builds the tree compilator > orm > connection, common, ddl2hbm, hbm2java, in the order the
	 * add methods run here.
	 */
	protected org.w3c.dom.Document createMappingDoc() {
		org.w3c.dom.Document hbm = docBuilder.newDocument();
		org.w3c.dom.Element compilator = hbm.createElement("compilator");
		org.w3c.dom.Element orm = hbm.createElement("orm");
		addConnectionSection(orm);
		addCommonSection(orm);
		addDDL2HBMSection(orm);
		addHBM2JavaSection(orm);
		compilator.appendChild(orm);
		
		hbm.appendChild(compilator);
		return hbm;
	}

	protected void addConnectionSection(final org.w3c.dom.Element parent) {
		org.w3c.dom.Document doc = parent.getOwnerDocument();
		org.w3c.dom.Element common = doc.createElement("connection");
		org.w3c.dom.Element el = doc.createElement("database");
		// The connection section is always written with database, server and port, and with url
		// when one is set, so a config loaded through url keeps its url when saved.
		el.appendChild(doc.createTextNode(configurator.getConnector().getDatabase()));
		common.appendChild(el);
		el = doc.createElement("drivertype");
		el.appendChild(doc.createTextNode(configurator.getConnector().getDriverType()));
		common.appendChild(el);
		el = doc.createElement("port");
		// The port is always written as a number, so whatever int the connector holds is saved and
		// parsed back on load.
		el.appendChild(doc.createTextNode(Integer.valueOf(configurator.getConnector().getPort()).toString()));
		common.appendChild(el);
		el = doc.createElement("protocol");
		el.appendChild(doc.createTextNode(configurator.getConnector().getProtocol()));
		common.appendChild(el);
		el = doc.createElement("psw");
		el.appendChild(doc.createTextNode(configurator.getConnector().getPsw()));
		common.appendChild(el);
		el = doc.createElement("server");
		el.appendChild(doc.createTextNode(configurator.getConnector().getServer()));
		common.appendChild(el);
		el = doc.createElement("user");
		el.appendChild(doc.createTextNode(configurator.getConnector().getUser()));
		common.appendChild(el);
		el = doc.createElement("catalog");
		// A null catalog or owner is written as an empty element, so a reload sets it to "" rather
		// than leaving it null.
		el.appendChild(doc.createTextNode(configurator.getConnector().getCatalog() == null ? "" : configurator.getConnector().getCatalog()));
		common.appendChild(el);
		el = doc.createElement("owner");
		el.appendChild(doc.createTextNode(configurator.getConnector().getOwner() == null ? "" : configurator.getConnector().getOwner()));
		common.appendChild(el);
		// On reload a non-empty url takes precedence, and the database, server, port and
		// drivertype written above are then ignored.
		if (configurator.getConnector().getURL() != null) {
			el = doc.createElement("url");
			el.appendChild(doc.createTextNode(configurator.getConnector().getURL()));
			common.appendChild(el);
		}

		parent.appendChild(common);
	}
	
	protected void addCommonSection(final org.w3c.dom.Element parent) {
		org.w3c.dom.Document doc = parent.getOwnerDocument();
		org.w3c.dom.Element common = doc.createElement("common");
		org.w3c.dom.Element el = doc.createElement("package");
		el.appendChild(doc.createTextNode(configurator.getPackageName() == null ? "" : configurator.getPackageName()));
		common.appendChild(el);
		el = doc.createElement("threadscount");
		el.appendChild(doc.createTextNode(Integer.valueOf(configurator.getThreadsCount()).toString()));
		common.appendChild(el);


		el = doc.createElement("outputdir");
		// Written as an absolute path; a null output directory throws here and saveConfig returns
		// false. When configPath is set, this text is ignored again on the next load.
		el.appendChild(doc.createTextNode(configurator.getOutputDirectory().getAbsolutePath()));
		// Writes "1" or "0", matching the load side, which treats only "1" as root.
		el.setAttribute("root", (configurator.isRoot() ? "1" : "0"));
		common.appendChild(el);

		el = doc.createElement("mappingfile");
		el.appendChild(doc.createTextNode(configurator.getMappingFile() == null ? "" : configurator.getMappingFile()));
		common.appendChild(el);
		org.w3c.dom.Element action = doc.createElement("action");
		el = doc.createElement("hbm");
		el.appendChild(doc.createTextNode(Boolean.valueOf(configurator.isGenerateHBM()).toString()));
		action.appendChild(el);
		el = doc.createElement("source");
		el.appendChild(doc.createTextNode(Boolean.valueOf(configurator.isGenerateSource()).toString()));
		// mode is written only for positive values, so a mode of 0 or less is not saved, and a
		// reload leaves the configurator's mode unchanged.
		if (configurator.getSourceMode() > 0) {
			el.setAttribute("mode", configurator.getSourceMode().toString());
		}
		action.appendChild(el);
		el = doc.createElement("class");
		el.appendChild(doc.createTextNode(Boolean.valueOf(configurator.isCompileSource()).toString()));
		action.appendChild(el);
		el = doc.createElement("jarfile");
		// jarfile is always written; a null jar file becomes an empty element, which loads back as
		// "" rather than null.
		el.appendChild(doc.createTextNode(configurator.getJarFile() == null ? "" : configurator.getJarFile()));
		el.setAttribute("delete", Boolean.valueOf(configurator.isJarDeleteFiles()).toString());
		action.appendChild(el);
		common.appendChild(action);

		parent.appendChild(common);
	}

	protected void addDDL2HBMSection(final org.w3c.dom.Element parent) {
		Iterator<?> it;
		org.w3c.dom.Document doc = parent.getOwnerDocument();
		org.w3c.dom.Element el;
		org.w3c.dom.Element hbm = doc.createElement("ddl2hbm");

		el = doc.createElement("hibernatetypes");
		// The true or false text mirrors the load rule, where only true selects Hibernate types.
		el.appendChild(doc.createTextNode((configurator.getPropertiesTypes() == Configurator.dataTypes.hibernateTypes) ? "true" : "false"));
		hbm.appendChild(el);
		el = doc.createElement("referenceproperty");
		el.appendChild(doc.createTextNode(configurator.isReferenceProperty() ? "true" : "false"));
		hbm.appendChild(el);
		el = doc.createElement("generator");
		el.appendChild(doc.createTextNode(configurator.getGenerator() == null ? "" : configurator.getGenerator()));
		hbm.appendChild(el);

		org.w3c.dom.Element params = doc.createElement("gparams");
		// Params, table names and the map entries below are written in their collections'
		// iteration order, which for maps depends on the implementation the configurator uses.
		for (it = getConfigurator().getGeneratorParameters().iterator(); it.hasNext();) {
			Param prm = (Param) it.next();
			el = doc.createElement("gparam");
			el.setAttribute("name", prm.name);
			el.appendChild(doc.createTextNode(prm.value));
			params.appendChild(el);
		}
		hbm.appendChild(params);

		params = doc.createElement("tables");
		for (it = configurator.getTableNames().iterator(); it.hasNext();) {
			el = doc.createElement("table");
			el.appendChild(doc.createTextNode((String) it.next()));
			params.appendChild(el);
		}
		hbm.appendChild(params);

		params = doc.createElement("props");
		for (Iterator<Map.Entry<String, String>> it2 = configurator.getClassExtraProperties().entrySet().iterator(); it2.hasNext();) {
			Map.Entry<String, String> entry = it2.next();
			el = doc.createElement("prop");
			el.setAttribute("clsid", entry.getKey());
			el.appendChild(doc.createTextNode(entry.getValue()));
			params.appendChild(el);
		}
		hbm.appendChild(params);

		params = doc.createElement("cachetables");
		for (it = configurator.getCachedTableNames().values().iterator(); it.hasNext();) {
			Configurator.CacheTable ctbl = (Configurator.CacheTable)it.next();
			el = doc.createElement("cachetable");
			el.setAttribute("usage", ctbl.usage);
			el.appendChild(doc.createTextNode(ctbl.tableName));
			params.appendChild(el);
		}
		hbm.appendChild(params);

		params = doc.createElement("kernelclasses");
		for (Iterator<Map.Entry<String,Configurator.Version>> it2 = configurator.getKernelClasses().entrySet().iterator(); it2.hasNext();) {
			Map.Entry<String,Configurator.Version> entry = it2.next();
			el = doc.createElement("kernelclass");
			org.w3c.dom.Element el2 = doc.createElement("id");
			// Only the id's name and type are written. The Version's column is dropped, matching
			// the load side, which creates it with an empty column.
			el.setAttribute("name", entry.getKey());
			el2.setAttribute("name", entry.getValue().getName());
			el2.setAttribute("type", entry.getValue().getType());
			el.appendChild(el2);
			params.appendChild(el);
		}
		hbm.appendChild(params);

		params = doc.createElement("clsmetas");
		for (it = configurator.getClassMetaAttrs().values().iterator(); it.hasNext();) {
			Configurator.MetaAttrib meta = (Configurator.MetaAttrib)it.next();
			el = doc.createElement("clsmeta");
			el.setAttribute("attribute", meta.attribute);
			el.setAttribute("inherit", meta.inherit.toString());
			el.appendChild(doc.createTextNode(meta.value));
			params.appendChild(el);
		}
		hbm.appendChild(params);

		el = doc.createElement("id");
		el.setAttribute("type", configurator.getIdType() == null ? "" : configurator.getIdType());
		el.setAttribute("name", configurator.getIdName() == null ? "" : configurator.getIdName());
		hbm.appendChild(el);

		if (configurator.getVersion() != null) {
			el = doc.createElement("version");
			el.setAttribute("type", configurator.getVersion().getType());
			el.setAttribute("name", configurator.getVersion().getName());
			el.setAttribute("column", configurator.getVersion().getColumn());
			hbm.appendChild(el);
		}

		if (configurator.getVersionUser() != null) {
			el = doc.createElement("versionuser");
			el.setAttribute("type", configurator.getVersionUser().getType());
			el.setAttribute("name", configurator.getVersionUser().getName());
			el.setAttribute("column", configurator.getVersionUser().getColumn());
			hbm.appendChild(el);
		}

		el = doc.createElement("singlemapfile");
		el.appendChild(doc.createTextNode(Boolean.valueOf(configurator.isSingleMapFile()).toString()));
		hbm.appendChild(el);

		el = doc.createElement("jointype");
		el.appendChild(doc.createTextNode(configurator.getJoinType()));
		hbm.appendChild(el);

		el = doc.createElement("jnc");
		el.appendChild(doc.createTextNode(Boolean.valueOf(configurator.isJNC()).toString()));
		hbm.appendChild(el);

		el = doc.createElement("qualRT");
		el.appendChild(doc.createTextNode(Boolean.valueOf(configurator.acceptQualRT()).toString()));
		hbm.appendChild(el);

		el = doc.createElement("dtdfile");
		el.appendChild(doc.createTextNode(configurator.getMappingDTDFile() == null ? "" : configurator.getMappingDTDFile()));
		hbm.appendChild(el);

		params = doc.createElement("classattrs");
		for (it = configurator.getClassAttribs().values().iterator(); it.hasNext();) {
			Configurator.ClassAttrib attrib = (Configurator.ClassAttrib) it.next();
			el = doc.createElement("attr");
			el.setAttribute("name", attrib.name);
			el.setAttribute("value", attrib.value);
			// inherit is taken through getInherit, while name and value are read as fields; the
			// load side reads all three back from attributes.
			el.setAttribute("inherit", attrib.getInherit().toString());
			params.appendChild(el);
		}
		hbm.appendChild(params);
		
		el = doc.createElement("gsrtmode");
		el.appendChild(doc.createTextNode(Boolean.valueOf(configurator.isGetterSetterRTMode()).toString()));
		hbm.appendChild(el);

		el = doc.createElement("optimizecollections");
		el.appendChild(doc.createTextNode(Boolean.valueOf(configurator.isCollectionOptimization()).toString()));
		hbm.appendChild(el);

		// genDAO and externalGenDAO are Boolean objects here. A null value omits the element, and
		// the load side then keeps the configurator's own value.
		if (configurator.isGenDAO() != null) {
			el = doc.createElement("genDAO");
			el.appendChild(doc.createTextNode(configurator.isGenDAO().toString()));
			hbm.appendChild(el);
		}

		if (configurator.isExternalGenDAO() != null) {
			el = doc.createElement("externalGenDAO");
			el.appendChild(doc.createTextNode(configurator.isExternalGenDAO().toString()));
			hbm.appendChild(el);
		}

		parent.appendChild(hbm);
	}

	/**
	 * Mirrors parseHBM2JavaSection: imports are written as text, and compiler options as a name
	 * attribute plus text, both in list order.
	 */
	protected void addHBM2JavaSection(final org.w3c.dom.Element parent) {
		Iterator<?> it;
		org.w3c.dom.Document doc = parent.getOwnerDocument();
		org.w3c.dom.Element el;
		org.w3c.dom.Element hbm = doc.createElement("hbm2java");
		org.w3c.dom.Element params = doc.createElement("imports");
		for (it = configurator.getImports().iterator(); it.hasNext();) {
			el = doc.createElement("import");
			el.appendChild(doc.createTextNode((String) it.next()));
			params.appendChild(el);
		}
		hbm.appendChild(params);
		params = doc.createElement("compilatoroptions");
		for (it = configurator.getCompileOptions().iterator(); it.hasNext();) {
			Param prm = (Param) it.next();
			el = doc.createElement("compilatoroption");
			el.setAttribute("name", prm.name);
			el.appendChild(doc.createTextNode(prm.value));
			params.appendChild(el);
		}
		hbm.appendChild(params);

		parent.appendChild(hbm);
	}

	/**
	 * The stream creates or truncates the file at configFile and is closed in finally, even when
	 * writeFile throws. A failure to open it throws IOException to saveConfig.
	 */
	protected void writeConfig(final org.w3c.dom.Document mapping) throws java.io.IOException {
		File f = new File(configFile);
		java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
		try {
			logger.debug("writing to file " + f);
			writeFile(mapping, fos);
		} finally {
			fos.close();
		}
	}

	protected void writeFile(org.w3c.dom.Document doc, java.io.OutputStream os) {
		try {
			// A new Transformer is made for each call. The indent-amount key is an output property
			// understood by the JDK's internal Xalan transformer, selected in the constructor, and
			// it gives four-space indentation.
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "4");
			Source source = new DOMSource(doc);
			Result result = new StreamResult(os);
			transformer.transform(source, result);
		} catch (TransformerConfigurationException tce) {
			// Both failures are logged with their cause and rethrown unchecked with the message
			// only; saveConfig catches them and returns false.
			logger.error("Transformation configuration error", tce);
			throw new RuntimeException(tce.getMessage());
		} catch (TransformerException te) {
			logger.error("Transformation error", te);
			throw new RuntimeException(te.getMessage());
		}
	}
}
