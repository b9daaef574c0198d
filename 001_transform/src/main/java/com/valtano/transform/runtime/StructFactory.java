/*
 * Builds struct definitions in code and saves them. A wrapper struct has one child element under
 * its root for each given struct. A collection struct has one repeating record element. A third
 * form creates several collections and wraps them. Each form goes through createStruct: it finds
 * or creates the struct at the path, clears the root element and reps of a reused node, fills the
 * node by sending SAX events to a StructReader, creates the resource's folders and saves it.
 * Generated elements inherit from their source structs, and the new struct receives a rep for each
 * rep type found on them.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.Environment;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXException;

/**
 * Factory for programmatic Structure creation.
 */
public class StructFactory
{
    /**
     * Separates the folder part of a struct path from its last segment.
     */
    private static final String PATH_SEPARATOR = "/";
    /**
     * Local and qualified name of the root element in each generated struct.
     */
    private static final String ROOT = "root";
    /**
     * Empty namespace URI used for each element event.
     */
    private static final String NAMESPACE = "";
    

    /**
     * Builds or rebuilds the struct at path in the given project as a wrapper, with one child
     * element per struct in list order.
     */
    public static StructNode createStructWrapper(IProject project, final RuntimeEngineInternal runtimeEngine,
            String path, final List<StructNode> structNodes)
    {
        return createStruct(project, runtimeEngine, path, new ContentCreator()
        {
            @Override
            public void createContent(RuntimeEngineInternal runtimeEngine, StructNode structNode) throws SAXException
            {
                createStructWrapperContent(runtimeEngine, structNode, structNodes);
            }
        });
    }

    /**
     * Same as above, but in the engine's current project.
     */
    public static StructNode createStructWrapper(final RuntimeEngineInternal runtimeEngine,
            String path, final List<StructNode> structNodes)
    {
        return createStructWrapper(runtimeEngine.getCurrentProject(), runtimeEngine, path, structNodes);
    }
    
    /**
     * Builds or rebuilds the struct at path as a collection whose record element inherits from
     * recordStruct.
     */
    public static StructNode createStructCollection(IProject project, RuntimeEngineInternal runtimeEngine,
            String path, final StructNode recordStruct)
    {
        return createStruct(project, runtimeEngine, path, new ContentCreator()
        {
            @Override
            public void createContent(RuntimeEngineInternal runtimeEngine, StructNode structNode) throws SAXException
            {
                createStructCollectionContent(runtimeEngine, structNode, recordStruct);
            }
        });
    }

    public static StructNode createStructCollection(RuntimeEngineInternal runtimeEngine,
            String path, final StructNode recordStruct)
    {
        return createStructCollection(runtimeEngine.getCurrentProject(), runtimeEngine, path, recordStruct);
    }

    /**
     * Each collection's path is the folder part of path, up to and including the last slash,
     * followed by the map key. A path with no slash gives an empty folder. For example, path
     * "a/b/all" with keys "x" and "y" creates "a/b/x" and "a/b/y", then the wrapper "a/b/all"
     * around them, with children in the map's iteration order.
     */
    public static StructNode createStructCollectionsAndWrap(IProject project, RuntimeEngineInternal runtimeEngine, String path,
            final Map<String, StructNode> structNodes)
    {
        String folderPath = path.indexOf(PATH_SEPARATOR) > -1 ? path.substring(0, path.lastIndexOf(PATH_SEPARATOR) + 1) : "";
        List<StructNode> collectionNodes = new ArrayList<StructNode>();
        for (Map.Entry<String, StructNode> entry : structNodes.entrySet())
        {
            String collectionPath = folderPath + entry.getKey();
            collectionNodes.add(createStructCollection(project, runtimeEngine, collectionPath, entry.getValue()));
        }

        return createStructWrapper(project, runtimeEngine, path, collectionNodes);
    }

    public static StructNode createStructCollectionsAndWrap(RuntimeEngineInternal runtimeEngine, String path,
            final Map<String, StructNode> structNodes)
    {
        return createStructCollectionsAndWrap(runtimeEngine.getCurrentProject(), runtimeEngine, path, structNodes);
    }


    // Private methods
    // --------------------------------------------------------------------------------------------

    private static StructNode createStruct(
            IProject project,
            RuntimeEngineInternal runtimeEngine,
            String path, 
            ContentCreator contentCreator)
    {
        // The content is built on the new or cleared node first, then the resource's folders are
        // created before uiSave writes it. Any exception, SAXException included, reaches callers
        // wrapped in a RuntimeException.
        try
        {
            StructNode structNode = createOrReuseStructNode(project, runtimeEngine, path);
            contentCreator.createContent(runtimeEngine, structNode);
            IFile res = structNode.getResource();
            ResourceHelper.createRequiredFolders(res, runtimeEngine.getType(NodeTypeNumbers.STRUCT));
            structNode.uiSave();
            return structNode;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a wrapper conform this template :
     * <root>
     *   <struct_1/>
     *   <struct_2/>
     *   <struct_3/>
     *   ...
     * </root>
     * @param runtimeEngine
     * @param structNodes
     * @throws SAXException
     */
    private static void createStructWrapperContent(RuntimeEngineInternal runtimeEngine, StructNode wrapperNode,
                                                   List<StructNode> structNodes) throws SAXException
    {
        // The reader builds elements into wrapperNode from the SAX calls below, as if it were
        // parsing a document.
        StructReader reader = new StructReader(wrapperNode, wrapperNode.getProjectNode(), runtimeEngine);

        reader.startDocument();
            reader.startElement(NAMESPACE, ROOT, ROOT, XmlUtils.EMPTY_ATTR);
            for (StructNode strucNode : structNodes)
            {
                String name = strucNode.getName();
                reader.startElement(NAMESPACE, name, name, XmlUtils.EMPTY_ATTR);
                // Just after startElement, the reader's current node is the new element. It must
                // be made to inherit from its struct before endElement closes it.
                ElemNode elemNode = (ElemNode) reader.getCurrentNode();
                elemNode.setInheritsFrom(strucNode);
                reader.endElement(NAMESPACE, name, name);
            }
            reader.endElement(NAMESPACE, ROOT, ROOT);
        reader.endDocument();
        
        // Rep types are collected only after the whole element tree exists.
        inheritReps(wrapperNode, structNodes);
    }

    /**
     * Creates a collection conform this template, the record element repeating
     * zero or more times :
     * <root>
     *   <struct/>
     * </root>
     * @param runtimeEngine
     * @param recordStruct
     * @throws SAXException
     */
    private static void createStructCollectionContent(RuntimeEngineInternal runtimeEngine, StructNode collectionNode,
                                                      StructNode recordStruct) throws SAXException
    {
        StructReader reader = new StructReader(collectionNode, collectionNode.getProjectNode(), runtimeEngine);

        reader.startDocument();
            reader.startElement(NAMESPACE, ROOT, ROOT, XmlUtils.EMPTY_ATTR);
            String name = recordStruct.getName();
            reader.startElement(NAMESPACE, name, name, XmlUtils.EMPTY_ATTR);
            ElemNode elemNode = (ElemNode) reader.getCurrentNode();
            elemNode.setInheritsFrom(recordStruct);
            // Minimum 0 and maximum -1 give the optional, repeating record element described in
            // the template above.
            elemNode.setOccurMinTimes(0);
            elemNode.setOccurMaxTimes(-1);
            reader.endElement(NAMESPACE, name, name);
            reader.endElement(NAMESPACE, ROOT, ROOT);
        reader.endDocument();
        
        // Reps are added before setRowElemPath, so that it finds reps to configure.
        inheritReps(collectionNode, Arrays.asList(recordStruct));
        setRowElemPath(collectionNode);
    }
    
    /**
     * Collects the distinct type numbers of the reps under each child's rep header, then adds to
     * the parent one rep of each type it lacks. The Set keeps a type shared by several children
     * from being added twice. For example, children with rep types {A, B} and {B} give the parent
     * one A and one B.
     */
    private static void inheritReps(StructNode parentNode, List<StructNode> childNodes)
    {
        Set<Integer> repTypes = new HashSet<Integer>();
        for (StructNode strucNode : childNodes)
        {
            BaseNode repHeader = strucNode.getHeader(NodeTypeNumbers.REP_HEADER);
            int len = repHeader.getChildCount();
            for (int i = 0; i < len; i++)
            {
                BaseNode child = repHeader.getChildAt(i);
                repTypes.add(child.getTypeNumber());
            }
        }
        
        for (Integer repType : repTypes)
        {
            if (parentNode.getRepByType(repType) == null)
            {
                parentNode.addRep(parentNode.findType(repType), null);
            }
        }
    }
    
    private static void setRowElemPath(StructNode collectionNode)
    {
        // In a collection the root's first child is its single record element, so its path is the
        // row path.
        String rowPath = collectionNode.getRootElem().getChildAt(0).getIdentifyingPath();
        BaseNode repHeader = collectionNode.getHeader(NodeTypeNumbers.REP_HEADER);
        int len = repHeader.getChildCount();
        for (int i = 0; i < len; i++)
        {
            RepNode rep = (RepNode) repHeader.getChildAt(i);
            // Reps with no runtime, or with a runtime that lacks row support, are skipped.
            if (rep.getRepRuntime() != null)
            {
                RepRuntime repRuntime = rep.getRepRuntime();
                if (repRuntime instanceof HasRowSupport)
                {
                    ((HasRowSupport)repRuntime).setRowElemPath(rowPath);
                }
            }
        }
    }
    
    /**
     * Looks the struct up by project and path. If none exists, a main node is created through the
     * STRUCT node type. Otherwise the existing node is emptied and given a new creation timestamp.
     * In both cases the node is marked dirty before it is returned.
     */
    private static StructNode createOrReuseStructNode(
            IProject project,
            RuntimeEngineInternal runtimeEngine,
            String path)
    {
        StructNode structNode = runtimeEngine.findStruct(project, path);
        if (structNode == null)
        {
            structNode = (StructNode) runtimeEngine.getNodeTypeManager().
                    getType(NodeTypeNumbers.STRUCT).createMainNode(project, new Path(path));
        }
        else
        {
            // Reuse the existing node, clearing its root element and reps
            structNode.setRootElem(null);
            BaseNode reps = structNode.getHeader(NodeTypeNumbers.REP_HEADER);
            // Removes the old reps, so that inheritReps adds back only the rep types the new
            // children have.
            reps.nodeDeleteAllChildren(null);
            structNode.setCreationTimestamp(Environment.getTimestamp());
        }
        structNode.setDirty(true);
        return structNode;
    }

    // Internal classes
    // --------------------------------------------------------------------------------------------

    private interface ContentCreator
    {
        /**
         * Fills a found or newly created struct node; createStruct calls it once, before saving.
         */
        public void createContent(RuntimeEngineInternal runtimeEngine, StructNode structNode) throws SAXException;
    }
}
