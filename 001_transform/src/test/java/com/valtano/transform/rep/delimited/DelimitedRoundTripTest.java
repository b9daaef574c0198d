package com.valtano.transform.rep.delimited;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.rep.RepRoundTrip;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;

import org.junit.jupiter.api.Test;

/**
 * A delimited (CSV) file read through DelimitedRepRuntimeImpl and written back gives the same
 * file, with the struct a CSV import makes: a repeating row of comma-terminated fields and a line
 * end.
 */
public class DelimitedRoundTripTest
{
    @Test
    public void csvReadAndWrittenBack() throws Exception
    {
        RepRoundTrip rt = new RepRoundTrip();
        rt.ioAnswers.put("getNamespacePrefix", "flat");
        rt.type(280, DelimitedElemNode.class);
        DelimitedRepRuntimeImpl rep = new DelimitedRepRuntimeImpl(new RepTypeNode(rt.runtime, 693, "Flat"));

        // Sequences, as a CSV import makes them (else the root is read as one text)
        ElemNode root = rt.elem(null, "csv");
        root.setGroupType(1);
        ElemNode row = rt.elem(root, "row");
        row.setGroupType(1);
        row.setOccurMaxTimes(-1);
        rt.struct.setRowElem(row);
        for (String name : new String[] { "id", "name", "city" }) {
            ElemNode field = rt.elem(row, name);
            field.setOccurMinTimes(1);
            field.setDelimTerminator(name.equals("city") ? null : ",");
        }
        ElemNode end = rt.elem(row, CsvStructReader.TERMINATOR);
        end.setMinSize(0);
        end.setMaxSize(0);
        end.setDelimInitiator("\\n");
        rep.build(rt.ec, root, rt.io);

        String csv = "1,ACME,Paris\n2,Bolt Ltd,Lyon\n";
        assertEquals(csv, rt.readAndWrite(rep, root, csv), String.valueOf(rt.status));
    }
}
