package ru.fentetec.platform.compiler.orm.hbm2java;

import java.util.Map;

/**
 * Root of the renderers: type and scope look-ups shared by every renderer. The configurator
 * handling and output helpers are supplied by BasicRenderer, the render method by each concrete
 * renderer.
 */
public abstract class AbstractRenderer implements Renderer {

	protected AbstractRenderer() {
	}

	/**
	 * The Java type a field is generated with: the referenced class for a reference stored as a
	 * value (meta "reference_class"), the mapped class when the field's type is one, else the
	 * field's own type.
	 */
	public static String getTrueTypeName(Field field, Map<String, ClassMapping> class2classmap) {
		String ref = field.getMetaAsString("reference_class");
		// A non-empty reference_class wins over the field's own type and is returned trimmed.
		if (!ref.isEmpty()) {
			return ref.trim();
		}
		String type = field.getClassType() != null ? field.getClassType().getFullyQualifiedName() : field.getType();
		// Without a type or a class map, the raw type is returned, which may be null.
		if (type != null && class2classmap != null) {
			ClassMapping mapping = class2classmap.get(type);
			if (mapping != null && mapping.getCanonicalName() != null) {
				return mapping.getCanonicalName();
			}
		}
		return type;
	}

	/**
	 * Access modifier of a generated member: the field's meta value (e.g. "scope-get"), else the
	 * default.
	 */
	protected String getFieldScope(Field field, String scopeMeta, String defaultScope) {
		// A meta value of blanks only falls back to the default.
		String scope = field.getMetaAsString(scopeMeta).trim();
		return scope.isEmpty() ? defaultScope : scope;
	}

	/**
	 * Text as javadoc lines: each line indented by indent spaces and prefixed with " * ", each
	 * ending with a line break. An empty text gives one empty javadoc line.
	 */
	protected String toJavaDoc(String text, int indent) {
		StringBuilder pad = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			pad.append(' ');
		}
		StringBuilder sb = new StringBuilder();
		// A null text counts as empty. The -1 limit keeps trailing empty lines, so "a\n" gives two
		// javadoc lines, "a" and an empty one.
		String[] lines = (text == null ? "" : text).split("\r?\n", -1);
		for (String line : lines) {
			sb.append(pad).append(" * ").append(line.replace("*/", "* /")).append('\n');
		}
		return sb.toString();
	}
}
