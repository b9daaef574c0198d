package com.valtano.transform.expr;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.InvalidNameException;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;

/**
 * Common reference behavior
 * 
 */
public abstract class ExprRefCommonNode extends ExprNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  // Property name of the reference type
  public static final String REF_TYPE = "refType";

  /**
   * Use refHandle to determine which iter node 'handle' to use.
   */
  public static final String REF_HANDLE = "refHandle";

  /**
   * Reference kinds: the node itself, the enclosing looping elem with the same type, or with the
   * parent's type.
   */
  public static final int REF_DIRECT = 0;

  public static final int REF_ENCITER = 1;

  public static final int REF_PARENT_ENCITER = 2;

  protected int _refType;

  protected String _refHandle;

  protected ExprHolderNode _referencedNode;

  // Text of a reference that could not be resolved
  protected String _invalidText;

  public ExprRefCommonNode() {
    this(null);
  }

  public ExprRefCommonNode(BaseTypeNode referenceNode) {
    super(referenceNode);
  }

  public String getRefHandle() {
    return _refHandle;
  }

  public void setRefHandle(String refHandle) throws InvalidNameException {

    // Verify the handle
    if (isParsedAfterImport()) {
      ExprNode ref = null;
      ExprHolderNode refHolder = getReferencedNodeResolveEnclosing();

      if (refHolder != null)
        ref = refHolder.findExprWithHandle(refHandle);

      // The handle must name an expression in the resolved holder; otherwise nothing is stored and
      // InvalidNameException is thrown.
      if (ref == null) {
        String msg = NLS.bind(Messages.ExprRefCommonNode_Handle, refHandle, getReferencedNode());
        _log.debug(msg);
        throw new InvalidNameException(msg, 3);
      }
    }

    _refHandle = refHandle;
  }

  public ExprHolderNode getReferencedNode() {
    return _referencedNode;
  }

  public void setReferencedNode(ExprHolderNode node) {
    _referencedNode = node;
    // Put the name in the expr so it's easier to view
    if (_referencedNode != null)
      setName(_referencedNode.getName());
  }

  /**
   * Return the node that is referenced, resolving looping elements enclosing.
   */
  public ExprHolderNode getReferencedNodeResolveEnclosing() {

    if (_refType == REF_DIRECT) {
      return _referencedNode;
    }

    ExprHolderNode refHolder = null;

    if (_refType == REF_ENCITER) {
      // The enclosing must have expressions of the same type as
      // the refElem
      // We can't just pick off the parent because of this case:
      // a
      // c
      // b (enc)
      // ne:ref (ne) -> ne:rotate90 -> a, where rotate90 is in b
      //
      // ne:ref (ne) -> a, where ref is in b

      refHolder = _referencedNode;
    }
    else if (_refType == REF_PARENT_ENCITER) {
      // The enclosing must have expressions of the PARENT type as
      // the refElem
      // This exception has to do with the case where an parent
      // element is looping, and we want to get a reference to
      // this parent

      refHolder = (ExprHolderNode) _referencedNode.getParentBaseNode();
    }
    else {
      Util.impossible("Invalid _refType: " + _refType);
    }

    ExprHolderNode mapElem = getEnclosingNode();

    // Climbs from the enclosing node until an iter expression in slot 0 is compatible with the
    // target; this assumes every slot 0 expression's func is an IterNode.
    while (mapElem != null) {

      final ExprNode expr = mapElem.getExpr(0);

      if (expr != null) {
        IterNode iterNode = (IterNode) expr.getFunc();

        if (iterNode.isCompatExprHolder(expr, refHolder)) {
          // This is the one we're looking for
          // handle looping outside the reference.
          return mapElem;
        }
      }

      // Try up the tree until there is nowhere else to go
      mapElem = (ExprHolderNode) mapElem.getParentBaseNode();
    }

    // None found
    return mapElem;
  }

  @Override
  public int getReturnType() {

    if (getReferencedNode() == null)
      return 0;

    // The 0x10000000 bit is added to the element's data type.
    return (((RuntimeElemNode) getReferencedNode()).getDataType() |
    0x10000000);
  }

  public void setRefType(int refType) {
    _refType = refType;
  }

  public int getRefType() {
    return _refType;
  }

  @Override
  public int needsAttention() {
    if (_invalidText != null)
      return 109;

    return 0;
  }

  public String getInvalidText() {
    return _invalidText;
  }

  public static ExprRefCommonNode createInvalidRef(ExprNode ne, String ref) {
    ExprRefCommonNode nen = null;

    final int type;
    // The node type used for an invalid ref depends on whether the main node is a struct or a map.
    if (ne.getMainNode() instanceof StructNode)
      type = 232;
    else
      type = 231;

    nen = (ExprRefCommonNode) ne.findType(type).createNode();
    nen._invalidText = ref;
    return nen;
  }

  // ////////////////////////////////////////////////////////////////
  // EXECUTION
  // ////////////////////////////////////////////////////////////////

  @Override
  public Object execute(int paramNum, ExprNode nodeUsing, ExecuteContext eContext) {

    ExprHolderNode referencedNode = getReferencedNode();

    if (referencedNode == null) {
      return null;
    }
    // The value is looked up by identifying path at run time, not through the node object.
    return eContext.getExecutionEngine().getElemData(paramNum,
        referencedNode.getIdentifyingPath());
  }

  protected abstract void exportElemText(StringBuffer exportStr, int options);

  // ///////////////////////////////////////////////////////////////////////////////
  // Property descriptors
  // ///////////////////////////////////////////////////////////////////////////////

  protected static final Object[] REF_TYPES = { Messages.ExprRefCommonNode_Direct, REF_DIRECT,
      Messages.ExprRefCommonNode_EnclosingLoopingOutputElem, REF_ENCITER };

  private static PropertyDescriptor[] _pds;

  @Override
  protected void exportAsTextSubclass(StringBuffer exportStr, int options) {

    exportElemText(exportStr, options);

    // Set it up so that the behavior matches the IterNode
    exportStr.append("(");

    if (exportAsTextProperties(exportStr, options))
      exportStr.append(",");
  }

  @Override
  protected void exportAsTextTrailer(StringBuffer exportStr, int options) {
    // Drop the last character if an open paren is among the last two, otherwise close the paren
    if (exportStr.indexOf("(", exportStr.length() - 2) != -1)
      exportStr.setLength(exportStr.length() - 1);
    else
      exportStr.append(")");
  }

  @Override
  public PropertyDescriptor[] getPropertyDescriptors() {

    // Descriptors are built once and shared by all subclasses, using the getClass of the first
    // caller.
    synchronized (ExprRefCommonNode.class) {
      if (_pds != null)
        return _pds;

      PropertyDescriptor[] child = new PropertyDescriptor[] {
          PropertySupport.createPropertyDescriptor(getClass(),
              REF_TYPE, new Object[] { "displayName",
                  Messages.ExprRefCommonNode_RefType, "enumerationValues",
                  REF_TYPES }),

          // Refed expression selector
          PropertySupport.createPropertyDescriptor(
              getClass(),
              REF_HANDLE,
              new Object[] { "displayName", Messages.ExprRefCommonNode_RefedHandle }),

      };

      _pds = PropertySupport.combinePds(child, super.getPropertyDescriptors());
      return _pds;
    }
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Display methods
  // ///////////////////////////////////////////////////////////////////////////

  @Override
  public String treeDisplayString() {

    String retString;

    if (getReferencedNode() != null)
      retString = getReferencedNode().getIdentifyingPath();
    else if (_invalidText != null) {
      retString = Messages.ExprRefCommonNode_InvalidElemRef + _invalidText;
    }
    else
      retString = getName();

    // Indicate the handle if we have one
    if (getRefHandle() != null)
      retString += Messages.ExprElemRefNode_0
          + getRefHandle() + ")";

    return retString;
  }

  public String borderDisplayString() {
    if (getReferencedNode() != null)
      return ".../" + getReferencedNode().getName();
    else
      return _invalidText;
  }

  @Override
  public String toString() {

    if (getReferencedNode() != null)
      return getReferencedNode().toString();
    else if (_invalidText != null)
      return Messages.ExprRefCommonNode_InvalidElemRef + _invalidText;
    else
      return getName();
  }
}
