/*
 * Records one method control with a flag saying whether it changed, and is the base of the grid
 * change record. Equality and hashing use both the control and the flag, so the same control with
 * different flags makes two distinct keys.
 */
package ru.fentetec.platform.business.runtime.method;

import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;

/**
 * Изменения по контролу метода
 *
 */
public class ControlChange
{
    // Контрол
    private MetaMethodControl control = null;

    // Признак изменения контрола
    private boolean changed = true;

    /**
     * changed starts as true, so a new record counts as changed until setChanged(false) is called.
     */
    public ControlChange(MetaMethodControl control)
    {
        this.control = control;
    }

    public void setControl(MetaMethodControl control)
    {
        this.control = control;
    }

    public MetaMethodControl getControl()
    {
        return control;
    }

    @Override
    public String toString()
    {
        return null;
    }

    public void setChanged(boolean changed)
    {
        this.changed = changed;
    }

    public boolean isChanged()
    {
        return changed;
    }

    /**
     * Compares null-safely: two records with null controls are equal when their flags match.
     */
    @Override
    public boolean equals(Object object)
    {
        if (object instanceof ControlChange)
        {
            ControlChange cc = (ControlChange) object;
            return changed == cc.changed && (control != null ? control.equals(cc.control) : cc.control == null);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Example: a null control with changed true gives 17 * 0 + 1231 = 1231, which is Boolean's
        // hash for true. These are the same two values that equals compares.
        int controlHash = control != null ? control.hashCode() : 0;
        int changedHash = new Boolean(changed).hashCode();
        return 17 * controlHash + changedHash;
    }
}
