package com.valtano.util;

/**
 * A writer that drops everything written to it (commons-io's).
 */
public class NullWriter extends org.apache.commons.io.output.NullWriter
{
}
