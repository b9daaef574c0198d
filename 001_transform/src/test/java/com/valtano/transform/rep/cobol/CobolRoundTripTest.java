package com.valtano.transform.rep.cobol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.DataFormatConverterBinary;
import com.valtano.transform.rep.RepRoundTrip;
import com.valtano.transform.rep.delimited.DelimitedElemNode;
import com.valtano.transform.runtime.rep.CobolRepRuntimeImpl;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;

import org.junit.jupiter.api.Test;

/**
 * A COBOL record (EBCDIC text, packed and zoned decimals) read through CobolRepRuntimeImpl and
 * written back gives the same bytes.
 */
public class CobolRoundTripTest
{
    static void field(RepRoundTrip rt, ElemNode record, String name, int dataType, int dataFormat, int size,
        int decimals)
    {
        ElemNode f = rt.elem(record, name);
        f.setDataType(dataType);
        f.setDataFormat(dataFormat);
        f.setMinSize(size);
        f.setMaxSize(size);
        f.setDecimalPositions(decimals);
    }

    /** Bytes as the chars of the same values */
    static String bytes(int... values)
    {
        StringBuilder sb = new StringBuilder();
        for (int v : values)
            sb.append((char)v);
        return sb.toString();
    }

    @Test
    public void recordReadAndWrittenBack() throws Exception
    {
        RepRoundTrip rt = new RepRoundTrip();
        rt.ioAnswers.put("getNamespacePrefix", "cobol");
        rt.ecAnswers.put("getDataFormatConverterBinary", new DataFormatConverterBinary(rt.ec));
        rt.type(280, DelimitedElemNode.class);
        rt.type(693, DelimitedRepRuntimeImpl.class);
        CobolRepRuntimeImpl rep = new CobolRepRuntimeImpl(new RepTypeNode(rt.runtime, 703, "Cobol"));

        ElemNode record = rt.elem(null, "CUSTOMER");
        record.setGroupType(1);
        // NAME PIC X(5), AMOUNT PIC S9(5) COMP-3, QTY PIC S9(4), RATE PIC S9(3), PRICE PIC S9(3)V99 COMP-3,
        // FEE PIC S9(3)V99, REBATE PIC S9(3)V99 COMP-3
        field(rt, record, "NAME", 2, 0, 5, 0);
        field(rt, record, "AMOUNT", 22, 202, 3, 0);
        field(rt, record, "QTY", 22, 201, 4, 0);
        field(rt, record, "RATE", 22, 201, 3, 0);
        field(rt, record, "PRICE", 22, 202, 3, 2);
        field(rt, record, "FEE", 22, 201, 5, 2);
        field(rt, record, "REBATE", 22, 202, 3, 2);

        // "ACME " in EBCDIC, +12345 packed, +0042 zoned, -123 zoned, -123.45 packed, -012.34 zoned,
        // -0.05 packed
        String data = bytes(0xC1, 0xC3, 0xD4, 0xC5, 0x40, 0x12, 0x34, 0x5C, 0xF0, 0xF0, 0xF4, 0xC2, 0xF1, 0xF2,
            0xD3, 0x12, 0x34, 0x5D, 0xF0, 0xF1, 0xF2, 0xF3, 0xD4, 0x00, 0x00, 0x5D);
        assertEquals(data, rt.readAndWrite(rep, record, data), String.valueOf(rt.status));
    }
}
