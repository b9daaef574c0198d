/*
 * Builds a struct from a sample XML document. It commits the node path, creates a namespace
 * container, and reuses or adds the struct's XML rep so that unnamed elements use the default
 * namespace and the new container is attached. A StructReader configured to allow duplicates and
 * detect loops is set directly as the SAX content handler. The document is parsed, and then
 * setupSampleDocument runs.
 */
package com.valtano.transform.rep.xml;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Guides the import of an XML document to create a struct from the document.
 */
public class XmlSampleImporter extends Importer
{

    private static final Log _log = LoggerSupport.makeLogger();

    @Override
    public void setDirPath(String dirPath)
    {
        // The directory path is handled as a struct path.
        setupStructDirPath(dirPath);
    }

    @Override
    public void doImportSubclass(IProgressMonitor pm) throws Exception
    {
        commitNodePathWithoutWizard();
        StructNode structNode = (StructNode)_importReposNode;

        makeNamespaceContainer();

        // An existing rep of type 172 is reused; otherwise one is added.
        XmlRepNode xmlRep =  (XmlRepNode)structNode.getRepByType(172);
        if (xmlRep == null)
        {
            xmlRep = (XmlRepNode)structNode.addRep(172,null);
        }

        // Elements without a namespace are mapped to the default namespace, and the setter
        // invalidates the namespace holder delegate.
        xmlRep.setUnnamedElemsNamespace(XmlRepNode.UNNAMED_USE_DEFAULT);
        // The container made by makeNamespaceContainer is attached; this also invalidates the
        // delegate and notifies the dependency manager, if there is one.
        xmlRep.addNamespaceContainer(_nsContainerNode);

        // Get an structReader context
        StructReader structReader =
                new StructReader(structNode, structNode.getProjectNode(),
                        _editorApi.getRuntime());

        // Each element seen in the sample is recorded with a minimum of one occurrence, and
        // repeated element names are accepted rather than rejected.
        structReader.setOccurMinTimes(1);
        structReader.setDuplicatesOk(true);
        // Enable loop detection
        structReader.setDetectLoops(true);

        _xmlReader = XmlUtils.getXmlReader();
        // Unlike the gXML importers, the struct reader receives SAX events with no wrapping
        // handler.
        _xmlReader.setContentHandler(structReader);

        // Turn off validation, DTD loading and external entities
        _xmlReader.setFeature("http://xml.org/sax/features/validation", false);
        // These two are Xerces-specific features; a SAX parser that does not recognize a feature
        // throws SAXNotRecognizedException from setFeature.
        _xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
        _xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        _xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        _xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // Parsing runs only after every feature is set, so no DTD or external entity is loaded
        // during it.
        doImportParse(_inputSource);

        // This runs only after a successful parse; an exception from doImportParse skips it.
        setupSampleDocument();
    }

}
