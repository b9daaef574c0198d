/*
 * Parses JSON text from the inherited reader with a JSONTokener and turns it into start, text and
 * end element events laid out by a tree of RuntimeElemNode nodes. parseSubclass hands the root
 * node to readJsonObject, which matches each member key to a child node and passes the value to
 * readJsonObjectMember. That method, and readJsonArrayElement for array entries, picks a reader
 * from the value's first character: string, array, object or other literal. Arrays whose node has
 * a jsonMixed attribute map entries to children by position; other arrays repeat one element per
 * entry.
 */
package com.valtano.transform.rep.json;

import com.valtano.transform.rep.json.tokener.JSONException;
import com.valtano.transform.rep.json.tokener.JSONObject;
import com.valtano.transform.rep.json.tokener.JSONTokener;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;

import java.io.IOException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class JsonTokenStreamReader extends AbstractJsonReader
{
	/**
	 * Node the top-level JSON object is mapped to.
	 */
	private RuntimeElemNode _rootElem;

	public JsonTokenStreamReader(MapExecutionContextInternal ec,
			IoRuntime ioRuntime, RuntimeElemNode rootElem)
	{
		super(ec, ioRuntime);
		_rootElem = rootElem;
	}

	public void parseSubclass() throws IOException, SAXException
	{
		JSONTokener x = new JSONTokener(_reader);
		readJsonObject(x, _rootElem);
	}

	protected void readJsonObject(JSONTokener x,  RuntimeElemNode objectElem, AttributesImpl... attrs) throws JSONException, SAXException, IOException
	{
		startElement(x, objectElem, attrs);
		// Consumes the opening brace; for an empty {} the first loop pass meets '}' and ends the
		// element at once.
		char c = x.nextClean('{');
		while (true) {
			c = x.nextClean();
			switch (c) {
			case '}':
				endElement(x, objectElem);
				return;
			default:
				x.back();
				// The key is read as a general value and turned into a string, then matched to a
				// child node of objectElem.
				String memberKey = x.nextValue().toString();
				RuntimeElemNode memberElem = retrieveChild(objectElem, memberKey);
				c = x.nextClean(':');
				readJsonObjectMember(x, memberElem, memberKey);
				c = x.nextClean();
				switch (c) {
				case ',':
					continue;
				case '}':
					// Pushing '}' back lets the next loop pass see it and end the element, so the
					// object is closed in one place.
					x.back();
					continue;
				default:
					throw x.syntaxError("Expected a ',' or '}', but occured a '" + c + "'");
				}
			}
		}
	}

	protected void readJsonObjectMember(JSONTokener x, RuntimeElemNode valueElem, String memberKey) throws SAXException, IOException
	{
		char c = x.nextClean();
		// Peek only: the char is pushed back so each reader starts at the value's first character.
		x.back();
		switch (c) {
		case '"':
			readValueString(x, valueElem);
			return;
		case '[':
			readJsonArray(x, valueElem);
			return;
		case '{':
			// A nested object whose node name differs from its JSON key gets the key as a jsonName
			// attribute, so the key is kept.
			AttributesImpl atts = (valueElem != null && !memberKey.equals(valueElem.getName()))
					? buildJsonNameAttributes(memberKey)
					: EMPTY_ATT;
			readJsonObject(x, valueElem, atts);
			return;
		default:
			readValueObject(x, valueElem);
			return;
		}
	}

	protected void readJsonArray(JSONTokener x, RuntimeElemNode arrayElem)
			throws SAXException, IOException
	{
		boolean isMixedArray = (arrayElem != null && arrayElem.getAttribute("jsonMixed") != null);
		if (isMixedArray) {
			readJsonArrayMixedType(x, arrayElem);
		}
		else {
			readJsonArraySingleType(x, arrayElem);
		}
	}

	private void readValueString(JSONTokener x, RuntimeElemNode valueElem) throws SAXException, IOException {
		startElement(x, valueElem);
		// Consumes the opening quote; nextString then reads up to the closing one.
		x.nextClean();
		String valueString = x.nextString('"');
		readElementValue(valueString);
		endElement(x, valueElem);
	}

	private void readValueObject(JSONTokener x, RuntimeElemNode valueElem) throws SAXException, IOException
	{
		// The position is taken before the token is consumed, and startElement below gets a null
		// tokener instead.
		updatePosition(x);
		char c = x.nextClean();
		String string = x.nextObject(c);
		Object obj = JSONObject.stringToValue(string);

		// A JSON null becomes an empty element with the nil attributes rather than text.
		if (JSONObject.NULL.equals(obj)) {
			startElement(null, valueElem, NIL_ATTRIBUTES);
			endElement(x, valueElem);
		}
		else {
			startElement(null, valueElem);
			readElementValue(obj.toString());
			endElement(x, valueElem);
		}
	}

	protected void readJsonArrayMixedType(JSONTokener x, RuntimeElemNode arrayElem)
			throws SAXException, IOException
	{
		startElement(x, arrayElem);
		char c = x.nextClean('[');
		// Values map to visible children by position starting at child 1: in [a, b] a goes to
		// child 1 and b to child 2; commas are skipped.
		for(int index = 1;;) {
			c = x.nextClean();
			switch (c) {
			case ',':
				continue;
			case ']':
				endElement(x, arrayElem);
				return;
			default:
				RuntimeElemNode childElemNode = (RuntimeElemNode) arrayElem.getVisibleChildren().get(index++);
				x.back();
				readJsonArrayElement(x, childElemNode);
				continue;
			}
		}
	}

	protected void readJsonArraySingleType(JSONTokener x, RuntimeElemNode arrayElem)
			throws SAXException, IOException
	{
		updatePosition(x);
		char c = x.nextClean('[');
		// An empty [] still yields one empty element. Otherwise each entry becomes its own
		// occurrence of arrayElem with no wrapping element, so ']' just returns: [1,2] gives two
		// elements with texts 1 and 2.
		if (']' == x.nextClean()) {
			startElement(null, arrayElem);
			endElement(x, arrayElem);
			return;
		}
		x.back();
		while (true) {
			c = x.nextClean();
			switch (c) {
			case ']':
				return;
			case ',':
				continue;
			default:
				x.back();
				readJsonArrayElement(x, arrayElem);
				continue;
			}
		}
	}

	protected void readJsonArrayElement(JSONTokener x, RuntimeElemNode arrayElem)
			throws SAXException, IOException
	{
		char c = x.nextClean();
		switch (c) {
		case '"':
			x.back();
			readValueString(x, arrayElem);
			return;

		case '[':
			x.back();
			// A nested array is wrapped in one arrayElem occurrence, and its entries go to the
			// child named like arrayElem.
			startElement(x, arrayElem);
			RuntimeElemNode subArrayElem = retrieveChild(arrayElem, arrayElem.getName());
			readJsonArray(x, subArrayElem);
			endElement(x, arrayElem);
			return;

		case '{':
			x.back();
			readJsonObject(x, arrayElem);
			return;

		default:
			x.back();
			readValueObject(x, arrayElem);
			return;
		}
	}
}
