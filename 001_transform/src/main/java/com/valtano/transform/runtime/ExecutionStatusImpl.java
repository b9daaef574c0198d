package com.valtano.transform.runtime;

import com.valtano.base.AppEditor;
import com.valtano.base.AppRuntime;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.ImportExportObject;
import com.valtano.base.ImportExportXml;
import com.valtano.base.LoggerSupport;
import com.valtano.base.ReposDelegate;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.api.Section;
import org.talend.transform.runtime.api.StatusItem;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * Provides a single module for creating the error messages from the various
 * places they occur in the runtime library.
 */
public class ExecutionStatusImpl extends Status implements ExecutionStatusInternal, ImportExportObject,
    ExecutionStatus {

    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * The runtime that created this.
     */
    protected RuntimeEngineInternal _runtime;
    protected String _title;
    protected MapOrStructRuntimeInternal _mapRuntime;
    protected int _severity;
    protected MapExecutionContextInternal _mapExecutionContext;
    /**
     * Stays 0 unless set with setCausingActivity; addItem copies it only into items whose own
     * causing activity is 0.
     */
    protected int _causingActivity;  // Note only set for certain items
    protected List<StatusItem> _items;
    // The set of status items created for duplicate processing.
    // This will be non-null only after populateItemSet is called.
    // If addItem is called without duplicate checking when this is set,
    // it reports an internal error, since we don't want to add more
    // items to this after it is added to another object.
    protected Set<StatusItem> _itemSet;
    protected SectionInternal _section;
    protected SectionInternal _currentSection;
    // List of ALL sections available
    protected List<SectionInternal> _allSections;

    //
    // This will be set to the last item added. This
    // is here for debugging to allow view of this item in a
    // context that doesn't provide direct access to it (like the java code).
    //
    public static StatusItemInternal _testItem;

    /**
     * Passed as the second argument of addItem(StatusItem, boolean) to mark that the caller has
     * already checked for duplicates.
     */
    public static final boolean DUPLICATE_CHECKED = true;

    @Override
    public void reset() {
        // Clears only severity, items and the map references; sections, the duplicate set and the
        // causing activity survive a reset.
        _severity = IStatus.OK;
        _items = null;
        _mapExecutionContext = null;
        _mapRuntime = null;
    }

    public void setId(int id) {
        // Not used
    }

    public int getId() {
        return 0;
    }

    public static void resetTest() {
        _testItem = null;
    }

    public class ExecutionStatusException extends RuntimeException {

        @Override
        public String getMessage() {
            return toString();
        }

        @Override
        public String toString() {
            return ExecutionStatusImpl.this.toString();
        }

    }

    /**
     * The runtime must be specified.
     */
    public ExecutionStatusImpl(AppRuntime runtime) {

        // The Status superclass gets OK here, but every severity read in this class goes through
        // the overridden getSeverity, which returns _severity.
        super(IStatus.OK, "com.valtano.transform", Messages.ExecutionStatusImpl_ExecutionResulls);

        if (runtime == null) {
            throw new NullPointerException("Runtime must be specified");
        }

        // A runtime that is not a RuntimeEngineInternal fails here with a ClassCastException.
        _runtime = (RuntimeEngineInternal) runtime;
    }

    public void setCausingActivity(int act) {
        _causingActivity = act;
    }

    public int getCausingActivity() {
        return _causingActivity;
    }

    public boolean isEmpty() {
        if (_items == null) {
            return true;
        }

        if (_items.size() == 0) {
            return true;
        }

        return false;
    }

    @Override
    public void setTitle(String title) {
        _title = title;
    }

    /**
     * Returns a string describing the specified severity.
     *
     * @param severity must be one of the severity constants
     * @return name of severity
     */
    public static String severityToString(int severity) {
        switch (severity) {

        case IStatus.OK:
            return Messages.ExecutionStatusImpl_OK;
        case IStatus.INFO:
            return Messages.ExecutionStatusImpl_Info;
        case IStatus.WARNING:
            return Messages.ExecutionStatusImpl_Warning;
        case IStatus.ERROR:
            return Messages.ExecutionStatusImpl_Error;
        // 64 is the severity this class reports as fatal; it is not one of the IStatus constants
        // handled above.
        case ExecutionStatus.FATAL:
            return Messages.ExecutionStatusImpl_Fatal;
        default:
            return "??? Unknown severity: " + severity;

        }
    }

    /**
     * Returns a string describing the specified severity. The returned value
     * can be used for a command line argument.
     *
     * @param severity must be one of the severity constants
     * @return name of severity
     */
    public static String severityToCommandString(int severity) {
        switch (severity) {

        case IStatus.OK:
            return "ok";
        case IStatus.INFO:
            return "info";
        case IStatus.WARNING:
            return "warn";
        case IStatus.ERROR:
            return "error";
        // Same 64 severity as in severityToString, mapped to its command-line spelling.
        case ExecutionStatus.FATAL:
            return "fatal";
        default:
            return "??? Unknown severity: " + severity;

        }
    }

    /**
     * Throws an execution status exception that causes execution to terminate
     * if the status reflects something other than OK status
     */
    public static void throwIfProblem(IStatus status) throws ExecutionStatusException {
        // isOK is true for OK and INFO, so a status holding only informational items never throws.
        if (status.isOK()) {
            return;
        }

        if (status instanceof ExecutionStatusImpl) {
            ExecutionStatusImpl es = (ExecutionStatusImpl) status;
            es.throwMyself();
            return;
        }

        // Any non-OK status that is not an ExecutionStatusImpl still stops execution, but with a
        // plain RuntimeException.
        throw new RuntimeException("bad status: " + status);
    }

    public void throwMyself() throws ExecutionStatusException {
        ExecutionStatusException ex = new ExecutionStatusException();
        throw ex;
    }

    /** Return true if the result matches the severity bit(s). */
    public boolean matches(int severityMask) {
        // A bitwise test, so the mask may combine several severities; STATUS_ALL matches any
        // non-OK result.
        if ((_severity & severityMask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Figure out if result was OK.
     *
     * @return false if this reflects a severity greater than INFO
     */
    @Override
    public boolean isOK() {
        // INFO counts as OK, so a status with only INFO items still reports success.
        if (getOverallSeverity() <= IStatus.INFO) {
            return true;
        }
        return false;
    }

    /**
     * Figure out if this result represents warning results.
     *
     * @return false if this reflects a severity greater than WARNING
     */
    public boolean isWarn() {
        if (getOverallSeverity() <= IStatus.WARNING) {
            return true;
        }
        return false;
    }

    /**
     * Checks to determine if the messages in this result should be displayed at
     * all.
     *
     * @return true if messages should be displayed.
     */
    public boolean needsDisplay() {
        // OK is 0 and every other severity is at least INFO, so this is true for any non-OK
        // result.
        if (getOverallSeverity() >= IStatus.INFO) {
            return true;
        }
        return false;
    }

    /** May return null if not a map execution status */
    public MapRuntime getMap() {
        // Cast from the map-or-struct runtime set by setMap; fails with a ClassCastException if
        // that runtime is not a MapRuntime.
        return (MapRuntime) _mapRuntime;
    }

    public void setMap(MapOrStructRuntime argMap) {
        _mapRuntime = (MapOrStructRuntimeInternal) argMap;
    }

    public RuntimeEngine getRuntime() {
        return _runtime;
    }

    /** May return null if not a map execution status */
    public MapExecutionContextInternal getMapExecutionContext() {
        return _mapExecutionContext;
    }

    public void setMapExecutionContext(MapExecutionContextInternal mapExecutionContext) {
        _mapExecutionContext = mapExecutionContext;
    }

    public int getOverallSeverity() {
        return getSeverity();
    }

    public void setOverallSeverity(int severity) {
        setSeverity(severity);
    }

    // IStatus, severity constants in IStatus
    @Override
    public int getSeverity() {
        return _severity;
    }

    @Override
    public void setSeverity(int severity) {
        _severity = severity;
    }

    /**
     * Return the StatusItems in this status. The objects should be assumed to
     * be read only.
     *
     * @return StatuItem - may return null if there are no items
     */
    @Override
    public List<StatusItem> getItems() {
        return _items;
    }

    /**
     * @return all of the items except INFO
     */
    public List<StatusItem> getNonInfoItems() {
        // Throws a NullPointerException when no item has been added, because _items is still null.
        List<StatusItem> retList = new ArrayList<StatusItem>();
        for (StatusItem si : _items) {
            if (si.getSeverity() > IStatus.INFO) {
                retList.add(si);
            }
        }
        return retList;
    }

    public Section getSection() {
        return _section;
    }

    public void setSection(SectionInternal section) {
        _section = section;
    }

    public List<SectionInternal> getAllSections() {
        return _allSections;
    }

    public void setAllSections(List<SectionInternal> allSections) {
        _allSections = allSections;
    }

    public SectionInternal getCurrentSection() {
        return _currentSection;
    }

    protected void pushSection(SectionInternal section) {

        // The first section pushed becomes the root section; later ones are nested under the
        // current section.
        if (_currentSection == null) {
            _section = section;
        } else {
            // Only major sections can hold children; pushing under a plain section leaves the new
            // one unattached, with no enclosing section.
            if (_currentSection instanceof MajorSectionInternal) {
                MajorSectionInternal currentMajorSection = (MajorSectionInternal) _currentSection;
                section.setEnclosingSection(currentMajorSection);
                currentMajorSection.addSection(section);
                // Position is 1-based: the first child added gets 1, because it is set after
                // addSection.
                section.setPosition(currentMajorSection.getSections().size());
            }
        }

        _currentSection = section;

        // Keep a list of all the sections to help locate items
        if (_allSections == null) {
            _allSections = new ArrayList<SectionInternal>();
        }
        // Sections are added in the order they are pushed; hookStatusItemToSection searches this
        // list from the end.
        _allSections.add(section);
    }

    public void pushMajorSection(String id, Locator locator) {

        MajorSectionInternal section = new MajorSectionImpl(id, locator);
        pushSection(section);
    }

    @Override
    public SectionInternal pushSection(String id, Locator locator) {

        SectionInternal section = new SectionImpl(id, locator);
        pushSection(section);
        return section;
    }

    public void popSection() {
        // Fails with a NullPointerException if nothing has been pushed; popping the root leaves
        // the current section null.
        _currentSection = _currentSection.getEnclosingSection();
    }

    public void executionTerminated() {

        // Release the list of sections
        _allSections = null;
        if (_section != null) {
            ((MajorSectionInternal) _section).executionTerminated();
        }
    }

    /** Remove all items due to a particular activity */
    public void removeCausingActivity(int act) {
        if (_items == null) {
            return;
        }

        // Severity is recomputed from the items that remain; if all are removed it drops to OK
        // (0).
        setSeverity(IStatus.OK);
        for (Iterator it = _items.iterator(); it.hasNext();) {
            StatusItemInternal item = (StatusItemInternal) it.next();
            if (item.getCausingActivity() == act) {
                it.remove();
            } else {
                if (getSeverity() < item.getSeverity()) {
                    setSeverity(item.getSeverity());
                }
            }
        }
    }

    /** Creates a new item for this status; the item is not added */
    public StatusItemInternal createStatusItem() {
        return new StatusItemImpl(_runtime, this);
    }

    /**
     * Adds an item with no exception.
     */
    @Override
    public StatusItemImpl addItem(int severity, int type) {

        return addItem(severity, type, 0, null, null, null);
    }

    /**
     * Adds an item caused by the given exception.
     */
    @Override
    public StatusItem addItem(int severity, int type, Throwable exception) {

        return addItem(severity, type, 0, exception, null, null);
    }

    /**
     * If a query is specified, it will be stored in the status item, and may
     * get displayed later.
     */
    @Override
    public StatusItemImpl addItem(int severity, int type, Throwable exception, String queryString) {

        return addItem(severity, type, 0, exception, queryString, null);
    }

    @Override
    public StatusItemImpl addItem(int severity, int type, int side, Throwable exception) {

        return addItem(severity, type, side, exception, null, null);
    }

    /**
     * Add an item to the execution status
     *
     * @param severity
     * @param type Category code
     * @param side - side that caused the error
     * @param exception the exception that caused the error (may be null)
     * @param queryString the relevant portion of the query (may be null)
     * @param errorText - text explaining the problem (may be null)
     * @return created status item
     */
    public StatusItemImpl addItem(int severity, int type, int side, Throwable exception, String queryString,
        String errorText) {

        StatusItemImpl re = (StatusItemImpl) createStatusItem();
        re.setCode(type);
        re.setSeverity(severity);
        re.setSide(side);
        re.setException(exception);
        re.setGeneratedCodeText(queryString);
        re.setText(errorText);

        // If the problem was an error parsing the XML file, extract the
        // SAX information
        if (exception instanceof SAXParseException) {
            re.setFromSAXParseException((SAXParseException) exception);
        }

        // The one-argument addItem is not duplicate-checked, so it fails once the duplicate set
        // has been built.
        addItem(re);

        return re;
    }

    public void addItem(StatusItem item) {
        addItem(item, false);
    }

    @Override
    public void addItem(StatusItem item, boolean duplicateChecked) {

        if (_items == null) {
            _items = new ArrayList<StatusItem>();
        }

        // A duplicate-checked add drops the set, because the set would no longer match the list
        // once this item is appended.
        if (duplicateChecked) {
            _itemSet = null;
        }
        else if (_itemSet != null) {
            // Unchecked adds are refused once populateItemSet has built the set; otherwise the set
            // and the list would fall out of step.
            Util.impossible("Can't add any items after this object has been added to another or duplicate checked");
        }

        _items.add(item);

        // Create a unique sequence number for this item
        // Note, the top-level item in this array is always number
        // ONE to remain consistent across all usages
        StatusItemInternal itemInternal = (StatusItemInternal) item;

        // If the status item does not have it's own causing activity,
        // assign it the one we have.
        if (itemInternal.getCausingActivity() == 0) {
            // The status-wide activity fills in only when the item has none, so
            // removeCausingActivity can later find the item.
            itemInternal.setCausingActivity(_causingActivity);
        }

        // Sequence numbers start at 1: the first item added gets 1. They follow list size, so
        // after items are removed a later add can reuse a number.
        itemInternal.setSequenceNumber(_items.size());

        // For debugging, this is set to the last item added
        _testItem = (StatusItemInternal) item;

        hookStatusItemToSection(itemInternal);

        if (_log.isDebugEnabled()) {
            // Logged at info level but only when debug is enabled, so the extra cost is paid only
            // while debugging.
            _log.info("Added item: " + item, item.getException());
        }

        // Overall severity only rises here; lowering it needs removeCausingActivity or reset.
        if (getSeverity() < item.getSeverity()) {
            setSeverity(item.getSeverity());
        }
    }

    protected void populateItemSet() {
        if (_items == null) {
            return;
        }

        // The set is built only once; after that, rebuilding is left to later duplicate-checked
        // adds, which null it.
        if (_itemSet != null) {
            return;
        }

        _itemSet = new HashSet<StatusItem>();

        // Remove duplicate items while building the set
        for (Iterator it = _items.iterator(); it.hasNext();) {
            StatusItemImpl item = (StatusItemImpl) it.next();
            // Duplicates are found through the items' equals and hashCode; the first occurrence is
            // kept and later copies are removed from the list.
            if (!_itemSet.contains(item)) {
                _itemSet.add(item);
            } else {
                it.remove();
            }
        }
    }

    @Override
    public void add(BaseExecutionStatus baseEs) {

        if ((baseEs == null) || (baseEs == this)) {
            return;
        }

        ExecutionStatusInternal es = (ExecutionStatusInternal) baseEs;

        // Items already present here are skipped
        Collection items = es.getItems();
        if (items == null) {
            return;
        }

        // Builds the set first so that items already here are skipped; the first add with
        // DUPLICATE_CHECKED then clears it.
        populateItemSet();
        Set<StatusItem> seenItems = _itemSet;

        for (Iterator it = items.iterator(); it.hasNext();) {
            StatusItemImpl si = (StatusItemImpl) it.next();

            // Make sure this is not a duplicate
            if (seenItems != null) {
                if (seenItems.contains(si)) {
                    continue;
                }
                seenItems.add(si);
            }

            // The same item objects are shared, not copied, so their sequence numbers and
            // activities are overwritten by this status.
            addItem(si, true);
        }

        // Take the sections of the other status if we have none
        if (_section == null) {
            // Sections are taken over only when this status has none; otherwise the other status's
            // sections are dropped.
            setSection((SectionInternal) es.getSection());
            setAllSections(es.getAllSections());
        }
    }

    @Override
    public ExecutionStatusInternal getAddedItems(ExecutionStatusInternal newerEs) {

        // Return all of the newer items that are NOT in us
        ExecutionStatusInternal addedEs = new ExecutionStatusImpl((AppRuntime) getRuntime());

        populateItemSet();

        // Items are added unchecked to a fresh status, which never has a duplicate set, so these
        // adds do not fail.
        if (newerEs.getItems() != null) {
            for (StatusItem item : newerEs.getItems()) {
                if (_itemSet != null && _itemSet.contains(item)) {
                    continue;
                }

                addedEs.addItem(item);
            }
        }

        // If any of our items is missing from the newer ES, return null
        ExecutionStatusImpl newerEsImpl = (ExecutionStatusImpl) newerEs;
        newerEsImpl.populateItemSet();
        Set<StatusItem> newerItemSet = newerEsImpl._itemSet;

        if (getItems() != null) {
            for (StatusItem item : getItems()) {
                // A null result means this status is not a subset of the newer one: at least one
                // older item has disappeared.
                if (newerItemSet == null || !newerItemSet.contains(item)) {
                    return null;
                }
            }

            return addedEs;
        }
        return addedEs;
    }

    /**
     * Adds the children of the given multi-status as items.
     *
     * @param results - status whose children are added
     */
    @Override
    public void add(MultiStatus results) {

        IStatus[] errors = results.getChildren();
        for (int i = 0; i < errors.length; i++) {
            // Children that are StatusItems keep their own data; any other IStatus is wrapped,
            // keeping only its message.
            if (errors[i] instanceof StatusItem) {
                addItem((StatusItem) errors[i]);
            } else {
                StatusItemInternal si = createStatusItem();
                si.setText(errors[i].getMessage());
                addItem(si);
            }
        }
    }

    public void hookStatusItemToSection(StatusItemInternal itemInternal) {
        if (_allSections == null) {
            return;
        }

        int line = itemInternal.getLineNumber();
        int col = itemInternal.getColumnNumber();

        // Only if we have position information
        if (line != 0 || col != 0) {
            // See if this is on or before one of the sections
            for (int i = _allSections.size() - 1; i >= 0; i--) {
                SectionInternal section = _allSections.get(i);
                if (section.isOnOrBefore(line, col)) {
                    section.addItem(itemInternal);
                    break;
                }
            }
        }
    }

    public StatusItem getItem(int index) {
        // Throws if no items exist yet, since _items stays null until the first add.
        return _items.get(index);
    }

    /*
     * Returns the first item with severity over INFO
     */
    public StatusItem getFirstNonInfo() {
        for (Iterator iterator = _items.iterator(); iterator.hasNext();) {
            StatusItem si = (StatusItem) iterator.next();
            if (si.getSeverity() > IStatus.INFO) {
                return si;
            }
        }
        return null;
    }

    /*
     * Returns the index of the first item with severity over INFO
     */
    public int getFirstNonInfoIndex() {
        int i = 0;
        for (Iterator it = _items.iterator(); it.hasNext();) {
            StatusItem si = (StatusItem) it.next();
            if (si.getSeverity() > IStatus.INFO) {
                return i;
            }
            i++;
        }
        // -1 when every item is INFO or lower; a NullPointerException, as in getFirstNonInfo, if
        // there are no items.
        return -1; // Not found
    }

    /**
     * Get the editor of the runtime.
     *
     * @return the editor
     */
    public AppEditor getEditor() {
        return _runtime.getEditor();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses only the items, while equals also compares sections; equal statuses still
        // hash the same.
        result = prime * result + ((_items == null) ? 0 : _items.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ExecutionStatusImpl other = (ExecutionStatusImpl) obj;
        if (_items == null) {
            if (other._items != null) {
                return false;
            }
        }
        else if (!_items.equals(other._items)) {
            return false;
        }
        if (_section == null) {
            if (other._section != null) {
                return false;
            }
        }
        else if (!_section.equals(other._section)) {
            return false;
        }
        return true;
    }

    public String debugSummary() {
        int count = _items != null ? _items.size() : 0;
        return Util.id(this) + " Severity: " + severityToString(getOverallSeverity()) + " count: " + count;

    }

    /**
     * Prints the overall severity followed by the items
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(Messages.ExecutionStatusImpl_Overall);
        sb.append(severityToString(getSeverity()));
        printItems(0, _items, sb);
        return sb.toString();
    }

    /**
     * Prints the items, one per line, with the given indent
     */
    public static void printItems(int indent, List<StatusItem> items, StringBuffer sb) {
        if (items == null) {
            return;
        }

        for (Iterator it = items.iterator(); it.hasNext();) {
            sb.append(Util.getLineSep());
            if (indent > 0) {
                sb.append(Util.indent(indent));
            }
            sb.append(it.next().toString());
        }
        sb.append(Util.getLineSep());
    }

    public BaseNode cloneTree(int reason) {
        return null;
    }

    /** Return the name of the class to be used when this node is not viewable. */
    public String getName() {
        return ROOT_ELEM_NAME;
    }

    /** This returns true if the object is to be flagged as read-only. */
    public boolean isReposNode() {
        return false;
    }

    public void exportToXml(Writer w) throws IOException {

        ImportExportContext context = new ImportExportXml(_runtime, null);
        context.setWriter(w);
        context.exportObject(this, getName());
    }

    public void doExport(ImportExportContext context) throws IOException {
        // Exported as a copy with names starting in upper case, for example overallSeverity is
        // written as OverallSeverity.
        context.setExportAsCopy(true);
        context.setMakeFirstCharUppercase(true);

        context.exportString(Integer.toString(getOverallSeverity()), "overallSeverity");
        context.exportString(severityToString(getOverallSeverity()), "overallSeverityName");

        // The children exported as statusItems are the items, reached through getChildCount and
        // getChildAtIE.
        context.exportChildren(this, "statusItems");
        context.exportObject(_section, "section");
    }

    /** Return the object for the given index, object must be non-property. */
    public ImportExportObject getAllChildAtIE(int i) {
        return (ImportExportObject) getItem(i);
    }

    /** Return the object for the given index, object must be non-property. */
    public ImportExportObject getChildAtIE(int i) {
        return getAllChildAtIE(i);
    }

    public int getAllChildCount() {
        if (_items == null) {
            return 0;
        }
        return _items.size();
    }

    public int getChildCount() {
        return getAllChildCount();
    }

    public void doImportObjects(ImportExportContext context) throws IOException {
    }

    public void doImportProperties(ImportExportContext context) throws IOException {
    }

    public void doImportEnd(ImportExportContext context) throws IOException {
    }

    public void endIgnoreSetDirty(boolean prevIgnore) {
    }

    public boolean startIgnoreSetDirty() {
        return false;
    }

    public BaseTypeNode getBaseTypeNode(ImportExportContext context) {
        return null;
    }

    public IProject getProjectNode() {
        return null;
    }

    public ReposDelegate getReposDelegate() {
        return null;
    }

    public boolean isIgnoreSetDirty() {
        return false;
    }

    @Override
    public void extractToMultiStatus(MultiStatus status) {
        if (_items == null) {
            return;
        }

        for (Iterator it = _items.iterator(); it.hasNext();) {
            status.add((IStatus) it.next());
        }
    }

}
