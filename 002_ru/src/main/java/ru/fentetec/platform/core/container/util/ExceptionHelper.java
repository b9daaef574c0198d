/*
 * Static pass-through to the ExceptionService found once through ServiceUtils; it turns runtime
 * and SQL exceptions into the RuntimeException that service returns, which callers throw
 * themselves.
 */
package ru.fentetec.platform.core.container.util;

import java.sql.SQLException;

import ru.fentetec.platform.core.runtime.service.ExceptionService;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class ExceptionHelper {

  private static final ExceptionService SERVICE = ServiceUtils.lookup(ExceptionService.class);

  public static RuntimeException convert(RuntimeException e) {
    return SERVICE.convert(e);
  }
  
  public static RuntimeException convert(SQLException e) {
    return SERVICE.convert(e);
  }

}
