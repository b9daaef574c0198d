/*
 * Replays recorded SAX events through a serializer into an in-memory StreamResult, then reads that
 * result back as a string, a byte stream or a length. setupWriter picks either a StringWriter or a
 * ByteArrayOutputStream as the target, depending on whether the rep runtime asks for binary
 * output. replayToSerializer swaps a fresh execution status and this result into the context for
 * the replay, then restores both afterwards. The static readers reach the underlying buffer
 * through TeeOutputStream and TeeWriter, and getResultLength also stores that output in the static
 * test fields, which resetTest clears.
 */
package com.valtano.transform.struct;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.util.HexFormatter;
import com.valtano.util.Serializer;
import com.valtano.util.TeeOutputStream;
import com.valtano.util.TeeWriter;
import com.valtano.utillog.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;
import org.eclipse.core.runtime.IStatus;

import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class RepTypeNode extends BaseTypeNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * For testing purposes, output retrieved from result
     */
    public static String     _testRunOutput;
    /**
     * Filled by getResultLength when the result went to a byte stream, just as _testRunOutput is
     * filled for a character stream.
     */
    public static byte[]     _testRunOutputBytes;

    public static void resetTest()
    {
        _testRunOutput = null;
        _testRunOutputBytes = null;
    }

    public RepTypeNode(AppRuntime rt, int type, String name)
    {
        super(rt, type, name);
    }

    /**
     * A null rep runtime makes setupWriter choose a StringWriter, so this replay always produces
     * character output.
     */
    public StreamResult showUsingNoRep(SAXEventRecorder recorder, Properties outputProps,
        MapExecutionContextInternal ec) throws SAXException, IOException
    {
        Serializer ser = XmlRepRuntimeImpl.getDefaultWriter(outputProps, ec);
        return replayToSerializer(ser, null, recorder, ec);
    }

    public static boolean USE_OUTPUT_VALIDATION = true;

    public static StreamResult setupWriter(RepRuntime repRuntime, Serializer saxWriter,
        MapExecutionContextInternal ec, StreamResult sr, boolean useOutputValidation)
    {
        // Records which side of the StreamResult the serializer writes to; the readers below make
        // the same choice by checking getOutputStream first.
        boolean writer;
        if (sr == null)
        {
            sr = new StreamResult();

            // A missing rep runtime counts as non-binary, so it falls back to character output.
            if (repRuntime == null || !repRuntime.isUseBinaryStream())
            {
                writer = true;
                sr.setWriter(new StringWriter());
            }
            else
            {
                writer = false;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                sr.setOutputStream(baos);
            }
        }
        else
        {
            // For a supplied result, a set writer wins; otherwise its output stream is used, which
            // may be null if the caller set neither.
            if (sr.getWriter() != null)
            {
                writer = true;
            }
            else
            {
                writer = false;
            }
        }

        // Runs after the target is chosen but before the serializer is bound, so the serializer
        // gets whatever the result holds after this call.
        if (useOutputValidation)
        {
            IoWriteRuntimeImpl.setupOutputStreamRecording(ec, sr);
        }

        if (writer)
        {
            saxWriter.setOutputCharStream(sr.getWriter());
        }
        else
        {
            saxWriter.setOutputByteStream(sr.getOutputStream());
        }

        return sr;
    }

    public static int getResultLength(StreamResult sr, MapExecutionContextInternal ec)
    {
        int length = 0;
        if (sr.getOutputStream() != null)
        {
            // The cast requires that the innermost stream is a ByteArrayOutputStream; results
            // built by setupWriter with a null argument meet this.
            byte[] output = ((ByteArrayOutputStream)TeeOutputStream.getUltimateOutputStream(
                sr.getOutputStream())).toByteArray();
            length = output.length;
            _testRunOutputBytes = output;
        }
        else
        {
            String output = TeeWriter.getUltimateWriter(sr.getWriter()).toString();
            length = output.length();
            _testRunOutput = output;
        }
        // An empty buffer falls back to the recorder's event count less two, so 5 recorded events
        // give a length of 3.
        if (length == 0)
        {
            if (ec.getOutputRecorder() != null)
            {
                // Get the number of termination events
                length = ec.getOutputRecorder().getEventCount() - 2;
            }
        }
        // Clamps the fallback when the recorder holds fewer than two events, so 1 event gives 0
        // rather than -1.
        if (length < 0)
        {
            length = 0;
        }
        return length;
    }

    public static String getStringFromResult(StreamResult sr, String encoding)
    {
        String ret;
        if (sr.getOutputStream() != null)
        {
            byte[] output = ((ByteArrayOutputStream)TeeOutputStream.getUltimateOutputStream(
                sr.getOutputStream())).toByteArray();
            // Byte output is returned as a hex dump, and the encoding is passed through to
            // HexFormatter.
            ret = HexFormatter.dump(output, true, encoding);
        }
        else
        {
            ret = TeeWriter.getUltimateWriter(sr.getWriter()).toString();
        }
        return ret;
    }

    /**
     * Returns null if the result was written to a character stream
     */
    public static InputStream getInputStreamFromResult(StreamResult sr)
    {
        InputStream ret;
        if (sr.getOutputStream() != null)
        {
            byte[] output = ((ByteArrayOutputStream)TeeOutputStream.getUltimateOutputStream(
                sr.getOutputStream())).toByteArray();
            ret = new ByteArrayInputStream(output);
        }
        else
        {
            ret = null;
        }
        return ret;
    }

    public StreamResult replayToSerializer(Serializer ser, RepRuntime repRuntime,
        SAXEventRecorder recorder, MapExecutionContextInternal ec) throws SAXException, IOException
    {
        // Saved so the caller's status is back in place after the replay, even if it throws.
        ExecutionStatusInternal esOld = ec.getExecutionStatusInternal();
        // A fresh status means the severity check below sees only problems raised during this
        // replay.
        ec.setExecutionStatus(new ExecutionStatusImpl(getRuntime()));

        // Force the result, so we can report any errors
        Result saveResult = ec.getResult();
        StreamResult sr;
        try
        {
            try
            {
                // The validation argument is the negation of USE_OUTPUT_VALIDATION, so with the
                // default of true no output recording is set up here.
                sr = setupWriter(repRuntime, ser, ec, null, !USE_OUTPUT_VALIDATION);
                ec.setResult(sr);
                ContentHandler ch = ser.asContentHandler();
                recorder.replay(ch);
            }
            finally
            {
                // Restores the caller's result before the status is checked, whether or not the
                // replay threw.
                ec.setResult(saveResult);
            }
            ExecutionStatus es = ec.getExecutionStatus();
            // Any severity above OK, including warnings, opens the results dialog, and only when
            // the runtime has an editor.
            if (es.getOverallSeverity() > IStatus.OK)
            {
                RuntimeEditor editor = (RuntimeEditor)ec.getRuntime().getEditor();
                if (editor != null)
                {
                    editor.showResultsDialog(Messages.RepTypeNode_ErrorsInShowing + getName()
                        + Messages.RepTypeNode_Rep, (BaseExecutionStatus)ec.getExecutionStatus());
                }
            }
        }
        finally
        {
            // Runs last, after the dialog has read the temporary status.
            ec.setExecutionStatus(esOld);
        }
        return sr;
    }

    /**
     * Get the list of REP nodes that can be used with this REP. It is defined as
     * all the subordinates of the header type.
     */
    public List<BaseTypeNode> getAvailableReps()
    {
        BaseTypeNode headerType = getRuntime().getType(NodeTypeNumbers.REP_HEADER);
        return headerType.getCreateSubordinateTypes();
    }

}
