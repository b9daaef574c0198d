package com.valtano.transform.doc;

import com.valtano.base.BaseNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.StructNode;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * A reference from a struct or map to a sample document: the document file (by full workspace
 * path), what kind of document it is (its doc type), and the element and struct it is a document
 * of.
 */
public interface DocRefNode extends BaseNode
{
    public int getDocType();

    public void setDocType(int docType);

    /**
     * The element the document is a document of; setupIoRuntime is given its element separately.
     */
    public RuntimeElemNode getElemNode();

    public void setElemNode(RuntimeElemNode node);

    public StructNode getStructNode();

    public void setStructNode(StructNode structNode);

    /**
     * @return the full workspace path of the document, or null
     */
    public String getDocFullPath();

    /**
     * The path can be set as a string or as an IPath; getDocFullPath and getDocFullPathAsIPath
     * read it back in either form.
     */
    public void setDocFullPath(String path);

    public void setDocFullPath(IPath path);

    public IPath getDocFullPathAsIPath();

    /**
     * @return the path of the document as the holder's doc folder and the element name give it
     */
    public String calcDocPath();

    /**
     * @return the contents of the document, or null if it cannot be read (reported when asked)
     */
    public InputStream getInputStream(boolean reportError);

    /**
     * @return the display name of the doc type
     */
    public String getDocTypeString();

    /**
     * @return the document file, or null if no path is set
     */
    public IFile getDocFile();

    /**
     * Sets up the io runtime of the element to read or write the document.
     */
    public void setupIoRuntime(MapExecutionContextInternal ec, RuntimeElemNode elemNode,
        IoRuntime ioRuntime);
}
