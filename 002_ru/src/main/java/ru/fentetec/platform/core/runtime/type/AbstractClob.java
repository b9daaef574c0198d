/*
 * Wraps a SQL CLOB as a character buffer (value) that can be linked to a database Locator, and
 * tracks kind, open/mode and state flags beside it. Assigning a java.sql.Clob builds a Locator
 * through a subclass-chosen Factory, tests whether the LOB can be written by truncating it to its
 * own length, and copies its text into memory. Temporary LOBs are detached from their Locator and
 * live only in memory. Each write (erase, copy, append, writeappend, write) checks writability,
 * reloads the buffer from the Locator, edits the buffer, then writes the whole buffer back at
 * position 1. Driver failures are mostly rethrown as NotImplemented with the method name in the
 * message.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceLoader;

import ru.fentetec.platform.core.runtime.exception.ArgumentIsOutOfRangeException;
import ru.fentetec.platform.core.runtime.exception.CanNotUpdateReadOnlyLOBException;
import ru.fentetec.platform.core.runtime.exception.CannotOpenLOBinReadWriteModeWithoutTransactionException;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.InternalErrorCodeException;
import ru.fentetec.platform.core.runtime.exception.InvalidArgvalException;
import ru.fentetec.platform.core.runtime.exception.InvalidLOBLocatorSpecifiedException;
import ru.fentetec.platform.core.runtime.exception.LOBalreadyOpenedInTheSameTransactionException;
import ru.fentetec.platform.core.runtime.exception.LOBlocatorsCannotSpanTransactionsException;
import ru.fentetec.platform.core.runtime.exception.LobAccessErrorException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.exception.RowContainingLOBvalueIsNotLockedException;
import ru.fentetec.platform.core.runtime.exception.SourceOffsetIsBeyondTheEndOfTheSourceLOBException;
import ru.fentetec.platform.core.runtime.exception.SpecifiedTrimLengthIsGreaterThanCurrentLOBlength;
import ru.fentetec.platform.core.runtime.exception.UnopenedFileException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.service.TypeProxyService;
import ru.fentetec.platform.core.runtime.util.CallStackUtil;
import ru.fentetec.platform.core.runtime.util.StringLibrary;

public abstract class AbstractClob<T extends java.sql.Clob> implements Serializable, Nullable {
	private static final long serialVersionUID = 1L;

	public enum Mode {
		READ_ONLY, READ_WRITE
	}

	/**
	 * Empty marks an empty-LOB locator and is never null; Temporary is an in-memory copy with no
	 * locator; FromBase keeps a live locator; Freed is set only by freeTemporary, after which most
	 * reads throw.
	 */
	public enum Kind {
		Empty, Temporary, Unknown, FromBase, Freed
	}

	/**
	 * The non-Normal values are recorded when the writability probe in assign(T) fails;
	 * checkReadOnly turns them back into the matching exceptions.
	 */
	public enum State {
		Normal, RowContainingLOBvalueIsNotLocked, LOBlocatorsCannotSpanTransactions
	}

	/**
	 * Supplied per driver by getClobFactory; it creates Locators and the empty or temporary LOBs
	 * that makeEmpty and the assign methods need.
	 */
	public interface Factory<T extends java.sql.Clob> {
		boolean isSuitableFor(Object obj);

		Locator<T> createLocator(T wrappedClob);

		T createEmptyLob() throws SQLException;

		T createTemporaryLob(Connection connection) throws SQLException;
	}

	/**
	 * Wraps one driver LOB. Writes go through setString(1, whole buffer), so each edit replaces
	 * the stored text from the first character on.
	 */
	public interface Locator<T extends java.sql.Clob> {
		Factory<T> getFactory();

		void open(AbstractClob.Mode mode) throws SQLException;

		void close() throws SQLException;

		boolean isOpen() throws SQLException;

		boolean isEmpty() throws SQLException;

		boolean isTemporary() throws SQLException;

		String getString() throws SQLException;

		void setString(long pos, String str) throws SQLException;

		int getChunkSize() throws SQLException;

		void truncate(long len) throws SQLException;

		long length() throws SQLException;

		T getLob();
	}

	/**
	 * Filled once by the static block below. This field's initializer runs first because it comes
	 * earlier in the source, so the list exists before the loader adds to it.
	 */
	private static final Collection<TypeProxyService> typeProxyService = new ArrayList<>();

	/**
	 * Returns the first provider found; with no provider on the class path every call throws
	 * IllegalStateException.
	 */
	protected static TypeProxyService getTypeProxyService() {
		if (typeProxyService.isEmpty()) {
			throw new IllegalStateException("Can't find any TypeProxyService");
		}
		return typeProxyService.iterator().next();
	}

	/**
	 * A null buffer means SQL NULL, except for Empty and Freed kinds, which isNull_booleanValue
	 * never reports as null.
	 */
	protected Charary value = null;
	/**
	 * Stays null for in-memory values; when set, getValue, isOpen and the write methods use the
	 * database copy.
	 */
	protected Locator<T> locator = null;
	protected Mode mode = Mode.READ_WRITE;
	protected State state = State.Normal;
	protected Kind kind = Kind.Unknown;
	protected boolean open = false;
	/**
	 * Upper bound checked by copy and trim for offsets and lengths; setLimit replaces it after
	 * each assign.
	 */
	protected Number limit = new Number(34926674042940L);

	static {
		ServiceLoader.load(TypeProxyService.class).forEach(typeProxyService::add);
	}

	@Override
	public Boolean isNull() {
		return isNull_booleanValue() ? Boolean.TRUE : Boolean.FALSE;
	}

	@Override
	public boolean isNull_booleanValue() {
		// Empty and Freed are tested before the buffer, so they count as non-null even when no
		// text is held.
		if ((kind == Kind.Empty)||(kind == Kind.Freed)) {
			return false;
		}
		return value == null || value.isNull_booleanValue();
	}

	public Boolean isTemporary() {
		// Three-valued: a null LOB gives a SQL NULL boolean instead of false.
		if (isNull_booleanValue()) {
			return Null.toBoolean();
		}
		if (kind == AbstractClob.Kind.Temporary) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;

	}

	public boolean isFreed() {
		return kind == AbstractClob.Kind.Freed;
	}

	public Boolean fromBase() {
		if (isNull_booleanValue()) {
			return Null.toBoolean();
		}
		if (kind == AbstractClob.Kind.FromBase) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;

	}

	/**
	 * Each argument check returns SQL NULL rather than throwing: a null or zero amount, an offset
	 * below 1, and an offset or amount above LobRestrictions.MAX_SIZE. Only then does it compare
	 * the contents.
	 */
	public Number compare(AbstractClob<T> clob, Number amount, Number offset_1, Number offset_2) {
		if (amount == null || amount.eq(0).booleanValue()) {
			return Null.toNumber();
		}
		if (offset_1.lt(1).booleanValue() || offset_2.lt(1).booleanValue()) {
			return Null.toNumber();
		}
		if (offset_1.gt(LobRestrictions.MAX_SIZE).booleanValue() || offset_2.gt(LobRestrictions.MAX_SIZE).booleanValue()) {
			return Null.toNumber();
		}
		if (amount.gt(LobRestrictions.MAX_SIZE).booleanValue()) {
			return Null.toNumber();
		}
		if (isNull_booleanValue() || clob.isNull_booleanValue()) {
			return Null.toNumber();
		}

		int res = compareTo(clob, amount, offset_1, offset_2);
		return new Number(res);
	}

	public int compareTo(AbstractClob<T> clob) {
		// The zero offsets are not reduced in the method below, because only offsets above 0 are,
		// so the comparison starts at the first character. The amount passed is SQL NULL.
		return compareTo(clob, Null.toNumber(), new Number(0), new Number(0));
	}

	public int compareTo(AbstractClob<T> clob, Number amount, Number offset_1, Number offset_2) {
		// A side that is empty, or whose offset lies past its end, counts as empty. Two such sides
		// give 0; this side alone gives -1. Example: length 3 and offset 5 on this side against a
		// non-empty other side returns -1.
		if (getLength().eq(0).booleanValue() || offset_1.gt(getLength()).booleanValue()) {
			return clob.getLength().eq(0).booleanValue() || offset_2.gt(clob.getLength()).booleanValue() ? 0 : -1;
		}
		if (clob.getLength().eq(0).booleanValue() || offset_2.gt(clob.getLength()).booleanValue()) {
			return 1;
		}
		Number off_1 = new Number(offset_1);
		Number off_2 = new Number(offset_2);
		// Turns the 1-based offsets into 0-based ones on copies, so the caller's Number objects
		// are left unchanged.
		if (!off_1.isNull_booleanValue() && off_1.gt(0).booleanValue()) {
			off_1.assign(off_1.subtract(1));
		}
		if (!off_2.isNull_booleanValue() && off_2.gt(0).booleanValue()) {
			off_2.assign(off_2.subtract(1));
		}
		if ((clob == null || clob.isNull_booleanValue()) && isNull_booleanValue()) {
			return 0;
		}

		if (clob == null || clob.isNull_booleanValue()) {
			return 1;
		}

		// Copies amount characters from each offset into new buffers and lets Charary decide the
		// order.
		Charary bin1 = new Charary();
		Charary bin2 = new Charary();
		bin1.assign(value, amount, off_1);
		bin2.assign(clob.value, amount, off_2);
		return bin1.compareTo(bin2);
	}

	/**
	 * A null source resets to Unknown with no locator, but state keeps its current value.
	 */
	public void assign(AbstractClob<T> value) {
		if (value == null) {
			this.kind = Kind.Unknown;
			this.open = false;
			this.value = null;
			this.mode = Mode.READ_WRITE;
			this.locator = null;
		} else {
			kind = value.kind;
			// An Empty source is not shared. A new empty LOB is made through the source locator's
			// factory, and setLimit is skipped on this path.
			if (kind == Kind.Empty) {
				makeEmpty(value.locator.getFactory());
				return;
			}
			open = value.open;
			if (value.value == null) {
				this.value = null;
			} else {
				// The source buffer is wrapped in a new Charary, while the locator object is
				// shared with the source.
				assign(new Charary(value.value));
			}
			mode = value.mode;
			state = value.state;
			locator = value.locator;
		}
		setLimit();
	}

	public void assign(T wrappedClob) {
		if (wrappedClob != null) {
			try {
				T realBlob;
				try {
					// Proxies are unwrapped by the subclass so that the factory sees the driver
					// object. A ClassCastException falls back to the object as passed.
					realBlob = (Proxy.isProxyClass(wrappedClob.getClass())) ? unwrapClobProxy(wrappedClob) : wrappedClob;
				} catch (ClassCastException e) {
					realBlob = wrappedClob;
				} catch (Throwable ex) {
					throw new NotImplemented("AbstractClob.assign(java.sql.Clob).ClassCastException " + ex.getMessage());
				}
				locator = getClobFactory(realBlob).createLocator(realBlob);
				mode = Mode.READ_WRITE;
				state = State.Normal;
				open = false;
				String s;
				if (locator == null) {
					value = null;
					kind = Kind.Unknown;
				} else {
					// An empty LOB gets a zero-length buffer and returns early, so setLimit is not
					// called for it.
					if (locator.isEmpty()) {
						value = new Charary();
						value.init(0);
						kind = Kind.Empty;
						return;
					}

					open = locator.isOpen();
					try {
						// Truncating to the current length leaves the text unchanged but makes the
						// driver report a read-only LOB, an unlocked row or an expired locator.
						// These become mode READ_ONLY or a State value instead of an error.
						locator.truncate(locator.length());
					} catch (CanNotUpdateReadOnlyLOBException ex) {
						mode = Mode.READ_ONLY;
					} catch (RowContainingLOBvalueIsNotLockedException ex) {
						state = State.RowContainingLOBvalueIsNotLocked;
					} catch (LOBlocatorsCannotSpanTransactionsException ex) {
						state = State.LOBlocatorsCannotSpanTransactions;
					} catch (SQLException ex) {
						throw new NotImplemented("AbstractClob.assign(java.sql.Clob).mode " + ex.getMessage());
					}

					// Temporary LOBs are copied into memory and the locator is dropped, so later
					// edits never reach the driver object.
					if (locator.isTemporary()) {
						kind = Kind.Temporary;
						assign(new Charary(wrappedClob));
						locator = null;
					} else {
						kind = Kind.FromBase;
						// Database LOBs are read fully into the buffer at assign time; an empty
						// one gets a zero-length buffer without a getString call.
						if (wrappedClob.length() == 0) {
							value = new Charary();
							value.init(0);
						} else {
							s = locator.getString();

							assign(new Charary(s));
						}
					}
				}
			} catch (Throwable e) {
				throw new NotImplemented("AbstractClob.assign(java.sql.Clob) " + e.getMessage());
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

	protected abstract Factory<T> getClobFactory(T wrappedClob);

	protected abstract T unwrapClobProxy(T wrappedClob);

	/**
	 * Any error from the factory is reported only as NotImplemented("Clob.empty_clob"), without
	 * the cause's message.
	 */
	public void makeEmpty(Factory<T> factory) {
		try {
			init();
			locator = factory.createLocator(factory.createEmptyLob());
			kind = Kind.Empty;
		} catch (Throwable ex) {
			throw new NotImplemented("Clob.empty_clob");
		}
	}

	public void erase(Number amount, Number offset) {
		// A null buffer makes erase a silent no-op, unlike the other writers, which throw
		// ValueErrorException.
		if (value == null) {
			return;
		}
		if (kind == Kind.Empty) {
			throw new CoreRuntimeException(CoreRuntimeException.INVALID_ARGVAL);
		}

		if (kind == Kind.Freed) {
			throw new InvalidLOBLocatorSpecifiedException();
		}

		// The writability check runs before the reload, so a read-only LOB is rejected before any
		// text is fetched.
		checkReadOnly();
		setValueFromLocator();
		value.erase(amount, offset);
		if (locator != null) {
			try {
				locator.setString(1, value.getBuffer());
			} catch (SQLException ex) {
				throw new NotImplemented("AbstractClob.erase " + ex.getMessage());
			} catch (Throwable e) {
				throw new NotImplemented("AbstractClob.erase " + e.getMessage());
			}
		}
	}

	/**
	 * lob_otkuda is the source. Null offsets default to 1, and failing the null checks on the next
	 * condition ends in ValueErrorException.
	 */
	public void copy(AbstractClob<T> lob_otkuda, Number amount, Number offset, Number lob_offset) {
		if (offset == null) {
			offset = new Number(1);
		}
		if (lob_offset == null) {
			lob_offset = new Number(1);
		}

		if (value != null && lob_otkuda != null && lob_otkuda.value != null && amount != null && !amount.isNull().booleanValue() && !lob_offset.isNull_booleanValue() && !offset.isNull_booleanValue()) {

			// Both offsets are checked against the source's limit, not this object's.
			if (lob_offset.gt(lob_otkuda.limit).booleanValue() || offset.gt(lob_otkuda.limit).booleanValue()) {
				throw new LobAccessErrorException();
			}

			if ((kind == Kind.Freed || lob_otkuda.kind == Kind.Freed) || kind == Kind.Empty) {
				throw new InvalidLOBLocatorSpecifiedException();
			}
			if (lob_otkuda.getLength().lt(lob_offset).booleanValue()) {
				throw new SourceOffsetIsBeyondTheEndOfTheSourceLOBException();
			}

			checkReadOnly();

			// Amount must lie in [1, MAX_SIZE] and both offsets in [1, limit]; otherwise
			// InvalidArgvalException is thrown.
			if (amount != null && !amount.isNull_booleanValue() && !amount.gt(LobRestrictions.MAX_SIZE).booleanValue() && !amount.lt(1).booleanValue() && !offset.lt(1).booleanValue() && !offset.gt(limit).booleanValue() && !lob_offset.lt(1).booleanValue() && !lob_offset.gt(lob_otkuda.limit).booleanValue()) {
				Number amount_ = new Number(amount);
				// Clips amount to what the source holds after lob_offset. Example: source length
				// 10, lob_offset 8, amount 5 gives 8+5-1 = 12 > 10, so amount becomes 10-8+1 = 3.
				if (lob_offset.add(amount_).subtract(1).gt(lob_otkuda.getLength()).booleanValue()) {
					amount_.assign(lob_otkuda.getLength().subtract(lob_offset).add(1));
				}
				setValueFromLocator();
				int lobOffsetBez1;
				int skoko;
				String fragment;
				// The fragment comes from the source's in-memory buffer; the source is not
				// reloaded from its own locator.
				if ((lobOffsetBez1 = lob_offset.getIntValue() - 1) + (skoko = amount_.getIntValue()) > (fragment = lob_otkuda.getBuffer()).length()) {
					fragment = fragment.substring(lobOffsetBez1);
				} else {
					fragment = fragment.substring(lobOffsetBez1, lobOffsetBez1 + skoko);
				}
				int thisOffsetBez1;
				int dlina;
				// A destination offset past the end pads the gap with spaces. Example: buffer
				// length 4, offset 7 gives dlina = 6-4 = 2, so "  " plus the fragment is written
				// at position 4.
				if ((dlina = (thisOffsetBez1 = offset.getIntValue() - 1) - value.length()) > 0) {
					value.write(new Charary(StringLibrary.getString(" ", dlina) + fragment), dlina + fragment.length(), 0, getLength().getIntValue());
				} else {
					// вставим подстрочку куда нужно
					value.write(new Charary(fragment), fragment.length(), 0, thisOffsetBez1);
				}
				if (locator != null) {
					try {
						locator.setString(1, value.getBuffer());
					} catch (SQLException ex) {
						throw new NotImplemented("AbstractClob.copy " + ex.getMessage());
					} catch (Throwable e) {
						throw new NotImplemented("AbstractClob.copy " + e.getMessage());
					}
				}
			} else {
				throw new InvalidArgvalException();
			}
		} else {
			throw new ValueErrorException();
		}
	}

	public void append(AbstractClob<T> lob) {
		if (value == null) {
			throw new ValueErrorException();
		}
		if (kind == Kind.Empty) {
			throw new InvalidLOBLocatorSpecifiedException();
		}
		// Appending an Empty LOB does nothing, and that check comes before the writability check.
		if (lob.kind == Kind.Empty) {
			return;
		}
		checkReadOnly();
		// The length is taken before the reload. If the database copy turns out shorter, the gap
		// up to the old length is filled with spaces. Example: old length 5, reloaded length 3
		// writes "  " plus the appended text at 3. Otherwise the text is written at the old
		// length.
		int ishodLength = value.length();
		setValueFromLocator();
		int dlina;
		int skoko;
		if ((skoko = ishodLength - (dlina = value.length())) > 0) {
			value.write(new Charary(StringLibrary.getString(" ", ishodLength - dlina) + lob.getBuffer()), skoko + lob.value.length(), 0, dlina);
		} else {
			value.write(lob.value, lob.value.length(), 0, ishodLength);
		}
		if (locator != null) {
			try {
				locator.setString(1, value.getBuffer());
			} catch (SQLException ex) {
				// A failed write-back is reported as a read-only LOB, not as NotImplemented as in
				// the other writers.
				throw new CanNotUpdateReadOnlyLOBException();
			} catch (Throwable e) {
				throw new NotImplemented("AbstractClob.append " + e.getMessage());
			}
		}
	}

	public Number instr(AbstractClob<T> pattern, Number offset, Number nth) {
		if ((kind == AbstractClob.Kind.Freed || (pattern != null && pattern.kind == AbstractClob.Kind.Freed))) {
			throw new InvalidLOBLocatorSpecifiedException();
		}
    
		if (isNull_booleanValue() ||
				offset == null || offset.isNull_booleanValue() ||
				nth == null || nth.isNull_booleanValue() ||
				pattern == null || pattern.isNull_booleanValue()) {
			return Null.toNumber();
		}

		// Rejects offsets strictly between 0 and 1, such as 0.5; & evaluates both comparisons,
		// which have no side effects here.
		if (offset.gt(0).booleanValue() & offset.lt(1).booleanValue()) {
			throw (new ArgumentIsOutOfRangeException());
		} else if (nth.lt(1).booleanValue()) {
			throw (new ArgumentIsOutOfRangeException());
		}
		int offset_;
	
	    if ((offset_ = offset.castToInt()) == 0) {
	    	return  Number.ZERO();
	    }
		
		if (pattern.getLength().eq(0).booleanValue()) {
			return  Number.ZERO(); 
		}

		return value.instr(pattern.getBuffer(), offset_,  nth.castToInt());
  }

	/**
	 * Returns "" for a null buffer. With a locator the text is read live from the database instead
	 * of from the buffer.
	 */
	public String getValue() {
		if (value == null) {
			return "";
		}
		if (kind == Kind.Freed) {
			throw new InvalidLOBLocatorSpecifiedException();
		}

		if (locator != null) {
			try {
				if (locator.length() <= 0L) return "";
				return locator.getString();
			} catch (SQLException ex) {
				throw new NotImplemented("AbstractClob.getValue.SQLException " + ex.getMessage());
			} catch (Throwable e) {
				throw new NotImplemented("AbstractClob.getValue " + e.getMessage());
			}
		}

		return getBuffer();
	}

	/**
	 * Null for in-memory values, including temporaries, whose locator assign(T) drops.
	 */
	public T getWrappedClob() {
		return locator == null ? null : locator.getLob();
	}

	/**
	 * Reads only the in-memory buffer and never reloads it from the locator.
	 */
	public String getBuffer() {

		if (kind == Kind.Freed) {
			throw new InvalidLOBLocatorSpecifiedException();
		}
		return value != null ? value.getBuffer() : "";
	}

	public Boolean isOpen() {

		if (isNull_booleanValue()) {
			throw new ValueErrorException();
		}
		if (kind == Kind.Freed) {
			throw new InvalidLOBLocatorSpecifiedException();
		}
		// Empty LOBs and in-memory values rely on the local flag; with a locator the driver's
		// answer is returned instead.
		if (kind == Kind.Empty) {
			return open ? Boolean.TRUE : Boolean.FALSE;
		}

		if (locator != null) {
			try {
				return locator.isOpen() ? Boolean.TRUE : Boolean.FALSE;
			} catch (SQLException ex) {
				throw new NotImplemented("AbstractClob.isOpen");
			} catch (Throwable e) {
				throw new NotImplemented("AbstractClob.isOpen " + e.getMessage());
			}
		}
		return open ? Boolean.TRUE : Boolean.FALSE;
	}

	public Boolean isEmpty() {
		if (isNull_booleanValue()) {
			return Null.toBoolean();
		}
		if (kind == AbstractClob.Kind.Empty) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public void close() {
		if (value == null) {
			throw new ValueErrorException();
		}
		if (kind == Kind.Freed) {
			throw new InvalidLOBLocatorSpecifiedException();
		}
		// For database LOBs the flag is first synced from the driver, so a LOB opened through
		// another handle can still be closed here.
		if (kind == Kind.FromBase) {
			try {
				open = locator.isOpen();
			} catch (Throwable ex) {
				throw new NotImplemented("AbstractClob.close " + ex.getMessage());
			}
		}

		if (!open) {
			throw new UnopenedFileException();
		}
		if (kind == Kind.FromBase) {
			try {
				locator.close();
			} catch (CoreRuntimeException e) {
				throw e;
			} catch (SQLException ex) {
				throw new NotImplemented("AbstractClob.close.SQLException " + ex.getMessage());
			} catch (Throwable e) {
				throw new NotImplemented("AbstractClob.close.Throwable " + e.getMessage());
			}
		}
		// Closing always restores READ_WRITE mode and Normal state, which clears any state
		// recorded by assign(T).
		open = false;
		mode = Mode.READ_WRITE;
		state = State.Normal;
	}

	public void open(Mode mode) {
		if (isNull_booleanValue()) {
			throw new ValueErrorException();
		}
		if (kind == Kind.Freed) {
			throw new InvalidLOBLocatorSpecifiedException();
		}
		// An Empty LOB can only be opened read-only. The flag and READ_ONLY mode are set before a
		// READ_WRITE request is rejected, so after that exception the object still counts as open.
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
				throw new LOBalreadyOpenedInTheSameTransactionException("Lob.open");
			}

			// Without a locator, READ_WRITE is refused only when the current mode is READ_ONLY and
			// the state is Normal.
			if (mode == Mode.READ_WRITE && this.mode == Mode.READ_ONLY && state == State.Normal) {
				throw new CannotOpenLOBinReadWriteModeWithoutTransactionException();
			}
		} else {
			try {
				locator.open(mode);
			} catch (CoreRuntimeException e) {
				throw e;
			} catch (SQLException ex) {
				throw new NotImplemented("AbstractClob.open.SQLException " + ex.getMessage());
			} catch (Throwable ex) {
				throw new NotImplemented("AbstractClob.open.Throwable " + ex.getMessage());
			}
		}
		open = true;
		this.mode = mode;
		state = State.Normal;
	}

	/**
	 * Leaves an empty in-memory buffer with kind Temporary and no locator.
	 */
	public void makeTemporary(Boolean cache, Number dur) {
		init();
		locator = null;
		kind = Kind.Temporary;
	}

	/**
	 * Shared by makeEmpty and makeTemporary. It leaves kind and locator for the caller to set.
	 */
	protected void init() {
		value = new Charary();
		value.init(0);
		this.open = false;
		this.mode = Mode.READ_WRITE;
		this.state = State.Normal;
	}

	/**
	 * Only Temporary LOBs can be freed. Afterwards getBuffer, getLength and most other accessors
	 * throw InvalidLOBLocatorSpecifiedException.
	 */
	public void freeTemporary() {
		if (value == null) {
			throw new ValueErrorException();
		}
		if (kind != Kind.Temporary) {
			throw new InvalidLOBLocatorSpecifiedException();
		}
		this.open = false;
		this.kind = Kind.Freed;
		this.value.free();
	}

	/**
	 * Stores the reference as given, so callers pass a Charary built for this object.
	 */
	protected void assign(Charary value) {
		this.value = value;
	}

	protected void setLimit() {
		// Without a locator the fixed default applies. An Empty LOB with a locator keeps its
		// previous limit.
		if (locator == null) {
			this.limit = new Number(34926674042940L);
		} else if (kind != Kind.Empty) {
			try {
				this.limit = new Number(locator.getChunkSize() * LobRestrictions.CHUNK_COUNT);
			} catch (Throwable ex) {
				throw new NotImplemented("AbstractClob.set_limit " + ex.getMessage());
			}
		}
	}

	protected void checkReadOnly() {
		// Database LOBs are probed live with the same truncate-to-length test as assign(T); any
		// SQLException means read-only.
		if (kind == Kind.FromBase) {
			try {
				locator.truncate(locator.length());
			} catch (CoreRuntimeException e) {
				throw e;
			} catch (SQLException ex) {
				throw new CanNotUpdateReadOnlyLOBException();
			} catch (Throwable e) {
				throw new NotImplemented("AbstractClob.checkReadOnly " + e.getMessage());
			}
			return;
		}
		
		// In-memory values are judged by the recorded state first, then by the mode.
		switch (state) {
		case Normal:
			switch (mode) {
			case READ_ONLY:
				throw new CanNotUpdateReadOnlyLOBException();
			case READ_WRITE:
				return;
			}
			break;
		case RowContainingLOBvalueIsNotLocked:
			throw new RowContainingLOBvalueIsNotLockedException();
		case LOBlocatorsCannotSpanTransactions:
			throw new LOBlocatorsCannotSpanTransactionsException();
		default:
			throw new NotImplemented("AbstractClob.checkReadOnly.else");
		}
		throw new RowContainingLOBvalueIsNotLockedException();
	}

	/**
	 * Replaces the buffer text with the locator's text so that edits start from the stored copy; a
	 * zero-length LOB trims the buffer to 0.
	 */
	protected void setValueFromLocator() {
		if (locator == null) {
			return;
		}

		try {
			if (locator.length() > 0) {
				String s = locator.getString();
				this.value.assign(s, new Number(s.length()), Number.ZERO());

			} else {
				value.trim(0);
			}
			return;
		} catch (Throwable ex) {
			throw new NotImplemented("AbstractClob.setValueFromLocator " + ex.getMessage());
		}
	}

	public void writeappend(Number amount, Varchar2 buffer) {
		if (value == null) {
			throw new ValueErrorException();
		}
		if (amount == null || amount.isNull_booleanValue()) {
			throw new ValueErrorException();
		}
		if (buffer == null || buffer.getValue() == null) {
			throw new ValueErrorException();
		}

		if (kind == Kind.Empty) {
			throw new InvalidLOBLocatorSpecifiedException();
		}
		// Amount cannot exceed the buffer length; this check comes after the null and Empty
		// checks.
		if (amount.gt(buffer.length()).booleanValue()) {
			throw new CoreRuntimeException(CoreRuntimeException.INVALID_ARGVAL);
		}

		checkReadOnly();
		setValueFromLocator();
		// Writes at the current end of the reloaded buffer, so only the first amount characters
		// are appended.
		value.write(new Charary(buffer.getValue()), amount.getIntValue(), 0, value.length());

		if (locator != null) {
			try {
				locator.setString(1, value.getBuffer());
			} catch (SQLException ex) {
				throw new NotImplemented("AbstractClob.writeappend " + ex.getMessage());
			} catch (Throwable e) {
				throw new NotImplemented("AbstractClob.writeappend " + e.getMessage());
			}
		}
	}

	public void write(Number amount, Number offset, Varchar2 buffer) {
		if (value == null || amount.isNull_booleanValue() || offset.isNull_booleanValue() || buffer.getValue() == null) {
			throw new ValueErrorException();
		}

		if (kind == Kind.Empty) {
			throw new InvalidLOBLocatorSpecifiedException();
		}
		if (amount.gt(buffer.length()).booleanValue()) {
			throw new CoreRuntimeException(CoreRuntimeException.INVALID_ARGVAL);
		}

		checkReadOnly();
		setValueFromLocator();

		// skoko counts the characters between the current end and the 1-based offset. Example:
		// length 3, offset 6 gives 6-1-3 = 2, so two spaces are written at position 3, followed by
		// the buffer.
		int skoko = offset.getIntValue() - 1 - value.length();

		if (skoko > 0) {
			value.write(new Charary(StringLibrary.getString(" ", skoko) + buffer.getValue()), skoko + amount.getIntValue(), 0, getLength().getIntValue());
		} else {
			// вставим подстрочку куда нужно
			value.write(new Charary(buffer.getValue()), amount.getIntValue(), 0, offset.getIntValue() - 1);
		}
		if (locator != null) {
			try {
				locator.setString(1, value.getBuffer());
			} catch (SQLException ex) {
				throw new NotImplemented("AbstractClob.write " + ex.getMessage());
			} catch (Throwable e) {
				throw new NotImplemented("AbstractClob.write " + e.getMessage());
			}
		}
	}

	/**
	 * Measures the in-memory buffer, not the locator. An Empty LOB always reports 0, and a null
	 * buffer gives SQL NULL.
	 */
	public Number getLength() {
		if (value != null) {
			if (kind == Kind.Empty) {
				return Number.ZERO();
			}
			if (kind == Kind.Freed) {
				throw new InvalidLOBLocatorSpecifiedException();
			}
			return new Number(value.length());
		} else {
			return Null.toNumber();
		}
	}

	private String getCallStack() {
		String[] callstack = CallStackUtil.getCallStackAsStringArray();

		int num = callstack.length - 1;
		int i = 0;
		// Expects a frame starting with the Lob.assign prefix somewhere in the stack, since the
		// search has no bound of its own.
		for (i = 0; !callstack[i].startsWith("ru.fentetec.platform.core.runtime.type.Lob.assign"); i++) {
			;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("\n");

		// collect frames until the last application frame before leaving application code
		do {
			sb.append(callstack[i] + "\n");
			// The single & makes the right side, with its ++i, run on every pass. The loop stops
			// after an application or test frame that is followed by a frame from outside them, or
			// at the last frame.
			if ((callstack[i].startsWith("ru.fentetec.platform.business.app.") || callstack[i].startsWith("test.")) & !(callstack[++i].startsWith("ru.fentetec.platform.business.app.") || callstack[i].startsWith("test."))) {
				break;
			}
		}

		while (i != num);
		return sb.toString();
	}

	public void read(Number amount, Number offset, Varchar2 buffer) {
		// A Freed LOB raises InternalErrorCodeException here, not the invalid-locator error used
		// elsewhere.
		if (kind == Kind.Freed) {
			throw new InternalErrorCodeException();
		}

		if (isNull_booleanValue() || buffer == null || amount == null || amount.isNull_booleanValue() || offset == null || offset.isNull_booleanValue()) {
			throw new ValueErrorException();
		}
		if (offset.gt(LobRestrictions.MAX_SIZE).booleanValue()) {
			throw new InvalidArgvalException();
		}
		int amount_;
		int offset_;
		try {
			amount_ = amount.getIntValue();
			offset_ = offset.getIntValue();
		} catch (Throwable ex) {
			// Values too large for an int are reported as invalid arguments; other conversion
			// failures become NotImplemented.
			if (ex instanceof ArithmeticException) {
				throw new InvalidArgvalException();
			}
			throw new NotImplemented("AbstractClob.read amount=" + amount + " offset=" + offset);
		}

		if (amount_ < 1 || offset_ < 1) {
			throw new InvalidArgvalException();
		}
		// An offset past the end sets amount to 0 and leaves buffer untouched.
		if (getLength().lt(offset_).booleanValue()) {
			amount.assign(0);
			return;
		}
		// Amount acts as an in/out parameter and is overwritten with the length of the array
		// actually returned.
		char[] c = value.read(amount_, offset_ - 1);
		amount.assign(c.length);
		buffer.assign(new String(c));
	}

	public Number getChunkSize() {
		if (value != null) {
			if (kind == Kind.Freed || kind == Kind.Empty) {
				throw new InvalidLOBLocatorSpecifiedException();
			}
			long chunkSize;
			// In-memory values report LobRestrictions.CHUNK_SIZE; database LOBs report the
			// driver's chunk size.
			if (locator == null) {
				chunkSize = LobRestrictions.CHUNK_SIZE;
			} else {
				try {
					chunkSize = locator.getChunkSize();
				} catch (Throwable ex) {
					throw new NotImplemented("AbstractClob.getchunksize");
				}
			}
			return new Number(chunkSize);
		} else {
			return Null.toNumber();
		}
	}

	public Number getStorageLimit() {
		if (value != null) {
			if (kind == Kind.Freed || kind == Kind.Empty) {
				throw new InvalidLOBLocatorSpecifiedException();
			}
			long chunkSize;
			if (locator == null) {
				chunkSize = LobRestrictions.CHUNK_SIZE;
			} else {
				try {
					chunkSize = locator.getChunkSize();
				} catch (Throwable ex) {
					throw new NotImplemented("AbstractClob.get_storage_limit " + ex.getMessage());
				}
			}
			// Same chunk size times LobRestrictions.CHUNK_COUNT formula as setLimit, but
			// multiplied as long here.
			return new Number(chunkSize * LobRestrictions.CHUNK_COUNT);
		} else {
			return Null.toNumber();
		}
	}

	public Number instr(Varchar2 pattern, Number offset, Number nth) {
		if (kind == Kind.Freed) {
			throw new InvalidLOBLocatorSpecifiedException();
		}
		if (isNull_booleanValue() || offset == null || offset.isNull_booleanValue() || nth == null || nth.isNull_booleanValue() || pattern == null || pattern.isNull_booleanValue()) {
			return Null.toNumber();
		}
		// Unlike the Clob-pattern overload, offsets or nth below 1 give SQL NULL instead of an
		// exception.
		if (offset.lt(1).booleanValue() || nth.lt(1).booleanValue()) {
			return Null.toNumber();
		}
		return value.instr(pattern.getValue(), offset.castToInt(), nth.castToInt());
	}

	public void trim(Number newlen) {
		if (value == null || newlen == null || newlen.isNull().booleanValue()) {
			throw new ValueErrorException();
		}
		if (kind == Kind.Empty || kind == Kind.Freed) {
			throw new InvalidLOBLocatorSpecifiedException();
		}
		// newlen must lie in [0, limit], and a value that does not convert to int is also rejected
		// as an invalid argument.
		if (newlen.lt(0).booleanValue() || newlen.gt(limit).booleanValue()) {
			throw new InvalidArgvalException();
		}

		int intNewLen;

		try {
			intNewLen = newlen.getIntValue();
		} catch (Throwable ex) {
			throw new InvalidArgvalException();
		}
		checkReadOnly();

		// The length used for the bound is the buffer's for in-memory values and the database
		// length when a locator exists.
		if (locator == null) {
			if (intNewLen > this.value.length()) {
				throw new SpecifiedTrimLengthIsGreaterThanCurrentLOBlength(" " + String.valueOf(intNewLen) + " " + String.valueOf(value.length()));
			}
		} else {
			try {
				if (intNewLen > locator.length()) {
					throw new SpecifiedTrimLengthIsGreaterThanCurrentLOBlength(" " + String.valueOf(intNewLen) + " " + String.valueOf(value.length()));
				}
			} catch (SQLException ex) {
				throw new NotImplemented("AbstractClob.trim " + ex.getMessage());
			}
		}

		if (locator == null) {
			value.trim(intNewLen);
		} else {
			try {
				// Database LOBs are truncated in the driver, then the buffer is reloaded so both
				// copies agree.
				locator.truncate(intNewLen);
			} catch (SQLException ex) {
				throw new NotImplemented("AbstractClob.trim " + ex.getMessage());
			} catch (Throwable e) {
				throw new NotImplemented("AbstractClob.trim " + e.getMessage());
			}
			setValueFromLocator();
		}
	}

	@Override
	public int hashCode() {
		// Hashes the buffer contents, with 0 for SQL NULL.
		return value != null ? value.hashCode() : 0;
	}

	@Override
	public String toString() {
		// Delegates to getBuffer, so printing a freed LOB throws.
		return getBuffer();
	}
}
