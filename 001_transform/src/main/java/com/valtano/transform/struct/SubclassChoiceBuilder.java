package com.valtano.transform.struct;

import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

import java.util.Map;
import java.util.Set;

/**
 * Builds the Struct to represent subclasses via a dynamic schema chioce.
 */
public class SubclassChoiceBuilder
{
    private static final Log _log = LoggerSupport
                                      .makeLogger();

    /**
     * Adds subclass choices to a set of elements.
     * 
     * @param elems
     *          the set of elements to add the choice for
     * @param subclassMap
     *          the map from StructNode to a Set of the StructNodes that are the
     *          subclasses of StructNode
     * @param structToElemNameMap
     *          A map from structNode to the name that will be used in the tag to
     *          indicate that subclass
     */
    public static void addSubclassChoices(
        Set<ElemNode> elems,
        Map<StructNode, Set> subclassMap,
        Map<StructNode, String> structToElemNameMap) {

        if (_log.isDebugEnabled()) {
            _log.debug("addSubclassChoices: " + elems + " subclassMap: " //$NON-NLS-1$ //$NON-NLS-2$
                + subclassMap);
        }

        // Elements whose inherited struct has no entry in the map are left untouched.
        for (ElemNode elem : elems) {
            Set<StructNode> set = subclassMap.get(elem.getInheritsFrom());
            if (set == null) {
                continue;
            }

            // Existing children and the inheritance link are dropped and the element becomes group
            // type 2, holding one child per subclass.
            elem.nodeDeleteAllChildren(null);
            elem.setInheritsFrom(null);
            elem.setGroupType(2);

            for (StructNode sn : set) {
                // Each new child is created with the same node type as the element and inherits
                // from one subclass struct, named from structToElemNameMap.
                ElemNode newElem = (ElemNode) (elem.getBaseTypeNode()).createNode();
                newElem.setStructNode(elem.getStructNode());
                newElem.setName(structToElemNameMap.get(sn));
                newElem.setInheritsFromCopyRule(28);
                newElem.setInheritsFrom(sn);
                elem.insert(newElem, elem.getChildCount());
            }
            // Marked modified and saved once per element, after all its subclass children are
            // inserted.
            elem.modified(0);
            elem.getStructNode().uiSave();
        }
    }
}
