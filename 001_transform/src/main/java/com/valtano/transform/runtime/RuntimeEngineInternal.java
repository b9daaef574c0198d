/*
 * Extends the public RuntimeEngine and AppRuntime with what internal code needs from an engine
 * instance. It finds structures, maps, functions, namespace containers, databases and reports by
 * name, validates structures, and builds map runtimes through a RuntimeAdaptor. It also keeps a
 * keyed item cache with a flush interval and holds the classpath list. Because stand-alone and
 * embedded runtimes both implement it, callers can depend on this interface alone.
 */
package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.DirtyListener;
import com.valtano.transform.codegen.CodeGenFactory;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.importing.ImporterTypeFactory;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.report.ReportNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;

/**
 * Internal interface for both stand-alone and embedded runtime, as these both
 * work the same, so no need to have another layer.
 */
public interface RuntimeEngineInternal extends RuntimeEngine, AppRuntime {

    // Name of the system property for ignoring the test license exemption
    static final String OSDT_IGNORE_TEST_LICENSE_EXEMPTION = "com.valtano.transform.ignoreTestLicenseExemption";

    static final String EXECUTABLE_STRUCTURES = "Executable Structures";

    static final String STATUS = "Status";

    static final String REPORT_MAP = "Report Map";

    Dom4jHelper getDom4jHelper();

    ExecutionStatus validateStruct(String fileName);

    /**
     * The adaptor selects the runtime kind, such as streaming, XSLT or XQuery. RuntimeAdaptor
     * describes the compile, parse, store and execute steps it carries out for that kind.
     */
    MapRuntime getMapRuntime(String fileName, RuntimeAdaptor adaptor);

    IFolder findDir(IProject project, String fileName);

    /**
     * Most finders come in pairs: one overload searches a given IProject, and the other takes the
     * name alone. Functions instead have plain, user-name and relative forms.
     */
    StructNode findStruct(IProject project, String fileName);

    StructNode findStruct(String fileName);

    StructNode findStructFullPath(String fileName);

    MapNode findMap(IProject project, String fileName);

    MapNode findMap(String fileName);

    MapNode findMapFullPath(String fileName);

    void forgetMap(String fileName);

    FuncNode findFunc(String fileName);

    FuncNode findFuncUser(IProject project, String funcUserName);

    FuncNode findFuncRelative(String rootPath);

    FuncNode findFuncUserRelative(IProject project, String funcUserName);

    NamespaceContainerNode findNamespaceContainer(IProject project,
            String fileName);

    NamespaceContainerNode findNamespaceContainer(String fileName);

    DatabaseNode findDatabase(IProject project, String fileName);

    DatabaseNode findDatabase(String fileName);

    ReportNode findReport(IProject project, String fileName);

    ReportNode findReport(String fileName);

    CodeGenFactory getCodeGenFactory();

	void runSansEditor(Runnable runnable, MapExecutionContext context);

    URL getReposOpen();

    ImporterTypeFactory getImporterTypeFactory();

    /**
     * True when the runtime is used for editing (an editor or an EditorApi); such a runtime loads
     * what it will write back
     */
    boolean isUsedForEditing();

    void setDirtyListener(DirtyListener dirtyListener);

    MapRuntime getExecutionStatusMapRuntime();

    boolean checkingAndUnlocked();

    void setClasspathList(List<String> _classpathList);

    @Override
    List<String> getClasspathList();

    /**
     * getCachedItem and addCachedItem accept any Object as key. getCache returns a raw, untyped
     * Map.
     */
    Object getCachedItem(Object key);

    void addCachedItem(Object key, Object value);

    Map getCache();

    void setCacheFlushInterval(long minutes);

    String getPrefixedName(String prefix, String name);

    void setSingleSharedRuntime(boolean singleShared);

    void close();

    RepTypeNode getRepTypeNode(String repTypeName);
}
