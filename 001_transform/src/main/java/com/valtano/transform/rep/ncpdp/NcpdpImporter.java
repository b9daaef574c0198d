/*
 * Imports an NCPDP guideline into a struct node. doImportSubclass builds a StructReader that
 * accepts duplicate data items and saves only explicitly, then wraps it in GxmlNcpdpStructReader,
 * itself wrapped by Gxml100StructReader as the SAX content handler. After parsing, the rep node
 * records the guideline's spec version only if the overall status is OK.
 */
package com.valtano.transform.rep.ncpdp;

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

public class NcpdpImporter extends Importer
{
    private static final Log       _log = LoggerSupport.makeLogger();

    /**
     * The directory path is handled as the struct directory path.
     */
    @Override
    public void setDirPath(String dirPath)
    {
        setupStructDirPath(dirPath);
    }

    public void doImportSubclass(IProgressMonitor pm)
        throws Exception
    {
        commitNodePathWithoutWizard();
        NcpdpRepNode ediRepNode = (NcpdpRepNode)_repNode;
        StructNode structNode = (StructNode)_importReposNode;
        _structReader = new StructReader(structNode,
            structNode.getProjectNode(),
            _editorApi.getRuntime());

        // Allow duplicate data items
        _structReader.setDuplicatesOk(true);
        _structReader.setExplicitSave(true);
        ExecutionStatus results = (ExecutionStatus)_executionStatus;

        GxmlNcpdpStructReader gxmlStructReader = new GxmlNcpdpStructReader(
            structNode, ediRepNode, _structReader);

        _xmlReader = XmlUtils.getXmlReader();
        _xmlReader.setContentHandler(
             new Gxml100StructReader(gxmlStructReader));

        doImportParse(_inputSource);

        // On a non-OK status the import version is left unchanged.
        if (results.getOverallSeverity() != IStatus.OK) {
            return;
        }

        ediRepNode.setImportVersion(gxmlStructReader.getSpecVersion());
    }
}
