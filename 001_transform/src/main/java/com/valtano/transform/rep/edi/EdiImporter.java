/*
 * Imports an EDI structure definition from an XML source into the structure node being imported,
 * then stores on the EDI representation node the spec version the source declares. Parsing chains
 * an XML reader to Gxml100StructReader, then to GxmlEdiStructReader, which builds the structure
 * through a StructReader.
 */
package com.valtano.transform.rep.edi;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.rep.Gxml100StructReader;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;

public class EdiImporter extends Importer  {
    private static final Log _log = LoggerSupport.makeLogger();

    @Override
    public void setDirPath(String dirPath) {
        setupStructDirPath(dirPath);
    }

    @Override
    public void doImportSubclass(IProgressMonitor pm) throws Exception {
        // Commits the node path before any reader is built; _repNode and _importReposNode must
        // already be an EdiRepNode and a StructNode or the casts fail.
        commitNodePathWithoutWizard();
        EdiRepNode ediRepNode = (EdiRepNode)_repNode;
        StructNode structNode = (StructNode)_importReposNode;
        
        _structReader = new StructReader(structNode, structNode.getProjectNode (), _editorApi.getRuntime());
        // Duplicates are accepted and saving is explicit, so reading alone does not save the
        // structure.
        _structReader.setDuplicatesOk(true);
        _structReader.setExplicitSave(true);

        ExecutionStatus results = (ExecutionStatus)_executionStatus;

        GxmlEdiStructReader gxmlStructReader = new GxmlEdiStructReader(structNode, ediRepNode, 
                                                                       _structReader, _inputSource, null);
        _xmlReader = XmlUtils.getXmlReader();
        _xmlReader.setContentHandler(new Gxml100StructReader(gxmlStructReader));

        // Conditional validation runs while parsing: an element that inherits from a dictionary
        // structure takes its values once the structure is read (StructReader.endElement)
        doImportParse(_inputSource);
        
        // Any severity other than OK, warnings included, leaves the import version unset.
        if (results.getOverallSeverity() != IStatus.OK) {
            return;
        }

        ediRepNode.setImportVersion(gxmlStructReader.getSpecVersion());
    }
}
