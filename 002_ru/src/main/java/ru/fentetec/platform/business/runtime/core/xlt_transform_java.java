/*
 * Loading this subclass replaces the shared transform service with the provider named
 * xlt_transform_java, which affects xlt_transform callers as well.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class xlt_transform_java extends xlt_transform {

  private static final long serialVersionUID = -3685488742048211320L;

  static {
    ServiceHolder.INSTANCE = ServiceUtils.lookup(Service.class, p -> p.getClass().getSimpleName().equals(xlt_transform_java.class.getSimpleName()), false);
  }

}
