/*
 * Base for transform command-line applications: it adds transform options, builds the transform
 * runtime, and turns the parsed options into runtime state before the common base processing runs.
 * start reads the application arguments and runs process either on a new thread or, with
 * -viaeclipse, on the calling thread. createTransformRuntime has to run before
 * processTransformOptions, because that method dereferences _runtime to add archives and set the
 * current project. The element/file pairs collected into _fileElems are later handed to a
 * MapExecutionContext through processFileList, and the check helpers report bad input through
 * error.
 */
package com.valtano.transform;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseCommandLine;
import com.valtano.base.Environment;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Option;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.MapExecutionContext;

public abstract class TransformCommandLine extends BaseCommandLine
  {
  private static final Log   _log             = LoggerSupport.makeLogger();

  // Transform specific options
  public static final String OPT_SETPROJ      = "setproj";
  public static final String OPT_PROJAR       = "projar";
  public static final String OPT_CLASSPATH    = "classpath";
  public static final String OPT_REFRESHPROJ  = "refreshproj";
  public static final String OPT_EXEC_PROP    = "execprop";
  public static final String OPT_IN_ELEM      = "inelemfile";
  public static final String OPT_OUT_ELEM     = "outelemfile";
  public static final String OPT_VIAECLIPSE   = "viaeclipse";

  public static final String OPT_DATA         = "data";

  // Standard variables
  protected EditorApi        _editorApi;

  /**
   * Filled only when -execprop is given. It maps each key to its value string.
   */
  protected Map<String, Object>      _execProps;

  /**
   * Holds FileElem entries, input ones first and then output ones, in command-line order. It is
   * rebuilt on each processTransformOptions call.
   */
  protected List             _fileElems;

  /**
   * One element/file pair from -inelemfile or -outelemfile. _input tells which option it came
   * from.
   */
  protected static class FileElem
    {
    boolean          _input;
    String           _file;
    String           _elem;
    }

  protected void processFileList(MapExecutionContext ec, List fileElems)
    {
    int len = fileElems.size();
    for (int i = 0; i < len; i++)
      {
      FileElem fe = (FileElem) fileElems.get(i);
      if (fe._input)
        {
        if (fe._file.indexOf("://") >= 0)
          ec.addInputUrl(fe._elem, fe._file);
        else
          ec.addInputFile(fe._elem, new File(fe._file));
        }
      else
        {
        if (fe._file.indexOf("://") >= 0)
          ec.addOutputUrl(fe._elem, fe._file);
        else
          ec.addOutputFile(fe._elem, new File(fe._file));
        }
      }
    }

  protected void createTransformRuntime(int options, int edition)
    {
    // Only one runtime may be created per command-line object.
    if (_runtime != null)
      Util.impossible("Runtime already exists: " + _runtime);

    // For the command line, when things are running as a batch, don't
    // share the runtime
    _runtime = (AppRuntime) RuntimeFactoryInternal.createRuntime(null, options
        | 8, edition);
    // The runtime is marked as the single shared runtime only outside batch test mode.
    if (!Environment.isBatchTestMode())
      ((RuntimeEngineInternal) _runtime).setSingleSharedRuntime(true);

    _runtime.setErrorHandler(this);
    // Copied into _version so the base class can use it once the runtime exists.
    _version = _runtime.getVersion();

    // Set the license
    if (_licenseFile != null)
      {
      try
        {
        // The license URL is set on the capability set before checkLicense, so the check sees the
        // file given on the command line.
        URL url = _licenseFile.toURI().toURL();
        ((TransformCapSet)_runtime.getCapabilities()).setLicenseUrl(url);
        }
      catch (MalformedURLException e)
        {
        Util.impossible("Unexpected exception processing: " + _licenseFile , e);
        }
      }

    // Verify the license
    try
      {
      _runtime.checkLicense();
      }
    catch (RuntimeException ex)
      {
      // The half-built runtime is dropped before the error is reported and the exception is
      // rethrown.
      _runtime = null;
      error(Messages.TransformCommandLine_LicenseCheckFailed, ex);
      throw ex;
      }
    }

  protected StructNode checkStruct(String structName)
    {
    if (structName == null)
      error(Messages.TransformCommandLine_SpecifyStructName);

    // The lookup is done by the runtime engine, so the runtime must already exist.
    StructNode structNode = ((RuntimeEngineInternal) _runtime)
        .findStruct(structName);
    if (structNode == null)
      error(NLS.bind(Messages.TransformCommandLine_StructNotFound, structName));

    return structNode;
    }

  protected File checkDocFile(String docFile)
    {
    if (docFile == null)
      error(Messages.TransformCommandLine_SpecifyFileName);

    File file = new File(docFile);
    // isFile is false for directories as well as for missing paths, and both cases are reported as
    // not found.
    if (!file.isFile())
      error(NLS.bind(Messages.TransformCommandLine_FileNotFound, docFile));

    return file;
    }

  protected ExecutableInRuntime checkExecutable(String className)
    {
    if (className == null)
      error(Messages.TransformCommandLine_SpecifyClassName);

    Class cls = null;
    try
      {
      // The context class loader is the one start installs on the processing thread. A
      // ClassNotFoundException is swallowed here and shows up as a null cls below.
      cls = Thread.currentThread().getContextClassLoader().loadClass(className);
      }
    catch (ClassNotFoundException e)
      {
      }
    if (cls == null)
      error(NLS.bind(Messages.TransformCommandLine_ClassNotFound, className));
    if (!ExecutableInRuntime.class.isAssignableFrom(cls))
      error(NLS.bind(Messages.TransformCommandLine_ClassMustImplement, className,
          ExecutableInRuntime.class.getName()));

    ExecutableInRuntime er = null;
    Exception ex = null;
    try
      {
      // newInstance needs an accessible no-argument constructor. Any failure is kept in ex and
      // reported with the class name.
      er = (ExecutableInRuntime) cls.newInstance();
      }
    catch (Exception e)
      {
      ex = e;
      }
    if (ex != null)
      error(NLS.bind(Messages.TransformCommandLine_ExceptionCreating, className, ex));

    return er;
    }

  protected void setupOptions()
    {
    super.setupOptions();
    Option option;

    // Options to set the project
    option = new Option(OPT_SETPROJ, null, true,
        Messages.TransformCommandLine_setCurrentProject);
    option.setArgName("project");
    _options.addOption(option);

    option = new Option(OPT_REFRESHPROJ, null, false,
        Messages.TransformCommandLine_RefreshCurrentProject);
    _options.addOption(option);

    option = new Option(OPT_PROJAR, null, true,
        Messages.TransformCommandLine_projectArchiveZipFile);
    option.setArgName("zipfile");
    _options.addOption(option);

    option = new Option(OPT_DATA, null, true,
        Messages.TransformCommandLine_specifyWorkspaceLocation);
    option.setArgName("path");
    _options.addOption(option);

    option = new Option(OPT_CLASSPATH, null, true,
        Messages.TransformCommandLine_ClasspathForJava);
    option.setArgName("classpath");
    _options.addOption(option);

    option = new Option(OPT_EXEC_PROP, null, false,
        Messages.TransformCommandLine_MapExectionProp);
    // With two arguments and '=' as separator, "-execprop key=value" yields the values key and
    // value. Repeated uses add further pairs in order.
    option.setArgs(2);
    option.setArgName("key=value");
    option.setValueSeparator('=');
    _options.addOption(option);

    option = new Option(OPT_IN_ELEM, null, true,
        Messages.CommandLineRuntime_inputElemAndUrlFilename);
    option.setArgs(2);
    option.setArgName("elemPath, filePath or URL");
    // "-inelemfile elem,in.xml" splits at the comma into the element path and then the file path
    // or URL. processTransformOptions reads the values in that order.
    option.setValueSeparator(',');
    _options.addOption(option);

    option = new Option(OPT_OUT_ELEM, null, true,
        Messages.CommandLineRuntime_outputElemAndUrlFilename);
    option.setArgs(2);
    option.setArgName("elemPath, filePath or URL");
    option.setValueSeparator(',');
    _options.addOption(option);

    // Only declared here so the parser accepts it. start detects it by scanning the raw arguments.
    option = new Option(OPT_VIAECLIPSE, null, false, Messages.TransformCommandLine_0);
    _options.addOption(option);
    }

  protected void processTransformOptions() throws Exception
    {
    // Process the options that can be applied to a transform process
    // but not to a general (command line) eclipse process

    // Check for the project archive option
    if (_cl.hasOption(OPT_PROJAR))
      {
      String[] projectArchiveName = _cl.getOptionValues(OPT_PROJAR);
      // Each archive is checked for existence and added before -setproj is handled.
      for (int i = 0; i < projectArchiveName.length; i++)
        {
        File projectArchiveFile = new File(projectArchiveName[i]);
        if (!projectArchiveFile.exists())
          error(NLS.bind(Messages.TransformCommandLine_ProjectArchiveNotFound,
              projectArchiveFile));

        // Add the archive
        _runtime.addProjectArchive(projectArchiveFile);
        }
      }

    if (_cl.hasOption(OPT_SETPROJ))
      {
      // This may occur after the project archive option
      String projectName = _cl.getOptionValue(OPT_SETPROJ);
      IProject project = _runtime.findProject(projectName);
      if (project == null)
        {
        warning(NLS.bind(Messages.TransformCommandLine_ProjectNotFound,
            projectName));
        }
      else
        {
        try
          {
          // The project is opened and fully refreshed before it becomes current. A failure only
          // warns, so processing goes on without a current project.
          project.open(null);
          project.refreshLocal(IResource.DEPTH_INFINITE, null);

          _runtime.setCurrentProject(project);
          }
        catch (Exception ex)
          {
          warning(NLS.bind(Messages.TransformCommandLine_ProjectOpenError,
              projectName), ex);
          }
        }
      }

    if (_cl.hasOption(OPT_REFRESHPROJ))
      {
      // -refreshproj needs a current project, either the one just set by -setproj or one the
      // runtime already had.
      if (_runtime.getCurrentProject() == null)
        error(Messages.TransformCommandLine_MustSpecifyCurrentRefresh);

      try
        {
        _runtime.getCurrentProject().refreshLocal(IResource.DEPTH_INFINITE, null);
        }
      catch (Exception ex)
        {
        error(Messages.TransformCommandLine_ErrorRefreshing, ex);
        }
      }

    if (_cl.hasOption(OPT_CLASSPATH))
      {
      String classpath = _cl.getOptionValue(OPT_CLASSPATH);
      List<String> classpathList = ClasspathModel.getClasspathList(classpath);
      ((RuntimeEngineInternal)_runtime).setClasspathList(classpathList);
      }

    String[] values = _cl.getOptionValues(OPT_EXEC_PROP);
    if (values != null)
      {
      int index = 0;
      _execProps = new HashMap<String,Object>();
      // The values come in key/value pairs. For example, [timeout, 30] stores timeout mapped to
      // "30".
      while (index < values.length)
        {
        _execProps.put(values[index++], values[index++]);
        }
      }

    // Starts with a new list, so pairs from an earlier call are discarded.
    _fileElems = new ArrayList();
    values = _cl.getOptionValues(OPT_IN_ELEM);
    if (values != null)
      {
      int index = 0;
      // The values are read two at a time, element path first, so "-inelemfile a,x.xml -inelemfile
      // b,y.xml" gives two input entries: a with x.xml and b with y.xml.
      while (index < values.length)
        {
        FileElem ie = new FileElem();
        ie._input = true;
        ie._elem = values[index++];
        ie._file = values[index++];
        _fileElems.add(ie);
        }
      }

    values = _cl.getOptionValues(OPT_OUT_ELEM);
    if (values != null)
      {
      int index = 0;
      while (index < values.length)
        {
        FileElem ie = new FileElem();
        ie._input = false;
        ie._elem = values[index++];
        ie._file = values[index++];
        _fileElems.add(ie);
        }
      }
    }

  protected void callProcessCommandLine(String[] args) throws Exception
    {
    // Transform options are processed before the common ones
    processTransformOptions();

    // Do common op'ns
    super.callProcessCommandLine(args);
    }

  protected void initialProcessCommandLine(String[] args) throws Exception
    {
    // Transform options are processed before the common ones
    processTransformOptions();

    // Do common op'ns
    super.initialProcessCommandLine(args);
    }

  public Object start(IApplicationContext context) throws Exception
    {
    // The raw arguments come from the "application.args" entry of the application context.
    final String[] args = (String[]) context.getArguments().get("application.args");

    // Runs on a new thread unless -viaeclipse is given
    Thread t = new Thread(new Runnable()
      {
      public void run()
        {
        // The thread's context class loader is set to this code's class loader, which
        // checkExecutable then uses to load user classes.
        Thread.currentThread().setContextClassLoader(
            this.getClass().getClassLoader());
        process(args);
        }
      });

    boolean viaEclipse = false;
    // The argument must match "-viaeclipse" exactly.
    for (String arg : args)
      {
      if (arg.equals("-" + OPT_VIAECLIPSE))
        viaEclipse = true;
      }

    // With run() the processing happens synchronously on the calling thread. With start() this
    // method returns null at once while processing continues on the new thread.
    if (viaEclipse)
      t.run();
    else
      t.start();

    return null;
    }

  public void stop()
    {
    }
  }
