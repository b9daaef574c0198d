package com.valtano.transform.expr;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.map.LowMapElemHolder;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapElemRef;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.LinkedHashSet;
import org.eclipse.core.runtime.IStatus;

/**
 * Reference from an expression to a map element; while unresolved the reference is kept as
 * _invalidText and the referenced node is null.
 */
public class ExprMapElemRefNode extends ExprRefCommonNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  // Control what is used when the code is generated.
  protected int _codeGenUseType;

  public ExprMapElemRefNode() {
    this(null);
  }

  public ExprMapElemRefNode(BaseTypeNode referenceNode) {
    super(referenceNode);
  }

  public MapElemNode getMapElem() {
    return (MapElemNode) _referencedNode;
  }

  public int getCodeGenUseType() {
    return _codeGenUseType;
  }

  public void setCodeGenUseType(int codeGenUseType) {
    _codeGenUseType = codeGenUseType;
  }

  /**
   * If we return true, this expression won't be hoisted since it's not safe to do so.
   */
  @Override
  public boolean isHasSideEffects() {

    MapElemNode mapElem = getMapElem();

    if (mapElem == null)
      return false;

    if (mapElem.isInput()) {
      // This is a map elem from an input structure
      return false;
    }

    ExprNode outputExprNode = mapElem.getExpr(6);
    if (outputExprNode == null) {
      return false;
    }

    // Output elements used within themselves are allowed
    if (getEnclosingNode() == mapElem)
      return false;

    // Otherwise, look at it as an expression
    return outputExprNode.isHasSideEffects();
  }

  /**
   * Find all inputs used by this expression, each paired with the output that it affects.
   */
  @Override
  public void getInputMapElems(LinkedHashSet<MapElemRef> set) {

    // The referenced node is cast to MapElemNode, so only map elements may be referenced here.
    MapElemNode mapElem = (MapElemNode) getReferencedNode();

    if (mapElem != null) {
      if (_log.isDebugEnabled())
        _log.debug("getInputMapElems " + this);

      if (!mapElem.isInput()) {
        //
        // This is either an output map entry or one from recursion

        ExprNode outputExprNode = mapElem.getExpr(6);
        if (outputExprNode != null) {
          // This is something what appears on the output side, so we
          // need to follow the path back.

          if (getEnclosingNode() == outputExprNode.getEnclosingNode())
            // Don't do anything, we'll get the lexical scoping later
            return;

          outputExprNode.getInputMapElems(set);

          // Get the parents also, up to the enclosing node

          MapElemNode tmp = (MapElemNode) mapElem.getParentBaseNode();

          // Walk up the output's ancestors, collecting their inputs, but stop at this ref's own
          // enclosing node so that its inputs are not gathered twice.
          while (tmp != null) {
            if (getEnclosingNode() == tmp) {
              // Up to where we're supposed to be
              break;
            }

            tmp.getInputMapElemsWithExprs(set, -1);

            tmp = (MapElemNode) tmp.getParentBaseNode();
          }
        }
      }
      else {
        // This is a map elem from an input structure, we are done

        MapElemRef ref = new MapElemRef();
        ref._inputElem = mapElem;
        // Pairs the input with the output elem that uses it; this cast assumes the ref sits inside
        // a map element.
        ref._outputElem = (MapElemNode) getEnclosingNode();
        set.add(ref);
      }
    }

    super.getInputMapElems(set);
  }

  @Override
  public void findLowElem(LowMapElemHolder holder, int usage) {

    Compatibility compat = null;
    MapElemNode compatMapElem = null;
    MapElemNode enclosingMapElem = null;

    if (_log.isDebugEnabled())
      _log.debug("findLowElem: " + this);

    try {
      MapElemNode mapElem = getMapElem();

      if (mapElem == null) {
        // elem was deleted
        return;
      }

      if (mapElem.isInput()) {
        // This is an element of an input structure
        // see if that input structure is not part of an ancestor that is
        // another map. If it is, it can only be executed after
        // the parent has completed.
        compat = mapElem.findFirstAncestor(usage, 1);
        compatMapElem = (MapElemNode) compat;
      }
      else {
        // If there is a usage, take the low element of the
        // referenced element's expression
        // Normally this goes from right to left, but in reverse at choice/opt

        if (usage != 0) {

          // A ref to its own enclosing elem under a nonzero usage leaves compat and compatMapElem
          // null.
          if (mapElem != getEnclosingNode()) {
            _log.debug("findLowElem: choice/optional");

            // This this is a reference of an inner element from
            // the choice/optional area, you can't simply select
            // the child since the containing node has not been
            // executed.

            LowMapElemHolder curHolder = null;

            // The low elem is taken from the expression that fills the referenced output, since
            // the output itself has not run yet.
            if (mapElem.getExpr(6) != null)
              curHolder = mapElem.getExpr(6).getLowElem(usage);

            if (curHolder != null) {
              compat = curHolder._lowCompat;
              compatMapElem = curHolder._inMapElemNode;
            }
          }
        }
        else {
          // We are on the right hand side of the expression
          // (pure output side)

          // Find the enclosing expression or map elem that uses this
          // (the destination)

          compat = mapElem.findEnclosingExpr(usage);

          if (compat == null) {
            // An output element that doesn't have any expression
            // above it.
            return;
          }

          enclosingMapElem = mapElem;
        }
      }
    }
    catch (DesignException de) {
      // A design error is reported and the holder is left unchanged.
      getRuntime().showError(de);
      return;
    }

    if (_log.isDebugEnabled())
      _log.debug("findLowElem: lowCompat: " + compat + " lowInMapElem: " + compatMapElem);

    // The first candidate always wins; after that a candidate replaces the current low only when
    // the current one is a compat ancestor of it, so the holder ends with the deepest one.
    if (holder._lowCompat == null ||
        holder._lowCompat.isCompatAncestorOf(compat, usage)) {
      _log.debug("findLowElem: found new low");
      holder._lowCompat = compat;
      holder._inMapElemNode = compatMapElem;
      holder._outMapElemNode = enclosingMapElem;
    }
  }

  @Override
  public void fixupExprTree(ExprHolderNodeImpl.FixupContext context) {

    if (!(context instanceof StandardMapNodeImpl.FixupContext))
      return;

    StandardMapNodeImpl.FixupContext fixupContext = (StandardMapNodeImpl.FixupContext) context;

    if (_log.isDebugEnabled())
      _log.debug("fixupElemRefs: " + this + " looking for: " + getReferencedNode());

    // An unresolved ref keeps its text and skips super.fixupExprTree.
    if (_invalidText != null) {
      // Leave is as invalid
      _log.debug("fixupElemRefs: invalid map elem, doing nothing");
      return;
    }

    // A ref into the child map itself needs no remap.
    if (getMapElem().getMapNode() == fixupContext._childMap) {
      if (_log.isDebugEnabled())
        _log.debug("fixupElemRefs: found elem in this map, doing nothing");
      return;
    }

    // First look for the referenced node as is
    ExprHolderNode childExprHolder = (ExprHolderNode) fixupContext._parentToChildLookup.getInheritedChild(getMapElem());

    // No inherited counterpart: report it, keep the old name as invalid text, and clear the
    // reference so execute returns null.
    if (childExprHolder == null) {
      // This is an error
      // No child found, and it wasn't previously here

      StatusItemImpl re = fixupContext._results.addItem(IStatus.ERROR, 102);
      // The low two bits of _userData give the side.
      re.setSide(fixupContext._userData & 3);

      re.addNode(101, getEnclosingNode());

      re.addNode(104, getReferencedNode());

      _invalidText = getReferencedNode().toString();
      setReferencedNode(null);
    }
    else {
      // Set a new one

      if (_log.isDebugEnabled())
        _log.debug("fixupElemRefs: " + this + " fixing from: " + getReferencedNode() + " to: "
            + childExprHolder);

      setReferencedNode(childExprHolder);

    }

    super.fixupExprTree(context);
  }

  /**
   * True only for an input map element referenced from an output map element, the case that needs
   * map to map consistency updates.
   */
  public boolean isOutputRef() {

    if (getMapElem() == null)
      return false;

    if (!(getEnclosingNode() instanceof MapElemNode))
      return false;

    if (((MapElemNode) getEnclosingNode()).isInput())
      return false;

    if (getMapElem().isInput())
      return true;

    return false;
  }

  @Override
  public boolean validate(ExecutionStatusInternal results, int userData) {

    if (_invalidText != null) {

      // Is it ok now?
      MapNode mapNode = (MapNode) getEnclosingNode().getMainNode();
      // A ref marked invalid earlier is retried by name, so it heals once the element reappears.
      MapElemNode mapElemNode = mapNode.findMapElem(_invalidText);

      if (mapElemNode != null) {
        _invalidText = null;
        setReferencedNode(mapElemNode);
      }
    }

    // Invalid when still unresolved, or when the element's structure element no longer exists.
    if ((_invalidText != null) ||
        ((getMapElem() != null) && (!getMapElem().isStructElemExists()))) {

      if (_invalidText == null)
        _invalidText = getReferencedNode().toString();

      MapNode mapNode = (MapNode) getEnclosingNode().getMainNode();
      mapNode.addInvalidMapElemRef(this);

      StatusItemImpl re = results.addItem(IStatus.WARNING, 109);
      re.setSide(userData & 3);
      re.setText(Messages.ExprMapElemRefNode_referencedMapelem + _invalidText);
      re.addNode(getEnclosingNode());

      setReferencedNode(null);
    }

    // Check map to map consistency
    if (((userData & 0x100000) != 0) &&
        isOutputRef()) {
      MapElemNode outputElem = (MapElemNode) getEnclosingNode();
      MapElemNode mapElem = getMapElem();
      mapElem.updateOutputRef(outputElem, true, getEnclosingNodeTree());
    }

    return super.validate(results, userData);
  }

  @Override
  public void created(TreeActionCommon cAction) {
    super.created(cAction);

    // Check map to map consistency
    if (isOutputRef()) {
      MapElemNode mapElem = getMapElem();
      mapElem.updateOutputRef((MapElemNode) getEnclosingNode(), true, getEnclosingNodeTree());
    }
  }

  @Override
  public void recreated() {
    super.recreated();

    ExprNode newMapElemRefNode = this;
    BaseNode enclosingNode = null;

    // The structure of the tree may not yet be known, so we have
    // to find it ourselves

    for (; true;) {
      enclosingNode = newMapElemRefNode.getEnclosingNode();
      if (_log.isDebugEnabled())
        _log.debug("recreated: looking at enclosing:  " + enclosingNode + Util.id(enclosingNode));

      if (enclosingNode instanceof MapElemNode) {
        break;
      }

      // This ref is not inside a map element
      Util.impossible("Invalid enclosing node: " + enclosingNode);

    }

    MapNode mapNode = ((MapElemNode) enclosingNode).getMapNode();

    // Update the mapelemnode reference
    String mapElemName = null;
    if (getMapElem() != null)
      mapElemName = getMapElem().toString();

    // After recreation the reference is rebound by name in the enclosing map, since the old node
    // object may belong to another tree.
    if (_invalidText == null && mapElemName != null) {
      MapElemNode mapElem = mapNode.findMapElem(mapElemName);
      if (mapElem != null) {
        if (_log.isDebugEnabled())
          _log.debug("recreated: updating map elem to: " + mapElemName + " in map: "
              + mapNode);
        setReferencedNode(mapElem);
      }
      else {
        if (_log.isDebugEnabled())
          _log.debug("recreated: map elem: " + mapElemName + " in map: " + mapNode
              + " not found - marking invalid");
        // The ref is marked invalid by name and registered with the map, so validate can retry it.
        _invalidText = mapElemName;
        ((MapNode) getEnclosingNode().getMainNode()).addInvalidMapElemRef(this);
      }
    }

    // Check map to map consistency
    if (isOutputRef()) {
      MapElemNode mapElem = getMapElem();
      mapElem.updateOutputRef((MapElemNode) getEnclosingNode(), true, getEnclosingNodeTree());
    }
  }

  @Override
  public void beforeDelete(TreeActionCommon action) {
    ((MapNode) getEnclosingNode().getMainNode()).removeInvalidMapElemRef(this);
    super.beforeDelete(action);
  }

  @Override
  public void afterDelete(BaseNode parent, TreeActionCommon action) {

    // Check map to map consistency
    if (isOutputRef()) {
      MapElemNode mapElem = getMapElem();
      mapElem.updateOutputRef((MapElemNode) getEnclosingNode(), false, getEnclosingNodeTree());
    }

    super.afterDelete(parent, action);
  }

  @Override
  public void allowsPaste(IBaseTree tree, BaseNodeImpl protoNode, int typeOfTransfer)
      throws PasteException {

    if (!pastingIterExpr(protoNode)) {
      throw new PasteException(Messages.ExprMapElemRefNode_OnlyIterFuncHere);
    }

    super.allowsPaste(tree, protoNode, typeOfTransfer);
  }

  /**
   * Returns the part from the second "/" on, slash included; for "/a/b/c" that is "/b/c". Fewer
   * than two slashes give "".
   */
  private String getStringToCompare(String name) {
    // Find the 2nd instance of "/"
    int ind = name.indexOf("/");
    if (ind == -1)
      return "";

    ind = name.indexOf("/", ind + 1);
    if (ind == -1)
      return "";

    return name.substring(ind);
  }

  /**
   * Only the part after the first path segment is compared, so an invalid ref can match an element
   * renamed at the root.
   */
  public boolean invalidMatches(String fullName) {

    if (_invalidText == null)
      return false;

    // Compare the paths from the 2nd instance of "/" on
    return getStringToCompare(_invalidText).equals(getStringToCompare(fullName));
  }

  /**
   * For this given replacement, make any necessary updates to the node references due to the changing of the target from the
   * source (old) node to the destination (new) node.
   */
  @Override
  public void replaceExprRefs(ExprHolderNode sourceNode,
      ExprHolderNode destNode, TreeActionComposite cAction) {

    // The ref is replaced by deleting it and pasting a new one at the same place, so every value
    // it needs is saved first.
    if (this.getReferencedNode() == sourceNode ||
        invalidMatches(sourceNode.toString())) {

      ExprNode parent = (ExprNode) this.getParentBaseNode();
      ExprHolderNode enclosingNode = this.getEnclosingNode();
      int enclosingNodeTree = this.getEnclosingNodeTree();
      IBaseTree tree = this.getTree();
      String refHandle = this.getRefHandle();
      int refType = this.getRefType();

      // delete this elemRef
      this.uiDelete(cAction);

      ExprMapElemRefNode newRef;
      // With no parent expression the ref was the top expression and is pasted into the enclosing
      // node's tree slot.
      if (parent == null) {
        newRef = (ExprMapElemRefNode) enclosingNode.pasteAsElemRef((RuntimeElemNode) destNode,
            tree, enclosingNodeTree, -1, 2, null,
            cAction);
      }
      else {
        // Add the parent's arg that it would have had
        newRef = (ExprMapElemRefNode) parent.pasteAsElemRef(destNode, tree,
            -1, null, cAction);
      }

      // Now reset the refType etc that we saved before
      if (refHandle != null)
        newRef.setRefHandle(refHandle);
      newRef.setRefType(refType);
    }

    super.replaceExprRefs(sourceNode, destNode, cAction);
  }

  // /////////////////////////////////////////////////////////////////
  // SERIALIZATION
  // /////////////////////////////////////////////////////////////////

  @Override
  protected void exportElemText(StringBuffer exportStr, int options) {

    if (getReferencedNode() != null) {

      MapElemNode mapElemNode = (MapElemNode) getReferencedNode();

      // Option bit 1 exports the parent map elem instead, when there is one.
      if ((options & 1) != 0) {
        // Refer to the parent map elem instead
        MapElemNode parentMapElemNode = mapElemNode.getParentMapElem();
        if (parentMapElemNode != null)
          mapElemNode = parentMapElemNode;
      }

      // Use the explicit reference type
      exportStr.append(mapElemNode.getRefPrefix());

      final String identifyingPath = mapElemNode.getIdentifyingPath();
      exportStr.append(identifyingPath);
    }
    else {
      // It must be invalid
      if (_invalidText != null)
        exportStr.append(_invalidText);
      else
        Util.impossible("Invalid map element ref state for export");
    }
  }

}
