/*
 * Describes a binding as a condition string joined to a left and a right BindElement. All three
 * are fixed at construction because the outer class has getters only. Each BindElement is a
 * mutable holder of strings (qualifier, parent control id, fName, self, target class, base) plus
 * an Integer error code.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

/**
 * Represents bind element
*/
public class BindType
{

	private BindElement left;
	private BindElement right;
	private String      condition;

	/**
	 * The condition comes first, before left and right, which differs from the field order. Null
	 * arguments are stored as given.
	 */
	public BindType(String condition, BindElement leftBindElement, BindElement rightBindElement)
	{
		this.left = leftBindElement;
		this.right = rightBindElement;
		this.condition = condition;
	}

	public final BindElement getLeft()
	{
		return left;
	}

	public final BindElement getRight()
	{
		return right;
	}

	public final String getCondition()
	{
		return condition;
	}

	public static final class BindElement
	{
		private String qualifier;
		private String parentControlId;
		private String fName;
		private Integer error;
		private String self;
		private String targetClass;
		private String base;

		/**
		 * Only the qualifier is taken here. error starts at 0 rather than null, and every other
		 * field stays null until its setter runs.
		 */
		public BindElement(String qualifier)
		{
			this.qualifier = qualifier;
			this.error = 0;
		}

		public final String getQualifier()
		{
			return qualifier;
		}

		public final void setQualifier(String qualifier)
		{
			this.qualifier = qualifier;
		}

		public void setParentControlId(String parentControlId)
		{
			this.parentControlId = parentControlId;
		}

		public String getParentControlId()
		{
			return parentControlId;
		}

		public void setFName(String fName)
		{
			this.fName = fName;
		}

		public String getFName()
		{
			return fName;
		}

		public final Integer getError()
		{
			return error;
		}

		public final void setError(Integer error)
		{
			this.error = error;
		}

		public void setSelf(String self)
		{
			this.self = self;
		}

		public String getSelf()
		{
			return self;
		}

		public void setTargetClass(String targetClass)
		{
			this.targetClass = targetClass;
		}

		public String getTargetClass()
		{
			return targetClass;
		}

		public void setBase(String base)
		{
			this.base = base;
		}

		public String getBase()
		{
			return base;
		}
	}

}
