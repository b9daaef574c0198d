package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

/**
 * The outermost mapper of the Java representation. Class names become element names that XML
 * accepts (the '$' of an inner class becomes "-", and back), and a root name can be forced: the
 * root element of a struct whose root is a flattened subclass has the struct's name, whatever the
 * class of the object (the class goes in the class attribute, see
 * ReferenceByIdCopyMarshallingStrategy).
 */
public class OaklandXmlFriendlyMapper extends MapperWrapper
{
    private static final char   INNER_CLASS_SEPARATOR = '$';
    private static final String INNER_CLASS_XML       = "-";

    private String              _forceRootName;

    public OaklandXmlFriendlyMapper(Mapper wrapped)
    {
        super(wrapped);
    }

    /**
     * @param forceRootName the name of the root element, null to name it after the class
     */
    public void setForceRootName(String forceRootName)
    {
        _forceRootName = forceRootName;
    }

    public String getForceRootName()
    {
        return _forceRootName;
    }

    @Override
    public String serializedClass(Class type)
    {
        String name = super.serializedClass(type);
        // For example "Order$Line" becomes "Order-Line".
        return name == null ? null : name.replace(String.valueOf(INNER_CLASS_SEPARATOR), INNER_CLASS_XML);
    }

    @Override
    public Class realClass(String elementName)
    {
        // Greater than 0, not 0 or more, so a leading '-' is never taken for the separator.
        if (elementName != null && elementName.indexOf(INNER_CLASS_XML) > 0) {
            try {
                // Every '-' is replaced: "Order-Line" is first tried as "Order$Line", and if that
                // fails, as "Order-Line" itself.
                return super.realClass(elementName.replace(INNER_CLASS_XML, String.valueOf(INNER_CLASS_SEPARATOR)));
            }
            catch (RuntimeException e) {
                // Not an inner class: a '-' of the name itself
            }
        }
        return super.realClass(elementName);
    }
}
