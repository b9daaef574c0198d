package com.valtano.transform.rep.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.rep.RepRoundTrip;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

/**
 * An Avro data file read through AvroRepRuntimeImpl and written back holds the same records, in
 * the schema made from the struct.
 */
public class AvroRoundTripTest
{
    @Test
    public void dataFileReadAndWrittenBack() throws Exception
    {
        RepRoundTrip rt = new RepRoundTrip();
        rt.ioAnswers.put("getNamespacePrefix", "avro");
        AvroRepRuntimeImpl rep = new AvroRepRuntimeImpl(new RepTypeNode(rt.runtime, 700, "AVRO"));

        ElemNode root = rt.elem(null, "customer");
        root.setGroupType(1);
        rt.elem(root, "name");
        rt.elem(root, "age").setDataType(12);

        Schema schema = rep.getSchema(root);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataFileWriter<GenericRecord> writer = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(schema));
        writer.create(schema, file);
        GenericRecord record = new GenericData.Record(schema);
        record.put("name", "ACME");
        record.put("age", 42);
        writer.append(record);
        writer.close();

        String out = rt.readAndWrite(rep, root, new String(file.toByteArray(), StandardCharsets.ISO_8859_1));

        List<GenericRecord> back = new ArrayList<GenericRecord>();
        for (GenericRecord r : new DataFileStream<GenericRecord>(
            new ByteArrayInputStream(out.getBytes(StandardCharsets.ISO_8859_1)), new GenericDatumReader<GenericRecord>()))
            back.add(r);
        assertEquals(1, back.size(), String.valueOf(rt.status));
        assertEquals("ACME", String.valueOf(back.get(0).get("name")));
        assertEquals(42, back.get(0).get("age"));
    }
}
