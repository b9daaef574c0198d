package com.valtano.transform.rep.delimited;

/**
 * The text of the token being scanned (ANTLR's buffer). Unlike a StringBuilder it gives direct
 * access to its characters ({@link #getBuffer()}), so values can be converted without copying.
 */
public class ANTLRStringBuffer extends antlr.ANTLRStringBuffer {
}
