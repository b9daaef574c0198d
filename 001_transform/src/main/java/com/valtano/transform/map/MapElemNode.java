package com.valtano.transform.map;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.Environment;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.expr.ParentToChildInheritance;
import com.valtano.transform.expr.ValidateExprTreesContext;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.func.functions.IoReadNode;
import com.valtano.transform.func.functions.IoWriteNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.testsuite.TestCaseNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;


/**
 * Represents a mapping element node. MapElemNodes must be NamespaceHolderElem because they can
 * contain expressions in them.
 * <p>
 * A map elem node is used for both input and output. The "MapElemNode" is
 * referenced via a runtime node in the struct tree, and represents the
 * relationship that either this node IS the input node represented by the
 * struct tree, or IS the output node represented by the struct tree.
 * 
 */
public class MapElemNode extends RuntimeElemNodeImpl implements Compatibility,
        NamespaceHolderElem, IsInput, HasChildrenToShow
{
    private static final Log       _log         = LoggerSupport.makeLogger();

	static private final Log _logTiming = LoggerSupport.makeLogger("com.valtano.designTiming");

	static private final Log _logDetail = LoggerSupport.makeLogger("com.valtano.transform.map.MapElemNode.detail");

	public static final String SHOWN = "shown";

	public final static String INPUT = "input";

	public final static String ATTR_EXPR_IO = "__osdt__mapelem_expr_io";

	public final static String ATTR_EXPR_URL = "__osdt__mapelem_expr_url";

	public final static String ATTR_STREAM = "__osdt__stream";

	public static final int TEMP_EXPR = 8;

	public static final int LAST_EXPR = 8;

  // Flag bits: 1 input, 2 unrolled, 4 split, 8 different from inherited,
  // 0x40 recursive expanded, 0x80 recursive inheritance, 0x100 struct element
  // exists, 0x200 shown in search, 0x400 has children to show
  private int _mapElemFlags;

	private static final int FLAG_INPUT = 0x00000001;

	private static final int FLAG_UNROLLED = 0x00000002;

	private static final int FLAG_SPLIT = 0x00000004;

	private static final int FLAG_ELEM_DIFF_FROM_INHERITED = 0x00000008;

	private static final int FLAG_IS_DEFAULT_VALUE = 0x00000010;

	private static final int FLAG_IS_ROW_ELEM = 0x00000020;

	// Indicates that we have already expanded a recursive inheritance
	private static final int FLAG_RECURSIVE_EXPANDED = 0x00000040;

	// Indicates that this node inherits from a node that it is somehow
	// a child of
	private static final int FLAG_RECURSIVE_INHERITANCE = 0x00000080;

	// Indicates that there was a structure element that acts as the starting
	// point for this mapelem
	private static final int FLAG_STRUCT_ELEM_EXISTS = 0x00000100;

	/**
	 * Tests whether either the unrolled or the split bit is set.
	 */
	private static final int FLAG_UNROLLED_OR_SPLIT = FLAG_UNROLLED | FLAG_SPLIT;

	// End of the persistent flags
	private static final int FLAG_PERSISTENT_END = FLAG_STRUCT_ELEM_EXISTS;

    /**
     * The map node this element belongs to.
     */
    protected MapNode _mapNode;

    /**
     * The root of a subtree of nodes dealing with the test cases.
     */
    protected TestCaseNode _testCaseRoot;
   
   // 0 means no such set (not just no codes)
   protected int              _valueSetIndex;

  // We keep a repRuntime instead of the repName, because when we run
  // the map file, we want it to be immune to changes, and even if changes
  // are made, this does keep it fixed, and it is more efficient on both
  // counts
  protected RepRuntime _repRuntime;

    /**
     * If this is not null, then this node is partially or completely inherited
     * from the named map element
     */
    protected String _inheritsFromUserName;

   // The number of uses of this node and all the descendents of this node.
   protected int              _usedCount;

	private static final int FLAG_SHOWN_IN_SEARCH = 0x00000200;

	private static final int FLAG_HAS_CHILDREN_TO_SHOW = 0x00000400;

    /**
     * Set to the incarnation of the dependency when condValidate is called so we
     * can track whether it is necessary. -1 means an unknown state which will
     * result in re-validating.
     */
    protected int            _validationDependencyIncarnation = -1;

  // Whether or not the value is used - tells whether or not the
  // value could actually have an effect on the output
  protected boolean _usedValueExpr;

  // This is the count of the number of components that are used
  // beneath it. If an element has no components beneath it used,
  // it is not used
  protected int _usedCountValueExpr;

  // This is the association of the input to output elements, It is used to
  // tell which input elements do not have any output attached, and when
  // a output is set to emit, this list is used to tell what should
  // iterate.
  // There is ONE list of references for each expression type
  protected List[] _outputElems;

	// The structure element that this map element refers to
	protected ElemNode _elemNode;

    /** Set to the map node in our map that is our parent map node */
    protected MapElemNode    _parentMapElem;

	// The icon type, computed dynamically
	protected int _iconType;

	static class ThreadContext
	{
		protected int _conditionalValidateIgnore;

		protected int _conditionalValidateAllow;

		public int _uiValidateOptions;

		public ThreadContext()
		{
		}

		/**
		 * The context is kept only while either counter is positive.
		 */
		private boolean isThreadContextNeeded()
		{
			if (_conditionalValidateAllow <= 0 && _conditionalValidateIgnore <= 0)
			{
				return false;
			}
			return true;
		}

		public void maybeReleaseThreadContext()
		{
			// Removing the ThreadLocal entry once both counters reach zero means the next get()
			// builds a fresh context. This also clears _uiValidateOptions, so those options last
			// only while a conditional-validate section is open.
			if (!isThreadContextNeeded())
			{
				// All the state of this thread has been released
				_threadContext.remove();
			}
		}

		public void startCondValidateIgnore()
		{
			_conditionalValidateIgnore++;
			if (_logDetail.isDebugEnabled())
			{
				_logDetail.debug("startCondValidateIgnore: (mapelem) " + _conditionalValidateIgnore);
			}
		}

		public void endCondValidateIgnore()
		{
			_conditionalValidateIgnore--;
			// A count below zero means an end call came without a matching start.
			if (_conditionalValidateIgnore < 0)
			{
				Util.impossible("Conditional validate ignore underflow: "
						+ _conditionalValidateIgnore);
			}
			maybeReleaseThreadContext();
			if (_logDetail.isDebugEnabled())
			{
				_logDetail.debug("endCondValidateIgnore: (mapelem) " + _conditionalValidateIgnore);
			}
		}

		public void startCondValidateAllow()
		{
			_conditionalValidateAllow++;
			if (_logDetail.isDebugEnabled())
			{
				_logDetail.debug("startCondValidateAllow: (mapelem) " + _conditionalValidateAllow);
			}
		}

		public void endCondValidateAllow()
		{
			_conditionalValidateAllow--;
			if (_conditionalValidateAllow < 0)
			{
				Util.impossible("Conditional validate allow underflow: "
						+ _conditionalValidateAllow);
			}
			maybeReleaseThreadContext();
			if (_logDetail.isDebugEnabled())
			{
				_logDetail.debug("endCondValidateAllow: (mapelem) " + _conditionalValidateAllow);
			}
		}

		public boolean isCondValidateIgnore()
		{
			if (_conditionalValidateIgnore > 0)
			{
				return true;
			}
			return false;
		}

		public boolean isCondValidateAllow()
		{
			if (_conditionalValidateAllow > 0)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Each thread gets its own counters, so nested start/end pairs must run on the same thread.
	 */
	private static final ThreadLocal<ThreadContext> _threadContext = new ThreadLocal<ThreadContext>()
	{

		@Override
		protected ThreadContext initialValue()
		{
			return new ThreadContext();
		}
	};
    public static String           _testAskMessage;
    public static boolean          _testAskDoChange;
   
   protected static boolean   _gettingElemNodeToUse;

	protected static final boolean REVERSE_MAPPING = true;

	protected static final boolean RESET_INHERITANCE = true;

	protected static final boolean USE_REAL = true;

	private static final int NO_CHANGE = 1;

	private static final int ASK_CHANGE = 2;

	static final boolean AUTO_ADDED = true;

	public static final boolean DO_CHILDREN = true;

	private static final int CURRENT_VERSION = 8;

  // Version 7 altered the semantic of RECURSIVE_EXPANDED, it used to only mean
  // that if the element was marked as recursive, it was expanded. Upon going
  // to version 7, that semantic changed to indicate that everything the element
  // was fully recursive expanded. This means that some elements were collapsed
  // in the old version that should be full recursive expanded. This variable
  // tells if it has been converted yet. If it has not been converted, then
  // code should check for the bit being set, force the expaned and then set the
  // version.
  private int _version;

	// Expression names, display names and descriptions, with the extra temp expression
	static
	{
		String[] exprTexts = new String[9];
		// Names 0 through 7 come from ElemNode. Index 8 is the extra temp expression, matching
		// TEMP_EXPR and LAST_EXPR.
		for (int i = 0; i <= 7; i++)
		{
			exprTexts[i] = ElemNode.getExprNamesStatic()[i];
		}
		exprTexts[8] = "temp";
		// The second argument picks the text kind: 0 for names, 1 for display names and 2 for
		// descriptions.
		ExprHolderNodeImpl.setExprText(MapElemNode.class, 0, exprTexts);

		exprTexts = new String[9];
		for (int i = 0; i <= 7; i++)
		{
			exprTexts[i] = ElemNode.getExprDisplayNamesStatic()[i];
		}
		exprTexts[8] = "???Temp";
		ExprHolderNodeImpl.setExprText(MapElemNode.class, 1, exprTexts);

		exprTexts = new String[9];
		for (int i = 0; i <= 7; i++)
		{
			exprTexts[i] = ElemNode.getExprDisplayDescriptionsStatic()[i];
		}
		exprTexts[8] = "???Temp";
		ExprHolderNodeImpl.setExprText(MapElemNode.class, 2, exprTexts);
	}

	public static void resetTest()
	{
		_testAskMessage = null;
		_testAskDoChange = false;
	}

	protected void processMoveExprRefs(TreeActionComposite compAction, ExprHolderNode sourceExprHolder,
			int transferAction, int depth)
	{

		// If we are moving from ourself, we never need to do anything
		if (sourceExprHolder == this)
		{
			return;
		}

		getRuntime().getModalProgressMonitor().subTask(toString());

		// Replace the references to the source expr holder in the expressions
		// that use it
		MapElemNode sourceMapElem = (MapElemNode) sourceExprHolder;
		int len = sourceMapElem.getExprCount();
		for (int i = 0; i < len; i++)
		{
			List<MapElemRef> elems;

			// Loops until the list is empty, so each replaceExprRefs call must remove the first
			// reference from the source's output list; a call that left it in place would never
			// end.
			while ((elems = sourceMapElem.getOutputElems(i)) != null && elems.size() != 0)
			{
				MapElemRef outRef = elems.get(0);
				// This should fix the output elems list
				outRef._outputElem.getExpr(i).replaceExprRefs(sourceMapElem, this, compAction);
			}
		}

		// Now scan the invalid refs to see if there are any with the same name
		// and replace those too
		String sourceName = sourceExprHolder.toString();
		Set invalid = getMapNode().getInvalidMapElemRefs();
		if (invalid != null)
		{
			Iterator it = invalid.iterator();
			while (it.hasNext())
			{
				ExprMapElemRefNode mapElemRef = (ExprMapElemRefNode) it.next();
				if (mapElemRef.invalidMatches(sourceName))
				{
					mapElemRef.replaceExprRefs(sourceExprHolder, this, compAction);
					// The invalid set may have changed, so start over
					it = invalid.iterator();
				}
			}
		}
	}

	public static final boolean UPDATE_ADD = true;

	public static final boolean UPDATE_DELETE = false;

	// Character used to delimit the values of a value set
	public static final char VALUE_DELIM = '|';

	public static final int VALIDATE_USED = 0x00100000;

	public static final boolean DO_SUBTREE = true;

	public static final boolean COPY_FROM_ELEM = true;

	public static final boolean INCLUDE_ANCESTOR_ATTRS = true;

	public static void startCondValidateIgnore()
	{
		_threadContext.get().startCondValidateIgnore();
	}

	public static void endCondValidateIgnore()
	{
		_threadContext.get().endCondValidateIgnore();
	}

	public static void startCondValidateAllow()
	{
		_threadContext.get().startCondValidateAllow();
	}

	public static void endCondValidateAllow()
	{
		_threadContext.get().endCondValidateAllow();
	}

	static boolean isCondValidateIgnore()
	{
		return _threadContext.get().isCondValidateIgnore();
	}

	static boolean isCondValidateAllow()
	{
		return _threadContext.get().isCondValidateAllow();
	}

	public static void setThreadUiValidateOptions(int uiValidateOptions)
	{
		_threadContext.get()._uiValidateOptions = uiValidateOptions;
	}

	static int getThreadUiValidateOptions()
	{
		return _threadContext.get()._uiValidateOptions;
	}

	public static boolean isMapElemTree(IBaseTree tree)
	{
		if (tree == null)
		{
			return false;
		}
		// Only tree types 3 and 4 count as map-element trees; a null tree is never one.
		if (tree.getType() != RuntimeEditor.TREE_TYPE_MAPELEM_IN && tree.getType() != RuntimeEditor.TREE_TYPE_MAPELEM_OUT)
		{
			return false;
		}
		return true;
	}

	public MapElemNode()
	{
		this(null);
	}

	public MapElemNode(BaseTypeNode type)
	{
		super(type);
	}

	/**
	 * Initialize node state that needs to be re-initialized for each instance
	 */
	@Override
	public void initNodeState()
	{
		super.initNodeState();
		// Set the default state
		setStructElemExists(true);
		setIconType(-1);
		allocateUsedState();
	}

	protected class TwoStruct
	{
		StructNode _structInheriting;

		StructNode _structInheritsFrom;

		TwoStruct(StructNode inheriting, StructNode inheritsFrom)
		{
			_structInheriting = inheriting;
			_structInheritsFrom = inheritsFrom;
		}

		@Override
		public boolean equals(Object other)
		{
			// The cast assumes only TwoStruct instances are compared, as in the sets used by
			// hasRecursiveInheritance.
			TwoStruct tsOther = (TwoStruct) other;
			if (_structInheriting == tsOther._structInheriting
					&& _structInheritsFrom == tsOther._structInheritsFrom)
			{
				return true;
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			// Hashes on the inheriting structure alone, which agrees with equals because equal
			// pairs share that structure.
			return _structInheriting.hashCode();
		}

		@Override
		public String toString()
		{
			return "inheritingStruct: " + _structInheriting.toString()
					+ " inheritsFrom: " + _structInheritsFrom.toString();
		}
	}

	// Determines if this elem represents a structure element with
	// recursive inheritance
	protected boolean hasRecursiveInheritance(ElemNode elemNode)
	{
		if (elemNode.getRecursiveInheritElem() != null)
		{
			return true;
		}

		// Without inheritance there cannot be any recursive inheritance
		IFile thisInheritsFrom = elemNode.getInheritsFromFile();
		if (thisInheritsFrom != null)
		{
			StructNode inheritedStruct = elemNode.getInheritsFrom();

			Set<TwoStruct> inheritedTwoStructs = new HashSet<TwoStruct>();
			// Set of what we have inherited
			Set<StructNode> inheritedStructs = new HashSet<StructNode>();

			TwoStruct ts = new TwoStruct(elemNode.getStructNode(), elemNode.getInheritsFrom());

			inheritedStructs.add(inheritedStruct);
			inheritedTwoStructs.add(ts);

			while (inheritedStruct != null)
			{
				// The inheritsFrom file of the element under test never changes inside this loop,
				// so this check gives the same answer on every pass; only the root-to-root
				// comparison below moves with the walk.
				if (thisInheritsFrom.equals(elemNode.getStructNode().getResource()))
				{
					return true;
				}
				ElemNode inheritedRoot = inheritedStruct.getRootElem();
				// The walk ends at the first structure with no root or with no inherited file, so
				// a chain that is not recursive always ends here.
				if (inheritedRoot == null || inheritedRoot.getInheritsFromFile() == null)
				{
					break;
				}

				// If the one we are inheriting from inherits from us, then we
				// have recursion
				if (inheritedRoot.getInheritsFrom().getRootElem() == elemNode.getStructNode()
						.getRootElem())
				{
					return true;
				}

				ts = new TwoStruct(inheritedStruct, inheritedRoot.getInheritsFrom());
				inheritedTwoStructs.add(ts);

				inheritedStructs.add(inheritedStruct);

				inheritedStruct = inheritedRoot.getInheritsFrom();
			}

			// Look at all the parents of this mapelem; if any of them (or what
			// they inherit from) is a structure we inherit from, then we are
			// recursive
			MapElemNode parentMapElem = (MapElemNode) getParentBaseNode();
			while (parentMapElem != null)
			{
				ElemNode parentStructElem = parentMapElem.getElemNode();

				// A parent whose structure appears anywhere in our inheritance chain means this
				// element sits inside something it inherits from.
				if (inheritedStructs.contains(parentStructElem.getStructNode()))
				{
					return true;
				}

				ElemNode inheritedElem = parentStructElem.getInheritedElemAtInheritsFrom();
				if (inheritedElem != null)
				{
					if (inheritedStructs.contains(inheritedElem.getStructNode()))
					{
						return true;
					}

					StructNode parentInheritsFrom = inheritedElem.getInheritsFrom();
					if (parentInheritsFrom != null)
					{
						ts = new TwoStruct(inheritedElem.getStructNode(), parentInheritsFrom);
						// TwoStruct equality compares both structures by identity, so this finds
						// the same inheriting-to-inherited pair seen while walking our own chain.
						if (inheritedTwoStructs.contains(ts))
						{
							return true;
						}
					}
				}
				parentMapElem = (MapElemNode) parentMapElem.getParentBaseNode();
			}
			return false;
		}
		return false;
	}

	@Override
	public void copyFromElemNode(RuntimeElemNode elemNode, ExecutionStatusInternal results)
	{
		super.copyFromElemNode(elemNode, results);

		// Any positive value counts as a change; the numbers only show which step set it last, and
		// a single modified(0) call is made at the end.
		int modified = 0;

		boolean recursiveInheritance;

		if (elemNode instanceof ElemNode)
		{
			// We can figure out if we are a row elem
			boolean isRowElem = (elemNode.getStructNode().getRowElem() == elemNode);
			if (isRowElem() != isRowElem)
			{
				setRowElem(isRowElem);
				modified = 5;
			}
			recursiveInheritance = hasRecursiveInheritance((ElemNode) elemNode);
		}
		else
		{
			recursiveInheritance = ((MapElemNode) elemNode).isRecursiveInheritance();
		}

		if (isRecursiveInheritance() != recursiveInheritance)
		{
			setRecursiveInheritance(recursiveInheritance);
			modified = 10;
		}

		int valueSetIndexLocal = 0;
		if (elemNode instanceof ElemNode && ((ElemNode) elemNode).containsValues())
		{
			// -1 means no index found yet; elements without values keep index 0.
			valueSetIndexLocal = -1;
			Object key = null;

			// Scan up the inheritance chain to find a value set that can be
			// shared with the structure we inherit from
			if (elemNode.hasInheritsFrom())
			{
				boolean different = false;
				ElemNode lookElemNode = (ElemNode) elemNode;
				// Climbs inherited elements to the top of the chain. A single element marked
				// different from its inherited one stops the shared value set from being reused.
				for (;;)
				{
					if (lookElemNode.isDifferentFromInherited())
					{
						different = true;
					}

					ElemNode inheritedElem = lookElemNode.getInheritedElem();

					if (inheritedElem == null)
					{
						if (!different)
						{
							StructNode inheritsFrom;
							if (lookElemNode.getInheritsFromFile() != null)
							{
								inheritsFrom = lookElemNode.getInheritsFrom();
							}
							else
							{
								inheritsFrom = lookElemNode.getStructNode();
							}
							// See if there is a value set remembered for this structure
							key = inheritsFrom.getIdentifyingPath();
							if (_log.isDebugEnabled())
							{
								_log.debug("validateValues: checking struct: " + key);
							}
							// The key map may not exist yet; the code further down creates it
							// when it is null.
							String str = null;
							if (_mapNode.getValueSetKeys() != null)
							{
								str = _mapNode.getValueSetKeys().get(key);
							}
							if (str != null)
							{
								valueSetIndexLocal = Integer.parseInt(str);
							}
						}
						break;
					}

					// Move up to the inherited elem
					lookElemNode = inheritedElem;
				}
			}

			if (valueSetIndexLocal == -1)
			{
				// Try to find this value set in the set of ones we already have
				String values = encodeCodeValues(elemNode);
				List valueSets = _mapNode.getValueSets();
				int len = valueSets.size();
				for (int i = 0; i < len; i++)
				{
					// Value sets are compared as their encoded strings, so two elements with the
					// same child names in the same order share one index.
					if (values.equals(valueSets.get(i)))
					{
						valueSetIndexLocal = i;
						break;
					}
				}

				if (valueSetIndexLocal == -1)
				{
					// Not found, so make a new one
					valueSets.add(values);
					// The new set goes at the end, so its index is size minus one. With three
					// existing sets the new index is 3.
					valueSetIndexLocal = valueSets.size() - 1;

					// Remember it for the structure it came from
					if (key != null)
					{
						if (_mapNode.getValueSetKeys() == null)
						{
							_mapNode.setValueSetKeys(new HashMap());
						}
						_mapNode.getValueSetKeys().put((String) key, Integer.toString(valueSetIndexLocal));
					}
					if (_log.isDebugEnabled())
					{
						_log.debug("validateValues: remembering values: " + key + " ind: "
								+ valueSetIndexLocal);
					}
				}
			}
		}
		else if (elemNode instanceof MapElemNode)
		{
			valueSetIndexLocal = ((MapElemNode) elemNode).getValueSetIndex();
		}

		if (valueSetIndexLocal != _valueSetIndex)
		{
			_valueSetIndex = valueSetIndexLocal;
			modified = 15;
		}

		if (updateElemState(elemNode))
		{
			modified = 20;
		}

		String userName = elemNode.getInheritsFromUserName();
		if (!StringUtils.equals(userName, _inheritsFromUserName))
		{
			_inheritsFromUserName = userName;
			modified = 25;
		}

		if (modified > 0)
		{
			// This marks us as dirty
			modified(0);
		}
	}

	// Returns true if anything was changed
	protected boolean updateElemState(RuntimeElemNode elemNode)
	{
		boolean modified = false;
		RepRuntime repRuntime;

		if (elemNode instanceof ElemNode)
		{
			repRuntime = getRepRuntime();
			if (repRuntime == null)
			{
				// Tries the effective IO rep first, then allows one level of implicit inheritance,
				// taken from the inherited structure's default rep.
				repRuntime = getEffectiveIoRep(0, true);

				// Allow one level of implicit inheritance from the inheritsFrom
				if (repRuntime == null)
				{
					if (elemNode.hasInheritsFrom())
					{
						// Look at the default rep of the structure
						RepNode repNode = elemNode.getInheritsFrom().getDefaultRep();
						if (repNode != null)
						{
							RepRuntime enclosingRep = null;
							// The enclosing rep decides whether an implicit
							// inheritance is allowed
							if (getParentBaseNode() == null)
							{
								enclosingRep = ((MapElemNode) getRoot()).getEffectiveRep();
							}
							else
							{
								enclosingRep = ((MapElemNode) getParentBaseNode())
										.getEffectiveRep();
							}

							// The enclosing rep decides whether the inherited default rep may be
							// used without being named.
							if (repNode.getRepRuntime().isAllowsImplicit(
									enclosingRep))
							{
								repRuntime = repNode.getRepRuntime();
							}
						}
					}
				}
			}
			else
			{
				repRuntime = getEffectiveIoRep(0, true);

				if (repRuntime == null && elemNode.hasInheritsFrom())
				{
					// Use the default rep of the structure we inherit from
					RepNode repNode = elemNode.getInheritsFrom().getDefaultRep();
					// Unlike the branch above, this uses the inherited default rep without
					// asking isAllowsImplicit.
					if (repNode != null)
					{
						repRuntime = repNode.getRepRuntime();
					}
				}
			}

			// Convert what we found to the preferred implicit rep
			if (repRuntime != null)
			{
				// Whatever rep was found is narrowed to the preferred implicit rep for the
				// element's structure.
				StructNode structNode = IoNode.getStructForExprHolder(elemNode);

				repRuntime = repRuntime.getPreferredImplicitRep(structNode);
			}

		}
		else
		{
			repRuntime = ((MapElemNode) elemNode).getRepRuntime();
		}

		if (_repRuntime != repRuntime)
		{
			_repRuntime = repRuntime;
			modified = true;
		}

		return modified;
	}

	// Returns true if the default value state was changed
	protected boolean updateElemStateDefaultValue(RuntimeElemNode elemNode)
	{
		if (elemNode == null)
			return false;

		boolean isElemDefaultValue = false;

		if (elemNode.getExpr(6) != null
				|| elemNode.getExprText(6) != null)
		{
			// The element counts as a default value when expression 6 matches this node's
			// expression 1.
			if (isExprSameAsOtherNoAllowedCheck(6, elemNode, 1))
			{
				isElemDefaultValue = true;
			}
		}

		if (isDefaultValue() != isElemDefaultValue)
		{
			setDefaultValue(isElemDefaultValue);
			return true;
		}
		return false;
	}

	// Joins the names of the children into the values list for this
	// MapElem.
	protected String encodeCodeValues(RuntimeElemNode elemNode)
	{
		// Child names are joined with VALUE_DELIM; children named "a", "b" and "c" give "a|b|c",
		// and no children give an empty string.
		StringBuffer values = new StringBuffer();
		int len = elemNode.getReadOnlyChildCount();
		for (int i = 0; i < len; i++)
		{
			RuntimeElemNode childValue = (RuntimeElemNode) elemNode.getReadOnlyChildAt(i);
			String name = childValue.getName();
			if (i > 0)
			{
				values.append(VALUE_DELIM);
			}
			values.append(name);
		}
		return values.toString();
	}



   /**
    * @return a set of strings containing the code values that are valid
    *         to use
    */
   public Set getCodeValues()
   {
      // The value set stored at _valueSetIndex is one string with codes separated by '|'; e.g.
      // "A|B|A" gives the set {A, B}, duplicates collapsing.
      String[] valueArray = StringUtils.split(getMapNode().getValueSets().get(_valueSetIndex),
                                              '|');

      Set valueSet = new HashSet();

      for (int i = 0; i < valueArray.length; i++)
      {
         valueSet.add(valueArray[i]);
      }

      return valueSet;
   }

   /**
    * @return true if this element contains a set of values
    */
   public boolean containsValues()
   {
      // Index 0 means there is no value set, so any non-zero index counts as having values.
      if (_valueSetIndex != 0)
         return true;
      
      return false;
   }

   /**
    * Resets the used state of this node.
    */
   protected void allocateUsedState()
   {
      _usedValueExpr = false;
      _usedCountValueExpr = 0;
      // One slot per expression index; every slot starts null, which getOutputElems() returns to
      // mean no output elements.
      _outputElems = new ArrayList[9];
     
      setChildrenToShow(false);
   }

   public void markUsed()
   {
      getMapNode().getNsHolderDelegate(this).markNamespaceUsed(getNamespaceIndex());
   }

   public RuntimeElemNode getRootElem()
   {
      if (isInput())
      {
         return getMapNode().getInputMapElem();
      }
      return getMapNode().getOutputMapElem();
   }

   public RepRuntime getEffectiveRep()
   {
      // Always use one from the element if there is one
      if (getRepRuntime() != null)
      {
         return getRepRuntime();
      }
      return getMainEffectiveRep();
   }

   /**
    * Returns the appropriate Rep for the main node.
    */
   public RepRuntime getMainEffectiveRep()
   {
      if (isInput())
      {
         return getMapNode().getEffectiveInputRepRuntime();
      }
      return getMapNode().getEffectiveOutputRepRuntime();
   }

   protected XmlRepRuntimeImpl getAndCheckXmlRepRuntime()
   {
      RepRuntime repRuntime = null;
      if (isInput())
      {
         if (_mapNode.getInputStruct() != null)
         {
            repRuntime = _mapNode.getInputStruct().getXmlRepRuntime(null);
         }
         else
         {
            repRuntime = _mapNode.getInputXmlRepRuntime();
         }
      }
      else
      {
         if (_mapNode.getOutputStruct() != null)
         {
            repRuntime = _mapNode.getOutputStruct().getXmlRepRuntime(null);
         }
         else
         {
            repRuntime = _mapNode.getOutputXmlRepRuntime();
         }
      }

      if (repRuntime instanceof XmlRepRuntimeImpl)
      {
         return (XmlRepRuntimeImpl)repRuntime;
      }

      throw new DesignException(112, ElemNode.NSCHECK_NO_REP_MSG + getStructNode());
   }

   public void setName(String namespaceUri, String localname)
   {
      // If there is a namespace uri, check it
      // Don't set the namespace index here, it happened before
      getMapNode().getNsHolderDelegate(this).checkName(this, localname, namespaceUri,
	 namespaceUri != null ? getAndCheckXmlRepRuntime(): null);
      super.setName(localname);
   }

   public void setNamespaceUri(String namespaceUri, XmlRepRuntimeImpl xmlRepNode)
   {
      getMapNode().getNsHolderDelegate(this).checkNamespaceUri(
         this, namespaceUri, xmlRepNode);
   }

   /**
    * Sets the namespace URI, performing checking if necessary
    */
   protected void setNamespaceUri(String namespaceUri)
   {
      // A null URI means no namespace, stored as index 0, without needing a rep.
      if (namespaceUri == null)
      {
         setNamespaceIndex(0);
         return;
      }

      XmlRepRuntimeImpl xmlRep = getAndCheckXmlRepRuntime();

      // There isn't even a rep to set the namespace
      if (xmlRep == null)
      {
         setNamespaceIndex(0);
         return;
      }

      setNamespaceUri(namespaceUri, xmlRep);
   }

   public String getName()
   {
      if (_mapNode == null)
      {
         return super.getName();
      }
      // -1 marks a namespace index not yet resolved; it is fixed up lazily on first use.
      if (_namespaceIndex == -1)
      {
         fixupVersion2NamespaceIndex();
      }

      return getMapNode().getElemQName(super.getName(), this);
   }
   
   public String getName(Map<String,NamespaceNode> nsNodeMap)
   {
      String namespaceUri = getNamespaceUriForRuntime();
      return NamespaceHolderDelegate.makeQName(this, nsNodeMap, namespaceUri, getLocalName());
   }

   public String getLocalName()
   {
      return XmlUtils.qNameToLocalName(super.getName());
   }

   /**
    * Fixes up the namespace index (when it is -1) and the local name from the
    * XML rep of the struct.
    */
   private void fixupVersion2NamespaceIndex()
   {
      StructNode structNode;
      if (isInput())
      {
         structNode = getMapNode().getInputStruct();
      }
      else
      {
         structNode = getMapNode().getOutputStruct();
      }

      // With no struct, no XML rep or no element found, the index falls to 0 (no namespace) so
      // that later getName() calls do not retry the fixup.
      if (structNode == null)
      {
         _namespaceIndex = 0;
         return;
      }

      XmlRepNode xmlRep = (XmlRepNode)structNode.getRepByType(172);
      if (xmlRep == null)
      {
         _namespaceIndex = 0;
         return;
      }
      
      NamespaceHolderDelegate nsHolder = getMapNode().getNsHolderDelegate(this);
      if (nsHolder == null)
         return;
      
      // checkName() may leave _namespaceIndex at -1 when it cannot resolve the name; the block
      // below then takes the namespace from the matching struct element.
      String qName = nsHolder.checkName(this, _name, (XmlRepRuntimeImpl)xmlRep.getRepRuntime());

      // If we didn't work on the first pass (through checkName, indicated by a
      // _namespaceIndex (of -1) we'll have to go and look at the element itself
      // to get the namespace
      if (_namespaceIndex == -1)
      {
         ElemNode elemNode;
         // A node with no parent maps to the struct's root element; otherwise the parent's path is
         // looked up and the child found by name.
         if (getParentBaseNode() == null)
         {
            elemNode = structNode.getRootElem();
         }
         else
         {
            String parentPath = getParentBaseNode().getIdentifyingPath();
            elemNode = structNode.findElem(parentPath);
            if (elemNode == null)
            {
               _namespaceIndex = 0;
               return;
            }
            
            // Map this elem to the child by name
            elemNode = (ElemNode)elemNode.findChildByName(_name);
            if (elemNode == null)
            {
               _namespaceIndex = 0;
               return;
            }
         }

         NamespaceNode nsNode = elemNode.getNamespaceNode();
         if (nsNode == null)
         {
            _namespaceIndex = 0;
         }
         else
         {
            _namespaceIndex = nsHolder.addElemNamespace(nsNode);
         }
      }

      // Fix up the name to use the localname
      _name = XmlUtils.qNameToLocalName(qName);
   }

   public String getNamespaceUri()
   {
      return getNamespaceUri(false);
   }

   public String getNamespaceUri(boolean ignoreDefault)
   {
      if (_namespaceIndex == -1)
      {
         fixupVersion2NamespaceIndex();
      }
      
      // Attributes NEVER have the default namespace
      if (_elemType == 1)
      {
         ignoreDefault = true;
      }
      return getMapNode().getElemNamespaceUri(this, ignoreDefault);
   }
   
   public String getXpathName(Map nsNodeMap, int options, int qualifyingIndexOffset)
   {
      String namespaceUri = getNamespaceUriForRuntime();
      return getXpathName(nsNodeMap, namespaceUri, options,
         qualifyingIndexOffset);
   }


   // ///////////////////////////////////////////////////////////////////
   // Execution
   // ///////////////////////////////////////////////////////////////////

   protected void setMainNodeNeedsRootIoExpr(boolean needs)
   {
      _mapNode.setNeedsRootIoExpr(this, needs);
   }

   // ///////////////////////////////////////////////////////////////////
   // Screen flow
   // ///////////////////////////////////////////////////////////////////

   /**
    * Returns the input and output elems that are mapped by elems in this
    * subtree.
    */
   void getMappedElems(List mappedInputElems, List mappedOutputElems)
   {
      boolean found = false;

      // An input element is recorded once if any expression index maps it to at least one output
      // element.
      int len = getExprCount();
      for (int i = 0; i < len; i++)
      {
         List<MapElemRef> elems = getOutputElems(i);
         if (elems != null && elems.size() > 0)
         {
            for (MapElemRef outRef: elems)
            {
               found = true;
               mappedOutputElems.add(outRef._outputElem);
            }
         }
      }

      if (found)
      {
         mappedInputElems.add(this);
      }

      // Now all the children
      int len1 = getReadOnlyChildCount();
      for (int i1 = 0; i1 < len1; i1++)
      {
         MapElemNode temp = (MapElemNode)getReadOnlyChildAt(i1);
         temp.getMappedElems(mappedInputElems, mappedOutputElems);
      }
   }

   /**
    * Adds the elements in this subtree whose value expression uses no input
    * elements.
    */
   void getNoInputMapElems(List mappedOutputElems)
   {
      // Expression index 6 is the one checked here; an element qualifies only when that expression
      // exists and references no input elements.
      ExprNode expr = getExpr(6);
      if (expr != null)
      {
         LinkedHashSet inElems = new LinkedHashSet();
        expr.getInputMapElems(inElems);
        if (inElems.size() == 0)
        {
           mappedOutputElems.add(this);
        }
      }

      // Now all the children
      int len1 = getReadOnlyChildCount();
      for (int i1 = 0; i1 < len1; i1++)
      {
         MapElemNode temp = (MapElemNode)getReadOnlyChildAt(i1);
         temp.getNoInputMapElems(mappedOutputElems);
      }
   }

   public String getStructUserName()
   {
      if (isInput())
      {
         return getMapNode().getInputStructUserName();
      }
      else
      {
         return getMapNode().getOutputStructUserName();
      }
   }

   public String getInheritsFromUserName()
   {
      return _inheritsFromUserName;
   }

   public void setInheritsFromUserName(String name)
   {
      _inheritsFromUserName = name;
   }

   /**
    * Exports the map element to CSV including the expressions used.
    * If writeInputDesc is true, a column with the input description is
    * written; if writeOutputDesc is true, a column with the output
    * description is written.
    */
   public void exportToCsvWithExpr(Writer os, boolean writeInputDesc, boolean writeOutputDesc) throws IOException
   {
      // Write out all the expressions and where they are actually mapped
      int len = getExprCount();
      for (int i = 0; i < len; i++)
      {
         List<MapElemRef> elems = getOutputElems(i);
         if (elems != null && elems.size() > 0)
         {
            for (MapElemRef outRef: elems)
            {
               exportExprLineToCsv(os, i, outRef._outputElem, writeInputDesc, writeOutputDesc);
            }
         }
      }

      // Now all the children
      int len1 = getReadOnlyChildCount();
      for (int i = 0; i < len1; i++)
      {
         MapElemNode temp = (MapElemNode)getReadOnlyChildAt(i);
         temp.exportToCsvWithExpr(os, writeInputDesc, writeOutputDesc);
      }
   }

   /**
    * Exports a single CSV line of the map element with an attached expression
    */
   protected void exportExprLineToCsv(Writer os, int exprIndex, MapElemNode outputElem, boolean writeInputDesc, boolean writeOutputDesc)
      throws IOException
   {
      // The separator an identifying path begins with is stripped before writing; the path of
      // the prefix element itself is empty.
      os.write(StringUtils.removeStart(getIdentifyingPath(), "/"));
      os.write(",");
      if (writeInputDesc)
      {
         if (getDescription() != null)
         {
            os.write(Util.escapeForCsv(getDescription()));
         }
         os.write(",");
      }
      os.write(getExprDisplayNames()[exprIndex]);
      os.write(",");
      os.write(StringUtils.removeStart(outputElem.getIdentifyingPath(), "/"));
      os.write(",");

      if (writeOutputDesc)
      {
         if (outputElem.getDescription() != null)
         {
            os.write(Util.escapeForCsv(outputElem.getDescription()));
         }
         os.write(",");
      }

      ExprNode expr = outputElem.getExpr(exprIndex);
      String exprText = null;
      ExprMapElemRefNode elemRefExpr = null;
      
      // Remove a Concat with a single argument
      if (expr.getFunc() != null && expr.getFunc().getName().equals("Concat") 
     	     && expr.getArgCount(null) == 1)
      {
     	  expr = (ExprMapElemRefNode)expr.getArgValue(0, null);
      }
      if (expr instanceof ExprMapElemRefNode)
         elemRefExpr = (ExprMapElemRefNode)expr;

      if (elemRefExpr != null && elemRefExpr.getReferencedNode() == this)
         exprText = Messages.MapElemNode_DefaultMapping;
      if (exprText == null)
      {
         StringBuffer sb = new StringBuffer();
         // The original expression is exported, not the unwrapped one, so the text shows the
         // single-argument Concat as stored.
         outputElem.getExpr(exprIndex).exportAsText(sb, 0);
   
         exprText = Util.escapeForCsv(sb.toString());
      }
      os.write(exprText);
      os.write("\n");
   }
   
   /**
    * Exports a line for an output which is not mapped.
    */
   void exportOutputOnlyLineToCsv(Writer os, int exprIndex, boolean writeInputDesc, boolean writeOutputDesc)
      throws IOException
   {
      os.write(Messages.MapElemNode_none);
      os.write(",");
      // Write the input field and description
      if (writeInputDesc)
      {
         // An empty input description column keeps the columns aligned with exportExprLineToCsv().
         os.write(",");
      }
      os.write(getExprDisplayNames()[exprIndex]);
      os.write(",");
      os.write(StringUtils.removeStart(getIdentifyingPath(), "/"));
      os.write(",");
      
      if (writeOutputDesc)
      {
         if (getDescription() != null)
         {
            os.write(Util.escapeForCsv(getDescription()));
         }
         os.write(",");
      }
      
      StringBuffer sb = new StringBuffer();
      ExprNode expr = getExpr(exprIndex);
      if (expr != null)
         expr.exportAsText(sb, 0);
      os.write(Util.escapeForCsv(sb.toString()));
      os.write("\n");
   }

   public boolean isCompatAncestorOf(Compatibility other, int itemType)
   {
      if (other instanceof MapElemNode)
      {
         return isAncestorOf((MapElemNode)other);
      }

      // Else it is an iter expr
      if (itemType == 0)
      {
         ExprNode otherExpr = (ExprNode)other;
         if (!(otherExpr.getFunc() instanceof IterNode))
         {
            Util.impossible("May only be used on iter expr");
         }

         IterNode iterNode = (IterNode)otherExpr.getFunc();

         return iterNode.isCompatDescendentOf(this, otherExpr);
      }
      return false;
   }

   public String toCompatString()
   {
      return toString();
   }

   // ////////////////////////////////////////////////////////////
   // Getters and setters
   // ////////////////////////////////////////////////////////////

   public BaseMainNode getMainNode()
   {
      return _mapNode;
   }
   
   public StructNode getStructNode()
   {
      if (isInput())
         return getMapNode().getInputStruct();
      else
         return getMapNode().getOutputStruct();
   }

   public MapNode getMapNode()
   {
      return (MapNode)getMainNode();
   }

   public void setMapNode(MapNode argMapNode)
   {
      _mapNode = argMapNode;
   }

   public ElemNode getElemNodeToUse(String childElem)
   {
      // Always start off with the one in the map elem
      ElemNode elemNode = getElemNode();

      if (elemNode == null)
         return elemNode;

      StructNode structToUse;

      if (isInput())
      {
         structToUse = _mapNode.getInputStruct();
      }
      else
      {
         structToUse = _mapNode.getOutputStruct();
      }

      // There just is no struct node
      if (structToUse == null)
         return elemNode;

      // Look the element up in the struct to use if it belongs to another
      // struct; the assertion for element not found is disabled meanwhile
      try
      {
         // Lookups in the other struct may not find the element; the conditional validation stays
         // allowed until the finally block ends it, even when an exception is thrown.
         ElemNode.startCondValidateAllow();
         // The path lookup is done only when the map element's ElemNode belongs to a struct other
         // than the current input or output struct.
         if (elemNode.getStructNode() != structToUse)
         {
            // Tells appendNodeIndex() to add sibling indexes while the path
            // is built
            try
            {
               _gettingElemNodeToUse = true;
               String elemPath = getIdentifyingPath();
               elemNode = structToUse.findElem(elemPath);
            }
            finally
            {
               // Cleared in finally so a failed lookup does not leave later path building in
               // sibling-index mode.
               _gettingElemNodeToUse = false;
            }
         }

         if (childElem == null)
            return elemNode;

         return (ElemNode)elemNode.findChildByName(childElem);
      }
      finally
      {
         ElemNode.endCondValidateAllow();
      }
   }

   @Override
   public void appendNodeIndex(StringBuffer path, char openBracket, char closeBracket)
   {
      // This flag is set only while getElemNodeToUse() builds a path to look the element up in
      // another struct, so a sibling index is written only when it tells same-named siblings
      // apart; otherwise the normal index is appended.
      if (_gettingElemNodeToUse)
      {
         // Only add an index if we actually need one - if there isn't
         // another index with this name (the situation where there are no
         // previous siblings with the same name)
         
         ElemNode elemNode = getElemNode();
         // Unrolled or split elements never get an index and are not counted as same-named
         // siblings below.
         if (isUnrolledOrSplit())
         {
            // These are never unique, they never get a number
            return;
         }
         // Only repeating elements (max occurs unbounded as -1, or above 1) can have same-named
         // siblings that need an index.
         if ((elemNode.getOccurMaxTimes() == -1) || (elemNode.getOccurMaxTimes() > 1))
         {
            int nodeIndex = getNodeNameIndex();
            if (nodeIndex > 1)
            {
              BaseNode parentNode = getParentBaseNode();
              if (parentNode == null)
              {
                 // Defensive
                 return;
              }
              int childLen = parentNode.getReadOnlyChildCount();
      
              // The number of times we have found one with the same name
              int index = 0;
              // Counts the same-named, non-unrolled siblings before this node; if none come first,
              // this node is addressed by name alone, e.g. the first of two "item" children gets
              // no index and the second gets one.
              for (int j = 0; j < childLen ; j++)
              {
                MapElemNode childNode = (MapElemNode)parentNode.getReadOnlyChildAt(j);
         
                // We are at the one we mean
                if (this == childNode)
                {
                   if (index == 0)
                   {
                      // We must be unique
                      return;
                   }
                   super.appendNodeIndex(path, openBracket, closeBracket);
                   return;
                }
                
                // Is the same name
                if (getName().equals(childNode.getName()))
                {
                   if (!childNode.isUnrolledOrSplit())
                   {
                      // Bump the count
                      index++;
                   }
                }
              }
            }
         }
      }

      super.appendNodeIndex(path, openBracket, closeBracket);
   }

   public ElemNode getElemNode()
   {
      return _elemNode;
   }

   public void setElemNode(ElemNode elem)
   {
      _elemNode = elem;
   }

   public boolean mustIter()
   {
      // Unrolled elements never iterate
      if (!isUnrolled())
      {
         return super.canIter();
      }

      return false;
   }

   public boolean canIter()
   {
      // Unrolled elements never iterate
      if (!isUnrolled())
      {
         boolean retValue = super.canIter();

         // When the base rule forbids iteration, a recursive expand may still allow it.
         if (!retValue)
         {
            // They might be the case for a recursive expand
            return allowsRecursiveExpand();
         }
         else
            return retValue;
      }

      return false;
   }

   public boolean isOptional()
   {
      // Unrolled elements are optional only if their minimum occurrence is 0
      if (!isUnrolled())
      {
         return super.isOptional();
      }
      // An unrolled element is optional only when its own minimum occurrence is 0.
      if (super.getOccurMinTimes() == 0)
      {
         return true;
      }

      return false;
   }

   public int getOccurMaxTimes()
   {
      // All unrolled elements are 1
      if (!isUnrolled())
      {
         return super.getOccurMaxTimes();
      }
      // Each unrolled element stands for one occurrence, so its max occurrence is 1.
      return 1;
   }

   public MapElemNode getParentMapElem()
   {
      return _parentMapElem;
   }

   public void setParentMapElem(MapElemNode argParentMapElem)
   {
      _parentMapElem = argParentMapElem;
   }

   public ExprHolderNode getInheritedExprHolder()
   {
      return getParentMapElem();
   }

   
   public int getUsedCountValueExpr()
   {
      return _usedCountValueExpr;
   }

   /**
    * Sets the value mapping which includes any descendents, that are used with
    * value mapping. This is a count because it gets set and unset and we don't
    * want it to go away if one of many are unset.
    */
   private void setUsedCountValueExpr(int usedCount)
   {
      _usedCountValueExpr = usedCount;
   }

   /**
    * Returns the list of output elements this is mapped to for the given
    * expression index, or null if there is none.
    */
   public List getOutputElems(int index)
   {
      return _outputElems[index];
   }

   /**
    * Adds the output elem pairs for the given index to the list
    */
   public void getOutputElemPairs(List<MapElemRef> list, int index)
   {
      if (_outputElems[index] == null)
         return;

      int len = _outputElems[index].size();
      for (int i = 0; i < len; i++)
      {
         list.add((MapElemRef)_outputElems[index].get(i));
      }
   }

   /**
    * Recursively gets the output elements and their mapped elements.
    */
   public void getOutputElemPairsForChildren(List<MapElemRef> list, int index)
   {
      getOutputElemPairs(list, index);
      
      // Children are visited only when some descendant is used in a value mapping, since otherwise
      // none has output pairs to add.
      if (_usedCountValueExpr > 0)
      {
         int len = getReadOnlyChildCount();
         for (int i = 0; i < len; i++)
         {
            MapElemNode child = (MapElemNode)getReadOnlyChildAt(i);
            child.getOutputElemPairsForChildren(list, index);
         }
      }
   }

   public List[] getOutputElems()
   {
      return _outputElems;
   }

   /**
    * Sets the list of elements that should be populated from this element
    * for the given expression index.
    */
   public void setOutputElems(ArrayList outputElems, int index)
   {
      _outputElems[index] = outputElems;
   }

   public boolean isDefaultValue()
   {
      if ((_mapElemFlags & FLAG_IS_DEFAULT_VALUE) != 0)
      {
         return true;
      }
      return false;
   }

   /**
    * Sets or clears the default value flag of the map element.
    */
   public void setDefaultValue(boolean def)
   {
      if (def)
      {
         _mapElemFlags |= FLAG_IS_DEFAULT_VALUE;
      }
      else
      {
         _mapElemFlags &= ~FLAG_IS_DEFAULT_VALUE;
      }
   }

   public boolean isRowElem()
   {
      if ((_mapElemFlags & FLAG_IS_ROW_ELEM) != 0)
      {
         return true;
      }
      return false;
   }

   public void setRowElem(boolean re)
   {
      if (re)
      {
         _mapElemFlags |= FLAG_IS_ROW_ELEM;
      }
      else
      {
         _mapElemFlags &= ~FLAG_IS_ROW_ELEM;
      }
   }

   /**
    * Returns true if the element exists in the struct, is used in a value
    * mapping and is not a default value.
    */
   public boolean hasValueMapping()
   {
      if (!isStructElemExists())
         return false;

      // A default-value element never counts as having a value mapping, even when it or a
      // descendant is used.
      if (isUsedOrAnyDescendentUsedValueExpr() && !isDefaultValue())
      {
         return true;
      }
      return false;
   }

   /**
    * Returns true if this map element or any descendent is used in a value
    * mapping.
    */
   public boolean isUsedOrAnyDescendentUsedValueExpr()
   {
      if (_usedCountValueExpr > 0 || _usedValueExpr)
      {
         return true;
      }
      return false;
   }

   /**
    * Returns true if this map element or any descendent is used in an
    * expression.
    */
   public boolean isUsedOrAnyDescendentUsed()
   {
      // The count includes uses by descendants, because setUsed() propagates each change up to
      // every ancestor.
      return (_usedCount > 0);
   }

   /**
    * Returns true if any of the children are used in an expression.
    */
   public boolean isAnyDescendentUsed()
   {
      int len = getReadOnlyChildCount();
      for (int i = 0; i < len; i++)
      {
         MapElemNode child = (MapElemNode)getReadOnlyChildAt(i);
         // Only direct children are checked; their counts already include their own descendants.
         if (child._usedCount > 0)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Sets this node used
    */
   public void setUsed(boolean argUsed)
   {
      // Uses are counted rather than flagged, so each setUsed(true) must be matched by one
      // setUsed(false); a count below zero means an unmatched release and is treated as
      // impossible.
      _usedCount += argUsed ? 1 : -1;

      if (_usedCount < 0)
      {
         Util.impossible();
      }

      // Recurse up to propagate the "descendent used" to all parents
      if (!isRoot())
      {
         ((MapElemNode)getParentBaseNode()).setUsed(argUsed);
      }
   }

  public void setUsed(boolean argUsed, int index)
  {
    // The general used state is always updated, even when the value expression bookkeeping below
    // returns early.
    setUsed(argUsed);

    // Index 6 is the value expression
    if (index == 6 && (argUsed != _usedValueExpr))
    {
      // We don't specifically reference the default expression of an element
      // that came from a mapping, but this really doesn't make
      // any sense for the interface anyway, although we could get
      // rid of an expr that is the same as the whatever the inherited
      // is - but the inherited (for default value at least) doesn't
      // come from the mapping anyway, and that is sort of the degenerate
      // case of using the value, but it is already handled by
      // considering whether the parent is used. So don't deal with
      // default value as "used" for maps.
      if (isDefaultValue() && !isInput())
      {
        // A default value on the output side is not counted as used, so the parent counts are left
        // unchanged.
        return;
      }
      int delta = argUsed ? 1 : -1;
      // Only the parent chain is adjusted; this element's own _usedCountValueExpr is not changed
      // by its own value expression.
      if (!isRoot())
      {
        ((MapElemNode)getParentBaseNode()).updateUsedCountValueExpr(delta);
      }
      // The flag is stored only after the parents are updated; the check above makes sure each
      // real change is counted once, so a repeated call with the same value does not double-count.
      _usedValueExpr = argUsed;
      treeCellModified();
    }
  }

  // This is "recursive", but not currently used for recursion
  // Used for optimization of expressions (bypassing recursive elements with no
  // value)
  public void updateUsedCountValueExpr(int number)
  {
    // Every change is passed up to the root, so each ancestor's count equals the number of used
    // value expressions in its subtree. For example, two used leaves under one parent give the
    // parent and all its ancestors a count of two each.
    _usedCountValueExpr += number;

    // A negative count means more removals than additions reached this node, which the counting
    // rules never allow.
    if (_usedCountValueExpr < 0)
    {
      Util.impossible();
    }

    if (!isRoot())
    {
      ((MapElemNode)getParentBaseNode()).updateUsedCountValueExpr(number);
    }
    treeCellModified();
  }

  public boolean hasChildrenToShow()
  {
    if ((_mapElemFlags & FLAG_HAS_CHILDREN_TO_SHOW) != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * @see com.valtano.base.HasChildrenToShow#setChildrenToShow(boolean)
   */
  public void setChildrenToShow(boolean hasChildrenToShow)
  {
    if (hasChildrenToShow)
    {
      _mapElemFlags |= FLAG_HAS_CHILDREN_TO_SHOW;
    }
    else
    {
      _mapElemFlags &= ~FLAG_HAS_CHILDREN_TO_SHOW;
    }
  }

  /**
   * Add a reference to this output element - keep the count and collect the list
   * so that we can find the input elements that do not have reference to output
   * elements and therefore do not need to iterate.
   */
  public void updateOutputRef(MapElemNode outputElem, boolean add, int exprType)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("updateOutput: " + this + " output: " + outputElem + " add?: " + add);
    }
    // A null output element is rejected before the list is touched, so no reference with a null
    // target is ever stored.
    if (outputElem == null)
    {
      throw new NullPointerException();
    }

    // The list for an expression type is created lazily on the first reference, so an entry in
    // _outputElems may be null until then.
    if (_outputElems[exprType] == null)
    {
      _outputElems[exprType] = new ArrayList<MapElemRef>();
    }

    int len = _outputElems[exprType].size();
    for (int i = 0; i < len; i++)
    {
      MapElemRef ref = (MapElemRef)_outputElems[exprType].get(i);
      if (ref._outputElem == outputElem)
      {
        if (add)
        {
          ref._count++;
        }
        else
        {
          ref._count--;
        }
        if (_log.isDebugEnabled())
        {
          _log.debug("new ref count: " + ref._count);
        }
        // A reference is dropped as soon as its count reaches zero, so every stored reference has
        // a count of at least one.
        if (ref._count == 0)
        {
          _log.debug("removed");
          _outputElems[exprType].remove(i);

          // Only the last reference at the moment of removal leaves the list empty; len was read
          // before the remove, so 1 means the list just went from one entry to none and the
          // expression is no longer used.
          if (len == 1)
          {
            // We went from 1 to empty
            setUsed(false, exprType);
          }
        }
        // Only one reference per output element is kept, so after a match the count change is the
        // whole update.
        return;
      }
    }

    // A removal that finds no matching reference means the add and remove calls are out of
    // balance; reaching here is treated as impossible.
    if (!add)
    {
      String error = "In " + this + " trying to remove reference to " + outputElem + " but its not there";
      Util.impossible(error);
    }

    // Ok, its a new ref
    MapElemRef ref = new MapElemRef();
    ref._inputElem = this;
    ref._outputElem = outputElem;
    ref._count = 1;

    _outputElems[exprType].add(ref);
    _log.debug("added new");

    // len was read before the add, so 0 means this is the first reference for this expression type
    // and the element just became used.
    if (len == 0)
    {
      // We didn't have any references before
      setUsed(true, exprType);
    }

  }

  public boolean isStructElemExists()
  {
    if ((_mapElemFlags & FLAG_STRUCT_ELEM_EXISTS) != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Set whether or not this struct element exists.
   */
  public void setStructElemExists(boolean structElemExists)
  {
    ElemNode oldElemNode = _elemNode;

    if (structElemExists)
    {
      _mapElemFlags |= FLAG_STRUCT_ELEM_EXISTS;
    }
    else
    {
      _mapElemFlags &= ~FLAG_STRUCT_ELEM_EXISTS;
    }

    // Clearing the element node when the element stops existing keeps no stale link to the
    // structure.
    if (!structElemExists)
    {
      // If it doesn't exist, don't remember what the old element node
      // was
      setElemNode(null);
    }

    // The tree cell is refreshed only when the element node actually changed, which happens only
    // on the non-existing path.
    if (oldElemNode != _elemNode)
    {
      treeCellModified();
    }
  }

  public void setInput(boolean input)
  {
    if (input)
    {
      _mapElemFlags |= FLAG_INPUT;
    }
    else
    {
      _mapElemFlags &= ~FLAG_INPUT;
    }
  }

  /** From interface */
  @Override
  public boolean isInput()
  {
    if ((_mapElemFlags & FLAG_INPUT) != 0)
    {
      return true;
    }
    return false;
  }

  public boolean isSplit()
  {
    if ((_mapElemFlags & FLAG_SPLIT) != 0)
    {
      return true;
    }
    return false;
  }

  public void setSplit(boolean unrolled)
  {
    if (unrolled)
    {
      _mapElemFlags |= FLAG_SPLIT;
    }
    else
    {
      _mapElemFlags &= ~FLAG_SPLIT;
    }
  }

  public boolean isUnrolled()
  {
    if ((_mapElemFlags & FLAG_UNROLLED) != 0)
    {
      return true;
    }
    return false;
  }

  public void setUnrolled(boolean unrolled)
  {
    if (unrolled)
    {
      _mapElemFlags |= FLAG_UNROLLED;
    }
    else
    {
      _mapElemFlags &= ~FLAG_UNROLLED;
    }
  }

  public boolean isUnrolledOrSplit()
  {
    // Unrolled (2) or split (4)
    if ((_mapElemFlags & FLAG_UNROLLED_OR_SPLIT) != 0)
    {
      return true;
    }
    return false;
  }


  private void fixPreVersion7Recursion()
  {
    ElemNode elemNode = getElemNode();

    if (elemNode == null)
    {
      return;
    }

    // If it has no inherits from it it is not recursive
    if (elemNode.getInheritsFromFile() == null)
    {
      return;
    }

    // The recursive inheritance bit is recomputed from the element node instead of trusting the
    // old flag value.
    setRecursiveInheritance(hasRecursiveInheritance(elemNode));

    // The version is set so that the conversion is not checked again
    _version = 7;

    if (!isRecursiveExpanded() && isRecursiveInheritance())
    {
      // this can ONLY be done if there are children - it is impossible
      // for it to legitimately be fully collapsed.
      if (getChildCount() > 0)
      {
        // Fully expand it since we know we fully expanded it before (this is
        // necessary, even if distasteful because we can't tell if it is
        // "just recursive", vs. recursive inheritance, or both). We rely on the
        // status check to stop us if there is some infinite expansion that
        // should not be there
        setRecursiveExpanded(true);
      }
    }
    // The conversion changes the stored state, so the node is marked modified so that it gets
    // saved again.
    modified(0);
  }

  /**
   * Return true if this element node node has been fully recursive expanded. (compare with
   * getElemNode ().isRecursiveInheritance() ) which indicated that the element
   * node can be expanded. (hence the MapElemNode can be expaned or not). Also
   * used for recursive trees.
   */
  public boolean isRecursiveExpanded()
  {
    return (_mapElemFlags & FLAG_RECURSIVE_EXPANDED) != 0;
  }

  public void setRecursiveExpanded(boolean recursiveExpanded)
  {
    if (recursiveExpanded)
    {
      _mapElemFlags |= FLAG_RECURSIVE_EXPANDED;
    }
    else
    {
      _mapElemFlags &= ~FLAG_RECURSIVE_EXPANDED;
    }
  }

  public boolean isRecursiveInheritance()
  {
    // A version of 0 is taken as needing no conversion; only versions 1 to 6 are converted, and
    // only on the first read, because the fix sets the version to 7.
    if (_version > 0 && _version < 7)
    {
      fixPreVersion7Recursion();
    }

    return (_mapElemFlags & FLAG_RECURSIVE_INHERITANCE) != 0;
  }

  public void setRecursiveInheritance(boolean recursiveInheritance)
  {
    if (recursiveInheritance)
    {
      _mapElemFlags |= FLAG_RECURSIVE_INHERITANCE;
    }
    else
    {
      _mapElemFlags &= ~FLAG_RECURSIVE_INHERITANCE;
    }
  }

  public boolean isShownInSearch()
  {
    if ((_mapElemFlags & FLAG_SHOWN_IN_SEARCH) != 0)
    {
      return true;
    }
    return false;
  }

  public void setShownInSearch(boolean shown)
  {
    if (shown)
    {
      _mapElemFlags |= FLAG_SHOWN_IN_SEARCH;
    }
    else
    {
      _mapElemFlags &= ~FLAG_SHOWN_IN_SEARCH;
    }
  }

  public RuntimeElemNode getRecursiveExpandElemInRecursiveExpanded()
  {
    // Returns the element the recursive expansion is done from: the element
    // whose children are used, else the recursive inherit element, else
    // the element node itself.
    // Note the the recursive element does not necessarily have a parent
    ElemNode elemNode = getElemNode();
    if (elemNode == null)
    {
      return null;
    }
    if (elemNode.getUseChildrenOf() != null)
    {
      return elemNode.getUseChildrenOf();
    }
    if (elemNode.getRecursiveInheritElem() != null)
    {
      return elemNode.getRecursiveInheritElem();
    }
    return elemNode;
  }

  public int getValueSetIndex()
  {
    return _valueSetIndex;
  }

  public void setValueSetIndex(int index)
  {
    _valueSetIndex = index;
  }

  /**
   * Note - Can be null even if we "should have one". Use getEffectiveRep to be
   * sure it is set.
   */
  @Override
  public RepRuntime getRepRuntime()
  {
    return _repRuntime;
  }

  public ElemNode getElemNodeOfChildrenToShow()
  {
    // If it has children - all set
    if (getReadOnlyChildCount() == 0)
    {
      ElemNode elemNode = getElemNode();
      if (elemNode != null)
      {
        if (elemNode.containsValues())
        {
          return elemNode;
        }
      }
    }

    return null;
  }

  public int getResultErrorSide()
  {
    // 1 is the input side, 2 the output side
    if (isInput())
    {
      return 1;
    }

    return 2;
  }

  // //
  // These routines are used in setting up the UI
  // //

  public boolean doesIter()
  {
    // If the iterate expr is non null, it DOES iterate
    if (getExpr(0) != null)
    {
      return true;
    }
    return false;
  }

  public boolean doesIterNonRoot()
  {
    // If the iterate expr is non null, it DOES iterate
    if (getExpr(0) != null && getParentBaseNode() != null)
    {
      return true;
    }
    return false;
  }

  // If it isn't in the struct it doesn't exist yet and we don't
  // allow any new expressions.
  @Override
  public boolean isExprAllowed(int index, int purpose)
  {
    // If it isn't in the struct (or is flagged as not existing),
    // only expressions that are already there are allowed
    if (!isStructElemExists())
    {
      // An element that is not in the structure keeps the expressions it already has but gets no
      // new ones.
      if (getExpr(index) != null || getExprText(index) != null)
      {
        return true;
      }
      return false;
    }

    switch (index)
    {
      case 0:
        return canIter();

      case 2:
        if (canChoose())
        {
          return true;
        }
        break;

      // Input only
      case 3:
        if (isInput())
        {
          return true;
        }
        return false;

      case 6:
        // If it is the default value (which only exist on the input or group
        // container), it is always ok.
        if (isDefaultValue() || (!isInput() && !isGroupContainer()))
        {
          return true;
        }
        return false;

      case 8:
        return false;

      case 4098:
        break;

      case 8194:
        if (canChoose())
        {
          return true;
        }
        return false;

      default:
        return super.isExprAllowed(index, purpose);
    }

    // Index 4098 reaches here only by the break above; if the element can choose, it is refused.
    if (index == 4098 && canChoose())
    {
      return false;
    }

    // Purposes 2, 3 and 4 skip the optional check and defer to the general rules.
    if (purpose == 2 || purpose == 4 || purpose == 3)
    {
      return super.isExprAllowed(index, purpose);
    }

    // If the element node is optional, it is always ok to have expressions
    if (isOptional())
    {
      return true;
    }

    return false;
  }

  // Only makes sense if the element is in a struct
  @Override
  public boolean isExprAllowedForUi(int index)
  {
    boolean retValue;
    // The purpose depends on the side: 3 for input elements and 1 for output elements.
    if (isInput())
    {
      retValue = isExprAllowed(index, 3);
    }
    else
    {
      retValue = isExprAllowed(index, 1);
    }
    return retValue;
  }

  @Override
  public int getExprWeight(int index)
  {
    // Quick rejection to save time
    if (!isExprAllowedForUi(index))
    {
      // Expressions not allowed in the UI get weight 0, so the element-node weight is never looked
      // up for them.
      return 0;
    }

    if (index == 6)
    {
      // The value expression gets a fixed weight of 500 whatever the element node says.
      return 500;
    }
    if (index == 8)
    {
      return 0;
    }

    if (_elemNode == null)
    {
      return 0;
    }

    return _elemNode.getExprWeight(index);
  }

  @Override
  public int getExprDataType(int index)
  {
    switch (index)
    {
      case 1:
      case 8:
        return 1;

      default:
        // We actually use the data type from the element, since we could
        // be problematic to change this depending on what is currently
        // being used on the output
        // (not dataTypes don't matter at this point in the proj)
        if (index == 6)
        {
          return getDataType();
        }

        return super.getExprDataType(index);
    }
  }

  // End routines used by the UI

  /** On change of an expression, update whether it is used */
  @Override
  public void setExprInternal(int index, ExprNode argExpr)
  {
    // The change is captured before the super call, because after it the stored expression already
    // equals argExpr.
    boolean changed = _exprs[index] != argExpr;

    super.setExprInternal(index, argExpr);

    // // Hack
    if (index == 6 && getElemNode() != null)
    {
      // The default value state is refreshed whenever the value expression is set, even if it did
      // not change.
      updateElemStateDefaultValue(getElemNode());
    }
    // End hack

    if (changed)
    {
      // Used counts are tracked only for expressions allowed for purpose 1, so disallowed ones
      // never touch the parent counts.
      if (isExprAllowed(index, 1))
      {
        setUsed(argExpr != null, index);
      }
    }
  }

  /** Get text from the parent that applies to this expression. */
  @Override
  protected String getExprParentText(int exprIndex, ExprHolderNode otherElem, int options)
  {
    if ((options & 4) != 0)
    {
      // We handle the reverse mapping value expression here because we
      // may have to fix up element references into the mapping expr
      // which can't be easily handled with just text replacement.
      if (exprIndex == 6)
      {
        // The reverse value text is computed from the other element's references rather than
        // copied as text, because element references must be rewritten.
        return ((MapElemNode)otherElem).calcReverseTextFromParent();
      }

      // Its an iterate expr, for non top level, there is never a reverse
      if (canIter() && exprIndex == 0)
      {
        return null;
      }

      if (exprIndex == 3)
      {
        return null;
      }

      if (exprIndex == 4)
      {
        return null;
      }
    }

    return super.getExprParentText(exprIndex, otherElem, options);
  }

  @Override
  protected String getExprText(int exprIndex, int options)
  {
    // Map specific decisions
    if ((options & 4) != 0)
    {
      if (exprIndex == 6)
      {
        // If attributes are generated, don't display any expression for
        // the attribute element.
        if (getElemType() == ElemNode.ELEM_ATTRIBUTE)
        {
          // getEffectiveRep is used here because getRepRuntime may return null.
          RepRuntime rep = getEffectiveRep();
          if (rep.isAttributesGenerated())
          {
            return null;
          }
        }
      }

      // Its an iterate expr, for non top level, there is never a reverse
      if (canIter() && exprIndex == 0)
      {
        return null;
      }

      if (exprIndex == 3)
      {
        return null;
      }

      if (exprIndex == 4)
      {
        return null;
      }
    }

    return super.getExprText(exprIndex, options);
  }

  public boolean isExprsSameAsInherited()
  {
    // With nothing to inherit from, or no map reference, the expressions are treated as matching.
    if (getInheritedExprHolder() == null)
    {
      return true;
    }

    MapRefNode mapRef = ((StandardMapNode)getMapNode()).findMapRef(this);
    if (mapRef == null)
    {
      return true;
    }

    ExprHolderNode parentElem = getInheritedExprHolder();
    // Options 5 add the reverse flag 4 to 1, while a normal mapping compares with options 2.
    int options = mapRef.isReverseMapping() ? 5 : 2;

    int len = getExprCount();
    for (int i = 0; i < len; i++)
    {
      if (!isExprSameAsOther(i, parentElem, options))
      {
        return false;
      }
    }

    return true;
  }

  protected void alignExprsWithInherited(StandardMapNodeImpl.FixupContext fc, boolean resetInheritance, boolean reverseMapping)
  {
    ExprHolderNode parent = getInheritedExprHolder();

    // If there is no inherited we don't do anything since
    // this represents a local expression that needs to be aligned
    if (parent == null)
    {
      return;
    }

    // GUI updates are suppressed around the loop and restored in finally, so an exception partway
    // through cannot leave them suppressed.
    AppEditor editor = getEditor();
    if (editor != null)
    {
      editor.suppressGuiUpdateBegin(2);
    }
    try
    {
      int len = getExprCount();
      for (int i = 0; i < len; i++)
      {
        // If we're resetting it from the parent, we align even though it
        // was manually modified
        if (resetInheritance || !isExprModifiedFromInherited(i))
        {
          if (reverseMapping)
          {
            handleReverseMapping(fc, i, (MapElemNode)parent);
          }
          else
          {
            alignExprWithOther(i, parent, null);
          }
        }
      }
    }
    finally
    {
      if (editor != null)
      {
        editor.suppressGuiUpdateEnd(2);
      }
    }
  }

  protected void handleReverseMapping(StandardMapNodeImpl.FixupContext fc, int exprInd, MapElemNode parent)
  {
    if (isInput())
    {
      // Only the output side gets reverse mapping
      return;
    }

    if (exprInd != 6)
    {
      // We only do it for value expressions
      return;
    }

    String reverseText = parent.calcReverseTextFromParent();
    if (reverseText != null)
    {
      try
      {
        setExprText(exprInd, reverseText);
      }
      catch (ExprParseException ex)
      {
        // A parse failure of the generated text is reported as a paste error that names the text.
        throw new PasteException(NLS.bind(Messages.MapElemNode_ReverseMappingProblem, reverseText), ex);
      }
    }

  }

  /**
   * Calculate a reverse mapping expression based on reverse mapping from the
   * parent. We handle reverse mapping only of the value expression, and only
   * when the parent sets that value (that is, the mapping goes from the parent
   * to the current element). This routine is called on ourselves (this is the
   * element that would get the reverse expression).
   */
  protected String calcReverseTextFromParent()
  {
    // If the output is an attribute and attributes are generated,
    // there is no reverse expression
    if (getElemType() == ElemNode.ELEM_ATTRIBUTE)
    {
      RepRuntime rep = getEffectiveRep();
      if (rep.isAttributesGenerated())
      {
        return null;
      }
    }
    // If our inherited has only a single reference to ourselves
    // for the value expression, then we can create
    // an expression that represents using that reference.
    List outputElems = getOutputElems(6);
    // A reverse expression can be derived only when exactly one output reference exists; zero or
    // several give null.
    if (outputElems != null && outputElems.size() == 1)
    {
      MapElemRef mapElemRef = (MapElemRef)outputElems.get(0);

      // OK, we have a single reference from the parent for value
      // this is the case where the reverse expression can be computed.
      // The output reference becomes an input reference
      return mapElemRef._outputElem.toString().replace(ExprParser.OUTREF, ExprParser.INREF);
    }

    return null;
  }

  /**
   * Computes the parent's value expression text from a single reference
   * of the parent's value expression.
   */
  protected String calcParentTextFromReverse(MapElemNode parent)
  {
    List outputElems = parent.getOutputElems(6);
    if (outputElems != null && outputElems.size() == 1)
    {
      MapElemRef mapElemRef = (MapElemRef)outputElems.get(0);

      // OK, we have a single reference from the parent for value
      // this is the case where the reverse expression can be computed.
      // The output reference becomes an input reference
      return mapElemRef._outputElem.toString().replace(ExprParser.OUTREF, ExprParser.INREF);
    }

    return null;
  }

  /**
   * Align an expression with one from another element.
   */
  @Override
  protected void alignExprWithOther(int exprInd, ExprHolderNode other, List<ExprHolderNodeImpl.ExprFixupInfo> fixupList)
  {
    if ((other instanceof MapElemNode))
    {
      if (exprInd == 6)
      {
        // When the other element's value is a default value, no expression is copied, so an
        // expression set from the parent is not replaced by the default.
        if (((MapElemNode)other).isDefaultValue())
        {
          // This is a special case and is only meaningful when
          // the comparison is on other map elements.
          // If the default value IS default on the parent, then
          // the elemnode state on the child should NOT be set
          // to default value (this could potentially remove the
          // expression assigned from the parent).
          updateElemStateDefaultValue(getElemNode());

          // Don't set any expressions since we are based on the inherited value
          return;
        }
      }
    }

    super.alignExprWithOther(exprInd, other, fixupList);
  }

  // This routine MUST ONLY be called if we absolutely know that
  // the do not exist in the struct, anything inside will be
  // deleted if something undoes this action!
  public void setStructElemExistsOnlyChildren(boolean argValid, TransformCompareTreesContext context)
  {
    // The output side uses the children not the root, this makes sure
    // we don't bother to fix up the output side twice
    int len = getReadOnlyChildCount();
    for (int i = 0; i < len; i++)
    {
      MapElemNode childElem = (MapElemNode)getReadOnlyChildAt(i);

      // The loop starts at the children, so this element's own state is never changed here.
      childElem.setStructElemExists(argValid);

      // If the mapNode is null, as would be the case if this
      // element was directly added and had no associated mapNode
      // then set the mapNode now from the context
      if (!argValid && childElem.getMapNode() == null)
      {
        // An element without a map node gets one from the context, so it can still be found once
        // it no longer exists.
        childElem.setMapNode(context._mapNode);
      }

      // One status item is recorded for each child visited, and the side comes from the low two
      // bits of the context's user data.
      StatusItemImpl re = context._results.addItem(IStatus.WARNING, 100);
      re.setSide(context._userData & 3);
      re.addNode(this);

      childElem.setStructElemExistsOnlyChildren(argValid, context);
    }
  }

  /**
   * This routine MUST ONLY called in structure compat mode and only if we are
   * absolutely certain that we should switch the state of the expression.
   */
  public void setStructElemExistsWithChildren(boolean argValid, MapNode mapNode)
  {
    setStructElemExists(argValid);

    // Note the special case where a map element does not have a mapping
    // file, it will not have the associated map Node
    if (!argValid && getMapNode() == null)
    {
      // The map node is filled in only when the element is being marked as not existing and has
      // none.
      setMapNode(mapNode);
    }

    int len = getReadOnlyChildCount();
    for (int i = 0; i < len; i++)
    {
      ((MapElemNode)getReadOnlyChildAt(i)).setStructElemExistsWithChildren(argValid, mapNode);
    }
  }

  @Override
  public boolean isDifferentFromInherited()
  {
    if ((_mapElemFlags & FLAG_ELEM_DIFF_FROM_INHERITED) != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Sets the flag that indicates the element node is different from inherited
   * (or its position)
   */
  @Override
  public void setDifferentFromInherited(boolean diff)
  {
    if (diff)
    {
      _mapElemFlags |= FLAG_ELEM_DIFF_FROM_INHERITED;
    }
    else
    {
      _mapElemFlags &= ~FLAG_ELEM_DIFF_FROM_INHERITED;
    }
  }

  // This returns the expressions to the default for that
  // position (based on the inherited)
  public void revertToParent()
  {
    // Indexes 0 through 8 are cleared and marked not modified, so setupParentInheritance then
    // fills every one from the parent.
    for (int i = 0; i <= 8; i++)
    {
      setExpr(i, null);
      setExprModifiedFromInherited(i, false);
    }

    StandardMapNodeImpl.FixupContext fc = new StandardMapNodeImpl.FixupContext();
    // Remember all the messages
    fc._results = new ExecutionStatusImpl(getRuntime());
    fc._childMap = getMapNode();
    fc._parentToChildLookup = ((StandardMapNode)getMapNode()).findMapRef(this);
    setupParentInheritance(getParentMapElem(), fc, true, false);
    // Any non-zero severity is shown in the results view when an editor is present, and is treated
    // as impossible otherwise.
    if (fc._results.getOverallSeverity() != IStatus.OK)
    {
      // This really can't happen
      if (getEditor() != null)
      {
        fc._results.setTitle(Messages.MapElemNode_RevertToParentResults);
        ((RuntimeEditor)getEditor()).showResultsView(fc._results);
      }
      else
      {
        Util.impossible("Revert to parent results not OK: " + fc._results);
      }
    }
  }

  /**
   * Restores the old expressions, undoing the above revertToParent.
   */
  public void undoRevertToParent(ExprNode[] oldValues)
  {
    for (int i = 0; i <= 8; i++)
    {
      // Only expressions allowed for purpose 1 are restored, and each one is marked as modified
      // from inherited.
      if (isExprAllowed(i, 1))
      {
        deleteExprTree(null, i);
        setExpr(i, oldValues[i]);
        setExprModifiedFromInherited(i, true);
      }
    }

    // Unset, so it is recalculated
    setIconType(-1);
  }

  private void setIconType(int iconType)
  {
    if (iconType != -1 && _log.isDebugEnabled())
    {
      _log.debug("setIconType: " + this + " iconType: " + iconType);
    }
    _iconType = iconType;
  }

  public int getIconType()
  {
    if (_iconType > -1)
    {
      return _iconType;
    }

    // We don't ever want to recalc - if there is a change we need to
    // set it
    setIconType(0);

    // If it isn't in the current structure no need to check anything
    if (!isStructElemExists())
    {
      return _iconType;
    }

    // If we aren't the same as inherited, set altered
    if (!isExprsSameAsInherited())
    {
      // 2 marks an element whose expressions differ from the inherited ones.
      setIconType(2);
      return _iconType;
    }

    return _iconType;
  }

  protected void handleExprFromStruct(int exprIndex, String replaceString, boolean useReal, String elemExpr)
  {
    // If this expression is modified from inherited, do nothing
    if (isExprModifiedFromInherited(exprIndex))
    {
      // Expressions modified from inherited are never overwritten from the structure.
      return;
    }

    if (elemExpr != null && elemExpr.contains(ExprParser.ELEMREF))
    {
      ElemNode realElemNode = null;
      if (useReal)
      {
        // Use the element node to use only when the element is not from
        // the input structure of the map
        if (_elemNode.getStructNode() != getMapNode().getInputStruct())
        {
          realElemNode = getElemNodeToUse(null);
        }
      }
      if (realElemNode == null)
      {
        realElemNode = _elemNode;
      }

      // The element reference in the element's expression is replaced
      // with the given replace string.
      elemExpr = realElemNode.getExprText(exprIndex);
      // The element's own expression text is reloaded and every element reference in it is
      // replaced by the given string.
      elemExpr = StringUtils.replace(elemExpr, ExprParser.ELEMREF, replaceString);
    }

    _mapNode.addExprToProcess(this, exprIndex, elemExpr);
  }

  @Override
  public boolean isIdEqualToDerived(BaseNode other, CompareTreesContext context)
  {
    boolean equal = super.isIdEqualToDerived(other, context);
    if (!equal)
    {
      return false;
    }

    if (other instanceof MapElemNode)
    {
      MapElemNode otherMapElem = (MapElemNode)other;
      // Elements that are equal otherwise still differ when only one of them is unrolled or split.
      if (isUnrolledOrSplit() != otherMapElem.isUnrolledOrSplit())
      {
        return false;
      }
    }

    return true;
  }



    /** 
     * Try to find an element that matches localname - 
     * if namespace is null, match by node name otherwise,
     * only match objects that match the namespace 
     */
    @Override
    public RuntimeElemNode getFirstChild(List children, int startingIndex, String namespaceUri, String localname) {
        // Map elements do not have the really special rep 
        // namespaces, so ignore them
        if (namespaceUri != null && namespaceUri.startsWith("urn:valtano:rep:")) {
            // An incoming namespace in the urn:valtano:rep: space is dropped, so the search
            // falls back to matching on the full node name instead of local name plus namespace.
            namespaceUri = null;
        }

        final int len = children.size();
        // The scan starts at startingIndex, so a caller can resume after a previous hit to find
        // the next child with the same name.
        for (int i = startingIndex; i < len; i++) {
            RuntimeElemNode childElem = (RuntimeElemNode)children.get(i);
            
            // Flattened elements do not show as children
            if (childElem instanceof MapElemNode && ((MapElemNode)childElem).isUnrolledOrSplit()) {
                // Unrolled or split children are skipped here, so a lookup never returns a
                // flattened element even when its name matches.
                continue;
            }
            String childNamespace = childElem.getNamespaceUri();
            String childLocal = childElem.getLocalName();
            int childType = childElem.getElemType();

            if (childNamespace == null) {
                // A null child namespace is treated as the empty string, so it matches only an
                // explicitly empty requested namespace, never an arbitrary one.
                childNamespace = "";
            }
            // With no namespace the full name is compared; with a namespace only the local name is
            // compared, and the namespace is checked separately below. The name in XML
            // (xpathName) matches as well.
            final String childName = namespaceUri == null ? childElem.getName() : childElem.getLocalName();
            if ((childName.equals(localname) || localname.equals(childElem.getXpathName()))
                // Namespace must match for better matches
                && (namespaceUri == null || childNamespace.equals(namespaceUri))) {
                return childElem;
            } else if (childElem.getElemType() == ElemNode.ELEM_ANY) {
                // A child of element type 6 is returned as soon as it is reached, whatever its
                // name, so it acts as a catch-all match at its position.
                return childElem;
            }
        }

        // Null means no child from startingIndex onward matched by name and none was of type 6.
        return null;
    }

    /**
     * Check the origNode before the orig subtree is validated. Return null if
     * the orig tree should NOT be validated with this derived tree.
     */
    public BaseNode checkOrigBeforeOpen(final CompareTreesContext context, final BaseNode derivedNode) {
        // Only the validation kinds in bits 0x2000 through 0x10000 are filtered here; any other
        // kind always validates against this node.
        if ((context._userData & 0x1e000) != 0) {
            TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;
            // Not a high explicit value 
            if ((tcontext._mapStructValOptions & 0x100) != 0 && !isUsedOrAnyDescendentUsed()) {
                // With option 0x100 set, a subtree where neither this node nor any descendant is
                // used is excluded from validation altogether.
                return null;
            }
            if (isUsedOrAnyDescendentUsed() && (context._userData & 0x2000) != 0) {
                // We know the elem nodes are already set up, so no need to be fancy
                ((MapElemNode)derivedNode).doCondValidateToStructElem();
            }
        }
        // Returning this node lets the orig subtree be validated against the derived tree.
        return this;
    }

    /** 
     * When this node is found to be needed and it doesn't exist 
     * set the orig node, and any fields that must be copied from it.
     */
    @Override
    public boolean derivedSetOrigNode(final BaseNode origNode, boolean newNode, int depth, final CompareTreesContext context) {
        TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

        if ((tcontext._userData & 0x1000) != 0) {
            if (tcontext._skipRoot) {
                // The root is consumed once and the flag cleared, so only the first node visited
                // in this pass is skipped.
                tcontext._skipRoot = false;
                return true;
            }

            boolean callModified = false;
            // A node that had no struct element before needs a UI refresh once the element is
            // attached, which is done after the copy below.
            if (_elemNode == null) {
                // We need to call the modified below
                callModified = true;
            }

            ElemNode oel = (ElemNode)origNode;

            // The struct element must be set before the expression copy, because that loop reads
            // _elemNode.
            setElemNode(oel);
            setStructElemExists(true);

            // Do not allow an index for a non-iter
            if (!canIter() && getExpr(0) != null) {
                // Slot 0 holds the index expression; a node that cannot iterate is never left with
                // one.
                setExpr(0, null);
            }

            String replaceString = getRefPrefix();

            // Copy the expressions from the struct element that are not already set
            if (isInput()) {
                // Slots 0 through 7 are copied, skipping slot 6, the value, which has its own
                // rules below; slot 8 is never copied here.
                for (int exprInd = 0; exprInd <= 7; exprInd++) {
                    // Copy the value later
                    if (exprInd == 6) {
                        continue;
                    }
                    if (getExpr(exprInd) != null) {
                        continue;
                    }
                    
                    // If there is already expression text for this element
                    // being modified, don't replace it 
                    if (getExprText(exprInd) != null) {
                        // Text without a parsed tree means an edit is under way, and copying would
                        // overwrite the user's input.
                        continue;
                    }

                    if (_elemNode.getExpr(exprInd) != null) {
                        // Only struct expressions whose function fits this side of the map are
                        // copied.
                        if (_elemNode.getExpr(exprInd).getFunc().matchSide(isInput())) {
                            handleExprFromStruct(exprInd, replaceString, true, _elemNode.getExprText(exprInd));
                        }
                    }
                }
            }

            // Copy the fixed value over from the struct tree
            // if:
            //  - expr is the default value OR
            //  - there is an expr on the corresponding field in the struct tree (set to something) AND
            //  - doesn't exist in our field 
            if ( ((isDefaultValue() && !isExprSameAsOtherNoAllowedCheck(6, _elemNode, 1)) ||
            		((_elemNode.getExpr(6) != null || _elemNode.getExprText(6) != null) &&
            		getExpr(6) == null && getExprText(6) == null))) {
                // The value is taken from the struct when ours is the default and differs from the
                // struct, or when the struct has one and ours is empty in both tree and text.
                handleExprFromStruct(6, replaceString, true, _elemNode.getExprText(6));
            } else if (isInput() && !isDefaultValue() && !isExprSameAsOtherNoAllowedCheck(6, _elemNode, 1)) {
                // If our expr value is different from the struct then copy it
                // over
                handleExprFromStruct(6, replaceString, true, _elemNode.getExprText(6));
            }

            // Set all the the ElemNode fields from the orig node
            copyFromElemNode(oel, tcontext._results);
            if (callModified) {
                // Fires only after copyFromElemNode, so the refreshed cell shows the copied
                // fields.
                treeCellModified();
            }

            // WARNING: This must come after the expression copying
            // otherwise the function changes
            if (isUnrolledOrSplit()) {
                // Unrolled nodes have their values copied out for analysis, no
                // need to go deeper
                tcontext._stayOnSameOrig = true;
            }

            // Either this node or its struct element having children is enough to mark it
            // expandable.
            setChildrenToShow(oel.getReadOnlyChildCount() > 0 ||
            	getReadOnlyChildCount() > 0);
            
            if (newNode) {
            	// Show the node in the search if we have asked to
            	// perform this action indirectly via a search
	            if ((tcontext._uiValidateOptions & 0x40) != 0) {
	                // Option 0x40 means the node was created through a search, so afterSearch may
	                // later remove it again.
	                setShownInSearch(true);
	            }
                // Auto set as used, this occurs when an element or
                // macro is applied 
	            if ((tcontext._mapStructValOptions & 0x80) != 0) {
	                setUsed(true);
	            }
            }

            // If this an automatically created node, we don't want recursive expansion
            if ((tcontext._mapStructValOptions & 0x80) == 0 &&
                    !isRecursiveExpanded() && allowsRecursiveExpand()) {
                // Returning false stops the compare from descending, so a recursive element is not
                // expanded unless requested or the node was auto-created.
                return false;
            }
        } else if ((tcontext._userData & 0x2000) != 0) {
            MapElemNode origMapElem = (MapElemNode)origNode;
            
            if (_log.isDebugEnabled()) {
                _log.debug("mapElemNode: add to p/c map: " + tcontext._mapRefNode+" child: "+this+" orig: "+origMapElem);
            }
            
            // Make sure parent matches
            if (getParentMapElem() != null) {
                // Exception for macro body
                // Only do this when there is actually a mismatch
                MapRefNode mapRef = ((StandardMapNodeImpl)_mapNode).findMapRef(this);
                
                if (mapRef == null) {
                    // With no enclosing map reference the orig element is always adopted as
                    // parent; with one, a parent is kept only when the current ref is its
                    // ancestor.
                    setParentMapElem(origMapElem);
                } else if (tcontext._mapRefNode.isAncestorOf(mapRef, tcontext._userData)) {
                    // Ok 
                } else {
                    setParentMapElem(origMapElem);
                } 
            } else {
                setParentMapElem(origMapElem);
            }

            Map pcMap = tcontext._mapRefNode.getParentChildMap();
            // The table is keyed by the orig element, so a later entry for the same orig replaces
            // an earlier one.
            pcMap.put(origMapElem, this);
        } else if ((tcontext._userData & 0x4000) != 0) {

            ParentToChildInheritance saveMapRef = tcontext._mapInheritFixupContext._parentToChildLookup;
            
            // Hacky, for macro body extensions - if the parent mapped is NOT equal to the 
            // parent in metamap, then find this node in the real map, and use it to 
            // determine the parent to child mapping
            if (getParentMapElem() != origNode) {
                MapRefNode mapRef = ((StandardMapNodeImpl)_mapNode).findMapRef(this);
                if (mapRef != null) {
                    // The lookup is swapped only for this call and restored afterwards, so sibling
                    // nodes keep the lookup of the enclosing pass.
                    tcontext._mapInheritFixupContext._parentToChildLookup = mapRef;
                }
            }
            setupParentInheritance(getParentMapElem(), 
                tcontext._mapInheritFixupContext, 
                false, (tcontext._userData & 0x8000) != 0);
                
            // Restored outside any finally, so an exception in setupParentInheritance leaves the
            // swapped lookup in place.
            tcontext._mapInheritFixupContext._parentToChildLookup = saveMapRef;

        } else if ((tcontext._userData & 0x10000) != 0) {
            clearParentMap();
        } else if ((tcontext._userData & 0x100000) != 0) {
            MapElemNode origMapElem = (MapElemNode)origNode;

            if (origMapElem.isUnrolledOrSplit()) {
                TreeActionComposite cAction = new TreeActionComposite("nothing", getEditor());
                int index = getParentBaseNode().getIndex(this);
                // We do a cut/paste here because a regular paste won't do the right thing
                // with flat elements, and because a cut/paste copies the node (and does some
                // other fixups)
                getParentBaseNode().doPaste(null, this, 2 |    
                    (origMapElem.isUnrolled() ? 16 : 32), 
                    index, 
                    null, cAction);
                
                // Find the node created by the paste
                cAction = (TreeActionComposite)cAction.getEdits().get(0);
                // The paste is assumed to record a nested composite whose first edit holds the new
                // node; a differently shaped action would fail on these casts.
                TreeAction firstEdit = (TreeAction)cAction.getEdits().get(0);
                MapElemNode newMapElemNode = (MapElemNode)firstEdit.getNewNode();
                // Later extraction steps map the orig node to the pasted copy, not to this node.
                tcontext._extractMapMap.put(origNode, newMapElemNode);
            } else {   
                tcontext._extractMapMap.put(origNode, this);
            }
        } else if ((tcontext._userData & 0x200000) != 0) {
            MapElemNode origMapElem = (MapElemNode)origNode;
            int len = getExprCount();
            for (int exprInd = 0; exprInd < len; exprInd++) {
                // Some expressions are not allowed on the right side
                if (!isExprAllowed(exprInd, 1)) {
                    // Slots not allowed on side 1 are left untouched.
                    continue;
                }

                alignExprWithOther(exprInd, origMapElem, null);
                // Can be null if there is no such expression, but alignExprWithOther
                // might add an expression
                if (getExpr(exprInd) != null) {
                    // The fixup runs after alignment because alignExprWithOther may have just
                    // created the expression.
                    getExpr(exprInd).fixupExprTree(tcontext._fixupContext);
                }
            }
            return true;
        } else if ((tcontext._userData & 0x40000) != 0 && newNode) {
            // Do not go below newly seen nodes
            return false;
        }

        return true;
    }

    public BaseNode derivedBeforeCompare(final CompareTreesContext context, final BaseNode origParent) {
        TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

        if ((context._userData & 0x1000) != 0) {
            // First in case something below refers to the map node
            MapNode mapNode = tcontext._mapNode;
            // The map node is set first because setCodegenSequence and anything else below may
            // need it.
            setMapNode(mapNode);

            if (mapNode instanceof StandardMapNode) {
                // Assign the next codegen sequence
                StandardMapNode sMapNode = (StandardMapNode)mapNode;
                setCodegenSequence(sMapNode.getCurrentCodegenSequence());
                // Each node takes the current sequence and advances it by one, so nodes get
                // ascending numbers in visit order, such as 5, 6, 7.
                sMapNode.setCurrentCodegenSequence(sMapNode.getCurrentCodegenSequence()+1);
            }

            // Invalidate the current icon
            setIconType(-1);

            // See if there is some element in the parent chain which
            // allows recursive expansion.  This recurses up to the root
            // but the worst that happens is a bit of extra work
            ElemNode e = (ElemNode)origParent;
            // The walk climbs to the first ancestor that allows recursive expansion; if none does,
            // the compare continues against origParent.
            while (e != null && !e.allowsRecursiveExpand()) {
                e = (ElemNode)(e.getParentBaseNode());
            }
            if (e != null) {
                e = e.getRecursiveInheritElem();
                return e;
            }
        }

        return origParent;
    }

    /**
     * Return true if the missing original can be used as a derived element. This
     * is EXTREMELY dependent on the values in the user data flag
     */
    public boolean derivedMissingOrig(final CompareTreesContext context) {
        int errorType = 0;

        if ((context._userData & 0x1000) != 0) {
            // Processing a derived node when there is no save node to compare
            // to
            if (_elemNode != null && !_elemNode.isDeleted() && _elemNode.getStructNode() == getStructNode() &&
                isIdEqualToDerived(_elemNode, context)) {
                // Great - we exist already as part of the struct node
                if (!isStructElemExists()) {
                    // That's ok - just set it to exist and continue
                    setStructElemExists(true);
                    // The node already matches its struct element; marking it as existing is the
                    // only change needed, so false is returned.
                    modified(0);
                }
                return false;
            }

            // We don't exist in the struct tree uh-oh...mark everything below
            // as not existing here as well
            if (isStructElemExists()) {
                // The whole subtree is marked missing, and error type 100 is then reported against
                // this node.
                setStructElemExistsWithChildren(false, getMapNode());
                modified(0);
            }

            errorType = 100;
        } else if ((context._userData & 0x2000) != 0) {
            TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;
            
            // Take us off the parent to child struct since we are gone
            if (_parentMapElem == null || _parentMapElem.getMapNode() != tcontext._mapRefNode.getParentMap()) {
                // Some other place must have removed it from the map
            } else {        
                // The entry is cleared only when the parent still belongs to the current parent
                // map; otherwise it is assumed already removed.
                clearParentMap();
            }
        } else {
            // No action necessary for other validation types
        }

        if (errorType > 0) {
            StatusItemImpl re = ((TransformCompareTreesContext)context)._results.addItem(IStatus.WARNING, errorType);
            // The two low bits of the user data record which side the error belongs to.
            re.setSide(context._userData & 3);
            re.addNode(this);
        }

        fireRefresh();
        return false;
    }

    /*
     * The original has a node that the derived mapping tree doesn't. Returns
     * whether the derived node should be made.
     */
    public boolean origMissingDerived(final BaseNode derivedParent, final CompareTreesContext context) {
        // Mask 0x6000 covers both the 0x2000 and 0x4000 passes; in those only unrolled or split
        // nodes get a derived copy.
        if ((context._userData & 0x6000) != 0) {
            // Unrolled elements need a derived node
            // Otherwise, do nothing
            if (isUnrolledOrSplit()) {
                return true;
            }
            return false;
        } else if ((context._userData & 0x40000) != 0) {
            // We don't bother making a derived node
            return false;
        } else if ((context._userData & 0x100000) != 0) {
            // Always make the derived node here, it must be fixed up
            return true;
        } else {
            // Any pass not handled above is a programming error and is reported through
            // Util.impossible.
            Util.impossible("Invalid validation type " + context._userData);
        }

        return false;
    }

    /**
     * Make a thing corresponding to the derived node.
     * This occurs when and orig element was missing.
     */
    public BaseNode origMakeDerived(BaseNode derivedParent, final CompareTreesContext context) {
        if (_log.isDebugEnabled()) {
            _log.debug("origMakeDerived: " + this);
        }

        // Mask 0x102000 admits only the 0x2000 and 0x100000 passes, the ones for which
        // origMissingDerived can return true.
        if ((context._userData & 0x102000) == 0) {
            Util.impossible("Invalid validation type " + context._userData);
        }

        TransformCompareTreesContext context1 = (TransformCompareTreesContext)context;

        MapElemNode newNode = (MapElemNode)cloneNode(1);
        MapElemNode derivedParentMapElem = (MapElemNode)derivedParent;
        // First in case something below refers to the map node
        newNode.setMapNode(derivedParentMapElem.getMapNode());

        if ((context._userData & 0x2000) != 0) {

            if ((context._userData & 0x8000) != 0) {
                // This is the map end which has stripped out the namespaces, put the parent one back in
                newNode.setInput(derivedParentMapElem.isInput());
                // Namespace should be the same, but just to make sure
                newNode.setNamespaceUri(getNamespaceUri());
            }

            newNode.postUnrollPaste();
        }
        return newNode;
    }

    /**
     * Resets the used state of this node and its subtree.
     */
    public void resetUsedStateValueExpr(int userData) {
        if (_log.isDebugEnabled()) {
            _log.debug("resetUsedState: " + this + " elem: " + _elemNode);
        }

        _usedValueExpr = false;
        _usedCountValueExpr = 0;
        // Indexes 0 through 8 are cleared, so _outputElems must hold at least nine entries.
        for (int outputInd = 0; outputInd <= 8; outputInd++) {
            _outputElems[outputInd] = null;
        }

        // Reset the children as well
        for (Iterator i = childrenNoExpandCheck(); i.hasNext();) {
            MapElemNode child = (MapElemNode)i.next();
            child.resetUsedStateValueExpr(userData);
        }

        return;
    }

    /**
     * Validate any part of the tree that we need when we validate an expression
     * that references our tree
     */
    @Override
    protected void validateExprSubclass(int exprInd, ValidateExprTreesContext context) {
        if ((context._userData & 0x100000) != 0) {
            setUsed(true, exprInd);
        }
    }

    /**
     * Notification that this node's state has possibly changed. 
     */
    @Override
    protected void modifiedSubclass(int options) {
        super.modifiedSubclass(options);
        MapNode map = getMapNode();
        if (getElemNode() != null) {
            // Refresh the state from the struct element
            _repRuntime = null;
            updateElemState(getElemNode());
        }

        // Invalidate the current icon
        setIconType(-1);

        // Call the global (UI system) that the node is modified
        treeCellModified();

        // Tell the map it was modified
        if (map != null) {
            map.modified(0);
        }
    }

    /** 
     * Do different things when the parent to child is a reverse mapping. 
     */
    protected void setupReverseInheritance(MapElemNode parentElem, TransformCompareTreesContext tcontext) {
    }
    
    /**
     * A node used in a certain place in the subtree was a different place
     * before. Expressions on this node (even if they are incorrect) must be set
     * such that they are correct where this node is now.
     */
    public void setupParentInheritance(MapElemNode parentElem, StandardMapNodeImpl.FixupContext fc, 
            boolean resetInheritance, boolean reverseMapping) {

        // The texts are saved first so the node is marked modified only if alignment actually
        // changed them.
        final String[] saveExprStrings = getExprTexts(); 

        // Dirty marking is suspended during alignment and always restored in finally, even if
        // fixup throws.
        boolean oldDirty = startIgnoreSetDirty();
        try {
            // This sets up the expressions from the parent
            // Given the current parent mapping
            alignExprsWithInherited(fc, resetInheritance, reverseMapping);

            // We use the normal side when creating the temporary compare path
            fc._userData = getResultErrorSide();
            fixupExprTrees(fc);

        } finally {
            endIgnoreSetDirty(oldDirty);
        }

        // If nothing changed, don't mark it modified
        if (!compareExprTexts(saveExprStrings)) {
            modified(0);
            treeCellModified();
        }

        // Make sure it'll get re-read
        setIconType(-1);

        return;
    }

    /** 
     * Clears the parent map node and fixes up all the expressions. 
     */
    public void clearParentMap() {

        // Keep the expressions in synch with the data

        boolean modified = false;
        for (int i = 0; i <= 8; i++) {
            // Inherited overrides are cleared; other slots with both a tree and text lose the
            // tree, since it was built from the old parent.
            if (isExprModifiedFromInherited(i)) {
                setExprModifiedFromInherited(i, false);
                modified = true;
            } else if (getExpr(i) != null && getExprText(i) != null) {
                // Must be an expression tree
                deleteExprTree(null, i);
                modified = true;
            }
        }

        // Make sure it gets re-read
        if (modified) {
            modified(0);
        }

        setParentMapElem(null);
        // Condition validation is suspended while children are cleared, so reading them does not
        // trigger struct validation.
        startCondValidateIgnore();
        try {
            final int len = getReadOnlyChildCount();
            for (int i = 0; i < len; i++) {
                MapElemNode child = (MapElemNode)getReadOnlyChildAt(i);
                child.clearParentMap();
            }
        } finally {
            endCondValidateIgnore();
        }
    }

    @Override
    public Iterator children() {
        // Each public child accessor validates against the struct first, so callers see children
        // that match the current struct.
        condValidateToStructElem();
        return super.children();
    }

    // Returns the children without validating against the struct element
    @Override
    public Iterator childrenNoExpandCheck() {
        if (_children != null) {
            return _children.iterator();
        } else {
            return EMPTY_ITERATOR;
        }
    }
    
    public int getChildCountNoExpandCheck() {
        if (_children != null) {
            return _children.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object[] childrenArray() {
        condValidateToStructElem();
        return super.childrenArray();
    }

    @Override
    public Object[] allChildrenArray() {
        condValidateToStructElem();
        return super.allChildrenArray();
    }

    @Override
    public Iterator allChildren() {
        condValidateToStructElem();
        return super.allChildren();
    }

    @Override
    public int getChildCount() {
        condValidateToStructElem();
        return super.getChildCount();
    }

    @Override
    public BaseNode getChildAt(int index) {
        condValidateToStructElem();
        return super.getChildAt(index);
    }

    ////////// OVERRIDE TO AVOID EXPAND CHECK
    
    /** For the tree, this does NOT force the tree to be built */
    @Override
    public int getReadOnlyChildCount() {
        // Read-only counts skip validation so tree painting does not build the subtree.
        return getChildCountNoExpandCheck();
    }

    /** 
     * Insure that the subtree (if one exists) matches the one in the mapnode, 
     * unless the validation is being ignored or not allowed
     */
    protected void condValidateToStructElem() {
        if (isCondValidateIgnore()) {
            return;
        }
        if (getMapNode() == null) {
            return;
        }
        // The map's dependency incarnation acts as a version; equal values mean nothing changed
        // since the last validation.
        if (getMapNode().getDependencyIncarnation() == _validationDependencyIncarnation) {
            // Already validated
            return;
        }
        if (!isCondValidateAllow()) {
            return;
        }
        
        // The incarnation is recorded before validating, so validation that reaches children again
        // does not recurse into this node.
        _validationDependencyIncarnation = getMapNode().getDependencyIncarnation();
        
        doCondValidateToStructElem();
    }
    
    protected void doCondValidateToStructElem() {
        if (_log.isDebugEnabled()) {
            _log.debug("condValidateToStructElem: "+getName()+" DOING");
        }
        
        // If we don't have an elem node yet, there is nothing to validate
        if (_elemNode == null) {
            return;
        }
        
        ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());
        // Options 0x40 and 0x400 are added to the thread's UI validation options for this
        // on-demand pass.
        getMapNode().validateSubTree(getThreadUiValidateOptions() | 0x40 | 0x400,
                _elemNode, this, getResultErrorSide(),
                results, 1);
        
        // Add any expressions created by the validation
        _mapNode.processExprsToAdd(results);
        
        if (_log.isDebugEnabled()) {
            _log.debug("condValidateToStructElem: "+getName()+" DONE");
        }
    }
    
    /** Does the actual expansion, called from uiExpandSubclass */
    protected void expandValidate(ExecutionStatusInternal results, int options) {
        if (_log.isDebugEnabled()) {
            _log.debug("uiExpand - calling validateSubTree BEFORE" + getName());
        }

        // If we don't have an elem node yet, there is nothing to validate
        if (_elemNode == null) {
            return;
        }
        
        getMapNode().validateSubTree(0x40 | 
                ((options & 2) != 0 ? 96 : 0), 
                _elemNode,
                this, getResultErrorSide(),
                results, 
                0);

        if (_log.isDebugEnabled()) {
            _log.debug("uiExpand - calling validateSubTree AFTER "+getName());
        }
    }

    public void uiExpandSubclass(IBaseTree tree, final int options) {
        final ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());
        // Results are created before the ignore check, so an ignored expand still costs one
        // allocation.
        if (isCondValidateIgnore()) {
            return;
        }
        if (_mapNode == null) {
            return;
        }
        
        /*
         * This forces the expression tree to be validated, which might create
         * more expressions - but the user needs to see the expressions.
         */
        startCondValidateIgnore();
        String expandMessage = null;
        try {
            expandMessage = Messages.MapElemNode_ExpandingMapElem + this;
        } finally {
            endCondValidateIgnore();
        }
        
        getRuntime().showWaitCursorWhileProgress(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // Allow is set only for the background expand, letting validation run
                        // while it is active.
                        ElemNode.startCondValidateAllow();
                        expandValidate(results, options);
                    } finally {
                        ElemNode.endCondValidateAllow();
                    }
                }
            },
            expandMessage);
        
        // Process any expressions that needed to be added
        _mapNode.processExprsToAdd(results);

        // Don't show a scary error if the user doesn't want
        if ((options & 1) != 0 && results.getOverallSeverity() > IStatus.OK) {
            getRuntime().assertHasGui(results.toString());
            if (getEditor() != null) {
                results.setTitle(Messages.MapNodeImpl_MapValidationResults);
                ((RuntimeEditor)getEditor()).showResultsViewAsync(results);
            }
        }
    }

    public void uiSelect(IBaseTree tree) {
        ((RuntimeEditor)getEditor()).showMapElemNode(tree, this);
    }

    public boolean afterSearch(boolean found) {
        if (!isShownInSearch()) {
            // It was not shown in search, presumably activated by hand, 
            // leave it alone
            return false;
        }
        // See if we should remove it at this point
        if (!found && !isUsedOrAnyDescendentUsed()) {
            // Attributes and headers stay visible even when unused after a search.
            if (RuntimeElemHelper.isAttributeOrHeader(this)) {
                // Never collapse these
                return false;
            }
            TreeActionComposite cAction = new TreeActionComposite("", getEditor());
            // Option 128 is set on the delete action before removing a node that was added only
            // for the search and is unused.
            cAction.addOption(128);
            uiDelete(cAction);
            // Get rid of the search node, it is no longer part of the tree
            return true;
        } else {
            // Clean up the search node 
            setShownInSearch(false);
            return false;
        }
    }

    @Override
    public void beforeDelete(TreeActionCommon action) {
        ((MapNodeImpl)_mapNode).resetStructValidation(isInput() ? 1
                : 2);
        super.beforeDelete(action);
    }

    /*
     * Certain expressions are allowed only on the "input" side of the map.
     */
    protected boolean isExprAllowedForOutput(final ExprNode expr) {
        // No expression is allowed; among real ones only iteration and iteration-index functions
        // are accepted.
        if (expr == null) {
            return true;
        }

        // If it is just an iter, allow it
        if (expr.getFunc() != null &&
            (expr.getFunc() instanceof IterNode || expr.getFunc() instanceof IterIndexNode)) {
            return true;
        }

        return false;
    }
    
    


    public BaseNode getPropertiesNode() {
        if (_elemNode != null) {
            return getElemNodeToUse(null);
        }

        return this;
    }

    public void doProperties(IBaseTree tree, PropertyResultListener prl, TreeActionComposite cAction) {
        if (_elemNode != null) {
            getElemNodeToUse(null).doProperties(tree, prl, cAction);
            return;
        }

        getEditor().showPropertySheetReadOnly(this);
    }

    public int getPreferredTransferAction(IBaseTree tree, int transferAction, BaseNode targetNode) {
        // A transfer action with bit 1 set is preferred as action 2
        if ((transferAction & 1) != 0) {
            return 2;
        }

        return transferAction;
    }

    public static interface GuiHandler {
        /**
         * This is called when we find that another map element is "compatible"
         * with the current one from an inheritance point of view. The GUI is
         * expected to ask the user if they would like to make the current map
         * inherit from the other.
         * 
         * @param mapElem
         *            the current element
         * @param otherMapElem
         *            the other one being offered up
         * @param structFiles
         *            the struct files involved
         * @param cAction
         *            the TreeActionComposite that is used to contain the action
         *            of inheriting
         */
        public boolean offerMapInheritance(MapElemNode mapElem,
                MapElemNode otherMapElem, Set<IFile> structFiles,
                TreeActionComposite cAction);

        /**
         * This is called when inheritance actually takes place and it should be
         * possible to extract component maps. The GUI is expected to ask the
         * user if they would like to do the extraction.
         * 
         * @param mapElem
         *            the current element
         * @param otherMapElem
         *            the other one being offered up
         */
        public void offerMapExtraction(MapElemNode mapElem,
                MapElemNode otherMapElem);
    }

    /**
     * Checks for a potential loop in the mappings for output node to output node
     * mappings.
     * 
     * @param sourceMapElem
     *            where the value came from
     * @param startNode
     * @param pasteNode
     * @throws DesignException
     */
    public void checkForOutputLoop(MapElemNode sourceMapElem, ExprNode startNode, ExprNode pasteNode)
            throws DesignException {
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("checkForOutputLoop: ").append(this).append(" sourceMapElem: ").append(
                    sourceMapElem).append(" startNode: ").append(startNode).toString());
        }

        // No loop check if the paste node or one of its ancestors is allowed for output
        ExprNode parentPasteNode = pasteNode;
        // Walks up from the paste point. If any enclosing expression accepts output references, a
        // loop cannot come from this paste and the check stops.
        while (parentPasteNode != null) {
            if (isExprAllowedForOutput(parentPasteNode)) {
                return;
            }

            parentPasteNode = (ExprNode) parentPasteNode.getParentBaseNode();
        }

        // Referencing the source element from itself would make its value depend on itself.
        if (this == sourceMapElem) {
            String message = NLS.bind(Messages.MapElemNode_UsingOutputElemLoop, sourceMapElem);
            throw new DesignException(102, sourceMapElem, message);
        }

        if (startNode == null) {
            return;
        }

        if (startNode instanceof ExprMapElemRefNode) {
            ExprMapElemRefNode mapElemRefNode = (ExprMapElemRefNode) startNode;
            MapElemNode mapElem = mapElemRefNode.getMapElem();
            if (mapElem == null) {
                return;
            }

            // If a referenced map element is this node, the source's value reaches back here and
            // forms a cycle.
            if (mapElem == this) {
                String message = NLS.bind(Messages.MapElemNode_UsingOutputElemLoop, sourceMapElem);
                throw new DesignException(102, sourceMapElem, message);
            }

            // Now go through the mapElem's value expression, since it may have
            // loops
            checkForOutputLoop(sourceMapElem, mapElem.getExpr(6), null);
            return;
        }

        int len = startNode.getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            ExprNode child = (ExprNode) startNode.getReadOnlyChildAt(i);

            // If the child is allowed for output, don't search for loops below it
            if (!isExprAllowedForOutput(child)) {
                checkForOutputLoop(sourceMapElem, child, null);
            }
        }
    }

    @Override
    protected void doPasteSubclass(IBaseTree tree, final BaseNodeImpl sourceNode,
            final int transferAction, int position, String newName, final TreeActionComposite outerCAction) {
        // These transfer actions use the default paste
        if ((transferAction & 0x70) != 0) {
            super.doPasteSubclass(tree, sourceNode, transferAction, position, newName, outerCAction);
            return;
        }

        // With bit 0x80, the source is cast to MapElemNode without a check.
        if ((transferAction & 0x80) != 0) {
            // Copy from the subtree of the source map elem
            final MapElemNode sourceMapElem = (MapElemNode) sourceNode;
            String label = new StringBuilder(Messages.MapElemNode_DropPasteMapElem).append(sourceMapElem).append(
                    Messages.MapElemNode_on).append(this).toString();

            final TreeActionComposite cAction = new TreeActionComposite(label, getEditor());
            if (outerCAction != null) {
                outerCAction.add(cAction);
            }

            java.lang.Runnable moveRunnable = new java.lang.Runnable() {
                public void run() {
                    try {
                        processCopyFromSubtree(cAction, sourceMapElem, transferAction, 0, null);
                        // The actions are collected first and executed together, so a failure
                        // partway through can be undone as one unit.
                        cAction.doAction();
                    } catch (PasteException se) {
                        // Undo the actions that happened so far
                        try {
                            // On failure, everything done so far is rolled back and an error is
                            // shown. The exception is not rethrown here.
                            cAction.undo(null, null);
                        } catch (ExecutionException ex1) {
                            Util.impossible(ex1);
                        }
                        getRuntime().showError(Messages.MapElemNode_0, se);
                    }
                }
            };

            getRuntime().showWaitCursorWhileProgress(moveRunnable, Messages.MapElemNode_1, 16);
        } else {
            final RuntimeEditor e = (RuntimeEditor) getEditor();

            if (tree != null) {
                // Pasting into the input tree is ignored
                if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_IN) {
                    throw new PasteException(Messages.MapElemNode_IgnoredTargetInputTree);
                }

                if (tree.getNumber() == 5) {
                    // In tree number 5, a write IO function cannot go onto an input element and a
                    // read IO function cannot go onto an output element.
                    if (sourceNode instanceof IoWriteNode && isInput()) {
                        throw new PasteException(Messages.MapElemNode_CannotUseWriteIo, true);
                    }

                    if (sourceNode instanceof IoReadNode && !isInput()) {
                        throw new PasteException(Messages.MapElemNode_CannotUseReadIo, true);
                    }
                }

                // Tree type 4 pastes go to the value expression tree
                if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_OUT) {
                    // A paste aimed at a type-4 tree is redirected to the value expression tree
                    // (6). This happens after the tree-number checks, which still see the original
                    // tree.
                    tree = e.getExprTree(6);
                }
            }

            TransformMainNode tm = (TransformMainNode) getMainNode();

            // During parsing state 8 the structure element may not exist yet, so the check is
            // skipped.
            if (!tm.isInParsingState(8)
                    && !isStructElemExists()) {
                throw new PasteException(Messages.MapElemNode_IgnoredStructElemNotExist);
            }

            boolean doPasteToOutput = false;

            if (sourceNode instanceof ElemNode && ((ElemNode) sourceNode).getElemType() == ElemNode.ELEM_VALUE) {
                doPasteToOutput = true;
            }

            // A map element dropped with no tree, or onto tree 6, must exist and must belong to
            // the same map. An output source is also checked so that it does not close a reference
            // loop back to this node.
            if (sourceNode instanceof MapElemNode && (tree == null || (tree.getNumber() == 6))) {
                MapElemNode sourceMapElem = (MapElemNode) sourceNode;

                if (!sourceMapElem.isStructElemExists()) {
                    throw new PasteException(Messages.MapElemNode_CannotReferToInvalidMapElem);
                }

                if (sourceMapElem.getMapNode() != getMapNode()) {
                    throw new PasteException(Messages.MapElemNode_CannotPasteFromOtherMap);
                }

                if (!sourceMapElem.isInput()) {
                    // Handle the case that we are dropping map elem B back into map elem A
                    // B has an expr that references A which has expr that references B ...
                    // This is a loop, so complain
                    checkForOutputLoop(sourceMapElem, sourceMapElem.getExpr(6), null);
                }

                doPasteToOutput = true;
            }

            if (doPasteToOutput) {
                String label = "";
                // The label is built only when the GUI is being updated; otherwise it stays empty.
                if (!getRuntime().isSuppressGuiUpdate()) {
                    label = new StringBuilder(Messages.MapElemNode_DropPasteMapElem).append(sourceNode).append(
                            Messages.MapElemNode_on).append(this).toString();
                }

                final TreeActionComposite cAction = new TreeActionComposite(label, getEditor());
                if (outerCAction != null) {
                    outerCAction.add(cAction);
                }

                java.lang.Runnable execRunnable = new java.lang.Runnable() {
                    public void run() {
                        try {
                            // Validation options are set for the duration of the copy. The finally
                            // block always resets them, even when the paste fails.
                            setThreadUiValidateOptions(64);
                            startCondValidateAllow();

                            processCopyFromSubtree(cAction, (ExprHolderNode) sourceNode, transferAction, 0, null);
                            cAction.doAction();

                            // Expand the resulting value expression
                            ExprNode exprNode = getExpr(6);
                            if (exprNode != null) {
                                IBaseTree exprTree = exprNode.getTree();
                                if (exprTree != null) {
                                    exprTree.expandNodeAndChildren(exprNode);
                                }
                            }
                        } catch (PasteException se) {
                            // Undo the actions that happened so far
                            try {
                                cAction.undo(null, null);
                            } catch (ExecutionException ex1) {
                                Util.impossible(ex1);
                            }
                            // After undoing, the exception is rethrown so the caller of the
                            // progress runnable sees the failure. This differs from the 0x80
                            // branch, which only reports it.
                            throw se;
                        } finally {
                            endCondValidateAllow();
                            setThreadUiValidateOptions(0);
                        }
                    }
                };

                getRuntime().showWaitCursorWhileProgress(execRunnable, Messages.MapElemNode_ProcesingMappingInputToOutput,
                        18);

                try {
                    // The refresh runs with conditional validation suppressed. The matching end
                    // call is in the finally block, so the counter stays balanced.
                    startCondValidateIgnore();
                    fireRefresh();
                } finally {
                    endCondValidateIgnore();
                }
                return;
            }

            if (sourceNode instanceof FuncNode) {
                // A function needs a tree to be pasted into
                if (tree == null) {
                    throw new PasteException(Messages.MapElemNode_IgnoredValueNotAllowed);
                }

                // A function cannot be pasted into the value tree when a value expression already
                // exists.
                if (tree == e.getExprTree(6) && getExpr(6) != null) {
                    throw new PasteException(Messages.MapElemNode_IgnoredAlreadyHasValue);
                }

                // Let the function take responsibility for what it wants to do
                ((FuncTypeNode) findType(210)).doPasteFuncOnEnclosing(this, tree,
                        (FuncNode) sourceNode, outerCAction, tree.getNumber());
                return;
            }

            if (sourceNode instanceof ExprNode) {
                // Let the normal default paste take place
                super.doPasteSubclass(tree, sourceNode, transferAction, position, newName, outerCAction);
                return;
            }

            throw new PasteException(NLS.bind(Messages.MapElemNode_NodeCannotBePastedHere, sourceNode));
        }
    }

    protected void processNonContainer(TreeActionComposite compAction,
            ExprHolderNode sourceElemNodeP, int transferAction, int depth) {
        // Copying never overwrites an existing value expression.
        if (getExpr(6) != null) {
            if (_log.isDebugEnabled()) {
                _log.debug(new StringBuilder("Ignored, there is already a value expr: ").append(this).toString());
            }
            return;
        }

        RuntimeEngineInternal runtime = (RuntimeEngineInternal) getRuntime();

        try {
            // Without a structure element there is no data type to match, so nothing is copied.
            if (_elemNode == null) {
                return;
            }

            ElemNode sourceElem;
            MapElemNode sourceNode = null;
            if (sourceElemNodeP instanceof ElemNode) {
                sourceElem = (ElemNode) sourceElemNodeP;
            } else {
                sourceNode = (MapElemNode) sourceElemNodeP;
                sourceElem = sourceNode.getElemNode();
            }

            int myDataType = _elemNode.getDataType();

            // Incompatible data types are skipped silently, apart from the debug log; no error is
            // raised.
            if (!Types.isCompatible(sourceElem.getDataType(), myDataType)) {
                if (_log.isDebugEnabled()) {
                    _log.debug(new StringBuilder("Ignored, type incompatability: source: ").append(
                            Types.typeToString(sourceElem.getDataType())).append(" target type: ").append(
                            Types.typeToString(myDataType)).toString());
                }
                return;
            }

            // Check the iteration compatibility with the source
            if (sourceNode != null) {
                checkIterCompat(sourceNode);
            }

            FuncNode copyFunc = null;

            boolean useFirstArg = false;
            boolean showProperties = false;

            // Use the special concat function for element type 6
            if (_elemNode.getElemType() == ElemNode.ELEM_ANY) {
                copyFunc = runtime.findFunc("Special/AnyConcat"); //$NON-NLS-1$
            }
            else if (_elemNode.getGroupType() == 0 && sourceElem.getGroupType() == 0) {
                ElemNode thisFirstElem = null;
                ElemNode sourceFirstElem = null;

                if (_elemNode.getReadOnlyChildCount() > 0) {
                    thisFirstElem = (ElemNode) _elemNode.getReadOnlyChildAt(0);
                }

                if (sourceElem.getReadOnlyChildCount() > 0) {
                    sourceFirstElem = (ElemNode) sourceElem.getReadOnlyChildAt(0);
                }

                // Use the map values function if both first children have element type 5
                if (thisFirstElem != null && thisFirstElem.getElemType() == ElemNode.ELEM_VALUE
                        && sourceFirstElem != null && sourceFirstElem.getElemType() == ElemNode.ELEM_VALUE) {
                    copyFunc = runtime.findFunc("General/MapValues"); //$NON-NLS-1$
                    useFirstArg = true;

                    if (depth == 0) {
                        showProperties = true;
                    }
                }
            }

            if (copyFunc != null) {
                // If the copy function's return type does not fit the target, the whole copy is
                // skipped, including the plain reference.
                if (!Types.isCompatible(copyFunc.getReturnType(), myDataType)) {
                    // A problem, different types, no copy
                    return;
                }

                ((FuncTypeNode) findType(210)).doPasteFuncOnEnclosing(this,
                        null, copyFunc, compAction, 6);
            }

            RuntimeEditor e = (RuntimeEditor) getEditor();
            IBaseTree tree = null;
            if (e != null) {
                tree = e.getExprTree(6);
            }

            ExprNode valueExpr = getExpr(6);
            // A MapValues function - we just want the first child
            ExprNode pasteExpr = useFirstArg ? (ExprNode) valueExpr
                    .getReadOnlyChildAt(0) : valueExpr;

            // If no value expression exists yet, a new element reference becomes the value.
            // Otherwise the reference is pasted into the existing expression.
            if (pasteExpr == null) {
                pasteAsElemRef((RuntimeElemNode) sourceElemNodeP, tree, RuntimeEditor.TREE_TYPE_EXPR, -1, 0, null, compAction);
            } else {
                pasteExpr.pasteAsElemRef(sourceElemNodeP, tree, -1, null, compAction);
            }

            if (showProperties) {
                // Show the properties for the expr
                getEditor().asyncShowProperties(valueExpr);
            }

        } catch (PasteException se) {
            // The paste exception is wrapped with the source element as context.
            throw makePasteExceptionContext(sourceElemNodeP, se);
        }
    }

    protected boolean processCopyFromSubtreeSubclass(TreeActionComposite compAction,
            ExprHolderNode sourceExprHolder,
            int transferAction, int depth, Object context) throws DesignException {
        // Bit 0x40 uses only the base processing. Bit 0x80 only moves expression references and
        // reports the copy as handled.
        if ((transferAction & 0x40) != 0) {
            return super.processCopyFromSubtreeSubclass(compAction, sourceExprHolder, transferAction, depth, context);
        }

        if ((transferAction & 0x80) != 0) {
            processMoveExprRefs(compAction, sourceExprHolder, transferAction, depth);
            return true;
        }

        MapElemNode sourceNode = null;

        ElemNode sourceElem = null;
        if (sourceExprHolder instanceof ElemNode) {
            sourceElem = (ElemNode) sourceExprHolder;
        } else {
            sourceNode = (MapElemNode) sourceExprHolder;
            sourceElem = sourceNode.getElemNode();
        }
        boolean processSubclass = true;

        boolean offerExtraction = false;

        GuiHandler guiHandler = (GuiHandler) getBaseTypeNode().getGuiHandler();

        if (_elemNode != null && sourceElem != null) {

            // Special handling for nillable elements
            // If the outer element name is the plural of its only repeating
            // child's name, the child element is processed instead.

            if (sourceElem.isNullable() && isNullable()) {
                boolean done = false;

                // Check to see if we should process our child instead

                if (getChildCount() == 1 && sourceElem.getOccurMaxTimes() == -1) {
                    MapElemNode childMapElem = (MapElemNode) getChildAt(0);

                    // See if this is a form where we can ignore the
                    // outer element. For example:
                    // element Invoices
                    // Invoice
                    // where the element Invoices is nillable.

                    String thisName = getLocalName();
                    // If the child is repeating, and the our name is plural
                    // and the childs singular name, then we can assume
                    // this can be skipped.
                    if (childMapElem.getOccurMaxTimes() == -1 &&
                            thisName.length() == childMapElem.getLocalName().length() + 1) {
                        // This is not perfect, but it is close enough to check
                        // that the parent name is plural and the child name
                        // is singular
                        String childName = StringUtils.upperCase(thisName.substring(0, 1)) +
                                thisName.substring(1, thisName.length() - 1);

                        if (childMapElem.getLocalName().equals(childName)) {
                            try {
                                // The outer nillable element becomes an IsNull condition on the
                                // source in expression tree 4. The child then receives the actual
                                // mapping.
                                setExprText(4, "IsNull(" + //$NON-NLS-1$
                                        sourceNode.toString() + ")"); //$NON-NLS-1$
                            } catch (ExprParseException e) {
                                // Should not happen
                                Util.impossible(e);
                            }

                            // Processes the child node. We do not want the outer
                            // (nillable) node.
                            // The child node gets all information.
                            childMapElem.processCopyFromSubtree(compAction, sourceNode, transferAction, depth, context);
                            done = true;
                        }
                    }
                }

                // Check to see if we should process the child of the
                // source instead

                if (!done && sourceNode.getChildCount() == 1 && getOccurMaxTimes() == -1) {
                    MapElemNode sourceChildMapElem = (MapElemNode) sourceNode.getChildAt(0);

                    // See if this is a form where we can ignore the
                    // outer source element. For example:
                    // element Invoices
                    // Invoice
                    // where the element Invoices is nillable.

                    String sourceName = sourceNode.getLocalName();

                    // If the source child is repeating, and the source name is plural
                    // and the childs singular name, then we can assume
                    // this can be skipped.
                    if (sourceChildMapElem.getOccurMaxTimes() == -1 &&
                            sourceName.length() == sourceChildMapElem.getLocalName().length() + 1) {
                        // This is not perfect, but it is close enough to check
                        // that the parent name is plural and the child name
                        // is singular
                        String sourceChildName = StringUtils.upperCase(sourceName.substring(0, 1)) +
                                sourceName.substring(1, sourceName.length() - 1);

                        if (sourceChildMapElem.getLocalName().equals(sourceChildName)) {
                            try {
                                setExprText(4, "IsNull(" + //$NON-NLS-1$
                                        sourceNode.toString() + ")"); //$NON-NLS-1$
                            } catch (ExprParseException e) {
                                // Should not happen
                                Util.impossible(e);
                            }

                            // Process the child of the source instead
                            processCopyFromSubtree(compAction, sourceChildMapElem, transferAction, depth, context);
                            done = true;
                        }
                    }
                }

                // The collapsed path has already copied everything through the child, so the
                // normal processing must not run again.
                if (done) {
                    return false;
                }
            }

            if (!_elemNode.isGroupContainer() && !sourceElem.isGroupContainer()) {
                processNonContainer(compAction, sourceExprHolder, transferAction, depth);
            }
            // Containers
            else {

                // Inheritance is offered only on a top-level drop (depth 0), only when both sides
                // are roots or inherit from something, and only for input to output. It also needs
                // a GUI handler, no batch test mode and the editor option turned on. Any other
                // case falls through to the normal container copy.
                if (depth == 0 && (_elemNode.hasInheritsFrom() || _elemNode.isRoot())
                        && (sourceElem.hasInheritsFrom() || sourceElem.isRoot())
                        && !isInput()
                        && sourceNode.isInput() && guiHandler != null && !Environment.isBatchTestMode()
                        && ((RuntimeEditor) getEditor()).isOfferMapInheritance()) {

                    // Mapping an input container to an output container
                    if (hasExprWithChildren(6)) {
                        // We already have an expression with children, we can't update that
                        // expression
                        offerExtraction = true;
                    } else {
                        // We have no expression with children, offer the possible inherited maps
                        try {
                            getRuntime().getModalProgressMonitor().subTask(Messages.MapElemNode_CheckingForMaps);
                            Set<IFile> possibleMaps = sourceNode.getPossibleInheritedMaps(this);
                            // When the user accepts an inherited map, the handler returns true and
                            // the base subtree copy is skipped. An empty set never reaches the
                            // handler.
                            if (possibleMaps.size() > 0) {
                                processSubclass = !guiHandler.offerMapInheritance(sourceNode, this, possibleMaps,
                                        compAction);
                            }
                            // Clears the progress subtask text again. It is not reached if finding
                            // the maps throws.
                            getRuntime().getModalProgressMonitor().subTask("");
                        } catch (CoreException e) {
                            getEditor().showError(Messages.MapElemNode_ProblemDetermining, e);
                        }
                    }
                }
            }
        }

        // Do base function processing
        boolean result = false;
        if (processSubclass) {
            result = super.processCopyFromSubtreeSubclass(compAction, sourceExprHolder, transferAction, depth, context);
        }

        // Offer extracting the mapping
        if (offerExtraction) {
            guiHandler.offerMapExtraction(sourceNode, this);
        }

        return result;
    }

    protected boolean mayProcessCopy() {
        return isStructElemExists();
    }

    protected void beforeProcessCopyFrom() {
        startCondValidateAllow();
    }

    protected void afterProcessCopyFrom() {
        endCondValidateAllow();
    }

    public BaseTypeNode getElemRefType() {
        return findType(231);
    }

    public void handlePasteElem(IBaseTree tree, ExprNode exprNode, ExprRefCommonNode exprMapRef, int treeType,
            TreeActionComposite cAction) {
        if (treeType == RuntimeEditor.TREE_TYPE_EXPR) {
            boolean computeDefault = true;

            // For a function argument, the argument decides whether it contributes to default
            // expression calculation.
            if (exprNode instanceof ExprFuncArgNode) {
                // Check to see if we should get the default expressions for a function
                // arg
                computeDefault = ((ExprFuncArgNode) exprNode).getFuncArg().isConsiderInDefaultCalculation();
            }

            if (computeDefault && exprMapRef.getReferencedNode() != null) {
                // Not if we are inside an aggregate function
                if (exprNode == null || !exprNode.isAncestorAggregate()) {
                    // Now go compute the default expression
                    computeDefaultExprs((MapElemNode) exprMapRef.getReferencedNode(), cAction);
                }
            }
        }

        // For a function with iteration type 1, an iteration argument is added. Its default text
        // comes from the reference's first default map element and is parsed into that argument.
        if (tree != null && exprNode != null && exprNode.getFunc() != null
                && exprNode.getFunc().getIterType() == 1) {
            ExprNode exprIterArg = exprMapRef.addAgIterFuncArgExpr(tree, cAction);
            MapElemNode defaultMapElem = exprMapRef.getDefaultMapElem(0);
            if (defaultMapElem != null) {
                String defaultIterExpr = createDefaultRefIterExpr(defaultMapElem);
                if (_log.isDebugEnabled()) {
                    _log.debug("computeExprIter: found ag parent: " + exprNode + " computing default iter: "
                            + defaultIterExpr);
                }

                try {
                    ExprNode newExpr = ExprParser.parseIntoExpr(getMainNode(), exprIterArg, defaultIterExpr,
                            cAction);

                    fixupDefaultIterExpr(newExpr, cAction);

                } catch (ExprParseException e) {
                    // Should not happen
                    Util.impossible(e);
                }
            }
        }

    }


    /**
     * Paste the source element as a reference, then paste its counterpart
     * structure unless the source is an element value.
     */
    public ExprNode pasteAsElemRef(RuntimeElemNode sourceElem, IBaseTree tree,
                                   int treeType, int position,
                                   int transferAction, String invalidText,
                                   TreeActionComposite cAction)
        throws DesignException
    {
        boolean isFromElemValue = false;

        if (sourceElem instanceof ElemNode)
        {
            ElemNode elemNode = (ElemNode) sourceElem;
            // Element type 5 marks an element value; such a source forces transfer action 256 and
            // gets no counterpart structure pasted after the reference.
            if (elemNode.getElemType() == ElemNode.ELEM_VALUE)
            {
                isFromElemValue = true;
                transferAction = 256;
            }
        }

        ExprRefCommonNode exprMapRef = (ExprRefCommonNode)super.pasteAsElemRef(sourceElem, tree, treeType,
                                                                                position, transferAction,
                                                                                invalidText, cAction);

        // Returning here skips handlePasteElem, so pasting an element value yields only the
        // reference expression.
        if (isFromElemValue)
        {
            return exprMapRef;
        }

        // Also paste the counterpart structure
        handlePasteElem(tree, null, exprMapRef, treeType, cAction);

        return exprMapRef;
    }
    /**
     * Runs after a paste as reference, unroll or split. The expressions are cleared but the map
     * elem flags must survive, because allocateUsedState would otherwise overwrite them.
     */
    protected void postUnrollPaste()
    {
        // Reset all the expressions, keeping the map elem flags
        resetExprs();
        // allocateUsedState reassigns _mapElemFlags, so the value is saved first and put back
        // afterwards.
        int saveMapElemFlags = _mapElemFlags;
        allocateUsedState();
        _mapElemFlags = saveMapElemFlags;
        // The pasted node is marked used only after its flags are restored, so setting the used
        // state is not undone by the restore.
        setUsed(true);
    }
    /**
     * Do the specified action
     * 
     * @param action
     */
    public void doAction(TreeAction action)
    {
        int action1 = action.getAction();

        // The target is cast to MapElemNode for every action, so a target of any other type fails
        // here, even for actions passed on to the superclass.
        final MapElemNode mapElemNode = (MapElemNode)action.getTargetNode();
        
        switch (action1)
        {
            case TreeAction.PASTE:
            {
                // Transfer action bits 0x30 mean a paste as reference. That path prepares the
                // pasted node before the superclass inserts it.
                if ((action.getTransferAction() & 0x30) != 0)
                {
                    // This was a paste as reference operation
                    MapElemNode newMapElem = (MapElemNode)action.getSourceNode();
                    // The source node is reset before super.doAction, so the inserted node already
                    // has clean expressions and kept flags.
                    newMapElem.postUnrollPaste();

                    try
                    {
                        // Conditional validation is suspended for the superclass action and is
                        // always resumed in the finally block, even if the action throws.
                        startCondValidateIgnore();
                        super.doAction(action);
                    }
                    finally
                    {
                        endCondValidateIgnore();
                    }

                    break;
                }
                else
                {
                    super.doAction(action);
                    break;
                }
            }
            
            case TransformTreeActions.REVERT_MAP_ELEM:
            {
                // Reverting replaces this node's expressions. undoAction restores them from the
                // action's old value, which must hold an ExprNode array.
                mapElemNode.revertToParent();
                
                // The editor is null when no editor is attached, so the refresh is optional.
                if (getEditor() != null)
                {
                    ((RuntimeEditor)getEditor()).refreshEditorSelectedNode(this);
                }

                break;
            }

            case TransformTreeActions.EXPAND_RECURSIVE:
            {
                // Expand the recursive element's children while showing progress
                getRuntime().showWaitCursorWhileProgress(new Runnable()
                {
                    public void run()
                    {
                        TransformCompareTreesContext context = new TransformCompareTreesContext();
                        // The user data is bit 0x1000 combined with the node's result error side.
                        // Both are passed on to the tree comparison.
                        context._userData = 0x1000
                                            | mapElemNode.getResultErrorSide();

                        context._mapNode = mapElemNode.getMapNode();
                        context._mapStructValOptions = 192;
                        context._skipRoot = true;
                        context._results = new ExecutionStatusImpl(getRuntime());

                        RuntimeElemNode recursiveElemNode = null;
                        // The element used for expansion is tried in this order: the element whose
                        // children this one uses, then the recursive inheritance element, then the
                        // node's own element.
                        ElemNode elemNode = mapElemNode.getElemNodeToUse(null);
                        recursiveElemNode = (elemNode != null ? elemNode
                            .getUseChildrenOf()
                                    : null);
                        if (recursiveElemNode == null)
                        {
                            recursiveElemNode = (elemNode != null ? elemNode.getRecursiveInheritElem()
                                    : null);
                            if (recursiveElemNode == null)
                            {
                                recursiveElemNode = mapElemNode.getElemNode();
                            }
                        }
                        // If all three lookups are null, expansion cannot go on; Util.impossible
                        // reports it before compareSubTree is reached.
                        if (recursiveElemNode == null)
                        {
                            Util.impossible("Unable to determine elem to use for recursive expansion for: "
                                            + this);
                        }
                        
                        // The subtree is compared first, and only then is the node flagged as
                        // expanded and used, so the flags are set only after children exist.
                        context.compareSubTree(recursiveElemNode, mapElemNode);
                        mapElemNode.setRecursiveExpanded(true);
                        mapElemNode.setUsed(true);
                    }
                }, Messages.MapElemNode_ExpandingRecursiveElem + this,
                    2);

                // Do a full refresh of the tree
                try
                {
                    // The full refresh runs after the progress runnable and with validation
                    // suspended, so the newly added children are not validated while the tree
                    // rebuilds.
                    startCondValidateIgnore();
                    fireRefresh();
                }
                finally
                {
                    endCondValidateIgnore();
                }

                break;
            }

            case TransformTreeActions.REMOVE_RECURSIVE:
            {
                // Collapsing only clears the flag. The children added by expansion stay in place;
                // undo of an expansion is what removes them.
                mapElemNode.setRecursiveExpanded(false);
                break;
            }

            case TransformTreeActions.UNROLL_LOOP:
            case 1036:
            {
                // Validation stays off only for the paste itself. The flag changes that follow run
                // with validation on again.
                try
                {
                    startCondValidateIgnore();
                    doActionPaste(action);
                }
                finally
                {
                    endCondValidateIgnore();
                }
                MapElemNode newMapElem = (MapElemNode)action.getSourceNode();
                // UNROLL_LOOP unrolls and clears the split flag; action 1036 only sets split and
                // leaves the unrolled state as it was.
                if (action1 == TransformTreeActions.UNROLL_LOOP)
                {
                    newMapElem.setUnrolled(true);
                    newMapElem.setSplit(false);
                }
                else
                {
                    newMapElem.setSplit(true);
                }
                // postUnrollPaste comes after the unroll or split flags are set, so the used state
                // is rebuilt with those flags kept.
                newMapElem.postUnrollPaste();
                newMapElem.treeCellModified();
                break;
            }

            case TransformTreeActions.UNROLL_LOOP_QUAL:
            {
                // UNROLL_LOOP_QUAL has no break after Util.impossible. If that call returns, control
                // falls through to the default branch and the superclass handles the action.
                Util.impossible("Not implemented - should not be hooked to UI");
            }

            default:
                super.doAction(action);
        }
    }
    /**
     * Undo the specified action
     * 
     * @param action
     */
    public void undoAction(TreeAction action)
    {
        int action1 = action.getAction();

        MapElemNode mapElemNode = (MapElemNode)action.getTargetNode();

        switch (action1)
        {
            case TransformTreeActions.REVERT_MAP_ELEM:
            {
                // This repeats the cast already made above; the result is the same target node.
                mapElemNode = (MapElemNode)action.getTargetNode();
                // The old value saved when reverting must be an ExprNode array; any other type
                // throws ClassCastException here.
                mapElemNode.undoRevertToParent((ExprNode [])action.getOldValue());
                if (getEditor() != null)
                {
                    ((RuntimeEditor)getEditor()).refreshEditorSelectedNode(this);
                }
                break;
            }

            case TransformTreeActions.EXPAND_RECURSIVE:
            {
                // Remove the children from the GUI
                mapElemNode.removeAllChildren();
                mapElemNode.setRecursiveExpanded(false);
                break;
            }

            case TransformTreeActions.REMOVE_RECURSIVE:
            {
                mapElemNode.setRecursiveExpanded(true);
                break;
            }

            case TransformTreeActions.UNROLL_LOOP:
            case 1036:
            {
                // Both unroll and split are undone the same way, by reversing the paste; the flags
                // on the pasted node go away with it.
                undoActionPaste(action);
                break;
            }

            case TransformTreeActions.UNROLL_LOOP_QUAL:
            {
                Util.impossible("Implement me");
                break;
            }

            default:
                super.undoAction(action);
        }
    }
    /**
     * Links this map elem to its map and structure element. The name and input flag are set only
     * the first time, while the description is updated whenever it differs.
     */
    public void setupFromElemNode(MapNode mapNode, RuntimeElemNode elemNode,
                                  ExecutionStatusInternal results, boolean input, boolean copyFromElem)
    {
        setMapNode(mapNode);

        if (elemNode instanceof ElemNode)
        {
            // Only ElemNode instances are kept as the structure element; other RuntimeElemNode
            // types still supply the name and description.
            setElemNode((ElemNode)elemNode);
        }

        // Only set the name and input flag if the name is not already set
        if (_name == null)
        {
            setInput(input);
            setName(elemNode.getNamespaceUri(), elemNode.getLocalName());
            modified(0);
        }

        // modified(0) is called only on an actual change, so repeating setup with the same
        // description does not mark the node as modified.
        if (!StringUtils.equals(getDescription(), elemNode.getDescription()))
        {
            setDescription(elemNode.getDescription());
            modified(0);
        }

        if (copyFromElem)
        {
            copyFromElemNode(elemNode, results);
        }
    }
    ////////////////////////////////////////////////////////
    // Compatibility
    ////////////////////////////////////////////////////////
    /**
     * Return how this map elem iterates. This holds for both input and output
     * nodes.
     * 
     * @return The Compatibility object that indicates what iterates the node, or
     *         null
     */
    protected Compatibility howIterates()
        throws DesignException
    {
        // ancNode can be null when no ancestor allows an iteration expression. For output nodes
        // the getExpr call below would then throw.
        MapElemNode ancNode = findFirstAncestor(0,
                                                1);
        if (_log.isDebugEnabled())
            _log.debug("howIterates: ancNode: " + ancNode);
        if (!isInput())
        {
            // For output, the answer is determined by the iteration expression
            if (ancNode.getExpr(0) != null)
            {
                ExprNode iterExpr = ancNode.getExpr(0);
                // Assumes every iteration expression's function is an IterNode; any other function
                // type throws ClassCastException.
                return ((IterNode)iterExpr.getFunc()).getHowIterates(iterExpr);
            }
            if (_log.isDebugEnabled())
                _log.debug("howIterates: ret: NULL ");
            return null;
        }
        // For input elements, return the ancestor itself
        return ancNode;
    }
    /**
     * Return the first node, starting at this one and going up through the
     * ancestors, that allows an expr of the type specified.
     * 
     * @param itemType
     *            The expression type
     * @param purpose
     *            The use purpose
     * @return The MapElemNode that is the first ancestor, or null if there is none
     * @throws DesignException
     */
    public MapElemNode findFirstAncestor(int itemType, int purpose)
        throws DesignException
    {

        if (_log.isDebugEnabled())
            _log.debug("findFirstAnc: " + this);
        MapElemNode mapElemNode = this;
        while (mapElemNode != null)
        {
            // Every node visited on the way up must still have its structure element, or the walk
            // stops with DesignException 103.
            if (!mapElemNode.isStructElemExists())
            {
                throw new DesignException(103,
                                          mapElemNode,
                                          Messages.MapElemNode_InvalidMapElemFound);
            }
            if (mapElemNode.isExprAllowed(itemType, purpose))
            {
                if (_log.isDebugEnabled())
                    _log.debug("findFirstAnc: found: " + mapElemNode);
                return mapElemNode;
            }
            // Assumes every ancestor is a MapElemNode. The root's parent is null, which ends the
            // loop.
            mapElemNode = (MapElemNode)mapElemNode.getParentBaseNode();
        }

        return null;
    }
    ////////////////////////////////////////////////////////
    // Expression Utilities
    ////////////////////////////////////////////////////////
    /**
     * Get the input nodes that influence this output element. These are used for
     * expression auto creation.
     * 
     * @param inputMapElems
     *            The output argument that contains the set of input nodes (holds
     *            a MapElemRef which contains a path and a MapElemNode reference)
     */
    public void getInputMapElems(LinkedHashSet<MapElemRef> inputMapElems, int exprInd,
                                 boolean includeAncestorAttrs)
    {
        // Start at the parent of this node and traverse up the entire
        // output tree, getting all the input nodes that are contained in expressions
        if (inputMapElems == null)
        {
            // A new set made here is not visible to the caller, so passing null only does the work
            // and discards the results.
            inputMapElems = new LinkedHashSet<MapElemRef>();
        }

        // Skip if this node is already in the set
        MapElemRef lookMapElemRef = new MapElemRef();
        lookMapElemRef._inputElem = this;
        if (inputMapElems.contains(lookMapElemRef))
        {
            return;
        }

        if (_log.isDebugEnabled())
            _log.debug("getInputMapElems " + this);
        MapElemNode parent = (MapElemNode)getParentBaseNode();
        while (parent != null)
        {
            // Each ancestor adds only its own expressions. Ancestor attributes are added only when
            // includeAncestorAttrs is set.
            parent.getInputMapElemsWithExprs(inputMapElems, exprInd);
            if (includeAncestorAttrs)
            {
                List attrs = RuntimeElemHelper.getAttributes(parent);
                int len = attrs.size();
                for (int i = 0; i < len; i++)
                {
                    MapElemNode attr = (MapElemNode)attrs.get(i);
                    attr.getInputMapElemsWithExprs(inputMapElems, exprInd);
                }
            }
            parent = (MapElemNode)parent.getParentBaseNode();
        }
        // After the ancestors, this node and its whole subtree are added; the LinkedHashSet keeps
        // first-seen order and drops duplicates.
        getInputMapElemsWithChildren(inputMapElems, exprInd);
    }
    /**
     * Get the input nodes that the expressions present in this node reference.
     * Doesn't look at the children.
     * 
     * @param inputMapElems
     *            The output argument that contains the set of input nodes
     */
    public void getInputMapElemsWithExprs(LinkedHashSet<MapElemRef> inputMapElems, int exprInd)
    {
        if (_log.isDebugEnabled())
            _log.debug("getInputMapElemsWithExprs " + this);
        // -1 means all expression slots
        if (exprInd == -1)
        {
            // Slots 0 through 8 inclusive are scanned, which is nine expression slots.
            for (int i = 0; i <= 8; i++)
            {
                ExprNode expr = getExpr(i);
                if (expr != null)
                {
                    expr.getInputMapElems(inputMapElems);
                }
            }
        }
        else
        {
            ExprNode expr = getExpr(exprInd);
            if (expr != null)
            {
                expr.getInputMapElems(inputMapElems);
            }
        }
    }
    /**
     * Get the input nodes that influence this output element, including
     * those that appear at any level below this node in the map. These are used
     * for expression auto creation.
     * 
     * @param inputMapElems
     *            The output argument that contains the set of input nodes
     */
    protected void getInputMapElemsWithChildren(LinkedHashSet<MapElemRef> inputMapElems, int exprInd)
    {
        // Traverse down the entire tree, getting the input nodes that
        // occur in expressions.
        if (_log.isDebugEnabled())
            _log.debug("getInputMapElemsWithChildren " + this);

        getInputMapElemsWithExprs(inputMapElems, exprInd);

        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
        {
            MapElemNode child = (MapElemNode)getReadOnlyChildAt(i);
            // Recursion depth follows the depth of the map tree; each child must be a MapElemNode.
            child.getInputMapElemsWithChildren(inputMapElems, exprInd);
        }
    }
    ////////////////////////////////////////////////////////
    // Iteration Utilities 
    ////////////////////////////////////////////////////////
    /**
     * Return the innermost expression, starting at this node. This is a closest
     * ancestor that has an expression
     * 
     * @param itemType
     *            Value indicating which expression to search for
     * @return The expression, or null if none found
     */
    public ExprNode findEnclosingExpr(int itemType)
        throws DesignException
    {
        MapElemNode mapElemNode = this;
        while (mapElemNode != null)
        {
            // Each round moves up to the next ancestor that allows this expression type, then
            // steps past it to that ancestor's parent if it holds no such expression.
            mapElemNode = mapElemNode.findFirstAncestor(itemType, 1);
            if (mapElemNode != null && mapElemNode.getExpr(itemType) != null)
            {
                return mapElemNode.getExpr(itemType);
            }
            if (mapElemNode == null)
            {
                return null;
            }
            else if (mapElemNode.isRoot())
            {
                // The root is missing the expression
                if (itemType == 0)
                {
                    _log.debug("findEnclosingExpr - expr not found at root: " + itemType);
                    // Create the iteration expression now for the root
                    mapElemNode.createRootDefaultIter();
                    // This can still return null when the map has no input element, because
                    // createRootDefaultIter then adds nothing.
                    return mapElemNode.getExpr(itemType);
                }
                Util.impossible("Root expr not found: " + itemType);
            }
            mapElemNode = (MapElemNode)mapElemNode.getParentBaseNode();
        }
        return null;
    }
    /**
     * See if the candMapElem is compatable if it were placed in the place
     * specified by 'this'. The operation will be ok as long as one of them is
     * inside the iteration that the other is in. If not, an exception is thrown.
     * 
     * @param candIterMapElem
     *            The candidate element
     * @throws DesignException
     */
    public void checkIterCompat(MapElemNode candIterMapElem)
        throws DesignException
    {
        checkIterCompat(candIterMapElem, 2);
    }
    /**
     * Check loop compatibility implementation
     */
    private void checkIterCompat(Compatibility candIterMapElem, int changeType)
        throws DesignException
    {
        // If we're not finished parsing yet, then don't complain about looping issues
        TransformMainNode tm = (TransformMainNode)getMainNode();
        // Until the main node reaches parsing state 4, loop checks are skipped, so partly loaded
        // maps are not rejected.
        if (!tm.isInParsingState(4))
        {
            return;
        }

        if (_log.isDebugEnabled())
            _log.debug("checkIterCompat: " + this);

        // Choice compatibility is checked before iteration compatibility, so a choice conflict is
        // reported first.
        checkChoiceCompat(candIterMapElem,changeType);

        Compatibility thisHowIterates = howIterates();
        Compatibility candHowIterates;
        if (candIterMapElem instanceof MapElemNode)
        {
            candHowIterates = ((MapElemNode)candIterMapElem).howIterates();
        }
        else
        {
            candHowIterates = candIterMapElem;
        }

        if (_log.isDebugEnabled())
            _log.debug("checkIterCompat: " + " cand: " + candIterMapElem + " thisHowIter: "
                       + (thisHowIterates == null ? "null" : thisHowIterates.toCompatString())
                       + " candHowIter: "
                       + (candHowIterates == null ? "null" : candHowIterates.toCompatString()));

        if (thisHowIterates == null)
        {
            // Find the nearest ancestor that iterates, or the root
            MapElemNode anc = this;
            while (true)
            {
                // The root gets a default iteration on demand, so the upward search always has the
                // root as a stopping point.
                if (anc.isRoot() && anc.getExpr(0) == null)
                {
                    anc.createRootDefaultIter();
                }

                ExprNode iterExpr = anc.getExpr(0);
                Compatibility ancHowIterates;
                // The loop stops at the first ancestor whose iteration gives a Compatibility
                // value, or at the root; the assignment inside the test is used only for that
                // check.
                if ((iterExpr != null
                     && (ancHowIterates = ((IterNode)iterExpr.getFunc()).getHowIterates(iterExpr)) != null)
                    || anc.isRoot())
                {
                    break;
                }
                anc = (MapElemNode)anc.getParentBaseNode();
            }

            // Check for a loop with our new ancestor, unless it is the root
            if (!anc.isRoot())
            {
                // changeType 1 makes the ancestor accept a changeable iteration silently rather
                // than asking the user.
                anc.checkIterCompat(candHowIterates,1);
            }
            return;
        }

        if (candHowIterates == null)
        {
            _log.debug("checkIterCompat: NULL candHowIterates - returning ok)");
            return;
        }

        // See if the candate is compatable with us 
        if (candHowIterates.isCompatAncestorOf(thisHowIterates, 0))
            return;

        String message = NLS.bind(Messages.MapElemNode_LoopCompatible, new Object[] { getIdentifyingPath(),
            thisHowIterates.toCompatString(), candHowIterates.toCompatString() });

        // See if we can possibly change the iteration
        if (thisHowIterates.isCompatAncestorOf(candHowIterates, 0))
        {
            if (_log.isDebugEnabled())
                _log.debug("checkIterCompat: could change");

            if (changeType == 1)
                return;

            // changeType 2 asks the user, changeType 1 accepts without changing, and any other
            // value changes without asking.
            boolean doChange = (changeType != 2);

            // Ask the user whether to change
            if (changeType == 2)
            {
                String askMessage = message + Messages.MapElemNode_LoopChange;

                // The prompt text is kept in a static field so tests can check it; in batch test
                // mode the static answer is used in place of a dialog.
                _testAskMessage = askMessage;
                
                if (_log.isDebugEnabled())
                    _log.debug("checkIterCompat: asking change: " + askMessage);
                if (!Environment.isBatchTestMode())
                {
                    boolean result = getRuntime().showQuestion(Messages.MapElemNode_ChangeLoopSpec,
                                                               askMessage);
                    if (result)
                    {
                        doChange = true;
                    }
                }
                else
                {
                    // Test support
                    doChange = _testAskDoChange;
                }
            }

            if (doChange)
            {
                MapElemNode thisIterAnc = findFirstAncestor(0,
                                                            1);
                if (_log.isDebugEnabled())
                    _log.debug("checkIterCompat: " + "CHANGING: removing ITER from: " + thisHowIterates);
                // The change clears iteration slot 0 on the nearest iterating ancestor; nothing is
                // thrown after that.
                thisIterAnc.setExpr(0, null);
                return;
            }
        }

        // Not compatible
        if (_log.isDebugEnabled())
            _log.debug("checkIterCompat: INCOMPATABLE: " + message);
        // Reached when neither nesting works, or when the user declined the change.
        throw new DesignException(101, null, message);

    }
    public void createRootDefaultIter()
    {
        // If there is no input, don't add a default iteration
        if (getMapNode().getInputMapElem() == null)
            return;
        generateDefaultExpr(getMapNode().getInputMapElem(), 0, true, null);
    }
    ////////////////////////////////////////////////////////
    // Expression Generation 
    ////////////////////////////////////////////////////////
    /**
     * Create expressions/iterations for mapping
     * 
     * @param appearsInDocument
     * @param exprIndex
     * @param outputElem
     * @param causingExpr
     * @return The string expression
     */
    private String createDefaultExpr(boolean appearsInDocument, int exprIndex,
                                     MapElemNode outputElem, ExprNode causingExpr)
    {
        // Non-visible elements just map to the presence of a required child
        if (!appearsInDocument && exprIndex == 2)
        {
            if (!isVisible() && getGroupType() == 1
                && getReadOnlyChildCount() > 0)
            {

                Iterator children = children();

                while (children.hasNext())
                {
                    MapElemNode childMapElem = (MapElemNode)children.next();
                    // The first child with a minimum occurrence above zero decides the condition;
                    // if no child is required, no default is made.
                    if (childMapElem.getOccurMinTimes() > 0)
                    {
                        return "IsPresent" + "(" + childMapElem.toString() + ")";
                    }
                }
            }
            _log.debug("Skipping default because non-visible");
            return null;
        }

        if (exprIndex == 0)
        {
            String funcName;
            if (isInput())
            {
                funcName = "SimpleLoop";
            }
            else
            {
                // No loop is generated when this node is an ancestor of the output element.
                if (isAncestorOf(outputElem))
                    return null;

                // Use reference because it could have side effects
                if (causingExpr.isHasSideEffects())
                {
                    funcName = "LoopReference";
                }
                else
                {
                    funcName = "LoopCopy";
                }
            }
            return funcName + "(" + toString() + ")";
        }
        else if (exprIndex == 2)
        {
            boolean maybeEmitTypeCheck = false;
            RuntimeElemNode inputParent = (RuntimeElemNode) getParentBaseNode();
            // Let's see if we should do a (xsi:type) check
            if (inputParent.getGroupType() == 2)
            {
                // Look at all the siblings and see if their names start with the name of this element
                maybeEmitTypeCheck = true;
                int len = inputParent.getChildCount();
                for (int i = 0; i < len; i++)
                {
                    RuntimeElemNode child = (RuntimeElemNode) inputParent.getChildAt(i);
                    if (!child.getName().startsWith(getName()))
                    {
                        maybeEmitTypeCheck = false;
                        break;
                    }
                }
            }
            if (maybeEmitTypeCheck)
            {
                RuntimeElemNode attr = null;
                // The element, and its first child, are expanded first so that the xsi:type
                // attribute is loaded before it is looked up.
                uiExpand(null, 0);
                if (getChildCount() > 0)
                {
                    getChildAt(0).uiExpand(null, 0);
                }
                attr = RuntimeElemHelper.getAttribute(this, "xsi:type");
                if (attr != null)
                {
                    String prefix = null;
                    NamespaceNode nsNode = null;
                    ElemNode inheritedElem = null;
                    if (getElemNode() != null)
                    {
                        inheritedElem = (ElemNode) getElemNode().getInheritedExprHolder();
                    }
                    // When no inherited element is found, there is no type to check, and the
                    // element gets the presence or null test below instead.
                    if (inheritedElem != null)
                    {
                        nsNode = inheritedElem.getNamespaceNode();
                        if (nsNode == null)
                        {
                            // Look up the namespace by its URI
                            String uri = inheritedElem.getNamespaceUri();
                            if (uri != null)
                            {
                                nsNode = inheritedElem.getStructNode().getNsHolderDelegate(inheritedElem).
                                findNamespaceByUri(uri, inheritedElem.getStructNode().getXmlRepRuntime(inheritedElem));
                            }
                        }
                        if (nsNode != null)
                        {
                            prefix = nsNode.getPrefix();
                        }
                    }

                    if (inheritedElem != null)
                    {
                        String exprText = "Equal" +
                            "(" +
                            "XPathFunction" +
                            "([" + "functionName" + "=\"fn:resolve-QName(%a0, %a0/..)\"], " + 
                            attr.toString() +
                            "), " +
                            "Constant" +
                            "([" + "dataType" + "=\"" + 4 + "\", " +
                            "value" + "=\"" + ((prefix != null) ? (prefix + ":") : ":") + inheritedElem.getStructNode().getName() + "\"]))";

                        return exprText;
                    }
                }
            }
            // A nullable input mapped to a non-nullable output is tested for not null rather than
            // for presence.
            if (isNullable() && !outputElem.isNullable())
            {
                return "Not(IsNull" + "(" + toString() + "))";
            }
            else
            {
                return "IsPresent" + "(" + toString() + ")";
            }
        }
        else if (exprIndex == 4)
        {
            return "IsNull" + "(" + toString() + ")";
        }
        return null;
    }
    public static String createDefaultRefIterExpr(MapElemNode exprMapElem)
    {
        String funcName;
        // An input that already iterates is copied; an input with no iteration gets a simple loop.
        // Output elements are always copied.
        if (exprMapElem.isInput())
        {
            if (exprMapElem.getExpr(0) != null)
            {
                // Create a copy of the input
                funcName = "LoopCopy";
            }
            else
            {
                funcName = "SimpleLoop";
            }
        }
        else
        {
            funcName = "LoopCopy";
        }

        return funcName + '(' + exprMapElem.toString() + ')';
    }


    /**
     * Returns the expression added by the first transform tree action of the
     * composite action, if any.
     */
    private ExprNode getCausingExpr(TreeActionComposite cAction)
    {
        if (cAction == null)
        {
            return null;
        }
        List edits = cAction.getEdits();
        int len = edits.size();
        for (int i=0; i<len; i++)
        {
            if (!(edits.get(i) instanceof TransformTreeAction))
            {
                continue;
            }
            TransformTreeAction tta = (TransformTreeAction)edits.get(i);
            if (tta.getNewNode() instanceof ExprNode)
            {
                return (ExprNode)tta.getNewNode();
            }
            // Only the first TransformTreeAction in the composite is looked at: if its new node is
            // not an expression, the search ends with null and later actions are never examined.
            return null;
        }
        return null;
    }

    /**
     * Construct a default expression for this node based on the default source
     * node which represents the same info as this node. If the autoAdded flag
     * is set, this node is being set due to a change in the mapping somewhere
     * else. Set the auto added flag so this can be subsequently removed if
     * necessary.
     */
    public ExprNode generateDefaultExpr(MapElemNode defaultSourceMapElem,
        int exprType, boolean autoAdded, TreeActionComposite cAction)
    {
        // Strip the option flags to get the expression index
        int exprIndex = exprType & ~0x3000;
        if (_log.isDebugEnabled())
        {
            _log.debug("generateDefaultExpr: " + this + " exprType: "
                + exprIndex + " default source: " + defaultSourceMapElem);
        }

        String defaultExpr = null;

        if (defaultSourceMapElem.isExprAllowed(exprType, 2)
            || (!defaultSourceMapElem.isInput() && exprIndex == 0))
        {
            // Copy all of the map info from the thing on the other side: the
            // context paren maps to context paren,
            // input maps to input, resume expr maps to resume expr,
            // sequence expr maps to sequence expr
            if (_log.isDebugEnabled())
            {
                _log.debug("generateDefaultExpr: " + this
                    + " generating default expr");
            }
            defaultExpr = defaultSourceMapElem.createDefaultExpr(this
                .appearsInDocument(), exprIndex, this, getCausingExpr(cAction));
        }

        // This happens when trying to connect an input to input or output to
        // output
        if (defaultExpr == null)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("generateDefaultExpr: " + this
                    + " no default expr found or created");
            }
            return null;
        }

        return setDefaultExprText(exprIndex, defaultExpr, autoAdded, cAction);
    }

    private ExprNode setDefaultExprText(int exprType, String defaultExpr,
        boolean autoAdded, TreeActionComposite cAction)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("setupDefaultExprText: " + this + " default expr: "
                + defaultExpr);
        }

        try
        {
            if (cAction != null)
            {
                // To handle the auto adding of expressions to input
                // elements or auto removing when the input element is deleted,
                // go through the action list so that it is accounted for like
                // the rest of the edits

                // Parse it now so we can figure out its children, and put it
                // into the tree so that it will pickup the namespaces
                ExprNode newExpr = ExprParser.parseIntoExprHolder(getMainNode(),
                    this, exprType, defaultExpr, cAction);

                // Note, we don't need to do inverses, since these are auto
                // added things that get auto removed, the inverse operations
                // are automatic
                // If we are undoing, it will just remove the extra stuff and
                // then will automatically do the inverse of the editing
                // operation
                TreeAction action = new TransformTreeAction(defaultExpr,
                    4, null, getEditor());
                // The action is added to the composite before it is executed, so undoing the
                // composite also removes the auto-added expression.
                cAction.add(action);

                // The source tree number carries the expression index, so the action adds the
                // parsed expression into the matching expression slot on this node.
                action.setSourceTreeNumber(exprType);
                action.setSourceNode(newExpr);
                action.setTargetNode(this);
                action.doAction();
                return newExpr;
            }
            else
            {
                // Without a composite action the text is set directly and no undo step is
                // recorded; the auto-added flag can only be set on the resulting expression in
                // this branch.
                setExprText(exprType, defaultExpr);

                ExprNode exprNode = getExpr(exprType);
                if (exprNode != null)
                {
                    exprNode.setAutoAdded(autoAdded);
                    // This is necessary to remove error markers that might be on
                    // this expression
                    exprNode.modified(0);
                }
                return exprNode;
            }
        }
        catch (ExprParseException ex)
        {
            // A default expression is built by this class itself, so a parse failure here is
            // treated as impossible rather than reported as a design error.
            Util.impossible("Invalid default expr for: " + this + ": "
                + defaultExpr, ex);
        }
        return null;
    }

    // Used to make a collection of ExprNotes for use with
    // initializeInputDefaults and restoreInputDefaults
    protected class ExprNote
    {
        MapElemNode _node;
        int _exprIndex;

        ExprNote(MapElemNode node, int exprIndex)
        {
            _node = node;
            _exprIndex = exprIndex;
        }

        @Override
        public String toString()
        {
            return _node.toString() + " expr: " + _exprIndex;
        }
    }

    /**
     * Initialize default expressions that are based on the input structure
     * itself, as opposed to the relationship of a particular input to a
     * particular output.
     * 
     * @param exprNotes - place to keep track of all the expressions set so they
     * can be removed before saving
     */
    public void initializeInputDefaults(Set exprNotes)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("initializeInputDefaults: " + this);
        }

        if (!isInput())
        {
            return;
        }

        if (isStructElemExists())
        {
            // This code is similar to the beginning of computeDefaultExpr
            // but skips all aspects of mapping
            for (int i = 0; i <= 7; i++)
            {
                if (getExpr(i) == null)
                {
                    ExprNode exprNode = generateDefaultExpr(this, i, true, null);
                    if (exprNode != null)
                    {
                        ExprNote exprNote = new ExprNote(this, i);
                        exprNotes.add(exprNote);

                        // Only the iterator expression (index 0) gets the nested-context fixup;
                        // the fixup is run on the map elem that encloses the new expression, with
                        // no composite action, so it records no undo steps.
                        if (exprNode != null 
                            && i == 0)
                        {
                            ((MapElemNode)exprNode.getEnclosingNode())
                                .fixupDefaultIterExpr(exprNode, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove the expressions that were recorded by initializeInputDefaults.
     */
    public static void restoreInputDefaults(Set exprNotes)
    {
        Iterator it = exprNotes.iterator();
        while (it.hasNext())
        {
            ExprNote exprNote = (ExprNote)it.next();
            // Clearing the slot directly, without a tree action, matches the way
            // initializeInputDefaults added these expressions, since no composite action was used
            // there.
            exprNote._node.setExpr(exprNote._exprIndex, null);
        }
    }

    /**
     * Handle default for iter expressions. A default iter expression consists
     * of several nested iteration constructs. We need to notice that adding an
     * expression like ctxParen[$someitem] is similar enough that we can create
     * one here. It must either be above this map elem, or a sibling. If it is a
     * sibling it means that it is nested below the sibling just above. If it is
     * nested above us, it means that it is nested below the thing we are
     * mapping to with least common ancestor.
     */
    protected void fixupDefaultIterExpr(ExprNode exprNode,
        TreeActionComposite cAction)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("fixupDefaultIterExpr: " + exprNode);
        }

        // The cast assumes the expression's function is an iterator; the fixup is only requested
        // for index 0 expressions, which are iterator expressions.
        IterNode iterNode = (IterNode)exprNode.getFunc();

        if (!(iterNode instanceof IterSeqNode))
        {
            // Don't know how to handle anything else where the input is
            // an argument
            return;
        }

        // Get the map elems that are being iterated over.
        MapElemNode startInputMapElem = iterNode.getCompatMapElem(exprNode);
        // This will be the one currently in the map elem list
        MapElemNode targetInputMapElem = null;

        MapElemNode ancMapElem = null;
        MapElemNode parentMapElem = (MapElemNode)getParentBaseNode();
        if (parentMapElem != null)
        {
            // The parent is searched rather than this node, so the target iterator comes from an
            // enclosing map elem and never from this one.
            ancMapElem = parentMapElem.findFirstAncestor(0, 2);

        }

        if (ancMapElem == null)
        {
            return;
        }

        // Find the ancestor that has an iterator expression into which we
        // can stick the new iterator.
        ExprNode ancIterExpr = ancMapElem.getExpr(0);
        if (ancIterExpr == null)
        {
            return;
        }

        IterNode ancIter = (IterNode)ancIterExpr.getFunc();
        targetInputMapElem = ancIter.getCompatMapElem(ancIterExpr);
        if (targetInputMapElem == null)
        {
            return;
        }

        MapElemNode lookInputMapElem = (MapElemNode)startInputMapElem
            .getParentBaseNode();
        if (lookInputMapElem == null)
        {
            return;
        }

        // The walk up the input tree starts from the parent of the iterated input, so the input
        // node itself is never added as a nested context.
        lookInputMapElem = lookInputMapElem.findFirstAncestor(0, 2);

        // Gather all of the map elements that need to be added
        // ctxParen[$}startInputMapElem} and all up until we get the the
        // correct MapElemNode where we can put this
        List<MapElemNode> mapElemsToAdd = new ArrayList<MapElemNode>();
        // The walk collects every input ancestor between the iterated input and the input used by
        // the enclosing iterator; if it reaches the root without meeting that input, every
        // ancestor up to the root is collected.
        while (lookInputMapElem != null && targetInputMapElem != lookInputMapElem)
        {
            mapElemsToAdd.add(lookInputMapElem);

            lookInputMapElem = (MapElemNode)lookInputMapElem
                .getParentBaseNode();
            if (lookInputMapElem != null)
            {
                lookInputMapElem = lookInputMapElem.findFirstAncestor(0, 2);
            }
        }

        // An empty list means the iterated input sits directly under the enclosing iterator's
        // input, so the existing expression is already correct.
        if (mapElemsToAdd.size() == 0)
        {
            return;
        }

        // The topmost collected ancestor becomes the context argument of the existing iterator.
        // For example, if inputs A/B/C are collected while walking up from D, C is placed in the
        // existing expression and the rest are nested below it.
        MapElemNode topMapElem = mapElemsToAdd.remove(mapElemsToAdd.size() - 1);

        // The existing expression looks like iter(ctxParent, $existingNode)
        // Change to iter(ctxParen, $topMapElem)
        ExprNode exprArg = iterNode.getInputMapElemArg(exprNode, null);
        ExprMapElemRefNode inMapElemExpr = (ExprMapElemRefNode)exprArg
            .getArgValue(0, null);

        // The originally referenced input goes to the front of the list, so it ends up as the
        // innermost nested context.
        mapElemsToAdd.add(0, (MapElemNode)inMapElemExpr.getReferencedNode());

        // N.B. Don't use RuntimeNode.deleteChild we need to generate the
        // appropriate undo operation here
        inMapElemExpr.uiDelete(cAction);

        // Change ctxParent to the mapElem compatible with the
        // root paren of target mapElem, this is the toMapElem for
        // the first element of mapElemsToAdd (the last thing to
        // be added)
        inMapElemExpr.setReferencedNode(topMapElem);
        // Paste it back in
        exprArg.uiPaste(inMapElemExpr, -1, 2, cAction);

        // Start adding each of the mapElems that needs to go after
        // the top iter node. The variable we are looking for is
        // the the first expression argument, we will use it as the
        // target to paste.
        // ctxParen[$blah]
        // index needs to go from the end (topmost) to bottom
        for (int i = mapElemsToAdd.size() - 1; i >= 0; i--)
        {
            MapElemNode mapElemToAdd = mapElemsToAdd.get(i);
            String textExpr = mapElemToAdd.createDefaultExpr(mapElemToAdd
                .isVisible(), 0, this, getCausingExpr(cAction));

            // Each default iterator text is wrapped in NestedContext so it can be placed inside
            // the enclosing iterator's contexts argument.
            textExpr = "NestedContext(" + textExpr + ")";
            if (_log.isDebugEnabled())
            {
                _log.debug("fixupDefaultIterExpr: creating nested iter for: "
                    + mapElemToAdd + " expr: " + textExpr);
            }

            ExprNode currentExprContextsArg = iterNode
                .getContextsArg(exprNode, null);
            ExprNode newExpr = null;
            try
            {
                newExpr = ExprParser.parseIntoExpr(getMainNode(),
                    currentExprContextsArg, textExpr, cAction);
            }
            catch (ExprParseException e)
            {
                // These texts come from createDefaultExpr, so a parse failure is treated as
                // impossible; newExpr would then stay null and the following steps would fail.
                Util.impossible(e);
            }

            TreeAction action = new TransformTreeAction(textExpr,
                4, null, getEditor());
            // The action is still run when there is no composite action; in that case the change
            // simply has no undo record.
            if (cAction != null)
            {
                cAction.add(action);
            }

            action.setSourceTreeNumber(0);
            action.setSourceNode(newExpr);
            action.setTargetNode(currentExprContextsArg);
            action.doAction();

            // Setup the target for the next iteration.
            exprNode = (ExprNode)newExpr.getArgValue(0, null);
            iterNode = (IterNode)exprNode.getFunc();
        }
    }

    /**
     * Set one of the default expressions on target if not already set
     * 
     * @param exprType - combined expression type and option flags
     * @param defaultSourceMapElem - source for the expresion from a different
     * part of the tree that this mapelem
     * @param cAction - used to make undoable actions so none of the actions are
     * visible
     * @param iterFixupList - list to keep track of new iterator expressions
     * that need fixup
     */
    protected void computeDefaultExpr(int exprType,
        MapElemNode defaultSourceMapElem, TreeActionComposite cAction,
        List iterFixupList) throws DesignException
    {
        // The bits masked by 0x3000 are option flags. For example, 4098 (0x1002) and 8194 (0x2002)
        // both give index 2, and 4 gives index 4.
        int exprIndex = exprType & ~0x3000;

        if (_log.isDebugEnabled())
        {
            _log.debug("computeDefaultExpr: " + this + " "
                + getExprNames()[exprIndex] + " default source: "
                + defaultSourceMapElem + " current expr: " + getExpr(exprIndex));
        }

        // Have we used the default source, i.e. recursed up the input tree
        // looking for a default?
        boolean usedDefaultSource = false;

        // See if the expr currently exists
        if (getExpr(exprIndex) != null)
        {
            // A filled slot stops the work only when overwriting is not allowed for this option.
            // Otherwise the default source is treated as used, so the search moves up to its
            // parent.
            if (isExprAllowed(exprType, 1))
            {
                // Simple return if already set
                if (_log.isDebugEnabled())
                {
                    _log.debug("computeDefaultExpr: skipping - already has expr");
                }
                return;
            }
            else
            {
                // We allow the addition, advance to the parent
                usedDefaultSource = true;
            }
        }

        // If an enclosing iterator blocks this default, nothing is done for this node and the
        // search does not move on to its ancestors.
        if (!checkForStop(exprIndex, defaultSourceMapElem, this))
        {
            return;
        }

        if (isExprAllowed(exprType, 1))
        {

            // If the default source map elem has the same expr,
            // copy it over.
            if (defaultSourceMapElem.isInput()
                && defaultSourceMapElem.getExpr(exprIndex) != null)
            {
                String exprText = defaultSourceMapElem.getExprText(exprIndex);
                if (_log.isDebugEnabled())
                {
                    _log.debug("computeDefaultExpr: " + this
                        + " set from input default source: " + exprText);
                }

                setDefaultExprText(exprIndex, exprText, false, cAction);
                usedDefaultSource = true;
            }

            // if it is still null, then the default source doesn't have the
            // expr,
            // generate it
            if (getExpr(exprIndex) == null)
            {
                usedDefaultSource = true;
                ExprNode exprNode;
                // New iterator expressions are collected rather than fixed up here, because the
                // fixup depends on the iterators of ancestors, which are set later in the
                // recursion.
                if ((exprNode = generateDefaultExpr(defaultSourceMapElem,
                    exprType, false,
                    cAction)) != null && exprIndex == 0)
                {
                    iterFixupList.add(exprNode);
                }
            }
        }

        // Advance to the appropriate parent mapping to the default source
        // N.B. the compatibility must be checked with the one being
        // traversed,
        // i.e. defaultSourceMapElem
        while (defaultSourceMapElem != null)
        {
            if (usedDefaultSource)
            {
                defaultSourceMapElem = (MapElemNode)defaultSourceMapElem
                    .getParentBaseNode();

                if (defaultSourceMapElem == null)
                {
                    // All the way to the root
                    return;
                }

                defaultSourceMapElem = defaultSourceMapElem
                    .findFirstAncestor(exprType, 3);
                if (_log.isDebugEnabled())
                {
                    _log.debug("computeDefaultExpr: advanced to default source "
                        + defaultSourceMapElem);
                }
            }

            if (defaultSourceMapElem == null)
            {
                return;
            }

            // If the default source has it, then we can look at it.
            if (defaultSourceMapElem.getExpr(exprIndex) != null
                || defaultSourceMapElem
                    .isExprAllowed(exprType, 2))
            {
                break;
            }

            // It doesn't have it, so we must advance up the input
            usedDefaultSource = true;
        }

        // If required, we recurse here
        if (isExprAllowed(exprType, 4)
            && getExpr(exprIndex) == null)
        {

            if (defaultSourceMapElem == null)
            {
                Util.impossible("Can't satisfy required default expr");
            }

            if (_log.isDebugEnabled())
            {
                _log.debug("computeDefaultExpr: retrying target " + this);
            }
            // This is a recursive call, the loop will have forced a new source
            // above
            // this will force a search
            computeDefaultExpr(exprType, defaultSourceMapElem, cAction,
                iterFixupList);
        }

        // if there is a parent map elem, recurse up to that
        if (isRoot())
        {
            return;
        }

        // The target then moves up to its nearest compatible ancestor with the same default
        // source. The stop check is made against this node's parent, so an enclosing iterator can
        // end the climb.
        MapElemNode ancMapElem = ((MapElemNode)getParentBaseNode())
            .findFirstAncestor(exprType, 2);
        if (ancMapElem != null)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("computeDefaultExpr: advanced target " + ancMapElem);
            }
            // This is a recursive call, now the target has advanced
            // up,
            // the default source (defaultSourceMapElem) does not need to
            // be advanced
            if (ancMapElem.checkForStop(exprIndex, defaultSourceMapElem,
                (MapElemNode)getParentBaseNode()))
            {
                ancMapElem.computeDefaultExpr(exprType, defaultSourceMapElem,
                    cAction, iterFixupList);
            }
        }
    }

    /**
     * Check to see if we should stop the progress outwards moving to the parent
     * and setting defaults.
     * 
     * @return boolean - true if you should recurse up to the parent
     */
    protected boolean checkForStop(int exprIndex,
        MapElemNode defaultSourceMapElem, MapElemNode startSearchNode)
    {
        // if this node is the same as or below the node that this expr points to
        // we should not add the expr.
        ExprNode iterExpr = startSearchNode.findEnclosingExpr(0);
        if (iterExpr != null)
        {
            IterNode iterFunc = (IterNode)iterExpr.getFunc();
            MapElemNode inputIter = iterFunc.getCompatMapElem(iterExpr);
            MapElemNode iterEnclosing = (MapElemNode)iterExpr.getEnclosingNode();

            // If this is a simple map element below the iterator, stop
            // here so we don't add things like
            // .select(Node[.='Inner'])
            if (exprIndex != 0
                && !iterEnclosing.isRoot()
                && isAncestorOf(iterEnclosing.getParentBaseNode())
                && inputIter != null
                && !defaultSourceMapElem.isRoot()
                && inputIter
                    .isAncestorOf(defaultSourceMapElem.getParentBaseNode()))
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("checkForStop: bailing - don't create expr above "
                        + inputIter
                        + " at: "
                        + iterExpr.getEnclosingNode());
                }
                return false;
            }

            // If the current node references the input node used in an
            // iteration on an ancestor then we can't set this
            if (exprIndex == 0
                && inputIter == defaultSourceMapElem)
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("checkForStop: bailing - found input: "
                        + defaultSourceMapElem
                        + " used in: "
                        + inputIter
                        + " at: "
                        + iterExpr.getEnclosingNode());
                }
                return false;
            }
        }
        return true;
    }

    public void checkChoiceCompat(Compatibility candIterMapElem, int changeType)
        throws DesignException
    {

    }

    /**
     * Compute the default expressions for this element from the default source.
     * 
     * @param defaultSource
     */
    public void computeDefaultExprs(MapElemNode defaultSource,
        TreeActionComposite cAction)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("computeDefaultExprs " + this + " default source: "
                + defaultSource);
        }

        TransformMainNode tm = (TransformMainNode)getMainNode();

        // Nothing is computed while the main node is in this parsing state
        if (tm.isInParsingState(8))
        {
            return;
        }

        // Keep track of the iterator expressions that must be "fixed up"
        List<ExprNode> iterFixupList = new ArrayList<ExprNode>();
        computeDefaultExpr(0, defaultSource, cAction,
            iterFixupList);
        
        // The fixups run only after every iterator default up the tree has been set, because each
        // fixup reads the iterator on an ancestor.
        Iterator<ExprNode> it = iterFixupList.iterator();
        while(it.hasNext())
        {
            ExprNode exprNode = it.next();
            ((MapElemNode) exprNode.getEnclosingNode()).fixupDefaultIterExpr(exprNode, cAction);            
        }

        // The other expression kinds are only computed when some ancestor allows them. A null
        // fixup list is passed here because only index 0 ever adds to it.
        if (findFirstAncestor(4, 1) != null)
        {
            computeDefaultExpr(4, defaultSource, cAction, null);
        }
        if (findFirstAncestor(4098, 1) != null)
        {
            computeDefaultExpr(4098,
                defaultSource, cAction, null);
        }
        if (findFirstAncestor(8194, 1) != null)
        {
            computeDefaultExpr(8194,
                defaultSource, cAction, null);
        }
        if (_log.isDebugEnabled())
        {
            _log.debug("computeDefaultExprs - end " + this + " default source: "
                + defaultSource);
        }
    }

    /**
     * Parse a string that is to be used as a map element reference.
     */
    public static MapElemNode mapElemFromString(MapNode mapNode,
        String mapElemString)
    {
        MapElemNode mapElemNode = null;

        // The prefix says which tree to search in. The path is whatever follows the first '$'; any
        // other prefix is treated as impossible.
        if (mapElemString.startsWith(ExprParser.INREF))
        {
            mapElemNode = mapNode.getInputMapElem();
            mapElemString = mapElemString.substring(mapElemString.indexOf('$') + 1);
        }
        else if (mapElemString.startsWith(ExprParser.OUTREF))
        {
            mapElemNode = mapNode.getOutputMapElem();
            mapElemString = mapElemString.substring(mapElemString.indexOf('$') + 1);
        }
        else
        {
            Util.impossible("Unqualified map elem: " + mapElemString);
        }

        // The path is resolved from the input or output root of the map; a path that is not found
        // is treated as impossible.
        mapElemNode = (MapElemNode)mapElemNode.findChildByPath(mapElemString);

        if (mapElemNode == null)
        {
            Util.impossible("Map elem ref '" + mapElemString + "' not found");
        }

        return mapElemNode;
    }

    /**
     * Updates the elem state default value before parsing the expression
     * trees.
     */
    @Override
    public void parseExprTreesAfterImport(ExecutionStatusInternal results,
        IProgressMonitor pm, int resultError)
    {
        // The elem state default is updated before the expression trees are parsed, and the node
        // is marked as modified when that value changes.
        if (updateElemStateDefaultValue(getElemNode()))
        {
            this.modified(0);
        }

        super.parseExprTreesAfterImport(results, pm, resultError);
    }

    @Override
    protected void parseExprTreesAfterImportChildren(
        ExecutionStatusInternal results, int resultError)
    {
        // Do this on all the children, not just the visible ones
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ExprHolderNodeImpl)getReadOnlyChildAt(i)).parseExprTreesAfterImport(
                results, null, resultError);
        }
    }

    /**
     * Check to see if the struct in thisStructFile is the same as, or inherits
     * (directly or indirectly) from, the struct in inheritedStructFile.
     */
    protected boolean checkInherited(IFile thisStructFile,
        IFile inheritedStructFile)
    {
        if (thisStructFile == null || inheritedStructFile == null)
        {
            return false;
        }

        if (thisStructFile.equals(inheritedStructFile))
        {
            return true;
        }

        // Get the root elem of the struct that was inherited
        RuntimeElemNode otherElem = ((StructNode)getRuntime().findMainNode(
            inheritedStructFile)).getRootElem();

        // The loop follows the inheritance chain of the inherited struct, looking for
        // thisStructFile. When that chain ends, the check is run again starting from what this
        // struct inherits from, so a shared ancestor counts as a match.
        while (true)
        {
            if (otherElem.getInheritsFromFile() == null)
            {
                RuntimeElemNode checkElem = ((StructNode)getRuntime().findMainNode(
                    thisStructFile)).getRootElem();
                if (checkElem == null)
                {
                    return false;
                }
                return checkInherited(checkElem.getInheritsFromFile(),
                    inheritedStructFile);
            }

            // If the struct file of this root, matches the one we inherited
            // from
            if (thisStructFile.equals(otherElem.getInheritsFromFile()))
            {
                return true;
            }

            // Get the root elem of the struct to which we need to traverse
            otherElem = otherElem.getInheritsFrom().getRootElem();
            if (otherElem == null)
            {
                break;
            }
        }

        return false;
    }

    /**
     * Checks whether the current map element is a possible anchor for the
     * inherited mapping representation. If we are a root node, we find out
     * whether the current element structure inherits from the other root. If we
     * are not a root node, we check to see whether this element is a reference
     * that is compatible with anchoring on the other element.
     */
    public boolean isPossibleRefAnchorWith(MapElemNode inheritedRootMapElem)
    {
        if (getStructNode() == null || inheritedRootMapElem.getStructNode() == null)
        {
            return false;
        }

        IFile thisStructFile = getStructNode().getResource();
        IFile inheritedStructFile = inheritedRootMapElem.getStructNode().getResource();

        // Only a root can match through its own struct file; any node can also match through the
        // struct it references and inherits from.
        if (isRoot()
            && checkInherited(thisStructFile, inheritedStructFile))
        {
            return true;
        }

        // Check the reference structure
        if (checkInherited(getInheritsFromFile(), inheritedStructFile))
        {
            return true;

        }
        return false;
    }

    // Same element referenced by an output and an input
    private static class StructPair
    {
        IFile _inputStruct;
        IFile _outputStruct;

        public StructPair(IFile inputStruct, IFile outputStruct)
        {
            _inputStruct = inputStruct;
            _outputStruct = outputStruct;
        }

        @Override
        public String toString()
        {
            return "input: " + _inputStruct + " output: " + _outputStruct;
        }
    }

    /**
     * Get the struct node for this element and and all of the structure nodes
     * that are possibly above this element.
     */
    protected void getPossibleInheritedStructs(Set<IFile> structs)
    {
        if (isRoot())
        {
            structs.add(getStructNode().getResource());
        }

        IFile inheritedStructFile = null;
        // Traverse upwards adding all
        inheritedStructFile = this.getInheritsFromFile();
        while (inheritedStructFile != null)
        {
            // In ascending order
            structs.add(inheritedStructFile);

            RuntimeElemNode rootElem = ((StructNode)getRuntime().findMainNode(
                inheritedStructFile)).getRootElem();
            if (rootElem != null)
            {
                inheritedStructFile = rootElem.getInheritsFromFile();
            }
            else
            {
                inheritedStructFile = null;
            }
        }
    }



    /**
     * Finds maps that reference the given structs
     * 
     * @throws CoreException
     */
    protected void findMapsForStructs(Set<IFile> structs, Set<IFile> maps)
            throws CoreException {

        for (Iterator<IFile> it = structs.iterator(); it.hasNext();) {
            IFile structFile = it.next();
            List<IFile> files = getEditor().getDependencyManager()
                    .findReferencingFiles(structFile);
            for (Iterator<IFile> itFiles = files.iterator(); itFiles.hasNext();) {
                IFile referencingFile = itFiles.next();
                BaseTypeNode type = getRuntime().getResourceType(
                        referencingFile);
                // Only referencing files whose resource type number is 190 are collected; other
                // kinds of referencing file are ignored.
                if (type.getTypeNumber() == 190) {
                    maps.add(referencingFile);
                }
            }
        }
    }

    public Set<IFile> getPossibleInheritedMaps(MapElemNode otherMapElem)
            throws CoreException {
        // Linked sets keep discovery order and drop maps found through both an input and an output
        // struct, so each candidate is checked once.
        Set<IFile> possibleMaps = new LinkedHashSet<IFile>();
        Set<IFile> outputMaps = new LinkedHashSet<IFile>();
        Set<IFile> inputStructs = new LinkedHashSet<IFile>();
        Set<IFile> outputStructs = new LinkedHashSet<IFile>();

        getPossibleInheritedStructs(inputStructs);
        otherMapElem.getPossibleInheritedStructs(outputStructs);
        // Both struct sets feed the same candidate set; the stricter input/output match below does
        // the real filtering.
        findMapsForStructs(inputStructs, possibleMaps);
        findMapsForStructs(outputStructs, possibleMaps);

        /** Find maps whose input / output structs match those structs */
        Iterator it = possibleMaps.iterator();
        while (it.hasNext()) {
            IFile possibleMapFile = (IFile) it.next();
            MapNode mapNode = (MapNode) getRuntime().findMainNode(
                    possibleMapFile);

            IFile mapInputFile = null;
            if (mapNode.getInputStruct() != null) {
                mapInputFile = mapNode.getInputStruct().getResource();
            }

            IFile mapOutputFile = null;
            if (mapNode.getOutputStruct() != null) {
                mapOutputFile = mapNode.getOutputStruct().getResource();
            }

            // A candidate survives only when its input struct is one of ours and its output struct
            // is one of the other element's; a map lacking either struct has a null file, which
            // matches only if null was collected.
            if (inputStructs.contains(mapInputFile)
                    && outputStructs.contains(mapOutputFile)) {
                outputMaps.add(mapNode.getResource());
            }
        }

        /** Remove ourself */
        if (outputMaps.contains(getMapNode().getResource())) {
            // The current map always references its own structs, so it would otherwise be offered
            // as inheriting from itself.
            outputMaps.remove(getMapNode().getResource());
        }
        return outputMaps;
    }

    public void uiRevertToParent(IBaseTree tree, boolean doChildren) {
        TreeActionComposite cAction = new TreeActionComposite(
                Messages.MapElemNode_RevertToParent, getEditor());
        createRevertAction(tree, cAction, doChildren);
        cAction.doAction();
    }

    public void createRevertAction(IBaseTree tree,
            TreeActionComposite cAction, boolean doChildren) {
        TreeAction action = new TransformTreeAction(
                Messages.MapElemNode_RevertToParent, TransformTreeActions.REVERT_MAP_ELEM,
                tree, getEditor());
        ExprNode[] currentExprs = getExprs();
        if (currentExprs != null) {
            // The expression array is cloned so the action's old value is not altered by later
            // edits to this node's expressions.
            currentExprs = currentExprs.clone();
        }
        action.setOldValue(currentExprs);
        action.setTargetNode(this);
        cAction.add(action);

        // Each descendant adds its own revert action to the same composite, so the whole subtree
        // reverts as one undoable step.
        if (doChildren) {
            int len = getReadOnlyChildCount();
            for (int i = 0; i < len; i++) {
                MapElemNode child = (MapElemNode) getReadOnlyChildAt(i);
                child.createRevertAction(tree, cAction, doChildren);
            }
        }
    }

    public boolean allowsRecursiveExpand() {
        // Recursive expansion is offered only when inheritance is recursive or children are taken
        // from another element.
        if (!isRecursiveInheritance() && (_useChildrenOf == null)) {
            return false;
        }
        return true;
    }

    public void uiExpandRecursive(IBaseTree tree) {
        TreeAction action = new TransformTreeAction(
                Messages.MapElemNode_ExpandRecursive,
                TransformTreeActions.EXPAND_RECURSIVE, tree, getEditor());
        action.setTargetNode(this);
        action.doAction();
    }

    public void uiRemoveRecursiveChildren(IBaseTree tree) {

        TreeActionComposite cAction = new TreeActionComposite(
                Messages.MapElemNode_RemoveRecursiveChildren, getEditor());
        // The children are copied before deletion since deleting them alters the child list being
        // read.
        List nodesToDelete = new ArrayList();
        nodesToDelete.addAll(childrenList());
        createAndRunDelete(tree,
                Messages.MapElemNode_RemoveRecursiveChildren, nodesToDelete,
                cAction);

        // This action is added after the deletes, so it runs once the recursive children are gone.
        TreeAction action = new TransformTreeAction(
                Messages.MapElemNode_RemoveRecursiveChildren,
                TransformTreeActions.REMOVE_RECURSIVE, tree, getEditor());
        action.setTargetNode(this);
        cAction.add(action);

        cAction.doAction();
    }

    public boolean isUnrollOrSplitPossible() {
        if (!isInput()
                && ((getOccurMaxTimes() > 1) || (getOccurMaxTimes() == -1))) {
            return true;
        }
        return false;
    }

    public void uiUnrollLoop(IBaseTree tree) {
        _log.debug("uiUnrollLoop");
        BaseNode parent = getParentBaseNode();
        int position = parent.getIndex(this);
        try {
            // Condition validation is allowed around the paste, and the finally block always ends
            // it even if the paste throws.
            startCondValidateAllow();
            parent.doPaste(tree, this, 26, position, null);
        } finally {
            endCondValidateAllow();
        }
    }

    public void uiSplitLoop(IBaseTree tree) {
        _log.debug("uiSplitLoop");
        BaseNode parent = getParentBaseNode();
        int position = parent.getIndex(this);
        try {
            startCondValidateAllow();
            parent.doPaste(tree, this, 42, position, null);
        } finally {
            endCondValidateAllow();
        }
    }

    public void uiDeleteInvalidMapElems() {

        TreeActionComposite cAction = new TreeActionComposite(
                Messages.MapElemNode_DeleteInvalid, getEditor());
        doDeleteInvalidMapElems(cAction);
        // The composite runs only if some deletion was recorded, so nothing is done when every
        // element is valid.
        if (cAction.getEdits().size() > 0) {
            cAction.doAction();
        }
    }

    /**
     * Recurse though all the mapelems removing invalid ones
     */
    protected void doDeleteInvalidMapElems(TreeActionComposite cAction) {

        // This node is queued for deletion first, yet its children are still visited and may add
        // their own deletes to the same composite.
        if (!isStructElemExists()) {
            uiDelete(cAction);
        }

        // Work with a copy since we are removing nodes from the tree
        List localList = new ArrayList();
        // Children are copied first because deletions made while recursing would otherwise shift
        // the indices being walked.
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            MapElemNode child = (MapElemNode) getReadOnlyChildAt(i);
            localList.add(child);
        }

        int len1 = localList.size();
        for (int i = 0; i < len1; i++) {
            MapElemNode child = (MapElemNode) localList.get(i);
            child.doDeleteInvalidMapElems(cAction);
        }
    }

    public void uiMoveExprRefs(MapElemNode targetNode) {

        if (targetNode != null) {
            // A position of -1 and transfer action 128 are passed through as given; nothing
            // happens when no target is supplied.
            targetNode.uiPaste(this, -1, 128,
                    null);
        }
    }

    @Override
    protected Iterator doPasteGetChildren(int transferAction) {
        // Unroll (0x10) or split (0x20) work on all children
        if ((transferAction & 0x30) != 0) {
            return allChildren();
        } else {
            return super.doPasteGetChildren(transferAction);
        }
    }

    protected void setupTopLevelPasteAction(TreeAction action,
            int transferAction) {
        // Unroll is tested before split, so if both bits are set only the unroll label and action
        // are applied.
        if ((transferAction & 0x10) != 0) {
            // The enclosing action is assumed to be a composite; its label is replaced so the undo
            // entry names the loop operation.
            TreeActionComposite cAction = action
                    .getEnclosingAction();
            cAction.setLabel(Messages.MapElemNode_UnrollLoop);

            action.setAction(TransformTreeActions.UNROLL_LOOP);
        } else if ((transferAction & 0x20) != 0) {
            TreeActionComposite cAction = action
                    .getEnclosingAction();
            cAction.setLabel(Messages.MapElemNode_SplitLoops);

            action.setAction(1036);
        }
    }

    public void uiUnrollLoopQual(IBaseTree tree) {
        TreeAction action = new TransformTreeAction(
                Messages.MapElemNode_UnrollLoopWithQual,
                TransformTreeActions.UNROLL_LOOP_QUAL, tree, getEditor());
        action.setTargetNode(this);
        action.doAction();
    }

    /**
     * Expressions can only be removed from output map elements
     */
    @Override
    public boolean isRemoveExprAllowed() {
        return !isInput();
    }

    /**
     * We already know about removing exprs based on if an input map elem. We
     * suppress removing the default expression as well from an output map elem
     */
    @Override
    protected void doRemoveExpr(TreeActionComposite cAction, int exprIndex) {

        if (getExpr(exprIndex) == null) {
            return;
        }

        // Default's are not removable
        if ((exprIndex == 6) && isDefaultValue()) {
            return;
        }

        super.doRemoveExpr(cAction, exprIndex);
    }

    /**
     * This sets whether this map element setting is inherited or not. While
     * doing this, we manage the used count.
     */
    @Override
    public void setExprModifiedFromInherited(int exprIndex, boolean argModified) {
        // The used count changes only on an actual change of state, so repeated calls with the
        // same value keep it balanced.
        if (isExprModifiedFromInherited(exprIndex) != argModified) {
            setUsed(argModified);
        }
        super.setExprModifiedFromInherited(exprIndex, argModified);
    }

    /**
     * Create the test case root and place in the tree
     */
    public void setupTreeRootForAdd(IBaseTree tree) {
        tree.setRootNode(getOrCreateTestCaseRoot());
    }

    public TestCaseNode createTestCase(String name, String description,
            TreeActionComposite cAction) {

        // This ensures the test case root exists before a child test case is created under it.
        getOrCreateTestCaseRoot();

        TreeAction action = getRuntime().getType(NodeTypeNumbers.TEST_CASE)
                .createChildNode(null, _testCaseRoot, name,
                        0);

        // With no composite the action is created but not collected for undo here.
        if (cAction != null) {
            cAction.add(action);
        }

        TestCaseNode testCase = (TestCaseNode) action.getNewNode();

        // A deleted new node means creation failed, and null is returned to the caller.
        if (testCase.isDeleted()) {
            // We failed no need to set parameters or do anything else
            return null;
        }

        // If the name is not assigned, then assign it
        if (name == null && testCase.getName() == null) {
            // The default name is 1-based, so the first test case under the root gets the suffix
            // 1.
            name = Messages.MapElemNode_Test
                    + (testCase.getParentBaseNode().getIndex(testCase) + 1);
        }

        if (name != null) {
            testCase.setName(name);
        }

        if (description != null) {
            testCase.setDescription(description);
        }

        testCase.modified(0);

        return testCase;
    }

    public TestCaseNode getOrCreateTestCaseRoot() {
        if (_testCaseRoot == null) {
            // The root is created lazily and tied to this element as the element it executes.
            _testCaseRoot = (TestCaseNode) findType(263)
                    .createNode();
            _testCaseRoot.setExecuteElem(this);
        }

        return _testCaseRoot;
    }

    public TestCaseNode getTestCaseRoot() {
        return _testCaseRoot;
    }

    /**
     * Not implemented for map elements.
     */
    public MapElemStreamingState getStreamingState() {
        Util.implementmeDie();
        return null;
    }

    public void setStreamingState(MapElemStreamingState streamingState) {
    }

    public void setCodegenSequence(int arg) {
    }

    public int getCodegenSequence() {
        Util.implementmeDie();
        return -1;
    }

    @Override
    public void postCloneFixup(BaseNode mapNode, int level) {
        // The map node is set before the superclass fixup runs, so that fixup already sees the new
        // map.
        _mapNode = (MapNode) mapNode;
        super.postCloneFixup(mapNode, level);
    }

    @Override
    public Object cloneNode(int reason) {
        Object result = super.cloneNode(reason);
        ((MapElemNode) result).setIconType(-1);
        allocateUsedState();
        return result;
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException {
        // Version 8 must match the highest version handled on import, where the newer properties
        // are gated by version.
        int version = 8;
        context.exportVersion(NodeTypeNumbers.MAP_ELEM, version);
        context.exportPropBoolean(isInput(), "input");

        context.exportObject(_mapNode, "mapNode");

        context.exportObject(_testCaseRoot, "testCaseRoot");
        context.exportPropBoolean(isUnrolled(), "unrolled");
        context.exportPropBoolean(isSplit(), "split");
        context.exportPropBoolean(isRecursiveExpanded(), "recursiveExpanded");
        context.exportPropBoolean(isDifferentFromInherited(),
                "differentFromInherited");

        context.exportPropBoolean(isDefaultValue(), "defaultValue");
        context.exportPropBoolean(isRowElem(), "rowElem");
        context.exportPropBoolean(isStructElemExists(), "structElemExists");
        // "new" is always written as false.
        context.exportPropBoolean(false, "new");
        context.exportPropInt(getValueSetIndex(), "valueSetIndex");

        context.exportObject(_repRuntime, "repRuntime");

        context.exportPropBoolean(isRecursiveInheritance(),
                "recursiveInheritance");

        context.exportPropInt(_usedCount, "usedCount");

        // Only export the children if any descendent is used
        setChildrenExported(isAnyDescendentUsed());

        super.doExport(context);
    }

    // Import
    @Override
    public void doImportProperties(ImportExportContext context)
            throws IOException {

        // The version is kept in a field because object import, which runs later, also depends on
        // it.
        _version = context.importVersion(NodeTypeNumbers.MAP_ELEM, 8);

        // Input must be set before the superclass reads its properties.
        setInput(context.importPropBoolean("input"));

        super.doImportProperties(context);

        // When no inherits-from node resolves, the user name is taken from the referenced file
        // name without its extension.
        if (hasInheritsFrom()) {
            _inheritsFromUserName = getInheritsFrom().getUserName();
        } else {
            // Otherwise fall back to the inherits-from reference as a file
            IFile file = context.importPropByRefAsFile("inheritsFrom");
            if (file != null) {
                _inheritsFromUserName = BaseTypeNode
                        .removeExtensionStatic(PathUtils
                                .getLastComponent(file.getFullPath().toString()));
            }
        }

        if (_version >= 3) {
            setSplit(context.importPropBoolean("split"));
            setUnrolled(context.importPropBoolean("unrolled"));
            setRecursiveExpanded(context.importPropBoolean("recursiveExpanded"));
            setDifferentFromInherited(context
                    .importPropBoolean("differentFromInherited"));
        } else {

            // Before version 3 a namespace index was emitted which is no
            // longer used, so it should not be propagated.
            _namespaceIndex = -1;
        }

        if (_version >= 6) {
            setDefaultValue(context.importPropBoolean("defaultValue"));
            setRowElem(context.importPropBoolean("rowElem"));
            setStructElemExists(context.importPropBoolean("structElemExists"));
            setValueSetIndex(context.importPropInt("valueSetIndex"));
        }

        if (_version >= 7) {
            setRecursiveInheritance(context
                    .importPropBoolean("recursiveInheritance"));
        }

        // Files before version 5 count as used; versions 5 to 7 count as used only if the old
        // "shown" value has bit 1 or bit 4 set, since 5 masks both.
        if (_version >= 8) {
            _usedCount = context.importPropInt("usedCount");
        } else {
            // Older files have no usedCount property
            if (_version < 5) {
                setUsed(true);
            } else {
                int shown = context.importPropInt("shown");
                if ((shown & 5) != 0) {
                    setUsed(true);
                }
            }
        }
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException {

        // Each object is read only from versions that wrote it, and is otherwise left unchanged.
        if (_version >= 2) {
            _mapNode = (MapNode) context.importObject("mapNode");
        }

        if (_version >= 4) {
            _testCaseRoot = (TestCaseNode) context.importObject("testCaseRoot");
            // The root's execute element is this element (the root does not write it)
            if (_testCaseRoot != null) {
                _testCaseRoot.setExecuteElem(this);
            }
        }

        if (_version >= 6) {
            _repRuntime = (RepRuntime) context.importObject("repRuntime");
        }

        super.doImportObjects(context);
    }

    public int compareTo(Object other) {
        // A null argument sorts after this element; otherwise ordering is by the reference prefix
        // plus path.
        if (other == null) {
            return -1;
        }

        // We sort by the string representation
        return toString().compareTo(((BaseNode) other).toString());
    }

    /**
     * Return the identifying path for this node. For map elements the path is
     * taken relative to the map's input or output path prefix.
     */
    @Override
    public String getIdentifyingPath() {
        MapNode mapNode = getMapNode();
        BaseNode prefix = null;
        if (mapNode != null) {
            prefix = mapNode.getPathPrefix(isInput());
        }
        // Without a map or a path prefix, the superclass path is used.
        if (prefix == null) {
            return super.getIdentifyingPath();
        }
        // The path is recomputed on each call so that it follows the current tree.
        return getPathToAncestor(prefix);
    }

    /**
     * Return the prefix for a ref to this element
     */
    public String getRefPrefix() {
        if (isInput()) {
            return ExprParser.INREF;
        }
        return ExprParser.OUTREF;
    }

    @Override
    public String toString() {
        // The reference prefix followed by the identifying path
        return getRefPrefix() + getIdentifyingPath();
    }

    public String listDisplayString() {
        if (getMapNode() == null) {
            return "<Unknown map (bug)> " + getIdentifyingPath();
        }
        return getMapNode().getIdentifyingPath() + " " + getIdentifyingPath();
    }

    @Override
    public String treeDisplayString() {
        ElemNode elemNode = _elemNode;
        if (elemNode != null) {

            // We don't display ANY for the empty name
            if (getName() == null) {
                return "";
            }

            String iterText = null;
            if (isUnrolled()) {
                iterText = Messages.MapElemNode_Unrolled;
            }

            // The root would render the iterText the same as the name of the
            // element
            if (!isRoot() && (iterText == null)) {
                iterText = elemNode.getIterText();
            }

            // If the element is split but no iteration text was set, the string "null" is
            // prepended to the split marker.
            if (isSplit()) {
                iterText += Messages.MapElemNode_Split;
            }

            // The displayed name is qualified using the element's name, with 2 and 0 passed as
            // given.
            String name = getQualifiedName(2,
                    getName(), 0);

            String desc = elemNode.getDescription();

            // Attempt to be pretty
            if (iterText == null) {
                if (desc != null) {
                    return name + "  " + desc;
                }

                return name;
            }

            if (desc != null) {
                return name + iterText + "  " + desc;
            }

            return name + iterText;
        }

        return super.treeDisplayString();
    }

    public String borderDisplayString() {
        if (_elemNode != null) {
            return ".../" + _elemNode.getName();
        } else {
            return ".../" + getName();
        }
    }
}
