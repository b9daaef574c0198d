/*
 * Call context for XQuery-pull code generation. It holds the head of the iterator chain built so
 * far, the stream that chain writes to, and the context it was built from. Each generation step
 * links a new context onto the previous one.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.runtime.xqpull.Dump;
import com.valtano.transform.runtime.xqpull.Iterator;
import com.valtano.transform.runtime.xqpull.Trace;

public class XqpGenerateCallContext extends GenerateCallContext
{

    protected Iterator _code ;

    /**
     * A negative value means no input stream, and toString shows it only when set.
     */
    public short _inputStream = -1;

    public short _outputStream;

    public GenerateCallContext _parent ;
    
    public XqpGenerateCallContext(XqpRuntimeContext ctx,
    				GenerateCallContext parent,
  				Iterator code,
  				short output)
    {
        this._code = code ;
        this._code = ctx._trace ? new Trace( _code ) : _code ;
        // Dump is applied after Trace, so with both flags on the chain is Dump(Trace(code)), and
        // getCode unwraps both.
        this._code = ctx._dump  ? new Dump ( _code ) : _code ;
        this._parent = parent ;
        this._outputStream = output ;
    }
    
    /**
     Returns the code with any wrapping Dump or Trace iterators
     skipped, i.e. the first iterator that is neither a Dump nor a Trace.
    */

    public Iterator getCode()
    {
        Iterator code = _code ;
        while (code.isDumpOrTrace() ) {
            code = code._input ;
        }
        return code ;
    }

    public Iterator getRealCode()
    {
        return _code ;
    }    
    
    public String toString()
    {
        StringBuffer b = new StringBuffer() ;
        b.append( (_code != null ? _code.toString() : "not set" ) );
        b.append( " outStream: " );
        b.append( _outputStream );
        b.append( (_inputStream >= 0 ? " inStream: "+_inputStream : "" ) );
                
        return b.toString();
    }

}
