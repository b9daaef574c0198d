package com.valtano.transform.codegen;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeActionComposite;
import com.valtano.base.TreePath;
import com.valtano.transform.DesignException;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.IterRefNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.func.functions.ValidateGroupNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.StandardMapNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.edi.SyntaxRules;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StandardMapRuntimeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.ValidationElem;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IStatus;

/**
 * Builds the code generation trees for a map: the input validation tree, the output result tree and the output
 * validation tree.
 */
public class CodeGen {

  public static final String TRACE_LOG_CLASS = "com.valtano.transform.runtime.Trace";
  private static final Log _log = LoggerSupport.makeLogger();
  private static final Log _logTrace = LoggerSupport.makeLogger(TRACE_LOG_CLASS);

  public static final String QUALIFIED_ELEM_INDEX_ATTR = "__osdtQualElemIndex";
  public static final String PATH_ATTR = "__osdtElemPath";

  public ExecutionStatusInternal _results;

  protected StandardMapNode _map;
  protected String _rootExpr;

  protected MapRuntimeInternal _mapRuntime;
  protected CodeGenPreambleNode _preamble;
  protected CodeGenBaseNode _inValidateRoot;
  protected CodeGenBaseNode _outResultRoot;
  protected CodeGenBaseNode _outValidateRoot;

  protected String _defaultInputNamespace;
  protected CodeGenGenExprEmit _codeGenExpr;

  // Maps map elements to their corresponding code generation elements
  public Map _mapElemToCg;

  protected Map<String, NamespaceNode> _namespaceMap;

  // Set of the map elements referenced from others
  protected Set<MapElemNode> _referencedAsOutput;

  // Set of the iter elements referenced from others, the map maps
  // the map elem that is referenced to the IterRef node that references it
  protected Map<MapElemNode, CodeGenIterRefPair> _iterReferenced;

  // Set of the enclosing map elements for each iter reference - that
  // enclosing element needs to be active
  protected Set _iterReferencedEnclosing;

  // Expressions whose input defaults are restored when code generation is finished
  protected Set _exprsToRestore;

  protected static final int GEN_VALIDATE = 2;
  protected static final int GEN_OUTPUT = 3;

  public static final boolean DO_CHILDREN = true;
  public static final boolean DO_VALUES = true;

  public class CodeGenIterRefPair {

    // The node being referenced
    public MapElemNode _referencedMapElem;

    // The IterRef expression node
    public ExprNode _referencingIter;

    public CodeGenIterRefPair(MapElemNode refeencedMapElem, ExprNode referencingIter) {
      this._referencedMapElem = refeencedMapElem;
      this._referencingIter = referencingIter;
    }
  }

  public CodeGen(StandardMapNode map) {
    this._map = map;
    this._referencedAsOutput = new HashSet<MapElemNode>();
    this._iterReferenced = new HashMap<MapElemNode,CodeGenIterRefPair>();
    this._iterReferencedEnclosing = new HashSet();
    this._exprsToRestore = new HashSet();
  }

  public void setMapRuntime(MapRuntimeInternal mapRuntime) {
    _mapRuntime = mapRuntime;
  }

  public MapRuntimeInternal getMapRuntime() {
    return _mapRuntime;
  }

  public ExecutionStatusInternal getResults() {
    return _results;
  }

  public void setResults(ExecutionStatusInternal results) {
    _results = results;
  }

  public StandardMapNode getMap() {
    return _map;
  }

  public CodeGenPreambleNode getPreamble() {
    return _preamble;
  }

  public void setPreamble(CodeGenPreambleNode preamble) {
    _preamble = preamble;
  }

  public CodeGenBaseNode getInValidateRoot() {
    return _inValidateRoot;
  }

  public void setInValidateRoot(CodeGenBaseNode inValidateRoot) {
    _inValidateRoot = inValidateRoot;
  }

  public CodeGenBaseNode getOutResultRoot() {
    return _outResultRoot;
  }

  public void setOutResultRoot(CodeGenBaseNode outResultRoot) {
    _outResultRoot = outResultRoot;
  }

  public CodeGenBaseNode getOutValidateRoot() {
    return _outValidateRoot;
  }

  public void setOutValidateRoot(CodeGenBaseNode outValidateRoot) {
    _outValidateRoot = outValidateRoot;
  }

  public String getDefaultInputNamespace() {
    return _defaultInputNamespace;
  }

  public void setDefaultInputNamespace(String defaultInputNamespace) {
    _defaultInputNamespace = defaultInputNamespace;
  }

  public Map<String, NamespaceNode> getNamespaceMap() {
    return _namespaceMap;
  }

  public void setNamespaceMap(Map<String, NamespaceNode> namespaceMap) {
    this._namespaceMap = namespaceMap;
  }

  public String getElemName(NamespaceHolderElem nsHolderElem) {
    // An element whose name XML can't write (NCPDP's 07) has its name in XML as its xpathName
    if (((RuntimeElemNode)nsHolderElem).getXpathName() != null)
      return ((RuntimeElemNode)nsHolderElem).getXpathName(_namespaceMap, 1, 0);
    return nsHolderElem.getName(_namespaceMap);
  }

  public String getVisibleXpathToAncestor(BaseNode node, TreePath path,
      int options) {
    return node.getVisibleXpathToAncestor(path, _namespaceMap, options,
      getHandleQualifier(_mapRuntime));
  }

  public String getVisibleXpathToAncestor(BaseNode node, BaseNode ancestor, int options) {
    TreePath treePath = node.getTreePathToAncestor(ancestor);
    return getVisibleXpathToAncestor(node, treePath, options);
  }

  public static BaseNode.HandleQualifier getHandleQualifier(
      final MapOrStructRuntimeInternal mapRuntime) {

    return new BaseNode.HandleQualifier() {
      // Return true if the child node should not be qualified
      public boolean isUnqualified(BaseNode unqualCheckNode) {
        // A child directly under an unordered group (group type 2) that does not iterate is left
        // unqualified.
        RuntimeElemNode parentElem = (RuntimeElemNode)unqualCheckNode
            .getParentBaseNode();
        if (parentElem != null && parentElem.getGroupType() == 2 &&
            !parentElem.canIter()) {
          return true;
        }
        return false;
      }

      public String addQualifier(BaseNode addNode, Map nsNodeMap) {
        RuntimeElemNode mapElemNode = (RuntimeElemNode)addNode;
        // Only input elements are qualified; null means no qualifier clause is added.
        if (!mapElemNode.isInput())
          return null;

        // The clause is [@__osdtQualElemIndex='index'] or
        // [not(@__osdtQualElemIndex)]
        int qualIndex = mapRuntime.getRememberedNodeIndex(4, addNode);
        if (qualIndex != -1) {
          return "[@" + CodeGen.QUALIFIED_ELEM_INDEX_ATTR + "='" + qualIndex
              + "']";
        }
        if (mapElemNode.getEffectiveRep() == null ||
            !mapElemNode.getEffectiveRep().isSupportsElemQualification())
          return null;
        // When this node was not itself recorded but another node with the same visible path was,
        // it is the unmarked twin, so the clause selects elements without the attribute.
        String path = addNode.getVisibleXpathToAncestor(null, nsNodeMap, 2);
        qualIndex = mapRuntime.getRememberedNodeIndex(5, path);
        if (qualIndex != -1)
          return "[not(@" + CodeGen.QUALIFIED_ELEM_INDEX_ATTR + ")]";
        return null;
      }
    };
  }

  /**
   * Sets the set of map elements referenced as output.
   */
  public void setReferencedAsOutput(Set<MapElemNode> referencedAsOutput) {
    this._referencedAsOutput = referencedAsOutput;
  }

  public Set<MapElemNode> getReferencedAsOutput() {
    return _referencedAsOutput;
  }

  public Map<MapElemNode, CodeGenIterRefPair> getIterReferenced() {
    return this._iterReferenced;
  }

  public Set getIterReferencedEnclosing() {
    return this._iterReferencedEnclosing;
  }

  public CodeGenGenExprEmit getCodeGenExpr() {
    return this._codeGenExpr;
  }

  /**
   * Create the code generation trees for this map: input validation, output result and output validation.
   * @throws DesignException
   */
  public void createCodeGenTrees(MapElemNode selectedNode, String rootExpr,
      ExecutionStatusInternal results) throws DesignException {

    this._rootExpr = rootExpr;
    this._results = results;

    _mapElemToCg = new HashMap<>();

    _codeGenExpr =
        (CodeGenGenExprEmit)_map
            .findType(313).createNode();

    MapElemNode outputMapElem = _map.getOutputMapElem();
    MapElemNode inputMapElem = _map.getInputMapElem();

    CodeGenBaseNode cgEmpty = null;

    StringBuffer sb = new StringBuffer();

    // Make the preamble node
    CodeGenPreambleNode cgPreamble =
        (CodeGenPreambleNode)_map.findType(311)
            .createNode();
    setPreamble(cgPreamble);

    TreePath selectedPath = null;
    if (selectedNode != null) {
      if (selectedNode.isInput()) {
        selectedPath = inputMapElem.getTreePathToNode(selectedNode);
      }
      else {
        selectedPath = outputMapElem.getTreePathToNode(selectedNode);
      }
      _log.debug("Using selected path: " + selectedPath);
    }

    boolean saxonStream = false;

    if (saxonStream) {
      sb.append("(# saxon:stream #) \n{\n");
    }

    // Expressions are scanned before any tree is built, so references, iter-ref targets and
    // validation groups are known when nodes are generated.
    if (inputMapElem != null)
      lookThroughExprs(inputMapElem);
    if (outputMapElem != null)
      lookThroughExprs(outputMapElem);

    if (inputMapElem != null) {
      _log.debug("Generating input validation");
      setInValidateRoot(createCodeGenTree(sb, inputMapElem, selectedPath,
          GEN_VALIDATE));
    }
    else {
      // Just make an empty node
      cgEmpty = (CodeGenBaseNode)_map.findType(300)
              .createNode();
      cgEmpty.setEmpty(true);
      setInValidateRoot(cgEmpty);
    }

    if (outputMapElem != null) {
      // With neither an input element nor an output iteration expression there is nothing to drive
      // the output, so a severe item is recorded and no further trees are built.
      if (outputMapElem.getExpr(0) == null && inputMapElem == null) {
        StatusItemImpl re = _results.addItem(IStatus.ERROR, 204, 2, null);
        re.addNode(outputMapElem);

        // No point in continuing
        return;
      }
      _log.debug("Generating output result");
      setOutResultRoot(createCodeGenTree(sb, outputMapElem, selectedPath,
          GEN_OUTPUT));
    }
    else {
      // Just make an empty node
      cgEmpty = (CodeGenBaseNode)_map.findType(300)
              .createNode();
      cgEmpty.setEmpty(true);
      setOutResultRoot(cgEmpty);
    }

    if (saxonStream) {
      sb.append("}\n\n");
    }

    // Continue if we have not had a severe problem
    if (_results.getOverallSeverity() >= IStatus.ERROR)
      return;

    // Make this code generator available to the runtime
    ((StandardMapRuntimeImpl)_mapRuntime).setCodeGen(this);

    // The output validation tree gets a fresh buffer so text from the first two trees does not
    // carry into it.
    sb = new StringBuffer();
    if (outputMapElem != null) {
      _log.debug("Generating output validation");
      StandardMapNode outMap = (StandardMapNode)_map.makeOutputValidationMap();

      MapElemNode outValMapElem = outMap.getInputMapElem();

      // Swap the output validation map in while its tree is generated
      StandardMapNode saveMap = _map;
      _map = outMap;
      setOutValidateRoot(createCodeGenTree(sb, outValMapElem, selectedPath,
          GEN_VALIDATE));
      _map = saveMap;
    }
  }

  /**
   * To be called at the end of codegen.
   */
  public void finishedWithCodegen() {
    MapElemNode.restoreInputDefaults(_exprsToRestore);
  }

  /**
   * Look recursively through the mapping at all the expressions.
   */
  protected void lookThroughExprs(MapElemNode mapElemNode) {

    // Look through all the expressions
    int len = mapElemNode.getExprCount();
    for (int i = 0; i < len; i++) {
      ExprNode expr = mapElemNode.getExpr(i);
      if (expr != null)
        lookAtExpr(expr);
    }

    // Recurse down the map elements checking their expressions
    int len1 = mapElemNode.getReadOnlyChildCount();
    for (int i = 0; i < len1; i++) {
      MapElemNode childNode = (MapElemNode)mapElemNode.getReadOnlyChildAt(i);
      lookThroughExprs(childNode);
    }
  }

  /**
   * Look at an expression, recursing as needed.
   */
  protected void lookAtExpr(ExprNode exprNode) {

    FuncNode func = exprNode.getFunc();

    if (func instanceof ValidateGroupNode) {
      // Each map element enclosing a validate-group call is remembered once in slot 3, however
      // many such expressions it holds.
      MapElemNode mapElem = (MapElemNode)exprNode.getEnclosingNode();
      int index = _mapRuntime
          .getRememberedNodeIndex(3, mapElem);
      if (index == -1) {
        ValidationElem ve = new ValidationElem(exprNode);
        _mapRuntime.addRememberedNode(3, ve,
            mapElem);
      }
    }

    // If this is an iter ref function, we need to identify the referenced
    // map element
    else if (func instanceof IterRefNode) {
      ExprNode refExpr = ((IterRefNode)func).getReferencedIterExpr(exprNode,
          _results);
      if (refExpr != null) {
        MapElemNode refNode = (MapElemNode)refExpr.getEnclosingNode();

        // Pointing to an input is a mapping error
        if (refNode.isInput()) {
          // An iter reference is expected to resolve to an output element; an input target is
          // treated as an internal inconsistency.
          Util.impossible("IterRef with ref node pointing to input: " + refNode);
        }

        // The referenced node must precede this one in document order
        if (refNode.follows(exprNode.getEnclosingNode())) {
          StatusItemImpl re =
              _results.addItem(IStatus.ERROR, 230, 2, null);
          re.addNode(exprNode);
          re.addNode(exprNode.getEnclosingNode());
          re.addNode(104, refNode);
        }
        else {
          // Only one pair is kept per referenced element; a later reference to the same element
          // replaces the earlier pair.
          _iterReferenced.put(refNode, new CodeGenIterRefPair(refNode,
              exprNode));

          // The shared enclosing element needs to be active
          MapElemNode enclosingContextMapElem = (MapElemNode)refNode
              .getSharedAncestor(exprNode.getEnclosingNode());
          _iterReferencedEnclosing.add(enclosingContextMapElem);
        }
      }
    }

    // If we have a map element ref with side effects, the referenced
    // node must come before the one that is referencing it
    if (exprNode instanceof ExprMapElemRefNode) {

      // Inside of an iter ref function side effects are OK
      ExprNode lookNode = exprNode;
      // Walking up the parents finds whether any enclosing expression is an iter-ref call;
      // lookNode ends as null only when none is.
      while (lookNode != null) {
        if (lookNode.getFunc() instanceof IterRefNode)
          break;
        lookNode = (ExprNode)lookNode.getParentBaseNode();
      }

      // We are not in an iter ref call
      if (lookNode == null) {

        ExprMapElemRefNode exprRef = (ExprMapElemRefNode)exprNode;
        MapElemNode refNode = exprRef.getMapElem();

        if (refNode == null) {
          // No map element is referenced
          return;
        }

        if (exprNode.isHasSideEffects()) {
          // Inside an iterating function, a direct reference to a node in
          // the same enclosing iteration is an error
          ExprNode parentExpr = (ExprNode)exprNode.getParentBaseNode();
          // Iter type 1 on the parent function marks an iterating call; the check compares the
          // nearest iterating ancestors of both elements.
          if (parentExpr != null && parentExpr.getFunc() != null &&
              parentExpr.getFunc().getIterType() == 1) {
            MapElemNode refIterMapElem = refNode.findFirstAncestor(0, 1);
            MapElemNode thisIterMapElem = ((MapElemNode)exprNode
                .getEnclosingNode()).findFirstAncestor(0, 1);

            // At the top level this is a variable reference, which is OK
            if (refIterMapElem == thisIterMapElem && !refIterMapElem.isRoot()) {
              StatusItemImpl re = _results
                  .addItem(IStatus.ERROR, 232, 2, null);
              re.addNode(exprNode);
              re.addNode(exprNode.getEnclosingNode());
              re.addNode(104, refNode);
            }
          }

          if (refNode != null && !refNode.isInput()) {

            // A forward reference with side effects is not allowed
            if (refNode.follows(exprNode.getEnclosingNode())) {
              StatusItemImpl re = _results
                  .addItem(IStatus.ERROR, 231, 2, null);
              re.addNode(exprNode);
              re.addNode(exprNode.getEnclosingNode());
              re.addNode(104, refNode);
            }
            else {
              // It is an output referenced by another element
              _referencedAsOutput.add(refNode);
            }
          }
        }
      }
    }

    // Process all children
    int len = exprNode.getChildCount();
    for (int i = 0; i < len; i++) {
      ExprNode childNode = (ExprNode)exprNode.getChildAt(i);
      lookAtExpr(childNode);
    }
  }

  /**
   * Create the tree for either input validation or output.
   * @throws DesignException
   */
  protected CodeGenBaseNode createCodeGenTree(StringBuffer sb,
      MapElemNode root, TreePath selectedPath, int what)
      throws DesignException {

    if (root == null)
      return null;

    CodeGenBaseNode ret;

    if (what == GEN_VALIDATE) {
      ret = computeNodeValidate(sb, root, null, 1, selectedPath, what);
    }
    else {
      ret = computeNodeOutput(sb, root, null, 1, selectedPath, what);
    }

    return ret;
  }

  public String getRootExpr() {
    return _rootExpr;
  }

  protected void emitOccursValidate(CodeGenBaseNode cgNode,
      MapElemNode node, int occurMaxTimes) {

    // Only elements that appear in the document are validated
    if (!node.appearsInDocument())
      return;

    // A minimum of zero needs no lower-bound check.
    if (node.getOccurMinTimes() > 0) {
      CodeGenValidateNode cgValidate = (CodeGenValidateNode)_map
          .findType(303).createNode();
      cgValidate.setValidateType(0);
      cgValidate.setOccurTimes(node.getOccurMinTimes());
      cgValidate.setMapElemNode(node);
      cgNode.insert(cgValidate, cgNode.getChildCount());
    }

    // A maximum of zero or less (-1 appears elsewhere as unbounded) produces no upper-bound check.
    if (occurMaxTimes > 0) {
      BaseNode parentNode = node.getParentBaseNode();
      RepRuntime repNode = node.getEffectiveRep();
      // Without element qualification, values of same-named siblings cannot be told apart, so the
      // max check is dropped if any existing, appearing sibling shares the name.
      if (repNode == null || !repNode.isSupportsElemQualification()) {
        for (int i = 0, len = parentNode.getReadOnlyChildCount(); i < len; i++) {
          MapElemNode childNode = (MapElemNode)parentNode.getReadOnlyChildAt(i);
          if (childNode == node)
            continue;

          if (!childNode.isStructElemExists() || !childNode.appearsInDocument())
            continue;

          // If another element in the map has the same name, then we can
          // NOT do maxOccurs validation, because we can not tell which
          // element the value came from.
          if (childNode.getName().equals(node.getName())) {
            if (_log.isDebugEnabled()) {
              _log
                  .debug("skipping max validation because 2 or more elems have the same name as: "
                      + node);
            }
            return;
          }
        }
      }
      CodeGenValidateNode cgValidate = (CodeGenValidateNode)_map
          .findType(303).createNode();
      cgValidate.setValidateType(1);
      cgValidate.setOccurTimes(occurMaxTimes);
      cgValidate.setMapElemNode(node);
      cgNode.insert(cgValidate, cgNode.getChildCount());
    }
  }

  // Determines whether the passed in node needs validation code generation
  protected boolean needsValidate(MapElemNode node) {

    if (!getMapRuntime().isUseStructValidation() &&
        node.getExprCount(1) <= 0)
      return false;

    return true;
  }

  protected CodeGenIterNode makeCodeGenIter(MapElemNode node,
      CodeGenBaseNode cgParent) {

    ExprNode iterExpr = node.getExpr(0);
    // An iteration expression whose return type is not the sequence type is reported, but the
    // iteration node is still built.
    if (iterExpr.getReturnType() != 268435456) {
      StatusItemImpl re =
          _results.addItem(IStatus.ERROR, 214, 2, null);
      re.addNode(node);
    }

    CodeGenIterNode cgIter =
        (CodeGenIterNode)_map.findType(308)
            .createNode();

    cgIter.setMapElemNode(node);
    cgIter.setExprNode(iterExpr, this);

    if (cgParent != null)
      cgParent.insert(cgIter, cgParent.getChildCount());

    // Special processing for stream iterators - remember the
    // map element, its input and the iterator expression
    if (iterExpr.getFunc() instanceof IterSeqNode) {
      IterSeqNode iterSeq = (IterSeqNode)iterExpr.getFunc();
      if (iterSeq.isStream()) {

        // Only one stream iteration is allowed
        if (getMapRuntime().getRememberedNode(7, 0) != null) {
          StatusItemImpl re = _results
              .addItem(IStatus.ERROR, 28, 2, null);
          re.addNode(iterExpr);
          re.addNode(101, iterExpr.getEnclosingNode());
          return cgIter;
        }

        // Slots 7, 8 and 9 at index 0 together describe the stream: the map element, its input
        // element and the iterator expression.
        getMapRuntime().setRememberedNode(7, node, 0);

        // Remember the input map element for the iterator expr
        getMapRuntime().setRememberedNode(8,
            iterSeq.getInputMapElem(iterExpr, null), 0);

        // This is the expression
        getMapRuntime().setRememberedNode(9,
            iterExpr, 0);
      }
    }

    return cgIter;
  }

  static int rememberMapElemValues(MapOrStructRuntimeInternal mapRuntime, int valueSetInd, MapElemNode mapElemNode) {
    Set values = null;
    // An existing value set at this index is reused; otherwise the element's code values are
    // stored there. Either way the element is linked to the index in slot 6.
    if (mapRuntime.getRememberedNodes(0) != null &&
        valueSetInd < mapRuntime.getRememberedNodes(0).size())
      values = (Set) mapRuntime.getRememberedNode(0, valueSetInd);
    if (values != null) {
      mapRuntime.addRememberedNode(6, new Integer(valueSetInd), mapElemNode);
      return valueSetInd;
    }

    // Use the code values of the map element
    values = mapElemNode.getCodeValues();

    mapRuntime.setRememberedNode(0, values, valueSetInd);
    mapRuntime.addRememberedNode(6, new Integer(valueSetInd), mapElemNode);
    return valueSetInd;
  }

  public static boolean handleValues(MapOrStructRuntimeInternal mapRuntime, RuntimeElemNode node) {

    // Go down to the nearest actual element, then look at its siblings
    // for a value set: either explicit values of a map element or the
    // names of the children of an element containing values
    boolean hasValues = false;
    RuntimeElemNode lookElem = node;
    while (lookElem != null) {
      // Descends through first children to the first element of EDI type 5, then searches that
      // element's siblings, stopping at the first that supplies a value set.
      if (lookElem.getEdiElemType() == 5) {
        RuntimeElemNode lookElemParent = (RuntimeElemNode)lookElem.getParentBaseNode();

        int len = lookElemParent.getChildCount();
        for (int i = 0; i < len; i++) {
          lookElem = (RuntimeElemNode)lookElemParent.getChildAt(i);
          if (lookElem instanceof MapElemNode) {
            MapElemNode mapElemNode = (MapElemNode) lookElem;
            // Explicit values of the map element
            int valueSetInd = mapElemNode.getValueSetIndex();
            // Value set index 0 or below means no explicit values, so the search moves on to the
            // next sibling.
            if (valueSetInd > 0) {
              rememberMapElemValues(mapRuntime, valueSetInd, mapElemNode);
              hasValues = true;
              break;
            }
          }
          else {  // Otherwise get the names of the children and assume that is the set
            ElemNode elemNode = (ElemNode) lookElem;
            if (elemNode.containsValues()) {
              // Child names become the value set, e.g. children "A" and "B" give the set {A, B}.
              Set values = new HashSet();
              for (int j = 0, innerLen = elemNode.getReadOnlyChildCount(); j < innerLen; j++) {
                RuntimeElemNode lookChildElemNode = (RuntimeElemNode) elemNode.getReadOnlyChildAt(j);
                String name = lookChildElemNode.getName();
                values.add(name);
              }

              int valueSetInd = mapRuntime.addRememberedNode(0, values, null);
              mapRuntime.addRememberedNode(6, new Integer(valueSetInd), elemNode);
              hasValues = true;
              break;
            }
          }
        }
        // After the type 5 element's siblings are examined the descent ends, whether or not values
        // were found.
        break;
      }
      lookElem = (RuntimeElemNode)lookElem.getChildAt(0);
    }

    return hasValues;
  }


  // Remember this node as qualified, and also the enclosing loops
  // above it when the enclosing nodes are not visible
  public static void rememberEnclosingLoops(MapOrStructRuntimeInternal mapRuntime,
      Map nsNodeMap, RuntimeElemNode node,
      boolean doValues) {
    rememberQualifiedNode(mapRuntime, nsNodeMap, doValues, node);

    // Move up to the node that is enclosing the structure node
    RuntimeElemNode enclosingNode = (RuntimeElemNode)node.getParentBaseNode();
    // Up to two invisible ancestor levels are climbed; only when both are invisible is the loop
    // above them remembered, starting from the first child of the higher one.
    if (enclosingNode != null && !enclosingNode.isVisible()) {
      enclosingNode = (RuntimeElemNode)enclosingNode.getParentBaseNode();

      // There may be just one level, in which case there is no additional
      // enclosing loop
      if (enclosingNode != null && !enclosingNode.isVisible()) {
        RuntimeElemNode childNode = (RuntimeElemNode)enclosingNode
            .getChildAt(0);

        // Remember this and its parent(s)
        rememberEnclosingLoops(mapRuntime, nsNodeMap, childNode, doValues);
      }
    }
  }

  /**
   * Remember any qualified iteration loops that are being executed at this level.
   * @param doChildren
   *        true if our children should be examined
   * @param doValues
   *        true if values sets (enums) should be remembered
   */
  public static void handleElemQualification(
      MapOrStructRuntimeInternal mapRuntime, Map nsNodeMap, RuntimeElemNode node,
      boolean doChildren, boolean doValues) {

    RepRuntime repNode = node.getEffectiveRep();
    // Don't handle for root
    if (repNode != null && repNode.isSupportsElemQualification() &&
        !node.isRoot()) {

      RuntimeElemNode parentNode = (RuntimeElemNode)node.getParentBaseNode();
      // An EDI type 2 element under a type 7 parent qualifies through the parent and its enclosing
      // loops instead of by sibling comparison.
      if (parentNode.getEdiElemType() == 7 &&
          node.getEdiElemType() == 2) {
        rememberEnclosingLoops(mapRuntime, nsNodeMap, parentNode, doValues);
      }
      else if (node.getEdiElemType() != 1) {

        // If the previous sibling exists with the same name
        // remember both of them
        int indexInParent = parentNode.getIndex(node);
        // The first child has no previous sibling to compare with.
        if (indexInParent > 0) {
          RuntimeElemNode prevNode = (RuntimeElemNode)parentNode
              .getChildAt(indexInParent - 1);
          // A same-named previous sibling that may be absent (min occurs 0 or less) makes both
          // ambiguous, so both are remembered; the previous one is added only if not yet recorded.
          if (prevNode.getLocalName().equals(node.getLocalName())
              && prevNode.getOccurMinTimes() <= 0) {
            if (mapRuntime.getRememberedNodeIndex(4, prevNode) == -1) {

              // Remember the previous node
              rememberQualifiedNode(mapRuntime, nsNodeMap, doValues, prevNode);
            }

            // Remember the current node
            rememberQualifiedNode(mapRuntime, nsNodeMap, doValues, node);
          }
        }

      }
    }

    // Recurse into our children looking for qualified nodes
    if (doChildren) {
      for (int i = 0, len = node.getChildCount(); i < len; i++) {
        RuntimeElemNode childNode = (RuntimeElemNode)node.getChildAt(i);
        handleElemQualification(mapRuntime, nsNodeMap, childNode, doChildren, doValues);
      }
    }
  }

  protected static void rememberQualifiedNode(MapOrStructRuntimeInternal mapRuntime, Map nsNodeMap,
      boolean doValues, RuntimeElemNode node) {
    mapRuntime
        .addRememberedNode(4, node, node);

    String path = node.getVisibleXpathToAncestor(null, nsNodeMap, 2);
    mapRuntime.addRememberedNode(5, path, path);

    if (doValues) {
      handleValues(mapRuntime, node);
    }
  }

  /**
   * Emit conditional choice nodes
   */
  protected CodeGenBaseNode generateChoice(MapElemNode node, CodeGenBaseNode cgNode) {
    CodeGenChoiceNode cgChoice =
        (CodeGenChoiceNode)_map.findType(305)
            .createNode();

    cgChoice.setMapElemNode(node);
    cgChoice.setExprNode(node.getExpr(2), this);
    // Auto-emit requires the parent to hold exactly one value expression and this node to have its
    // own value expression.
    cgChoice.setAutoEmit(((ExprHolderNode) node.getParentBaseNode())
        .getExprCount(6) == 1 &&
        node.getExpr(6) != null);

    if (cgNode != null)
      cgNode.insert(cgChoice, cgNode.getChildCount());

    return cgChoice;
  }

  /**
   * Compute validation code generation node for the passed in map element. Either calls itself recursively to get the
   * nodes below the current one and/or modifies cgNode being passed in to add elements at this level and returns
   * @param cgNode
   * @throws DesignException
   */
  protected CodeGenBaseNode computeNodeValidate(StringBuffer sb, MapElemNode node,
      CodeGenBaseNode cgNode, int level, TreePath selectedPath, int what)
      throws DesignException {

    if (_log.isDebugEnabled())
      _log.debug("computeNodeValidate: " + node);

    // If an error occurred while creating the structure, ignore the
    // the mapping elements associated with that error
    if (!node.isStructElemExists()) {
      _log.debug("computeNodeValidate: " + node + " IGNORING INVALID NODE");
      return null;
    }

    // Set up the input defaults if this node is validated
    if (needsValidate(node))
      node.initializeInputDefaults(this._exprsToRestore);

    // Only this node is qualified here, since the recursion over children handles each of them in
    // turn; value sets are remembered too.
    CodeGen.handleElemQualification(_mapRuntime, _namespaceMap, node, false, true);

    // Handle the occurs validation
    CodeGenBaseNode cgReturnNode = null;
    int childCount = node.getReadOnlyChildCount();

    if (getMapRuntime().isUseStructValidation() && !node.isRoot()) {

      MapElemNode parentElem = (MapElemNode)node.getParentBaseNode();

      // For an iterating group that does not appear in the document,
      // generate a count for each of its members
      if (!node.appearsInDocument() && node.doesIter() &&
          (node.getGroupType() == 2 ||
           node.getGroupType() == 1)) {
        _log.debug("generating occurs validation - choice/nv seq");
        for (int i = 0, len = node.getReadOnlyChildCount(); i < len; i++) {
          MapElemNode childElem = (MapElemNode)node.getReadOnlyChildAt(i);

          if (!childElem.isStructElemExists())
            continue;

          if (_log.isDebugEnabled())
            _log.debug("generating occurs validation - choice case/nv seq member: " + childElem);

          CodeGenCountNode cgCountChoice =
              (CodeGenCountNode)_map.findType(302).createNode();
          cgCountChoice.setMapElemNode(childElem);
          cgNode.insert(cgCountChoice, cgNode.getChildCount());

          // A member that occurs once takes on the occurs of the container
          int maxCount = childElem.getOccurMaxTimes();
          // A member allowed once inherits the group's max, e.g. a group max of 5 turns a member
          // max of 1 into 5, and -1 stays unbounded.
          if (maxCount == 1 && !node.appearsInDocument()) {
            if (node.getOccurMaxTimes() > 1) {
              maxCount = node.getOccurMaxTimes();
            } else if (node.getOccurMaxTimes() == -1) {
              maxCount = -1;
            }
          }
          emitOccursValidate(cgCountChoice, childElem, maxCount);
        }
      }

      // && binds tighter than ||, so this is (parent is type 1 and does not appear) or this node
      // can choose.
      boolean considerParentOccurs = parentElem.getGroupType() == 1 &&
          !parentElem.appearsInDocument() || node.canChoose();
      if (considerParentOccurs || node.appearsInDocument()) {

        // Generate the counting structure
        CodeGenCountNode cgCount =
            (CodeGenCountNode)_map.findType(302).createNode();
        cgCount.setMapElemNode(node);
        if (cgNode != null)
          cgNode.insert(cgCount, cgNode.getChildCount());
        // Later nodes nest inside the count node; cgReturnNode keeps the outermost node created at
        // this level.
        cgNode = cgCount;
        if (cgReturnNode == null)
          cgReturnNode = cgNode;

        int maxCount = node.getOccurMaxTimes();

        // Consider the occurs of the container
        if (considerParentOccurs) {
          // If we occur once then we take on the occurs of the parent
          if (maxCount == 1 && !parentElem.appearsInDocument()) {
            if (parentElem.getOccurMaxTimes() > 1) {
              maxCount = parentElem.getOccurMaxTimes();
            } else if (parentElem.getOccurMaxTimes() == -1) {
              maxCount = -1;
            }
          }
        }

        // Occurs checks are emitted when the parent appears in the document, or when this node
        // iterates without being a choice.
        if (parentElem.appearsInDocument() ||
            (node.doesIter() && !node.canChoose())) {
          emitOccursValidate(cgCount, node, maxCount);
        }
        CodeGenIfOccursNode cgIfOccurs =
            (CodeGenIfOccursNode)_map.findType(304).createNode();
        cgIfOccurs.setMapElemNode(node);
        if (cgNode != null)
          cgNode.insert(cgIfOccurs, cgNode.getChildCount());
        cgNode = cgIfOccurs;
        if (cgReturnNode == null)
          cgReturnNode = cgNode;
      }
    }

    if (node.canChoose()) {
      cgNode = generateChoice(node, cgNode);
      if (cgReturnNode == null)
        cgReturnNode = cgNode;
    }

    boolean skipEmission = false;
    if (node.doesIter()) {
      CodeGenIterNode cgIter = makeCodeGenIter(node, cgNode);
      cgNode = cgIter;
      if (cgReturnNode == null)
        cgReturnNode = cgNode;
    }

    if (getMapRuntime().isUseStructValidation() && node.getEdiSyntaxRules() != null) {

      String ediSyntax = node.getEdiSyntaxRules();

      String validateExprText = null;

      // If the syntax rule is bogus, report it
      try {
        validateExprText = SyntaxRules.getValidateExpr(node, true);
      }
      catch (DesignException dex) {
        StatusItemImpl re =
            _results.addItem(IStatus.ERROR, 209, node
                    .getResultErrorSide(), dex);
        re.addNode(node);
      }

      if (validateExprText != null) {
        ExprNode validateExpr = null;

        // The temp expression must be free when parsing the expression
        if (node.getExpr(8) != null) {
          Util.impossible("Nothing should be in TEMP_EXPR for map elem node: "
              + node + " expr: "
              + node.getExprText(8));
        }

        try {
          validateExpr = ExprParser.parseIntoExprHolder(_map,
              node, 8, validateExprText, (TreeActionComposite)null);
        }
        catch (ExprParseException ex) {
          Util.impossible("Validate expr: " + validateExprText, ex);
        }

        node.setExpr(8, null);

        CodeGenValidateNode cgValidate =
            (CodeGenValidateNode)_map.findType(303).createNode();
        cgValidate.setValidateType(5);
        cgValidate.setMapElemNode(node);
        cgValidate.setSyntaxRules(ediSyntax);
        cgValidate.setExprNode(validateExpr, this);
        cgNode.insert(cgValidate, cgNode.getChildCount());
      }
    }

    // Compute the rest
    if (!skipEmission) {
      MapElemNode selectedNode = null;
      if (selectedPath != null) {
        RepRuntime rep = node.getEffectiveRep();
        // With element qualification every child is validated; otherwise only the child on the
        // selected path at this level is followed.
        if (rep == null || !rep.isSupportsElemQualification()) {
          if (level < selectedPath.getPathCount()) {
            selectedNode = (MapElemNode)selectedPath.getPath()[level];
          }
        }
      }

      for (int i = 0; i < childCount; i++) {
        MapElemNode childNode = (MapElemNode)node.getReadOnlyChildAt(i);

        if (selectedNode == null || (selectedNode == childNode))
          computeNodeValidate(sb, childNode, cgNode, level + 1,
            selectedPath, what);
      }

      if (!node.isGroupContainer() && node.appearsInDocument() &&
          getMapRuntime().isUseStructValidation()) {
        CodeGenValidateNode cgValidate =
            (CodeGenValidateNode)_map.findType(303).createNode();
        cgValidate.setValidateType(2);
        cgValidate.setMapElemNode(node);
        cgNode.insert(cgValidate, cgNode.getChildCount());

        if (node.containsValues()) {
          cgValidate = (CodeGenValidateNode) _map.findType(303).createNode();
          cgValidate.setValidateType(3);
          cgValidate.setMapElemNode(node);
          cgNode.insert(cgValidate, cgNode.getChildCount());
        }
      }

      ExprNode validateExprNode =
          node.getExpr(1);
      if (validateExprNode != null) {
        CodeGenValidateNode cgValidate =
            (CodeGenValidateNode)_map.findType(303).createNode();
        cgValidate.setValidateType(4);
        cgValidate.setExprNode(validateExprNode, this);
        cgValidate.setMapElemNode(node);
        cgNode.insert(cgValidate, cgNode.getChildCount());
      }

      return cgReturnNode;
    }

    return cgReturnNode;
  }

  /**
   * Returns true if this node should be considered for output
   */
  protected boolean considerForOutput(MapElemNode node) {

    // If someone uses us, we have to be around
    if (node.isUsedOrAnyDescendentUsed())
      return true;

    // If the element is not optional we have to act like it is being used
    if (!node.isOptional())
      return true;

    return false;
  }

  /**
   * Compute code generation node for the passed in map element. Either calls itself recursively to get the nodes below
   * the current one and/or modifies cgNode being passed in to add elements at this level and returns
   * @param cgNode
   * @throws DesignException
   */
  protected CodeGenBaseNode computeNodeOutput(StringBuffer sb, MapElemNode node,
      CodeGenBaseNode cgNode, int level, TreePath selectedPath, int what)
      throws DesignException {

    if (_log.isDebugEnabled())
      _log.debug("computeNodeOutput: " + node);

    // If an error occurred while creating the structure, ignore the
    // the mapping elements associated with that error
    if (!node.isStructElemExists()) {
      _log.debug("computeNodeOutput: " + node + " IGNORING INVALID NODE");
      return null;
    }

    // Qualification is recorded for this node only, not its children, because the recursion below
    // reaches each child and records it then; value sets are remembered as well.
    CodeGen.handleElemQualification(_mapRuntime, _namespaceMap, node, false, true);

    CodeGenBaseNode cgReturnNode = null;
    int childCount = node.getReadOnlyChildCount();

    // This scan sets hasOutput, but nothing reads it afterwards.
    if (node.getGroupType() == 2 &&
        node.getOccurMinTimes() >= 1) {
      boolean hasOutput = false;
      for (int i = 0; i < childCount; i++) {
        MapElemNode childNode = (MapElemNode)node.getReadOnlyChildAt(i);
        if (childNode.getExpr(2) != null) {
          hasOutput = true;
          break;
        }
      }
    }

    // Choice nodes come before iteration nodes
    if (node.canChoose()) {
      cgNode = generateChoice(node, cgNode);
      if (cgReturnNode == null)
        cgReturnNode = cgNode;
    }

    boolean doBelow = true;
    boolean emitValue = true;
    if (node.doesIter()) {
      CodeGenIterNode cgIter = makeCodeGenIter(node, cgNode);
      cgNode = cgIter;
      if (cgReturnNode == null)
        cgReturnNode = cgNode;
    }
    else if (node.canIter() && !node.isRecursiveExpanded()) {

      // If this node can iterate but does not, and it has a min times of 0,
      // nothing needs to be generated
      if (node.getOccurMinTimes() == 0) {
        if (_log.isDebugEnabled()) {
          _log.debug("computeNode: " + node
              + " can iter/does not/minoccurs 0 - skipping");
        }
        if (node.hasValueMapping()) {
          StatusItemImpl re =
            _results.addItem(IStatus.WARNING, 218,
                node.getResultErrorSide(), null);
          re.addNode(node);
        }
        doBelow = false;
        emitValue = false;
      }
    }
    else {

      // A node that can not occur generates nothing
      if (node.getOccurMaxTimes() == 0) {
        emitValue = false;
        doBelow = false;
      }
    }

    boolean optionalLeaf = false;
    if (node.isOptional()) {
      if (node.getExpr(2) != null) {

        // Generate an optional check around a node with value expressions
        if (node.getExprCount(6) > 0 &&
            !node.canChoose()) {
          CodeGenOptionalNode cgOptional =
              (CodeGenOptionalNode)_map.findType(306).createNode();
          cgOptional.setMapElemNode(node);
          cgOptional.setExprNode(node.getExpr(2), this);
          if (cgNode != null)
            cgNode.insert(cgOptional, cgNode.getChildCount());
          cgNode = cgOptional;
          if (cgReturnNode == null)
            cgReturnNode = cgNode;
        }
      }
      else {
        if (node.isGroupContainer()) {
          // If it is optional but does not have any value expressions
          // then we don't emit it, and we don't emit anything below it.
          if (node.getExprCount(6) == 0) {
            RepRuntime rep = node.getEffectiveRep();
            // An optional group with no value expressions is dropped, except for attributes or
            // headers when the rep says to ignore attribute value expressions for optionals.
            if (rep == null || !rep.isIgnoreAttributeValueExprForOptional() ||
                !RuntimeElemHelper.isAttributeOrHeader(node)) {
              emitValue = false;
              doBelow = false;
            }
          }
        }
        else {
          optionalLeaf = true;
        }

        if (_log.isDebugEnabled()) {
          _log.debug("computeNode: " + node + " no optional expr");
        }
      }
    }

    // See if this node implements the null algorithm
    if (node.getExpr(4) != null) {
      CodeGenNullNode cgNull =
          (CodeGenNullNode)_map.findType(307).createNode();
      cgNull.setMapElemNode(node);
      cgNull.setExprNode(node.getExpr(4), this);
      if (cgNode != null)
        cgNode.insert(cgNull, cgNode.getChildCount());
      cgNode = cgNull;
      if (cgReturnNode == null)
        cgReturnNode = cgNode;
    }

    // A leaf node that need not occur and has no value expression
    // does not emit a value
    if (!node.isGroupContainer()) {
      // A leaf that need not occur and has no value expression emits nothing and is not treated as
      // an optional leaf.
      if (node.getOccurMinTimes() <= 0 &&
          !node.checkIfAny(6)) {
        if (_log.isDebugEnabled()) {
          _log.debug("computeNode: " + node
              + " not emitting value (leaf min occurs < 1 and no expr)");
        }
        emitValue = false;
        optionalLeaf = false;
      }
      else {
        ExprNode iterExpr = node.getExpr(0);
        if (iterExpr != null &&
            iterExpr.getFunc() instanceof IterSeqNode &&
            ((IterSeqNode)iterExpr.getFunc()).isEmitIterIfEmpty()) {
          optionalLeaf = false;
        }
      }
    }

    // A map element node is built if a value is emitted or children will be processed; only these
    // nodes enter _mapElemToCg.
    if (emitValue || (doBelow && node.getReadOnlyChildCount() > 0)) {
      CodeGenMapElemNode cgMapElem =
          (CodeGenMapElemNode)_map.findType(301).createNode();
      _mapElemToCg.put(node, cgMapElem);
      cgMapElem.setMapElemNode(node);

      cgMapElem.setOptionalLeaf(optionalLeaf);

      if (cgNode != null)
        cgNode.insert(cgMapElem, cgNode.getChildCount());
      cgNode = cgMapElem;
      if (cgReturnNode == null)
        cgReturnNode = cgNode;

      // The root always gets an IO node, even when it has no IO expression.
      if (node.getExpr(5) != null ||
          node.isRoot()) {
        CodeGenIoNode cgIo =
            (CodeGenIoNode)_map.findType(309)
                .createNode();
        cgIo.setMapElemNode(node);
        cgIo.setExprNode(node.getExpr(5), this);
        cgNode.insert(cgIo, cgNode.getChildCount());
      }
    }

    if (doBelow) {

      MapElemNode selectedNode = null;
      if (selectedPath != null) {
        if (level < selectedPath.getPathCount()) {
          selectedNode = (MapElemNode)selectedPath.getPath()[level];
        }
      }

      // Attributes are processed only when one path is selected, since the children loop would
      // otherwise skip them.
      if (selectedNode != null) {
        // When only the selected path is being emitted, the attributes
        // of this node are also emitted
        List<RuntimeElemNode> attrElems = node.getAttributes();
        for (RuntimeElemNode attrElem : attrElems) {
          if (!considerForOutput((MapElemNode)attrElem))
            continue;
          computeNodeOutput(sb, (MapElemNode)attrElem, cgNode, level + 1,
              selectedPath, what);
        }
      }

      for (int i = 0; i < childCount; i++) {
        MapElemNode childNode = (MapElemNode)node.getReadOnlyChildAt(i);

        // Optional elements that neither they nor any descendant use are left out.
        if (!considerForOutput(childNode))
          continue;

        if (selectedNode == null || (selectedNode == childNode))
          computeNodeOutput(sb, childNode, cgNode, level + 1, selectedPath, what);
      }

      if (!node.isGroupContainer() && emitValue && node.isExprAllowed(6, 1)) {

        ExprNode valueExprNode =
            node.getExpr(6);

        CodeGenValueNode cgValue =
            (CodeGenValueNode)_map.findType(310).createNode();
        cgValue.setMapElemNode(node);
        if (valueExprNode != null)
          cgValue.setExprNode(valueExprNode, this);
        cgNode.insert(cgValue, cgNode.getChildCount());
      }
      ExprNode validateExprNode =
          node.getExpr(1);
      if (validateExprNode != null) {
        CodeGenValidateNode cgValidate =
            (CodeGenValidateNode)_map.findType(303).createNode();
        cgValidate.setValidateType(4);
        cgValidate.setMapElemNode(node);
        cgValidate.setExprNode(validateExprNode, this);
        cgNode.insert(cgValidate, cgNode.getChildCount());
      }
      return cgReturnNode;
    }

    return cgReturnNode;
  }
}
