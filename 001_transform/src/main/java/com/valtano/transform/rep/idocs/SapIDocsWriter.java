/*
 * Turns SAX element events from a mapping into IDoc text output. Character data is buffered and,
 * when the next element starts or ends, stored at that field's position in the current segment.
 * Each segment is written to the output writer when its element ends. The first segment is handled
 * as the control segment; after it ends, _state switches to DATA_HEADER and every later segment is
 * a data segment numbered by _segnum. A stack of SegmentLevel entries supplies parent segment
 * numbers and hierarchy levels as loop elements nest. If the root lacks an EDI_DC40 segment, one
 * error is recorded and all later events are ignored.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.Messages;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.util.NullWriter;
import com.valtano.util.Serializer;
import com.valtano.util.Util;
import com.valtano.util.WriterOutputStream;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class SapIDocsWriter extends ElemLookupFilter implements Serializer {
	private static final Log _log = LoggerSupport.makeLogger();
	
	/**
	 * Execution status of the context; only read here, for the debug summary at document end.
	 */
	private final ExecutionStatusInternal _results;

	/**
	 * Null until setResult or a setOutput method runs; startDocument replaces a null with a
	 * NullWriter, so output is then discarded.
	 */
	private Writer _writer;

	/**
	 * Both segments share the same _idoc and environment, and each is reset and reused for every
	 * segment written.
	 */
	private final SapIDocsControlSegment _controlSegment;
	private final SapIDocsDataSegment _dataSegment;
	private final SapIDocsIDoc _idoc;
	 
	/**
	 * Taken from SapIDocsIDoc.getAndIncrementDocnum when the control segment starts, and passed to
	 * the control segment and to every data segment.
	 */
	private int _docnum;
	private int _segnum;
	/**
	 * The bottom entry (0, 2) is pushed at the control segment; the first segment inside each loop
	 * pushes an entry with its own number and the parent's level plus one.
	 */
	private Stack<SegmentLevel> _levelStack;
	/**
	 * Per instance, so each writer's startDocument sets it only for its own document.
	 */
	private boolean _invalidDocument;
	/**
	 * Set when a loop element starts, and cleared once the first segment inside that loop has been
	 * reset.
	 */
	private boolean _loopStarted;
	
	private State _state;

	/** The text of the current element so far */
	private StringBuilder _text;
	
	private enum State {
		CONTROL_HEADER,
		DATA_HEADER,
	}
	
	/**
	 * A parent segment number paired with the hierarchy level used for segments below it.
	 */
	private static class SegmentLevel {
		private final int _psgnum;
		private final int _hlevel;
		
		public SegmentLevel(int psgnum, int hlevel) {
			_psgnum = psgnum;
			_hlevel = hlevel;
		}
		
		public int getPsgnum() {
			return _psgnum;
		}
		
		public int getHlevel() {
			return _hlevel;
		}
		
	}
	
	/**
	 * Both segments are bound to _idoc, which is built from the root element and the IDoc
	 * properties.
	 */
	public SapIDocsWriter(SapIDocsIDocProperties idocProps, MapExecutionContextInternal ec, RuntimeElemNode rootElem) {
		super(rootElem, ec, false);
		_idoc = new SapIDocsIDoc(rootElem, idocProps);
		_results = ec.getExecutionStatusInternal();

		SapIDocsEnvironment environment = new SapIDocsEnvironment(ec);
		_controlSegment = new SapIDocsControlSegment(_idoc, environment);
		_dataSegment = new SapIDocsDataSegment(_idoc, environment);
		
		_levelStack = new Stack<SegmentLevel>();
		
	}

	@Override
	public void startDocument() throws SAXException {
		if (_log.isDebugEnabled()) {
			_log.debug("Start writing document");
		}
		// Each document starts in CONTROL_HEADER, so its first segment becomes the control
		// segment.
		_state = State.CONTROL_HEADER;
		if (_writer == null) {
			_writer = new NullWriter();
		}
		_invalidDocument = false;
		// Without the control segment the document is marked invalid, and super.startDocument is
		// skipped.
		if (!_controlSegment.contains("EDI_DC40")) {
			StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(IStatus.ERROR, 1608);
			re.setText(NLS.bind(Messages.StatusItemImpl_0BA, _rootElem.getName()));
			re.setSide(		         _input);
			_invalidDocument = true;
			return;
		}
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		if (_writer != null) {
			try {
				_writer.close();
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}
		super.endDocument();
		if (_log.isDebugEnabled()) {
			_log.debug("End writing document");
			_log.debug("Results: " + _results.toString());
		}
	}

	@Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
		if (_log.isDebugEnabled()) {
			_log.debug("Start element " + localName);
		}
		if (_invalidDocument) {
			return;
		}
	    // Runs before super.startElement, so buffered text goes to the element that was current
	    // until now.
	    setText();
	    super.startElement(uri, localName, qName, atts);
	    RuntimeElemNode elemNode = getCurrentElem();
	    if (SapIDocsIDoc.isSegment(elemNode)) { 
	    	switch (_state) {
	    		case CONTROL_HEADER:
		    			_segnum = 0;
		    			_levelStack.clear();
		    			_docnum = SapIDocsIDoc.getAndIncrementDocnum();
		    			_levelStack.push(new SegmentLevel(0, 2));
		    			_controlSegment.reset(_docnum);
		    		break;
	    		case DATA_HEADER:
	    				// At level 2 the level is worked out again: canIter of the checked node
	    				// gives 2, otherwise 1. When a loop has just started, the loop's node is
	    				// checked (the parent node of this segment) rather than the segment
	    				// itself. Example: first segment in a loop under the bottom entry (0, 2),
	    				// with _segnum 4: it becomes segment 5 with parent 0, and (5, 3) is pushed
	    				// for segments after it.
	    				SegmentLevel parentLevel = _levelStack.peek();
	    				int level = parentLevel.getHlevel();
	    				if (level == 2) {
		    				RuntimeElemNode checkNode = _loopStarted ? ((RuntimeElemNode)elemNode.getParentBaseNode()) : elemNode;
		    				level = (checkNode.canIter()) ? 2 : 1;
	    				}
	    				// The pre-increment numbers data segments from 1 within each document.
	    				_dataSegment.reset(localName, _dataSegment.getNativeName(elemNode), _docnum, ++_segnum, parentLevel.getPsgnum(), level);
	    				if (_loopStarted) {
	    					_levelStack.push(new SegmentLevel(_segnum, parentLevel.getHlevel() + 1));
	    					_loopStarted = false;
	    				}
		    		break;
	    		default:
	    	}
	    } else if (SapIDocsIDoc.isLoop(elemNode)) {
	    	_loopStarted = true;
	    }
	}

	@Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
		if (_log.isDebugEnabled()) {
			_log.debug("End element " + localName);
		}
		if (_invalidDocument) {
			return;
		}
		// Pending text is stored before super.endElement, while the ending element is still
		// current.
		setText();
		RuntimeElemNode elemNode = getCurrentElem();
		try { 
		    if (SapIDocsIDoc.isSegment(elemNode)) { 
		    	switch (_state) {
		    		case CONTROL_HEADER:
		    				// Once the control segment is written, every later segment is written
		    				// as a data segment.
		    				_controlSegment.write(_writer);
		    				_state = State.DATA_HEADER;
		    			break;
		    		case DATA_HEADER:
		    				_dataSegment.write(_writer);
			    		break;
		    		default:
		    	}
		    } else if (SapIDocsIDoc.isLoop(elemNode)) {
		    	// Drops the entry pushed by the loop's first segment, restoring the enclosing
		    	// loop's parent and level.
		    	_levelStack.pop();
		    }
		} catch (IOException e) {
			throw new SAXException(e);
		}
		super.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int len) throws SAXException {
		if (_invalidDocument) {
			return;
		}
		// The pieces of one text make one value, set when the next element starts or ends
		if (_text == null) {
			_text = new StringBuilder();
		}
		_text.append(ch, start, len);
	}

	/**
	 * Clears the buffer before storing, so each piece of text is stored only once; _state decides
	 * which segment receives it.
	 */
	private void setText() {
		if (_text == null) {
			return;
		}
		RuntimeElemNode elemNode = getCurrentElem();
		String value = _text.toString();
		_text = null;
    	switch (_state) {
			case CONTROL_HEADER:
					setValue(_controlSegment, elemNode, value);
				break;
			case DATA_HEADER:
					setValue(_dataSegment, elemNode, value);
				break;
			default:
		}
	}

	private void setValue(SapIDocsSegment segment, RuntimeElemNode elemNode, String value) {
		// A field without a position in the segment is reported as error 1600, and its value is
		// dropped.
		int pos = _idoc.getPosition(segment.getElemName(), elemNode.getName());
		if (pos == -1) {
			reportError(elemNode, 1600);
			return;
		}
		int type = elemNode.getDataType();
		if (_log.isDebugEnabled()) {
			_log.debug("Set element " + elemNode.getLocalName() + " (" + Types.typeToString(type) + "[" + elemNode.getMaxSize() + "])" + " to value '" + value + "', at position " + pos);
		}
		int convertError = 0;
		// Data type codes pick the converter: 10 to 17 setNUMC, 22 setDEC, 31 setDATS, 32 setTIMS,
		// 3 setRAW, any other setCHAR.
		if (type >= 10 && type <= 17) {
			convertError = segment.setNUMC(value, pos, elemNode.getMaxSize());
		} else if (type == 22) {
			convertError = segment.setDEC(value, pos, elemNode.getMaxSize());
		} else if (type == 31) {
			convertError = segment.setDATS(value, pos, elemNode.getMaxSize());
		} else if (type == 32) {
			convertError = segment.setTIMS(value, pos, elemNode.getMaxSize());
		} else if (type == 3) {
			convertError = segment.setRAW(value, pos, elemNode.getMaxSize());
		} else {
			convertError = segment.setCHAR(value, pos, elemNode.getMaxSize());
		}
		// Converter result 0 means stored; 1, 2 and 3 map to status numbers 1601, 1603 and 1604,
		// and any other value to 1602.
		switch (convertError) {
			case 0:
				break;
			case 1: 
				reportError(elemNode, 1601);
				break;
			case 2:
				reportError(elemNode, 1603);
				break;
			case 3:
				reportError(elemNode, 1604);
				break;
			default:
				reportError(elemNode, 1602);
		}
	}

	private void reportError(RuntimeElemNode pElem, int errorNum) {
		reportError(pElem, errorNum, null);
	}

	/**
	 * Adds an ERROR item to the execution status, tied to the element and its name, with the
	 * exception attached only when one is given.
	 */
	private void reportError(RuntimeElemNode pElem, int errorNum, Throwable e) {
		StatusItemImpl re = _ec.getExecutionStatusInternal().addItem(IStatus.ERROR, errorNum);
		re.setupElemError(pElem, pElem.getName());
		if (e != null) {
			re.setException(e);
		}
	}
	
    /**
     * Accepts only a JavaObjectResult holding an OutputStream or a Writer, or a StreamResult with
     * either set; anything else goes to Util.impossible.
     */
    @Override
    public void setResult(Result result) {
        if (result instanceof JavaObjectResult) {
            JavaObjectResult javaObjectResult = (JavaObjectResult)result;
            if (javaObjectResult.getObject() instanceof OutputStream)
                setOutputByteStream((OutputStream)javaObjectResult.getObject());
            else if (javaObjectResult.getObject() instanceof Writer)
                setOutputCharStream((Writer)javaObjectResult.getObject());
            else
                Util.impossible("JavaObjectResult object must be either an OutputStream or a Writer");
        } else if (result instanceof StreamResult) {
            StreamResult sr = (StreamResult)result;
            if (sr.getOutputStream() != null)
                setOutputByteStream(sr.getOutputStream());
            else if (sr.getWriter() != null)
                setOutputCharStream(sr.getWriter());
            else
                Util.impossible("Only an OutputStream or a Writer are supported here");
        } else
            Util.impossible("Result of type " + result.getClass() + " is not supported");
    }

    
    @Override
    public void setOutputByteStream(OutputStream output) {
        // Uses UTF-8, the encoding of this representation.
        _writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
    }

    @Override
    public OutputStream getOutputByteStream() {
        // Each call wraps the current writer in a new WriterOutputStream.
        return new WriterOutputStream(_writer);
    }

    @Override
    public void setOutputCharStream(Writer output) {
        _writer = output;
    }

    @Override
    public Writer getOutputCharStream() {
        return _writer;
    }
    
    @Override
    public ContentHandler asContentHandler() throws IOException {
        // The writer is its own SAX handler.
        return this;
    }

	@Override
	public RuntimeElemNode getCurrentElem() {
        // Passes a missing current element to Util.impossible, which the callers here rely on
        // instead of checking for null.
        RuntimeElemNode elemNode = super.getCurrentElem();
        if (elemNode == null) {
            Util.impossible("Expected element not found");
        }
        return elemNode;
		
	}
	
	public SapIDocsSegment getCurrentSegmentContainer() {
		// Chosen from _state, so before the control segment ends this returns the control segment.
		return _state == State.CONTROL_HEADER ? _controlSegment : _dataSegment;
	}
}
