package com.valtano.transform.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNodeImpl;
import com.valtano.util.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Test support: reads a document through a representation's reader into its writer, with the
 * runtime, the execution context and the I/O runtime stood in for by proxies that answer only
 * what the readers and writers ask (everything else null, false or 0).
 */
public class RepRoundTrip
{
    public final RuntimeEngineInternal       runtime;
    public final ExecutionStatusInternal     status;
    public final Map<String, Object>         executionProperties = new HashMap<String, Object>();
    /** Answers of the execution context proxy by method name */
    public final Map<String, Object>         ecAnswers           = new HashMap<String, Object>();
    public final MapExecutionContextInternal ec;
    /** Answers of the I/O runtime proxy by method name (getNamespacePrefix, getRepRuntime) */
    public final Map<String, Object>         ioAnswers           = new HashMap<String, Object>();
    public final IoRuntime                   io;
    private final BaseTypeNode               _elemType;
    /** The struct the elements made by elem() belong to */
    public final StructNodeImpl              struct;
    private final Map<Integer, BaseTypeNode> _types               = new HashMap<Integer, BaseTypeNode>();

    public RepRoundTrip()
    {
        runtime = (RuntimeEngineInternal)Proxy.newProxyInstance(RuntimeEngineInternal.class.getClassLoader(),
            new Class[] { RuntimeEngineInternal.class },
            (p, m, args) -> m.getName().equals("getType") && args.length == 1 && args[0] instanceof Integer
                ? _types.get(args[0]) : answer(p, m, args, new HashMap<String, Object>()));
        status = new ExecutionStatusImpl(runtime);
        ecAnswers.put("getRuntime", runtime);
        Map<String, Object> mapAnswers = new HashMap<String, Object>();
        // No node has a remembered index
        mapAnswers.put("getRememberedNodeIndex", -1);
        MapOrStructRuntimeInternal mapRuntime = proxy(MapOrStructRuntimeInternal.class, mapAnswers);
        ecAnswers.put("getMapRuntime", mapRuntime);
        ioAnswers.put("getMapRuntime", mapRuntime);
        ecAnswers.put("getExecutionStatusInternal", status);
        ecAnswers.put("getExecutionProperties", executionProperties);
        ec = proxy(MapExecutionContextInternal.class, ecAnswers);
        io = proxy(IoRuntime.class, ioAnswers);
        _elemType = new BaseTypeNode(runtime, 151, "Element");
        struct = new StructNodeImpl(new BaseTypeNode(runtime, 150, "Struct"));
    }

    public static Object answer(Object p, Method m, Object[] args, Map<String, Object> answers)
    {
        if (answers.containsKey(m.getName()))
            return answers.get(m.getName());
        switch (m.getName()) {
        case "getPrefixedName":
            return args[0] == null || "".equals(args[0]) ? args[1] : args[0] + ":" + args[1];
        case "hashCode":
            return System.identityHashCode(p);
        case "equals":
            return p == args[0];
        case "toString":
            return "proxy";
        default:
            Class<?> t = m.getReturnType();
            if (t == boolean.class)
                return Boolean.FALSE;
            if (t == int.class || t == long.class || t == short.class)
                return 0;
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> type, Map<String, Object> answers)
    {
        return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
            (p, m, args) -> answer(p, m, args, answers));
    }

    /** The runtime's node type of that number makes nodes of that class */
    public void type(int typeNumber, Class<?> nodeClass)
    {
        BaseTypeNode type = new BaseTypeNode(runtime, typeNumber, nodeClass.getSimpleName());
        type.setNodeClass(nodeClass);
        _types.put(typeNumber, type);
    }

    /** A new element under the parent (none for a root) */
    public ElemNode elem(ElemNode parent, String name)
    {
        ElemNode e = new ElemNode(_elemType);
        e.setNameNoCheck(name);
        e.setStructNode(struct);
        if (parent != null)
            parent.add(e);
        else
            struct.setRootElem(e);
        return e;
    }

    /**
     * Reads the text with the representation's reader for the root element and writes what it
     * read with its writer. For a representation of bytes, each char of the text is a byte.
     *
     * @return the text (or bytes) written
     * @throws AssertionError when reading or writing reported an error
     */
    public String readAndWrite(RepRuntime rep, ElemNode root, String text) throws Exception
    {
        ioAnswers.put("getRepRuntime", rep);
        XMLReader reader = rep.getReader(status, ec, io, root);
        Serializer writer = rep.getWriter(null, ec, io, root);
        reader.setContentHandler(writer.asContentHandler());
        if (rep.isUseBinaryStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writer.setResult(new StreamResult(out));
            reader.parse(new InputSource(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1))));
            checkStatus();
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        }
        StringWriter out = new StringWriter();
        writer.setResult(new StreamResult(out));
        reader.parse(new InputSource(new StringReader(text)));
        checkStatus();
        return out.toString();
    }

    private void checkStatus()
    {
        if (status.getOverallSeverity() >= 4)
            throw new AssertionError(status.toString());
    }
}
