/*
 * Chooses where this XMLWriter sends its output from a javax.xml.transform Result. It accepts a
 * JavaObjectResult that wraps a Writer, or a StreamResult. For a StreamResult, a Writer is
 * preferred over an OutputStream when both are set. Anything else is passed to Util.impossible
 * with a message.
 */
package com.valtano.transform.rep.xml;

import com.valtano.util.Util;
import com.valtano.util.XMLWriter;

import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.runtime.api.JavaObjectResult;

public class XmlRepWriter extends XMLWriter
{
    @Override
    public void setResult(Result r)
    {
        if (r instanceof JavaObjectResult)
        {
            JavaObjectResult jr = (JavaObjectResult) r;
            if (jr.getObject() instanceof Writer)
            {
                // A JavaObjectResult is accepted only as a character stream; a wrapped
                // OutputStream is not accepted here.
                setOutputCharStream((Writer) jr.getObject());
            }
            else
            {
                Util.impossible("JavaObjectResult object must be a Writer");
            }
        }
        else if (r instanceof StreamResult)
        {
            StreamResult sr = (StreamResult) r;
            if (sr.getWriter() != null)
            {
                setOutputCharStream(sr.getWriter());
            }
            else if (sr.getOutputStream() != null)
            {
                // This byte-stream case is only reached when getWriter() is null.
                setOutputByteStream(sr.getOutputStream());
            }
            else
            {
                Util.impossible("Only a Writer or an OutputStream is supported here");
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
