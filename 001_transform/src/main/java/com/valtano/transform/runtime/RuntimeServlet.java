package com.valtano.transform.runtime;

import com.valtano.base.EquinoxHost;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.TransformCapSet;
import com.valtano.utillog.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;

/**
 * Runs maps for HTTP clients: the request to &lt;servlet path&gt;/&lt;Project&gt;:/&lt;map path&gt;
 * runs the map /&lt;Project&gt;/Maps/&lt;map path&gt; on the request body and answers with the
 * map's output; the header Osdt-Status carries the severity of the run.
 * <p>
 * Like the command line it starts Equinox in this JVM on the workspace named by the init
 * parameter "workspace", creates the runtime (of the runtime API edition, which runs without a
 * licence) and adds each project archive (.zip) of the folder named by the init parameter
 * "projectArchiveFolder". A map is prepared on its first request and reused after that.
 */
public class RuntimeServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  private static final Log _log = LoggerSupport.makeLogger();

  public static final String PARAM_WORKSPACE = "workspace";

  public static final String PARAM_PROJECT_ARCHIVE_FOLDER = "projectArchiveFolder";

  /**
   * Set in init and cleared in destroy; null outside that span.
   */
  protected RuntimeEngineInternal _runtime;

  // The prepared maps, by their full path
  protected Map<String, MapRuntime> _maps = new HashMap<String, MapRuntime>();

  @Override
  public void init() throws ServletException
  {
    try {
      // A missing init parameter makes new File throw NullPointerException, which fails init as a
      // ServletException.
      EquinoxHost.start(new File(getInitParameter(PARAM_WORKSPACE)));
      _runtime = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 0,
          TransformCapSet.GENERAL_MAPPER_RUNTIME_API);
      addProjectArchives(new File(getInitParameter(PARAM_PROJECT_ARCHIVE_FOLDER)));
    }
    catch (Exception ex) {
      throw new ServletException(ex);
    }
  }

  protected void addProjectArchives(File folder)
  {
    // listFiles gives null when the folder is not a readable directory. The match is
    // case-sensitive, so ".ZIP" files are skipped.
    File[] archives = folder.listFiles((dir, name) -> name.endsWith(".zip"));
    // With no archives the servlet still starts; every map request then fails to find its map.
    if (archives == null || archives.length == 0) {
      _log.warn(Messages.RuntimeServlet_FoundNoProjectZip + ": " + folder);
      return;
    }
    for (File archive : archives) {
      // A failing archive is logged, and the others are still added.
      try {
        _log.info(Messages.RuntimeServlet_AddingProject + archive
            + Messages.RuntimeServlet_asProject + _runtime.projectNameFromArchive(archive));
        _runtime.addProjectArchive(archive);
      }
      catch (Exception ex) {
        _log.error(Messages.RuntimeServlet_FailedToLoad + archive, ex);
      }
    }
  }

  @Override
  public void destroy()
  {
    // Also guards a second destroy and an init that failed before the runtime was created.
    if (_runtime != null) {
      _runtime.close();
      _runtime = null;
    }
    // Shutdown errors are only logged, so destroy never throws.
    try {
      if (EquinoxHost.isStartedHere()) {
        EquinoxHost.shutdown();
      }
    }
    catch (Exception ex) {
      _log.warn(Messages.RuntimeServlet_UnexpectedException + ex, ex);
    }
  }

  /** Project:/path is the map /Project/Maps/path; other names go to the runtime as they are */
  protected static String toMapPath(String mapName)
  {
    // Only the first colon splits project from path. "P:/a/b" and "P:a/b" both give "/P/Maps/a/b",
    // and "P:" gives "/P/Maps/".
    int colon = mapName.indexOf(':');
    if (colon < 0) {
      return mapName;
    }
    String path = mapName.substring(colon + 1);
    return "/" + mapName.substring(0, colon) + "/Maps" + (path.startsWith("/") ? "" : "/") + path;
  }

  protected MapRuntime getMap(String mapPath)
  {
    // The whole lookup holds the lock, so a map is prepared once even under concurrent first
    // requests. Requests for other maps wait meanwhile.
    synchronized (_maps) {
      MapRuntime map = _maps.get(mapPath);
      if (map == null) {
        map = _runtime.getMapRuntime(mapPath);
        map.prepare();
        // The map is stored only after prepare returns, so a failed prepare is tried again on the
        // next request.
        _maps.put(mapPath, map);
      }
      return map;
    }
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    runMap(request, response);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    runMap(request, response);
  }

  protected void runMap(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // The body first: asking for a parameter of a form post would consume it
    byte[] body = request.getInputStream().readAllBytes();
    // Each request gets its own property map. Of a repeated parameter, only the first value is
    // kept.
    Map<String, Object> props = new HashMap<String, Object>();
    for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
      props.put(param.getKey(), param.getValue()[0]);
    }

    // Path info is null for a request to the servlet path itself. The empty name then goes to the
    // runtime as it is, and substring(1) drops the leading slash.
    String mapName = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
    try {
      MapRuntime map;
      try {
        map = getMap(toMapPath(mapName));
      }
      catch (IllegalArgumentException ex) {
        _log.warn(Messages.RuntimeServlet_MapNotFound + mapName);
        response.sendError(HttpServletResponse.SC_NOT_FOUND, Messages.RuntimeServlet_MapNotFound
            + mapName);
        return;
      }

      MapExecutionContext ec = _runtime.getMapExecutionContext();
      ec.setSource(new StreamSource(new ByteArrayInputStream(body)));
      // The status is known only after the run, and the header must go before the body
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      ec.setResult(new StreamResult(output));
      ec.setExecutionProperties(props);
      ExecutionStatus status = map.run(ec);

      _log.info(Messages.RuntimeServlet_ExecutedMap + mapName + Messages.RuntimeServlet_status
          + status.getOverallSeverity());
      // Details are logged only for severities above INFO, such as WARNING or ERROR.
      if (status.getOverallSeverity() > IStatus.INFO) {
        _log.info(status);
      }
      // A failed run still answers HTTP 200; the failure shows only in this header.
      response.setHeader(RuntimeEngineImpl.HTTP_STATUS_HEADER,
          Integer.toString(status.getOverallSeverity()));
      // The cast needs every map of this runtime to implement MapOrStructRuntimeInternal.
      // Otherwise the content type is left unset.
      if (((MapOrStructRuntimeInternal)map).isOutputToBrowser()) {
        response.setContentType("text/html");
      }
      // The buffered output gives the exact length before any byte is sent.
      response.setContentLength(output.size());
      output.writeTo(response.getOutputStream());
    }
    catch (Exception ex) {
      _log.error(Messages.RuntimeServlet_UnexpectedException + ex, ex);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          Messages.RuntimeServlet_UnexpectedException + ex);
    }
  }
}
