/*
 * Writes JSON text from the SAX element events of a mapped output tree, serving as content handler
 * and Serializer for the JSON representation. startElement writes the separator, opening brace or
 * bracket and member key, characters writes the value, and endElement closes strings, arrays and
 * objects. endDocument closes what the last top-level element left open and then closes the
 * output. Punctuation depends on shared state: _prevElem records the element last ended at each
 * depth, so a repeated element continues an open array. _endedElem, _mixedElems, _indent and the
 * quote flags carry what earlier events wrote.
 */
package com.valtano.transform.rep.json;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.rep.json.tokener.JSONObject;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.JsonRepRuntimeImpl;
import com.valtano.util.Serializer;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.runtime.api.JavaObjectResult;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class JsonWriter extends ElemLookupFilter implements JsonIO, Serializer
{

	private static final Log _log = LoggerSupport.makeLogger();

	/**
	 * Takes precedence over _outputStream in write when both are set.
	 */
	private Writer _writer;
	private OutputStream _outputStream;

	private boolean _ignoreWhitespace;

	protected JsonRepRuntimeImpl _repNode;

	protected IoRuntime _ioRuntime;

	protected ExecutionStatusInternal _results;

	protected boolean _seenOutput = true;
	/**
	 * Cleared once a member's key and colon are written and set again by the next non-blank write;
	 * if still clear when the element ends, null is written as the value.
	 */
	protected boolean _seenPairValue = true;
	/**
	 * Set when the first top-level element is named Root; getAdjustedStackDepth then subtracts one
	 * more level.
	 */
	protected boolean _seenRoot;

	/**
	 * Indexed by adjusted stack depth: the element that last ended at that depth, cleared for
	 * deeper levels when a new element starts there.
	 */
	protected ArrayList<RuntimeElemNode> _prevElem;
	/**
	 * The element whose endElement ran most recently; used to tell whether a child's array or
	 * object is still open.
	 */
	protected RuntimeElemNode _endedElem;
	protected ArrayList<RuntimeElemNode> _firstChildElemWritten;

	/**
	 * Elements carrying jsonMixed, collected as they start; they get brackets but no closing brace
	 * of their own, and their named children are wrapped in separate objects.
	 */
	protected Set<RuntimeElemNode> _mixedElems;

	/**
	 * Nesting level, raised per written start and lowered per end; the indent helpers receive
	 * twice this value.
	 */
	protected int _indent;
	
	protected static final int INDENT_AMOUNT = 1;
	
	/**
	 * Set when a named member starts and cleared by text or a nil value; if still set at the end,
	 * a required element of a quoted type gets "" as its value.
	 */
	protected boolean _emitEmptyQuotes = false;

	/** A string value is open: text was written into it and its closing quote was not */
	protected boolean _quoteOpen;
	
	/**
	 * When false, the newline, indent and space helpers write nothing, giving compact output.
	 */
	protected final boolean _isPrettyPrint;

	public JsonWriter(ExecutionStatusInternal results, JsonRepRuntimeImpl re, IoRuntime ioRuntime, MapExecutionContextInternal ec,
			Writer writer, RuntimeElemNode rootElem, boolean isPrettyPrint)
	{
		super(rootElem, ec, false);

		_results = ec.getExecutionStatusInternal();
		_repNode = re;
		_ioRuntime = ioRuntime;

		// A null writer leaves output unset here; setResult or the setters supply it later.
		if (writer != null) {
			setOutputCharStream(writer);
		}
		_ignoreWhitespace = false;

		_prevElem = new ArrayList<>();
		_firstChildElemWritten = new ArrayList<>();
		_mixedElems = new HashSet<>();

		_isPrettyPrint = isPrettyPrint;
	}

	/* Begin implementation of SAX methods */

	public void endDocument() throws SAXException
	{
		super.endDocument();
		try {
			// The root element's endElement returns early, so the last top-level member's array
			// and the outer object brace are closed here.
			if (_endedElem != null && needsArrayBrackets(_endedElem)) {
				writeSpace();
				write("]");
			}
			writeNewLineAndIndent(_indent);
			// The brace is left out only when the last element is an anonymous child of a mixed
			// parent, matching startElement, which opened none for it.
			if (_endedElem != null && (!_mixedElems.contains(_endedElem.getParentBaseNode()) || needsCurlyMixed(_endedElem))) {
				write("}");
			}
			if (_writer != null) {
				_writer.close();
			}
			else if (_outputStream != null) {
				_outputStream.close();
			}
		}
		catch (IOException e) {
			throw new SAXException(e);
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException
	{
		// Check if we need to ignore a sub tree

		if (_ignoreCount > 0) {
			return;
		}

		if (_stack.size() == 0 && localName.equals("Root")) {
			_seenRoot = true;
		}

		if (MapOutputContentHandler.isShowRoot(_stack, localName)) {
			// We ignore the Root only if is the first child of the actual root
			return;
		}

		// Captured before super.startElement pushes the new element, so it is the parent's stack
		// entry.
		ElemLookupFilter.StackElem parentSe = (_stack.size() > 0) ? _stack.peek() : null;

		super.startElement(uri, localName, qName, atts);

		RuntimeElemNode elemNode = getCurrentElem();

		if (elemNode == null) {
			// optional element that didn't occur
			return;
		}
		if (_rootElem.equals(elemNode)) {
			// We ignore the root node
			return;
		}

		//
		// Checking for some previous states
		//
		boolean isFirstChild = parentSe != null && parentSe._childrenSeen == 1;
		boolean isArrayInArray = isArrayInArray(elemNode);
		boolean isJsonMixed = isJsonMixed(elemNode);
		boolean isAnonElem = isAnonElemName(localName);

		String attrJsonName = atts.getValue("urn:valtano:rep:json", "jsonName");
		String attrNilValue = atts.getValue("http://www.w3.org/2001/XMLSchema-instance", "nil");

		if (isJsonMixed) {
			_mixedElems.add(elemNode);
		}

		//
		// Writing
		//
		RuntimeElemNode prevElem = null;
		int depth = getAdjustedStackDepth();
		// prevElem is the element last ended at this depth under the current parent; slots from
		// this depth down are cleared so the new element's children start empty.
		if (_prevElem.size() > depth) {
			prevElem = _prevElem.get(depth);
			int len = _prevElem.size();
			for(int i=depth; i<len; i++) {
				_prevElem.set(i, null);
			}
		}
		// A different element follows one written as an array, so that array is closed first.
		if (prevElem != elemNode && prevElem != null && needsArrayBrackets(prevElem)) {
			writeSpace();
			write("]");
		}
		if (!isFirstChild) {
			write(",");
		}
		// Same element as the previous sibling means a repeated occurrence continuing the open
		// array: no key, only comma and space. Two item elements with texts 1 and 2 give
		// {"item":[1,2]} in compact mode, the ']' and '}' written by the parent's endElement or by
		// endDocument.
		if (prevElem != elemNode) {
			// A new line precedes each new member, except the first child of a root-based parent
			// and arrays inside arrays.
			if (parentSe != null && !isArrayInArray && (!parentSe.getBaseNode().isRoot() || !isFirstChild)) {
				writeNewLineAndIndent(0);
			}
			if (isArrayInArray) {
				writeSpace();
			}
			else {
				writeIndent(_indent * 2);
			}
			// An object opens at the first child of a non-mixed parent, and each named child of a
			// mixed parent gets its own object; otherwise two spaces line up under the '{ ' above.
			boolean b1 = isFirstChild && !_mixedElems.contains(elemNode.getParentBaseNode());
			if (b1 || needsCurlyMixed(elemNode)) {
				if (!isArrayInArray) {
					write("{");
				}
				else {
					// For an array inside an array a bracket on its own line replaces the brace.
					writeNewLineAndIndent(_indent * 2);
					write("[");
				}
				writeSpace();
			}
			else if (!isArrayInArray) {
				writeSpaces(2);
			}
			if (!isAnonElem) {
				// A member is named by the element's name, not by its name in XML (xpathName)
				if (localName.equals(elemNode.getXpathName())) {
					localName = elemNode.getName();
				}

				RuntimeElemNode suffixElem = elemNode.getAttribute("jsonSuffix");
				if (suffixElem != null) {
					// The suffix length is cut from the end: with name price_s and suffix default
					// _s, 7 - 2 = 5 characters give price.
					localName = localName.substring(0, localName.length() - suffixElem.getDefaultValue().length());
				}

				if (!isArrayInArray) {
					write("\"");
					// A jsonName attribute overrides the element name as the key.
					write(attrJsonName != null ? attrJsonName : localName);
					write("\"");
					writeSpace();
					write(":");
					_seenPairValue = false;
					writeSpace();
				}
				_emitEmptyQuotes = true;
			}
			// The array opens only at the first occurrence; later occurrences take the else
			// branch.
			if (needsArrayBrackets(elemNode) && !isArrayInArray) {
				write("[");
				writeSpace();
			}
		}
		else {
			writeSpace();
		}
		// An xsi:nil attribute writes null and cancels the empty-string default.
		if (attrNilValue != null) {
			write("null");
			_emitEmptyQuotes = false;
		}

		_indent++;
		_seenOutput = false;
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (MapOutputContentHandler.isShowRoot(_stack, localName)) {
			// We ignore the Root only if is the first child of the actual root
			return;
		}

		RuntimeElemNode elemNode = getCurrentElem();

		if (elemNode == null) {
			// optional element that didn't occur
			return;
		}
		if (_rootElem.equals(elemNode)) {
			// We ignore the root node
			return;
		}

		// Read before super.endElement, from the element that ended just before this one.
		boolean isPreArrayInArray = isArrayInArray(_endedElem);
		int depth = getAdjustedStackDepth();

		super.endElement(uri, localName, qName);

		// Closes the string that characters opened.
		if (_quoteOpen) {
			write("\"");
			_quoteOpen = false;
		}
		if (_emitEmptyQuotes) {
			// Only required elements of a quoted type get "" when no text came; other empty
			// members end with null from the check at the end.
			if (elemNode.getOccurMinTimes() > 0) {
				if (needsQuotationMarks(elemNode.getDataType())) {
					write("\"");
					write("\"");
				}
			}
		}

		// A child ended last: the element one level below, whose parent is this element or the
		// structure it inherits from
		if (_endedElem != null && _prevElem.size() > depth + 1
				&& _prevElem.get(depth + 1) == _endedElem) {
			// The child's array is closed, then this element's brace, except for mixed elements or
			// when the child was an array in an array.
			if (needsArrayBrackets(_endedElem)) {
				writeSpace();
				write("]");
			}
			if (!isPreArrayInArray) {
				writeNewLineAndIndent(_indent * 2);
			}
			if (!_mixedElems.contains(elemNode) && !isPreArrayInArray) {
				write("}");
			}
		}
		else if (needsCurlyMixed(elemNode)) {
			writeSpace();
			write("}");
		}

		// Grows the list so the depth slot exists before recording.
		while (_prevElem.size() <= depth) {
			_prevElem.add(null);
		}
		_prevElem.set(depth, elemNode);
		_endedElem = elemNode;

		_indent--;

		// The key was written but nothing non-blank followed, so the member gets null.
		if (!_seenPairValue) {
			write("null");
		}
	}

	private void writeNewLineAndIndent(int indent) throws SAXException
	{
		// Pretty-print only; an indent of 0 gives a bare newline.
		if (_isPrettyPrint) {
			write("\n");
			if (indent > 0) {
				write(Util.indent(indent));
			}
		}
	}

	private void writeIndent(int indent) throws SAXException
	{
		if (_isPrettyPrint && indent > 0) {
			write(Util.indent(indent));
		}
	}

	private void writeSpace() throws SAXException
	{
		writeSpaces(1);
	}

	private void writeSpaces(int n) throws SAXException
	{
		if (_isPrettyPrint) {
			for(int i=0; i<n; i++) {
				write(" ");
			}
			return;
		}
	}

	@Override
	public void characters(char[] ch, int start, int len) throws SAXException
	{
		RuntimeElemNode elemNode = getCurrentElem();
		// No text is written for an absent element or a group container.
		if (elemNode == null || elemNode.isGroupContainer()) {
			return;
		}

		int type = elemNode.getDataType();

		_seenOutput = true;

		if (needsQuotationMarks(type)) {
			// The pieces of one text make one string, escaped; endElement closes it
			if (!_quoteOpen) {
				write("\"");
				_quoteOpen = true;
			}
			// JSONObject.quote adds surrounding quotes; they are stripped so successive calls
			// append to one open string.
			String quoted = JSONObject.quote(new String(ch, start, len));
			write(quoted.substring(1, quoted.length() - 1));
		}
		else {
			// Other types are written raw, without quotes or escaping.
			write(ch, start, len);
		}
		_emitEmptyQuotes = false;
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		// Written unless _ignoreWhitespace is set; the constructor sets it false.
		if (!_ignoreWhitespace) {
			write(ch, start, length);
		}
	}

	/* Begin other impl methods */

	protected int getAdjustedStackDepth()
	{
		// With a Root wrapper the stack holds one more level: a stack of 3 with Root and a stack
		// of 2 without both give depth 1.
		int adjustAmount = _seenRoot ? 2 : 1;
		return _stack.size() - adjustAmount;
	}

	private boolean isAnonElemName(String localName)
	{
		return localName.startsWith("_anon");
	}

	private boolean isArrayInArray(RuntimeElemNode elemNode)
	{
		if (elemNode != null && elemNode.getAttribute("jsonArrayArray") != null) {
			return true;
		}
		return false;
	}

	private boolean isJsonMixed(RuntimeElemNode elemNode)
	{
		if (elemNode == null) {
			return false;
		}
		// Only group type 1 elements count as mixed, whatever their attributes.
		if (elemNode.getGroupType() != 1) {
			return false;
		}
		if (elemNode.getAttribute("jsonMixed") != null) {
			return true;
		}
		return false;
	}

	protected boolean needsArrayBrackets(RuntimeElemNode elemNode)
	{
		// Unrolled or split map nodes, iterable nodes and mixed nodes are written as arrays.
		if (elemNode instanceof MapElemNode) {
			MapElemNode mapElemNode = (MapElemNode) elemNode;
			if (mapElemNode.isUnrolledOrSplit()) {
				return true;
			}
		}
		if (!elemNode.canIter() && !_mixedElems.contains(elemNode)) {
			return false;
		}
		return true;
	}

	protected boolean needsCurlyMixed(RuntimeElemNode elemNode)
	{
		// Anonymous children of a mixed parent get no braces of their own.
		if (_mixedElems.contains(elemNode.getParentBaseNode())
				&& !isAnonElemName(elemNode.getLocalName())) {
			return true;
		}
		return false;
	}

	protected boolean needsQuotationMarks(int type)
	{
		// Values of these type codes are written as JSON strings; all others are written raw.
		if (type == 2 || 
				Types.isCategory(103, type) || type == 23) {
			return true;
		}
		return false;
	}

	private void write(String s) throws SAXException
	{
		try {
			if (_writer != null) {
				_writer.write(s);
			}
			else if (_outputStream != null) {
				_outputStream.write(s.getBytes(StandardCharsets.UTF_8));
			}
			// Whitespace from indentation does not count as a member value.
			if (!_seenPairValue && s.trim().length() > 0) {
				_seenPairValue = true;
			}
		}
		catch (IOException e) {
			throw new SAXException(e);
		}
	}
	
	private void write(char[] ch, int start, int length) throws SAXException
	{
		try {
			if (_writer != null) {
				_writer.write(ch, start, length);
			}
			else if (_outputStream != null) {
				// Without a Writer, text is encoded as UTF-8 bytes.
				_outputStream.write(String.valueOf(ch,start,length).getBytes(StandardCharsets.UTF_8));
			}
			if (!_seenPairValue && length > 0) {
				_seenPairValue = true;
			}
		}
		catch (IOException e) {
			throw new SAXException(e);
		}
	}

	/* Begin implementation of Serializer methods */

	public void setOutputByteStream(OutputStream outputStream)
	{
		_outputStream = outputStream;
	}

	public void setOutputCharStream(Writer writer)
	{
		// A null writer falls back to standard output.
		if (writer == null) {
			_writer = new OutputStreamWriter(System.out);
		}
		else {
			_writer = writer;
		}
	}

	// Once we do our callbacks, we also support receiving SAX events
	public ContentHandler asContentHandler() throws IOException
	{
		return this;
	}

	// Set the output for this object to write to
	public void setResult(Result result)
	{
		// Takes an OutputStream or Writer wrapped in a JavaObjectResult, or a StreamResult, where
		// the stream is preferred over the writer; any other result goes to Util.impossible.
		if (result instanceof JavaObjectResult) {
			JavaObjectResult javaObjectResult = (JavaObjectResult) result;
			if (javaObjectResult.getObject() instanceof OutputStream) {
				setOutputByteStream((OutputStream) javaObjectResult.getObject());
			}
			else if (javaObjectResult.getObject() instanceof Writer) {
				setOutputCharStream((Writer) javaObjectResult.getObject());
			}
			else {
				Util.impossible("JavaObjectResult object must be either an OutputStream or a Writer");
			}
		}
		else if (result instanceof StreamResult) {
			StreamResult sr = (StreamResult) result;
			if (sr.getOutputStream() != null) {
				setOutputByteStream(sr.getOutputStream());
			}
			else if (sr.getWriter() != null) {
				setOutputCharStream(sr.getWriter());
			}
			else {
				Util.impossible("Only an OutputStream or a Writer are supported here");
			}
		}
		else {
			Util.impossible("Result of type " + result.getClass() + " is not supported");
		}
	}

	public OutputStream getOutputByteStream()
	{
		return null;
	}

	public Writer getOutputCharStream()
	{
		return _writer;
	}
}
