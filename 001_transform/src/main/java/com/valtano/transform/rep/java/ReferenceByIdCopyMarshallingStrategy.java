package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.DataHolder;
import com.thoughtworks.xstream.core.ReferenceByIdMarshallingStrategy;
import com.thoughtworks.xstream.core.ReferenceByIdUnmarshaller;
import com.thoughtworks.xstream.core.TreeMarshaller;
import com.thoughtworks.xstream.core.TreeUnmarshaller;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.ReaderWrapper;
import com.thoughtworks.xstream.io.WriterWrapper;
import com.thoughtworks.xstream.mapper.Mapper;
import com.valtano.transform.external.xstream.core.ConversionExceptionHandler;

/**
 * Reads id references (id and reference attributes) like XStream's ReferenceByIdMarshallingStrategy,
 * but writes an object referenced more than once as a copy each time, since a struct has no
 * references: the written tree holds every value in place. An object that contains itself
 * (a cycle) cannot be copied and fails with XStream's circular reference error.
 * <p>
 * When the OaklandXmlFriendlyMapper of the XStream has a forced root name, the root element gets
 * that name, and the class of the object goes in its class attribute.
 * <p>
 * With an exception handler, a value inside the object that cannot be converted while
 * unmarshalling is given to the handler and left null, and the unmarshalling goes on with the next
 * value; the root object failing still fails the whole.
 */
public class ReferenceByIdCopyMarshallingStrategy extends ReferenceByIdMarshallingStrategy
{
    private Object                     _handlerContext;
    private ConversionExceptionHandler _exceptionHandler;

    public ReferenceByIdCopyMarshallingStrategy()
    {
    }

    /**
     * @param context passed back to the handler with each failure
     */
    public void setExceptionHandler(Object context, ConversionExceptionHandler exceptionHandler)
    {
        _handlerContext = context;
        _exceptionHandler = exceptionHandler;
    }

    @Override
    protected TreeUnmarshaller createUnmarshallingContext(Object root,
        HierarchicalStreamReader reader, ConverterLookup converterLookup, Mapper mapper)
    {
        if (_exceptionHandler == null) {
            return super.createUnmarshallingContext(root, reader, converterLookup, mapper);
        }
        final LevelReader levelReader = new LevelReader(reader);
        return new ReferenceByIdUnmarshaller(root, levelReader, converterLookup, mapper)
        {
            private int _depth;

            @Override
            protected Object convert(Object parent, Class type, Converter converter)
            {
                final int level = levelReader._level;
                _depth++;
                try {
                    return super.convert(parent, type, converter);
                }
                catch (ConversionException e) {
                    if (_depth == 1) {
                        throw e;
                    }
                    // Back to the value's own element, out of any child the converter moved into,
                    // so that the parent's moveUp leaves that element
                    while (levelReader._level > level) {
                        levelReader.moveUp();
                    }
                    _exceptionHandler.handle(_handlerContext, e);
                    return null;
                }
                finally {
                    _depth--;
                }
            }
        };
    }

    @Override
    protected TreeMarshaller createMarshallingContext(HierarchicalStreamWriter writer,
        ConverterLookup converterLookup, final Mapper mapper)
    {
        return new TreeMarshaller(writer, converterLookup, mapper)
        {
            @Override
            public void start(Object item, DataHolder dataHolder)
            {
                Mapper friendly = mapper.lookupMapperOfType(OaklandXmlFriendlyMapper.class);
                String rootName = friendly == null ? null
                    : ((OaklandXmlFriendlyMapper)friendly).getForceRootName();
                if (rootName != null && item != null) {
                    writer = new ForcedRootWriter(writer, rootName, mapper.aliasForSystemAttribute("class"),
                        mapper.serializedClass(item.getClass()));
                }
                super.start(item, dataHolder);
            }
        };
    }

    /**
     * Counts the levels moved down from the node it starts on.
     */
    private static class LevelReader extends ReaderWrapper
    {
        private int _level;

        LevelReader(HierarchicalStreamReader wrapped)
        {
            super(wrapped);
        }

        @Override
        public void moveDown()
        {
            super.moveDown();
            _level++;
        }

        @Override
        public void moveUp()
        {
            super.moveUp();
            _level--;
        }
    }

    /**
     * Renames the first node started (the root) and gives it the class attribute.
     */
    private static class ForcedRootWriter extends WriterWrapper
    {
        private final String _rootName;
        private final String _classAttribute;
        private final String _className;
        private boolean      _rootStarted;

        ForcedRootWriter(HierarchicalStreamWriter wrapped, String rootName, String classAttribute,
            String className)
        {
            super(wrapped);
            _rootName = rootName;
            _classAttribute = classAttribute == null ? "class" : classAttribute;
            _className = className;
        }

        @Override
        public void startNode(String name)
        {
            if (_rootStarted) {
                super.startNode(name);
                return;
            }
            _rootStarted = true;
            super.startNode(_rootName);
            super.addAttribute(_classAttribute, _className);
        }

        @Override
        public void startNode(String name, Class clazz)
        {
            if (_rootStarted) {
                super.startNode(name, clazz);
                return;
            }
            _rootStarted = true;
            super.startNode(_rootName, clazz);
            super.addAttribute(_classAttribute, _className);
        }
    }
}
