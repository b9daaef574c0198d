/*
 * Stores a 1-based keyed sequence whose slots stay in place when deleted, so keys shift only when
 * trim removes slots from the end. Each slot is an Entry kept both in an ArrayList, for direct
 * access at position key minus one, and in prev/next links that next and prior walk to skip
 * deleted slots. A deleted slot keeps its position with a null element, and count tracks only
 * non-deleted slots. A null list means the collection is uninitialized, and most operations then
 * throw ReferenceToUninitializedCollection until init, or assign from an initialized table,
 * supplies one. Elements entering the table pass through the copier.
 */
package ru.fentetec.platform.core.runtime.type;

import java.util.ArrayList;
import java.util.Iterator;

import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.exception.ReferenceToUninitializedCollection;
import ru.fentetec.platform.core.runtime.exception.SubscriptBeyondCount;
import ru.fentetec.platform.core.runtime.exception.SubscriptOutsideOfLimit;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;

public class Table<E> implements ArrayEx<E, Table<E>> {

    private static final long serialVersionUID = 1L;

    
    /**
     * The index equals the entry's position in array, which addEntry relies on to find its
     * predecessor; a null element marks the slot deleted.
     */
    private class Entry {
        int index;
        E element;
        Entry prev;
        Entry next;
    }

    /**
     * Number of non-deleted slots, which is below array.size() once delete has cleared slots.
     */
    private int count;
    private ArrayList<Entry> array;
    /**
     * Template copied into new slots by extend, into revived slots by get with create, and in
     * place of null arguments to init and set.
     */
    private E nullElement;
    private Array.ElementCopier<E> copier;

    /**
     * The default copier requires each non-null element to implement Clonable, otherwise copying
     * throws ClassCastException; null stays null, so deleted slots copy as deleted.
     */
    public Table(E nullElement) {
        this(nullElement, new Array.ElementCopier<E>() {
            @Override
            public E copy(E e) {
                return e == null ? null : ((Clonable<? extends E>) e).copy();
            }
        });
    }

    public Table(E nullElement, Array.ElementCopier<E> copier) {
        this.nullElement = nullElement;
        this.copier = copier;
    }
        
    @Override
    public Boolean isNull() {
        return Boolean.valueOf(isNull_booleanValue());
    }

    @Override
    public boolean isNull_booleanValue() {
        return array == null;
    }

    @Override
    public Table<E> assign(Table<E> other) {
        // An uninitialized source makes this table uninitialized too.
        if(other == null || other.array == null) {
            array = null;
        }
        else if(array == other.array) {
            return this;
        }
        else {
            // Entries are rebuilt in order so that addEntry relinks them; a deleted slot stays
            // deleted when the copier maps null to null, and count is taken over unchanged.
            array = new ArrayList<>();
            Iterator<Entry> itr = other.array.iterator();
            while(itr.hasNext()) {
                Entry o = itr.next();
                Entry e = new Entry();
                e.index = o.index;
                e.element = copier.copy(o.element);
                addEntry(e);
            }
            count = other.count;
        }
        return this;
    }

    @Override
    public Table<E> init(E ... rows) {
        // Replaces any previous contents; null rows become copies of nullElement, so every slot
        // starts non-deleted and count equals rows.length.
        array = new ArrayList<>();
        for(int i = 0; i < rows.length; i++) {
            Entry e = new Entry();
            e.index = i;
            e.element = copier.copy(rows[i] == null ? nullElement : rows[i]);
            addEntry(e);
        }
        count = rows.length;
        return this;
    }

    @Override
    public void extend() {
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        Entry e = new Entry();
        // The new slot's index is the current size, which keeps index equal to position.
        e.index = array.size();
        e.element = copier.copy(nullElement);
        addEntry(e);
        count++;
    }

    @Override
    public void extend(Number num) {
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        if(num == null || num.isNull_booleanValue()) {
            return;
        }
        // The loop appends keys size+1 through size+n; for example, size 3 and num 2 give keys 4
        // and 5, each holding a copy of nullElement.
        int n = round(num);
        int size = array.size();
        for(int i = size; i < size + n; i++) {
            Entry e = new Entry();
            e.index = i;
            e.element = copier.copy(nullElement);
            addEntry(e);
        }
        count += n;
    }

    @Override
    public void extend(Number num, Number key) {
        if(num.isNull_booleanValue() || key.isNull_booleanValue()) {
            return;
        }
        int n = round(num);
        // The source is fetched once, before anything is appended; get throws if the key is out of
        // range or deleted.
        E element = get(key);
        int size = array.size();
        for(int i = size; i < size + n; i++) {
            Entry e = new Entry();
            e.index = i;
            e.element = copier.copy(element);
            addEntry(e);
        }
        count += n;
    }

    /**
     * Precondition: e.index equals array.size() before the add, so the entry at e.index - 1 is the
     * one directly before it.
     */
    private void addEntry(Entry e) {
        array.add(e);
        if(e.index > 0) {
            Entry p = array.get(e.index - 1);
            e.prev = p;
            p.next = e;
        }
    }

    @Override
    public void trim() {
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        if(array.size() == 0) {
            throw new SubscriptBeyondCount();
        }
        Entry e = array.get(array.size() - 1);
        removeEntry(e);
    }

    @Override
    public void trim(Number num) {
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        if(num.isNull_booleanValue()) {
            return;
        }
        int n = round(num);
        if(n < 0) {
            throw new ValueErrorException();
        }
        // Compared with array.size(), not count, so deleted slots at the end are removed too and
        // count toward n.
        if(array.size() < n) {
            throw new SubscriptBeyondCount();
        }
        for(int i = 0; i < n; i++) {
            Entry e = array.get(array.size() - 1);
            removeEntry(e);
        }
    }

    /**
     * Only valid for the last entry: array.remove(e.index) on any other entry would shift later
     * entries and break index equal to position. Count drops only if the slot was not already
     * deleted.
     */
    private void removeEntry(Entry e) {
        if(e.element != null) {
            count--;
        }
        if(e.prev != null) {
            e.prev.next = null;
        }
        array.remove(e.index);
    }

    @Override
    public Number count() {
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        return new Number(count);
    }

    @Override
    public void delete(Number key) {
        if(key.isNull_booleanValue()) {
            return;
        }
        // Key 0 or an out-of-range key makes array.get throw, which is swallowed, so the call does
        // nothing; a deleted slot keeps its place with a null element.
        int k = round(key);
        try {
            Entry e = array.get(k - 1);
            if(e.element != null) {
                e.element = null;
                count--;
            }
        }
        catch(Exception ex) {
            return;
        }
    }

    @Override
    public void delete(Number from, Number to) {
        if(from.isNull_booleanValue() || to.isNull_booleanValue()) {
            return;
        }
        int f = round(from);
        int t = round(to);
        // Keys from..to, inclusive, map to positions from-1..to-1; for example, from 2 and to 4
        // clear positions 1, 2 and 3. Out-of-range positions are skipped one by one, and from
        // greater than to clears nothing.
        for(int i = f - 1; i < t; i++) {
            try {
                Entry e = array.get(i);
                if(e.element != null) {
                    e.element = null;
                    count--;
                }
            }
            catch(Exception ex) {}
        }
    }

    @Override
    public void delete() {
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        // init with no rows leaves an initialized, empty table with count zero.
        init();
    }

    @Override
    public Boolean exists(Number key) {
        // Any failure from get, including a null key, an out-of-range key or a deleted slot,
        // yields FALSE.
        try {
            get(key);
            return Boolean.TRUE;
        }
        catch(Exception e) {
            return Boolean.FALSE;
        }
    }

    @Override
    public E get(Number key) {
        return get(key, false);
    }

    @Override
    public E get(Number key, boolean create) {
        if(key.isNull_booleanValue()) {
            throw new ValueErrorException();
        }
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        int k = round(key);
        checkBounds(k);
        Entry e = array.get(k - 1);
        if(e.element == null) {
            // create revives a deleted slot with a fresh copy of nullElement and counts it again.
            if(create) {
                e.element = copier.copy(nullElement);
                count++;
            }
            else {
                throw new NoDataFoundException();
            }
        }
        return e.element;
    }

    @Override
    public Number first() {
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        if(count == 0) {
            return new Number();
        }
        // Scans forward from position 0, key 1, to the first non-deleted slot.
        return next(0);
    }

    @Override
    public Number last() {
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        if(count == 0) {
            return new Number();
        }
        return prior(array.size() - 1);
    }

    @Override
    public Number next(Number key) {
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        if(count == 0) {
            return new Number();
        }
        try {
            // Position i holds key i+1, so starting the scan at position trunc(key) begins with
            // the key after it; for example, key 2.7 truncates to 2 and the scan starts at key 3.
            // A key past the end makes array.get throw, which yields a null Number.
            int i = trunc(key);
            if(i < 0) {
                i = 0;
            }
            return next(i);
        }
        catch(Exception e) {
            return new Number();
        }
    }

    @Override
    public Number prior(Number key) {
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        if(count == 0) {
            return new Number();
        }
        try {
            // Subtracting one here and again in the call starts the scan at key ceil(key) - 1, the
            // greatest integer key below key: key 3 and key 2.3 both start at key 2. Keys beyond
            // the end are clamped so the scan starts at the last key; keys at or below 1 reach a
            // negative position and yield a null Number.
            int i = ceil(key) - 1;
            if(i > array.size()) {
                i = array.size();
            }
            return prior(i - 1);
        }
        catch(Exception e) {
            return new Number();
        }
    }

    /**
     * Follows next links from position index until it reaches a non-deleted entry; the last
     * entry's next is null, so running off the end gives a null Number.
     */
    private Number next(int index) {
        Entry e = array.get(index);
        while(true) {
            if(e == null || e.element != null) {
                break;
            }
            e = e.next;
        }
        if(e == null || e.element == null) {
            return new Number();
        }
        return new Number(e.index + 1);
    }

    private Number prior(int index) {
        Entry e = array.get(index);
        while(true) {
            if(e == null || e.element != null) {
                break;
            }
            e = e.prev;
        }
        if(e == null || e.element == null) {
            return new Number();
        }
        return new Number(e.index + 1);
    }

    @Override
    public E set(Number key, E element) {
        if(key.isNull_booleanValue()) {
            throw new ValueErrorException();
        }
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        int k = round(key);
        checkBounds(k);
        Entry e = array.get(k - 1);
        // Writing into a deleted slot revives it, so it is counted again.
        if(e.element == null) {
            count++;
        }
        // The returned value is the stored copy rather than the argument.
        e.element = copier.copy(element == null ? nullElement : element);
        return e.element;
    }

    @Override
    public Number limit() {
        if(isNull_booleanValue()) {
            throw new ReferenceToUninitializedCollection();
        }
        // There is no upper limit, so the result is always a null Number.
        return new Number();
    }

    @Override
    public Table<E> copy() {
        // nullElement is copied as well, so the two tables share only the copier.
        Table<E> copy = new Table<E>(copier.copy(nullElement), copier);
        copy.assign(this);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        Table<E> t;
        try {
            // The generic cast is unchecked, so only objects that are not a Table fail here;
            // element types are not checked.
            t = (Table<E>) obj;
        }
        catch(ClassCastException e) {
            return false;
        }
        
        if (isNull_booleanValue()) return t.isNull_booleanValue();
        if (t.isNull_booleanValue()) return false;
        // Equal counts, together with every key of this table existing in the other, mean both
        // hold the same keys; elements are then compared with equals.
        if (!count().eq(t.count()).booleanValue()) return false;
        
        Number k = first();
        while(!k.isNull_booleanValue()) {
            if(!t.exists(k).booleanValue()) return false;
            E r1 = get(k), r2 = t.get(k);
            if(!r1.equals(r2)) return false;
            k = next(k);
        }
        return true;
    }

    private int ceil(Number num) {
        // Integral values pass through unchanged; other values are ceiled before conversion, as
        // trunc and round do with their own operations.
        if(num.isLong()) {
            return num.getIntValue();
        }
        return num.ceil().getIntValue();
    }

    private int trunc(Number num) {
        if(num.isLong()) {
            return num.getIntValue();
        }
        return num.trunc().getIntValue();
    }

    private int round(Number num) {
        if(num.isLong()) {
            return num.getIntValue();
        }
        return num.round(null).getIntValue();
    }

    /**
     * Keys below 1 and keys above the slot count raise different exceptions; deleted slots inside
     * the range pass this check.
     */
    private void checkBounds(int k) {
        if(k < 1) {
            throw new SubscriptOutsideOfLimit();
        }
        if(k > array.size()) {
            throw new SubscriptBeyondCount();
        }
    }
    
}
