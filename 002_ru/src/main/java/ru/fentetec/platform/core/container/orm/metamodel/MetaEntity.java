package ru.fentetec.platform.core.container.orm.metamodel;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * Представляет собой набор признаков для класса, меню, формы и таблицы, то
 * есть объекта, который имеет графический вид и который мы можем
 * редактировать/просматривать/запускать.
 * 
 */
public class MetaEntity extends StandardCoreObject {

    private static final long serialVersionUID = 1L;

    /**
     * Идентификатор класса/меню/формы...
     */
    private String id;

    /**
     * Краткое наименование
     */
    private String name;

    /**
     * Краткое наименование для меню
     */
    private String menuCaption;

    /**
     * порядковый номер
     */
    private int position;

    /**
     * Returns the stored identifier of the class, menu or form this entry describes.
     */
    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Only the name is marked for the ToString output.
     */
    @ToString
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMenuCaption() {
        return menuCaption;
    }

    public void setMenuCaption(String menuCaption) {
        this.menuCaption = menuCaption;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
    
}
