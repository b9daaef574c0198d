package com.valtano.transform.report;

import com.valtano.transform.TransformMainNode;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;

/**
 * A report: an XSLT stylesheet kept as a transform file, run over a node tree or, through a
 * report map, over the input of a map.
 */
public interface ReportNode extends TransformMainNode
{
    /**
     * @return the stylesheet text
     */
    public String getReportString() throws IOException, CoreException;
}
