/*
 * Compiles generated XQuery against one shared Saxon configuration and runs it over input stored
 * as a tiny tree. The calls go in order: compile sets or clears the compiled query on the compile
 * context, storeInput fills a Storage, and executeQuery reads both; if compiling failed,
 * executeQuery returns without running. Java classes become callable by registering their public
 * static methods on the shared configuration, tracked by class name so that each class is
 * registered once. The static helpers convert query arguments into Java parameter types and
 * convert the return values back into Saxon sequences.
 */
package com.valtano.transform.runtime.xquery.saxon9;

import com.valtano.base.LoggerSupport;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.ExecutionContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.base.xquery.XQueryAbstractAdaptor;
import com.valtano.transform.runtime.MapExecutionContextImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.utillog.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.FeatureKeys;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Adaptor to Saxon-HE 9, the default query engine. The generated queries call the public static
 * methods of Java classes through the namespace "java:" followed by the class name; Saxon-HE has
 * no reflexive extension functions, so each such method is registered as an integrated extension
 * function: the support classes added with addRuntimeSupportClass when added, any other class when
 * a query declaring its namespace is compiled. The input is built into a tiny tree, which is the
 * context item of the query; the output goes to the adaptor result of the map execution (or the
 * result of the execution context).
 */
public class Saxon9AdaptorImpl
    extends XQueryAbstractAdaptor
{
    private static final Log     _log           = LoggerSupport.makeLogger();

    /** URI prefix of the namespaces of Java extension functions */
    public static final String   JAVA_URI_PREFIX = "java:";

    /**
     * Matches a java: namespace URI in single or double quotes and captures the class name. For
     * declare namespace u = 'java:com.x.Util'; group 1 is com.x.Util. The name must start with a
     * letter, underscore or dollar, and after that it may also hold digits and dots.
     */
    private static final Pattern JAVA_NAMESPACE = Pattern
        .compile("[\"']" + JAVA_URI_PREFIX + "([\\p{L}_$][\\p{L}\\p{N}_$.]*)[\"']");

    /**
     * Shared by every compile, execution and storage of this adaptor; functions registered on it
     * stay available to every query compiled later.
     */
    protected final Configuration _config;

    // Names of the classes whose methods are registered
    protected final Set<String>   _registeredClasses = new HashSet<String>();

    public Saxon9AdaptorImpl()
    {
        _config = new Configuration();
    }

    public Configuration getConfiguration()
    {
        return _config;
    }

    /**
     * Storage of the input: the SAX events sent to the content handler build a tiny tree.
     */
    public class Storage
        implements RuntimeAdaptorStorage
    {
        /**
         * Builds the document from the events that the content handler passes on; getDocument
         * reads its root once the input has ended.
         */
        protected final TinyBuilder             _builder;

        protected final ReceivingContentHandler _contentHandler;

        public Storage()
        {
            _builder = new TinyBuilder(_config.makePipelineConfiguration());
            _contentHandler = new ReceivingContentHandler();
            // The handler shares the builder's pipeline configuration and sends its events to the
            // builder, so each SAX event becomes part of the tiny tree.
            _contentHandler.setPipelineConfiguration(_builder.getPipelineConfiguration());
            _contentHandler.setReceiver(_builder);
        }

        public ContentHandler getContentHandler()
        {
            return _contentHandler;
        }

        /**
         * @return the document built, null if no document was stored
         */
        public NodeInfo getDocument()
        {
            return _builder.getCurrentRoot();
        }
    }

    @Override
    public void addRuntimeSupportClass(Class<?> cls)
    {
        super.addRuntimeSupportClass(cls);
        // Registered at once, so the class's functions are in the configuration whichever query is
        // compiled next.
        registerClass(cls);
    }

    /**
     * Registers each public static method of the class as an extension function in the namespace
     * "java:" followed by the class name; methods of the same name are one function.
     */
    protected synchronized void registerClass(Class<?> cls)
    {
        // Set.add returns false for a name already present, so a second call for the same class,
        // made directly or from a query scan, returns before registering anything again; the
        // method is synchronized, so two threads cannot both pass this check.
        if (!_registeredClasses.add(cls.getName()))
            return;

        // Groups the static methods by name, keeping the order in which getMethods returns them;
        // getMethods gives only public methods, inherited ones included. The overloads of one name
        // go into one list and become one function.
        Map<String, List<Method>> byName = new LinkedHashMap<String, List<Method>>();
        for (Method m : cls.getMethods())
        {
            if (!Modifier.isStatic(m.getModifiers()))
                continue;
            List<Method> methods = byName.get(m.getName());
            if (methods == null)
            {
                methods = new ArrayList<Method>();
                byName.put(m.getName(), methods);
            }
            methods.add(m);
        }

        // For class com.x.Util with static methods add(int,int) and add(int,int,int), this makes
        // one function add in namespace java:com.x.Util that takes two or three arguments.
        String uri = JAVA_URI_PREFIX + cls.getName();
        for (Map.Entry<String, List<Method>> entry : byName.entrySet())
        {
            _config.registerExtensionFunction(new JavaFunction(uri, entry.getKey(),
                entry.getValue()));
        }

        if (_log.isDebugEnabled())
            _log.debug("Registered extension functions of: " + cls.getName());
    }

    /**
     * Registers the classes named by the "java:" namespaces of the query that are not registered
     * yet. A class that cannot be loaded is left to Saxon, which reports its functions unknown.
     */
    protected void registerQueryClasses(String queryString)
    {
        // Every match is handled, so a query declaring several java: namespaces registers each of
        // their classes; names already registered are skipped without being loaded.
        Matcher m = JAVA_NAMESPACE.matcher(queryString);
        while (m.find())
        {
            String className = m.group(1);
            if (_registeredClasses.contains(className))
                continue;
            try
            {
                // registerClass repeats the name check under its lock, so two threads registering
                // the same class still register it once.
                registerClass(loadClass(className));
            }
            catch (ClassNotFoundException ex)
            {
                if (_log.isDebugEnabled())
                    _log.debug("Extension class not found: " + className);
            }
        }
    }

    protected Class<?> loadClass(String className)
        throws ClassNotFoundException
    {
        // The context class loader is tried first, and a class it cannot find falls back to the
        // adaptor's own loader; Class.forName with true also initializes the class.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null)
        {
            try
            {
                return Class.forName(className, true, cl);
            }
            catch (ClassNotFoundException ex)
            {
                // Try our own loader below
            }
        }
        return Class.forName(className, true, getClass().getClassLoader());
    }

    @Override
    public CompileContext createCompileContext(ExecutionContext ec)
    {
        // The plain base context holds all that this adaptor uses: the query string and the
        // compiled expression.
        return new CompileContext(ec);
    }

    @Override
    public void compile(CompileContext cc, ExecutionContext ec, String queryString,
        ErrorListener errorListener)
    {
        cc.setQueryString(queryString);
        // Cleared first, so a failed compile leaves null, which executeQuery takes to mean not
        // compiled, rather than leaving an earlier query in place.
        cc.setCompiledQuery(null);

        // Must come before compiling, since Saxon resolves the java: function calls while it
        // compiles.
        registerQueryClasses(queryString);

        StaticQueryContext sqc = _config.newStaticQueryContext();
        sqc.setErrorListener(errorListener);
        try
        {
            // The optimization level is a property of the shared configuration, so setting it and
            // compiling happen under one lock; otherwise another thread could change the level
            // between the two steps. The level is 10 with optimizing on and 0 with it off.
            synchronized (_config)
            {
                _config.setConfigurationProperty(FeatureKeys.OPTIMIZATION_LEVEL,
                    Integer.valueOf(isOptimize() ? 10 : 0));
                cc.setCompiledQuery(sqc.compileQuery(queryString));
            }
        }
        catch (XPathException ex)
        {
            // The compile error goes to the listener and the compiled query stays null.
            report(errorListener, ex);
        }
    }

    @Override
    public RuntimeAdaptorStorage getStorage(CompileContext cc)
    {
        // Each call returns a new, empty builder; the compile context is not used.
        return new Storage();
    }

    /**
     * In a map execution the input is parsed by the map's input reader, which runs the query when
     * the input ends; otherwise the source of the execution context is copied into the storage.
     */
    @Override
    public RuntimeAdaptorStorage storeInput(ExecutionContext ec, CompileContext cc,
        RuntimeAdaptorStorage storage)
        throws Exception
    {
        // When no storage is passed in a new one is made, so the caller must use the storage
        // returned.
        if (storage == null)
            storage = getStorage(cc);

        if (ec instanceof MapExecutionContextImpl)
        {
            ((MapExecutionContextImpl)ec).parseDocument(storage.getContentHandler(),
                storage);
        }
        else
        {
            Source source = ec.getSource();
            if (source != null)
            {
                // newTransformer with no stylesheet is an identity transform, which replays the
                // source as SAX events into the builder. With no source the storage stays empty
                // and getDocument returns null.
                getTransformerFactory().newTransformer().transform(source,
                    new SAXResult(storage.getContentHandler()));
            }
        }
        return storage;
    }

    @Override
    public void executeQuery(ExecutionContext ec, CompileContext cc,
        RuntimeAdaptorStorage storage, ErrorListener errorListener)
        throws Exception
    {
        XQueryExpression exp = (XQueryExpression)cc.getCompiledQuery();
        // Not compiled: the errors were reported when compiling
        if (exp == null)
            return;

        DynamicQueryContext dqc = new DynamicQueryContext(_config);
        dqc.setErrorListener(errorListener);
        // A storage of another type, or one holding no document, leaves the context item unset.
        if (storage instanceof Storage)
        {
            NodeInfo doc = ((Storage)storage).getDocument();
            if (doc != null)
                dqc.setContextItem(doc);
        }

        // The result is chosen in this order: the adaptor result of a map execution, then the
        // result of the execution context, then a handler that discards all output.
        Result result = null;
        if (ec instanceof MapExecutionContextInternal)
            result = ((MapExecutionContextInternal)ec).getAdaptorResult();
        if (result == null)
            result = ec.getResult();
        // The query runs for its calls only
        if (result == null)
            result = new SAXResult(new DefaultHandler());

        try
        {
            // Empty properties leave the output options at Saxon's defaults.
            exp.run(dqc, result, new Properties());
        }
        catch (XPathException ex)
        {
            // Errors at run time go to the listener and are not rethrown to the caller.
            report(errorListener, ex);
        }
    }

    /**
     * Gives the error to the listener unless Saxon did already.
     */
    protected void report(ErrorListener errorListener, XPathException ex)
    {
        // hasBeenReported keeps the listener from being told the same error twice; when there is
        // no listener the error is not passed on.
        if (ex.hasBeenReported() || errorListener == null)
            return;
        try
        {
            errorListener.fatalError(ex);
        }
        catch (TransformerException ex2)
        {
            // A listener that throws is only logged, so reporting never ends the compile or the
            // run.
            _log.debug("Error listener failed", ex2);
        }
    }

    @Override
    public TransformerFactory getTransformerFactory()
    {
        // A new factory on each call, but built on the shared configuration, so it uses the same
        // settings and registered functions.
        return new TransformerFactoryImpl(_config);
    }

    @Override
    public String getVersionWarningFeatureKey()
    {
        return FeatureKeys.VERSION_WARNING;
    }

    @Override
    public String valueToString(Object obj)
    {
        // Items are joined by one space: the sequence 1, 'a', 2 gives 1 a 2. The separator test is
        // on the buffer length, so an item with an empty string value adds no space before the
        // next one. If iterating fails, the object's own toString is used.
        if (obj == null)
            return "null";
        if (obj instanceof Sequence)
        {
            try
            {
                StringBuffer sb = new StringBuffer();
                SequenceIterator it = ((Sequence)obj).iterate();
                Item item;
                while ((item = it.next()) != null)
                {
                    if (sb.length() > 0)
                        sb.append(' ');
                    sb.append(item.getStringValue());
                }
                return sb.toString();
            }
            catch (XPathException ex)
            {
                return obj.toString();
            }
        }
        return obj.toString();
    }

    @Override
    public List sequenceToList(Object obj)
    {
        // A Java list is returned as it is, not copied; null gives an empty list, and any other
        // value that is not a sequence gives a list of one element.
        if (obj instanceof List)
            return (List)obj;
        List<Object> list = new ArrayList<Object>();
        if (obj == null)
            return list;
        if (!(obj instanceof Sequence))
        {
            list.add(obj);
            return list;
        }
        try
        {
            SequenceIterator it = ((Sequence)obj).iterate();
            Item item;
            while ((item = it.next()) != null)
                list.add(itemToJava(item));
        }
        catch (XPathException ex)
        {
            // The error is rethrown unchecked, since this method declares no checked exceptions.
            throw new IllegalArgumentException(ex);
        }
        return list;
    }

    // ================================================================
    // Conversion between Saxon values and Java values

    /**
     * Atomic values become String, Long, BigInteger, BigDecimal, Double, Float, Boolean or byte[];
     * nodes stay nodes; wrapped Java objects are unwrapped.
     */
    static Object itemToJava(Item item)
        throws XPathException
    {
        // Order matters: Int64Value is tested before IntegerValue, so integers that fit in a long
        // become Long and only larger ones become BigInteger. Any item type not matched here, such
        // as a date, becomes its string value.
        if (item instanceof ObjectValue)
            return ((ObjectValue)item).getObject();
        if (item instanceof NodeInfo)
            return item;
        if (item instanceof BooleanValue)
            return Boolean.valueOf(((BooleanValue)item).getBooleanValue());
        if (item instanceof Int64Value)
            return Long.valueOf(((Int64Value)item).longValue());
        if (item instanceof IntegerValue)
            return ((IntegerValue)item).asBigInteger();
        if (item instanceof DecimalValue)
            return ((DecimalValue)item).getDecimalValue();
        if (item instanceof DoubleValue)
            return Double.valueOf(((DoubleValue)item).getDoubleValue());
        if (item instanceof FloatValue)
            return Float.valueOf((float)((FloatValue)item).getDoubleValue());
        if (item instanceof Base64BinaryValue)
            return ((Base64BinaryValue)item).getBinaryValue();
        if (item instanceof HexBinaryValue)
            return ((HexBinaryValue)item).getBinaryValue();
        return item.getStringValue();
    }

    /**
     * Reads the whole sequence into a list, so it can be counted and read more than once.
     */
    static List<Item> items(Sequence seq)
        throws XPathException
    {
        List<Item> items = new ArrayList<Item>();
        SequenceIterator it = seq.iterate();
        Item item;
        while ((item = it.next()) != null)
            items.add(item);
        return items;
    }

    /**
     * An empty sequence gives null, one item gives its string value, and several items give their
     * values joined by one space, as in valueToString.
     */
    static String stringValue(List<Item> items)
    {
        if (items.isEmpty())
            return null;
        if (items.size() == 1)
            return items.get(0).getStringValue();
        StringBuffer sb = new StringBuffer();
        for (Item item : items)
        {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(item.getStringValue());
        }
        return sb.toString();
    }

    /**
     * Converts an argument to the type of the method parameter.
     */
    static Object toJava(Sequence arg, Class<?> type)
        throws XPathException
    {
        List<Item> items = items(arg);
        Item first = items.isEmpty() ? null : items.get(0);

        // String is tested first, so a String parameter receives all the items joined together,
        // and an empty argument passes null.
        if (type == String.class)
            return stringValue(items);
        // A List subtype or a Collection parameter receives an ArrayList of the items converted by
        // itemToJava.
        if (List.class.isAssignableFrom(type) || type == Collection.class)
        {
            List<Object> list = new ArrayList<Object>();
            for (Item item : items)
                list.add(itemToJava(item));
            return list;
        }
        if (type == String[].class)
        {
            String[] strs = new String[items.size()];
            for (int i = 0; i < strs.length; i++)
                strs[i] = items.get(i).getStringValue();
            return strs;
        }
        // An empty argument gives null for Boolean and false for boolean. A non-boolean item
        // counts as true only if its trimmed string is exactly true or 1, so yes or TRUE give
        // false.
        if (type == boolean.class || type == Boolean.class)
        {
            if (first == null)
                return type == Boolean.class ? null : Boolean.FALSE;
            if (first instanceof BooleanValue)
                return Boolean.valueOf(((BooleanValue)first).getBooleanValue());
            String s = first.getStringValue().trim();
            return Boolean.valueOf(s.equals("true") || s.equals("1"));
        }
        // All remaining primitives, char among them, and all Number subclasses are converted from
        // the first item only; later items are ignored.
        if (type.isPrimitive() || Number.class.isAssignableFrom(type))
            return toNumber(first, type);
        // Binary items give their bytes; any other item gives its string value encoded as UTF-8.
        if (type == byte[].class)
        {
            if (first == null)
                return null;
            if (first instanceof Base64BinaryValue)
                return ((Base64BinaryValue)first).getBinaryValue();
            if (first instanceof HexBinaryValue)
                return ((HexBinaryValue)first).getBinaryValue();
            return first.getStringValue().getBytes(StandardCharsets.UTF_8);
        }
        // Object or another class: the value itself
        if (items.isEmpty())
            return null;
        // An empty argument has already given null here. A wrapped Java object is unwrapped; a
        // node, or any item for a parameter type other than Object, is passed as the item itself;
        // for Object the item becomes a Java value. If the result does not fit the type, the Java
        // value is used instead, and Method.invoke rejects it if that does not fit either.
        if (items.size() == 1)
        {
            Object obj = first instanceof ObjectValue ? ((ObjectValue)first).getObject()
                : first instanceof NodeInfo || type != Object.class ? first
                    : itemToJava(first);
            if (obj != null && !type.isInstance(obj))
                obj = itemToJava(first);
            return obj;
        }
        // Several items for such a parameter are passed as one Saxon sequence.
        return new SequenceExtent(items);
    }

    static Object toNumber(Item item, Class<?> type)
        throws XPathException
    {
        // An empty argument gives null for a wrapper type and zero for a primitive, so an int
        // parameter receives 0.
        if (item == null)
        {
            if (!type.isPrimitive())
                return null;
            item = Int64Value.makeIntegerValue(0);
        }
        BigDecimal dec;
        // Numeric items go straight to double or float; for other types they, like string items,
        // pass through a BigDecimal.
        if (item instanceof NumericValue)
        {
            NumericValue nv = (NumericValue)item;
            if (type == double.class || type == Double.class)
                return Double.valueOf(nv.getDoubleValue());
            if (type == float.class || type == Float.class)
                return Float.valueOf((float)nv.getDoubleValue());
            dec = nv.getDecimalValue();
        }
        else
        {
            // For a string item, new BigDecimal and the valueOf calls throw NumberFormatException
            // on text that is not a number.
            String s = item.getStringValue().trim();
            // A char takes the first character of the untrimmed string; an empty string makes
            // charAt throw.
            if (type == char.class)
                return Character.valueOf(item.getStringValue().charAt(0));
            if (type == double.class || type == Double.class)
                return Double.valueOf(s);
            if (type == float.class || type == Float.class)
                return Float.valueOf(s);
            dec = new BigDecimal(s);
        }
        // Narrowing follows BigDecimal: the fraction is dropped and high bits are lost, so 3.9
        // gives int 3 and 300 gives byte 44.
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(dec.intValue());
        if (type == long.class || type == Long.class)
            return Long.valueOf(dec.longValue());
        if (type == short.class || type == Short.class)
            return Short.valueOf(dec.shortValue());
        if (type == byte.class || type == Byte.class)
            return Byte.valueOf(dec.byteValue());
        if (type == BigInteger.class)
            return dec.toBigInteger();
        // A numeric item for a char parameter takes the first character of its string value, so 7
        // gives the character 7.
        if (type == char.class)
            return Character.valueOf(item.getStringValue().charAt(0));
        // For BigDecimal, Number and any remaining type the decimal itself is returned.
        return dec;
    }

    /**
     * Converts the value returned by a method to a Saxon value.
     */
    static Sequence toSaxon(Object obj)
        throws XPathException
    {
        // Java null becomes the empty sequence; a Saxon sequence is returned unchanged.
        if (obj == null)
            return EmptySequence.getInstance();
        if (obj instanceof Sequence)
            return (Sequence)obj;
        // Collections and object arrays are flattened: each element is converted and its items
        // added in order, so a list holding a list of 1 and 2 followed by 3 gives the sequence 1,
        // 2, 3, and null elements add nothing. Primitive arrays other than byte[] are not
        // Object[], so toItem wraps them whole.
        if (obj instanceof Collection || obj instanceof Object[])
        {
            Collection<?> coll = obj instanceof Collection ? (Collection<?>)obj
                : java.util.Arrays.asList((Object[])obj);
            List<Item> items = new ArrayList<Item>();
            for (Object o : coll)
                items.addAll(items(toSaxon(o)));
            return new SequenceExtent(items);
        }
        return toItem(obj);
    }

    static Item toItem(Object obj)
    {
        // A Character becomes a string of one character, and every fixed-size integer type becomes
        // an Int64Value.
        if (obj instanceof String || obj instanceof Character)
            return new StringValue(obj.toString());
        if (obj instanceof Boolean)
            return BooleanValue.get(((Boolean)obj).booleanValue());
        if (obj instanceof Long || obj instanceof Integer || obj instanceof Short
            || obj instanceof Byte)
            return Int64Value.makeIntegerValue(((Number)obj).longValue());
        if (obj instanceof BigInteger)
            return IntegerValue.makeIntegerValue((BigInteger)obj);
        if (obj instanceof BigDecimal)
            return new DecimalValue((BigDecimal)obj);
        if (obj instanceof Double)
            return new DoubleValue(((Double)obj).doubleValue());
        if (obj instanceof Float)
            return new FloatValue(((Float)obj).floatValue());
        // A byte[] becomes base64Binary, an Item passes through, and any other object is wrapped
        // in an ObjectValue, which itemToJava unwraps when it comes back as an argument.
        if (obj instanceof byte[])
            return new Base64BinaryValue((byte[])obj);
        if (obj instanceof Item)
            return (Item)obj;
        return new ObjectValue<Object>(obj);
    }

    /**
     * The public static methods of one name of a Java class, called as one extension function; the
     * method is chosen by the number of arguments.
     */
    static class JavaFunction
        extends ExtensionFunctionDefinition
    {
        final StructuredQName _name;

        final List<Method>    _methods;

        final int             _minArgs;

        final int             _maxArgs;

        JavaFunction(String uri, String name, List<Method> methods)
        {
            // An empty prefix; the namespace is java: followed by the class name.
            _name = new StructuredQName("", uri, name);
            _methods = methods;
            // The range runs from the fewest to the most parameters among the overloads; Saxon
            // checks the argument count of each call against it.
            int min = Integer.MAX_VALUE;
            int max = 0;
            for (Method m : methods)
            {
                min = Math.min(min, m.getParameterTypes().length);
                max = Math.max(max, m.getParameterTypes().length);
            }
            _minArgs = min;
            _maxArgs = max;
        }

        @Override
        public StructuredQName getFunctionQName()
        {
            return _name;
        }

        @Override
        public int getMinimumNumberOfArguments()
        {
            return _minArgs;
        }

        @Override
        public int getMaximumNumberOfArguments()
        {
            return _maxArgs;
        }

        @Override
        public SequenceType[] getArgumentTypes()
        {
            // Every argument position accepts any sequence; conversion to the Java type happens in
            // call.
            SequenceType[] types = new SequenceType[_maxArgs];
            java.util.Arrays.fill(types, SequenceType.ANY_SEQUENCE);
            return types;
        }

        @Override
        public SequenceType getResultType(SequenceType[] suppliedArgumentTypes)
        {
            // Any result is allowed, since toSaxon may return nothing, one item or many.
            return SequenceType.ANY_SEQUENCE;
        }

        /**
         * The methods record and read state of the execution, so calls are neither moved nor
         * dropped.
         */
        @Override
        public boolean hasSideEffects()
        {
            return true;
        }

        @Override
        public ExtensionFunctionCall makeCallExpression()
        {
            return new ExtensionFunctionCall()
            {
                @Override
                public Sequence call(XPathContext context, Sequence[] arguments)
                    throws XPathException
                {
                    Method method = null;
                    // The method is chosen by argument count alone: the first in the list with as
                    // many parameters as there are arguments.
                    for (Method m : _methods)
                    {
                        if (m.getParameterTypes().length == arguments.length)
                        {
                            method = m;
                            break;
                        }
                    }
                    // Reached when the count falls inside the range but no overload has exactly
                    // that many parameters, for example 2 arguments against overloads of 1 and 3.
                    if (method == null)
                        throw new XPathException("No method " + _name.getLocalPart()
                            + " with " + arguments.length + " arguments in "
                            + _name.getURI());

                    Class<?>[] types = method.getParameterTypes();
                    Object[] args = new Object[arguments.length];
                    // Each argument is converted to the declared type of the parameter at its
                    // position.
                    for (int i = 0; i < args.length; i++)
                        args[i] = toJava(arguments[i], types[i]);
                    try
                    {
                        // Static methods are invoked with a null target; a void method returns
                        // null, which becomes the empty sequence.
                        return toSaxon(method.invoke(null, args));
                    }
                    catch (InvocationTargetException ex)
                    {
                        // An XPathException thrown by the method passes through unchanged; any
                        // other exception is wrapped with the function name and keeps its cause.
                        Throwable cause = ex.getCause();
                        if (cause instanceof XPathException)
                            throw (XPathException)cause;
                        throw new XPathException(_name.getLocalPart() + ": " + cause, cause);
                    }
                    catch (IllegalAccessException ex)
                    {
                        throw new XPathException(ex);
                    }
                }
            };
        }
    }
}
