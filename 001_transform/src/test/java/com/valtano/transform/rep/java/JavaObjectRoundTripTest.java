package com.valtano.transform.rep.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.func.IoRuntime;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Java objects of the Java representation, written as SAX events (JavaSaxWriter), recorded and
 * read back (SAXEventRecorderReader on OaklandAbstractPullReader) give equal objects.
 */
public class JavaObjectRoundTripTest
{
    public static class Line
    {
        String item;
        int    quantity;
    }

    public static class Order
    {
        String              customer;
        List<Line>          lines = new ArrayList<Line>();
        Map<String, Object> notes = new LinkedHashMap<String, Object>();
        Line                first;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type)
    {
        return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, args) -> {
            switch (m.getName()) {
            case "getPrefixedName":
                return args[0] + ":" + args[1];
            case "getNamespacePrefix":
                return "Java";
            case "hashCode":
                return System.identityHashCode(p);
            case "equals":
                return p == args[0];
            default:
                return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    static XStream xstream()
    {
        XStream xs = new XStream();
        xs.allowTypes(new Class[] { Order.class, Line.class });
        xs.alias("order", Order.class);
        xs.alias("line", Line.class);
        xs.registerConverter(new OaklandMapConverter(xs.getMapper(), null), XStream.PRIORITY_VERY_HIGH);
        xs.setMarshallingStrategy(new ReferenceByIdCopyMarshallingStrategy());
        return xs;
    }

    @Test
    public void objectsComeBackEqualWithSharedValuesCopied() throws Exception
    {
        Order order = new Order();
        order.customer = "ACME";
        Line line = new Line();
        line.item = "bolt";
        line.quantity = 12;
        order.lines.add(line);
        order.first = line;
        order.notes.put("priority", Integer.valueOf(2));
        order.notes.put("remark", "urgent");

        XStream xs = xstream();
        RuntimeEngineInternal runtime = proxy(RuntimeEngineInternal.class);
        JavaSaxWriter writer = new JavaSaxWriter(new XmlFriendlyReplacer("_", "_"), proxy(IoRuntime.class), runtime);
        List<Object> source = new ArrayList<Object>();
        source.add(order);
        writer.setProperty(JavaSaxWriter.CONFIGURED_XSTREAM_PROPERTY, xs);
        writer.setProperty(JavaSaxWriter.SOURCE_OBJECT_LIST_PROPERTY, source);
        SAXEventRecorder recorder = new SAXEventRecorder();
        writer.setContentHandler(recorder);
        writer.parse((String)null);

        Order back = (Order)xs.unmarshal(new SAXEventRecorderReader(new QNameMap(), recorder, runtime));

        assertEquals("ACME", back.customer);
        assertEquals(1, back.lines.size());
        assertEquals("bolt", back.lines.get(0).item);
        assertEquals(12, back.lines.get(0).quantity);
        assertEquals(Integer.valueOf(2), back.notes.get("priority"));
        assertEquals("urgent", back.notes.get("remark"));
        // The struct has no references: the second use of the line is a copy
        assertEquals("bolt", back.first.item);
        assertNotSame(back.lines.get(0), back.first);
    }
}
