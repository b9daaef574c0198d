/*
 * Parses one fixed, namespace-aware document into a SAXEventRecorder and checks that the recording
 * can be used several ways. Events are replayed into an identity TransformerHandler that writes
 * text, so a replay can be compared with the source text. The tests cover a full replay done
 * twice, a partial replay that removes events, a second thread that consumes events while the
 * parser is still producing them, and a pull reader built over the recording.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.thoughtworks.xstream.io.xml.QNameMap;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.valtano.transform.rep.java.SAXEventRecorderReader;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Recording a SAX stream and replaying it gives the same document; a partial replay that
 * removes what it sent leaves the rest for the next replay.
 */
public class SAXEventRecorderTest
{
    /**
     * The document has a namespace prefix, attributes, a processing instruction and an escaped
     * ampersand, so a replay must carry all of these to give back identical text. There is no
     * whitespace between tags, so the output can match character for character.
     */
    static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<a:root xmlns:a=\"urn:a\" x=\"1\"><a:item n=\"1\">one</a:item>"
        + "<?pi data?><a:item n=\"2\">two &amp; more</a:item></a:root>";

    /**
     * Namespace awareness makes element events arrive with a URI and a local name, and the
     * getLocalName checks below rely on that.
     */
    static SAXEventRecorder record(String doc) throws Exception
    {
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setNamespaceAware(true);
        XMLReader reader = f.newSAXParser().getXMLReader();
        SAXEventRecorder recorder = new SAXEventRecorder();
        reader.setContentHandler(recorder);
        reader.parse(new InputSource(new StringReader(doc)));
        return recorder;
    }

    /**
     * The XML declaration is left out so that the output can be compared with DOC from just after
     * its "?>".
     */
    static TransformerHandler serializer(StringWriter sw) throws Exception
    {
        TransformerHandler th = ((SAXTransformerFactory)SAXTransformerFactory.newInstance())
            .newTransformerHandler();
        Transformer t = th.getTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        th.setResult(new StreamResult(sw));
        return th;
    }

    @Test
    public void replayGivesTheRecordedDocumentEachTime() throws Exception
    {
        SAXEventRecorder recorder = record(DOC);
        StringWriter first = new StringWriter();
        StringWriter second = new StringWriter();

        recorder.replay(serializer(first));
        recorder.replay(serializer(second));

        // The expected text is DOC starting at "<a:root".
        String expected = DOC.substring(DOC.indexOf("?>") + 2);
        assertEquals(expected, first.toString());
        assertEquals(expected, second.toString());
    }

    @Test
    public void partialReplayWithRemoveLeavesTheRestForTheNextReplay() throws Exception
    {
        SAXEventRecorder recorder = record(DOC);
        // The count is read before any replay, because a replay with remove shrinks the list.
        int total = recorder.getEventCount();
        // Up to and including the end of the first item
        int lastIndex = -1;
        // The search stops at the first END_ELEMENT named item, which closes the item that holds
        // "one".
        for (int i = 0; i < total; i++)
        {
            Event e = recorder.getEvents().get(i);
            if (e._event == Event.END_ELEMENT && "item".equals(e.getLocalName()))
            {
                lastIndex = i;
                break;
            }
        }
        StringWriter sw = new StringWriter();
        ContentHandler ch = serializer(sw);

        // This replays events 0 through lastIndex and removes them, so lastIndex + 1 events go and
        // the rest stay. Both replays feed the same handler, so the text they produce together
        // equals the whole document only if nothing was lost or repeated.
        recorder.replay(ch, lastIndex, true);
        assertEquals(total - lastIndex - 1, recorder.getEventCount());
        recorder.replay(ch);

        assertEquals(DOC.substring(DOC.indexOf("?>") + 2), sw.toString());
    }

    @Test
    public void readerGetsEventsInOrderAndNullAtTheEnd() throws Exception
    {
        // The recorder is shared between the parser thread, which fills it, and the test thread,
        // which drains it.
        final SAXEventRecorder recorder = new SAXEventRecorder();
        Thread producer = new Thread(() -> {
            try
            {
                SAXParserFactory f = SAXParserFactory.newInstance();
                f.setNamespaceAware(true);
                XMLReader reader = f.newSAXParser().getXMLReader();
                reader.setContentHandler(recorder);
                reader.parse(new InputSource(new StringReader(DOC)));
            }
            catch (Exception ex)
            {
                // The lambda cannot throw a checked exception, so the exception is wrapped.
                throw new IllegalStateException(ex);
            }
        });
        producer.start();

        StringBuilder names = new StringBuilder();
        Event e;
        // The loop ends only when the blocking call returns null after the document ends. If it
        // never did, the test would hang.
        while ((e = recorder.getNextEventOrBlock()) != null)
        {
            if (e._event == Event.START_ELEMENT)
            {
                // Each name is followed by its nesting level: the root is at 0 and both items are
                // at 1.
                names.append(e.getLocalName()).append(e._level).append(' ');
            }
        }
        // Joining the producer thread ensures parsing has finished before the non-blocking
        // getNextEvent call is checked.
        producer.join();

        assertEquals("root0 item1 item1 ", names.toString());
        assertNull(recorder.getNextEvent());
    }

    @Test
    public void pullReaderPeeksNoChildOfAnElementWithOnlyText() throws Exception
    {
        // The reader starts at the root, and its first child is reported by local name, "item",
        // without the "a:" prefix.
        SAXEventRecorderReader reader = new SAXEventRecorderReader(new QNameMap(), record(DOC),
            new XmlFriendlyReplacer());
        assertEquals("item", reader.peekNextChild());
        reader.moveDown();

        // An item that holds only text has no child to peek at, but it still gives its text.
        assertNull(reader.peekNextChild());
        assertEquals("one", reader.getValue());
    }
}
