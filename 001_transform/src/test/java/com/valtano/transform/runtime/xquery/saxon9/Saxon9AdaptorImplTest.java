/*
 * Runs XQuery text through Saxon9AdaptorImpl in the order a map run needs: create a compile
 * context from the execution context, compile, store the input, then execute. Queries reach Java
 * methods through java: namespace URIs, with RuntimeSupport registered as a runtime support class.
 * Compile and runtime errors go to a listener that collects them in _errors, and each test checks
 * that list together with the text serialised into a StringWriter.
 */
package com.valtano.transform.runtime.xquery.saxon9;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.ExecutionContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.runtime.RuntimeSupport;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

public class Saxon9AdaptorImplTest
{
    /**
     * Binds the prefix rs to the java: URI of RuntimeSupport, so rs:indexOf and rs:trimString name
     * its methods.
     */
    private static final String RS = "declare namespace rs = \"java:"
        + RuntimeSupport.class.getName() + "\";\n";

    private final List<TransformerException> _errors = new ArrayList<TransformerException>();

    /**
     * Warnings are dropped; errors and fatal errors are both collected, so a test can assert
     * either that none occurred or that one did.
     */
    private final ErrorListener _listener = new ErrorListener()
    {
        public void warning(TransformerException ex)
        {
        }

        public void error(TransformerException ex)
        {
            _errors.add(ex);
        }

        public void fatalError(TransformerException ex)
        {
            _errors.add(ex);
        }
    };

    /**
     * Minimal execution context with plain holders for source, result and properties; the
     * properties stay null in these tests.
     */
    private static class Context
        implements ExecutionContext
    {
        Source _source;

        Result _result;

        Map<String, Object> _props;

        public Source getSource()
        {
            return _source;
        }

        public void setSource(Source source)
        {
            _source = source;
        }

        public Result getResult()
        {
            return _result;
        }

        public void setResult(Result result)
        {
            _result = result;
        }

        public Map<String, Object> getExecutionProperties()
        {
            return _props;
        }

        public void setExecutionProperties(Map<String, Object> props)
        {
            _props = props;
        }
    }

    /**
     * Each call builds a new adaptor, while _errors belongs to the test instance; JUnit creates a
     * new instance for each test method, so errors do not carry over between tests.
     */
    private String run(String query, String input)
        throws Exception
    {
        Saxon9AdaptorImpl adaptor = new Saxon9AdaptorImpl();
        adaptor.addRuntimeSupportClass(RuntimeSupport.class);

        Context ec = new Context();
        // The result is a StringWriter, so the returned text is whatever executeQuery serialised
        // into it; the tests compare with endsWith so that anything written before the root
        // element does not matter.
        ec.setSource(new StreamSource(new StringReader(input)));
        StringWriter out = new StringWriter();
        ec.setResult(new StreamResult(out));

        CompileContext cc = adaptor.createCompileContext(ec);
        adaptor.compile(cc, ec, query, _listener);
        // storeInput loads the source into the storage that executeQuery then queries; the third
        // argument is null here.
        RuntimeAdaptorStorage storage = adaptor.storeInput(ec, cc, null);
        adaptor.executeQuery(ec, cc, storage, _listener);
        return out.toString();
    }

    @Test
    public void queryCallsRuntimeSupportOnTheStoredInput()
        throws Exception
    {
        // For '  x  ', indexOf of 'y' gives -1 and trimString gives 'x'. For 'y' the expected
        // index is 1, so rs:indexOf counts from 1, not from 0 as String.indexOf does.
        String out = run(RS + "<out>{ for $b in /a/b return "
            + "<t i=\"{rs:indexOf(string($b), 'y')}\">{rs:trimString(string($b))}</t> }</out>",
            "<a><b>  x  </b><b>y</b></a>");

        assertTrue(_errors.isEmpty(), _errors.toString());
        assertTrue(out.endsWith("<out><t i=\"-1\">x</t><t i=\"1\">y</t></out>"), out);
    }

    @Test
    public void aLetterIsPassedToACharParameter()
        throws Exception
    {
        // Character.isJavaLetter takes a char; the expected true shows that the one-letter string
        // 'a' is converted to it.
        String out = run("declare namespace c = \"java:java.lang.Character\";\n"
            + "<out>{ c:isJavaLetter('a') }</out>", "<a/>");

        assertTrue(out.endsWith("<out>true</out>"), out);
    }

    @Test
    public void unknownExtensionFunctionIsReportedAndNothingRuns()
        throws Exception
    {
        // The call names no method of RuntimeSupport, so an error reaches the listener and nothing
        // at all is written to the output.
        String out = run(RS + "<out>{ rs:noSuchFunction(1) }</out>", "<a/>");

        assertFalse(_errors.isEmpty());
        assertEquals("", out);
    }
}
