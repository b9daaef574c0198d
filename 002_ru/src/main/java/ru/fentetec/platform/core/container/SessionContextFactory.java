/*
 * Builds SessionContext objects, optionally of a subclass named by the container setting
 * session-context-class. The static block resolves that class once, when the factory is first
 * used. createSessionContext then calls the class's (ContextBackend, String) constructor by
 * reflection and falls back to a plain SessionContext when that fails.
 */
package ru.fentetec.platform.core.container;

import java.lang.reflect.InvocationTargetException;

import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class SessionContextFactory {
    private static final ILogger	LOG				= Logger.getLogger(SessionContextFactory.class);
    private static		 Class<? extends SessionContext> classSessionContext = null;
    
    static {
        String s = GlobalSettings.get().getContainerSetting(Parameters.SESSION_CONTEXT_CLASS);
        if (s != null) {
            try {
                // An unknown class name does not stop startup: the error is logged and the base
                // type is used.
                classSessionContext = (Class<? extends SessionContext>)Class.forName(s);
            } catch (ClassNotFoundException e) {
                LOG.error("Class for session context "+s+" doesn't exist.\nWill be used default session context : "+SessionContext.class.getCanonicalName());
                classSessionContext = SessionContext.class;
            } 
        } else {
            classSessionContext = SessionContext.class;
        }
    }
 
    public static SessionContext createSessionContext(ContextBackend backend, String httpSessionId) {
       return createSessionContext(backend, httpSessionId, classSessionContext);
    }
    
    public static SessionContext createSessionContext(ContextBackend backend, String httpSessionId, Class<? extends SessionContext> clasz) {
        // A null class means the base SessionContext.
        if (clasz == null) {
            clasz = SessionContext.class;
        }
        try {
            // The class needs a constructor taking exactly (ContextBackend, String); if it is
            // missing, inaccessible or throws, the error is logged and a base SessionContext is
            // returned.
            return clasz.getDeclaredConstructor(ContextBackend.class, String.class).newInstance(backend, httpSessionId);
        } catch (InstantiationException
                | IllegalAccessException
                | IllegalArgumentException
                | InvocationTargetException
                | NoSuchMethodException
                | SecurityException e) {
            LOG.error("Can't create session context : " + clasz.getCanonicalName()+".\n");
            return new SessionContext(backend, httpSessionId);
        }
    }

}
