/*
 * Defines the "WriteURL" function node, which writes to a URL. The URL and the append flag live on
 * the IoWriteRuntimeImpl created in the constructor; each accessor casts _runtime to
 * IoWriteRuntime or HasUrl and delegates to it. The constructor also adds a text argument named
 * ARG_URL. The tree display shows the configured URL for that argument only.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.runtime.HasUrl;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/** 
 * A node that writes to a URL.
 * see superclass for additional information.<p>
 * 
 */
public class IoWriteUrlNode extends IoWriteNode implements HasUrl
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * Bean property names; they match getUrl/setUrl and isAppend/setAppend below.
   */
  public static final String URL    = "url";
  public static final String APPEND = "append";

  protected String             _url;
  protected boolean            _append;

  public IoWriteUrlNode()
  {
    this(null);
  }

  public IoWriteUrlNode(BaseTypeNode baseType)
  {
    super(baseType);

    setName("WriteURL");
    setHelpId("func_iowriteurl");
    // Text input of the URL to write to
    FuncArgNode.createArg(this, ARG_URL, 2, false, true);

    // Besides holding the URL and append settings, this runtime must implement both HasUrl and
    // IoWriteRuntime, or the casts below would fail.
    _runtime = new IoWriteRuntimeImpl();
  }

  @Override
  public boolean isWriteExternal()
  {
    // Returning true marks this node as writing outside the map.
    return true;
  }

  public boolean isAppend()
  {
    return ((IoWriteRuntime) _runtime).isAppend();
  }

  public void setAppend(boolean append)
  {
    ((IoWriteRuntime) _runtime).setAppend(append);

  }

  /**
   * Returns the url.
   * @return String
   */
  @Override
  public String getUrl()
  {
    // Reads the runtime's URL, not the _url field.
    return ((HasUrl) _runtime).getUrl();
  }

  /**
   * Sets the Url to write to.
   * @param url The Url to set
   */
  @Override
  public void setUrl(String url)
  {
    ((HasUrl) _runtime).setUrl(url);
  }

  /**
   * Name of the URL argument, used both when creating it and when matching it in
   * exprTreeDisplayExprValueString.
   */
  public static final String ARG_URL       = "URL";

  public static final int    ARG_URL_INDEX = 0;

  @Override
  public PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor pd[] = 
    { 
      PropertySupport.createPropertyDescriptor(getClass(), URL, new Object[]
                               { "displayName", Messages.IoWriteUrlNode_URL }),
      PropertySupport.createPropertyDescriptor(getClass(), APPEND, new Object[]
                               { "displayName", Messages.IoWriteUrlNode_Append }),
    };

    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  @Override
  public String exprTreeDisplayExprValueString(ExprNode argExpr)
  {
    String func = argExpr.getName();
    // For an argument named "URL" this returns the configured URL; any other argument name returns
    // null.
    if (ARG_URL.equals(func))
    {
      return getUrl();
    }
    return null;
  }
}
