package com.valtano.transform.rep.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.Event;
import com.valtano.transform.rep.RepRoundTrip;
import com.valtano.transform.runtime.rep.JavaRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.XMLReader;

/**
 * A Java object read through JavaRepRuntimeImpl (to SAX events: JavaSaxWriter) and written back
 * (recorded and unmarshalled: SAXEventRecorderReader) gives an equal object; a map is written flat
 * (OaklandMapConverter), a value used twice comes back as a copy
 * (ReferenceByIdCopyMarshallingStrategy), a choice of subclasses is written as the element of the
 * chosen one inside the field (ChoiceConverter through OaklandReflectionConverter).
 */
public class JavaRepRoundTripTest
{
    @Test
    public void objectReadAndWrittenBack() throws Exception
    {
        RepRoundTrip rt = new RepRoundTrip();
        rt.ioAnswers.put("getNamespacePrefix", "Java");
        // The payment is a choice of its subclasses (ChoiceConverter): what the runtime finds in a
        // struct whose payment element is a choice group under an element of class JavaRepOrder
        final JavaRepNode.SpecialHandlingInfo choice = new JavaRepNode.SpecialHandlingInfo();
        choice._type = JavaRepNode.SpecialHandlingInfo.SPECIAL_CHOICE;
        choice._ownerTypes = new Class[] { JavaRepOrder.class };
        choice._elemName = "payment";
        JavaRepRuntimeImpl rep = new JavaRepRuntimeImpl(new RepTypeNode(rt.runtime, 695, "Java"))
        {
            {
                _specialHandlingList = new ArrayList<Object>(List.of(choice));
            }
        };
        rt.ioAnswers.put("getRepRuntime", rep);
        JavaObjectResult result = new JavaObjectResult();
        rt.ecAnswers.put("getResult", result);
        JavaIoRuntimeContext io = (JavaIoRuntimeContext)rep.getIoExecutionContext(rt.ec);
        rt.ecAnswers.put("getIoRuntimeExecutionContext", io);

        rep.setElementsAre(JavaRepNode.ELEMENTS_FIELDS);
        ElemNode root = rt.elem(null, JavaRepOrder.class.getName());
        root.setGroupType(1);
        rt.elem(root, "customer");
        ElemNode payment = rt.elem(root, "payment");
        payment.setGroupType(2);
        rt.elem(payment, JavaRepCard.class.getName());

        JavaRepOrder order = new JavaRepOrder();
        order.customer = "ACME";
        JavaRepLine line = new JavaRepLine();
        line.item = "bolt";
        line.quantity = 12;
        order.lines.add(line);
        order.first = line;
        order.notes.put("priority", Integer.valueOf(2));
        order.notes.put("remark", "urgent");
        JavaRepCard card = new JavaRepCard();
        card.number = "4111";
        order.payment = card;

        XMLReader reader = rep.getReader(rt.status, rt.ec, rt.io, root);
        Serializer writer = rep.getWriter(null, rt.ec, rt.io, root);
        reader.setContentHandler(writer.asContentHandler());
        ((JavaReader)reader).parse(new JavaObjectSource(order));

        JavaRepOrder back = (JavaRepOrder)result.getObject();
        assertEquals("ACME", back.customer, String.valueOf(rt.status));
        assertEquals(1, back.lines.size());
        assertEquals("bolt", back.lines.get(0).item);
        assertEquals(12, back.lines.get(0).quantity);
        assertEquals(Integer.valueOf(2), back.notes.get("priority"));
        assertEquals("urgent", back.notes.get("remark"));
        assertEquals("bolt", back.first.item);
        assertNotSame(back.lines.get(0), back.first);
        assertEquals("4111", ((JavaRepCard)back.payment).number);
        // The chosen alternative is an element of its own
        assertTrue(io.getRecorder().getEvents().stream()
            .anyMatch(e -> e._event == Event.START_ELEMENT && JavaRepCard.class.getName().equals(e.getLocalName())));
    }
}

class JavaRepOrder
{
    String              customer;
    List<JavaRepLine>   lines = new ArrayList<JavaRepLine>();
    Map<String, Object> notes = new LinkedHashMap<String, Object>();
    JavaRepLine         first;
    JavaRepPayment      payment;
}

abstract class JavaRepPayment
{
}

class JavaRepCard extends JavaRepPayment
{
    String number;
}

class JavaRepLine
{
    String item;
    int    quantity;
}
