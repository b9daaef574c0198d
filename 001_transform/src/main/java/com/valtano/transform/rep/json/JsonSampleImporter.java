/*
 * Builds or updates a structure from a sample JSON file. The struct node gets a rep of type 177 if
 * it has none, and a rep of type 172 is added. A JsonTokenImporter then parses the input and sends
 * its element events to a StructReader that writes into the structure. The sample document is set
 * up once parsing is done.
 */
package com.valtano.transform.rep.json;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.utillog.Log;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Generate the XML schema from a JSON file.
 */
public class JsonSampleImporter extends Importer {
  private static final Log _log = LoggerSupport.makeLogger();

  @Override
  public void setDirPath(String dirPath) {
    setupStructDirPath(dirPath);
  }

  @Override
  public void doImportSubclass(IProgressMonitor pm) throws Exception {
    commitNodePathWithoutWizard();
    StructNode structNode = (StructNode) _importReposNode;
    // If there's already a JSON rep in here don't make another one
    JsonRepNode rep = (JsonRepNode) structNode.getRepByType(177);
    // An existing rep of type 177 is reused, so importing again into the same struct does not add
    // a second one.
    if (rep == null) {
      rep = (JsonRepNode) structNode.addRep(177, null);
    }

    // This is a sample
    structNode.addRep(172, null);

    StructReader structReader = new StructReader(structNode,
        structNode.getProjectNode(), _editorApi.getRuntime());
    // The reader updates the existing structure and accepts duplicate element names, which the
    // importer can send when the same member name appears at several levels.
    structReader.setUpdate(true);
    structReader.setDuplicatesOk(true);
    // No loop checking
    structReader.setDetectLoops(false);

    // The content handler has to be set before doImportParse, because every start and end element
    // the importer reports goes to it.
    _xmlReader = new JsonTokenImporter((ExecutionStatusInternal) _executionStatus);
    _xmlReader.setContentHandler(structReader);

    structReader.setSaveAttributeValuesAsDefault(true);

    // Parsing has to finish before setupSampleDocument is called.
    doImportParse(_inputSource);
    setupSampleDocument();
  }
}
