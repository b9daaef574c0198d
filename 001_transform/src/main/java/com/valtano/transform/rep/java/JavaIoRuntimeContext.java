/*
 * Records a document's SAX events and, once the document ends, replays them through an XStream
 * reader that the Java rep runtime unmarshals. The constructor builds a recorder subclass whose
 * overridden endElement and endDocument do this work. Callers feed SAX events into getRecorder().
 * getRecorderReader() yields a reader only after endDocument has opened one.
 */
package com.valtano.transform.rep.java;

import com.valtano.base.Event;
import com.valtano.base.LoggerSupport;
import com.valtano.base.SAXEventRecorder;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContextImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.rep.JavaRepRuntimeImpl;
import com.valtano.utillog.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class JavaIoRuntimeContext extends IoStreamRuntimeExecutionContextImpl 
{
  
 private static final Log    _log                    = LoggerSupport.makeLogger();

  protected SAXEventRecorder _recorder;
  /**
   * Set only in endDocument; it stays null before then, or if opening the reader failed.
   */
  protected SAXEventRecorderReader _recorderReader;
  
  protected JavaRepRuntimeImpl _repRuntime;
  protected MapExecutionContextInternal _ec;
  
  
  public JavaIoRuntimeContext(JavaRepRuntimeImpl repRuntime, MapExecutionContextInternal ec)
  {
    super();
    _ec = ec;
    _repRuntime = repRuntime;

    _recorder = new SAXEventRecorder() {

        public void endElement(String namespaceURI, String localName, String qName)
          throws SAXException
        {
          Event saxEvent = _mostRecentlyAddedEvent;
          // Applies only when the most recently recorded event has kind 6 and the same local name
          // as the element now ending.
          if (saxEvent._event == 6 &&
              saxEvent.getLocalName().equals(localName))
          {
            // Drop an element that carries nothing but the java class attribute
            Attributes attrs = attrsFromEvent(saxEvent);
            if (attrs.getLength() == 1 &&
                (attrs.getValue("urn:valtano:rep:java", "class") != null))
            {
              // Returning before super.endElement removes the start event and records no end
              // event, so the recording stays balanced.
              removeEvent(saxEvent);
              return;
            }
          }
          super.endElement(namespaceURI, localName, qName);
        }
        
        public void endDocument() throws SAXException
        {
          super.endDocument();
          
          // If the reader cannot be opened, a warning is logged and unmarshaling is skipped
          // entirely.
          try
          {
            _recorderReader = new SAXEventRecorderReader(new QNameMap(), this,
                _ec.getRuntime());
          }
          catch (StreamException ex)
          {
            _log.warn("Exception when opening SAXEventRecorderReader - it's probably empty", ex);
            return;
          }
          
          // Now that all the data is in, trigger the start of unmarshaling
          _repRuntime.unmarshalJava(JavaIoRuntimeContext.this, _ec, _recorderReader);
        }
      };

    
  }
  
  public SAXEventRecorder getRecorder()
  {
    return _recorder;
  }

  public SAXEventRecorderReader getRecorderReader()
  {
    return _recorderReader;
  }
  
}
