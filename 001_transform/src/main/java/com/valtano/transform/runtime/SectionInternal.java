/*
 * Adds to the public Section the setters, enclosing-section link, item adding, position comparison
 * and reject counting that SectionImpl implements.
 */
package com.valtano.transform.runtime;

import org.talend.transform.runtime.api.Section;

public interface SectionInternal extends Section
{
  void setIdentifier(String identifier);

  void setPosition(int position);

  void setColumnNumber(int columnNumber);

  void setLineNumber(int lineNumber);

  MajorSectionInternal getEnclosingSection();

  void setEnclosingSection(MajorSectionInternal enclosingSection);

  // Overridable
  void addItem(StatusItemInternal item);

  boolean isOnOrBefore(int line, int column);

  void countSection();
}
