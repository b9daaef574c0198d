/*
 * Runs CommandLineRuntime.process with only -data and checks its state from inside
 * processCommandLine, where the platform is up and _runtime already exists. Results are written
 * into outer arrays and lists, because the anonymous subclass can only capture effectively final
 * locals. After process returns, the test checks the usage error status and that the platform has
 * been shut down.
 */
package com.valtano.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;

import com.valtano.base.BaseMainNode;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.runtime.RuntimeEngineInternal;

/**
 * The start of the command line: Equinox is started with the workspace of -data, the runtime
 * engine is made and has loaded the Builtin functions; without a map the command is a usage
 * error, and the platform is shut down at the end.
 */
public class CommandLineRuntimeStartTest
{
    @Test
    public void startsEquinoxAndMakesARuntimeWithTheBuiltinFunctions() throws Exception
    {
        File workspace = Files.createTempDirectory("clr-ws").toFile();
        final List<String> functions = new ArrayList<String>();
        // A one-element array lets the anonymous subclass hand a flag back to the test.
        final boolean[] running = new boolean[1];
        CommandLineRuntime clr = new CommandLineRuntime()
        {
            @Override
            protected void processCommandLine(String[] args) throws Exception
            {
                // Recorded here, because by the time process returns the platform has already been
                // shut down.
                running[0] = EclipseStarter.isRunning();
                RuntimeEngineInternal rt = (RuntimeEngineInternal)_runtime;
                IFolder folder = ResourceHelper.getProjectFolder(rt.getBuiltinProject(),
                    "Functions", rt);
                collect(rt, folder, functions);
                super.processCommandLine(args);
            }
        };

        int status = clr.process(new String[] { "-data", workspace.getAbsolutePath() });

        assertTrue(running[0]);
        assertFalse(functions.isEmpty());
        assertTrue(functions.contains("General/Concat.xml"), functions.toString());
        // No map given: a usage error
        assertEquals(2, status);
        assertFalse(EclipseStarter.isRunning());
    }

    /**
     * Walks the folder recursively; every file must load as a main node, and its name is stored
     * without the first segment, so Functions/General/Concat.xml becomes General/Concat.xml.
     */
    static void collect(RuntimeEngineInternal rt, IFolder folder, List<String> names)
        throws CoreException
    {
        for (IResource r : folder.members())
        {
            if (r instanceof IFolder)
            {
                collect(rt, (IFolder)r, names);
            }
            else if (r instanceof IFile)
            {
                BaseMainNode node = rt.findMainNode((IFile)r);
                // Asserting here makes a file that does not load fail the test with its own path.
                assertNotNull(node, r.toString());
                names.add(r.getProjectRelativePath().removeFirstSegments(1).toString());
            }
        }
    }
}
