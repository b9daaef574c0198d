package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

/** 
 * Метакласс для представления источника.
 * 
 */
public class MetaHostSource extends StandardCoreObject implements Serializable {

    /** SVUID */
    private static final long serialVersionUID = 4331407161288886002L;
    
    private MetaMethod method;
    
    /** Идентификатор источника */
    private String id;
    
    /** Модуль источника */
    private String module;
    
    /** Дата модификации */
    private Date modified;
    
    /** Тип исходного кода*/
    private HostSourceType type;

    /** Get метод для id*/
    @Override
    public String getId() {
        return id;
    }

    /** Set метод для id*/
    public void setId(String id) {
        this.id = id;
    }

    /** Get метод для module*/
    public String getModule() {
        return module;
    }
    
    public MetaMethod getMethod() {
        return method;
    }

    public void setMethod(MetaMethod method) {
        this.method = method;
    }

    /** Set метод для module*/
    public void setModule(String module) {
        this.module = module;
    }

    /** Get метод для modified*/
    public Date getModified() {
        return modified;
    }
    
    /** Get метод для modifiedStr*/
    public String getModifiedStr() {
        if (this.modified == null) {
            return "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            return sdf.format(this.modified);
        }

    }

    /** Set метод для modified*/
    public void setModified(Date modified) {
        this.modified = modified;
    }

    /** Get метод для type*/
    @ToString
    public HostSourceType getType() {
        return type;
    }
    
    
    public void setType(HostSourceType type) {
        this.type = type;
    }
    
    /**
     * Needs the method and its owner class to be set; a null method or owner throws
     * NullPointerException.
     */
    public String getClassId() {
        return getMethod().getOwnerClass().getId();
    }
    
    /**
     * Needs the method to be set; otherwise throws NullPointerException.
     */
    public String getMethodName() {
        return getMethod().getShortName();
    }
}
