package com.valtano.transform.rep.edi;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.DesignException;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces a run of Loop-HL siblings in a target structure with a copy of a template, carrying
 * over the children of the matching source loops.
 */
public class ApplyHlTemplate {

    private static final Log _log    = LoggerSupport.makeLogger();

    public static final String REPLACEMENT_ELEM = "Loop-HL";
    
    protected String _templateName;

    protected ApplyHlTemplate()
    {
    }

    // Point all nodes of the template to the target structure
    protected void fixupStructPointer(ElemNode node, StructNode targetStruct,  String templateName, String targetName)
    {
        if (_log.isDebugEnabled()) {
            _log.debug ("fixupStructPointer: " + node + " templateName: " + templateName + " targetName: " + targetName);
        }

        // Each node of the copied template is pointed at the target structure and then told it was
        // recreated, recursively through all children.
        node.setStructNode(targetStruct);
        node.recreated();

        int len = node.getChildCount();
        for (int i = 0; i < len; i++) {
            fixupStructPointer ((ElemNode)node.getChildAt(i), targetStruct, templateName, targetName);
        }
    }

    /** 
     * Applies a template to the structure, anchored at the element
     * found by the given path.
     */
    public static void applyHlTemplate(StructNode templateStruct, StructNode targetStruct,
            String targetAnchor) throws DesignException
    {

        ElemNode anchorElem;
        try {
            // Conditional validation is switched to allow only for the path lookup, and the
            // finally block restores it even if the lookup throws.
            ElemNode.startCondValidateAllow ();

            // Find the anchor node
            anchorElem = (ElemNode)targetStruct.getRootElem ().findChildByPath (targetAnchor);

        }
        finally {
            ElemNode.endCondValidateAllow ();
        }

        applyHlTemplate (templateStruct, targetStruct, anchorElem);
    }

    /**
     * Makes a copy of everyting under this node.
     * 
     * @param templateRoot node to copy
     * @param targetParent parent to insert the copy into, or null
     * @param index location for insert, -1 for end
     * @return the copy
     */
    protected static ElemNode cloneTemplate(ElemNode templateRoot, ElemNode targetParent, int index)
    {

        // Clone just the first node and insert it
        ElemNode cloned = (ElemNode)templateRoot.cloneNode(2);
        if (targetParent != null) {
            cloned.nodeInsert(targetParent, null, index);
        }

        int len = templateRoot.getChildCount();
        for (int i = 0; i < len; i++) {
            ElemNode child = (ElemNode)templateRoot.getChildAt(i);

            // This calls recursively and attaches to cloned node
            cloneTemplate(child, cloned, i);

        }

        return cloned;
    }

    protected String getHlTemplateQualifier (BaseNode hlLoopNode)
    {
        String name = hlLoopNode.getName ();
        // Names no longer than "Loop-HL" have no qualifier; "Loop-HL-XY" yields "XY", and a name
        // like "Loop-HLX" would make substring throw.
        if (name.length() <= REPLACEMENT_ELEM.length ()) {
            return null;
        }        
        return name.substring ("Loop-HL-".length ());
    }

    protected String getHlSourceQualifier (BaseNode hlLoopNode)
    {
        if (hlLoopNode.getChildCount () == 0) {
            return null;
        }
        
        BaseNode childNode = hlLoopNode.getChildAt (0);
        if (childNode.getChildCount () < 3) {
            return null;
        }
        
        // The qualifier is in the 3rd position 
        childNode = childNode.getChildAt (2);

        if (childNode.getChildCount () < 1) {
            return null;
        }

        // This pulls out the first qualifier - not
        // clear which one is the correct one if multiple
        childNode = childNode.getChildAt (0);
        
        return childNode.getName ();
    }

    /**
     * Walks forward from sourceRoot through consecutive Loop-HL siblings and returns the first
     * whose qualifier matches; a run ending at the last child makes getChildAt go past the end.
     */
    protected BaseNode findQualifiedSourceHL (BaseNode sourceRoot, String qualifier)
    {
        BaseNode sourceParent = sourceRoot.getParentBaseNode();
        int index = sourceParent.getIndex (sourceRoot);
        
        while (sourceRoot.getName ().equals (REPLACEMENT_ELEM)) {

            if (qualifier.equals (getHlSourceQualifier (sourceRoot))) {
                return sourceRoot;
            }
            
            sourceRoot = sourceParent.getChildAt (++index);
        }
 
        return null;
    }
    
    /** 
     * Fill in the HL positions in the template, in particular, copy
     * existing EDI elements into the new structure to maintain
     * important values.
     * 
     * @param targetRoot
     * @param sourceRoot
     */
    protected void insertExistingMembers (BaseNode targetRoot, BaseNode sourceRoot)
    {
        String hlQual = getHlTemplateQualifier (targetRoot);
        if (hlQual == null) {
            Util.impossible ("No qualifier found for:  " + targetRoot);
        }
        
        // Fix up the name, for the error checking later
        targetRoot.setName (REPLACEMENT_ELEM);

        BaseNode sourceNode = findQualifiedSourceHL (sourceRoot, hlQual);
        if (sourceNode == null) {
            Util.impossible ("No " + REPLACEMENT_ELEM + " found for qualifier: " + hlQual);
        }

        List<BaseNode> nodesToInsert = new ArrayList<BaseNode>();
        
        // Go from last to first so the order ends up alright
        // when inserted at the beginning
        for (int i = sourceNode.getChildCount () - 1; i >= 0; i--) {
            BaseNode child = sourceNode.getChildAt (i);
            nodesToInsert.add (child.cloneTree (2));
        }
        
        for (BaseNode node : nodesToInsert) {
            // The deleted flag is saved and restored around the insert so the insert cannot change
            // it.
            boolean deleted = node.isDeleted ();
            node.nodeInsert (targetRoot, null, 0);
            node.setDeleted (deleted);
        }

        // Now do the children
        int len = targetRoot.getChildCount ();
        // This recursion searches from the same sourceRoot, so nested template loops are matched
        // against the whole top-level run of source HL loops.
        for (int i = 0; i < len; i++) {
            BaseNode child = targetRoot.getChildAt (i);
            if (child.getName ().startsWith (REPLACEMENT_ELEM + "-")) {
                insertExistingMembers (child, sourceRoot);
            }
        }
               
    }
    
    /** 
     * Applies the HL template to part of the tree, replacing the
     * HL loops starting at the anchor element.
     */
    public static void applyHlTemplate(StructNode templateStruct, StructNode targetStruct,
            ElemNode targetAnchor) throws DesignException
    {

        if (_log.isDebugEnabled()) {
            _log.debug("applyHlTemplate: template: " + templateStruct
                + " target: " + targetStruct);
        }
        ApplyHlTemplate at = new ApplyHlTemplate();

        String templateName = templateStruct.getRootElem().getIdentifyingPath();

        // Clone the template
        ElemNode outElem = cloneTemplate(templateStruct.getRootElem(), null, -1);

        ElemNode targetParent = (ElemNode)targetAnchor.getParentBaseNode();
        int position = targetParent.getIndex(targetAnchor);

        // Copy the template into the target, right before the HL we are going to replace
        outElem.nodeInsert(targetParent, null, position);

        // TODO there needs to be a special path to take for the uninitialized node
        at.insertExistingMembers(outElem, targetAnchor);
        
        // Remove all the HL loops and replace them with the template
        List<BaseNode> deleteList = new ArrayList<BaseNode>();
        int len = targetParent.getChildCount ();
        // Collects every Loop-HL immediately after the template copy, and stops at the first
        // sibling with any other name.
        while (++position < len) {
            targetAnchor = (ElemNode)targetParent.getChildAt(position);
            if (!targetAnchor.getName ().equals (REPLACEMENT_ELEM)) {
                break;
            }
            deleteList.add(targetAnchor);
        }
        
        // Only remove them at this point so the indexes
        // don't change while looking
        for (BaseNode delNode : deleteList) {
            delNode.uiDelete ();
        }

        // The last argument is passed for logging only; fixupStructPointer uses it only in its
        // debug message.
        at.fixupStructPointer(outElem, targetStruct, templateName, targetParent.getIdentifyingPath()
                + templateName);

        targetStruct.setAppliedTemplatePath(templateStruct.getFullIdentifyingPath());

        // Mark as modified and save
        targetStruct.modified(0);
        targetStruct.uiSave();
    }
}
