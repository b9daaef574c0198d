/*
 * Binds a User subject to a Domain with a free-form properties string. The subject and domain pair
 * is the identity used by equals and hashCode via CoreObjectUtils, so properties can change
 * without moving a record in a set or map. Equality of the pair in turn rests on how User and
 * Domain define equals.
 */
package ru.fentetec.platform.core.container.security.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

public class SecDomainEntries extends CoreObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private User subject;
    private Domain domain;
    /**
     * Excluded from identity and not parsed anywhere in this class.
     */
    private String properties;

    @ToString
    public User getSubject() {
        return subject;
    }

    public void setSubject(User subject) {
        this.subject = subject;
    }

    @ToString
    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SecDomainEntries) {
            SecDomainEntries other = (SecDomainEntries) obj;
            return CoreObjectUtils.compositeEquals(subject, domain, other.subject, other.domain);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return CoreObjectUtils.compositeHashCode(subject, domain);
    }
}
