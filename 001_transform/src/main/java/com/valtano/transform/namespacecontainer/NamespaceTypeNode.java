/*
 * Type node that creates namespace nodes. After the base setup of a new node, it passes that node
 * to the editor's current main-object selection listener with true as the third argument. Nothing
 * is notified when there is no editor or no listener, so nodes built without an editor are still
 * finished normally.
 */
package com.valtano.transform.namespacecontainer;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.NodeSelectListener;
import com.valtano.utillog.Log;

public class NamespaceTypeNode extends BaseTypeNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public NamespaceTypeNode(AppRuntime runtime, int typeNumber, String typeName)
    {
        super(runtime, typeNumber, typeName);
    }

    public NamespaceTypeNode(AppRuntime runtime, int typeNumber,
      String name, String shortName)
    {
        super(runtime, typeNumber, name, shortName);
    }

    public void finishCreateNode(BaseNode nNode)
    {
        super.finishCreateNode(nNode);

        // Let people know about this
        if (getEditor() != null)
        {
            NodeSelectListener emo =
              getEditor().getCurrentMainObjectNodeSelectListener();
            if (emo != null)
            {
                emo.selectionChanged(nNode.getTree(), nNode, true);
            }
        }
    }
}
