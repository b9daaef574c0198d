/*
 * Starts and stops the processing core through static steps that share class-level state.
 * initalizeContainer loads settings.xml and the optional Active Directory file through
 * Configurator and publishes the host name to the logging context. It then starts services, adds
 * the model and business jars to the classpath, optionally builds a metamodel cache, starts core
 * data access, and runs diagnostics and JAAS setup. Only after that does it mark the core started
 * and notify listeners. shutdownContainer tears the same pieces down, and main runs a reduced
 * subset of the startup steps and then exits the JVM.
 */
package ru.fentetec.platform.core.container;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import ru.fentetec.platform.configuration.Configurator;
import ru.fentetec.platform.core.container.connection.AppAdm;
import ru.fentetec.platform.core.container.connection.ConnectionCloseDelayService;
import ru.fentetec.platform.core.container.connection.session.UserSessionChecker;
import ru.fentetec.platform.core.container.event.ContainerInitializedEvent;
import ru.fentetec.platform.core.container.event.ContainerInitializedEventListener;
import ru.fentetec.platform.core.container.event.ContainerShutdownEvent;
import ru.fentetec.platform.core.container.event.ContainerShutdownEventListener;
import ru.fentetec.platform.core.container.event.EventListeners;
import ru.fentetec.platform.core.container.osgi.ServicesFactory;
import ru.fentetec.platform.core.container.util.ClassPathLoader;
import ru.fentetec.platform.core.dao.CDAContainer;
import ru.fentetec.platform.jaas.JAASConfigurationInitializer;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * КЛАСС ИНИЦИАЛИЗАЦИИ ЯДРА ОБРАБОТКИ
 */


public class ContainerBootstrap {
    
    private static final ILogger logger = Logger.getLogger(ContainerBootstrap.class);
    
    /**
     * Имя файла настройки
     */
    private static final String SETTINGS_FILE_DEFAULT_NAME = "settings.xml";
    
    private static final String AD_SETTINGS_FILE_DEFAULT_NAME = "active-directory-settings.xml";
    
    /**
     * Имя параметра файла настройки - имя jar-файла модели
     */
    private static final String JAR_MODEL = "jar.model";
    
    /**
     * Имя параметра файла настройки - имя jar-файла бизнес-приложения
     */
    private static final String JAR_BUSINESS = "jar.business";
    
    /**
     * Key under which getFullHostName() is put into the logging thread context map by
     * updateHostNameMDC.
     */
    public static final String MDC_KEY_HOST_NAME = "HostName";
    
    /**
     * This system property is read once in the static initializer, so a later change to it is not
     * seen.
     */
    private static final String SYSTEM_PROPERTY_HOST_NAME_PREFIX = "ibso.container.hostNamePrefix";
    
    private static final String METAMODEL_CACHE_SERVICE = "ru.fentetec.platform.core.metamodel.cache.MetaModelCacheService";
    
    private static final String METAMODEL_CACHE_SERVICE_FILENAME = "metamodel.gz";
    
    /**
     * Filled from GlobalSettings in configureSettings. When non-empty, it replaces the prefixed
     * host name in getFullHostName.
     */
    private static String serverUID;
    
    /**
     * Set only after every startup step has succeeded. If a start fails, a second call to
     * initalizeContainer runs all the steps again.
     */
    private static boolean started = false;
    
    /**
     * Stays 0 until initalizeContainer finishes. It is taken after the initialized event, so the
     * time spent in listeners is not counted.
     */
    private static long startTime;
    
    private static String hostName;
    private static String hostNamePrefix;
    /**
     * Set by initServices: true when ServicesFactory returns a business application factory, false
     * otherwise.
     */
    private static boolean isRegisteredBusinessApplication;
    /**
     * Holds the cache service only once its run() has returned normally, so stopMetamodelCache
     * touches only a service that was started.
     */
    private static Runnable metamodelCacheService;
    static {
        // The host name is resolved once at class load. On failure it becomes empty, so
        // getFullHostName returns just the prefix, or an empty string when no prefix is set.
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("Не определено наименование хоста!");
            hostName = "";
        }
        //префикс имени хоста берем из системного свойства
        hostNamePrefix = System.getProperty(SYSTEM_PROPERTY_HOST_NAME_PREFIX);
    }
    
    public static long getStartTime() {
        return startTime;
    }
    
    public static String getHostName() {
        return hostName;
    }
    
    /**
     * Example: with no server UID, prefix "app-" and host "node1", the result is "app-node1". Once
     * settings supply the UID "srv7", "srv7" is returned whatever the host is. Before
     * configureSettings runs, serverUID is null and the host-based form is used.
     */
    public static String getFullHostName() {
        if (serverUID != null && !serverUID.isEmpty())
            return serverUID;
        else
            return hostNamePrefix == null ? hostName : hostNamePrefix + hostName;
    }
    
    /**
     * @deprecated порт не хранится, метод всегда возвращает null
     */
    @Deprecated
    public static String getHostPort() {
        return null;
    }
    
    /**
     * @deprecated порт не хранится, метод ничего не делает
     */
    @Deprecated
    public static void setHostPort(String port) {}
    
    public static boolean isRegisteredBusinessApplication() {
        return isRegisteredBusinessApplication;
    }
    
    /**
     * Инициализация ядра обработки
     */
    public static void initalizeContainer() {
        // Makes repeated calls do nothing once a start has fully completed.
        if (started)
            return;

        // The first update uses the host-based name because serverUID is unknown until settings
        // are read. The update after configureSettings replaces it, so log lines from then on
        // carry the UID.
        updateHostNameMDC();

        // The XML factory properties are set before configureSettings, so settings parsing and
        // every later step run with them in place.
        setSystemProperties();

        configureSettings();

        updateHostNameMDC();

        printSystemProperties();

        // Services start before the model and business jars are added to the classpath, and before
        // the metamodel cache and core data access are started.
        initServices();

        addLibraries();

        // Инициализация сервиса кеширования метамодели
        startMetamodelCache();
        // - теперь ядро можно стартовать --------

        configureCoreDataAccess();
        // Calls check() on the CDAContainer instance, so it relies on configureCoreDataAccess
        // having run first.
        AppDiagnostics();
        AppAdm.clearAll();

        // Инициализация конфигурации JAAS
        JAASConfigurationInitializer.initialize();

        // Ядро запущено, устанавливается метка
        started = true;
        // Ядро запущено, генерация события
        ContainerBootstrap.fireInitializedEvent();
        // Метка времени запуска ядра
        startTime = System.currentTimeMillis();

        // Session checking starts only after the started flag, the initialized event and the start
        // time are all in place.
        UserSessionChecker.checkAndStart();
    }

    /**
     * The service is loaded by reflection from its class name. If the class is absent or cannot be
     * instantiated, the cache is skipped and startup continues.
     */
    private static void startMetamodelCache() {
        Runnable service = null;
        try {
            service = (Runnable)Class.forName(METAMODEL_CACHE_SERVICE).newInstance();
        } catch (Exception ex) {
            service = null;
        }
        if (service == null)
            return;
        // run() is called before the field is assigned, so an exception from it propagates out of
        // initalizeContainer and metamodelCacheService stays null.
        service.run();
        metamodelCacheService = service;
        
        // - возьмем путь к файлу кеша из настроек ядра
        // или определим его из пути, где лежит jar файл ядра
        String mmDir = null;
        // A non-empty metamodel-path container setting wins. Otherwise the directory holding this
        // class's code source is used.
        String metaPath = GlobalSettings.get().getContainerSetting("metamodel-path");
        if (metaPath != null && !metaPath.isEmpty())
            mmDir = metaPath;
        else
            try {
                mmDir =
                        new File(ContainerBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                                .getPath();
                // Cuts at whichever comes later, '/' or the platform separator, so both path
                // styles work. For example, /opt/core/core.jar gives /opt/core.
                int lastSlash = mmDir.lastIndexOf('/');
                int lastBack = mmDir.lastIndexOf(File.separatorChar);
                if (lastBack > lastSlash) lastSlash = lastBack;
                mmDir = mmDir.substring(0, lastSlash);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        if (mmDir == null || mmDir.isEmpty())
            return;
        // - строим кеш метамодели для владельца схемы БД
        try {
            // createCache is looked up by name with two String parameters: the database owner name
            // and the full cache file path, such as /opt/core/metamodel.gz. Any failure is printed
            // and does not stop startup.
            service.getClass()
                    .getMethod("createCache", String.class, String.class)
                    .invoke(service,
                            GlobalSettings.get().getDbOwnerName(),
                            mmDir + File.separator + METAMODEL_CACHE_SERVICE_FILENAME);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Остановка ядра обработки
     */
    public static void shutdownContainer() {
        // Listeners are notified first, while transactions, JAAS and data access are still
        // available. The metamodel cache node is stopped before the log manager, which is shut down last.
        fireShutdownEvent();
        // Long transactions are terminated before JAAS and core data access are shut down.
        LongTransactionTable.getInstance().terminateAll();
        JAASConfigurationInitializer.deinitialize();
        CDAContainer.shutdown();
        ConnectionCloseDelayService.shutdown();
        stopMetamodelCache();
        Logger.getLogManager().shutdown();

    }

    private static void stopMetamodelCache() {
        // Does nothing when the cache never started. Clearing the field afterwards makes a
        // repeated shutdown skip the cache.
        if (metamodelCacheService == null)
            return;
        try {
            // stop is invoked by reflection because the field's declared type is only Runnable.
            metamodelCacheService.getClass().getMethod("stop").invoke(metamodelCacheService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        metamodelCacheService = null;
    }
    
    private static void updateHostNameMDC() {
        // Called again after settings load because serverUID can change the full host name.
        Logger.getTCM().put(MDC_KEY_HOST_NAME, getFullHostName());
    }
    
    /**
     * Точка запуска ядра обработки.
     * @param args аргументы запуска ядра обработки (не используются).
     */
    public static void main(String[] args) {
        // main skips setSystemProperties, the metamodel cache, diagnostics, JAAS and the
        // initialized event, and never sets started. Any failure is logged and the JVM exits with
        // status 1; success exits with 0.
        updateHostNameMDC();
        //Произвести запуск ядра
        try {
            configureSettings();
            updateHostNameMDC();
            initServices();
            addLibraries();
            configureCoreDataAccess();
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            System.exit(1);
        }
        System.exit(0);
    }
    
    private static void configureCoreDataAccess() {
        try {
            // Wrapping the failure stops initalizeContainer before diagnostics, JAAS setup and the
            // started flag.
            CDAContainer.initalize();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error starting CoreDataAccess", e);
        }
    }
    
    private static void initServices() {
        ServicesFactory.initServices();
        if (ServicesFactory.getBusinessApplicationFactory() == null) {
            isRegisteredBusinessApplication = false;
        } else {
            isRegisteredBusinessApplication = true;
        }
    }
    
    /**
     * Генерация и передача всем зарегистрированным слушателям события об инициализации ядра.
     */
    private static void fireInitializedEvent() {
        //Создание события
        ContainerInitializedEvent event = new ContainerInitializedEvent();
        // Слушатели запуска джобов оповещаются последними, после всех остальных слушателей.
        ContainerInitializedEventListener jobListener = null, jmsJobListener = null;
        // Listeners run in registration order, except two recognised by class name, which are held
        // back and run last: first the job listener, then the JMS job listener. An exception from
        // any other listener leaves the loop before the held-back ones run.
        for (ContainerInitializedEventListener listener : EventListeners.get()
                .getContainerInitializedEventListeners()) {
            if (listener.getClass().getName().equals("business.core.job.rt.ContainerInitializedEventListenerImpl"))
                jobListener = listener;
            else if (listener.getClass()
                    .getName()
                    .equals("ftc.core.jms.job.config.ContainerInitializedEventListenerImpl"))
                jmsJobListener = listener;
            else
                listener.onContainerInitialized(event);
        }
        if (jobListener != null)
            jobListener.onContainerInitialized(event);
        if (jmsJobListener != null)
            jmsJobListener.onContainerInitialized(event);
        
    }
    
    private static void fireShutdownEvent() {
        //Создание события
        ContainerShutdownEvent event = new ContainerShutdownEvent();
        //Передача экземпляра события всем зарегистрированным слушателям события остановки ядра.
        for (ContainerShutdownEventListener listener : EventListeners.get().getContainerShutdownEventListeners()) {
            // An exception from one listener stops notification of the rest and skips all later
            // shutdown steps.
            listener.onContainerShutdown(event);
        }
    }
    
    private static void AppDiagnostics() {
        CDAContainer.get().check();
    }
    
    private static void configureActiveDirectorySettings() {
        Properties properties = null;
        
        try {
            // Any failure to find or read the optional Active Directory file leaves properties
            // null.
            properties = Configurator.getPropertySettings(AD_SETTINGS_FILE_DEFAULT_NAME);
        } catch (Exception e) {
            // не задан файл с настройками для интеграции с AD (он не обязателен)
            logger.warn("Active Directory settings are not set: " + e.getMessage());
            // продолжаем работу контейнера - файл с настройками для интеграции с AD не обязателен
        }
        
        // Called even with null properties, so get() later finds an instance, though its
        // configuration is then null.
        ActiveDirectorySettings.initalize(properties);
    }
    
    private static void configureSettings() {
        try {
            // GlobalSettings must be initialised before serverUID is read. Any failure here, a
            // missing settings.xml included, is wrapped in one RuntimeException.
            GlobalSettings.initalize(Configurator.getPropertySettings(SETTINGS_FILE_DEFAULT_NAME));
            configureActiveDirectorySettings();
            serverUID = GlobalSettings.get().getServerUID();
        } catch (Exception e) {
            throw new RuntimeException("Error starting core container", e);
        }
    }
    
    private static void addLibraries() {
        try {
            // An absent or empty setting skips that jar. The model jar is added before the
            // business jar.
            String jarModel = GlobalSettings.get().getContainerSetting(JAR_MODEL);
            if (jarModel != null && jarModel.length() > 0) {
                System.out.println("System property " + JAR_MODEL + ": " + jarModel);
                ClassPathLoader.addFile(jarModel);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error adding model jar file to classpath", e);
        }

        try {
            String jarBusiness = GlobalSettings.get().getContainerSetting(JAR_BUSINESS);
            if (jarBusiness != null && jarBusiness.length() > 0) {
                System.out.println("System property " + JAR_BUSINESS + ": " + jarBusiness);
                ClassPathLoader.addFile(jarBusiness);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error adding model jar file to classpath", e);
        }
    }
    
    private static void setSystemProperties() {
        // Явно задаём реализации XML-парсеров и трансформера из состава JDK

        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty("javax.xml.parsers.SAXParserFactory",
                "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        System.setProperty("javax.xml.transform.TransformerFactory",
                "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
        System.setProperty("javax.xml.parsers.SAXParser", "com.sun.org.apache.xerces.internal.parsers.SAXParser");
    }
    
    private static void printSystemProperties() {
        // Logs the whole system property set once, after settings have loaded and the logging
        // context holds the final host name.
        logger.info("System Properties: " + System.getProperties());
    }
}
