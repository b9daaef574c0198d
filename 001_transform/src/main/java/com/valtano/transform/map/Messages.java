/*
 * Holds the localized message strings for the map package as public static String fields, which
 * NLS fills once, when the class is initialized, from the resource bundle named by BUNDLE_NAME.
 * Each field name serves as its key in that bundle, so callers such as
 * MapRefNode.treeDisplayString read a value like Messages.MapRefNode_ReverseParen directly as a
 * plain String.
 */
package com.valtano.transform.map;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{

   /**
    * Base name of the properties bundle that NLS loads through this class's loader; it must match
    * the package path and file name of the bundle.
    */
   private static final String BUNDLE_NAME = "com.valtano.transform.map.messages"; //$NON-NLS-1$

   /**
    * Every field name must equal a key in the bundle, so renaming a field without renaming its key
    * breaks the lookup for that message.
    */
   public static String MapElemNode_0,
   MapElemNode_1,
   MapElemNode_CannotPasteFromOtherMap,
   MapElemNode_CannotReferToInvalidMapElem, MapElemNode_CannotUseReadIo,
   MapElemNode_CannotUseWriteIo, MapElemNode_ChangeLoopSpec,
   MapElemNode_CheckingForMaps,
   MapElemNode_DeleteInvalid, MapElemNode_DropOnExprTree,
   MapElemNode_DropPasteMapElem,
   MapElemNode_ExpandingMapElem, MapElemNode_ExpandingRecursiveElem,
   MapElemNode_ExpandRecursive, MapElemNode_IgnoredAlreadyHasValue,
   MapElemNode_IgnoredStructElemNotExist,
   MapElemNode_IgnoredTargetInputTree,
   MapElemNode_IgnoredValueNotAllowed,
   MapElemNode_InvalidMapElemFound,
   MapElemNode_LoopChange,
   MapElemNode_NodeCannotBePastedHere,
   MapElemNode_none,
   MapElemNode_on, MapElemNode_PasteCanceledByUser,
   MapElemNode_ProblemDetermining, MapElemNode_ProcesingMappingInputToOutput,
   MapElemNode_RemoveRecursiveChildren, MapElemNode_ReverseMappingProblem,
   MapElemNode_RevertToParent, MapElemNode_RevertToParentResults, MapElemNode_Split,
   MapElemNode_SplitLoops, MapElemNode_Test, MapElemNode_Unrolled,
   MapElemNode_UnrollLoop, MapElemNode_UnrollLoopWithQual,
   MapElemNode_UsingOutputElemLoop, MapElemNode_ExprUtilDesc,
   MapElemNode_ExprUtilName,
   MapElemNode_DefaultMapping,
   MapElemNode_LoopCompatible,
   MapNodeImpl_9, MapNodeImpl_10, MapNodeImpl_11,
   MapNodeImpl_AddingStructToMap, MapNodeImpl_AStructMayNotBePastedHere,
   MapNodeImpl_Description, MapNodeImpl_DropStruct, MapNodeImpl_Exported,
   MapNodeImpl_ExprTypeEtc, MapNodeImpl_ExternalOutput, MapNodeImpl_InputMapElem,
   MapNodeImpl_Input, MapNodeImpl_InputPrefix, MapNodeImpl_InputStruct,
   MapNodeImpl_Map, MapNodeImpl_MapDiffs, MapNodeImpl_MapElems,
   MapNodeImpl_MappingExpr,
   MapNodeImpl_MapValidationResults,
   MapNodeImpl_OnlyStructsMayBePastedHere,
   MapNodeImpl_Output, MapNodeImpl_OutputPrefix, MapNodeImpl_OutputStruct,
   MapNodeImpl_RepName, MapNodeImpl_StructNeedsRoot, MapNodeImpl_Structure1,
   MapNodeImpl_Structure2, MapNodeImpl_to, MapNodeImpl_ValidatingAgainstInputStruct,
   MapNodeImpl_ValidatingAgainstOutputStruct, MapNodeImpl_ValidatingMap,
   MapNodeImpl_ValidatingStruct, MapNodeImpl_ValidationResults,
   MapRefHeaderNode_0, MapRefHeaderNode_1, MapRefHeaderNode_2,
   MapRefHeaderNode_3, MapRefHeaderNode_4, MapRefHeaderNode_5,
   MapRefHeaderNode_6, MapRefHeaderNode_7,
   MapRefHeaderNode_MustDefineStructs,
   MapRefHeaderNode_NoPossibleAnchor, MapRefHeaderNode_OnlyStandard,
   MapRefHeaderNode_ParentMapMissingStructs,
   MapRefNode_ReverseParen, StandardMapNodeImpl_InheritFromParentMap,
   StandardMapNodeImpl_InitialValidationOfMapExprs,
   StandardMapNodeImpl_NoInheritLoop,
   StandardMapNodeImpl_ValidatingInheritedMap,
   StandardMapNodeImpl_ValidatingReferencesToParentMaps,
   StandardMapNodeImpl_ValidationOfMapExprs,
   TransactionProperties_0, TransactionProperties_1, TransactionProperties_2,
   TransactionProperties_3, ValueMapElemNode_CannotPasteFromInputValue,
   ValueMapElemNode_CannotPasteOnInputValue;

   /**
    * Runs once, on the first use of the class, so every field is assigned before any caller can
    * read it; without this call all of them would stay null.
    */
   static
   {
      // initialize resource bundle
      NLS.initializeMessages(BUNDLE_NAME, Messages.class);
   }

   /**
    * Private so the class is never instantiated; it only carries static fields.
    */
   private Messages()
   {
   }
}
