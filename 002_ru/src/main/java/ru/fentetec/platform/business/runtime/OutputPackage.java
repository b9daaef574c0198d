/*
 * Buffers text output as lines. put appends to a pending partial line, new_line and put_line move
 * that line into a FIFO queue, and get_line takes lines back out in order. bufLen counts the
 * characters held in the queue plus the pending line, and each put checks it against bufSize.
 * After any get_line, the next new_line or put_line first discards the lines still queued, so
 * reading and writing alternate in rounds.
 */
package ru.fentetec.platform.business.runtime;

import java.util.LinkedList;
import java.util.Queue;

import ru.fentetec.platform.business.runtime.exception.BufferOverflowException;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class OutputPackage extends Package {
	private static final long serialVersionUID = 1L;

	/**
	 * Characters counted toward the size limit: put adds item lengths, and get_line subtracts what
	 * it removes.
	 */
	private long bufLen = 0;
	private Integer bufSize = null;
	private boolean bufSizeEnabled;
	private boolean enabled = false;
	/**
	 * Set by get_line so that the next line-ending write starts from an empty queue with bufLen
	 * reset to the pending line.
	 */
	private boolean getting = false;
	private Queue<String> queBuf = new LinkedList<String>();
	private StringBuffer strBuf = new StringBuffer();
	
	private static final int MAX_SIZE = 1000000;
	private static final int MIN_SIZE = 2000;
	
	public boolean isBufSizeEnabled() {
		return bufSizeEnabled;
	}

	public void setBufSizeEnabled(boolean bufSizeEnabled) {
		this.bufSizeEnabled = bufSizeEnabled;
	}

	public OutputPackage() {
		enable();
		this.bufSizeEnabled = true;
	}
	
	@Override
	public void initialize() {}

	/**
	 * @brief Включение поддержки пакета
	 * @param buffer_size -- объем доступной памяти
	 */
	public void enable(Number buffer_size) {
		// A null size removes the limit, since put only checks a non-null bufSize.
		if(buffer_size.isNull_booleanValue()) {
			bufSize = null;
		} else {
			int size = buffer_size.getIntValue();
			// The first enabling clamps into [MIN_SIZE, MAX_SIZE], so 500 gives 2000 and 5000000
			// gives 1000000. Once enabled, the limit only grows, up to MAX_SIZE, and a smaller
			// request is ignored.
			if(!this.enabled) {
				if(size > MAX_SIZE) {
					bufSize = MAX_SIZE;
				} else
					if(size < MIN_SIZE) {
						bufSize = MIN_SIZE;
					} else {
						bufSize = size;
					}
			} else {
				if(bufSize != null && bufSize < size) {
					if(size > MAX_SIZE) {
						bufSize = MAX_SIZE;
					} else {
						bufSize = size;
					}
				}
			}
		}
		enabled = true;
	}
	
	/**
	 * @brief Включение поддержки пакета, объем доступной памяти - 20000
	 */
	public void enable() {
		enable(new Number(20000));
	}
	
	/**
	 * @brief Выключение поддержки пакета
	 */
	public void disable() {
		queBuf.clear();
		strBuf.delete(0, strBuf.length());
		bufLen = 0;
		enabled = false;
	}
	
	/**
	 * @brief Получение строки из потока вывода
	 * @param line -- строка, извлеченная из буфера вывода
	 * @param status -- признак окончания процедуры
	 */
	public void get_line(Varchar2 line, Number status) {
		if(enabled) {
			// Status 0 means a line was returned; status 1 means the queue was empty or output is
			// disabled, and line is set to "".
			if(!queBuf.isEmpty()) {				
				String bufLine = queBuf.poll();
				if(bufLine != null)
					bufLen -= bufLine.length();
				line.assign(bufLine);
				status.assign(0);
			} else {
				line.assign("");
				status.assign(1);
			}
		} else {
			line.assign("");
			status.assign(1);
		}
		// The pending partial line is dropped on every call, whether or not a line was returned.
		bufLen -= strBuf.length();
		strBuf.delete(0, strBuf.length());
		getting = true;
	}
	
	/**
	 * @brief Добавление новой строки в поток
	 */
	public void new_line() {
		if(enabled) {
			if(getting) {
				queBuf.clear();
				bufLen = strBuf.length();
				getting = false;
			}
			queBuf.offer(strBuf.toString());
			strBuf.delete(0, strBuf.length());
		}
	}
	
	
	/**
	 * @brief Добавление нового элемента в поток
	 * @param item -- элемент
	 */
	public void put(Varchar2 item) {
		if(enabled){
			if(!item.isNull_booleanValue()) {
				long len = bufLen + item.getValue().length();
				// Example: with bufSize 2000 and bufLen 1990, a 20-character item gives 2010,
				// which throws and appends nothing.
				if (bufSizeEnabled && bufSize!=null && len > bufSize) {
					throw new BufferOverflowException(bufSize);
				} else {
					strBuf.append(item.getValue());
					bufLen = len;
				}
			}
		}
	}
	
	/**
	 * @brief Добавление новой строки в поток
	 * @param item -- строка 
	 */
	public void put_line(Varchar2 item) {
		if(enabled) {
			if(getting) {
				queBuf.clear();
				bufLen = strBuf.length();
				getting = false;
			}
			// If put throws, the line is not queued; a null item still ends and queues the current
			// line.
			put(item);
			queBuf.offer(strBuf.toString());
			strBuf.delete(0, strBuf.length());
		}
	}	
}
