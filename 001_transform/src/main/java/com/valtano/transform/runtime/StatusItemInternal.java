/*
 * Gives the runtime the writable side of a StatusItem: severity, code, sequence number, locations
 * from a SAX Locator or a SourceLocator or set field by field, exception, side, transient flag,
 * causing activity, section, generated code text and validation element, plus attached nodes and
 * named descriptions. SIDE_BOOL_INPUT gives the boolean side value for input, while setSide(int)
 * and sideToBoolean take an int form.
 */
package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;

import java.util.List;

import javax.xml.transform.SourceLocator;

import org.talend.transform.runtime.api.DescriptionItem;
import org.talend.transform.runtime.api.StatusItem;
import org.xml.sax.Locator;

public interface StatusItemInternal extends StatusItem
{
  // Side flag value for input
  final static boolean SIDE_BOOL_INPUT = true;

  void addNode(BaseNode node);

  void addNode(int reason, BaseNode node);

  void addNode(int reason, int mainType, String mainPath, int nodeType, String nodePath);

  void addItem(StatusItem item);

  DescriptionItemInternal addDescription(String name, Object value);

  DescriptionItemInternal addDescription(int reason, String name, Object value);

  DescriptionItemInternal addDescription(int reason, String name, Object value,
      int priority);

  ExecutionStatusInternal getExecutionStatus();

  Object getDescription(int id);

  List<DescriptionItem> getUnsortedDescriptionItems();

  // @overridable
  void setDescriptionItems(List<DescriptionItem> descriptionItems);

  String getLocationString();

  void setSeverity(int severity);

  void setSequenceNumber(int sequenceNumber);

  /**
   * SectionImpl.countSection treats codes of 4 or more as rejects, sorts them by
   * isStructureValidationCode, and also counts code 333 as a group filter reject.
   */
  void setCode(int code);

  // @overridable
  boolean isStructureValidationCode();

  void setValidateCode(int validateCode);

  void setSourceLocator(SourceLocator locator);

  void setLocator(Locator locator);

  void setColumnNumber(int columnNumber);

  void setByteOffset(int byteOffset);

  void setLineNumber(int lineNumber);

  void setPublicId(String publicId);

  void setSystemId(String systemId);

  void setException(Throwable exception);

  boolean isSide();

  void setSide(boolean side);

  void setSide(int side);

  boolean isTransient();

  void setTransient(boolean transientFlag);

  int getCausingActivity();

  void setCausingActivity(int causingActivity);

  /**
   * SectionImpl.addItem takes items of this type, stores them in the section and raises the
   * severity of the enclosing sections.
   */
  void setSection(SectionInternal section);

  String getGeneratedCodeText();

  void setGeneratedCodeText(String generatedCodeText);

  String getText();

  void setText(String text);

  boolean sideToBoolean(int side);

  void setValidationElem(ValidationElem ve);

  ValidationElem getValidationElem();

  void setupElemError(BaseNode node, String text);

  AppRuntime getRuntime();

}
