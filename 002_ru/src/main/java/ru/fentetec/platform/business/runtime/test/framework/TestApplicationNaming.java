/*
 * Maps class ids to DAO class names for tests: ids listed in test.classes in the settings file
 * resolve to TestDAO, and every other id resolves to BusinessDAO.
 */
package ru.fentetec.platform.business.runtime.test.framework;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import ru.fentetec.platform.business.runtime.dao.BusinessDAO;
import ru.fentetec.platform.business.runtime.dao.naming.BusinessApplicationNaming;
import ru.fentetec.platform.configuration.Configurator;

public class TestApplicationNaming extends BusinessApplicationNaming {

	static final Map<String, String> classes = new HashMap<String, String>();

	static {
		Properties props = Configurator.getPropertySettings(DB.SETTINGS_FILE_NAME);
		if (props != null) {
			String s = props.getProperty("test.classes", "");
			// Entries are trimmed and blanks are dropped, so "a, b,,c" yields a, b and c; a
			// missing file or property leaves the map empty.
			for (String id : s.split(",")) {
				id = id.trim();
				if (!id.isEmpty()) {
					classes.put(id, TestDAO.class.getName());
				}
			}
		}
	}

	@Override
	public String lookup(String id) {
		return classes.getOrDefault(id, BusinessDAO.class.getName());
	}

}
