/*
 * Models a binary large object as an in-memory Binary buffer, optionally backed by a Locator over
 * a database java.sql.Blob. Factories and proxy services are discovered once through
 * ServiceLoader, and getFactory routes each JDBC blob or connection to the first factory that
 * accepts it. Every mutator follows the same order: check nulls and ranges with 1-based offsets,
 * call checkReadOnly, reload the buffer from the locator, edit the Binary, then write the whole
 * buffer back at position 1. The fields value, locator, kind, mode, state, open and limit are
 * shared by all operations, and each assign or make method rewrites them as a set.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceLoader;

import ru.fentetec.platform.core.runtime.exception.CanNotUpdateReadOnlyLOBException;
import ru.fentetec.platform.core.runtime.exception.CannotOpenLOBinReadWriteModeWithoutTransactionException;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.InvalidArgvalException;
import ru.fentetec.platform.core.runtime.exception.InvalidLOBLocatorSpecifiedException;
import ru.fentetec.platform.core.runtime.exception.LOBalreadyOpenedInTheSameTransactionException;
import ru.fentetec.platform.core.runtime.exception.LOBlocatorsCannotSpanTransactionsException;
import ru.fentetec.platform.core.runtime.exception.LobAccessErrorException;
import ru.fentetec.platform.core.runtime.exception.NoDataFoundException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.exception.OperationExceedsMaximumLobSizeException;
import ru.fentetec.platform.core.runtime.exception.RowContainingLOBvalueIsNotLockedException;
import ru.fentetec.platform.core.runtime.exception.SourceOffsetIsBeyondTheEndOfTheSourceLOBException;
import ru.fentetec.platform.core.runtime.exception.SpecifiedTrimLengthIsGreaterThanCurrentLOBlength;
import ru.fentetec.platform.core.runtime.exception.UnopenedFileException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.service.TypeProxyService;
import ru.fentetec.platform.core.runtime.util.ByteUtil;
import ru.fentetec.platform.core.runtime.util.CallStackUtil;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Blob implements Comparable<Blob>, Serializable, Clonable<Blob>, Nullable {

    private static final long serialVersionUID = 1L;

    // Filled once in the static initializer in ServiceLoader discovery order, so that order
    // decides which factory getFactory returns when several accept the same object.
    private static final Collection<Factory> blobFactories = new ArrayList<>();

    // Filled in the static initializer; getTypeProxyService only ever uses the first entry.
    private static final Collection<TypeProxyService> typeProxyService;

    // Throws IllegalStateException when no service was discovered; otherwise returns the first one
    // found, so unwrapProxy and generateProxy always go through the same service.
    protected static TypeProxyService getTypeProxyService() {
        if (typeProxyService.isEmpty()) {
            throw new IllegalStateException("Can't find any TypeProxyService");
        }
        return typeProxyService.iterator().next();
    }

    // Empty marks a blob whose locator wraps a factory's empty blob and which refuses writes;
    // Temporary marks an in-memory buffer with no locator, which counts as freed once its buffer
    // reports null; Unknown is the default and also covers persistent database blobs.
    private enum Kind {
        Empty,
        Temporary,
        Unknown
    }

    // Records which error the truncate-to-current-length probe raised, so that checkReadOnly can
    // rethrow the same exception for an open in-memory blob.
    private enum State {
        Normal,
        RowContainingLOBvalueIsNotLocked,
        LOBlocatorsCannotSpanTransactions
    }

    public enum Mode {
        READ_ONLY,
        READ_WRITE,
    }


    static {
        // Factories are loaded before proxy services, and both lists are fixed for the life of the
        // class.
        ServiceLoader.load(Factory.class).forEach(blobFactories::add);
        typeProxyService = new ArrayList<>();
        ServiceLoader.load(TypeProxyService.class).forEach(typeProxyService::add);
    }

    // The connection picks the factory, so the empty blob comes from whichever driver-specific
    // factory reports itself suitable for cn.
    public static java.sql.Blob createEmpty(Connection cn) throws SQLException {
        return getFactory(cn).createEmptyBlob();
    }

    public static java.sql.Blob createTemporary(Connection cn) throws SQLException {
        return getFactory(cn).createTemporaryBlob(cn);
    }

    // Linear scan where the first match wins; if no factory accepts obj, an IllegalStateException
    // is thrown instead of returning null.
    public static Factory getFactory(Object obj) {
        for (Blob.Factory factory : blobFactories) {
            if (factory.isSuitableFor(obj)) {
                return factory;
            }
        }
        throw new IllegalStateException("Can't find Blob.Factory");
    }

    // Equals Integer.MAX_VALUE; copy and write check the last 0-based byte position against it
    // after their Numbers have been converted to int.
    private static final long BLOB_RESTRICTION = 2147483647L;

    // Null means a SQL NULL blob, so isNull reports true and most operations throw
    // ValueErrorException; a non-null Binary that itself reports null means a freed temporary.
    private Binary value = null;

    // When set, the database blob holds the authoritative content: mutators reload value from it
    // first and afterwards push the whole buffer back through setBytes.
    private Locator locator = null;

    private Mode mode = Mode.READ_WRITE;

    private State state = State.Normal;

    private Kind kind = Kind.Unknown;

    // Used directly for in-memory blobs; for locator-backed ones it is refreshed from
    // locator.isOpen() in checkReadOnly and close.
    private boolean open = false;

    // Highest 1-based position that write, trim, read, erase and substr accept; setLimit replaces
    // it with chunk size times CHUNK_COUNT whenever a non-empty locator is present.
    private Number limit = new Number(34926674042940L);


    public Blob() {
    }

    // Shares the same locator reference as r but wraps r's value in a new Binary; setLimit runs
    // after locator and kind are copied because it reads both.
    public Blob(Blob r) {
        this.open = r.open;
        this.mode = r.mode;
        this.state = r.state;
        this.kind = r.kind;
        this.locator = r.locator;
        this.setLimit();

        if (r.value != null) {
            this.assign(new Binary(r.value));
        } else {
            this.value = null;
        }
    }

    // All unwrapping, locator creation and writability probing happen in assign(java.sql.Blob).
    public Blob(java.sql.Blob r) {
        assign(r);
    }

    // Returns an empty array for a NULL blob instead of null, reads fresh bytes from the database
    // when a locator exists, and otherwise returns the buffer; any locator failure is rethrown as
    // NotImplemented.
    public byte[] getValue() {
        if(value == null)
            return new byte[0];

        if (isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }

        if (locator != null) {
            try {
                if (locator.length() > 0) {
                    return locator.getBytes();
                } else {
                    return new byte[0];
                }
            } catch (SQLException ex) {
                throw new NotImplemented("Blob.getValue.SQLException " + ex.getMessage());
            } catch (Throwable t) {
                throw new NotImplemented("Blob.getValue " + t.getMessage());
            }
        } else {
            return value.getBuffer();
        }
    }

    // With no locator the default limit is restored; with a locator of kind Empty the previous
    // limit is kept unchanged; otherwise the limit becomes chunk size times CHUNK_COUNT.
    private void setLimit() {
        if (this.locator == null) {
            limit = new Number(34926674042940L);
        } else if (kind != Kind.Empty) {
            try {
                this.limit = new Number(locator.getChunkSize() * LobRestrictions.CHUNK_COUNT);
            } catch (Throwable t) {
                throw new NotImplemented("Blob.set_limit " + t.getMessage());
            }
        }
    }

    // Resets the buffer to zero length and clears the flags, but leaves kind and locator for the
    // caller to set, which makeEmpty and makeTemporary do right after.
    private void init() {
        value = new Binary();
        value.init(0);
        open = false;
        mode = Mode.READ_WRITE;
        state = State.Normal;
    }

    // Only an in-memory blob, with no locator and not empty or already freed, can be freed; kind
    // is forced to Temporary so that isFreed turns true once the buffer reports null, and later
    // operations then throw InvalidLOBLocatorSpecifiedException.
    public void freeTemporary() {
        if (value == null) {
            throw new ValueErrorException();
        }
        if (kind == Kind.Empty || isFreed() || (locator != null)) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        open = false;
        kind = Kind.Temporary;
        value.free();
    }

    // Any failure, including SQLException from the factory, surfaces as NotImplemented; the Empty
    // kind set last makes write, trim, erase and copy reject this blob.
    public void makeEmpty(Factory factory) {
        try {
            init();
            locator = factory.createLocator(factory.createEmptyBlob());
            kind = Kind.Empty;
        } catch (Throwable t) {
            throw new NotImplemented("Blob.empty_blob");
        }
    }

    // Returns null for in-memory blobs, including temporaries copied out of the database by
    // assign.
    public java.sql.Blob getWrappedBlob() {
        return locator == null ? null : locator.getBlob();
    }

    // The cache and dur arguments are not used; the blob simply becomes a zero-length in-memory
    // Temporary with no locator.
    public void makeTemporary(Boolean cache, Number dur) {
        init();
        locator = null;
        kind = Kind.Temporary;
    }

    // True only for a blob backed by a database locator that is not of the Empty kind; a NULL blob
    // gives the null Boolean.
    public Boolean fromBase() {
        if (this.isNull_booleanValue()) {
            return Null.toBoolean();
        }
        if (locator != null) {
            return Boolean.valueOf(kind != Kind.Empty);
        }
        return Boolean.FALSE;
    }

    // A locator-backed blob is never reported as temporary, even when the database blob was
    // temporary, because assign drops the locator in that case.
    public Boolean isTemporary() {
        if (this.isNull_booleanValue()) {
            return Null.toBoolean();
        }
        if (locator != null) {
            return Boolean.FALSE;
        } else if ((kind == Kind.Temporary) && !value.isNull_booleanValue()) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    // For empty or in-memory blobs the local flag answers; otherwise the database locator is asked
    // live, and its failures become NotImplemented.
    public Boolean isOpen() {
        if (this.isNull_booleanValue()) {
            throw new ValueErrorException();
        }
        if (isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        if ((kind == Kind.Empty) || (locator == null)) {
            return Boolean.valueOf(open);
        }
        try {
            if (locator.isOpen()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } catch (SQLException ex) {
            throw new NotImplemented("Blob.isOpen");
        } catch (Throwable t) {
            throw new NotImplemented("Blob.isOpen " + t.getMessage());
        }
    }

    @Override
    public Boolean isNull() {
        return Boolean.valueOf(isNull_booleanValue());
    }

    @Override
    public boolean isNull_booleanValue() {
        return value == null;
    }

    // Evaluates both operands because it uses the non-short-circuit &; a locator-backed blob is
    // never considered freed.
    public boolean isFreed() {
        if (locator == null) {
            return value.isNull_booleanValue() & (kind == Kind.Temporary);
        }
        return false;
    }

    // Answers from kind alone, so a zero-length buffer without the Empty kind still gives FALSE.
    public Boolean isEmpty() {
        if (isNull_booleanValue()) {
            return Null.toBoolean();
        } else if (kind == Kind.Empty) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    // A null argument resets every field to its default. An Empty source is rebuilt through its
    // locator's factory, and the early return skips the final setLimit.
    public void assign(Blob r) {
        if (r == null) {
            kind = Kind.Unknown;
            open = false;
            value = null;
            mode = Mode.READ_WRITE;
            state = State.Normal;
            locator = null;
        } else {
            kind = r.kind;
            if (kind == Kind.Empty) {
                // Relies on an Empty source always having a locator, which makeEmpty and
                // assign(java.sql.Blob) both guarantee.
                this.makeEmpty(r.locator.getFactory());
                return;
            }
            this.open = r.open;
            if (r.value == null) {
                value = null;
            } else {
                this.assign(new Binary(r.value));
            }
            mode = r.mode;
            state = r.state;
            locator = r.locator;
        }
        setLimit();
    }

    // Builds a locator for the unwrapped blob, then classifies it. An empty blob gets a
    // zero-length buffer and kind Empty. A temporary blob is copied into memory and its locator
    // dropped. A persistent blob keeps its locator and has its bytes loaded. Every Throwable,
    // including the specific LOB exceptions, ends up wrapped in NotImplemented.
    public void assign(java.sql.Blob blob) {
        if (blob != null) {
            try {
                java.sql.Blob r;
                try {
                    //если передали ProxyLob, то необходимо его распаковать
                    if (Proxy.isProxyClass(blob.getClass())) {
                        r = unwrapProxy(blob);
                    } else {
                        r = blob;
                    }
                } catch (ClassCastException ce) {
                    // When the proxy check fails with ClassCastException, the blob is used as
                    // given rather than failing the assignment.
                    r = blob;
                } catch (Throwable t) {
                    throw new NotImplemented("Blob.assign(java.sql.Blob).ClassCastException " + t.getMessage());
                }

                // The locator is created from r, the unwrapped blob, so the factory sees the
                // driver's own object and not the proxy.
                locator = getFactory(r).createLocator(r);
                mode = Mode.READ_WRITE;
                state = State.Normal;
                open = false;
                if (locator == null) {
                    value = null;
                    kind = Kind.Unknown;
                } else if (locator.isEmpty()) {
                    value = new Binary();
                    value.init(0);
                    kind = Kind.Empty;
                    // Returning here skips setLimit, so an empty blob keeps whatever limit the
                    // object had before.
                    return;
                } else {
                    open = locator.isOpen();
                    try {
                        // Truncating to the current length leaves the content unchanged and serves
                        // only as a writability probe; each known failure is turned into mode or
                        // state instead of aborting the assignment.
                        locator.truncate(locator.length());
                    } catch (CanNotUpdateReadOnlyLOBException roe) {
                        mode = Mode.READ_ONLY;
                    } catch (RowContainingLOBvalueIsNotLockedException ebe) {
                        state = State.RowContainingLOBvalueIsNotLocked;
                    } catch (LOBlocatorsCannotSpanTransactionsException ebe) {
                        state = State.LOBlocatorsCannotSpanTransactions;
                    } catch (SQLException se) {
                        throw new NotImplemented("Blob.assign(java.sql.Blob).mode " + se.getMessage());
                    }
                    if (locator.isTemporary()) {
                        kind = Kind.Temporary;
                        // Wraps blob and not the unwrapped r, so a proxy is read through its
                        // wrapper.
                        this.assign(new Binary(blob));
                        // With the locator cleared, every later operation treats this blob as an
                        // in-memory Temporary whose content no longer follows the database.
                        locator = null;
                    } else {
                        kind = Kind.Unknown;
                        // The length is taken from the original argument, which may be the proxy,
                        // while the bytes below come from the locator over the unwrapped blob.
                        if (blob.length() == 0) {
                            value = new Binary();
                            value.init(0);
                        } else {
                            this.assign(new Binary(locator.getBytes()));
                        }
                    }
                }
            } catch (Throwable ex) {
                throw new NotImplemented("Blob.assign(java.sql.Blob) " + ex.getMessage());
            }
        } else {
            value = null;
            locator = null;
            open = false;
            kind = Kind.Unknown;
            mode = Mode.READ_WRITE;
            state = State.Normal;
        }
        setLimit();
    }

    // Stores the reference as given; callers pass a freshly constructed Binary.
    private void assign(Binary r) {
        value = r;
    }

    // Replaces only the buffer and leaves kind and locator as they were, so for a locator-backed
    // blob the next mutator's reload overwrites these bytes with database content.
    public void assign(byte[] r) {
        value = new Binary(r);
    }

    // An in-memory blob is checked only while open: READ_WRITE with Normal state passes, and a
    // recorded read-only mode or error state is thrown. A closed in-memory blob always passes. A
    // locator-backed blob refreshes open and repeats the truncate probe, letting
    // CoreRuntimeException subclasses through unchanged.
    private void checkReadOnly() {
        if (locator == null) {
            if (open) {
                switch (state) {
                    case Normal: {
                        switch (mode) {
                            case READ_WRITE:
                                return;
                            case READ_ONLY:
                                throw new CanNotUpdateReadOnlyLOBException();
                        }
                    }
                    case RowContainingLOBvalueIsNotLocked: {
                        throw new RowContainingLOBvalueIsNotLockedException();
                    }
                    case LOBlocatorsCannotSpanTransactions: {
                        throw new LOBlocatorsCannotSpanTransactionsException();
                    }
                    default: {
                        throw new NotImplemented("Blob.checkReadOnly.else");
                    }
                }
            }
        } else {
            try {
                open = locator.isOpen();
            } catch (Throwable t) {
                throw new NotImplemented("Blob.isOpen " + t.getMessage());
            }
            try {
                locator.truncate(locator.length());
            } catch (CoreRuntimeException cre) {
                throw (cre);
            } catch (SQLException ex) {
                throw new NotImplemented("Blob.checkReadOnly.SQLException " + ex.getMessage());
            } catch (Throwable t) {
                throw new NotImplemented("Blob.checkReadOnly.Throwable " + t.getMessage());
            }
        }
    }

    // Brings the buffer in line with the database before an in-memory edit, so writes apply to
    // current content; an empty database blob trims the buffer to zero.
    private void setValueFromLocator() {
        if (locator == null)
            return;
        try {
            if (locator.length() > 0) {
                byte[] buffer = locator.getBytes();
                value.assign(buffer, new Number(buffer.length), Number.ZERO());
            } else {
                value.trim(0);
            }
        } catch (Throwable t) {
            throw new NotImplemented("Blob.setValueFromLocator " + t.getMessage());
        }
    }

    // Appends the whole of r at position length+1. For example, with this at 10 bytes and r at 4,
    // it calls copy(r, 4, 11, null), which fills positions 11 to 14. An empty or zero-length
    // source returns without doing anything.
    public void append(final Blob r) {
        if ((value == null) || (r == null) || (r.value == null)) {
            throw new ValueErrorException();
        }
        if ((kind == Kind.Empty) || isFreed() || r.isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        if (r.kind == Kind.Empty) {
            return;
        }
        if (r.locator != null) {
            this.checkReadOnly();
        }
        if (r.getLength().eq(0).booleanValue()) {
            return;
        }
        this.copy(r, r.getLength(), value.getlength().add(1), null);
    }

    // Offsets are 1-based, and a null offset or roffset defaults to 1. The amount is clipped to
    // what the source still has past roffset, checked against both limits, converted to 0-based
    // ints for Binary.write, and the result is pushed back whole when a locator exists.
    public void copy(final Blob r, Number amount, Number offset, Number roffset) {
        if (offset == null) {
            offset = new Number(1);
        }
        if (roffset == null) {
            roffset = new Number(1);
        }
        if ((value == null) || (r == null) || (r.value == null) || (amount == null) || amount.isNull().booleanValue()
                || roffset.isNull_booleanValue() || offset.isNull_booleanValue()) {
            throw new ValueErrorException();
        }
        if ((kind == Kind.Empty) || isFreed() || r.isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        // Both offsets are first checked against the source's limit; offset is checked again
        // against this blob's own limit further down.
        if (roffset.gt(r.limit).booleanValue() || offset.gt(r.limit).booleanValue()) {
            throw new LobAccessErrorException();
        }
        if (r.getLength().lt(roffset).booleanValue()) {
            throw new SourceOffsetIsBeyondTheEndOfTheSourceLOBException();
        }
        this.checkReadOnly();
        if (r.getLength().eq(0).booleanValue()) {
            return;
        }

        // Reloading happens after checkReadOnly and before the edit, so the write starts from the
        // database's current bytes.
        this.setValueFromLocator();

        int _offset, _amount, _roffset;
        // A copy of amount is clipped, so the caller's Number is never modified here.
        Number amount_ = new Number(amount);
        if (amount.gt(LobRestrictions.MAX_SIZE).booleanValue()) {
            throw new InvalidArgvalException();
        }
        // Example: with r 10 bytes long, roffset 8 and amount 5, the last position would be
        // 8+5-1=12, which is past 10, so the amount becomes 10-8+1=3.
        if (roffset.add(amount_).subtract(1).gt(r.getLength()).booleanValue()) {
            amount_.assign(r.getLength().subtract(roffset).add(1));
        }
        if ((amount_.lt(1).booleanValue())
                || amount_.gt(r.limit).booleanValue()
                || offset.lt(1).booleanValue()
                || offset.gt(limit).booleanValue()
                || roffset.lt(1).booleanValue()
                || roffset.gt(r.limit).booleanValue()) {
            throw new InvalidArgvalException();
        }

        // Example: offset 5 with a clipped amount of 3 ends at position 7, which must not exceed
        // limit.
        if (offset.add(amount_).subtract(1).gt(limit).booleanValue()) {
            throw new OperationExceedsMaximumLobSizeException();
        }

        try {
            _offset = offset.getIntValue();
            _amount = amount_.getIntValue();
            _roffset = roffset.getIntValue();
        } catch (Throwable ex) {
            throw new NotImplemented("Blob.copy: restriction " + offset.toString() + "/" + amount.toString() + "/" + roffset.toString());
        }

        // Checks that the last 0-based position, offset-1+amount, stays within the int range that
        // Binary indexes.
        if (((_offset - 1 + _amount) > BLOB_RESTRICTION) || ((_roffset - 1 + _amount) > BLOB_RESTRICTION)) {
            throw new NotImplemented("Blob.copy: restriction " + _offset + "|" + _amount + "|" + _roffset);
        }

        value.write(r.value, _amount, (_roffset - 1), (_offset - 1));

        if (locator != null) {
            try {
                // The whole buffer is written from position 1 rather than just the changed range;
                // an SQLException here is reported as a read-only blob.
                locator.setBytes(1L, value.getBuffer());
            } catch (SQLException se) {
                throw new CanNotUpdateReadOnlyLOBException();
            } catch (Throwable t) {
                throw new NotImplemented("Blob.copy " + t.getMessage());
            }
        }

    }

    // Appends at the current end: for a buffer or locator of 5 bytes, write is called with offset
    // 6. For locator-backed blobs the length is read from the database, not from the buffer.
    public void writeappend(Number amount, final Raw d) {
        if (value == null) {
            throw new ValueErrorException();
        }
        if (kind == Kind.Empty || isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        Number len;
        try {
            if (locator == null) {
                len = getLength();
            } else {
                len = new Number(locator.length());
            }
        } catch (Throwable t) {
            throw new NotImplemented("Blob.write");
        }
        write(amount, len.add(1), d);
    }

    // Writes the first amount bytes of d at a 1-based offset. Because amount may not exceed d's
    // length, a shorter d is rejected. Validation runs first, then the reload from the locator,
    // the size check, checkReadOnly, the in-memory write and the write-back.
    public void write(Number amount, Number offset, final Raw d) {
        if ((value == null) || (amount == null) || amount.isNull_booleanValue() || (offset == null) || offset.isNull().booleanValue() || (d == null) || d.isNull_booleanValue()) {
            throw new ValueErrorException();
        }
        if ((amount.lt(1).booleanValue()) || amount.gt(LobRestrictions.MAX_BUF_SIZE).booleanValue() || offset.lt(1).booleanValue() || offset.gt(limit).booleanValue() || amount.gt(d.length()).booleanValue()) {
            throw new InvalidArgvalException();
        }
        if (kind == Kind.Empty || isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }

        this.setValueFromLocator();

        int _offset, _amount;
        // Example: offset 3 with amount 2 touches positions 3 and 4, and position 4 must be within
        // limit.
        if (offset.add(amount).subtract(1).gt(limit).booleanValue()) {
            throw new OperationExceedsMaximumLobSizeException();
        }

        this.checkReadOnly();

        if (d.length().eq(0).booleanValue())
            return;

        try {
            _amount = amount.getIntValue();
            _offset = offset.getIntValue();
        } catch (Throwable ex) {
            throw new NotImplemented("Blob.write: restriction " + amount.toString() + "/" + offset.toString());
        }

        if ((_offset - 1 + _amount) > BLOB_RESTRICTION) {
            throw new NotImplemented("Blob.write: restriction " + _offset + "|" + _amount);
        }

        // Source offset 0 means d is always read from its first byte; offset-1 turns the 1-based
        // target position into a buffer index.
        value.write(new Binary(d.getValue()), _amount, 0, (_offset - 1));

        if (locator != null) {
            try {
                locator.setBytes(1L, value.getBuffer());
            } catch (SQLException se) {
                throw new CanNotUpdateReadOnlyLOBException();
            } catch (Throwable t) {
                throw new NotImplemented("Blob.write " + t.getMessage());
            }
        }
    }

    // Only shrinks: newlen must lie between 0 and the current length. Example: a 10-byte blob
    // trimmed to 4 keeps bytes 1 to 4. A locator-backed blob is truncated in the database and then
    // reloaded; an in-memory blob trims its buffer directly.
    public void trim(Number newlen) {
        if (value == null) {
            throw new ValueErrorException();
        }
        if (kind == Kind.Empty || isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        if ((newlen == null) || newlen.isNull_booleanValue()) {
            throw new ValueErrorException();
        }
        if (newlen.lt(0).booleanValue() || newlen.gt(limit).booleanValue()) {
            throw new InvalidArgvalException();
        }
        this.checkReadOnly();
        // The length limit is taken from the buffer for in-memory blobs and from the database for
        // locator-backed ones.
        if (locator == null) {
            if (value.getlength().lt(newlen).booleanValue()) {
                throw new SpecifiedTrimLengthIsGreaterThanCurrentLOBlength(" " + newlen + " " + value.getlength());
            }
        } else {
            try {
                if (newlen.gt(locator.length()).booleanValue()) {
                    throw new SpecifiedTrimLengthIsGreaterThanCurrentLOBlength(" " + newlen + " " + value.getlength());
                }
            } catch (SQLException ex) {
                throw new NotImplemented("Clob.trim " + ex.getMessage());
            }
        }

        int _newlen;
        try {
            _newlen = newlen.getIntValue();
        } catch (Throwable ex) {
            throw new InvalidArgvalException();
        }

        if (locator != null) {
            try {
                locator.truncate(_newlen);
            } catch (Throwable t) {
                throw new NotImplemented("Blob.trim " + t.getMessage());
            }
            this.setValueFromLocator();
        } else {
            value.trim(_newlen);
        }
    }

    // amount is both input and output: it is reduced to the number of bytes actually read, and
    // restored to the caller's value whenever a later step fails. The bytes come from the
    // in-memory buffer, without a reload from the locator.
    public void read(Number amount, Number offset, Raw r) {
        if ((value == null) || (r == null) || (amount == null) || amount.isNull_booleanValue() || (offset == null) || offset.isNull_booleanValue()) {
            throw new ValueErrorException();
        }
        if (isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        if ((amount.lt(1).booleanValue()) || amount.gt(LobRestrictions.MAX_BUF_SIZE).booleanValue() || offset.lt(1).booleanValue() || offset.gt(limit).booleanValue()) {
            throw new InvalidArgvalException();
        }
        // An offset past the end, or an Empty blob, raises NoDataFoundException rather than
        // returning zero bytes.
        if (kind == Kind.Empty || getLength().lt(offset).booleanValue()) {
            throw new NoDataFoundException();
        }

        // original amount, restored on failure
        Number _amount = new Number(amount);
        // Example: with a length of 10, offset 8 and amount 5, amount becomes 3, and r receives
        // bytes 8 to 10.
        if (offset.add(amount).subtract(1).gt(getLength()).booleanValue()) {
            amount.assign(getLength().subtract(offset).add(1));
        }

        int _amount_;
        try {
            _amount_ = amount.getIntValue();
        } catch (Throwable ex) {
            amount.assign(_amount);
            throw new InvalidArgvalException();
        }

        int _offset;
        try {
            _offset = offset.getIntValue();
        } catch (Throwable t) {
            amount.assign(_amount);
            throw new NotImplemented("Blob.read: restriction " + offset.toString());
        }
        byte[] res = value.read(_amount_, (_offset - 1));
        r.assign(res);

        // Guards the invariant that Binary.read returns exactly the clipped amount; on a mismatch
        // the caller's amount is restored before the exception.
        if (amount.eq(res.length).booleanValue() == false) {
            amount.assign(_amount);
            throw new NotImplemented("Blob.read: internal issue " + amount.toString() + "|" + res.length + "|" + _amount.toString());
        }
    }

    // Same clipping as read, but bad or null arguments, an offset past the end and Empty blobs all
    // give a null Raw instead of an exception, and p_amount is copied rather than modified.
    public Raw substr(Number p_amount, Number offset) {
        if ((value == null) || (p_amount == null) || p_amount.isNull_booleanValue() || (offset == null) || offset.isNull_booleanValue()) {
            return Null.toRaw();
        }
        if (isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        if ((p_amount.lt(1).booleanValue()) || p_amount.gt(LobRestrictions.MAX_BUF_SIZE).booleanValue() || offset.lt(1).booleanValue() || offset.gt(limit).booleanValue()) {
            return Null.toRaw();
        }
        if (kind == Kind.Empty || getLength().lt(offset).booleanValue()) {
            return Null.toRaw();
        }

        Number amount = new Number(p_amount);
        if (offset.add(amount).subtract(1).gt(getLength()).booleanValue()) {
            amount.assign(getLength().subtract(offset).add(1));
        }

        int _amount;
        try {
            _amount = amount.getIntValue();
        } catch (Throwable ex) {
            throw new InvalidArgvalException();
        }

        int _offset;
        try {
            _offset = offset.getIntValue();
        } catch (Throwable t) {
            throw new NotImplemented("Blob.read: restriction");
        }
        return new Raw(value.read(_amount, (_offset - 1)));
    }

    public String toString() {
        // A NULL blob prints as an empty string.
        return value != null ? value.toString() : "";
    }

    public byte[] getBuffer() {
        // A NULL blob gives an empty array; only a freed buffer raises an error.
        if (value != null && isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        return value != null ? value.getBuffer() : new byte[0];
    }

    // Empty blobs can only be opened read-only. The flags are set before the READ_WRITE check
    // throws, so a failed READ_WRITE request still leaves the blob open read-only. In-memory blobs
    // refuse a second open. Locator-backed blobs open in the database, then use the truncate probe
    // to set mode and state.
    public void open(Mode mode) {
        if (this.isNull_booleanValue()) {
            throw new ValueErrorException();
        }
        if (isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        if (kind == Kind.Empty) {
            if (open) {
                throw new LOBalreadyOpenedInTheSameTransactionException();
            }
            open = true;
            this.mode = Mode.READ_ONLY;
            state = State.Normal;
            if (mode == Mode.READ_WRITE) {
                throw new InvalidLOBLocatorSpecifiedException();
            }
            return;
        }
        if (locator == null) {
            if (open) {
                throw new LOBalreadyOpenedInTheSameTransactionException("Blob.open");
            }
            // READ_WRITE is refused only when the blob was last READ_ONLY with a Normal state; a
            // recorded error state lets the open go ahead and resets the state.
            if (mode == Mode.READ_WRITE) {
                if (this.mode == Mode.READ_ONLY) {
                    if (state == State.Normal) {
                        throw new CannotOpenLOBinReadWriteModeWithoutTransactionException();
                    }
                }
            }
            open = true;
            this.mode = mode;
            state = State.Normal;
        } else {
            try {
                locator.open(mode);
            } catch (CoreRuntimeException cre) {
                throw (cre);
            } catch (SQLException ex) {
                throw new NotImplemented("Blob.open.SQLException " + ex.getMessage());
            } catch (Throwable ex) {
                throw new NotImplemented("Blob.open.Throwable " + ex.getMessage());
            }
            open = true;
            try {
                // As in assign, truncating to the current length is a probe: a read-only error
                // downgrades mode, and lock or transaction errors are stored for later.
                locator.truncate(locator.length());
            } catch (CanNotUpdateReadOnlyLOBException roe) {
                this.mode = Mode.READ_ONLY;
                state = State.Normal;
            } catch (RowContainingLOBvalueIsNotLockedException ebe) {
                state = State.RowContainingLOBvalueIsNotLocked;
            } catch (LOBlocatorsCannotSpanTransactionsException ebe) {
                state = State.LOBlocatorsCannotSpanTransactions;
            } catch (SQLException se) {
                this.mode = mode;
                state = State.Normal;
            } catch (Throwable ex) {
                throw new NotImplemented("Blob.checkReadOnly.Throwable " + ex.getMessage());
            }
        }
    }


    // Requires an open blob and throws UnopenedFileException otherwise. For non-empty
    // locator-backed blobs, open is read from the database before the check and the database blob
    // is closed; mode and state always return to their defaults.
    public void close() {
        if (value == null) {
            throw new ValueErrorException();
        }
        if (isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }

        if ((locator != null) & (kind != Kind.Empty)) {
            try {
                open = locator.isOpen();
            } catch (Throwable t) {
                throw new NotImplemented("Blob.close " + t.getMessage());
            }
        }

        if (!open) {
            throw new UnopenedFileException();
        }
        if ((locator != null) & (kind != Kind.Empty)) {
            try {
                locator.close();
            } catch (CoreRuntimeException ex) {
                throw ex;
            } catch (SQLException se) {
                throw new NotImplemented("Blob.close.SQLException " + se.getMessage());
            } catch (Throwable t) {
                throw new NotImplemented("Blob.close.Throwable " + t.getMessage());
            }
        }
        open = false;
        mode = Mode.READ_WRITE;
        state = State.Normal;
    }

    // Offsets are 1-based. Null blobs, a zero or null amount, and out-of-range offsets give a null
    // Number. When this blob has no data at off_1, the result is -1 if d has data at off_2 and 0
    // otherwise; when only d lacks data, the result is 1.
    public Number compare(final Blob d, Number amount, Number off_1, Number off_2) {
        if ((this.isNull_booleanValue()) || (d.isNull_booleanValue())) {
            return Null.toNumber();
        }
        if ((amount == null) || amount.isNull_booleanValue() || amount.eq(0).booleanValue()) {
            return Null.toNumber();
        }
        if (off_1.lt(1).booleanValue() || off_2.lt(1).booleanValue() || off_1.gt(LobRestrictions.MAX_SIZE).booleanValue() || off_2.gt(LobRestrictions.MAX_SIZE).booleanValue() || amount.gt(LobRestrictions.MAX_SIZE).booleanValue()) {
            return Null.toNumber();
        }

        if (getLength().eq(0).booleanValue() || off_1.gt(getLength()).booleanValue()) {
            if (!d.getLength().eq(0).booleanValue() && !off_2.gt(d.getLength()).booleanValue()) {
                return new Number(-1);
            } else {
                return new Number(0);
            }
        } else if (d.getLength().eq(0).booleanValue() || off_2.gt(d.getLength()).booleanValue()) {
            return new Number(1);
        }

        int _off1, _off2, _amount;

        try {
            _off1 = off_1.getIntValue();
            _off2 = off_2.getIntValue();
            _amount = amount.getIntValue();
        } catch (Throwable ex) {
            throw new NotImplemented("Blob.compare: restriction");
        }

        if (value.isNull_booleanValue() || d.getLength().isNull_booleanValue()) {
            return Null.toNumber();
        }

        // Offsets are shifted to 0-based before Binary.compare produces the ordering.
        return new Number(value.compare(d.value, _amount, _off1 - 1, _off2 - 1));
    }

    // A null argument sorts below any blob; a NULL blob equals another NULL blob and sorts above
    // one that has content.
    public int compareTo(final Blob d) {
        if (d == null) {
            return 1;
        }
        if (value == null) {
            if (d.value == null) {
                return 0;
            } else {
                return 1;
            }
        }
        return value.compareTo(d.value);
    }

    // A null offset defaults to 1. amount is both input and output and is set to the number of
    // bytes erased: an offset past the end gives 0, and, for example, a length of 10 with offset 9
    // and amount 5 gives 2. The buffer is pushed back whole when a locator exists.
    public void erase(Number amount, Number offset) {
        if ((value == null) || (amount == null) || amount.isNull().booleanValue()) {
            throw new ValueErrorException();
        }
        if (offset == null || offset.isNull().booleanValue()) {
            offset = new Number(1);
        }
        if ((amount.lt(1).booleanValue()) || amount.gt(limit).booleanValue() || offset.lt(1).booleanValue() || offset.gt(limit).booleanValue()) {
            throw new InvalidArgvalException();
        }
        if (kind == Kind.Empty || isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        this.checkReadOnly();
        this.setValueFromLocator();

        int _offset, _amount;
        Number _amount_ = new Number(amount);
        Number len = getLength();

        if (offset.gt(len).booleanValue()) {
            amount.assign(0);
            return;
        }

        if (offset.add(amount).subtract(1).gt(len).booleanValue()) {
            amount.assign(len.subtract(offset).add(1));
        }

        _amount = -1;
        _offset = -1;
        try {
            _amount = amount.getIntValue();
            _offset = offset.getIntValue();
        } catch (Throwable ex) {
            amount.assign(_amount_);
            throw new InvalidArgvalException();
        }

        // Binary.erase must report exactly the clipped count; otherwise the caller's original
        // amount is restored before failing.
        if (value.erase(_amount, (_offset - 1)) != _amount) {
            amount.assign(_amount_);
            throw new NotImplemented("Blob.erase: internal issue " + _amount_.toString() + "|" + _offset);
        }
        if (locator != null) {
            try {
                locator.setBytes(1L, value.getBuffer());
            } catch (SQLException ex) {
                throw new CanNotUpdateReadOnlyLOBException();
            } catch (Throwable t) {
                throw new NotImplemented("Blob.write " + t.getMessage());
            }
        }
    }

    // A NULL blob yields a null Number, while a freed buffer throws; this is the buffer length,
    // which for locator-backed blobs holds the last loaded or written content.
    public Number getLength() {
        if (value != null) {
            if (value.isNull_booleanValue()) {
                throw new InvalidLOBLocatorSpecifiedException();
            }
            return value.getlength();
        } else {
            return Null.toNumber();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Blob)) {
            return false;
        }

        Blob blob = (Blob) o;

        return value != null ? value.equals(blob.value) : blob.value == null;
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public Blob copy() {
        return new Blob(this);
    }

    // Three-valued: a NULL on either side gives Boolean.NULL, which ne carries through
    // Boolean.not.
    public Boolean eq(Blob b) {
        if ((value == null) || (b.value == null)) {
            return Boolean.NULL;
        }
        return value.eq(b.value);
    }

    public Boolean ne(Blob b) {
        return Boolean.not(eq(b));
    }

    // In-memory blobs report the fixed CHUNK_SIZE; locator-backed ones ask the database.
    public Number getChunkSize() {
        if (value == null) {
            return Null.toNumber();
        }
        if (kind == Kind.Empty || isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        long ret;
        if (locator == null) {
            ret = LobRestrictions.CHUNK_SIZE;
        } else {
            try {
                ret = locator.getChunkSize();
            } catch (Throwable t) {
                throw new NotImplemented("Blob.getchunksize");
            }
        }
        return new Number(ret);
    }

    // Uses the same chunk size times CHUNK_COUNT product that setLimit uses, so for locator-backed
    // blobs it matches limit.
    public Number getStorageLimit() {
        if (value == null) {
            return Null.toNumber();
        }
        if (kind == Kind.Empty || isFreed()) {
            throw new InvalidLOBLocatorSpecifiedException();
        }
        long ret;
        if (locator == null) {
            ret = LobRestrictions.CHUNK_SIZE;
        } else {
            try {
                ret = locator.getChunkSize();
            } catch (Throwable t) {
                throw new NotImplemented("Blob.get_storage_limit " + t.getMessage());
            }
        }
        ret = ret * LobRestrictions.CHUNK_COUNT;
        return new Number(ret);
    }

    // Searches getValue(), which means database bytes for locator-backed blobs; invalid or null
    // arguments give a null Number instead of an exception.
    public Number instr(final Raw d, Number offset, Number nth) {
        if (this.isNull_booleanValue() || (d == null) || (d.isNull_booleanValue()) || (nth == null) || nth.isNull_booleanValue() || nth.lt(1).booleanValue() || (offset == null)
                || offset.isNull_booleanValue() || offset.lt(1).booleanValue()) {
            return Null.toNumber();
        }
        int res = Blob.indexOf(this.getValue(), d.getValue(), offset.getIntValue(), nth.getIntValue());
        return new Number(res);
    }

    private static int indexOf(final byte[] array, final byte[] target) {
        return indexOf(array, target, 1, 1);
    }

    private static int indexOf(final byte[] array, final byte[] target, int offset) {
        return indexOf(array, target, offset, 1);
    }

    // offset and result are 1-based
    private static int indexOf(final byte[] array, final byte[] target, int offset, int nth) {
        // Converts to ByteUtil's 0-based start; the +1 maps a hit back, so a match at index 4 is
        // returned as 5.
        offset--;
        return ByteUtil.indexOf(array, target, offset, nth) + 1;
    }

    // Walks the current stack to the first frame of Blob.assign, then collects frames until one in
    // the business app or test packages is followed by one outside them, or until the last frame
    // is reached.
    private String getCallStack() {
        String[] callStack = CallStackUtil.getCallStackAsStringArray();
        int last = callStack.length - 1;
        String prefix = "ru.fentetec.platform.core.runtime.type.Blob.assign";
        for (int i = 0; true; i++) {
            if (callStack[i].startsWith(prefix)) {
                StringBuilder buf = new StringBuilder();
                buf.append("\n");
                while (true) {
                    buf.append(callStack[i] + "\n");
                    // The non-short-circuit & makes ++i run on every pass, which is what moves the
                    // loop to the next frame.
                    if ((callStack[i].startsWith("ru.fentetec.platform.business.app.") || callStack[i].startsWith("test.")) &
                            (!callStack[++i].startsWith("ru.fentetec.platform.business.app.") && !callStack[i].startsWith("test."))) {
                        return buf.toString();
                    }
                    if (i == last) {
                        return buf.toString();
                    }
                }
            }
        }
    }

    // Goes through the first discovered TypeProxyService, and throws IllegalStateException if
    // there is none.
    public static java.sql.Blob unwrapProxy(java.sql.Blob r) {
        return Blob.getTypeProxyService().unwrap(r, java.sql.Blob.class);
    }

    public static java.sql.Blob generateProxy(java.sql.Blob r) {
        return Blob.getTypeProxyService().wrap(r, java.sql.Blob.class);
    }

    // Implemented per driver: isSuitableFor lets getFactory route connections and JDBC blobs, and
    // createLocator wraps a JDBC blob for use by this class.
    public interface Factory {

        public boolean isSuitableFor(java.lang.Object object);
        public Locator createLocator(java.sql.Blob wrapped);

        public java.sql.Blob createEmptyBlob() throws SQLException;

        public java.sql.Blob createTemporaryBlob(Connection cn) throws SQLException;
    }

    // Blob uses truncate(length()) as a writability probe and setBytes(1, whole buffer) as its
    // only write path; getFactory lets an Empty blob be rebuilt by assign.
    public interface Locator {

        public Factory getFactory();

        public void open(Mode mode) throws SQLException;

        public void close() throws SQLException;

        public boolean isOpen() throws SQLException;

        public boolean isEmpty() throws SQLException;

        public boolean isTemporary() throws SQLException;

        public byte[] getBytes() throws SQLException;

        public void setBytes(long pos, byte[] bytes) throws SQLException;

        public int getChunkSize() throws SQLException;

        public void truncate(long len) throws SQLException;

        public long length() throws SQLException;

        public java.sql.Blob getBlob();
    }
}
