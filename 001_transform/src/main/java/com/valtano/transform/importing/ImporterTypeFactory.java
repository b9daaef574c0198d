/*
 * Keeps the registered importer types in one list sorted by ascending order and looks them up by
 * repository type, importer class or short name. Each lookup scans in that order and returns the
 * first match, or null when none matches.
 */
package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.List;

public class ImporterTypeFactory {
  
  private static final Log _log = LoggerSupport.makeLogger();
  
  // These are sorted by their order
  protected List _allImporterTypes = new ArrayList();

  /**
   * Inserts before the first entry whose order is greater than or equal to the new one. For orders
   * 0, 1000, 1000, adding another 1000 puts it at index 1, ahead of both existing 1000 entries.
   */
  public void addImporterType(ImporterType it) {

    // Find the place to put it in
    int len = _allImporterTypes.size();
    boolean added = false;
    for (int i = 0; i < len; i++) {
      ImporterType found = (ImporterType)_allImporterTypes.get(i);
      if (found.getOrder() >= it.getOrder()) {
        _allImporterTypes.add(i, it);
        added = true;
        break;
      }
    }

    // Reached when the list is empty or every order is lower than the new one.
    if (!added) {
      _allImporterTypes.add(it);
    }
  }

  /**
   * Returns the stored list itself, so callers see later additions.
   */
  public List getAllImporterTypes() {
    return _allImporterTypes;
  }

  public List getAllVisibleImporterTypes() {
    // The ones that have a negative order are not shown
    // on the import menu
    List output = new ArrayList();
    int len = _allImporterTypes.size();
    for (int i = 0; i < len; i++) {
      ImporterType found = (ImporterType)_allImporterTypes.get(i);
      // Zero counts as visible; only negative orders are left out.
      if (found.getOrder() >= 0)
        output.add(found);
    }

    return output;
  }

  public ImporterType getImporterType(BaseTypeNode repTypeNode) {
    List its = getAllImporterTypes();
    int len = its.size();
    for (int i = 0; i < len; i++) {
      ImporterType it = (ImporterType)its.get(i);
      // Compares by identity, not equals.
      if (it.getRepType() == repTypeNode)
        return it;
    }

    return null;
  }

  public ImporterType getImporterType(Class importerClass,
    String reposType) {
    List its = getAllImporterTypes();
    int len = its.size();
    for (int i = 0; i < len; i++) {
      ImporterType it = (ImporterType)its.get(i);
      // A type with a null repository type matches any reposType; otherwise the strings must be
      // equal.
      if ((it.getImporterClass() == importerClass)
        && ((it.getImportRepositoryType() == null) || (it.getImportRepositoryType()
          .equals(reposType))))
        return it;
    }

    return null;
  }

  public ImporterType getImporterType(String shortName) {
    List its = getAllImporterTypes();
    int len = its.size();
    for (int i = 0; i < len; i++) {
      ImporterType it = (ImporterType)its.get(i);
      if (it.getShortName().equals(shortName))
        return it;
    }

    return null;
  }
}
