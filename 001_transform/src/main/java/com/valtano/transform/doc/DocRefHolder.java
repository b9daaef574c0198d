package com.valtano.transform.doc;

import com.valtano.base.BaseNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.RepNode;

import java.util.List;

import org.eclipse.core.resources.IFolder;

/**
 * A main node (struct or map) that keeps references to the sample documents of its elements.
 */
public interface DocRefHolder extends BaseNode
{
    /**
     * @return the reference of the given doc type for the element, or null
     */
    public DocRefNode getDocRef(int type, BaseNode exprHolderNode);

    /**
     * @return the references of the given doc type
     */
    public List getDocRefs(int type);

    /**
     * Makes sure the element has the document references it needs.
     */
    public void addDocRefs(RuntimeElemNode elemNode);

    /**
     * @return the folder where the documents of the reference are kept, or null for the default
     */
    public IFolder getDocFolder(DocRefNode refNode);

    public IFolder getDefaultDocFolder(DocRefNode refNode);

    /**
     * @return the rep used to read and write the documents of the reference
     */
    public RepNode getDefaultRep(DocRefNode refNode);

    /**
     * @return the path of the holder, for messages
     */
    public String getIdentifyingPath();
}
