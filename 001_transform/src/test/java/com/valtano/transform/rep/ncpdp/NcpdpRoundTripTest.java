package com.valtano.transform.rep.ncpdp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.rep.RepRoundTrip;
import com.valtano.transform.runtime.rep.NcpdpRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;

import org.junit.jupiter.api.Test;

/**
 * An NCPDP transmission (header, a segment, a transaction with a segment) read through
 * NcpdpRepRuntimeImpl and written back gives the same transmission.
 */
public class NcpdpRoundTripTest
{
    static final char FS = NcpdpReader.FIELD_SEP;
    static final char SS = NcpdpReader.SEGMENT_SEP;
    static final char GS = NcpdpReader.GROUP_SEP;

    /**
     * A segment (or the header) and its fields, named by field id such as "111-AM"; a size is the
     * fixed size of the field, or minus the maximum size of a field of variable size.
     */
    static ElemNode segment(RepRoundTrip rt, ElemNode parent, String name, Object... fields)
    {
        ElemNode seg = rt.elem(parent, name);
        seg.setGroupType(1);
        for (int i = 0; i < fields.length; i += 2) {
            ElemNode e = rt.elem(seg, (String)fields[i]);
            int size = (Integer)fields[i + 1];
            e.setMinSize(size < 0 ? 1 : size);
            e.setMaxSize(Math.abs(size));
            e.setOccurMinTimes(0);
        }
        return seg;
    }

    @Test
    public void transmissionReadAndWrittenBack() throws Exception
    {
        RepRoundTrip rt = new RepRoundTrip();
        rt.ioAnswers.put("getNamespacePrefix", "ncpdp");
        NcpdpRepRuntimeImpl rep = new NcpdpRepRuntimeImpl(new RepTypeNode(rt.runtime, 696, "NCPDP"));

        ElemNode root = rt.elem(null, "NCPDP-B1");
        root.setGroupType(1);
        segment(rt, root, "TH", "101-A1", 6, "102-A2", 2, "103-A3", 2, "104-A4", 10, "109-A9", 1,
            "202-B2", 2, "201-B1", 15, "401-D1", 8, "110-AK", 10);
        segment(rt, root, "04", "111-AM", -2, "302-C2", -20);
        ElemNode transaction = rt.elem(root, "B1");
        transaction.setGroupType(1);
        segment(rt, transaction, "07", "111-AM", -2, "455-EM", -1, "402-D2", -12, "407-D7", -19);

        String ncpdp = "610066D0B1PCN12345671011234567890     20240131SW00000001"
            + SS + FS + "AM04" + FS + "C2ABC123456"
            + GS + SS + FS + "AM07" + FS + "EM1" + FS + "D2RX0000000001" + FS + "D700002012345";
        assertEquals(ncpdp, rt.readAndWrite(rep, root, ncpdp), String.valueOf(rt.status));
    }
}
