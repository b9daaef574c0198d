/*
 * Represents one long transaction identified by a string key and able to hold a TransactionContext
 * between uses. putTransactionContext stores the context, popTransactionContext hands it out and
 * clears the field, and terminate rolls back whatever context is still stored.
 */
package ru.fentetec.platform.core.container;

import ru.fentetec.platform.core.dao.TransactionContext;

public class LongTransaction {
	/**
	 * Lets LongTransactionTable construct subclasses with a key it has generated.
	 */
	public interface Factory<T extends LongTransaction> {
		T createLongTransaction(String key);
	}
	
	public static final String ATTRIBUTE_KEY = "LongTransactionTable.key";
	
	private String key;
	private TransactionContext context;
	private boolean active;
	private Integer savePoint;
	
	protected LongTransaction(String key) {
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}
	
	public boolean isActive() {
		return active;
	}
	
	protected void setActive(boolean value) {
		active = value;
	}
	
	public void setSavePoint(Integer savePoint) {
		this.savePoint = savePoint;
	}
	
	public Integer getSavePoint() {
		return savePoint;
	}
	
	void putTransactionContext(TransactionContext context) {
		this.context = context;
	}
	
	/**
	 * The finally block clears the field after the return value is taken, so a second pop returns
	 * null.
	 */
	TransactionContext popTransactionContext() {
		try {
			return context;
		} finally {
			context = null;
		}
	}
	
	/**
	 * Does nothing when no context is stored, such as after a pop; otherwise resumes the context,
	 * rolls back the transaction obtained from TransactionContext.get(), revokes it, and marks the
	 * transaction inactive.
	 */
	void terminate() {
		if (context == null) {
			return;
		}
		
		TransactionContext.resume(context);
		TransactionContext.get().rollbackTransaction();
		TransactionContext.revoke();
		context = null;
		active = false;
	}
}
