package ru.fentetec.platform.core.container.security.orm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Свойства пользователя, задаваемые в виде списка ключевых слов (возможно со значением), разделённых символом "|"
 */
public class UserProperties {

	private Map<String, String> properties;

	private static final String DML = "|";

	public UserProperties() {
		this.properties = new HashMap<>();
	}

	public UserProperties(String properties) {

		// Splits on bars, drops empty pieces, then splits on whitespace: "|PROFILE X|ADMIN|" gives
		// PROFILE to "X" and ADMIN to "". For a repeated key the first occurrence wins.
		this.properties =
		Arrays.stream(StringUtils.defaultString(properties).split("\\|")).filter(s -> !StringUtils.isEmpty(StringUtils.defaultString(s).replace(DML, ""))).map(s -> StringUtils.defaultString(s).replace(DML, "").split("\\s+"))
		.collect(Collectors.toMap(s -> s[0], s -> s.length > 1 ? s[1] : "", (a, b) -> a));

	}

	public boolean hasProperty(UserProperty property) {
		return properties.containsKey(property.name);
	}

	public String getValue(UserProperty property) {
		return properties.get(property.name);
	}

	public void add(UserProperty property) {
		add(property, null);
	}

	public void add(UserProperty property, String value) {
		properties.put(property.name, value);
	}

	@Override
	public String toString() {
		// Entries are sorted, so output is stable; blank values print the key alone.
		String result = DML + properties.entrySet().stream().map(
				e -> StringUtils.isBlank(e.getValue()) ? e.getKey() :
				e.getKey() + " " + e.getValue()
			).sorted().collect(Collectors.joining(DML));
		// A trailing bar only when non-empty: an empty map yields "|".
		if (properties.size() > 0) {
			result += DML;
		}
		return result;
	}
}
