/*
 * Keeps a bounded list of elements addressed by 1-based Number keys. The backing array is
 * allocated only by init or assign, so a null array means the collection is uninitialized, and
 * most operations then throw. Slots 1..count are in use and count never exceeds limit. extend and
 * trim move count, while get and set check keys through checkBounds. Every stored element goes
 * through the copier, so the collection holds its own copies, and empty slots are filled lazily
 * with copies of nullElement.
 */
package ru.fentetec.platform.core.runtime.type;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.ReferenceToUninitializedCollection;
import ru.fentetec.platform.core.runtime.exception.SubscriptBeyondCount;
import ru.fentetec.platform.core.runtime.exception.SubscriptOutsideOfLimit;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;

public class VArray<E> implements ArrayEx<E, VArray<E>> {

    private static final long serialVersionUID = 1L;

    /**
     * Maximum number of slots, and also the length of every backing array that is allocated.
     */
    private int limit;

    /**
     * Number of slots in use: keys 1..count are valid, and slots past count are kept null.
     */
    private int count;

    /**
     * Backing storage of length limit, or null while uninitialized; a null entry within count is a
     * slot not yet filled.
     */
    private E[] array;

    /**
     * Template for empty slots; only copies of it are ever stored, never this instance itself.
     */
    private E nullElement;

    /**
     * Makes the independent copies that are stored on every write and on every lazy fill.
     */
    private Array.ElementCopier<E> copier;

    /**
     *
     * @param limit
     * @param nullElement
     */
    public VArray(int limit, E nullElement) {
        // The default copier casts each element to Clonable and calls its copy method, so with
        // this constructor E must implement Clonable or each copy fails with a ClassCastException.
        this(limit, nullElement, new Array.ElementCopier<E>() {
            @Override
            public E copy(E e) {
                return (E)((Clonable)e).copy();
            }
        });
    }

    /**
     *
     * @param limit
     * @param nullElement
     * @param copier
     */
    public VArray(int limit, E nullElement, Array.ElementCopier<E> copier) {
        // No array is allocated here, so a new collection stays uninitialized until init or assign
        // is called.
        this.limit = limit;
        this.nullElement = nullElement;
        this.copier = copier;
    }

    /**
     * isNull
     *
     * @return
     * @see Nullable#isNull()
     */
    @Override
    public Boolean isNull() {
        return Boolean.valueOf(isNull_booleanValue());
    }

    /**
     * isNull
     *
     * @return
     * @see Nullable#isNull_booleanValue()
     */
    @Override
    public boolean isNull_booleanValue() {
        return this.array == null;
    }

    /**
     * assign
     *
     * @param other
     * @see Array#assign(Object)
     */
    @Override
    public VArray<E> assign(VArray<E> other) {
        // Replaces the contents with copies of the other collection's elements. A null or
        // uninitialized other makes this one uninitialized too, and assigning a collection to
        // itself does nothing.
        if(other == null || other.array == null) {
            this.array = null;
            this.count = 0;
        } else {
            if (other.array == array) return this;

            // Compares limits, not counts: with this.limit 5, a collection of limit 10 is rejected
            // even if it holds only 2 elements.
            if(other.limit > this.limit) throw new SubscriptOutsideOfLimit();

            // A fresh array is allocated so the two collections never share storage; null slots
            // stay null instead of being copied.
            this.array = (E[]) new Object[this.limit];
            this.count = other.count;
            for(int i = 0; i < count; i++) {
                E e = other.array[i];
                this.array[i] = e == null ? null : copier.copy(e);
            }
        }
        return this;
    }

    @Override
    public VArray<E> init(E... elements) {
        // Allocates a fresh array of size limit and stores copies of the arguments; called with no
        // arguments it gives an initialized empty collection, which delete() relies on.
        if (elements.length > this.limit) throw new SubscriptOutsideOfLimit();
        array = (E[]) new Object[limit];
        this.count = elements.length;

        for(int i = 0; i < this.count; i++) {
            array[i] = copier.copy(elements[i]);
        }
        return this;
    }

    /**
     * extend
     *
     * @see ArrayEx#extend()
     */
    @Override
    public void extend() {
        if (isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        if (this.count == this.limit) throw new SubscriptOutsideOfLimit();
        // The new slot stays null until get fills it with a copy of nullElement or set stores a
        // value.
        this.count += 1;
    }

    /**
     * extend
     *
     * @param n
     * @see ArrayEx#extend(Number)
     */
    @Override
    public void extend(Number n) {
        if (isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        // Fractional counts are rounded first, and the limit check covers the whole increase: with
        // count 3 and limit 5, extend(3) throws and count stays 3.
        int nInt = round(n);
        if (this.count + nInt > this.limit) throw new SubscriptOutsideOfLimit();
        this.count += nInt;
    }

    /**
     * extend
     *
     * @param n
     * @param i
     * @see ArrayEx#extend(Number, Number)
     */
    @Override
    public void extend(Number n, Number i) {
        // A null count or a null source key does nothing. The source is read with get before
        // extending, so key i must already be within 1..count, and an empty source slot is filled
        // first. Each new slot then gets its own copy: with count 2, extend(3, 1) sets count to 5
        // and copies element 1 into keys 3, 4 and 5.
        if (n.isNull_booleanValue() || i.isNull_booleanValue()) return;
        E val = get(i);
        int begin = count;
        extend(n);
        for(int k = begin; k < count; k++) {
            array[k] = copier.copy(val);
        }
    }

    /**
     * trim
     *
     * @see ArrayEx#trim()
     */
    @Override
    public void trim() {
        if (isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        if (count == 0) throw new SubscriptBeyondCount();
        // Clearing the removed slot keeps every slot past count null.
        array[--count] = null;
    }

    /**
     * trim
     *
     * @param n
     * @see ArrayEx#trim(Number)
     */
    @Override
    public void trim(Number n) {
        if (isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        // A null count does nothing, but only after the uninitialized check, which still throws.
        if (n.isNull_booleanValue()) {
            return;
        }
        int nInt = round(n);
        if (count < nInt) throw new SubscriptBeyondCount();
        // Nulls each removed slot: with count 5, trim(2) leaves count 3 and clears keys 4 and 5.
        int end = count;
        count -= nInt;
        for(int i = count; i < end; i++) {
            array[i] = null;
        }
    }

    /**
     * count
     *
     * @see ArrayEx#count()
     */
    @Override
    public Number count() {
        if (isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        return new Number(count);
    }

    /**
     * delete
     *
     * @param key
     * @see ArrayEx#delete(Object)
     */
    @Override
    public void delete(Number key) {
        // Deleting a single key is always rejected with this error, and so is deleting a range
        // below.
        throw new CoreRuntimeException("PLS-00306", new Throwable("ошибочно число или типы аргументов при обращении к 'DELETE'"));
    }

    /**
     * delete
     *
     * @param start
     * @param end
     * @see ArrayEx#delete(Object, Object)
     */
    @Override
    public void delete(Number start, Number end) {
        throw new CoreRuntimeException("PLS-00306", new Throwable("ошибочно число или типы аргументов при обращении к 'DELETE'"));
    }

    /**
     * delete
     *
     * @see ArrayEx#delete()
     */
    @Override
    public void delete() {
        if (isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        // Reallocates an empty array with the same limit, so the elements are dropped but the
        // collection stays initialized.
        this.init();
    }

    /**
     * exists
     *
     * @param key
     * @return
     * @see ArrayEx#exists(Object)
     */
    @Override
    public Boolean exists(Number key) {
        // Never throws. An uninitialized collection has count 0, and any failure while rounding
        // the key also gives FALSE. Keys below 1 or above count give FALSE, and no limit check is
        // needed because count never exceeds limit.
        try {
            int index = round(key);
            if (index < 1 || count < index) return Boolean.FALSE;
            return Boolean.TRUE;
        } catch(Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * get
     *
     * @param key
     * @return
     * @see ArrayEx#get(Object)
     */
    @Override
    public E get(Number key) {
        return get(key, true);
    }

    /**
     * get
     *
     * @param key
     * @param create
     * @return
     * @see ArrayEx#get(Object, boolean)
     */
    @Override
    public E get(Number key, boolean create) {
        // The key is checked before the collection, so a null key throws ValueErrorException even
        // on an uninitialized collection.
        if (key.isNull_booleanValue()) throw new ValueErrorException();
        if (isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        int index = round(key);
        checkBounds(index);

        E res = array[index - 1];
        // When create is true, an empty slot receives a copy of nullElement that is kept in the
        // slot, so later calls return the same object and changes to it persist.
        if (res == null && create) {
            res = copier.copy(nullElement);
            array[index - 1] = res;
        }
        return res;
    }

    /**
     * first
     *
     * @return
     * @see ArrayEx#first()
     */
    @Override
    public Number first() {
        if (this.isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        // An empty collection answers new Number() here and in last; this is the value that ends
        // iteration loops such as the one in equals.
        if (this.count == 0) return new Number();
        return new Number(1);
    }

    /**
     * last
     *
     * @return
     * @see ArrayEx#last()
     */
    @Override
    public Number last() {
        if (this.isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        if (this.count == 0) return new Number();
        return this.count();
    }

    /**
     * next
     *
     * @param key
     * @return
     * @see ArrayEx#next(Object)
     */
    @Override
    public Number next(Number key) {
        if (this.isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        if (this.count == 0) return new Number();
        try {
            // The key need not exist: with count 3, next(3) and next(7) end the iteration, and
            // next(-5) starts it at 1. A failing key conversion also ends the iteration.
            int num = (int)(key.getLongValue() + 1);
            if (num > this.count) return new Number();
            if (num < 1) return new Number(1);
            return new Number(num);
        } catch (Exception e) {
            return new Number();
        }
    }

    /**
     * prior
     *
     * @param key
     * @return
     * @see ArrayEx#prior(Object)
     */
    @Override
    public Number prior(Number key) {
        if (this.isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        if (this.count == 0) return new Number();
        try {
            // With count 3, prior(10) returns 3, prior(3) returns 2, and prior(1) ends the
            // iteration.
            int num = (int)(key.getLongValue() - 1);
            if (num > this.count) return new Number(this.count);
            if (num < 1) return new Number();
            return new Number(num);
        } catch (Exception e) {
            return new Number();
        }
    }

    /**
     * set
     *
     * @param key
     * @param e
     * @return
     * @see ArrayEx#set(Object, Object)
     */
    @Override
    public E set(Number key, E e) {
        if (key.isNull_booleanValue()) throw new ValueErrorException();
        if (isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        int index = round(key);
        checkBounds(index);

        // A null value stores a copy of nullElement. The stored copy is returned rather than the
        // argument, so later changes to the argument do not reach the collection.
        e = copier.copy(e == null ? nullElement : e);
        array[index - 1] = e;
        return e;
    }

    /**
     * limit
     *
     * @return
     * @see Array#limit()
     */
    @Override
    public Number limit() {
        // Throws while uninitialized, even though limit itself is always set.
        if (isNull_booleanValue()) throw new ReferenceToUninitializedCollection();
        return new Number(limit);
    }

    /**
     * copy
     *
     * @return 
     * @see ru.fentetec.platform.core.runtime.type.Clonable#copy() 
     */
    @Override
    public VArray<E> copy() {
        // The copy shares the copier but gets its own copy of nullElement. assign then copies the
        // elements, and an uninitialized source gives an uninitialized copy.
        VArray<E> copy = new VArray<E>(this.limit, copier.copy(nullElement), copier);
        copy.assign(this);
        return copy;
    }

    /**
     * equals
     * 
     * @param obj
     * @return
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        VArray<E> t;
        try {
            // Because of erasure only the VArray class is checked here, so a VArray with another
            // element type passes the cast.
            t = (VArray<E>) obj;
        } catch (ClassCastException e) {
            return false;
        }
        // Two uninitialized collections are equal, and an initialized one never equals an
        // uninitialized one.
        if(this.isNull_booleanValue()) return t.isNull_booleanValue();
        if(t.isNull_booleanValue()) return false;
        if(!this.count().eq(t.count()).booleanValue()) return false;
        for(Number k = this.first(); !k.isNull_booleanValue(); k = this.next(k)) {
            // get is called with create true, so comparing fills any empty slot in either
            // collection with a copy of its nullElement before r1.equals(r2) runs.
            E r1 = this.get(k);
            E r2 = t.get(k);
            if(!r1.equals(r2)) {
                return false;
            }
        }
        return true;
    }

    private int round(Number num) {
        // Integral Numbers are used as they are; any other value goes through round(null) first.
        return num.isLong() ? num.getIntValue() : num.round(null).getIntValue();
    }

    private void checkBounds(int index) {
        // Out-of-limit keys are reported before keys beyond count: with limit 5 and count 2, key 0
        // or key 6 gives SubscriptOutsideOfLimit, and key 3 gives SubscriptBeyondCount.
        if (index < 1 || index > limit) throw new SubscriptOutsideOfLimit();
        if (index > count) throw new SubscriptBeyondCount();
    }

}
