/*
 * Writes namespace declarations into the current code buffer for a generated map. generateSubclass
 * merges the map runtime's namespace containers into one map keyed by URI and stores it on the
 * code generator. It declares each entry, then walks the input and output map element trees and
 * declares a "java:" namespace once for each Java class that a function expression references.
 * computeStructNamespaces does the same merge for a struct from a rep runtime and the struct's XML
 * rep runtime, publishes the result on the map runtime, and declares the default namespace before
 * the prefixed ones. All output goes through declareNamespace, which is empty here, so nothing is
 * written unless a subclass overrides it.
 */
package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.StandardMapNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNodeImpl;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CodeGenPreambleNodeImpl extends CodeGenBaseNodeImpl
	implements CodeGenPreambleNode
{
	private static final Log _log = LoggerSupport.makeLogger();
	
	public static final boolean IS_DEFAULT = true;

	public CodeGenPreambleNodeImpl(BaseTypeNode _parentRef)
	{
		super(_parentRef);
	}

	/**
	 * Emits a namespace declaration; does nothing here, subclasses
	 * provide the language specific output.
	 */
	protected void declareNamespace(CodeGenContext context, StringBuffer sb,
		String prefix, String uri, boolean isDefault)
	{
	}

	/**
	 * Builds and declares the map-level namespaces, then the Java class namespaces, and returns
	 * gcc unchanged.
	 */
	protected GenerateCallContext generateSubclass(CodeGenContext context,
		GenerateCallContext gcc)
	{
		StringBuffer sb = context.getCurrentSb();

		StandardMapNode map = context._codeGen.getMap();
		MapRuntimeInternal mapRuntime = context._codeGen.getMapRuntime();
		MapElemNode inputMapElem = map.getInputMapElem();
		MapElemNode outputMapElem = map.getOutputMapElem();

		if (_log.isDebugEnabled()) {
			_log.debug("Namespace containers: "
				+ mapRuntime.getNamespaceContainers());
			_log
				.debug("Default namespace: "
					+ mapRuntime.getDefaultNamespace());
		}

		// Each container's addToMap receives the merge context returned by the previous one, so
		// containers are merged in list order into nsMap.
		Map<String, NamespaceNode> nsMap = new HashMap<String, NamespaceNode>();
		Object mergeContext = null;

		if (mapRuntime.getNamespaceContainers() != null) {
			for (NamespaceContainerNode nsCont : mapRuntime
				.getNamespaceContainers()) {
				mergeContext = nsCont.addToMap(mergeContext, nsMap, null);
			}
		}
		
		if (context != null) {
			// Publishes the merged map on the code generator before any declarations are emitted.
			context._codeGen.setNamespaceMap(nsMap);
		}
		

		// Namespaces given in namespace container
		computeNamespaceFromEnum(sb, nsMap, nsMap.keySet().iterator());

		// Compute needed java namespaces from components in expressions
		Map javaNsMap = new HashMap();
		// javaNsMap is shared by both tree walks, so a class referenced in both the input and the
		// output tree is declared only once.
		if (inputMapElem != null) {
			computeJavaClassNamespaces(sb, javaNsMap, inputMapElem);
		}
		if (outputMapElem != null) {
			computeJavaClassNamespaces(sb, javaNsMap, outputMapElem);
		}
		return gcc;
	}

	/**
	 * Find all the namespaces in the input struct.
	 */
	public Map<String, NamespaceNode> computeStructNamespaces(
		MapExecutionContextInternal ec, StringBuffer sb, StructNode structNode,
		RepRuntime repRuntime)
	{
		// Collects namespaces from the given rep runtime and the struct's XML rep runtime into one
		// map, then declares them into sb.
		Map<String, NamespaceNode> nsNodeMap = new HashMap<String, NamespaceNode>();

		Object mergeContext = null;

		if (repRuntime != null && repRuntime.isUseXmlDuringTestRun(true)) {
			// When XML is used during a test run, the namespaces of this
			// rep runtime are ignored
			repRuntime = null;
		}

		// The given rep runtime is merged first, so its containers go into nsNodeMap before those
		// of the XML rep runtime.
		if (repRuntime != null) {
			mergeContext = computeStructNamespacesInternal(ec, sb, structNode,
				repRuntime, nsNodeMap, mergeContext);
		}

		RepRuntime xmlRepRuntime = structNode.getXmlRepRuntime(null);
		// The XML rep runtime is skipped when it is the same object as repRuntime, so its
		// containers are not merged twice. Its merge context replaces the earlier one only when
		// non-null; the internal helper returns null when there was nothing to merge.
		if (xmlRepRuntime != null && xmlRepRuntime != repRuntime) {
			Object xmlMergeContext = computeStructNamespacesInternal(ec, sb,
				structNode, xmlRepRuntime, nsNodeMap, mergeContext);
			if (xmlMergeContext != null) {
				mergeContext = xmlMergeContext;
			}
		}

		// Make them accessible everywhere
		ec.getMapRuntime().setNamespaceMap(nsNodeMap);

		// The default namespace is declared first, with a null prefix and isDefault set to true,
		// before any prefixed namespace.
		NamespaceNode nsDefault = NamespaceContainerNodeImpl
			.getDefaultNamespaceFromMerge(mergeContext);
		if (nsDefault != null) {
			declareNamespace(null, sb, null, nsDefault.getNamespaceUri(), true);
		}

		Iterator<NamespaceNode> it = NamespaceContainerNodeImpl
			.getNamespacesFromMerge(mergeContext);
		// The null check covers a merge context from which no iterator can be obtained, for
		// example when nothing was merged.
		while (it != null && it.hasNext()) {
			NamespaceNode nsNode = it.next();
			// The XML namespace always gets the "xml" prefix
			String prefix = nsNode.getPrefix();
			if (XmlUtils.isXmlNamespace(nsNode.getNamespaceUri())) {
				prefix = "xml";
			}
			declareNamespace(null, sb, prefix, nsNode.getNamespaceUri(), false);
		}

		return nsNodeMap;
	}

	/**
	 * Returns null, not the incoming context, when the runtime is null, is flagged for XML in a
	 * test run, or has no container list. Otherwise it returns the context left by the last
	 * container's addToMap.
	 */
	private Object computeStructNamespacesInternal(
		MapExecutionContextInternal ec, StringBuffer sb, StructNode structNode,
		RepRuntime repRuntime, Map<String, NamespaceNode> nsNodeMap,
		Object mergeContext)
	{
		if (repRuntime == null) {
			return null;
		}

		if (repRuntime.isUseXmlDuringTestRun(true)) {
			// When XML is used during a test run, the namespaces of this
			// rep runtime are ignored
			return null;
		}

		if (repRuntime.getNamespaceContainers() == null) {
			return null;
		}

		for (NamespaceContainerNode ncNode : repRuntime
			.getNamespaceContainers()) {
			if (_log.isDebugEnabled()) {
				_log.debug("Setting namespace from container: " + ncNode);
			}

			mergeContext = ncNode.addToMap(mergeContext, nsNodeMap, null);
		}

		return mergeContext;
	}

	/**
	 * Declares one namespace per key, with the key used as the URI and the prefix looked up in the
	 * same map. The declaration order follows the HashMap's iteration order, so it is not fixed.
	 */
	private void computeNamespaceFromEnum(StringBuffer sb,
		Map<String, NamespaceNode> nsNodeMap, Iterator keys)
	{
		while (keys.hasNext()) {
			String namespaceUri = (String)keys.next();
			String prefix = NamespaceHolderDelegate.getNamespacePrefix(
				nsNodeMap, namespaceUri);
			declareNamespace(null, sb, prefix, namespaceUri, false);
		}
	}

	/**
	 * Recursively add namespace declarations for java classes that are
	 * referenced
	 */
	protected void computeJavaClassNamespaces(StringBuffer sb, Map javaNsMap,
		MapElemNode mapElem)
	{
		// Don't process if there is no expression at all
		if (mapElem.getExprCount(6) == 0) {
			return;
		}

		ExprNode expr = mapElem.getExpr(6);
		if (expr != null) {
			computeJavaClassNamespacesExpr(sb, javaNsMap, expr);
		}
		int len = mapElem.getChildCount();
		for (int i = 0; i < len; i++) {
			computeJavaClassNamespaces(sb, javaNsMap, (MapElemNode)mapElem.getChildAt(i));
		}
	}

	/**
	 * Add namespaces for java classes that are referenced in expressions
	 */
	protected void computeJavaClassNamespacesExpr(StringBuffer sb, Map javaNsMap,
		ExprNode exprNode)
	{
		// An expression that needs attention is skipped together with its whole subtree, so Java
		// classes below it are not declared.
		FuncNode func = exprNode.getFunc();

		// Expressions that need attention are skipped
		if (exprNode.needsAttention() > 0) {
			return;
		}

		if (func instanceof JavaNode) {
			String className = ((JavaNode)func).getClassName();
			// javaNsMap works as a set of class names; only the first sighting of a class emits a
			// declaration.
			if (javaNsMap.get(className) == null) {
				javaNsMap.put(className, className);

				emitJavaNamespaceDecl(sb, className);
			}
		}

		int len = exprNode.getChildCount();
		for (int i = 0; i < len; i++) {
			computeJavaClassNamespacesExpr(sb, javaNsMap,
				(ExprNode)exprNode.getChildAt(i));
		}
	}

	protected void emitJavaNamespaceDecl(StringBuffer sb, String clsName)
	{
		// The prefix is the mangled class name and the URI is "java:" followed by the class name;
		// for class a.b.C the URI is "java:a.b.C".
		declareNamespace(null, sb, JavaNode.getMangledClassName(clsName), "java:" + clsName, false);
	}	
}
