/*
 * A method feature that adds only a direction; names, owner, position and the equality rule on
 * owner method plus short name come from MetaMethodFeature.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

public class MetaMethodParameter extends MetaMethodFeature {

    private static final long serialVersionUID = 1L;

    /**
     * Направление аргумента
     */
    private ParameterDirection direction;

    public ParameterDirection getDirection() {
        return direction;
    }

    public void setDirection(ParameterDirection direction) {
        this.direction = direction;
    }

}
