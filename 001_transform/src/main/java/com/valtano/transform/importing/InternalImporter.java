package com.valtano.transform.importing;

import com.valtano.base.LoggerSupport;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Importer for content previously exported from the workspace; the imported file is copied as is
 * into the target container.
 */
public class InternalImporter extends Importer {
    private static final Log _log = LoggerSupport.makeLogger();

    public InternalImporter() {
    }

    /**
     * Only exported structures set a directory path here; any other short name reaches
     * Util.impossible.
     */
    @Override
    public void setDirPath(final String dirPath) {
        // Only exported structures are supported here
        if (_type.getShortName().equals(ImporterTypesCreator.EXPORT_STRUCT)) {
            setupStructDirPath(dirPath);
        } else {
            Util.impossible("implement me");
        }

    }

    /**
     * Do the import. The import file has been set based on get import properties. Does the actual work of
     * importing.
     */
    @Override
    public void doImportSubclass(final IProgressMonitor pm) throws Exception {
        // The new file takes the base name of the input source, so a file of that name already in
        // the container decides how create behaves.
        final String newName = XmlUtils.getInputSourceBaseName(_inputSource);
        final IFile importedFile = _containerResource.getFile(new Path(newName));
        String runNewName = newName;

        // The file is created before the node lookup because findMainNode works from the workspace
        // file.
        importedFile.create(XmlUtils.inputStreamFromInputSource(_inputSource), true, null);
        if (_log.isDebugEnabled()) {
            _log.debug("doImport: dirPath: " + _containerResource + " newName: " + runNewName);
        }

        _importReposNode = _editorApi.getRuntime().findMainNode(importedFile, null, 1);
        // When no main node is found for the file, the import ends without setting persistent
        // properties, and the file stays created.
        if (_importReposNode != null) {
            // Process the imported node and set up the in memory model and any
            // persistent properties needed
            _importReposNode.getBaseTypeNode().setupPersistentProps(importedFile, true);
        }
    }

}
