/*
 * Mutable bean that pairs a referencing metaclass with its reference column. It does not extend
 * CoreObject or override equals, so two instances holding the same class and column still compare
 * by identity. toString uses the short prefix style of commons-lang and prints both fields under
 * the keys class and column.
 */
package ru.fentetec.platform.core.container.orm;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClassTabColumn;

public class Backreference {
  private MetaClass referencingClass;
  private MetaClassTabColumn referenceColumn;

  public MetaClass getReferencingClass() {
    return referencingClass;
  }

  public void setReferencingClass(MetaClass referencingClass) {
    this.referencingClass = referencingClass;
  }

  public MetaClassTabColumn getReferenceColumn() {
    return referenceColumn;
  }

  public void setReferenceColumn(MetaClassTabColumn referenceColumn) {
    this.referenceColumn = referenceColumn;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
    .append("class", referencingClass)
    .append("column", referenceColumn)
    .toString();
  }
}
