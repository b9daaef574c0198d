/*
 * Adapts a Hibernate scrollable cursor to the platform interface, delegating movement and closing
 * and presenting every row as an Object array.
 */
package ru.fentetec.platform.hibernate;

import org.hibernate.HibernateException;
import org.hibernate.internal.ScrollableResultsExtension;

public class ScrollableResultsWrapper implements ScrollableResults {

    private org.hibernate.ScrollableResults inner;

    public ScrollableResultsWrapper(org.hibernate.ScrollableResults inner) {
        this.inner = inner;
    }

    @Override
    public boolean next() throws HibernateException {
        return inner.next();
    }

    @Override
    public void close() throws HibernateException {
        inner.close();
    }

    /**
     * Any non-array row, such as a single selected value, is wrapped in a one-element array so
     * callers can always index it; a null row becomes {null}.
     */
    @Override
    public Object[] get() throws HibernateException {
        Object obj = inner.get();
        if (!(obj instanceof Object[])) {
            Object[] objArray = { obj };
            return objArray;
        }
        return (Object[]) obj;
    }

    /**
     * Rebuilds the row through get() on each call, so index 0 works for single-value rows and an
     * out-of-range index throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public Object get(int index) throws HibernateException {
        return get()[index];
    }

    @Override
    public int getRowNumber() throws HibernateException {
        return inner.getRowNumber();
    }

    /**
     * Closed state and fetch size go through the static ScrollableResultsExtension helper instead
     * of the cursor's own methods.
     */
    @Override
    public boolean isClosed() {
        return ScrollableResultsExtension.isClosed(inner);
    }

    @Override
    public void setFetchSize(int rows) {
        ScrollableResultsExtension.setFetchSize(inner, rows);
    }
}
