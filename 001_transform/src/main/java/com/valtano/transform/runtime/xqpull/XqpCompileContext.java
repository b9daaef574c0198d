package com.valtano.transform.runtime.xqpull;

import com.valtano.base.BaseNode;
import com.valtano.base.xquery.CompileContext;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenBaseNode;

/**
 * What the pull engine keeps from compiling a map: the code generation roots from which the
 * iterator pipeline is built when the query is executed, or the element to show.
 */
public class XqpCompileContext
    extends CompileContext
{
    /**
     * The constructor leaves _codeGen and the show fields unset.
     */
    public CodeGenBaseNode _inputRoot;

    public CodeGenBaseNode _outputRoot;

    public CodeGen         _codeGen;

    // True when the context shows an element instead of running a map
    public boolean         _doShowElem;

    public BaseNode        _showElem;

    public XqpCompileContext(CodeGenBaseNode inputRoot, CodeGenBaseNode outputRoot)
    {
        _inputRoot = inputRoot;
        _outputRoot = outputRoot;
    }

    public String toString()
    {
        // A context that shows an element reports that element and not the roots.
        if (_doShowElem)
            return "xqpull show element: " + _showElem;
        return "xqpull input: " + _inputRoot + " output: " + _outputRoot;
    }
}
