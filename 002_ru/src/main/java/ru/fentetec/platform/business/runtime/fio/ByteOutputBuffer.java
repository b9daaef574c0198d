/*
 * Collects single bytes in a chain of fixed 512-byte chunks, adding a chunk only when the last one
 * is full, and joins them into one array on request; clear drops all chunks and starts over with
 * one empty chunk.
 */
package ru.fentetec.platform.business.runtime.fio;

public class ByteOutputBuffer {

	private class BufferItem {
		
		byte[] value = new byte[MAX_BUFFER_SIZE];
		int count;
		
		BufferItem next;
		
		boolean isFull() {
			return count == value.length;
		}
		
		void write(byte b) {
			value[count] = b;
			count++;
		}
	}

	private static final int MAX_BUFFER_SIZE = 512;

	
	private BufferItem first = new BufferItem();
	private BufferItem last = first;
	
	private int length;
	
	public void write(byte b) {
		if (last.isFull()) {
			last.next = new BufferItem();
			last = last.next;
		}
		last.write(b);
		length = length + 1;
	}
	
	public int length() {
		return length;
	}

	public byte[] toByteArray() {
		// The length is kept on every write, so the result is sized once; for example, 600 bytes
		// sit in chunks of 512 and 88, which are copied at positions 0 and 512.
		byte[] result = new byte[this.length];
		int pos = 0;
		
		BufferItem item = this.first; 
		while (item != null) {
			System.arraycopy(item.value, 0, result, pos, item.count);
			pos = pos + item.count;
			item = item.next;
		}
		return result;
	}
	
	public void clear() {
		this.first = new BufferItem();
		this.last = this.first;
		this.length = 0;
	}
	
}
