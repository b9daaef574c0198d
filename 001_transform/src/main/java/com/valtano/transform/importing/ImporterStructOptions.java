package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.struct.ElemNode;

import org.xml.sax.Attributes;

/**
 * The options of an import, given as attributes of the Import element of an importer struct's
 * output.
 */
public class ImporterStructOptions
{
    /**
     * When children are added to an element found by key: true keeps the existing children named
     * among the added ones (updating them) and removes only the others; false removes all the
     * existing children before adding.
     */
    public static final String DELETE_ALL_BUT_ADDED = "deleteAllButAdded";

    /**
     * Every name listed here is added to each Import element by addOptionElements. The constructor
     * must read any new one itself.
     */
    public static final String OPTIONS[]           = { DELETE_ALL_BUT_ADDED };

    public boolean             _deleteAllButAdded;

    public ImporterStructOptions(Attributes attributes)
    {
        // With null attributes, every option keeps its default of false.
        if (attributes != null)
        {
            // A missing attribute, or any value other than "true" in any case, gives false.
            _deleteAllButAdded = Boolean.parseBoolean(attributes.getValue(DELETE_ALL_BUT_ADDED));
        }
    }

    /**
     * Adds the options as attributes of the Import element of an importer struct.
     */
    public static void addOptionElements(ElemNode importElem)
    {
        BaseTypeNode nodeType = importElem.getBaseTypeNode();
        for (String option : OPTIONS)
        {
            ElemNode optionElem = (ElemNode)nodeType.createNode();
            optionElem.setName(option);
            // Attribute
            optionElem.setElemType(ElemNode.ELEM_ATTRIBUTE);
            // Each option is appended after the Import element's existing children.
            optionElem.nodeInsert(importElem, null, -1);
        }
    }
}
