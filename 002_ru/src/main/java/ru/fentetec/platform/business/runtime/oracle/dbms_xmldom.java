/*
 * Implements DOM procedures and functions by wrapping handle objects (domnode, domnodelist,
 * domdocument, domattr and others) whose ID field holds the underlying node. The actual work goes
 * to the xmldom, xrc_xml and xrc_xmlparser packages, which are looked up in the current session.
 * Most methods follow one path: they build an empty result wrapper and return it unchanged when
 * the input has no handle; otherwise they pass the input ID and the result's ID to a delegate,
 * which fills the result. Errors come back through an extra parameter: a Number that starts at -1
 * raises a DOM exception if the delegate changes it, and a non-null Varchar2 raises an application
 * error. Documents come from parsing text in createDocument or from an empty parser, and
 * freenodelist and freedocument release handles by assigning null into their ID.
 */
package ru.fentetec.platform.business.runtime.oracle;

import org.w3c.dom.NodeList;

import ru.fentetec.platform.business.runtime.core.xmldom;
import ru.fentetec.platform.business.runtime.core.xrc_xml;
import ru.fentetec.platform.business.runtime.core.xrc_xmldom;
import ru.fentetec.platform.business.runtime.core.xrc_xmlparser;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.type.XmlType;

@PackageImplementation
public class dbms_xmldom extends xrc_xmldom {
	private static final long serialVersionUID = 1L;

	@PackageImplFunction(name = "getlocalname")
	public void getlocalname(@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode") domnode n,
			@PackageImplFunctionParam(name = "data", dir = "out", base = "varchar2") Varchar2 data) {
		// Clears the out value first, so a node without a handle yields a null local name rather
		// than whatever the caller passed in.
		data.assign(Null.toVarchar2());
		if (n.ID == null)
			return;
		xrc_xml().getlocalname(n.ID, data);
	}

	@PackageImplFunction(name = "getnamespace")
	public void getnamespace(@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode") domnode n,
			@PackageImplFunctionParam(name = "data", dir = "inout", base = "varchar2") Varchar2 data) {
		// The same early clearing as in getlocalname, so the inout value is discarded even when
		// the node has no handle.
		data.assign(Null.toVarchar2());
		if (n.ID == null)
			return;
		xmldom().getnamespace(n.ID, data);
	}

	@Override
	@PackageImplFunction(name = "clonenode", rescase = "udt", resbase = "domnode")
	public domnode clonenode(
			@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode") domnode n,
			@PackageImplFunctionParam(name = "deep", base = "boolean") ru.fentetec.platform.core.runtime.type.Boolean deep) {
		// An empty wrapper is returned when n has no handle; otherwise clonenode writes the copy
		// into node.ID, passing deep through.
		domnode node = new domnode();
		if (n.ID == null)
			return node;
		xmldom().clonenode(n.ID, deep, node.ID);
		return node;
	}

	/**
	 * 
	 * procedure setnodevalue(n in domnode, nodevalue varchar2); procedure
	 * setnodevalue(n in domattr, nodevalue varchar2);
	 */
	@Override
	@PackageImplFunction(name = "setnodevalue")
	public void setnodevalue(
			@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode") domnode n,
			@PackageImplFunctionParam(name = "nodevalue", base = "varchar2") Varchar2 nodevalue) {
		// A node without a handle makes the call a silent no-op instead of an error.
		if (n.ID == null)
			return;
		xrc_xml().setnodevalue(n.ID, nodevalue);
	}

	@Override
	@PackageImplFunction(name = "getchildnodes", rescase = "udt", resbase = "domnodelist")
	public domnodelist getchildnodes(
			@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode") domnode n) {

		// The delegate fills list.ID; a node without a handle gives an empty list.
		domnodelist list = new domnodelist();
		if (n.ID == null)
			return list;

		xmldom().getchildnodes(n.ID, list.ID);

		return list;
	}

	/**
	 * функция вставки ноды перед нодой
	 * 
	 * @param n
	 *            нода родитель
	 * @param newchild
	 *            нода, которую нужно вставить
	 * @param refchild
	 *            нода, перед которой нужно вставить newchild
	 * @return нода вставленная
	 */
	@Override
	@PackageImplFunction(name = "insertbefore", rescase = "udt", resbase = "domnode")
	public domnode insertbefore(
			@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode") domnode n,
			@PackageImplFunctionParam(name = "newchild", dir = "in", selfcase = "udt", base = "domnode") domnode newchild,
			@PackageImplFunctionParam(name = "refchild", dir = "in", selfcase = "udt", base = "domnode") domnode refchild) {
		// Only n is checked here; the newchild and refchild handles go to the delegate as they
		// are, and the inserted node comes back in node.ID.
		domnode node = new domnode();
		if (n.ID == null)
			return node;
		xrc_xml().insertbefore(n.ID, newchild.ID, refchild.ID, node.ID);
		return node;
	}

	@Override
	@PackageImplFunction(name = "item", rescase = "udt", resbase = "domnode")
	public domnode item(
			@PackageImplFunctionParam(name = "nl", selfcase = "UDT", base = "domnodelist") domnodelist nl,
			@PackageImplFunctionParam(name = "idx", dir = "in", base = "pls_integer") Number idx) {
		domnode node = new domnode();
		// A missing list handle, a handle whose value is null (as freenodelist leaves it), or a
		// null index all give an empty node.
		if (nl.ID == null || nl.ID.getValue() == null || idx.isNull_booleanValue())
			return node;

		// Negative indices fail with -20104.
		if (idx.getValue() != null && idx.getIntValue() < 0) {
			throw new CoreRuntimeException(-20104);
		}

		// The handle's value is cast to NodeList for the bound check; an index greater than the
		// length, such as 7 on a five-node list, returns an empty node.
		if (((NodeList)nl.ID.getValue()).getLength() < idx.getIntValue())
			return node;

		xrc_xml().item_nodelist(nl.ID, idx, node.ID);
		return node;
	}

	/**
	 * Not registered through an annotation here; returns a null Number when the list has no
	 * handle, and otherwise the delegate writes the count into length.
	 */
	@Override
	public Number getlength(domnodelist nl) {
		Number length = Null.toNumber();
		if (nl.ID == null)
			return length;
		xmldom().getlengthnodelist(nl.ID, length);
		return length;
	}

	@Override
	@PackageImplFunction(name = "getattributenode", rescase = "UDT", resbase = "domattr")
	public domattr getattributenode(
			@PackageImplFunctionParam(name = "elem", selfcase = "udt", base = "domelement") domelement elem,
			@PackageImplFunctionParam(name = "name", dir = "in", base = "varchar2") Varchar2 name) {
		// attr stays an empty wrapper when elem has no handle.
		domattr attr = new domattr();
		if (elem.ID == null)
			return attr;
		xrc_xml().getattributenode(elem.ID, name, attr.ID);
		return attr;
	}

	@Override
	@PackageImplFunction(name = "getattribute", resbase = "varchar2")
	public Varchar2 getattribute(
			@PackageImplFunctionParam(name = "elem", selfcase = "udt", base = "domelement") domelement elem,
			@PackageImplFunctionParam(name = "name", dir = "in", base = "varchar2") Varchar2 name) {
		// Starts as a null Varchar2 that the delegate fills, and stays null when elem has no
		// handle.
		Varchar2 attr = Null.toVarchar2();
		if (elem.ID == null)
			return attr;
		xrc_xml().getattribute(elem.ID, name, attr);
		return attr;
	}

	@Override
	@PackageImplFunction(name = "getchildrenbytagname", resbase = "domnodelist")
	public domnodelist getchildrenbytagname(
			@PackageImplFunctionParam(name = "elem", selfcase = "udt", base = "domelement") domelement elem,
			@PackageImplFunctionParam(name = "name", base = "varchar2") Varchar2 name) {
		domnodelist list = new domnodelist();
		if (elem.ID == null)
			return list;
		// The xmldom delegate writes the matching children into list.ID.
		xmldom().getchildrenbytagname(elem.ID, name, list.ID);

		return list;
	}

	@Override
	@PackageImplFunction(name = "getlength", resbase = "pls_integer")
	public Number getlength(@PackageImplFunctionParam(name = "cd", selfcase = "udt", base = "domcharacterdata") domcharacterdata cd) {
		// Same shape as the node-list getlength, but the character-data length comes through
		// getlengthcharacterdata.
		Number length = Null.toNumber();
		if (cd.ID == null)
			return length;
		xmldom().getlengthcharacterdata(cd.ID, length);
		return length;
	}

	@Override
	@PackageImplFunction(name = "substringdata", resbase = "varchar2")
	public Varchar2 substringdata(
			@PackageImplFunctionParam(name = "cd", selfcase = "udt", base = "domcharacterdata") domcharacterdata cd,
			@PackageImplFunctionParam(name = "offset", dir = "in", base = "pls_integer") Number offset,
			@PackageImplFunctionParam(name = "cnt", dir = "in", base = "pls_integer") Number cnt) {
		Varchar2 data = Null.toVarchar2();
		if (cd.ID == null)
			return data;
		// offset and cnt go to the delegate without checks here.
		xrc_xml().substringdata(cd.ID, offset, cnt, data);
		return data;
	}

	@PackageImplFunction(name = "newdomdocument", rescase = "udt", resbase = "domdocument")
	public domdocument newdomdocument(@PackageImplFunctionParam(name = "xmldoc", dir = "in", selfcase = "dbt", base = "xmltype") XmlType xmlType) {
		// Both newdomdocument overloads reduce their input to text and share createDocument.
		String docText = xmlType.getStringValue();
		return createDocument(docText);
	}

	@PackageImplFunction(name = "newdomdocument", rescase = "udt", resbase = "domdocument")
	public domdocument newdomdocument(@PackageImplFunctionParam(name = "cl", dir = "in", base = "clob") Clob cl) {
		String docText = cl.getValue();
		return createDocument(docText);
	}

	private domdocument createDocument(String docText) {
		// Validation is turned on only when findDoctype reports a document type in the text. The
		// parser is created and assigned before parsebufferr parses the whole text, because both
		// parsebufferr and getdocument read it.
		xrc_xmlparser.parser xml_parser = new xrc_xmlparser.parser();
		boolean validating = xmldom().findDoctype(docText);
		xml_parser.assign(xrc_xmlparser().newparser(validating));
		xrc_xmlparser().parsebufferr(xml_parser, new Varchar2(docText));
		return xrc_xmlparser().getdocument(xml_parser);
	}

    @Override
    @PackageImplFunction(name = "newdomdocument", rescase = "udt", resbase = "domdocument")
    public domdocument newdomdocument() {
        // Builds an empty document from a default parser without parsing any text.
        xrc_xmlparser.parser xml_parser = new xrc_xmlparser.parser();

        xml_parser.assign(xrc_xmlparser().newparser());

        return xrc_xmlparser().newdocument(xml_parser);
    }

	@Override
	@PackageImplFunction(name = "adoptnode", rescase = "udt", resbase = "domnode")
	public domnode adoptnode(
			@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domdocument") domdocument n,
			@PackageImplFunctionParam(name = "srcnode", selfcase = "udt", base = "domnode") domnode srcnode) {
		// Only the document handle is checked; srcnode.ID is passed through and the adopted node
		// comes back in node.ID.
		domnode node = new domnode();
		if (n.ID == null)
			return node;
		xrc_xml().adoptnode(n.ID, srcnode.ID, node.ID);
		return node;
	}

	@Override
	@PackageImplFunction(name = "getownerdocument", rescase = "udt", resbase = "domdocument")
	public domdocument getownerdocument(
			@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode") domnode n) {
		domdocument doc = new domdocument();
		if (n.ID == null)
			return doc;

		// After the delegate finds the owner, both initDoc and fictialInit are set; freedocument
		// later clears only initDoc.
		xmldom().getownerdocument(n.ID, doc.ID);
		doc.initDoc = true;
		doc.fictialInit = true;
		return doc;
	}

	@PackageImplFunction(name = "freenodelist")
	public void freenodelist(
			@PackageImplFunctionParam(name = "nl", selfcase = "udt", base = "domnodelist") domnodelist nl) {
		// Assigns null into the handle rather than dropping the wrapper; item returns an empty
		// node when a handle's value is null.
		if (nl.ID == null)
			return;
		nl.ID.assign(null);
	}

	@Override
	@PackageImplFunction(name = "freedocument")
	public void freedocument(
			@PackageImplFunctionParam(name = "doc", dir = "in", selfcase = "udt", base = "domdocument") domdocument doc) {
		if (doc.ID == null)
			return;
		// Clears initDoc before the handle's value; a wrapper without a handle is left untouched.
		doc.initDoc = false;
		doc.ID.assign(null);
	}

	@PackageImplFunction(name = "writetoclob")
	public void writetoclob(
			@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode") domnode n,
			@PackageImplFunctionParam(name = "cl", dir = "inout", base = "clob") Clob cl) {
		// Uses the inherited default charset.
		writetoclob(n, cl, getDefaultCharset());
	}

	@PackageImplFunction(name = "writetoclob")
	public void writetoclob(
			@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode") domnode n,
			@PackageImplFunctionParam(name = "cl", dir = "inout", base = "varchar2") Clob cl,
			@PackageImplFunctionParam(name = "charset", base = "varchar2") Varchar2 charset) {
		// The delegate reports failures as text in err; any non-null message is raised as an
		// application error under file_err.
		Varchar2 err = Null.toVarchar2();
		if (n.ID == null)
			return;
		xmldom().writenodetoclob(n.ID, cl, charset, err);
		if (!err.isNull_booleanValue())
			raise_app_error(file_err, err);
	}

	@Override
	public void writetoclob(domdocument doc, Clob cl) {
		// The document overloads mirror the node ones and use the document's handle.
		writetoclob(doc, cl, getDefaultCharset());
	}

	@Override
	public void writetoclob(domdocument doc, Clob cl, Varchar2 charset) {
		Varchar2 err = Null.toVarchar2();
		if (doc.ID == null)
			return;
		xmldom().writenodetoclob(doc.ID, cl, charset, err);
		if (!err.isNull_booleanValue())
			raise_app_error(file_err, err);
	}

	@Override
	@PackageImplFunction(name = "replacechild", rescase = "udt", resbase = "domnode")
	public domnode replacechild(@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode") domnode n,
			@PackageImplFunctionParam(name = "newchild", dir = "in", selfcase = "udt", base = "domnode") domnode newchild,
			@PackageImplFunctionParam(name = "oldchild", dir = "in", selfcase = "udt", base = "domnode") domnode oldchild) {
		domnode child = new domnode();
		// err starts at -1, meaning no error, and any other value the delegate leaves is raised as
		// a DOM exception. Here the handle is tested with isNull() on ID, so ID itself must not be
		// null.
		Number err = new Number(-1);
		if (n.ID.isNull().booleanValue())
			return child;
		xmldom().replacechild(n.ID, newchild.ID, oldchild.ID, child.ID, err);
		if (err.ne(Number.minus(1)).booleanValue())
			raise_dom_exception(err);
		return child;
	}
	
	@Override
	@PackageImplFunction(name = "removechild", rescase = "udt", resbase = "domnode")
	public domnode removechild(@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode") domnode n,
			@PackageImplFunctionParam(name = "oldchild", dir = "in", selfcase = "udt", base = "domnode") domnode oldchild) {
		domnode child = new domnode();
		Number err = new Number(-1);
		if (n.ID.isNull().booleanValue())
			return child;
		// A null old child fails with -31020, while a null parent only returns an empty node.
		if (oldchild.ID.isNull().booleanValue())
			throw new CoreRuntimeException(-31020);
		xmldom().removechild(n.ID, oldchild.ID, child.ID, err);
		if (err.ne(Number.minus(1)).booleanValue())
			raise_dom_exception(err);
		return child;
	}

    @Override
    @PackageImplFunction(name = "appendchild", rescase = "udt", resbase = "domnode")
    public domnode appendchild(@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode") domnode n,
        @PackageImplFunctionParam(name = "newchild", dir = "in", selfcase = "udt", base = "domnode") domnode newchild) {
        // Skips the inherited append when the parent handle is null and returns a new empty node.
        if (n.ID.isNull().booleanValue()) {
            return new domnode();
        }
        return super.appendchild(n, newchild);
    }

	@PackageImplFunction(name = "createdocument", rescase = "udt", resbase = "domdocument")
	public domdocument createdocument(
			@PackageImplFunctionParam(name = "url", dir = "in", base = "varchar2") Varchar2 url,
			@PackageImplFunctionParam(name = "docname", dir = "in", base = "varchar2") Varchar2 docName,
			@PackageImplFunctionParam(name = "doctype", dir = "in", base = "raw", def = "null") Raw doctype) {
		// A null url returns an empty document; any error text from the delegate is replaced by a
		// fixed message raised with a null error code.
		domdocument doc = new domdocument();
		Varchar2 err = Null.toVarchar2();
		if (url.isNull_booleanValue())
			return doc;
		xmldom().createdocument(doc.ID, url, docName, doctype, err);
		if (!err.isNull_booleanValue())
			raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
		return doc;
	}

	@Override
	public void initialize() {}

	/**
	 * Each helper looks the package up again on every call, so each call uses whatever instance
	 * SessionContext.get() returns at that moment.
	 */
	private xrc_xmlparser xrc_xmlparser(){
		return SessionContext.get().getPackage(xrc_xmlparser.class);
	}

	private xmldom xmldom(){
		return SessionContext.get().getPackage(xmldom.class);
	}

	private xrc_xml xrc_xml(){
		return SessionContext.get().getPackage(xrc_xml.class);
	}
}
