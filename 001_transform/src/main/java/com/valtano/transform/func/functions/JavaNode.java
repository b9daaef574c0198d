/*
 * Defines a function node that names a Java class and method, exposes both as editable properties,
 * and declares side effects and no required arguments. Until both names are set it reports a
 * nonzero attention code. That code also switches its tree display from the class and method to a
 * prompt to specify them. A static helper turns a dotted class name into an underscore form.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

public class JavaNode extends FuncNodeImpl
{
  private static final Log _log = LoggerSupport.makeLogger();

  public static final String CLASS_NAME = "className";
  public static final String METHOD_NAME = "methodName";

  protected String _className;
  protected String _methodName;

  public JavaNode()
  {
    this(null);
  }

  public JavaNode(BaseTypeNode tree)
  {
    super(tree);
    setName("Java");
    setHelpId("func_java");

    setReturnType(104);
    setRequiresArg(false);
  }

  /**
   * Reports side effects whatever class or method is configured.
   */
  public boolean isHasSideEffects()
  {
    return true;
  }
  
  public String getClassName()
  {
    return _className;
  }

  public void setClassName(String argClassName)
  {
    _className = argClassName;
  }

  public String getMethodName()
  {
    return _methodName;
  }

  public void setMethodName(String argMethodName)
  {
    _methodName = argMethodName;
  }

  /**
   * Returns an empty string instead of failing when no class name is set.
   */
  public String getMangledClassName()
  {
    if (_className == null)
    {
      return "";
    }
    return JavaNode.getMangledClassName(_className);
  }

  /**
   * Replaces every dot with an underscore, so "a.b.C" becomes "a_b_C"; the argument must not be
   * null.
   */
  public static String getMangledClassName(String clsName)
  {
    return clsName.replace('.', '_');
  }

  /**
   * Nonzero if either name is missing and 0 once both are set; empty strings count as set.
   */
  public int needsAttention()
  {
    if (_className == null || _methodName == null)
    {
      return 3003;
    }

    return 0;
  }

  protected PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor pd[] = {
      PropertySupport.createPropertyDescriptor(this.getClass(), CLASS_NAME,
        new Object[] {
          "shortDescription", Messages.JavaNode_NameOfClass,
          "displayName", Messages.JavaNode_ClassName
        }),
      PropertySupport.createPropertyDescriptor(this.getClass(), METHOD_NAME,
        new Object[] {
          "shortDescription", Messages.JavaNode_NameOfMethod,
          "displayName", Messages.JavaNode_MethodName
        })
    };

    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  public String exprTreeDisplayString(ExprNode exprNode)
  {
    // When attention is needed, the function name plus a prompt is shown instead of the class and
    // method, which would otherwise print as null.
    if (exprNode.needsAttention() > 0)
    {
      return getName() +
        Messages.JavaNode_SpecifyClassAndMethod;
    }

    return Messages.JavaNode_Java + getClassName() + "." + getMethodName(); //$NON-NLS-1$
  }
}
