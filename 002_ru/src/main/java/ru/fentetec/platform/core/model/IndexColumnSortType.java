/*
 * Maps the one-letter codes stored for an index column's sort order to constants that combine a
 * direction with a qualifier kind. findByValue looks a constant up by its code. findByGrammar
 * parses ASC or DESC text and picks the first constant, in declaration order, whose direction and
 * qualifier both match. Because the PLPLUS constants are declared before the PLSQL ones and share
 * the PL_PLUS qualifier, findByGrammar never returns a PLSQL constant.
 */
package ru.fentetec.platform.core.model;

public enum IndexColumnSortType
{

   COLUMN_ASC(Constants.COLUMN_ASC, TypeQual.COLUMN), PLPLUS_ASC(Constants.PLPLUS_ASC, TypeQual.PL_PLUS), PLSQL_ASC(Constants.PLSQL_ASC, TypeQual.PL_PLUS), COLUMN_DESC(Constants.COLUMN_DESC, TypeQual.COLUMN, true), PLPLUS_DESC(
			Constants.PLPLUS_DESC, TypeQual.PL_PLUS, true), PLSQL_DESC(Constants.PLSQL_DESC, TypeQual.PL_PLUS, true),;

	enum GrammarSortType
	{
		ASC(GrammarConstants.ASC, false), DESC(GrammarConstants.DESC, true),;
		private String value;
		private boolean desc;

		static class GrammarConstants
		{
			public static final String ASC = "ASC";
			public static final String DESC = "DESC";
		}

		GrammarSortType(String value, boolean desc)
		{
			this.desc = desc;
			this.value = value;
		}

		public boolean isDesc()
		{
			return desc;
		}

		/**
		 * Null means ascending and matching ignores case, so "desc" gives DESC; any other text
		 * throws.
		 */
		public static GrammarSortType findByValue(String value)
		{
			if (value == null)
			{
				return ASC;
			}
			for (GrammarSortType gSortType : values())
			{
				if (gSortType.value.equalsIgnoreCase(value))
				{
					return gSortType;
				}
			}
			throw new RuntimeException(new StringBuilder().append("Value <").append(value).append("> of DESCENDING is not supported in grammar").toString());
		}
	}

	public enum TypeQual
	{
		COLUMN, PL_PLUS
	}

	static class Constants
	{
		public static final String COLUMN_ASC = "A";
		public static final String COLUMN_DESC = "D";
		public static final String PLPLUS_ASC = "E";
		public static final String PLPLUS_DESC = "F";
		public static final String PLSQL_ASC = "S";
		public static final String PLSQL_DESC = "T";
	}

	private String value;
	private boolean desc;
	private TypeQual typeQual;

	IndexColumnSortType(String value, TypeQual typeQual)
	{
		this(value, typeQual, false);
	}

	IndexColumnSortType(String value, TypeQual typeQual, boolean desc)
	{
		this.value = value;
		this.typeQual = typeQual;
		this.desc = desc;
	}

	public String getValue()
	{
		return value;
	}

	public boolean isDesc()
	{
		return desc;
	}

	/**
	 * Matching is exact and case-sensitive, so "d" or null finds nothing and throws.
	 */
	public static IndexColumnSortType findByValue(String value)
	{
		for (IndexColumnSortType sortType : values())
		{
			if (sortType.value.equals(value))
			{
				return sortType;
			}
		}
		throw new RuntimeException(new StringBuilder().append("Value <").append(value).append("> of CLASS_IND_COLUMNS.DESCENDING is not supported").toString());
	}

	public static IndexColumnSortType findByGrammar(String descending, TypeQual typeQual)
	{
		for (IndexColumnSortType sortType : values())
		{
			// For example, ("DESC", COLUMN) skips the ascending constants and returns COLUMN_DESC
			// with code "D"; invalid text throws on the first pass.
			if ((sortType.isDesc() == GrammarSortType.findByValue(descending).isDesc()) // found by desc/asc
					&& (sortType.typeQual.equals(typeQual))) // found by type
			{
				return sortType;
			}
		}

		// Only reached when typeQual is null, because for both qualifiers a constant exists in
		// each direction.
		throw new RuntimeException("Value of CLASS_IND_COLUMNS.DESCENDING can not define");
	}

}
