/*
 * Wraps an XML value for XPath queries and edits (append child, delete, node existence, extract),
 * conversion to string, Clob, Blob or number, and XSLT transform. Each instance holds an
 * XMLTypeValue, a validity flag and an optional NodeList. When valid, the value parses as one
 * rooted document and XPath runs against that document. When not valid, the value is a fragment
 * kept as nodelist, and queries wrap those nodes under a synthetic xml_node_root element and
 * prefix the path to match. A namespace map string of xmlns declarations becomes a prefix
 * resolver, and when a map is given the XPath is rewritten by regex before selectNodes; most
 * instance methods just call the static ones with this.
 */
package ru.fentetec.platform.business.runtime.core;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLDOMException;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.fentetec.platform.business.runtime.core.xml.XMLTypeValue;
import ru.fentetec.platform.business.runtime.core.xml.XMLTypeValueFactory;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.InvalidNumberException;
import ru.fentetec.platform.core.runtime.exception.InvalidXpathExpressionEcxeption;
import ru.fentetec.platform.core.runtime.exception.MethodDispatchOnNullSelfException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.exception.XMLNodeDoesNotSupportThisOperationEcxeption;
import ru.fentetec.platform.core.runtime.exception.XMLParsingFailedException;
import ru.fentetec.platform.core.runtime.exception.XpathCompilationFailedEcxeption;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.type.XmlType;

public class xmltype extends XmlType {

	/**
	 * Every XMLTypeValue this class creates comes from this one shared factory.
	 */
	private static XMLTypeValueFactory xmlTypeValueFactory = XMLTypeValueFactory.getInstance();

	private static final long serialVersionUID = -9007868748160997311L;

	/**
	 * A null or null-valued self raises the dispatch exception, while a null or null-valued
	 * newvalue returns value unchanged; the call then delegates with no namespace map, so any
	 * prefixed step in path fails the prefix check.
	 */
	public static xmltype appendchildxml(xmltype value, Varchar2 path, xmltype newvalue) {
		if (value == null || value.isNull_booleanValue())
			throw new MethodDispatchOnNullSelfException();
		if (newvalue == null || newvalue.isNull_booleanValue())
			return value;
		return appendchildxml(value, path.getValue(), newvalue, null);
	}

	/**
	 * Unlike the three-argument form, this one demands both a path and a namespace map; a missing
	 * map is reported as a parsing error that names the path.
	 */
	public static xmltype appendchildxml(xmltype value, Varchar2 path, xmltype newvalue, Varchar2 namespace) {
		if (value == null || value.isNull_booleanValue())
			throw new MethodDispatchOnNullSelfException();
		if (newvalue == null || newvalue.isNull_booleanValue())
			return value;
		if (path == null || path.isNull_booleanValue())
			throw new XpathCompilationFailedEcxeption();
		if (namespace == null || namespace.isNull_booleanValue())
			throw new XMLParsingFailedException("Invalid token in: " + path);
		return appendchildxml(value, path.getValue(), newvalue, namespace.getValue());
	}

	/**
	 * The bytes are decoded with the charset that getCharset picks for csid; the Blob constructor
	 * below handles a null Blob and a null csid.
	 */
	public static xmltype createxml(Blob xmlval, ru.fentetec.platform.core.runtime.type.Number csid) {
		Blob xmlval_ = new Blob(xmlval);
		ru.fentetec.platform.core.runtime.type.Number csid_ = new ru.fentetec.platform.core.runtime.type.Number(csid);
		return new xmltype(xmlval_, csid_);
	}

	public static xmltype createxml(Blob xmlval, ru.fentetec.platform.core.runtime.type.Number csid, Varchar2 schemaURL) {
		final Varchar2 schemaURL_ = new Varchar2(schemaURL);
		Blob xmlval_ = new Blob(xmlval);
		ru.fentetec.platform.core.runtime.type.Number csid_ = new ru.fentetec.platform.core.runtime.type.Number(csid);
		return new xmltype(xmlval_, csid_, schemaURL_);
	}

	/**
	 * A null or null-valued Clob yields an xmltype whose xmlValue is null, so isNull reports true
	 * instead of throwing.
	 */
	public static xmltype createxml(Clob xmlval) {
		if (xmlval == null || xmlval.isNull_booleanValue())
			return new xmltype((XMLTypeValue) null);
		return new xmltype(xmlval.getValue());
	}

	/**
	 * Goes through assign(XMLTypeValue), which requires the text to parse as one document, so a
	 * multi-root fragment raises XMLParsingFailedException here.
	 */
	public static xmltype createxml(Clob xmlval, Varchar2 schemaURL, ru.fentetec.platform.core.runtime.type.Boolean wellformed,
			ru.fentetec.platform.core.runtime.type.Boolean valid) {
		final Varchar2 schemaURL_ = new Varchar2(schemaURL);
		final boolean wellformed_ = wellformed.booleanValue();
		final boolean valid_ = valid.booleanValue();
		final Clob xmlval_ = new Clob(xmlval);
		XMLTypeValue xmlValue = xmlTypeValueFactory.create();
		xmlValue.createXML(xmlval_.getValue(), schemaURL_.getValue(), wellformed_, valid_);
		xmltype tmp = new xmltype();
		tmp.assign(xmlValue);
		return tmp;

	}

	public static xmltype createxml(String xmlval) {
		return new xmltype(xmlval);
	}

	/**
	 * Null input gives a null-valued xmltype; any other text is parsed strictly through assign, as
	 * in the Clob overload above.
	 */
	public static xmltype createxml(Varchar2 xmlval) {
		if (xmlval == null || xmlval.isNull_booleanValue())
			return new xmltype((XMLTypeValue) null);
		XMLTypeValue xmlValue = xmlTypeValueFactory.create();
		xmlValue.createXML(xmlval.getValue());

		xmltype tmp = new xmltype();
		tmp.assign(xmlValue);
		return tmp;
	}

	public static xmltype createxml(Varchar2 xmlval, Varchar2 schemaURL, ru.fentetec.platform.core.runtime.type.Boolean wellformed,
			ru.fentetec.platform.core.runtime.type.Boolean valid) {
		final Varchar2 schemaURL_ = new Varchar2(schemaURL);
		final Varchar2 xmlval_ = new Varchar2(xmlval);
		final boolean wellformed_ = wellformed.booleanValue();
		final boolean valid_ = valid.booleanValue();
		XMLTypeValue xmlValue = xmlTypeValueFactory.create();
		xmlValue.createXML(xmlval_.getValue(), schemaURL_.getValue(), wellformed_, valid_);
		xmltype tmp = new xmltype();
		tmp.assign(xmlValue);
		return tmp;
	}

	public static xmltype deletexml(xmltype value, Varchar2 path) {
		return deletexml(value, path.getValue(), null);
	}

	/**
	 * A null path returns a new empty xmltype and leaves value untouched; nsmap may be null,
	 * meaning no prefix resolution.
	 */
	public static xmltype deletexml(xmltype value, Varchar2 path, Varchar2 nsmap) {
		if (value == null || value.isNull_booleanValue())
			throw new MethodDispatchOnNullSelfException();
		if (path == null || path.isNull_booleanValue())
			return new xmltype();
		return deletexml(value, path.getValue(), nsmap != null ? nsmap.getValue() : null);
	}

	public static ru.fentetec.platform.core.runtime.type.Number existsnode(xmltype value, Varchar2 xmlval) {
		return existsnode(value, xmlval.getValue(), null);
	}

	/**
	 * Returns Number 1 when the path selects anything and 0 otherwise; see the private existsnode
	 * for how fragments and paths are prepared.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number existsnode(xmltype value, Varchar2 xpath, Varchar2 nsmap) {
		if (value == null || value.isNull_booleanValue())
			throw new MethodDispatchOnNullSelfException();
		if (xpath == null || xpath.isNull_booleanValue())
			throw new XpathCompilationFailedEcxeption("XPATH is null");
		return existsnode(value, xpath.getValue(), nsmap != null ? nsmap.getValue() : null);
	}

	public static xmltype extract(xmltype value, Varchar2 xmlval) {
		if (value == null || value.isNull_booleanValue())
			throw new MethodDispatchOnNullSelfException();
		if (xmlval == null || xmlval.isNull_booleanValue())
			throw new XpathCompilationFailedEcxeption("XPATH is null");
		return extract(value, xmlval.getValue(), null);
	}

	public static xmltype extract(xmltype value, Varchar2 xmlval, Varchar2 nsmap) {
		if (value == null || value.isNull_booleanValue())
			throw new MethodDispatchOnNullSelfException();
		if (xmlval == null || xmlval.isNull_booleanValue())
			throw new XpathCompilationFailedEcxeption("XPATH is null");
		return extract(value, xmlval.getValue(), nsmap != null ? nsmap.getValue() : null);
	}

	/**
	 * Serializes with blobGen true, so the XML declaration is kept and written for the chosen
	 * encoding, then encodes that text with the same charset; for example csid 171 gives
	 * WINDOWS-1251 text and bytes. An unknown csid fails in getCharset with a RuntimeException
	 * before any encoding.
	 */
	public static Blob getblobval(xmltype xmlvalue, ru.fentetec.platform.core.runtime.type.Number csid) {

		final Blob tmp = new Blob();
		final int csid_ = new java.lang.Integer(csid.getIntValue());
		try {
			final String enc = getCharset(csid_);
			tmp.assign(xmlvalue.getStringVal(true, enc).getValue().getBytes(enc));
			return tmp;
		} catch (UnsupportedEncodingException e) {
			throw new CoreRuntimeException("xmltype.getblobval call", e);
		}
	}

	public static Clob getclobval(xmltype xmlvalue) {
		return new Clob(getstringval(xmlvalue));

	}

	/**
	 * Converts the default serialization to a number; any exception from that conversion becomes
	 * InvalidNumberException.
	 */
	public static ru.fentetec.platform.core.runtime.type.Number getnumberval(xmltype xmlvalue) {
		if (xmlvalue == null || xmlvalue.isNull_booleanValue())
			throw new MethodDispatchOnNullSelfException();
		ru.fentetec.platform.core.runtime.type.Number num = null;
		try {
			num = getstringval(xmlvalue).toNumber();
		} catch (Exception e) {
			throw new InvalidNumberException();
		}
		return num;

	}

	/**
	 * Returns the node name of the underlying document element; any exception while reaching it,
	 * including a value that cannot be parsed as a document, is wrapped in CoreRuntimeException.
	 */
	public static Varchar2 getrootelement(xmltype value) {
		if (value == null || value.isNull_booleanValue())
			throw new MethodDispatchOnNullSelfException();

		try {
			Node node = getRootElement(value);
			return new Varchar2(node.getNodeName());
		} catch (Exception e) {
			throw new CoreRuntimeException("xmltype.getrootelement call", e);
		}

	}

	/**
	 * blobGen false means a valid value returns the underlying value's own string and a fragment
	 * omits XML declarations.
	 */
	public static Varchar2 getstringval(xmltype xmlvalue) {
		return getStringVal(xmlvalue, false, "UTF8");
	}

	/**
	 * Passes this same instance and the stylesheet to the value's transform and returns that
	 * instance, not a new one; a null stylesheet returns a new empty xmltype instead.
	 */
	public static xmltype transform(xmltype xmlvalue, xmltype xsldoc) {
		if (xmlvalue == null || xmlvalue.isNull_booleanValue())
			throw new MethodDispatchOnNullSelfException();
		if (xsldoc == null || xsldoc.isNull_booleanValue())
			return new xmltype();
		xmlvalue.getValue()
				.transform(xmlvalue,
						xsldoc);
		return xmlvalue;
	}

	public static xmltype transform(xmltype xmlvalue, xmltype xsldoc, Clob parmap) {
		return transform(xmlvalue, xsldoc, new Varchar2(parmap));
	}

	/**
	 * Both documents are serialized to Clobs first; the result is a new xmltype parsed from the
	 * in_xml Clob after the value's transform has been called with it.
	 */
	public static xmltype transform(xmltype xmlvalue, xmltype xsldoc, Varchar2 parmap) {
		if (xmlvalue == null || xmlvalue.isNull_booleanValue())
			throw new MethodDispatchOnNullSelfException();
		if (xsldoc == null || xsldoc.isNull_booleanValue())
			return new xmltype();
		Clob in_xml = xmlvalue.getclobval();
		Clob xsl = xsldoc.getclobval();
		xmlvalue.getValue()
				.transform(in_xml,
						xsl);
		return new xmltype(in_xml);

	}

	/**
	 * Resolves XPath prefixes for selectNodes from the prefix-to-URI map built by
	 * setNamespaceContextMap; an undeclared prefix resolves to null, and a default namespace is
	 * stored under the empty key. checkAllUsedNamespaces reads the map field directly.
	 */
	private static class CustomNSResolver implements NSResolver {
		private Map<String, String> map = new HashMap<String, String>();

		public CustomNSResolver(Map<String, String> map) {
			this.map = map;
		}

		@Override
		public String resolveNamespacePrefix(String prefix) {

			// The reserved xml prefix is always bound to the XML namespace
			if ("xml".equals(prefix))
				return ("http://www.w3.org/XML/1998/namespace");

			return map.get(prefix);
		}
	}

	private static final String XPATH_DEFAULT_FIND = "(?!\\[[^\\]]*)/(((?!\\w+\\(\\)|(\\w+:\\w+)|(\\w+::\\w+\\(\\)))\\w)+)(?![^\\[]*\\])";

	/**
	 * Used with matches() to tell whether a namespace map declares an unprefixed xmlns="...";
	 * getRootElement reads group 2 through find() as that URI.
	 */
	private static final String DEFAULT_NAME_SPACE = "(.*?)xmlns=\"(.*?)\"";

	private static final String XPATH_DEFAULT_REPLACE = "/*[name()='$1']";

	private static final String XPATH_WILDCARD_FIND = "/(\\*:)(\\w+)";

	private static final String XPATH_WILDCARD_REPLACE = "/*[local-name()='$2']";

	private static final String XPATH_WILDCARD_PFX_FIND = "/(\\w+:\\*)";

	private static final String XPATH_WILDCARD_PFX_REPLACE = "/*[self::$1]";

	/**
	 * True when xmlValue parses as a single document; false for a null value and for fragments
	 * held in nodelist.
	 */
	private boolean isValid;

	/**
	 * A null reference here, or a value that reports itself null, makes isNull_booleanValue true.
	 */
	private XMLTypeValue xmlValue;

	/**
	 * Top-level nodes of a fragment, set by assign with valid false or by the NodeList
	 * constructor, and read when isValid is false.
	 */
	private NodeList nodelist;

	/**
	 * Edits the value's document: checks that every prefix used in path is declared, rewrites path
	 * when a map is given, selects nodes, and appends a deep copy of newvalue's root element to
	 * each selected element; selected attributes, text and other non-element nodes are skipped.
	 */
	private static xmltype appendchildxml(xmltype value, String path, xmltype newvalue, String namspace) {

		try {

			XMLDocument podoc = (XMLDocument) value.getValue().getDocument();
			CustomNSResolver cr;
			// The resolver is built inside the condition so it can be both checked and reused
			// below; for example "/p:a" with no map fails here because there is no resolver to
			// hold p.
			if (!checkAllUsedNamespaces(path, cr = setNamespaceContextMap(namspace))) {
				throw new XMLParsingFailedException("Invalid token in: " + path);
			}
			// Wildcard forms are rewritten first, then unprefixed steps only when the map declares
			// a default namespace, so prefixed steps stay for the resolver.
			if (namspace != null) {
				path = path.replaceAll(XPATH_WILDCARD_FIND, XPATH_WILDCARD_REPLACE)
						.replaceAll(XPATH_WILDCARD_PFX_FIND, XPATH_WILDCARD_PFX_REPLACE);
				if (namspace.matches(DEFAULT_NAME_SPACE)) {
					path = path.replaceAll(XPATH_DEFAULT_FIND, XPATH_DEFAULT_REPLACE);
				}
			}
			NodeList nodes = podoc.selectNodes(path, cr);

			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Node tmp = nodes.item(i);
					// A fresh clone is imported on each pass, so every matched element receives
					// its own copy of the new root rather than one node moved between parents.
					Node tmp_new = podoc
							.importNode(newvalue.getValue().getDocument().getDocumentElement()
									.cloneNode(true), true);
					tmp.appendChild(tmp_new);
					tmp.appendChild(podoc.createTextNode("\n"));
				}
			}

			return new xmltype(podoc);

		} catch (XSLException e) {
			throw new XMLParsingFailedException(e.getMessage());
		}

	}

	/**
	 * Collects each prefix written right after one or more slashes and followed by a single colon,
	 * so axes such as "//child::x" are not taken as prefixes; "/a/p:b" requires key p. An empty or
	 * null path passes, and any prefix with a null resolver fails.
	 */
	private static boolean checkAllUsedNamespaces(String xmlval, CustomNSResolver nsc) {
		if (xmlval == null || xmlval.isEmpty())
			return true;
		Pattern pat = Pattern.compile("/+([a-zA-Z0-9_-]+):[^:]");
		Matcher a = pat.matcher(xmlval);
		while (a.find()) {
			String p = a.group(1);
			if (nsc == null || !nsc.map.containsKey(p)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * After the same prefix check and rewriting as appendchildxml, a path of "/" is refused; every
	 * selected element or text node is removed from its parent and every selected attribute from
	 * its owner, and other node types are ignored.
	 */
	private static xmltype deletexml(xmltype value, String path, String nsmap) {

		try {

			XMLDocument podoc = (XMLDocument) value.getValue().getDocument();
			Node tmp;

			CustomNSResolver cr;
			if (!checkAllUsedNamespaces(path, cr = setNamespaceContextMap(nsmap))) {
				throw new XMLParsingFailedException("Invalid token in: " + path);
			}

			if (nsmap != null) {
				path = path.replaceAll(XPATH_WILDCARD_FIND, XPATH_WILDCARD_REPLACE)
						.replaceAll(XPATH_WILDCARD_PFX_FIND, XPATH_WILDCARD_PFX_REPLACE);
				if (nsmap.matches(DEFAULT_NAME_SPACE)) {
					path = path.replaceAll(XPATH_DEFAULT_FIND, XPATH_DEFAULT_REPLACE);
				}
			}
			if (path.equalsIgnoreCase("/")) {
				throw new XMLNodeDoesNotSupportThisOperationEcxeption(path);
			}
			NodeList nodes = podoc.selectNodes(path, cr);
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					tmp = nodes.item(i);
					tmp.getParentNode().removeChild(tmp);
				}
				if (nodes.item(i).getNodeType() == Node.ATTRIBUTE_NODE) {
					Attr tmp_attr = (Attr) nodes.item(i);
					tmp_attr.getOwnerElement().removeAttributeNode(tmp_attr);
				}
				if (nodes.item(i).getNodeType() == Node.TEXT_NODE) {
					tmp = nodes.item(i);
					tmp.getParentNode().removeChild(tmp);
				}
			}

			// When nothing is left under the document, for example after deleting the root element
			// of "<a/>" with "/a", a new empty xmltype is returned.
			if (podoc.hasChildNodes())
				return new xmltype(podoc);
			else
				return new xmltype();

		} catch (XSLException e) {
			throw new XMLParsingFailedException(e.getMessage());
		}
	}

	/**
	 * Creates, without attaching, the synthetic wrapper element; when the map declares a default
	 * namespace such as xmlns="d", the element gets namespace d so it sits in the same namespace
	 * as the rewritten steps.
	 */
	private static Element getRootElement(XMLDocument podoc, String nsmap) {

		if (nsmap != null && nsmap.matches(DEFAULT_NAME_SPACE)) {

			Pattern pattern = Pattern.compile(DEFAULT_NAME_SPACE);
			Matcher matcher = pattern.matcher(nsmap);
			matcher.find();

			return podoc.createElementNS(matcher.group(2), "xml_node_root");
		}

		return podoc.createElement("xml_node_root");

	}

	private static ru.fentetec.platform.core.runtime.type.Number existsnode(xmltype value, String xpath, String nsmap) {
		try {

			XMLDocument podoc;
			String xpath_ = "";

			if (!value.isValid()) {

				podoc = new XMLDocument();

				Element root = getRootElement(podoc, nsmap);
				podoc.appendChild(root);
				for (int i = 0; i < value.getNodelist().getLength(); i++) {
					Node copyNode = podoc.importNode(value.getNodelist().item(i), true);
					try {
						root.appendChild(copyNode);
					} catch (XMLDOMException e) {
						break;
					}
				}

				// A leading parenthesis is moved in front of the added root prefix so a grouped
				// expression keeps its grouping.
				if (xpath.startsWith("(")) {
					xpath = xpath.replaceFirst("\\(", "");
					xpath_ = "(";
				}

				xpath_ = xpath_ + "/xml_node_root"
						+ (xpath.equalsIgnoreCase("/")? "/*" : ((('/' == xpath.charAt(0))? "" : "/") + xpath));

			} else {
				podoc = (XMLDocument) value.getValue().getDocument();
				xpath_ = (xpath.equalsIgnoreCase("/")? "*" : xpath);
			}

			CustomNSResolver cr;
			// The prefix check runs on the caller's path, without the added root prefix, while the
			// error message shows the prepared path.
			if (!checkAllUsedNamespaces(xpath, cr = setNamespaceContextMap(nsmap))) {
				throw new XMLParsingFailedException("Invalid token in: " + xpath_);
			}

			if (nsmap != null) {
				xpath_ = xpath_.replaceAll(XPATH_WILDCARD_FIND, XPATH_WILDCARD_REPLACE)
						.replaceAll(XPATH_WILDCARD_PFX_FIND, XPATH_WILDCARD_PFX_REPLACE);
				if (nsmap.matches(DEFAULT_NAME_SPACE)) {
					xpath_ = xpath_.replaceAll(XPATH_DEFAULT_FIND, XPATH_DEFAULT_REPLACE);
				}
			}

			// Skip whitespace-only text nodes unless they are the only child
			if (xpath_.contains("text()")) {
				xpath_ = xpath_.replaceAll("text\\(\\)",
						"text()[normalize-space(.)!='' or (not(following-sibling::node()) and not(preceding-sibling::node()))]");
			}

			NodeList tmpNodeList = podoc.selectNodes(xpath_, cr);
			// A null selection is reported as found, the same as a non-empty one.
			if ((tmpNodeList == null) || (tmpNodeList.getLength() > 0))
				return new ru.fentetec.platform.core.runtime.type.Number(1);
			else
				return new ru.fentetec.platform.core.runtime.type.Number(0);

		} catch (XSLException e) {
			throw new XMLParsingFailedException(e.getMessage());
		}
	}

	/**
	 * Prepares the document and path as existsnode does, except that a failed append is not caught
	 * here. The result depends on the first match: text or attribute matches are joined into one
	 * string; a single element-like match is copied into its own document and marked valid;
	 * several matches become a fragment. No match returns a new xmltype from the no-argument
	 * constructor.
	 */
	private static xmltype extract(xmltype value, String xpath, String nsmap) {
		try {
			XMLDocument podoc;
			String xpath_ = "";
			XMLTypeValue xmlValue;

			if (value.isValid) {
				podoc = (XMLDocument) value.getValue().getDocument();
				xpath_ = (xpath.equalsIgnoreCase("/")? "*" : xpath);
			} else {
				podoc = new XMLDocument();
				Element root = getRootElement(podoc, nsmap);

				podoc.appendChild(root);

				for (int i = 0; i < value.nodelist.getLength(); i++) {
					Node copyNode = podoc.importNode(value.nodelist.item(i), true);
					root.appendChild(copyNode);
				}
				if (xpath.startsWith("(")) {
					xpath = xpath.replaceFirst("\\(", "");
					xpath_ = "(";
				}

				xpath_ = xpath_ + "/xml_node_root"
						+ (xpath.equalsIgnoreCase("/")? "/*" : ((('/' == xpath.charAt(0))? "" : "/") + xpath));

			}
			CustomNSResolver cr;
			if (!checkAllUsedNamespaces(xpath, cr = setNamespaceContextMap(nsmap))) {
				throw new XMLParsingFailedException("Invalid token in: " + xpath_);
			}
			if (nsmap != null) {
				xpath_ = xpath_.replaceAll(XPATH_WILDCARD_FIND, XPATH_WILDCARD_REPLACE)
						.replaceAll(XPATH_WILDCARD_PFX_FIND, XPATH_WILDCARD_PFX_REPLACE);
				if (nsmap.matches(DEFAULT_NAME_SPACE)) {
					xpath_ = xpath_.replaceAll(XPATH_DEFAULT_FIND, XPATH_DEFAULT_REPLACE);
				}
			}

			NodeList tmpNodelist = podoc.selectNodes(xpath_, cr);
			if (tmpNodelist.getLength() > 0) {
				// Node values are joined with no separator, so "/a/b/text()" on
				// "<a><b>1</b><b>2</b></a>" gives "12".
				if ((tmpNodelist.item(0).getNodeType() == Node.TEXT_NODE) || (tmpNodelist.item(0).getNodeType() == Node.ATTRIBUTE_NODE)) {
					String str = "";
					for (int j = 0; j < tmpNodelist.getLength(); j++) {
						str = str + tmpNodelist.item(j).getNodeValue();
					}

					xmlValue = xmlTypeValueFactory.create().newXMLType(str);

					// The matches are kept as nodelist; getStringVal serializes them, but when
					// they are attributes it returns this joined string instead.
					return new xmltype(tmpNodelist, xmlValue, false);
				} else {
					if (tmpNodelist.getLength() == 1) {
						Document XmlDocument = new XMLDocument();

						Node copyNode = XmlDocument.importNode(tmpNodelist.item(0), true);
						XmlDocument.appendChild(copyNode);
						xmlValue = xmlTypeValueFactory.create();
						xmlValue.createXML(XmlDocument);
						// The copy is detached from the source document, so the result is a full
						// single-rooted value and is marked valid.
						return new xmltype(tmpNodelist, xmlValue, true);
					} else
						return new xmltype(tmpNodelist, value.getValue(), false);

				}
			} else
				return new xmltype();

		} catch (XSLException e) {
			throw new XMLParsingFailedException(e.getMessage());
		} catch (DOMException e) {
			throw new CoreRuntimeException("xmltype.extract call", e);
		}

	}

	/**
	 * Maps the supported character-set ids to Java charset names, for example 871 to "UTF8", the
	 * default elsewhere; any other id throws RuntimeException with the id in the message.
	 */
	private static String getCharset(int csid) {
		switch (csid) {
			case 871:
				return "UTF8";
			case 196:
				return "KOI8-R";
			case 152:
				return "IBM866";
			case 35:
				return "ISO-8859-5";
			case 171:
				return "WINDOWS-1251";
		}
		throw new RuntimeException("Неподдерживаемая кодировка: "+csid);
	}

	/**
	 * Requires xmlValue to be non-null and parseable as a document; used by getrootelement and
	 * getnamespace.
	 */
	private static Element getRootElement(xmltype type) {
		Document doc = type.xmlValue.getDocument();

		return doc.getDocumentElement();
	}

	/**
	 * Splits the map on single spaces and reads each token as xmlns or xmlns:prefix with a quoted
	 * URI, case-insensitively: 'xmlns:a="u1" xmlns="u2"' gives {a=u1, ""=u2}. A token that does
	 * not match, or has an empty URI, throws InvalidXpathExpressionEcxeption; a repeated prefix
	 * keeps the later URI, and a null or empty map gives a null resolver.
	 */
	private static CustomNSResolver setNamespaceContextMap(String nsmap) {
		if (nsmap != null && !nsmap.isEmpty()) {
			Map<String, String> mapNS = new HashMap<String, String>();
			String[] tmp = nsmap.split(" ");
			String nls;
			String url;
			Pattern P = Pattern.compile("xmlns:?([a-zA-Z0-9_-]*?)=\"(.*?)\"", Pattern.CASE_INSENSITIVE);
			for (String namespace : tmp) {
				Matcher M = P.matcher(namespace);
				if (M.find()) {

					nls = M.group(1);
					url = M.group(2);
					if (url == null || url.isEmpty()) {
						throw new InvalidXpathExpressionEcxeption();
					} else {
						mapNS.put(nls != null && !nls.isEmpty()? nls : "", url);
					}
				} else {
					throw new InvalidXpathExpressionEcxeption();
				}
			}
			return new CustomNSResolver(mapNS);
		}
		return null;
	}

	/**
	 * A valid value serializes either as the underlying value's own string, when blobGen is false,
	 * or through a JAXP transformer on the document element with indentation and the requested
	 * encoding. A fragment transforms each nodelist item in order into one writer, except that any
	 * attribute item makes it return the underlying value's string instead. An
	 * IllegalArgumentException from the output settings is not propagated; transformer failures
	 * are wrapped in CoreRuntimeException.
	 */
	private static Varchar2 getStringVal(xmltype xmlvalue, boolean blobGen, String enc) {

		if (xmlvalue == null || xmlvalue.isNull_booleanValue())
			throw new MethodDispatchOnNullSelfException();

		try {
			
			if (xmlvalue.isValid) {

				if (!blobGen)
					return new Varchar2(xmlvalue.getValue().getStringValue());
				Document doc = xmlvalue
						.getValue()
						.getDocument();

				Transformer xform = TransformerFactory.newInstance()
						.newTransformer();
				try {
                    xform.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
                    xform.setOutputProperty(OutputKeys.INDENT, "yes");
					xform.setOutputProperty(OutputKeys.ENCODING, enc);
					if (enc != null)
						xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
					else
						xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					xform.setOutputProperty(OutputKeys.METHOD, "xml");
				} catch (IllegalArgumentException ex) {

				}

				StringWriter writer = new StringWriter();
				StreamResult sr = new StreamResult(writer);

				xform.transform(new DOMSource(doc.getDocumentElement()), sr);

				return new Varchar2(writer.getBuffer());

			} else {

				Transformer xform = TransformerFactory.newInstance()
						.newTransformer();
				try {
                    xform.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
                    xform.setOutputProperty(OutputKeys.INDENT, "yes");
					xform.setOutputProperty(OutputKeys.ENCODING, enc);
					xform.setOutputProperty(OutputKeys.METHOD, "xml");
				} catch (IllegalArgumentException ex) {

				}
				if (!blobGen)
					xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

				StringWriter writer = new StringWriter();
				Source src;
				StreamResult out;

				
				for (int i = 0; i < xmlvalue.nodelist.getLength(); i++ ) {
					if (xmlvalue.nodelist.item(i).getNodeType() == Node.ATTRIBUTE_NODE) 
						return new Varchar2(xmlvalue.getValue().getStringValue());
					src = new DOMSource(xmlvalue.nodelist.item(i));
					out = new StreamResult(writer);
					
					xform.transform(src, out);
					// After the first node, the declaration is turned off, so when blobGen keeps
					// declarations only the first node carries one.
					xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				}
				return new Varchar2(writer.toString());		
			}

		} catch (TransformerConfigurationException e) {
			throw new CoreRuntimeException("xmltype.getstringval call", e);
		} catch (TransformerFactoryConfigurationError e) {
			throw new CoreRuntimeException("xmltype.getstringval call", e);
		} catch (TransformerException e) {
			throw new CoreRuntimeException("xmltype.getstringval call", e);
		}

	}

	/**
	 * Produces a valid empty value from createXML() with no nodelist.
	 */
	public xmltype() {
		this.xmlValue = xmlTypeValueFactory.create();
		xmlValue.createXML();
		isValid = true;
	}

	/**
	 * A null or null-valued Blob raises ValueErrorException; a null csid falls back to 871, which
	 * getCharset maps to UTF8, and any other unsupported id throws from getCharset.
	 */
	public xmltype(Blob xmlval, ru.fentetec.platform.core.runtime.type.Number csid) {
		int csid_ = 871;
		if (xmlval == null || xmlval.isNull_booleanValue())
			throw new ValueErrorException();
		if (csid != null)
			csid_ = csid.getIntValue();
		Blob xmlval_ = new Blob(xmlval);

		try {
			XMLTypeValue value = xmlTypeValueFactory.create()
					.newXMLType(new String(xmlval_.getBuffer(), xmltype.getCharset(csid_)));
			this.assign(value);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses the same csid default as the constructor above and passes the schema URL with
	 * wellformed and valid both false.
	 */
	public xmltype(Blob xmlval, ru.fentetec.platform.core.runtime.type.Number csid, Varchar2 schemaURL) {
		final Varchar2 schemaURL_ = new Varchar2(schemaURL);
		int csid_ = 871;
		if (csid != null)
			csid_ = csid.getIntValue();
		final Blob xmlval_ = new Blob(xmlval);
		try {
			XMLTypeValue value = xmlTypeValueFactory.create();
			value
					.createXML(new String(xmlval_.getBuffer(), xmltype.getCharset(csid_)), schemaURL_.getValue(), false, false);
			this.assign(value);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parsed strictly through assign, so the text must form one rooted document.
	 */
	public xmltype(Clob xmlval) {
		final Clob xmlval_ = new Clob(xmlval);
		XMLTypeValue value = xmlTypeValueFactory.create().newXMLType(xmlval_.getValue());
		this.assign(value);
	}

	public xmltype(Clob xmlval, Varchar2 schemaURL, boolean wellformed, boolean valid) {
		final Varchar2 schemaURL_ = new Varchar2(schemaURL);
		final Clob xmlval_ = new Clob(xmlval);

		XMLTypeValue value = xmlTypeValueFactory.create();
		value.createXML(xmlval_.getValue(), schemaURL_.getValue(), wellformed, valid);
		this.assign(value);
	}

	public xmltype(Document doc) {
		XMLTypeValue value = xmlTypeValueFactory.create().newXMLType(doc);
		this.assign(value);
	}

	/**
	 * Sets the state directly without parsing; extract uses it so the caller decides whether the
	 * result counts as a valid document.
	 */
	public xmltype(NodeList nodelist, XMLTypeValue value, boolean valid) {
		this.xmlValue = value;
		this.nodelist = nodelist;
		this.isValid = valid;
	}

	public xmltype(Varchar2 xmlval) {
		final Varchar2 xmlval_ = new Varchar2(xmlval);
		XMLTypeValue value = xmlTypeValueFactory.create().newXMLType(xmlval_.getValue());
		this.assign(value);
	}

	public xmltype(Varchar2 xmlval, Varchar2 schemaURL, boolean wellformed, boolean valid) {
		final Varchar2 schemaURL_ = new Varchar2(schemaURL);

		final Varchar2 xmlval_ = new Varchar2(xmlval);

		XMLTypeValue value = xmlTypeValueFactory.create();
		value.createXML(xmlval_.getValue(), schemaURL_.getValue(), wellformed, valid);
		this.assign(value);
	}

	/**
	 * assign copies references, so this instance and copy() share the same XMLTypeValue and
	 * NodeList objects with the source.
	 */
	public xmltype(xmltype value) {
		this.assign(value);
	}

	public xmltype(XMLTypeValue value) {
		this.assign(value);
	}

	private xmltype(String xmlval) {
		XMLTypeValue value = xmlTypeValueFactory.create().newXMLType(xmlval);
		this.assign(value);
	}

	public xmltype appendchildxml(Varchar2 path, xmltype value) {
		return appendchildxml(this, path, value);
	}

	public xmltype appendchildxml(Varchar2 path, xmltype newvalue, Varchar2 namespace) {
		return appendchildxml(this, path, newvalue, namespace);
	}

	public void assign(xmltype other) {

		this.xmlValue = other.xmlValue;
		this.nodelist = other.nodelist;
		this.isValid = other.isValid;

	}

	/**
	 * Any XmlType that is not an xmltype is rejected with CoreRuntimeException.
	 */
	public void assign(XmlType other) {
		if (!(other instanceof xmltype))
			throw new CoreRuntimeException("xmltype assign call");
		xmltype otherCasted = (xmltype) other;
		this.xmlValue = otherCasted.xmlValue;
		this.nodelist = otherCasted.nodelist;
		this.isValid = otherCasted.isValid;

	}

	/**
	 * Strict form: a value that cannot be parsed as a single document raises
	 * XMLParsingFailedException.
	 */
	public void assign(XMLTypeValue other) {
		assign(other, true);
	}

	/**
	 * A null or null-valued input clears xmlValue and marks it invalid. Otherwise a successful
	 * getDocument marks it valid, and a parse failure either rethrows, when valid is true, or
	 * wraps the text in a synthetic root and keeps its element children as nodelist; for example
	 * "<a/><b/>" yields nodes a and b, with top-level text outside them not kept. In both non-null
	 * branches the original value becomes xmlValue.
	 */
	public void assign(XMLTypeValue other, boolean valid) {
		if (other == null || other.isNull_booleanValue()) {
			this.xmlValue = null;
			this.isValid = false;
		} else {

			try {
				other.getDocument();
				this.isValid = true;
			} catch (ru.fentetec.platform.core.runtime.exception.XMLParsingFailedException ex) {
				if (valid)
					throw new ru.fentetec.platform.core.runtime.exception.XMLParsingFailedException();
				else
					try {
						// A fragment without a single root is parsed under a synthetic root element
						InputSource is = new InputSource(new StringReader(
								"<xml_node_root>" + other.getStringValue() + "</xml_node_root>"));
						DOMParser domParser = new DOMParser();

						domParser.parse(is);

						XMLDocument doc = domParser.getDocument();
						this.nodelist = doc.selectNodes(("xml_node_root/*"));
						this.isValid = false;
					} catch (Exception e) {
						throw new ru.fentetec.platform.core.runtime.exception.XMLParsingFailedException(
								e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
					}
			}


			this.xmlValue = other;

		}
	}

	@Override
	public int compareTo(XmlType o) {
		return 0;
	}

	@Override
	public XmlType copy() {
		return new xmltype(this);
	}

	public xmltype deletexml(Varchar2 path) {
		return deletexml(this, path.getValue(), null);
	}

	public xmltype deletexml(Varchar2 path, Varchar2 nsmap) {
		return deletexml(this, path, nsmap);
	}

	public ru.fentetec.platform.core.runtime.type.Number existsnode(Varchar2 xmlval) {
		return existsnode(this, xmlval.getValue(), null);
	}

	public ru.fentetec.platform.core.runtime.type.Number existsnode(Varchar2 xmlval, Varchar2 nsmap) {
		return existsnode(this, xmlval, nsmap);
	}

	public xmltype extract(Varchar2 xmlval) {
		return extract(this, xmlval);
	}

	public xmltype extract(Varchar2 xmlval, Varchar2 nsmap) {
		return extract(this, xmlval, nsmap);
	}

	public Blob getblobval(ru.fentetec.platform.core.runtime.type.Number csid) {
		return getblobval(this, csid);
	}

	public Clob getclobval() {
		return new Clob(getstringval(this));
	}

	/**
	 * Returns the root element's namespace URI, wrapped even when it is null because the root has
	 * no namespace.
	 */
	public Varchar2 getnamespace() {
		String namespace = null;
		namespace = getRootNamespaceURI();

		return new Varchar2(namespace);
	}
	
	public NodeList getNodelist() {
		return nodelist;
	}

	public XMLTypeValue getValue() {
		return xmlValue;
	}

	public boolean isValid() {
		return isValid;
	}

	@Override
	public ru.fentetec.platform.core.runtime.type.Boolean isNull() {
		return new ru.fentetec.platform.core.runtime.type.Boolean(isNull_booleanValue());
	}

	/**
	 * Null when there is no XMLTypeValue at all or when the held value reports itself null.
	 */
	@Override
	public boolean isNull_booleanValue() {
		return this.xmlValue == null? true : this.xmlValue.isNull_booleanValue();
	}

	public ru.fentetec.platform.core.runtime.type.Number getnumberval() {
		return getnumberval(this);
	}

	public Varchar2 getrootelement() {
		return getrootelement(this);
	}

	public Varchar2 getstringval() {
		return getstringval(this);
	}

	/**
	 * Goes through the default serialization, so a null self raises
	 * MethodDispatchOnNullSelfException instead of returning null.
	 */
	@Override
	public String getStringValue() {
		return getstringval().getValue();
	}

	@Override
	public void initialize() {
	}

	public xmltype transform(xmltype xsldoc) {
		return transform(this, xsldoc);
	}

	public xmltype transform(xmltype xsldoc, Clob parmap) {
		return transform(this, xsldoc, parmap);
	}

	public xmltype transform(xmltype xsldoc, Varchar2 parmap) {
		return transform(this, xsldoc, parmap);
	}

	private String getRootNamespaceURI() {

		Element rootElement = getRootElement(this);
		return rootElement.getNamespaceURI();
	}

	/**
	 * Used by getblobval with blobGen true and the charset that getCharset chose.
	 */
	private Varchar2 getStringVal(boolean blobGen, String enc) {
		return getStringVal(this, blobGen, enc);
	}

}
