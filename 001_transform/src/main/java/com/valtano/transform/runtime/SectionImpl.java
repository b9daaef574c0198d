/*
 * Holds one section of a parsed document: its identifier, the line and column a SAX Locator gave
 * at construction, a position, and the status items reported against it. Each added item raises
 * the overall severity of every enclosing section up the chain, and countSection adds this
 * section's reject tallies to its direct enclosing section. Export writes the fields and items,
 * while the import hooks do nothing, so only the fields set through the constructor and setters
 * are present after import. The tree and repository methods of ImportExportObject all return empty
 * or null values.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.ImportExportObject;
import com.valtano.base.ReposDelegate;
import com.valtano.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.talend.transform.runtime.api.StatusItem;
import org.xml.sax.Locator;

/**
 * Section of a document, holding its position and status items.
 * 
 */
public class SectionImpl implements SectionInternal, ImportExportObject
{
  protected String _identifier;

  protected int _position;

  protected int _columnNumber;

  protected int _lineNumber;

  // These don't exist after being imported
  protected List<StatusItem> _statusItems;

  // These don't exist after being imported
  protected MajorSectionInternal _enclosingSection;

  public static final String IDENTIFIER = "identifier"; //$NON-NLS-1$

  public static final String POSITION = "position"; //$NON-NLS-1$

  public static final String LINE_NUMBER = "lineNumber"; //$NON-NLS-1$

  public static final String COLUMN_NUMBER = "columnNumber"; //$NON-NLS-1$

  public static final String STATUS_ITEMS = "statusItems"; //$NON-NLS-1$

  /**
   * Position is not taken from the locator and stays 0 until setPosition is called; the locator
   * must be non-null.
   */
  public SectionImpl(String identifier, Locator locator)
  {
    _identifier = identifier;
    _lineNumber = locator.getLineNumber();
    _columnNumber = locator.getColumnNumber();
  }

  /**
   * There is no stored id: getId always returns 0 and setId ignores its argument.
   */
  public int getId()
  {
    return 0;
  }

  public void setId(int id)
  {
  }

  public String getIdentifier()
  {
    return _identifier;
  }

  public void setIdentifier(String identifier)
  {
    _identifier = identifier;
  }

  public int getPosition()
  {
    return _position;
  }

  public void setPosition(int position)
  {
    _position = position;
  }

  public int getColumnNumber()
  {
    return _columnNumber;
  }

  public void setColumnNumber(int columnNumber)
  {
    _columnNumber = columnNumber;
  }

  public int getLineNumber()
  {
    return _lineNumber;
  }

  public void setLineNumber(int lineNumber)
  {
    _lineNumber = lineNumber;
  }

  public List<StatusItem> getStatusItems()
  {
    return _statusItems;
  }

  public void setStatusItems(List<StatusItem> statusItems)
  {
    _statusItems = statusItems;
  }

  public MajorSectionInternal getEnclosingSection()
  {
    return _enclosingSection;
  }

  public void setEnclosingSection(MajorSectionInternal enclosingSection)
  {
    _enclosingSection = enclosingSection;

  }

  /**
   * The list is created on the first item. Example: an item of severity 4 whose enclosing section
   * A has overall severity 2, and A's enclosing B has 4, sets A to 4 and leaves B; the walk still
   * goes on to the top. With no enclosing section only the list changes.
   */
  public void addItem(StatusItemInternal item)
  {
    if (_statusItems == null) {
      _statusItems = new ArrayList<StatusItem>();
    }
    _statusItems.add(item);

    // Modify the overall severity of all enclosing sections (if
    // required).

    MajorSectionInternal encSection = _enclosingSection;

    while (encSection != null) {
      if (item.getSeverity() > encSection.getOverallSeverity()) {
        encSection.setOverallSeverity(item.getSeverity());
      }
      encSection = encSection.getEnclosingSection();
    }
  }

  /**
   * Compares by line first, then by column, and an exactly equal position counts as on or before.
   * Example for a section at 10/5: (10,5) and (11,0) give true, (10,4) and (9,99) give false.
   */
  public boolean isOnOrBefore(int line, int column)
  {
    if (_lineNumber < line) {
      return true;
    }
    if (_lineNumber > line) {
      return false;
    }
    if (_columnNumber <= column) {
      return true;
    }
    return false;

  }

  public BaseNode cloneTree(int reason)
  {
    return null;
  }

  /**
   * Both flags are set on the context before anything is written. Position, line and column are
   * written only when non-zero, so a zero value leaves no property.
   */
  public void doExport(ImportExportContext context)
      throws IOException
  {
    context.setExportAsCopy(true);
    context.setMakeFirstCharUppercase(true);

    context.exportString(_identifier, IDENTIFIER);
    if (_position != 0) {
      context.exportString(Integer.toString(_position),
          POSITION);
    }
    if (_lineNumber != 0) {
      context.exportString(Integer.toString(_lineNumber),
          LINE_NUMBER);
    }
    if (_columnNumber != 0) {
      context.exportString(Integer.toString(_columnNumber),
          COLUMN_NUMBER);
    }

    context.exportList(_statusItems, STATUS_ITEMS);
  }

  /**
   * The three import hooks are empty, so importing restores none of the exported fields or items.
   */
  public void doImportObjects(ImportExportContext context)
      throws IOException
  {
  }

  public void doImportProperties(ImportExportContext context)
      throws IOException
  {
  }

  public void doImportEnd(ImportExportContext context)
      throws IOException
  {
  }

  /**
   * A section reports no children to the import/export walk and no name, node, project or
   * repository delegate.
   */
  public ImportExportObject getAllChildAtIE(int i)
  {
    return null;
  }

  public ImportExportObject getChildAtIE(int i)
  {
    return null;
  }

  public int getAllChildCount()
  {
    return 0;
  }

  public int getChildCount()
  {
    return 0;
  }

  public String getName()
  {
    return null;
  }

  /**
   * Dirty tracking is not kept: startIgnoreSetDirty always returns false and endIgnoreSetDirty
   * does nothing.
   */
  public boolean isIgnoreSetDirty()
  {
    return false;
  }

  public boolean isReposNode()
  {
    return false;
  }

  public void endIgnoreSetDirty(boolean prevIgnore)
  {

  }

  public boolean startIgnoreSetDirty()
  {
    return false;
  }

  public BaseTypeNode getBaseTypeNode(ImportExportContext context)
  {
    return null;
  }

  public IProject getProjectNode()
  {
    return null;
  }

  public ReposDelegate getReposDelegate()
  {
    return null;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    appendSection(sb, 0);
    return sb.toString();
  }

  protected void appendSection(StringBuffer sb, int depth)
  {
    if (depth > 0) {
      sb.append(Util.indent(depth * 2));
    }

    sb.append(_identifier);

    if (_lineNumber != 0 || _columnNumber != 0) {
      sb.append(" " + _lineNumber + "/" + _columnNumber); //$NON-NLS-1$//$NON-NLS-2$
    }
    appendSectionSubclass(sb, depth);
    sb.append(Util.getLineSep());

    ExecutionStatusImpl.printItems(depth * 3, _statusItems, sb);
  }

  /**
   * Subclasses append text after the location and before the line separator.
   */
  protected void appendSectionSubclass(StringBuffer sb, int depth)
  {
  }

  // @overridable
  public void countSection()
  {
    // The enclosing section is used without a null check, so this must only be called once one has
    // been set.
    MajorSectionInternal encSection = getEnclosingSection();
    // The child count rises even when the section has no status items.
    encSection.incrementChildSectionCount();
    List sis = getStatusItems();
    if (sis == null) {
      return;
    }
    // Each flag only switches on, so each counter rises at most once per section however many
    // items match. Example: three structure items of code 4 or more add 1 to the structure reject
    // count.
    boolean structVal = false;
    boolean otherVal = false;
    boolean filterVal = false;
    for (int i = 0, len = sis.size(); i < len; i++) {
      StatusItemInternal si = (StatusItemInternal) sis.get(i);
      // Codes below 4 are not counted. Code 333 sets the filter flag and also the structure or
      // other flag.
      if (si.getCode() >= 4) {
        if (si.isStructureValidationCode()) {
          structVal = true;
        }
        else {
          otherVal = true;
        }
        // Group filter rejects are counted separately as well
        if (si.getCode() == 333) {
          filterVal = true;
        }
      }
    }
    if (structVal) {
      encSection.incrementRejectStructureValidationCount();
    }
    if (otherVal) {
      encSection.incrementRejectOtherValidationCount();
    }
    if (filterVal) {
      encSection.incrementRejectValidationGroupFilterCount();
    }

  }
}
