/*
 * Extends the base tree action with two values that a transform edit carries: the index of the
 * expression being changed or removed, and a flag for ignoring additions inherited from a parent.
 * It also gives readable names to the transform-specific action codes. Both values are plain
 * fields, set and read only through the accessors shown, with no checks.
 */
package com.valtano.transform;

import com.valtano.base.AppEditor;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeAction;
import com.valtano.utillog.Log;

public class TransformTreeAction extends TreeAction implements
        TransformTreeActions {

    @SuppressWarnings("unused")
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * This specifies the index of the expression that is being changed (or
     * removed).
     */
    protected int _exprIndex = -1;

    /**
     * Used to mark whether the additions inherited from parent should be
     * ignored.
     */
    protected boolean _parentIgnoreInheritedAdditions;

    public TransformTreeAction(String label, int action, IBaseTree tree,
            AppEditor editor) {
        super(label, action, tree, editor);
    }

    /**
     * The index holds -1 until this is called, and no range check is made, so any int is stored as
     * given.
     */
    public void setExprIndex(int index) {
        _exprIndex = index;
    }

    public int getExprIndex() {
        return _exprIndex;
    }

    public void setParentIgnoreInheritedAdditions(boolean add) {
        _parentIgnoreInheritedAdditions = add;
    }

    public boolean isParentIgnoreInheritedAdditions() {
        return _parentIgnoreInheritedAdditions;
    }

    /**
     * Names only the transform codes listed here. Codes between them that have no case, such as
     * 1026, 1031 and 1036, fall back to the base class naming, as do all other codes.
     */
    public String actionTypeName() {
        switch (_action) {
        case 1024:
            return "DROP_ELEM";
        case 1030:
            return "DROP_FUNC";
        case 1028:
            return "DROP_MAP";
        case 1027:
            return "DROP_ELEM_ON_EXPR";
        case 1029:
            return "REVERT_MAP_ELEM";
        case 1033:
            return "EXPAND_RECURSIVE";
        case 1034:
            return "REMOVE_RECURSIVE";
        case 1025:
            return "DROP_STRUCT_TO_IO";
        case 1032:
            return "DROP_STRUCT";
        case 1035:
            return "UNROLL_LOOP";
        case 1037:
            return "UNROLL_LOOP_QUAL";
        default:
            return super.actionTypeName();
        }
    }
}
