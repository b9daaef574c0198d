/*
 * Writes the records as an Avro data file. createDatumWriter wraps a GenericDatumWriter in a
 * DataFileWriter and creates the file on the stream with the record schema, write appends each
 * top-level record to it, and closeDatumWriter closes it. write and closeDatumWriter rely on
 * _dataFileWriter, so createDatumWriter has to run first, which startWriting in the base class
 * ensures.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;

/**
 * Write Avro binary files (Avro data files).
 * 
 */
public class AvroFileWriter extends AbstractAvroWriter {
	
	/**
	 * Created in createDatumWriter; records go through append on this writer, not through the
	 * returned DatumWriter.
	 */
	protected DataFileWriter<GenericRecord> _dataFileWriter;

	public AvroFileWriter(ExecutionStatusInternal results, AvroRepRuntimeImpl avroRepRuntimeImpl, IoRuntime ioRuntime,
		MapExecutionContextInternal ec, OutputStream output, RuntimeElemNode topnode) {
		super(results, avroRepRuntimeImpl, ioRuntime, ec, output, topnode);
	}
	
	@Override
	public DatumWriter<GenericRecord> createDatumWriter(Schema schema, OutputStream output) throws IOException {
		DatumWriter<GenericRecord> writer = new GenericDatumWriter<GenericRecord>(schema);
		_dataFileWriter = new DataFileWriter<GenericRecord>(writer);
		_dataFileWriter.create(schema, output);
		return writer;
	}
	
	@Override
	public void closeDatumWriter(OutputStream output) throws IOException {
		// The output argument is not used; closing the DataFileWriter flushes the pending block
		// and closes the stream it was created on.
		_dataFileWriter.close();
	}

	@Override
	public void write(DatumWriter<GenericRecord> writer, GenericData.Record avroRecord) throws IOException {
		_dataFileWriter.append(avroRecord);
	}
}
