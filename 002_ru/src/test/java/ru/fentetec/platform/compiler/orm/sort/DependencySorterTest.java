/*
 * Builds DepNode graphs by class name and checks DependencySorter.sort: each node follows its
 * known dependencies, names without a node are collected in getUnknownNodes instead of failing the
 * sort, and a cycle still keeps all of its nodes.
 */
package ru.fentetec.platform.compiler.orm.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The compile order of generated sources: a class comes after the classes it depends on; names
 * that are not nodes are reported as unknown and do not stop the sort.
 */
public class DependencySorterTest {

    private static DepNode node(String name, String... deps) {
        // The second argument is the source path taken from the name, e.g. p.Account becomes
        // p/Account.java.
        DepNode n = new DepNode(name, name.replace('.', '/') + ".java");
        for (String d : deps) {
            n.addDependency(d);
        }
        return n;
    }

    private static List<String> names(List<DepNode> nodes) {
        List<String> res = new ArrayList<String>();
        for (DepNode n : nodes) {
            res.add(n.getName());
        }
        return res;
    }

    @Test
    public void dependenciesComeFirstAndUnknownNamesAreReported() {
        DependencySorter sorter = new DependencySorter();
        // java.lang.String has no node, so it is the one unknown name; the other three
        // dependencies are nodes.
        sorter.putNode(node("p.Account", "p.Client", "p.Currency", "java.lang.String"));
        sorter.putNode(node("p.Client", "p.Address"));
        sorter.putNode(node("p.Address"));
        sorter.putNode(node("p.Currency"));

        // Only relative order is asserted, since Currency and the Address, Client chain can
        // interleave in more than one valid order.
        List<String> order = names(sorter.sort());

        assertEquals(4, order.size());
        assertTrue(order.indexOf("p.Address") < order.indexOf("p.Client"));
        assertTrue(order.indexOf("p.Client") < order.indexOf("p.Account"));
        assertTrue(order.indexOf("p.Currency") < order.indexOf("p.Account"));
        assertEquals(1, sorter.getUnknownNodes().size());
        assertTrue(sorter.getUnknownNodes().containsKey("java.lang.String"));
    }

    @Test
    public void mutuallyDependentClassesAreAllKept() {
        DependencySorter sorter = new DependencySorter();
        sorter.putNode(node("p.Order", "p.Line"));
        sorter.putNode(node("p.Line", "p.Order", "p.Product"));
        sorter.putNode(node("p.Product"));

        List<String> order = names(sorter.sort());

        // Order and Line depend on each other. Both stay in the result, and only their order
        // against Product is asserted.
        assertEquals(3, order.size());
        assertTrue(order.indexOf("p.Product") < order.indexOf("p.Line"));
        assertTrue(order.indexOf("p.Product") < order.indexOf("p.Order"));
    }
}
