package org.talend.transform.runtime.api;

/**
 * Names of the repository folders of a project, one for each kind of object.
 */
public class ObjectTypes
{
    /**
     * These are folder names, not identifiers; some contain spaces, such as "Map Sets".
     */
    public static final String STRUCTURES = "Structures";

    public static final String MAPS = "Maps";

    public static final String MAP_SETS = "Map Sets";

    public static final String NAMESPACE_CONTAINERS = "Namespace Containers";

    public static final String DATABASES = "Databases";

    public static final String REPORTS = "Reports";

    public static final String SAMPLE_DATA = "Sample Data";

    public static final String FUNCTIONS = "Functions";

    /**
     * All the folders, in the order they are shown in a project.
     */
    public static final String[] ALL = { STRUCTURES, MAPS, MAP_SETS,
        NAMESPACE_CONTAINERS, DATABASES, REPORTS, SAMPLE_DATA, FUNCTIONS };

    /**
     * Holds only constants, so no instance is ever made.
     */
    private ObjectTypes()
    {
    }
}
