/*
 * Contributes to Hibernate every NestedTableDescriptor that ServiceLoader lists, so the
 * nested-table types are available when type contributions are built. The descriptors are loaded
 * once, when the class initialises, and the same instances are handed over on each contribute
 * call.
 */
package ru.fentetec.platform.business.hibernate.type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceLoader;

import org.hibernate.boot.model.TypeContributions;
import org.hibernate.boot.model.TypeContributor;
import org.hibernate.service.ServiceRegistry;

public class NestedTableTypeContributor implements TypeContributor {

    private static final Collection<NestedTableDescriptor> nestedTableDescriptors = new ArrayList<>();

    static {
        ServiceLoader.load(NestedTableDescriptor.class).forEach(nestedTableDescriptors::add);
    }

    @Override
    public void contribute(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
        nestedTableDescriptors.forEach(t -> typeContributions.contributeType(t));
    }
}
