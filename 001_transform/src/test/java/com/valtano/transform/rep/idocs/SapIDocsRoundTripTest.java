package com.valtano.transform.rep.idocs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.rep.RepRoundTrip;
import com.valtano.transform.runtime.rep.SapIDocsRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * An IDoc flat file read through SapIDocsRepRuntimeImpl and written back gives the same file:
 * the fields are placed by the layout worked out from the struct (SapIDocsIDoc) and converted by
 * their types (SapIDocsConverter).
 */
public class SapIDocsRoundTripTest
{
    static final Object[] EDI_DC40 = { "TABNAM", 10, "MANDT", 3, "DOCNUM", 16, "DOCREL", 4, "STATUS", 2,
        "DIRECT", 1, "OUTMOD", 1, "EXPRSS", 1, "TEST", 1, "IDOCTYP", 30, "CIMTYP", 30, "MESTYP", 30,
        "MESCOD", 3, "MESFCT", 3, "STD", 1, "STDVRS", 6, "STDMES", 6, "SNDPOR", 10, "SNDPRT", 2,
        "SNDPFC", 2, "SNDPRN", 10, "SNDSAD", 21, "SNDLAD", 70, "RCVPOR", 10, "RCVPRT", 2, "RCVPFC", 2,
        "RCVPRN", 10, "RCVSAD", 21, "RCVLAD", 70, "CREDAT", 8, "CRETIM", 6, "REFINT", 14, "REFGRP", 14,
        "REFMES", 14, "ARCKEY", 70, "SERIAL", 20 };

    static void field(RepRoundTrip rt, ElemNode seg, String name, int len, int dataType, String initiator)
    {
        ElemNode f = rt.elem(seg, name);
        f.setMinSize(len);
        f.setMaxSize(len);
        f.setDataType(dataType);
        f.setDelimInitiator(initiator);
    }

    /** A control record with the given field values (name, value, ...), the rest blank */
    static String controlRecord(String... values)
    {
        char[] record = new char[524];
        Arrays.fill(record, ' ');
        for (int v = 0; v < values.length; v += 2) {
            int pos = 0;
            for (int i = 0; !EDI_DC40[i].equals(values[v]); i += 2)
                pos += (Integer)EDI_DC40[i + 1];
            values[v + 1].getChars(0, values[v + 1].length(), record, pos);
        }
        return new String(record);
    }

    static ElemNode idoc(RepRoundTrip rt)
    {
        ElemNode root = rt.elem(null, "ORDERS05");
        ElemNode control = rt.elem(root, "EDI_DC40");
        for (int i = 0; i < EDI_DC40.length; i += 2)
            field(rt, control, (String)EDI_DC40[i], (Integer)EDI_DC40[i + 1], 2, i == 0 ? "EDI_DC40  " : null);
        ElemNode seg = segment(rt, root, "E1EDK01");
        seg.setOccurMaxTimes(-1);
        field(rt, seg, "CURCY", 3, 2, null);
        field(rt, seg, "WKURS", 12, 22, null);
        field(rt, seg, "DATUM", 8, 31, null);
        // A segment with a child segment comes in a loop
        ElemNode loop = rt.elem(root, "Loop-E1EDP01");
        loop.setOccurMaxTimes(-1);
        field(rt, segment(rt, loop, "E1EDP01"), "MENGE", 15, 22, null);
        ElemNode child = segment(rt, loop, "E1EDP19");
        child.setOccurMaxTimes(-1);
        field(rt, child, "IDTNR", 35, 2, null);
        return root;
    }

    /** A data segment with its header fields */
    static ElemNode segment(RepRoundTrip rt, ElemNode parent, String name)
    {
        ElemNode seg = rt.elem(parent, name);
        field(rt, seg, "SEGNAM", 30, 2, String.format("%-30s", name));
        field(rt, seg, "MANDT", 3, 2, null);
        field(rt, seg, "DOCNUM", 16, 2, null);
        field(rt, seg, "SEGNUM", 6, 2, null);
        field(rt, seg, "PSGNUM", 6, 2, null);
        field(rt, seg, "HLEVEL", 2, 2, null);
        return seg;
    }

    /**
     * A data record; with numbered false its client, segment number, parent segment number and
     * hierarchy level are blank.
     */
    static String dataRecord(boolean numbered, String segment, int segnum, int psgnum, int hlevel, String data)
    {
        if (!numbered)
            return String.format("%-30s%-3s%016d%14s", segment, "", 1, "") + data;
        return String.format("%-30s%-3s%016d%06d%06d%02d", segment, "800", 1, segnum, psgnum, hlevel) + data;
    }

    static String flat(boolean numbered)
    {
        return controlRecord("TABNAM", "EDI_DC40", "MANDT", "800", "DOCNUM", "0000000000000001",
            "DIRECT", "2", "IDOCTYP", "ORDERS05", "MESTYP", "ORDERS", "CREDAT", "20240131", "CRETIM", "120000")
            + "\n" + dataRecord(numbered, "E1EDK01", 1, 0, 2, "EUR1.25-       20240131")
            + "\n" + dataRecord(numbered, "E1EDK01", 2, 0, 2, "USD0.5         20240201")
            + "\n" + dataRecord(numbered, "E1EDP01", 3, 0, 2, "10             ")
            + "\n" + dataRecord(numbered, "E1EDP19", 4, 3, 3, String.format("%-35s", "BOLT-M8"))
            + "\n" + dataRecord(numbered, "E1EDP19", 5, 3, 3, String.format("%-35s", "NUT-M8"))
            + "\n" + dataRecord(numbered, "E1EDP01", 6, 0, 2, "5              ")
            + "\n";
    }

    static SapIDocsRepRuntimeImpl rep(RepRoundTrip rt)
    {
        rt.ioAnswers.put("getNamespacePrefix", "idoc");
        return new SapIDocsRepRuntimeImpl(new RepTypeNode(rt.runtime, 704, "IDocs"));
    }

    @Test
    public void flatFileReadAndWrittenBack() throws Exception
    {
        RepRoundTrip rt = new RepRoundTrip();
        assertEquals(flat(true), rt.readAndWrite(rep(rt), idoc(rt), flat(true)));
    }

    @Test
    public void blankRecordHeadersAreNumberedAndTheClientComesFromTheExecution() throws Exception
    {
        RepRoundTrip rt = new RepRoundTrip();
        rt.executionProperties.put("tdm.sap.client", "800");
        assertEquals(flat(true), rt.readAndWrite(rep(rt), idoc(rt), flat(false)));
    }
}
