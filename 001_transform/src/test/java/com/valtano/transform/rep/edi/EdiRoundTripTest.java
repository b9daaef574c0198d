package com.valtano.transform.rep.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.rep.RepRoundTrip;
import com.valtano.transform.runtime.rep.EdiRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;

import org.junit.jupiter.api.Test;

/**
 * An X12 interchange read through EdiRepRuntimeImpl and written back gives the same interchange.
 */
public class EdiRoundTripTest
{
    /**
     * A segment and its elements NAME01, NAME02, ...; a size is the fixed size of the element, or
     * minus the maximum size of an element of variable size.
     */
    static ElemNode segment(RepRoundTrip rt, ElemNode parent, String name, int... sizes)
    {
        ElemNode seg = rt.elem(parent, name);
        seg.setGroupType(1);
        seg.setEdiElemType(ElemNode.EDI_ELEM_SEGMENT);
        for (int i = 0; i < sizes.length; i++) {
            ElemNode e = rt.elem(seg, String.format("%s%02d", name, i + 1));
            e.setEdiElemType(ElemNode.EDI_ELEM_ELEM);
            e.setSequenceId(String.format("%02d", i + 1));
            e.setMinSize(sizes[i] < 0 ? 1 : sizes[i]);
            e.setMaxSize(Math.abs(sizes[i]));
            e.setOccurMinTimes(0);
        }
        return seg;
    }

    @Test
    public void interchangeReadAndWrittenBack() throws Exception
    {
        RepRoundTrip rt = new RepRoundTrip();
        rt.ioAnswers.put("getNamespacePrefix", "edi");
        EdiRepRuntimeImpl rep = new EdiRepRuntimeImpl(new RepTypeNode(rt.runtime, 691, "EDI"));

        ElemNode root = rt.elem(null, "X12-850");
        root.setGroupType(1);
        segment(rt, root, "ISA", 2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5, 9, 1, 1, 1);
        segment(rt, root, "GS", -2, -15, -15, -8, -8, -9, -2, -12);
        segment(rt, root, "ST", -3, -9);
        segment(rt, root, "BEG", -2, -2, -22, -30, -8);
        segment(rt, root, "SE", -10, -9);
        segment(rt, root, "GE", -6, -9);
        segment(rt, root, "IEA", -5, -9);

        String x12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240131*1200*U*00401*"
            + "000000001*0*P*>~GS*PO*SENDER*RECEIVER*20240131*1200*1*X*004010~ST*850*0001~"
            + "BEG*00*SA*PO123**20240131~SE*3*0001~GE*1*1~IEA*1*000000001~";
        assertEquals(x12, rt.readAndWrite(rep, root, x12), String.valueOf(rt.status));
    }
}
