/*
 * Registry of long transactions keyed by random strings, with a shared instance from getInstance.
 * Creation generates an unused key, lets a factory build the transaction and stores it; lookup,
 * single termination and terminateAll work on the same map.
 */
package ru.fentetec.platform.core.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.RandomStringUtils;

public class LongTransactionTable {
	private static final int KEY_LENGTH = 10;
	
	private static LongTransactionTable instance = new LongTransactionTable();
	
	public static LongTransactionTable getInstance() {
		return instance;
	}
	
	private final Map<String, LongTransaction> transactions;
	
	public LongTransactionTable() {
		transactions = new ConcurrentHashMap<String, LongTransaction>();
	}
	
	public <T extends LongTransaction> T createLongTransaction(LongTransaction.Factory<T> factory) {
		String key = newKey();
		T longTransaction = factory.createLongTransaction(key);
		transactions.put(key, longTransaction);
		return longTransaction;
	}
	
	private String newKey() {
		while (true) {
			// Ten random letters and digits; the loop retries until the key is absent from the
			// map.
			String key = RandomStringUtils.random(KEY_LENGTH, true, true);
			if (!transactions.containsKey(key)) {
				return key;
			}
		}
	}
	
	public LongTransaction getTransaction(String key) {
		return transactions.get(key);
	}
	
	public void terminateAll() {
		for (LongTransaction transaction : transactions.values()) {
			transaction.terminate();
		}
		// Clears the map only after every stored transaction has been terminated.
		transactions.clear();
	}

	/**
	 * Остановка транзакции.
	 */
	public void terminate(String key) {
		// Removes the entry before terminating it, so an unknown or already-terminated key simply
		// returns.
		LongTransaction transaction = transactions.remove(key);
		if (transaction == null) {
			return;
		}
		
		transaction.terminate();
	}
}
