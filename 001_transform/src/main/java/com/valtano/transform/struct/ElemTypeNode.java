/*
 * Tree type node for element entries: it accepts drops at only two fixed index values and, after a
 * node of this type is created, reports the new node through the editor's current main-object
 * selection listener.
 */
package com.valtano.transform.struct;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.NodeSelectListener;
import com.valtano.utillog.Log;

public class ElemTypeNode extends BaseTypeNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  public ElemTypeNode(AppRuntime appRuntime, int nodeSubType, String displayName)
  {
    super(appRuntime, nodeSubType, displayName);
  }

  public ElemTypeNode(AppRuntime appRuntime, int nodeType, String displayName,
      String shortDescription)
  {
    super(appRuntime, nodeType, displayName, shortDescription);
  }

  /**
   * Returns true only when index is exactly 167 or 150; every other index, including negatives,
   * returns false, and targetTree is never consulted.
   */
  public boolean allowsDrop(IBaseTree targetTree, int index)
  {
    if (index == 167) {
      return true;
    }

    if (index == 150) {
      return true;
    }

    return false;
  }

  @Override
  public void finishCreateNode(BaseNode newNode)
  {
    super.finishCreateNode(newNode);

    // Tell the current main object's selection listener about the new node
    if (getEditor() != null) {
      NodeSelectListener nsl = getEditor().getCurrentMainObjectNodeSelectListener();
      if (nsl != null) {
        nsl.selectionChanged(newNode.getTree(), newNode, true);
      }
    }
  }
}
