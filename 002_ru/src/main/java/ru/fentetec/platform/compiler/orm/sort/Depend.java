package ru.fentetec.platform.compiler.orm.sort;

/*
Sort graph nodes according to their dependencies (edges).
The sorter performs DFS twice, first on the original graph
and then on the edge-reversed graph, to get topologically
sorted and at the same time grouped according to strongly
connected components (cyclic dependencies).
The graph is given by the out-edges of all nodes, describing
what nodes directly (not transitively) what other nodes use.
Thus, for instance, an utility package does not occur in the
uses-out-edge list of those packages utilizing the utility.
The (edge-reversed) in-edges are given for the same graph
when the sort is calculuated.
To save space, out-edges are given as integers with
corresponding edges from 0 to the number of all nodes.
*/

public class Depend {

    // outgoing edges for each node
    // nodes are merely represented as integers from 0 here
    private int out[][];
    /**
     * Every node starts with the shared empty edge array until setEdges replaces it.
     */
    public Depend(int n) {
        out = new int[n][];
        for (int i = 0; i < n; i++)
            out[i] = empty;
    }

    /**
     * Edge targets must lie in 0..n-1, or reverse and visit index out of range.
     */
    public void setEdges(int n, int out[]) {
        this.out[n] = out;
    }

    private static int empty[] = new int[0];

    private boolean marked[];     /* DFS-mark array */
    private int remaining;        /* fill indicator for DFS */
    private int visited[];        /* array with DFS-ordered numbers */
    private boolean groupStart[]; /* indicator of DFS-trees/components */

    // Reverse all edges.
    private void reverse() {
        // count edges in reverse
        int deg[] = new int[out.length];
        // The in-edges are built with two passes: first count the degrees, then fill, reusing deg
        // as the write cursor.
        int in[][] = new int[out.length][];   // the in-edges replace out-edges

        for (int i = 0; i < out.length; i++)
            deg[i] = 0;

        for (int i = 0; i < out.length; i++)
            for (int j = 0; j < out[i].length; j++)
                deg[out[i][j]]++;

        // allocate enough space
        for (int i = 0; i < in.length; i++)
            in[i] = new int[deg[i]];

        // fill edges
        for (int i = 0; i < in.length; i++)
            deg[i] = 0;

        for (int i = 0; i < out.length; i++)
            for (int j = 0; j < out[i].length; j++)
                in[out[i][j]][deg[out[i][j]]++] = i;

        // After this the graph is transposed in place; the original out-edges are gone.
        out = in;
    }

    // record visit order of the depth-first-search tree
    private void visit(int n) {
        // The recursion depth can reach the length of the longest path, so very deep graphs can
        // overflow the stack.
        if (marked[n]) return;
        marked[n] = true;
        // traverse the out edges
        for (int j = 0; j < out[n].length; j++)
            visit(out[n][j]);
        // the fill numbering is decremented!
        visited[--remaining] = n;
    }

    // recall visit order of the depth-first-search forest (with n trees)
    // to sort the indices 0...n-1 in pre-ordering for the trees
    // each visited tree start is recorded with true in the array groupStart
    private void sort(int []ord) {

        if (marked == null)
            marked = new boolean[out.length];

        for (int i = 0; i < out.length; i++)
            marked[i] = false;

        if (groupStart == null)
            groupStart = new boolean[out.length];

        for (int i = 0; i < out.length; i++)
            groupStart[i] = false;

        if (visited == null)
            visited = new int[out.length];

        // visited is filled from the end, so it ends up in reverse finishing order.
        remaining = out.length;
        for (int i = 0; i < out.length; i++) {
            // new unmarked node found, visit
            int n = ord[i];
            if (!marked[n]) {
                visit(n);
                // indicates that a new tree, i.e. strongly connected component
                // has been found in the depth-first-search forest
                groupStart[remaining] = true;
            }
        }
    }

    // return dependency ordering of groups of strongly connected nodes
    // the result is an array of n depth-first-search trees
    // where each tree is given by its leaves first - thus ordered in dependency ordering
    // both the order of the n trees and the order of leaves in each tree is sorted dependency dependent
    // both the groups and the nodes in groups are described by natural numbers from 0 to the number of nodes
    public int[][] dependency() {
        int order[];
        // original DFS on original graph
        {
            int[] initial = new int[out.length];
            for (int i = 0; i < out.length; i++) initial[i] = i; // actually 0 to n-1
            sort(initial);
        }

        // depth-first search numbering in reverse finishing times
        // (the fill indicator remaining filled the visited[] array from high to low)
        reverse();

        // second DFS on reverse graph
        order = visited; visited = null;
        // The reverse graph is searched in order of decreasing finish time, so each tree of the
        // second search is one strongly connected component.
        sort(order);

        // fill grouped node numbers
        // allocate array of |groupStart| arrays
        int count = 0; for (int i = 0; i < out.length; i++) if (groupStart[i]) count++;
        int res[][] = new int[count][];
        // fill res[i] ...
        count = 0;
        // Each group runs from one groupStart flag up to the next, or to the end of the array.
        for (int i = 0; i < groupStart.length; ) {
            // scan interval [i,j[ of length j-i for next group
            int j = groupStart.length;
            for (int k = i + 1; k < j; k++)
                if (groupStart[k]) {
                    j = k;
                }
            res[count] = new int[j-i];
            for (int k = i; k < j; k++)
                res[count][k-i] = visited[k];

            i = j;
            count++;
        }

        return res;
    }

    public String toString() {
        String s = "";
        for (int i = 0; i < out.length; i++) {
            s += i + " ->";
            for (int j = 0; j < out[i].length; j++)
                s += " " + out[i][j];
            s += "\n";
        }
        return s;
    }
}
