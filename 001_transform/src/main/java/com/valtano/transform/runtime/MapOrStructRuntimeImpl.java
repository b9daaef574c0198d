/*
 * Holds the per-run state of a map or structure runtime and drives its execution: tables of
 * remembered objects grouped by a small integer type, namespace containers, read and write I/O
 * runtimes, database contexts and a transaction context. The protected create methods walk the
 * runtime element tree depth first and record read runtimes in remembered slot 1 and write
 * runtimes in slot 2, bracketing nested read runtimes with dummy start and end containers. run()
 * validates through the subclass's validateInternal, swaps the thread's context class loader,
 * dispatches to runMap or runStruct by concrete subclass and then calls postRun. Its finally block
 * calls mapTermination, notifies any listener and restores the original class loader.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.xquery.CompileContext;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.doc.DocRefHolder;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.func.functions.IoReadNode;
import com.valtano.transform.func.functions.IoWriteNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.TransactionProperties;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.db.DatabaseMainRuntimeContext;
import com.valtano.transform.rep.db.MapTransactionContext;
import com.valtano.transform.runtime.func.IoReadDummyContainer;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.RuntimeEngine;

/**
 * run() only dispatches for MapRuntimeImpl or StructExecutionRuntimeImpl instances, so any other
 * concrete subclass reaches Util.impossible there.
 */
public abstract class MapOrStructRuntimeImpl implements
    MapOrStructRuntimeInternal
{

  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * Not assigned in this class; createIoWriteRuntimes, setupDocRef and the non-structure path of
   * createIoReadRuntimes dereference it without a null check, so a subclass has to set it first.
   */
  protected DocRefHolder _docRefHolder;

  /**
   * Indexed by remembered type (0 to 9, the array length); each slot's list is created on first
   * use, and a position in that list is the integer handle returned by addRememberedNode.
   */
  protected List[]        _rememberedNodes;

  // Map of objects
  protected Map[]         _rememberedNodesMap;

  protected RuntimeEngineInternal _runtime;

  protected boolean       _validated;

  /**
   * When set, takes precedence over _defaultWriteIoRuntime in getOverrideOrDefaultIoWriteRuntime,
   * and createIoWriteRuntimes configures this instance instead of building a new one.
   */
  protected IoWriteRuntime _overrideIoWriteRuntime;

  protected IoWriteRuntime _defaultWriteIoRuntime;

  protected Map<String, NamespaceNode> _namespaceMap;

  /**
   * Created lazily as a LinkedHashSet by addNamespaceContainer, so containers keep the order in
   * which they were first added.
   */
  protected Set                  _namespaceContainers;

  /**
   * Set by addNamespaceContainer for input containers; no method here sets it back to false, not
   * even setNamespaceContainers.
   */
  protected boolean              _hasInputNamespace;

  protected String               _defaultNamespace;

  protected CompileContext       _queryCompileContext;

  protected boolean              _compiled;

  protected boolean              _queryTextReported;

  protected boolean              _showElem;

  protected RuntimeAdaptor       _adaptor;

  /**
   * When true, createIoReadRuntimes or createIoWriteRuntimes skip the tree walk for elements of
   * that direction and build a single default runtime instead.
   */
  protected boolean _needsRootIoExprInput;
  protected boolean _needsRootIoExprOutput;

  /**
   * Created on first call to getDatabaseMainContextMap, so read it through that getter.
   */
  private Map<DatabaseNode, DatabaseMainRuntimeContext> _databaseMainContextMap;

  /**
   * Stays null when the transaction classes cannot be loaded; see the constructor.
   */
  protected MapTransactionContext                       _mapTransactionContext;

  protected TransactionProperties                       _transactionProperties;

  /**
   * Static, so it affects every instance; while true, run() throws before dispatching, which ends
   * with a FATAL status item. resetTest clears it.
   */
  public static boolean          _testKill;

  protected static final boolean CREATED = true;

  protected static final boolean CHILDREN_ARE_NESTED = true;

  public static void resetTest()
  {
    _testKill = false;
  }

  public MapOrStructRuntimeImpl(RuntimeEngineInternal runtime)
  {
    // The remembered-node arrays must exist before addRememberedNode or setRememberedNode is
    // called; a type outside 0 to 9 throws ArrayIndexOutOfBoundsException.
    _runtime = runtime;

    // Number of different types of remembered objects
    _rememberedNodes = new List[10];
    _rememberedNodesMap = new Map[10];

    _adaptor = runtime.getCodeGenFactory().createAdaptor(this);
    // Constructing without an adaptor is treated as an internal error.
    if (_adaptor == null)
      Util.impossible("null adaptor: " + this);

    // If the transaction jars are not on the classpath, we catch this
    // when creating an instance of MapTransactionContext.
    try
    {
      // A NoClassDefFoundError is swallowed, leaving _mapTransactionContext null, so callers of
      // getMapTransactionContext must allow for null.
      _mapTransactionContext = new MapTransactionContext(this);
    }
    catch (NoClassDefFoundError e)
    {
    }
  }

  public RuntimeEngine getRuntime()
  {
    return _runtime;
  }

  public RuntimeAdaptor getRuntimeAdaptor()
  {
    return _adaptor;
  }

  public CompileContext getCompileContext()
  {
    return _queryCompileContext;
  }

  public boolean isQueryTextReported()
  {
    return _queryTextReported;
  }

  public void setQueryTextReported(boolean queryTextReported)
  {
    _queryTextReported = queryTextReported;
  }

  public String getRelativeName()
  {
    // Drops the first path segment of the name, so a name "proj/maps/m1" becomes "maps/m1".
    return new org.eclipse.core.runtime.Path(getName()).removeFirstSegments(1)
        .toPortableString();
  }

  public IoWriteRuntime getOverrideIoWriteRuntime()
  {
    return _overrideIoWriteRuntime;
  }

  public IoWriteRuntime getOverrideOrDefaultIoWriteRuntime()
  {
    if (_overrideIoWriteRuntime != null)
      return _overrideIoWriteRuntime;
    return _defaultWriteIoRuntime;
  }

  public void setOverrideIoWriteRuntime(IoWriteRuntime overrideIoWriteRuntime)
  {
    _overrideIoWriteRuntime = overrideIoWriteRuntime;
  }

  public IoWriteRuntime getDefaultWriteIoRuntime()
  {
    return _defaultWriteIoRuntime;
  }

  public void setDefaultWriteIoRuntime(IoWriteRuntime ioRuntime)
  {
    _defaultWriteIoRuntime = ioRuntime;
  }

  public Map<String, NamespaceNode> getNamespaceMap()
  {
    return _namespaceMap;
  }

  public void setNamespaceMap(Map<String, NamespaceNode> namespaceMap)
  {
    _namespaceMap = namespaceMap;
  }

  /**
   * Appends the node and returns its position in the type's list, so the first add to a type
   * returns 0 and the next returns 1. A null key adds no lookup entry; reusing a key overwrites
   * the map entry, so getRememberedNodeIndex returns the latest position.
   */
  public int addRememberedNode(int type, Object node, Object key)
  {
    if (_rememberedNodes[type] == null)
    {
      _rememberedNodes[type] = new ArrayList<Object>();
      // TODO: Consider WeakHashMap or an identity hash map
      _rememberedNodesMap[type] = new HashMap<Object, Integer>();
    }

    _rememberedNodes[type].add(node);
    int index = _rememberedNodes[type].size() - 1;

    if (key != null)
    {
      Integer ind = index;
      _rememberedNodesMap[type].put(key, ind);
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("addRemembered ind[" + type + "]: " + index + " value:  "
          + node + " key: " + key);
    }
    return index;
  }

  /**
   * Stores at a fixed position, padding the list with nulls as needed; the key map is not updated,
   * so nodes set this way cannot be found by key.
   */
  public void setRememberedNode(int type, Object node, int index)
  {
    if (_rememberedNodes[type] == null)
    {
      _rememberedNodes[type] = new ArrayList<Object>();
      // TODO: Consider WeakHashMap
      _rememberedNodesMap[type] = new HashMap<Object, Integer>();
    }

    if (index >= _rememberedNodes[type].size())
    {
      // Make the array large enough so that setting at the specifed index
      // will not cause an array bounds exception
      int delta = (index + 1) - _rememberedNodes[type].size();
      for (int i = 0; i < delta; i++)
      {
        _rememberedNodes[type].add(null);
      }
    }

    _rememberedNodes[type].set(index, node);

    if (_log.isDebugEnabled())
    {
      _log.debug("setRemembered ind[" + type + "]: " + index + " value:  "
          + node);
    }
  }

  /**
   * Returns null when the type was never used; an index past the end of an existing list throws
   * from List.get.
   */
  public Object getRememberedNode(int type, int index)
  {
    if (_rememberedNodes[type] == null)
      return null;

    Object node = _rememberedNodes[type].get(index);
    if (_log.isDebugEnabled())
    {
      _log.debug("getRemembered ind[" + type + "]: " + index + " value:  "
          + node);
    }

    return node;
  }

  /**
   * Returns -1 when the type has never been used or when the key was never registered for it.
   */
  public int getRememberedNodeIndex(int type, Object key)
  {
    int index = -1;
    if (_rememberedNodesMap[type] == null)
    {
      if (_log.isDebugEnabled())
        _log.debug("getRemembered key[" + type + "]: " + key
            + " MISS - NO TYPE");
      return index;
    }
    Integer ind = (Integer) _rememberedNodesMap[type].get(key);
    if (ind != null)
      index = ind;

    if (_log.isDebugEnabled())
      _log.debug("getRemembered key[" + type + "]: " + key + " ind:  " + index);

    return index;
  }

  /**
   * Returns the live list, not a copy, or null when nothing of that type was remembered.
   */
  public List getRememberedNodes(int type)
  {
    return _rememberedNodes[type];
  }

  public void addNamespaceContainer(NamespaceContainerNode nsNode,
      boolean input)
  {
    // The input flag is recorded even when the container was already present.
    if (input)
      _hasInputNamespace = true;

    if (_namespaceContainers == null)
    {
      _namespaceContainers = new LinkedHashSet();
    }
    if (!_namespaceContainers.contains(nsNode))
    {
      _namespaceContainers.add(nsNode);
    }
  }

  public Set getNamespaceContainers()
  {
    return _namespaceContainers;
  }

  public boolean hasInputNamespace()
  {
    return _hasInputNamespace;
  }

  public void setNamespaceContainers(Set inputNamespaceContainers)
  {
    _namespaceContainers = inputNamespaceContainers;
  }

  public String getDefaultNamespace()
  {
    return _defaultNamespace;
  }

  public void setDefaultNamespace(String defaultNamespace)
  {
    _defaultNamespace = defaultNamespace;
  }

  public Map<DatabaseNode, DatabaseMainRuntimeContext> getDatabaseMainContextMap()
  {
    if (_databaseMainContextMap == null)
    {
      _databaseMainContextMap = new HashMap<DatabaseNode, DatabaseMainRuntimeContext>();
    }
    return _databaseMainContextMap;
  }

  public MapTransactionContext getMapTransactionContext()
  {
    return _mapTransactionContext;
  }

  public void setMapTransactionContext(MapTransactionContext mapTransactionContext)
  {
    _mapTransactionContext = mapTransactionContext;
  }

  public TransactionProperties getTransactionProperties()
  {
    return _transactionProperties;
  }

  public void setTransactionProperties(TransactionProperties transactionProperties)
  {
    _transactionProperties = transactionProperties;
  }

  public boolean isOutputToBrowser()
  {
    return false;
  }

  protected void createIoRuntimes(MapExecutionContextInternal ec,
      RepRuntime inputRep, RepRuntime outputRep)
  {
    // Does nothing by default
  }

  /**
   * Attaches a test document to the I/O runtime only when test documents are in use and the
   * runtime says it needs one; when the holder has no doc ref for this type and element, the
   * runtime is left unchanged.
   */
  protected void setupDocRef(MapExecutionContextInternal ec,
      boolean useTestDocs, IoRuntime ioRuntime, int docType,
      RuntimeElemNode elemNode)
  {
    if (useTestDocs && ioRuntime.isDocRefNeeded())
    {
      DocRefNode docRef = _docRefHolder.getDocRef(docType, elemNode);
      if (docRef != null)
        docRef.setupIoRuntime(ec, elemNode, ioRuntime);
    }
  }

  /**
   * Structure runtimes always use test input documents; maps use them only when the test input map
   * path equals the holder's identifying path. The preferred representation is chosen by whether
   * the element is input or output.
   */
  protected void createIoReadRuntimes(MapExecutionContextInternal ec,
      RuntimeElemNode elemNode, RepRuntime preferredRepInput,
      RepRuntime preferredRepOutput)
  {
    boolean useTestInputDocs = this instanceof StructExecutionRuntimeImpl ||
        StringUtils.equals(ec.getTestDocInputMapPath(),
            _docRefHolder.getIdentifyingPath());

    MapElemNode testReadRoot = ec.getTestIoReadRootMapElem();
    if (testReadRoot != null)
    {
      // If we are not a standard map, or our map is the one the test read
      // root belongs to, then use it
      if (!(this instanceof StandardMapRuntimeImpl) ||
          testReadRoot.getMapNode() == ((StandardMapRuntimeImpl) this)._map)
      {
        elemNode = testReadRoot;
      }
    }

    boolean needsRootIo;
    // Stays the input representation when elemNode is null.
    RepRuntime preferredRep = preferredRepInput;
    boolean created = false;

    if (elemNode != null)
    {
      if (!elemNode.isInput())
      {
        needsRootIo = _needsRootIoExprOutput;
        preferredRep = preferredRepOutput;
      }
      else
      {
        needsRootIo = _needsRootIoExprInput;
      }

      // When the tree walk runs, it must create at least one runtime; otherwise the element tree
      // and the flags disagree and Util.impossible is called.
      if (!needsRootIo)
      {
        created = createIoRuntime(ec, elemNode, preferredRep, new Stack(),
            useTestInputDocs, false);

        if (!created)
        {
          Util.impossible("created mismatch in:" + elemNode);
        }
      }
    }

    // Reached when there is no element, or when a root I/O expression is needed for this
    // direction.
    if (!created)
    {
      IoReadRuntime ioRuntime = IoReadNode.createDefaultRuntime(this, ec,
          elemNode);

      // A representation already carried by the default runtime is kept; the preferred one only
      // fills a gap.
      if (preferredRep != null && ioRuntime.getRepRuntime() == null)
      {
        ioRuntime.setAndValidateRepRuntime(ec, elemNode, preferredRep);
      }

      setupDocRef(ec, useTestInputDocs, ioRuntime, ec.getTestInputDocType(),
          elemNode);
      ioRuntime.finishSetup(ec, null, elemNode, ioRuntime, preferredRep);

      if (_log.isDebugEnabled())
        _log.debug("Adding default IoRuntime for read: " + ioRuntime);

      // Type 1 holds the read io runtimes
      addRememberedNode(1, ioRuntime, elemNode != null ? ElemNode
          .getVisiblePathWithNamespaces(elemNode)
          : null);
    }
  }

  /**
   * Does nothing without an element. When a walk is not needed, write runtimes are created per
   * element in slot 2; otherwise the override, or a new default runtime, is configured and stored
   * as the default write runtime.
   */
  protected void createIoWriteRuntimes(MapExecutionContextInternal ec,
      RuntimeElemNode elemNode, RepRuntime preferredRep)

  {
    IoWriteRuntime ioRuntime;

    if (elemNode == null)
      return;

    boolean useTestOutputDocs = StringUtils.equals(ec.getTestDocOutputMapPath(),
        _docRefHolder.getIdentifyingPath());

    boolean created = false;
    if (!_needsRootIoExprOutput)
    {
      created = createIoRuntime(ec, elemNode, preferredRep, new Stack(),
          useTestOutputDocs, false);
      if (!created)
      {
        Util.impossible("created mismatch in:" + elemNode);
      }
    }

    if (!created)
    {
      // The override instance itself gets the representation, doc ref and finishSetup, and then
      // also becomes the default write runtime.
      if (getOverrideIoWriteRuntime() != null)
      {
        ioRuntime = getOverrideIoWriteRuntime();
      }
      else
      {
        ioRuntime = IoWriteNode
            .createDefaultRuntime(this, ec, elemNode);
      }

      if (preferredRep != null && ioRuntime.getRepRuntime() == null)
      {
        ioRuntime.setAndValidateRepRuntime(ec, elemNode, preferredRep);
      }

      setupDocRef(ec, useTestOutputDocs, ioRuntime, 2,
          elemNode);

      ioRuntime.finishSetup(ec, null, elemNode, ioRuntime, preferredRep);

      if (_log.isDebugEnabled())
        _log.debug("Adding default IoRuntime for write: " + ioRuntime);

      setDefaultWriteIoRuntime(ioRuntime);
    }
  }

  /**
   * The namespace URI comes from the element, else from its effective representation's URI (the
   * qName then becomes the representation name, a colon and the local name), else the empty
   * string, so the container never gets a null URI.
   */
  protected IoReadDummyContainer makeIoDummy(RuntimeElemNode elemNode,
      boolean start)
  {
    String uri = "";
    String qName = elemNode.getName();
    String localName = XmlUtils.qNameToLocalName(elemNode.getName());

    uri = elemNode.getNamespaceUri();
    if (uri == null)
    {
      RepRuntime repNode = elemNode.getEffectiveRep();
      if (repNode != null && repNode.getNamespaceUri() != null)
      {
        uri = repNode.getNamespaceUri();
        qName = repNode.getName() + ":" + localName;
      }
    }
    if (uri == null)
    {
      uri = "";
    }
    return new IoReadDummyContainer(uri, localName, qName, start);
  }

  /**
   * Per-level state for createIoRuntime's walk: whether a dummy start container was emitted for
   * this element and whether the element has its own I/O runtime.
   */
  protected class StackElem
  {
    RuntimeElemNode _elemNode;

    boolean         _dummyStartCreated;

    boolean         _ioCreated;

    protected StackElem(RuntimeElemNode elemNode)
    {
      _elemNode = elemNode;
    }

  }

  /**
   * Recursive depth-first walk that pushes one StackElem per element and pops it in finally, so
   * elemStack always holds the path from the walk's root to the current element. It returns true
   * if this element or any descendant created a runtime. Only the top call gets preferredRep;
   * children get null.
   */
  protected boolean createIoRuntime(MapExecutionContextInternal ec,
      RuntimeElemNode elemNode, RepRuntime preferredRep, Stack elemStack,
      boolean useTestDocs, boolean childrenAreNested)
  {
    Object remNode = null;
    ExprNode ioExprNode = elemNode.getExpr(5);
    if (elemNode == null)
    {
      return false;
    }
    boolean created = false;

    elemStack.push(new StackElem(elemNode));

    try
    {

      if (elemNode.isInput())
      {
        if (ioExprNode != null)
        {
          IoRuntime ioRuntime = ((IoNode) ioExprNode.getFunc()).setupIoRuntime(
              ec, ioExprNode, childrenAreNested);
          remNode = ioRuntime;
          created = true;
          // More than one expression in slot 5 marks the children of this element as nested for
          // the recursive calls.
          if ((elemNode.getExprCount(5) - 1) > 0)
          {
            childrenAreNested = true;
          }

          setupDocRef(ec, useTestDocs, ioRuntime, ec.getTestInputDocType(),
              elemNode);

          // Returning here still runs the finally block, so the dummy end and stack pop stay
          // paired.
          if (!ioRuntime.finishSetup(ec, ioExprNode, elemNode, ioRuntime,
              preferredRep))
            return false;

          // Put out dummy start nodes for this io runtime node. For each level
          // of the tree above this level that has not yet had a dummy created,
          // create one.
          int len = elemStack.size();
          // Walks the ancestors from the root down, excluding the current element at the top.
          // Example: root R and child A have no I/O and grandchild B has a read runtime; R and A
          // get dummy starts, then B is added, giving slot 1 as start R, start A, B.
          for (int i = 0; i < len - 1; i++)
          {
            StackElem stackElem = (StackElem) elemStack.get(i);
            if (stackElem._ioCreated)
            {
              // This node actually has an io runtime, so we won't make any more
              // dummies (this means that there are multiple io runtimes at the
              // same level).
              break;
            }
            if (!stackElem._dummyStartCreated)
            {
              Object localRemNode = makeIoDummy(stackElem._elemNode, true);
              addRememberedNode(1, localRemNode,
                  ElemNode.getVisiblePathWithNamespaces(stackElem._elemNode));
              stackElem._dummyStartCreated = true;
            }
          }

          StackElem stackElem = (StackElem) elemStack.peek();
          stackElem._ioCreated = true;
          // Put this after the dummy starts are created.
          addRememberedNode(1, remNode, ElemNode
              .getVisiblePathWithNamespaces(elemNode));
        }
      }
      else
      {
        if (ioExprNode != null)
        {
          IoWriteRuntime ioWriteRuntime = (IoWriteRuntime) ((IoNode) ioExprNode
              .getFunc()).setupIoRuntime(ec, ioExprNode, false);
          // Write runtimes go to slot 2 with no dummy containers; only read runtimes get
          // bracketing.
          addRememberedNode(2, ioWriteRuntime, ElemNode
              .getVisiblePathWithNamespaces(elemNode));
          created = true;
          setupDocRef(ec, useTestDocs, ioWriteRuntime, 2,
              elemNode);
          if (!ioWriteRuntime.finishSetup(ec, ioExprNode, null, ioWriteRuntime,
              preferredRep))
            return false;
        }
      }

      IoNode ioNode = null;
      if (ioExprNode != null)
        ioNode = (IoNode) ioExprNode.getFunc();

      // Children are visited when this element has no I/O function or its function asks to look at
      // them; the OR keeps created true if any subtree produced a runtime.
      if ((ioNode == null) || ioNode.isLookAtChildren())
      {
        int len = elemNode.getChildCount();

        for (int i = 0; i < len; i++)
        {

          RuntimeElemNode childExprHolder = (RuntimeElemNode) elemNode
              .getChildAt(i);
          created |= createIoRuntime(ec, childExprHolder, null, elemStack,
              useTestDocs, childrenAreNested);
        }
      }
      return created;
    }

    catch (Exception ex)
    {
      Util.impossible(ex);
    }
    finally
    {
      // Peek returns this call's own StackElem because every push has a matching pop. In the R, A,
      // B example, unwinding appends end A then end R, closing the brackets in reverse order.
      StackElem stackElem = (StackElem) elemStack.peek();
      if (stackElem._dummyStartCreated)
      {
        Object localRemNode = makeIoDummy(stackElem._elemNode, false);
        // The end container is keyed by getVisiblePath, not the namespaced path used for start
        // containers and runtimes.
        addRememberedNode(1, localRemNode,
            stackElem._elemNode.getVisiblePath());
      }

      elemStack.pop();
    }
    return created;
  }

  protected abstract void validateInternal(MapExecutionContextInternal ec);

  /**
   * Validation errors are not thrown: any exception becomes a FATAL status item and the execution
   * status is returned. The editor is bypassed unless the context asks to keep it.
   */
  public ExecutionStatus validate(MapExecutionContext execContext)
  {
    final MapExecutionContextInternal ec = (MapExecutionContextInternal) execContext;
    try
    {
      if (ec.isKeepEditor())
      {
        validateInternal(ec);
      }
      else
      {

        _runtime.runSansEditor(new Runnable()
          {
            public void run()
            {
              validateInternal(ec);
            }
          }, ec);
      }
    }
    catch (Exception ex)
    {
      ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL,
          306, ex);
    }
    return ec.getExecutionStatus();
  }

  /**
   * Returns null by default; run() calls it for MapRuntimeImpl instances, which are expected to
   * override it.
   */
  ExecutionStatus runMap(MapExecutionContext execContext) throws Exception
  {
    return null;
  }

  /**
   * Returns null by default; run() calls it for StructExecutionRuntimeImpl instances.
   */
  ExecutionStatus runStruct(MapExecutionContext execContext) throws Exception
  {
    return null;
  }

  protected void terminated(MapExecutionContextInternal ecxx)
  {
    // Do anything needed for termination

    ecxx.mapTermination();
  }

  /**
   * Child-first loader: classes are looked up in the grafted loader first, and only a
   * ClassNotFoundException there falls back to the parent.
   */
  class GraftingClassLoader extends ClassLoader
  {

    ClassLoader _graftedCl;

    GraftingClassLoader(ClassLoader parent, ClassLoader graftedCl)
    {
      super(parent);
      _graftedCl = graftedCl;
    }

    public Class loadClass(String className, boolean resolve)
        throws ClassNotFoundException
    {

      // Rejects a null name before delegating.
      if (className == null)
        throw new ClassNotFoundException();

      try
      {
        // Look in the grafted class loader first; if the class is not
        // found there, ask our parent (the ClassLoader this class was
        // loaded from)
        return _graftedCl.loadClass(className);
      }
      catch (ClassNotFoundException e)
      {
        return getParent().loadClass(className);
      }
    }
  }

  /**
   * Validation always runs here without the editor, unlike validate(), which checks isKeepEditor.
   * Any errors it records are then detected by the severity check before dispatch.
   */
  public ExecutionStatus run(MapExecutionContext execContext)
  {
    final MapExecutionContextInternal ec = (MapExecutionContextInternal) execContext;

    if (_log.isDebugEnabled())
      _log.debug("run: " + this);

    // Execution properties are synchronized before the context learns its runtime, and both happen
    // before validation.
    ec.synchronizeExecutionProperties();
    ec.setMapRuntime(this);

    if (_log.isDebugEnabled())
      _log.debug("execution properties: " + ec.getExecutionProperties());

    _runtime.runSansEditor(new Runnable()
      {
        public void run()
        {
          validateInternal(ec);
        }
      }, ec);

    // Unless the classpath is to be kept, use the class loader of this
    // class as the context class loader. If the current context class
    // loader is not one of its ancestors, graft it under this class's
    // loader so its classes can still be found.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    // Walks from this class's loader up its parent chain; if the current context loader is on that
    // chain, this class's own loader can reach its classes. Otherwise the current loader is
    // grafted under this class's loader.
    if (!ec.isKeepClasspath())
    {

      boolean found = false;
      for (ClassLoader lookCl = getClass().getClassLoader(); lookCl != null; lookCl = lookCl
          .getParent())
      {
        if (lookCl == cl)
        {
          found = true;
          break;
        }
      }

      ClassLoader newCl;
      if (found)
      {
        newCl = getClass().getClassLoader();
      }
      else
      {
        newCl = new GraftingClassLoader(getClass().getClassLoader(), cl);
      }
      Thread.currentThread().setContextClassLoader(newCl);
    }

    try
    {

      if (_testKill)
        throw new RuntimeException("Expected kill");

      // A status already at ERROR or worse, usually from validation above, stops the run before
      // any map or structure work.
      if (ec.getExecutionStatus().getOverallSeverity() >= IStatus.ERROR)
      {
        // Get out, we're dead in the water.
        terminated(ec);
        return ec.getExecutionStatus();
      }

      if (this instanceof MapRuntimeImpl)
      {
        runMap(execContext);
      }
      else
        if (this instanceof StructExecutionRuntimeImpl)
        {
          runStruct(execContext);
        }
        else
        {
          Util.impossible("What am I?");
        }

      // Returning here skips postRun, but the finally block below still runs.
      if (ec.isExitToAllowCallback())
      {
        // We're NOT TERMINATED yet, so don't do anything final.
        return ec.getExecutionStatus();
      }

      postRun(ec);

      return ec.getExecutionStatus();
    }
    catch (Exception ex)
    {
      // The exception is recorded as FATAL and the method falls through to return the status after
      // the finally block.
      ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL,
          306, ex);
    }
    finally
    {
      // Do termination critical stuff
      ec.mapTermination();

      // Notify this listener that we are out of here.
      if (ec.getExecutionListener() != null)
        ec.getExecutionListener().mapExecutionTerminated(ec);

      // Restores the loader captured before any change; when the classpath is kept, this sets the
      // same loader back.
      Thread.currentThread().setContextClassLoader(cl);
    }
    return ec.getExecutionStatus();
  }

  /**
   * Compiles the show element through the adaptor and keeps the resulting compile context for
   * getCompileContext. _compiled is set only on success; a failure is recorded as FATAL with the
   * show element attached as the reason node.
   */
  public void compileShowElem(MapExecutionContextInternal ec, BaseNode showElem,
      StructNode structNode)
  {
    try
    {
      ec.setMapRuntime(this);
      _queryCompileContext = _adaptor
          .compileShowElem(ec, showElem, structNode);
      _compiled = true;
    }
    catch (Exception ex)
    {
      StatusItemImpl si = (StatusItemImpl) ec.getExecutionStatusInternal()
          .addItem(ExecutionStatus.FATAL, 201, ex);
      si.addNode(DescriptionItemInternal.REASON_NODE, showElem);
    }
  }

  /**
   * Adds an informational item with the write row count only when the count is non-zero, then
   * marks the execution status as terminated.
   */
  protected void postRun(MapExecutionContextInternal ec)
  {
    if (ec.getWriteRowCount() != 0)
    {
      StatusItemInternal re = ec.getExecutionStatusInternal().addItem(
          IStatus.INFO, 1105);
      re.addDescription(Messages.MapOrStructRuntimeImpl_Rows, Long.valueOf(ec
          .getWriteRowCount()));
    }

    ec.getExecutionStatusInternal().executionTerminated();
  }

}
