/*
 * Feeds Hibernate mapping resources into a SessionFactoryConfiguration. readMappings finds every
 * copy of a list resource (META-INF/mappings.lst by default) through the thread context class
 * loader and reads each copy line by line as UTF-8. It merges the lines without duplicates, sorts
 * them and loads each named resource through configuration.loadMappingResource.
 * processMappingAsString adds one mapping supplied as XML text, and all failures surface as
 * RuntimeException.
 */
package ru.fentetec.platform.hibernate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class HibernateMapReader {

	public static final String MAPPING_RESOURCE = "META-INF/mappings.lst";
	
	private final static ILogger LOG = Logger.getLogger(HibernateMapReader.class);

	private final SessionFactoryConfiguration configuration;
	
	 
	public HibernateMapReader(SessionFactoryConfiguration configuration) {
		this.configuration = configuration;
	}

	public void readMappings() {
		readMappings(MAPPING_RESOURCE);
	}

	public void processMappingAsString(String xml) {
		try {
			configuration.addDocument(xml);
		} catch (Exception e) {
			throw new RuntimeException("Unable parse xml string", e);
		}
	}

	public void readMappings(String resourceName) {
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			Enumeration<URL> resources = classLoader.getResources(resourceName);
			// Finding no copies is not an error: a warning is logged and nothing is loaded.
			if (!resources.hasMoreElements()) {
				LOG.warn(String.format("No one resource %s is found", resourceName));
			} else {
				LOG.info("Processing mapping resources:");
				List<URL> urls = new ArrayList<URL>();
				while (resources.hasMoreElements()) {
					URL url = resources.nextElement();
					urls.add(url);
					LOG.info(url.toExternalForm());
				}
				processMappingResources(readMappingResources(urls.toArray(new URL[0])));
			} 
			
		} catch (Exception e) {
			throw new RuntimeException("Unable to read Hibernate mappings", e);
		}
	}

	private String[] readMappingResources(URL[] resourceUrls) throws Exception {
		List<String> list = new ArrayList<String>();
		for (URL url : resourceUrls) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
				String resourceName;
				while ((resourceName = reader.readLine()) != null) {
					// Lines are not trimmed, so a name repeated across list files loads once, but
					// names differing only by spaces count as distinct.
					if (!list.contains(resourceName)) {
						list.add(resourceName);
					}
				}
			} finally {
				if (reader != null)
					reader.close();
			}
		}
		String[] array = list.toArray(new String[0]);
		// Sorting fixes load order by name regardless of classpath order; for example, lists
		// giving b.hbm.xml then a.hbm.xml load a.hbm.xml first.
		Arrays.sort(array);
		return array;
	}

	private void processMappingResources(String[] resourceNames) throws Exception {
		for (String resourceName : resourceNames) {
			loadMappingResource(resourceName);
		}
	}

	public void loadMappingResource(String resourceName) throws Exception {
		LOG.info("Loading mapping resource " + resourceName);
		configuration.loadMappingResource(resourceName);
	}


}
