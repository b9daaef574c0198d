/*
 * Stores a grid control's rows as a sparse map from position to row, keeping the first and last
 * positions as bounds. Inserting at an occupied position shifts the rows from there up by one,
 * while deleting leaves gaps and moves the bounds to the nearest remaining rows. compare merges
 * two grids in position order into a new grid of Add, Delete and Update rows. acceptChanges
 * replays such a grid on another grid in ascending order.
 */
package ru.fentetec.platform.business.runtime.method;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;

/**
 * Изменения по таблице грида
 *
 */
public class ControlGridChange extends ControlChange
{
    // Строки таблицы грида
    private Map<Long, ControlGridRow> table = new HashMap<Long, ControlGridRow>();

    // Индекс последней строки
    private Long lastIndex = null;

    // Индекс первой строки
    private Long firstIndex = null;

    /**
     * Builds a row with one null-valued column per grid control of this grid's control;
     * getControl() must be non-null.
     */
    private ControlGridRow newRow()
    {
        ControlGridRow newRow = new ControlGridRow();
        for (MetaMethodControl gridControl : getControl().getGridControls())
        {
            newRow.getColumns().add(new ControlValueChange(gridControl, null));
        }
        return newRow;
    }

    public ControlGridChange(MetaMethodControl control)
    {
        super(control);
    }

    /**
     * Appends at lastIndex + 1, or at 1 when the grid is empty, and sets firstIndex on the first
     * append. The row's own index is left unchanged; addRow(Long) sets it afterwards.
     */
    public void addRow(ControlGridRow row)
    {
        lastIndex = getLastIndex();
        if (lastIndex == null)
        {
            lastIndex = 1L;
        }
        else
        {
            lastIndex++;
        }

        if (firstIndex == null)
        {
            firstIndex = lastIndex;
        }
        table.put(lastIndex, row);
    }

    public void deleteRow(Long position)
    {
        deleteRow(position, 1L);
    }

    /**
     * Removes up to count consecutive positions and stops at the first gap. Example: for {1,2,3},
     * deleteRow(1,2) leaves {3} with both bounds at 3. Deleting the only row clears both bounds,
     * because getPrevIndex then sees a null firstIndex.
     */
    public void deleteRow(Long position, Long count)
    {
        for (Long i = 0L; i < count; i++)
        {
            if (!table.containsKey(position))
            {
                break;
            }
            table.remove(position);
            if (position.equals(firstIndex))
            {
                firstIndex = getNextIndex(position);
            }
            if (position.equals(lastIndex))
            {
                lastIndex = getPrevIndex(position);
            }
            position++;
        }
    }

    /**
     * Needs a non-null lastIndex. It works top-down so each row lands in a slot already vacated:
     * for {1,2,3} from 2, row 3 goes to 4, row 2 goes to 3 and lastIndex becomes 4. Slot 2 keeps
     * its old row until the caller stores the new one there.
     */
    public void moveRows(Long startPosition)
    {
        for (Long idx = getLastIndex(); idx >= startPosition; idx--)
        {
            ControlGridRow row = table.get(idx);
            if (row != null)
            {
                row.setIndex(idx + 1);
                table.put(idx + 1, row);
                if (lastIndex == null || lastIndex < (idx + 1))
                {
                    lastIndex = idx + 1;
                }
                if (firstIndex == null || firstIndex > (idx + 1))
                {
                    firstIndex = idx + 1;
                }
            }
        }
    }

    /**
     * Shifts rows only when the target position is occupied and not past the last row, then sets
     * the row's index and widens the bounds. Example: inserting into {1,2} at 1 moves the old rows
     * to 2 and 3.
     */
    public void addRow(ControlGridRow row, Long position)
    {
        if (lastIndex != null && position <= lastIndex)
        {
            if (getRow(position) != null)
            {
                moveRows(position);
            }
        }
        row.setIndex(position);

        table.put(position, row);
        if (lastIndex == null || lastIndex < position)
        {
            lastIndex = position;
        }
        if (firstIndex == null || firstIndex > position)
        {
            firstIndex = position;
        }
    }

    /**
     * Appends rowcount blank rows marked Add; a count of zero or less adds nothing.
     */
    public void addRow(Long rowcount)
    {
        for (Long i = 0L; i < rowcount; i++)
        {
            ControlGridRow newRow = newRow();
            newRow.setAction(ControlGridRow.ChangeAction.Add);
            addRow(newRow);
            newRow.setIndex(getLastIndex());
        }
    }

    /**
     * Inserts at position, position + 1 and so on, keeping the new rows in order ahead of the row
     * displaced from position. For {1,2}, addRow(2, 2) puts the new rows at 2 and 3 and old row 2
     * at 4.
     */
    public void addRow(Long rowcount, Long position)
    {
        for (Long i = 0L; i < rowcount; i++)
        {
            ControlGridRow newRow = newRow();
            newRow.setAction(ControlGridRow.ChangeAction.Add);
            addRow(newRow, position + i);
        }
    }

    public ControlGridRow getRow(Long position)
    {
        return table.get(position);
    }

    public Long getLastIndex()
    {
        return lastIndex;
    }

    public Long getFirstIndex()
    {
        return firstIndex;
    }

    /**
     * Steps up one position at a time until lastIndex, so the cost grows with the gaps. It returns
     * null past the last row or when either value is null.
     */
    public Long getNextIndex(Long idx)
    {
        if (idx != null && getLastIndex() != null)
        {
            for (idx++; idx <= getLastIndex(); idx++)
            {
                if (table.containsKey(idx))
                {
                    return idx;
                }
            }
            return null;
        }
        else
        {
            return null;
        }
    }

    public Long getPrevIndex(Long idx)
    {
        if (idx != null && getFirstIndex() != null)
        {
            for (idx--; idx >= getFirstIndex(); idx--)
            {
                if (table.containsKey(idx))
                {
                    return idx;
                }
            }
            return null;
        }
        else
        {
            return null;
        }
    }

    /**
     * Counts stored rows, which can be fewer than lastIndex - firstIndex + 1 when there are gaps.
     */
    public int getSize()
    {
        return table.size();
    }

    /**
     * Add rows are rebuilt with one column per grid control, copying the given values, and are
     * inserted at their index or appended when they have none. Delete rows remove one row at their
     * index. Other rows update the existing row column by column, and a null value also resets
     * that row's dependent controls.
     */
    public void acceptChanges(ControlGridChange grid)
    {
        if (grid == null || grid.getSize() == 0)
        {
            return;
        }
        for (Long gridIdx = grid.getFirstIndex(); gridIdx != null; gridIdx = grid.getNextIndex(gridIdx))
        {
            ControlGridRow changedRow = grid.getRow(gridIdx);
            if (changedRow.getAction() == ControlGridRow.ChangeAction.Add)
            {
                ControlGridRow newRow = new ControlGridRow();
                newRow.setIndex(changedRow.getIndex());
                newRow.setAction(ControlGridRow.ChangeAction.Add);
                for (MetaMethodControl gridControl : grid.getControl().getGridControls())
                {
                    ControlValueChange newValue = changedRow.getItemByControl(gridControl);
                    newRow.getColumns()
                            .add(new ControlValueChange(gridControl, newValue != null ? newValue.getValue() : null));
                }
                if (newRow.getIndex() != null)
                {
                    addRow(newRow, newRow.getIndex());
                }
                else
                {
                    addRow(newRow);
                }
            }
            else
            {
                if (changedRow.getAction() == ControlGridRow.ChangeAction.Delete)
                {
                    deleteRow(changedRow.getIndex());
                }
                else
                {
                    ControlGridRow oldRow = getRow(changedRow.getIndex());
                    for (ControlValueChange value : oldRow.getColumns())
                    {
                        ControlValueChange newValue = changedRow.getItemByControl(value.getControl());
                        if (newValue != null)
                        {
                            value.setValue(newValue.getValue());
                            if (newValue.getValue() == null)
                            {
                                // Скидываем значения зависимых полей
                                oldRow.updateDepControls(value.getControl(), newValue.getValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Функция сравнения двух табличных значений
     *
     * @param grid табличное значение
     * @return ControlGridChange по итогам сравнения. При не обнаружении различий, возвращается NULL
     */
    public ControlGridChange compare(ControlGridChange grid)
    {
        // Example: this {1,2} against grid {2,3} gives Delete at 1, Update at 2 when compareTo
        // reports differing columns, and Add at 3. The original row objects go into the result, so
        // their action and index change in place.
        if (grid == null)
        {
            return null;
        }
        ControlGridChange changedValue = new ControlGridChange(getControl());
        Long gridIdx = getFirstIndex();
        Long gridIdx2 = grid.getFirstIndex();

        // Пока в одной из таблиц остаются непросмотренные строки
        while (gridIdx != null || gridIdx2 != null)
        {
            ControlGridRow oldRow = null;
            ControlGridRow newRow = null;

            if (gridIdx != null)
            {
                oldRow = getRow(gridIdx);
            }
            if (gridIdx2 != null)
            {
                newRow = grid.getRow(gridIdx2);
            }

            if (gridIdx != null && (gridIdx2 == null || gridIdx <= gridIdx2))
            {
                // Если строки совпадают
                if (gridIdx2 != null && (gridIdx == null || gridIdx >= gridIdx2))
                {
                    // Если есть отличие значений
                    List<ControlValueChange> lst = oldRow.compareTo(newRow);
                    if (lst != null && lst.size() > 0)
                    {
                        ControlGridRow changedRow = new ControlGridRow();
                        changedRow.setAction(ControlGridRow.ChangeAction.Update);
                        changedRow.setColumns(lst);
                        changedValue.addRow(changedRow, gridIdx2);
                    }
                }
                else
                {
                    oldRow.setAction(ControlGridRow.ChangeAction.Delete);
                    changedValue.addRow(oldRow, gridIdx);
                }
            }
            else
            {
                newRow.setAction(ControlGridRow.ChangeAction.Add);
                changedValue.addRow(newRow, gridIdx2);
            }

            // Both pointers advance on equal positions; otherwise only the smaller one moves, and
            // a null pointer stays null.
            boolean advanceThis = gridIdx != null && (gridIdx2 == null || gridIdx <= gridIdx2);
            if (gridIdx2 != null && (gridIdx == null || gridIdx >= gridIdx2))
            {
                gridIdx2 = grid.getNextIndex(gridIdx2);
            }
            if (advanceThis)
            {
                gridIdx = getNextIndex(gridIdx);
            }
        }

        // When no rows differ, the method returns null rather than an empty grid.
        if (changedValue.getSize() == 0)
        {
            return null;
        }
        return changedValue;
    }

    @Override
    public String toString()
    {
        String s = "\nGrid: controlId=[" + (this.getControl() != null ? this.getControl().getId() : "") + "], "
                + "firstIndex=[" + this.getFirstIndex() + "], " + "lastIndex=[" + this.getLastIndex() + "] "
                + "rows:";
        if (table.isEmpty())
        {
            return s;
        }
        // Rows appear in HashMap iteration order, which need not follow position order.
        for (Map.Entry<Long, ControlGridRow> entry : table.entrySet())
        {
            s += "\n\tRow idx=[" + entry.getKey().toString() + "], " + entry.getValue().toString();
        }
        return s;
    }
}
