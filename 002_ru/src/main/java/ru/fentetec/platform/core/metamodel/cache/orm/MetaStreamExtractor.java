/*
 * Contract for reading metadata rows from a source. Implementations iterate the input, build one
 * key/value entry from the current row through extract(), stream or collect all entries, and read
 * typed fields of the current row by name.
 */
package ru.fentetec.platform.core.metamodel.cache.orm;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.ignite.IgniteDataStreamer;
import org.apache.ignite.stream.StreamSingleTupleExtractor;

public interface MetaStreamExtractor<T, K, V> extends StreamSingleTupleExtractor<T, K, V>  {

    Iterator<T> inputIterator();

    void extractAll(IgniteDataStreamer<K, V> stmr) throws Exception;

    Map.Entry<K, V> extract() throws Exception;

    Map<K, V> extractAll() throws Exception;

    String getString(String fieldName) throws Exception;

    Long getLong(String fieldName) throws Exception;

    Date getDate(String fieldName) throws Exception;

    byte[] getBytes(String fieldName) throws Exception;

}
