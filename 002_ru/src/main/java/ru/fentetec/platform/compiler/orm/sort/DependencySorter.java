/*
 * Orders DepNode objects by their named dependencies. putNode numbers nodes in insertion order and
 * maps names to numbers. sort turns each node's dependency names into Depend out-edges, runs
 * Depend.dependency and flattens its groups into the returned list. Names without a number go to
 * unknownNodes, reset by each sort and readable through getUnknownNodes.
 */
package ru.fentetec.platform.compiler.orm.sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * DependencySorter
 * внутренняя точка предоставления функций поиска зависимостей между узлами
 */
public class DependencySorter {

    private static ILogger log = Logger.getLogger("ru.fentetec.platform.compiler.orm");
    private Map<Integer, DepNode> nodes = new HashMap<>();
    private Map<String, Integer> nodeNumbers = new HashMap<>();
    private Map<String, String> unknownNodes = new HashMap<>();

    public DependencySorter() {
    }

    public void setCompileSources(Map<Integer, DepNode> aCompileSources) {
        nodes = aCompileSources;
    }

    public Map<Integer, DepNode> getCompileSources() {
        return nodes;
    }

    /**
     * The key is the current map size, giving 0, 1, 2 for the first three nodes; a repeated name
     * keeps the newer number in nodeNumbers.
     */
    public void putNode(DepNode node) {
        int i = nodes.size();
        nodes.put(i, node);
        nodeNumbers.put(node.getName(), i);
        log.debug("_node: " + node.getName() + " _num: " + i);
    }

    /**
     * возвращает список узлов, отсортированных по зависимостям
     */
    public List<DepNode> sort() {
        String output = "";
        List<DepNode> lst = new ArrayList<DepNode>();
        Depend g = new Depend(nodes.size());
        unknownNodes = new HashMap<String, String>();
        // nodes.get(i) for every i below the size requires keys 0 to size-1, matching the Depend
        // size.
        for (int i = 0; i < nodes.size(); i++) {
            DepNode node = nodes.get(i);
            log.debug("node: " + node.getName() + " count: " + node.getDependencies().size());
            List<Integer> depslst = new ArrayList<Integer>();
            output = "";
            for (Iterator<String> iter = node.getDependencies().iterator(); iter.hasNext(); ) {
                String depName = iter.next();
                output += " dnode: " + depName;
                // Only names registered by putNode become edges. A node naming itself is dropped.
                // An unregistered name is stored once however many nodes mention it.
                if (nodeNumbers.containsKey(depName)) {
                    output += " dnode number: " + nodeNumbers.get(depName);
                    if (!depName.equals(node.getName())) {
                        depslst.add(nodeNumbers.get(depName));
                    }
                } else if (!unknownNodes.containsKey(depName)) {
                    output += "unknown node: " + depName;
                    unknownNodes.put(depName, depName);
                }
            }
            if (output.length() > 0) {
                log.debug(output);
            }

            log.debug("node real size: " + depslst.size() + " ");
            int deps[];
            if (depslst.size() == 0) {
                deps = new int[0];
            } else {
                deps = new int[depslst.size()];
            }
            int count = 0;
            output = "";
            for (Iterator<Integer> iter = depslst.iterator(); iter.hasNext(); ) {
                Integer num = iter.next();
                output = output + num + ",";
                deps[count] = num;
                count++;
            }
            if (output.length() > 0) {
                log.debug(output);
            }

            g.setEdges(i, deps);
        }

        log.debug(g);

        // Example: A (0) depends on B (1), so out[0]={1}; dependency() returns groups [1] then
        // [0], and lst holds B before A.
        int[][] groups = g.dependency();
        output = "";
        for (int i = 0; i < groups.length; i++) {
            output = "[";
            for (int j = 0; j < groups[i].length; j++) {
                output += groups[i][j] + ",";
                lst.add(nodes.get(groups[i][j]));
            }
            output += "]\n";
            log.info(output);
        }
        // Unknown names are warned about on every call, one line each after the count.
        log.warn("Unknown classes: " + unknownNodes.size());
        for (Iterator<String> iter = unknownNodes.values().iterator(); iter.hasNext(); ) {
            log.warn("Unknown class: " + iter.next());
        }
        log.debug("Known classes: " + lst.size());
        return lst;
    }

    public Map<String, String> getUnknownNodes() {
        return unknownNodes;
    }
}
