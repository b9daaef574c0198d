/*
 * Declares the read-only view of a structure element that runtime code works with. It covers
 * attributes, the representation runtime, occurrence and size limits, data type and format, EDI
 * and Avro properties, inheritance from another structure, delimiters and offsets. It also has
 * hooks for emitting XQuery computed constructors. RuntimeElemHelper shows how several of these
 * members combine to find attributes and enclosing elements in the element tree.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.NodeAndIndex;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.StructNode;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;

public interface RuntimeElemNode extends ExprHolderNode, NamespaceHolderElem {
    RuntimeElemNode getRootElem();

    /**
     * RuntimeElemHelper has a static lookup with the same shape. It first switches to
     * getUseChildrenOf when that is non-null, then searches the Attributes header, then searches
     * attribute-typed children.
     */
    RuntimeElemNode getAttribute(String attrName);

    List<RuntimeElemNode> getAttributes();

    void getAttributes(List<RuntimeElemNode> list);

    RepRuntime getRepRuntime();

    RepRuntime getEffectiveRep();

    BaseNode getEffectiveRepHeader();

    /**
     * Return the rep for this element, not counting any rep that has been
     * specified by the parent of a choice element
     */
    RepRuntime getMainEffectiveRep();

    /**
     * @return true if this runtime elem contains values
     */
    boolean containsValues();

    /**
     * @return the value header for this elem
     */
    Set getCodeValues();

    StructNode getStructNode();

    String getStructUserName();

    RuntimeElemNode getElemBySeq(String nameOrId);

    String inrefString();

    // @Shared(definition)
    int getElemType();

    int getGroupType();

    boolean isGroupContainer();

    boolean appearsInDocument();

    boolean canChoose();

    int getOccurMaxTimes();

    int getOccurMinTimes();

    int getMinSize();

    int getMaxSize();

    int getDataType();

    int getDataFormat();

    int getDecimalPositions();

    // End@Shared

    // Uses default

    boolean mustIter();

    boolean canIter();

    boolean canIterNotRoot();

    /**
     * In RuntimeElemHelper, visibility does two jobs. Attribute collection only descends into
     * children that are not visible. The upward search for an attribute's enclosing element stops
     * at the first visible standard element.
     */
    @Override
    boolean isVisible();

    boolean isOptional();

    boolean isNullable();

    // End uses default

    // Shared

    int getEdiElemType();

    String getEdiElemRef();

    String getEdiSyntaxRules();

    /**
     * RuntimeElemHelper.getChildByReadOnlyAttribute matches an attribute's value from this getter
     * against a wanted string to pick one child out of several.
     */
    String getDefaultValue();

    ExprNode getDefaultValueExpr();

    String getSequenceId();

    String getAvroName();

    String getAvroNamespace();

    String getAvroJavaClass();

    boolean isDefaultValue();

    boolean isRowElem();

    boolean hasInheritsFrom();

    IFile getInheritsFromFile();

    StructNode getInheritsFrom();

    String getInheritsFromUserName();

    int getInheritsFromCopyRule();

    boolean isDifferentFromInherited();

    // End shared

    // Copy means base has list of children and not a single child
    List getReadOnlyChildren();

    /**
     * When this is non-null, RuntimeElemHelper uses the returned node in place of the element
     * before reading children. An element can therefore share another element's children, and its
     * attributes come from there.
     */
    RuntimeElemNode getUseChildrenOf();

    StructNode getRepHandlerStruct();

    void setRepHandlerStruct(StructNode struct);
    
    int getStartOffset();
    
    int getColumn();

    String getDelimInitiator();

    String getDelimTerminator();

    String getDelimRelease();

    boolean isDelimIncludeInitiator();

    boolean isDelimIncludeTerminator();

    boolean isJavaFlatSubclassRoot();

    String getXpathName();

    int computeTotalSize();

    RuntimeElemNode getFirstChild(List runtimeChildElems, int conditionType, String seqId, String inref);

    BaseNode getFirstChildAndRecord(List runtimeChildElems, int conditionalType,String seqId, String inref, NodeAndIndex seed);

    boolean containsOnlyAttributesOrValues();
 
    void genXqueryComputedConstStart(StringBuffer sb, ExprNode rhsExpr, ExprHolderNode enclosingNode, CodeGenContext cgenCtx, GenerateCallContext gcc);

    void genXqueryComputedConstEnd(StringBuffer sb);
}
