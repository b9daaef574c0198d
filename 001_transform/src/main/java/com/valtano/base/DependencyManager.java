package com.valtano.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Keeps which main objects refer to which files (a map to its structures, a structure to the
 * structure it inherits from ...). When the object of a file changes, the objects that refer to
 * it are forgotten by the runtime so that they are read again, with the change, when next
 * needed. Notifications can be switched off while a batch of changes is made.
 */
public class DependencyManager
{
    protected AppRuntime _runtime;
    protected AppEditor  _editor;

    /** Referenced file to the main objects that refer to it. */
    protected Map<IFile, Set<BaseMainNode>> _dependents = new HashMap<IFile, Set<BaseMainNode>>();

    /**
     * A nesting count: notifications stay off while any ignoreNotifications call is running.
     */
    protected int        _ignoreCount;

    public DependencyManager(AppRuntime runtime, AppEditor editor)
    {
        _runtime = runtime;
        _editor = editor;
    }

    public ProjectProperties getProjectProperties()
    {
        return ProjectProperties.getInstance();
    }

    /** Records that the node refers to the file. */
    public synchronized void addDependency(BaseMainNode node, IFile referenced)
    {
        // Null nodes or files are ignored rather than recorded.
        if (node == null || referenced == null)
        {
            return;
        }
        Set<BaseMainNode> set = _dependents.get(referenced);
        if (set == null)
        {
            set = new HashSet<BaseMainNode>();
            _dependents.put(referenced, set);
        }
        // A set, so recording the same dependency twice keeps one entry.
        set.add(node);
    }

    public synchronized void removeDependencies(BaseMainNode node)
    {
        // Emptied sets stay in the map; getDependents then gives an empty list.
        for (Set<BaseMainNode> set : _dependents.values())
        {
            set.remove(node);
        }
    }

    public synchronized List<BaseMainNode> getDependents(IFile referenced)
    {
        Set<BaseMainNode> set = _dependents.get(referenced);
        // A copy, so callers can iterate outside the lock while dependencies change.
        return set == null ? new ArrayList<BaseMainNode>() : new ArrayList<BaseMainNode>(set);
    }

    /** The files of the main objects that refer to the file. */
    public List<IFile> findReferencingFiles(IFile referenced)
    {
        List<IFile> files = new ArrayList<IFile>();
        for (BaseMainNode node : getDependents(referenced))
        {
            ReposDelegate rd = node.getReposDelegate();
            // Nodes without a delegate or resource are skipped, and a file referred to by several
            // nodes is listed once.
            if (rd != null && rd.getResource() != null && !files.contains(rd.getResource()))
            {
                files.add(rd.getResource());
            }
        }
        return files;
    }

    /**
     * The main object needs validating again (something it refers to changed): it is
     * forgotten, so it is read and validated again when next needed, unless it has changes of
     * its own that are not saved.
     */
    public void needsValidation(BaseMainNode node)
    {
        if (node == null || isIgnoringNotifications() || _runtime == null)
        {
            return;
        }
        // With an editor nothing is forgotten.
        if (_editor != null)
        {
            // The editor validates what it shows itself
            return;
        }
        _runtime.forgetMainNode(node);
    }

    public synchronized boolean isIgnoringNotifications()
    {
        return _ignoreCount > 0;
    }

    /** Runs the runnable with notifications switched off. */
    public void ignoreNotifications(Runnable runnable)
    {
        // Incremented before the run and decremented in finally, so nested calls and a throwing
        // runnable leave the count balanced.
        synchronized (this)
        {
            _ignoreCount++;
        }
        try
        {
            runnable.run();
        }
        finally
        {
            synchronized (this)
            {
                _ignoreCount--;
            }
        }
    }

    /**
     * The object of the node's file has changed: the objects that refer to it are forgotten, so
     * they are read again when next needed.
     */
    public void referencedFilesChanged(BaseMainNode node)
    {
        if (node == null || isIgnoringNotifications() || _runtime == null)
        {
            return;
        }
        // Dependencies are kept by file, so a node without a file has no dependents to forget.
        IFile file = node.getReposDelegate() == null ? null : node.getReposDelegate().getResource();
        if (file == null)
        {
            return;
        }
        for (BaseMainNode dependent : getDependents(file))
        {
            // The changed node itself is not forgotten even if it refers to its own file.
            if (dependent != node)
            {
                _runtime.forgetMainNode(dependent);
            }
        }
    }
}
