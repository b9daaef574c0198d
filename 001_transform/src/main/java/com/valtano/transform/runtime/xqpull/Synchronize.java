package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

/**
 * Matches data elements against ids (timestamps) seen on a sync stream; each suspended data level
 * is resolved to 23 if a matching id appears, otherwise 24.
 */
public class Synchronize extends Iterator {
 
  /**
   * Fixed-size ring of ids; once it is full, the oldest id is overwritten, so membership only
   * covers the last queue.length ids.
   */
  final class IDQueue {
   
    public int[] queue;
    short first;
   
    public IDQueue(short size) {
      queue = new int[size];
    }
    
    public void reset() {
      first=0;
      for(short i=0;i<queue.length;i++)
        queue[i] =0;      
    }
    
    public void enqueue(int value) {
      queue[first]=value;
      first = (short) ((first+1)%queue.length);
    }
    
    public boolean member(int value) {
      for (int i=queue.length-1;i>=0;i--)
        if (queue[i]==value) return true;
      return false;
    }
    
  }
  
  
  /**
   * One id ring per level, with rows created on first use and the level table grown by increment
   * entries.
   */
  final class IDQueues {
    
   
    /* number of levels added on each expansion */
    static final int increment = 10;
    
    public int[][] queue;
    short[] first;
    
    /* size of queue */
    short _size;
    
    
    public IDQueues(short size) {
      _size=size;
      queue = new int[increment][];
      first = new short[increment];
      
      queue[0] = new int[size];
    }
    
    public void reset() {
      for(short i=0;i<queue.length;i++){
        first[i] =0;
        if (queue[i] == null) continue;
        for (short j=0;j<_size;j++)
          queue[i][j]=0;
      }
    }
    
    private void expand(short level) {
      if (level>=queue.length) {
        int[][] q= new int[Math.max(queue.length+increment, level+1)][];
        short[] f= new short[Math.max(queue.length+increment, level+1)];
        for (int i=0;i<queue.length;i++) {
          q[i] =queue[i];
          f[i] =first[i];
        }
        queue = q;
        first =f;
      }
      if (queue[level] == null)  
        queue[level] = new int[_size];      
    }
    
    public void enqueue(short level,int value) {
      expand(level);   
      queue[level][first[level]]=value;
      first[level] = (short) ((first[level]+1)%_size);
    }
    
    public boolean member(short level,int value) {
      // Creates the row for this level, so the null check that follows always passes.
      expand(level);
      if (queue[level] != null)
        for (int i=_size-1;i>=0;i--)
          if (queue[level][i]==value) return true;
      return false;
    }
    
  }
  /* Shortcuts */
  final static short sync_window_size=10;
  
  /* current window size is 10 * sizeof(int) = 40 bytes. */
  
  final short _sync_stream;
  final boolean _is_parent;
  
  /*
   * There is one id per parent level, in order to support nested scope.
   * Note an id is enqueue only for the levels > 0
   */
  IDQueues data_queue;
  
  /*
   * sync_queue implemented as a stack. There's a level of protection to allow the enqueue
   * operation to be performed oout of the begin event. This is important only
   * for predicates, in which slack is possible.
   */
  Stack<IDQueue> sync_queue;
  
  /*
   * Every event references a bitset indexed by the element level.
   * This is to avoid requiring a single queueExpand shortVector each time.
   */
  Stack<BitSet> outcome;
  
  ShortVector data_nest;
  ShortVector sync_nest;
  
  BitSet suspended_data;
  /* Events waiting to be returned by next(). */
  
  Queue<Event> event_queue;
  
  public Synchronize(short stream, short sync_stream, boolean is_parent, Iterator input) {
    super(stream, input);
    _sync_stream= sync_stream;
    _is_parent =is_parent;
  }
  
  final public void open() {
    event_queue = new LinkedList<Event>();
    data_queue = new IDQueues(sync_window_size);
    sync_queue = new Stack<IDQueue>();
    // The base entries of sync_queue and outcome are never popped by matched 22/23/24 events;
    // outcome.size()==1 means no sync suspension is active.
    sync_queue.push (new IDQueue (sync_window_size)); 
    outcome = new Stack<BitSet>();
    outcome.push(new BitSet ());
    /* there's a dummy outcome */
    data_nest = new ShortVector(0);
    sync_nest = new ShortVector(0);
    suspended_data = new BitSet();
    _input.open();
  }
  
  public final Event next() {
    Event t;
    BitSet b;
    _context.next_calls++;
    
    while (event_queue.peek() == null) {
      t = _input.next();
      
      if (t._stream==_sync_stream) {        
        if (t._event== 25) {
          outcome.peek().clear();
          sync_queue.peek().reset();
          continue;
        }
        if (t._event == 22) {
          outcome.push(new BitSet());
          sync_queue.push(new IDQueue(sync_window_size));
          continue;
        }
        if (t._event==23){
          b = outcome.pop();
          // A kept nested scope merges its matches into the enclosing outcome.
          outcome.peek().or(b);
          sync_queue.pop();
          /* is data at current level, suspended */         
          if (outcome.size()==1) 
            for (short i=0;i < suspended_data.size();i++)
              if ( suspended_data.get(i) && (outcome.peek().get(i)==true)) {
                suspended_data.clear(i);
                event_queue.offer(new Event((byte) 23,_stream,i));
              }
          continue;
        }
        if (t._event ==24 ) {
          outcome.pop();
          sync_queue.pop();
          continue;
        }
        if (t._event == 7)
          sync_nest.decr(t._level);
        
        // Only ids of root-level elements (sync nesting 0) on the sync stream are recorded.
        if ((sync_nest.get(t._level) ==0) && ((t._event == 6)|| (t._event == 7))) {
          /*
           * Enqueue id in current sync_queue
           * "If a new sequence is executed while a loop state is suspended,
           * the sequence is executed normally".
           * The semantics here states that the execution of a sequence
           * is executed if either no predicate are currently active,
           * or all predicates currently active are already decided. This is
           * independent from whether or not some of them were true or false.
           * Hence this is to be considered in parallel to "Stream with falses wastage" 
           * Therefore, none of the elemets recorded in the queue are part of such sequence 
           * Remember that ids always refers to a root.
           */
          
          sync_queue.peek().enqueue(t._timestamp);
          for (short i=0;i<suspended_data.size();i++)
            if (suspended_data.get(i) && data_queue.member(i,t._timestamp))
              outcome.peek().set(i);
          
        }
        
        if (t._event == 6)
          sync_nest.incr(t._level);
        continue;
      }
      
      
      if (t._stream != _stream) {
        if (passThrough(t))
          return t;
        continue;
      }
      
      
      if ((t._event == 20) ||(t._event == 21) || (t._event==22)
          || (t._event == 23) || (t._event == 24)) {
        return t;
      }
      
      if (t._event == 25) {
        /* end of tuple: drop every still suspended level */
        for (short i=(short)(suspended_data.size()-1);i>=0;i--)
          if (suspended_data.get(i)) {
            event_queue.offer(new Event((byte) 24,t._stream,i));
            suspended_data.clear(i);
          }
        data_queue.reset();
        event_queue.offer(t);
        continue;
      }
      
      /* Now, instead of alternating queues, I want to test data_nest value and
       * to distinguish between
       * a direct dependency, when equal to the scope of eval, from and indirect dependency.
       * XXX: try instead to use a list (singly traversed) containing node_id + visited.
       * Element in that lists would be pooled to limit GC.  
       */
      if (t._event == 6) {
        // Opening the outermost element at a level starts a new suspension; a previous one still
        // open at this level is closed with 24 first.
        if (data_nest.incr(t._level)==0) {
          if (suspended_data.get(t._level))
            event_queue.offer(new Event((byte) 24,t._stream,t._level));
          suspended_data.set(t._level);
          outcome.peek().clear(t._level);
          event_queue.offer(new Event((byte) 22,t._stream,t._level));
          
        }
      }
      
      event_queue.offer(t);
       
      
      // Only ids at the nesting depth that matters are recorded: deeper than 1 normally, or
      // exactly 2 for a parent.
      if ((!_is_parent && (data_nest.get(t._level)>1)) ||
          (_is_parent && (data_nest.get(t._level) ==2))) {
        /* schedule id in queue */
        data_queue.enqueue(t._level,t._timestamp);
        for (short i=0;i<sync_queue.size();i++)
          if (sync_queue.get(i).member(t._timestamp))
            outcome.peek().set(t._level);        
      }
      
      if (t._event == 7) 
        if (data_nest.decr(t._level) == 0){
          // The verdict is delayed while a sync suspension is open; the 23 branch above releases
          // it later.
          if (outcome.size() ==1 ){ 
            if (suspended_data.get(t._level)) {             
              if (outcome.peek().get(t._level))
                event_queue.offer(new Event((byte) 23,_stream,t._level));
              else 
                event_queue.offer(new Event((byte) 24,_stream,t._level));
              suspended_data.clear(t._level);
            }
            outcome.peek().clear(t._level);
            data_queue.reset();
          }
        }
      
    }    
    
    return event_queue.remove();
  }

  
 
  
  
  public String toString() {
    return "Synchronize("+_stream+","+_sync_stream+(_is_parent?"[parent]":"")+")";
  }
  
}
