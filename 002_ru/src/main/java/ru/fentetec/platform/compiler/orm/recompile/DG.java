/*
 * Directed graph of string nodes, stored as a map from each node to the set of nodes its edges
 * point to. Edges may only join existing nodes, and duplicates raise DGError, so every destination
 * is also a key; hasEdgesFrom relies on this. peelBottom strips the nodes that have no outgoing
 * edges and peelTop those that have no incoming edges, so repeated calls yield the graph layer by
 * layer. dump prints the graph as text and savegv prints it in Graphviz DOT form.
 */
package ru.fentetec.platform.compiler.orm.recompile;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DG {
  public static class DGError extends Exception {
	private static final long serialVersionUID = 1L;

	public DGError (String msg) {
      super (msg);	
    }	  
  }
  
  private Map<String,Set<String>> edges = new HashMap<String, Set<String>> ();
  
  /**
   * Shared lookup that turns a missing node into a DGError whose message starts with action.
   */
  private Set<String> getDeps (String v, String action) throws DGError {
	Set<String> deps = edges.get (v);
    if (deps==null) {
      throw new DGError (action + " Node '" + v + "' doesn't exist");	
    }		  
    return deps;	  
  }
  
  public boolean isEmpty() {
	return edges.isEmpty ();
  }

  public void addNodes (String... nodes) throws DGError {
	for (String n : nodes) {
      addNode (n);
    }
  }
  
  public void addNode (String v) throws DGError {
	Set<String> deps = edges.get (v);
    if (deps!=null) {
      throw new DGError ("Could not add node '" + v + "', already exists");	
    }
    deps = new HashSet<String> ();
	edges.put (v, deps);	  
  }

  public boolean hasNode (String v) {
	return edges.get (v) != null;	  
  }
  
  public void addEdge (String v1, String v2) throws DGError {
	Set<String> deps = getDeps (v1, "Could not add edge from '" + v1 + "'.");
   	getDeps (v2, "Could not add edge to '" + v2 + "'.");
	
    if (deps.contains (v2)) {
      throw new DGError ("Could not add edge from '" + v1 + "' to '" + v2 + "', edge already exists");	
    }
    deps.add (v2);	
  }

  public boolean hasEdge (String v1, String v2) {
	Set<String> deps = edges.get (v1);
    if (deps==null) return false;
    return deps.contains (v2);
  }
 
  public void delEdge (String v1, String v2) throws DGError {
	Set<String> deps1 = getDeps (v1, "[1] Could not remove edge " + v1 + " -> " + v2 + ".");
	getDeps (v2, "[2] Could not remove edge " + v1 + " -> " + v2 + ".");
	if (!deps1.contains (v2)) {
      throw new DGError ("Could not remove edge " + v1 + " -> " + v2 + ": node " + v2 + " is not connected");	
	}
	deps1.remove (v2);	  
  }
  
  public boolean hasEdgesFrom (String v) {
    return !edges.get (v).isEmpty (); 
  }
  
  public void delNode (String v) throws DGError {
	getDeps (v, "Could not remove node '" + v + "'.");
    // Any set may contain v, so every source is scanned before v's own key is dropped; this takes
    // one pass over all nodes.
    for (String src : edges.keySet ()) {
	  Set<String> deps1 = edges.get (src);
	  deps1.remove (v);
    }
    edges.remove (v);
  }
  
  public Collection<String> getNodes () {
	// Returns the live key view, so it reflects later changes, and deleting nodes while iterating
	// it throws ConcurrentModificationException.
	return edges.keySet ();  
  }
  
  public Collection<String> getDestNodes (String src) throws DGError {
    return getDeps (src, "Could not get dest nodes.");
  }
  
  public void dump (PrintStream ps) {
    ps.println ("==================================================");
    for (String key : edges.keySet ()) {
      ps.print (key+" :");	
      for (String v : edges.get (key)) {
        ps.print (" "+v);	
      }
      ps.println ("");
    }	
    ps.println ("==================================================");
  }
  
  public void savegv (PrintStream ps) {
    ps.println ("digraph G {");
    for (String key : edges.keySet ()) {
      for (String v : edges.get (key)) {
        ps.println ("  \""+key+"\" -> \""+v+"\";");	
      }
      ps.println ("");
    }	
    ps.println ("}");
  }

  public DG clone () {
    DG res = new DG ();
    
    try {
      // All nodes are added before any edge because addEdge rejects an end that is not yet a node.
      for (String v : getNodes ()) {
        res.addNode (v);
      }
      for (String v : getNodes ()) {
  		for (String w : getDestNodes (v)) {
          res.addEdge (v, w);	
        }
      }
    } catch (DGError e) {
    }
    
    return res;	  
  }
  
  public Collection<String> removeSingles () throws DGError {
    // removes nodes that have no edges at all
	Set<String> ret = new HashSet<String> ();
	// Starts from every node and strikes each source or target of an edge. For a->b plus a lone c,
	// only c remains, and c is deleted and returned.
	ret.addAll (edges.keySet ());
    for (String src : getNodes ()) {
      for (String dst : edges.get (src)) {
        ret.remove (src);
        ret.remove (dst);
      }	
    }
    for (String v : ret) {
      delNode (v);	
    }
    return ret;
  }

  /**
   * Cuts each edge whose target has no outgoing edges, then deletes and returns the nodes left
   * with no edges at all. For a graph holding only a->b, the edge is cut and both a and b are
   * removed and returned.
   */
  public Collection<String> peelBottom0() throws DGError {
    Set<String> ret = new HashSet<String> ();
	for (String src : edges.keySet ()) {
      Iterator<String> di = edges.get (src).iterator ();
      while (di.hasNext ()) {
    	String dst = di.next ();
        if (!hasEdgesFrom (dst)) {
          ret.add (dst);
          di.remove ();
        }
      }	
    }
    return removeSingles ();
  }
  
  /**
   * Keeps only the nodes in vs and the edges with both ends in vs. Each entry of vs must be a node
   * here and appear once; otherwise addNode or getDestNodes raises DGError.
   */
  public DG getSubgraph (Collection<String> vs) throws DGError {
    DG res = new DG ();
    for (String v : vs) {
      res.addNode (v);
    }
    for (String v : vs) {
      for (String d : getDestNodes (v)) {
    	if (vs.contains (d)) {
          res.addEdge (v, d);
    	}	
      }
    }
    return res;
  }
  
  /**
   * For a->b and b->c, the first call returns {c} and leaves a->b, the next returns {b}, and the
   * last returns {a}. When every remaining node is on a cycle, nothing qualifies and an empty set
   * is returned.
   */
  public Collection<String> peelBottom() throws DGError {
    Set<String> ret = new HashSet<String> ();
	for (String src : edges.keySet ()) {
      if (!hasEdgesFrom (src)) {
    	ret.add (src);
      }
	}
	// Sinks are collected first and removed afterwards, because removing keys while iterating the
	// key set would throw ConcurrentModificationException.
	for (String n : ret) {
      edges.remove (n);	
    }
	
	// Drops edges into the removed nodes so every destination stays a node.
	for (String src : edges.keySet ()) {
      Iterator<String> di = edges.get (src).iterator ();
      while (di.hasNext ()) {
    	String dst = di.next ();
        if (ret.contains (dst)) {
          di.remove ();
        }
      }	
    }
    return ret;
  }

  /**
   * Removes nodes that no edge points to, isolated ones included; their outgoing edges go with
   * their key, so no other set needs cleaning. For a->b and b->c this returns {a}.
   */
  public Collection<String> peelTop () {
    Set<String> ret = new HashSet<String> ();
	ret.addAll (edges.keySet ());
    for (String src : getNodes ()) {
      for (String dst : edges.get (src)) {
        ret.remove (dst);
      }	
    }
    for (String v : ret) {
      edges.remove (v);	
    }
    return ret;
  }
  
}
