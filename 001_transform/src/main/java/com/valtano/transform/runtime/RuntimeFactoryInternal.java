package com.valtano.transform.runtime;

import com.valtano.base.AppEditor;
import com.valtano.base.LoggerSupport;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.talend.transform.runtime.api.RuntimeEngine;

public class RuntimeFactoryInternal
{
  private static final Log _log = LoggerSupport.makeLogger();

  private static final String TEST_REPOS = "TEST_REPOS";

  //
  // Flags to control extra aspects of the runtime
  //
  public static final int RUNTIME_OPTIONS_IMPORT = 1;

  // Don't load the builtin functions
  public static final int RUNTIME_OPTIONS_NO_BUILTIN = 2;

  // Don't load the data plugins
  public static final int RUNTIME_NO_DATA_PLUGINS = 4;

  // Don't check the license
  public static final int RUNTIME_NO_LICENSE_CHECK = 8;

  /**
   * Create a runtime engine.
   * 
   * @return runtime engine
   */
  public static RuntimeEngine createRuntime()
  {
    // No editor and no option flags.
    return createRuntime(null, 0);
  }

  /**
   * Create a runtime engine.
   * 
   * @param editor
   *          editor for the runtime engine, may be null
   * @return runtime engine
   */
  public static RuntimeEngine createRuntime(AppEditor editor,
      int options)
  {
    // Edition 0 is passed when the caller does not choose one.
    return createRuntime(editor, options, 0);
  }

  public static RuntimeEngine createRuntime(AppEditor editor,
      int options, int edition)
  {
    try {
      // The engine can only be built inside a running Eclipse framework, so calling this from a
      // plain JVM throws instead of creating an engine.
      if (!EclipseStarter.isRunning()) {
        throw new IllegalStateException(
            Messages.RuntimeFactoryInternal_MustBeRunningEclipse);
      }
      return new RuntimeEngineImpl(editor, options, edition);
    }
    catch (RuntimeException ex) {
      // Unchecked exceptions, including the IllegalStateException above, reach the caller
      // unchanged; only checked exceptions fall through to the next handler.
      throw ex;
    }
    catch (Exception ex) {
      // Shouldn't ever happen
      Util.impossible(ex);
      // Util.impossible is treated as a report only, so a null return still has to be given here.
      return null;
    }
  }
}
