/*
 * Hands out MathContext objects with HALF_UP rounding, keyed by precision and cached per thread,
 * so each thread creates a context for a given precision at most once.
 */
package ru.fentetec.platform.core.runtime.util;

import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Hashtable;
import java.util.Map;

public class ThreadSafeMathContext {
    
    private static final ThreadLocal<Map<Integer, MathContext>> contexts = new ThreadLocal<Map<Integer, MathContext>>() {
        protected Map<Integer, MathContext> initialValue() {
            return new Hashtable<Integer, MathContext>();
        }
    };
    
    public final static MathContext getMaxContext(int precision) {
        Map<Integer, MathContext> mathContexts = contexts.get();
        MathContext context = mathContexts.get(precision);
        // On a cache miss, the new context is built and stored in this thread's map.
        if (context == null) {
            context = new MathContext(precision, RoundingMode.HALF_UP);
            mathContexts.put(precision, context);
        }
        return context;
    }

}
