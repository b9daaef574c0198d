/*
 * Collects per-thread timings of commands and of the database connections opened while each
 * command runs, keyed by thread name. A thread calls onCommandStart, then pairs of
 * onConnectionOpen and onConnectionClose, then onCommandEnd. Each close pops the latest open
 * timestamp and stores the duration. The end folds all durations into per-command totals in
 * commandsLog, or into unknownConnectionTimes when the command name is null. Out-of-order calls
 * are logged and kept in errorList, and every thousandth onCommandEnd call writes all of it to the
 * log through dumpStats.
 */
package ru.fentetec.platform.core.container.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class TimingListener {

    private static final ILogger LOG = Logger.getLogger(TimingListener.class);
    /**
     * Per command name, an eight-slot counter array created the first time that command ends; each
     * array is changed and read only while synchronized on the array itself.
     */
    private static Map<String, Long[]> commandsLog = Collections.synchronizedMap(new HashMap<String, Long[]>());
    private static Long[] unknownConnectionTimes = new Long[4]; // connCount, connTimeTotal, connTimeMin, connTimeMax;
    /**
     * Current TimingEvents per thread name; an entry lives from onCommandStart until onCommandEnd
     * removes it.
     */
    private static Map<String, TimingEvents> threadStacks = Collections.synchronizedMap(new HashMap<String, TimingEvents>());
    private static List<String> errorList;
    /**
     * Counts every onCommandEnd call, including ends without a start, to schedule dumpStats every
     * 1000 calls.
     */
    private static int commandsCounter;

    static {
        // Counters start at 0L rather than null, because the += updates unbox them and null would
        // fail; 0 in a min slot also means not yet set.
        for (int i = 0; i < 4; i++) {
            unknownConnectionTimes[i] = 0L;
        }
        errorList = Collections.synchronizedList(new ArrayList<String>());
        commandsCounter = 0;
    }


    public static void onCommandStart(String command) {
        long currTime = System.currentTimeMillis();
        String threadName = Thread.currentThread().getName();
        TimingEvents events = threadStacks.get(threadName);
        // A leftover entry means the previous command on this thread never ended; it is reported
        // and then replaced, so its timings are dropped.
        if (events != null) {
            String errorDesc = "Thread '" + threadName + "' started to process command '" + command +
                    "' before completion of previous command '" + events.command +
                    "'. There are " + events.openedConnections.size() + " left";
            errorList.add(errorDesc);
            LOG.error(errorDesc);
        }
        events = new TimingEvents(command, currTime);
        threadStacks.put(threadName, events);
    }

    public static void onCommandEnd() {
        long currTime = System.currentTimeMillis();
        String threadName = Thread.currentThread().getName();
        // remove rather than get, so the thread is free for its next onCommandStart even when this
        // end reports an error.
        TimingEvents events = threadStacks.remove(threadName);
        if (events == null) {
            String errorDesc = "Thread '" + threadName + "' ended command without start";
            errorList.add(errorDesc);
            LOG.error(errorDesc);
        } else {
            // Opens without a matching close are reported, and their timestamps are discarded
            // along with the entry.
            int opened = events.openedConnections.size();
            if (opened > 0) {
                String errorDesc = "There are " + opened + " opened connections left no end of command '" +
                        (events.command == null ? "UNKNOWN" : events.command) + "'";
                errorList.add(errorDesc);
                LOG.error(errorDesc);
            }
            // Commands started with a null name keep only connection times, pooled across threads
            // in unknownConnectionTimes; no command time is recorded for them.
            if (events.command == null) {
                long totalConnTime = 0;
                long connCount = 0;
                long minConnTime = 0;
                long maxConnTime = 0;
                Long connTime = 0L;
                // Drains the duration stack, with minConnTime treating 0 as unset: durations
                // pushed as 30, 10, 20 pop as 20, 10, 30 and give count 3, total 60, min 10, max
                // 30.
                while (!events.connectionTimes.empty()) {
                    connTime = events.connectionTimes.pop();
                    connCount++;
                    totalConnTime += connTime;
                    if (connTime > maxConnTime) {
                        maxConnTime = connTime;
                    }
                    if (minConnTime == 0 || minConnTime > connTime) {
                        minConnTime = connTime;
                    }
                }
                // Merged under the array's own lock because several threads can end commands at
                // once.
                synchronized (unknownConnectionTimes) {
                    unknownConnectionTimes[0] += connCount;
                    unknownConnectionTimes[1] += totalConnTime;
                    if (unknownConnectionTimes[2] == 0 || unknownConnectionTimes[2] > minConnTime) {
                        unknownConnectionTimes[2] = minConnTime;
                    }
                    if (unknownConnectionTimes[3] < maxConnTime) {
                        unknownConnectionTimes[3] = maxConnTime;
                    }
                }
            } else {
                // Wall time from onCommandStart to this end, in milliseconds.
                long commandTime = currTime - events.startTime;
                long totalConnTime = 0;
                long connCount = 0;
                long minConnTime = 0;
                long maxConnTime = 0;
                Long connTime = 0L;
                while (!events.connectionTimes.empty()) {
                    connTime = events.connectionTimes.pop();
                    connCount++;
                    totalConnTime += connTime;
                    if (connTime > maxConnTime) {
                        maxConnTime = connTime;
                    }
                    if (minConnTime == 0 || minConnTime > connTime) {
                        minConnTime = connTime;
                    }
                }
                Long[] timingsArr = null;
                // Lookup and creation share the map lock, so two threads ending the same command
                // for the first time get one array.
                synchronized (commandsLog) {
                    timingsArr = commandsLog.get(events.command);
                    if (timingsArr == null) {
                        timingsArr = new Long[8]; // 0 - count, 1 - timeTotal, 2 - timeMin, 3 - timeMax, 4 - connCount, 5 - connTimeTotal, 6 - connTimeMin, 7 - connTimeMax
                        for (int i = 0; i < 8; i++) {
                            timingsArr[i] = 0L;
                        }
                        commandsLog.put(events.command, timingsArr);
                    }
                }
                // Only this array's lock is held while counting. Example: times 40 then 25 give
                // count 2, total 65, min 25, max 40, and dumpStats later prints an average of 32
                // by integer division.
                synchronized (timingsArr) {
                    timingsArr[0]++;
                    timingsArr[1] += commandTime;
                    if (timingsArr[2] == 0 || timingsArr[2] > commandTime) {
                        timingsArr[2] = commandTime;
                    }
                    if (timingsArr[3] < commandTime) {
                        timingsArr[3] = commandTime;
                    }
                    timingsArr[4] += connCount;
                    timingsArr[5] += totalConnTime;
                    if (timingsArr[6] == 0 || timingsArr[6] > minConnTime) {
                        timingsArr[6] = minConnTime;
                    }
                    if (timingsArr[7] < maxConnTime) {
                        timingsArr[7] = maxConnTime;
                    }
                }
            }
        }
        if (++commandsCounter % 1000 == 0) {
            dumpStats();
        }
    }

    /**
     * Pushes the open time on this thread's stack; a later onConnectionClose pairs with whichever
     * open is on top.
     */
    public static void onConnectionOpen() {
        long currTime = System.currentTimeMillis();
        String threadName = Thread.currentThread().getName();
        TimingEvents events = threadStacks.get(threadName);
        if (events == null) {
            events = new TimingEvents();
        }
        events.openedConnections.push(Long.valueOf(currTime));
    }

    public static void onConnectionClose() {
        long currTime = System.currentTimeMillis();
        String threadName = Thread.currentThread().getName();
        TimingEvents events = threadStacks.get(threadName);
        if (events == null) {
            // Connection beyond app server
            LOG.warn("Closing non-opened connection...");
        } else if (events.openedConnections.empty()) {
            // Connection opened before the current command started, or more closes than opens.
            LOG.warn("Closing non-opened connection...");
        } else {
            // Pairs this close with the most recent open, so nested connections match last-in,
            // first-out; an open at 1000 and a close at 1150 store 150.
            long openedTime = events.openedConnections.pop().longValue();
            events.connectionTimes.push(Long.valueOf(currTime - openedTime));
        }
    }

    /**
     * Logs the error list, then each command's count, average, min and max times, then the
     * unknown-command connection times. Connection averages are 0 when no connection was counted.
     */
    public static void dumpStats() {
        LOG.info("Error list: ");
        // Iterating a synchronized collection needs its lock held, which is why each loop is
        // wrapped in a synchronized block.
        synchronized (errorList) {
            for (String errMessage : errorList) {
                LOG.info(errMessage);
            }
        }
        synchronized (commandsLog) {
            for (Map.Entry<String, Long[]> entry : commandsLog.entrySet()) {
                Long[] timings = entry.getValue();
                synchronized (timings) {
                    LOG.info("Total '" + entry.getKey() + "' commands processed: " + timings[0] + ", connections count: " + timings[4]);
                    long avCommandTime = timings[1] / timings[0];
                    long avConnTime = timings[4] == 0 ? 0 : timings[5] / timings[4];
                    LOG.info("Command '" + entry.getKey() + "' timings (average, min, max): " + avCommandTime + ", " + timings[2] + ", " + timings[3]);
                    LOG.info("Command '" + entry.getKey() + "' connection timings (average, min, max): " + avConnTime + ", " + timings[6] + ", " + timings[7]);
                }
            }
        }
        synchronized (unknownConnectionTimes) {
            long avConnTime = unknownConnectionTimes[0] == 0 ? 0 : unknownConnectionTimes[1] / unknownConnectionTimes[0];
            LOG.info("Unknown commands connection timings (average, min, max): " + avConnTime + ", " + unknownConnectionTimes[2] + ", " + unknownConnectionTimes[3]);
        }
    }

    /**
     * Per-thread state for one command: name, start time, open timestamps still waiting for a
     * close, and durations of closed connections.
     */
    private static class TimingEvents {
        String command;
        long startTime;
        Stack<Long> openedConnections = new Stack<Long>();
        Stack<Long> connectionTimes = new Stack<Long>();

        TimingEvents() {
            super();
        }

        TimingEvents(String command, long startTime) {
            this();
            this.command = command;
            this.startTime = startTime;
        }
    }

}
