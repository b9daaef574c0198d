/*
 * Encodes each record straight to the output stream as bare Avro binary through a generic datum
 * writer for the given schema; no container header, embedded schema or sync markers are written
 * here. createDatumWriter must run before write, because it creates the encoder that write uses
 * and flushes after every record, and closing closes the stream itself.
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
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;

/**
 * Writes AVRO "raw" format data.
 */
public class AvroRawWriter extends AbstractAvroWriter
{
   protected BinaryEncoder _avroEncoder;

   public AvroRawWriter(ExecutionStatusInternal results, AvroRepRuntimeImpl repRuntime, IoRuntime runtime,
         MapExecutionContextInternal ec, OutputStream outputStream, RuntimeElemNode rootElem)
   {
      super(results, repRuntime, runtime, ec, outputStream, rootElem);
   }

   @Override
   public DatumWriter<GenericRecord> createDatumWriter(Schema schema, OutputStream outputStream)
   {
      // Passing null asks Avro for a new buffered encoder instead of reusing one, so encoded bytes
      // stay in its buffer until it is flushed.
      _avroEncoder = EncoderFactory.get().binaryEncoder(outputStream, null);
      return new GenericDatumWriter<GenericRecord>(schema);
   }

   @Override
   public void write(DatumWriter<GenericRecord> datumWriter, GenericData.Record avroRecord)
         throws IOException
   {
      datumWriter.write(avroRecord, _avroEncoder);
      // We need to flush after each record so all the data makes
      // it to the output stream.
      _avroEncoder.flush();
   }

   @Override
   public void closeDatumWriter(OutputStream outputStream) throws IOException
   {
      if (outputStream != null)
      {
         // The encoder is not flushed here because each write has already flushed its record.
         outputStream.close();
      }
   }
}
