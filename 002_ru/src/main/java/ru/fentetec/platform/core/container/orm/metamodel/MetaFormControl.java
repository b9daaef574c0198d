/*
 * Metamodel record of one control on a form: its id, the controls collection it belongs to and its
 * position there, its type, a parent control and a lazily created parameter list. The parent
 * reference lets controls nest. The class keeps no list of children, so walking downward means
 * searching controls by parent.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

/** 
 * Метакласс для представления контролов формы.
 * 
 */
public class MetaFormControl extends StandardCoreObject implements Serializable {

    /** SVUID */
    private static final long serialVersionUID = -5052552742376095578L;

    /** Идентификатор контрола */
    private String id;

    /** Идентификатор коллекции контролов */
    private String collectionId;
    
    /** Позиция относительно других контролов в коллекции */
    private int position;
    
    /** Тип контрола */
    private MetaFormControlType type;

    /** Идентификатор коллекции параметров контрола */
    protected String parametersCollectionId;
    
    /** Родительский контрол */
    private MetaFormControl parent;

    /** Параметры контрола */
    protected List<MetaFormControlParameter> parameters;


    @Override
    @ToString
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    @ToString
    public int getPosition() {
        // Orders this control among others with the same collectionId. An int field, so it is 0
        // until set.
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @ToString
    public MetaFormControlType getType() {
        return type;
    }

    public void setType(MetaFormControlType type) {
        this.type = type;
    }

    public String getParametersCollectionId() {
        return parametersCollectionId;
    }

    public void setParametersCollectionId(String parametersCollectionId) {
        this.parametersCollectionId = parametersCollectionId;
    }

    public MetaFormControl getParent() {
        // Returns the reference exactly as set; it stays null unless setParent was called.
        return parent;
    }

    public void setParent(MetaFormControl parent) {
        this.parent = parent;
    }

    public List<MetaFormControlParameter> getParameters() {
        // Creates an empty list on first use and returns the same live list afterwards, so
        // parameters are added through the returned list; there is no setter.
        if (parameters == null) {
            parameters = new ArrayList<MetaFormControlParameter>();
        }
        return parameters;
    }

}
