package com.valtano.transform.rep.json;

/**
 * Marks the classes that read or write the JSON representation (the readers from
 * AbstractJsonReader and JsonWriter), so either side can be recognised as JSON input or output.
 * Both use the element names of the struct, the attribute jsonName in the namespace
 * JsonRepNode.REP_NAMESPACE_JSON for a member key that is not a valid element name, and xsi:nil
 * for a JSON null.
 */
public interface JsonIO {
}
