/*
 * Turns the records of a COBOL copybook into structure nodes. parseCobol reads the input source as
 * text in the copybook's own encoding and hands it to Cob2Xsd, which is configured by the shared
 * parser context. It keeps the resulting top-level items and adds each parser error to the
 * execution status. When a UI is involved, getRecordList parses and builds a name-to-item map, and
 * addRecordToImport and setLoop then pick records by name through that map, so they depend on
 * getRecordList having run first. doImportSubclass parses again and selects every record unless a
 * UI has been seen. It then translates the selected records with CobolStructReader and queues each
 * resulting node for a deferred GUI update.
 */
package com.valtano.transform.rep.delimited;

import com.legstar.antlr.RecognizerException;
import com.legstar.cob2xsd.Cob2Xsd;
import com.legstar.cob2xsd.Cob2XsdModel;
import com.legstar.cobol.model.CobolDataItem;
import com.valtano.base.LoggerSupport;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.xml.sax.SAXException;

/**
 * Imports the record structures of a COBOL copybook as structure nodes. The
 * copybook is parsed into a COBOL model, and the selected records (all of them
 * when no UI is involved) are translated into structure nodes.
 */
public class CobolImporter extends Importer {

    private final static Log _log = LoggerSupport.makeLogger();

    /**
     * Encoding of the record data, handed to CobolStructReader; the copybook text itself is read
     * with _cobolSourceFileEncoding instead.
     */
    private String           _dataEncoding;
    private String           _cobolSourceFileEncoding;

    // List of all of the cobol records in this file
    protected List<CobolDataItem> _cobolModel;
    // List of all of the cobol records to process - these
    // could be nested
    protected List<CobolDataItem> _cobolModelToProcess;
    // List of all of the cobol records to loop on
    protected Set<CobolDataItem>  _cobolModelsToLoop;

    // Map from string name of cobol record to internal structure
    protected Map<String, CobolDataItem> _cobolNameToItem;

    // Set to true when the UI may be involved
    protected boolean        _seenUi;

    // For GUI
    private boolean          _prettyCobolNames;
    /**
     * Passed straight to CobolStructReader along with _prettyCobolNames; neither affects parsing.
     */
    private boolean          _enableReferences;

    // Options for the COBOL parser
    private Cob2XsdModel     _parserContext = new Cob2XsdModel();
    private boolean          _recordNl;
    private int              _columnStart   = 7;
    private int              _columnEnd     = 72;

    /**
     * reset runs first so the selection collections exist, and the data encoding then defaults to
     * the platform default until setEncoding is called.
     */
    public CobolImporter() {
        reset();
        setEncoding(Util.getDefaultEncoding());
    }

    /**
     * The model stays null until the next parse, and the name map is left as it is.
     */
    protected void reset() {
        _cobolModel = null;
        _cobolModelToProcess = new ArrayList<>();
        _cobolModelsToLoop = new HashSet<>();
    }

    public String getEncoding() {
        return _dataEncoding;
    }

    public void setEncoding(String encoding) {
        _dataEncoding = encoding;
    }

    public boolean isRecordNl() {
        return _recordNl;
    }

    public void setRecordNl(boolean recordNl) {
        _recordNl = recordNl;
    }

    /**
     * Only these two code formats are produced here; isFormatFree treats any other value as
     * impossible.
     */
    public void setFormatFree(boolean free) {
        if (free) {
            getParserContext().setCodeFormat(Cob2XsdModel.CodeFormat.FREE_FORMAT);
        } else {
            getParserContext().setCodeFormat(Cob2XsdModel.CodeFormat.FIXED_FORMAT);
        }
    }

    public boolean isFormatFree() {
        if (getParserContext().getCodeFormat() == Cob2XsdModel.CodeFormat.FREE_FORMAT) {
            return true;
        } else if (getParserContext().getCodeFormat() == Cob2XsdModel.CodeFormat.FIXED_FORMAT) {
            return false;
        }
        Util.impossible("Unknown copybook format");
        return false;

    }

    public int getColumnStart() {
        return getParserContext().getStartColumn();
    }

    /**
     * Stored on the parser context, so it applies to the next parse and not to a model already
     * built.
     */
    public void setColumnStart(int columnStart) {
        getParserContext().setStartColumn(columnStart);
    }

    public int getColumnEnd() {
        return getParserContext().getEndColumn();
    }

    public void setColumnEnd(int columnEnd) {
        getParserContext().setEndColumn(columnEnd);
    }

    @Override
    public void setDirPath(String dirPath) {
        this.setupStructDirPath(dirPath);
    }

    public String getCobolSourceFileEncoding() {
        return _cobolSourceFileEncoding;
    }

    public void setCobolSourceFileEncoding(String cobolSourceFileEncoding) {
        this._cobolSourceFileEncoding = cobolSourceFileEncoding;
    }

    public boolean isPrettyCobolNames() {
        return _prettyCobolNames;
    }

    public void setPrettyCobolNames(boolean prettyCobolNames) {
        this._prettyCobolNames = prettyCobolNames;
    }

    public boolean isEnableReferences() {
        return _enableReferences;
    }

    public void setEnableReferences(boolean enableReferences) {
        this._enableReferences = enableReferences;
    }

    public String getCurrencySign() {
        return getParserContext().getCurrencySign();
    }

    public void setCurrencySign(String currencySign) {
        getParserContext().setCurrencySign(currencySign);
    }

    public String getCurrencySymbol() {
        return getParserContext().getCurrencySymbol();
    }

    public void setCurrencySymbol(String currencySymbol) {
        getParserContext().setCurrencySymbol(currencySymbol);
    }

    public boolean isNSymbolDbcs() {
        return getParserContext().nSymbolDbcs();
    }

    public void setNSymbolDbcs(boolean nSymbolDbcs) {
        getParserContext().setNSymbolDbcs(nSymbolDbcs);
    }

    public boolean decimalPointIsComma() {
        return getParserContext().decimalPointIsComma();
    }

    private Cob2XsdModel getParserContext() {
        return _parserContext;
    }

    /**
     * Setting _seenUi stops doImportSubclass from selecting every record automatically. Each call
     * parses again, empties both selections and rebuilds the name map. Names come back in model
     * order, and the list is empty when parsing produced no model. If two items share a name, both
     * appear in the list, but the map keeps only the later item.
     */
    public List getRecordList() throws IOException, RecognizerException, CoreException, SAXException {
        _seenUi = true;
        parseCobol();
        // Recompute these lists
        _cobolModelToProcess.clear();
        _cobolModelsToLoop.clear();
        _cobolNameToItem = new HashMap<>();

        List recordList = new ArrayList();
        if (_cobolModel != null) {
            for (CobolDataItem item : _cobolModel) {
                String name = item.getCobolName();
                _cobolNameToItem.put(name, item);
                recordList.add(name);
            }
            return recordList;
        }
        return recordList;
    }

    /**
     * Also marks the UI as seen, and returns names in the order they were added by
     * addRecordToImport.
     */
    public List getRecordsToProcessList() {
        _seenUi = true;
        List recordList = new ArrayList();

        for (CobolDataItem item : _cobolModelToProcess) {
            String name = item.getCobolName();
            recordList.add(name);
        }
        return recordList;
    }

    /**
     * A set is used, so marking the same record more than once has no further effect.
     */
    public void setLoop(String recordName) {
        CobolDataItem ci = _cobolNameToItem.get(recordName);
        _cobolModelsToLoop.add(ci);
    }

    /**
     * The contains check keeps each record once while preserving the order of first selection,
     * which is the order later passed to translation.
     */
    public void addRecordToImport(String recordName) {
        CobolDataItem ci = _cobolNameToItem.get(recordName);
        if (_cobolModelToProcess.contains(ci)) {
            return;
        }
        _cobolModelToProcess.add(ci);
    }

    /**
     * When _state is 1, the parsed model and selections are dropped before the base undo runs.
     */
    @Override
    public void undo() {
        if (_state == 1) {
            reset();
        }
        super.undo();
    }

    protected void parseCobol() throws CoreException, IOException, RecognizerException, SAXException {
        // With no input source, nothing is parsed and the previous model and status are left
        // unchanged.
        if (_inputSource == null) { // Being used from base editor in debug mode
            return;
        }

        // Now do the real work, which is the parsing of the copybook

        // Status result items are placed here to pass along afterwards
        ExecutionStatusInternal results;

        // The copybook is decoded with its source-file encoding, not the data encoding used for
        // records.
        _inputSource.setEncoding(getCobolSourceFileEncoding());
        String cobolSource = Util.getStringFromReader(ResourceHelper.bufferedReaderFromInputSource(_inputSource, false));

        Cob2Xsd cob2xsd = new Cob2Xsd(getParserContext());
        try {
            // When the parser throws, the assignment is skipped, so the model keeps its earlier
            // value (null after reset). The failure then shows up only through the error history
            // below.
            _cobolModel = cob2xsd.toModel(cobolSource);
        } catch (RecognizerException ex) {
            // Parse errors are reported from the error history below
        }

        // If there were syntax errors, they would be added
        // to the error history.
        results = (ExecutionStatusInternal) _executionStatus;

        // Each message becomes an ERROR item with code 740, which raises the overall severity that
        // doImportSubclass checks right after parsing.
        for (String msg : cob2xsd.getErrorHistory()) {
            StatusItemInternal si = results.addItem(IStatus.ERROR, 740);
            si.setText(msg);
            if (_log.isDebugEnabled()) {
                _log.debug(msg);
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("COBOL model: " + _cobolModel);
        }
    }

    /**
     * The execution status must be set before this is called. Parse errors end the import early,
     * and any exception thrown after that is recorded on the status instead of propagating.
     */
    @Override
    public void doImportSubclass(IProgressMonitor pm) throws Exception {
        if (_executionStatus == null) {
            Util.impossible("COBOLImporter requires a results object");
        }

        // We know its the extended class in this case
        ExecutionStatusInternal results = (ExecutionStatusInternal) _executionStatus;

        try {
            if (_log.isDebugEnabled()) {
                _log.debug("COBOL parser started using file: " + _inputSource.getSystemId());
            }
            parseCobol();
            // This stops on parse errors recorded now or earlier in the same status, before the
            // model is touched.
            if (results.getOverallSeverity() >= IStatus.ERROR) {
                return;
            }

            // Without the UI, all records are processed
            if (!_seenUi) {
                // In the non-UI path, every top-level record is both looped on and processed.
                _cobolModelsToLoop.addAll(_cobolModel);
                _cobolModelToProcess.addAll(_cobolModel);
            }

            // The reader gets the data encoding, record-newline flag, the same parser context used
            // for parsing, and the naming and reference options.
            CobolStructReader reader = new CobolStructReader(_editorApi.getRuntime(), getContainerResource(),
                    _createdNodeDirAction, getEncoding(), isRecordNl(), getParserContext(), isPrettyCobolNames(),
                    isEnableReferences(), (ExecutionStatusInternal) getIStatus());
            // Only the selected records are translated, in selection order.
            List<StructNode> structNodes = reader.translate(_cobolModelToProcess);
            if (_log.isDebugEnabled()) {
                _log.debug("Structure nodes: " + structNodes);
            }
            for (StructNode structNode : structNodes) {
                // Each node is marked modified and queued for a GUI update instead of being
                // refreshed immediately.
                structNode.modified(0);
                addDeferredGuiUpdate(structNode);
            }

            if (_log.isDebugEnabled()) {
                _log.debug("COBOL parser ended");
            }
        } catch (RecognizerException pex) {
            // Recognizer failures reuse code 740, the same code as syntax errors, while any other
            // exception below is recorded with code 20.
            results.addItem(IStatus.ERROR, 740, pex);
        } catch (Exception ex) {
            results.addItem(IStatus.ERROR, 20, ex);
        }
    }
}
