package com.valtano.transform.rep.edi;

import com.valtano.base.PathUtils;
import com.valtano.transform.runtime.DescriptionItemInternal;
import com.valtano.transform.runtime.StatusItemInternal;

/**
 * Handlers for status items
 */
public class EdiStatusHandler
{
    public static void addEdiElementPosition(StatusItemInternal si,
        DescriptionItemInternal nc)
    {
        // Positions are only meaningful while a section is being processed.
        if (si.getExecutionStatus().getSection() == null)
            return;

        String nodePath = nc.getNodePath();
        if (nodePath == null)
            return;

        String nodeName = PathUtils.getLastComponent(nodePath);
        if (nodeName == null)
            return;

        // A component node (starting with C and containing a '-') adds its
        // own position, then its containing element is handled below.

        if (nodeName.startsWith("C") && (nodeName.indexOf('-') >= 0))
        {
            // Assumes the name has at least two characters after the dash; a shorter suffix
            // returns fewer characters or part of the prefix.
            String ediElemNum = nodeName.substring(nodeName.length() - 2,
                nodeName.length());
            si.addDescription(23, ediElemNum, null);

            // Pop this off, and we've got it below.
            nodePath = PathUtils.getParentPath(nodePath);
            nodeName = PathUtils.getLastComponent(nodePath);
        }

        // Only names of 4 or 5 characters, such as "N101", are taken as elements; their last two
        // characters are the element position.
        if (nodeName != null && nodeName.length() >= 4
            && nodeName.length() <= 5)
        {
            // The element position is added only when this node is the reason for the status.
            if (nc.isNodeReason())
            {
                // The last two characters are the element position
                String ediElemNum = nodeName.substring(nodeName.length() - 2,
                    nodeName.length());
                si.addDescription(21, ediElemNum,
                    null);
            }
        }

    }

}
