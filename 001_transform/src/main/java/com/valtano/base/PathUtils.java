package com.valtano.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the slash separated paths used for nodes and repository objects, such as
 * "/project/dir/map" or "/root/a/b". A leading separator does not count as a component: the
 * path "/a/b/c" has three components.
 */
public class PathUtils
{
    public static final char SEPARATOR_CHAR = '/';

    public static final String SEPARATOR = "/";

    /**
     * Returns the components of the path in order, empty components (from a leading, trailing or
     * doubled separator) left out.
     */
    public static List getPathAsList(String path)
    {
        List list = new ArrayList();
        if (path == null)
            return list;
        int start = 0;
        int len = path.length();
        // With end at len, start moves to len + 1 and the loop ends. "/a//b/" gives [a, b],
        // because empty pieces fail the end > start test.
        while (start <= len)
        {
            int end = path.indexOf(SEPARATOR_CHAR, start);
            if (end < 0)
                end = len;
            if (end > start)
                list.add(path.substring(start, end));
            start = end + 1;
        }
        return list;
    }

    public static int getPathComponentCount(String path)
    {
        return getPathAsList(path).size();
    }

    /**
     * The last component, the whole string if it has no separator.
     */
    public static String getLastComponent(String path)
    {
        if (path == null)
            return null;
        String use = path;
        // Trailing separators are dropped, but a lone "/" is kept. "/a/b/" gives "b", while "/"
        // gives "".
        while (use.length() > 1 && use.charAt(use.length() - 1) == SEPARATOR_CHAR)
            use = use.substring(0, use.length() - 1);
        int ind = use.lastIndexOf(SEPARATOR_CHAR);
        if (ind < 0)
            return use;
        return use.substring(ind + 1);
    }

    /**
     * The path without its last component; "" when there is only one component. A leading
     * separator is kept: "/a/b" gives "/a".
     */
    public static String getParentPath(String path)
    {
        if (path == null)
            return null;
        String use = path;
        while (use.length() > 1 && use.charAt(use.length() - 1) == SEPARATOR_CHAR)
            use = use.substring(0, use.length() - 1);
        int ind = use.lastIndexOf(SEPARATOR_CHAR);
        // A separator only at index 0 also counts as a single component: "/a" and "a" both give
        // "".
        if (ind <= 0)
            return "";
        return use.substring(0, ind);
    }

    /**
     * The first count components, starting with a separator if the path does: "/p/d/m" with 1
     * gives "/p".
     */
    public static String getFirstComponents(int count, String path)
    {
        List comps = getPathAsList(path);
        StringBuilder sb = new StringBuilder();
        // Unlike getPathAsList, this needs a non-null path. Doubled separators collapse: "/a//b"
        // with 2 gives "/a/b".
        boolean leading = path.length() > 0 && path.charAt(0) == SEPARATOR_CHAR;
        for (int i = 0; i < count && i < comps.size(); i++)
        {
            if (i > 0 || leading)
                sb.append(SEPARATOR_CHAR);
            sb.append(comps.get(i));
        }
        return sb.toString();
    }

    /**
     * The last count components, each preceded by a separator: "/r/a/b" with 2 gives "/a/b".
     * A count of zero or less gives "".
     */
    public static String getLastComponents(int count, String path)
    {
        List comps = getPathAsList(path);
        StringBuilder sb = new StringBuilder();
        // A count above the number of components gives them all. The leading separator is added
        // even if the path had none: "a/b" with 5 gives "/a/b".
        int first = Math.max(0, comps.size() - count);
        for (int i = first; i < comps.size() && count > 0; i++)
        {
            sb.append(SEPARATOR_CHAR);
            sb.append(comps.get(i));
        }
        return sb.toString();
    }
}
