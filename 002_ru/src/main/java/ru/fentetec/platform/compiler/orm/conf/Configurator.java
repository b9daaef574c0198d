package ru.fentetec.platform.compiler.orm.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

import ru.fentetec.platform.compiler.orm.ddl2hbm.SelectedClasses;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;
import ru.fentetec.platform.compiler.orm.sort.DependencySorter;
import ru.fentetec.platform.compiler.orm.util.Param;

/*
 * Все настройки генератора
 */
public class Configurator
{
  // начало пути к исходникам
  private String sourcePath = "/src/main";
  
  // активный преобразователь
  private String generator;
  // параметры активного преобразователя
  private List<Param> generatorParameters = new ArrayList<Param>();
  
  // параметры компилятора
  private List<Param> compileOptions = new ArrayList<Param>();

  /**
   * @return the sourcePath
   */
  public String getSourcePath() {
      return sourcePath;
  }

  /**
   * @param sourcePath the sourcePath to set
   */
  public void setSourcePath(String sourcePath) {
      this.sourcePath = sourcePath;
  }

  // Java-класс
  private String packageName; // пакет
  private String idType = Long.class.getName(); // тип для id по умолчанию
  private File outputDirectory; // где располагаются исходные тексты преобразованных классов
  private boolean isRoot;
  private boolean referenceProperty = true; // добавлять в классы-наследники ссылку на хранителя свойств
  private String idName = "id"; // имя поля из таблицы, которое будет id-ом бизнес-сущности
  private boolean generateSource = true;
  private boolean generateHBM = true;
  private boolean compileSource = true;
  
  // мета данные на уровне класса
  private Map<String, MetaAttrib> classMetaAttrs = new HashMap<String, MetaAttrib>();
  private boolean singleMapFile = false;
  private List<String> tableNames = new ArrayList<String>();
  private List<String> imports = new ArrayList<String>();
  private Map<String, CacheTable> cachedTableNames = new HashMap<String, CacheTable>();
  private Map<String, String> classExtraProperties = new HashMap<String, String>();
  
  // простые атрибуты на уровне класса
  private Map<String, ClassAttrib> classAttribs = new HashMap<String, ClassAttrib>();
  
  // версия сборки классов ядра
  private Map<String, Version> kernelClasses = new HashMap<String, Version>();
  
  private Set<String> fieldReplaces = new HashSet<String>();
  	
  public enum dataTypes {
		  hibernateTypes, sqlTypes			  
	  }
  
  /**
   * Тип данных с помощью которого будет описываться классами на java.
   * По умолчанию sqlTypes
   */
  private dataTypes propertiesTypes = dataTypes.sqlTypes;
  
  private String mappingDTDFile = "hibernate-mapping-3.0.dtd";
  private int threadsCount = 1; // количество параллельных потоков
  
  private DependencySorter sorter = new DependencySorter();
  private Connector connector = new Connector();
  
  private String jarFile = "";
  private String mappingFile = null;
  private boolean jarDeleteFiles = false;
  
  // генерировать сеттеры-геттеры в RT или в twin-классе
  private boolean getterSetterRTMode = false;
  
  private Version version = null;
  private Version versionUser = null;
  private String joinType = "subclass";
  /**
   * Stored as given, with no range check, and may be null.
   */
  private Integer sourceMode = 0; // подключаемые исходники:
         // 0 - все, 1 - только бизнес, 2 - только справочники

  private List<String[]> methodToCompileSQL = new ArrayList < String[] >();
  private ru.fentetec.platform.core.container.Version oraVersion = null;
  
  private boolean JNC = true;
  private boolean qualRT = false;
  
  private String schema;
  private boolean includeSchema = false;
  
  /**
   * Null means not specified, and the *_booleanValue getters treat that as false.
   */
  private Boolean genDAO = null;
  private Boolean externalGenDAO = null;
  
  private String businessDAO;
  private String metaModelDAO;
  private String businessSessionFactoryHolder;
  private String businessApplicationNamingImpl;
  private String sqlClasses;

  // флаг, отключающий генерацию методов со счетчикой
  private boolean collectionOptimization = false;
  // не перезаписывать уже существующие в outputDirectory файлы исходников
  private boolean outputAppend = false;

  private MetaModel model = null;
  
  private Map<String, List<Element>> funcAttributes = new HashMap<String, List<Element>>();
  
  // Выбранные классы
  private SelectedClasses selectedClasses = new SelectedClasses(); 
  // Признак необходимости генерировать артефакты только для измененных классов
  private boolean onlyGenerateChangedArtifacts = false;
  // Признак необходимости генерировать артефакты для выбранных классов
  private boolean onlyGenerateSelectedClasses = false;
  /** 
   * Проверять при вызове геттера родительского класса не менял ли дочерний класс значение родительского при помощи рефлексии
   * true - используем RT класс AttributeClone и реализуем проверку при вызове геттера родительского класса не менял ли дочерний класс значение родительского
   * 
   * false - работаем по старой схеме
   */
  private boolean parentGetWithCheckRef = false;
  /** true - если необходимо генерировать методы equals, hashCode и т.п. по орм 1.1, false - по орм 1.0 */
  private boolean hibernateNewVersion = true;
  
  
  //minimal version of su supported
  public static final String SU_SUPPORTED = "7.1";
  //min. version compiler plp2java supported available for platform kernel versions
  public static final String MIN_VER_PLP2JAVA_SUPPORTED = "7.6";
  
  /**
   * This is an inner class, so instances are made through createNewVersion on a Configurator.
   */
  public class Version {
	    private String type = null;
	    private String name = null;
	    private String column = null;
	    
	    public Version( String t, String n, String c ) {
	    	type = t;
	    	name = n;
	    	column = c;
	    }
	    
		public void setType(String t) {
			type = t;
		}
		
		public String getType() {
			return type;
		}
		
		public void setName(String n) {
			name = n;
		}
		
		public String getName() {
			return name;			
		}
		
		public void setColumn(String c) {
			column = c;
		}
		
		public String getColumn() {
			return column;			
		}
	}
  public	Version createNewVersion(String type, String name, String column )  {
		return new Version(type, name, column);
	}
  
  public class ClassAttrib extends Param{
	  private Boolean inherit = false;
	  
	  public ClassAttrib(String n, String v, Boolean i) {
		  super(n,v);
		  setInherit(i);
	  }

		public void setInherit(Boolean i) {
			inherit = i;
		}		
		
		public Boolean getInherit() {
			return inherit;
		}
  }
  
  public ClassAttrib createNewAttrib(String name, String value, Boolean inherit) {
	  return new ClassAttrib(name, value, inherit);
  }  
  
  public class MetaAttrib {
	  public String attribute = "";
	  public Boolean inherit = true;
	  public String value = "";
	  
	  MetaAttrib( String a, Boolean i, String v) {
		  attribute = a;
		  inherit = i;
		  value = v;
	  }
  }
  
  public MetaAttrib createNewMetaAttrib(String attribute, Boolean inherit, String value) {
	  return new MetaAttrib(attribute, inherit, value);
  }
  
  public class CacheTable {
	  String tableName = "";
	  public String usage = "";
	  
	  public CacheTable(String tn, String u) {
		  tableName = tn;
		  usage = u;
	  }
  }
  
  public CacheTable createNewCacheTable(String tn, String u) {
	  return new CacheTable(tn, u);
  }
  
	public List<String> getTableNames() {
		return tableNames;
	}

	public void setTableNames(List<String> tableNames) {
		this.tableNames = tableNames;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public File getOutputDirectory() {
		return outputDirectory;
	}

	/**
	 * The field is assigned before the check, so an invalid directory is still stored even though
	 * the exception is thrown.
	 */
	public void setOutputDirectory(File outputDirectory) {
		this.outputDirectory = outputDirectory; 
			// A null argument gives a NullPointerException here, not the RuntimeException.
			if ( ! outputDirectory.exists() || ! outputDirectory.isDirectory() )  
				throw new RuntimeException (
					"Invalid directory " + outputDirectory
				);
	}

	public boolean isRoot() {
		return isRoot;
	}

	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}

	public boolean isReferenceProperty() {
		return referenceProperty;
	}
	
	public void setReferenceProperty(boolean isReferenceProperty) {
		this.referenceProperty = isReferenceProperty;
	}

	public String getIdName() {
		return idName;
	}

	public void setIdName(String idName) {
		this.idName = idName;
	}

	public String getGenerator() {
		return generator;
	}

	public void setGenerator(String generator) {
		this.generator = generator;
	}

	public List<Param> getGeneratorParameters() {
		return generatorParameters;
	}
	
	public void setGeneratorParameters(List<Param> params) {
		this.generatorParameters = params;
	}
	
	public String getMappingFile() {
		// The default is computed lazily from the package name and kept, so changing the package
		// name later does not change it; a null package name gives "null.hbm.xml".
		if( mappingFile == null ) {
			// имя hbm-файла
			mappingFile = getPackageName() +".hbm.xml"; 
		}
		return mappingFile;
	}
	
	public void setMappingFile(String mapName) {
		this.mappingFile = mapName;
	}	
	
	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	public boolean isGenerateSource() {
		return generateSource;
	}
	
	public void setGenerateSource(boolean generate) {
		this.generateSource = generate;
	}
	
	public boolean isSingleMapFile() {
		return this.singleMapFile;
	}
	
	public void setSingleMapFile(boolean single) {
		this.singleMapFile = single;
	}	
	
	public void setCompileSource(boolean compileSource) {
		this.compileSource = compileSource;
	}
	
	public boolean isCompileSource() {
		return this.compileSource;
	}
	
	public void setPropertiesTypes( dataTypes typeName ) {
		this.propertiesTypes = typeName;
	}
	
	public dataTypes getPropertiesTypes() {
		return this.propertiesTypes;
	}
	
	public void setMappingDTDFile(String name) {
		this.mappingDTDFile = name;
	}	
	
	public String getMappingDTDFile() {
		return this.mappingDTDFile;
	}
	
	public void setThreadsCount(int count) {
		// Zero or negative counts are ignored, so at least one thread is always configured.
		if( count > 0){
			this.threadsCount = count;
		}
	}
	
	public int getThreadsCount() {
		return this.threadsCount;
	}
	
	public void setGenerateHBM(boolean generateHBM) {
		this.generateHBM = generateHBM;
	}
	
	public boolean isGenerateHBM() {
		return generateHBM;
	}
	
	public void setCachedTableNames(Map<String, CacheTable> cachedTables) {
		this.cachedTableNames = cachedTables;
	}
	
	public Map<String, CacheTable> getCachedTableNames() {
		return this.cachedTableNames;
	}
	
	public void setClassAttribs(Map<String, ClassAttrib> attribs) {
		this.classAttribs = attribs;
	}
	
	public Map<String, ClassAttrib> getClassAttribs() {
		return this.classAttribs;
	}
	
	public void setImports(List<String> impl) {
		this.imports = impl;
	}
	
	public List<String> getImports() {
		return this.imports;
	}
	
	public void setClassMetaAttrs(Map<String, MetaAttrib> classMetaAttribs) {
		this.classMetaAttrs = classMetaAttribs;
	}
	
	public Map<String, MetaAttrib> getClassMetaAttrs() {
		return this.classMetaAttrs;
	}
	
	public void setCompileOptions(List<Param> options) {
		this.compileOptions = options;
	}
	
	public List<Param> getCompileOptions() {
		return this.compileOptions;
	}
	
	
	/**
	 * данная функция возвращает формированный лист опций для
	 * компилятора java файлов.
	 * Опции в листе идут парами: ключ - значение
	 *
	 */

	public List<String> getPreparedCompileOptions() {
		List<String> opts = null;
		
		if(compileOptions != null && compileOptions.size() > 0) {
			Iterator<Param> i = compileOptions.iterator();
			
			opts = new ArrayList<String>();
			
			while(i.hasNext()) {
				Param temp = i.next();
				
				opts.add(temp.name);
				opts.add(temp.value);
			}
		}
		
		return opts;
	}

	public void setSorter(DependencySorter sorter) {
		this.sorter = sorter;
	}
	
	public DependencySorter getSorter() {
		return sorter;
	}
	
	public void setConnector(Connector connector) {
		this.connector = connector;
	}
	
	public Connector getConnector() {
		return connector;
	}
	
	public void setJarFile(String file) {
		this.jarFile = file;
	}
	
	public String getJarFile() {
		return this.jarFile;
	}
	
	public void setJarDeleteFiles(boolean delete) {
		this.jarDeleteFiles = delete;
	}
	
	public boolean isJarDeleteFiles() {
		return this.jarDeleteFiles;
	}
	
	public void setGetterSetterRTMode( boolean getterSetterRTMode ) {
		this.getterSetterRTMode = getterSetterRTMode;
	}
	
	public boolean isGetterSetterRTMode() {
		return this.getterSetterRTMode;
	}
	
	public void setVersion( Version v ) {
		this.version = v;
	}
	
	public Version getVersion() {
		return this.version;
	}
	
	public void setKernelClasses ( Map<String, Version> classes ) {
		this.kernelClasses = classes;
	}
	
	public Map<String, Version> getKernelClasses () {
		return this.kernelClasses;
	}
	
	public void setJoinType ( String joinType ) {
		// Only "joined-subclass" or "subclass" are accepted; any other value is ignored silently,
		// and a null argument throws.
		if(joinType.equals("joined-subclass") || joinType.equals("subclass"))
			this.joinType = joinType;
	}
	
	public String getJoinType () {
		return this.joinType;
	}
	
	public void setSourceMode ( Integer sourceMode ) {
		this.sourceMode = sourceMode;
	}
	
	public Integer getSourceMode () {
		return this.sourceMode;
	}

	
	public List<String[]> getMethodToCompileSQL() {
		return methodToCompileSQL;
	}
	public void setMethodToCompileSQL ( List<String[]> methods ) {
		this.methodToCompileSQL = methods;
	}

	public void setAppendMode(boolean value) {
		this.outputAppend = value;		
	}
	
	public boolean isAppendMode() {
		return this.outputAppend;
	}
	
	public void setModel( MetaModel model ) {
		this.model = model;
	}
	
	public MetaModel getModel() {
		return this.model;
	}
	
	public void setFuncAttributes ( Map<String, List<Element>> attributes ) {
		this.funcAttributes = attributes;
	}
	
	public Map<String, List<Element>> getFuncAttributes() {
		return this.funcAttributes;
	}
	
	public void setClassExtraProperties ( Map<String, String> classExtraPropertiesImports ) {
		this.classExtraProperties = classExtraPropertiesImports;
	}
	
	public Map<String, String> getClassExtraProperties () {
		return this.classExtraProperties;
	}

	public void setVersionUser(Version v) {
		this.versionUser = v;
	}
	
	public Version getVersionUser() {
		return this.versionUser;
	}
	
	public void setOraVersion ( ru.fentetec.platform.core.container.Version version) {
		this.oraVersion = version;
	}
	
	public ru.fentetec.platform.core.container.Version getOraVersion () {
		return this.oraVersion;
	}

	public void setCollectionOptimization (boolean option) {
		this.collectionOptimization = option;
	}
	
	public boolean isCollectionOptimization () {
		return this.collectionOptimization;
	}
	
	public void setJNC (boolean option) {
		this.JNC = option;
	}
	
	public boolean isJNC () {
		return this.JNC;
	}

	public void setQualRT (boolean qualRT) {
		this.qualRT = qualRT;
	}
	
	public boolean acceptQualRT()
	{
		return this.qualRT;
	}
	
	public void setGenDAO(Boolean genDAO) {
		this.genDAO = genDAO;
	}
	
	public Boolean isGenDAO() {
		return genDAO;
	}
	
	public boolean isGenDAO_booleanValue() {
		// Treats null as false.
		return genDAO != null && genDAO == true;
	}
	
	public void setExternalGenDAO(Boolean externalGenDAO) {
		this.externalGenDAO = externalGenDAO;
	}
	
	public Boolean isExternalGenDAO() {
		return externalGenDAO;
	}
	
	public boolean isExternalGenDAO_booleanValue() {
		// Treats null as false.
		return externalGenDAO != null && externalGenDAO == true;
	}
	
	public void setSchema( String schema) {
		this.schema = schema;
	}
	
	public String getSchema() {
		return this.schema;
	}

	public boolean isIncludeSchema() {
		return includeSchema;
	}
	
	public void setIncludeSchema( boolean p) {
		this.includeSchema = p;
	}
	
	public String getBusinessDAO() {
		return businessDAO;
	}
	
	public void setBusinessDAO ( String businessDAO ) {
		this.businessDAO = businessDAO;
	}
	
	public String getMetaModelDAO() {
		return metaModelDAO;
	}
	
	public void setMetaModelDAO ( String metaModelDAO ) {
		this.metaModelDAO = metaModelDAO;
	}
	
	public String getBusinessSessionFactoryHolder() {
		return businessSessionFactoryHolder;
	}
	
	public void setBusinessSessionFactoryHolder ( String businessSessionFactoryHolder ) {
		this.businessSessionFactoryHolder = businessSessionFactoryHolder;
	}
	
	public String getBusinessApplicationNamingImpl() {
		return businessApplicationNamingImpl;
	}
	
	public void setBusinessApplicationNamingImpl ( String businessApplicationNamingImpl ) {
		this.businessApplicationNamingImpl = businessApplicationNamingImpl;
	}
	
	/**
	 * Установить список измененных классов, которые нужно генерировать
	 * 
	 * @param classes идентификаторы классов через запятую
	 */
	public void setOnlyChangedClasses(String classes) {
		this.onlyGenerateChangedArtifacts = true;
		setSelectedClasses(classes);
	}
	
	/**
	 * Установить список классов, которые нужно генерировать
	 * 
	 * @param classes идентификаторы классов через запятую
	 */
	public void setOnlySelectedClasses(String classes) {
		this.onlyGenerateSelectedClasses = true;
		setSelectedClasses(classes);
	}
	
	/**
	 * Установить список выделеных классов
	 * 
	 * @param classes идентификаторы классов через запятую
	 */
	public void setSelectedClasses(String classes) {
		// Empty items between commas are skipped, and each id is stored together with its
		// qualifier, so the model must already be set, or a NullPointerException is thrown. The
		// ids are added to the ones already there, not put in their place.
		List<String> splitted = Arrays.asList(classes.split(","));
		for (String classId : splitted) {
			if (StringUtils.isNotEmpty(classId))
				selectedClasses.input(classId, model.getQualifier(classId));
		}
	}

	/**
	 * Получить список выделеных классов
	 * 
	 * @return selectedClasses
	 */
	public SelectedClasses getSelectedClasses() {
		return selectedClasses;
	}
	
	/**
	 * Указать,что требуется генерировать артефакты только для измененных классов
	 * 
	 * @param value признак
	 */
	public void setOnlyGenerateChangedArtifacts(boolean value) {
		this.onlyGenerateChangedArtifacts = value;
	}

	/**
	 * Получить признак что требуется генерировать артефакты только для измененных классов
	 */
	public boolean isOnlyGenerateChangedArtifacts() {
		return onlyGenerateChangedArtifacts;
	}
	
	/**
	 * Указать,что требуется генерировать артефакты только для указанных классов
	 * 
	 * @param value признак
	 */
	public void setOnlyGenerateSelectedClasses(boolean value) {
		this.onlyGenerateSelectedClasses = value;
	}

	/**
	 * Получить признак что требуется генерировать артефакты только для указанных классов
	 */
	public boolean isOnlyGenerateSelectedClasses() {
		return onlyGenerateSelectedClasses;
	}

	/**
	 * Возвращает имя класса с дополнительными sql - методами
	 * 
	 * @return the sqlClasses
	 */
	public String getSqlClasses() {
	    return sqlClasses;
	}
	
	/**
	 * Устанавливает имя класса с дополнительными sql - методами
	 * 
	 * @param sqlClasses the sqlClasses to set
	 */
	public void setSqlClasses(String sqlClasses) {
	    this.sqlClasses = sqlClasses;
	}
	
    /**
	 * Возвращает множество с именами полей сущности на которых надо переопределить методы getValue и setValue
	 * 
	 * @return fieldReplaces
	 */
    public Set<String> getFieldReplaces() {
        return fieldReplaces;
    }

    /**
     * 
     * @param parentGetWithCheckRef - true - проверяем при вызове геттера родительского класса не менял ли дочерний класс значение родительского при помощи рефлексии
     * false - используем старую версию геттера
     */
    public void setParentGetWithCheckRef (boolean parentGetWithCheckRef) {
		this.parentGetWithCheckRef = parentGetWithCheckRef;
	}
	
	public boolean isParentGetWithCheckRef() {
		return this.parentGetWithCheckRef;
	}

	public boolean isHibernateNewVersion() {
		return hibernateNewVersion;
	}

	public void setHibernateNewVersion(boolean hibernateNewVersion) {
		this.hibernateNewVersion = hibernateNewVersion;
	}
}
