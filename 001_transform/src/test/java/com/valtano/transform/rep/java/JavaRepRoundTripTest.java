package com.valtano.transform.rep.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.rep.RepRoundTrip;
import com.valtano.transform.runtime.rep.JavaRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.XMLReader;

/**
 * A Java object read through JavaRepRuntimeImpl (to SAX events) and written back (to an object)
 * gives an equal object.
 */
public class JavaRepRoundTripTest
{
    @Test
    public void objectReadAndWrittenBack() throws Exception
    {
        RepRoundTrip rt = new RepRoundTrip();
        rt.ioAnswers.put("getNamespacePrefix", "Java");
        JavaRepRuntimeImpl rep = new JavaRepRuntimeImpl(new RepTypeNode(rt.runtime, 695, "Java"));
        rt.ioAnswers.put("getRepRuntime", rep);
        JavaObjectResult result = new JavaObjectResult();
        rt.ecAnswers.put("getResult", result);
        rt.ecAnswers.put("getIoRuntimeExecutionContext", rep.getIoExecutionContext(rt.ec));

        ElemNode root = rt.elem(null, JavaRepOrder.class.getName());
        root.setGroupType(1);
        rt.elem(root, "customer");
        rt.elem(root, "quantity").setDataType(12);

        JavaRepOrder order = new JavaRepOrder();
        order.customer = "ACME";
        order.quantity = 12;

        XMLReader reader = rep.getReader(rt.status, rt.ec, rt.io, root);
        Serializer writer = rep.getWriter(null, rt.ec, rt.io, root);
        reader.setContentHandler(writer.asContentHandler());
        ((JavaReader)reader).parse(new JavaObjectSource(order));

        JavaRepOrder back = (JavaRepOrder)result.getObject();
        assertEquals("ACME", back.customer, String.valueOf(rt.status));
        assertEquals(12, back.quantity);
    }
}

class JavaRepOrder
{
    String customer;
    int    quantity;
}
