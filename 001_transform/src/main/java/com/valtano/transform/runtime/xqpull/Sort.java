package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.Vector;

/**
 * Buffers every tuple of its stream between 20 and 21, sorts the tuples by key values taken from
 * the order-by streams, then replays them, each followed by a 25.
 */
final class Sort extends Iterator {
  
 
  
  final static boolean trace = false;

  
  final static int initial_buffer_size = 100;

  /* Order of spec */
  final short[] _orderby_streams;
  /**
   * Bit i selects the order for key i: 1 ascending, 0 descending. For example, mode 2 means key 0
   * descending and key 1 ascending.
   */
  final int _mode;
  
  /* internal */
  Vector<Event>[] tuples;
  String[][] keys;
 
 
  int size;     /* allocated size */ 
  int position; /* number of tuples sent */
  int event_no; /* event position in the tuple */
  
  boolean sorting;
  
  public Sort(short stream, short[] orderby_streams, int mode, Iterator input) {
    super(stream, input);
    _orderby_streams = orderby_streams;
    _mode = mode;
  }
  
  private int compare(String[] x, String[] y) {
    int m = _mode;
    for (int i =0;i< x.length;i++,m=m>>1) {
      if (!x[i].equals(y[i])) {
        return m %2 ==1 ? x[i].compareTo(y[i]) : y[i].compareTo(x[i]);
      }
    }
    return 0;
  }
  
  
  /**
   * Hoare partition with the first key as pivot; it returns j such that [low,j] and [j+1,high] can
   * be sorted separately.
   */
  private int partition(int low, int high) {
    String[] pivot = keys[low];
    int i= low-1;
    int j= high+1;
    
    while (i<j) {
      do
        i++;
      while(compare(keys[i],pivot)<0);
      do
        j--;
      while(compare(keys[j],pivot)>0);

      if (i<j) {
        String[] s = keys[i];
        keys[i] = keys[j];
        keys[j] = s;
        Vector<Event> k = tuples[i];
        tuples[i] = tuples[j];
        tuples[j] = k;
      }
    }
    return j;
  }
  
  private void quicksort(int low, int high)  {
    if (low>= high) return;
    int p = partition(low,high);
    // Recursion uses p rather than p-1, as Hoare partition requires; otherwise elements could be
    // lost.
    quicksort(low,p);
    quicksort(p+1,high);
  }
    
  /**
   * Returns the index of the stream among the order keys, or -1 if it is not a key stream.
   */
  short get_orderby_stream(short stream) {
    for (short i=0;i<_orderby_streams.length;i++)
      if (_orderby_streams[i]==stream) return i;
    return -1;
  }
  
  public void open() {

    /*
     * Use a fix-size buffer for now.  
     * For each tuple, we can record the distance beetween the argument event
     * and the last one from which the sum is not 0, while" doing the balance counting
     * in the input.  
     */
    tuples = new Vector[100];
    keys = new String[100][];
    for (int i=0;i<tuples.length;i++) {
      //noinspection unchecked
      tuples[i] = new Vector<Event>();
      keys[i] = new String[_orderby_streams.length];
    }
    size =0;
    sorting =true;
    _input.open();
  }
  
  private void trace() {
    System.out.println("\n------------------------------------------------");
    for (int i=0;i<size;i++) {
      for (int j=0;j<tuples[i].size();j++) {
        System.out.println(tuples[i].get(j));
      }
      for (int j=0;j<keys[i].length;j++) {
        System.out.print("    "+keys[i][j]);
      }
      System.out.println("\n---------------------");
    }
  }
  
  public Event next() {
    Event t;
    int i;
    
    _context.next_calls++;
    
    if (sorting) {
      while (true) {
        t = _input.next();
        short s=get_orderby_stream(t._stream);
        if ((t._stream != _stream) && (s <0)) {
          return t;
        }
        if ((t._stream == _stream) && (t._event==20))
          continue;
        if ((t._stream == _stream) && (t._event==21)) {
          sorting =false;
          if (size >0)
            quicksort(0,size-1);
          
          /* stats */
          for (i=0;i<tuples.length;i++){
            if (tuples[i]==null) continue;
            _context.memory_used += tuples[i].size();
          }
          
          
          position =0;
          event_no =0;
          return new Event((byte) 20,_stream);
        } 
        
       
          
        // Doubles both arrays when full, so there is always a free slot at index size for the
        // tuple being filled.
        if (size==tuples.length) {
          Vector[] v = new Vector[2*size];
          for (i=0;i<size;++i)
            v[i] = tuples[i];
          tuples = v;
          
          String[][] w = new String[2*size][];
          for (i=0;i<size;++i)
            w[i] = keys[i];
          keys = w;
          
          for (i=size;i<tuples.length;++i) {
            //noinspection unchecked
            tuples[i] = new Vector<Event>();
            keys[i] = new String[_orderby_streams.length];
          }
          
        }
  
        
        if (t._stream== _stream) {
          if (t._event == 25) {
            // A tuple missing any key value is discarded; i is pushed past length, so the check
            // below fails and size is not increased.
            for (i=0;i<_orderby_streams.length;i++) {               
              if (keys[size][i] == null) {
                /* 
                 * did not get a single value on the stream the tuples are ordered on 
                 * => remove this tuple. 
                 * This is to simulate Nonempty feature in the Algebra. 
                 */
                tuples[size].clear();
                keys[size] = new String[_orderby_streams.length];
                
                i = _orderby_streams.length +1 ;
              }
            }
            if (i == _orderby_streams.length) {
              size++;
            }
          }
          else
            tuples[size].add(t);
         
        }
        else {
          if (t._event==8) {
            String c= t.getCharsAsString();
            /* 
             * Replace key value if
             * no value exist already 
             * or if (mode[j]==1) and (key[j]>c)
             * or if (mode[j]==0) and (key[j]<c)
             */
            if ( keys[size][s] == null || 
                (((_mode >>s) % 2 ==1)  && (keys[size][s].compareTo(c)>0)) ||
                (((_mode >>s) % 2 ==0)  && (keys[size][s].compareTo(c)<0))) {
              
              keys[size][s]= c;
            }
          }
        }
      }
    }
    
    /* we have to sort the tuple in place, and then start feeding once again */
    
    if (size <=0)
      return new Event((byte) 21,_stream);
    // Replay: events of tuple position in order, then a 25 before moving to the next tuple, and
    // finally a 21.
    if (position < size && event_no <tuples[position].size())      
      return tuples[position].get(event_no++);
    if (position < size) {
      event_no = 0;
      position++;
      return new Event((byte) 25,_stream);
    } 
    
    return new Event((byte) 21,_stream);
  }
  
  public String toString() {
    String s= "[";
    for (int i=0;i< _orderby_streams.length;i++)
      s = s+" "+_orderby_streams[i];
    return "Sort("+_stream+","+s+" ],"+_mode+")";
  }
}
