/*
 * Turns a fixed-layout COBOL record stream into SAX events by walking the runtime element tree
 * from the root element. parseSubclass first runs preProcess over the whole tree. That pass
 * registers the counter elements that set array counts, and the element values that choice
 * expressions need. parse then recurses: groups go to sequence or choice handling, and primitives
 * read their maximum size in characters, convert it and emit it as text. Group start tags wait in
 * _startQueue and are emitted only when a primitive beneath them reads data. Each converted
 * primitive value can update array counts and the expression context, which later occurs and
 * choice decisions read.
 */
package com.valtano.transform.rep.cobol;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.DataFormatConverterBinary;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.functions.SetElemPropNode;
import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.CobolRepRuntimeImpl;
import com.valtano.util.ByteLocator;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.xml.transform.SourceLocator;
import org.eclipse.core.runtime.IStatus;

import org.xml.sax.SAXException;

public class CobolReader extends AbstractFileReader implements ByteLocator,
        SourceLocator {
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Named flags passed positionally to the binary converter in characters, so each boolean
     * argument there has a readable name.
     */
    private static final boolean ALREADY_ENCODED = true;
    private static final boolean BIG_ENDIAN = true;
    private static final boolean INPUT = true;

    private static final int MAX_PRIMITIVE_TYPE_LEN = 2048;
    
    private final MapExecutionContextInternal _ec;

    private final RuntimeElemNode _rootElem;

    private final CobolRepRuntimeImpl _repNode;

    private final RuntimeEngineInternal _runtime;

    private final DataFormatConverterBinary _dfConverter;

    protected String _namespacePrefix;

    // The current offset in the file.
    private long _offset;

    /**
     * Holds the raw characters of one primitive at a time; it is reused for every primitive.
     */
    private char[] _pBuffer = new char[MAX_PRIMITIVE_TYPE_LEN];

    /**
     * Maps a counter element to every array element whose occurrence count its value sets.
     */
    private final Map<RuntimeElemNode, Set<RuntimeElemNode>> _odoSubjects;
    
    /**
     * Collects the element values that choice alternatives' expressions are evaluated against.
     */
    private final CobolExecuteContext _exprContext;
    
    /**
     * Sequences entered but not yet emitted, outermost first, so flushing in FIFO order opens
     * start tags in nesting order.
     */
    private final Queue<RuntimeElemNode> _startQueue;
    
    /**
     * Sequences whose start tag has been emitted and whose end tag is still owed when their
     * parseSequence returns.
     */
    private final Set<RuntimeElemNode> _endQueue;
    
    /**
     * Current occurrence count per array, overriding the element's declared maximum; entries start
     * at 0 when registered.
     */
    private final Map<RuntimeElemNode, Integer> _odoOccurs;

    public CobolReader(CobolRepRuntimeImpl repNode, IoRuntime ioRuntime,
            MapExecutionContextInternal ec, RuntimeElemNode rootElem) {
        super(ec.getExecutionStatusInternal());
        _ec = ec;
        _dfConverter = _ec.getDataFormatConverterBinary();
        _ioRuntime = ioRuntime;
        _runtime = repNode == null ? null : (RuntimeEngineInternal)repNode.getRuntime();
        _repNode = repNode;
        _encoding = repNode.getEncodingOrDefault();
        _rootElem = rootElem;
        _namespacePrefix = _ioRuntime.getNamespacePrefix(CobolRepNode.REP_NAMESPACE_COBOL);
        _odoSubjects = new HashMap<RuntimeElemNode, Set<RuntimeElemNode>>();
        _odoOccurs = new HashMap<RuntimeElemNode, Integer>();
        _exprContext = new CobolExecuteContext();
        _startQueue = new LinkedList<RuntimeElemNode>();
        _endQueue = new HashSet<RuntimeElemNode>();
    }

    @Override
    public boolean isLocatorAccurateAtStartElem() {
        return false;
    }

    @Override
    public boolean isInitialLocatorAccurate() {
        return true;
    }

    @Override
    public void parseSubclass() throws IOException, SAXException {
        if (_log.isDebugEnabled()) {
            _log.debug("Parsing " + _rootElem.getName() + " started");
        }
        final long startTime = System.currentTimeMillis();
        _contentHandler.startPrefixMapping(_namespacePrefix,
                CobolRepNode.REP_NAMESPACE_COBOL);
        preProcess(_rootElem);
        parse(_rootElem);
        _contentHandler.endPrefixMapping(_namespacePrefix);
        final long endTime = System.currentTimeMillis();
        if (_log.isDebugEnabled()) {
            _log.debug("Parsing " + _rootElem.getName() + " end. Duration "
                    + (endTime - startTime) + "ms");
        }    
    }

    @Override
    protected boolean processBuffer(int c) throws SAXException, IOException {
        // Returns false for every character; this reader reads through parseSubclass instead.
        return false;
    }

    @Override
    public int getOffset() {
        // Clamps to int range; for example an offset of 3,000,000,000 reports 2147483647.
        return _offset > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)_offset;
    }

    public boolean isByteLocator() {
        return true;
    }

    @Override
    public int getColumnNumber() {
        return getOffset();
    }

    /**
     * Returns true once input is exhausted. Callers then stop reading siblings and further
     * occurrences, so end of input ends the whole walk.
     */
    private boolean parse(RuntimeElemNode pElem) throws IOException, SAXException {
        boolean eof = false;
        int occurs = getOccurs(pElem);
        for (int i = 0; i < occurs; i++) {
            long startOffset = _offset;
            if (pElem.isGroupContainer()) {
                eof = parseGroup(pElem);
            } else {
                eof = parsePrimitive(pElem);
            }
            if (eof) {
                break;
            }
            // An unbounded repeat that read nothing would read nothing again, so stop here.
            if (occurs == Integer.MAX_VALUE && _offset == startOffset) {
                break;
            }
        }
        return eof;
    }

    private boolean parsePrimitive(RuntimeElemNode pElem)
        throws IOException, SAXException {
        // Always reads getMaxSize characters. A short read above zero still emits the element, and
        // _offset and the converter both use len rather than the count actually read.
        int len = pElem.getMaxSize();
        if (readFully(_reader, _pBuffer, 0, len) <= 0) {
            return true;
        }
        // Ancestor groups are only started once data for them is actually present
        while (!_startQueue.isEmpty()) {
            RuntimeElemNode ancestor = _startQueue.remove();
            start(ancestor);
            _endQueue.add(ancestor);
        }
        start(pElem);
        characters(pElem, len);
        end(pElem);
        return false;
    }
    
    /**
     * Example: a declared maximum of -1 means unbounded (Integer.MAX_VALUE). If the element is an
     * array whose counter was read as 3, _odoOccurs returns 3 instead. Before its counter is read,
     * such an array has 0 and is skipped entirely.
     */
    private int getOccurs(RuntimeElemNode pElem) {
        int occurs = pElem.getOccurMaxTimes() == -1 ? Integer.MAX_VALUE
                : pElem.getOccurMaxTimes();
        if (_odoOccurs.containsKey(pElem)) {
            occurs = _odoOccurs.get(pElem);
        }
        return occurs;
    }

    private boolean parseGroup(RuntimeElemNode pElem)
        throws IOException, SAXException {
        // Any group type other than these two records error 1502 and returns true, which the
        // callers treat like end of input and stop parsing.
        switch (pElem.getGroupType()) {
        // sequence
        case 1:
            return parseSequence(pElem);
        // choice
        case 2:
            return parseChoice(pElem);
        default: 
            reportError(pElem, 
                    1502);
            return true;
        }
    }
    
    private boolean parseSequence(RuntimeElemNode pElem)
        throws IOException, SAXException {
        boolean eof = false;
        // Queues the start tag instead of emitting it, so a sequence is written only if some
        // primitive inside reads data.
        _startQueue.add(pElem);
        int len = pElem.getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            eof = parse((RuntimeElemNode)pElem.getReadOnlyChildAt(i));
            if (eof) {
                break;
            }
        }
        // If no child read data, the entry is still queued and is removed silently, so the
        // sequence leaves no element in the output.
        if (_endQueue.contains(pElem)) {
            end(pElem);
            _endQueue.remove(pElem);            
        } else {
            _startQueue.remove(pElem);
        }
        return eof;
    }
    
    private boolean parseChoice(RuntimeElemNode pElem)
        throws IOException, SAXException {
        boolean eof = false;
        int len = pElem.getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            // Alternatives with no expression in slot 3 are never chosen. If none evaluates true,
            // nothing is read and false is returned.
            RuntimeElemNode alt = (RuntimeElemNode)pElem.getReadOnlyChildAt(i);
            // The first alternative whose expression evaluates to true is parsed
            ExprNode expr = alt.getExpr(3);
            if (expr != null) {
                boolean isPresent = expr.executeBoolean(null, _exprContext);
                if (isPresent) {
                    eof = parse(alt);
                    break;
                }
            }
        }
        return eof;
    }

    /**
     * Every element is emitted without attributes, in the COBOL namespace, under the prefix
     * registered in parseSubclass.
     */
    private void start(RuntimeElemNode pElem) throws SAXException {
        _contentHandler.startElement(CobolRepNode.REP_NAMESPACE_COBOL,
                pElem.getLocalName(), _runtime.getPrefixedName(
                        _namespacePrefix, pElem.getLocalName()),
                XmlUtils.EMPTY_ATTR);
        if (_log.isDebugEnabled()) {
            _log.debug("Started " + pElem.getName() + ". At offset=" + _offset
                       + ". MinSize=" + pElem.getMinSize() + ". MaxSize=" + pElem.getMaxSize()
                       + ". OccurMinTimes=" + pElem.getOccurMinTimes() 
                       + ". OccurMaxTimes=" + pElem.getOccurMaxTimes());
        }        
    }

    private void end(RuntimeElemNode pElem) throws SAXException {
        _contentHandler.endElement(CobolRepNode.REP_NAMESPACE_COBOL,
                pElem.getLocalName(), _runtime.getPrefixedName(
                        _namespacePrefix, pElem.getLocalName()));
        if (_log.isDebugEnabled()) {
            _log.debug("Ended " + pElem.getName());
        }        
    }

    private void characters(RuntimeElemNode pElem, int len) throws SAXException {
        // Converts len raw characters into the converter's output buffer, which is then read back
        // with outlen as its length.
        int outlen = _dfConverter.convert(
                ALREADY_ENCODED,
                _pBuffer,
                0,
                len,
                pElem.getMinSize(),
                pElem.getDataType(),
                pElem.getDataFormat(),
                pElem.getName(),
                _encoding, 
                BIG_ENDIAN, 
                false,
                INPUT,
                pElem.getDecimalPositions() 
                );
        // The offset advances only here, after the start tags are emitted, so start events see the
        // offset of the data's first character.
        _offset += len;
        _contentHandler.characters(_dfConverter.getOutputBuffer(), 0, outlen);
        // Only a registered counter of data-type category 101 updates array counts; the value is
        // parsed as a decimal int.
        if (isODOSubject(pElem)) {
            setODOOccurs(pElem, new String(_dfConverter.getOutputBuffer(), 0, outlen));
        }
        _exprContext.setExprValueIfNeeded(pElem, new String(_dfConverter.getOutputBuffer(), 0, outlen));                
        if (_log.isDebugEnabled()) {
            _log.debug("        " + pElem.getName() + " value=" + new String(_dfConverter.getOutputBuffer(), 0, outlen));
        }        
    }
    
    /**
     * Walks the tree depth-first once before parsing. An expression named SetElementProperty in
     * slot 7 marks this element as an array whose count comes from another element.
     */
    private void preProcess(RuntimeElemNode pElem) {
        ExprNode expr = pElem.getExpr(7);
        if (expr != null && "SetElementProperty".equals(expr.getName())) {
            addODOSubject(pElem, expr);
        }
        expr = pElem.getExpr(3);
        if (expr != null) {
            _exprContext.addElemValues(expr);
        }
        for (int i = 0; i < pElem.getReadOnlyChildCount(); i++) {
            preProcess((RuntimeElemNode)pElem.getReadOnlyChildAt(i));
        }
    }
    
    private void addODOSubject(RuntimeElemNode pElem, ExprNode exprNode) {
        // The SetElementProperty value argument's first child must be an element reference; that
        // referenced element becomes the counter for pElem.
        SetElemPropNode setElemProp = (SetElemPropNode)exprNode.getFunc();
        ExprFuncArgNode argNode = (ExprFuncArgNode)exprNode.getReadOnlyChildAt(setElemProp.getValueProperty());
        ExprRefCommonNode exprElemRefNode = (ExprRefCommonNode)argNode.getReadOnlyChildAt(0);
        addOdoSubject((RuntimeElemNode)exprElemRefNode.getReferencedNode(), pElem);
    }
    
    private boolean isODOSubject(RuntimeElemNode pElem) {
        if (Types.isCategory(101, pElem.getDataType())
                && _odoSubjects.containsKey(pElem)) {
            return true;
        }
        return false;
    }
    
    /**
     * A count that isn't a valid int records error 1501 and leaves the arrays' previous counts
     * unchanged.
     */
    private void setODOOccurs(RuntimeElemNode odoSubject, String occursStr) {
        try {
            int occurs = Integer.parseInt(occursStr);
            for (RuntimeElemNode array : _odoSubjects.get(odoSubject)) {
                _odoOccurs.put(array, occurs);
            }
        } catch (NumberFormatException e) {
            reportError(odoSubject,
                    1501,
                    e);
        }
    }
  
    private void addOdoSubject(RuntimeElemNode odoSubject, RuntimeElemNode array) {
        Set<RuntimeElemNode> arrays = _odoSubjects.get(odoSubject);
        if (arrays == null) {
            arrays = new HashSet<RuntimeElemNode>();
            _odoSubjects.put(odoSubject, arrays);
        }
        arrays.add(array);        
        // Starting at 0 means the array reads nothing if it comes before its counter or the
        // counter never appears.
        _odoOccurs.put(array, 0);
    }
    
    private void reportError(RuntimeElemNode pElem, int errorNum) {
        reportError(pElem, errorNum, null);
    }   
    
    /**
     * Errors go to the execution status as IStatus.ERROR items tied to the element; parsing itself
     * continues unless the caller returns eof.
     */
    private void reportError(RuntimeElemNode pElem, int errorNum, Throwable e) {
        final StatusItemImpl re = _ec.getExecutionStatusInternal().addItem(
                IStatus.ERROR, errorNum);
        re.setupElemError(pElem, pElem.getName());
        if (e != null) {
            re.setException(e);
        }        
    }    
}
