/*
 * Holds the container configuration as a static singleton: initalize builds one instance from a
 * Properties object, and get returns it, or throws AssertionError if initalize has not run. The
 * constructor reads the deployment mode, package and schema names and feature flags, writes
 * defaults for missing keys back into that same Properties, and caches the parsed values in fields
 * that the getters return. The generic accessors read the shared Properties directly, so they also
 * see the defaults the constructor wrote. SettingServiceImpl exposes two of those accessors to
 * callers that must cope with no instance yet, and a separate static map holds job settings that
 * do not depend on initialization.
 */
package ru.fentetec.platform.core.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import ru.fentetec.platform.core.container.connection.ConnectionService;
import ru.fentetec.platform.core.container.connection.session.initialization.InitSessionLevel;
import ru.fentetec.platform.core.container.dao.LicensingDataAccess;
import ru.fentetec.platform.core.container.dao.SettingsDataAccess;
import ru.fentetec.platform.core.container.event.EventListeners;
import ru.fentetec.platform.core.container.orm.Setting;
import ru.fentetec.platform.core.runtime.service.SettingService;
import ru.fentetec.platform.jaas.JAASConfiguration;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class GlobalSettings {
	private static final ILogger logger = Logger.getLogger(GlobalSettings.class);

	/**
	 * Delegates to the current singleton; before initalize has run it reports every key as absent
	 * (false) and every value as null instead of throwing like get().
	 */
	public static class SettingServiceImpl implements SettingService {
		@Override
		public boolean hasContainerSetting(String key) {
			if (instance != null) {
				return instance.hasContainerSetting(key);
			}
			return false;
		}

		@Override
		public String getContainerSetting(String key) {
            if (instance != null) {
            	return instance.getContainerSetting(key);
            }
            return null;
		}
	}

	/**
	 * Stays 0 until setPassiveSessionTimeout receives a parseable number; the constructor does not
	 * read it from the properties.
	 */
	private int passiveSessionTimeout = 0;
	private int dbNode = 0;
	/**
	 * Not read from the container properties; only setPlpJavaGenExt changes it.
	 */
	private boolean plpJavaGenExt = true;
	/**
	 * Taken from "server.uid" and null when that key is absent.
	 */
	private String serverUID = null;
	private final NlsDoubleConversion nlsDoubleConversion;

	public boolean isPlpJavaGenExt() {
		return plpJavaGenExt;
	}

	public void setPlpJavaGenExt(boolean plpJavaGenExt) {
		this.plpJavaGenExt = plpJavaGenExt;
	}

	/**
	 * The static field is assigned only after the constructor returns, so code reached from the
	 * constructor that calls get() sees the previous instance, or gets an AssertionError on first
	 * initialization.
	 */
	public static void initalize(Properties properties) throws Exception {
		instance = new GlobalSettings(properties);
	}

	public static GlobalSettings get() {
		if (instance == null) {
			throw new AssertionError("No global settings provided");
		}
		return instance;
	}

	private static GlobalSettings instance;
	/**
	 * Static and separate from the Properties, so job settings can be read and written before or
	 * without initalize.
	 */
	private static HashMap<String, String> JobSettings = new HashMap<String, String>();
	/**
	 * The caller's Properties object itself, not a copy: the constructor adds defaults to it and
	 * getContainerSettings hands the same object out.
	 */
	private final Properties containerProperties;
	private String businessPackage;
	private String businessModelPackage;
	private String databaseOwner;
	private String databaseAuditor;
	private ArrayList<String> disabledServlets;
	private ArrayList<String> jaasConfigMap;
	private List<String> chainWebAuthModules;
	private List<String> choiceWebAuthModules;
    private List<String> autoLogonJAASConfigNameList;
	private boolean useLock;

	public static String getJobSetting(String key) {
		return JobSettings.get(key);
	}

	public static void setJobSetting(String key, String value) {
		// An empty value is stored as "-", so getJobSetting returns "-" for a key set to "" and
		// null only for a key never set.
		JobSettings.put(key, "".equals(value) ? "-" : value);
	}

	public int getPassiveSessionTimeout() {
		return passiveSessionTimeout;
	}

	public void setPassiveSessionTimeout(String timeout) {
		try {
			// An unparseable or null value throws inside the try and is ignored, leaving the
			// previous timeout; "30" gives 30, while "30s" keeps the old value.
			passiveSessionTimeout = Integer.parseInt(timeout);
		} catch (Exception e) {
		}
	}

	public void setDbNode(int node) {
		this.dbNode = node;
	}

	public int getDbNode() {
		return dbNode;
	}

	private boolean entityModifiedRefresh = true;
	private boolean lockFormEntity = false;

	/**
	 * The constructor overwrites hibernateProxyLoad, disableLockTouchService and
	 * enableLightSessions with true before checking their keys, so their real defaults are true,
	 * not these initializers.
	 */
	private boolean hibernateProxyLoad = false;
	private boolean disableLockTouchService = false;
	private boolean enableMigrationService = true;
	private boolean enableLightSessions = false;
	private boolean enableAttributeMappingService = false;
	private boolean viewsContextAnalyzer = true;
	private boolean proxyMode = false;
	private boolean cbrMode = false;
	private boolean enableJavaCalendarCheckDate = false;
	private boolean enableJMSTransaction = false;
	private boolean enableUserGroupSynchronization = false;
	private boolean enableUserGroupsTransferToModel = false;
	private boolean disableColumnControl = false;
	private boolean enableAppCompatibilityCheck = false;
	private boolean enableServletHttpSessionTimeout = false;
	private boolean enableJavaXmltypeTransform = false;
	private boolean enableJavaDbmsXmlgenConvert = false;
	private boolean enableJavaDbmsLobConvert = false;
	private boolean processOnlyBindParameterFilter = false;

	public boolean isCbrMode() {
		return cbrMode;
	}

	public boolean isProxyMode() {
		return proxyMode;
	}

	public ArrayList<String> getJAASConfigName() {
		if (jaasConfigMap == null || jaasConfigMap.isEmpty()) {
			jaasConfigMap.add("CoreOracleJDBCLoginModule");
		}
		return jaasConfigMap;
	}

	public List<String> getWebAuthChainNames() {
		return chainWebAuthModules;
	}
	public List<String> getWebAuthChoiceNames() {
		return choiceWebAuthModules;
	}

	/**
	 * The list is built once and cached, so an empty result is kept and every later call throws
	 * again without asking JAASConfiguration a second time.
	 */
	public List<String> getAutoLogonJAASConfigNameList() throws RuntimeException {
		if(autoLogonJAASConfigNameList == null){
			autoLogonJAASConfigNameList = JAASConfiguration.get().createAutoLogonJAASConfigNameList(getJAASConfigName());
		}
		if(autoLogonJAASConfigNameList.isEmpty()){
			throw new RuntimeException("Auto logon not supported by '" + getJAASConfigName() + "' JAAS configuration.");
		}
		return autoLogonJAASConfigNameList;
	}

	private GlobalSettings(Properties properties) throws Exception {

		containerProperties = properties;

		String apiImplName = containerProperties.getProperty("web.api.impl");
		if (apiImplName==null) {
			apiImplName = "appserver";
		}

		// "cbr" sets both cbrMode and proxyMode, "proxy" sets only proxyMode, and a missing key
		// counts as "appserver", which sets neither.
		if ( apiImplName.equals("cbr") ) {
			cbrMode = true;
		}
		if ( apiImplName.equals("proxy") || cbrMode ) {
			proxyMode = true;
			// These values are forced before the light-session flag is read further down, so in
			// proxy mode "enable-light-sessions" is always present as "false" and
			// enableLightSessions ends up false whatever was configured.
			containerProperties.put("ignore.business.application", "true");
			containerProperties.put("enable-light-sessions", "false");
		}

		// Each block below keeps a default unless the key is present, and otherwise writes the
		// default into the properties so later lookups through getContainerSetting find it.
		businessPackage = "ru.fentetec.platform.business.app";
		if (containerProperties.containsKey("business-package")) {
			businessPackage = getRequiredContainerSetting("business-package");
		} else {
			containerProperties.put("business-package", businessPackage);
		}

		businessModelPackage = "ru.fentetec.platform.business.orm";
		if (containerProperties.containsKey("db-package")) {
			businessModelPackage = getRequiredContainerSetting("db-package");
		} else {
			containerProperties.put("db-package", businessModelPackage);
		}

		databaseOwner = "IBS";
		if (containerProperties.containsKey("db.owner")) {
			databaseOwner = getRequiredContainerSetting("db.owner");
		} else {
			containerProperties.put("db.owner", databaseOwner);
		}

		databaseAuditor = "AUD";
		if (containerProperties.containsKey("db.auditor")) {
			databaseAuditor = getRequiredContainerSetting("db.auditor");
		} else {
			containerProperties.put("db.auditor", databaseAuditor);
		}

		// Version checking is on by default; a present key turns it on only for "1" or "true", so
		// any other value, such as "yes", disables it.
		useLock = true;
		if (containerProperties.containsKey("object.version.check")) {
			useLock = isContainerSettingEnabled("object.version.check");
		} else {
			containerProperties.put("object.version.check", useLock);
		}

		// Inverted check: refresh stays on unless the key is exactly "0" or "false", so a missing
		// key or "yes" both leave it on.
		entityModifiedRefresh = !isContainerSettingDisabled("entities.modified.refresh");
		lockFormEntity = isContainerSettingEnabled("lock.form.entity");

		hibernateProxyLoad = true;
		if (containerProperties.containsKey("hibernate.entity.load")) {
			hibernateProxyLoad = isContainerSettingEnabled("hibernate.entity.load");
		} else {
			containerProperties.put("hibernate.entity.load", hibernateProxyLoad);
		}

		disableLockTouchService = true;
		if (containerProperties.containsKey("disable-lock-touch-service")) {
			disableLockTouchService = isContainerSettingEnabled("disable-lock-touch-service");
		} else {
			containerProperties.put("disable-lock-touch-service", disableLockTouchService);
		}
		
		enableLightSessions = true;
		if (containerProperties.containsKey("enable-light-sessions")) {
			enableLightSessions = isContainerSettingEnabled("enable-light-sessions");
		} else {
			containerProperties.put("enable-light-sessions", enableLightSessions);
		}

		enableUserGroupSynchronization = isContainerSettingEnabled("enable-user-group-synchronization");
		enableUserGroupsTransferToModel = isContainerSettingEnabled("enable-user-groups-transfer-to-model");

		// String defaults written for keys that no field here caches; other code is expected to
		// read them through getContainerSetting or getContainerSettingInt.
		if (!containerProperties.containsKey("stdio.def_slash")) {
			containerProperties.put("stdio.def_slash", "/");
		}
		if (!containerProperties.containsKey("object.version.repeats")) {
			containerProperties.put("object.version.repeats", "5");
		}
		if (!containerProperties.containsKey("lock.count")) {
			containerProperties.put("lock.count", "10");
		}
		if (!containerProperties.containsKey("lock.sleep")) {
			containerProperties.put("lock.sleep", "100");
		}
		if (!containerProperties.containsKey("session.packages.clear")) {
			containerProperties.put("session.packages.clear", "false");
		}
		if (!containerProperties.containsKey("oracle.statement.cache.size")) {
			containerProperties.put("oracle.statement.cache.size", "200");
		}

		// Unlike the blocks above, no default is written back: a missing key leaves the field at
		// its initializer, true.
		if (containerProperties.containsKey("enable-migration-service")) {
			enableMigrationService = isContainerSettingEnabled("enable-migration-service");
		}

		enableAttributeMappingService = isContainerSettingEnabled("enable-attribute-mapping-service");
		viewsContextAnalyzer = !isContainerSettingDisabled("views.context.analyzer");

		serverUID = containerProperties.getProperty("server.uid");

		// The comma-separated lists are parsed once here; later changes to these properties do not
		// reach the cached lists.
		jaasConfigMap =  fillJaasSettings();
		chainWebAuthModules = fillWebAuthSettings("core.web.auth.chain.names");
		choiceWebAuthModules = fillWebAuthSettings("core.web.auth.choice.names");
		disabledServlets = fillDisabledServlets();

		enableJavaCalendarCheckDate = isContainerSettingEnabled("enable-java-calendar-check-date");
		enableJMSTransaction = isContainerSettingEnabled("enable-jms-transaction");
		disableColumnControl = isContainerSettingEnabled("disable-column-control");
		enableAppCompatibilityCheck = isContainerSettingEnabled("enable-app-compatibility-check");
		enableServletHttpSessionTimeout = isContainerSettingEnabled("enable-servlet-http-session-timeout");
		enableJavaXmltypeTransform = isContainerSettingEnabled("enable-java-xmltype-transform");
		enableJavaDbmsXmlgenConvert = isContainerSettingEnabled("enable-java-dbmsxmlgen-convert");
		enableJavaDbmsLobConvert = isContainerSettingEnabled("enable-java-dbmslob-convert");
		processOnlyBindParameterFilter = isContainerSettingEnabled("process.only.bindparameter.filter");

		// Runs at the end, after every field except nlsDoubleConversion is set, and
		// NlsDoubleConversion.create receives this while the instance is not yet reachable through
		// get().
		EventListeners.get().initialize();

		nlsDoubleConversion = NlsDoubleConversion.create(this);
	}

	private ArrayList<String> fillDisabledServlets() {
		ArrayList<String> result = new ArrayList<String>();
		String property = containerProperties.getProperty("disabled-servlets");//$NON-NLS-1$
		// Entries are trimmed but empty ones are kept, so "a, ,b" yields "a", "" and "b".
		String[] tmp = property!=null ? property.split(","):new String[0];
		for (String string : tmp) {
			result.add(string.trim());
		}
		return result;
	}

	private ArrayList<String> fillJaasSettings() {
		ArrayList<String> result = new ArrayList<String>();
		String property = containerProperties.getProperty("core.jaas.config.name");//$NON-NLS-1$
		// Without the property the result holds the single default login module name; with it,
		// entries are trimmed and empty ones kept.
		String[] tmp = property!=null ? property.split(","):new String[]{"CoreOracleJDBCLoginModule"};
		for (String string : tmp) {
			result.add(string.trim());
		}
		return result;
	}

	private List<String> fillWebAuthSettings(String setting) {
		LinkedList<String> result = new LinkedList<String>();
		String property =containerProperties.getProperty(setting);
		if (property != null) {
			// Unlike the two fill methods above, blank entries are dropped: " a,,b " yields "a"
			// and "b", and a missing property gives an empty list.
			for (String string: property.split(",")) {
				string = string.trim();
				if ( !string.isEmpty() ) {
					result.add(string.trim());
				}
			}
		}
		return result;
	}

	/**
	 * Throws a RuntimeException naming the key when getProperty returns null, so callers use it
	 * for settings that have no fallback.
	 */
	public String getRequiredContainerSetting(String key) {
		String value = containerProperties.getProperty(key);
		if (value == null) {
			throw new RuntimeException("Required setting " + key + " is missing");
		}
		return value;
	}

	public boolean hasContainerSetting(String key) {
		return containerProperties.containsKey(key);
	}

	public String getContainerSetting(String key) {
		return containerProperties.getProperty(key);
	}

	/**
	 * Returns def when the key is missing, empty or not a number: "15" gives 15, while "" or "x"
	 * gives def.
	 */
	public int getContainerSettingInt(String key, int def) {
		int res = def;
		try {
			String s = getContainerSetting(key);
			if ( s != null && !s.isEmpty() ) {
				res = Integer.parseInt(s);
			}
		} catch (Exception e) {
		} 
		return res;
	}

	/**
	 * True only for "1" or any case of "true"; a missing key gives false.
	 */
	public boolean isContainerSettingEnabled(String key) {
		String setting = containerProperties.getProperty(key);
		return "1".equals(setting) || "true".equalsIgnoreCase(setting);
	}

	/**
	 * Not the negation of isContainerSettingEnabled: a missing key or a value like "yes" is
	 * neither enabled nor disabled.
	 */
	public boolean isContainerSettingDisabled(String key) {
		String setting = containerProperties.getProperty(key);
		return "0".equals(setting) || "false".equalsIgnoreCase(setting);
	}

	/**
	 * Returns the live object, so changes made through it are visible to every accessor here.
	 */
	public Properties getContainerSettings() {
		return containerProperties;
	}

	public String getBusinessPackage() {
		return businessPackage;
	}

	public String getBusinessModelPackage() {
		return this.businessModelPackage;
	}

	public boolean isUseLock() {
		return useLock;
	}

	public boolean isViewsContextAnalyzer() {
		return viewsContextAnalyzer;
	}


	// Имя владельца схемы БД
	public String getDbOwnerName() {
		// Only the owner name is upper-cased; "ibs" gives "IBS", while getDbAuditorName returns
		// the auditor exactly as configured.
		return databaseOwner.toUpperCase();
	}

	public String getDbAuditorName() {
		return this.databaseAuditor;
	}

	public boolean getDisableLockTouchService() {
		return disableLockTouchService;
	}

	public boolean getEnableMigrationService() {
		return enableMigrationService;
	}

	public boolean getEnableLightSessions() {
		return enableLightSessions;
	}

	public boolean getEnableAttributeMappingService() {
		return enableAttributeMappingService;
	}

    public boolean getEnableJavaCalendarCheckDate() {
		return enableJavaCalendarCheckDate;
	}

	public void setEnableJavaCalendarCheckDate(boolean value) {
		enableJavaCalendarCheckDate = value;
	}

    public boolean getEnableJMSTransaction() {
		return enableJMSTransaction;
	}

	public boolean getEnableJavaXmltypeTrasform() {
		return enableJavaXmltypeTransform;
	}

	public void setEnableJavaXmltypeTrasform(boolean value) {
		enableJavaXmltypeTransform = value;
	}

	public boolean getEnableJavaDbmsXmlgenConvert() {
		return enableJavaDbmsXmlgenConvert;
	}

	public void setEnableJavaDbmsXmlgenConvert(boolean value) {
		enableJavaDbmsXmlgenConvert = value;
	}

	public boolean getEnableJavaDbmsLobConvert() {
		return enableJavaDbmsLobConvert;
	}

	public void setEnableJavaDbmsLobConvert(boolean value) {
		enableJavaDbmsLobConvert = value;
	}

	public boolean isProcessOnlyBindParameterFilter() {
		return processOnlyBindParameterFilter;
	}

	public void setProcessOnlyBindParameterFilter(boolean processOnlyBindParameterFilter) {
		this.processOnlyBindParameterFilter = processOnlyBindParameterFilter;
	}

	/**
	 * Reads through SettingsDataAccess rather than the container properties, and returns null when
	 * no such setting exists there.
	 */
	public String getSystemSettingsValue(String key) {
		Setting setting = SettingsDataAccess.getInstance().getSetting(key);

		if (setting == null) return null;

		return setting.getValue();
	}

	public boolean isEntityModifiedRefresh() {
		return entityModifiedRefresh;
	}

	public boolean isLockFormEntity() {
		return lockFormEntity;
	}

	public boolean isHibernateProxyLoad() {
		return hibernateProxyLoad;
	}

	public String getServerUID() {
		return serverUID;
	}

	public NlsDoubleConversion getNlsDoubleConversion() {
		return nlsDoubleConversion;
	}

	public boolean getEnableUserGroupSynchronization() {
		return enableUserGroupSynchronization;
	}

	private boolean firstUserGroupSynchronizationLicenseError = true;

	/**
	 * Skips the license check entirely when the feature is off; otherwise the flag is returned
	 * only if checkUserGroupLicense throws no RuntimeException.
	 */
	public boolean checkLicenseAndGetEnableUserGroupSynchronization() {

		if(!enableUserGroupSynchronization) {
			return enableUserGroupSynchronization;
		}

		InitSessionLevel initializationLevel = null;
		try {
			// Предварительно выставляем уровень без инициализации сессии
			initializationLevel = ConnectionService.get().getRequiredInitializationLevel();
			// The current level is saved before it is lowered, and the finally block restores it
			// on both the success and the failure path.
			ConnectionService.get().setRequiredInitializationLevel(InitSessionLevel.WITHOUT_INITIALIZATION);

			LicensingDataAccess.getInstance().checkUserGroupLicense();

		} catch (RuntimeException e) {
			// Only the first failure on this instance is logged as an error; later ones are logged
			// as warnings, and each failure returns false.
			if(firstUserGroupSynchronizationLicenseError) {
				logger.error(e.getMessage());
				firstUserGroupSynchronizationLicenseError = false;
			}
			else {
				logger.warn(e.getMessage());
			}
			return false;

		} finally {
			ConnectionService.get().setRequiredInitializationLevel(initializationLevel);
		}

		return enableUserGroupSynchronization;
	}

	public boolean getEnableUserGroupsTransferToModel() {
		return enableUserGroupsTransferToModel;
	}

	@Deprecated
	public boolean isDisableСolumnСontrol() {
		return disableColumnControl;
	}

	public boolean isEnableAppCompatibilityCheck() {
		return enableAppCompatibilityCheck;
	}

	public boolean isEnableServletHttpSessionTimeout() {
		return enableServletHttpSessionTimeout;
	}

	public ArrayList<String> getDisabledServlets() {
		return disabledServlets;
	}
}
