package com.valtano.transform.external;

import com.valtano.base.ImportExportContext;
import com.valtano.base.ImportExportObjectImpl;

import java.io.IOException;

import javax.xml.transform.stream.StreamSource;

/**
 * One file found by a directory polling map: its full path and its last modification time. This
 * is what the polling map sends to its input (as an element directoryPolling with the properties
 * fileName and lastModTime); the stream source reads the file itself.
 */
public class DirectoryPollingStruct extends ImportExportObjectImpl
{
    // The canonical path of the file
    protected String       _fileName;

    protected long         _lastModTime;

    /**
     * Not exported; doExport writes only the name and the time.
     */
    protected StreamSource _streamSource;

    public DirectoryPollingStruct()
    {
    }

    public void setFileName(String fileName)
    {
        _fileName = fileName;
    }

    public void setLastModTime(long lastModTime)
    {
        _lastModTime = lastModTime;
    }

    public void setStreamSource(StreamSource streamSource)
    {
        _streamSource = streamSource;
    }

    public String getName()
    {
        // The element name under which fileName and lastModTime are exported to the map's input.
        return "directoryPolling"; //$NON-NLS-1$
    }

    public void doExport(ImportExportContext context) throws IOException
    {
        // Only the path and the time go out; the stream source is left for the input to read the
        // file through.
        context.exportPropString(_fileName, "fileName"); //$NON-NLS-1$
        context.exportPropLong(_lastModTime, "lastModTime"); //$NON-NLS-1$
    }

    public String toString()
    {
        // For example "/in/a.xml (0)" for a file whose modification time is 0.
        return _fileName + " (" + _lastModTime + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
