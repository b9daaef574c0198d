/*
 * A plain bean for a security domain; its id, name and description are each set and read back
 * unchanged. Only id and name carry @ToString, and getId overrides the base class accessor to
 * return this id.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.StandardCoreObject;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * Домен безопасности, to which users belong through SecDomainEntries. Identity is the id.
 */
public class Domain extends StandardCoreObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The value getId returns for this domain.
     */
    private String id;
    private String name;
    private String description;

    @Override
    @ToString
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @ToString
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
