package com.valtano.transform.builtin;

import com.valtano.base.EquinoxHost;
import com.valtano.transform.EditorApi;
import com.valtano.transform.ExecutableInRuntime;
import com.valtano.transform.func.functions.BuiltinFunctions;
import com.valtano.transform.rep.RepHandlerStructs;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Generates the Builtin project of the data bundle com.valtano.data.transform.builtin: the
 * function files (Functions/...) made by BuiltinFunctions through EditorApi.createFunc, and the
 * representation handler structures made by RepHandlerStructs, each in its stored form.
 * <p>
 * Usage: BuiltinProjectGenerator &lt;folder of the Builtin project&gt;, e.g.
 * src/main/resources/bundles/com.valtano.data.transform.builtin/Builtin. It runs a runtime
 * without Builtin functions (option 2) of the runtime API edition (10) in a workspace of its own.
 */
public class BuiltinProjectGenerator
{
    public static final String BUILTIN_PROJECT = "Builtin";

    /** The runtime is made without the Builtin functions, which it is to generate. */
    protected static final int OPTIONS_NO_BUILTIN = 2;

    protected static final int EDITION_RUNTIME_API = 10;

    public static void main(String[] args) throws Exception
    {
        // Exit status 2 marks a usage error and 0 a completed run.
        if (args.length != 1)
        {
            System.err.println("usage: BuiltinProjectGenerator <folder of the Builtin project>");
            System.exit(2);
        }
        File target = new File(args[0]).getAbsoluteFile();
        // The project folder may not exist yet. mkdirs creates it with its parents and changes
        // nothing when it already exists.
        target.mkdirs();
        // A fresh temporary workspace keeps this run apart from any other workspace.
        File workspace = Files.createTempDirectory("valtano-builtin-ws").toFile();
        EquinoxHost.start(workspace);
        try
        {
            generate(target);
        }
        finally
        {
            EquinoxHost.shutdown();
        }
        // System.exit ends the JVM even if threads are still running after the host shuts down.
        System.exit(0);
    }

    /** Writes the Builtin project into the folder. */
    public static void generate(File target) throws Exception
    {
        RuntimeEngineInternal runtime = (RuntimeEngineInternal)RuntimeFactoryInternal
            .createRuntime(null, OPTIONS_NO_BUILTIN, EDITION_RUNTIME_API);
        try
        {
            IProject project = runtime.addProjectWithLocation(BUILTIN_PROJECT,
                target.toURI().toString(), null, 0);
            // The refresh makes files already in the folder known to the workspace before anything
            // is generated into it.
            project.refreshLocal(IResource.DEPTH_INFINITE, null);
            runtime.setCurrentProject(project);
            // The functions are created through the runtime's editor api
            new EditorApi(runtime, null);

            // Each generator runs against the same runtime and current project, in this order.
            ExecutableInRuntime[] generators = { new BuiltinFunctions(), new RepHandlerStructs() };
            for (ExecutableInRuntime generator : generators)
            {
                generator.execute(runtime);
            }
            // The second refresh picks up the files the generators wrote.
            project.refreshLocal(IResource.DEPTH_INFINITE, null);
        }
        finally
        {
            // The runtime is closed even when a generator fails. main shuts the host down
            // afterwards.
            runtime.close();
        }
    }
}
