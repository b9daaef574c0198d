/*
 * Replaces the JVM-wide JAAS Configuration with one built from the properties of
 * jaas-settings.xml, where keys are grouped by the text before their first dot into named
 * configurations, each with one REQUIRED login module. Every group whose module class is the NTLM
 * login module also gets a copy using the NTLM protocol module, stored under a derived unique name
 * that createAutoLogonJAASConfigNameList maps to. Names not found here fall back to the
 * configuration installed before initialize. initialize must run before get or getInstance, and
 * deinitialize clears the singleton and reinstalls the earlier configuration.
 */
package ru.fentetec.platform.jaas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import ru.fentetec.platform.configuration.Configurator;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Расширение JAAS конфигурации.
 * 
 * 
 */
public class JAASConfiguration extends Configuration implements IJAASConfiguration {
	private static final ILogger LOGGER = Logger.getLogger(JAASConfiguration.class);
	private static final String JAAS_SETTINGS_FILE_NAME = "jaas-settings.xml";

	private static final String MODULE_CLASS_PROPERTY_NAME = "login-module-class";
	private static final String NTLM_LOGIN_MODULE_CLASS_NAME = "ru.fentetec.platform.jaas.ntlm.NTLMLoginModule";
	private static final String NTLM_PROTOCOL_LOGIN_MODULE_CLASS_NAME = "ru.fentetec.platform.jaas.ntlm.NTLMProtocolLoginModule";
	private static final String AUTO_LOGON_POSTFIX = "-AutoLogon";
	/**
	 * Exclusive bound for the random suffix, so suffixes run from 0 to 1073741823.
	 */
	private static final int MAX_RANDOM = 1073741824;

	/**
	 * Set only at the end of initialize and cleared by deinitialize; the static accessors throw
	 * while it is null.
	 */
	private static JAASConfiguration INSTANCE;

	private Map<String, AppConfigurationEntry[]> config;
	/**
	 * Maps each NTLM configuration name to the key its auto-logon copy was stored under in config.
	 */
	private Map<String, String> autoLogonJAASConfigNames;
	/**
	 * Configuration installed before this one; it is the lookup fallback and is restored on
	 * deinitialize, and it may be null.
	 */
	private Configuration systemConf;

	JAASConfiguration() {
		super();
	}

	static synchronized JAASConfiguration getInstance() {
		if (INSTANCE == null) {
			throw new IllegalStateException("JAASConfiguration not initialized!");
		}
		return INSTANCE;
	}

	public static synchronized IJAASConfiguration get() {
		return getInstance();
	}

	synchronized void initialize() {
		// A later call, even on a new instance, leaves the installed configuration alone, and that
		// new object stays uninitialized.
		if (INSTANCE != null) {
			return;
		}

		config = new HashMap<>();
		autoLogonJAASConfigNames = new HashMap<>();

		Configuration c = null;
		try {
			// Read before setConfiguration(this) below, otherwise it would return this object and
			// the fallback in getAppConfigurationEntry would call itself.
			c = Configuration.getConfiguration();
		} catch (Exception ignore) {
			LOGGER.debug("System JAAS configuration not found");
		}
		systemConf = c;

		initConfig();

		LOGGER.debug("try set system default configuration.");
		Configuration.setConfiguration(this);

		INSTANCE = this;
	}

	synchronized void deinitialize() {
		INSTANCE = null;
		if (systemConf != null) {
			Configuration.setConfiguration(systemConf);
		}
		systemConf = null;
		autoLogonJAASConfigNames = null;
		config = null;
	}

	@SuppressWarnings("rawtypes")
	private void initConfig() {
		LOGGER.debug("try init Core JAAS configuration.");
		Properties props = Configurator.getPropertySettings(JAAS_SETTINGS_FILE_NAME);

		if (props != null) {
			Map<String, Map<String, String>> jaasTmpProps = new HashMap<>();
			for (Iterator i = props.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				// Splits at the first dot: "Main.login-module-class" gives tag "Main" and option
				// "login-module-class", while "a.b.c" gives tag "a" with option "b.c"; a key
				// without a dot aborts initialization.
				int dotIndex = key.indexOf('.');
				if (dotIndex < 0) {
					throw new RuntimeException("Property " + key + " must be of the format <config name>.*");
				}
				String tag = key.substring(0, dotIndex);
				String name = key.substring(dotIndex + 1);
				Map<String, String> jaasProperties = jaasTmpProps.get(tag);
				if (jaasProperties == null) {
					jaasProperties = new HashMap<>();
					jaasTmpProps.put(tag, jaasProperties);
				}
				jaasProperties.put(name, props.getProperty(key));
			}

			Map<String, AppConfigurationEntry[]> autoLogonJAASConfigEntries = new HashMap<>();

			for (Map.Entry<String, Map<String, String>> entry : jaasTmpProps.entrySet()) {
				String tag = entry.getKey();
				Map<String, String> jaasProperties = entry.getValue();

				// Removing the module class keeps it out of the options handed to the login
				// module; a tag without it aborts initialization.
				String moduleClass = jaasProperties.remove(MODULE_CLASS_PROPERTY_NAME);
				if (moduleClass == null) {
					throw new RuntimeException("Property '" + MODULE_CLASS_PROPERTY_NAME
							+ "' must be set for configuration '" + tag + "'.");
				}

				// Добавляем ЦК в конфигурацию.
				config.put(tag, createEntries(moduleClass, jaasProperties));

				LOGGER.debug("Add JAAS configuration Name=[" + tag + "], LoginModule=[" + moduleClass + "]");

				// Если конфигурация с NTLM, то создаем для нее AutoLogon.
				if (NTLM_LOGIN_MODULE_CLASS_NAME.equals(moduleClass)) {
					// Uses the same options map as the regular entry for this tag.
					autoLogonJAASConfigEntries.put(tag, createEntries(NTLM_PROTOCOL_LOGIN_MODULE_CLASS_NAME,
							jaasProperties));
				}
			}

			Random random = new Random();

			for (Map.Entry<String, AppConfigurationEntry[]> entry : autoLogonJAASConfigEntries.entrySet()) {
				String name = entry.getKey();
				String autoLogonNamePattern = name + AUTO_LOGON_POSTFIX;
				String autoLogonName = autoLogonNamePattern;

				// For tag "Main" the first choice is "Main-AutoLogon"; if a configured tag or an
				// earlier auto-logon name already holds it, names such as "Main-AutoLogon-42" are
				// tried until one is free.
				while (config.containsKey(autoLogonName)) {
					autoLogonName = autoLogonNamePattern + "-" + Integer.toString(random.nextInt(MAX_RANDOM));
				}

				config.put(autoLogonName, entry.getValue());
				autoLogonJAASConfigNames.put(name, autoLogonName);
			}
		} else {
			LOGGER.error("JAAS configuration properties not found in " + JAAS_SETTINGS_FILE_NAME + " file.");
		}
	}

	private static AppConfigurationEntry[] createEntries(String moduleClass, Map<String, String> jaasProperties) {
		return new AppConfigurationEntry[] { new AppConfigurationEntry(moduleClass,
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, jaasProperties) };
	}

	/** {@inheritDoc} */
	@Override
	public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		// The field is read once, so a concurrent deinitialize cannot null it between the check
		// and the lookup.
		Map<String, AppConfigurationEntry[]> current = config;
		AppConfigurationEntry[] entries = current == null ? null : current.get(name);
		if (entries != null) {
			LOGGER.debug("Configuration " + name + " found.");
			return entries;
		}

		LOGGER.debug("Configuration " + name + " not found. try call to system configuration.");
		return systemConf == null ? null : systemConf.getAppConfigurationEntry(name);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> createAutoLogonJAASConfigNameList(List<String> jaasConfigNameList) {
		List<String> autoLogonJAASConfigNameList = new ArrayList<>();
		// Names without an auto-logon copy are skipped, so the result keeps the input order, may
		// be shorter, and is empty when none match.
		for (String name : jaasConfigNameList) {
			String autoLogonName = autoLogonJAASConfigNames.get(name);
			if (autoLogonName != null) {
				autoLogonJAASConfigNameList.add(autoLogonName);
			}
		}
		return autoLogonJAASConfigNameList;
	}
}
