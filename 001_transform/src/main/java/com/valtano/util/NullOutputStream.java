package com.valtano.util;

/**
 * An output stream that drops everything written to it (commons-io's).
 */
public class NullOutputStream extends org.apache.commons.io.output.NullOutputStream
{
}
