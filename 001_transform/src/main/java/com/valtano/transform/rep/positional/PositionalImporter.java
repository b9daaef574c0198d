/*
 * Imports a positional guideline supplied as gXML into a struct node. doImportSubclass builds a
 * StructReader for the target struct, wraps it in a GxmlPosStructReader, and passes that to a
 * Gxml100StructReader, which becomes the SAX content handler. doImportParse then drives the parse
 * over _inputSource.
 */
package com.valtano.transform.rep.positional;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.rep.Gxml100StructReader;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.ContentHandler;

public class PositionalImporter extends Importer
{

    private static final Log _log = LoggerSupport.makeLogger();

    @Override
    public void doImportSubclass(IProgressMonitor pm) throws Exception
    {
        RepNode positionalRepNode = _repNode;
        // The import target must be a StructNode; any other node type fails this cast with a
        // ClassCastException.
        StructNode structNode = (StructNode) _importReposNode;

        // Get a struct reader context
        _structReader = new StructReader(structNode,
                structNode.getProjectNode(),
                _editorApi.getRuntime());

        // The GxmlPosStructReader constructor casts the rep node to XmlRepNode, so _repNode must
        // be an XmlRepNode here.
        GxmlPosStructReader gxmlStructReader =
                new GxmlPosStructReader(structNode, positionalRepNode,
                        _structReader);

        ContentHandler parserParent = new Gxml100StructReader(
                gxmlStructReader);
        _xmlReader = XmlUtils.getXmlReader();
        _xmlReader.setContentHandler(parserParent);

        // This runs only after the content handler is set, so all parse events go through the gXML
        // readers into _structReader.
        doImportParse(_inputSource);
    }
}
