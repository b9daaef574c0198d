/*
 * Turns a JSON sample into SAX start and end element calls that describe its shape rather than its
 * values. parseSubclass parses the whole input into a JSONObject, then walks it as an element
 * named Root. readJsonObject, readJsonArray, readJsonArray_MixedType and readJsonSimple call one
 * another recursively. Each element's facts (_osdtdataType, _osdtnullable, _osdtoccurMaxTimes,
 * _osdtgroupType) travel as plain attributes. Parse failures become an error status item instead
 * of an exception.
 */
package com.valtano.transform.rep.json;

import com.valtano.transform.rep.json.tokener.JSONArray;
import com.valtano.transform.rep.json.tokener.JSONException;
import com.valtano.transform.rep.json.tokener.JSONObject;
import com.valtano.transform.rep.json.tokener.JSONTokener;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;

import java.io.IOException;
import java.util.Iterator;
import org.eclipse.core.runtime.IStatus;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Uses Oakland Json tokens to read the Json and convert it to an XML SAX-like message stream.
 */

public class JsonTokenImporter extends AbstractJsonReader{

	public JsonTokenImporter(ExecutionStatusInternal es) {
		super(es);
	}

	/**
	 * Records the parser's message with the line and column where the JSON error was found, so the
	 * import shows a status item instead of failing.
	 */
	private void notifyJsonParseError(JSONException e) {
	    String message = e.getLocalizedMessage();
        StatusItemInternal si = _results.addItem(IStatus.ERROR, 1400);
        si.setLineNumber((int)e.getPosition().getLine());
        si.setColumnNumber((int)e.getPosition().getCol());
        si.setText(message);
	}

	@Override
    public void parseSubclass() throws IOException, SAXException {
        JSONTokener t = new JSONTokener(_reader);

        try {

            // If the constructor throws JSONException, readJsonObject is never reached, so a
            // malformed input produces the error item and no element events at all.
            JSONObject objRoot = new JSONObject(t);

            AttributesImpl attrs = new AttributesImpl();

            readJsonObject(attrs, "Root", objRoot);

        } catch (JSONException e) {
            notifyJsonParseError(e);
        }
	}

	/**
	 * The _osdt attributes are added to objectAttrs before the start element is sent, so they
	 * reach the handler together with any attributes the caller already added. Each member then
	 * gets a fresh attribute set.
	 */
	void readJsonObject(AttributesImpl objectAttrs, String objectName, JSONObject jsonObject)
	        throws SAXException, IOException{

        adAttibute(objectAttrs,"_osdtdataType",convertToken2Type(jsonObject));
        adAttibute(objectAttrs,"_osdtnullable","true");
        startElement(objectName, objectAttrs);

        Iterator it = jsonObject.keys();
        while(it.hasNext())
        {
            String memberName = (String) it.next();
            Object member = jsonObject.get(memberName);

            AttributesImpl memberAttrs = new AttributesImpl();

            // Array members are marked as repeating (-1), while objects and simple values occur at
            // most once (1).
            if (member instanceof JSONArray)
            {
                adAttibute(memberAttrs,"_osdtoccurMaxTimes", -1);
                readJsonArray(memberAttrs, memberName,  (JSONArray)member );

            }else if (member instanceof JSONObject){
                adAttibute(memberAttrs,"_osdtoccurMaxTimes", 1);
                readJsonObject(memberAttrs, memberName, (JSONObject)member);

            }else {
                adAttibute(memberAttrs,"_osdtoccurMaxTimes", 1);
                readJsonSimple(memberAttrs, memberName, member);
            }
        }
        endElement(objectName);
    }

	/**
	 * Only the array's typical element is read, so an array of many objects produces one element
	 * describing a single item. When there is no typical element, readJsonArray_MixedType emits
	 * every item separately.
	 */
	void readJsonArray(AttributesImpl arrayAttrs, String arrayName, JSONArray jsonArray)
	        throws SAXException, IOException{

	    Object typicalElem = jsonArray.getTypicalElement();
	    if (typicalElem == null) {
	        adAttibute(arrayAttrs,"_osdtoccurMaxTimes", 1);
	        readJsonArray_MixedType(arrayAttrs, arrayName,jsonArray);
	    } else if (typicalElem instanceof JSONObject) {
            adAttibute(arrayAttrs,"_osdtoccurMaxTimes", -1);
            readJsonObject(arrayAttrs, arrayName, (JSONObject) typicalElem);

        } else if (typicalElem instanceof JSONArray) {
            // into complex element if possible
            adAttibute(arrayAttrs,"_osdtoccurMaxTimes", -1);
            // For an array of arrays, the outer element is opened here and the inner array is read
            // as a child with the same name, marked with _osdtgroupType 1 and jsonArrayArray.
            startElement(arrayName, arrayAttrs);

            AttributesImpl elemAttrs = new AttributesImpl();

            String GROUP_TYPE= "_osdtgroupType";
            adAttibute(elemAttrs,GROUP_TYPE,Integer.toString(1));
            adAttibute(elemAttrs,"jsonArrayArray", "true");
            readJsonArray(elemAttrs,arrayName,(JSONArray) typicalElem);

            endElement(arrayName);

        } else {

            adAttibute(arrayAttrs,"_osdtoccurMaxTimes", -1);
            readJsonSimple(arrayAttrs, arrayName, typicalElem);
        }

    }

	void readJsonArray_MixedType(AttributesImpl arrayAttrs, String arrayName, JSONArray jsonArray)
            throws SAXException, IOException{

	    // Each item becomes its own child, named from the array name and the item's 1-based
	    // position.
	    adAttibute(arrayAttrs,"_osdtdataType",convertToken2Type(jsonArray));
	    String GROUP_TYPE= "_osdtgroupType";
        adAttibute(arrayAttrs,GROUP_TYPE,Integer.toString(1));
        adAttibute(arrayAttrs,"jsonMixed","true");
        startElement(arrayName, arrayAttrs);

        // For example, "my list": [1, "a"] yields _anon_my list_1 and _anon_my list_2, which
        // startElement turns into _anon_my_list_1 and _anon_my_list_2.
        for(int index = 0; index < jsonArray.length(); index++)
        {
            Object arrayElem = jsonArray.get(index);

            // indexed anonymous name, e.g.: _anon_items_1
            String pesudo = new StringBuilder("_anon_")
                    .append(arrayName)
                    .append("_")
                    .append(index+1)
                    .toString();

            AttributesImpl elemAttrs = new AttributesImpl();
            adAttibute(elemAttrs,"_osdtoccurMaxTimes",1);
            if (arrayElem instanceof JSONObject)
            {

                readJsonObject(elemAttrs, pesudo, (JSONObject) arrayElem);

            } else if (arrayElem instanceof JSONArray)
            {
                readJsonArray(elemAttrs, pesudo , (JSONArray) arrayElem);

            } else {
                readJsonSimple(elemAttrs, pesudo, arrayElem);
            }

        }
        endElement(arrayName);
    }

	/**
	 * The value itself is never sent as characters. Only its type code and nullability reach the
	 * handler, as an empty element.
	 */
	public void readJsonSimple(AttributesImpl attrs,String name, Object value)throws SAXException, IOException{
	    adAttibute(attrs,"_osdtdataType",convertToken2Type(value));
	    adAttibute(attrs,"_osdtnullable","true");

	    startElement(name, attrs);
	    endElement(name);
	}

    /**
     * Start the element
     * @param elemName
     * @param attrs
     * @throws SAXException
     */
    protected void startElement(String elemName, AttributesImpl attrs) throws SAXException {
        // sometimes complex field name with space charater, such as "field with space"
        // exporter never knows the original name and convert it to underscore delimited format, i.e."field_with_space"
        elemName = elemName.trim().replaceAll(" ", "_");
        // The struct reader gives a name XML can't write (1st) its xpathName (setXpathNameFor)
        adAttibute(attrs, "_osdtname", elemName);
        // Elements are sent with no namespace, and the local name and qName are the same. The name
        // is trimmed and its spaces are turned into underscores, so " a b " becomes "a_b". The
        // name is also copied into _osdtname.
        _contentHandler.startElement("", elemName, elemName, attrs);
    }

    /**
     * End the element
     * @param elemName
     * @throws SAXException
     */
    protected void endElement(String elemName)throws SAXException, IOException {
        // The name is changed here exactly as in startElement, so each end element matches its
        // start.
        elemName = elemName.trim().replaceAll(" ", "_");
        _contentHandler.endElement("", elemName, elemName);
    }

    /**
     * The value is turned into a string with toString, so a null value would throw. The callers
     * here pass only integers and strings.
     */
    private void adAttibute(AttributesImpl attrs, String attrName, Object attrValue){
        attrs.addAttribute("", attrName, attrName, "CDATA", attrValue.toString());
    }

    /**
     * Order matters: a string is checked for ISODATE(" … ") first, then NumberLong(" … "), both
     * matched without regard to case. For example, NumberLong("5") gives 13, the same code as a
     * Long value, while ISODATE("") has nothing between the markers and falls through to 2. Any
     * other type, including JSONObject and JSONArray, gives 0, the same as JSONObject.NULL.
     */
    private int convertToken2Type(Object value){

        if (value instanceof java.lang.String)
        {
            // Mongodb date value such as ISODATE("2017-10-09T00:00:00Z")
            String isodate = retrieveIsoDate((String) value);
            if (isodate != null)
            {
                return 30;
            }

            // int64 value such as NumberLong("2092812018")
            String numlong = retrieveNumberLong((String) value);
            if (numlong != null)
            {
                return 13;
            }

            return 2;
        }

        if (JSONObject.NULL.equals(value))
        {
            return 0;
        }

        if (value instanceof java.lang.Boolean)
        {
            return 1;
        }

        if (value instanceof java.lang.Integer)
        {
            return 12;
        }

        if (value instanceof java.lang.Double)
        {
            return 21;
        }

        if (value instanceof java.lang.Long)
        {
            return 13;
        }

        return 0;

    }
}
