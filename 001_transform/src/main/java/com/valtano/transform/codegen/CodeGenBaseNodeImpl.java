package com.valtano.transform.codegen;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.map.MapElemNode;
import com.valtano.utillog.Log;

/**
 * Superclass for all code generation node types
 */
public class CodeGenBaseNodeImpl extends BaseNodeImpl implements CodeGenBaseNode
{
  private static final Log _log     = LoggerSupport.makeLogger();
  protected static final Log _logTrace = LoggerSupport.makeLogger("com.valtano.transform.runtime.Trace");

  protected String          _nodeType = "Base";

  /**
   * Paired with the map element by setMapElemNode, which also copies its name onto this node;
   * stays null until that is called.
   */
  protected MapElemNode     _mapElemNode;

  protected boolean         _empty;

  // The context we were generated within (set during geenration)
  protected CodeGenContext  _context;

  public CodeGenBaseNodeImpl(BaseTypeNode typeNode)
  {
    super(typeNode);
  }

  public MapElemNode getMapElemNode()
  {
    return _mapElemNode;
  }

  public void setMapElemNode(MapElemNode node)
  {
    // Callers must pass a non-null node, since its name is read straight away.
    _mapElemNode = node;
    // Always set the name in the very tree node from the name in the map
    // elem
    setName(node.getName());
  }

  public void setEmpty(boolean emp)
  {
    _empty = emp;
  }

  public boolean isEmpty()
  {
    return _empty;
  }

  /**
   * The created context needs to be set up here since there is one context per
   * generation.
   * 
   * This must be called first before anything else is generated
   * 
   * The context is only created once; later calls return the existing one
   */
  public CodeGenContext createContext(CodeGen codeGen)
  {
    // Repeated calls return the first context unchanged, so a later call with a different CodeGen
    // does not replace the one already stored.
    if (_context != null)
    {
      return _context;
    }

    // Have to find the creation function dynamically because
    // the context needs to be selectable based upon the environment.
    _context = (CodeGenContext) findType(314)
        .createNode();

    // The CodeGen is attached before init runs, so init and anything it calls can reach the
    // results and expression emitter through it.
    _context._codeGen = codeGen;

    if (_mapElemNode != null)
    {
      // Without a map element the context keeps its default input flag of false.
      _context.setInput(_mapElemNode.isInput());
    }

    _context.setStackManager((CodeGenContextStackManager) findType(
        312).createNode());

    // Let the context initialize itself from this node
    _context.init(this);
    return _context;
  }

  /** Generate this node within the given context, then its children */
  public GenerateCallContext generate(CodeGenContext context,
      GenerateCallContext gcc)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("Generate: " + this);
    }

    // Each node records the context it was generated in, so later hooks and getContext see the one
    // passed down rather than any created earlier.
    _context = context;

    if (_log.isDebugEnabled())
    {
      _log.debug(dumpToTree());
    }

    // The node's own output comes before any child output, which gives a pre-order walk of the
    // tree.
    gcc = generateSubclass(_context, gcc);

    return generateChildren(gcc);
  }

  protected GenerateCallContext generateChildren(GenerateCallContext gcc)
  {
    // Tracks the previous sibling so the separator is asked of the earlier child, which is handed
    // the next one.
    CodeGenBaseNodeImpl prevChildNode = null;
    int len = getChildCount();
    for (int i = 0; i < len; i++)
    {
      CodeGenBaseNodeImpl childNode = (CodeGenBaseNodeImpl) getChildAt(i);
      // Order per child is: the child's before hook, then the separator (not for the first child),
      // then the parent's before-child hook, then the child itself.
      gcc = childNode.generateSubclassBefore(_context, gcc);
      // For more than one child, emit the separator
      if (len > 1 && i > 0)
      {
        // Give one before the next one too
        gcc = prevChildNode.generateSubclassSeparator(_context, childNode, gcc);
      }
      gcc = generateSubclassBeforeChild(_context, childNode, gcc);
      gcc = childNode.generate(_context, gcc);
      prevChildNode = childNode;
    }
    // Runs once after all children, and also when there are none.
    gcc = generateSubclassAfter(_context, gcc);
    return gcc;
  }

  protected GenerateCallContext generateSubclass(CodeGenContext context,
      GenerateCallContext gcc)
  { // Subclasses override this method
    return gcc;
  }

  protected GenerateCallContext generateSubclassBeforeChild(
      CodeGenContext context, CodeGenBaseNode nextChild, GenerateCallContext gcc)
  { // Subclasses override this method
    return gcc;
  }

  /**
   * To help out subclasses, generate before / separator / after behaviors. This
   * will be called only if there are multiple children and the subclass will
   * have to decide if there are cases where it doesn't apply
   */
  protected GenerateCallContext generateSubclassSeparator(
      CodeGenContext context, CodeGenBaseNode nextChild, GenerateCallContext gcc)
  { // Subclasses override this method
    // The default defers to the context, so separators can be set per language without a node
    // subclass.
    return _context.generateSubclassSeparator(this, nextChild, gcc);
  }

  /** Subclasses can place something at the very beginning */
  protected GenerateCallContext generateSubclassBefore(CodeGenContext context,
      GenerateCallContext gcc)
  {
    return gcc;
  }

  /** Subclasses can place something at then end */
  protected GenerateCallContext generateSubclassAfter(CodeGenContext context,
      GenerateCallContext gcc)
  {
    return gcc;
  }

  public CodeGenContext getContext()
  {
    return _context;
  }

  public void insert(CodeGenBaseNode child, int index)
  {
    insertChildInternal(child, index);
  }

  public String toString()
  {
    // A node with no map element prints as "null" here.
    return _mapElemNode + " " + _nodeType + " (" + getClass() + ")";
  }

}
