/*
 * Metamodel record of a form: id, owner class, short name, format version, type, and two child
 * lists, its controls and its main-panel parameters. Each list has a collection id stored
 * separately, and the shown code keeps no link between an id and its list contents. Both lists are
 * created lazily on first read and handed out live; there is no setter, so callers fill them by
 * adding to the returned list.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * Метакласс для представления форм.
 * 
 */
public class MetaForm extends StandardCoreObject implements Serializable {

    /** SVUID */
    private static final long serialVersionUID = -3095698839090346165L;

    /** Идентификатор формы */
    private String id;

    /** Владелец формы */
    private MetaClass ownerClass;

    /** Краткое наименование */
    private String shortName;

    /** Версия формата */
    private String formatVersion;
    
    /** Тип формы */
    private String formType;

    /** Идентификатор коллекции контролов */
    protected String controlsCollectionId;

    /** Идентификатор коллекции параметров главной панели */
    protected String mainPanelParametersCollectionId;

    /** Контролы формы */
    protected List<MetaFormControl> controls;

    /** Параметры главной панели */
    protected List<MetaFormControlParameter> mainPanelParameters;


    @Override
    public String getId() {
        // Unlike MetaClassTable, a form keeps its own id field instead of borrowing the owner
        // class id.
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @ToString
    public MetaClass getOwnerClass() {
        return ownerClass;
    }

    public void setOwnerClass(MetaClass ownerClass) {
        this.ownerClass = ownerClass;
    }

    @ToString
    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    @ToString
    public String getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    @ToString    
	public String getFormType() {
		return formType;
	}

    @ToString    
	public void setFormType(String formType) {
		this.formType = formType;
	}

	/**
	 * Only the id of the controls collection is held here; the control objects themselves live in
	 * getControls.
	 */
	public String getControlsCollectionId() {
        return controlsCollectionId;
    }

    public void setControlsCollectionId(String controlsCollectionId) {
        this.controlsCollectionId = controlsCollectionId;
    }

    public String getMainPanelParametersCollectionId() {
        return mainPanelParametersCollectionId;
    }

    public void setMainPanelParametersCollectionId(String mainPanelParametersCollectionId) {
        this.mainPanelParametersCollectionId = mainPanelParametersCollectionId;
    }

    public List<MetaFormControl> getControls() {
        // Creates an empty ArrayList on the first call, so this never returns null. The same live
        // list comes back on each call, so caller changes persist: after getControls().add(c),
        // getControls().size() is 1.
        if (controls == null) {
            controls = new ArrayList<MetaFormControl>();
        }
        return controls;
    }

    public List<MetaFormControlParameter> getMainPanelParameters() {
        // Same lazy, live-list pattern as getControls, applied to the main-panel parameters.
        if (mainPanelParameters == null) {
            mainPanelParameters = new ArrayList<MetaFormControlParameter>();
        }
        return mainPanelParameters;
    }

}
