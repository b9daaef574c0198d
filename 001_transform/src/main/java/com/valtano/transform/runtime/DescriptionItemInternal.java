/*
 * Extends the public DescriptionItem with reason codes, lazy node access, and setters that let an
 * item carry a node only as type numbers and paths. Codes 101 to 109 describe a node; they are
 * bounded by REASON_NODE_START and REASON_NODE_END, which isNodeReason checks. Codes 200 to 203
 * describe an exception, text, a value or generated code text.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;

import org.talend.transform.runtime.api.DescriptionItem;

/**
 * Added extra capabilities
 */
public interface DescriptionItemInternal
    extends DescriptionItem
{
  /**
   * New node reasons must stay inside the REASON_NODE_START to REASON_NODE_END range, or
   * isNodeReason will not treat them as node reasons and exports will not write their paths.
   */
  public static final int REASON_ENCLOSING_ELEM          = 101;
  public static final int REASON_NODE                    = 102;
  public static final int REASON_REF_HANDLE               = 103;
  public static final int REASON_REFED_ELEM              = 104;
  public static final int REASON_SOURCE_ELEM             = 105;
  public static final int REASON_NEW_MAP_ELEM            = 106;
  public static final int REASON_REMOTE_NODE             = 107;
  public static final int REASON_LOCAL_NODE              = 108;
  public static final int REASON_ROW_ELEM                = 109;

  public static final int REASON_EXCEPTION               = 200;
  public static final int REASON_TEXT                    = 201;
  public static final int REASON_VALUE                   = 202;

  /**
   * Generated code text
   */
  public static final int REASON_GENERATED_CODE_TEXT     = 203;

  /**
   * Inclusive start of node reasons
   */
  public static final int REASON_NODE_START              = 101;

  /**
   * Inclusive end of node reasons
   */
  public static final int REASON_NODE_END                = 109;

  public String getNodePath();

  public BaseNode getNode();

  public BaseTypeNode getNodeType();

  /**
   * Text only
   */
  public String toString();

  public void setPriority(int priority);

  public void setMainType(int mainType);

  public void setNodeType(int nodeType);

  public void setMainPath(String mainPath);

  public void setNodePath(String nodePath);

  public boolean isNodeReason();

}
