/*
 * Builds and holds the session factory that BusinessDAO reads straight from the package-visible
 * sessionFactory field, which the base holder fills through setSessionFactory.
 * doBuildSessionFactory first configures the Configuration. Unless ignore.mappings is "1", it then
 * reads the business mappings and every resource registered through addMappingResource, and it
 * always reads META-INF/CFGMappings.lst. afterBuildSessionFactory then adds the listener and
 * enables flush on save on the stored factory.
 */
package ru.fentetec.platform.business.runtime.dao;

import java.util.HashSet;

import ru.fentetec.platform.business.runtime.hibernate.EntityNotFoundDelegateImpl;
import ru.fentetec.platform.business.runtime.type.HibernateListenerImpl;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.dao.AbstractSessionFactoryHolder;
import ru.fentetec.platform.core.dao.DatabaseUnit;
import ru.fentetec.platform.hibernate.SessionFactory;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class BusinessSessionFactoryHolder extends AbstractSessionFactoryHolder {

    private static ILogger logger = Logger.getLogger(BusinessSessionFactoryHolder.class);

    static SessionFactory sessionFactory;
    /**
     * Extra mapping resources shared statically. The HashSet drops duplicates, and only entries
     * added before the factory is built are read.
     */
    private static HashSet<String> mappingResources = new HashSet<>();

    @Override
    protected SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    @Override
    protected void setSessionFactory(SessionFactory sf) {
        sessionFactory = sf;
    }

    protected static void addMappingResource(String mappingResource) {
        mappingResources.add(mappingResource);
    }

    protected void configure(Configuration configuration) {
        configuration.setEntityNotFoundDelegate(new EntityNotFoundDelegateImpl());
        // A failure to load the bootstrap mapping is printed, and configuration goes on without
        // it.
        try {
            //bootstrap mapping
            configuration.loadMappingResource("ru/common.hbm.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Statistics are on only when the setting equals "true" in any case; an absent setting
        // means off.
        configuration.setGenerateStatistics("true".equalsIgnoreCase(GlobalSettings.get().getContainerSetting("hibernate.generate_statistics")));
        configuration.setHibernateProxyLoad(GlobalSettings.get().isHibernateProxyLoad());
        configuration.setCacheSize(200);
    }

    @Override
    protected void afterBuildSessionFactory() {
        sessionFactory.appendEventListener(new HibernateListenerImpl());
        sessionFactory.enableFlushOnSave();
    }

    @Override
    protected void doBuildSessionFactory(Configuration configuration) {
        configure(configuration);
        // Only the exact value "1" skips the mappings. META-INF/CFGMappings.lst below is read in
        // either case.
        boolean ignoreMappings = "1".equals(GlobalSettings.get().getContainerSetting("ignore.mappings"));
        if (ignoreMappings) {
            logger.warn("Business model mappings are ignored");
        } else {
            configuration.readMappings();
            mappingResources.forEach(configuration::readMappings);
        }
        configuration.readMappings("META-INF/CFGMappings.lst");
    }

    @Override
    protected DatabaseUnit getDatabaseUnit() {
        // Uses the default BusinessDAO's unit, which is the unit readAlias chose.
        return BusinessDAO.get().getDatabaseUnit();
    }
}
