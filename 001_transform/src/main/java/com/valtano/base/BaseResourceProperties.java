package com.valtano.base;

import org.eclipse.core.runtime.QualifiedName;

/**
 * The properties of projects, folders and files that every application keeps (see
 * {@link ProjectProperties}).
 */
public class BaseResourceProperties
{
    public static final String QUALIFIER = "com.valtano.base";

    /** Position of a folder or file among its siblings, as a decimal string. */
    public static final QualifiedName ORDER   = new QualifiedName(QUALIFIER, "order");

    /** Of a project: the version of the form of its property file. */
    public static final QualifiedName VERSION = new QualifiedName(QUALIFIER, "version");

    /** Of a project: the folder (project relative) that holds the object folders, if any. */
    public static final QualifiedName ROOT    = new QualifiedName(QUALIFIER, "root");

    /**
     * Every property defined here; a property added above belongs in this list as well.
     */
    public static final QualifiedName[] ALL = { ORDER, VERSION, ROOT };

    /**
     * Only constants; subclasses and classes of this package can make one, other classes can not.
     */
    protected BaseResourceProperties()
    {
    }
}
