package com.valtano.transform.rep.xml;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.Environment;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PathUtils;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.EditorApi;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.FileUtils;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;
import com.thaiopensource.relaxng.edit.SchemaCollection;
import com.thaiopensource.relaxng.input.dtd.DtdInputFormat;
import com.thaiopensource.relaxng.output.LocalOutputDirectory;
import com.thaiopensource.relaxng.output.OutputDirectory;
import com.thaiopensource.relaxng.output.xsd.XsdOutputFormat;
import com.thaiopensource.resolver.BasicResolver;
import com.thaiopensource.resolver.Input;
import com.thaiopensource.resolver.Resolver;
import com.thaiopensource.resolver.ResolverException;
import com.thaiopensource.xml.em.EncodingDetectInputStream;
import com.thaiopensource.xml.util.EncodingMap;
import com.valtano.transform.NodeTypeNumbers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.resource.impl.URIHandlerImpl;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeGroupContent;
import org.eclipse.xsd.XSDAttributeGroupDefinition;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeContent;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDCompositor;
import org.eclipse.xsd.XSDConstrainingFacet;
import org.eclipse.xsd.XSDContentTypeCategory;
import org.eclipse.xsd.XSDDiagnostic;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDEnumerationFacet;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDForm;
import org.eclipse.xsd.XSDImport;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDModelGroupDefinition;
import org.eclipse.xsd.XSDNamedComponent;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTerm;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.XSDWildcard;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class takes an XSD file and creates a bunch of structures that represent
 * the XSD complex elements and types that are found within it.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class XsdImportProcessor
{
    private static final Log _log = LoggerSupport.makeLogger();

    public static final String TYPES = "Types";
    public static final String ELEMENTS = "Elements";
    public static final String ABSTRACTTYPES = "AbstractTypes";
    public static final String ATTRIBUTES = "Attributes";
    public static final String ATTRIBUTEGROUPS = "AttributeGroups";
    public static final String GROUPS = "Groups";

    public static final String SUFFIX_XSD = "xsd";

    // When we automatically generate names, this is the prefix
    // we use
    protected static final String FAB_ANY = "Any";
    protected static final String FAB_TEXT = "Text";
    protected static final String FAB_ANON = "Anonymous_";
    protected static final String FAB_CONTENTS = "Contents";
    protected static final String FAB_SUFFIX_SUB_GROUP = "_SubstGroup";

    protected XSDSchema _xsdSchema;

    // The actual importer that is doing all of the struct work
    protected Importer _importer;

    // Where to put newly create structures, files, etc.
    protected IContainer _baseDirNode;

    protected XSDFactory _xsdFactory;
    protected BaseTypeNode _elemNodeType;
    protected Stack _elemStack;

    // Root folders for the different categories of objects
    protected IFolder _modelGroupRoot;
    protected IFolder _topElemRoot;
    protected IFolder _topElemAbstractTypeRoot;
    protected IFolder _typeRoot;
    protected IFolder _attributeRoot;
    protected IFolder _attributeGroupRoot;

    // Namespace container for the entire set of imported objects
    // We put all of the imports in here to avoid having the same
    // namespace with different prefixes for nested files.
    protected NamespaceContainerNode _namespaceContainer;

    protected int _unnamedElemsNamespace = 0;

    // The created structs, and their names in lower case (used to make
    // new struct names unique ignoring case)
    protected Set<StructNode> _createdStructs;
    protected Set<String> _createdStructNamesIgnoreCase;

    // Simple type IDs of the schema for schemas, used to detect builtin types
    protected Map<String, XSDSimpleTypeDefinition> _simpleTypeIdMap;

    // Whether XSD validation warnings are reported
    protected boolean _showXSDValidationWarnings;

    // Used to map XSD types (native) to already created structures
    protected static class CompHolder
    {
        protected CompHolder(XSDNamedComponent comp)
        {
            _name = comp.getName();
            _namespaceUri = comp.getURI();
            // The class is necessary to distinguish between a simple and complex
            // type
            _compClass = comp.getClass();
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((_compClass == null) ? 0 : _compClass.hashCode());
            result = prime * result + ((_name == null) ? 0 : _name.hashCode());
            result = prime * result + ((_namespaceUri == null) ? 0 : _namespaceUri.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            CompHolder other = (CompHolder)obj;
            if (_compClass == null) {
                if (other._compClass != null) return false;
            }
            else if (!_compClass.equals(other._compClass)) return false;
            if (_name == null) {
                if (other._name != null) return false;
            }
            else if (!_name.equals(other._name)) return false;
            if (_namespaceUri == null) {
                if (other._namespaceUri != null) return false;
            }
            else if (!_namespaceUri.equals(other._namespaceUri)) return false;
            return true;
        }

        String _name;
        String _namespaceUri;
        Class _compClass;
    }

    // Maps the XSD components to the created structs.
    protected Map<CompHolder, StructNode> _compToStructMap;

    // This is the store for the information we need to hook up all of the
    // complex types
    // to their super classes when the super class may be abstract
    // key is the ElemNode, value is the abstract type definition
    protected Map<ElemNode, XSDTypeDefinition> _elemsThatReferenceAbstractTypes;
    protected Map<String, XSDElementDeclaration> _createdAbstractStructs;
    protected Set<ElemNode> _typeElemsThatReferenceAbstractTypes;

    protected Set<ElemNode> _elemsThatInherit;

    protected Set<StructNode> _abstractTypeStructs;

    protected Set<ElemNode> _elemsToValidate;

    // Non-root elements created from XSD element declarations
    protected Set<ElemNode> _xsdElements;

    // Map of the head element of a substitution group to the element decl
    // created for the substitution group struct
    protected Map<XSDElementDeclaration, XSDElementDeclaration> _fixupSubstGroupHash;
    // key is the substitution group struct name plus the namespace
    protected Map<String, XSDElementDeclaration> _createdSubstGroupDecls;

    // Set if we are processing abstract types
    protected boolean _processingAbstractTypes;

    // Links each created struct with its associated XSD component
    protected Map _structToXsdMap;

    // Are attribute headers created.
    protected boolean _createAttrHeaders;

    protected EditorApi _editorApi;
    protected ExecutionStatusImpl _results;
    protected RuntimeEngineInternal _runtime;

    // Time that this import was started
    protected long _importTimestamp;

    // ----------------------
    // Namespace handling options
    // ----------------------

    // Ignore namespaces - everything is in the main dir
    public static final int NS_NONE = 0;

    // Each namespace gets its own prefixed dir
    public static final int NS_PREFIX = 1;

    // Everything gets put in a dir hierarchy that preserves
    // the entire namespace hierarchy.
    public static final int NS_ALL = 2;

    // A directory is treated as a namespace
    public static final int NS_DIRECTORY = 3;

    // Set to true if this is an DTD import that was converted to XSD
    protected boolean _dtdImport;

    public static String[] NS_TYPES = {
        Messages.XsdImportProcessor_None, Messages.XsdImportProcessor_Prefix,
        Messages.XsdImportProcessor_Full, Messages.XsdImportProcessor_Directory
    };

    protected int _useNamespaceType;

    // Used for mapping namespaces back to the component directory
    // key is the namespace, value is a path
    protected Map _nsCompPaths;

    protected Set _dummyStructs;

    protected ResourceSet _resourceSet;

    // Progress monitor
    protected IProgressMonitor _pm;

    // Used to import string contents for WSDL for example
    protected URIHandler _uriHandler;
    protected List _wsdlUrisToProcess;

    protected TreeActionComposite _createdNodeAction;

    // Contains XSD content maps, the key is the URI,
    // the value is the contents of the XSD
    protected Map _uriToContent;

    // The list of schemas that we are going to import
    protected List _importFiles;

    // The number of files we are importing
    protected int _numFiles;

    protected String _currentUrl;

    // ----
    // Work amounts, used as part of the progress monitor
    // ----
    protected static final int WORKED_PARSE = 0;
    protected static final int WORKED_VALIDATE = 1;
    protected static final int WORKED_MAKE_STRUCTS = 2;
    protected static final int WORKED_POSTPROCESS = 3;
    protected static final int WORKED_SAVE_STRUCTS = 4;
    protected static final int WORKED_LAST = WORKED_SAVE_STRUCTS;

    protected int[] _workedAmounts = new int[WORKED_LAST + 1];

    static class StackElem
    {
        ElemNode _elemNode;
        XSDElementDeclaration _elemDecl;

        StackElem(ElemNode elemNode, XSDElementDeclaration elemDecl)
        {
            _elemNode = elemNode;
            _elemDecl = elemDecl;
        }

        public String toString()
        {
            return _elemNode.getIdentifyingPath();
        }
    }

    public XsdImportProcessor(Importer importer, ExecutionStatusImpl results, EditorApi editorApi,
        TreeActionComposite createdNodeAction, IContainer baseDirNode, NamespaceContainerNode nsContainer,
        int directoryOptions, IProgressMonitor pm)
    {
        _runtime = (RuntimeEngineInternal)nsContainer.getBaseTypeNode().getRuntime();
        _importer = importer;
        _pm = pm;
        _useNamespaceType = directoryOptions;

        _createdNodeAction = createdNodeAction;
        _importTimestamp = Environment.getTimestamp();

        _results = results;
        _baseDirNode = baseDirNode;

        // Common namespace used for all imported objects
        _namespaceContainer = nsContainer;

        _resourceSet = new ResourceSetImpl();
        _resourceSet.getLoadOptions().put(XSDResourceImpl.XSD_TRACK_LOCATION, Boolean.TRUE);
        setupLocalXmlReferences();

        _xsdFactory = XSDFactory.eINSTANCE;
        Map extMap = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap();
        // Register the XSD resource factory for the xsd suffix
        extMap.put(SUFFIX_XSD, new XSDResourceFactoryImpl());

        _editorApi = editorApi;

        _nsCompPaths = new HashMap();
        _dummyStructs = new HashSet();

        _elemStack = new Stack();
        _createdStructs = new LinkedHashSet();
        _createdStructNamesIgnoreCase = new HashSet();
        _compToStructMap = new HashMap();
        _elemsThatReferenceAbstractTypes = new LinkedHashMap();
        _typeElemsThatReferenceAbstractTypes = new LinkedHashSet();
        _createdAbstractStructs = new HashMap();
        _elemsToValidate = new LinkedHashSet();
        _elemsThatInherit = new LinkedHashSet();
        _abstractTypeStructs = new HashSet();
        _xsdElements = new HashSet();
        _fixupSubstGroupHash = new HashMap();
        _createdSubstGroupDecls = new HashMap();
        _structToXsdMap = new HashMap();

        _importFiles = new ArrayList();

        // Create attribute headers as the default
        _createAttrHeaders = true;

        _workedAmounts[WORKED_PARSE] = 40000000;
        _workedAmounts[WORKED_VALIDATE] = 10000000;
        _workedAmounts[WORKED_MAKE_STRUCTS] = 30000000;
        _workedAmounts[WORKED_POSTPROCESS] = 10000000;
        _workedAmounts[WORKED_SAVE_STRUCTS] = 10000000;
    }

    protected void setupLocalXmlReferences()
    {
        // Map well-known schema URLs to local copies
        setupLocalXmlReference("/wsdl/soapEncoding.xsd", "http://schemas.xmlsoap.org/soap/encoding/");

        setupLocalXmlReference("/xsd/xml2001_03.xsd", "http://www.w3.org/2001/03/xml.xsd");
        setupLocalXmlReference("/xsd/xml2004_10.xsd", "http://www.w3.org/2004/10/xml.xsd");
        setupLocalXmlReference("/xsd/xml2007_08.xsd", "http://www.w3.org/2007/08/xml.xsd");
        setupLocalXmlReference("/xsd/xml2009_01.xsd", "http://www.w3.org/2009/01/xml.xsd");

        // Undated and dated URLs map to the same local copies, so these schemas load without
        // network access.
        setupLocalXmlReference("/xsd/xml2001_03.xsd", "http://www.w3.org/2001/xml.xsd");
        setupLocalXmlReference("/xsd/xml2004_10.xsd", "http://www.w3.org/2004/xml.xsd");
        setupLocalXmlReference("/xsd/xml2007_08.xsd", "http://www.w3.org/2007/xml.xsd");
        setupLocalXmlReference("/xsd/xml2009_01.xsd", "http://www.w3.org/2009/xml.xsd");
    }

    protected void setupLocalXmlReference(String resource, String url)
    {
        // Resources are resolved under this class's package path, for example
        // ".../rep/xml/xsd/xml2001_03.xsd"; a missing resource fails here with a null URL.
        String packageName = getClass().getPackage().getName().replace(".", "/");
        URL res = getClass().getClassLoader().getResource(packageName + resource);
        Map uriMap = _resourceSet.getURIConverter().getURIMap();
        uriMap.put(URI.createURI(url), URI.createURI(res.toString()));
    }

    public void importFromDtd(InputSource source) throws Exception
    {
        _dtdImport = true;

        ErrorHandler eh = new ErrorHandler()
        {
            public void error(SAXParseException e) throws SAXException
            {
                _results.addItem(IStatus.ERROR, 707, e);
            }

            public void warning(SAXParseException e) throws SAXException
            {
                _results.addItem(IStatus.WARNING, 707, e);
            }

            public void fatalError(SAXParseException e) throws SAXException
            {
                _results.addItem(IStatus.ERROR, 707, e);
            }
        };

        reportProgress(Messages.XsdImportProcessor_ConvertingDtdToXsd);

        File outputFile = null;
        try {
            // A temporary file is made only to find the temp directory; the converted schema is
            // written to a subdirectory, which the finally block removes with its contents.
            outputFile = File.createTempFile("junk", ".xsd");
            File tempDir = outputFile.getParentFile();
            FileUtils.deleteFile(outputFile);
            outputFile = new File(tempDir + File.separator + "osdt_dtd_xsd" + File.separator + "mainOutput."
                + SUFFIX_XSD);
            outputFile.getParentFile().mkdir();
            try {
                DtdInputFormat inFormat = new DtdInputFormat();
                Resolver resolver = new BasicResolver()
                {

                    public void open(Input input) throws IOException, ResolverException
                    {
                        // Support Eclipse resources
                        String systemId = input.getUri();
                        // Eclipse workspace resource URLs are read through the workspace; other
                        // system IDs go to the basic resolver.
                        IResource res = ResourceHelper.resourceUrlToResource(systemId);
                        if (res == null) {
                            // Actual URL path
                            super.open(input);
                            return;
                        }

                        EncodingDetectInputStream in = null;
                        try {
                            in = new EncodingDetectInputStream(((IFile)res).getContents());
                        }
                        catch (CoreException e) {
                            IOException ioe = new IOException(Messages.XsdImportProcessor_ErrorReading + systemId);
                            ioe.initCause(e);
                            throw ioe;
                        }
                        String enc = in.detectEncoding();

                        input.setCharacterStream(
                            new BufferedReader(new InputStreamReader(in, EncodingMap.getJavaName(enc))));
                        input.setEncoding(enc);
                    }
                };

                XsdOutputFormat format = new XsdOutputFormat();

                SchemaCollection sc = inFormat.load(source.getSystemId(), new String[0], SUFFIX_XSD, eh, resolver);

                // If errors came out
                if (_results.getOverallSeverity() >= IStatus.ERROR) {
                    return;
                }

                // Write the converted schema
                OutputDirectory od = new LocalOutputDirectory(sc.getMainUri(), outputFile, "." + SUFFIX_XSD,
                    DEFAULT_OUTPUT_ENCODING, DEFAULT_LINE_LENGTH, DEFAULT_INDENT);
                format.output(sc, od, new String[0], "dtd", eh);

                // Only continue if there are no errors
                if (_results.getOverallSeverity() >= IStatus.ERROR) {
                    return;
                }
            }
            catch (Exception ex) {
                _results.addItem(IStatus.ERROR, 707, ex);
                return;
            }

            // Now use the XSD file we have created
            InputSource input = new InputSource();
            input.setSystemId(outputFile.toURI().toURL().toString());
            importFromInputSource(input);
        }
        finally {
            if (outputFile != null) {
                FileUtils.deleteFile(outputFile.getParentFile());
            }
        }
    }

    /**
     * This method should be considered internal - it is not part of the external
     * interface.
     * 
     * This imports an XSD File or all of the XSD Files in a directory.
     */
    public void importFromInputSource(InputSource input) throws Exception
    {
        boolean importedDir = false;
        if (ResourceHelper.isResourceUrl(input.getSystemId())) {
            IResource res = ResourceHelper.resourceUrlToResource(input.getSystemId());
            if (res instanceof IContainer) {
                importFromDirResource((IContainer)res);
                importedDir = true;
            }
        }
        else {
            File file = XmlUtils.fileFromInputSource(input);
            if (file != null && file.isDirectory()) {
                importFromDirFile(file);
                importedDir = true;
            }
        }

        if (!importedDir) {
            _numFiles = 1;
            importFromInputSourceInternal(input);
        }

        finishImport();
    }

    protected void importFromInputSourceInternal(InputSource input) throws Exception
    {
        _currentUrl = input.getSystemId();

        reportProgress(Messages.XsdImportProcessor_ReadingParsingXsd);

        // This is the way to import an XSD by URI (although it is slightly odd
        // that the "getResource" method is what does this.
        XSDResourceImpl xsdResource = (XSDResourceImpl)_resourceSet.getResource(URI.createURI(input.getSystemId()),
            true);
        _xsdSchema = xsdResource.getSchema();
        reportWork(_workedAmounts[WORKED_PARSE]);

        if (_pm.isCanceled()) {
            return;
        }

        doImport();
    }

    protected void importFromDirFile(File srcDir) throws Exception
    {
        findDirs(srcDir);

        // Split up the work into multiple files
        int len = _importFiles.size();
        // The per-phase work amounts are split evenly so all files together report the same total;
        // for example 40000000 parse units over 4 files gives 10000000 each.
        if (len > 1) {
            for (int i = 0; i < _workedAmounts.length; i++) {
                _workedAmounts[i] = _workedAmounts[i] / len;
            }
        }

        // Files are sorted so imports, and therefore generated struct names, come out in a stable
        // order.
        Collections.sort(_importFiles);
        for (int i = 0; i < len; i++) {
            InputSource input = new InputSource();
            input.setSystemId(((File)_importFiles.get(i)).toURI().toURL().toString());
            importFromInputSourceInternal(input);

            if (_pm.isCanceled()) {
                return;
            }
        }
    }

    protected void findDirs(File srcDir) throws Exception
    {
        if (srcDir.isDirectory()) {

            String[] children = srcDir.list();
            for (int i = 0; i < children.length; i++) {
                findDirs(new File(srcDir, children[i]));
            }
        }
        else {
            if (srcDir.getName().toLowerCase().endsWith(SUFFIX_XSD)) {
                _importFiles.add(srcDir);
            }
        }
    }

    protected void importFromDirResource(IContainer res) throws Exception
    {
        findDirs(res);

        // Split up the work into multiple files
        int len = _importFiles.size();
        if (len > 1) {
            for (int i = 0; i < _workedAmounts.length; i++) {
                _workedAmounts[i] = _workedAmounts[i] / len;
            }
        }

        Collections.sort(_importFiles);
        for (int i = 0; i < len; i++) {
            InputSource input = new InputSource();
            input.setSystemId((String)_importFiles.get(i));
            importFromInputSourceInternal(input);

            if (_pm.isCanceled()) {
                return;
            }
        }
    }

    protected void findDirs(IResource res) throws Exception
    {
        if (res instanceof IContainer) {
            IResource[] children = ((IContainer)res).members();
            for (int i = 0; i < children.length; i++) {
                findDirs(children[i]);
            }
        }
        else {
            if (res.getName().toLowerCase().endsWith(SUFFIX_XSD)) {
                _importFiles.add(res.getLocationURI().toString());
            }
        }
    }

    public void addStringWsdl(String content, String uri) throws Exception
    {
        if (_uriHandler == null) {
            // Build a handler to read the file from the string given
            _uriToContent = new HashMap();
            _uriHandler = new URIHandlerImpl()
            {
                public boolean canHandle(URI location)
                {
                    return _uriToContent.containsKey(location.toString());
                }

                public InputStream createInputStream(URI location, Map map)
                {
                    return new ByteArrayInputStream(xmlContentBytes((String)_uriToContent.get(location.toString())));
                }
            };
            // Inserted at the front so in-memory content is found before the default handlers try
            // to read the URI.
            _resourceSet.getURIConverter().getURIHandlers().add(0, _uriHandler);
        }

        // The same URI given twice is reported as error 709 and the first content is kept.
        if (_uriToContent.get(uri) != null) {
            StatusItemImpl re = _results.addItem(IStatus.ERROR, 709);
            re.setText(uri);
            return;
        }

        // save off the content mapped to it's uri
        _uriToContent.put(uri, content);
    }

    public void processWsdlImports() throws Exception
    {
        // URIs will be from addStringWsdl calls
        if (_uriToContent == null) {
            _results.addItem(IStatus.WARNING, 710);
            return;
        }

        // There is one entry for each addStringWsdl call that was not a duplicate, so this is at
        // least 1 and the division is safe.
        int len = _uriToContent.keySet().size();
        for (int i = 0; i < _workedAmounts.length; i++) {
            _workedAmounts[i] = _workedAmounts[i] / len;
        }

        // Sort the URIs so they are processed in a stable order
        List keyList = new ArrayList();
        keyList.addAll(_uriToContent.keySet());
        Collections.sort(keyList);

        for (Iterator it = keyList.iterator(); it.hasNext();) {
            String uri = (String)it.next();

            // don't use the wsdl one, use a new one
            XSDResourceImpl xsdRes = (XSDResourceImpl)_resourceSet.createResource(URI.createURI("*." + SUFFIX_XSD));

            xsdRes.setURI(URI.createURI(uri));

            String xsdContent = (String)_uriToContent.get(xsdRes.getURI().toString());

            if (_log.isDebugEnabled()) {
                _log.debug("processWsdlImports: " + uri);
            }

            xsdRes.load(new ByteArrayInputStream(xmlContentBytes(xsdContent)), _resourceSet.getLoadOptions());

            EList<EObject> con = xsdRes.getContents();

            _xsdSchema = (XSDSchema)con.get(0);

            doImport();
        }

        finishImport();
    }

    // Encodes XML text in the encoding named by its declaration, or UTF-8 when none or an unknown
    // one is given
    private static byte[] xmlContentBytes(String content)
    {
        String enc = "UTF-8";
        if (content.startsWith("<?xml")) {
            int end = content.indexOf("?>");
            if (end > 0) {
                Matcher m = Pattern.compile("encoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._\\-]*)[\"']")
                    .matcher(content.substring(0, end));
                if (m.find()) {
                    enc = m.group(1);
                }
            }
        }
        return content.getBytes(Charset.isSupported(enc) ? Charset.forName(enc) : StandardCharsets.UTF_8);
    }

    protected void finishImport()
    {
        _currentUrl = null;
        // Runs after all files are imported so hookups from every file can be redirected to
        // substitution group structs before the importer resolves them.
        fixupSubstGroupLinkages();

        if (_pm.isCanceled()) {
            return;
        }

        _importer.finishImport();
        reportWork(_workedAmounts[WORKED_POSTPROCESS]);

        if (_runtime.getEditor() != null) {
            _runtime.getEditor().showNode(_baseDirNode, 0);
        }
    }

    // ------------------------------------------------------------
    // Features
    // ------------------------------------------------------------

    // Can children of thisNative be attached at the top level
    // to another struct as "use children of" objects
    boolean allowUseChildrenOf()
    {
        return false;
    }

    // If elemNode has already been converted, what is the
    // Structure object that has already been created?
    StructNode getStructFromNative(Object nativeObj)
    {
        if (!(nativeObj instanceof XSDNamedComponent)) return null;

        return _compToStructMap.get(new CompHolder((XSDNamedComponent)nativeObj));
    }

    // Given a struct node, get the native representation
    Object getNativeFromStruct(StructNode structNode)
    {
        return _structToXsdMap.get(structNode);
    }

    Collection getNativeStructs()
    {
        return _compToStructMap.values();
    }

    // Get the parent native object to the one passed.
    Object getSuperFromNative(Object nativeObj)
    {
        XSDNamedComponent comp = (XSDNamedComponent)nativeObj;
        if (comp instanceof XSDElementDeclaration) {
            comp = ((XSDElementDeclaration)comp).getAnonymousTypeDefinition();
            if (comp != null) {
                XSDTypeDefinition baseType = ((XSDTypeDefinition)comp).getBaseType();
                if (baseType instanceof XSDComplexTypeDefinition
                    && ((XSDComplexTypeDefinition)baseType).isAbstract()) {
                    return baseType;
                }
            }
            return null;
        }

        if (comp instanceof XSDTypeDefinition) {
            return ((XSDTypeDefinition)comp).getBaseType();
        }

        return null;
    }

    // Any native object can be a subclass
    boolean canBeSubclass(Object nativeObj)
    {
        return true;
    }

    void addAbstractTypeStructs(ElemNode elemNode, ElemNode choiceCaseElem)
    {
        StructNode mainStruct = choiceCaseElem.getStructNode();
        StructNode inheritedStruct = choiceCaseElem.getInheritsFrom();

        XSDElementDeclaration mainElemDecl;
        mainElemDecl = (XSDElementDeclaration)getNativeFromStruct(mainStruct);

        XSDNamedComponent inheritedDecl;
        inheritedDecl = (XSDNamedComponent)getNativeFromStruct(inheritedStruct);

        // Name is the xsd:type name
        String subName = inheritedStruct.getName();

        String lookupName = subName + mainElemDecl.getTargetNamespace();

        // Now look up the XSD element decl that is used for the struct

        XSDElementDeclaration subElemDecl = _createdAbstractStructs.get(lookupName);

        if (subElemDecl == null) {
            // One cloned declaration per abstract type name and namespace; its struct goes under
            // AbstractTypes and its root is hooked to the inherited type.
            subElemDecl = (XSDElementDeclaration)mainElemDecl.cloneConcreteComponent(false, false);
            subElemDecl.setName(subName);
            subElemDecl.setTargetNamespace(mainElemDecl.getTargetNamespace());

            _createdAbstractStructs.put(lookupName, subElemDecl);
        }

        // See if the struct has been created
        StructNode abstractStruct = findStructMaybe(_topElemAbstractTypeRoot, subElemDecl);
        ElemNode subRootElem = null;
        if (abstractStruct == null) {
            // Create the struct
            abstractStruct = createStruct(_topElemAbstractTypeRoot, subElemDecl);

            if (_log.isDebugEnabled()) {
                _log.debug("handleSubclassCase - creating: " + abstractStruct + " for: " + mainStruct);
            }

            subRootElem = abstractStruct.getRootElem();
            subRootElem.setName(elemNode.getName());

            subRootElem.setVisible(true);
            // Hook the root up to the inherited declaration
            Importer.HookupHolder hh = new Importer.HookupHolder(inheritedDecl);
            hh._copyFromRule = 28;
            _importer.addElemToHookUp(subRootElem, inheritedDecl, null, !Importer.INHERITED, hh);
        }
    }

    // This is only called for struct objects
    String getNativeName(Object nativeObj)
    {
        XSDNamedComponent comp = (XSDNamedComponent)nativeObj;
        return comp.getName();
    }

    // When a substitution group is defined, the object that we ended up
    // with is different from the object that we registered in the to hookup
    // hash - this code makes the actual hookup (the elements that are going to
    // 'inherit'
    // from the top level element) point to the newly created substitution group
    // root.
    protected void fixupSubstGroupLinkages()
    {
        Map<ElemNode, Importer.HookupHolder> elemsToHookUp = _importer.getElemsToHookUp();

        Iterator<ElemNode> keys = elemsToHookUp.keySet().iterator();
        while (keys.hasNext()) {
            ElemNode key = keys.next();
            Importer.HookupHolder hh = elemsToHookUp.get(key);

            String strucNodeName = key.getStructNode().getName();

            Object replacement = _fixupSubstGroupHash.get(hh._nativeObj);
            if (replacement != null) {
                // Be sure we don't get ourselves (inheriting from ourselves)
                // If the replacement is us, we don't do anything
                // The case below is checking whether the key is a subst
                // group name
                if (!strucNodeName.endsWith(FAB_SUFFIX_SUB_GROUP)
                    || !((replacement instanceof XSDNamedComponent && strucNodeName
                        .equals(((XSDNamedComponent)replacement).getName()))
                    || (hh._nativeObj instanceof XSDElementDeclaration && ((XSDElementDeclaration)hh._nativeObj)
                        .getSubstitutionGroupAffiliation() == null))) {
                    hh._nativeObj = replacement;
                    // If we are pointing to the substituion group, it must
                    // be invisible
                    hh._visible = false;
                    elemsToHookUp.put(key, hh);
                }
            }
        }
    }

    boolean buildSuperSubclassMap()
    {
        // See if we have any abstract elements
        if (_elemsThatReferenceAbstractTypes.size() > 0) {
            return true;
        }
        return false;
    }

    protected boolean canDoSubclass(ElemNode elemNode)
    {
        // A root element can only be subclassed if its struct
        // comes from an element declaration

        if (elemNode.isRoot()) {
            Object xsdComp = _importer.getNativeFromStruct(elemNode.getStructNode());
            if (!(xsdComp instanceof XSDElementDeclaration)) {
                return false;
            }
        }

        return true;
    }

    // When a hookup from elemNode to parentNativeObject occurs, do we really
    // want this done. This method is the filter.
    boolean approveElemToHookUp(ElemNode elemNode, Importer.HookupHolder hh, Map<StructNode, Set> subclassMap,
        StructNode structNode)
    {
        // Since these have already been accounted for, we don't do the
        // parent hookup
        if (_elemsThatReferenceAbstractTypes.containsKey(elemNode)) {
            return false;
        }

        boolean choices = _importer.getSubclassImportType() > 0;

        // The subclassMap is used to build "choice" elements
        if (choices && subclassMap.get(structNode) != null) {
            // If 'canBeSubclassChoice' and there are subclasses, the
            // choice structure is inserted instead
            if (hh._canBeSubclassChoice) {
                return false;
            }

            return true;
        }

        return true;
    }

    // Add any additional elements that are needed for the specific case of
    // abstract type references
    void hookupAdditionalElems(Map<StructNode, List> structParentToChildElems, Map<StructNode, Set> subclassMap,
        Map<StructNode, String> structToElemNameMap, Set<ElemNode> elemsToValidate)
    {
        // This flag makes addSubclassChoice accept holders without the subclass-choice flag and
        // skip abstract subclass structs.
        _processingAbstractTypes = true;
        Iterator<ElemNode> keys = _elemsThatReferenceAbstractTypes.keySet().iterator();
        while (keys.hasNext()) {
            ElemNode elemNode = keys.next();
            XSDTypeDefinition td = _elemsThatReferenceAbstractTypes.get(elemNode);
            // Add the choice elements
            if (addSubclassChoice(elemNode, new Importer.HookupHolder(td), subclassMap, structToElemNameMap)) {
                // Ensure they get validated
                _importer.calcElemsToValidate(structParentToChildElems, elemsToValidate, elemNode
                    .getStructNode());
                elemsToValidate.add(elemNode);
            }
        }
        _processingAbstractTypes = false;
    }

    // Check and see what subclasses are potentially applicable to this
    // element node, and insert choice elements for those choices.
    boolean addSubclassChoice(ElemNode elemNode, Importer.HookupHolder hh, Map<StructNode, Set> subclassMap,
        Map<StructNode, String> structToElemNameMap)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("addSubclassChoice: " + elemNode + " subclassMap: " + subclassMap);
        }

        // If we are in the midst of handling abstract types then we don't need to
        // check if this is a subclass choice

        if (!_processingAbstractTypes && !hh._canBeSubclassChoice) {
            return false;
        }

        // Find what structs this element subclasses
        StructNode inheritedStructNode = getStructFromNative(hh._nativeObj);

        // use the element structure to collect the set of subclasses
        Set<StructNode> structSet = subclassMap.get(inheritedStructNode);

        if (structSet == null) {
            return false;
        }

        // A choice can only be built on an element that inherits from nothing and has at most one
        // child.
        if (elemNode.getInheritsFrom() != null) {
            Util.impossible();
        }

        if (elemNode.childrenArray().length > 1) {
            Util.impossible();
        }

        // The element you started with is never visible
        elemNode.setVisible(false);

        // Make it a choice of the subclasses
        elemNode.setGroupType(2);

        // Create the choice case structs
        List<StructNode> structList = new ArrayList();
        structList.addAll(structSet);
        Collections.sort(structList);
        for (StructNode structNode : structList) {
            // Don't do abstract ones when we are processing abstract types.
            if (_processingAbstractTypes && _abstractTypeStructs.contains(structNode)) {
                continue;
            }

            ElemNode choiceCaseElem = (ElemNode)elemNode.getBaseTypeNode().createNode();
            choiceCaseElem.setStructNode(elemNode.getStructNode());

            choiceCaseElem.setName(elemNode.getName());

            Object caseNativeObj = getNativeFromStruct(structNode);
            Importer.HookupHolder caseHh = new Importer.HookupHolder(caseNativeObj);
            if (_processingAbstractTypes) {
                caseHh._copyFromRule = 28;
            }

            _importer.hookUpElem(choiceCaseElem, structNode, null, caseHh, true);

            // Associate the choice case with the struct element
            choiceCaseElem.setDescription(structNode.getName());

            choiceCaseElem.setNeedInheritInit(false);
            elemNode.insert(choiceCaseElem, elemNode.getChildCount());

            // Only root elements get per-abstract-type structs.
            if (_processingAbstractTypes && elemNode.isRoot()) {
                addAbstractTypeStructs(elemNode, choiceCaseElem);
            }
        }
        return true;
    }

    public IContainer getDirNode()
    {
        return _baseDirNode;
    }

    public int getWorkedPerFile()
    {
        // Returns 1 when nothing was created, which avoids division by zero.
        if (_createdStructs.size() == 0) return 1;
        return _workedAmounts[WORKED_SAVE_STRUCTS] / _createdStructs.size();
    }

    protected void reportProgress(String message)
    {
        // For DTD imports the URL points at the converted temporary file, so its name is left out
        // of the progress text.
        if (_currentUrl != null && !_dtdImport) {
            _pm.subTask(message + ": " + PathUtils.getLastComponent(URI.createURI(_currentUrl).path()));
        }
        else {
            _pm.subTask(message);
        }
    }

    protected void reportWork(int amount)
    {
        _pm.worked(amount);
    }

    protected boolean reportStructProgress(String type, XSDNamedComponent comp)
    {
        reportProgress(Messages.XsdImportProcessor_Processing + type + ": " + comp.getName());

        reportWork(_workedPerStruct);

        if (_pm.isCanceled()) {
            return true;
        }
        return false;
    }

    protected void processErrorList(List errorList, int severity)
    {
        int len = errorList.size();
        for (int i = 0; i < len; i++) {
            XSDDiagnostic diag = (XSDDiagnostic)errorList.get(i);
            String message = diag.getMessage();
            StatusItemInternal re = _results.addItem(
                severity != -1 ? severity : diagSeverity(diag), 701);
            re.setText(message);
            re.setLineNumber(diag.getLine());
            re.setColumnNumber(diag.getColumn());
            // The diagnostic location URI goes in the 'PublicId' of the
            // status item.
            re.setPublicId(diag.getLocationURI());
            _log.error("XSD Validation: " + re);
        }
    }

    protected void validateSchema(XSDSchema comp, boolean showWarnings)
    {
        reportProgress(Messages.XsdImportProcessor_ValidatingXSD);
        comp.validate();
        reportWork(_workedAmounts[WORKED_VALIDATE]);

        List realErrors = new ArrayList();
        EList diagnostics = comp.getAllDiagnostics();
        int len = diagnostics.size();
        for (int i = 0; i < len; i++) {
            XSDDiagnostic diag = (XSDDiagnostic)diagnostics.get(i);
            if (ignore(diag)) {
                continue;
            }

            int severity = diag.getSeverity().getValue();
            // Diagnostic severities 0 and 1 are always reported; 2 is reported only when warnings
            // are enabled.
            if (severity == 0 || severity == 1) {
                realErrors.add(diag);
            }
            else if (showWarnings && severity == 2) {
                realErrors.add(diag);
            }
        }
        // Display all the errors
        if (realErrors.size() > 0) {
            processErrorList(realErrors, -1);
        }
    }

    private boolean ignore(XSDDiagnostic diag)
    {
        String message = diag.getMessage();

        // These two messages are skipped on purpose: duplicate-name diagnostics and unresolved
        // imports that are not used.
        if (message.indexOf("may not have duplicate name and target namespace") >= 0
            && message.startsWith("XSD: The")) {
            return true;
        }

        if (message.indexOf("has not been resolved because the import is unused") >= 0
            && message.startsWith("XSD: The location")) {
            return true;
        }

        return false;
    }

    public int diagSeverity(XSDDiagnostic diag)
    {
        // XSD diagnostic severities 0 to 3 map to status severities 64, 4, 2 and 1.
        switch (diag.getSeverity().getValue()) {
        case 0:
            return 64;
        case 1:
            return 4;
        case 2:
            return 2;
        case 3:
            return 1;
        }

        Util.impossible("Invalid diag severity: " + diag.getSeverity());
        return 0;
    }

    protected void processSchemaComps(EList comps, IFolder root, String message, CompProcessor cp)
    {
        int len = comps.size();
        for (int i = 0; i < len; i++) {
            XSDNamedComponent comp = (XSDNamedComponent)comps.get(i);
            if (_log.isDebugEnabled()) {
                _log.debug(message + " - processing: " + comp);
            }
            if (reportStructProgress(message, comp)) {
                return;
            }
            StructNode structNode = findStructMaybe(root, comp);

            if (structNode == null) {
                structNode = createStruct(root, comp);
                cp.process(comp, structNode);
            }
        }
    }

    protected void doImport() throws Exception
    {
        if (_results == null) Util.impossible("XSDImporter requires a results object");

        if (_elemNodeType == null) _elemNodeType = _runtime.getType(NodeTypeNumbers.ELEM);

        validateSchema(_xsdSchema, _showXSDValidationWarnings);

        if (_pm.isCanceled()) {
            return;
        }

        // Build the simple type hash
        _simpleTypeIdMap = _xsdSchema.getSchemaForSchema().getSimpleTypeIdMap();

        reportProgress(Messages.XsdImportProcessor_ConvertingXsd);

        // Setup the namespace
        // Always put out the namespace reference
        _namespaceContainer.addNamespace("xs", "http://www.w3.org/2001/XMLSchema");
        _namespaceContainer.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

        // Calculate all of the imports
        addNamespacePrefixes(_xsdSchema);

        _modelGroupRoot = _editorApi.createFolder(_baseDirNode, GROUPS, _createdNodeAction);
        _attributeGroupRoot = _editorApi.createFolder(_baseDirNode, ATTRIBUTEGROUPS, _createdNodeAction);
        _typeRoot = _editorApi.createFolder(_baseDirNode, TYPES, _createdNodeAction);
        _attributeRoot = _editorApi.createFolder(_baseDirNode, ATTRIBUTES, _createdNodeAction);
        _topElemRoot = _editorApi.createFolder(_baseDirNode, ELEMENTS, _createdNodeAction);
        _topElemAbstractTypeRoot = _editorApi.createFolder(_topElemRoot, ABSTRACTTYPES, _createdNodeAction);

        EList gl = _xsdSchema.getModelGroupDefinitions();
        EList agl = _xsdSchema.getAttributeGroupDefinitions();
        EList cl = _xsdSchema.getTypeDefinitions();
        EList al = _xsdSchema.getAttributeDeclarations();
        EList el = _xsdSchema.getElementDeclarations();

        // One progress share per top-level component; with no components the per-struct amount is
        // 0 to avoid dividing by zero.
        int topLevel = gl.size() + agl.size() + cl.size() + al.size() + el.size();

        _workedPerStruct = topLevel > 0 ? _workedAmounts[WORKED_MAKE_STRUCTS] / topLevel : 0;

        // Groups, attribute groups, types, attributes and then elements are processed in that
        // order; a component already mapped to a struct, possibly from an earlier file, is
        // skipped.
        processSchemaComps(gl, _modelGroupRoot, Messages.XsdImportProcessor_modelGroup,
            new CompProcessor()
            {
                public void process(XSDNamedComponent comp, StructNode structNode)
                {
                    processModelGroup(((XSDModelGroupDefinition)comp).getModelGroup(), structNode
                        .getRootElem(), false);
                }
            });

        processSchemaComps(agl, _attributeGroupRoot, Messages.XsdImportProcessor_attributeGroup,
            new CompProcessor()
            {
                public void process(XSDNamedComponent comp, StructNode structNode)
                {
                    processAttributeGroup((XSDAttributeGroupDefinition)comp, structNode.getRootElem());
                }
            });

        processSchemaComps(cl, _typeRoot, Messages.XsdImportProcessor_type, new CompProcessor()
        {
            public void process(XSDNamedComponent comp, StructNode structNode)
            {
                processType((XSDTypeDefinition)comp, structNode.getRootElem(), false);
            }
        });

        processSchemaComps(al, _attributeRoot, Messages.XsdImportProcessor_attribute, new CompProcessor()
        {
            public void process(XSDNamedComponent comp, StructNode structNode)
            {
                processAttribute((XSDAttributeDeclaration)comp, structNode.getRootElem());
            }
        });

        processSchemaComps(el, _topElemRoot, Messages.XsdImportProcessor_element, new CompProcessor()
        {
            public void process(XSDNamedComponent comp, StructNode structNode)
            {
                processRootElem((XSDElementDeclaration)comp, structNode);
            }
        });
    }

    protected void addNamespacePrefixes(XSDSchema xsdSchema)
    {
        List<String> prefixNs = new ArrayList();
        Set seenSchemas = new HashSet();
        addNamespacePrefixes(xsdSchema, seenSchemas, prefixNs);

        // If someone imports the same NS with different prefixes, the prefix that
        // is output can vary, so we sort it so the first one is always picked
        Collections.sort(prefixNs);
        for (String pNs : prefixNs) {
            int comma = pNs.indexOf(",");
            String prefix = pNs.substring(0, comma);
            String ns = pNs.substring(comma + 1);
            _namespaceContainer.addNamespace(prefix, ns);
        }
    }

    protected void addNamespacePrefixes(XSDSchema xsdSchema, Set seenSchemas, List prefixNamespaces)
    {
        // The seen set stops loops between schemas that import each other.
        if (seenSchemas.contains(xsdSchema)) {
            return;
        }
        seenSchemas.add(xsdSchema);

        if (xsdSchema.getElement() != null) {
            NamedNodeMap attributes = xsdSchema.getElement().getAttributes();

            // The top level XMLNS definitions are added to the namespace container
            // so all of the nested XSDs will use the same prefixes.
            int len = attributes.getLength();
            for (int i = 0; i < len; i++) {
                Attr attr = (Attr)(attributes.item(i));
                String name = attr.getNodeName();
                if (name.startsWith("xmlns")) {
                    String namespaceUri = attr.getNodeValue();
                    if (StringUtils.isNotBlank(namespaceUri)) {
                        int index = name.indexOf(":");
                        if (index == -1) {
                            name = "";
                        }
                        else {
                            name = name.substring(index + 1);
                        }

                        String pNs = name + "," + namespaceUri;
                        prefixNamespaces.add(pNs);
                    }
                }

            }
        }

        EList contents = xsdSchema.getContents();
        int len = contents.size();
        for (int i = 0; i < len; i++) {
            if (contents.get(i) instanceof XSDImport) {
                XSDImport xsdImport = (XSDImport)contents.get(i);
                XSDSchema childSchema = xsdImport.getResolvedSchema();
                if (childSchema != null) {
                    addNamespacePrefixes(childSchema, seenSchemas, prefixNamespaces);
                }
            }
        }
    }

    private void setupElemDoc(ElemNode elemNode, XSDAnnotation ann)
    {
        if (ann != null) {
            EList<Element> userInfoList = ann.getUserInformation();
            for (Element listElem : userInfoList) {
                if (listElem.getLocalName().equals("documentation")) {
                    NodeList childElems = listElem.getElementsByTagName("CodeName");
                    // This is our version of a short description of this
                    // element
                    if (childElems.getLength() == 1) {
                        String text = listElem.getTextContent();
                        if (!StringUtils.isEmpty(text)) {
                            // Should remove extra whitespace
                            text = Util.normalizeSpace(text);
                            if (text.length() > 0) {
                                elemNode.setDescription(text);
                            }
                        }
                        return;
                    }

                    String text = listElem.getTextContent();
                    if (!StringUtils.isEmpty(text)) {
                        // If there is no current description, we put this
                        // into the description
                        if (elemNode.getDescription() == null && text.indexOf('\n') == -1) {
                            elemNode.setDescription(text);
                        }
                        else {
                            // Put this in the long description
                            text = Util.normalizeSpace(text);
                            if (text.length() > 0) {
                                if (elemNode.getLongDesc() != null) {
                                    text = elemNode.getLongDesc() + "\n\n" + text;
                                }
                                elemNode.setLongDesc(text);
                            }
                        }
                    }
                }
            }
        }
    }

    private void setupElemName(ElemNode elemNode, XSDNamedComponent comp)
    {
        elemNode.setNameAndNamespace(comp.getName(), findNamespaceNode(comp));

        if (comp instanceof XSDElementDeclaration) {
            XSDElementDeclaration elemDecl = (XSDElementDeclaration)comp;

            // Add documentation
            setupElemDoc(elemNode, elemDecl.getAnnotation());
        }
    }

    private String calcNsCompPath(XSDNamedComponent comp)
    {
        String ns = comp.getTargetNamespace();
        if (ns == null) return null;

        String path = (String)_nsCompPaths.get(ns);
        if (path != null) {
            return path;
        }

        try {
            java.net.URI uri = new java.net.URI(ns);
            path = uri.getSchemeSpecificPart();
            if (path.startsWith("//")) {
                path = path.substring(2, path.length());
            }

            // Colons aren't allowable
            path = path.replace(PathUtils.SEPARATOR_CHAR, '_');
            path = path.replace(':', '_');
        }
        catch (URISyntaxException e) {
            StatusItemInternal re = (StatusItemInternal)_results.addItem(IStatus.ERROR, 705, e);
            re.setText(ns);
        }

        // A URI that fails to parse is reported and cached as a null path, so the component goes
        // into the root folder and the error is not repeated.
        _nsCompPaths.put(ns, path);
        return path;
    }

    private String calcNsPrefix(IContainer root, XSDNamedComponent comp)
    {
        NamespaceNode nsNode = findNamespaceNode(comp);
        if (nsNode == null) {
            return null;
        }

        // If it is the default namespace and there is no default dir,
        // we don't do anything to the path
        if (root.findMember("default") == null && nsNode.isDefault()) {
            return null;
        }

        return nsNode.getName();
    }

    private NamespaceNode findNamespaceNode(XSDNamedComponent comp)
    {
        if (comp.getTargetNamespace() == null) {
            return null;
        }

        return _namespaceContainer.addNamespace(null, comp.getTargetNamespace());
    }

    private String calcNsDirPath(IContainer root, XSDNamedComponent comp)
    {
        switch (_useNamespaceType) {
        case NS_ALL:
            return calcNsCompPath(comp);
        case NS_PREFIX:
            return calcNsPrefix(root, comp);
        case NS_NONE:
            return null;
        case NS_DIRECTORY:
            NamespaceNode nsNode = findNamespaceNode(comp);
            if (nsNode == null) {
                return null;
            }
            return nsNode.getDirectory();
        }
        Util.impossible("Invalid useNamespaceType: " + _useNamespaceType);
        // NOT REACHED - compiler
        return null;
    }

    private IFolder findStructDir(IContainer root, XSDNamedComponent comp)
    {
        IContainer dir = root;
        String prefix = calcNsDirPath(root, comp);

        if (prefix != null) {
            dir = root.getFolder(new Path(prefix));
        }
        return (IFolder)dir;
    }

    private IFolder createStructDir(IContainer root, XSDNamedComponent comp)
    {
        IFolder dir = findStructDir(root, comp);
        // findStructDir never returns null, so this branch does not run.
        if (dir == null) {
            String prefix = calcNsDirPath(root, comp);
            dir = root.getFolder(new Path(prefix));
        }

        return dir;
    }

    protected StructNode findStructMaybe(IFolder root, XSDNamedComponent comp)
    {
        // Anonymous components have no name and are never looked up; the caller always creates a
        // fresh struct for them.
        if (comp.getName() == null) return null;

        StructNode sn = _compToStructMap.get(new CompHolder(comp));
        if (sn != null) {
            return sn;
        }
        return null;
    }

    protected String compToStructName(IFolder root, XSDNamedComponent comp)
    {
        String structName = ResourceHelper.getObjectTypeRelativePath(root, _editorApi.getRuntime())
            .append(comp.getName()).toPortableString();

        return structName;
    }

    protected String structToQName(StructNode structNode)
    {
        XSDNamedComponent comp = (XSDNamedComponent)_structToXsdMap.get(structNode);

        String uri = comp.getTargetNamespace();
        String prefix = null;

        if (uri != null) {
            NamespaceNode nsNode = _namespaceContainer.findNamespaceByUri(uri);
            // The default namespace has no prefix, so its structs get an unqualified name.
            if (nsNode != null && !nsNode.isDefault()) {
                prefix = nsNode.getPrefix();
            }
        }

        String qname;
        if (prefix != null) {
            qname = prefix + ":" + structNode.getName();
        }
        else {
            qname = structNode.getName();
        }
        return qname;
    }

    protected StructNode createStruct(IFolder root, XSDNamedComponent comp)
    {
        root = createStructDir(root, comp);

        String structName = compToStructName(root, comp);
        String suffix = "";
        int count = 0;
        // Appends "_1", "_2", ... until the lower-cased name plus suffix is unused, so two
        // components whose names differ only in case, such as "Foo" and "foo", get distinct
        // structs ("foo" and "foo_1"); the lower-cased final name is recorded further down so
        // later structs see it.
        while (_createdStructNamesIgnoreCase.contains(structName.toLowerCase() + suffix)) {
            count++;
            suffix = "_" + count;
        }
        if (!suffix.equals("")) {
            structName = compToStructName(root, comp) + suffix;
        }

        StructNode structNode = _editorApi.createStruct(root.getProject(), structName, _createdNodeAction);
        XmlRepNode repNode = (XmlRepNode)structNode.addRep(_runtime.getType(NodeTypeNumbers.REP_XML), null);
        repNode.addNamespaceContainer(_namespaceContainer);

        if (comp.getSchema() != null && comp.getSchema().isSetElementFormDefault()
            && comp.getSchema().getElementFormDefault() == XSDForm.QUALIFIED_LITERAL) {
            repNode.setUnnamedElemsNamespace(1);
        }

        // The name of the root node is set somewhere else
        ElemNode rootElem = null;
        rootElem = (ElemNode)_runtime.getType(NodeTypeNumbers.ELEM).createNode();
        // The root stays hidden with data type 0; callers such as processRootElem later replace it
        // with the real root element.
        rootElem.setStructNode(structNode);
        setupElemName(rootElem, comp);

        // Never want this to be visible
        rootElem.setVisible(false);
        rootElem.setDataType(Types.NONE);
        structNode.setRootElem(rootElem);

        // getNativeFromStruct and structToQName read this map, so it must be filled before any
        // hookup or choice case asks for the component behind a struct.
        _structToXsdMap.put(structNode, comp);
        _importer.addProcessedNative(comp);

        _createdStructNamesIgnoreCase.add(structName.toLowerCase());
        _createdStructs.add(structNode);

        if (comp instanceof XSDComplexTypeDefinition && ((XSDComplexTypeDefinition)comp).isAbstract()) {
            _abstractTypeStructs.add(structNode);
        }

        // The CompHolder key is name, namespace and implementation class, so a simple and a
        // complex type with the same name and namespace map to different structs; findStructMaybe
        // and getStructFromNative depend on this entry.
        _compToStructMap.put(new CompHolder(comp), structNode);

        return structNode;
    }

    // Used in processing elements and groups (lists), also used for root elements
    protected ElemNode createAndNameElem(XSDNamedComponent comp, StructNode structNode)
    {
        ElemNode elemNode = (ElemNode)_elemNodeType.createNode();

        elemNode.setStructNode(structNode);

        if (comp instanceof XSDElementDeclaration) {
            elemNode.setNullable(((XSDElementDeclaration)comp).isNillable());
        }

        setupElemName(elemNode, comp);
        return elemNode;
    }

    protected void insertElem(ElemNode parent, ElemNode child)
    {
        parent.insert(child, parent.getChildCount());
        child.created(null);
    }

    protected void processRootElem(XSDElementDeclaration elemDecl, StructNode structNode)
    {
        ElemNode rootElem = null;

        rootElem = processElem(elemDecl, structNode, true);
        // A top-level element occurs exactly once as a struct root, whatever its particle says.
        rootElem.setOccurMaxTimes(1);
        rootElem.setOccurMinTimes(1);

        rootElem.setStructNode(structNode);
        structNode.setRootElem(rootElem);
    }

    protected ElemNode processElem(XSDElementDeclaration elemDecl, StructNode structNode)
    {
        return processElem(elemDecl, structNode, false);
    }

    protected ElemNode processElem(XSDElementDeclaration elemDecl, StructNode structNode, boolean root)
    {
        XSDElementDeclaration resolvedElemDecl = elemDecl.getResolvedElementDeclaration();

        if (_log.isDebugEnabled()) {
            _log.debug("processElem: " + resolvedElemDecl);
        }

        ElemNode recurseElem = null;

        // Walks the stack from the innermost entry outward so the closest enclosing use of the
        // same resolved declaration is taken as the recursion target.
        int len = _elemStack.size();
        for (int i = len - 1; i >= 0; i--) {
            StackElem stackElem = (StackElem)_elemStack.get(i);

            // Only the same declaration being processed further up
            // the stack is a recursion
            if (stackElem._elemDecl != resolvedElemDecl) {
                continue;
            }

            if (_log.isDebugEnabled()) {
                _log.debug("processElem: recursive ");
            }

            recurseElem = stackElem._elemNode;
            break;
        }

        ElemNode elemNode = createAndNameElem(resolvedElemDecl, structNode);

        if (!root) {
            _xsdElements.add(elemNode);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("processElem: create new: " + elemNode);
        }

        // A recursive element does not expand its type again; it reuses the children of the
        // enclosing element, which is what stops infinite descent on self-referencing schemas.
        if (recurseElem != null) {
            // If the enclosing element lives in another struct, the node with the same identifying
            // path in this struct is used instead; when there is none, findElem may yield null and
            // only the children reference is set.
            if (recurseElem.getStructNode() != structNode) {
                recurseElem = structNode.findElem(recurseElem.getIdentifyingPath());
            }
            elemNode.setUseChildrenOf(recurseElem);

            // If this is a recursive type, simply refer to the parent struct and
            // we don't need to process additional elements.
            if (recurseElem != null) {
                elemNode.setElemGroupDataType(recurseElem);
            }

            return elemNode;
        }

        // Pushed after the recursion check and popped before the normal return; the recursive
        // branch returns before the push, so the stack stays balanced.
        _elemStack.push(new StackElem(elemNode, elemDecl));

        // This handles the substitution groups (which are rooted)
        processSubstGroup(resolvedElemDecl, elemNode);

        // A reference to a global element is hooked to that element's struct instead of expanding
        // its type inline.
        if (resolvedElemDecl != elemDecl) {
            hookElemToStruct(resolvedElemDecl, elemNode);
        }
        else {
            XSDTypeDefinition typeDef = elemDecl.getAnonymousTypeDefinition();
            if (typeDef != null) {
                processType(typeDef, elemNode, true);
            }
            else {
                typeDef = elemDecl.getTypeDefinition();
                if (typeDef instanceof XSDSimpleTypeDefinition) {
                    processSimpleType((XSDSimpleTypeDefinition)typeDef, elemNode, true);
                }
                // Nothing is hooked up for anyType
                else if (isAnyType(typeDef)) {
                }
                else if (typeDef.getName() == null) {
                    // If the type is anonymous, we want to just import it.
                    // (can't reference it because it has no name)
                    processType(typeDef, elemNode, true);
                }
                else {
                    // Named, non-builtin types are referenced rather than copied; the holder is
                    // flagged so addSubclassChoice may later replace it with a choice of
                    // subclasses.
                    Importer.HookupHolder hh = hookElemToStruct(typeDef, elemNode);

                    // Mark it as a maybe, if there are subclasses, these may be
                    // chosen
                    hh._canBeSubclassChoice = true;
                }

                // Remembered so hookupAdditionalElems can add the choice of concrete subtypes and
                // approveElemToHookUp can skip the normal parent hookup for it.
                if (typeDef instanceof XSDComplexTypeDefinition
                    && ((XSDComplexTypeDefinition)typeDef).isAbstract()) {
                    // The type is abstract so we have to remember this
                    _elemsThatReferenceAbstractTypes.put(elemNode, typeDef);
                }
            }
        }
        _elemStack.pop();
        return elemNode;
    }

    protected void processSubstGroup(XSDElementDeclaration elemDecl, ElemNode elemNode)
    {
        XSDElementDeclaration mainElemDecl;
        mainElemDecl = elemDecl.getSubstitutionGroupAffiliation();

        if (mainElemDecl == null) return;

        ElemNode childElem;

        // Name is the xsd:substGroup the same for all of the xsd decls
        // that participate in the subst group
        String subName = mainElemDecl.getName() + FAB_SUFFIX_SUB_GROUP;

        // There are potentially multiple substGroups with the same name, if these
        // are in different namespaces, we need a separate struct for the
        // namespace
        String lookupName = subName + mainElemDecl.getTargetNamespace();

        // Now look up the XSD element decl that is used for the struct
        XSDElementDeclaration subElemDecl;
        subElemDecl = _createdSubstGroupDecls.get(lookupName);

        if (subElemDecl == null) {
            // A clone of the head declaration stands in for the group so the group struct has its
            // own component, name and namespace and does not collide with the head's struct.
            subElemDecl = (XSDElementDeclaration)mainElemDecl.cloneConcreteComponent(false, false);
            subElemDecl.setName(subName);
            subElemDecl.setTargetNamespace(mainElemDecl.getTargetNamespace());
            _createdSubstGroupDecls.put(lookupName, subElemDecl);
        }

        StructNode substStruct = findStructMaybe(_topElemRoot, subElemDecl);
        ElemNode subRootElem = null;
        if (substStruct == null) {
            substStruct = createStruct(_topElemRoot, subElemDecl);
            if (_log.isDebugEnabled()) {
                _log.debug("processSubstGroup - creating: " + substStruct + " for: " + mainElemDecl);
            }
            // Remember the head element so hookups can be redirected
            _fixupSubstGroupHash.put(mainElemDecl, subElemDecl);

            subRootElem = substStruct.getRootElem();
            // This is a choice because substitution groups imply a choice
            // between the members of the subst group.
            // The subRootElem is never visible, the children of subRootElem
            // are visible.
            subRootElem.setGroupType(2);
            subRootElem.setVisible(false);

            // Put the top level element definition in as the first member
            childElem = createAndNameElem(mainElemDecl, substStruct);
            insertElem(subRootElem, childElem);
            hookElemToStruct(mainElemDecl, childElem);
        }
        else {
            subRootElem = substStruct.getRootElem();
        }

        // The substitution group struct is now setup,
        // add the new child

        // Determine if any of the existing children are equal
        // to the element, if so then we don't do anything
        int len = subRootElem.getChildCount();
        // Stops a member declaration seen more than once from being added twice to the group's
        // choice.
        for (int i = 0; i < len; i++) {
            childElem = (ElemNode)subRootElem.getChildAt(i);
            if (childElem.isIdEqualToDerived(elemNode, null)) {
                return;
            }
        }

        childElem = createAndNameElem(elemDecl, substStruct);
        insertElem(subRootElem, childElem);
        hookElemToStruct(elemDecl, childElem);
    }

    protected void processModelGroup(XSDModelGroup modelGroup, ElemNode elemNode, boolean forceAnonHolder)
    {
        // The elemNode passed is the one that should be composed

        if (_log.isDebugEnabled()) {
            _log.debug("processModelGroup: " + modelGroup + " for elem: " + elemNode);
        }

        EList contents = modelGroup.getContents();

        // If there is only one item (a wildcard for example), we want to
        // get that into the current node, not create a new one for it
        if (forceAnonHolder && contents.size() == 1) {
            XSDParticle childParticle = (XSDParticle)contents.get(0);
            if (childParticle.getTerm() instanceof XSDWildcard) {
                forceAnonHolder = false;
            }
        }

        // If this is inside a model group (which will happen if it
        // originated via a choice or sequence of choice, then it
        // needs its own anonymous holding node.
        if (forceAnonHolder
            || (modelGroup.getContainer() != null && modelGroup.getContainer().getContainer() instanceof XSDModelGroup)) {
            elemNode = createAnonModelGroup(modelGroup, elemNode);
        }

        elemNode.setGroupType(compositorToGroupType(modelGroup.getCompositor()));

        int len = contents.size();
        for (int i = 0; i < len; i++) {
            XSDParticle childParticle = (XSDParticle)contents.get(i);
            processParticle(childParticle, elemNode, false);
        }
    }

    protected ElemNode createAnonModelGroup(XSDModelGroup modelGroup, ElemNode elemNode)
    {
        ElemNode childElem;
        childElem = (ElemNode)_elemNodeType.createNode();
        childElem.setStructNode(elemNode.getStructNode());

        // The name is not important, but it has to be something
        childElem.setName(FAB_ANON + modelGroup.getCompositor().getName());
        childElem.setVisible(false);
        childElem.setDataType(Types.NONE);

        insertElem(elemNode, childElem);

        // Be sure the particle information is hooked up
        XSDParticle part = (XSDParticle)modelGroup.getContainer();
        assignParticleToElem(part, childElem);

        return childElem;
    }

    protected ElemNode processAttribute(XSDAttributeDeclaration attributeDecl, ElemNode parentElem)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("processAttribute: " + attributeDecl);
        }

        ElemNode elemNode = createAndNameElem(attributeDecl, parentElem.getStructNode());

        elemNode.setElemType(ElemNode.ELEM_ATTRIBUTE);

        insertElem(parentElem, elemNode);
        if (attributeDecl.getTypeDefinition() != null) {
            processType(attributeDecl.getTypeDefinition(), elemNode, true);
            // The element type is set again after the type is processed, so it stays an attribute.
            elemNode.setElemType(ElemNode.ELEM_ATTRIBUTE);
        }
        return elemNode;
    }

    protected void processAttributeGroup(XSDAttributeGroupDefinition attrGroup, ElemNode elemNode)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("processAttributeGroup: " + attrGroup + " for elem: " + elemNode);
        }

        // AttributeGroups are unordered
        elemNode.setGroupType(3);

        EList attrContent = attrGroup.getContents();
        processAttributeContents(attrContent, elemNode);
    }

    protected void processAttributeContents(EList attrContents, ElemNode elemNode)
    {
        int len = attrContents.size();
        for (int i = 0; i < len; i++) {

            XSDAttributeGroupContent attrContent = (XSDAttributeGroupContent)attrContents.get(i);

            if (attrContent instanceof XSDAttributeGroupDefinition) {
                // This is the case where one attr group references another

                XSDAttributeGroupDefinition attrGroupDef = (XSDAttributeGroupDefinition)attrContent;
                // Use the referenced attribute group definition
                attrGroupDef = attrGroupDef.getResolvedAttributeGroupDefinition();

                ElemNode attrGroupRef = createAndNameElem(attrGroupDef, elemNode.getStructNode());

                attrGroupRef.setVisible(false);
                attrGroupRef.setDataType(Types.NONE);
                insertElem(elemNode, attrGroupRef);

                // A referenced attribute group becomes a hidden node hooked to the group's struct.
                hookElemToStruct(attrGroupDef, attrGroupRef, false, 28);
            }
            else if (attrContent instanceof XSDAttributeUse) {
                XSDAttributeUse attrUse = (XSDAttributeUse)attrContent;

                XSDAttributeDeclaration attrDecl = attrUse.getAttributeDeclaration();

                ElemNode attrElemNode = processAttribute(attrDecl, elemNode);
                attrElemNode.setOccurMaxTimes(1);
                if (attrUse.isRequired()) {
                    attrElemNode.setOccurMinTimes(1);
                }
                else {
                    attrElemNode.setOccurMinTimes(0);
                }

                if (attrUse.getLexicalValue() != null) {
                    "".equals(attrUse.getLexicalValue());
                }
            }
            else {
                Util.impossible("Invalid attribute content type: " + attrContent);
            }
        }
    }

    protected void processParticle(XSDParticle particle, ElemNode elemNode, boolean forceAnonHolder)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("processParticle: " + particle + " content: " + particle.getContent() + " term: "
                + particle.getTerm() + " for (parent) elem: " + elemNode);
        }

        ElemNode childElem = null;

        // References to model group definitions return a
        // model group definition as the content.
        if (particle.getContent() instanceof XSDModelGroupDefinition) {
            XSDModelGroupDefinition modelDef;
            modelDef = (XSDModelGroupDefinition)particle.getContent();

            modelDef = modelDef.getResolvedModelGroupDefinition();

            childElem = createAndNameElem(modelDef, elemNode.getStructNode());

            // This is not a struct even though we hook it up directly
            // to the model group declaration.
            childElem.setDataType(Types.NONE);

            insertElem(elemNode, childElem);

            // A model group reference is hooked to the group's struct but stays invisible and has
            // no data type of its own.
            hookElemToStruct(modelDef, childElem, false, 28);
            assignParticleToElem(particle, childElem);
            return;
        }

        XSDTerm term = particle.getTerm();

        if (term instanceof XSDModelGroup) {
            // A repeating group (maxOccurs above 1, or -1 for unbounded) always gets an anonymous
            // holder so the repetition applies to the whole group.
            if (particle.getMaxOccurs() > 1 || particle.getMaxOccurs() == -1) {
                forceAnonHolder = true;
            }

            processModelGroup((XSDModelGroup)term, elemNode, forceAnonHolder);
            return;
        }
        else if (term instanceof XSDElementDeclaration) {
            // Uses the particle content, not the term, so an element reference is passed as the
            // reference and processElem can resolve it and hook it to the global element.
            childElem = processElem((XSDElementDeclaration)particle.getContent(), elemNode.getStructNode());
        }
        else if (term instanceof XSDWildcard) {
            childElem = createAnyElem(elemNode);
        }

        // Falls through only for element and wildcard terms; other term kinds leave childElem
        // null.
        insertElem(elemNode, childElem);
        assignParticleToElem(particle, childElem);
    }

    protected ElemNode createAnyElem(ElemNode parentElem)
    {
        // The <any/> element
        ElemNode childElem = (ElemNode)_elemNodeType.createNode();
        childElem.setStructNode(parentElem.getStructNode());

        // The name doesn't really matter.
        childElem.setName(FAB_ANY);

        childElem.setElemType(ElemNode.ELEM_ANY);

        return childElem;
    }

    protected void assignParticleToElem(XSDParticle particle, ElemNode elemNode)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("assignParticleToElem: " + particle + " for elem: " + elemNode);
        }

        elemNode.setOccurMinTimes(particle.getMinOccurs());
        elemNode.setOccurMaxTimes(particle.getMaxOccurs());
    }

    protected Importer.HookupHolder hookElemToStruct(XSDNamedComponent comp, ElemNode elemNode)
    {
        return hookElemToStruct(comp, elemNode, true, 28);
    }

    protected Importer.HookupHolder hookElemToStruct(XSDNamedComponent comp, ElemNode elemNode, boolean visible,
        int copyRule)
    {
        Importer.HookupHolder hh = new Importer.HookupHolder(comp);

        hh._copyFromRule = copyRule;
        hh._visible = visible;
        _importer.addElemToHookUp(elemNode, comp, null, !Importer.INHERITED, hh);

        return hh;
    }

    protected void processType(XSDTypeDefinition typeDef, ElemNode elemNode, boolean reference)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("processType: for elem: " + elemNode + " type: " + typeDef);
        }

        setupElemDoc(elemNode, typeDef.getAnnotation());

        // Types from the XML Schema namespace are handled separately
        if (typeDef.getTargetNamespace() != null
            && typeDef.getTargetNamespace().equals("http://www.w3.org/2001/XMLSchema")) {
            processXsdType(typeDef, elemNode, reference);
        }
        else if (typeDef instanceof XSDSimpleTypeDefinition) {
            processSimpleType((XSDSimpleTypeDefinition)typeDef, elemNode, reference);
        }
        else {
            processComplexType((XSDComplexTypeDefinition)typeDef, elemNode, reference);
        }
    }

    protected boolean isAnyType(XSDTypeDefinition typeDef)
    {
        if (typeDef.getTargetNamespace() != null
            && typeDef.getTargetNamespace().equals("http://www.w3.org/2001/XMLSchema")
            && typeDef.getName() != null && typeDef.getName().equals("anyType")) {
            return true;
        }
        return false;
    }

    protected boolean isBuiltinType(XSDTypeDefinition typeDef)
    {
        if (typeDef.getName() == null) {
            return true;
        }
        // The name is the name of the type
        if (_simpleTypeIdMap.get(typeDef.getName()) != null) {
            return true;
        }
        return false;
    }

    protected void processXsdType(XSDTypeDefinition typeDef, ElemNode elemNode, boolean reference)
    {
        if (isAnyType(typeDef)) {
            elemNode.setDataType(Types.STRING);
        }
        else if (typeDef instanceof XSDSimpleTypeDefinition) {
            processSimpleType((XSDSimpleTypeDefinition)typeDef, elemNode, reference);
        }
        else {
            Util.impossible("Don't understand XSD Type: " + typeDef);
        }
    }

    protected void processComplexType(XSDComplexTypeDefinition typeDef, ElemNode elemNode, boolean reference)
    {
        XSDTypeDefinition baseType = typeDef.getBaseType();

        // Handling of abstract types
        boolean hasAbstractBase = false;
        // Does this reference an abstract type somewhere in the base type hierarchy,
        // if so
        // we note that here (so the elem can get the xsi:type inserted)
        XSDTypeDefinition lookBaseType = baseType;
        boolean firstTime = true;
        // Stops at anyType, the root of every complex type chain, and at the first abstract
        // complex ancestor.
        while (lookBaseType != null && !isAnyType(lookBaseType)) {
            if (lookBaseType instanceof XSDComplexTypeDefinition
                && ((XSDComplexTypeDefinition)lookBaseType).isAbstract()) {
                // Only a direct abstract base marks the element for later abstract handling; a
                // deeper abstract ancestor still adds the xsi:type attribute below.
                if (firstTime) {
                    _typeElemsThatReferenceAbstractTypes.add(elemNode);
                }
                hasAbstractBase = true;
                break;
            }
            firstTime = false;
            lookBaseType = lookBaseType.getBaseType();
        }

        XSDSimpleTypeDefinition simpleType = typeDef.getSimpleType();
        XSDComplexTypeContent contentType = typeDef.getContent();

        if (simpleType != null) {
            processSimpleType(simpleType, elemNode, reference);
        }

        boolean needHolder = false;
        // Don't walk up the chain if we are deriving directly from
        // a builtin type, because that is described in the simpletypes.
        if (!isBuiltinType(baseType)) {
            // Derivation method value 0 is an extension; anything else is handled like a
            // restriction.
            boolean extension = typeDef.getDerivationMethod().getValue() == 0;

            // If the extension is adding to an empty type, treat it as a restriction
            // to copy all of the parent instead of just the "new" attributes
            boolean isBaseEmpty = false;
            if (baseType instanceof XSDComplexTypeDefinition) {
                XSDComplexTypeDefinition baseComplexType = (XSDComplexTypeDefinition)baseType;
                isBaseEmpty = baseComplexType.getAttributeContents().size() == 0
                    && baseComplexType.getContentTypeCategory() == XSDContentTypeCategory.EMPTY_LITERAL;
            }

            // Only an extension of a non-empty complex base with particle content is split into
            // base and contents holders; otherwise the element is hooked to the whole base and
            // copies all of it.
            if (baseType instanceof XSDComplexTypeDefinition && !isBaseEmpty && extension
                && contentType instanceof XSDParticle) {
                // An extension of a complex type with content: the base type
                // and the added content get their own holders (see below)
                needHolder = true;
            }
            else {
                // The hookup is visible only for a plain element whose struct root has group type
                // 1.
                boolean visible = elemNode.getGroupType() == 0
                    && elemNode.getStructNode() != null
                    && elemNode.getStructNode().getRootElem().getGroupType() == 1;

                hookElemToStruct(baseType, elemNode, visible, 0);
            }
        }

        ElemNode attrHeader = null;
        // If we don't create attr headers, the normal elements of
        // the class are treated as the attributes
        if (!_createAttrHeaders) {
            attrHeader = elemNode;
        }

        EList attrContent = typeDef.getAttributeContents();

        int len = attrContent.size();

        // An attribute header is created when there are attributes, or when an abstract ancestor
        // needs xsi:type, even with no attributes declared.
        if (len > 0 || hasAbstractBase) {
            // Need a holder for representing attributes
            attrHeader = (ElemNode)_runtime.getType(NodeTypeNumbers.ELEM).createNode();
            attrHeader.setStructNode(elemNode.getStructNode());

            attrHeader.setupAttributeHeader();

            insertElem(elemNode, attrHeader);

            if (hasAbstractBase) {
                // Add an xsi:type attribute with the qualified name of the struct
                ElemNode attrElemNode = (ElemNode)_elemNodeType.createNode();
                attrElemNode.setStructNode(elemNode.getStructNode());
                attrElemNode.setNameAndNamespace("type",
                    _namespaceContainer.findNamespaceByUri("http://www.w3.org/2001/XMLSchema-instance"));
                attrElemNode.setElemType(ElemNode.ELEM_ATTRIBUTE);
                attrElemNode.setDataType(Types.QNAME);
                insertElem(attrHeader, attrElemNode);
                try {
                    // xsi:type is fixed to the qualified name of this struct, so instances say
                    // which concrete subtype they are.
                    attrElemNode.setExprText(6, "Constant([dataType=\""
                        + 4 + "\", value=\"" + structToQName(elemNode.getStructNode())
                        + "\"])");
                }
                catch (ExprParseException e) {
                    Util.impossible(e);
                }
            }

            processAttributeContents(attrContent, attrHeader);
        }

        // A type with no content, attributes or simple type derived from
        // anyType gets an any element
        if (contentType == null && simpleType == null && len == 0 && isAnyType(baseType)
            && !typeDef.isAbstract()) {
            ElemNode childElem = createAnyElem(elemNode);
            insertElem(elemNode, childElem);
            elemNode.setGroupType(1);
        }

        typeDef.getAttributeWildcard();

        // Extension of a non-empty complex base: hold the base and the
        // added contents separately
        if (needHolder) {
            // From here on elemNode is the contents holder, so the derived content goes after the
            // base holder.
            elemNode.setGroupType(1);

            ElemNode baseHolder;
            baseHolder = (ElemNode)_runtime.getType(NodeTypeNumbers.ELEM).createNode();
            baseHolder.setStructNode(elemNode.getStructNode());

            setupElemName(baseHolder, baseType);
            baseHolder.setDataType(Types.NONE);
            baseHolder.setVisible(false);
            insertElem(elemNode, baseHolder);

            hookElemToStruct(baseType, baseHolder, false, 28);

            ElemNode contentsHolder;
            contentsHolder = (ElemNode)_runtime.getType(NodeTypeNumbers.ELEM).createNode();
            contentsHolder.setStructNode(elemNode.getStructNode());
            contentsHolder.setName(FAB_CONTENTS);

            contentsHolder.setVisible(false);
            insertElem(elemNode, contentsHolder);

            elemNode = contentsHolder;
        }

        if (contentType instanceof XSDParticle) {
            // The mixed option is special
            boolean created = createOptionalMixedText(typeDef, elemNode);

            // For mixed content a text node is placed before and after the particle contents, and
            // the particle gets its own anonymous holder so its compositor does not swallow the
            // text nodes.
            if (created) {
                processParticle((XSDParticle)contentType, elemNode, true);

                // Add text after the contents too
                createOptionalMixedText(typeDef, elemNode);
            }
            else {
                processParticle((XSDParticle)contentType, elemNode, false);
            }
        }
    }

    /**
     * For a mixed type, adds a text node unless the last child already is one.
     * Returns whether a text node was added.
     */
    protected boolean createOptionalMixedText(XSDComplexTypeDefinition typeDef, ElemNode elemNode)
    {
        if (!typeDef.isMixed()) {
            return false;
        }

        int childCount = elemNode.getChildCount();

        // No text node is added if the last child already is one, so two text nodes are never
        // adjacent.
        if (childCount > 0) {
            ElemNode lastNode = (ElemNode)elemNode.getChildAt(childCount - 1);
            if (lastNode.getElemType() == ElemNode.ELEM_TEXT) {
                return false;
            }
        }

        ElemNode textNode = (ElemNode)_runtime.getType(NodeTypeNumbers.ELEM).createNode();
        textNode.setStructNode(elemNode.getStructNode());
        // The desired name doesn't matter
        textNode.setName(FAB_TEXT);
        textNode.setDataType(Types.STRING);
        textNode.setElemType(ElemNode.ELEM_TEXT);
        insertElem(elemNode, textNode);
        return true;
    }

    protected void processSimpleType(XSDSimpleTypeDefinition typeDef, ElemNode elemNode, boolean reference)
    {
        if (typeDef == null) return;

        // Non-builtin types that are referenced are hooked up to their struct
        if (reference && !isBuiltinType(typeDef)) {
            hookElemToStruct(typeDef, elemNode);
            return;
        }

        // Variety 0 is atomic, 1 is list and 2 is union; other values leave the element as is.
        switch (typeDef.getVariety().getValue()) {
        case 0:
            XSDSimpleTypeDefinition baseTypeDef;
            baseTypeDef = typeDef;

            // Go walk up the base types until we are examining the builtin
            // type
            while (baseTypeDef != null && (baseTypeDef.getTargetNamespace() == null || !baseTypeDef
                .getTargetNamespace().equals("http://www.w3.org/2001/XMLSchema"))) {
                baseTypeDef = baseTypeDef.getBaseTypeDefinition();
            }

            if (baseTypeDef != null) {
                elemNode.setDataType(primTypeToDataType(baseTypeDef.getName()));
                if (elemNode.getDataType() == Types.BOOLEAN) {
                    elemNode.emitBooleanValues();
                }
                elemNode.setDataFormat(primTypeToDataFormat(baseTypeDef.getName()));
            }
            else {
                StatusItemInternal re = _results.addItem(IStatus.ERROR, 704);
                re.setText(typeDef.getName());
            }

            processTypeFacets(typeDef, elemNode);

            break;

        case 1:
            processTypeFacets(typeDef, elemNode);

            break;
        case 2:
            int unionType = getUnionType(typeDef, elemNode);
            elemNode.setDataType(unionType);
            break;
        }
    }

    private int getUnionType(XSDSimpleTypeDefinition typeDef, ElemNode elemNode)
    {
        int prvType = 0;
        for (Iterator members = typeDef.getMemberTypeDefinitions().iterator(); members.hasNext();) {
            XSDSimpleTypeDefinition memberTypeDef = (XSDSimpleTypeDefinition)members.next();
            processFacetEnumeration(memberTypeDef, elemNode);
            processFacetPattern(memberTypeDef, elemNode);

            XSDSimpleTypeDefinition primType = memberTypeDef.getPrimitiveTypeDefinition();
            if (primType == null) continue;

            int curType = Types.xsdTypeToType(primType.getName());
            // Member types are widened one after another; a member that cannot be widened into the
            // type so far is skipped with warning 713 and the earlier type is kept.
            int widType = Types.widenTypes(prvType, curType);
            if (widType != 0) {
                prvType = widType;
            }
            else {
                StatusItemInternal re = _results.addItem(IStatus.WARNING, 713);
                re.addDescription(Messages.XsdImportProcessor_TypeUsed, prvType);
                re.addDescription(Messages.XsdImportProcessor_IgnoringType, curType);
                re.addNode(elemNode);
            }
        }
        return prvType;
    }

    protected void processTypeFacets(XSDSimpleTypeDefinition typeDef, ElemNode elemNode)
    {
        processFacetLength(typeDef, elemNode);
        processFacetMinLength(typeDef, elemNode);
        processFacetMaxLength(typeDef, elemNode);
        processFacetEnumeration(typeDef, elemNode);
        processFacetPattern(typeDef, elemNode);
    }

    protected void processFacetLength(XSDSimpleTypeDefinition typeDef, ElemNode elemNode)
    {
        if (typeDef.getEffectiveLengthFacet() != null) {
            // A length facet fixes both bounds; min and max facets processed afterwards override
            // it.
            elemNode.setMaxSize(typeDef.getEffectiveLengthFacet().getValue());
            elemNode.setMinSize(typeDef.getEffectiveLengthFacet().getValue());
        }
    }

    protected void processFacetMinLength(XSDSimpleTypeDefinition typeDef, ElemNode elemNode)
    {
        if (typeDef.getEffectiveMinLengthFacet() != null) {
            elemNode.setMinSize(typeDef.getEffectiveMinLengthFacet().getValue());
        }
    }

    protected void processFacetMaxLength(XSDSimpleTypeDefinition typeDef, ElemNode elemNode)
    {
        if (typeDef.getEffectiveMaxLengthFacet() != null) {
            elemNode.setMaxSize(typeDef.getEffectiveMaxLengthFacet().getValue());
        }
    }

    protected void processFacetEnumeration(XSDSimpleTypeDefinition typeDef, ElemNode elemNode)
    {
        // Resets the group type before adding one child per enumeration value.
        elemNode.setGroupType(0);

        EList<XSDConstrainingFacet> facets = typeDef.getFacetContents();
        Iterator<XSDConstrainingFacet> facetIter = facets.iterator();
        while (facetIter.hasNext()) {
            Object obj = facetIter.next();
            if (!(obj instanceof XSDEnumerationFacet)) continue;

            XSDEnumerationFacet ef = (XSDEnumerationFacet)obj;
            List valueList = ef.getValue();
            // Each enumeration facet is expected to have exactly one value; anything else is
            // treated as impossible.
            if (valueList.size() != 1) {
                Util.impossible("Found value list not 1: " + typeDef + " valueList: " + valueList);
            }
            String valueName = valueList.get(0).toString();

            // Each enumeration value gets its own child element
            ElemNode valueElem;
            valueElem = (ElemNode)_elemNodeType.createNode();

            if (ef.getAnnotation() != null) {
                setupElemDoc(valueElem, ef.getAnnotation());
            }

            valueElem.setStructNode(elemNode.getStructNode());
            valueElem.setElemType(ElemNode.ELEM_VALUE);
            valueElem.setName(valueName);
            insertElem(elemNode, valueElem);
        }
    }

    protected void processFacetPattern(XSDSimpleTypeDefinition typeDef, ElemNode elemNode)
    {
        if (typeDef.getEffectivePatternFacet() != null) {
            // Not dealing with this
        }
    }

    // Compositor value 0 maps to group type 3, 1 to 2 and 2 to 1; the same group type numbers are
    // used for choices (2) and attribute groups (3) elsewhere in this class.
    public static int compositorToGroupType(XSDCompositor compositor)
    {
        switch (compositor.getValue()) {
        case 0:
            return 3;
        case 1:
            return 2;
        case 2:
            return 1;
        }
        Util.impossible("Invalid compositor: " + compositor.getValue());
        // NOTREACHED - for compiler
        return -1;
    }

    /***************************************************************************
     * Conversion routines
     **************************************************************************/
    public int primTypeToDataType(String typeName)
    {
        int type = Types.xsdTypeToType(typeName);
        if (type == 0) {
            StatusItemInternal re = _results.addItem(IStatus.ERROR, 703);
            re.setText(typeName);
        }
        return type;
    }

    public int primTypeToDataFormat(String typeName)
    {
        return Types.xsdTypeToDataFormat(typeName);
    }

    protected interface CompProcessor
    {
        public void process(XSDNamedComponent comp, StructNode structNode);
    }

    public boolean isShowXSDValidationWarnings()
    {
        return _showXSDValidationWarnings;
    }

    public void setShowXSDValidationWarnings(boolean showXSDValidationWarnings)
    {
        _showXSDValidationWarnings = showXSDValidationWarnings;
    }

    private static final String DEFAULT_OUTPUT_ENCODING = "UTF-8";
    private static final int DEFAULT_LINE_LENGTH = 72;
    private static final int DEFAULT_INDENT = 2;

    protected int _workedPerStruct;

    protected static final boolean SPLIT = true;
    protected static final boolean ROOT = true;
    protected static final boolean FORCE_ANON_HOLDER = true;
    protected static final boolean VISIBLE = true;
    protected static final boolean REFERENCE = true;
}
