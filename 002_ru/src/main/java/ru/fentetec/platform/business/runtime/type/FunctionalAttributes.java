/*
 * Declares reading and writing of attributes, with optional cascade, ref and attribute-list
 * arguments. Each shorter overload drops the trailing argument.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public interface FunctionalAttributes {

    public void writeAttrs(Boolean cascade_, Boolean ref_, Varchar2 attrs_);

    public void writeAttrs(Boolean cascade_, Boolean ref_);

    public void writeAttrs(Boolean cascade_);
    
    public void writeAttrs();
    
    
    public void readAttrs(Boolean cascade_, Boolean ref_, Varchar2 attrs_);

    public void readAttrs(Boolean cascade_, Boolean ref_);

    public void readAttrs(Boolean cascade_);

    public void readAttrs();
}
