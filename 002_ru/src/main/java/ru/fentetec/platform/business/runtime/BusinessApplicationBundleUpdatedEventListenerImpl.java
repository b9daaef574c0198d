/*
 * Reacts to application bundle update events by logging only: a debug line when debug logging is
 * enabled, then an info message saying that packages should be reset. No state is changed and
 * nothing is reset here.
 */
package ru.fentetec.platform.business.runtime;

import ru.fentetec.platform.core.container.event.BusinessApplicationBundleUpdatedEvent;
import ru.fentetec.platform.core.container.event.BusinessApplicationBundleUpdatedEventListener;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**Обработчик сообщений об обновлении бандла с описанием приложения */
public class BusinessApplicationBundleUpdatedEventListenerImpl implements BusinessApplicationBundleUpdatedEventListener {

	private static final ILogger log = Logger.getLogger(BusinessApplicationBundleUpdatedEventListenerImpl.class);

	@Override
	public void onBusinessApplicationBundleUpdated(BusinessApplicationBundleUpdatedEvent event) {
		processIt();
	}

	private void processIt() {
        // The debug level is checked once, so the debug call is made only when it would be
        // written.
        final boolean isDebug = log.isDebugEnabled();
        
        if(isDebug) {
    		log.debug("event onBusinessApplicationBundleUpdated");
        }
		log.info("Должен быть сброс пакетов ru.fentetec.platform.business.runtime.BusinessApplicationBundleUpdatedEventListenerImpl.onBusinessApplicationBundleUpdated");
	}
}
