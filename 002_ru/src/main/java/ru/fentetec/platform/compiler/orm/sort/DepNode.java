package ru.fentetec.platform.compiler.orm.sort;

import java.util.ArrayList;
import java.util.List;

/**
 * DepNode
 * узел графа зависимостей: имя (полное имя класса), свойство (путь к файлу исходника)
 * и имена узлов, от которых он зависит
 */
public class DepNode {

    private final String name;
    private final String property1;
    private final List<String> dependencies = new ArrayList<String>();

    public DepNode(String name, String property1) {
        this.name = name;
        this.property1 = property1;
    }

    public String getName() {
        return name;
    }

    public String getProperty1() {
        return property1;
    }

    /**
     * Returns the live list, so additions made through it bypass the checks in addDependency.
     */
    public List<String> getDependencies() {
        return dependencies;
    }

    /**
     * Имя добавляется один раз; пустые имена и ссылка на себя не добавляются.
     */
    public void addDependency(String depName) {
        // contains is a linear scan, so adding n names costs O(n²); names keep the order they were
        // first added in.
        if (depName != null && !depName.isEmpty() && !depName.equals(name) && !dependencies.contains(depName)) {
            dependencies.add(depName);
        }
    }

    @Override
    public String toString() {
        return name + " -> " + dependencies;
    }
}
