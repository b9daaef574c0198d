/*
 * A growable circular buffer of events with two ways to read: remove and head take from the front,
 * while open, next, checkpoint and backtrack move a separate cursor without removing, and pop then
 * discards what the cursor has passed. enqueue stores event 22 and counts it in suspends, while 23
 * removes the latest stored 22 and 24 drops the latest stored 22 with everything after it; neither
 * 23 nor 24 is stored. Once growth would pass max_queue_size, enqueue starts dropping events until
 * a balancing event 7.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

// A queue (FIFO buffer) of events

public final class EventQueue {

    /**
     * Slots added at each growth; memory_used in the context is charged in slots, 20 at creation
     * and 20 per growth.
     */
    final static int increment = 20;
    public static final int max_queue_size = 100000;

    public XqpRuntimeContext _context;

    private Event[] events;

    private int first;
    private int last;
    private int next;
    private int checkpoint;
    short suspends;
    boolean ignore_the_rest;
    short nest;

    /**
     * suspends and nest start at 0 by default; clear resets nest but keeps suspends and the grown
     * array length.
     */
    public EventQueue(XqpRuntimeContext context) {
        _context = context;
        events = new Event[increment];
        _context.memory_used += increment;
        last = 0;
        first = 0;
        next = 0;
        ignore_the_rest = false;
    }

    public void clear() {
        last = 0;
        first = 0;
        next = 0;
        ignore_the_rest = false;
        nest = 0;
        for (int i = 0; i < events.length; i++) {
            events[i] = null;
            }
    }

    public boolean empty() {
        if (first == last) return true;
        return false;
    }

    /**
     * With 20 slots, first 18 and last 3 the contents wrap around, giving 20 - 18 + 3 = 5 events.
     */
    public int size() {
        if (first <= last) {
            return (last - first);
        } else {
            return (events.length - first + last);
        }
    }

    private boolean full() {
        // One slot always stays empty so that first == last can mean empty; with 20 slots the
        // queue holds at most 19 events before growing.
        if (first == (last + 1)%events.length) return true;
        return false;
    }

    private void increase_size() {
        // The flag is set but the array still grows; only later calls to enqueue are affected.
        if (events.length + increment > max_queue_size) {
            // drop events until the next matching </tag>
            ignore_the_rest = true;
        }
        Event[] ne = new Event[events.length + increment];

        // Unrolls the wrapped contents to start at 0: first 18, last 3 in 20 slots copies 5 events
        // into positions 0 to 4 of a 40-slot array.
        int ns = (last >= first)? last - first : (events.length + last - first);

        for(int i = 0, j = first; i < ns; i++, j++) {
            ne[i] = events[(j)%(events.length)];
        }

        events = ne;
        first = 0;
        last = ns;

        _context.memory_used += increment;
    }

    public void enqueue(final Event e) {

        if (e._event == 22) {
            suspends++;
        }
        if (e._event == 24) {
            suspends--;
            // Scans back from the newest stored event toward first for the latest 22; e.g. with A,
            // 22, B, C stored it stops at the 22 at position 1 and last becomes 1, leaving only A.
            int n = (first == last)? last : ((last == 0)? events.length - 1 : last - 1);
            while(n != first && events[n]._event != 22) {
                n = (n == 0)? events.length - 1 : n - 1;
            }
            if (n == first &&
                (first == last || events[n]._event != 22)) {
                _context.error("Discard without a Suspend: "+e);
            }
            if(n != last) { // Drop the suspend and everything after it
                last = n;
            }
            else { // last is the first suspend in [first,last]
                last = (last == 0)? events.length - 1 : last - 1;
            }
        }
        else {
            if (e._event == 23) {
                suspends--;
                // Same backward scan; for A, 22, B, C the 22 at position 1 is found, B and C shift
                // down one slot, and last drops to 3, leaving A, B, C.
                int n = (first == last)? last : ((last == 0)? events.length - 1 : last - 1);
                while(n != first && events[n]._event != 22) {
                    n = (n == 0)? events.length - 1 : n - 1;
                }
                if (n == first &&
                    (first == last || events[n]._event != 22)) {
                    _context.error("Release without a Suspend: "+e);
                }
                if(n != last) { // Remove the first suspend in [first,last[
                    for(int i = (n+1)%(events.length); i != last;
                        i = (i+1)%(events.length)) {
                        events[(i == 0)? events.length - 1 : i - 1] = events[i];
                    }
                }
                last = (last == 0)? events.length - 1 : last - 1;
            }

            else {

                // While dropping, 8s are discarded, each 6 raises nest and each 7 lowers it; the
                // first 7 that finds nest at 0 clears the flag and is itself stored, and other
                // events are stored as usual.
                if (ignore_the_rest) {
                    if (e._event == 8) return;
                    if (e._event == 6) {
                        nest++;
                        return;
                    }
                    if (e._event == 7 &&
                        --nest >= 0) return;
                    if (e._event == 7) {
                        ignore_the_rest = false;
                        nest = 0;
                    }
                }

                if (full()) increase_size();

                events[last] = e;
                last = (last + 1)%(events.length);
            }
        }


    }

    public Event remove() {
        if (empty()) _context.error("The event queue is empty");
        final Event e = events[first];
        events[first] = null; // Precaution for the memory stats
        first = (first + 1)%(events.length);
        return e;
    }

    public Event head() {
        if (empty()) _context.error("The event queue is empty");
        return events[first];
    }

    /**
     * Starts a non-destructive walk at the front; next advances the cursor toward last and reports
     * an error on an empty queue, past the end, or a null slot.
     */
    public void open() {
        next = first;
    }

    public Event next() {
        if (empty()) _context.error("The event queue is empty");
        else if (next == last) _context.error("Tried to access beyond the end of the event queue");
        final Event e = events[next];
        next = (next + 1)%(events.length);
        if (e==null) {
            print();
            _context.error("Empty element");
        }
        return e;
    }

    public boolean end() {
        if (next == last) return true;
        return false;
    }

    /**
     * Everything the cursor has already returned is discarded at once, as if removed one by one.
     */
    public void pop() {
        first = next;
    }

    public void checkpoint() {
        checkpoint = next;
    }

    public void backtrack() {
        next = checkpoint;
    }

    public boolean suspended() {
        if (suspends > 0) return true;
        return false;
    }

    /**
     * Removes events up to and including the next 25.
     */
    public void pop_tuple() {
        for(;;) {
            final Event e = remove();
            if(e._event == 25)
                break;
        }
    }

    /**
     * Concatenates the text of each 8 up to the next 25, removing all of them and the 25; with no
     * 8 before the 25 the result is the empty string.
     */
    public String pop_value() {
        String res = "";
        for(;;) {
            final Event e = remove();
            if(e._event == 8)
                res+= e.getCharsAsString();
            if(e._event == 25)
                break;
        }
        return res;
    }

    public void print() {
        System.out.println("++++++++++++++++++");
        for(int i = first; i != last; i = (i + 1)%(events.length))
            System.out.println(""+i+"\t"+events[i]);
        System.out.println("++++++++++++++++++");
    }

}
