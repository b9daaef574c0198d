/*
 * BindingChecker evaluates one form binding between a left and a right element, each a method
 * parameter, variable, attribute or system qualifier, and either corrects a value or reports a
 * mismatch. checkBindings reads both sides through getArg and finds their entries in the change
 * map with seekChangedControls. It then decides with checkParent whether each side may be written.
 * With compare's result it copies a value, clears the left one, or adds a BindingError.
 * checkParent and the recursive processQual share the instance fields below as scratch state:
 * checkParent seeds them, processQual advances them one path segment at a time, and checkParent
 * reads the outcome. checkClass is a separate public test of whether a qualifier's control can be
 * edited at runtime.
 */
package ru.fentetec.platform.business.runtime.method.binding;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.business.runtime.core.method_mgr;
import ru.fentetec.platform.business.runtime.method.ControlChange;
import ru.fentetec.platform.business.runtime.method.IMethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodInterface;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.BaseClass;
import ru.fentetec.platform.core.container.orm.metamodel.BindType;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodFeature;
import ru.fentetec.platform.core.container.util.JDBCUtil;
import ru.fentetec.platform.core.packages.lib;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Логика обработки связей между параметрами и константами на форме
 */
public class BindingChecker {
    private static final ILogger LOG = Logger.getLogger(BindingManager.class);

    /**
     * Looked up once when the class loads and used only for the database check that the IN
     * condition performs.
     */
    static final method_mgr.Service methodMgrService = ServiceUtils.lookup(method_mgr.Service.class);

    /**
     * LIKE pattern made of the TABLE base class name plus ".%"; checkClass uses it to detect base
     * class values that carry the table name before a dot and to keep only the part after that
     * dot.
     */
    public static final Varchar2 GEN_TABLE = new Varchar2(BaseClass.TABLE.toString().concat(".%"));

    /**
     * Filled by lib.find_attr in processQual; class_info.CLASS_ID decides whether a path segment
     * resolved to a class at all.
     */
    private lib.ATTR_INFO_T attr_info = new lib.ATTR_INFO_T();
    private lib.CLASS_INFO_T class_info = new lib.CLASS_INFO_T();

    /**
     * Path-walking state: v_attr holds the segment being resolved, v_cls the class it is looked up
     * in, v_qual the resolved path so far, and qual the unparsed remainder.
     */
    private Varchar2 v_attr = new Varchar2(), v_cls = new Varchar2(), v_qual = new Varchar2(), qual = new Varchar2();
    /**
     * Base class at the current point of the walk; processQual compares it with "REFERENCE" to
     * detect stepping into another object.
     */
    private Varchar2 v_base = new Varchar2();
    /**
     * Set by processQual when the path continues through a reference after at least one segment;
     * checkParent turns it into ERR_CTL_BAD_ASSIGN.
     */
    private ru.fentetec.platform.core.runtime.type.Boolean inobj = new ru.fentetec.platform.core.runtime.type.Boolean();

    /**
     * Every metadata lookup, value read and value write in this class goes through this adapter,
     * so it must be set before any method runs.
     */
    private IMethodAdapter adapter = null;

    private BindingChecker() {
    }

    public BindingChecker(IMethodAdapter adapter) {
        this.adapter = adapter;
    }

    public IMethodAdapter getAdapter() {
        return adapter;
    }

    /**
     * For these conditions a failed comparison is resolved by writing null to the left side
     * instead of copying the right value into it.
     */
    private boolean isNullUpdateCondition(String condition) {
        return condition.equals("IN") || condition.equals("NEQ") || condition.equals("GT") || condition.equals("LT");
    }

    /**
     * Conditions under which an empty left side may be filled from the right side in the second
     * update branch of checkBindings; IN, EQN and NEQ are excluded.
     */
    private boolean canLeftUpdate(String condition) {
        return !condition.equals("IN") && !condition.equals("EQN") && !condition.equals("NEQ");
    }

    /**
     * Only EQ lets a value flow from left to right.
     */
    private boolean canRightUpdate(String condition) {
        return condition.equals("EQ");
    }

    /**
     * A side is writable only if it appears in the change map and its control does not depend on
     * another column.
     */
    private boolean isControlUpdatable(ControlChange controlChange) {
        return controlChange != null && controlChange.getControl().getDepend() == null;
    }

    /**
     * Scans the changes in ascending key order and writes into left and right the key of the first
     * change whose parameter name matches each side. The left side can only match when full is
     * true. The method stops as soon as both keys are found. checkBindings ignores the return
     * value and reads left and right instead.
     */
    private boolean seekChangedControls(SortedMap<Integer, ControlChange> changes, BindType bnd,
            Varchar2 left, Varchar2 right, boolean full) {

        // Both sides and every change go through getParamName with the same full flag, so like is
        // compared with like.
        Varchar2 parNameLeft = new Varchar2(MethodInterface.getParamName(bnd.getLeft().getQualifier(), full));
        Varchar2 parNameRight = new Varchar2(MethodInterface.getParamName(bnd.getRight().getQualifier(), full));

        for (Map.Entry<Integer, ControlChange> change : changes.entrySet()) {
            String qual = change.getValue().getControl().getQualifier();
            Varchar2 parName = new Varchar2(MethodInterface.getParamName(qual, full));

            if (LOG.isTraceEnabled())
                LOG.trace("Проверка зависимостей. change,control:id[" + change.getKey() + "],qual:[" + qual + "]");

            if (LOG.isTraceEnabled())
                LOG.trace("Проверка зависимостей. parName:[" + parName + "]");

            // The null check keeps the first match; a later change with the same parameter name
            // does not replace it.
            if (left.isNull_booleanValue() && parNameLeft.eq(parName).booleanValue() && full) {
                left.assign(change.getKey());
            }
            if (LOG.isTraceEnabled())
                LOG.trace("Проверка зависимостей. controlChangeLeft:[" + left + "]");
            if (right.isNull_booleanValue() && parNameRight.eq(parName).booleanValue()) {
                right.assign(change.getKey());
            }
            if (LOG.isTraceEnabled())
                LOG.trace("Проверка зависимостей. controlChangeRight:[" + right + "]");

            if (!left.isNull_booleanValue() && !right.isNull_booleanValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * bindMode "3" forbids every write, so only errors can result. "4" forces the left side to be
     * corrected on a failed comparison even if the right side did not change. Any other value
     * allows writes. Errors are appended to the caller's list; nothing is thrown for a failed
     * comparison.
     */
    public void checkBindings(BindType bnd, String bindMode, SortedMap<Integer, ControlChange> changes,
            Set<String> changedControlsIds, List<BindingError> errors) throws Exception {

        boolean canUpdate = !bindMode.equals("3");
        boolean forceUpdate = bindMode.equals("4");

        if (LOG.isTraceEnabled())
            LOG.trace("Проверка зависимостей. Начало.");

        Varchar2 nameLeft = new Varchar2(), nameRight = new Varchar2(), valueLeft = new Varchar2(),
                valueRight = new Varchar2();

        // getArg fills the display name used in error messages and the current value; for
        // unrecognised qualifiers or a missing parameter both stay null.
        getArg(bnd.getLeft(), nameLeft, valueLeft);
        if (LOG.isTraceEnabled())
            LOG.trace("Проверка зависимостей. getArg: bnd.getLeft():[" + bnd.getLeft().getQualifier() + "],"
                    + "nameLeft:[" + nameLeft + "]," + "valueLeft:[" + valueLeft + "]");

        getArg(bnd.getRight(), nameRight, valueRight);
        if (LOG.isTraceEnabled())
            LOG.trace("Проверка зависимостей. getArg: bnd.getRight():[" + bnd.getRight().getQualifier() + "],"
                    + "nameRight:[" + nameRight + "]," + "valueRight:[" + valueRight + "]");

        ControlChange controlChangeLeft = null, controlChangeRight = null;

        Varchar2 left = new Varchar2(), right = new Varchar2();
        // The keys come back as text in Varchar2 and are turned back into Integer keys to fetch
        // the change entries.
        seekChangedControls(changes, bnd, left, right, true);

        if (!left.isNull_booleanValue()) {
            controlChangeLeft = changes.get(Integer.valueOf(left.getValue()));
        }
        if (!right.isNull_booleanValue()) {
            controlChangeRight = changes.get(Integer.valueOf(right.getValue()));
        }

        // controlChangeLeft.getControl().getDepend() не null если одна колонка
        // зависит от другой
        // дополнительное "условие" - парент должен быть пустым

        boolean hasNoRefLeft = checkParent(bnd.getLeft(), new Varchar2(bnd.getLeft().getQualifier()));
        boolean hasNoRefRight = true;
        boolean hasNoParentLeft = bnd.getLeft().getParentControlId() == null
                || bnd.getLeft().getParentControlId().isEmpty();
        boolean hasNoParentRight = bnd.getRight().getParentControlId() == null
                || bnd.getRight().getParentControlId().isEmpty();

        // Example: the left control is in the changes, has no depend and no parent control id, and
        // checkParent succeeds, so the left side is writable. If any one of these fails, no branch
        // below writes to the left side.
        boolean isLeftControlUpdatable = isControlUpdatable(controlChangeLeft) && hasNoParentLeft && hasNoRefLeft;
        boolean isRightControlUpdatable = isControlUpdatable(controlChangeRight) && hasNoParentRight;

        if (LOG.isTraceEnabled())
            LOG.trace("Проверка зависимостей. isLeftControlUpdatable:[" + isLeftControlUpdatable + "]");
        if (LOG.isTraceEnabled())
            LOG.trace("Проверка зависимостей. isRightControlUpdatable:[" + isRightControlUpdatable + "]");

        // Проверка того, были ли изменения в "левой" или "правой" части

        boolean leftChanged = (controlChangeLeft != null && controlChangeLeft.isChanged())
                || !valueLeft.isNull_booleanValue();
        if (changedControlsIds != null) {
            leftChanged = controlChangeLeft != null
                    && changedControlsIds.contains(controlChangeLeft.getControl().getId());
        }
        boolean rightChanged = (controlChangeRight != null && controlChangeRight.isChanged())
                || !valueRight.isNull_booleanValue();
        if (changedControlsIds != null) {
            rightChanged = controlChangeRight != null
                    && changedControlsIds.contains(controlChangeRight.getControl().getId());
        }

        if (LOG.isTraceEnabled())
            LOG.trace("Проверка зависимостей. leftChanged:[" + leftChanged + "]");
        if (LOG.isTraceEnabled())
            LOG.trace("Проверка зависимостей. rightChanged:[" + rightChanged + "]");

        // If neither side changed, the binding is neither checked nor corrected and no error is
        // added.
        if (!leftChanged && !rightChanged) {
            if (LOG.isTraceEnabled())
                LOG.trace(
                        "Проверка зависимостей. return: Не изменились значения ведущего/ведомого элементов управления");
            return;
        } else {

            // DEF fills an empty left side from the right side and never produces an error,
            // because it does not go through compare.
            if (bnd.getCondition().equals("DEF")) {
                if (LOG.isTraceEnabled())
                    LOG.trace("Проверка зависимостей. update");
                // присваивание

                if (isLeftControlUpdatable && canUpdate && valueLeft.isNull_booleanValue()) {
                    setControlValue(controlChangeLeft.getControl(), bnd.getLeft().getQualifier(), valueRight.getValue());
                }

            } else {

                if (LOG.isTraceEnabled())
                    LOG.trace("Проверка зависимостей. update/validate");
                // проверка условия

                String compResult = compare(valueLeft, valueRight, bnd.getCondition(),
                        controlChangeLeft != null
                                && controlChangeLeft.getControl().getAttributeClass().getBaseClass() == BaseClass.NUMBER);
                if (LOG.isTraceEnabled())
                    LOG.trace("Проверка зависимостей. update/validate result: [" + compResult + "]");

                boolean updated = false;
                // First branch: the comparison failed, the left side is writable, and either mode
                // "4" forces a write or writes are allowed and the right side changed. Example: EQ
                // with left "5", right "7" and the right side changed gives "!=", so left becomes
                // "7" and no error is recorded.
                if (!compResult.isEmpty() && isLeftControlUpdatable && (forceUpdate || (canUpdate && rightChanged))) {
                    if (isNullUpdateCondition(bnd.getCondition())) {
                        // значения не совпадают, присваиваем левому параметру null

                        // передаём в функцию проверки имя таблицы в которой
                        // надо искать записи
                        boolean isIn = bnd.getCondition().equals("IN");
                        ru.fentetec.platform.core.runtime.type.Number nullResult = Null.toNumber();

                        // The table name is the right FName up to its first dot, or the whole
                        // FName if it has no dot; it is uppercased, escaped as an SQL object name
                        // and followed by " where " before being passed to check_bnd.
                        if (isIn) {
                            Varchar2 refColumn = new Varchar2("0");
                            Varchar2 tableName = Null.toVarchar2();
                            ru.fentetec.platform.core.runtime.type.Number dotPos = Null.toNumber();
                            dotPos.assign(new Varchar2(bnd.getRight().getFName()).instr("."));
                            if (dotPos.gt(0).booleanValue()) {

                                tableName.assign(new Varchar2(bnd.getRight().getFName()).substr(
                                        new ru.fentetec.platform.core.runtime.type.Number(1), dotPos.subtract(1)));
                                dotPos.assign(new Varchar2(bnd.getRight().getFName()).instr(new Varchar2("."),
                                        dotPos.add(1)));
                                if (dotPos.gt(0).booleanValue()) {
                                    refColumn.assign(new Varchar2(bnd.getRight().getFName()).substr(dotPos.add(5),
                                            new ru.fentetec.platform.core.runtime.type.Number(1)));
                                }
                            } else {
                                tableName.assign(bnd.getRight().getFName());
                            }

                            tableName.assign(new Varchar2(JDBCUtil.escapeSqlObjectName(tableName.upper().getValue())));
                            tableName.assign(tableName.concat(" where "));
                            // The column given to check_bnd is chosen only from the left FName:
                            // C_VALUE when it matches the REF@_% pattern, ID otherwise.
                            if (new Varchar2(bnd.getLeft().getFName()).like("REF@_%").booleanValue()) {
                                refColumn.assign("C_VALUE");
                            } else {
                                refColumn.assign("ID");
                            }
                            nullResult.assign(methodMgrService.check_bnd(tableName, refColumn, valueLeft, valueRight));
                        }

                        // Other null-update conditions always clear the left side; IN clears it
                        // only when check_bnd returns 0. Otherwise the left value is kept, but
                        // updated is still set below, so no error is added.
                        if (!isIn || (isIn && nullResult.eq(0).booleanValue())) {

                            if (LOG.isTraceEnabled())
                                LOG.trace("Проверка зависимостей. null. update/validate:"
                                        + controlChangeLeft.getControl() + " [null]");

                            setControlValue(controlChangeLeft.getControl(), bnd.getLeft().getQualifier(),
                                    Null.toVarchar2().getValue());
                        }

                    } else {

                        if (LOG.isTraceEnabled())
                            LOG.trace("Проверка зависимостей. update/validate:" + controlChangeLeft.getControl() + " ["
                                    + valueRight.getValue() + "]");

                        // For EQ, EQN, GEQ, LEQ and LIKE a failed comparison is corrected by
                        // copying the right value into the left side.
                        setControlValue(controlChangeLeft.getControl(), bnd.getLeft().getQualifier(),
                                valueRight.getValue());
                    }

                    // Any write here skips the two later branches and the error at the end.
                    updated = true;
                }

                // значения у констант не изменяется, у параметров менять можно
                // (не const)

                if (!updated && canLeftUpdate(bnd.getCondition()) && isLeftControlUpdatable && canUpdate
                        && valueLeft.isNull_booleanValue() && !valueRight.isNull_booleanValue()) {

                    // Since canLeftUpdate already excludes IN and NEQ, only GT and LT reach this
                    // null write.
                    if (isNullUpdateCondition(bnd.getCondition())) {

                        if (LOG.isTraceEnabled())
                            LOG.trace("Проверка зависимостей. null. update left control:"
                                    + controlChangeLeft.getControl() + " [null]");

                        setControlValue(controlChangeLeft.getControl(), bnd.getLeft().getQualifier(),
                                Null.toVarchar2().getValue());

                    } else {

                        if (LOG.isTraceEnabled())
                            LOG.trace("Проверка зависимостей. update left control:"
                                    + controlChangeLeft.getControl() + " [" + valueRight.getValue() + "]");

                        setControlValue(controlChangeLeft.getControl(), bnd.getLeft().getQualifier(),
                                valueRight.getValue());

                    }

                    updated = true;
                }

                // правая часть, для случая когда левая уже обновилась нечего
                // обновлять в правой

                if (!updated && canRightUpdate(bnd.getCondition()) && isRightControlUpdatable && canUpdate
                        && valueRight.isNull_booleanValue() && !valueLeft.isNull_booleanValue()) {

                    hasNoRefRight = checkParent(bnd.getRight(), new Varchar2(bnd.getRight().getQualifier()));

                    if (hasNoRefRight) {
                        if (LOG.isTraceEnabled())
                            LOG.trace("Проверка зависимостей. update right control:" + controlChangeRight.getControl()
                                    + " [" + valueLeft.getValue() + "]");

                        setControlValue(controlChangeRight.getControl(), bnd.getRight().getQualifier(),
                                valueLeft.getValue());
                    }

                    // updated is set even when checkParent refused the write, so this case never
                    // produces a BindingError.
                    updated = true;
                }

                if (LOG.isTraceEnabled())
                    LOG.trace("Проверка зависимостей. updated = " + updated);

                // An error is recorded only for a failed comparison that no branch resolved by
                // writing.
                if (!compResult.isEmpty() && !updated) {
                    if (LOG.isTraceEnabled())
                        LOG.trace("Проверка зависимостей. errors = " + compResult);
                    errors.add(new BindingError(nameLeft.getValue(), nameRight.getValue(), compResult));
                }
            }
        }

        if (LOG.isTraceEnabled())
            LOG.trace("Проверка зависимостей. Конец.");

    }

    /**
     * Returns an empty string when the condition holds, or an operator text describing the
     * violation; checkBindings treats a non-empty result as failure. An unknown condition throws
     * RuntimeException, which propagates out of checkBindings. DEF is handled by checkBindings
     * before this method is called.
     */
    private String compare(Varchar2 valueLeft, Varchar2 valueRight, String condition, boolean useNumberCompare) {

        if (condition.equals("DEF")) {
            return "";
        } else if (condition.equals("LIKE")) {
            // The right value plus "%" is used as the pattern, so the left side must start with
            // the right side: "ABC" against "AB" passes, "XABC" gives "not like".
            if (ru.fentetec.platform.core.runtime.type.Boolean.not(valueLeft.like(valueRight.concat("%"))).booleanValue()) {
                return "not like";
            }
        } else if (condition.equals("EQ")) {
            if (valueLeft.ne(valueRight).booleanValue())
                return "!=";
        } else if (condition.equals("EQN")) {
            // Both sides go through nvl with constant.ns first, so two nulls are equal under EQN.
            if (standard.nvl(valueLeft, constant.ns).ne(standard.nvl(valueRight, constant.ns)).booleanValue())
                return "!=";
        } else if (condition.equals("NEQ")) {
            if (valueLeft.eq(valueRight).booleanValue())
                return "=";
        } else if (condition.equals("GT")) {
            // GT fails when left <= right. Example: "10" against "9" fails as strings, because
            // "10" sorts before "9", but passes numerically.
            boolean res;
            if (useNumberCompare)
                res = valueLeft.toNumber().le(valueRight.toNumber()).booleanValue();
            else
                res = valueLeft.le(valueRight).booleanValue();
            if (res) {
                return "<=";
            }
        } else if (condition.equals("GEQ")) {
            // GEQ fails when left < right.
            boolean res;
            if (useNumberCompare)
                res = valueLeft.toNumber().lt(valueRight.toNumber()).booleanValue();
            else
                res = valueLeft.lt(valueRight).booleanValue();
            if (res) {
                return "<";
            }
        } else if (condition.equals("LT")) {
            // LT fails when left >= right.
            boolean res;
            if (useNumberCompare)
                res = valueLeft.toNumber().ge(valueRight.toNumber()).booleanValue();
            else
                res = valueLeft.ge(valueRight).booleanValue();
            if (res) {
                return ">=";
            }
        } else if (condition.equals("LEQ")) {
            // LEQ fails when left > right.
            boolean res;
            if (useNumberCompare)
                res = valueLeft.toNumber().gt(valueRight.toNumber()).booleanValue();
            else
                res = valueLeft.gt(valueRight).booleanValue();
            if (res) {
                return ">";
            }
        } else if (condition.equals("IN")) {
            // IN fails here whenever both sides have values; whether the value is really in the
            // table is decided afterwards by check_bnd in checkBindings.
            if (!valueLeft.isNull_booleanValue() && !valueRight.isNull_booleanValue()) {
                return "not in";
            }
        } else {
            throw new RuntimeException("Unsupported condition: " + condition);
        }

        return "";
    }

    /**
     * Установка значения
     */
    private void setControlValue(MetaMethodControl cntrl, String qual, String value) throws Exception {
        if (cntrl.getControl() == null) {
            MetaMethodFeature param = null;
            Varchar2 shortName = new Varchar2(MethodInterface.getParamName(qual));
            if (MetaMethodControl.isQualParameter(qual)) {
                param = adapter.getMethod().getParameterByShortName(shortName.getValue());
            } else {
                param = adapter.getMethod().getVariableByShortName(shortName.getValue());
            }

            if (param != null) {
                adapter.setFeatureValue(param, null, qual, value);
            }

        } else {
            adapter.setControlValue(cntrl, value);
        }
    }

    /**
     * Fills parName with a qualified display name from BindingResolver.getQualName and parValue
     * with the adapter's current value. Parameters and variables use their type class; attributes
     * use the adapter's class; system qualifiers use the class with id "SYSTEM". Any other
     * qualifier kind leaves both outputs untouched.
     */
    private void getArg(BindType.BindElement bndElement, Varchar2 parName, Varchar2 parValue) throws Exception {

        if (MetaMethodControl.isQualParameter(bndElement.getQualifier())
                || MetaMethodControl.isQualVariable(bndElement.getQualifier())) {

            Varchar2 shortName = new Varchar2(MethodInterface.getParamName(bndElement.getQualifier()));
            MetaMethodFeature param = null;
            if (MetaMethodControl.isQualParameter(bndElement.getQualifier())) {
                param = adapter.getMethod().getParameterByShortName(shortName.getValue());
            } else {
                param = adapter.getMethod().getVariableByShortName(shortName.getValue());
            }

            if (param != null) {
                parName.assign(BindingResolver.getQualName(new Varchar2(param.getTypeClass().getId()),
                        new Varchar2(bndElement.getQualifier()), new Varchar2(param.getName())));
                parValue.assign(adapter.getArgByQualString(bndElement.getQualifier()));
            }

        } else if (MetaMethodControl.isQualAttribute(bndElement.getQualifier())) {

            MetaClass cls = MetamodelDataAccess.getInstance().getClassById(adapter.getClassId());
            parName.assign(BindingResolver.getQualName(new Varchar2(cls.getId()),
                    new Varchar2(bndElement.getQualifier()), new Varchar2(cls.getName())));
            parValue.assign(adapter.getArgByQualString(bndElement.getQualifier()));

        } else if (MetaMethodControl.isQualSystem(bndElement.getQualifier())) {

            MetaClass cls = MetamodelDataAccess.getInstance().getClassById("SYSTEM");
            parName.assign(BindingResolver.getQualName(new Varchar2(cls.getId()),
                    new Varchar2(bndElement.getQualifier()), new Varchar2(cls.getName())));
            parValue.assign(adapter.getArgByQualString(bndElement.getQualifier()));

        }
    }

    /**
     * Проверяет, возможно ли редактирование данного контрола в рантайме.
     * 
     * @param qualifier
     *            квалификатор контрола
     * @return false для таблиц, для OLE - только если класс не ядровой
     */
    public boolean checkClass(String qualifier) {

        MetaMethodFeature param = null;
        // These locals hide the fields of the same names, so checkClass does not disturb the state
        // used by checkParent and processQual.
        Varchar2 v_cls = new Varchar2(), v_base = new Varchar2();
        if (MetaMethodControl.isQualParameter(qualifier)) {
            param = adapter.getMethod().getParameterByShortName(MethodInterface.getParamName(qualifier));
            v_cls.assign(param.getTypeClass().getId());
            v_base.assign(param.getTypeClass().getBaseClass().toString());
        } else if (MetaMethodControl.isQualVariable(qualifier)) {
            param = adapter.getMethod().getVariableByShortName(MethodInterface.getParamName(qualifier));
            v_cls.assign(param.getTypeClass().getId());
            v_base.assign(param.getTypeClass().getBaseClass().toString());
        } else if (MetaMethodControl.isQualAttribute(qualifier)) {
            // Attributes and system qualifiers are treated as having base class
            // constant.reference, so neither the OLE rule nor the TABLE rule below applies to
            // them.
            v_cls.assign(adapter.getMethod().getOwnerClass().getId());
            v_base.assign(constant.reference);
        } else if (MetaMethodControl.isQualSystem(qualifier)) {
            v_cls.assign(constant.system);
            v_base.assign(constant.reference);

        } else {
            return false;
        }

        // Keeps only the text after the first dot of a base class value that starts with the TABLE
        // name and a dot, so the checks below see the plain base class name.
        if (v_base.like(GEN_TABLE).booleanValue()) {
            v_base = new Varchar2(
                    v_base.substr(v_base.instr(new Varchar2(".")).add(new ru.fentetec.platform.core.runtime.type.Number(1))));
        }
        // OLE controls are editable only when their class is not a kernel class; table controls
        // never are; anything else is.
        if (v_base.eq(BaseClass.OLE.toString()).booleanValue()) {
            return !Packages.lib().is_kernel(v_cls).booleanValue();
        } else if (v_base.eq(BaseClass.TABLE.toString()).booleanValue()) {
            return false;
        }
        return true;
    }

    /**
     * Resolves qual one segment per call, recursing while segments remain. Example "a.b": v_attr
     * becomes "a" and qual "b"; after the lookup v_cls moves to a's referenced class, or its own
     * class if it has none, and the next call resolves "b". Returns true only when find_attr gave
     * no class, which checkParent reports as ERR_CTL_BAD_QUAL. An unknown attribute sets v_base to
     * constant.self and ends the walk with false.
     */
    private boolean processQual() {

        ru.fentetec.platform.core.runtime.type.Number dotPos = new ru.fentetec.platform.core.runtime.type.Number();
        ru.fentetec.platform.core.runtime.type.Boolean found = new ru.fentetec.platform.core.runtime.type.Boolean();

        dotPos.assign(qual.instr("."));
        if (dotPos.gt(0).booleanValue()) {
            v_attr.assign(qual.substr(new ru.fentetec.platform.core.runtime.type.Number(1), dotPos.subtract(1)));
            qual.assign(qual.substr(dotPos.add(1)));
        } else {
            v_attr.assign(qual);
        }

        // find_attr looks up v_attr in class v_cls and fills attr_info and class_info for the next
        // steps.
        found.assign(Packages.lib().find_attr(v_attr, v_cls, attr_info, class_info));
        if (!class_info.CLASS_ID.isNull_booleanValue()) {
            if (found.booleanValue()) {
                // Reaching a reference after earlier segments means the path continues inside
                // another object; the path so far is dropped and inobj is set.
                if (v_base.eq("REFERENCE").booleanValue() && !v_qual.isNull_booleanValue()) {
                    v_qual.assign(Null.toVarchar2());
                    inobj.assign(ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
                }
                if (v_qual.isNull_booleanValue()) {
                    v_qual.assign(v_attr);
                } else {
                    v_qual.assign(v_qual.concat(new Varchar2(".").concat(v_attr)));
                }

                v_base.assign(class_info.BASE_CLASS_ID);
                if (dotPos.gt(0).booleanValue()) {
                    v_cls.assign(standard.nvl(class_info.CLASS_REF, class_info.CLASS_ID));
                    return processQual();
                } else {
                    v_cls.assign(standard.nvl(class_info.CLASS_REF, class_info.CLASS_ID));
                }
            } else {
                v_base.assign(constant.self);
                v_qual.assign(v_attr);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true only if the element's error code ends up 0. Qualifiers other than parameters
     * and variables are always marked ERR_CTL_NO_PARAM, so an attribute or system left side is
     * never writable in checkBindings.
     */
    private boolean checkParent(BindType.BindElement bndElement, Varchar2 qualifierName) {

        Varchar2 qualifier = new Varchar2(MethodInterface.getParamName(qualifierName.getValue(), true));
        if (MetaMethodControl.isQualParameter(bndElement.getQualifier())
                || MetaMethodControl.isQualVariable(bndElement.getQualifier())) {

            Varchar2 shortName = new Varchar2(MethodInterface.getParamName(bndElement.getQualifier()));
            MetaMethodFeature param = null;
            if (MetaMethodControl.isQualParameter(bndElement.getQualifier())) {
                param = adapter.getMethod().getParameterByShortName(shortName.getValue());
            } else {
                param = adapter.getMethod().getVariableByShortName(shortName.getValue());
            }

            if (param == null) {
                bndElement.setError(MetaMethodControl.ERR_CTL_NO_PARAM);
            } else {
                // Reset the shared scratch state before each walk; v_cls is set only below, when
                // the qualifier reaches inside the parameter.
                inobj.assign(ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
                v_qual.assign(Null.toVarchar2());
                qual.assign(shortName.concat("."));
                v_base.assign(param.getTypeClass().getBaseClass());
                // A match at position 1 means the full qualifier begins with "<short name>." and
                // names a member inside the parameter; only that remainder is walked by
                // processQual.
                if (qualifier.instr(qual).eq(1).booleanValue()) {

                    v_cls.assign(param.getTypeClass().getId());
                    qual.assign(qualifier.substr(qual.length().add(1)));

                    if (processQual()) {
                        bndElement.setError(MetaMethodControl.ERR_CTL_BAD_QUAL);
                    }
                }
                // A path that went through a reference into another object cannot be assigned, so
                // the element gets ERR_CTL_BAD_ASSIGN.
                if (inobj.booleanValue()) {
                    bndElement.setError(MetaMethodControl.ERR_CTL_BAD_ASSIGN);
                }
            }

        } else {
            bndElement.setError(MetaMethodControl.ERR_CTL_NO_PARAM);
        }

        return bndElement.getError().equals(0);
    }

}
