/*
 * When the container reports it is initialized, runs three startup steps in a fixed order: a
 * compiler version check on the compiled application and on the database, precomputation of
 * identifier-selection conditions for each IdentifierSelectingPackage in the business package, and
 * an optional application compatibility check through a named database method. Each step that
 * needs the database first establishes an OperationContext with a local SessionContext and revokes
 * it in a finally block. A version below the minimum stops startup with a RuntimeException.
 * Condition failures are mostly logged and counted rather than thrown.
 */
package ru.fentetec.platform.business.runtime;

import java.util.Map;
import java.util.Properties;

import junit.framework.Assert;

import ru.fentetec.platform.business.runtime.core.plib;
import ru.fentetec.platform.business.runtime.dao.BusinessDAO;
import ru.fentetec.platform.business.runtime.dao.DataSourceService;
import ru.fentetec.platform.business.runtime.method.BusinessPackage;
import ru.fentetec.platform.business.runtime.method.IdentifierSelectingPackage;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.util.PackageTools;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.Version;
import ru.fentetec.platform.core.container.dao.SystemDataAccess;
import ru.fentetec.platform.core.container.event.ContainerInitializedEvent;
import ru.fentetec.platform.core.container.event.ContainerInitializedEventListener;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class ContainerInitializedEventListenerImpl implements ContainerInitializedEventListener {

    protected static final ILogger LOGGER = Logger.getLogger(ContainerInitializedEventListenerImpl.class);

    /**
     * Name of the container setting that turns off condition precomputation;
     * processConditionSelectedFields checks the same literal.
     */
    public static final String DISABLE_EXEC_CONDITION_SELECT = "disable-exec-condition-select";

    // информация о методе проверки совместимости приложения
    private static final String CHECKAPP = "Z$SYSTEM_APP_2MCA_CHECK.CHECKAPP";
    private static final String CHECKAPP_NOT_FOUND = "Z$SYSTEM_APP_2MCA_CHECK.CHECKAPP not found";
    private static final String EXECUTING_CHECKAPP = "Executing Z$SYSTEM_APP_2MCA_CHECK.CHECKAPP ";

    /**
     * Minimum supported compiler version, compared against both the compiled application and the
     * database.
     */
    private static final String MIN_VER_PLP2JAVA_SUPPORTED = "7.6";
    /**
     * The first %s is a prefix and the second is the version found. Example: ("Database", "7.5")
     * gives "Database PLP2JAVA version 7.5 is not supported. Minimal version - 7.6".
     */
    private static final String PLP2JAVA_VERSION_NOT_SUPPORTED = "%s PLP2JAVA version %s is not supported. Minimal version - " + MIN_VER_PLP2JAVA_SUPPORTED;
    private static final String PLP2JAVA_VERSION_PROPERTY = "pl+.version";
    private static final String RUNTIME_STDLIB_CLASS = ".runtime.STDLIB";
    private static final String VERSION_INFO_FILE = "version.info";
    private static final String UNRESOLVED_COMPILATION_PROBLEM= "Unresolved compilation problem";

    @Override
    public void onContainerInitialized(ContainerInitializedEvent event) {
        // The version check runs first, so if it throws, the other two steps never run.
        checkJavaCompilerVersions();
        processConditionSelectedFields();
        processAppCompatibilityCheck();
    }

    /**
     * Reads version.info through the class loader of the named class. Any failure, such as a
     * missing class, a missing resource or a load error, returns null, and the caller then skips
     * the application check.
     */
    private String getVersionInfo(String className)
    {
        try {
            Class<?> cls = Class.forName(className);
            Properties p = new Properties();
            p.load(cls.getClassLoader().getResourceAsStream(VERSION_INFO_FILE));
            return p.getProperty(PLP2JAVA_VERSION_PROPERTY);
        } catch (Exception e) {
            return null;
        }
    }

    private void checkJavaCompilerVersions()
    {
        // In PROXY mode both version checks are skipped.
        if(SystemDataAccess.getInstance().getWebAPIImplMode().equals(SystemDataAccess.WebAPIImplMode.PROXY)) {
            return;
        }

        // Messages are appended with String.join starting from this empty string, so the text
        // always begins with a newline. Example: a database failure alone gives "\nDatabase
        // PLP2JAVA version ...".
        String errors = "";

        String appVersionStr = getVersionInfo(GlobalSettings.get().getBusinessPackage() + RUNTIME_STDLIB_CLASS);

        if (appVersionStr != null) {
            Version appVersion = new Version(appVersionStr);
            if (appVersion.lt(MIN_VER_PLP2JAVA_SUPPORTED)) {
                String appErrorMessage = String.format(PLP2JAVA_VERSION_NOT_SUPPORTED, "Compiled application on", appVersion.getStringVersion());
                errors = String.join("\n", errors, appErrorMessage);
                LOGGER.error(appErrorMessage);
            }
        }

        // Overwritten by the database call. A null return skips the database check; if the call
        // throws, the context is still revoked and the exception propagates.
        String dbVersionStr = MIN_VER_PLP2JAVA_SUPPORTED;
        try {
            OperationContext.establish(BusinessDAO.get());
            SessionContext.establishLocal();
            dbVersionStr = plib.getJavaCompilerVersion();
        } finally {
            OperationContext.revoke();
        }

        if (dbVersionStr != null) {
            Version dbVersion = new Version(dbVersionStr);
            if (dbVersion.lt(MIN_VER_PLP2JAVA_SUPPORTED)) {
                String dbErrorMessage = String.format(PLP2JAVA_VERSION_NOT_SUPPORTED, "Database", dbVersion.getStringVersion());
                errors = String.join("\n", errors, dbErrorMessage);
                LOGGER.error(dbErrorMessage);
            }
        }

        // Both failures, when present, are reported together in one exception after each has been
        // logged separately.
        if (errors != null && !errors.isEmpty()) {
            throw new RuntimeException(errors);
        }

    }

    private void processConditionSelectedFields() {
        if(GlobalSettings.get().isContainerSettingEnabled("disable-exec-condition-select")) {
            return;
        }
        
        LOGGER.info("Start calculate the identifier selection condition.");
        Map<String, Class<IdentifierSelectingPackage>> classes = PackageTools.getClassesInPackage(GlobalSettings.get().getBusinessPackage(),
                                                                                                 IdentifierSelectingPackage.class,false);
        // Zero classes skips the loop and its summary log.
        int allCount = classes.size();
        LOGGER.info("Found "+allCount+" class for processing");
        
        if(allCount > 0) {
            int count = 0;
            int errCount = 0;
            // Each class is created through its no-arg constructor. count grows only after
            // creation succeeds. Example: 10 classes, one fails to instantiate and two throw
            // during initialization, which logs "Processed 9 of 10. Classes with Error - 2".
            for(String key: classes.keySet()) {
                Class<IdentifierSelectingPackage> cl = classes.get(key);
                try {
                    IdentifierSelectingPackage pkg = cl.newInstance();
                    
                    count++;
                    try {
                        // Only BusinessPackage instances get an operation context tied to their
                        // own class DAO; other packages run without one, yet revoke still runs in
                        // the finally.
                        if(pkg instanceof BusinessPackage) {
                            // Для прологин сессии.
                            OperationContext.establish(DataSourceService.getClassDAO(((BusinessPackage)pkg).getClassId()));
                            SessionContext.establishLocal();
                        }
                        LOGGER.info("Processing "+count+" of "+allCount+" : "+cl.getName());
                        
                        pkg.initializeConditionSelectedFields();
                        
                    } catch (Exception e) {
                        errCount++;
                        LOGGER.error("Error in calculating the conditions for "+cl.getName()+" : "+e.getMessage(), e);
                        
                    } finally {
                        OperationContext.revoke();
                    }
                } catch (InstantiationException e) {
                    LOGGER.error("Error instance for class "+cl.getName()+" : "+e.getMessage(), e);
                    
                } catch (IllegalAccessException e) {
                    LOGGER.error("Error accessing class instance "+cl.getName()+" : "+e.getMessage(), e);
                    
                } catch (Throwable e) {
                    final String message = e.getMessage();
                    if(message != null && message.contains(UNRESOLVED_COMPILATION_PROBLEM)) {
                        LOGGER.error("Error creating class instance "+cl.getName()+" : "+message, e);
                    } else {
                        throw e;
                    }
                }
            }
            
            LOGGER.info("Finish calculate the identifier selection condition."
                        +" Processed " + count + " of "+allCount+"."
                        +" Classes with Error - "+errCount+".");
        }
    }
    
    
    private void processAppCompatibilityCheck() {

        // Runs only when the compatibility check is enabled in the global settings.
        if (!GlobalSettings.get().isEnableAppCompatibilityCheck()) {
            return;
        }

        try {
            Varchar2 funcName = new Varchar2();
            // funcName is passed to the lookup; its upper-cased value later becomes the argument
            // of the invoked method.
            MetaMethod method = MethodAdapter.getMethodByFunctionName(CHECKAPP, funcName);
            if (method == null) {
                LOGGER.warn(CHECKAPP_NOT_FOUND);
                return;
            }
            OperationContext.establish(DataSourceService.getClassDAO(method.getOwnerClass().getId()));
            SessionContext.establishLocal();
            // A new User object is stored in the session under the User class name before the
            // method runs.
            SessionContext.get().setSessionAttribute(User.class.getName(), new User());
            Varchar2 result = null;
            long time = System.currentTimeMillis();
            try {
            
                // A null-valued result means success; any non-null string is logged as the failure
                // text.
                result = new Varchar2(MethodAdapter.invokeMethod(method, funcName.upper().getValue()));
                if (result.isNull_booleanValue()) {
                    if (LOGGER.isInfoEnabled())
                        LOGGER.info(EXECUTING_CHECKAPP + " successfull, time = " + (System.currentTimeMillis() - time) + " millis");
                } else {
                    LOGGER.error(EXECUTING_CHECKAPP + " time = " + (System.currentTimeMillis() - time) + " millis, result = " + result.getValue());
                }
            } catch (Exception e) {
                // Falls back to the cause's message when the exception has none of its own.
                String str = e.getLocalizedMessage();
                if (str == null) {
                    Throwable t = e.getCause();
                    if (t != null) {
                        str = t.getLocalizedMessage();
                    }
                }
                LOGGER.error(EXECUTING_CHECKAPP + " time = " + (System.currentTimeMillis() - time) + " millis, exception  " + str, e);
                // Assert.fail throws a JUnit Error rather than an Exception, so the outer catch
                // below does not intercept it, and it propagates after the finally block.
                Assert.fail();
            }
            // Reached only when the invocation returned normally, so result has been set here.
            if (!result.isNull_booleanValue()) {
                Assert.fail();
            }
        } catch (Exception e) {
            // Lookup and context setup failures are only logged, and startup continues.
            LOGGER.error(e);
            
        } finally {
            // Runs on every exit, including the early return when the method is not found.
            OperationContext.revoke();
        }
    }
}
