/*
 * Defines the GetSequenceFromLocalFile function. A file path, held as the filePath bean property
 * with no call arguments, is passed on each evaluation to RuntimeSupport.getFileSequenceNumber,
 * and the long it returns is boxed as the result. isHasSideEffects returns true, marking every
 * evaluation as one that changes state. exprTreeDisplayString and setupPropDescriptors present the
 * path in the editor.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/**
 *  GetSequenceFromLocalFile function node: the next number of a sequence kept in a local file
 *  (named by the filePath property), so numbers go on from one run of the map to the next.
 * 
 */
@SuppressWarnings("unchecked")
public class GetSequenceFromLocalFileNode extends FuncNodeImpl
{
   private static final Log _log = LoggerSupport.makeLogger();

   public static final String FILEPATH = "filePath";

   /**
    * Path of the sequence file, passed unchanged to RuntimeSupport on every evaluation.
    */
   protected String _filePath;

   public GetSequenceFromLocalFileNode()
   {
      this(null);
   }

   public GetSequenceFromLocalFileNode(BaseTypeNode type)
   {
      super(type);
      setName("GetSequenceFromLocalFile");
      setHelpId("func_getsequencefromlocalfile");
      setReturnType(13);
      _variableArgs = false;
   }

   public String getFilePath()
   {
      return _filePath;
   }

   public void setFilePath(String filePath)
   {
      _filePath = filePath;
   }

   /**
    * Each call takes a new number.
    */
   public boolean isHasSideEffects()
   {
      return true;
   }

   public Object execute(int typeRequested, ExprNode thisExpr, ExprNode sourceArg,
         ExecuteContext context)
   {
      // The number is fetched on each evaluation and never cached in the node, so evaluating the
      // expression twice calls getFileSequenceNumber twice.
      return Long.valueOf(RuntimeSupport.getFileSequenceNumber(_filePath));
   }

   public String exprTreeDisplayString(ExprNode exprNode)
   {
      // A null path shows the function name followed by a message; otherwise the path appears in
      // brackets, as "GetSequenceFromLocalFile [seq.txt]".
      return _filePath == null ? getName() + Messages.GetSequenceFromLocalFileNode_0
            : getName() + " [" + _filePath + "]";
   }

   protected PropertyDescriptor[] setupPropDescriptors()
   {
      PropertyDescriptor[] pd = {
            PropertySupport.createPropertyDescriptor(getClass(), FILEPATH, new Object[] {
                  "shortDescription", Messages.GetSequenceFromLocalFileNode_1,
                  "displayName", Messages.GetSequenceFromLocalFileNode_2 }) };

      // Combines the filePath descriptor with the descriptors the superclass sets up.
      return PropertySupport.combinePds(pd, super.setupPropDescriptors());
   }
}
