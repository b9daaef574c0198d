/*
 * Maps function names to Function objects in a fixed table of 997 buckets, each a singly linked
 * chain of FunctionCell. insert always puts the new cell at the head of its bucket, so a second
 * binding of the same name shadows the first, which stays in the chain. lookup returns the first
 * match on the chain and reports an unknown name through the context.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public class FunctionTable {

    static final int symbol_table_size = 997;

    FunctionCell[] symbol_table;

    XqpRuntimeContext _context;

    /**
     * Chain node holding one name and its binding plus the next cell in the same bucket.
     */
    final class FunctionCell {

        String _name;

        Function _binding;

        FunctionCell _next;

        FunctionCell(final String name, final Function binding,
                final FunctionCell next) {
            _name = name;
            _binding = binding;
            _next = next;
        }
    }

    public FunctionTable(XqpRuntimeContext context) {
        _context = context;
        symbol_table = new FunctionCell[symbol_table_size];
        for (int i = 0; i < symbol_table_size; i++) {
            symbol_table[i] = null;
        }
    }

    public void print() {
        for (int i = 0; i < symbol_table_size; i++)
            for (FunctionCell s = symbol_table[i]; s != null; s = s._next) {
                System.out.println(s._name + " " + s._binding);
            }
    }

    int hash(final String s) {
        // The bucket index is the absolute value of String.hashCode modulo 997.
        final int hash = Math.abs(s.hashCode());
        return (hash % symbol_table_size);
    }

    public void insert(final String key, final Function binding) {
        final int loc = hash(key);
        symbol_table[loc] = new FunctionCell(key, binding, symbol_table[loc]);
    }

    public Function lookup(final String key) {
        final int loc = hash(key);

        for (FunctionCell s = symbol_table[loc]; s != null; s = s._next) {
            if (s._name.equals(key)) {
                return s._binding;
            }
        }

        // After the error is reported null is returned, so callers get null whenever the error
        // call returns normally.
        _context.error("Undefined function: " + key);
        return null;
    }
}
