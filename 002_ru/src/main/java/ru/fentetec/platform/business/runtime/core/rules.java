/*
 * Grants rights by forwarding to a Service that ServiceHolder resolves on first use. The
 * set_object_rights overloads convert their arguments to Varchar2, using toVarchar2 for a Number
 * object id and new Varchar2 for a String type, and all of them reach the three-argument Varchar2
 * form. The two-argument form passes a new Varchar2 as the type. set_subj_class_rights is an
 * instance method, while set_object_rights is static.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class rules extends Package {

    private static final long serialVersionUID = 2508187627405847754L;

    public interface Service {
        void set_subj_class_rights(Varchar2 pSubj, Varchar2 pClass, Varchar2 pType);

        void set_object_rights(Varchar2 pSubj, Varchar2 pObject, Varchar2 pType);
    }

    private static class ServiceHolder {
        static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }

    public static void set_object_rights(Varchar2 pSubj, Varchar2 pObject) {
        set_object_rights(pSubj, pObject, new Varchar2());
    }

    public static void set_object_rights(Varchar2 pSubj, Varchar2 pObject, Varchar2 pType) {
        ServiceHolder.INSTANCE.set_object_rights(pSubj, pObject, pType);
    }

    public static void set_object_rights(Varchar2 pSubj, Number pObject, String p_type) {
        // pObject must be non-null, since toVarchar2 is called on it directly.
        set_object_rights(pSubj, pObject.toVarchar2(), new Varchar2(p_type));
    }

    public static void set_object_rights(Varchar2 pSubj, Varchar2 pObject, String p_type) {
        set_object_rights(pSubj, pObject, new Varchar2(p_type));
    }

    @Override
    public void initialize() {

    }

    public void set_subj_class_rights(Varchar2 pSubj, Varchar2 pClass, Varchar2 pType) {
        ServiceHolder.INSTANCE.set_subj_class_rights(pSubj, pClass, pType);
    }

}
