package com.valtano.transform.importing;

/**
 * An importer that reads its definitions from an outside resource (for example a SAP system)
 * reached through a connection URL, rather than from a file: the resource name says what to
 * fetch, and the structs made go into the directory path.
 */
public interface ResourceImporter
{
    public String getConnectionUrl();

    public void setConnectionUrl(String connectionUrl);

    /**
     * @return the name of what is fetched from the resource (for example an IDoc type)
     */
    public String getResourceName();

    public void setResourceName(String resourceName);

    /**
     * Sets the folder (project relative) where the structs are made.
     */
    public void setDirPath(String dirPath);
}
