/*
 * Helpers for IDoc type metadata: struct names built through SapIDocsNamingUtils, a one-line
 * display string, in-place sorting of type lists, loading metadata from JSON with Gson, and
 * clamping long occurrence bounds to int. The load overloads chain from a stream with UTF-8 as
 * default, to a stream with a named charset, to a Reader. The Reader version parses the JSON,
 * closes the reader, rejects results without a name, and then links segments to their parents.
 */
package com.valtano.transform.rep.idocs;

import com.google.gson.Gson;
import com.valtano.transform.rep.Messages;
import com.valtano.util.StringUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.talend.sap.impl.model.idoc.SAPIDocTypeMetadata;
import org.talend.sap.model.idoc.ISAPIDocType;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.ISAPSegment;

public class SapIDocsUtils {

	/**
	 * Only static methods, so no instances are made.
	 */
	private SapIDocsUtils() {
	}
	
	public static String toIDocStructName(ISAPIDocType idocType) {
		return SapIDocsNamingUtils.toIDocStructName(idocType.getName(), idocType.getExtensionName());
	}
	
	public static String toSegmentStructName(ISAPSegment segment) {
		return SapIDocsNamingUtils.toValidStructName(segment.getDefinitionName());
	}
	
	/**
	 * Extension is skipped only when null, while description and release are skipped when blank;
	 * e.g. name "ORDERS05", extension "ZX", blank description, release "700" gives "ORDERS05.ZX
	 * [700]".
	 */
	public static String toDocString(ISAPIDocType idocType) {
		StringBuilder sb = new StringBuilder();
		sb.append(idocType.getName());
		if (idocType.getExtensionName() != null) {
			sb.append(".").append(idocType.getExtensionName());
		}
		if (StringUtils.isNotBlank(idocType.getDescription())) {
			sb.append(" - ").append(idocType.getDescription());
		}
		if (StringUtils.isNotBlank(idocType.getRelease())) {
			sb.append(" [").append(idocType.getRelease()).append("]");
		}
		return sb.toString();
	}

	/**
	 * Sorts the given list in place and returns that same list. Order is by name, then by
	 * extension, with a null extension before any non-null one; e.g. ("A","Z"), ("A",null) sorts
	 * to ("A",null), ("A","Z").
	 */
	public static List<ISAPIDocType> sort(List<ISAPIDocType> idocTypes) {
		Collections.sort(idocTypes, new Comparator<ISAPIDocType>() {

			@Override
			public int compare(ISAPIDocType d0, ISAPIDocType d1) {
				int res = d0.getName().compareTo(d1.getName());
				if (res == 0) {
					if (d0.getExtensionName() == null && d1.getExtensionName() == null) {
						res = 0;
					} else if (d0.getExtensionName() == null) {
						res = -1;
					} else if (d1.getExtensionName() == null) {
						res = 1;
					} else {
						res = d0.getExtensionName().compareTo(d1.getExtensionName());
					}
				}
				return res;
			}
		});
		return idocTypes;
	}

	
	public static ISAPIDocTypeMetadata load(InputStream inputStream) {
		return load(inputStream, "UTF-8");
	}
	
	/**
	 * Any failure, including an unknown charset name, is rethrown as a RuntimeException that
	 * carries only the message text, not the original exception as cause.
	 */
	public static ISAPIDocTypeMetadata load(InputStream inputStream, String charsetName) {
		try {
			return load(new InputStreamReader(inputStream, charsetName));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public static ISAPIDocTypeMetadata load(Reader reader) {
		SAPIDocTypeMetadata metadata = null;
		try {
			metadata = new Gson().fromJson(reader, SAPIDocTypeMetadata.class);
			// The reader is closed here after parsing, so callers do not close it themselves.
			reader.close();
		} catch (Exception e) {
			throw new RuntimeException(Messages.SapIDocWrongJsonFormat_message, e);
		}
		// JSON that parses but yields no name is reported with the same wrong-format message as a
		// parse failure.
		if (metadata.getName() == null) {
			throw new RuntimeException(Messages.SapIDocWrongJsonFormat_message);
		}
		// Runs only after a successful parse and name check, so the returned metadata always has
		// its parent links set.
		metadata.setUpParentChildRelation();
		return metadata;
	}

	// Used to convert OccurMin from schema (long) to Node attributes (int)
	public static int toOccurMin(long min) {
		// Values below the int range become Integer.MIN_VALUE; other values are cast.
		return min < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) min;
	}

	// Used to convert OccurMax from schema (long) to Node attributes (int)
	public static int toOccurMax(long max) {
		// Values above the int range become Integer.MAX_VALUE, e.g. 9999999999 gives 2147483647.
		return max > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) max;
	}
}
