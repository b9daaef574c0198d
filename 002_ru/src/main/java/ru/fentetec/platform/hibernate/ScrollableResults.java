/*
 * Cursor over query rows: advance with next, read the current row, then close.
 */
package ru.fentetec.platform.hibernate;

public interface ScrollableResults {
    boolean next();
    void close();
    Object[] get();
    Object get(int i);
    int getRowNumber();
    boolean isClosed();
    void setFetchSize(int rows);
}
