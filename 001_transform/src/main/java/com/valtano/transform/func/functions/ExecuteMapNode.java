package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 *  ExecuteMap function node: runs another map. The map is the value of the Map argument when
 *  there is one, otherwise the map named by the mapPath property (full workspace path).
 * 
 */
@SuppressWarnings("unchecked")
public class ExecuteMapNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public static final String MAPPATH = "mapPath";

   /**
    * Full workspace path of the map to run, used only when the Map argument is empty.
    */
   protected String _mapPath;

   public ExecuteMapNode()
   {
      this(null);
   }

   public ExecuteMapNode(BaseTypeNode type)
   {
      super(type);
      setName("ExecuteMap");
      setHelpId("func_executemap");
      setReturnType(0);

      // Optional: when empty the mapPath property names the map
      FuncArgNode.createArg(this, "Map", 2, false, true);

      // Only the one Map argument is taken, never a variable number.
      _variableArgs = false;
   }

   public String getMapPath()
   {
      return _mapPath;
   }

   public void setMapPath(String mapPath)
   {
      _mapPath = mapPath;
   }

   /**
    * Running a map is done for what it does, not for a value.
    */
   public boolean isHasSideEffects()
   {
      return true;
   }

   public String exprTreeDisplayString(ExprNode exprNode)
   {
      // For example "ExecuteMap [/proj/maps/a.map]"; with no path set, only the name is shown.
      return _mapPath == null ? getName() : getName() + " [" + _mapPath + "]";
   }

   protected PropertyDescriptor[] setupPropDescriptors()
   {
      PropertyDescriptor[] pd = {
            PropertySupport.createPropertyDescriptor(getClass(), MAPPATH, new Object[] {
                  "displayName", Messages.ExecuteMapNode_Map }) };

      return PropertySupport.combinePds(pd, super.setupPropDescriptors());
   }
}
