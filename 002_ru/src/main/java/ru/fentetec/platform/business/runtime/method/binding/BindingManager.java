/*
 * Runs a method's binding rules against the adapter's current control values and collects the
 * failures. processBinds first validates the mode and takes the adapter's controls sorted by
 * position. It then builds the method's rule list once, through initBindings and BindingParser.
 * For each rule whose two sides carry no negative error, it adds synthetic controls for parameter
 * and variable qualifiers through addControl. It then passes the rule to a BindingChecker, which
 * appends BindingError entries to one shared list. The parsed rules are stored on the adapter's
 * method, so later calls reuse them instead of parsing again.
 */
package ru.fentetec.platform.business.runtime.method.binding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import ru.fentetec.platform.business.runtime.method.ControlChange;
import ru.fentetec.platform.business.runtime.method.IMethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodInterface;
import ru.fentetec.platform.core.container.orm.metamodel.BindType;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodFeature;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

@SuppressWarnings({"PMD.TooManyMethods", "PMD.CyclomaticComplexity"})
public class BindingManager implements IBindingManager {
    // Source of the method metadata and control values; it is null only after the private
    // constructor, and processBinds rejects that case.
    private        IMethodAdapter adapter  = null;

    private static final ILogger  LOG      = Logger.getLogger(BindingManager.class);

    // Built on the same adapter; BindingParser also uses it for class checks while parsing, so
    // parsing and checking see one method.
    BindingChecker checker = null;
    
    // Leaves both adapter and checker null, so an instance made this way fails in processBinds.
    private BindingManager() {
    }    

    public BindingManager(IMethodAdapter adapter) {
        this.adapter = adapter;
        this.checker = new BindingChecker(adapter);
    }

    /**
     * Инициализация списка правил связи для метода.
     * @return true если правила связи доступны (были инициализированы ранее
     * или только что инициализированы), в противном случае false
     */
    private boolean initBindings() {
        // A non-null list, even an empty one, means parsing already succeeded, so rules are parsed
        // at most once per method.
        if (adapter.getMethod().getBindings() != null) {
            return true;
        }

        BindingParser bindingParser = new BindingParser(checker);

        try {
            // Parameters are parsed before variables, which fixes the order in which processBinds
            // later checks the rules.
            List<BindType> bindings = new ArrayList<>();

            for (MetaMethodFeature p : adapter.getMethod().getParameters()) {
                bindingParser.parse(p, bindings);
            }

            for (MetaMethodFeature v : adapter.getMethod().getVariables()) {
                bindingParser.parse(v, bindings);
            }

            adapter.getMethod().setBindings(bindings);

        } catch (Exception e) {
            // Any parse exception throws away the partial list; leaving null makes the next call
            // try parsing again.
            adapter.getMethod().setBindings(null);
            LOG.error("method bindings not initialized!");
            LOG.error("Необходимо проверить зависимости в Администраторе словаря данных для операции: "
                    + adapter.getMethod().getId());
            LOG.error("Элемент от которого зависит параметр/переменная может не существовать.");
        }

        return adapter.getMethod().getBindings() != null;
    }

    /**
     * Добавляет контрол для элементов связи, в квалификаторе которых хранятся
     * переменные и параметры.
     */
    private void addControl(SortedMap<Integer, ControlChange> ctls, BindType.BindElement bnd) {
        // Elements that already have a parent control keep it and get no synthetic control.
        if ((bnd.getParentControlId() == null) || bnd.getParentControlId().isEmpty()) {
            String parQual = bnd.getQualifier();

            // Controls are scanned in position order, and each valid control whose qualifier plus
            // a dot prefixes the element's qualifier overwrites the parent. So for "A.B.C", a
            // later control "A.B" wins over "A".
            for (Map.Entry<Integer, ControlChange> ctl : ctls.entrySet()) {
                String ctlQual = ctl.getValue().getControl().getQualifier();

                // Because == compares references, the scan stops early only when both hold the
                // very same String instance.
                if (parQual == ctlQual) {
                    break;
                }

                if (parQual.startsWith(ctlQual.concat("."))) {
                    if (MetaMethodControl.isValidControl(ctl.getValue().getControl())) {
                        bnd.setParentControlId(ctl.getValue().getControl().getId());
                    }
                }
            }

            List<MetaMethodControl> lst = adapter.getMethod().getControlsByQualifier(parQual);
            MetaMethodControl ctl = null;

            // The first non-null, non-grid, valid control with a qualifier is taken; grid and
            // grid-column controls never count as a match.
            for (MetaMethodControl c : lst) {
                if ((c != null)
                        && (c.getQualifier() != null)
                        && !c.isGridColControl()
                        && !c.isGridControl()
                        && MetaMethodControl.isValidControl(c)) {
                    ctl = c;
                    break;
                }
            }

            // Only when no usable control exists is a synthetic one added, and only if the
            // qualifier names an existing parameter or variable.
            if (ctl == null) {
                MetaMethodFeature param = null;
                Varchar2 shortName = new Varchar2(MethodInterface.getParamName(parQual));

                if (MetaMethodControl.isQualParameter(parQual)) {
                    param = adapter.getMethod().getParameterByShortName(shortName.getValue());
                } else {
                    param = adapter.getMethod().getVariableByShortName(shortName.getValue());
                }

                if (param != null) {
                    ctl = new MetaMethodControl();
                    ctl.setQualifier(parQual);
                    // Synthetic controls start from the class hash code and take the next free
                    // position, so one never replaces another control in the map.
                    int pos = ctl.getClass().hashCode();
                    while (ctls.containsKey(pos)) {
                        pos++;
                    }
                    ctl.setPosition(pos);
                    // The attribute class is copied from the parameter or variable type, so the
                    // synthetic control carries that type.
                    ctl.setAttributeClass(param.getTypeClass());

                    ControlChange ch = new ControlChange(ctl);
                    ctls.put(ctl.getNullSafePosition(), ch);
                }
            }
        }
    }

    // Passing null for changes means the checker gets no set of changed control ids.
    @Override
    public List<BindingError> processBinds(String bindMode) {
        return processBinds(bindMode, null);
    }

    @Override
    public List<BindingError> processBinds(String bindMode, Collection<ControlChange> changes) {
        List<BindingError> errors = new ArrayList<>();

        if (adapter == null) {
            throw new IllegalArgumentException("method adapter must be initialized!");
        }
        // Only modes "2", "3" and "4" are accepted; a null mode throws NullPointerException from
        // equals.
        if (!bindMode.equals("2")
                && !bindMode.equals("3")
                && !bindMode.equals("4")) {
            throw new IllegalArgumentException("illegal bind mode: " + bindMode);
        }

        SortedMap<Integer, ControlChange> controls = adapter.getControlsValuesSortedByPos();

        // With no controls, no rules are parsed and an empty list is returned.
        if ((controls == null) || controls.isEmpty()) {
            return errors;
        }

        if (initBindings()) {
            for (BindType b : adapter.getMethod().getBindings()) {
                // The parser marks failed rules with negative error codes, so those rules are
                // skipped here.
                if ((b.getLeft().getError() >= 0) && (b.getRight().getError() >= 0)) {
                    addControl(controls, b.getLeft());
                    addControl(controls, b.getRight());

                    try {
                        // The id set is rebuilt for every rule. It stays null when changes is
                        // null, and becomes an empty set when no change has a valid control.
                        Set<String> changedControlsIds = null;
                        if (changes != null) {
                            changedControlsIds = new HashSet<>();

                            for (ControlChange change : changes) {
                                if (MetaMethodControl.isValidControl(change.getControl())) {
                                    changedControlsIds.add(change.getControl().getId());
                                }
                            }
                        }

                        checker.checkBindings(b, bindMode, controls, changedControlsIds, errors);
                    } catch (Exception e) {
                        // Any checker failure ends processing, and errors collected so far are not
                        // returned to the caller.
                        throw new CoreRuntimeException(e);
                    }
                }
            }
        } else {
            LOG.warn("method bindings not initialized: " + adapter.getMethod().getId());
        }

        return errors;
    }
}
