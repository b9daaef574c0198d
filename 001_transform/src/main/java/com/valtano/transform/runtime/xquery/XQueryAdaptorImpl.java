/*
 * Builds XQuery text for a map or structure and leaves compiling, input storage and execution to
 * an XQueryAbstractAdaptor delegate. compile gets a compile context from the delegate, takes the
 * query text from generate and compiles it, returning null when generation yields none.
 * compileShowElem builds a query selecting the visible paths of one node, or of the whole
 * structure. generateSubclass writes the query body that calls the root functions of the input and
 * output sides. Compile and execute problems go to ResultsErrorListener instances with codes 201
 * and 202.
 */
package com.valtano.transform.runtime.xquery;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.base.xquery.XQueryAbstractAdaptor;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenPreambleNodeImpl;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.db.RuntimeSupportDatabase;
import com.valtano.transform.runtime.AbstractAdaptorImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.ResultsErrorListener;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.utillog.Log;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class
XQueryAdaptorImpl extends AbstractAdaptorImpl {

    private final static Log _log = LoggerSupport.makeLogger();

    /**
     * Receives every compile, storage and execution call; the constructor configures it before any
     * of them.
     */
    protected XQueryAbstractAdaptor _adaptorDelegate;

    public XQueryAdaptorImpl(
        MapOrStructRuntimeInternal runtime,
        XQueryAbstractAdaptor xqueryAdaptor)
    {
        super(runtime);
        
        _adaptorDelegate = xqueryAdaptor;

        // Both runtime support classes are registered on the delegate before any query is compiled
        // against it.
        _adaptorDelegate.addRuntimeSupportClass(RuntimeSupport.class);
        _adaptorDelegate.addRuntimeSupportClass(RuntimeSupportDatabase.class);
        
        _adaptorDelegate.setTraceLog(LoggerSupport.makeLogger("com.valtano.transform.runtime.Trace"));
        _adaptorDelegate.setInfrequentLog(((AppRuntime)(runtime.getRuntime())).getInfrequentLog());
    }

    public XQueryAbstractAdaptor getAdaptorDelegate()
    {
        return _adaptorDelegate;
    }

    protected void compile(
        CompileContext cc,
        MapExecutionContextInternal ec,
        String queryString)
    {
        // setOptimize gets false on test runs and true otherwise.
        _adaptorDelegate.setOptimize(!ec.isTestRun());
        _adaptorDelegate.compile(
            cc, 
            ec, 
            queryString,
            new ResultsErrorListener(
                ec, _mapRuntime, 201, queryString));
    }

    /**
     * This is redefined in any adaptor impls, they will create the 
     * compile context and override object creation as necessary.
     */
    protected CompileContext createCompileContext(MapExecutionContextInternal ec,
        CodeGen codeGen, CodeGenBaseNode cgInputRoot, CodeGenBaseNode cgOutputRoot)
    {
        return _adaptorDelegate.createCompileContext(ec);
    }
    
    public RuntimeAdaptorStorage getStorage(CompileContext cc)
    {
        return _adaptorDelegate.getStorage(cc);
    }

    public CompileContext compile(MapExecutionContextInternal ec, 
        CodeGen codeGen, CodeGenBaseNode cgInputRoot, CodeGenBaseNode cgOutputRoot) 
    {
        CompileContext cc = 
            createCompileContext(ec, codeGen, cgInputRoot, cgOutputRoot);

        String queryString = 
            generate(cc, ec, codeGen, cgInputRoot, cgOutputRoot);
            
        // A null query string from generate means generation failed. The caller then gets null
        // instead of a compile context.
        if (queryString == null)
        	// Error occurred in generation
            return null;

        compile(cc, ec, queryString);

        return cc;
    }

    public CompileContext compileShowElem(MapExecutionContextInternal ec, 
        BaseNode node, StructNode structNode) 
    {
        StringBuffer sb = new StringBuffer();
        
        // First generate what the namespace stuff would be like
        RepRuntime rep = ec.getShowElemRepRuntime();
        if (rep == null)
            rep = structNode.getEffectiveRepRuntime();
        
        // Generate any prefixes that we may want
        Map<String, NamespaceNode> nsNodeMap = null;

        // This routine will set the effective namespace nodes
        CodeGenPreambleNodeImpl pi = 
            (CodeGenPreambleNodeImpl)structNode.findType(311).createNode();
        // Writes the namespace declarations into sb so they head the query. It returns the
        // namespace nodes that the qualification and path building below rely on.
        nsNodeMap = pi.computeStructNamespaces(ec, sb, structNode, rep);

        // Handle needing to qualify the showElem
        if (rep != null && rep.isSupportsElemQualification())
        {
            RuntimeElemNode rootNode = null;
            if (node != null)
                rootNode = (RuntimeElemNode)node.getRoot();
            else
                // The entire structure
                rootNode = structNode.getRootElem();
            
            // Use start/end ignore because various items are marked modified
            // even though they haven't been modified.
            ElemNode.startCondValidateIgnore();
            try {
                CodeGen.handleElemQualification(_mapRuntime, nsNodeMap, rootNode, true, true);
            }
            finally
            {
                ElemNode.endCondValidateIgnore();
            }
        }

        String queryString = sb.toString();
        
        // A wrapper element is needed when a node is given and is not the root. For structures
        // with a rep of type 175 the test becomes whether the node is invisible, so there a
        // visible non-root node is not wrapped.
        boolean needShowRoot = (node != null && !node.isRoot());
        
        int options = 42;
        
        if (structNode.getRepByType(175) != null)
        {
            // For mutable structures, wrap the result in a root
            // when the node is not visible.
            needShowRoot = (node != null && !node.isVisible());
        }

        if (needShowRoot)
        {
            queryString += "element showRoot { ";
        }

        // The LinkedHashSet drops duplicate paths but keeps first-seen order. Example: paths a/b,
        // a/c, a/b give (a/b, a/c). With wrapping, the text after the namespace prolog becomes
        // element showRoot { (a/b, a/c) }.
        Set pathSet = new LinkedHashSet();
        if (node != null)
        {
            List paths = node.getVisibleXpathListToAncestor(
                null, nsNodeMap, 
                options,
                CodeGen.getHandleQualifier(_mapRuntime));
            queryString += "(";
            pathSet.addAll(paths);
            
            int i = 0;
            for (Iterator it = pathSet.iterator(); it.hasNext(); i++)
            {
                if (i > 0)
                    queryString += ", ";
                queryString += it.next();
            }
            queryString += ")";
        }
        else
        {
            // No node means the whole structure, selected with *.
            queryString += "*";
        }
        
        if (needShowRoot)
        {
            queryString += " } ";
        }
        
        if (_log.isDebugEnabled())
        {
            _log.debug("compileShowElem: " + queryString);
        }

        // createCompileContext in this class ignores its codegen and root arguments, so passing
        // nulls is enough.
        CompileContext cc = createCompileContext(ec, null, null, null);

        compile(cc, ec, queryString);

        return cc;
    }

    protected void generateSubclass(
            CompileContext cc,
            StringBuffer querySb,
            MapExecutionContextInternal ec,
            CodeGen codeGen, 
            CodeGenBaseNode cgInputRoot,
            CodeGenBaseNode cgOutputRoot) {

        // Each side contributes only if its root exists and its context reports generated code.
        // With neither, the body is the empty sequence ().
        boolean anyInput = cgInputRoot != null && cgInputRoot.getContext().isAnythingGenerated();
        boolean anyOutput = cgOutputRoot != null && cgOutputRoot.getContext().isAnythingGenerated();
        // hasOptimizer is fixed true here, so both support calls are written.
        boolean hasOptimizer = true;

        if (anyInput)
            {
            querySb.append("\n(: INPUT - Start :)\n");
            
            // If the result is greater than 1, we want to be able to prove that fact
            // so the error about returning greater than 1 item can be generated at the
            // proper time, instead of having the output just finish with an empty
            // result and never call the persistence function.
            querySb.append("if (fn:count(local:");

            // This must be generated before the output in case anything is
            // generated there by a subroutine.
            querySb.append(cgInputRoot.getContext().getRootLoopVariable().substring(1));
            
            // The root function's name is the root loop variable without its first character. It
            // is called with the root expression followed by /. Shape: if (fn:count(local:F(R/)))
            // then (S1()) else (S2()), where S1 and S2 are what emitRuntimeSupportCall writes.
            querySb.append("(" + codeGen.getRootExpr() + "/)");
            querySb.append(")) then (");
           
            if (hasOptimizer)
                RuntimeSupport.emitRuntimeSupportCall(querySb, "nullFunction");
            querySb.append("()) else (");
            if (hasOptimizer)
                RuntimeSupport.emitRuntimeSupportCall(querySb, "nullFunction2");

            // Just return an empty sequence - all needed
            // to finish the call which is the only purpose
            // of this result

            querySb.append("()) ");
            querySb.append("\n(: INPUT - End :)");
        
            // A comma joins the input and output expressions into one sequence.
            if (anyOutput)
                querySb.append(", ");
            }

        if (anyOutput)
            {
            querySb.append("\n(: OUTPUT - Start :)");

            // The output side is a plain call of its root function on the same root expression.
            querySb.append("\nlocal:");
            querySb.append(cgOutputRoot.getContext().getRootLoopVariable().substring(1));
            querySb.append("(" + codeGen.getRootExpr() + "/)");

            querySb.append("\n(: OUTPUT - End :)");
        }
        
        if (!anyInput && !anyOutput)
            // Nothing existed, returning an empty set
            querySb.append("()");
    }

    public RuntimeAdaptorStorage storeInput(MapExecutionContextInternal ec, 
        CompileContext cc, RuntimeAdaptorStorage dbDoc)
        throws Exception
    {        
        // Storage is left wholly to the delegate.
        return _adaptorDelegate.storeInput(ec, cc, dbDoc);
    }
    
    public void executeQuery(MapExecutionContextInternal ec, 
        CompileContext cc, RuntimeAdaptorStorage storage)
        throws Exception
    {
        // The compile context's string form goes to the error listener along with code 202.
        _adaptorDelegate.executeQuery(
            ec, 
            cc, 
            storage,
            new ResultsErrorListener(ec,
                _mapRuntime, 202, cc.toString()));
    }

    public String valueToString(Object obj)
    {
        // valueToString and sequenceToList also delegate, so value formatting follows the
        // delegate.
        return _adaptorDelegate.valueToString(obj);
    }

    public List sequenceToList(Object obj)
    {
        return _adaptorDelegate.sequenceToList(obj);
    }
}
