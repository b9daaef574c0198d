package com.valtano.transform.map;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.testsuite.TestCaseNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.core.resources.IFile;

/**
 * 
 * Represents a mapping element node
 */
public class MapElemNode extends RuntimeElemNodeImpl implements Compatibility, NamespaceHolderElem,
		IsInput, HasChildrenToShow
{
	static private final Log _log = LoggerSupport.makeLogger();

	static private final Log _logTiming = LoggerSupport.makeLogger("com.valtano.designTiming");

	static private final Log _logDetail = LoggerSupport.makeLogger("com.valtano.transform.map.MapElemNode.detail");

	public static final String SHOWN = "shown";

	public final static String INPUT = "input";

	public final static String ATTR_EXPR_IO = "__osdt__mapelem_expr_io";

	public final static String ATTR_EXPR_URL = "__osdt__mapelem_expr_url";

	public final static String ATTR_STREAM = "__osdt__stream";

	public static final int TEMP_EXPR = 8;

	public static final int LAST_EXPR = 8;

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

	protected MapNode _mapNode;

	protected TestCaseNode _testCaseRoot;

	// Index into the value sets of the containing map node
	protected int _valueSetIndex;

	// The representation used for the information contained in this element
	protected RepRuntime _repRuntime;

	// The name of the inheritance relationship
	protected String _inheritsFromUserName;

	protected int _usedCount;

	private static final int FLAG_SHOWN_IN_SEARCH = 0x00000200;

	private static final int FLAG_HAS_CHILDREN_TO_SHOW = 0x00000400;

	// Validation dependency
	protected int _validationDependencyIncarnation = -1;

	protected boolean _usedValueExpr;

	protected int _usedCountValueExpr;

	protected List[] _outputElems;

	// The structure element that this map element refers to
	protected ElemNode _elemNode;

	// A pointer back to our parent
	protected MapElemNode _parentMapElem;

	// The icon type, computed dynamically
	protected int _iconType;

	private String _identifyingPath;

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

	public static String _testAskMessage;

	public static boolean _testAskDoChange;

	protected static boolean _gettingElemNodeToUse;

	protected static final boolean REVERSE_MAPPING = true;

	protected static final boolean RESET_INHERITANCE = true;

	protected static final boolean USE_REAL = true;

	private static final int NO_CHANGE = 1;

	private static final int ASK_CHANGE = 2;

	static final boolean AUTO_ADDED = true;

	public static final boolean DO_CHILDREN = true;

	private static final int CURRENT_VERSION = 8;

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
		if (tree.getType() != 3 && tree.getType() != 4)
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
							// This dereferences getValueSetKeys() without a null check, but the
							// code further down creates that map when it is null.
							String str = (String) _mapNode.getValueSetKeys().get(key);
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
					// Unlike the branch above, this uses the inherited default rep without a null
					// check and without asking isAllowsImplicit.
					repRuntime = repNode.getRepRuntime();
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

}
