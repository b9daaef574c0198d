package com.valtano.transform.rep.json;

/**
 * The readers and writers of the JSON representation: they turn JSON into the SAX events of the
 * struct's elements (in the namespace JsonRepNode.REP_NAMESPACE_JSON) and back.
 */
public interface JsonIO
{
}
