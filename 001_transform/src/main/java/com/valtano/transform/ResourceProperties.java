package com.valtano.transform;

import com.valtano.base.BaseResourceProperties;

import org.eclipse.core.runtime.QualifiedName;

/**
 * The persistent properties that the transform runtime keeps on project resources (in the
 * project properties file), on top of the base ones.
 */
public interface ResourceProperties
{
    /**
     * All keys below share this qualifier. Changing it would leave properties saved under the old
     * qualifier unreachable, since a QualifiedName matches on qualifier and local name.
     */
    public static final String        QUALIFIER      = "com.valtano.transform"; //$NON-NLS-1$

    /**
     * On a document file: the type number of the rep used to read it, as a decimal string.
     */
    public static final QualifiedName REP_NODE_TYPE  = new QualifiedName(QUALIFIER, "repNodeType"); //$NON-NLS-1$

    /**
     * On a project: the project's own class path entries, joined with ClasspathModel.DELIM.
     */
    public static final QualifiedName JAVA_CLASSPATH = new QualifiedName(QUALIFIER, "javaClasspath"); //$NON-NLS-1$

    /**
     * Every property that is saved with the project.
     */
    public static final QualifiedName ALL[]          = new QualifiedName[] {
        BaseResourceProperties.VERSION, BaseResourceProperties.ROOT, BaseResourceProperties.ORDER,
        REP_NODE_TYPE, JAVA_CLASSPATH                   };
}
