/*
 * Chooses the character stream that this DataWriter writes to from a javax.xml.transform Result.
 * It accepts a JavaObjectResult that wraps a Writer, or a StreamResult that carries a Writer. Any
 * other Result, or one without a Writer, is passed to Util.impossible with a message.
 */
package com.valtano.transform.rep.xml;

import com.valtano.util.DataWriter;
import com.valtano.util.Util;

import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.runtime.api.JavaObjectResult;

public class DataRepWriter extends DataWriter
{
    @Override
    public void setResult(Result r)
    {
        if (r instanceof JavaObjectResult)
        {
            JavaObjectResult jr = (JavaObjectResult) r;
            if (jr.getObject() instanceof Writer)
            {
                setOutputCharStream((Writer) jr.getObject());
            }
            else
            {
                Util.impossible("JavaObjectResult object must be a Writer");
            }
        }
        else if (r instanceof StreamResult)
        {
            // Unlike XmlRepWriter, a StreamResult that has only an OutputStream or a system id is
            // not accepted here; a Writer is required.
            StreamResult sr = (StreamResult) r;
            if (sr.getWriter() != null)
            {
                setOutputCharStream(sr.getWriter());
            }
            else
            {
                Util.impossible("Only a Writer is supported here");
            }
        }
        else
        {
            // A null r fails both instanceof checks and reaches this line, where r.getClass()
            // throws a NullPointerException.
            Util.impossible("Result of type " + r.getClass()
                    + " is not supported");
        }
    }
}
