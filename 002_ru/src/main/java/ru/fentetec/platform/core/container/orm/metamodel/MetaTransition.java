/*
 * A transition of an owner class from an initial state to a final state, with a name, short name,
 * user-driven marker, position and the short names of a check method and a transition method. Both
 * methods are resolved on demand through MetamodelDataAccess, using the stored short name and the
 * owner class's id. getId overrides the StandardCoreObject accessor to return this class's own id
 * field.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

public class MetaTransition extends StandardCoreObject {

    private static final long serialVersionUID = 1L;

    /**
     * Returned by the getId override; it stays null until setId is called.
     */
    private String id;

    private MetaClass ownerClass;
    /**
     * Имя
     */
    private String name;
    /**
     * Короткое имя
     */
    private String shortName;
    /**
     * Отметка о том, что данный переход доступен пользователю
     */
    private String userDriven;
    /**
     * Индикация позиции
     */
    private int position;

    private MetaState initialState;

    private MetaState finalState;

    /**
     * Метод проверки перехода
     */
    private String checkMethodShortName;
    /**
     * Метод перехода
     */
    private String transitionMethodShortName;

    /**
     * Overrides the StandardCoreObject accessor so the identifier comes from this class's own
     * field.
     */
    @Override
    public String getId() {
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

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    @ToString
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @ToString
    public MetaState getInitialState() {
        return initialState;
    }

    public void setInitialState(MetaState initialState) {
        this.initialState = initialState;
    }

    @ToString
    public MetaState getFinalState() {
        return finalState;
    }

    public void setFinalState(MetaState finalState) {
        this.finalState = finalState;
    }

    /**
     * Resolves the check method on every call, with nothing cached. It needs ownerClass set, or
     * getId on the null owner throws a NullPointerException.
     */
    public MetaMethod getCheckMethod() {
        return MetamodelDataAccess.getInstance().getMethodByShortName(getCheckMethodShortName(), getOwnerClass().getId());
    }

    /**
     * Same lookup as getCheckMethod, but with the transition method's short name.
     */
    public MetaMethod getTransitionMethod() {
        return MetamodelDataAccess.getInstance().getMethodByShortName(getTransitionMethodShortName(), getOwnerClass().getId());
    }

    /**
     * Stored as a String rather than a boolean; this class does not interpret its value.
     */
    public void setUserDriven(String userDriven) {
        this.userDriven = userDriven;
    }

    public String getUserDriven() {
        return userDriven;
    }

    public void setCheckMethodShortName(String checkMethodShortName) {
        this.checkMethodShortName = checkMethodShortName;
    }

    public String getCheckMethodShortName() {
        return checkMethodShortName;
    }

    public void setTransitionMethodShortName(String transitionMethodShortName) {
        this.transitionMethodShortName = transitionMethodShortName;
    }

    public String getTransitionMethodShortName() {
        return transitionMethodShortName;
    }

    /**
     * A primitive int, so an unset position reads as 0.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

}
