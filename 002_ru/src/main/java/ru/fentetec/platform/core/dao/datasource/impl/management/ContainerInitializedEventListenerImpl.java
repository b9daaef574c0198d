/*
 * Keeps a servlet class given through a static setter and passes it to the CDAContainer instance
 * when the container reports it is initialized; if the setter was never called, null is passed.
 */
package ru.fentetec.platform.core.dao.datasource.impl.management;

import ru.fentetec.platform.core.dao.CDAContainer;
import ru.fentetec.platform.core.dao.event.ContainerInitializedEvent;
import ru.fentetec.platform.core.dao.event.ContainerInitializedEventListener;

public class ContainerInitializedEventListenerImpl implements ContainerInitializedEventListener {
	private static Class<?> dataSourceAdminServletClass;

	public static void setDataSourceAdminServletClass(Class<?> servletClass) {
		dataSourceAdminServletClass = servletClass;
	}

	@Override
	public void onContainerInitialized(ContainerInitializedEvent event) {
		CDAContainer.get().setDataSourceAdminServletClass(dataSourceAdminServletClass);
	}
}
