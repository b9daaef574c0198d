/*
 * Builds and saves three importer structure definitions in the current project: Importer,
 * UpdateImporter and UpdateByKeyImporter. For each one, execute removes any structure already
 * found at its path, creates a fresh main node backed by its own node class, fills in the element
 * tree and saves it. Every tree starts with the shared Import and Structure elements from
 * addTopElements. The first two then get a looping Element; the by-key variant gets an Update
 * group instead.
 */
package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.ExecutableInRuntime;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import org.eclipse.core.runtime.Path;

public class ImporterStructs implements ExecutableInRuntime {

  public static final String IMPORTER = "Importer";

  public static final String FIMPORTER = "Executable Structures/Importer";

  public static final String UPDATEIMPORTER = "UpdateImporter";

  public static final String FUPDATEIMPORTER = "Executable Structures/UpdateImporter";

  public static final String UPDATEBYKEYIMPORTER = "UpdateByKeyImporter";

  public static final String FUPDATEBYKEYIMPORTER  = "Executable Structures/UpdateByKeyImporter";

  public static final String IMPORT_NAME = "Import";

  public static final String STRUCT_NAME = "Structure";

  public static final String STRUCT_PATH_NAME = "StructurePath";

  public static final String ELEM_NAME = "Element";

  public static final String UPDATE_NAME = "Update";

  public static final String KEY_ELEM_NAME = "KeyElement";

  public static final String UPDATE_ELEM_NAME = "UpdateElement";

  public static final String ADD_ELEM_NAME = "AddElement";

  protected static final boolean LOOP = true;

  /**
   * Creates the Import root element with its option children, then a repeating Structure element
   * holding one StructurePath child, and returns Structure so callers can hang their own elements
   * under it.
   */
  protected ElemNode addTopElements(RuntimeEngineInternal runtime, StructNode sn)
  {
    BaseTypeNode nodeType = runtime.getType(NodeTypeNumbers.ELEM);

    ElemNode elemNode = (ElemNode)nodeType.createNode();
    elemNode.setStructNode(sn);
    elemNode.setName(IMPORT_NAME);
    elemNode.setGroupType(1);
    // The root must be set here because the Structure insert below reads it back through
    // getRootElem.
    sn.setRootElem(elemNode);

    // Options are added before Structure, so they are inserted into the root ahead of it.
    ImporterStructOptions.addOptionElements(elemNode);

    ElemNode structElemNode = (ElemNode)nodeType.createNode();
    structElemNode.setName(STRUCT_NAME);
    structElemNode.setOccurMaxTimes(-1);
    structElemNode.nodeInsert(sn.getRootElem(),
                              null,
                              -1);

    // The local variable is reused for the StructurePath child; the Import root is already held by
    // the structure node.
    elemNode = (ElemNode)nodeType.createNode();
    elemNode.setName(STRUCT_PATH_NAME);
    elemNode.nodeInsert(structElemNode,
                        null,
                        -1);
    return structElemNode;
  }

  /**
   * Creates an element named name under parentElem and gives it one attribute child for each entry
   * of ElemNode.ELEM_PROPS, in array order. When loop is false the element keeps the node type's
   * default occurrence and group settings.
   */
  protected ElemNode addMainElement(RuntimeEngineInternal runtime,
                                    StructNode       sn,
                                    ElemNode      parentElem,
                                    String           name,
                                    boolean          loop)
  {
    BaseTypeNode nodeType = runtime.getType(NodeTypeNumbers.ELEM);
    ElemNode rootElemNode = (ElemNode)nodeType.createNode();
    rootElemNode.setName(name);
    if (loop)
    {
      // Setting the maximum to -1 is applied to every repeating element in this class.
      rootElemNode.setOccurMaxTimes(-1);
      rootElemNode.setGroupType(1);
    }
    rootElemNode.nodeInsert(parentElem,
                            null,
                            -1);

    ElemNode         elemNode;
    for (int i = 0; i < ElemNode.ELEM_PROPS.length; i++)
    {
      elemNode = (ElemNode)nodeType.createNode();
      elemNode.setName(ElemNode.ELEM_PROPS[i]);
      elemNode.setElemType(ElemNode.ELEM_ATTRIBUTE);
      elemNode.nodeInsert(rootElemNode,
                          null,
                          -1);
    }

    return rootElemNode;
  }

  /**
   * Tree for the plain and update importers: Import, Structure, StructurePath, then a looping
   * Element with its property attributes.
   */
  protected void addElements(RuntimeEngineInternal runtime, StructNode sn)
  {
    ElemNode structElemNode = addTopElements(runtime, sn);
    ElemNode rootElemNode = addMainElement(runtime,
                                            sn,
                                            structElemNode,
                                            ELEM_NAME,
                                            LOOP);

    // Nested element that reuses the children of its parent element
    BaseTypeNode nodeType = runtime.getType(NodeTypeNumbers.ELEM);
    ElemNode useNodeElem = (ElemNode)nodeType.createNode();
    useNodeElem.setName(ELEM_NAME);
    useNodeElem.setGroupType(1);
    useNodeElem.setOccurMaxTimes(-1);
    useNodeElem.nodeInsert(rootElemNode,
                           null,
                           -1);
    // The nested Element has no children of its own; it takes those of the outer Element, so
    // Element can appear inside Element.
    useNodeElem.setUseChildrenOf(rootElemNode);
  }

  @Override
  public void execute(RuntimeEngineInternal runtime) {
    BaseTypeNode nodeType = runtime.getType(NodeTypeNumbers.STRUCT);

    // Importer
    StructNode sn = runtime.findStruct(FIMPORTER);
    // A structure left from an earlier run is deleted first, so running execute again replaces it
    // instead of keeping both.
    if (sn != null) {
      sn.uiDelete();
    }

    sn = (StructNode)nodeType.createMainNode(runtime.getCurrentProject(),
      new Path(FIMPORTER),
      ImporterStructNodeImpl.class, null);

    sn.setName(IMPORTER);

    addElements(runtime, sn);
    // Each structure is marked with modified(0) before uiSave, in the same order for all three.
    sn.modified(0);
    sn.uiSave();

    // UpdateImporter
    sn = runtime.findStruct(FUPDATEIMPORTER);
    if (sn != null) {
      sn.uiDelete();
    }

    sn = (StructNode)nodeType.createMainNode(runtime.getCurrentProject(),
      new Path(FUPDATEIMPORTER),
      UpdateImporterStructNodeImpl.class, null);

    sn.setName(UPDATEIMPORTER);
    addElements(runtime, sn);
    sn.modified(0);
    sn.uiSave();

    // UpdateByKeyImporter
    sn = runtime.findStruct(FUPDATEBYKEYIMPORTER);
    if (sn != null) {
      sn.uiDelete();
    }

    sn = (StructNode)nodeType.createMainNode(runtime.getCurrentProject(),
      new Path(FUPDATEBYKEYIMPORTER),
      UpdateByKeyImporterStructNodeImpl.class, null);

    sn.setName(UPDATEBYKEYIMPORTER);

    // The by-key importer skips addElements and builds an Update group under Structure instead.
    ElemNode structElemNode = addTopElements(runtime, sn);
    ElemNode updateNode = (ElemNode)runtime.getType(NodeTypeNumbers.ELEM).
                          createNode();
    updateNode.setName(UPDATE_NAME);
    updateNode.setOccurMaxTimes(-1);
    updateNode.setGroupType(1);
    updateNode.nodeInsert(structElemNode,
                          null,
                          -1);

    ElemNode elemNode = addMainElement(runtime,
                          sn,
                          updateNode,
                          KEY_ELEM_NAME,
                          LOOP);

    // KeyElement was created with LOOP, so its maximum stays -1, but its group type is reset from
    // 1 to 0.
    elemNode.setGroupType(0);
    // UpdateElement and AddElement are created with the loop flag false, so neither has a maximum
    // or group type set here.
    addMainElement(runtime,
                   sn,
                   updateNode,
                   UPDATE_ELEM_NAME,
                   !LOOP);
    addMainElement(runtime,
                   sn,
                   updateNode,
                   ADD_ELEM_NAME,
                   !LOOP);

    sn.modified(0);
    sn.uiSave();
  }
}
