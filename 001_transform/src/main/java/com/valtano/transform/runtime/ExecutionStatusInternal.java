/*
 * Declares the internal contract of an execution status. It collects status items that raise the
 * overall severity and can be merged from other statuses with duplicates skipped. It also nests
 * sections as input is processed, so that items with a position attach to a section.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseExecutionStatus;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.talend.transform.runtime.api.StatusItem;
import org.xml.sax.Locator;

public interface ExecutionStatusInternal extends IStatus, ExecutionStatus, BaseExecutionStatus {

    // Default root element name to use for serialization
    public static final String ROOT_ELEM_NAME = "ExecutionStatus";

    /** Mask of all the non-OK severities */
    public static final int STATUS_ALL = 71;

    /**
     * Passed as the flag of addItem(StatusItem, boolean) when the caller has already excluded
     * duplicates.
     */
    public static final boolean DUPLICATE_CHECKED = true;

    public void reset();

    public boolean isEmpty();

    public void setMapExecutionContext(MapExecutionContextInternal mapExecutionContext);

    public void setTitle(String title);

    public int getCausingActivity();

    public void setCausingActivity(int causingActivity);

    public StatusItemInternal createStatusItem();

    public StatusItemImpl addItem(int severity, int type);

    public StatusItem addItem(int severity, int type, Throwable exception);

    public StatusItemImpl addItem(int severity, int type, Throwable exception, String queryString);

    public StatusItemImpl addItem(int severity, int type, int side, Throwable exception);

    /**
     * In the implementation, passing false after the duplicate set has been built by a merge
     * reports an impossible-state error. Each item gets the new list size as its sequence number,
     * starting at one.
     */
    public void addItem(StatusItem item, boolean duplicateChecked);

    public void addItem(StatusItem item);

    public void add(MultiStatus results);

    public void hookStatusItemToSection(StatusItemInternal itemInternal);

    void setMap(MapOrStructRuntime map);

    public void extractToMultiStatus(MultiStatus status);

    void setSeverity(int severity);

    public SectionInternal getCurrentSection();

    public void setSection(SectionInternal section);

    public List<SectionInternal> getAllSections();

    public void setAllSections(List<SectionInternal> allSections);

    public void pushMajorSection(String id, Locator locator);

    /**
     * The first pushed section becomes the root, and later ones nest only under a current major
     * section; balance each push with popSection.
     */
    public SectionInternal pushSection(String id, Locator locator);

    public void popSection();

    /**
     * @param newerEs
     * @return the new items in newerEs
     */
    public ExecutionStatusInternal getAddedItems(ExecutionStatusInternal newerEs);

    /**
     * This is called when the execution has terminated.
     */
    public void executionTerminated();

}
