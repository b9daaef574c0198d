/*
 * Builds a map from alias to pooled DataSource out of the pool settings properties and serves it
 * both by direct alias lookup and as a JNDI object factory. The map is built lazily on first use.
 * Property keys are grouped by the text before their first dot, giving one Properties set per
 * pool. Each set goes to the subclass's createPool. Subclasses also supply the key prefix, and can
 * use configurePool and the setProperty helpers to apply settings. Each created pool is stored
 * under the alias it reports and is also rebound in JNDI under that alias.
 */
package ru.fentetec.platform.core.dao.datasource;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import ru.fentetec.platform.core.dao.datasource.impl.DataSourceMap;
import ru.fentetec.platform.core.dao.datasource.impl.DataSourceUtil;
import ru.fentetec.platform.core.dao.datasource.impl.ObjectNotFoundException;
import ru.fentetec.platform.core.dao.event.ContainerShutdownEventListener;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public abstract class AbstractDataSourceLookup<T extends PoolDataSourceFacade> implements DataSourceLookup, ObjectFactory, ContainerShutdownEventListener {
	private static final ILogger LOGGER = Logger.getLogger(AbstractDataSourceLookup.class);

	/**
	 * Because the field is static, it is shared by every subclass, and whichever lookup is asked
	 * first builds the map for all of them. It is volatile so the double-checked locking in
	 * getDataSource and getObjectInstance sees a fully built map.
	 */
	protected static volatile Map<String, DataSource> dsMap = null;
	protected static InitialContext context = null;

	@Override
	public DataSource getDataSource(String alias) throws ObjectNotFoundException {
		if (dsMap == null) {
			synchronized (AbstractDataSourceLookup.class) {
				if (dsMap == null) {
					configurePools();
				}
			}
		}
		// An alias is missing both when no settings named it and when its pool failed to
		// configure, because failed pools are logged and left out of the map.
		if (! dsMap.containsKey(alias)) {
			throw new ObjectNotFoundException("Data source '" + alias + "' not found");
		}

		return dsMap.get(alias);
	}

	/**
	 * Called only while dsMap is null and under the class lock. The map is assigned at the very
	 * end, so readers never see it half filled.
	 */
	private void configurePools() {
		Properties props = DataSourceUtil.getProperties();
		Map<String, DataSource> map = new DataSourceMap();

		// Loading a driver class by name lets it register itself with DriverManager. A driver
		// absent from the classpath only produces a warning.
		loadDriver("oracle.jdbcftc.CoreConnectionDriver");
		loadDriver("oracle.jdbc.OracleDriver");

		Map<String, Properties> poolTmpProps = new HashMap<>();
		Iterator<?> allPropertyKeysIterator = props.keySet().iterator();
		while (allPropertyKeysIterator.hasNext()) {
			String key = (String) allPropertyKeysIterator.next();
			String value = props.getProperty(key);
			int separatorIndex;
			// The tag is everything before the first dot of the whole key, and the name is
			// everything after it. With prefix "pool", the key "pool1.alias" gives tag "pool1" and
			// name "alias". Keys without the prefix, or whose first dot is at index 0 or missing,
			// are logged and skipped.
			if (!key.startsWith(getPropertiesPrefix()) || (separatorIndex = key.indexOf(".")) <= 0) {
				LOGGER.error(String.format("Connection pool property '%s' ignored: property should be of the format '%s*.*'", key, getPropertiesPrefix()));
				continue;
			}

			String tag = key.substring(0, separatorIndex);
			String name = key.substring(separatorIndex + 1);

			Properties poolProperties = poolTmpProps.get(tag);
			if (poolProperties == null) {
				poolProperties = new Properties();
				poolTmpProps.put(tag, poolProperties);
			}

			// The values of user and password are kept out of the trace log.
			if (LOGGER.isTraceEnabled() && !"user".equalsIgnoreCase(name) && !"password".equalsIgnoreCase(name)) {
				LOGGER.trace(key + " = " + value);
			}

			poolProperties.put(name, value);
		}

		for (Iterator<String> tags = poolTmpProps.keySet().iterator(); tags.hasNext();) {
			String tag = tags.next();
			try {
				// A failure in one pool is logged and the loop moves on, so the other pools still
				// load.
				PoolDataSourceFacade poolDataSource = createPool(tag, poolTmpProps.get(tag));
				// The key is the alias the pool reports, not its tag, so two tags with the same
				// alias leave only one entry. DataSourceMap.put also wraps the pool before storing
				// it.
				map.put(poolDataSource.getAlias(), poolDataSource);
				try {
					// JNDI errors are logged only at debug level and do not remove the pool from
					// the map. The context is created once and kept in the static field.
					if (context == null) {
						context = new InitialContext();
					}
					// JNDI receives the unwrapped pool, while the map holds the DataSourceMap
					// wrapper.
					context.rebind(poolDataSource.getAlias(), poolDataSource);
				} catch (Exception e) {
					LOGGER.debug("Error while initializing JNDI connection pool: " + e.getMessage());
				}
			} catch (Exception e) {
				LOGGER.error("Error while configurating pool '" + tag + "': ", e);
			}
		}
		dsMap = map;
	}
	
	protected abstract String getPropertiesPrefix();
	
	protected abstract T createPool(String tag, Properties poolProperties) throws Exception;

	/**
	 * Every setting here goes through setRequiredProperty. Alias has an empty-string default, so a
	 * missing alias sets "" instead of failing. Any other missing key throws a RuntimeException
	 * naming it, and a non-numeric count or timeout fails in Integer.parseInt.
	 */
	protected void configurePool(T pool, Properties poolProperties) throws Exception {
		setRequiredProperty(poolProperties, "alias", "", pool::setAlias, String::toString);
		setRequiredProperty(poolProperties, "factory-class", null, pool::setConnectionFactoryClassName, String::toString);
		setRequiredProperty(poolProperties, "driver-url", null, pool::setURL, String::toString);
		setRequiredProperty(poolProperties, "user", null, pool::setUser, String::toString);
		setRequiredProperty(poolProperties, "password", null, pool::setPassword, String::toString);
		setRequiredProperty(poolProperties, "initial-connection-count", null, pool::setInitialPoolSize, Integer::parseInt);
		setRequiredProperty(poolProperties, "minimum-connection-count", null, pool::setMinPoolSize, Integer::parseInt);
		setRequiredProperty(poolProperties, "maximum-connection-count", null, pool::setMaxPoolSize, Integer::parseInt);
		setRequiredProperty(poolProperties, "inactive-connection-timeout", null, pool::setInactiveConnectionTimeout, Integer::parseInt);
		setRequiredProperty(poolProperties, "timeout-check-interval", null, pool::setTimeoutCheckInterval, Integer::parseInt);
	}

	private static void loadDriver(String className) {
		try {
			Class.forName(className);
		} catch (ClassNotFoundException e) {
			LOGGER.warn("Class not found: " + className);
		}
	}

	/**
	 * Passes a handler that throws only when the key is absent and the default is null.
	 */
	protected static <T> void setRequiredProperty(Properties poolProperties, String propertyName, T defaultValue, Consumer<T> methodSetter, Function<String, T> mapper) {
		setProperty(poolProperties, propertyName, defaultValue, methodSetter, mapper, () -> {
				throw new RuntimeException("'" + propertyName + "' property must be defined");
		});
	}

	protected static <T> void setProperty(Properties poolProperties, String propertyName, T defaultValue, Consumer<T> methodSetter, Function<String, T> mapper) {
		setProperty(poolProperties, propertyName, defaultValue, methodSetter, mapper, null);
	}

	/**
	 * Precedence: a present value is converted by mapper and set. Otherwise a non-null default is
	 * set. Otherwise the handler runs, and with no handler nothing is set.
	 */
	protected static <T> void setProperty(Properties poolProperties, String propertyName, T defaultValue, Consumer<T> methodSetter, Function<String, T> mapper, Runnable noPropertyHandler) {
		String property = poolProperties.getProperty(propertyName);
		if (property != null) {
			methodSetter.accept(mapper.apply(property));
		} else if (defaultValue != null) {
			methodSetter.accept(defaultValue);
		} else if (noPropertyHandler != null) {
			noPropertyHandler.run();
		}
	}

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
		// The pool is found by the content of the Reference's "alias" address. Unlike
		// getDataSource, an unknown alias returns null instead of throwing.
		Reference ref = (Reference) obj;
		if (dsMap == null) {
			synchronized (AbstractDataSourceLookup.class) {
				if (dsMap == null) {
					configurePools();
				}
			}
		}
		return dsMap.get(ref.get("alias").getContent());
	}
}
