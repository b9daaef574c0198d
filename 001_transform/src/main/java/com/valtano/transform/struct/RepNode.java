/*
 * Tree node holding one representation of a structure: it keeps import metadata and two flags
 * itself, and hands encoding, padding, trimming, row path and namespace queries to the
 * RepRuntimeImpl in _runtime. Its owning StructNode is found two levels up the parent chain, and
 * lifecycle hooks keep that struct informed: the first rep created becomes the struct's default,
 * deleting the default rep clears it, and changes to this node mark the struct modified.
 * Validation is skipped while the struct's incarnation matches the one last recorded by validate.
 * Export writes a version number, the runtime's data and six local properties, and import reads
 * them back in the same sequence.
 */
package com.valtano.transform.struct;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.ImportExportObject;
import com.valtano.base.LoggerSupport;
import com.valtano.base.NodeLocationCache;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.RepRuntimeImpl;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;

public class RepNode extends BaseNodeImpl
{
	private static final Log _log = LoggerSupport.makeLogger();

	public static final String REP_NAMESPACE_PREFIX = "urn:valtano:rep:";

	// Rep specific data
	public static final String IMPORTFILE = "importFile";

	public static final String IMPORTVERSION = "importVersion";

	public static final String IMPORTDATE = "importDate";

	public static final String FIXINVALIDCHARACTERS = "fixInvalidCharacters";

	public static final String PADOUTPUT = "padOutput";

	public static final String TRIMINPUT = "trimInput";

	public static final String IMPORTERVERSION = "importerVersion";

	public static final String DICTROOT = "dictRoot";

	public static final String ENCODING = "encoding";

	public static final String IGNOREEXCLUDED = "ignoreExcluded";

	public static final String ROWELEM = "rowElem";

	public static final String ROWELEMPATH = "rowElemPath";

	protected String _importFile;

	protected String _importVersion;

	protected String _importDate;

	protected boolean _ignoreExcluded;

	protected boolean _fixInvalidCharacters;

	protected String _dictRoot;

	// Holds the runtime settings (encoding, padding, trimming, row path)
	protected RepRuntimeImpl _runtime;

	/**
	 * Cached row element; it is not exported, only its path kept in _runtime is, so after import
	 * this stays null until setRowElem is called.
	 */
	protected RuntimeElemNode _rowElem;

	/**
	 * Struct incarnation seen by the last validate call; -1 means none recorded yet.
	 */
	protected int _lastValidatedIncarnation;

	public static final boolean INPUT = true;

	// Version written to and expected in import/export
	private static final int CURRENT_VERSION = 10;

	public RepNode()
	{
		this(null);
	}

	public RepNode(BaseTypeNode tn)
	{
		super(tn);
		if (getBaseTypeNode() != null) {
			_name = getBaseTypeNode().getName();
		}
		// These are on by default
		_ignoreExcluded = true;
		_fixInvalidCharacters = true;

		// Starting at -1 makes isValidationRequired report true on the first check unless the
		// struct's incarnation is itself -1.
		_lastValidatedIncarnation = -1;
	}

	/**
	 * The delegating accessors in this class read and write _runtime directly, so it must be set
	 * before any of them is called.
	 */
	public RepRuntime getRepRuntime()
	{
		return _runtime;
	}

	public void getReferencedNodes(Set<BaseMainNode> referencedNodeSet)
	{
	}

	public boolean isSupportsDocuments()
	{
		return _runtime.isSupportsDocuments();
	}

	public boolean isSupportsHighlighting()
	{
		return true;
	}

	public boolean isUseXmlRepDuringTestRun(boolean value)
	{
		return _runtime.isUseXmlDuringTestRun(value);
	}

	public boolean isUseBinaryStream()
	{
		return _runtime.isUseBinaryStream();
	}

	public String getNamespaceUri()
	{
		return _runtime.getNamespaceUri();
	}

	public List<NamespaceContainerNode> getNamespaceContainers()
	{
		return _runtime.getNamespaceContainers();
	}

	/**
	 * This will not return a default encoding; see getEncodingOrDefault().
	 */
	public String getEncoding()
	{
		return _runtime.getEncoding();
	}

	public String getEncodingOrDefault()
	{
		return Util.getEncodingOrDefault(getEncoding());
	}

	public void setEncoding(String encoding)
	{
		_runtime.setEncoding(encoding);
	}

	/**
	 * The rep sits two levels below its struct, so the grandparent is cast to StructNode; the
	 * result is null while the rep has no parent or its parent is deleted.
	 */
	public StructNode getStructNode()
	{
		if ((getParentBaseNode() == null) || getParentBaseNode().isDeleted()) {
			return null;
		}
		return (StructNode)getParentBaseNode().getParentBaseNode();
	}

	/**
	 * Pass-through hooks: here the stream, string and locator come back unchanged, and offsetList
	 * and encoding are ignored.
	 */
	public InputStream getDocFilterInputStream(DocRefNode doc, InputStream inStream, String encoding) throws IOException,
	CoreException
	{
		return inStream;
	}

	public String makeDisplayString(String input, List offsetList)
	{
		return input;
	}

	public NodeLocationCache.LocatorEntry fixLocatorForDisplay(NodeLocationCache.LocatorEntry locatorEnt, List offsetList)
	{
		return locatorEnt;
	}

	@Override
	public BaseMainNode getMainNode()
	{
		return getStructNode();
	}

	@Override
	public void doProperties(IBaseTree tree, PropertyResultListener resultListener, final TreeActionComposite cAction)
	{
		super.doProperties(tree, resultListener, cAction);
		// After the base property handling, the editor, when present, refreshes the owning
		// struct's document so property edits show there.
		if (getEditor() != null) {
			getEditor().refreshMainNodeDoc(getStructNode());
		}
	}

	@Override
	public void created(TreeActionCommon cAction)
	{
		// The first rep created under a struct becomes its default, and later ones leave the
		// existing default alone; the struct node is used directly here, so the rep must already
		// be attached when created runs.
		if (getStructNode().getDefaultRep() == null) {
			if (_log.isDebugEnabled()) {
				_log.debug("created: setting default rep to: " + this);
			}
			getStructNode().setDefaultRep(this);
		}
		super.created(cAction);
	}

	@Override
	public void beforeDelete(TreeActionCommon action)
	{
		// The default is cleared only when it is this rep, so deleting a non-default rep keeps the
		// struct's choice; the struct is then marked modified in either case.
		if ((getStructNode() != null) && (getStructNode().getDefaultRep() == this)) {
			if (_log.isDebugEnabled()) {
				_log.debug("beforeDelete: removing defaultRep: " + this);
			}
			getStructNode().setDefaultRep(null);
		}
		if (getStructNode() != null) {
			getStructNode().modified(0);
		}
		super.beforeDelete(action);
	}

	@Override
	protected void modifiedSubclass(int context)
	{
		super.modifiedSubclass(context);
		// Cause the struct to be modified so revalidate
		if (getStructNode() != null) {
			getStructNode().modified(0);
		}
	}

	/**
	 * Returns whether or not validation is required. We only revalidate if the underlying struct changes.
	 *
	 * @return false if the current struct incarnation was already validated
	 */
	public boolean isValidationRequired()
	{
		// Example: validate records 5 while the struct's incarnation is 5, so this returns false
		// as long as it stays 5 and true once the struct reports 6; it needs an attached rep.
		if (_lastValidatedIncarnation == getStructNode().getIncarnation()) {
			if (_log.isDebugEnabled()) {
				_log.debug("Rep validation - skipping, already validated");
			}
			return false;
		}

		return true;
	}

	/**
	 * Records the struct incarnation that was validated.
	 */
	public void validate(ExecutionStatusInternal status, int validateFor)
	{
		// Only the incarnation is recorded and no checks run here; with no struct, the previously
		// recorded value is kept.
		if (getStructNode() != null) {
			_lastValidatedIncarnation = getStructNode().getIncarnation();
		}

	}

	public String getImportVersion()
	{
		return _importVersion;
	}

	public void setImportVersion(String argImportVersion)
	{
		_importVersion = argImportVersion;
	}

	public String getImportDate()
	{
		return _importDate;
	}

	public void setImportDate(String argImportDate)
	{
		_importDate = argImportDate;
	}

	public String getImportFile()
	{
		return _importFile;
	}

	public void setImportFile(String argImportFile)
	{
		_importFile = argImportFile;
	}

	public boolean isIgnoreExcluded()
	{
		return _ignoreExcluded;
	}

	public void setIgnoreExcluded(boolean ignoreExcluded)
	{
		_ignoreExcluded = ignoreExcluded;
	}

	public boolean isFixInvalidCharacters()
	{
		return _fixInvalidCharacters;
	}

	public void setFixInvalidCharacters(boolean fixInvalidCharacters)
	{
		_fixInvalidCharacters = fixInvalidCharacters;
	}

	public boolean isPadOutput()
	{
		return _runtime.isPadOutput();
	}

	public void setPadOutput(boolean padOutput)
	{
		_runtime.setPadOutput(padOutput);
	}

	public boolean isTrimInput()
	{
		return _runtime.isTrimInput();
	}

	public void setTrimInput(boolean trimInput)
	{
		_runtime.setTrimInput(trimInput);
	}

	public String getDictRoot()
	{
		return _dictRoot;
	}

	public void setDictRoot(String argDictRoot)
	{
		_dictRoot = argDictRoot;
	}

	/**
	 * Transient property.
	 */
	public RuntimeElemNode getRowElem()
	{
		return _rowElem;
	}

	/**
	 * The path is stored in _runtime before the element is cached, and a null element also clears
	 * the path, so the two agree after this call.
	 */
	public void setRowElem(RuntimeElemNode rowElem)
	{
		// Set the path also, so it persists
		setRowElemPath(rowElem == null ? null : rowElem.getPathToRoot());
		_rowElem = rowElem;
	}

	public String getRowElemPath()
	{
		return _runtime.getRowElemPath();
	}

	public void setRowElemPath(String rowElemPath)
	{
		_runtime.setRowElemPath(rowElemPath);
	}

	public List<RuntimeElemNode> calcRows(RuntimeElemNode rowElem)
	{
		return _runtime.calcRows(rowElem);
	}

	@Override
	public void doExport(ImportExportContext ctx) throws IOException
	{
		// Export order is version, runtime data, four strings, two booleans, then the base class's
		// data; doImportProperties reads the same items in the same sequence.
		final int version = CURRENT_VERSION;
		ctx.exportVersion(NodeTypeNumbers.REP, version);
		((ImportExportObject)_runtime).doExport(ctx);
		ctx.exportPropString(_importVersion, IMPORTVERSION);
		ctx.exportPropString(_importDate, IMPORTDATE);
		ctx.exportPropString(_importFile, IMPORTFILE);
		ctx.exportPropString(_dictRoot, DICTROOT);
		ctx.exportPropBoolean(_ignoreExcluded, IGNOREEXCLUDED);
		ctx.exportPropBoolean(_fixInvalidCharacters, FIXINVALIDCHARACTERS);

		super.doExport(ctx); // NOPMD
	}

	@Override
	public void doImportProperties(ImportExportContext ctx) throws IOException
	{
		// The stored version is checked against CURRENT_VERSION before anything else is read, and
		// the runtime's properties are restored before this node's own; the imported booleans
		// replace the constructor's true defaults.
		ctx.importVersion(NodeTypeNumbers.REP, CURRENT_VERSION);
		((ImportExportObject)_runtime).doImportProperties(ctx);
		_importVersion = ctx.importPropString(IMPORTVERSION);
		_importDate = ctx.importPropString(IMPORTDATE);
		_importFile = ctx.importPropString(IMPORTFILE);
		_dictRoot = ctx.importPropString(DICTROOT);
		_ignoreExcluded = ctx.importPropBoolean(IGNOREEXCLUDED);
		_fixInvalidCharacters = ctx.importPropBoolean(FIXINVALIDCHARACTERS);

		super.doImportProperties(ctx);
	}

	@Override
	public void doImportObjects(ImportExportContext ctx) throws IOException
	{
		((ImportExportObject)_runtime).doImportObjects(ctx);

		// Runtime objects are imported before the base class's objects, matching the order used
		// for properties.
		super.doImportObjects(ctx); // NOPMD
	}
}
