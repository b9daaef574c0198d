/*
 * Declares the operations an application editor offers to the transform code, on top of AppEditor:
 * acting on the selected node, reporting the current element and effective representation, showing
 * license dialogs, and reading editor preferences. It holds no state; its constants only name
 * kinds of node trees and an input-checking flag.
 */
package com.valtano.transform;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseNode;
import com.valtano.base.IBaseTree;
import com.valtano.license.License;
import com.valtano.license.LicenseManager;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;

public interface RuntimeEditor extends AppEditor
{
  // Used for lists of nodes
  static final int TREE_TYPE_ELEM = 2;
  /**
   * The IN and OUT pairs tell apart the input and output sides of a map or test suite, so each
   * side gets its own tree type number.
   */
  static final int TREE_TYPE_MAPELEM_IN = 3;
  static final int TREE_TYPE_MAPELEM_OUT = 4;
  static final int TREE_TYPE_NAMESPACE = 5;
  static final int TREE_TYPE_EXPR = 6;
  static final int TREE_TYPE_TESTSUITE_IN = 7;
  static final int TREE_TYPE_TESTSUITE_OUT = 8;
  static final int TREE_TYPE_TESTCASE = 9;
  static final int TREE_TYPE_COMPARE = 10;

  public static final boolean CHECK_INPUT = true;

  public void initializePrefs();

  public void refreshEditorSelectedNode(BaseNode node);

  public void deleteEditorSelectedNode(BaseNode node);

  public ElemNode getCurrentElemNode();

  public RepNode getCurrentEffectiveRep();

  public void showMapElemNode(IBaseTree baseTree, MapElemNode current);

  public String askForLicenseKey(LicenseManager licMgr, License lic,
    int invalidLicenseKey, int invalidCode, String message, String title);

  public boolean showLicense(LicenseManager licMgr, License lic, String message,
    boolean permitBorrow, boolean permitEval);

  /**
   * The int passed in chooses which expression tree comes back.
   */
  public IBaseTree getExprTree(int exprType);

  public EditorApi getEditorApi();

  public boolean isPrettyPrintTestOutput();

  public boolean isOfferMapInheritance();

  public void askMapStruct(MapNode sroot, boolean input);
}
