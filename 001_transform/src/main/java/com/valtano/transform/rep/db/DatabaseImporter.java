package com.valtano.transform.rep.db;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.db.DatabaseTypeNode;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.utillog.Log;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class DatabaseImporter extends Importer {

    private static final Log _log = LoggerSupport.makeLogger();

    protected DatabaseNode _databaseNode;

    protected boolean _importAll;

    private boolean _validationWorked;

    @Override
    public void init() {
        // Type 240 is cast to DatabaseTypeNode; the new node gets the type's default database type
        // before the type sets it up.
        DatabaseTypeNode type = (DatabaseTypeNode) _editorApi.getRuntime()
                .getType(NodeTypeNumbers.DATABASE);
        _databaseNode = (DatabaseNode) type.createNode();
        _databaseNode.setDatabaseType(type.getDefaultDatabaseType());
        type.setupDatabaseNode(_databaseNode);
        // The database node is created before super.init(), so it exists for anything the base
        // init does.
        super.init();
    }

    @Override
    public void wizardSetupDone() {
        // Get the node to use for the properties
        _wizard.setPropsNode(_databaseNode);
    }

    /**
     * On page state 2 a missing name stops the wizard with an error, otherwise the connection is
     * validated; on other pages the move is always approved.
     */
    @Override
    public boolean approveNextPage() {
        _validationWorked = true;
        if (_state == 2) {
            // Validate the connection when we move to the next page
            if (_databaseNode.getName() == null) {
                _editorApi.getRuntime().showError(
                        Messages.DatabaseImporter_SpecifyDbName);
                return false;
            }
            _validationWorked = _databaseNode.validateConnection();
        }
        return _validationWorked;
    }

    @Override
    public void undo() {
        // Only on page state 3 has metadata been imported, so only then is it reset.
        if (_state == 3) {
            // Undo the import of the databases
            _databaseNode.resetImportedMetadata();
        }
        super.undo();
    }

    @Override
    public void cancelled() {
        // Deletes the node built in init so a cancelled wizard leaves nothing behind.
        if (_databaseNode != null) {
            _databaseNode.uiDelete();
        }
        super.cancelled();
    }

    @Override
    public void allCommitted() {
        super.allCommitted();
    }

    @Override
    public void setDirPath(String dirPath) {
        setupStructDirPath(dirPath);
    }

    @Override
    public String getSuggestedNodeName() {
        return _databaseNode.getName();
    }

    public DatabaseNode getDatabaseNode() {
        return _databaseNode;
    }

    public void setImportAll(boolean importAll) {
        _importAll = importAll;
    }

    /**
     * Sets the node's resource in the project's database folder from the node
     * name, unless the node already belongs to a project.
     */
    protected void maybeNameMe(IProject project) throws Exception {
        // A node that already has a project node keeps its resource; only a new node is placed in
        // the database folder.
        if (_databaseNode.getProjectNode() != null) {
            // Already done
            return;
        }

        IFolder dbfolder = _editorApi.getDatabaseRoot(project);
        // Creates the database folder if it is not accessible, so getFile below has somewhere to
        // put the file.
        if (!dbfolder.isAccessible()) {
            dbfolder.create(true, true, null);
        }

        IFile dbfile = dbfolder.getFile(BaseTypeNode
                .addExtension(_databaseNode.getName()));
        _editorApi.getRuntime().setupMainNode(dbfile, _databaseNode, 0);
    }

    /**
     * This fetches the table list to be selected by the DatabaseImporter for
     * individual table import.
     */
    public void fetchTableList(IProject project) {
        // Failures are recorded in the execution status at severity 4 instead of being thrown to
        // the caller.
        try {
            maybeNameMe(project);
            _databaseNode.importMetaData(null,
                    (ExecutionStatusImpl) _executionStatus);
        }
        catch (Exception ex) {
            ((ExecutionStatusImpl) _executionStatus).addItem(IStatus.ERROR, 1003, ex);
        }
    }

    @Override
    public void doImportSubclass(IProgressMonitor pm) throws Exception {

        try {
            // The resource must be set before setupStructDir and the imports, which work inside
            // the container.
            maybeNameMe(_containerResource.getProject());
            // Through importDefinition the folder may not be made yet: it is made as the
            // wizard's node page makes it
            _editorApi.createFolder((IFolder) _containerResource, _createdNodeDirAction);

            _databaseNode.setupStructDir(_containerResource,
                    _createdNodeDirAction);

            // With importAll every table's metadata is imported now; otherwise only the chosen
            // tables.
            if (_importAll) {
                // If we are doing everything, go ahead and do it now
                _databaseNode.importAllMetaData(pm, _containerResource,
                        _createdNodeDirAction,
                        (ExecutionStatusImpl) _executionStatus);
            }
            else {
                // Otherwise just do the tables we need
                _databaseNode.importTables();
            }

            // The node is marked modified so that doSave writes it.
            _databaseNode.modified(0);

            // Save
            _databaseNode.doSave(0);
        }
        catch (Exception ex) {
            ((ExecutionStatusImpl) _executionStatus).addItem(IStatus.ERROR, 1003, ex);
        }
    }
}
