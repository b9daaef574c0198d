package org.talend.transform.runtime.api;

/**
 * The engine that finds and runs the maps and structures of the projects in its workspace. It is
 * obtained from RuntimeFactory.createRuntime() and given back with close().
 */
public interface RuntimeEngine
{
    /**
     * @param path the map, relative to the Maps folder of the current project, or a full path
     *          starting with "/" and the project
     * @return the map ready to be prepared and run
     * @throws IllegalArgumentException if the map is not found
     */
    public MapRuntime getMapRuntime(String path);

    /**
     * @param structName the structure
     * @param sourceRep the representation the documents are read in
     * @param resultRep the representation the documents are written in
     * @return the converter between the two representations
     */
    public StructRuntime getStructRuntime(String structName, String sourceRep,
        String resultRep);

    /**
     * @return a new execution context, with an empty execution status
     */
    public MapExecutionContext getMapExecutionContext();

    /**
     * @return the version of the runtime
     */
    public String getVersion();

    /**
     * Gives the engine back; a shared engine is shut down when its last user closes it.
     */
    public void close();
}
