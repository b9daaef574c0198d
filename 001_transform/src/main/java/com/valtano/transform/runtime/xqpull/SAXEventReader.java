package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;
import com.valtano.util.Util;

/**
 * A SAX event reader.
 * 
 * We initially define it as a Streams / SAX event reader defined on 
 * a per-operator basis. 
 */
public class SAXEventReader extends Iterator {
  /* Signal to tell this reader to start reading the file */
  final short _kicker;

  SAXEventRecorder _recorder;
  
  /* Buffers to implement multiple return value to next(). Fixed size for now */
  Event[] _eventQueue;
  
  /* Whether we should pass the event we get from the parser to the next operator,
   * or if we should get other events from the parser instead */
  boolean _fromFile;
  
  public SAXEventReader(short stream, short kicker, SAXEventRecorder rec, Iterator input) {
    super(stream,input);
    _kicker=kicker;
    _recorder =rec;
  }
  
  public void setupSubclass(XqpRuntimeContext context) {
    context.kicker_set(_kicker);
    // The kicker stream is used only to start this reader, and this reader's own stream receives
    // no pass-through.
    context.kicker_clear(_stream); /* kicker signal dispatched exclusively for the kicker */
    context.stream_clear(_stream); /* no pass-through we're the sources  */
    super.setupSubclass(context);
  }
  
 
  /**  No need to set in as uses a kicker stream  */
  protected boolean doSetStream() {return false;}
  
  
  /**
   * Reads recorded events until one of 4, 5, 6, 7 or 8 arrives, mapping document begin and end
   * onto a *root* element begin and end.
   */
  Event getEvent() {    
    try {
      Event e;
     while (true) {
       e =_recorder.getNextEventOrBlock();
       e._stream = _stream;
       // The recorder keeps the element depth in the level; here the level is the tuple level
       e._level = 0;
       switch (e._event) {
        case 4:
          e._event = 6;
          e.setNames("","*root*","");
          return e;

        case 5:
          e._event = 7;
          e.setNames("","*root*","");
          // At document end, reading from the recorder stops and a 25 on this stream is queued,
          // plus one on the kicker when that stream passes through.
          _fromFile =false;
          _eventQueue[0] = new Event((byte) 25,_stream,(short)0);
          if (passThrough(_kicker)) { 
            _eventQueue[1] = new Event ((byte) 25,_kicker,(short) 0);
            /* FIXME: the data source shuld be modified to output
             * a kicker event, which should be used by all downstream clients. */ 
          }
          return e;
        case 6:
        case 7:
        case 8:
          return e;
        default:
          continue;
      }
     }
    }
    catch (Exception e) {
      Util.impossible(e);
      return null;
    }
  }  
  
 
  
  public void open() {
    _input.open();
    // Two slots, enough for the end-of-document pair queued in getEvent.
    _eventQueue = new Event[2];
  }
  
  public Event next() {
    Event t;
    _context.next_calls++; 
    
    while (true) {
      // Queued events always go out before any other input is read.
      for (int i=0;i<_eventQueue.length;i++) {
        if (_eventQueue[i] != null) { 
          Event e= _eventQueue[i];
          _eventQueue[i]=null;
          return e;
        } 
      }
      
      if (_fromFile) {
        try {  
          Event e= getEvent();
          _context.input_events ++;
          return e;
        }
        catch (Exception e) {
          Util.impossible(e);
          return null;
        }        
      }
      t = _input.next();
      
      /* process events from kicker stream */
      if (t._stream == _kicker) {
        // A 25 on the kicker starts reading from the recorder; the event itself is not forwarded.
        if (t._event == 25){
          _fromFile =true;
          continue; 
        }  /* so far so good, the xml recorder forwarded a end of sequence event */
        if (t._event == 20) {
          /* mirror the kicker event on this reader's stream */
          _eventQueue[0] = new Event((byte) 20,_stream,(short)0);
        } else
          if (t._event == 21) {
            _eventQueue[0] = new Event((byte) 21,_stream,(short)0);
          }
        /* The kicker event itself is passed through. */
        return t;
      }
      
      if (passThrough(t)) { 
        return t;
      }   
    }
  }
  
  public String toString(){
    return "SAXEventReader("+_stream+","+_kicker+")";
  }
}
