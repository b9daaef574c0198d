package com.valtano.transform;

import com.valtano.base.AppEditorHelper;
import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.Environment;
import com.valtano.base.LoggerSupport;
import com.valtano.license.License;
import com.valtano.license.LicenseManager;
import com.valtano.license.LicensedCode;
import com.valtano.transform.external.DirectoryExecMapNodeImpl;
import com.valtano.transform.external.DirectoryPollingMapNodeImpl;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.transform.report.ReportMapNodeImpl;
import com.valtano.util.FileUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * All the capabilities of the Mapper
 * 
 */
public class TransformCapSet implements TransformCap, LicensedCode {

    private static final Log _log = LoggerSupport.makeLogger();

    public static final String            TEST_NO_EVAL    = "TEST_NO_EVAL";

    protected static final String         HELP_BASE       = "guide/en/";

    // This instance holds the entire set of products and capabilities;
    // the current edition selects which product is in use.
    int                                   _currentEdition;

    // The indices are the same as the product numbers
    protected TransformCapImpl []               _caps;

    // Licensing information

    protected static final String         LICENSE_SUFFIX  = ".lic";

    protected URL                         _licenseUrl;

    protected LicenseManager              _licenseManager;

    // Prefix of the documentation plugin names; the edition number is appended
    public static final String            DOC_PLUGIN_ID   = "com.valtano.transform.doc";

    // Product edition numbers

    public static final int               NET_COMP_INSPECTOR         = 1;
    public static final int               ACTIVEX_INSPECTOR         = 3;

    public static final int               JAVA_HTTP_CLIENT        = 16;

    public static final int               GS1_VIEWER     = 1;

    public static final int               GENERAL_MAPPER          = 7;

    public static final int               GENERAL_MAPPER_RUNTIME_API      = 10;

    public static final int               DATA            = 13;
    public static final int               TESTS           = 14;

    public static final int               DATA_X12_HIPAA  = 19;

    /**
     * EDITION_LAST sizes _caps (EDITION_LAST + 1 = 20 slots), so it must stay the largest edition
     * number.
     */
    public static final int               EDITION_LAST                     = DATA_X12_HIPAA;

    // Eclipse application names

    public static final String            APPLICATION_GUI           = "com.valtano.transform.gui";

    public static final String            APPLICATION_RT_CLR       = "com.valtano.transform.runtime.clr";

    public static final String            APPLICATION_RT_CLE        = "com.valtano.transform.runtime.cle";

    public static final String            APPLICATION_RT_ENGINE        = "com.valtano.transform.runtime.engine";

    public static final String            PRODUCT_FEATURE_PREFIX = "com.valtano.transform.product";
    public static final String            FEATURE_PREFIX = "com.valtano.transform.feature.product";

    public static final String            COMPANY_NAME    = "Example Software Ltd";

    public static final String            CATEGORY_ID     = "com.valtano.transform.category";

    // The distribution file (typically a zip) for this product will have
    // this root name - e.g. odt-...
    public static final String            PRODUCT_ROOT_NAME = "odt";

    // Human readable product names
    public static final String            PRODUCT_MAPPER              = Messages.TransformCapSet_DataTransformer;

    // Object-Structure selection dialog - name for root
    protected static final String         DEFAULT_REPOS_NAME = "repos";

    // Abbreviated names for the type of build
    public static final String            ABBREV_NAME_OSDT = "odt";

    public static final String            ABBREV_NAME_OSDT_API = "odt-api";

    public static TransformCapSet                  _staticInstance;

    // Set by batch test framework
    public static boolean                 _testNeedExamples;

    // Set by the user prior to running tests
    public static final String            TEST_NAME_PROP = "OSDT_TEST_NAME_PREFIX";

    public static final void resetTest()
    {
        // Reset state between test runs
        _testNeedExamples = false;
        // Clearing the prefix property makes later license lookups use the plain file name again.
        System.clearProperty(TransformCapSet.TEST_NAME_PROP);
    }

    public static TransformCapSet getInstance()
    {
        if (_staticInstance == null) {
            _staticInstance = new TransformCapSet();
        }
        // The edition is worked out again on every call, so a change to OSDT_EDITION or to the
        // installed bundles takes effect on the next getInstance() without a new instance.
        _staticInstance.figureOutEdition(null);
        return _staticInstance;
    }

    private void setAllFuncs(TransformCapImpl cap)
    {
        // By default all features except bits 9 and 18 are set
        int funcs = -262657;
        // Every function slot starts from the same mask; only slot 18 differs.
        for (int i = 0; i < cap._functions.length; i++) {
            cap._functions[i] = funcs;

            // Function 18 additionally has bit 0 cleared
            if (i == 18) {
                cap._functions[i] &= ~1;
            }
        }
    }

    protected void addGs1Plugins(TransformCapImpl cap)
    {
        // Load the GS1 data plugins and set the initial project
        for (int i = 0; i < GS1_DATA.length; i++) {
            cap._toLoadDataPlugins.add(GS1_DATA[i]);
        }
        cap._initialProject = GS1_PROJECT[0];
    }

    public TransformCapSet()
    {
        // Only the first instance constructed becomes the shared one. Later instances still build
        // their own _caps but are never returned by getInstance().
        if (_staticInstance == null) {
            // Note this is happening inside the static _staticInstance
            // assignment
            _staticInstance = this;
        }

        // Only slots 7, 10 and 13 are filled; every other slot stays null. Every accessor reads
        // _caps[_currentEdition] without a null check, so the current edition must name a filled
        // slot.
        _caps = new TransformCapImpl[EDITION_LAST + 1];

        // This is where we set up the information for each product
        Properties allProps = new Properties();
        allProps.put("aboutImage", "images/valtano_med.jpg");

        // General Mapper
        // -------------------------------------------------------
        TransformCapImpl cap = _caps[GENERAL_MAPPER] = new TransformCapImpl();
        cap._id = PRODUCT_FEATURE_PREFIX + GENERAL_MAPPER;
        cap._abbrevName = "tdm-des";

        // The shared properties act as defaults: lookups fall back to aboutImage, while puts here
        // stay in this product's set and do not touch allProps.
        Properties productProps = new Properties(allProps);
        productProps.put("windowImages",
                "images/General_data_mapper_16.gif,images/General_data_mapper_32.gif");

        setupFullMapper(cap, productProps, GENERAL_MAPPER);

        cap._description = PRODUCT_MAPPER;
        cap._name = PRODUCT_MAPPER;

        cap._toLoadDataPlugins.add("com.valtano.data.transform.examples");
        // These settings must come after setupFullMapper, because setAllFuncs there overwrites
        // every entry of _functions.
        cap._functions[4] = 0;
        cap._functions[29] = 0;

        // Runtime API - General Mapper
        // -----------------------

        cap = _caps[GENERAL_MAPPER_RUNTIME_API] = new TransformCapImpl();
        cap._id = PRODUCT_FEATURE_PREFIX + GENERAL_MAPPER_RUNTIME_API;
        cap._abbrevName = ABBREV_NAME_OSDT_API;
        cap._application = APPLICATION_RT_ENGINE;

        productProps = new Properties(allProps);
        setupFullMapper(cap, productProps, GENERAL_MAPPER_RUNTIME_API);
        cap._description = COMPANY_NAME + " " + PRODUCT_MAPPER;
        cap._name = PRODUCT_MAPPER + Messages.TransformCapSet_SpaceRuntimeAPI;
        cap._functions[4] = 0;

        _caps[DATA] = new TransformCapImpl();
        cap = _caps[DATA];
        cap._id = PRODUCT_FEATURE_PREFIX + DATA;

        productProps = new Properties(allProps);
        productProps.put("windowImages",
                "images/General_data_mapper_16.gif,images/General_data_mapper_24.gif,images/General_data_mapper_32.gif");

        // This cap passes 0 instead of DATA, so its doc plugin id is com.valtano.transform.doc0
        // rather than doc13. That same id is what the doc plugin scan in figureOutEdition looks
        // for.
        setupFullMapper(_caps[DATA], productProps, 0);
    }

    // ----------------------------------------------------------------------------------
    // Licensing and edition
    // ----------------------------------------------------------------------------------

    protected void setEditionBasedOnProduct(String productId)
    {

        // If no cap has this id, the edition is left as it was.
        for (int capInd = 0; capInd < _caps.length; capInd++) {

            if (_caps[capInd] != null
                    && _caps[capInd]._id != null
                    && _caps[capInd]._id.equals(productId)) {
                setEdition(capInd);
                return;
            }
        }
    }

    /**
     * The caller has already checked that featureId starts with FEATURE_PREFIX. For
     * "com.valtano.transform.feature.product13.x", the leading digits "13" give edition 13.
     */
    protected void setEditionBasedOnFeature(String featureId)
    {
        // The feature will be of the form com.valtano.transform.feature.productN
        String productIdStr
          = featureId.substring(FEATURE_PREFIX.length());
        // Products can be product1, product11, etc.
        StringBuffer numberPart = new StringBuffer();
        int len = productIdStr.length();
        for (int i = 0; i < len; i++) {
            char maybeDigit = productIdStr.charAt(i);
            if (Character.isDigit(maybeDigit)) {
                numberPart.append(maybeDigit);
            } else {
                break;
            }
        }

        int productId = 0;
        try {
            // With no leading digits, parseInt("") throws. That is reported through
            // Util.impossible, and productId stays 0.
            productId = Integer.parseInt(numberPart.toString());
        }
        catch (Exception e) {
            Util.impossible("Invalid productId in feature: " + featureId);
        }

        setEdition(productId);
    }

    // Figuring out the edition is complicated when we are not an eclipse app
    @Override
    public void figureOutEdition(AppRuntime runtime)
    {
        boolean debug = false;
        // The order of checks sets precedence: the system property, then the Eclipse product id,
        // then an installed feature, then batch test mode, then the first doc plugin found, then
        // GENERAL_MAPPER. A non-numeric OSDT_EDITION throws NumberFormatException out of this
        // method.
        String editionStr = System.getProperty("OSDT_EDITION");
        if (editionStr != null) {
            if (debug) {
                System.out.println("Using OSDT_EDITION: " + editionStr);
            }
            setEdition(Integer.parseInt(editionStr));
            return;
        }

        IProduct product = Platform.getProduct();

        if (debug) {
            System.out.println("figureOutEdition: " + product);
        }

        // PRODUCT_FEATURE_PREFIX has no ".feature" segment, so feature ids never match here. They
        // are handled by the bundle group loop below.
        if (product != null
                && product.getId() != null
                && product.getId().startsWith(PRODUCT_FEATURE_PREFIX)) {
            if (debug) {
                System.out.println("figureOutEdition: found product " + product.getId());
            }

            setEditionBasedOnProduct(product.getId());
            return;
        }

        IBundleGroupProvider [] providers = Platform.getBundleGroupProviders();

        if (providers != null) {
            for (int i = 0; i < providers.length; i++) {
                IBundleGroup [] bundleGroups = providers[i].getBundleGroups();
                for (int j = 0; j < bundleGroups.length; j++) {
                    if (debug) {
                        System.out.println("Bundle group: " + bundleGroups[j].getIdentifier());
                    }
                    if (bundleGroups[j].getIdentifier().startsWith(FEATURE_PREFIX)) {
                        if (debug) {
                            System.out.println("Found: "
                                    + bundleGroups[j].getIdentifier());
                        }

                        setEditionBasedOnFeature(bundleGroups[j].getIdentifier());
                        return;
                    }
                }
            }
        }

        // In batch tests assume the general mapper

        if (Environment.isBatchTestMode()) {
            setEdition(TransformCapSet.GENERAL_MAPPER);
            return;
        }

        // Otherwise figure out the edition based on the presence of the
        // documentation plugin.

        for (int i = 0; i < _caps.length; i++) {
            // Ignore holes in the array
            if (_caps[i] == null) {
                continue;
            }
            if (_caps[i].getDocPluginId() == null) {
                continue;
            }

            if (debug) {
                System.out.println("Checking for doc plugin: " + _caps[i].getDocPluginId()
                        + " product: " + _caps[i].getName());
            }

            if (Platform.getBundle(_caps[i].getDocPluginId()) != null) {
                if (debug) {
                    System.out.println("Using OSDT_EDITION: " + i);
                }
                // Found one so we can figure out which one we are
                setEdition(i);
                return;
            }
        }

        if (debug) {
            System.out.println("Default assumption");
        }

        setEdition(GENERAL_MAPPER);
    }

    @Override
    public void setEdition(int edition)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("Set product edition: " + edition);
        }
        _currentEdition = edition;
    }

    public int getEdition()
    {
        return _currentEdition;
    }

    // ********************************************************************
    // Setups
    // ********************************************************************

    protected void setupFullMapper(TransformCapImpl cap,
            Properties props,
            int docPluginEdition)
    {
        // setAllFuncs must run before the clears below, because it overwrites every entry of
        // _functions.
        cap._application = APPLICATION_GUI;
        cap._properties = props;
        setAllFuncs(cap);

        // This clears only bit 1 of function 14 and leaves its other bits as setAllFuncs set them.
        cap._functions[14] &= ~2;

        cap._functions[32] = 0;

        cap._functions[21] = 0;

        // all products get the builtin plugin
        cap._toLoadDataPlugins.add("com.valtano.data.transform.builtin");

        cap._defaultReposName = DEFAULT_REPOS_NAME;
        cap._eclipseLocationSuffix = ABBREV_NAME_OSDT;
        cap._helpBase = HELP_BASE;
        // For GENERAL_MAPPER this gives "com.valtano.transform.doc7", and the home page becomes
        // "/com.valtano.transform.doc7/guide/en/index.html".
        cap._docPluginId = DOC_PLUGIN_ID + docPluginEdition;
        cap._helpHomePage = "/" + cap._docPluginId + "/" + HELP_BASE + "index.html";
        cap._helpTocFile = "studio-toc.xml";

        cap._allowedDataPlugins.add("com.valtano.data.transform.*");
        cap._allowedDataPlugins.add("com.valtano.data.product.*");
        cap._allowedDataPlugins.add("com.valtano.data.standard.*");

        try {
            // provisioning repositories
            cap._provisioningRepositories
                    .add(new URL("file:/d/build/transform/build/repo"));
            cap._provisioningRepositories.add(new URL(
                    "http://updates.example/updates/transform/ide"));
            cap._provisioningRepositories.add(new URL(
                    "http://updates.example/updates/transform/products"));

        }
        catch (MalformedURLException e) {
            Util.impossible(e);
        }

        setupStandardMapTypes(cap);
    }

    protected void setupStandardMapTypes(TransformCapImpl cap)
    {
        cap._mapTypes = new ArrayList();

        cap._mapTypes.add(new MapType(Messages.TransformCapSet_MapTypeStandard, Messages.TransformCapSet_MapInputToOutput, StandardMapNodeImpl.class));
        cap._mapTypes.add(new MapType(Messages.TransformCapSet_MapTypeXsltReport, Messages.TransformCapSet_XsltReport, ReportMapNodeImpl.class));
        cap._mapTypes.add(new MapType(Messages.TransformCapSet_MapTypeDirPolling, Messages.TransformCapSet_PollFilesInDirectory, DirectoryPollingMapNodeImpl.class));
        cap._mapTypes.add(new MapType(Messages.TransformCapSet_MapTypeDirExec, Messages.TransformCapSet_ReadFilesInDirectory, DirectoryExecMapNodeImpl.class));
    }

    // ********************************************************************
    // APIs for access to current edition
    // ********************************************************************

    /**
     * Return the current editor or null if dealing with headless start up
     */
    protected RuntimeEditor getCurrentEditor()
    {
        // The editor returned is the one held by the editor's runtime, not the helper's editor
        // itself. Without an editor or runtime, the result is null.
        RuntimeEditor editor = (RuntimeEditor)AppEditorHelper.getEditor();
        if (editor != null && editor.getRuntime() != null) {
            return (RuntimeEditor)editor.getRuntime().getEditor();
        }
        return null;
    }

    public boolean hasCapability(BaseTypeNode node, int function)
    {
        return hasCapability(node.getCapCategory(), function);
    }

    public boolean hasCapability(BaseNode node, int function)
    {
        return hasCapability(node.getBaseTypeNode().getCapCategory(), function);
    }

    public boolean anyCategoryHasCapability(int function)
    {
        // Since we are for the current edition, just call the capability
        // set
        return _caps[_currentEdition].anyCategoryHasCapability(function);
    }

    public boolean hasCapability(int category, int function)
    {
        return _caps[_currentEdition].hasCapability(category, function);
    }

    public void setCapability(int category, int function, boolean setting)
    {
        _caps[_currentEdition].setCapability(category, function, setting);
    }

    @Override
    public List getToLoadDataPlugins()
    {
        // Under batch test the examples plugins are not loaded unless
        // _testNeedExamples is set.
        if (Environment.isBatchTestMode()) {
            // The initial project of the product may refer to the examples project
            // which will not be visible since none of the examples plugins are loaded
            if (!_testNeedExamples) {
                if (_caps[_currentEdition]._initialProject != null
                        && _caps[_currentEdition]._initialProject.startsWith("Examples")) {
                    // This clears the initial project on the cap itself, so it stays null even if
                    // _testNeedExamples is set later in the same run.
                    _caps[_currentEdition]._initialProject = null;
                }

                // This removes all of the examples plugins from the list of plugins
                // that should be loaded.
                List plugins = new ArrayList();
                Iterator it = _caps[_currentEdition].getToLoadDataPlugins().iterator();
                while (it.hasNext()) {
                    String plugin = (String)it.next();
                    // The match is by prefix, so every plugin whose id starts with the examples id
                    // is dropped.
                    if (plugin.startsWith("com.valtano.data.transform.examples")) {
                        continue;
                    }
                    plugins.add(plugin);
                }
                return plugins;
            }
        }
        return _caps[_currentEdition].getToLoadDataPlugins();
    }

    public List getAllowedDataPlugins()
    {
        return _caps[_currentEdition].getAllowedDataPlugins();
    }

    @Override
    public List getProductPlugins()
    {
        return _caps[_currentEdition].getProductPlugins();
    }

    public String getInitialProject()
    {
        return _caps[_currentEdition].getInitialProject();
    }

    @Override
    public int getInitialMainExpandLevel()
    {
        return _caps[_currentEdition].getInitialMainExpandLevel();
    }

    @Override
    public String getDefaultReposName()
    {
        return _caps[_currentEdition].getDefaultReposName();
    }

    public String getEclipseLocationSuffix()
    {
        return _caps[_currentEdition].getEclipseLocationSuffix();
    }

    @Override
    public int getInitialStructEditorExpandLevel()
    {
        return _caps[_currentEdition].getInitialStructEditorExpandLevel();
    }

    @Override
    public List getStructDirsToExpand()
    {
        return _caps[_currentEdition].getStructDirsToExpand();
    }

    @Override
    public List getResourcesToHide()
    {
        return _caps[_currentEdition].getResourcesToHide();
    }

    @Override
    public List getMapTypes()
    {
        return _caps[_currentEdition].getMapTypes();
    }

    public String getHelpHomePage()
    {
        return _caps[_currentEdition].getHelpHomePage();
    }

    public String getHelpTocFile()
    {
        return _caps[_currentEdition].getHelpTocFile();
    }

    @Override
    public String getDocPluginId()
    {
        return _caps[_currentEdition].getDocPluginId();
    }

    public String mangleHelpTopicId(String topicId)
    {
        return _caps[_currentEdition].mangleHelpTopicId(topicId);
    }

    public URL[] getProvisioningRepositories()
    {
        return _caps[_currentEdition].getProvisioningRepositories();
    }

    public String getCategoryName()
    {
        return _caps[_currentEdition].getCategoryName();
    }

    public String getCategoryId()
    {
        return _caps[_currentEdition].getCategoryId();
    }

    public String getCompanyName()
    {
        return _caps[_currentEdition].getCompanyName();
    }

    public String getApplication()
    {
        return _caps[_currentEdition].getApplication();
    }

    @Override
    public String getName()
    {
        return _caps[_currentEdition].getName();
    }

    public String getAbbrevName()
    {
        return _caps[_currentEdition].getAbbrevName();
    }

    public String getProductName()
    {
        // Same as get name for now
        return getName();
    }

    public String getProductDescription()
    {
        // Same as get description for now
        return getDescription();
    }

    public String getDescription()
    {
        return _caps[_currentEdition].getDescription();
    }

    @Override
    public String getStartBanner()
    {
        // Adding the _currentEdition allows us to see the edition the
        // JUnit code thinks we are
        return getName() + " (" + getEdition() + ")";
    }

    public String getId()
    {
        return _caps[_currentEdition].getId();
    }

    public String getProperty(String key)
    {
        return _caps[_currentEdition].getProperty(key);
    }

    public Bundle getDefiningBundle()
    {
        return _caps[_currentEdition].getDefiningBundle();
    }

    public IProduct [] getProducts()
    {
        // Only the current edition is exposed as a product, even though _caps holds all of them.
        return new IProduct []{_caps[_currentEdition]};
    }

    // ********************************************************************
    // Licensing
    // ********************************************************************

    @Override
    public boolean checkLicense(AppRuntime runtime)
    {
        // The manager is created before any early return, so getLicenseManager(), getLicense() and
        // register() have a manager even when no check is made.
        _licenseManager = new LicenseManager(this);

        // An edition without this capability skips licensing entirely and is always treated as
        // licensed.
        if (!hasCapability(4, 1024)) {
            return true;
        }

        // Special case for the case where they are using the general mapper
        // and we are just testing
        if (_currentEdition == TransformCapSet.GENERAL_MAPPER && Environment.isBatchTestMode()) {
            return true;
        }

        License license = _licenseManager.licenseCheck();

        if (license != null) {
            int result = license.validate(this);

            // Only a validate result of 0 is accepted. A missing license or any other result makes
            // this method return false.
            if (result == 0) {
                // The license has checked out; an evaluation license is
                // shown to the user.

                if (license.getLicenseType() == 2) {
                    runtime.showLicense(_licenseManager,
                            license,
                            null,
                            isAllowRegister(),
                            false);
                }
                return true;
            }
        }
        return false;
    }

    public com.valtano.license.License register()
    {
        return _licenseManager.register();
    }

    @Override
    public com.valtano.license.License getLicense()
    {
        return _licenseManager.getLicense();
    }

    @Override
    public LicenseManager getLicenseManager()
    {
        return _licenseManager;
    }

    public boolean isAllowRegister()
    {
        return false;
    }

    public boolean isAllowEval()
    {
        // Check the test property first
        if (System.getProperty(TEST_NO_EVAL) != null) {
            return false;
        }
        return hasCapability(4, 4096);
    }

    public String askForKey(LicenseManager lm,
            License license,
            int status,
            int reason,
            String message,
            String prevKey)
    {
        RuntimeEditor editor = getCurrentEditor();
        if (editor == null) {
            // In non-gui mode there will be no editor
            return null;
        }
        return editor.askForLicenseKey(lm,
                license,
                status,
                reason,
                message,
                prevKey);
    }

    public boolean showLicense(LicenseManager lm,
            License lic,
            String message,
            boolean showRegister,
            boolean failed)
    {
        RuntimeEditor editor = getCurrentEditor();
        if (editor != null) {
            return editor.showLicense(lm, lic, message, showRegister, failed);
        }
        // If no editor just print out the message
        System.err.println(message);
        return false;
    }

    public int getLicenseType()
    {
        return 1;
    }

    public String getLicenseName()
    {
        return getDescription();
    }

    public int getCodeBaseId()
    {
        return 3;
    }

    public String getCodeBaseVersion()
    {
        // No specific code base version
        return null;
    }

    public Date getCodeBaseDate()
    {
        // No specific code base date
        return null;
    }

    public int getProductId()
    {
        return _currentEdition;
    }

    public Date getExpirationDate()
    {
        // 30 days from now
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 30);
        return c.getTime();
    }

    public String getHostName()
    {
        // Returning null means it is OK to use any host
        return null;
    }

    // Names of license file
    public String getEvalLicenseFileName()
    {
        // The edition is appended, so each edition keeps its own evaluation license file.
        return ".xmlfuosd" + _currentEdition;
    }

    // ********************************************************************
    // License file stuff
    // ********************************************************************

    /**
     * Set a specific license URL for the case of registration - should be used when the
     * URL of the license is known
     */
    public void setLicenseUrl(URL url)
    {
        _licenseUrl = url;
    }

    protected InputStream checkLocal(String dir, String licName)
    {
        String fileName = dir + File.separator + licName;

        // A missing or unreadable file is not an error here; null lets the caller go on to the
        // next location.
        try {
            return new BufferedInputStream(new FileInputStream(new File(fileName)));
        }
        catch (IOException ex) {
            if (_log.isDebugEnabled()) {
                _log.debug("getLicenseStream - missed at: " + fileName, ex);
            }
            return null;
        }
    }

    protected String getLicenseFileName()
    {
        // This allows testing of different configurations by specifying the name prefix
        String name = getAbbrevName() + LICENSE_SUFFIX;
        String prefix = System.getProperty(TEST_NAME_PROP);
        if (prefix != null) {
            return prefix + name;
        }

        return name;
    }

    protected String getFromProperty(String property)
    {
        String urlStr = null;
        String osdtLicenseDir = System.getProperty(property);
        // The value is first tried as a URL and, if that fails, as a file path. The property must
        // be set: a null value fails as a URL and then cannot form a File.
        try {
            new URL(osdtLicenseDir);
            // A value given as a URL is used exactly as written, so it needs a trailing "/" for
            // urlStr + licName to name a file inside that directory.
            urlStr = osdtLicenseDir;
        }
        catch (MalformedURLException e) {
            File licDirFile = new File(osdtLicenseDir);

            if (!licDirFile.exists()) {
                String message = property
                        + " specified as: "
                        + licDirFile.getAbsolutePath()
                        + " file does not exist";
                _log.warn(message);
                return null;
            }
            try {
                // For an existing directory, File.toURL() ends the URL with "/", which the caller
                // relies on when it appends the license file name.
                urlStr = licDirFile.toURL().toString();
            }
            catch (MalformedURLException e1) {
                Util.impossible(e1);
            }
        }
        if (_log.isDebugEnabled()) {
            _log.debug("getLicenseStream - preferred set from: "
                    + property
                    + ": "
                    + urlStr);
        }
        return urlStr;
    }

    protected String getPreferredLicenseUrlStr()
    {

        // An explicitly specified license directory takes precedence
        if (System.getProperty("ODT_LICENSE_DIR") != null) {
            System.out.println("Using ODT_LICENSE_DIR at: "
                    + getFromProperty("ODT_LICENSE_DIR"));
            return getFromProperty("ODT_LICENSE_DIR");
        }
        // Otherwise the license is in the "configuration" directory

        // If testing and using a host for licensing, we always use
        // installation location (i.e. the location of the plug-ins)
        String urlStr = null;
        // LIC_TEST_HOST only needs to be present; its value is not read.
        if (System.getProperty("LIC_TEST_HOST") != null) {
            urlStr = Platform.getInstallLocation().getURL().toString();
            if (_log.isDebugEnabled()) {
                _log.debug("getLicenseStream - preferred set from platform installation location: "
                        + urlStr);
            }
        }
        else {
            urlStr = Platform.getConfigurationLocation().getURL().toString();

            if (_log.isDebugEnabled()) {
                _log.debug("getLicenseStream - preferred set from platform configuration location: "
                        + urlStr);
            }
        }
        return urlStr;
    }

    /**
     * Comes here for both evaluation and full licenses. For eval licenses there is no explicitly
     * specified license URL.
     */
    public InputStream getLicenseStream()
    {

        // An explicit URL that cannot be opened ends the search here and does not fall back to the
        // other locations.
        if (_licenseUrl != null) {
            // They specifies a URL explicitly
            try {
                return FileUtils.openStream(_licenseUrl);
            }
            catch (IOException e) {
                Util.impossible("Error opening specified license: " + _licenseUrl, e);
                return null;
            }
        }

        // Search order: preferred location, this class's loader, the context loader, user.dir,
        // user.home, then osgi.install.area. The first stream found is returned and must be closed
        // by the caller. Null means the license was not found anywhere.
        String licName = getLicenseFileName();
        // Try the preferred location

        String urlStr = getPreferredLicenseUrlStr();
        if (urlStr != null) {
            String licUrl = urlStr + licName;
            if (_log.isDebugEnabled()) {
                _log.debug("getLicenseStream - trying preferred: " + licUrl);
            }
            try {
                return FileUtils.openStream(new URL(urlStr + licName));
            }
            catch (IOException ex) {
                if (_log.isDebugEnabled()) {
                    _log.debug("getLicenseStream - missed preferred at: " + licUrl, ex);
                }
            }
        }

        // Try classloader
        if (_log.isDebugEnabled()) {
            _log.debug("getLicenseStream - checking classpath1: " + licName);
        }

        // Via the class - this covers all the normal classpath things
        InputStream is = getClass().getClassLoader().getResourceAsStream(licName);
        if (is != null) {
            return is;
        }
        // Via context classloader
        if (_log.isDebugEnabled()) {
            _log.debug("getLicenseStream - checking classpath2: " + licName);
        }
        is = Thread.currentThread().getContextClassLoader().getResourceAsStream(licName);
        if (is != null) {
            return is;
        }

        // Check other specified places

        if (_log.isDebugEnabled()) {
            _log.debug("getLicenseStream - trying user.dir");
        }
        is = checkLocal(System.getProperty("user.dir"), licName);
        if (is != null) {
            return is;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("getLicenseStream - trying user.home");
        }
        is = checkLocal(System.getProperty("user.home"), licName);
        if (is != null) {
            return is;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("getLicenseStream - trying osgi.install.area:"
                    + System.getProperty("osgi.install.area"));
        }
        is = checkLocal(System.getProperty("osgi.install.area"), licName);
        if (is != null) {
            return is;
        }
        if (_log.isWarnEnabled()) {
            _log.warn("Failed to find license: " + licName);
        }

        return null;
    }

    // The file at which a new license is to be created
    public File getLicenseFileForCreation()
    {
        // This mirrors the first two steps of getLicenseStream, so a license created here is found
        // by the next search. Null means there is no preferred location to write to.
        if (_licenseUrl != null) {
            // They specifies a URL explicitly
            return new File(_licenseUrl.getFile());
        }

        String urlStr = getPreferredLicenseUrlStr();
        if (urlStr != null) {
            try {
                return new File(new URL(urlStr + getLicenseFileName()).getFile());
            }
            catch (MalformedURLException e) {
                Util.impossible("Invalid URL: " + urlStr, e);
                return null;
            }
        }
        else {
            return null;
        }
    }

}
