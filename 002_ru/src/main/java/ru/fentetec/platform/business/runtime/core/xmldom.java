/*
 * Parses XML text, CLOB or BLOB content into W3C DOM documents, lets callers navigate and edit
 * nodes, and writes nodes back out as text, bytes, CLOBs or files. Every DOM object lives inside a
 * handle, and results come back through output wrapper arguments. newparser stores a factory and
 * builder pair in a parser handle. The parsebuffer overloads use that pair, and along the way they
 * record on the handle the detected charset and whether an XML declaration was present. The write
 * methods set an encoding flag on the handle that their own later steps read to decide whether to
 * strip the encoding attribute from the declaration. Text is moved between strings and bytes one
 * byte per character through ISO-8859-5.
 */
package ru.fentetec.platform.business.runtime.core;

import com.sun.org.apache.xerces.internal.dom.ParentNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.DbmsLob;
import ru.fentetec.platform.core.runtime.util.StringLibrary;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Implements the xrc_xml operations on top of JAXP parsing and serialization. Most public
 * operations return nothing and report results by assigning to handle, Varchar2, Number, Blob or
 * Clob arguments.
 */
public class xmldom extends xrc_xml
{

	private static final long			serialVersionUID	= 1L;
	/**
	 * Used only for debug and trace output of the chosen encodings and the serialized bytes.
	 */
	private static final ILogger		log					= Logger.getLogger(xmldom.class);
	/**
	 * Drives both DTD validation and loading of the external DTD when newparser builds its
	 * factory, so findDoctype or setValid must run before newparser to have any effect.
	 */
	@SuppressWarnings("unused")
	private boolean						valid				= false;

	/**
	 * Creates the factory and builder pair for a parser handle; if any step throws, the handle is
	 * set to null so later calls take their null-handle branches.
	 */
	@Override
	public void newparser(final ru.fentetec.platform.business.runtime.core.xrc_xmldom.handle id)
	{

		DocumentBuilderFactory factory;
		try
		{
			factory = DocumentBuilderFactory.newDefaultInstance();
			factory.setValidating(this.valid);
			// Tied to the valid flag: with it false, the parser does not load the external DTD
			// named in a DOCTYPE.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", this.valid);
			factory.setIgnoringElementContentWhitespace(true);
			// Entity references are kept as EntityReference nodes instead of being replaced by
			// their text.
			factory.setExpandEntityReferences(false);
			// The Locals object stored here is what every other method casts the handle value to,
			// so this must happen before the resolver is attached.
			id.assign(new xrc_xml.Locals(factory, factory.newDocumentBuilder()));
			((xrc_xml.Locals) id.getValue()).getParser().setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException
				{
					// Answers every external entity or DTD lookup with an empty reader, so no
					// resource outside the buffer is ever read.
					InputSource source = new InputSource();
					source.setCharacterStream(new StringReader(""));
					return source;
				}
			});
			// Calls setvalidationmode with 0, which sets the factory's validating flag to false
			// after the builder was made from it.
			setvalidationmode(id, new Number(0));
		}
		catch (Exception e)
		{
			id.assign(null);
		}
	}

	@Override
	public void setvalidationmode(final xrc_xmldom.handle id, final Number validating)
	{
		if (id.isNull().booleanValue())
		{
			return;
		}

		xrc_xml.Locals locals = (xrc_xml.Locals) id.getValue();
		// Only the factory flag changes; under JAXP a DocumentBuilder keeps the settings that were
		// in effect when it was created, so this affects only builders made later from this
		// factory.
		locals.getFactory().setValidating(validating.gt(0).booleanValue());

	}

	/**
	 * Text entry point: works out the charset and declaration flag from the text itself, turns the
	 * text into bytes in that charset and passes them to the byte-level parse.
	 */
	@Override
	public void parsebuffer(xrc_xmldom.handle id, Varchar2 doc, Varchar2 err)
	{
		// If doc is null or conversion fails, this empty array is what the parser receives.
		byte[] bytes = new byte[0];
		if (doc != null && !doc.isNull_booleanValue())
		{
			try
			{
				id.setCurEncoding(getCharset(doc.getValue()));
				id.setDeclaration(getDeclaration(doc.getValue()));
				bytes = new String(doc.getValue().getBytes("ISO-8859-5"), id.getCurEncoding()).getBytes(id.getCurEncoding());

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		parsebuffer(id, bytes, err);
	}

	/**
	 * Searches the whole text, not just the prolog, for the first encoding= value and maps it to a
	 * Java charset name. For example, encoding="Windows-1251" gives the group Windows-1251, which
	 * is lowercased and returned as WINDOWS-1251. Unlisted names, or text with no encoding, fall
	 * back to ISO-8859-5.
	 */
	private String getCharset(final String charset)
	{

		Pattern pattern = Pattern.compile("encoding *=[ \"']+(.*?)[ \"']+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(charset);

		if (matcher.find())
		{
			switch (matcher.group(1).toLowerCase())
			{
				case "utf-8":
					return "UTF8";
				case "windows-1251":
					return "WINDOWS-1251";
				case "koi8-r":
					return "KOI8_R";
				case "utf-16":
					return "UTF-16";
				default:
					return "ISO-8859-5";
			}
		}
		else
		{
			return "ISO-8859-5";
		}

	}

	/**
	 * True when the text contains an XML declaration starting with version=, matched
	 * case-insensitively anywhere in the text. writenodetoclob later uses the stored flag to
	 * decide whether to keep the declaration.
	 */
	private boolean getDeclaration(final String content)
	{

		Pattern pattern = Pattern.compile("<\\?xml version *=[ \"']+(.*?)[ \"']+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(content);

		return matcher.find();

	}

	/**
	 * Parses raw bytes with the handle's builder and stores the resulting document in Locals.
	 * Well-formedness and some validity failures are thrown as CoreRuntimeException; other errors
	 * are returned as text in err, and a successful parse sets err to Null.
	 */
	private void parsebuffer(final xrc_xmldom.handle id, final byte[] bytes, final Varchar2 err)
	{
		if (id.isNull().booleanValue())
		{
			err.assign("Invalid parser handle");
			return;
		}
		xrc_xml.Locals locals = (xrc_xml.Locals) id.getValue();
		// A new error handler for each call keeps messages from an earlier parse out of this one.
		xrc_xml.XrcErrorHandler errorHandler = new XrcErrorHandler();

		locals.getParser().setErrorHandler(errorHandler);

		try
		{
			InputSource is = new InputSource(new ByteArrayInputStream(bytes));
			// The charset recorded on the handle overrides the parser's own detection. parseblob
			// relies on whatever value an earlier call left here.
			is.setEncoding(id.getCurEncoding());
			locals.setDoc(locals.getParser().parse(is));
		}
		catch (SAXException toCatch)
		{
			// These are parser messages for malformed input, and any of them becomes error code
			// -31011 rather than an err string. In the first pattern, \Q...\E makes the bracketed
			// text literal, because the parser message quotes that pattern itself.
			if (toCatch.toString().matches("org.xml.sax.SAXParseException(.|\r|\n)*\"\\Q[xX][mM][lL]\\E\" is not allowed.")
					|| "Premature end of file.".equals(toCatch.getMessage())
					|| "The markup in the document following the root element must be well-formed.".equals(toCatch.getMessage())
					|| "XML document structures must start and end within the same entity.".equals(toCatch.getMessage())
					|| toCatch.toString().matches("(.|\r|\n)*The string(.|\r|\n)*is not permitted within comments.")
					|| "The content of elements must consist of well-formed character data or markup.".equals(toCatch.getMessage())
					|| toCatch.toString()
							.matches("(.|\r|\n)*The entity name must immediately follow the(.|\r|\n)*in the entity reference.")
					|| toCatch.toString().matches("(.|\r|\n)*The entity(.|\r|\n)*was referenced, but not declared.")
					|| toCatch.toString()
							.matches("(.|\r|\n)*The end-tag for element type(.|\r|\n)*must end with a(.|\r|\n)*delimiter."))
			{
				throw new CoreRuntimeException(-31011);
			}
			else
			{
				// Any other SAX failure is added to the collected errors and reported through err
				// below.
				errorHandler.handleError(toCatch);
			}
		}
		catch (org.w3c.dom.DOMException e)
		{
			errorHandler.handleError(new Varchar2("\nUnexpected exception: ").concat(e.getMessage()));
		}
		catch (Exception e)
		{
			errorHandler.handleError(new Varchar2("\nUnexpected exception: ").concat(e.getMessage()));
		}
		// The handler reports errors gathered both from the callbacks during parsing and from the
		// catch blocks above.
		if (errorHandler.getSawErrors())
		/*
		 * если парсинг прошел безуспешно
		 */
		{
			err.assign(errorHandler.getErrors());
			/*
			 * бросаем разные исключения в зависимости от ошибки
			 */
			if (err.getValue().matches("(.|\r|\n)*Error at file(.|\r|\n)*Element type(.|\r|\n)*must be declared(.|\r|\n)*"))
			{
				try
				{
					if (new String(bytes, id.getCurEncoding()).contains("standalone=\"yes\""))
					{
						throw new CoreRuntimeException(-31011);
					}
					else
					{
						throw new CoreRuntimeException(-31001);
					}
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
			if (err.getValue().matches("(.|\r|\n)*Document root element(.|\r|\n)*must match DOCTYPE root(.|\r|\n)*"))
			{
				throw new CoreRuntimeException(-31011);
			}
			if (err.getValue().matches("(.|\r|\n)*The content of element type(.|\r|\n)*must match(.|\r|\n)*"))
			{
				throw new CoreRuntimeException(-31011);
			}
			// Other validation messages are not escalated and stay in err as plain text.
			return;
		}
		else
		{
			err.assign(Null.toVarchar2());
			return;
		}
	}

	@Override
	public void parseclob(final xrc_xmldom.handle id, final Clob clob, final Varchar2 err)
	{
		// Goes through the Varchar2 path, so charset and declaration detection apply to CLOB
		// content.
		parsebuffer(id, clob.toVarchar2(), err);
	}

	@Override
	public void parseblob(final xrc_xmldom.handle id, final Blob blob, final Varchar2 err)
	{
		// Passes the bytes straight to the parser with no detection, using the charset currently
		// recorded on the handle.
		parsebuffer(id, blob.getValue(), err);
	}

	public void newdocument(final xrc_xmldom.handle id, final xrc_xmldom.handle doc)
	{
		if (id.isNull().booleanValue())
		{
			return;
		}
		// A null parser handle leaves doc unchanged.
		doc.assign(((xrc_xml.Locals) id.getValue()).newDoc());
	}

	@Override
	public void getownerdocument(final xrc_xmldom.handle nodeId, final xrc_xmldom.handle docId)
	{
		if (nodeId.isNull().booleanValue())
		{
			docId.assign(null);
			return;
		}
		// A Document is returned as itself, because DOM getOwnerDocument gives null for a Document
		// node.
		if ((Node) nodeId.getValue() instanceof Document)
		{
			docId.assign(nodeId.getValue());
		}
		else
		{
			docId.assign(((Node) nodeId.getValue()).getOwnerDocument());
		}

	}

	@Override
	public void getnamespace(final xrc_xmldom.handle id, final Varchar2 result)
	{
		Varchar2 tmp = new Varchar2();

		if (id.isNull().booleanValue())
		{
			result.assign(Null.toVarchar2());
			return;
		}
		// A missing namespace URI becomes the platform Null.
		tmp.assign(((Node) id.getValue()).getNamespaceURI());
		if (tmp.isNull_booleanValue())
		{
			result.assign(Null.toVarchar2());
		}
		else
		{
			result.assign(tmp);
		}

	}

	/**
	 * Unlike getelementsbytagname, this looks only at direct element children, and "*" matches any
	 * of them. For children a, text, b, a and name "a", the list has length 2.
	 */
	@Override
	public void getchildrenbytagname(
			final xrc_xmldom.handle elemId,
			final Varchar2 name,
			final xrc_xmldom.handle nodeListId)
	{

		if (elemId.isNull().booleanValue() || name.isNull_booleanValue())
		{
			nodeListId.assign(null);
			return;
		}
		// The matches are copied into a Vector, so later DOM edits do not change the list this
		// method returns.
		final Vector<Node> nodes = new Vector<Node>();
		NodeList children = ((Node) elemId.getValue()).getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node currentChild = children.item(i);
			if (currentChild.getNodeType() == Node.ELEMENT_NODE
					&& (name.toString().equals("*") || ((Element) currentChild).getTagName().equals(name.getValue())))
			{
				nodes.add(currentChild);
			}
		}
		NodeList list = new NodeList()
		{

			@Override
			public Node item(final int index)
			{
				// An index past the end returns null, as DOM NodeList.item does.
				if (index >= nodes.size())
				{
					return null;
				}
				return nodes.elementAt(index);
			}

			@Override
			public int getLength()
			{
				return nodes.size();
			}
		};
		nodeListId.assign(list);
	}

	public void setValid(final boolean val)
	{
		this.valid = val;
	}

	@Override
	public void getchildnodes(final xrc_xmldom.handle nodeId, final xrc_xmldom.handle nodeListId)
	{
		if (nodeId.isNull().booleanValue())
		{
			nodeListId.assign(null);
			return;
		}
		// The cast needs a Xerces ParentNode; another implementation or node type fails with
		// ClassCastException.
		ParentNode node = ((ParentNode) nodeId.getValue());
		NodeList childList = node.getChildNodes();
		// удаление пустых текстовых узлов
		removeWhitespaceNodes(node,childList);
		// The list is fetched again after the removals and assigned to nodeListId.
		nodeListId.assign(node.getChildNodes());
	}

	/**
	 * Removes whitespace-only Text children while the list has more than one entry. The Xerces
	 * child list is live, so it shrinks as nodes go. For children [ws, b, ws], the ws at index 0
	 * is removed, leaving [b, ws]; index 1 is then ws and is removed, leaving [b]. A lone
	 * whitespace child, as in a with only a space, is kept.
	 */
	public void removeWhitespaceNodes(final ParentNode node, final NodeList childList) {
		Node childNode = null;
		for (int child = 0; child <= childList.getLength() - 1; child++) {
			childNode = childList.item(child);
			if (childList.getLength()>1 && childNode instanceof Text
					&& ((Text) childNode).getData().trim().length() == 0) {
				node.removeChild(childNode);
			}
		}
	}

	/**
	 * Sets valid when the text contains a DOCTYPE, and newparser then enables validation and
	 * external DTD loading. This must be called before newparser for the result to matter.
	 */
	public boolean findDoctype(final String content)
	{
		setValid(false);
		if (content.contains("<!DOCTYPE"))
		{
			setValid(true);
		}
		return this.valid;
	}

	public void gettagname(final xrc_xmldom.handle id, final Varchar2 result)
	{
		Varchar2 tmp = new Varchar2();

		if (id.isNull().booleanValue())
		{
			result.assign(Null.toVarchar2());
			return;
		}
		// The cast requires an Element, so any other node type throws ClassCastException.
		tmp.assign(((Element) id.getValue()).getTagName());
		if (tmp.isNull_booleanValue())
		{
			result.assign(Null.toVarchar2());
		}
		else
		{
			result.assign(tmp);
		}

	}

	/**
	 * Serializes a node into a string. CDATA sections are wrapped in CDATA markup, and Text or
	 * Attr nodes give their raw text with no escaping. A Document goes through the public
	 * writetoblob, which writes a declaration; any other node goes through the private
	 * writetoblob, which omits it.
	 */
	public void writetobuffer(final xrc_xmldom.handle id, final Varchar2 buf, final Varchar2 err)
	{
		Node node = (Node) id.getValue();
		Blob blob = new Blob();
		if (id.isNull().booleanValue())
		{
			buf.assign(Null.toVarchar2());
			return;
		}

		if (node instanceof CDATASection)
		{

			if (node.getTextContent() == null)
			{
				buf.assign("<![CDATA[]]>"); // так вернет оракл
			}
			else
			{
				buf.assign(new StringBuilder("<![CDATA[").append(node.getTextContent()).append("]]>").toString());
			}

			return;
		}
		if (node instanceof Text || node instanceof Attr)
		{

			buf.assign(node.getTextContent());

			return;
		}
		if (id.getValue() instanceof Document)
		{
			writetoblob(id, blob, Null.toVarchar2(), err);
		}
		else
		{
			writetoblob(id, blob, err);
		}
		try
		{
			// ISO-8859-5 is a single-byte charset, so each output byte becomes exactly one
			// character whatever encoding the transformer used. This is the mapping that
			// parsebuffer reverses at 115.
			String tmp = new String(blob.getValue(), "ISO-8859-5");
			// Output that is only whitespace is returned as an empty string.
			if (tmp.trim().isEmpty())
			{
				buf.assign("");
			}
			else
			{
				buf.assign(tmp);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		if (log.isTraceEnabled())
		{
			log.trace(new StringBuilder("xml:\n").append(buf.getValue()).toString());
		}

	}

	/**
	 * Returns the live DOM list of all descendants with the given name. A node that is neither an
	 * Element nor a Document leaves listId unchanged.
	 */
	public void getelementsbytagname(final xrc_xmldom.handle id, final Varchar2 name, final xrc_xmldom.handle listId)
	{
		if (id.isNull().booleanValue())
		{
			return;
		}
		Object value = id.getValue();
		if (value instanceof Element)
		{
			listId.assign(((Element) value).getElementsByTagName(name.getValue()));
		}
		else
		{
			if (value instanceof Document)
			{
				listId.assign(((Document) value).getElementsByTagName(name.getValue()));
			}
		}
	}

	/**
	 * Works on Text nodes, including CDATA sections. err gets DOM_SUCCESS, or the DOMException
	 * code when the node rejects the change.
	 */
	public void setdata(final xrc_xmldom.handle id, final Varchar2 data, final Number err)
	{
		if (id.isNull().booleanValue())
		{
			id.assign(Null.toVarchar2());
			return;
		}
		String tmp = data.toString();
		try
		{
			((Text) id.getValue()).setData(tmp);
			err.assign(DOM_SUCCESS);
		}
		catch (DOMException e)
		{
			err.assign(e.code);
		}
	}

	public void getdata(final xrc_xmldom.handle id, final Varchar2 val, final Number err)
	{
		Varchar2 tmp = new Varchar2();

		if (id.isNull().booleanValue())
		{
			id.assign(Null.toVarchar2());
			return;
		}
		// Comments are read through Comment; every other node is cast to Text, so a different node
		// type throws ClassCastException.
		if (id.getValue() instanceof Comment)
		{
			tmp.assign(((Comment) id.getValue()).getData());
		}
		else
		{
			tmp.assign(((Text) id.getValue()).getData());
		}
		if (tmp.isNull_booleanValue())
		{
			val.assign(Null.toVarchar2());
		}
		else
		{
			val.assign(tmp);
		}
	}

	/**
	 * Skips Text children unless that Text is the last child, so whitespace between elements is
	 * passed over. Children [ws, b, ws] give b; children [t1, t2] give t2; a single text child is
	 * returned as is.
	 */
	@Override
	public void getfirstchild(final xrc_xmldom.handle nodeId, final xrc_xmldom.handle childId)
	{
		if (nodeId.isNull().booleanValue())
		{
			childId.assign(null);
			return;
		}
		// An attribute always gives null here, even though its value is stored as child nodes in
		// the DOM.
		if ((Node) nodeId.getValue() instanceof Attr)
		{
			childId.assign(null);
			return;
		}
		NodeList nodeList = ((Node) nodeId.getValue()).getChildNodes();
		if (nodeList != null && nodeList.getLength() > 0)
		{
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node child = nodeList.item(i);
				if (!(child instanceof Text))
				{
					childId.assign(child);
					return;
				}
				else if (child.getNextSibling() == null)
				{
					childId.assign(child);
					return;
				}
			}
		}
		childId.assign(null);
	}

	public void getlengthnodelist(final xrc_xmldom.handle id, final Number length)
	{
		if (id.isNull().booleanValue())
		{
			// A null list handle counts as length 0 rather than Null.
			length.assign(0);
			return;
		}
		length.assign(((NodeList) id.getValue()).getLength());
	}

	/**
	 * A null handle gives Null, and a node with no text content gives 0.
	 */
	public void getlengthcharacterdata(final xrc_xmldom.handle id, final Number length)
	{
		if (id.isNull().booleanValue())
		{
			length.assign(Null.toNumber());
			return;
		}
		if ((((CharacterData) id.getValue()).getTextContent() == null))
		{
			length.assign(0);
		}
		else
		{
			length.assign(((CharacterData) id.getValue()).getLength());
		}
	}

	public void createcomment(final xrc_xmldom.handle docId, final Varchar2 data, final xrc_xmldom.handle commentId)
	{
		if (docId.isNull().booleanValue())
		{
			commentId.assign(null);
			return;
		}
		try
		{
			// Any DOMException from creation leaves commentId null rather than propagating.
			commentId.assign(((Document) docId.getValue()).createComment(data.getValue()));
		}
		catch (DOMException e)
		{
			commentId.assign(null);
		}
	}

	public void createcdatasection(
			final xrc_xmldom.handle docId,
			final Varchar2 data,
			final xrc_xmldom.handle sectionId)
	{
		if (docId.isNull().booleanValue())
		{
			sectionId.assign(null);
			return;
		}
		try
		{
			// Any DOMException from creation leaves sectionId null rather than propagating.
			sectionId
					.assign(((Document) docId.getValue()).createCDATASection(data.getValue()));
		}
		catch (DOMException e)
		{
			sectionId.assign(null);
		}
	}

	/**
	 * The child is appended to the parent in place. err is then set from whether resultId holds a
	 * node: DOM_SUCCESS if it does, DOM_INVALID_STATE_ERR if not.
	 */
	@Override
	public void appendchild(
			final xrc_xmldom.handle parentId,
			final xrc_xmldom.handle childId,
			final xrc_xmldom.handle resultId,
			final Number err)
	{
		if (parentId.isNull().booleanValue() || childId.isNull().booleanValue())
		{
			err.assign(DOM_INVALID_STATE_ERR);
			resultId.assign(null);
			return;
		}
		try
		{
			resultId.assign(((Node) parentId.getValue()).appendChild((Node) childId.getValue()));
		}
		catch (DOMException e)
		{
			// DOM code 4 is WRONG_DOCUMENT_ERR, raised when the child belongs to another document;
			// it becomes error code -31185. Other codes are only printed.
			if (e.code == 4)
			{
				throw new CoreRuntimeException(-31185);
			}
			e.printStackTrace();
		}

		try
		{
			if (ru.fentetec.platform.core.runtime.type.Boolean.not(resultId.isNull()).booleanValue())
			{
				err.assign(DOM_SUCCESS);
			}
			else
			{
				err.assign(DOM_INVALID_STATE_ERR);
				resultId.assign(null);
			}
		}
		catch (DOMException e)
		{
			err.assign(e.code);
			resultId.assign(null);
		}
	}

	@Override
	public void clonenode(
			final xrc_xmldom.handle id,
			final ru.fentetec.platform.core.runtime.type.Boolean deep,
			final xrc_xmldom.handle nodeId)
	{
		if (id.isNull().booleanValue())
		{
			nodeId.assign(null);
			return;
		}
		// deep=true copies the whole subtree, while false copies only the node itself and, for
		// elements, its attributes.
		nodeId.assign(((Node) id.getValue()).cloneNode(deep.booleanValue()));
	}

	@Override
	public void replacechild(
			final xrc_xmldom.handle documentId,
			final xrc_xmldom.handle newChildId,
			final xrc_xmldom.handle oldChildId,
			final xrc_xmldom.handle replacedChildId,
			final Number err)
	{
		if (documentId.isNull().booleanValue() || newChildId.isNull().booleanValue() || oldChildId.isNull().booleanValue())
		{
			err.assign(DOM_INVALID_STATE_ERR);
			// err is set first, but the exception is what the caller sees.
			throw new CoreRuntimeException(-31020);
		}
		else
		{
			try
			{
				Node newChildNode = (Node) newChildId.getValue();
				Node oldChildNode = (Node) oldChildId.getValue();
				// A new child from another document is deep-imported into the old child's document
				// first, so replaceChild does not fail with WRONG_DOCUMENT_ERR. The import is a
				// copy, and the original stays in its own document.
				if (!newChildNode.getOwnerDocument().equals(oldChildNode.getOwnerDocument()))
				{
					newChildNode = oldChildNode.getOwnerDocument().importNode(newChildNode, true);
				}
				// The parent comes from the old child itself; documentId is only checked for null.
				replacedChildId.assign(oldChildNode.getParentNode()
																.replaceChild(newChildNode, oldChildNode));
				if (ru.fentetec.platform.core.runtime.type.Boolean.not(replacedChildId.isNull()).booleanValue())
				{
					err.assign(DOM_SUCCESS);
				}
				else
				{
					err.assign(DOM_INVALID_STATE_ERR);
					replacedChildId.assign(null);
				}
			}
			catch (DOMException e)
			{
				err.assign(e.code);
				replacedChildId.assign(null);
			}
		}
	}

	@Override
	public void removechild(
			final xrc_xmldom.handle documentId,
			final xrc_xmldom.handle oldChildId,
			final xrc_xmldom.handle removedChildId,
			final Number err)
	{
		if (documentId.isNull().booleanValue() || oldChildId.isNull().booleanValue())
		{
			err.assign(DOM_INVALID_STATE_ERR);
			removedChildId.assign(null);
		}
		else
		{
			try
			{
				// The node is detached from its own parent; documentId is only checked for null.
				removedChildId.assign(((Node) oldChildId.getValue()).getParentNode()
																		.removeChild((Node) oldChildId.getValue()));
				if (ru.fentetec.platform.core.runtime.type.Boolean.not(removedChildId.isNull()).booleanValue())
				{
					err.assign(DOM_SUCCESS);
				}
				else
				{
					err.assign(DOM_INVALID_STATE_ERR);
					removedChildId.assign(null);
				}
			}
			catch (DOMException e)
			{
				err.assign(e.code);
				removedChildId.assign(null);
			}
		}
	}

	/**
	 * Copies the node into the target document, deeply when deep is true. On a null input only err
	 * is set, and resultId keeps its previous value.
	 */
	public void importnode(
			final xrc_xmldom.handle docId,
			final xrc_xmldom.handle nodeId,
			final xrc_xmldom.handle resultId,
			final ru.fentetec.platform.core.runtime.type.Boolean deep,
			final Number err)
	{
		if (docId.isNull().booleanValue() || nodeId.isNull().booleanValue())
		{
			err.assign(DOM_INVALID_STATE_ERR);
		}
		else
		{
			try
			{
				resultId.assign(((Document) docId.getValue()).importNode((Node) nodeId.getValue(), deep.booleanValue()));
				if (ru.fentetec.platform.core.runtime.type.Boolean.not(resultId.isNull()).booleanValue())
				{
					err.assign(DOM_SUCCESS);
				}
				else
				{
					err.assign(DOM_INVALID_STATE_ERR);
					resultId.assign(null);
				}
			}
			catch (DOMException e)
			{
				err.assign(e.code);
				resultId.assign(null);
			}
		}
	}

	/**
	 * Serializes a Document's root element into bytes. It first clears buf and err, so on failure
	 * buf holds an empty array and err holds the exception message.
	 */
	@Override
	public void writetoblob(
			final xrc_xmldom.handle id,
			final Blob buf,
			final Varchar2 charset,
			final Varchar2 err)
	{
		if (log.isDebugEnabled())
			log.debug("writetoblob call");
		buf.assign(new byte[0]);
		err.assign(Null.toVarchar2());
		if (id.isNull().booleanValue())
		{
			err.assign("Invalid parser handle");
			return;
		}
		try
		{
			Document doc = (Document) id.getValue();
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			try
			{
				// A transformer that does not know this output property throws
				// IllegalArgumentException, which is ignored so serialization can go on.
				t.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
			}
			catch (IllegalArgumentException e)
			{
			}

			// The flag records whether the document declared an encoding. writetobuffer reads it
			// right after this call to decide whether to strip the encoding attribute.
			if (doc.getXmlEncoding() != null && !doc.getXmlEncoding().isEmpty())
			{
				id.setEnc(true);
			}
			else
			{
				id.setEnc(false);
			}

			// An explicit charset always wins, converted by StringLibrary. Otherwise the declared
			// encoding is used, or ISO-8859-5 when none was declared.
			if (charset != null && !charset.isNull_booleanValue())
			{
				if (log.isDebugEnabled())
					log.debug("encoding: " + StringLibrary.convertCharsetName(charset.getValue()));
				t.setOutputProperty("encoding", StringLibrary.convertCharsetName(charset.getValue()));
			}
			else
			{
				if (log.isDebugEnabled())
					log.debug("encoding: " + (id.isEnc() ? doc.getXmlEncoding() : "ISO-8859-5"));
				t.setOutputProperty("encoding", (id.isEnc() ? doc.getXmlEncoding() : "ISO-8859-5"));
			}
			if (doc.getXmlStandalone() == true)
			{
				t.setOutputProperty("standalone", "yes");
			}
			if (doc.getChildNodes().getLength() == 0)
			{

				t.setOutputProperty("omit-xml-declaration", "yes");

			}

			t.setOutputProperty("indent", "yes");
			t.setOutputProperty("method", "xml");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamResult sr = new StreamResult(out);

			// Only the document element subtree is written, so the doctype and any comments or
			// processing instructions outside the root are left out.
			t.transform(new DOMSource(doc.getDocumentElement()), sr);

			if (log.isTraceEnabled())
				log.trace("out:" + bytesToString(out.toByteArray()));
			buf.assign(out.toByteArray());
			if (log.isTraceEnabled())
				log.trace("buf:" + bytesToString(buf.getValue()));
		}
		catch (Exception e)
		{
			err.assign(new Varchar2(e.getMessage()));
		}
	}

	/**
	 * Serializes any node without an XML declaration. The encoding is the owner document's
	 * declared encoding, then its input encoding, then ISO-8859-5. On failure the exception is
	 * only printed, and buf stays the empty array assigned at 910.
	 */
	private void writetoblob(final xrc_xmldom.handle id, final Blob buf, final Varchar2 err)
	{
		if (log.isDebugEnabled())
			log.debug("writetoblob call");
		String tmp = "yes";

		buf.assign(new byte[0]);
		Node node = (Node) id.getValue();
		try
		{
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			try
			{
				t.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
			}
			catch (IllegalArgumentException e)
			{
			}

			if (node.getOwnerDocument().getXmlEncoding() != null)
			{
				t.setOutputProperty("encoding", node.getOwnerDocument().getXmlEncoding());
			}
			else if (node.getOwnerDocument().getInputEncoding() != null)
				t.setOutputProperty("encoding", node.getOwnerDocument().getInputEncoding());
			else
				t.setOutputProperty("encoding", "ISO-8859-5");
			t.setOutputProperty("indent", "yes");
			t.setOutputProperty("cdata-section-elements", "yes");
			t.setOutputProperty("omit-xml-declaration", tmp);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamResult sr = new StreamResult(out);
			t.transform(new DOMSource(node), sr);
			if (log.isTraceEnabled())
				log.trace("out:" + bytesToString(out.toByteArray()));
			buf.assign(out.toByteArray());
			if (log.isTraceEnabled())
				log.trace("buf:" + bytesToString(buf.getValue()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Depends on writetoblob having just set the encoding flag. Decodes the bytes one per
	 * character and, when the document declared no encoding, removes the attribute the transformer
	 * added.
	 */
	@Override
	public void writetobuffer(
			final xrc_xmldom.handle id,
			final Varchar2 buf,
			final Varchar2 charset,
			final Varchar2 err)
	{
		Blob blob = new Blob();
		writetoblob(id, blob, charset, err);
		String tmp;
		try
		{
			tmp = new String(blob.getValue(), "ISO-8859-5");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new CoreRuntimeException(e);
		}

		if (!id.isEnc())
		{

			// Removes the first encoding attribute found: <?xml version="1.0"
			// encoding="ISO-8859-5"?> becomes <?xml version="1.0"?>.
			tmp = tmp.replaceFirst(" encoding=\".*?\"", "");
		}

		if (tmp.trim().isEmpty())
		{

			buf.assign("");
		}
		else
		{
			buf.assign(tmp);
		}
		if (log.isTraceEnabled())
			log.trace(new StringBuilder("xml:\n").append(buf.getValue()).toString());

	}

	/**
	 * Builds the trace text by joining signed decimal byte values with no separator, so {60, -48}
	 * becomes "60-48".
	 */
	private String bytesToString(final byte[] inData)
	{
		String res = "";
		for (int i = 0; i < inData.length; i++)
		{
			res += inData[i];
		}
		return res;
	}

	/*
	 * метод добавления пути к файлу (если предуказан) Строит путь к файлу по входному имени файла с путем и
	 * начальной директорией
	 */
	@SuppressWarnings("unused")
	private String correctPath(final String path)
	{
		// If the home-path setting is absent, the path is returned unchanged. An empty setting
		// also returns it unchanged: path.contains("") is true, so the first branch is skipped,
		// and the second branch requires a non-empty value.
		String fioHomeDir = GlobalSettings.get().getContainerSetting("stdio.home_path");
		if (fioHomeDir != null && path != null && !path.contains(fioHomeDir))
		{
			// A path that does not contain the home directory text is treated as relative and
			// prefixed with it. Both branches then check that the result stays inside the home
			// directory.
			return requireInsideHome(fioHomeDir,
					new StringBuilder(fioHomeDir).append(File.separator).append(path).toString());
		}
		else if (fioHomeDir != null && !fioHomeDir.isEmpty() && path != null)
		{
			return requireInsideHome(fioHomeDir, path);
		}
		else
		{
			return path;
		}
	}

	/**
	 * Backslashes are turned into the platform separator, and both paths are made absolute and
	 * normalized so ".." segments are resolved. With home /data, the candidate /data/../etc/x.xml
	 * normalizes to /etc/x.xml and is rejected. Path.startsWith compares whole name elements, so
	 * /data2 is not inside /data. The original candidate string is returned, not the normalized
	 * one.
	 */
	private static String requireInsideHome(final String homeDir, final String candidate)
	{
		Path base = Paths.get(homeDir.replace("\\", File.separator)).toAbsolutePath().normalize();
		Path target = Paths.get(candidate.replace("\\", File.separator)).toAbsolutePath().normalize();
		if (!target.startsWith(base))
		{
			throw new CoreRuntimeException("Invalid file path: " + candidate);
		}
		return candidate;
	}

	/**
	 * Serializes a document the same way as the public writetoblob, but decodes the output with
	 * the chosen encoding. It strips the encoding attribute when none was declared and writes the
	 * bytes to the path after correctPath checks it. Every failure, including a rejected path,
	 * ends up as text in err.
	 */
	@Override
	public void writetofile(
			final xrc_xmldom.handle id,
			final Varchar2 path,
			final Varchar2 charset,
			final Varchar2 err)
	{
		err.assign(Null.toVarchar2());
		if (id.isNull().booleanValue())
		{
			err.assign("Invalid parser handle");
			return;
		}
		try
		{
			Document doc = ((Document) (Node) id.getValue());
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			try
			{
				t.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
			}
			catch (IllegalArgumentException e)
			{
			}

			if (doc.getXmlEncoding() != null && !doc.getXmlEncoding().isEmpty())
			{
				id.setEnc(true);
			}
			else
			{
				id.setEnc(false);
			}

			if (charset != null && !charset.isNull_booleanValue())
			{
				if (log.isDebugEnabled())
					log.debug("encoding: " + StringLibrary.convertCharsetName(charset.getValue()));
				t.setOutputProperty("encoding", StringLibrary.convertCharsetName(charset.getValue()));
			}
			else
			{
				if (log.isDebugEnabled())
					log.debug("encoding: " + doc.getXmlEncoding());
				t.setOutputProperty("encoding", (id.isEnc() ? doc.getXmlEncoding() : "ISO-8859-5"));
			}

			if (doc.getXmlStandalone() == true)
			{
				t.setOutputProperty("standalone", "yes");
			}

			t.setOutputProperty("indent", "yes");

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamResult sr = new StreamResult(out);
			t.transform(new DOMSource(doc.getDocumentElement()), sr);
			String tmp = out.toString(t.getOutputProperties().getProperty("encoding"));

			if (!id.isEnc())
			{

				tmp = tmp.replaceFirst(" encoding=\".*?\"", "");

			}
			String right_path = correctPath(path.getValue()).replace("\\", File.separator);
			File file = new File(right_path);

			// FileOutputStream overwrites the file anyway; createNewFile only creates it when it
			// is missing.
			file.createNewFile();
			FileOutputStream fileOut = new FileOutputStream(right_path);
			fileOut.write(tmp.getBytes(t.getOutputProperties().getProperty("encoding")));
			fileOut.close();
		}
		catch (Exception e)
		{
			err.assign(new Varchar2(e.getMessage()));
		}
	}

	/**
	 * Serializes any node, not just a document, with no XML declaration, in the given charset or
	 * ISO-8859-5, and writes it to the checked path. Because no declaration is written, there is
	 * no encoding attribute to strip.
	 */
	public void writetofilee(
			final xrc_xmldom.handle id,
			final Varchar2 path,
			final Varchar2 charset,
			final Varchar2 err)
	{
		err.assign(Null.toVarchar2());
		if (id.isNull().booleanValue())
		{
			err.assign("Invalid parser handle");
			return;
		}
		try
		{
			Node node = (Node) id.getValue();
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			try
			{
				t.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
			}
			catch (IllegalArgumentException e)
			{
			}

			if (charset != null && !charset.isNull_booleanValue())
			{
				if (log.isDebugEnabled())
					log.debug("encoding: " + StringLibrary.convertCharsetName(charset.getValue()));
				t.setOutputProperty("encoding", StringLibrary.convertCharsetName(charset.getValue()));
			}
			else
			{
				if (log.isDebugEnabled())
					log.debug("encoding: " + charset);
				t.setOutputProperty("encoding", "ISO-8859-5");
			}

			t.setOutputProperty("indent", "yes");
			t.setOutputProperty("omit-xml-declaration", "yes");

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamResult sr = new StreamResult(out);
			t.transform(new DOMSource(node), sr);
			String tmp = out.toString(t.getOutputProperties().getProperty("encoding"));

			String right_path = correctPath(path.getValue()).replace("\\", File.separator);
			File file = new File(right_path);

			file.createNewFile();
			FileOutputStream fileOut = new FileOutputStream(right_path);
			fileOut.write(tmp.getBytes(t.getOutputProperties().getProperty("encoding")));
			fileOut.close();
		}
		catch (Exception e)
		{
			err.assign(new Varchar2(e.getMessage()));
		}
	}

	/**
	 * Writes a node into a CLOB, emptying it first; a null handle gives an empty Clob. CDATA
	 * sections, Text and Attr nodes are written directly, so an empty Text or Attr leaves the CLOB
	 * empty. Other nodes are serialized, and failures leave their message in err.
	 */
	@Override
	public void writenodetoclob(final xrc_xmldom.handle id, final Clob cl, final Varchar2 charset, final Varchar2 err)
	{
		err.assign(Null.toVarchar2());
		DbmsLob.trim(cl, Number.ZERO());
		String tCur = null;
		String stringResult = null;
		if (id.isNull().booleanValue())
		{
			/*
			 * Возвращает пустое значение
			 */
			Clob CL = new Clob();
			cl.assign(CL);
			return;
		}
		try
		{
			Node node = (Node) id.getValue();
			if (node instanceof CDATASection)
			{
				if (node.getTextContent() == null)
				{
					// DbmsLob.write takes the amount to write, the offset 1 so writing starts at
					// the beginning, and the text.
					DbmsLob.write(
									cl,
									new Number("<![CDATA[]]>".length()),
									Number.ONE(),
									new Varchar2("<![CDATA[]]>")); // так вернет оракл
				}
				else
				{
					DbmsLob.write(
									cl,
									new Number(new StringBuilder("<![CDATA[").append(node.getTextContent())
																				.append("]]>").toString().length()),
									Number.ONE(),
									new Varchar2(new StringBuilder("<![CDATA[").append(node.getTextContent())
																				.append("]]>").toString()));
				}
				return;
			}
			if (node instanceof Text || node instanceof Attr)
			{
				if (node.getTextContent().isEmpty())
				{
					return;
				}
				else
					DbmsLob.write(
									cl,
									new Number(node.getTextContent().length()),
									Number.ONE(),
									new Varchar2(node.getTextContent()));
				return;
			}
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			try
			{
				t.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
			}
			catch (IllegalArgumentException e)
			{
			}

			// The encoding flag and its name are refreshed only for a Document. For any other
			// node, the flag left on the handle by an earlier call decides the encoding and the
			// declaration handling.
			if (id.getValue() instanceof Document)
			{
				Document docc = ((Document) id.getValue());
				if (docc.getXmlEncoding() != null && !docc.getXmlEncoding().isEmpty())
				{
					id.setEnc(true);
					tCur = new String(docc.getXmlEncoding());
				}
				else
				{
					id.setEnc(false);
				}
				// Both branches mark the document standalone, so the document keeps that setting
				// after this call and later serializations of it also report standalone.
				if (docc.getXmlStandalone() == true)
				{
					((Document) id.getValue()).setXmlStandalone(true);
					t.setOutputProperty("standalone", "yes");
				}
				else
				{
					((Document) id.getValue()).setXmlStandalone(true);
				}

			}

			t.setOutputProperty("encoding", (id.isEnc() ? tCur : "ISO-8859-5"));
			t.setOutputProperty("indent", "yes");
			t.setOutputProperty("cdata-section-elements", "yes");

			// The declaration is omitted only when no encoding was declared and the parsed text
			// had no declaration. In every other case it is kept, and then stripped of its
			// encoding attribute below if none was declared.
			t
				.setOutputProperty(
									"omit-xml-declaration",
									(id.isEnc() == false && id.isDeclaration() == false ? "yes" : "no"));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamResult sr = new StreamResult(out);
			t.transform(new DOMSource(node), sr);
			// Decoded one byte per character, like writetobuffer, whatever the output encoding
			// was.
			stringResult = new String(out.toString("ISO-8859-5"));

			if (!id.isEnc())
			{
				stringResult = stringResult.replaceFirst(" encoding=\".*?\"", "");
			}
			DbmsLob.trim(cl, Number.ZERO());

			if (stringResult.trim().isEmpty())
			{
				Clob CL = new Clob();
				cl.assign(CL);
			}
			else
				DbmsLob.write(cl, new Number(stringResult.length()), Number.ONE(), new Varchar2(stringResult));
		}
		catch (Exception e)
		{
			err.assign(new Varchar2(e.getMessage()));
		}
	}

	
	/**
	 * Creates an empty document with the namespace url and a root element named docName, and only
	 * when doctype is Null. Any other doctype sets err to Not Implemented and leaves id unchanged.
	 */
	public void createdocument(xrc_xmldom.handle id, Varchar2 url, Varchar2 docName, Raw doctype, Varchar2 err){
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newDefaultInstance();
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new CoreRuntimeException(e.getMessage());
		}
		if (doctype.isNull_booleanValue())
			id.assign(docBuilder.getDOMImplementation()
					                   .createDocument(url.getValue(), docName.getValue(), null));
			else
				err.assign("Not Implemented");
	}
	/**
	 * Nothing needs to be set up; per-handle state is created in newparser.
	 */
	@Override
	public void initialize()
	{
	}

	/**
	 * Manual run: parses a sample document that has a DOCTYPE, with the same empty-entity resolver
	 * so the DTD is not fetched, and writes its root element to a fixed file path in ISO-8859-5.
	 */
	public static void main(final String[] args) throws Exception
	{
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newDefaultInstance();
		try
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			docBuilder.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException
				{
					InputSource source = new InputSource();
					source.setCharacterStream(new StringReader(""));
					return source;
				}
			});
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			String data = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>"
				+ "<!DOCTYPE package SYSTEM \"http://nsi.example/dtds/package.dtd\">"
				+ "<begin>" + "    <data>" + "        <first0>Первый элемент</first0>"
				+ "        <first1>Второй элемент</first1>" + "        <first2>Третий элемент</first2>"
				+ "    </data>" + "</begin>";
			InputSource is = new InputSource();
			// The bytes are encoded in windows-1251 to match the charset the sample's declaration
			// names, so the parser decodes them correctly.
			is.setByteStream(new ByteArrayInputStream(data.getBytes("windows-1251")));
			Document doc = docBuilder.parse(is);

			t.setOutputProperty("encoding", "ISO-8859-5");
			StreamResult sr = new StreamResult(new FileOutputStream(new File("c:\\TestXml.xml")));
			t.transform(new DOMSource(doc.getDocumentElement()), sr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
