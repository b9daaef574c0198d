package com.valtano.transform.rep.delimited;

import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

/**
 * The container for keeping track of subordinate elements that appear on a row, used only during execution time.
 * 
 */
public class DelimitedElemNodeExecutionTime
{
    private static final Log _log = LoggerSupport
            .makeLogger(DelimitedReader.class);

    // The current loop count
    int                      _currentLoopCount;

    // The number of times this loop should be performed
    int                      _overrideLoopCount = -1;

    /**
     * Size of the element measured during this run.
     */
    int                      _currentSize;

}
