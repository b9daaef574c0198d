/*
 * Defines SetEnclosingElement, a function node created with a single Name argument and a fixed
 * argument count; setArgNames relabels argument children by their position.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

@SuppressWarnings("unchecked")
public class SetElemNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public SetElemNode()
   {
      this(null);
   }

   public SetElemNode(BaseTypeNode type)
   {
      super(type);
      setReturnType(0);
      setName("SetEnclosingElement");
      setHelpId("func_setelem");
      _variableArgs = false;

      FuncArgNode.createArg(this, "Name", 2);
   }

   public static final String ARG_NAME = "Name";

   /**
    * Renames the first two child argument nodes.
    */
   public void setArgNames(String argNameName, String argNodeName)
   {
      // Index 0 is the Name argument from the constructor and receives argNameName; index 1
      // receives argNodeName.
      BaseNode namesNode = getChildAt(0);
      namesNode.setName(argNameName);

      namesNode = getChildAt(1);
      namesNode.setName(argNodeName);
   }

}
