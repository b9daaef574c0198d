/*
 * Generates the iterators that build one output element from XQuery-pull streams.
 * generateSubclassBefore allocates a fresh output stream and records it as a kicker that depends
 * on the incoming context's stream. It also picks the stream whose tuples trigger the element and
 * chains a ConstructStart. generateSubclassAfter chains a ConstructEnd on that stream and merges
 * the child elements' streams into it with MergeAfter iterators. The before step must therefore
 * run before the after step, and each child's before step before its parent's after step, because
 * merging reads the child's _outputStream.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenMapElemNode;
import com.valtano.transform.codegen.CodeGenMapElemNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.xqpull.ConstructEnd;
import com.valtano.transform.runtime.xqpull.ConstructStart;
import com.valtano.transform.runtime.xqpull.Iterator;
import com.valtano.transform.runtime.xqpull.MergeAfter;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import org.xml.sax.helpers.AttributesImpl;

public class XqpMapElemNode extends CodeGenMapElemNodeImpl implements
        CodeGenMapElemNode, XqpStreams
{
    private static final Log _log = LoggerSupport.makeLogger();

    protected boolean _optionalLeaf;
    
    /**
       the XQuery algebra stream to which this XqpMapElemNode will emit
    */
    protected short _outputStream;
    
    /**
       the XQuery algebra stream bearing the most comprehensive tuples 
       that will cause this XqpMapElemNode to emit
    */        
    protected short _kickerStream;
    
    /**
     * Set by checkHasChildMapElems during generateSubclassBefore. It is true when some descendant
     * code-gen node is an XqpMapElemNode.
     */
    protected boolean _hasChildMapElems;

    /**
     * Number of child streams merged so far in generateSubclassAfter; it picks each merge's target
     * level and position.
     */
    protected int _outputCount;

    /**
     * Context after the element end and all merges, kept once generateSubclassAfter finishes.
     */
    protected XqpGenerateCallContext _gcc;

    public XqpMapElemNode(BaseTypeNode baseTypeNode)
    {
        super(baseTypeNode);
        _nodeType = "MapElem";
    }

    public short getStream() { return _outputStream; }
    

    public boolean isOptionalLeaf() { return _optionalLeaf; }

    public void setOptionalLeaf(boolean optionalLeaf) 
    { 
        _optionalLeaf = optionalLeaf; 
    }


    /**
     * Looks up the code-gen node generated for mapElemNode, then walks up from it, itself
     * included, to the first XqpMapElemNode and returns that node's _outputStream. It returns -1
     * when nothing is mapped or no node on the chain is an XqpMapElemNode.
     */
    static short  getEnclosingMapElemInputStream(CodeGenContext codectx,
          MapElemNode mapElemNode )
    {
        CodeGenBaseNode cgnode = null ;
      
        cgnode = (CodeGenBaseNode)codectx._codeGen._mapElemToCg.get(mapElemNode) ; 
        
        while (cgnode != null) {
            if (cgnode instanceof XqpMapElemNode) {
                return ((XqpMapElemNode)cgnode)._outputStream;
            }
            cgnode = (CodeGenBaseNode)cgnode.getParentBaseNode() ;
        } 

        return -1 ;
        
    }


    protected GenerateCallContext generateSubclassBefore(CodeGenContext codectx,
                                                         GenerateCallContext gcc)
    {
        // Should this happen - apparently so ... - but why??      
        
        if (!appearsInDocument( getMapElemNode() )) {
            return gcc ; 
        }
        
        XqpGenerateCallContext c = (XqpGenerateCallContext)gcc;
        XqpRuntimeContext x = (XqpRuntimeContext)codectx;
        XqpGenerateCallContext ec = (XqpGenerateCallContext)codectx.getCurrentContextElem()._gcc ;

        // Streams are numbered in allocation order from the runtime context's counter.
        _outputStream = x.newStream() ;

        // The new stream is fed from the incoming chain's stream, and kickers() follows this link
        // upward.
        x._dependencies.set(_outputStream,c._outputStream) ; 
        
        x._kickers.set(_outputStream) ;
        
        // The nearest visible XqpMapElemNode ancestor, else the outermost one met, else null.
        XqpMapElemNode pm = null;
        BaseNode n = getParentBaseNode();
        while (n != null)
        {
            if (n instanceof XqpMapElemNode)
            {
                pm = (XqpMapElemNode)n;
                if (pm.getMapElemNode().isVisible())
                    break;
            }
            n = n.getParentBaseNode();
        }

        MapElemNode currentContextMapElemNode = codectx.getCurrentContextElem()._outMapElem ;

        boolean onlyEndTuple = false ;

        // The && binds tighter than ||. So the context element's stream kicks this element when
        // there is no parent element, or when the parent is a strict ancestor of the current
        // context element. Otherwise the parent's own stream kicks it; for example, a parent that
        // is itself the context element kicks with its own stream.
        if (pm == null || (pm._mapElemNode.isAncestorOf( currentContextMapElemNode ))
                && pm._mapElemNode != currentContextMapElemNode) {

            onlyEndTuple = true ;

            _kickerStream = ec._outputStream ;
        } else {
            _kickerStream = pm._outputStream ;
        }
        
        // Always restricted to the end tuple
        onlyEndTuple = true ; 


        _hasChildMapElems = false ;
        
        checkHasChildMapElems(this) ;

        // The last argument links the start iterator onto the incoming chain, making it the new
        // head.
        ConstructStart c1 = new ConstructStart(
                                               _outputStream,
                                               _kickerStream,
                                               getMapElemNode().getNamespaceUri(), 
                                               getMapElemNode().getLocalName(),
                                               codectx._codeGen.getElemName(getMapElemNode()),
                                               getMapElemNode().getElemType() == ElemNode.ELEM_ATTRIBUTE,
                                               c._code); 

        c1._onlyEndTuple = onlyEndTuple ;

        // As in the XQuery code, the element that opens an output names its writer (the
        // remembered node) in an attribute for the map's output handler
        int io = codectx._codeGen.getMapRuntime().getRememberedNodeIndex(2,
            ElemNode.getVisiblePathWithNamespaces(getMapElemNode()));
        // -1 means no remembered node matches this element's visible path, and no attribute is
        // added.
        if (io != -1) {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", MapElemNode.ATTR_EXPR_IO, MapElemNode.ATTR_EXPR_IO, "CDATA",
                Integer.toString(io));
            c1._attributes = atts;
        }
        
        c = new XqpGenerateCallContext(x, c, c1, _outputStream);

        return c;
    }
    
    /**
     * Depth-first search that stops descending at an XqpMapElemNode and returns at that level. A
     * true result therefore means some descendant is an XqpMapElemNode.
     */
    private void checkHasChildMapElems(CodeGenBaseNode cgnode) {
        int len = cgnode.getChildCount() ;

        for (int i = 0; i < len; i++) {
            CodeGenBaseNode c = (CodeGenBaseNode)cgnode.getChildAt(i) ;
            if (c instanceof XqpMapElemNode) {
                _hasChildMapElems = true ;
                return ; 
            } else {
                checkHasChildMapElems(c);
            }
        }
    }


    
    protected GenerateCallContext generateSubclass(CodeGenContext codectx,
            GenerateCallContext gcc)
    {

        return gcc;
    }

    protected GenerateCallContext generateSubclassAfter(CodeGenContext codectx,
            GenerateCallContext gcc)
    {
        // Should this happen - apparently so ... - but why??
        if (!appearsInDocument( getMapElemNode() )) {
            return gcc  ;
        }

        XqpGenerateCallContext c = (XqpGenerateCallContext)gcc;
        XqpRuntimeContext x = (XqpRuntimeContext)codectx;

        // The end iterator and every merge target the stream opened in generateSubclassBefore.
        short consOutput = _outputStream ;

        Iterator c1 = (Iterator)new ConstructEnd(consOutput,
                                              getMapElemNode().getNamespaceUri(),
                                              getMapElemNode().getLocalName(),
                                              codectx._codeGen.getElemName(getMapElemNode()),
                                              getMapElemNode().getElemType() == ElemNode.ELEM_ATTRIBUTE,
                                              c._code) ;  
        
        c = new XqpGenerateCallContext(x, c, c1, consOutput);
        
        //////////////////////////////////////////
        // Merge subordinates
        ///////////////////////////////////////////

        XqpMapElemNode pm = null;
        BaseNode n = getParentBaseNode();
        while (n != null)
        {
            if (n instanceof XqpMapElemNode)
            {
                pm = (XqpMapElemNode)n;
                if (pm.getMapElemNode().isVisible())
                    break;
            }
            n = n.getParentBaseNode();
        }

        // Reset before merging so that the first merged child gets level 0.
        _outputCount = 0;
        c = (XqpGenerateCallContext)mergeSubordinates(codectx, consOutput, this, c) ;
        
        _gcc = c ;

        return c;
    }

    /**
     * Walks pmeNode's children in order and chains one MergeAfter for each child element that
     * appears in the document, merging its stream into consOutput. For a child element that does
     * not appear, it recurses into that child, so the child's own children merge straight into
     * consOutput. _outputCount belongs to this node and keeps rising across such recursions.
     */
    protected GenerateCallContext mergeSubordinates(CodeGenContext codectx,
                                                    short consOutput,
                                                    XqpMapElemNode pmeNode,
                                                    GenerateCallContext gcc)
    {
       	XqpGenerateCallContext c = (XqpGenerateCallContext)gcc;
        XqpRuntimeContext x = (XqpRuntimeContext)codectx;

        int len = pmeNode.getChildCount();

        for (int i = 0; i < len; i++)
        {
            BaseNode n = pmeNode.getChildAt(i);
            if (n instanceof CodeGenExprNodeImpl && n.getChildCount() > 0)
            {
                // Change the node to the Value node from the expression; a value of a leaf has
                // none and emits on this element's stream itself
                n = n.getChildAt(0);
            }
            if (n instanceof XqpMapElemNode)
            {
                XqpMapElemNode pme = (XqpMapElemNode)n;

                if (!appearsInDocument(pme._mapElemNode)) {
                    c = (XqpGenerateCallContext)mergeSubordinates(codectx, consOutput, pme, c) ;
                } else {
	                // Zero is the field's default, and when createTopLevelObjects runs first,
	                // stream 0 is its Kick. Zero here therefore means the child's
	                // generateSubclassBefore allocated no stream.
	                if (pme._outputStream == 0) {
	               		Util.impossible("Output stream zero for: "+pme) ;
	                }

                    int targetLevel;
                    int targetPosition;

                    // The first child merges at level 0, position 0, after the element's open; a
                    // later child merges at level 1, before its close, so after every copy of the
                    // children merged before it.
                    if (_outputCount==0) {
                        targetLevel = 0 ;
                        targetPosition = 0 ;
                    } else {
                        targetLevel = 1 ;
                        targetPosition = _outputCount-1 ;
                    }
    
    
                    // With three merged children the (level, position) pairs are (0,0), (1,0) and
                    // (1,1).
                    MergeAfter mc = new MergeAfter(
    						consOutput, 
    						pme._outputStream, 
    						targetLevel,
    						targetPosition,
    						c._code);
                    
                    // Each merge becomes the new chain head and still writes to consOutput.
                    c = new XqpGenerateCallContext(x, c, (Iterator) mc,
                            consOutput);
                    _outputCount++;
                }
            }
        }

        return c;
    }

}
