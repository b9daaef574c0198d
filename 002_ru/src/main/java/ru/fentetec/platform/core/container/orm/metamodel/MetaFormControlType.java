/*
 * Metamodel record of a form-control type, with an id and a short name; MetaFormControl refers to
 * it through getType. getId returns its own id field.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

/** 
 * Метакласс для представления типа контрола.
 * 
 */
public class MetaFormControlType extends StandardCoreObject implements Serializable {

    /** SVUID */
    private static final long serialVersionUID = 8970742525501382138L;

    /** Идентификатор типа контрола */
    private String id;

    /** Краткое наименование */
    private String shortName;


    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @ToString
    public String getShortName() {
        // The short name is held apart from id and is not used for identity anywhere in this
        // class.
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }


}
