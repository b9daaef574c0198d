package com.valtano.transform.external;

import com.valtano.base.ImportExportContentHandler;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.util.FileUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javax.xml.transform.stream.StreamSource;

import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Each run polls the input directory once, sends every file newer than the last seen modification
 * time to processDpStruct, then sleeps for the polling interval.
 */
public class DirectoryPollingMapRuntimeImpl extends MapRuntimeImpl {

    private static final Log _log = LoggerSupport.makeLogger();

    // The file to lock against so mutliple processes don't run in the same
    // directory
    protected static final String LOCK_FILE_NAME = ".osdtLock";

    // The map node as a DirectoryPollingMapNodeImpl
    protected DirectoryPollingMapNodeImpl _dpMap;

    // The last modified time of the youngest file in the directory
    protected long _lastModTime;

    // The File for the directory we are polling
    protected File _pollDir;

    // Invoked for each file found in the directory
    protected LastModFilter _lastModFilter;

    // Lock struct used to prevent multiple access to the input directory
    protected FileLock _lock;

    // Lock struct used to prevent multiple access to the input directory
    protected RandomAccessFile _lockFileAccess;

    // Lock struct used to prevent multiple access to the input directory
    protected File _lockFile;

    // Currently running map runtime if any
    protected MapExecutionContext _currentExecutionContext;

    public DirectoryPollingMapRuntimeImpl(
            RuntimeEngineInternal runtime,
            MapNode map) {
        super(runtime, map);
        _dpMap = (DirectoryPollingMapNodeImpl)map;
    }

    protected void validateSubclass(MapExecutionContextInternal ec) {
        super.validateSubclass(ec);

        if (_dpMap.getInputDir() == null) {
            ec.getExecutionStatusInternal()
                    .addItem(ExecutionStatus.FATAL,
                            2001, null);
            return;
        }

        _pollDir = new File(_dpMap.getInputDir());
        if (!_pollDir.isDirectory()) {
            StatusItemInternal re = ec.getExecutionStatusInternal()
                    .addItem(ExecutionStatus.FATAL,
                            2000);
            re.setText(_dpMap.getInputDir());
            return;
        }

        // Try to get a lock on the input directory
        try {
            // Use a random access file and find a lock on it
            _lockFile = new File(_dpMap.getInputDir() + File.separator
                    + LOCK_FILE_NAME);
            _lockFileAccess = new RandomAccessFile(_lockFile, "rw");
            FileChannel channel = _lockFileAccess.getChannel();
            _lock = channel.tryLock();
            if (_lock == null) {
                StatusItemInternal re = ec.getExecutionStatusInternal()
                        .addItem(ExecutionStatus.FATAL,
                                2002);
                re.setText(_dpMap.getInputDir());
                return;
            }
        } catch (Exception ex) {
            StatusItemInternal re = (StatusItemInternal)ec
                    .getExecutionStatusInternal()
                    .addItem(ExecutionStatus.FATAL,
                            306, ex);
            re.setText(Messages.DirectoryPollingMapRuntimeImpl_GettingLockFor
                    + _dpMap.getInputDir());
            return;
        }

        // Created only after all checks pass, so runSubclass relies on validation having
        // succeeded.
        _lastModFilter = new LastModFilter();
    }

    class LastModFilter implements FileFilter {

        public boolean accept(File file) {
            if (_log.isDebugEnabled()) {
                _log.debug("file: " + file + " lastMod: " + file.lastModified()
                        + " check time: " + _lastModTime);
            }
            // Strictly greater: a file whose time equals the newest one seen is skipped, as is any
            // file written later with an older timestamp.
            if (file.lastModified() > _lastModTime) {
                return true;
            }
            return false;
        }
    }

    /**
     * Poll the input directory for new files once.
     */
    protected void runSubclass(MapExecutionContextInternal ec) {
        super.runSubclass(ec);

        if (ec.isAsync()) {
            // Change thread name to be easier to debug
            Thread.currentThread().setName("DirectoryPolling");
        }

        // Make sure that only 1 context is running at any one time
        synchronized (this) {
            if (_currentExecutionContext == null) {
                _currentExecutionContext = ec;
            } else {
                // Another context in use - this should not happen
                // because we have a lock on the directory, but we will check it
                // anyway
                if (_currentExecutionContext != ec) {
                    StatusItemInternal re = ec.getExecutionStatusInternal()
                            .addItem(ExecutionStatus.FATAL,
                                    2002);
                    re.setText(_dpMap.getInputDir());
                    return;
                }
            }

            // Go get the directory listing and process each file
            File[] files = _pollDir.listFiles(_lastModFilter);
            for (int i = 0; i < files.length; i++) {
                long fileLastMod = files[i].lastModified();
                // The time advances before the directory and lock-file checks, so those entries
                // still move the cutoff forward.
                if (fileLastMod > _lastModTime) {
                    // Good assurance that we set to the youngest file
                    _lastModTime = fileLastMod;
                }

                if (files[i].isDirectory()) {
                    continue;
                }

                // Skip the lock file
                if (files[i].getName().equals(LOCK_FILE_NAME)) {
                    continue;
                }

                DirectoryPollingStruct dpStruct = new DirectoryPollingStruct();
                dpStruct.setLastModTime(fileLastMod);
                try {
                    // The canonical path gives a stable absolute name used later to open and move
                    // the file.
                    dpStruct.setFileName(files[i].getCanonicalPath());
                } catch (IOException e1) {
                    // Log and skip the file
                    _log.error(Messages.DirectoryPollingMapRuntimeImpl_ExceptionGettingPathFor
                            + files[i]
                            +  Messages.DirectoryPollingMapRuntimeImpl_skippingFile,
                            e1);
                    continue;
                }
                dpStruct.setStreamSource(new StreamSource(files[i]));

                if (_log.isDebugEnabled()) {
                    _log.debug("Found file: " + dpStruct);
                }

                processDpStruct(ec, dpStruct);
            }
        }

        // Pause the polling interval time before we do the polling again
        try {
            if (_log.isDebugEnabled()) {
                _log.debug(this + " waiting for polling interval: "
                        + _dpMap._pollingInterval);
            }

            // The sleep is outside the synchronized block so a waiting context is not held up for
            // the interval.
            Thread.sleep(_dpMap.getPollingInterval());
        } catch (InterruptedException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("interrupted");
            }
            // We were interrupted to stop
            return;
        }
    }

    protected void processDpStruct(
            MapExecutionContextInternal ec,
            DirectoryPollingStruct dpStruct) {
        // So we send the contents to the input SAX events
        ContentHandler ch = new MapOutputContentHandler(ec, this);
        try {
            ch.startDocument();
            ImportExportContentHandler.exportToContentHandler(ec.getRuntime(),
                    ch,
                    dpStruct);
            ch.endDocument();
        } catch (IOException e) {
            Util.impossible(e);
        } catch (SAXException e) {
            Util.impossible(e);
        }
    }

    /**
     * The map is no longer running - release the lock on the input directory.
     */
    protected void terminated(MapExecutionContextInternal ec) {
        // Release the lock on the directory
        try {
            // A null lock means validation never obtained it, so there is nothing to release; the
            // early return also skips super.terminated.
            if (_lock == null) {
                return;
            }
            _lock.release();
            _lockFileAccess.close();
            // Try to get rid of it if we can but it does not matter if we cannot
            FileUtils.deleteFile(_lockFile);
        } catch (IOException e) {
            _log.error(Messages.DirectoryPollingMapRuntimeImpl_ErrorWhenReleasingLockFileFor
                    + this,
                    e);
        }
        super.terminated(ec);
    }

}
