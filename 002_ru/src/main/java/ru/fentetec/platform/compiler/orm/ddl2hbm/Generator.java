package ru.fentetec.platform.compiler.orm.ddl2hbm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.dom4j.io.DOMReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.compiler.oracle.OracleTypesGenerator;
import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.datatype.DataTypeMapper;
import ru.fentetec.platform.compiler.orm.hbm2java.ClassMapping;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClass;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClassAttribute;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClassTabColumn;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClassTable;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;
import ru.fentetec.platform.compiler.orm.sort.DepNode;
import ru.fentetec.platform.compiler.orm.sort.DependencySorter;
import ru.fentetec.platform.compiler.orm.util.ArchUtils;
import ru.fentetec.platform.compiler.orm.util.Converter;
import ru.fentetec.platform.compiler.orm.util.Jarrer;
import ru.fentetec.platform.compiler.orm.util.MultiHashMap;
import ru.fentetec.platform.compiler.orm.util.Param;
import ru.fentetec.platform.compiler.orm.util.QuoteUtils;
import ru.fentetec.platform.core.runtime.util.StringLibrary;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * A Generator keeps tableParentNames and components across calls, and nothing in this class clears
 * tableParentNames, so ids queued in one generate run are still present in a later run on the same
 * instance.
 */
public class Generator extends AbstractGenerator {
    private static ILogger logger = Logger.getLogger("ru.fentetec.platform.compiler.orm");
    //types of tables to be loaded
    private String[] tableTypes = new String[]{"TABLE","VIEW","SYNONYM","ALIAS"};

    /**
     * Builder for documents that createMappingDoc makes with an odd argument; it is also the
     * builder openMap parses with, and it keeps the error handler openMap installs.
     */
    private DocumentBuilder docBuilder;

    /**
     * Second builder from the same factory, used by createMappingDoc for even arguments, so the
     * consecutive per-class documents in writeMapping alternate between the two builders.
     */
    private DocumentBuilder docBuilder2;

    /**
     * Factory for the fresh Transformer that writeHbm and writeNode create on every call; no
     * Transformer is kept between calls.
     */
    private TransformerFactory tFactory;

    /**
     * Static, so it is shared by every Generator instance; generateCode passes it to
     * Converter.convert for each class and component element that it turns into a ClassMapping.
     */
    private static DOMReader dom4jReader = new DOMReader();

    /**
     * Parent class ids met while reading tables whose own id is neither a configured table name
     * nor already listed; getMap reads them in a second pass, so the parents, and with them their
     * subclasses, get mapped. Entries are appended only inside addHibernateClass, which the worker
     * threads call under the Generator lock.
     */
    private List<String> tableParentNames = new ArrayList<String>();

    /**
     * Stored by generate before any other step runs; getMap, writeMapping and the element builders
     * all read classes from it, so calling them before generate leaves it null.
     */
    private MetaModel model = null;

    /**
     * Copy of the mapping DTD placed next to the written mapping files; writeMapping sets it only
     * when all artifacts are generated, and compileCode adds it to the jar when sources are kept,
     * which relies on writeMapping having run first.
     */
    private File dtdNewFile = null;

    /**
     * Tableless STRUCTURE classes deferred as components, keyed by full entity class name with the
     * class id as value. addHibernateClass adds entries, addComponent removes one when it embeds
     * that structure inline, and generateCode builds a standalone component mapping for each entry
     * that is left.
     */
    private Map<String, String> components = new HashMap<String, String>();
    
    /**
     * Prefix for the worker threads' debug lines; the thread id follows it.
     */
    private static final String MSG_THREAD = "thread: ";

    /**
     * Fails at once with a RuntimeException when the XML factories cannot be configured, so a
     * Generator never exists without its builders and transformer factory.
     */
    public Generator(Configurator configurator) {
        super(configurator);
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // external entities are not resolved in parsed mapping files
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Both builders come from the same configured factory, so they share its entity
            // settings.
            docBuilder = dbf.newDocumentBuilder();
            docBuilder2 = dbf.newDocumentBuilder();
            tFactory = TransformerFactory.newInstance();
        } catch (Exception e) {
            // Only the message of the original exception is carried over.
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * Runs the whole ORM build for one metamodel. The model must be non-null and report itself
     * filled, otherwise an Exception is thrown before any output is produced. Each step logs its
     * duration in milliseconds, measured with Date.
     */
    public void generate(MetaModel model) throws IOException, SQLException, Exception {
        logger.info("ORM compiler job started.");
        //set static configurator object
        ClassMapping.setConfigurator(getConfigurator());
        // The field is assigned before the validity check, so even a rejected model stays stored
        // on this instance.
        this.model = model;
        if (model == null || !model.getFilled()) {
            throw new Exception("Meta model is empty!!!");
        }
        // Later steps such as doSpecialMapping and processSpecialClasses reach the model through
        // the configurator, so it is stored there as well as in the field.
        getConfigurator().setModel(model);
        Date total = new Date();
        Date d = new Date();
        Document doc;
        // Either builds the mapping DOM from the database tables and then adds the collection
        // classes that own a table, or, with HBM generation off, parses the configured mapping
        // file; d still holds the time taken just above, so the openMap timing starts right before
        // this branch.
        if (getConfigurator().isGenerateHBM()) {
            d = new Date();
            doc = getMap();
            doSpecialMapping(doc);
            logger.info("getMap: " + (new Date().getTime() - d.getTime()));
        } else {
            //just open mapping file instead of generating
            doc = openMap();
            logger.info("openMap: " + (new Date().getTime() - d.getTime()));
        }

        // Compiling needs generated sources, so code generation also runs when only compilation is
        // requested.
        if (getConfigurator().isGenerateSource() || getConfigurator().isCompileSource()) {
            d = new Date();
            generateCode(doc);
            logger.info("generateCode: " + (new Date().getTime() - d.getTime()));
        }

        // Writing runs after code generation because writeMapping rewrites the shared DOM in
        // place, dropping classes without a table and turning unlinked many-to-one elements into
        // id properties; generateCode therefore sees the document before those changes.
        if (getConfigurator().isGenerateHBM()) {
            d = new Date();
            writeMapping(doc);
            logger.info("writeMap: " + (new Date().getTime() - d.getTime()));
        }

        // DAO generation runs after writeMapping, which has already stored the DAO-to-mapping
        // groups on the model when HBM generation is on.
        if (getConfigurator().isGenDAO_booleanValue() && !getConfigurator().isExternalGenDAO_booleanValue()) {
            d = new Date();
            DAOGenerator g = new DAOGenerator(getConfigurator());
            g.generate(model);
            logger.info("writeDAO: " + (new Date().getTime() - d.getTime()));
        }

        // In changed-artifacts-only mode the listener, the Oracle types and compilation are all
        // skipped, as is the DTD copy inside writeMapping.
        if (!getConfigurator().isOnlyGenerateChangedArtifacts()) {
            //generate connection listener
            d = new Date();
            ServiceGenerator g
                    = new ConnectionCreatedEventListenerGenerator(getConfigurator());
            g.generate(model);
            logger.info("writeListener: " + (new Date().getTime() - d.getTime()));
            //generate oracle types
            if (model.getOracleTypes().size() > 0) {
                // Oracle types are generated only when the model declares at least one.
                d = new Date();
                OracleTypesGenerator oracleGenerator = new OracleTypesGenerator(getConfigurator());
                oracleGenerator.generate(model);
                logger.info("writeOracleTypes: " + (new Date().getTime() - d.getTime()));
            }
            // Compilation comes last so that the DTD copy made by writeMapping can be added to the
            // jar.
            if (getConfigurator().isCompileSource()) {
                d = new Date();
                compileCode();
                logger.info("compileCode: " + (new Date().getTime() - d.getTime()));
            }
        }
        logger.info("total: " + (new Date().getTime() - total.getTime()));
        logger.info("ORM compiler job finished.");
    }

    /**
     * Parses the configured mapping file path, resolved against the working directory when
     * relative, with docBuilder; the handler set here stays on docBuilder after the call.
     */
    public org.w3c.dom.Document openMap() throws org.xml.sax.SAXException, java.io.IOException {
        // Set the error handler for logging parsing errors and warnings
        docBuilder.setErrorHandler(new ErrorHandler() {
            // Errors are logged with the system id and line number and are not rethrown from the
            // handler.
            public void error(SAXParseException error) {
                logger.error("Error parsing XML: " + error.getSystemId() +
                        '(' + error.getLineNumber() + ')', error);
            }

            // Fatal errors are logged the same way as recoverable ones.
            public void fatalError(SAXParseException error) {
                error(error);
            }

            public void warning(SAXParseException error) {
                logger.warn("Warning parsing XML: " + error.getSystemId() +
                        '(' + error.getLineNumber() + ')');
            }
        });

        return docBuilder.parse(new File(getConfigurator().getMappingFile()));
    }

    /**
     * Adds a top-level class element for every COLLECTION class that has its own table;
     * addHibernateClass returns null for COLLECTION classes, so in a generated document these
     * classes get their class mapping here.
     */
    private void doSpecialMapping(Document hbm) throws Exception {
        Collection<MetaClass> classes = getConfigurator().getModel().getClasses().values();
        for (MetaClass cls : classes) {
            if (cls.getTable() != null) {
                if ("COLLECTION".equals(cls.getBaseClassId())) {
                    addCollectionClassWithTable(hbm.getDocumentElement(), cls);
                }
            }
        }
    }

    /**
     * Builds the mapping document in two threaded passes over table ids. A class that has a parent
     * is skipped on the first pass and its parent id is recorded; the second pass maps those
     * parents, whose child classes are then nested as subclasses. Example: with configured names
     * [B] where B's parent is A, pass one records A and returns nothing for B, and pass two maps A
     * with B inside it.
     */
    public Document getMap() throws IOException, SQLException {
        // An odd argument selects docBuilder.
        Document hbm = createMappingDoc(1);
        logger.info("reading tables from database");
        Date d = new Date();
        GeneratorThreadFactory factory = new GeneratorThreadFactory(getConfigurator().getTableNames(), this, hbm.getDocumentElement());
        runGeneratorThreads(factory, hbm.getDocumentElement());
        logger.info("ReadingTable1: " + (new Date().getTime() - d.getTime()));
        // The second pass reads the list as it stands after the first; runGeneratorThreads splits
        // it into per-thread lists before the threads start, so parents recorded during this pass
        // are not read again.
        if (!tableParentNames.isEmpty()) {
            d = new Date();
            factory = new GeneratorThreadFactory(tableParentNames, this, hbm.getDocumentElement());
            runGeneratorThreads(factory, hbm.getDocumentElement());
            logger.info("ReadingTable2: " + (new Date().getTime() - d.getTime()));
        }
        logger.info("done reading tables from database");
        return hbm;
    }


    /**
     * Turns the document into ClassMapping objects keyed by canonical name, adds the leftover
     * components and special classes, stores the map on the model and runs CodeGenerator over the
     * model. Returns without generating anything when the document has no class elements.
     */
    public void generateCode(Document doc) throws Exception {
        Map<String, ClassMapping> map = new HashMap<String, ClassMapping>();
        NodeList classes = doc.getElementsByTagName("class");
        if (classes == null || classes.getLength() == 0) return;
        for (int i = 0; i < classes.getLength(); i++) {
            Element classElement = (Element) classes.item(i);
            // This check does not depend on the element, so a configured class meta attribute
            // named extends leaves the map without any class mapping taken from the document.
            if (!getConfigurator().getClassMetaAttrs().containsKey("extends")) {
                // A class element with an empty table attribute is treated as a component unless
                // it is marked abstract; for example, an abstract tableless structure keeps
                // component false.
                boolean component = classElement.getAttribute("table").length() == 0;
                if ("true".equals(classElement.getAttribute("abstract"))) {
                    component = false;
                }
                // Each element is converted to dom4j before ClassMapping reads it; a later element
                // with the same canonical name replaces the earlier one.
                ClassMapping cmap = new ClassMapping(Converter.convert(classElement, dom4jReader), component, new MultiHashMap());
                map.put(cmap.getCanonicalName(), cmap);
            }
        }
        // Entries still in components were never embedded in a class, so each one gets a
        // standalone mapping.
        for (Map.Entry<String, String> component : components.entrySet()) {
            ClassMapping cmap = null;
            // The component is built under a throwaway element that is never attached to the
            // document, so the written mapping is unaffected.
            Element componentTmp = doc.createElement("tmp");
            // removeFromCol is false, so addComponent does not remove from components while this
            // loop iterates over it.
            Element componentElement = addComponent(componentTmp, model.getClasses().get(component.getValue()), component.getValue(), null, null, false);
            cmap = new ClassMapping(Converter.convert(componentElement, dom4jReader), true, new MultiHashMap());
            // A component already nested in some mapping, at any depth, is not added again as a
            // top-level one.
            if (!existsComponentInClasses(cmap.getCanonicalName(), map)) {
                map.put(cmap.getCanonicalName(), cmap);
            }
        }
        // Special classes are added after the document-based ones, so their membership checks see
        // the full map.
        processSpecialClasses(map);
        model.setClassMappingsCol(map);
        //ORM generation
        CodeGenerator g = new CodeGenerator(getConfigurator());
        g.generate(model);
    }


    /**
     * Adds ClassMappings for tableless COLLECTION classes and for the nested row types of TABLE
     * classes when those row types have no instances. Both loops run over the same class
     * collection; the first also records which class ids are element types of some TABLE class.
     */
    private void processSpecialClasses(Map<String, ClassMapping> map) {
        Collection<MetaClass> classes = getConfigurator().getModel().getClasses().values();
        Map<String, String> tableElementClassIds = new HashMap<String, String>();
        for (MetaClass cls : classes) {
            String baseClassId = cls.getBaseClassId();
            // A tableless collection always gets a mapping and replaces any entry with the same
            // canonical name; a TABLE class marks its target class as a table element type, and
            // only the key of that map matters.
            if ("COLLECTION".equals(baseClassId) && cls.getTable() == null) {
                ClassMapping cmap = new ClassMapping();
                cmap.initCollection(cls);
                map.put(cmap.getCanonicalName(), cmap);
            } else if ("TABLE".equals(baseClassId)) {
                //find types having table elements
                tableElementClassIds.put(cls.getTargetClassId(), "");
            }
        }
        //nested types have no instances
        for (MetaClass cls : classes) {
            // Only table element types without instances count as nested types; every other class
            // is skipped.
            if (!tableElementClassIds.containsKey(cls.getId()) || cls.isHasInstances()) continue;
            ClassMapping cmap = new ClassMapping();
            cmap.initNestedType(cls);
            // Unlike collections, a nested type never replaces an existing entry, and it is also
            // skipped when it already occurs as a component inside any mapping.
            if (!map.containsKey(cmap.getCanonicalName()) && !existsComponentInClasses(cmap.getCanonicalName(), map)) {
                map.put(cmap.getCanonicalName(), cmap);
            }
        }
    }

    /**
     * Searches every mapping for a component with the given canonical name: its direct
     * sub-components, then its subclasses recursively, then the components nested in its
     * sub-components recursively; returns true on the first hit.
     */
    private boolean existsComponentInClasses(String componentName, Map<String, ClassMapping> map) {
        for (ClassMapping cls : map.values()) {
            if (cls.getSubComponents().get(componentName) != null) {
                return true;
            }

            if (existsComponentInSubClasses(componentName, cls.getSubclasses())) {
                return true;
            }

            if (existsComponentInClasses(componentName, cls.getAllSubComponents())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same search over a subclass list; a null list counts as no match.
     */
    private boolean existsComponentInSubClasses(String componentName, List<ClassMapping> lst) {
        if (lst == null) {
            return false;
        }
        for (ClassMapping cls : lst) {
            if (cls.getSubComponents().get(componentName) != null) {
                return true;
            }
            if(existsComponentInSubClasses(componentName, cls.getSubclasses())){
               return true; 
            }
            if(existsComponentInClasses(componentName, cls.getAllSubComponents())){
                return true; 
            }
        }
        return false;
    }

    /**
     * Takes the first -cp option, matched ignoring case, and its value out of the option list,
     * changing the caller's list, and returns the value split into files. Returns null when opts
     * is null or has no -cp. Example: [-g, -cp, a.jar;lib/b.jar] leaves opts as [-g] and returns
     * [a.jar, lib/b.jar].
     */
    public static List<File> getClassPath(List<String> opts) {
        List<File> classPaths = null;
        String optName = null;
        String optValue = null;
        if (opts != null) {
            for (Iterator<String> it = opts.iterator(); it.hasNext();) {
                String tmp = it.next();
                if (tmp.equalsIgnoreCase("-cp")) {
                    it.remove();
                    optName = tmp;
                    // The value is the element right after -cp; with -cp last in the list this
                    // call throws NoSuchElementException.
                    optValue = it.next();
                    it.remove();
                    break;
                }
            }
        }
        if (optName != null && optValue != null) {
            classPaths = new ArrayList<File>();
            // Only a semicolon separates entries, whatever the platform's path separator is.
            String[] lst = optValue.split(";");
            for (int i = 0; i < lst.length; i++) {
                classPaths.add(new File(lst[i]));
            }
        }
        return classPaths;
    }

    /**
     * Compiles the generated sources in the order the configured DependencySorter returns,
     * collects the class files and matching mapping files, and can pack them into the configured
     * jar and delete the packed files. Does nothing when no sorter is configured.
     */
    public void compileCode() throws Exception {
        Boolean res = false;
        // Fixed at true, so files are compiled one by one on the calling thread.
        Boolean oneByOne = true;
        DependencySorter sorter = getConfigurator().getSorter();
        int errors = 0;
        int success = 0;
        if (sorter == null) {
            return;
        }
        List<DepNode> lst = sorter.sort();
        List<String> opts = getConfigurator().getPreparedCompileOptions();
        // getClassPath removes -cp and its value from opts, so the compiler receives the class
        // path only through classPaths.
        List<File> classPaths = getClassPath(opts);
        List<File> jarFiles = new ArrayList<File>();
        // Tracks node names already handled, so a name that appears twice in the sorted list is
        // compiled once.
        Map<String, String> processedList = new HashMap<String, String>();
        List<String> files = new ArrayList<String>();
        String resMsg[] = null;
        if (oneByOne) {
            for (Iterator<DepNode> it = lst.iterator(); it.hasNext();) {
                DepNode node = it.next();
                if (!processedList.containsKey(node.getName())) {
                    resMsg = new String[1];
                    processedList.put(node.getName(), node.getName());
                    res = false;
                    //compile
                    if (ru.fentetec.platform.compiler.orm.util.Compiler.compile(node.getProperty1(), opts, classPaths, resMsg)) {
                        // Progress is logged as [compiled/failed/total].
                        success++;
                        logger.info("[" + success + "/" + errors + "/"
                                + lst.size() + "] compiled file " + node.getProperty1());
                        // "a/B.java" gives a/B.class, its nested a/B$*.class and the mapping
                        // a/B.hbm.xml of the resources folder.
                        File source = new File(node.getProperty1());
                        // Strips the .java extension to get the simple name that the filter below
                        // matches.
                        String name = source.getName().replace(".java", "");
                        // Picks B.class and nested classes such as B$1.class or B$Inner.class from
                        // the source's own directory, so the class files must be written next to
                        // their sources.
                        File[] classFiles = source.getParentFile().listFiles((dir, file) -> file.equals(name + ".class")
                                || file.startsWith(name + "$") && file.endsWith(".class"));
                        jarFiles.addAll(java.util.Arrays.asList(classFiles));
                        // The path below the sources directory is reused under the resources
                        // directory. Example: sources directory /s and source /s/a/B.java give
                        // a/B.hbm.xml under the resources directory; the file is added only if it
                        // exists.
                        File xbmFile = new File(getResourcesDir(""), source.getAbsolutePath()
                                .substring(getSourcesDir("").getAbsolutePath().length()).replace(".java", ".hbm.xml"));
                        if (xbmFile.exists()) {
                            jarFiles.add(xbmFile);
                        }

                        res = true;
                    } else {
                        errors++;
                        logger.info("[" + success + "/" + errors + "/"
                                + lst.size() + "] not compiled file " + node.getProperty1());
                        // resMsg[0] holds the compiler's message for the failed file.
                        logger.error(resMsg[0]);
                    }
                    if (res) {
                        // On success the source is removed when sources were only generated for
                        // compiling; the result of the delete is not checked.
                        if (!getConfigurator().isGenerateSource()) {
                            (new File(node.getProperty1())).delete();
                        }
                    }
                }
            }
        } else {
            for (Iterator<DepNode> it = lst.iterator(); it.hasNext();) {
                DepNode node = it.next();
                files.add(node.getProperty1());
                jarFiles.add(new File(node.getProperty1().replace(".java", ".class")));
                File xbmFile = new File(node.getProperty1().replace(".java", ".hbm.xml"));
                if (xbmFile != null && xbmFile.exists()) {
                    jarFiles.add(xbmFile);
                }
            }
            CompilatorThreadFactory factory = new CompilatorThreadFactory(getConfigurator(), files, opts, classPaths);
            runCompilatorThreads(factory);
            if (!getConfigurator().isGenerateSource()) {
                for (Iterator<DepNode> it = lst.iterator(); it.hasNext();) {
                    DepNode node = it.next();
                    (new File(node.getProperty1())).delete();
                }
            }
        }
        // A jar is built only when a non-empty jar path is configured; otherwise the compiled
        // files stay where they are.
        if ((getConfigurator().getJarFile() != null)
                && (getConfigurator().getJarFile().length() > 0)) {
            // dtdNewFile is null when writeMapping skipped the DTD copy, and then nothing is
            // added.
            if (getConfigurator().isGenerateSource() && dtdNewFile != null) {
                jarFiles.add(dtdNewFile);
            }
            logger.info("creating jar file " + getConfigurator().getJarFile());
            // The sources and resources directories are passed along with the file list; the
            // result of this call decides whether files are deleted.
            if (Jarrer.jar(new File(getConfigurator().getJarFile()), null,
                    jarFiles.toArray(new File[0]), getSourcesDir(""), getResourcesDir(""))) {
                logger.info("jar file created");
                //delete files
                if (getConfigurator().isJarDeleteFiles()) {
                    int count = 0;
                    int err = 0;
                
                    
                    for (Iterator<File> it = jarFiles.iterator()
                            ; it.hasNext();) {
                        File file = it.next();
                        if(file.delete()){
                           count++; 
                           logger.info("[" + count + "/" + err + "/" + jarFiles.size()
                        + "] deleted file " + file.getName());
                            
                        }else{
                            err++;
                            logger.info("[" + count + "/" + err + "/" + jarFiles.size()
                        + "] not deleted file " + file.getName());
                        }
                    }
                }

            } else {
                logger.info("jar file not created");
            }
        }
    }

    /**
     * Removes mapping elements that ended up without a table and, with the newer Hibernate
     * setting, components of empty structures, recursing through the whole subtree. Children are
     * walked from the last index down, so removing the current child does not shift the indexes
     * still to be visited.
     */
    private void removeEmptyTables(Element parent) {

        NodeList lst = parent.getChildNodes();
        if (lst == null || lst.getLength() == 0) {
            return;
        }
        for (int i = lst.getLength() - 1; i >= 0; i--) {
            if ((lst.item(i) instanceof Element)) {
                Element classElement = (Element) lst.item(i);

                // class and joined-subclass elements carry the table themselves; the empty string
                // is what addHibernateClass writes for a class without a table.
                if (("joined-subclass".equals(classElement.getTagName()) || "class".equals(classElement.getTagName())) && classElement.getAttribute("table").length() == 0) {
                    parent.removeChild(classElement);
                    parent.getOwnerDocument().normalize();
                } else if ("subclass".equals(classElement.getTagName()) && classElement.getFirstChild().getAttributes().getNamedItem("table").getNodeValue().length() == 0) {
                    // For a subclass the table sits on its first child, the join element that
                    // addHibernateClass appends before anything else.
                    parent.removeChild(classElement);
                    parent.getOwnerDocument().normalize();
                } else if (getConfigurator().isHibernateNewVersion() && "component".equals(parent.getTagName()) && "meta".equals(classElement.getTagName())) {
                    // Only meta elements directly under a component are checked here, and only the
                    // struct-id one can lead to removal.
                    String attribute = classElement.getAttributes().getNamedItem("attribute").getNodeValue();
                    if (attribute.equalsIgnoreCase("struct-id")) {
                        // The meta text is the structure's class id, written by addComponent.
                        MetaClass selfClass = model.getClasses().get(classElement.getTextContent());
                        if(selfClass != null && DataTypeMapper.isStructure(selfClass.getBaseClassId()) && selfClass.getAttribs().isEmpty()) {
                            Node parentNode = parent.getParentNode();
                            // The whole component is removed from its parent when it maps a
                            // structure class with no attributes; the loop keeps walking the
                            // detached component's remaining children.
                            parentNode.removeChild(parent);
                            parentNode.getOwnerDocument().normalize();
                        }
                    }
                }
                // Recursion also runs on a child that was just removed; it then only touches that
                // detached subtree.
                removeEmptyTables(classElement);
            }
        }
    }


    /**
     * Copies bytes in 1024-byte chunks, replacing out if it exists; both streams are closed even
     * when a read or write fails.
     */
    public void copyFile(File in, File out) throws Exception {
        try (FileInputStream fis = new FileInputStream(in);
         FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        }
    }

    /**
     * Finds the dao and class-id meta texts of an element. getElementsByTagName returns
     * descendants at any depth in document order, so a value missing on the element itself can
     * come from a nested subclass's meta. Values that are not found are stored as null.
     */
    private Map<String, String> getElemMetaValues(Element elem) {
        String daoName = null;
        String classId = null;
        NodeList metaList = elem.getElementsByTagName("meta");
        for (int m = 0; m < metaList.getLength(); m++) {
            Node metaAttrib = metaList.item(m);
            String attribute = metaAttrib.getAttributes().getNamedItem("attribute").getNodeValue();
            if (attribute != null) {
                if (attribute.equalsIgnoreCase("dao")) {
                    daoName = metaAttrib.getTextContent();
                } else if (attribute.equalsIgnoreCase("class-id")) {
                    classId = metaAttrib.getTextContent();
                }
            }
            // The scan stops as soon as both values are known.
            if (daoName != null && classId != null) {
                break;
            }
        }
        Map<String, String> metaValues = new HashMap();
        metaValues.put("class-id", classId);
        metaValues.put("dao", daoName);
        return metaValues;
    }

    /**
     * Adapts a cloned class element to one archive part: its name, table and where clause come
     * from the part attributes, and a null where clause removes the attribute.
     */
    private void partElem(Element classElement, ArchUtils.ClassPartAttributes attrs, ArchiveCondition archiveCondition) {
        classElement.setAttribute("name", attrs.getName());
        classElement.setAttribute("table", attrs.getTabName());
        if (attrs.getWhere() == null) {
            classElement.removeAttribute("where");
        } else {
            classElement.setAttribute("where", attrs.getWhere());
        }
        // subclass elements keep their table on join children and joined-subclass elements on
        // themselves, hence the flag.
        setPartElem(attrs, archiveCondition, classElement.getElementsByTagName("subclass"), true);
        setPartElem(attrs, archiveCondition, classElement.getElementsByTagName("joined-subclass"), false);
    }

    /**
     * Drops the subclasses that do not belong in this archive part and renames the rest for it.
     * Removals are collected and done after the loop because the NodeList from
     * getElementsByTagName is live and would shift under the loop.
     */
    private void setPartElem(ArchUtils.ClassPartAttributes attrs, ArchiveCondition archiveCondition, NodeList subClasses, Boolean isSubclass) {
        List<Node> deleteNodes = new ArrayList();
        for (int s = 0; s < subClasses.getLength(); s++) {
            Element subClassElement = (Element) subClasses.item(s);
            Map<String, String> metaValues = getElemMetaValues(subClassElement);
            MetaClass subCls = model.getClasses().get(metaValues.get("class-id"));
            // A partitioned subclass follows the part's condition; any other subclass is always
            // treated as ACTUAL.
            ArchiveCondition idx = subCls.isPartition() ? archiveCondition : ArchiveCondition.ACTUAL;
            // Подклассы, не соответствующие условию архива, удаляем
            if (archiveCondition.compareTo(idx) > 0) {
                // Enum compareTo follows declaration order, so a non-partitioned subclass is
                // dropped from every part whose condition is declared after ACTUAL and kept in the
                // others.
                deleteNodes.add(subClassElement);
                // Иначе настраиваем элементы под условие архива (idx)
            } else {
                String key = subCls.getId();
                ArchUtils.ClassPartAttributes subPartAttrs = null;
                // Part attributes are looked up by the subclass's own class id and the condition
                // chosen above.
                subPartAttrs = ArchUtils.getORMClassPartAttrs(key, idx);
                subClassElement.setAttribute("name", subPartAttrs.getName());
                if (isSubclass) {
                    // This also reaches the join elements of deeper subclasses, but those come
                    // later in the document-order list and then overwrite the value with their own
                    // table.
                    NodeList joinList = subClassElement.getElementsByTagName("join");
                    for (int j = 0; j < joinList.getLength(); j++) {
                        Element joinElement = (Element) joinList.item(j);
                        joinElement.setAttribute("table", subPartAttrs.getTabName());
                    }
                } else {
                    subClassElement.setAttribute("name", subPartAttrs.getName());
                    subClassElement.setAttribute("table", subPartAttrs.getTabName());
                    // A joined-subclass takes the where clause of the enclosing part, not one of
                    // its own.
                    if (attrs.getWhere() == null) {
                        subClassElement.removeAttribute("where");
                    } else {
                        subClassElement.setAttribute("where", attrs.getWhere());
                    }
                }
            }
        }

        for (Node node : deleteNodes) {
            node.getParentNode().removeChild(node);
        }
    }

    /**
     * A many-to-one marked unlink-property points at a class with a different DAO. It is replaced
     * by a property named "<name>$id" on the same column, of the type the mark names. For example, "owner" becomes
     * "owner$id". Nested subclass, joined-subclass, component and join elements are handled by
     * recursion. Replacements are collected first and applied after the scan, so the child list is
     * not changed while it is being walked.
     */
    private void unlinkRefs(Document mapping, Node classElement) {
        ArrayList<Node> replaceNodes = new ArrayList();

        // The child list is read again on each step; nothing is removed during this loop, so the
        // indexes stay valid.
        for (int k = 0; k <= classElement.getChildNodes().getLength() - 1; k++) {
            Node child = classElement.getChildNodes().item(k);
            if (child != null) {
                String tag = child.getNodeName();
                if ("subclass".equalsIgnoreCase(tag)
                        || "joined-subclass".equalsIgnoreCase(tag)
                        || "component".equalsIgnoreCase(tag)
                        || "join".equalsIgnoreCase(tag)) {
                    unlinkRefs(mapping, child);
                } else if ("many-to-one".equalsIgnoreCase(tag)) {
                    Node attr = child.getAttributes().getNamedItem("unlink-property");
                    if (attr != null) {
                        replaceNodes.add(child);
                    }
                }
            }
        }

        for (Node node : replaceNodes) {
            // The new property is appended at the end of the element, so it no longer sits where
            // the many-to-one was, and the old element's meta children are not carried over.
            classElement.removeChild(node);

            Node attrName = node.getAttributes().getNamedItem("name");
            Node attrColumn = node.getAttributes().getNamedItem("column");

            Element propertyElement = mapping.createElement("property");
            propertyElement.setAttribute("type", node.getAttributes().getNamedItem("unlink-property").getNodeValue());
            propertyElement.setAttribute("name", new StringBuilder().append(attrName.getNodeValue()).append("$").append("id").toString());
            propertyElement.setAttribute("column", attrColumn.getNodeValue());

            // The size meta comes from the data size of the REFERENCE class, when the model has
            // that class and it has a size.
            MetaClass clsPrecision = model.getClasses().get("REFERENCE");
            if (clsPrecision != null && clsPrecision.getDataSize() != null) {
                addMetaTag(propertyElement, "size", null, clsPrecision.getDataSize().toString());
            }

            classElement.appendChild((Node) propertyElement);
        }
    }

    /**
     * Writes the mapping DOM into the resources tree, either as one file for everything or as one
     * file per class and archive part, and lists each written path in META-INF/mappings.lst. With
     * DAO generation on, mappings of classes whose DAO is not the business DAO are grouped by DAO
     * on the model instead of being listed.
     */
    protected void writeMapping(Document mapping) throws Exception {
        // DAO name to pairs of mapping path and class id; arrays compare by identity, so every
        // added pair is a separate set element.
        Map<String, HashSet<String[]>> daoClasses = new HashMap();
        // Package turned into a relative directory path with a trailing separator; for example
        // a.b.db gives a/b/db/ where the separator is a slash.
        String dbPkgName = getConfigurator().getPackageName().replace('.', File.separatorChar) + File.separatorChar;

        File dbDir = getResourcesDir(dbPkgName);

        // Done before the class elements are listed, so classes without a table are neither
        // written nor listed.
        removeEmptyTables(mapping.getDocumentElement());

        if (!getConfigurator().isOnlyGenerateChangedArtifacts()) {
            //copy dtd file to destination directory
            File dtdOriginal = new File(getConfigurator().getMappingDTDFile());
            // The DTD goes into the package directory next to the mapping files.
            dtdNewFile = new File(dbDir, dtdOriginal.getName());
            copyFile(dtdOriginal, dtdNewFile);
        }

        File metaDir = getResourcesDir("META-INF");
        // The FileWriter is closed through the PrintWriter that wraps it.
        FileWriter mappingsWriter = new FileWriter(new File(metaDir, "mappings.lst"));
        try (PrintWriter mappingsOut = new PrintWriter(mappingsWriter)) {
            // In single-file mode there is no per-class filtering, no archive split and no DAO
            // grouping, and the file keeps the configured name.
            if (getConfigurator().isSingleMapFile()) {
                File mappingFile = new File(dbDir, getConfigurator().getMappingFile());
                try (FileOutputStream fos = new FileOutputStream(mappingFile)) {
                    logger.debug("writing hbm to file " + mappingFile);
                    // List entries always use forward slashes, whatever the platform separator is.
                    mappingsOut.println(dbPkgName.replace("\\", "/") + getConfigurator().getMappingFile());
                    writeHbm(mapping, fos);
                }
            }  else {
                // Subclasses stay inside their class element and are written with it, so only
                // class elements are iterated.
                NodeList classes = mapping.getElementsByTagName("class");
                int cnt = 0;
                for (int i = 0; i < classes.getLength(); i++) {

                    Element classElement = (Element) classes.item(i);

                    Map<String, String> metaValules = getElemMetaValues(classElement);

                    MetaClass cls = model.getClasses().get(metaValules.get("class-id"));

                    // The rewrite runs on the shared DOM before the filters below, so classes that
                    // are then skipped are rewritten as well.
                    unlinkRefs(mapping, classElement);

                    // In changed-only or selected-classes mode, classes the selection does not
                    // accept are neither written nor listed.
                    if ((getConfigurator().isOnlyGenerateChangedArtifacts() || getConfigurator().isOnlyGenerateSelectedClasses()) && !getConfigurator().getSelectedClasses().checkClassMapping(cls.getId())) {
                        continue;
                    }

                    // With external DAO generation the kernel classes are left out, except USERS.
                    if (getConfigurator().isExternalGenDAO_booleanValue() && !"USERS".equalsIgnoreCase(cls.getId()) && getConfigurator().getKernelClasses().containsKey(cls.getId())) {
                        continue;
                    }

                    // partAttrs[ii] is paired with the ii-th ArchiveCondition constant, so the
                    // array must follow the enum's declaration order.
                    ArchUtils.ClassPartAttributes[] partAttrs = ArchUtils.getORMClassPartAttrsArr(cls.getId());
                    for (int ii = 0; ii < partAttrs.length; ii++) {
                        // A deep clone per part keeps the shared element unchanged for the next
                        // part.
                        Element classElementPart = (Element) classElement.cloneNode(true);

                        partElem(classElementPart, partAttrs[ii], ArchiveCondition.values()[ii]);

                        // Each part gets its own document; the running counter alternates between
                        // the two builders.
                        Document hibDoc = createMappingDoc(cnt++);

                        classElementPart = (Element) hibDoc.importNode(classElementPart, true);
                        hibDoc.getDocumentElement().appendChild(classElementPart);
                        // Example: package app.db and part name app.db.Account give
                        // Account.hbm.xml in the package directory.
                        String fname = partAttrs[ii].getName().replace(getConfigurator().getPackageName() + ".", "") + ".hbm.xml";
                        File mappingFile = new File(dbDir, fname);
                        logger.debug("[" + (i + 1) + "/" + classes.getLength() + "] writing hbm to file " + mappingFile);
                        try (FileOutputStream fos = new FileOutputStream(mappingFile)) {
                            if (getConfigurator().isGenDAO_booleanValue()) {
                                // A mapping is listed when its DAO or class id is unknown or its
                                // DAO is the business DAO; otherwise it is recorded under its DAO
                                // name only.
                                if (metaValules.get("dao") == null || metaValules.get("class-id") == null || metaValules.get("dao").equalsIgnoreCase(getConfigurator().getBusinessDAO())) {
                                    mappingsOut.println(dbPkgName.replace("\\", "/") + fname);
                                } else {
                                    HashSet<String[]> set = daoClasses.get(metaValules.get("dao"));
                                    String[] daoInfo = new String[]{dbPkgName.replace("\\", "/") + fname, metaValules.get("class-id")};
                                    if (set != null) {
                                        set.add(daoInfo);
                                    } else {
                                        set = new HashSet();
                                        set.add(daoInfo);
                                        daoClasses.put(metaValules.get("dao"), set);
                                    }
                                }
                            } else {
                                mappingsOut.println(dbPkgName.replace("\\", "/") + fname);
                            }
                            writeHbm(hibDoc, fos);
                        }
                    }
                }
            }
        }
        // The grouping is published only in DAO mode, for the DAO step that generate runs next.
        if (getConfigurator().isGenDAO_booleanValue()) {
            model.setDaoClasses(daoClasses);
        }
    }

    /**
     * Serializes a node with indentation into the given stream and leaves the stream open for the
     * caller. Transformer errors are logged and rethrown unchecked with their message.
     */
    protected void writeHbm(Node node, OutputStream os) {
        try {
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty("indent", "yes");
            transformer.setOutputProperty("method", "xml");
            try {
                // Requests an indent width of four through an implementation-specific output key.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            } catch (IllegalArgumentException iae) {
                //property not supported by this transformer
            }
            DOMSource source = new DOMSource(node);
            StreamResult result = new StreamResult(os);
            transformer.transform(source, result);
        } catch (TransformerConfigurationException tce) {
            logger.error("Transformation configuration error", tce);
            throw new RuntimeException(tce.getMessage());
        } catch (TransformerException te) {
            logger.error("Transformation error", te);
            throw new RuntimeException(te.getMessage());
        }
    }

    /**
     * Serializes a node to a string for debug logging, without the indent settings writeHbm uses;
     * the bytes are decoded with the platform default charset.
     */
    protected String getXml(Node node) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeNode(node, baos);
            baos.close();
            return baos.toString();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe.getMessage());
        }
    }


    protected void writeNode(Node node, OutputStream os) {
        try {
            Transformer transformer = tFactory.newTransformer();
            DOMSource source = new DOMSource(node);
            StreamResult result = new StreamResult(os);
            transformer.transform(source, result);
        } catch (TransformerConfigurationException tce) {
            logger.error("Transformation configuration error", tce);
            throw new RuntimeException(tce.getMessage());
        } catch (TransformerException te) {
            logger.error("Transformation error", te);
            throw new RuntimeException(te.getMessage());
        }
    }

    /**
     * Creates an empty mapping document whose root sets field access as the default and turns
     * auto-import off. Odd i uses docBuilder and even i docBuilder2; for example getMap passes 1,
     * and writeMapping passes 0, 1, 2 and so on.
     */
    protected Document createMappingDoc(int i) {
        Document hbm = (i % 2) != 0 ? docBuilder.newDocument() : docBuilder2.newDocument();
        Element hibernate = hbm.createElement("hibernate-mapping");
        hibernate.setAttribute("default-access", "field");
        hibernate.setAttribute("auto-import", "false");
        hbm.appendChild(hibernate);
        return hbm;
    }

    /**
     * Picks the subclass element name for a class from the root of its hierarchy. The configured
     * join type is the default; a root with instances gives joined-subclass, and an abstracted
     * root gives union-subclass, which wins when both hold. An unknown id, or a parent id missing
     * from the model, gives an empty string.
     */
    private String getJoinType(String classId) {
        //check joined subclass strategy
        String s = getConfigurator().getJoinType();
        MetaClass cls = null;
        //find the root class
        String id = classId;
        // Walks parent ids until a class without a parent, or an id missing from the model, is
        // reached.
        while (true) {
            cls = model.getClasses().get(id);
            if (cls == null || cls.getParentId() == null) {
                break;
            }
            id = cls.getParentId();
        }
        if (cls == null) {
            s = "";
        } else {
            if (cls.isHasInstances()) {
                s = "joined-subclass";
            }
            if (cls.isAbstracted()) {
                s = "union-subclass";
            }
        }

        return s;
    }

    /**
     * Classifies a class's identifier: 0 for a composite key or nothing special, 3 for ROWID, 1
     * for kernel classes, 2 when the class or its direct parent has an attribute required as P.
     * The checks run in this order, so a composite key wins over everything and a kernel class
     * with ROWID gives 3. Callers treat any value above zero as a string identifier.
     */
    private int checkPrimaryStringIdClass(MetaClass cls) {
        if (cls.isWithCompositeKey()) {
            return 0;
        }
        if (cls.isRowId()) {
            return 3;
        }
        if (getConfigurator().getKernelClasses().containsKey(cls.getId())) {
            return 1;
        }
        if (cls.getAttribs().values().stream().anyMatch(attr -> "P".equals(attr.getRequired()))) {
            return 2;
        }
        // Only the direct parent is checked, not ancestors further up.
        if (cls.getParentId() != null) {
            final MetaClass parent = model.getClasses().get(cls.getParentId());
            if (parent != null && parent.getAttribs().values().stream().anyMatch(attr -> "P".equals(attr.getRequired()))) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Maps a class's log table as a separate class named after the entity with $arc appended and
     * tagged with archive and class-id metas. Its id comes from the kernel class settings or
     * defaults to a String id, followed by the fixed columns qual, value, username, base_id and
     * time.
     */
    protected void addArchiveClass(Element mappingElement, MetaClass cls) throws Exception {
        logger.debug("adding archive hibernate class for table id "
                + cls.getTable().getLogTable());
        Document hbm = mappingElement.getOwnerDocument();
        Element classElement = hbm.createElement("class");
        String className = getConfigurator().getPackageName() + "."
                + model.makeEntityName(cls.getId()) + "$arc";
        classElement.setAttribute("name", className);
        //conditionally add a schema name
        if (isIncludeSchema()) {
            classElement.setAttribute("schema", getSchema());
        }
        classElement.setAttribute("table", cls.getTable().getLogTable());
        //add class-id
        mappingElement.appendChild(classElement);
        addMetaTag(classElement, "archive", null, "1");
        addMetaTag(classElement, "class-id", null, cls.getId());
        //generate id from id
        Element id = hbm.createElement("id");

        Configurator.Version idGen = getConfigurator().getKernelClasses().get(cls.getId());
        if (idGen == null) {
            idGen = getConfigurator().createNewVersion("java.lang.String", "id", "");
        }
        // generateProperty takes the column first, so the id column is always id and the property
        // name comes from the version settings.
        generateProperty(id, "id", idGen.getName(), idGen.getType());
        //generate properties
        classElement.appendChild(id);
        Element prop = hbm.createElement("property");
        generateProperty(prop, "qual", "qual", DataTypeMapper.getSimpleMetaType("STRING", null).getCanonicalName());
        classElement.appendChild(prop);
        prop = hbm.createElement("property");
        generateProperty(prop, "value", "value", DataTypeMapper.getSimpleMetaType("STRING", null).getCanonicalName());
        classElement.appendChild(prop);
        prop = hbm.createElement("property");
        generateProperty(prop, "username", "username", DataTypeMapper.getSimpleMetaType("STRING", null).getCanonicalName());
        classElement.appendChild(prop);
        prop = hbm.createElement("property");
        // The base_id column maps to the baseId property.
        generateProperty(prop, "base_id", "baseId", DataTypeMapper.getSimpleMetaType("STRING", null).getCanonicalName());
        classElement.appendChild(prop);
        prop = hbm.createElement("property");
        // time is typed from DATE refined by TIMESTAMP.
        generateProperty(prop, "time", "time", DataTypeMapper.getSimpleMetaType("DATE", "TIMESTAMP").getCanonicalName());
        classElement.appendChild(prop);
    }

    /**
     * Schema output needs both the configuration flag and a known connection owner, even when an
     * explicit schema is configured.
     */
    private boolean isIncludeSchema() {
        return getConfigurator().isIncludeSchema()
                && getConfigurator().getConnector().getOwner() != null;
    }

    /**
     * Maps a COLLECTION class that has its own table as a plain class with an id and one numeric
     * value column, tagged cls-coll.
     */
    protected void addCollectionClassWithTable(Element mappingElement, MetaClass cls) throws Exception {
        logger.debug("adding collection with table hibernate class, id ="
                + cls.getTable().getLogTable());
        Document hbm = mappingElement.getOwnerDocument();
        Element classElement = hbm.createElement("class");
        String className = getConfigurator().getPackageName() + "."
                + model.makeEntityName(cls.getId());
        classElement.setAttribute("name", className);
        //conditionally add a schema name
        if (isIncludeSchema()) {
            classElement.setAttribute("schema", getSchema());
        }
        classElement.setAttribute("table", cls.getTable().getName());
        //add class-id
        mappingElement.appendChild(classElement);
        addMetaTag(classElement, "cls-coll", null, "1");
        addMetaTag(classElement, "class-id", null, cls.getId());
        // With no primary key column passed, addId needs a configured id name; otherwise it reads
        // the name of the null column.
        addId(classElement, null, null);

        Element prop = hbm.createElement("property");
        // The c_value column becomes the value property, sequenced with seq_id.
        generateProperty(prop, "c_value", "value", DataTypeMapper.getSimpleMetaType("NUMBER", null).getCanonicalName());
        addMetaTag(prop, "seq", null, "seq_id");
        classElement.appendChild(prop);
    }

    /**
     * The column argument comes before the name.
     */
    private void generateProperty(Element prop, String column, String name, String type) {
        prop.setAttribute("name", name);
        prop.setAttribute("column", column);
        prop.setAttribute("type", type);
    }

    /**
     * Builds the mapping element for one class id and, through recursion, for its whole subclass
     * tree. Returns null when the class gets no element of its own here, for instance when it has
     * a parent on a top-level call, is a collection, a tableless simple type or reference, a
     * tableless structure turned component, or a TABLE class without a usable target. A top-level
     * element is returned for the caller to attach, while subclass elements are attached to their
     * parent element here.
     */
    protected Element addHibernateClass(String tableName,
                                        Element mappingElement, Boolean subClass, Element rootElement) throws Exception {

        logger.debug("adding hibernate class for table id " + tableName);
        Document hbm = mappingElement.getOwnerDocument();

        MetaClass cls = null;

        List<String> children = null;

        // Class ids are matched after upper-casing the table name; an unknown id aborts the whole
        // reading pass.
        cls = model.getClasses().get(tableName.toUpperCase());

        if (cls == null) {
            logger.error("ClassNotFoundException: ClassId " + tableName.toUpperCase());
            throw new Exception("ClassNotFoundException: ClassId " + tableName.toUpperCase());
        }

        // On a top-level call a class with a parent is not mapped now: its parent is queued for
        // getMap's second pass unless already configured or queued, and the class is mapped later
        // as a subclass when its parent recurses into its children.
        if (cls.getParentId() != null && !subClass) {
            if (!checkParentNameInCol(cls.getParentId())) {
                tableParentNames.add(cls.getParentId());
            }
            // A tableless structure with a parent is also registered as a component candidate.
            if (cls.getTable() == null && "STRUCTURE".equals(cls.getBaseClassId())) {
                String tmp = getConfigurator().getPackageName() + "."
                        + model.makeEntityName(cls.getId());
                components.put(tmp, tableName);
            }
            return null;
        }
        // COLLECTION classes are mapped elsewhere: by doSpecialMapping when they own a table and
        // by processSpecialClasses otherwise.
        if ("COLLECTION".equals(cls.getBaseClassId())) {
            return null;
        }
        // Tableless simple types and references are plain values and never get an element.
        if (cls.getTable() == null) {
            if (DataTypeMapper.isSimpleMetaType(cls.getBaseClassId())
                    || "REFERENCE".equals(cls.getBaseClassId())) {
                return null;
            }
        }
        // References to OBJECT produce no element either.
        if ("OBJECT".equals(cls.getTargetClassId()) && "REFERENCE".equals(cls.getBaseClassId())) {
            return null;
        }
        // Direct children are collected now and mapped at the end, once this element is complete.
        children = getChildrenMetaClasses(cls);

        //create a new element
        Element classElement = hbm.createElement(subClass ? getJoinType(cls.getId()) : "class");
        // Target for the table, schema and most metas: the join child under the subclass strategy,
        // otherwise the element itself.
        Element classJoinElement = null;
        //check joined subclass strategy
        Boolean joinElement = "subclass".equals(getJoinType(cls.getId()));

        // For subclasses the parent must be in the model; its abstract flag decides below whether
        // a key element is added.
        boolean parentAbstracted = false;
        if (subClass) {
            parentAbstracted = getConfigurator().getModel().getClasses().get(cls.getParentId()).isAbstracted();
        }
        // Under the subclass strategy the subclass's own columns live in a join element fetched
        // with a separate select, and the class id is its discriminator value.
        if (subClass && joinElement) {
            classJoinElement = hbm.createElement("join");
            classJoinElement.setAttribute("fetch", "select");
            classElement.appendChild(classJoinElement);
            classElement.setAttribute("discriminator-value", cls.getId());
        } else {
            classJoinElement = classElement;
        }

        String extendsClass = null;
        String className = null;
        Integer kernelStringIdClass = 0;

        className = getConfigurator().getPackageName() + "."
                + model.makeEntityName(cls.getId());

        String tabName = "";
        if (cls.getTable() != null) {
            tabName = cls.getTable().getName();
        }
        // An empty table attribute marks a tableless class; removeEmptyTables drops such elements
        // before writing.
        classJoinElement.setAttribute("table", tabName);
        if (cls.isAbstracted()) {
            classElement.setAttribute("abstract", "true");
        }
        // A reference whose target is missing or is a collection gets no element; the missing case
        // is logged.
        if ("REFERENCE".equals(cls.getBaseClassId())) {
            MetaClass targetClass = model.getClasses().get(cls.getTargetClassId());
            if (targetClass == null) {
                logger.error(String.format("Reference class %s does not have target class", cls.getId()));
                return null;
            }
            else if("COLLECTION".equals(targetClass.getBaseClassId())) {
                return null;
            }
        }
        if (cls.getTable() == null && "STRUCTURE".equals(cls.getBaseClassId())) {
            // A concrete tableless structure becomes a component for generateCode; an abstract one
            // goes on as a class element with an empty table.
            if (!cls.isAbstracted()) {
                components.put(className, tableName);
                return null;
            }
        } else if (cls.getTable() != null && cls.getInterface_() != null && cls.getInterface_().length() > 1 && ((!cls.getInterface_().substring(0, 2).equals("Z#") && !cls.getBaseClassId().equals("REFERENCE")) || cls.getId().equalsIgnoreCase("OBJECT")) && (cls.getBaseClassId().equals("REFERENCE") || cls.getBaseClassId().equals("STRUCTURE"))) {
            // Skips table-backed STRUCTURE classes whose interface has at least two characters and
            // does not start with Z#, and the OBJECT class when it is a table-backed REFERENCE or
            // STRUCTURE whose interface has at least two characters.
            return null;
        }

        kernelStringIdClass = checkPrimaryStringIdClass(cls);

        classElement.setAttribute("name", className);
        // Configured class attributes go on every top-level element, but on subclasses only those
        // marked as inherited.
        for (Iterator<Configurator.ClassAttrib> it = getConfigurator().getClassAttribs().values().iterator(); it.hasNext(); ) {
            Configurator.ClassAttrib attr = it.next();
            if (!attr.getInherit() && subClass) {
                continue;
            }
            classElement.setAttribute(attr.name, attr.value);
        }

        if (isIncludeSchema()) {
            classJoinElement.setAttribute("schema", getSchema());
        }

        // Configured meta attributes go on the join child when there is one, carrying their
        // inherit flag.
        for (Iterator<Configurator.MetaAttrib> it = getConfigurator().getClassMetaAttrs().values().iterator(); it.hasNext(); ) {
            Configurator.MetaAttrib attr = it.next();
            addMetaTag(classJoinElement, attr.attribute, attr.inherit.toString(), attr.value);
        }
        // A TABLE class needs a target that is neither a collection nor another table; otherwise
        // the partly built element is discarded by returning null.
        if ("TABLE".equals(cls.getBaseClassId())) {
            MetaClass clsTmp = null;
            clsTmp = model.getClasses().get(cls.getTargetClassId());
            if ((clsTmp == null) || (clsTmp.getBaseClassId().equals("COLLECTION")) || (clsTmp.getBaseClassId().equals("TABLE"))) {
                return null;
            }
            addMetaTag(classJoinElement, "nested_arr", null,
                    getConfigurator().getPackageName() + "."
                            + model.makeEntityName(cls.getTargetClassId()));
        }
        // When classJoinElement is a join, these metas are routed to the outer element.
        if (kernelStringIdClass > 0) {
            addMetaTag(classJoinElement, classElement, "kernel", null, kernelStringIdClass.toString());
        }
        if (cls.getTable() != null && cls.getTable().getCached() != null) {
            addMetaTag(classJoinElement, classElement, "cached", null, cls.getTable().getCached());
        }
        if (cls.getNestedTable() != null && cls.getNestedTable().length() > 0) {
            addMetaTag(classJoinElement, classElement, "nested", null, cls.getNestedTable());
        }

        if (cls.getTable() != null) {
            String exProps =  getConfigurator().getClassExtraProperties().get(cls.getId());
            if (exProps != null) {
                addMetaTag(classJoinElement, classElement, "exprops", null, exProps);
            }
        }

        if (cls.getInitStateId() != null && cls.getInitStateId().length() > 0) {
            addMetaTag(classJoinElement, classElement, "state-id", null, cls.getInitStateId());
        }
        addMetaTag(classJoinElement, classElement, "class-id", null, cls.getId());
        // The dao meta is added only for classes with a table and a DAO; writeMapping groups
        // mapping files by it.
        if (cls.getTable() != null && cls.getDAO() != null) {
            addMetaTag(classJoinElement, classElement, "dao", null, cls.getDAO());
        }
        if (extendsClass != null) {
            addMetaTag(classJoinElement, classElement, "extends", "false", extendsClass);
        }
        if (cls.getTable() != null) {
            addNotCachedCols(classJoinElement, classElement, cls.getTable());
        }
        if (cls.isSysAttrsCached()) {
            addMetaTag(classJoinElement, classElement, "syscols_cached", null, "true");
        }
        //add cache table
        if (subClass == false && getConfigurator().getCachedTableNames().containsKey(cls.getId())) {
            Configurator.CacheTable cache = getConfigurator().getCachedTableNames().get(cls.getId());
            Element cacheElement = hbm.createElement("cache");
            cacheElement.setAttribute("usage", cache.usage);
            classElement.appendChild(cacheElement);
        }
        if (cls.getTable() != null) {
            // For classes with a table, a subclass of a non-abstract parent gets a key on column
            // id, while a subclass of an abstract parent gets no key.
            if ((subClass == true) && (parentAbstracted == false)) {
                //for subclasses
                addSubId(classJoinElement);
            } else if (subClass == false) {//for main class
                // Top-level classes get a single id, or a composite id when the class has a
                // composite key.
                if (!cls.isWithCompositeKey()) {
                    // The class is passed only for string-id classes, which makes addId use the
                    // kernel or string id settings and their generator.
                    addId(classElement, null, kernelStringIdClass > 0 ? cls : null);
                } else {
                    addCompositeId(classJoinElement, cls);
                }
            }
        }
        if (cls.getTable() != null) {
            // Only the top-level class carries the version element.
            if (subClass == false) {
                addVersion(classElement, cls, subClass);
            }
        }

        // CLASS_ID becomes a discriminator only for a top-level class under the configured
        // subclass strategy whose class has no instances.
        addPropertiesByMeta(classElement, classJoinElement, cls, null, null, !subClass && "subclass".equals(getConfigurator().getJoinType()) && !cls.isHasInstances());

        if (subClass) {
            // Subclasses copy the properties of columns mapped from ancestor tables, searched from
            // the top-level element.
            addMappedProperties(classJoinElement, cls, rootElement);
        }

        if (subClass) {
            logger.debug("subclass element: " + getXml(classElement));
        } else {
            logger.debug("class element: " + getXml(classElement));
        }
        // A top-level element is attached by runGeneratorThreads instead.
        if (subClass) {
            mappingElement.appendChild(classElement);
        }

        // Each child is mapped as a subclass of this element; rootElement stays the top-level
        // class element throughout the recursion.
        for (Iterator<String> it = children.iterator(); it.hasNext(); ) {
            addHibernateClass(
                    it.next(), classElement, true, rootElement == null ? classElement : rootElement);
        }

        return classElement;
    }

    /**
     * Returns the element itself when it is a class, joined-subclass or join whose normalised
     * table equals mappedFrom; otherwise null.
     */
    private Node checkParentMappedNode(Element mappingElement, String mappedFrom) {
        Element el = mappingElement;

        if (("class".equals(el.getTagName()))
                || ("joined-subclass".equals(el.getTagName()))
                || ("join".equals(el.getTagName()))) {
            try {
                String name = null;
                Node attr = null;
                attr = el.getAttributes().getNamedItem("table");
                if (attr != null) {
                    name = attr.getNodeValue();
                }
                if (name == null) {
                    return null;
                }

                // Normalisation removes every Z#, unquotes, and cuts from the first " PARTITION "
                // on, so a table T PARTITION P compares as T.
                name = name.replace("Z#", "");
                name = QuoteUtils.unquote(name);
                int partitionIdx = name.indexOf(" PARTITION ");
                if (partitionIdx > 0) {
                    name = name.substring(0, partitionIdx);
                }
                if (!name.equals(mappedFrom)) {
                    return null;
                }
                return el;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Depth-first, pre-order search of the subtree for the first element whose table matches
     * mappedFrom.
     */
    private Node getParentMappedNode(Element mappingElement, String mappedFrom) {
        Node res = null;

        res = checkParentMappedNode(mappingElement, mappedFrom);
        if (res != null) {
            return res;
        }
        for (Node node = mappingElement.getFirstChild(); node != null; node = node.getNextSibling()) {
            Element el = node instanceof Element ? (Element) node : null;
            if (el != null) {
                res = getParentMappedNode(el, mappedFrom);
            }
            if (res != null) {
                return res;
            }
        }

        return null;
    }

    /**
     * Copies into a subclass the properties that its table maps from an ancestor's table: for each
     * column whose mappedFrom is not OBJECT, the ancestor element with that table is found and
     * each of its children on the same column is cloned with a suffixed name.
     */
    private void addMappedProperties(Element classElement, MetaClass cls, Element mappingElement) {
        if (cls.getTable() == null) {
            return;
        }
        if (cls.getTable().getCols().size() == 0) {
            return;
        }

        Integer classLevel = model.getClassLevel(cls);
        // The suffix is $ plus the class level with the newer Hibernate setting and a bare $
        // otherwise; for example level 2 turns amount into amount$2.
        String postFixProp = getConfigurator().isHibernateNewVersion() ? "$" + classLevel.toString() : "$";

        for (Iterator<MetaClassTabColumn> it = cls.getTable().getCols().values().iterator(); it.hasNext(); ) {
            MetaClassTabColumn col = it.next();
            if (col.getMappedFrom() != null && !col.getMappedFrom().equals("OBJECT")) {
                // The search starts at the top-level class element passed down by
                // addHibernateClass.
                Node node = getParentMappedNode(mappingElement, col.getMappedFrom());
                if (node == null) {
                    System.out.println("Mapping column not found!!!");
                    continue;
                }
                for (int k = 1; k <= node.getChildNodes().getLength(); k++) {
                    Node child = node.getChildNodes().item(k);
                    Node attr = null;
                    try {
                        attr = child.getAttributes().getNamedItem("column");
                        String colName = attr.getNodeValue();
                        if (colName == null) {
                            continue;
                        }
                        if (colName.equals(col.getName())) {
                            // Clones are appended to the subclass, the ancestor's property stays
                            // in place, and each clone is marked mapped-attr.
                            Node clone = child.cloneNode(true);
                            if (col != null && col.getMappedFrom() != null) {
                                addMetaTag(clone, "mapped-attr", null, "true");
                            }
                            clone.getAttributes().getNamedItem("name")
                                    .setNodeValue(clone.getAttributes().getNamedItem("name").getNodeValue() + postFixProp);
                            classElement.appendChild(clone);
                        }
                    } catch (Exception e) {
                        // child without column attribute
                    }
                }
            }
        }

    }

    /**
     * Node variant used for cloned nodes; it produces the same meta element as the Element variant
     * below.
     */
    private void addMetaTag(Node classElement, String attribute, String inherit, String value) {
        Document hbm = classElement.getOwnerDocument();
        Element metaElement = hbm.createElement("meta");
        metaElement.setAttribute("attribute", attribute);
        if (inherit != null) {
            metaElement.setAttribute("inherit", inherit);
        }
        metaElement.appendChild(hbm.createTextNode(value));
        classElement.appendChild(metaElement);
    }

    /*
     * Добавляет мета-тэг notcached_cols
     */
    private void addNotCachedCols(Element classElement, Element classForMetaTag, MetaClassTable table) {
        // Lists the names of columns flagged not-cached, comma-separated in map order; for example
        // columns A and C give A,C. No meta is added when no column is flagged.
        String sCols = null;
        if (table.getCols().size() == 0) {
            return;
        }
        for (MetaClassTabColumn col : table.getCols().values()) {
            if (col.getNotCached() != null && col.getNotCached() == true) {
                if (sCols == null) {
                    sCols = col.getName();
                } else {
                    sCols = sCols + "," + col.getName();
                }
            }
        }
        if (sCols != null) {
            addMetaTag(classElement, classForMetaTag, "notcached_cols", null, sCols);
        }
    }

    /**
     * Puts the meta on classForMetaTag when the target is a join element, otherwise on the target
     * itself.
     */
    private void addMetaTag(Element classElement, Element classForMetaTag, String attribute, String inherit, String value) {
        if ("join".equals(classElement.getTagName())) {
            addMetaTag(classForMetaTag, attribute, inherit, value);
        } else {
            addMetaTag(classElement, attribute, inherit, value);
        }
    }

    private void addMetaTag(Element classElement, String attribute, String inherit, String value) {
        Document hbm = classElement.getOwnerDocument();
        Element metaElement = hbm.createElement("meta");
        metaElement.setAttribute("attribute", attribute);
        if (inherit != null) {
            metaElement.setAttribute("inherit", inherit);
        }
        metaElement.appendChild(hbm.createTextNode(value));
        classElement.appendChild(metaElement);
    }

    /**
     * Scans all model classes for those whose parent id equals this class id: direct children
     * only, in the model map's iteration order.
     */
    private List<String> getChildrenMetaClasses(MetaClass cls) {
        List<String> children = new ArrayList<String>();
        MetaClass child = null;
        for (Iterator<MetaClass> it = model.getClasses().values().iterator(); it.hasNext(); ) {
            child = it.next();
            if (child.getParentId() != null) {
                if (child.getParentId().equals(cls.getId())) {
                    children.add(child.getId());
                }
            }
        }
        return children;
    }

    /**
     * True when the id is a configured table name or is already queued as a parent, so each parent
     * is queued once.
     */
    private Boolean checkParentNameInCol(String tableName) {
        Boolean res = false;
        res = getConfigurator().getTableNames().contains(tableName);
        if (!res) {
            res = tableParentNames.contains(tableName);
        }


        return res;
    }

    /**
     * Adds the configured version column, the version-user column when one is configured, and a
     * tbl meta with the table name. Nothing is added without a version setting or for kernel
     * classes.
     */
    protected void addVersion(Element classElement, MetaClass cls, boolean subClass) {
        Configurator.Version version = getConfigurator().getVersion();
        Document hbm = classElement.getOwnerDocument();
        if (version == null) {
            return;
        }
        if (getConfigurator().getKernelClasses().containsKey(cls.getId())) {
            return;
        }

        // Its one caller passes subClass false, so this is the version element; a subclass would
        // get a plain property.
        Element identifierElement = hbm.createElement(!subClass ? "version" : "property");

        identifierElement.setAttribute("column", version.getColumn());
        identifierElement.setAttribute("type", version.getType());
        identifierElement.setAttribute("name", version.getName());
        classElement.appendChild(identifierElement);

        Configurator.Version versionUser = getConfigurator().getVersionUser();
        if (versionUser != null) {
            Element element = hbm.createElement("property");
            element.setAttribute("column", versionUser.getColumn());
            element.setAttribute("type", versionUser.getType());
            element.setAttribute("name", versionUser.getName());
            // optimistic-lock false keeps changes to this property from counting toward the
            // optimistic version check.
            element.setAttribute("optimistic-lock", "false");
            classElement.appendChild(element);
        }


        // cls must have a table here; addHibernateClass only calls this for classes that have one.
        if (subClass == false) {
            addMetaTag(classElement, "tbl", null, cls.getTable().getName());
        }

    }

    /**
     * An explicitly configured schema wins; an empty one falls back to the connection owner.
     */
    private String getSchema() {
        String schema = getConfigurator().getSchema();
        if (StringUtils.isEmpty(schema)) {
            // get the schema from connection
            schema = getConfigurator().getConnector().getOwner();
        }
        return schema;
    }

    /**
     * Adds the id element in one of two modes. Without a configured id name, its column, type and
     * length come from the primary key column. With one, a string-id class gets column ROWID or id
     * and the type from its kernel settings, and any other class gets column id and the configured
     * id type.
     */
    protected void addId(Element classElement, JDBCUtil.Column pkColumn, MetaClass cls) {
        Document hbm = classElement.getOwnerDocument();
        boolean rowId = false, strId = false, kernelId = false;
        Element identifierElement = hbm.createElement("id");
        String idName = getConfigurator().getIdName();
        // pkColumn must be non-null in this branch.
        if (idName == null) {
            idName = StringLibrary.makeMemberName(pkColumn.name);
            identifierElement.setAttribute("column", pkColumn.name);

            String type = pkColumn.javaType.getName();
            identifierElement.setAttribute("type", type);
            // Length is written only when positive.
            if (pkColumn.sqlColumnLength > 0) {
                identifierElement.setAttribute("length", "" + pkColumn.sqlColumnLength);
            }
        } else {
            if (cls != null) {
                Configurator.Version idGen = getConfigurator().getKernelClasses().get(cls.getId());
                if (idGen == null) {
                    idGen = getConfigurator().createNewVersion("java.lang.String", "id", "");
                }
                identifierElement.setAttribute("column", cls.isRowId() ? "ROWID" : "id");
                identifierElement.setAttribute("type", idGen.getType());
                strId = true;
                kernelId = cls.isKernel();
                rowId = cls.isRowId();
            } else {
                identifierElement.setAttribute("column", "id");
                identifierElement.setAttribute("type", getConfigurator().getIdType());
            }
        }
        // A configured id is held by the instance's identifier (getId/setId take runtime types)
        identifierElement.setAttribute("name", getConfigurator().getIdName() == null ? idName : "identifier");
        // The id is read and written through getters and setters, overriding the document's field
        // access.
        identifierElement.setAttribute("access", "property");
        //generator
        if (strId) {
            // String ids: ROWID classes use the platform identity generator, kernel classes the
            // configured generator, other classes assigned values; non-string ids always use the
            // configured generator.
            if (rowId) {
                addGeneratorRowId(identifierElement);
            } else if (kernelId) {
                addGenerator(identifierElement);
            } else {
                addGeneratorStrId(identifierElement);
            }
        } else {
            addGenerator(identifierElement);
        }
        classElement.appendChild(identifierElement);
    }

    /**
     * Key column of a joined subclass or join, always id.
     */
    protected void addSubId(Element classElement) {
        Document hbm = classElement.getOwnerDocument();
        Element identifierElement = hbm.createElement("key");
        identifierElement.setAttribute("column", "id");
        classElement.appendChild(identifierElement);
    }

    /**
     * Builds the composite id of a class: a component class named after the entity plus IntId,
     * whose key properties come from the composite key attributes.
     */
    protected void addCompositeId(Element classElement, MetaClass cls) {
        Document hbm = classElement.getOwnerDocument();
        Element identifierElement = hbm.createElement("composite-id");
        identifierElement.setAttribute("name", "identifier");
        identifierElement.setAttribute("class", getConfigurator().getPackageName() + "."
                + model.makeEntityName(cls.getId()) + "IntId");

        // addAttributes sees the composite-id tag and emits key-property elements.
        addAttributes(identifierElement, identifierElement, cls, null, null, cls.getCompositeKeyAttribs());

        classElement.appendChild(identifierElement);
    }


    /**
     * This returns null when className is null. A non-reference mapping becomes a typed property
     * tagged with its reference target. A reference whose DAO differs from the base class DAO is
     * marked unlink-property, which unlinkRefs later turns into an id property of the type it names.
     */
    protected Element generateManyToOne(Document hbm, String className, String baseClassDao) {
        Element propertyElement = null;
        MetaClass classRef = null;
        if (className != null) {
            // A reference class resolves to its target id before the lookup.
            classRef = model.getClasses().get(getRightClassName(className));
            // A real many-to-one needs reference properties enabled and, when the arc_2mca switch
            // is on, a target that is not partitioned.
            if (getConfigurator().isReferenceProperty() && (!ArchUtils.arc_2mca_enabled || !classRef.isPartition())) {
                propertyElement = hbm.createElement("many-to-one");
                propertyElement.setAttribute("class", getConfigurator().getPackageName() + "."
                        + model.makeEntityName(getRightClassName(className)));
            } else {
                propertyElement = hbm.createElement("property");


                // The fallback property holds the raw key: String for string-id targets, the
                // REFERENCE type otherwise.
                propertyElement.setAttribute("type", checkPrimaryStringIdClass(model.getClasses().get(getRightClassName(className))) > 0 ? DataTypeMapper.getSimpleMetaType("STRING").getName() : DataTypeMapper.getSimpleMetaType("REFERENCE").getName());
                addMetaTag(propertyElement, "reference_type", null, "many-to-one");
                addMetaTag(propertyElement, "reference_class", null, getConfigurator().getPackageName() + "."
                        + model.makeEntityName(getRightClassName(className)));
                addMetaTag(propertyElement, "target-class-id", null, getRightClassName(className));

            }
            // DAO names are compared ignoring case; a null baseClassDao never matches, so the
            // reference is then always unlinked.
            if (!classRef.getDAO().equalsIgnoreCase(baseClassDao)) {
                // the value is the type of the "<name>$id" property: that of the generated field
                propertyElement.setAttribute("unlink-property", checkPrimaryStringIdClass(classRef) > 0 ? "java.lang.String" : "java.math.BigDecimal");
            }
        }
        return propertyElement;
    }

    /**
     * Adds the system properties, the value column of reference classes, and the attribute
     * properties of a class (componentParent null) or of a component. System properties are added
     * only for classes with table columns.
     */
    protected void addPropertiesByMeta(Element classElement, Element classJoinElement,
                                       MetaClass cls, MetaClass componentParent, String componentCol, boolean useDiscriminator) throws SQLException {

        Document hbm = classJoinElement.getOwnerDocument();

        if (cls.getTable() != null) {
            if (cls.getTable().getCols() != null) {

                if (componentParent == null) {// for classes
                    Integer classLevel = model.getClassLevel(cls);
                    // Subclass-level system properties get a $level suffix with the newer
                    // Hibernate setting; for example level 1 appends $1.
                    boolean needGenerateAddingSysProps = getConfigurator().isHibernateNewVersion() && (classLevel > 0);
                    MetaClass clsPrnt = null;
                    if (cls != null && cls.getParentId() != null && !cls.getParentId().isEmpty()) {
                        clsPrnt = getConfigurator().getModel().getClasses().get(cls.getParentId());
                    }
                    boolean isAbstractedParent = clsPrnt != null && clsPrnt.isAbstracted();
                    String postFixProp = "$" + classLevel.toString();
                    Element systemElement = null;
                    // Each system column is mapped only when the table has it and no attribute
                    // covers it.
                    if ((cls.getTable().getCols().containsKey("STATE_ID")) && !(cls.getAttribs().containsKey("STATE_ID"))) {
                        systemElement = hbm.createElement("property");
                        systemElement.setAttribute("type", DataTypeMapper.getSimpleMetaType("STRING").getName());
                        systemElement.setAttribute("name", StringLibrary.makeMemberName("STATE_ID", true, true, false) + (needGenerateAddingSysProps ? postFixProp : ""));
                        systemElement.setAttribute("column", "STATE_ID");
                        addMappedSystemProperty(needGenerateAddingSysProps, systemElement);
                        classJoinElement.appendChild(systemElement);
                    }
                    if ((cls.getTable().getCols().containsKey("COLLECTION_ID")) && !(cls.getAttribs().containsKey("COLLECTION_ID"))) {
                        systemElement = hbm.createElement("property");
                        systemElement.setAttribute("type", DataTypeMapper.getSimpleMetaType("COLLECTION").getName());
                        systemElement.setAttribute("name", StringLibrary.makeMemberName("COLLECTION_ID", true, true, false) + (needGenerateAddingSysProps ? postFixProp : ""));
                        // This column name is quoted, unlike the other system columns.
                        systemElement.setAttribute("column", QuoteUtils.quote("COLLECTION_ID"));
                        addMappedSystemProperty(needGenerateAddingSysProps, systemElement);
                        classJoinElement.appendChild(systemElement);
                    }
                    // Abstract classes get no CLASS_ID property.
                    if ((cls.getTable().getCols().containsKey("CLASS_ID")) && !(cls.getAttribs().containsKey("CLASS_ID")) && !cls.isAbstracted()) {
                        systemElement = hbm.createElement(useDiscriminator ? "discriminator" : "property");
                        systemElement.setAttribute("type", DataTypeMapper.getSimpleMetaType("STRING").getName());
                        systemElement.setAttribute("name", StringLibrary.makeMemberName("CLASS_ID", true, true, false) + (needGenerateAddingSysProps ? postFixProp : ""));
                        systemElement.setAttribute("column", "CLASS_ID");
                        addMappedSystemProperty(needGenerateAddingSysProps, systemElement);
                        classJoinElement.appendChild(systemElement);
                    }
                    // Partitioned tables expose their KEY column as a Long.
                    if (cls.getTable().getHasPartition()) {
                        systemElement = hbm.createElement("property");
                        systemElement.setAttribute("type", Long.class.getName());
                        systemElement.setAttribute("name", StringLibrary.makeMemberName("key$", true, true, false) + (needGenerateAddingSysProps ? postFixProp : ""));
                        systemElement.setAttribute("column", "KEY");
                        addMappedSystemProperty(needGenerateAddingSysProps, systemElement);
                        classJoinElement.appendChild(systemElement);
                    }
                    if (cls.getAttribs().isEmpty() && !cls.getBaseClassId().equals("REFERENCE") && !cls.getBaseClassId().equals("STRUCTURE")) {
                        // Для коллекций атрибутов
                        MetaClassTabColumn column = cls.getTable().getCols().get(" ");
                        // For an attribute collection the value column is the one stored under the
                        // single-space key.
                        systemElement = hbm.createElement("property");
                        systemElement.setAttribute("type", DataTypeMapper.getSimpleMetaType(column.getBaseClassId()).getName());
                        systemElement.setAttribute("name", StringLibrary.makeMemberName(column.getName()));
                        systemElement.setAttribute("column", column.getName());
                        classJoinElement.appendChild(systemElement);
                    }

                    // Subclasses below the top level whose parent is not abstract also get read
                    // copies of the version and version-user columns as suffixed Long properties.
                    if (getConfigurator().getVersion() != null && classLevel > 0 && !isAbstractedParent) {
                        systemElement = hbm.createElement("property");
                        systemElement.setAttribute("type", Long.class.getName());
                        systemElement.setAttribute("name", getConfigurator().getVersion().getColumn() + postFixProp);
                        systemElement.setAttribute("column", getConfigurator().getVersion().getColumn());
                        classJoinElement.appendChild(systemElement);
                    }
                    if (getConfigurator().getVersionUser() != null && classLevel > 0 && !isAbstractedParent) {
                        systemElement = hbm.createElement("property");
                        systemElement.setAttribute("type", Long.class.getName());
                        systemElement.setAttribute("name", getConfigurator().getVersionUser().getColumn() + postFixProp);
                        systemElement.setAttribute("column", getConfigurator().getVersionUser().getColumn());
                        systemElement.setAttribute("optimistic-lock", "false");
                        classJoinElement.appendChild(systemElement);
                    }
                }
            }
        }

        if ((cls.getTable() != null) && (cls.getBaseClassId().equals("REFERENCE"))) {
            Element systemElement = null;
            MetaClass clsTarget = getConfigurator().getModel().getClasses().get(cls.getTargetClassId());
            // Same many-to-one or plain-property choice as in generateManyToOne, but always on
            // column C_VALUE as the value property.
            if (getConfigurator().isReferenceProperty() && (!ArchUtils.arc_2mca_enabled || !clsTarget.isPartition())) {
                systemElement = hbm.createElement("many-to-one");
                systemElement.setAttribute("class", getConfigurator().getPackageName() + "."
                        + model.makeEntityName(getRightClassName(clsTarget.getId())));
            } else {
                systemElement = hbm.createElement("property");
                systemElement.setAttribute("type", checkPrimaryStringIdClass(model.getClasses().get(clsTarget.getId())) > 0 ? DataTypeMapper.getSimpleMetaType("STRING").getName() : DataTypeMapper.getSimpleMetaType("REFERENCE").getName());
                addMetaTag(systemElement, "reference_type", null, "many-to-one");
                addMetaTag(systemElement, "reference_class", null, getConfigurator().getPackageName() + "."
                        + model.makeEntityName(getRightClassName(clsTarget.getId())));
                addMetaTag(systemElement, "target-class-id", null, getRightClassName(clsTarget.getId()));

            }
            systemElement.setAttribute("column", "C_VALUE");
            systemElement.setAttribute("name", "value");
            classJoinElement.appendChild(systemElement);
        }

        //for classes and components
        if (cls.getAttribs() != null && !(cls.getAttribs().size() == 0)) {
            // Components map their inherited attributes too, as copies marked not own; classes map
            // only their own attributes, ordered by position.
            addAttributes(classJoinElement, classElement, cls, componentParent, componentCol, (componentCol != null) ? getAllAttribs(cls) : cls.getSortedAttribsByPosition());
        }
    }

    /**
     * Marks a subclass system property as mapped from OBJECT.
     */
    private void addMappedSystemProperty(boolean isMapped, Element systemElement) {
        if (isMapped) {
            addMetaTag(systemElement, "mapped", null, "OBJECT");
            addMetaTag(systemElement, "mapped-attr", null, "true");
        }
    }

    /**
     * Emits one mapping element per attribute into classElement, choosing its kind from the
     * attribute's column or self class: typed property, many-to-one or unlinked reference,
     * nested-table descriptor, or component. Key-required attributes are only recorded as metas,
     * function attributes are parked in the configurator, and an attribute that fails is logged
     * and skipped.
     */
    private void addAttributes(Element classElement, Element classForMetaTag, MetaClass cls, MetaClass componentParent, String componentCol, Collection<MetaClassAttribute> attribs) {
        // Ensures the attrfunckey meta is added once per call, even when there are several
        // function attributes.
        boolean bFuncKey = false;
        Document hbm = classElement.getOwnerDocument();
        String attrElementName = "composite-id".equals(classElement.getTagName()) ? "key-property" : "property";
        for (Iterator<MetaClassAttribute> it = attribs.iterator(); it.hasNext(); ) {
            Boolean bComponent = false;
            boolean notClassRef = false;
            boolean useComponentName = false;
            MetaClassAttribute attr = it.next();
            MetaClassTabColumn col = null;
            //for classes
            if (cls.getTable() != null && cls.getTable().getCols() != null && componentParent == null) {
                // Columns are looked up by unquoted attribute id, and only for a class with a
                // table, never inside a component.
                col = cls.getTable().getCols().get(QuoteUtils.unquote(attr.getAttrId()));
            }
            //for columns of any classes
            try {
                /*
                 * separate 3 cases:
                 * 1) col isn't null
                 * 2) col is null and selfCls is from model.getClasses by
                 *   attr.getSelfClassId
                 * 3) col is null and componentParent isn't null
                 *    (means main class is component)
                 */
                Element propertyElement = null;
                if ((col != null) && (col.getBaseClassId().equals("REFERENCE"))) {
                    String refCID = null;
                    String targetClassId = col.getTargetClassId();
                    // A reference column without a target falls back to the attribute's self
                    // class, resolved through a reference to its target.
                    if (targetClassId == null) {
                        logger.debug(String.format("Reference column %s does not have target class", col.getClassId() + "." +  col.getName()));
                        targetClassId = getRightClassName(attr.getSelfClassId());
                        if (targetClassId == null) {
                            throw new RuntimeException(String.format("Reference class %s does not have target class", col.getSelfClassId()));
                        }
                    }
                    // actualReference gives a Java type for targets stored as plain values and
                    // null for targets that need a reference mapping.
                    refCID = actualReference(getRightClassName(targetClassId));
                    if (refCID == null) {
                        propertyElement = generateManyToOne(hbm, targetClassId, cls.getDAO());
                    } else {
                        propertyElement = hbm.createElement(attrElementName);
                        propertyElement.setAttribute("type", refCID);
                    }
                } else if ((col != null) && (col.getBaseClassId().equals("TABLE"))) {
                    MetaClass selfCls = null;
                    selfCls = model.getClasses().get(col.getSelfClassId());
                    propertyElement = hbm.createElement(attrElementName);
                    MetaClass clsTmp = null;
                    clsTmp = model.getClasses().get(
                            selfCls.getTargetClassId());
                    // Nested-table columns get a descriptor type built from the row class name
                    // plus $Row$NestedTable$Descriptor, and a nested_arr meta naming the table
                    // class.
                    propertyElement.setAttribute("type",
                            getConfigurator().getPackageName() + "."
                                    + model.makeEntityName(clsTmp.getId()) + "$Row$NestedTable$Descriptor");
                    addMetaTag(propertyElement, "nested_arr",
                            null,
                            getConfigurator().getPackageName() + "."
                                    + model.makeEntityName(selfCls.getId()));
                }
                else if (col != null) {
                    // Plain columns are typed from their base class refined by their self class.
                    propertyElement = hbm.createElement(attrElementName);
                    propertyElement.setAttribute("type", DataTypeMapper.getSimpleMetaType(col.getBaseClassId(), col.getSelfClassId()).getName());
                }
                else {
                    // Without a column the attribute's self class decides; an unknown self class
                    // makes this attribute fail.
                    MetaClass selfCls = null;
                    selfCls = model.getClasses().get(attr.getSelfClassId());
                    if (selfCls == null) {
                        throw new Exception("Not found self class Id " + attr.getSelfClassId());
                    }
                    if (selfCls.getTable() == null) {
                        if (DataTypeMapper.isSimpleMetaType(selfCls.getBaseClassId())) {
                            propertyElement = hbm.createElement(attrElementName);
                            propertyElement.setAttribute("type",
                                    DataTypeMapper.getSimpleMetaType(selfCls.getBaseClassId(), selfCls.getId()).getName());
                        } else if (selfCls.getBaseClassId().equals("REFERENCE")) {
                            String refCID = actualReference(getRightClassName(selfCls.getTargetClassId()));
                            if (refCID == null) {
                                propertyElement = generateManyToOne(hbm, selfCls.getTargetClassId(), cls.getDAO());
                            } else {
                                propertyElement = hbm.createElement(attrElementName);
                                propertyElement.setAttribute("type", refCID);
                            }
                        } else if (selfCls.getBaseClassId().equals("TABLE")) {
                            propertyElement = hbm.createElement(attrElementName);
                            MetaClass clsTmp = null;
                            clsTmp = model.getClasses()
                                    .get(selfCls.getTargetClassId());
                            propertyElement.setAttribute("type",
                                    getConfigurator().getPackageName() + "."
                                            + model.makeEntityName(clsTmp.getId()) + "$Row$NestedTable$Descriptor");
                            addMetaTag(propertyElement, "nested_arr",
                                    null,
                                    getConfigurator().getPackageName() + "."
                                            + model.makeEntityName(selfCls.getId()));
                        } else {
                            // Other self classes, such as structures, become components when the
                            // owner has table columns or is itself inside a component.
                            if ((cls.getTable() != null) && (cls.getTable().getCols() != null) || (componentParent != null)) {
                                bComponent = processComponent(classElement, cls, selfCls, attr, componentParent, componentCol);
                            }
                            if (selfCls.getTable() != null || !bComponent) {
                                // A tableless self class that did not become a component is marked
                                // clsref false further down.
                                if ((selfCls.getTable() == null) && (!bComponent)) {
                                    notClassRef = true;
                                }
                                String refCID = actualReference(getRightClassName(attr.getSelfClassId()));
                                if (refCID == null) {
                                    // In a tableless owner the value is a many-to-one; in a
                                    // table-backed owner it is a component accessed through
                                    // properties, whose name later gets a trailing underscore.
                                    if (cls.getTable() == null) {
                                        propertyElement = hbm.createElement("many-to-one");
                                        if (DataTypeMapper.isStructure(selfCls.getBaseClassId())) {
                                            addMetaTag(propertyElement, "structure", null, "true");
                                        }
                                    } else {
                                        propertyElement = hbm.createElement("component");
                                        propertyElement.setAttribute("access", "property");
                                        useComponentName = true;
                                    }
                                    propertyElement.setAttribute(
                                            "class", getConfigurator().getPackageName() + "."
                                                    + model.makeEntityName(getRightClassName(attr.getSelfClassId())));
                                } else {
                                    propertyElement = hbm.createElement(attrElementName);
                                    propertyElement.setAttribute("type", refCID);
                                }
                            }
                        }
                    } else if (cls.getTable() != null && componentParent == null) {
                        // A self class with its own table inside a table-backed class must match a
                        // column qualifier, otherwise the attribute fails.
                        bComponent = processComponent(classElement, cls, selfCls, attr, componentParent, componentCol);
                        if (!bComponent) {
                            throw new Exception("Component not found");
                        }
                    } else if (componentParent != null) {
                        // Inside a component, references and simple types map directly; anything
                        // else is nested as a further component.
                        MetaClass attrClass = model.getClasses().get(attr.getSelfClassId());
                        if ((attrClass != null) && (attrClass.getBaseClassId().equals("REFERENCE"))) {
                            if ((attrClass != null) && (DataTypeMapper.isSimpleMetaType(attrClass.getBaseClassId()))) {
                                propertyElement = hbm.createElement(attrElementName);
                                propertyElement.setAttribute("type", DataTypeMapper.getSimpleMetaType(attrClass.getBaseClassId(), attrClass.getId()).getName());
                            } else {
                                String refCID = actualReference(getRightClassName(attr.getSelfClassId()));
                                if (refCID == null) {
                                    propertyElement = generateManyToOne(hbm, attr.getSelfClassId(), cls.getDAO());
                                } else {
                                    propertyElement = hbm.createElement(attrElementName);
                                    propertyElement.setAttribute("type", refCID);
                                }
                            }
                        } else if ((attrClass != null) && (DataTypeMapper.isSimpleMetaType(attrClass.getBaseClassId()))) {
                            propertyElement = hbm.createElement(attrElementName);
                            propertyElement.setAttribute("type", DataTypeMapper.getSimpleMetaType(attrClass.getBaseClassId(), attrClass.getId()).getName());
                        } else {
                            bComponent = processComponent(classElement, cls, selfCls, attr, componentParent, componentCol);
                        }
                    } else {
                        // The remaining case is a self class with a table in a tableless owner
                        // outside components: a reference through generateManyToOne, tagged when
                        // the target is a structure.
                        String refCID = actualReference(getRightClassName(attr.getSelfClassId()));
                        if (refCID == null) {
                            propertyElement = generateManyToOne(hbm, attr.getSelfClassId(), cls.getDAO());
                            if (DataTypeMapper.isStructure(model.getClasses().get(attr.getSelfClassId()).getBaseClassId())) {
                                addMetaTag(propertyElement, "structure", null, "true");
                            }
                        } else {
                            propertyElement = hbm.createElement(attrElementName);
                            propertyElement.setAttribute("type", refCID);
                        }
                    }
                }
                // Components were already added by processComponent, so what follows applies only
                // to plain elements.
                if (!bComponent) {
                    MetaClassTabColumn colSeq = null;
                    if (col != null) {
                        String colQualifier = QuoteUtils.unquote(col.getQual());
                        // With JNC the member name comes from StringLibrary, otherwise from the
                        // model for this class; the same rule is used below.
                        String tmpStr = getConfigurator().isJNC() ? StringLibrary.makeMemberName(colQualifier, true, false) : model.makeMemberName(colQualifier, cls.getId());
                        setElementAttrName(propertyElement, tmpStr, useComponentName);
                        if (getConfigurator().acceptQualRT()) {
                            addMetaTag(propertyElement, "qualRT", null, col.getQual());
                        }
                        propertyElement.setAttribute("column", col.getName());
                        if (Boolean.TRUE.equals(col.getStaticAttr())) {
                            addMetaTag(propertyElement, "static", null, "true");
                        }
                        if (Boolean.TRUE.equals(col.getNotNull())) {
                            addMetaTag(propertyElement, "not-null", null, "true");
                        }

                        colSeq = col;
                    } else { //col == null
                        String attrId = QuoteUtils.unquote(attr.getAttrId());
                        String tmpStr = getConfigurator().isJNC() ? StringLibrary.makeMemberName(attrId, true, false) : model.makeMemberName(attrId, cls.getId());
                        setElementAttrName(propertyElement, tmpStr, useComponentName);

                        if (getConfigurator().acceptQualRT()) {
                            addMetaTag(propertyElement, "qualRT", null, attr.getAttrId());
                        }
                        // Inside a component of a table-backed class the column is found in the
                        // outer table under the dotted path. Example: componentCol ADDR and
                        // attribute ZIP look up ADDR.ZIP with comp-pref C_ADDR; for componentCol
                        // ADDR.GEO the prefix is C_ADDR#GEO before quoting.
                        if (componentParent != null && componentParent.getTable() != null) {
                            String cmpCol = componentCol + "." + attr.getAttrId();
                            if (cmpCol.contains("#")) {
                                cmpCol = QuoteUtils.quoteWithPoundSign(cmpCol);
                            }
                            colSeq = componentParent.getTable().getCols().get(cmpCol);
                            cmpCol = "C_" + componentCol;
                            if (cmpCol.contains(".")) {
                                cmpCol = cmpCol.replace(".", "#");
                            }
                            if (cmpCol.contains("#")) {
                                cmpCol = QuoteUtils.quoteWithPoundSign(cmpCol);
                            }

                            addMetaTag(propertyElement, "comp-pref", null, cmpCol);
                            if (colSeq != null) {
                                propertyElement.setAttribute("column", colSeq.getName());
                            } else {
                                logger.error(String.format("For type %s property element does not have column %s", componentParent.getTable(), cmpCol));
                            }
                        } else {
                            // Outside components a missing column defaults to C_ plus the
                            // attribute id.
                            String hbmCol = "C_" + attr.getAttrId();
                            if (hbmCol.contains("#")) {
                                hbmCol = QuoteUtils.quoteWithPoundSign(hbmCol);

                            }
                            propertyElement.setAttribute("column", hbmCol);
                        }
                    }
                    // An attribute is sequenced when its column is a collection, when it names a
                    // sequence, or when its self class is a collection.
                    boolean sequenced = false;
                    String sequence = null;
                    if (colSeq != null) {
                        sequenced = colSeq.getBaseClassId().equals(
                                "COLLECTION");
                        if (sequenced == true) {
                            addMetaTag(propertyElement, "seq_target", null, colSeq.getTargetClassId());
                        }
                        addMetaTag(propertyElement, "qual", null, colSeq.getQual());
                        if (colSeq.getLogging() != null
                                && !"0".equals(colSeq.getLogging())) {
                            addMetaTag(propertyElement, "logging", null, colSeq.getLogging());
                        }
                        if (colSeq.getBaseClassId() != null) {
                            addMetaTag(propertyElement, "base-class-id", null, colSeq.getBaseClassId());
                        }
                        if (colSeq.getSelfClassId() != null) {
                            addMetaTag(propertyElement, "self-class-id", null, colSeq.getSelfClassId());
                        }
                        if (colSeq.getTargetClassId() != null) {
                            addMetaTag(propertyElement, "target-class-id", null, colSeq.getTargetClassId());
                        }
                        // Indexed collection or reference columns get an unconstrained meta.
                        if (colSeq.getIndexed() && (colSeq.getBaseClassId().equals("COLLECTION")
                                || colSeq.getBaseClassId().equals("REFERENCE"))) {
                            addMetaTag(propertyElement, "unconstrained", null, "true");
                        }
                        // An archive meta is added when the logging value is longer than one
                        // character and contains 1.
                        if (colSeq.getLogging() != null && colSeq.getLogging().contains("1")
                                && colSeq.getLogging().length() > 1) {
                            addMetaTag(propertyElement, "archive", null, "true");
                        }
                    }
                    if (attr != null) {
                        sequence = attr.getSequenced();
                    }
                    if (sequence != null) {
                        sequenced = true;
                    }
                    if ((sequenced == false) && (attr != null)
                            && model.getClasses().get(attr.getSelfClassId())
                            .getBaseClassId().equals("COLLECTION")) {
                        sequenced = true;
                    }
                    if (sequenced == true) {
                        Element metaElement = hbm.createElement("meta");
                        metaElement.setAttribute("attribute", "seq");
                        // The seq meta is not inherited on BigDecimal properties; its text is the
                        // attribute's sequence or seq_id.
                        if (propertyElement.getAttribute("type").equals(
                                java.math.BigDecimal.class.getName())) {
                            metaElement.setAttribute("inherit", "false");
                        } else {
                            metaElement.setAttribute("inherit", "true");
                        }
                        metaElement.appendChild(hbm.createTextNode(
                                sequence != null ? sequence : "seq_id"));
                        propertyElement.appendChild(metaElement);
                    }
                    if (notClassRef || useComponentName) {
                        addMetaTag(propertyElement, "clsref", null, "false");
                    }
                    // Date properties on DATE columns whose self class has precision 8 are marked
                    // as carrying time.
                    if (attr != null && propertyElement.getAttribute("type").equals(
                            java.util.Date.class.getName()) && (colSeq != null) && (colSeq.getBaseClassId() != null) && ("DATE".equals(colSeq.getBaseClassId()))) {
                        MetaClass clsPrecision = model.getClasses().get(attr.getSelfClassId());
                        if (clsPrecision.getDataPrecision() != null && clsPrecision.getDataPrecision().compareTo(new java.math.BigDecimal(8)) == 0) {
                            addMetaTag(propertyElement, "has-time", null, "true");
                        }
                    }
                    // A key-required attribute is not emitted as a property; its column name goes
                    // into a clsprmkey meta and the remaining metas are skipped. A null column
                    // here ends in the catch below.
                    if (attr != null
                            && "P".equals(attr.getRequired())) {
                        addMetaTag(classElement, classForMetaTag, "clsprmkey", null, col.getName());
                        continue;
                    }
                    // Numeric properties get precision and scale metas, left empty when the value
                    // is unknown.
                    if (attr != null
                            && propertyElement.getAttribute("type").equals(
                            java.math.BigDecimal.class.getName())) {
                        MetaClass clsPrecision = model.getClasses().get(attr.getSelfClassId());
                        addMetaTag(propertyElement, "precision", null,
                                clsPrecision.getDataPrecision() != null
                                        ? clsPrecision.getDataPrecision().toString()
                                        : "");
                        addMetaTag(propertyElement, "scale", null,
                                clsPrecision.getDataSize() != null
                                        ? clsPrecision.getDataSize().toString()
                                        : "");
                    }
                    if (attr != null
                            && propertyElement.getAttribute("type").equals(
                            String.class.getName())) {
                        MetaClass clsPrecision
                                = model.getClasses().get(
                                attr.getSelfClassId());
                        if (clsPrecision != null && clsPrecision.getDataSize() != null) {
                            addMetaTag(propertyElement, "size", null, clsPrecision.getDataSize().toString());
                        }
                    }
                    // Attributes copied from a parent by addParentAttribs are marked attrfict.
                    if ((attr != null) && (!attr.isOwnAttrib())) {
                        addMetaTag(propertyElement, "attrfict", null, "true");
                    }
                    if (attr != null
                            && "A".equals(attr.getRequired())) {
                        addMetaTag(propertyElement, "attrfunc",
                                null,
                                cls.getId() + "." + attr.getAttrId());
                        // Key of the function attribute group; for example class ACC, element name
                        // app.db.Acc and no component path give K_ACC_app.db.Acc_null.
                        String key = "K_" + cls.getId() + "_" + classElement.getAttribute("name") + "_" + componentCol;
                        if (bFuncKey == false) {
                            addMetaTag(classElement, classForMetaTag, "attrfunckey", null, key);
                            bFuncKey = true;
                        }
                        List<Element> lst = getConfigurator().getFuncAttributes().get(key);
                        if (lst == null) {
                            lst = new ArrayList<Element>();
                            getConfigurator().getFuncAttributes().put(key, lst);
                        }
                        // Function attributes are kept in the configurator under that key instead
                        // of being appended here.
                        lst.add(propertyElement);
                    } else {
                        classElement.appendChild(propertyElement);
                    }
                }
            } catch (Exception e) {
                // After logging the trace the loop continues with the next attribute.
                logger.error("attr invalid: "
                        + cls.getId() + "." + attr.getAttrId());
                StackTraceElement[] s = e.getStackTrace();
                for (StackTraceElement el : s) {
                    logger.error("\tat " + el);
                }
            }
        }
    }

    /**
     * Own attributes by position, followed by copies of every ancestor's attributes.
     */
    private Collection<MetaClassAttribute> getAllAttribs(MetaClass cls) {
        List<MetaClassAttribute> attribs = new ArrayList<MetaClassAttribute>();
        attribs.addAll(cls.getSortedAttribsByPosition());
        addParentAttribs(attribs, cls);
        return attribs;
    }

    private void addParentAttribs(Collection<MetaClassAttribute> attribs, MetaClass cls) {
        if (cls.getParentId() == null || cls.getParentId().length() == 0) {
            return;
        }

        MetaClass parent = model.getClasses().get(cls.getParentId());
        for (Iterator<MetaClassAttribute> it = parent.getAttribs().values().iterator(); it.hasNext(); ) {
            // Copies leave the parent's attribute objects unchanged.
            MetaClassAttribute attrCopy = new MetaClassAttribute(it.next());
            attrCopy.setOwnAttrib(false);
            attribs.add(attrCopy);
        }
        addParentAttribs(attribs, parent);
    }

    /**
     * Nests a structure attribute as a component. Inside a class, some table column qualifier must
     * contain the unquoted attribute id as a substring, so ADDR also matches a qualifier such as
     * OLD_ADDR_CITY; otherwise false is returned. Inside components no such check is made.
     */
    private Boolean processComponent(Element classElement, MetaClass cls, MetaClass selfCls, MetaClassAttribute attr, MetaClass componentParent, String componentCol) throws Exception {
        Boolean found = false;
        if (componentParent == null) {
            for (Iterator<MetaClassTabColumn> it2 = cls.getTable().getCols().values().iterator(); it2.hasNext(); ) {
                MetaClassTabColumn column = it2.next();
                if (column.getQual() == null) {
                    logger.debug(String.format("processComponent: column.getQual() == null, cls.getTable()=%s, column.getName()=%s", cls.getTable(), column.getName()));
                }
                if (column.getQual() != null && column.getQual().indexOf(QuoteUtils.unquote(attr.getAttrId())) >= 0) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        // For a class, the class itself becomes the component parent for column lookups.
        if (componentParent == null) {
            componentParent = cls;
        }

        // removeFromCol is true, so the structure is not also emitted standalone by generateCode.
        addComponent(classElement, selfCls, attr.getAttrId(), componentParent, componentCol, true);
        return true;
    }

    /**
     * Looks the class up by id; an unknown id fails in the overload.
     */
    private String actualReference(String clsId) {
        return actualReference(model.getClasses().get(clsId));
    }

    /**
     * Returns the Java type when the class is stored as a plain value and null when it needs a
     * reference mapping: OBJECT maps to String, references to null, non-Z# interfaces without a
     * target to their simple type, and collections to the collection type.
     */
    private String actualReference(MetaClass cls) {
        if (cls.getId().equalsIgnoreCase("OBJECT")) {
            return String.class.getName();
        } else if (cls.getBaseClassId().equals("REFERENCE")) {
            return null;
        } else if (!cls.getInterface_().substring(0, 2).equals("Z#") && cls.getTargetClassId() == null) {
            return DataTypeMapper.getSimpleMetaType(cls.getInterface_()).getName();
        } else if (cls.getBaseClassId().equals("COLLECTION")) {
            return DataTypeMapper.getSimpleMetaType("COLLECTION").getName();
        } else {
            return null;
        }
    }

    /**
     * A REFERENCE class resolves to its target id; any other or unknown id comes back unchanged.
     */
    private String getRightClassName(String className) {
        MetaClass cls = model.getClasses().get(className);
        if (cls == null) return className;
        if (cls.getBaseClassId().equals("REFERENCE")) {
            return cls.getTargetClassId();
        }
        return className;
    }

    /**
     * Builds a component element for a structure under classElement and fills it with the
     * structure's attributes, extending componentCol by the component name for column lookups.
     */
    protected Element addComponent(Element classElement, MetaClass component, String componentName, MetaClass componentParent, String componentCol, Boolean removeFromCol)
            throws SQLException {

        Document hbm = classElement.getOwnerDocument();
        Element componentElement = hbm.createElement("component");
        componentElement.setAttribute("access", "property");
        // A structure with a parent records the parent entity as the component class's superclass
        // through an extends meta.
        if (component.getParentId() != null) {
            Element metaElement = hbm.createElement("meta");
            metaElement.setAttribute("attribute", "extends");
            metaElement.setAttribute("inherit", "false");
            metaElement.appendChild(
                    hbm.createTextNode(getConfigurator().getPackageName()
                            + '.' + model.makeEntityName(component.getParentId())));
            componentElement.appendChild(metaElement);
        }
        // The name depends on JNC and the parent class; it is unquoted and, as a component, gets a
        // trailing underscore.
        String tmpStr = getConfigurator().isJNC() ? StringLibrary.makeMemberName(componentName) :
                (componentParent != null ? model.makeMemberName(componentName, componentParent.getId()) : StringLibrary.makeMemberName(componentName));
        setElementAttrName(componentElement, QuoteUtils.unquote(tmpStr), true);

        if (getConfigurator().acceptQualRT()) {
            addMetaTag(componentElement, "qualRT", null, componentName);
        }
        String className = getConfigurator().getPackageName() + '.' + model.makeEntityName(component.getId());
        if (removeFromCol == true) {
            components.remove(className);
        }
        componentElement.setAttribute("class", className);
        if (component.getNestedTable() != null && component.getNestedTable().length() > 0) {
            addMetaTag(componentElement, "nested", null, component.getNestedTable());
        }
        addMetaTag(componentElement, "clsref", null, "false");
        addMetaTag(componentElement, "struct-id", null, component.getId());
        // componentCol grows as a dotted path, for example ADDR and then ADDR.GEO, which
        // addAttributes uses to find columns.
        if (component.getAttribs() != null && component.getAttribs().size() > 0) {
            if (componentCol == null)
                componentCol = componentName;
            else
                componentCol += ("." + componentName);
            // useDiscriminator is false, so components never get a discriminator.
            addPropertiesByMeta(componentElement, componentElement, component, componentParent, componentCol, false);
        }
        // The component is appended last, after its properties.
        classElement.appendChild(componentElement);
        return componentElement;
    }


    /**
     * Configured generator class, with one param child per configured parameter in configuration
     * order.
     */
    protected void addGenerator(Element idElement) {
        Document hbm = idElement.getOwnerDocument();
        Element generator = hbm.createElement("generator");
        generator.setAttribute("class", getConfigurator().getGenerator());
        for (Iterator<Param> it = getConfigurator().getGeneratorParameters().iterator(); it.hasNext(); ) {
            Param prm = it.next();
            Element param = hbm.createElement("param");
            param.setAttribute("name", prm.name);
            param.appendChild(hbm.createTextNode(prm.value));
            generator.appendChild(param);
        }
        idElement.appendChild(generator);
    }

    /**
     * Generator for ROWID keys, without parameters.
     */
    protected void addGeneratorRowId(Element idElement) {
        Document hbm = idElement.getOwnerDocument();
        Element generator = hbm.createElement("generator");
        generator.setAttribute("class", "ru.fentetec.platform.hibernate.id.PlatformIdentityGenerator");
        idElement.appendChild(generator);
    }

    /**
     * With assigned, the application sets the identifier before saving.
     */
    protected void addGeneratorStrId(Element idElement) {
        Document hbm = idElement.getOwnerDocument();
        Element generator = hbm.createElement("generator");
        generator.setAttribute("class", "assigned");
        idElement.appendChild(generator);
    }

    public String[] getTableTypes() {
        return tableTypes;
    }

    public void setTableTypes(String[] tableTypes) {
        this.tableTypes = tableTypes;
    }

    /**
     * Holds one pass's table ids together with the shared generator and root element for the
     * worker threads.
     */
    public static class GeneratorThreadFactory {
        Configurator configurator;
        private List<String> tableNames;
        private Element mappingElement;
        private Generator generator;

        private GeneratorThreadFactory(List<String> tableNames, Generator generator, Element mappingElement) {
            this.generator = generator;
            this.configurator = generator.getConfigurator();
            this.mappingElement = mappingElement;
            this.tableNames = tableNames;
        }

        /**
         * The index is not used; each thread gets its own slice of table ids.
         */
        public HBMGeneratorThread createThread(CyclicBarrier barrier, int i, List<String> tables) {
            return new HBMGeneratorThread(barrier, generator, mappingElement, tables);
        }

        public void setConfigurator(Configurator configurator) {
            this.configurator = configurator;
        }

        public Configurator getConfigurator() {
            return configurator;
        }

        /**
         * Configured thread count, reduced to 1 when there are no table ids or fewer ids than
         * threads; for example 3 ids with 4 threads give 1, and 8 ids with 4 threads give 4. A
         * count below 1 is returned as is.
         */
        public int getThreadsCount() {
            int count = 1;
            if (configurator != null)
                count = configurator.getThreadsCount();
            if (count > 1) {
                if (tableNames != null && tableNames.size() > 0) {
                    if (tableNames.size() / count < 1)
                        count = 1;
                } else
                    count = 1;
            }
            return count;
        }
    }

    /**
     * Same role for compiling a list of source files.
     */
    public static class CompilatorThreadFactory {
        Configurator configurator;
        private List<String> files;
        private List<String> opts;
        private List<File> classPaths;

        private CompilatorThreadFactory(Configurator configurator, List<String> files, List<String> opts, List<File> classPaths) {
            this.configurator = configurator;
            this.files = files;
            this.opts = opts;
            this.classPaths = classPaths;
        }

        public CompilatorThread createThread(CyclicBarrier barrier, List<String> files) {
            return new CompilatorThread(barrier, files, opts, classPaths);
        }

        public CompilatorThread createCompilatorThread(CyclicBarrier barrier, int i, List<String> tables) {
            return new CompilatorThread(barrier, files, opts, classPaths);
        }

        public void setConfigurator(Configurator configurator) {
            this.configurator = configurator;
        }

        public Configurator getConfigurator() {
            return configurator;
        }

        /**
         * Same thread-count rule as GeneratorThreadFactory, applied to the file list.
         */
        public int getThreadsCount() {
            int count = 1;
            if (configurator != null)
                count = configurator.getThreadsCount();
            if (count > 1) {
                if (files != null && files.size() > 0) {
                    if (files.size() / count < 1)
                        count = 1;
                } else
                    count = 1;
            }
            return count;
        }
    }

    /**
     * Splits the table ids round-robin over the threads, starts them, waits for all of them, then
     * rethrows the first failure in thread order and appends each thread's returned elements to
     * the root.
     */
    public void runGeneratorThreads(GeneratorThreadFactory factory, Element mappingElement) {
        // Every thread waits at this barrier, so none starts reading before all of them have been
        // started.
        CyclicBarrier barrier = new CyclicBarrier(factory.getThreadsCount());
        HBMGeneratorThread group[] = new HBMGeneratorThread[factory.getThreadsCount()];
        List<String> lst[] = new ArrayList[group.length];
        int count = 0;
        // Round-robin: 5 ids on 2 threads give ids 1, 3 and 5 to the first thread and 2 and 4 to
        // the second.
        for (Iterator<String> it = factory.tableNames.iterator(); it.hasNext(); ) {
            if (count >= group.length) {
                count = 0;
            }
            String table = it.next();
            if (lst[count] == null)
                lst[count] = new ArrayList<String>();
            lst[count].add(table);
            count++;
        }
        for (int i = 0; i < group.length; i++) {
            group[i] = factory.createThread(barrier, i, lst[i]);
            logger.info("запуск потока " + group[i].getId() + ", кол-во таблиц: " + lst[i].size());
            group[i].start();
        }
        // The join is retried after an interruption until the thread has ended.
        for (HBMGeneratorThread t : group) {
            do {
                try {
                    t.join();
                    t = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (t != null);
        }
        logger.info("собираем результат с потоков");
        for (int i = 0; i < group.length; i++) {
            HBMGeneratorThread t = group[i];
            // A failed thread aborts the pass, and elements of earlier threads are not appended.
            if (t.getFailure() != null) {
                throw new RuntimeException(t.getFailure());
            }
            // Appending happens on the calling thread; within one thread the order follows its
            // HashMap, not the table order.
            for (Iterator<Element> it = t.getElements().values().iterator(); it.hasNext(); ) {
                Element el = it.next();
                if (el != null) {
                    mappingElement.appendChild(el);
                }
            }
        }
    }

    /**
     * Same split and start for compilation; failures are only logged by the threads and are not
     * reported back here.
     */
    public void runCompilatorThreads(CompilatorThreadFactory factory) {
        CyclicBarrier barrier = new CyclicBarrier(factory.getThreadsCount());
        CompilatorThread group[] = new CompilatorThread[factory.getThreadsCount()];
        List<String> lst[] = new ArrayList[group.length];
        int count = 0;
        for (Iterator<String> it = factory.files.iterator(); it.hasNext(); ) {
            if (count >= group.length) {
                count = 0;
            }
            String file = it.next();
            if (lst[count] == null)
                lst[count] = new ArrayList<String>();
            lst[count].add(file);
            count++;
        }
        for (int i = 0; i < group.length; i++) {
            group[i] = factory.createThread(barrier, lst[i]);
            logger.info("запуск потока компиляции " + group[i].getId() + ", кол-во файлов: " + lst[i].size());
            group[i].start();
        }
        for (CompilatorThread t : group) {
            do {
                try {
                    t.join();
                    t = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (t != null);

        }
    }

    /**
     * Worker that maps its slice of table ids and keeps the top-level elements that come back.
     */
    private static class HBMGeneratorThread extends Thread {
        private static ILogger logger = Logger.getLogger("ru.fentetec.platform.compiler.orm");
        CyclicBarrier barrier;
        /**
         * Top-level elements by table id; null results are not stored.
         */
        private Map<String, Element> elements = new HashMap<String, Element>();
        /**
         * Exception that ended this thread, read by runGeneratorThreads after the join.
         */
        private Exception failure;
        private List<String> tablesNames;
        private Generator generator;
        private Element mappingElement;

        public HBMGeneratorThread(CyclicBarrier barrier, Generator generator, Element mappingElement, List<String> tableNames) {
            this.barrier = barrier;
            tablesNames = tableNames;
            this.generator = generator;
            this.mappingElement = mappingElement;
        }

        public void run() {
            try {
                // Mapping starts only after every thread has reached the barrier.
                barrier.await();
                doRun();
            } catch (InterruptedException e) {
                failure = e;
                e.printStackTrace();
            } catch (BrokenBarrierException e) {
                failure = e;
                e.printStackTrace();
            } catch (SQLException e) {
                failure = e;
                e.printStackTrace();
            } catch (Exception e) {
                failure = e;
                e.printStackTrace();
            }
        }

        protected void doRun() throws Exception {
            for (Iterator<String> it = tablesNames.iterator(); it.hasNext(); ) {
                String tableName = it.next();
                logger.debug(MSG_THREAD + Thread.currentThread().getId() + " table: " + tableName);
                Element el;
                // addHibernateClass changes shared fields such as tableParentNames and components
                // as well as the DOM, so calls are serialized on the generator and only one
                // mapping call runs at a time.
                synchronized (generator) {
                    el = generator.addHibernateClass(tableName, mappingElement, false, null);
                }
                if (el != null) {
                    elements.put(tableName, el);
                }
            }
        }

        public Map<String, Element> getElements() {
            return elements;
        }

        private Exception getFailure() {
            return failure;
        }
    }

    /**
     * Worker that compiles its slice of files.
     */
    private static class CompilatorThread extends Thread {
        private static ILogger logger = Logger.getLogger("ru.fentetec.platform.compiler.orm");
        CyclicBarrier barrier;
        private List<String> files;
        private List<String> opts;
        private List<File> classPaths;


        public CompilatorThread(CyclicBarrier barrier, List<String> files, List<String> opts, List<File> classPaths) {
            this.barrier = barrier;
            this.files = files;
            this.opts = opts;
            this.classPaths = classPaths;
        }

        /**
         * Exceptions end the thread and are only printed.
         */
        public void run() {
            try {
                barrier.await();
                doRun();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (BrokenBarrierException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void doRun() throws Exception {
            String resMsg[] = null;
            for (Iterator<String> it = files.iterator(); it.hasNext(); ) {
                String file = it.next();
                resMsg = new String[1];
                if (ru.fentetec.platform.compiler.orm.util.Compiler.compile(file, opts, classPaths, resMsg)) {
                    logger.debug(MSG_THREAD + Thread.currentThread().getId() + " compiled file " + file);
                } else {
                    logger.debug(MSG_THREAD + Thread.currentThread().getId() + " not compiled file " + file);
                    logger.error(resMsg[0]);
                }
            }
        }
    }

    /**
     * Sets the name attribute and a field-name meta. A name listed in the field replacements gets
     * an upper-case first letter, and components also get a trailing underscore in the name
     * attribute only; for example component addr gives field-name addr and name addr_.
     */
    private void setElementAttrName(Element propertyElement, String name, boolean isComponent) {
        if (getConfigurator().getFieldReplaces().contains(name)) {
            name = name.substring(0, 1).toUpperCase() + (name.length() > 1 ? name.substring(1) : "");
        }
        addMetaTag(propertyElement, "field-name", null, name);
        if (isComponent) {
            name += "_";
        }
        propertyElement.setAttribute("name", name);
    }
}
