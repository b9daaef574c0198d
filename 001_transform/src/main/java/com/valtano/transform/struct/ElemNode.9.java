package com.valtano.transform.struct;

import com.valtano.base.BaseNode;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.Types;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import java.util.ArrayList;
import java.util.List;

public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode
{
    /**
     * Flat list of alternating group constant and numeric value, in the layout that lookupEnum
     * reads for the group type diff.
     */
    public static final Object[] GROUP_TYPES = new Object[] {
        GROUP_NNONE, 0,
        GROUP_NSEQUENCE, 1,
        GROUP_NCHOICE, 2,
        GROUP_NALL, 3,
    };
    
    public static final Object[] DF_TYPES;
            
    /**
     * Reports an enum field by its display name rather than its raw number, so both columns read
     * the same way as the other diffs.
     */
    private void diffEnum(ElemNode other, List<ElemDiff> diffs, String name, long origValue, long otherValue, 
            Object[] enumValues, int diffType)
    {
        diffString(other, diffs, name, lookupEnum(origValue, enumValues), lookupEnum(otherValue, enumValues), diffType);
    }
    
    private void diffBoolean(ElemNode other, List<ElemDiff> diffs, String name, boolean origValue, boolean otherValue, 
            int diffType)
    {
        diffString(other, diffs, name, Boolean.toString(origValue), Boolean.toString(otherValue), diffType);
    }
    
    /**
     * Either side may be null; diffString then shows it as the "none" message.
     */
    private void diffStruct(ElemNode other, List<ElemDiff> diffs, String name, StructNode origValue, StructNode otherValue, 
            int diffType)
    {
        String origStr = null;
        String otherStr = null;
        if (origValue != null) {
            origStr = origValue.toString();
        }
        if (otherValue != null) {
            otherStr = otherValue.toString();
        }
        diffString(other, diffs, name, origStr, otherStr, diffType);
    }
    
    // Ensure that names with a line feed don't mess up the sense of rows/columns
    private String fixDiffString(String diffString)
    {        
        return StringUtils.replace(diffString, "\n", " ");
    }
    
    /**
     * diffType 1 marks a field as overridden and 2 as not copied; any other value reaches
     * Util.impossible. A null value on either side is shown as the "none" message.
     */
    private void diffString(ElemNode other, List<ElemDiff> diffs, String name, String origValue, String otherValue, 
            int diffType)
    {
        ElemDiff diff = new ElemDiff();
        String origStr = origValue;
        String otherStr = otherValue;

        if (origValue == null) {
            origStr = Messages.ElemNode_None;
        }
        if (otherValue == null) {
            otherStr = Messages.ElemNode_None;
        }
        diff._field = fixDiffString(name);
        diff._value1 = fixDiffString(origStr);
        diff._value2 = fixDiffString(otherStr);
        switch (diffType) {
            case 1:
                diff._reason = Messages.ElemNode_Overridden;
                break;

            case 2:
                diff._reason = Messages.ElemNode_NotCopied;
                break;

            default:
                Util.impossible("Invalid diffType: " + diffType);
                break;
        }
        diffs.add(diff);
    }
    
    // All the differences related to a particular element node
    public static class ElemDiffs
    {
        /**
         * Set to the inherited-element label by createDiffList, but cleared to null by
         * getDifferencesFrom(ElemNode).
         */
        public String _elem2Label;
        public ElemNode _elem1;
        public ElemNode _elem2;
        public List<ElemDiff> _diffs;
        
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(_elem1 + " other: " + _elem2 + "\n");
            for (ElemDiff ed : _diffs) {
                sb.append(ed);
                sb.append("\n");
            }
            return sb.toString();
        }
    }
        
    public static class ElemDiff
    {
        public String _field;
        public String _value1;
        public String _value2;
        public String _reason;
        
        @Override
        public String toString()
        {
            return _field + " val1: " + _value1 +
                    " val2: " + _value2 + " reason: " + _reason;
        }
    }
    
    /**
     * Appends at most one ElemDiffs, so an unchanged list means no difference in the fields
     * selected by compareType.
     */
    protected void createDiffList(ElemNode other, List<ElemDiffs> elemDiffs, int copyRule, int compareType)
    {
        List<ElemDiff> diffs = new ArrayList<ElemDiff>();
        
        getDifferencesFrom(other, copyRule, compareType, diffs);
        
        // If there is some actual differences, add
        // the differences for this elem
        if (diffs.size() > 0) {
            ElemDiffs ed = new ElemDiffs();
            ed._elem2Label = Messages.ElemNode_InheritedElem;
            ed._diffs = diffs;
            ed._elem1 = this;
            ed._elem2 = other;
            elemDiffs.add(ed);
        }
    }
    
    /**
     * Return the difference between this element and the element it
     * inherits from. For each place difference is noted along
     * with the original value and the other value 
     */
    public List<ElemDiffs> getDifferencesFromInherited()
    {
        // When both comparisons run, the result holds the inherited element's entry first and the
        // inherits-from element's entry second.
        List<ElemDiffs> elemDiffs = new ArrayList<ElemDiffs>();
        
        int copyRule = getInheritsFromCopyRule();
       
        // Without an inherits-from file, copy rule 31 sets all five copy bits (1, 2, 4, 8, 0x10),
        // and 16777247 (0x100001F) selects every compare group including inherits-from.
        if (getInheritsFromFile() != null) {
            
            // May not exist if there are no expressions indicating 
            // what was inherited
            if (getInheritedElem() != null) {
                // Compares the fields the copy rule does not copy, and always adds the
                // inherits-from group (0x1000000).
                int compareType = figureCompareType(getInheritedElem(), false) |
                    0x1000000;
                
                createDiffList(getInheritedElem(), elemDiffs, copyRule, compareType);
            }

            // Check on parent elements if necessary
            if (getInheritedElemAtInheritsFrom() != null && copyRule != 0) {
                // Only the fields the copy rule copies are compared here; a copy rule of 0 copies
                // nothing, so this step is skipped.
                int compareType = figureCompareType(getInheritedElemAtInheritsFrom(), true);
                createDiffList(getInheritedElemAtInheritsFrom(), elemDiffs, copyRule, compareType);
            }
        }
        else {
            // No inherits-from file: compare all fields
            createDiffList(getInheritedElem(), elemDiffs, 31, 16777247);
                            
        }
        
        return elemDiffs;
    }
    
    // Header for the differences between this element and the element it inherits from
    protected String getDifferencesHeader(ElemNode other)
    {
        // The first two columns are cut to exactly 20 characters so the value columns line up; the
        // last two are only padded.
        StringBuffer sb = new StringBuffer();
        sb.append(Messages.ElemNode_InheritedElemNl);
        sb.append(other.toString());
        sb.append(" (");
        sb.append(other.getStructNode().getFullIdentifyingPath());
        sb.append(")\n\n");

        sb.append(StringUtils.rightPad(Messages.ElemNode_FieldName, 20).substring(0,20));
        sb.append(" ");
        sb.append(StringUtils.rightPad(Messages.ElemNode_ThisElem, 20).substring(0,20));
        sb.append(" ");
        sb.append(StringUtils.rightPad(Messages.ElemNode_InheritedElem, 20));
        sb.append(" ");
        sb.append(StringUtils.rightPad(Messages.ElemNode_Reason, 20));
        sb.append("\n");
        return sb.toString();
    }
    
    /**
     * Offers a generalized way to compare elements. This method takes the usual
     * sort of difference checking and returns the diffs.
     * @param other other element
     * @return differences found or null of none
     */
    public ElemDiffs getDifferencesFrom(ElemNode other)
    {
        List<ElemDiffs> elemDiffs = new ArrayList<ElemDiffs>();
        
        // Copy rule 0 means that, for an element with an inherits-from, every difference is
        // reported as not copied; otherwise each one is reported as overridden.
        createDiffList(other, elemDiffs, 0, 16777247);

        if (elemDiffs.size() > 0) {
            ElemDiffs ed = elemDiffs.get(0);
            ed._elem2Label = null;
            return ed;
        }
        return null;
    }
    
    /**
     * copyRule and compareType share bits: 1 name, 2 occurs, 4 sequence id, 8 description, 0x10
     * everything else. compareType also uses 0x1000000 for the inherits-from settings. Diffs are
     * appended to diffs; the returned string is only the list's text.
     */
    protected String getDifferencesFrom(ElemNode other, int copyRule, int compareType, List<ElemDiff> diffs)
    {
        // Every field counts as overridden unless the copy rule below marks its group as not
        // copied.
        int diffTypeName = 1;
        int diffTypeDescription = 1;
        int diffTypeOccurs = 1;
        int diffTypeSequenceId = 1;
        int diffTypeNormal = 1;
                
        // If this elem inherits, differences in fields that the copy
        // rule does not copy are reported as not copied
        if (hasInheritsFrom()) {
            
            if ((copyRule & 1) == 0) {
                diffTypeName = 2;
            }
            if ((copyRule & 8) == 0) {
                diffTypeDescription = 2;
            }
            if ((copyRule & 2) == 0) {
                diffTypeOccurs = 2;
            }
            if ((copyRule & 4) == 0) {
                diffTypeSequenceId = 2;
            }
            if ((copyRule & 0x10) == 0) {
                diffTypeNormal = 2;
            }
        }
        
        if ((compareType & 1) != 0 && !StringUtils.equals(getName(), other.getName()))  {
            diffString(other, diffs, Messages.ElemNode_Name, getName(), other.getName(), diffTypeName);
        }
        if ((compareType & 8) != 0 && !StringUtils.equals(getDescription(), other.getDescription()))  {
            diffString(other, diffs, Messages.ElemNode_Description, getDescription(), other.getDescription(), diffTypeDescription);
        }
        if ((compareType & 4) != 0 && !StringUtils.equals(getSequenceId(), other.getSequenceId()))  {
            diffString(other, diffs, Messages.ElemNode_SequenceId, getSequenceId(), other.getSequenceId(), diffTypeSequenceId);
        }
        // The occurs group also covers visibility and nullability, and all four use the occurs
        // diff type.
        if ((compareType & 2) != 0) {
            if (getOccurMinTimes() != other.getOccurMinTimes()) {
                diffInteger(other, diffs, Messages.ElemNode_OccurMinTimes, getOccurMinTimes(),
                        other.getOccurMinTimes(), diffTypeOccurs);
            }
            if (getOccurMaxTimes() != other.getOccurMaxTimes())  {
                diffInteger(other, diffs, Messages.ElemNode_OccurMaxTimes, getOccurMaxTimes(), 
                        other.getOccurMaxTimes(), diffTypeOccurs);
            }
            if (isVisible() != other.isVisible()) {
                diffBoolean(other, diffs, Messages.ElemNode_Visible, isVisible(), other.isVisible(), diffTypeOccurs);
            }
            if (isNullable() != other.isNullable()) {
                diffBoolean(other, diffs, Messages.ElemNode_Nullable, isNullable(), other.isNullable(), diffTypeOccurs);
            }
            
        }
        // The file is what is compared, but the inherits-from struct is what gets displayed.
        if ((compareType & 0x1000000) != 0) {
            if (!ResourceHelper.equals(getInheritsFromFile(), other.getInheritsFromFile())) {
                diffStruct(other, diffs, Messages.ElemNode_InheritsFrom, getInheritsFrom(), other.getInheritsFrom(), diffTypeNormal);
            }
            if (getInheritsFromCopyRule() != other.getInheritsFromCopyRule()) {
                diffEnum(other, diffs, Messages.ElemNode_InheritCopyRule, 
                        getInheritsFromCopyRule(), other.getInheritsFromCopyRule(), INHERIT_COPY_RULE_TYPES, diffTypeNormal);
            }
        }
        if ((compareType & 0x10) != 0) {
            if (getMinSize() != other.getMinSize()) {
                diffInteger(other, diffs, Messages.ElemNode_MinSize, getMinSize(), other.getMinSize(), diffTypeNormal);
            }
            if (getMaxSize() != other.getMaxSize()) {
                diffInteger(other, diffs, Messages.ElemNode_MaxSize, getMaxSize(), other.getMaxSize(), diffTypeNormal);
            }
            if (getDataType() != other.getDataType()) {
                diffEnum(other, diffs, Messages.ElemNode_DataType, 
                        getDataType(), other.getDataType(), Types.TYPES_ENUM, diffTypeNormal);
            }
            if (getDataFormat() != other.getDataFormat()) {
                diffEnum(other, diffs, Messages.ElemNode_DataFormat, 
                        getDataFormat(), other.getDataFormat(), DF_TYPES, diffTypeNormal);
            }
            if (getDecimalPositions() != other.getDecimalPositions()) {
                diffInteger(other, diffs, Messages.ElemNode_DecimalPosition, 
                        getDecimalPositions(), other.getDecimalPositions(), diffTypeNormal);
            }
            if (getGroupType() != other.getGroupType()) {
                diffEnum(other, diffs, Messages.ElemNode_GroupType, getGroupType(), other.getGroupType(), GROUP_TYPES, diffTypeNormal);
            }
            if (getElemType() != other.getElemType()) {
                diffEnum(other, diffs, Messages.ElemNode_ElemType, getElemType(), other.getElemType(), ELEM_TYPES, diffTypeNormal);
            }
            if (isIgnoreInheritedAdditions() != other.isIgnoreInheritedAdditions()) {
                diffBoolean(other, diffs, Messages.ElemNode_IgnoreInheritedAdditions, 
                        isIgnoreInheritedAdditions(), other.isIgnoreInheritedAdditions(), diffTypeNormal);
            }
            if (!StringUtils.equals(getEdiElemRef(), other.getEdiElemRef())) {
                diffString(other, diffs, Messages.ElemNode_EdiElemRef, getEdiElemRef(), other.getEdiElemRef(), diffTypeNormal);
            }
            if (!StringUtils.equals(getOtherCompareJunk(), other.getOtherCompareJunk())) {
                diffString(other, diffs, Messages.ElemNode_OtherCompareValues, 
                        getOtherCompareJunk(), other.getOtherCompareJunk(), diffTypeNormal);
            }
            // Text slots 0 through 5 inclusive, six in all.
            for (int i = 0; i <= 5; i++) {
                if (!StringUtils.equals(getText(i), other.getText(i))) {
                    diffString(other, diffs, getTextName(i), getText(i), other.getText(i), diffTypeNormal);
                }
            }
            if (!StringUtils.equals(getTemplateAnchor(), other.getTemplateAnchor())) {
                diffString(other, diffs, Messages.ElemNode_TemplateAnchor, getTemplateAnchor(), 
                        other.getTemplateAnchor(), diffTypeNormal);
            }
            if (!StringUtils.equals(getXpathName(), other.getXpathName())) {
                diffString(other, diffs, Messages.ElemNode_XPathName, getXpathName(), other.getXpathName(), diffTypeNormal);
            }
            // Only this element's expression count is used to bound the loop over both elements.
            int len = getExprCount();
            
            for (int i = 0; i < len; i++) {
                if (!isExprSameAsOther(i, other, 0)) {
                    diffString(other, diffs, getExprDisplayNames()[i] + 
                            Messages.ElemNode_Expression, getExprText(i), other.getExprText(i), diffTypeNormal);
                }
            }

            if (getStartOffset() != other.getStartOffset()) {
                diffInteger(other, diffs, Messages.ElemNode_StartOffset, 
                        getStartOffset(), other.getStartOffset(), diffTypeNormal);
            }
            if (getColumn() != other.getColumn()) {
                diffInteger(other, diffs, Messages.ElemNode_Column, getColumn(), other.getColumn(), diffTypeNormal);
            }
            if (!StringUtils.equals(getDelimInitiator(), other.getDelimInitiator())) {
                diffString(other, diffs, Messages.ElemNode_DelimInitiator, getDelimInitiator(), other.getDelimInitiator(), diffTypeNormal);
            }
            if (isDelimIncludeInitiator() != other.isDelimIncludeInitiator()) {
                diffBoolean(other, diffs, Messages.ElemNode_DelimIncludeInit, 
                        isDelimIncludeInitiator(), other.isDelimIncludeInitiator(), diffTypeNormal);
            }
            if (!StringUtils.equals(getDelimTerminator(), other.getDelimTerminator())) {
                diffString(other, diffs, Messages.ElemNode_DelimTerminator, 
                        getDelimTerminator(), other.getDelimTerminator(), diffTypeNormal);
            }
            if (isDelimIncludeTerminator() != other.isDelimIncludeTerminator()) {
                diffBoolean(other, diffs, Messages.ElemNode_DelimIncludeTerm, 
                        isDelimIncludeTerminator(), other.isDelimIncludeTerminator(), diffTypeNormal);
            }
            if (!StringUtils.equals(getDelimRelease(), other.getDelimRelease())) {
                diffString(other, diffs, Messages.ElemNode_DelimRelease, getDelimRelease(), other.getDelimRelease(), diffTypeNormal);
            }
            if (getEdiElemType() != other.getEdiElemType()) {
                diffInteger(other, diffs, Messages.ElemNode_EdiElemType,
                        getEdiElemType(), other.getEdiElemType(), diffTypeNormal);
            }
        }
      
        return diffs.toString();
    }
    
    /**
     * For an element at the inherits-from, only the copied fields are compared; otherwise
     * everything that is not copied. With copy rule 9 (name and description) this gives 9 or
     * 16777247 - 9 = 0x1000016. The subtraction clears those bits only while copyRule is within
     * the full mask.
     */
    protected int figureCompareType(ElemNode origElem, boolean origIsAtInheritsFrom)
    {
        int copyRule = getInheritsFromCopyRule();
        
        if (origIsAtInheritsFrom) {
            // Must copy all of this
            return copyRule;
        }
        else {
            // Must compare everything else
            return 16777247 - copyRule;
        }
    }
      
    private String compareTypeToString(int options)
    {
        String output = "";
        
        if ((options & 1) != 0) {
            output += " NAME";
        }
        if ((options & 8) != 0) {
            output += " DESCRIPTION";
        }
        if ((options & 2) != 0) {
            output += " OCCURS";
        }
        if ((options & 4) != 0) {
            output += " SEQUENCEID";
        }
        if ((options & 0x1000000) != 0) {
            output += " INHERITS_FROM";
        }
        if ((options & 0x10) != 0) {
            output += " REMAINDER";
        }
        return output;
    }
    
    @Override
    public BaseNode findAncestor(BaseNode origElem, TransformCompareTreesContext context)
    {        
        TransformCompareTreesContext tcontext = context;
        
        // The match is found by path from the ancestor struct's root; there is nothing to match
        // when that struct has no root.
        ElemNode root = tcontext._ancestorStruct.getRootElem();
        if (root == null) {
            return null;
        }
        return root.findChildByPath(origElem.getPathToRoot());
    }
    
    @Override
    public void checkAndSetFromOrig(BaseNode origElem, BaseNode savedOrig, TransformCompareTreesContext context)
    {
        // Passes the full mask 16777247 so every field group is checked against the original.
        checkAndSetFromOrig((ElemNode)origElem, (ElemNode)savedOrig, 16777247, false, false,    
                context);
    }
    
} // ElemNode
