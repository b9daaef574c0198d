/*
 * Declares operations on views built from criteria: creating a view for a criterion, querying
 * three feature switches, and fetching a view's source text. Every full method raises
 * NotImplemented with the runtime class name. Only the create_vw_crit overloads do work, filling
 * in missing arguments before they delegate.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Представления
 */
public class data_views extends CorePackage {
    private static final long serialVersionUID = -1914836432372771778L;

    public data_views(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    /**
     * 	Создание представления по критерию
     */
    public void create_vw_crit(Varchar2 crid, ru.fentetec.platform.core.runtime.type.Boolean complex, ru.fentetec.platform.core.runtime.type.Boolean p_recomile, ru.fentetec.platform.core.runtime.type.Boolean p_arch) {
        throw new NotImplemented(getClass().getName());
    }

    public void create_vw_crit(Varchar2 crid, ru.fentetec.platform.core.runtime.type.Boolean complex, ru.fentetec.platform.core.runtime.type.Boolean p_recomile) {
        // The missing fourth flag becomes a Null-typed Boolean, not a Java null.
        create_vw_crit(crid, complex, p_recomile, Null.toBoolean());
    }

    public void create_vw_crit(Varchar2 crid,ru.fentetec.platform.core.runtime.type.Boolean complex) {
        // Both the third and the fourth flags default to Null-typed Boolean values.
        create_vw_crit(crid, complex, Null.toBoolean(), Null.toBoolean());
    }

    public void create_vw_crit(Varchar2 crid) {
        // The one-argument form fixes complex to FALSE and then picks up the null defaults of the
        // two-argument form.
        create_vw_crit(crid, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    /**
     * Включено ли расширение plplus v2 для представлений
     */
    public Varchar2 plplus_ext_v2_enabled() {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Включено ли сохранение текста представления в Source
     */
    public Varchar2 save_view_in_source_enabled() {
        throw new NotImplemented(getClass().getName());
    }
       
    /**
     * Включено ли формирование колонки qual
     */
    public Varchar2 save_qual_plplus_col_enabled() {
        throw new NotImplemented(getClass().getName());
    }

    /**
     * Исходный текст для представления
     */
    public Varchar2 get_source(Varchar2 crId) {
        throw new NotImplemented(getClass().getName());
    }   
}
