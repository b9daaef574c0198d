/*
 * Holds the transform product's capability settings: a bit mask of enabled functions for each
 * category, plus the lists, expand levels and names that the TransformCap getters return.
 * setCapability writes bits into one category's mask, hasCapability tests one mask, and
 * anyCategoryHasCapability scans every mask. The constructor sets the inherited bundle, category
 * id and provisioning repository list, and starts each list empty.
 */
package com.valtano.transform;

import com.valtano.base.CapImpl;
import com.valtano.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TransformCapImpl extends CapImpl 
  implements TransformCap
  {
  protected List _toLoadDataPlugins;
  protected List _allowedDataPlugins;
  protected List _productPlugins;
  protected int _initialMainExpandLevel;
  protected int _initialStructEditorExpandLevel;
  protected List _structDirsToExpand;
  protected List _resourcesToHide;
  protected String _defaultReposName;
  protected String _eclipseLocationSuffix;
  /**
   * The constructor never sets this, so getMapTypes returns null until something assigns it.
   */
  protected List<MapType> _mapTypes;
  
  TransformCapImpl() 
  { 
    _bundle = TransformCap.PLUGIN_ID;
    // Holds one mask per category code from 0 to CAT_LAST (32), so valid category arguments are 0
    // through 32. Every mask starts at zero, meaning no function is enabled.
    _functions = new int[CAT_LAST+1];
    _toLoadDataPlugins = new ArrayList();
    _allowedDataPlugins = new ArrayList();
    _productPlugins = new ArrayList();
    _structDirsToExpand = new ArrayList();
    _resourcesToHide = new ArrayList();
    _provisioningRepositories = new ArrayList();
    _categoryId = "com.valtano.transform.category";
    try
      {
      // Default update site
      _provisioningRepositories.add(new URL("http://www.updates.example/transform"));
      }
    catch (MalformedURLException e)
      {
      Util.impossible(e);
      }
    }
  
  public boolean anyCategoryHasCapability(int function)
    {
    // Returns true if any category's mask shares a bit with function. A function value with
    // several bits matches when any one of those bits is set in any category.
    for (int i = 0; i < _functions.length; i++)
      {
      if (hasCapability(i, function))
        return true;
      }
    return false;
    }

  /** 
   * Returns true if the feature supports the specified capability in the
   * specified category
  **/
  public boolean hasCapability(int category, int function)
    {
    // For example, if 0x10000 is set for category 11, hasCapability(11, 0x10000) gets a non-zero
    // AND and returns true. A category outside 0..32 throws ArrayIndexOutOfBoundsException.
    if ((_functions[category] & function) != 0)
      return true;

    return false;
    }

  public void setCapability(int category, int function, boolean setting)
    {
    // Setting ORs the bits in and clearing ANDs with their complement, so bits outside function
    // are left alone.
    if (setting)
      _functions[category] |= function;
    else
      _functions[category] &= ~function;
    }

  public List getToLoadDataPlugins()
    {
    // Returns the field itself, so a caller that adds to it changes this object's state. The other
    // list getters work the same way.
    return _toLoadDataPlugins;
    }

  public List getAllowedDataPlugins()
    {
    return _allowedDataPlugins;
    }

  public List getProductPlugins()
    {
    return _productPlugins;
    }

  public int getInitialMainExpandLevel()
    {
    return _initialMainExpandLevel;
    }

  public String getDefaultReposName()
    {
    return _defaultReposName;
    }
  
  public String getEclipseLocationSuffix()
    {
    return _eclipseLocationSuffix;
    }
  
  public int getInitialStructEditorExpandLevel()
    {
    return _initialStructEditorExpandLevel;
    }
  
  public List getStructDirsToExpand()
    {
    return _structDirsToExpand;
    }

  public List getResourcesToHide()
    {
    return _resourcesToHide;
    }
  
  public String getEclipseLocation()
    {
    Util.impossible("should not be used");
    return null;
    }
  
  public List<MapType> getMapTypes()
    {
    return _mapTypes;
    }
  
  public int getEdition()
    {
    Util.impossible();
    return 0;
    }
  
  public void setEdition(int edition)
    {
    Util.impossible();
    }
  }
