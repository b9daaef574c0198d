/*
 * Code-generation context for the XQuery-pull runtime. It numbers streams and names, and records
 * which stream feeds each stream and which streams are kickers. It also builds the fixed ends of
 * the iterator chain. createTopLevelObjects starts the chain with a Kick and a SAXEventReader over
 * _reader, createShowObjects adds Child steps and a showRoot Construction, and createEndObjects
 * closes it with an Unfold. The kicker queries follow the recorded dependency links to relate two
 * streams' trigger chains.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.Event;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PathUtils;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.xqpull.Child;
import com.valtano.transform.runtime.xqpull.Construction;
import com.valtano.transform.runtime.xqpull.FunctionTable;
import com.valtano.transform.runtime.xqpull.Iterator;
import com.valtano.transform.runtime.xqpull.Kick;
import com.valtano.transform.runtime.xqpull.SAXEventReader;
import com.valtano.transform.runtime.xqpull.ShortVector;
import com.valtano.transform.runtime.xqpull.Unfold;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

public class XqpRuntimeContext extends CodeGenContext
{
    public static final String TRACE_LOG_CLASS = "com.valtano.transform.xqp.Trace";
    public static final String DUMP_LOG_CLASS = "com.valtano.transform.xqp.Dump";

    private static final Log _log = LoggerSupport.makeLogger();

    public SAXEventRecorder _reader ;


    /**
     * Read by each XqpGenerateCallContext constructor to wrap new code in Trace or Dump iterators.
     */
    public boolean _trace = false ; 
    public boolean _dump  = false ; 

    public boolean print_steps = true;    
    

    public FunctionTable _functions;

    public int _name_count = 0;
    public short _stream_count = 0;

    public int next_calls;
    public int input_events;

    public int memory_used;

    /**
     * Maps each stream to the stream it is fed from; kickers() stops when the chain yields a
     * negative value.
     */
    public ShortVector _dependencies;
    /**
     * Streams whose tuples trigger construction: both top-level streams and each map element
     * stream allocated in generateSubclassBefore.
     */
    public BitSet _kickers;

    public BitSet propagated_streams = new BitSet();

    public BitSet propagated_kickers = new BitSet();

    public XqpRuntimeContext(BaseTypeNode baseTypeNode)
    {
        super(baseTypeNode);
        
        _stream_count = 0;
        _dependencies = new ShortVector(-1);
        _kickers = new BitSet();
    }
    
    
    /**
     * Negative ids, such as -1 for an unset stream, are ignored here and in the three methods
     * below.
     */
    public void stream_set(short stream_id)
    {
        if (stream_id >= 0)
            propagated_streams.set(stream_id);
    }

    public void stream_clear(short stream_id)
    {
        if (stream_id >= 0)
            propagated_streams.clear(stream_id);
    }

    public void kicker_set(short kicker)
    {
        if (kicker >= 0)
            propagated_kickers.set(kicker);
    }

    public void kicker_clear(short kicker)
    {
        if (kicker >= 0)
            propagated_kickers.clear(kicker);
    }

    /**
     * Yields x0, x1, x2 and so on from a running counter.
     */
    public String newName()
    {
        return "x" + Integer.toString(_name_count++);
    }

    /**
     * Post-increment on a short counter, so the first stream is 0.
     */
    public short newStream()
    {
        return _stream_count++;
    }


    public void resetStatistics()
    {
        next_calls = 0;
        input_events = 0;
        memory_used = 0;
        Event.resetStatistics();
    }

    public String printStatistics()
    {
        String s = "";
        return "\nInput signals: " + input_events
            + ", Created events: " + Event._created
            + ", Cloned events: " + Event._clones
            + s
            + "\nCache size: " + memory_used + " events, Next calls: " + next_calls;
    }

    /**
     * Lists the kicker streams met when following dependency links outward from stream, innermost
     * first, padded with -1 to the dependency vector's size. For example, with 2 fed from 1, 1 fed
     * from 0, and all three as kickers, kickers(2) gives 2, 1, 0 and then -1s.
     */
    public short[] kickers(short stream)
    {
        short[] result = new short[_dependencies.size()];
        for (short k = 0; k < result.length; k++)
        {
            result[k] = -1;
        }
        short k = 0;
        for (short i = stream; i > -1; i = _dependencies.get(i))
        {
            if (_kickers.get(i))
            {
                result[k++] = i;
            }
        }
        return result;
    }

    // Most likely kicker
    public short wrapped_kicker(short x, short y)
    {
        // Establish the streams kickers
        short[] xKickers = kickers(x);
        short[] yKickers = kickers(y);

        // Go to end to find divergence
        short ix = (short)(xKickers.length - 1);
        short iy = (short)(yKickers.length - 1);
        // Move each index back past the -1 padding to the outermost kicker.
        for (; ix > 0 && xKickers[ix] < 0; ix--);
        for (; iy > 0 && yKickers[iy] < 0; iy--);

        // Now go back and find the most deeply nested common kicker
        short k = -1;
        // Walk inward while both lists agree, keeping the last shared kicker. For example, kickers
        // 3,1,0 and 2,1,0 match at 0 and then at 1, then differ, so the result is 1.
        for (; ix >= 0 && iy >= 0 && xKickers[ix] == yKickers[iy]; ix--, iy--)
        {
            if (xKickers[ix] >= 0 && _kickers.get(xKickers[ix]))
                k = xKickers[ix];
        }

        if (k < 0)
            return 0;
        return k;
    }

    // Level-specific input kicker

    public short input_kicker(short x, short y)
    {
        // Establish the streams kickers
        short[] xKickers = kickers(x);
        short[] yKickers = kickers(y);

        // Equal innermost kickers give -1. Otherwise, if one stream's innermost kicker lies on the
        // other's chain, that outer kicker is returned. For example, x=1 with kickers 1,0 and y=2
        // with kickers 2,1,0 gives 1.
        if (xKickers[0] == yKickers[0])
        {
            return -1;
        }
        for (short i = 0; yKickers[i] >= 0; i++)
        {
            if (xKickers[0] == yKickers[i])
                return xKickers[0];
        }
        for (short i = 0; xKickers[i] >= 0; i++)
        {
            if (yKickers[0] == xKickers[i])
                return yKickers[0];
        }
        return -1;
    }

    // Level-specific output kicker

    public short output_kicker(short x, short y)
    {
        // Establish the streams kickers
        short[] xKickers = kickers(x);
        short[] yKickers = kickers(y);

        // Same tests as input_kicker, but returns the inner kicker of the pair, so x=1 and y=2 as
        // above give 2.
        if (xKickers[0] == yKickers[0])
        {
            return -1;
        }
        for (short i = 0; yKickers[i] >= 0; i++)
        {
            if (xKickers[0] == yKickers[i])
                return yKickers[0];
        }
        for (short i = 0; xKickers[i] >= 0; i++)
        {
            if (yKickers[0] == xKickers[i])
                return xKickers[0];
        }
        return -1;
    }

    public GenerateCallContext createTopLevelObjects()
    {

        // With a fresh counter, this call and the next give streams 0 and 1.
        short ns = newStream();
        _kickers.set(ns);

        Kick k = new Kick(ns);

        XqpGenerateCallContext c = new XqpGenerateCallContext(this, null, k, ns);

        ns = newStream();
        // The reader's stream is fed from the Kick's stream, so its dependency chain ends there.
        _dependencies.set(ns, c._outputStream);
        _kickers.set(ns);

        SAXEventReader er = new SAXEventReader(ns, k._stream, _reader, c._code);

        c = new XqpGenerateCallContext(this, c, er, ns);

        return c;
    }


    public GenerateCallContext createShowObjects(GenerateCallContext gcc, 
                                                 BaseNode outputNode,
                                                 Map<String, NamespaceNode> nsNodeMap)
    {

        XqpGenerateCallContext c = (XqpGenerateCallContext)gcc ;
    
        
        if (outputNode != null)
        {
            
        	List paths = outputNode.getVisibleXpathListToAncestor(null, nsNodeMap, 2);
            
            int len = paths.size();
            if (len > 1)
            {
                Util.implementmeDie();
            }
            // Each path adds Child steps on the current stream.
            for (int i = 0; i < len; i++)
            {
             	c = (XqpGenerateCallContext)createChildrenFromXPath(c, c._outputStream, (String)paths.get(i));
            }
        }
        
        // The showRoot construction reads from and writes to the same stream.
        c = new XqpGenerateCallContext(this, c, 
          new Construction(c._outputStream,c._outputStream,"showRoot", false, c._code),
          c._outputStream);
        
        return c ;

    }
    
    
    
    public GenerateCallContext createEndObjects(GenerateCallContext gcc)
    {
        XqpGenerateCallContext c = (XqpGenerateCallContext)gcc;
        
        
        c = new XqpGenerateCallContext(this, c, (Iterator)(new Unfold(c._outputStream, c._code)), c._outputStream);
        return c;
    }

 
    public GenerateCallContext createChildrenFromXPath(GenerateCallContext gcc,
                                                  short stream,
                                                  String xpath)
    {
        XqpGenerateCallContext c = (XqpGenerateCallContext)gcc;


        List pathList = PathUtils.getPathAsList(xpath);

        int len = pathList.size();
        // Each step becomes a Child iterator on the given stream. A predicate is dropped only when
        // '[' is not the first character, and a leading @ is dropped, so b[2] becomes b and @c
        // becomes c.
        for (int i = 0; i < len; i++)
        {
            String name = (String)pathList.get(i);

            int bracket = name.indexOf('[');
            if (bracket > 0)
            {
                // Strip off predicate
                name = name.substring(0, bracket);
            }
            // Strip off the @ for an attribute
            if (name.startsWith("@"))
                name = name.substring(1);

                 
            Iterator it = (Iterator)new Child(stream, name, (short)1,c._code) ;
          
            c = new XqpGenerateCallContext(this, c, it, stream);
        }

        return c;
    }

    /**
     * Both overloads report through Util.impossible, with the message prefixed by "Execution
     * error".
     */
    public void error(Iterator func, String message)
    {
        Util.impossible("Execution error: " + message);
    }

    public void error(String message)
    {
        error(null, message);
    }    
    
    
    /**
     * Adds nothing between sibling children; the incoming context is returned.
     */
    public GenerateCallContext generateSubclassSeparator(
	CodeGenBaseNode prevChild, 
	CodeGenBaseNode nextChild, 
	GenerateCallContext gcc)
	{

		XqpGenerateCallContext c = (XqpGenerateCallContext)gcc;
		return c;
	} 

    /**
     * A context with no code, no parent and stream 0.
     */
    public GenerateCallContext createGenCallContext() {
        return new XqpGenerateCallContext(this, null, null, (short)0) ;
    }

}
