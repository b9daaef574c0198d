package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.DataHolder;
import com.thoughtworks.xstream.core.ReferenceByIdMarshallingStrategy;
import com.thoughtworks.xstream.core.TreeMarshaller;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.WriterWrapper;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Reads id references (id and reference attributes) like XStream's ReferenceByIdMarshallingStrategy,
 * but writes an object referenced more than once as a copy each time, since a struct has no
 * references: the written tree holds every value in place. An object that contains itself
 * (a cycle) cannot be copied and fails with XStream's circular reference error.
 * <p>
 * When the OaklandXmlFriendlyMapper of the XStream has a forced root name, the root element gets
 * that name, and the class of the object goes in its class attribute.
 */
public class ReferenceByIdCopyMarshallingStrategy extends ReferenceByIdMarshallingStrategy
{
    public ReferenceByIdCopyMarshallingStrategy()
    {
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
