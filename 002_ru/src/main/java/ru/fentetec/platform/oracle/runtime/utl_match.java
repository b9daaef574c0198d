/*
 * Computes string similarity measures, edit distance and Jaro-Winkler, each as a raw value and as
 * a similarity score, by forwarding both strings to the ora_utl_match proxy.
 */
package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_utl_match;

public class utl_match extends Package {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Each method is a one-line delegation with no null handling of its own.
	 */
	public static Number edit_distance(Varchar2 str1, Varchar2 str2) {
		return ora_utl_match.edit_distance(str1, str2);
	}

	public static Number edit_distance_similarity(Varchar2 str1, Varchar2 str2) {
		return ora_utl_match.edit_distance_similarity(str1, str2);
	}

	public static Number jaro_winkler(Varchar2 str1, Varchar2 str2) {
		return ora_utl_match.jaro_winkler(str1, str2);
	}

	public static Number jaro_winkler_similarity(Varchar2 str1, Varchar2 str2) {
		return ora_utl_match.jaro_winkler_similarity(str1, str2);
	}

	@Override
	public void initialize() {
	}
}
