package com.valtano.base;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds the editor of the application, if one runs in this program, and reports progress to
 * it. The editor registers itself when it starts.
 */
public class AppEditorHelper
{
    /**
     * Volatile, because the editor sets this on its own thread and any thread reads it without a
     * lock.
     */
    private static volatile AppEditor _editor;

    private AppEditorHelper()
    {
    }

    /** The editor running in this program, null when there is none (command line, API). */
    public static AppEditor getEditor()
    {
        return _editor;
    }

    public static void setEditor(AppEditor editor)
    {
        _editor = editor;
    }

    /** Shows what is being done in the editor's progress display; nothing without an editor. */
    public static void reportProgress(String task)
    {
        // The field is read once into a local, so a setEditor(null) between the check and the use
        // cannot cause a NullPointerException.
        AppEditor editor = _editor;
        if (editor == null)
        {
            return;
        }
        // Progress is reported only while the editor has a modal monitor; a null monitor means
        // nothing is shown.
        IProgressMonitor pm = editor.getModalProgressMonitor();
        if (pm != null)
        {
            pm.subTask(task);
        }
    }
}
