package com.valtano.transform.rep.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.rep.RepRoundTrip;
import com.valtano.transform.runtime.rep.JsonRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;

import org.junit.jupiter.api.Test;

/**
 * A JSON document read through JsonRepRuntimeImpl and written back gives the same members and
 * values.
 */
public class JsonRoundTripTest
{
    @Test
    public void documentReadAndWrittenBack() throws Exception
    {
        RepRoundTrip rt = new RepRoundTrip();
        rt.ioAnswers.put("getNamespacePrefix", "json");
        JsonRepRuntimeImpl rep = new JsonRepRuntimeImpl(new RepTypeNode(rt.runtime, 697, "JSON"));

        ElemNode root = rt.elem(null, "order");
        rt.elem(root, "id").setDataType(12);
        rt.elem(root, "customer");
        ElemNode lines = rt.elem(root, "lines");
        lines.setOccurMaxTimes(-1);
        rt.elem(lines, "item");
        rt.elem(lines, "quantity").setDataType(12);

        String json = "{\"id\":7,\"customer\":\"ACME\",\"lines\":[{\"item\":\"bolt\",\"quantity\":12},"
            + "{\"item\":\"nut\",\"quantity\":3}]}";
        String out = rt.readAndWrite(rep, root, json);
        assertEquals(json, out.replaceAll("\\s", ""), String.valueOf(rt.status));
    }
}
