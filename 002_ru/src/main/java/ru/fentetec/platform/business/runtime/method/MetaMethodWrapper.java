/*
 * Wraps a metamodel MetaMethod and forwards most calls to it unchanged. The four control lookups
 * catch RuntimeException and pass it to HibernateExceptionHandleService, with
 * LazyInitializationException as the case to recover from and a supplier that calls refresh and
 * repeats the same lookup. refresh swaps the wrapped MetaMethod for one reloaded by id, so every
 * later call on this wrapper uses the reloaded instance, not just the retried one. The qualifier
 * searches at the end build on getControlsByQualifier and so share its retry.
 */
package ru.fentetec.platform.business.runtime.method;

import java.util.List;

import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.BindType;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodFeature;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodParameter;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodVariable;
import ru.fentetec.platform.core.container.orm.metamodel.MethodType;
import ru.fentetec.platform.hibernate.exception.HibernateException;
import ru.fentetec.platform.hibernate.exception.HibernateExceptionHandleService;

public class MetaMethodWrapper {

    /**
     * Not final because refresh replaces it; a caller holding the result of getMethod keeps the
     * earlier instance after a refresh.
     */
    private MetaMethod method;

    /**
     * Package-private, as is getMethod, so only this package can create a wrapper or reach the raw
     * MetaMethod.
     */
    MetaMethodWrapper (MetaMethod method) {
        this.method = method;
    }

    MetaMethod getMethod() {
        return method;
    }

    public String getId() {
        return method.getId();
    }

    public String getShortName() {
        return method.getShortName();
    }

    public MethodType getMethodType() {
        return method.getMethodType();
    }

    public MetaClass getOwnerClass() {
        return method.getOwnerClass();
    }

    public String getSourceMethodId() {
        return method.getSourceMethodId();
    }


    public List<MetaMethodParameter> getParameters() {
        return method.getParameters();
    }

    public MetaMethodParameter getParameterByShortName(String name) {
        return method.getParameterByShortName(name);
    }


    public List<MetaMethodVariable> getVariables() {
        return method.getVariables();
    }

    public MetaMethodVariable getVariableByShortName(String name) {
        return method.getVariableByShortName(name);
    }


    public List<BindType> getBindings() {
        return method.getBindings();
    }

    public void setBindings(List<BindType> bindings) {
        method.setBindings(bindings);
    }


    public String getBelongGroup() {
        return method.getBelongGroup();
    }

    public String getAccessGroup() {
        return method.getAccessGroup();
    }

    /**
     * Delegates to isNullSafeAbsolutelyAccessible rather than to a plain accessor on MetaMethod.
     */
    public boolean isAbsolutelyAccessible() {
        return method.isNullSafeAbsolutelyAccessible();
    }


    public boolean isConstructor() {
        return method.isConstructor();
    }

    public boolean isSimpleConstuctor() {
        return method.isSimpleConstuctor();
    }

    public boolean isMethodObj() {
        return method.isMethodObj();
    }

    public boolean isSilentMethodObj() {
        return method.isSilentMethodObj();
    }

    public boolean isGroup() {
        return method.isGroup();
    }


    public int getCompilerCheckObj() {
        return method.getCompilerCheckObj();
    }

    public int getExactParamPosition(MetaMethodParameter param) {
        return method.getExactParamPosition(param);
    }


    public boolean hasProperty(String name) {
        return method.hasProperty(name);
    }

    /**
     * True only when the CRITICAL property is exactly the string "Y". An absent property gives
     * false because the literal is the receiver of equals.
     */
    public boolean hasCritical() {
        return "Y".equals(method.getPropertyStr("CRITICAL"));
    }

    public Integer getPropertyInt(String name) {
        return method.getPropertyInt(name);
    }
    public String getPropertyStr(String name) {
        return method.getPropertyStr(name);
    }


    public List<MetaMethodControl> getControlsWithSourceMethod() {
        try {
            return method.getControlsWithSourceMethod();
        } catch (RuntimeException e) {
            // The supplier calls the lookup directly, outside this try, so the refresh and retry
            // happen at most once per call.
            return HibernateExceptionHandleService.handle(e,
                    HibernateException.LazyInitializationException,
                    () -> {
                        refresh();
                        return method.getControlsWithSourceMethod();
                    }
            );
        }
    }

    public List<MetaMethodControl> getControlsByQualifier(String name) {
        try {
            return method.getControlsByQualifier(name);
        } catch (RuntimeException e) {
            return HibernateExceptionHandleService.handle(e,
                    HibernateException.LazyInitializationException,
                    () -> {
                        refresh();
                        return method.getControlsByQualifier(name);
                    }
            );
        }
    }

    public MetaMethodControl getControlById(String id) {
        try {
            return method.getControlById(id);
        } catch (RuntimeException e) {
            return HibernateExceptionHandleService.handle(e,
                    HibernateException.LazyInitializationException,
                    () -> {
                        refresh();
                        return method.getControlById(id);
                    }
            );
        }
    }

    public MetaMethodControl getControlByControlIndex(long index) {
        try {
            return method.getControlByControlIndex(index);
        } catch (RuntimeException e) {
            return HibernateExceptionHandleService.handle(e,
                    HibernateException.LazyInitializationException,
                    () -> {
                        refresh();
                        return method.getControlByControlIndex(index);
                    }
            );
        }
    }


    /**
     * Calls lock on the current instance first, giving a NonUniqueObjectException from it an empty
     * recovery action. It then loads the method again by id and stores the result in the field.
     */
    private void refresh() {
        try {
            MetamodelDataAccess.getInstance().lock(method);
        } catch (RuntimeException e) {
            HibernateExceptionHandleService.handle(e,
                HibernateException.NonUniqueObjectException,
                () -> {}
            );
        }
        // The id is read from the old instance before the field is overwritten with the reloaded
        // one.
        method = MetamodelDataAccess.getInstance().getMethodById(method.getId());
    }


    /**
     * Variables are searched first and parameters only when no variable matches, so a variable
     * named like a parameter hides it. If "amount" is both, the variable is returned; null is
     * returned when neither exists.
     */
    public MetaMethodFeature getFeature(String qual) {
        MetaMethodFeature f = null;

        f = method.getVariableByShortName(qual);

        if (f == null) {
            f = method.getParameterByShortName(qual);
        }

        return f;
    }


    /**
     * Stops at the first control that is valid and a grid. If that control's qualifier counts as
     * an attribute or system qualifier, the result is null without looking at later controls; null
     * is also returned when nothing matches.
     */
    public MetaMethodControl getValidControlGridByQualifier(String qual) {
        for (MetaMethodControl control : getControlsByQualifier(qual)) {
            if (MetaMethodControl.isValidControl(control) && control.isGridControl()) {
                if (!MetaMethodControl.isQualAttribute(control.getQualifier())
                        && !MetaMethodControl.isQualSystem(control.getQualifier())
                        )
                    return control;
                else
                    return null;
            }
        }
        return null;
    }

    /**
     * Same rule as the grid search above, but it matches grid-column controls.
     */
    public MetaMethodControl getValidControlGridColByQualifier(String qual) {
        for (MetaMethodControl control : getControlsByQualifier(qual)) {
            if (MetaMethodControl.isValidControl(control) && control.isGridColControl()) {
                if (!MetaMethodControl.isQualAttribute(control.getQualifier())
                        && !MetaMethodControl.isQualSystem(control.getQualifier())
                )
                    return control;
                else
                    return null;
            }
        }
        return null;
    }

    /**
     * Same rule with no test of control kind, so the first valid control of any kind decides the
     * result.
     */
    public MetaMethodControl getValidControlByQualifier(String qual) {
        for (MetaMethodControl control : getControlsByQualifier(qual)) {
            if (MetaMethodControl.isValidControl(control)) {
                if (!MetaMethodControl.isQualAttribute(control.getQualifier())
                        && !MetaMethodControl.isQualSystem(control.getQualifier())
                )
                    return control;
                else
                    return null;
            }
        }
        return null;
    }

    public String getResultClassId() {
        return method.getResultClassId();
    }
}
