/*
 * Runs one named map from the command line. setupOptions registers the flags, and
 * processCommandLine reads them from _cl and prepares the map through the engine. It then runs the
 * map as a long-lived server or feeds each input file to executeMap. executeMap binds source,
 * properties and result to one shared execution context and runs the map the requested number of
 * times, printing timing and non-OK statuses. Output goes to a file, to a StringWriter printed at
 * the end, or nowhere, and main exits with the status left by processing.
 */
package com.valtano.transform;

import com.valtano.base.Environment;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.cli.Option;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;

/**
 * This provides a command line interface for running a map.
 * 
 */
public class CommandLineRuntime extends TransformCommandLine implements IApplication {

    private static final Log _log = LoggerSupport.makeLogger();

    // Name of options
    public static final String OPT_MAP = "map";

    public static final String OPT_IN_FILE = "infile";

    public static final String OPT_IN_ELEM = "inelemfile";

    public static final String OPT_OUT_FILE = "outfile";

    public static final String OPT_OUT_ELEM = "outelemfile";

    /**
     * Repeat count. It must parse as an int, and 0 or less runs the map no times for each input.
     */
    public static final String OPT_TIMES = "times";

    /**
     * Without this flag, an input path that is a directory is rejected.
     */
    public static final String OPT_IN_ISDIR = "indir";

    /**
     * Only the value indent, in any case, has an effect.
     */
    public static final String OPT_OUT_FORMAT = "outformat";

    public static final String OPT_OUT_STDOUT = "outstdout";

    /**
     * Writes each input's output beside it as its canonical path plus .out.
     */
    public static final String OPT_OUT_AUTO_FILE = "outautofile";

    /**
     * Hides INFO-level statuses while still printing warnings and worse.
     */
    public static final String OPT_NO_INFO_RESULTS = "noinfo";

    /**
     * Server mode validates once and then runs the map asynchronously instead of reading input
     * files.
     */
    public static final String OPT_SERVER = "server";

    /**
     * Must parse as an int; only values above zero change the engine's thread limit.
     */
    public static final String OPT_MAX_THREADS = "maxthreads";

    public static final String OPT_STATS = "stats";

    // The runtime that we use if we run another transformer
    static final int SAXON = 1;

    static final int QIZ = 2;

    static final int QEXO = 3;

    // Output for the transform
    StringWriter _outputWriter;

    // Only set in batch test mode
    public static ExecutionStatus _testEs;

    /**
     * Rebuilt on each processCommandLine call and passed to the context by every executeMap call.
     * It holds at most the indent key.
     */
    Properties _outputProps;

    /**
     * Set from the stats flag and never cleared, so it stays on for the life of the object.
     */
    boolean _stats;

    /**
     * Clears the status kept from the last batch-test run. The field is static, so it is shared by
     * all instances.
     */
    public static void resetTest() {
        _testEs = null;
    }

    public CommandLineRuntime() {
    }

    public CommandLineRuntime(String[] args) {
        process(args);
    }

    @Override
    protected String getProductName() {
        return Messages.CommandLineRuntime_CLRProduct;
    }

    @Override
    protected String getCommandName() {
        return "java -jar tdm-api-<version>.jar -runtime";
    }

    /**
     * Sets the source and properties on ec once, then runs the map countNum times with a fresh
     * result target each pass. Returns the status of the last pass, or null when countNum is 0 or
     * less. A null inputFile sets no source here.
     */
    protected ExecutionStatus executeMap(RuntimeEngine rt, MapRuntime map,
        MapExecutionContextInternal ec, File inputFile, int countNum, boolean noInfoResults,
        String outFileName) throws Exception {
        ExecutionStatus results = null;
        Source source = null;
        // -1 marks that there is no input file, so the byte statistics are skipped.
        long inputFileSize = -1;

        if (inputFile != null) {
            source = new StreamSource(inputFile);
            inputFileSize = inputFile.length();
        }

        if (source != null) {
            ec.setSource(source);
        }

        if (_execProps != null) {
            ec.setExecutionProperties(_execProps);
        }

        ec.setOutputProperties(_outputProps);

        for (int i = 0; i < countNum; i++) {

            long startTime = System.currentTimeMillis();

            // Output, note that the writer needs to be reset
            Result result = null;
            BufferedOutputStream outStream = null;
            // A file target is reopened and truncated on every pass, so the file keeps only the
            // last pass's output.
            if (outFileName != null) {
                outStream =
                    new BufferedOutputStream(new FileOutputStream(new File(outFileName)));
                result = new StreamResult(outStream);
            }
            else if (_outputWriter != null) {
                result = new StreamResult(_outputWriter);
            }
            if (result != null) {
                ec.setResult(result);
            }

            try {
                results = map.run(ec);
            }
            finally {
                // Closing in finally releases the file even when run throws.
                if (outStream != null) {
                    outStream.close();
                }
            }

            // Kept statically so batch tests can read the status after the run.
            if (Environment.isBatchTestMode()) {
                _testEs = results;
            }

            if (_stats) {
                // Example: 2500 ms gives 2.5 s and, for a 5000000-byte input, 2000000 bytes per
                // second. Each line starts with the pass index i, counting from 0.
                long totalMs = System.currentTimeMillis() - startTime;
                float seconds = totalMs / 1000f;
                System.out.println(i + Messages.CommandLineRuntime_ExecutionTime + seconds);
                if (inputFileSize >= 0) {
                    System.out.println(i + Messages.CommandLineRuntime_BytesProcessed
                        + inputFileSize);
                    System.out.println(i + Messages.CommandLineRuntime_BytesSecond
                        + inputFileSize / seconds);
                }
            }

            // IStatus severities rise through OK 0, INFO 1, WARNING 2, ERROR 4 and CANCEL 8. A
            // status is therefore printed whenever it is not OK, and with noinfo only when it is
            // WARNING or worse.
            if (results.getOverallSeverity() > IStatus.OK
                && (!noInfoResults || results.getOverallSeverity() > IStatus.INFO)) {
                System.out.println(results);
            }

            // Don't run again after a severe failure
            if (results.getOverallSeverity() > IStatus.WARNING) {
                // Stops after ERROR or CANCEL, so _timesExecuted does not count the failed pass.
                break;
            }

            _timesExecuted++;
        }

        return results;
    }

    /**
     * Reads every option first, then loads and prepares the map. Only after that does it choose
     * between server mode, a directory of inputs and a single input.
     */
    @Override
    protected void processCommandLine(String[] args) throws Exception {

        if (_log.isInfoEnabled()) {
            _log.info(Messages.CommandLineRuntime_ProcessingCommand + Util.arrayToString(args));
        }

        String inputFileName = null;
        String outFileName = null;
        String mapName = null;
        String countText = null;
        String formatText = null;
        boolean printOutput = false;
        boolean autoOutFile = false;
        boolean noInfoResults = false;
        boolean inputIsDir = false;
        boolean server = false;
        int maxThreads = 0;

        _outputProps = new Properties();

        inputFileName = _cl.getOptionValue(OPT_IN_FILE);
        outFileName = _cl.getOptionValue(OPT_OUT_FILE);
        mapName = _cl.getOptionValue(OPT_MAP);
        if (mapName == null) {
            error(Messages.CommandLineRuntime_MissingMap);
        }

        if (_cl.hasOption(OPT_IN_ISDIR)) {
            inputIsDir = true;
        }

        if (_cl.hasOption(OPT_OUT_STDOUT)) {
            printOutput = true;
        }

        if (_cl.hasOption(OPT_OUT_AUTO_FILE)) {
            autoOutFile = true;
        }

        if (_cl.hasOption(OPT_NO_INFO_RESULTS)) {
            noInfoResults = true;
        }

        if (_cl.hasOption(OPT_STATS)) {
            _stats = true;
        }

        countText = _cl.getOptionValue(OPT_TIMES);
        formatText = _cl.getOptionValue(OPT_OUT_FORMAT);
        // Any format value other than indent leaves the output properties empty.
        if (formatText != null) {
            if (formatText.equalsIgnoreCase("indent")) {
                _outputProps.put(OutputKeys.INDENT, "yes");
            }
        }

        if (_cl.hasOption(OPT_SERVER)) {
            server = true;
        }

        try {
            if (_cl.hasOption(OPT_MAX_THREADS)) {
                // Parsed here so that a bad value is reported by option name. A bad times value
                // instead throws NumberFormatException out of this method from its parse further
                // down.
                maxThreads = Integer.parseInt(_cl.getOptionValue(OPT_MAX_THREADS));
            }
        }
        catch (NumberFormatException e) {
            error(Messages.CommandLineRuntime_NonNumericForThreads + OPT_MAX_THREADS + ": "
                + _cl.getOptionValue(OPT_MAX_THREADS));
        }

        // Create any files that refer to content in the command line
        File inputFile = null;

        if (inputFileName != null) {
            inputFile = new File(inputFileName);
            // A directory given without -indir is reported, and processing ends before any map is
            // loaded.
            if (inputFile.isDirectory() && !inputIsDir) {
                error(Messages.CommandLineRuntime_ISpecifiedFileThatIsDir, false);
                return;
            }
        }

        // Output, note that the writer needs to be reset
        if (outFileName != null || autoOutFile || !printOutput) {
            // Output will not be printed
        }
        else {
            // A capturing writer exists only when output goes to standard output and not to any
            // file.
            _outputWriter = new StringWriter();
        }

        int countNum = 1;
        if (countText != null) {
            // countNum is not range-checked; 0 or a negative number makes executeMap run nothing
            // and return null.
            countNum = Integer.parseInt(countText);
            System.out
                .println(NLS.bind(Messages.CommandLineRuntime_LoopingTimes, Integer.valueOf(countNum)));
        }

        // The cast requires the engine created by createRuntime to be the internal type.
        RuntimeEngineInternal runtime = (RuntimeEngineInternal) _runtime;
        if (maxThreads > 0) {
            runtime.setThreadCountMax(maxThreads);
        }

        long startTime = System.currentTimeMillis();

        MapRuntime map = null;
        try {
            // Loading and preparing are timed together, e.g. 1200 ms prints 1.2 after the prepare
            // message.
            map = runtime.getMapRuntime(mapName);

            map.prepare();
            long totalMs = System.currentTimeMillis() - startTime;
            float seconds = totalMs / 1000f;
            if (_stats) {
                System.out.println(Messages.CommandLineRuntime_MapPrepare + seconds);
            }
        }
        catch (IllegalArgumentException ex) {
            error(ex.getMessage());
        }

        // One context serves every input, so settings made by executeMap for one file are still
        // present for the next.
        MapExecutionContext ec = runtime.getMapExecutionContext();
        processFileList(ec, _fileElems);

        ExecutionStatus results = null;

        if (server) {
            // Log execution and exception messages to the console
            LoggerSupport.logConsole("execution", runtime);
            LoggerSupport.logConsole("exception", runtime);

            // The validation status decides whether to start: anything below ERROR, including
            // WARNING, starts the endless asynchronous run.
            map.validate(ec);
            if (ec.getExecutionStatus().getOverallSeverity() < IStatus.ERROR) {
                map.runAsyncForever(ec);
                // Sleeping 1000000000 ms, about 11.6 days, keeps the main thread alive while the
                // map runs. results stays null, so the summary below is not printed.
                Thread.sleep(1000000000L);
            }
        }
        else {
            // If it is a directory, then process all the files in the directory
            if (inputFile != null && inputFile.isDirectory()) {
                // The file list is taken once, so .out files written during this loop are not
                // picked up. Only the last file's status is kept.
                File[] files = inputFile.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (autoOutFile) {
                        // For example, /data/in/a.xml writes to /data/in/a.xml.out. Without
                        // autoOutFile, every file writes to the same outFileName.
                        outFileName = files[i].getCanonicalPath() + ".out";
                    }
                    results =
                        executeMap(runtime, map, (MapExecutionContextInternal) ec, files[i],
                            countNum, noInfoResults, outFileName);
                }
            }
            else {
                // Only one input file
                if (inputFile != null && autoOutFile) {
                    outFileName = inputFile.getCanonicalPath() + ".out";
                }
                // inputFile may be null here, in which case the map runs without a source set by
                // this class.
                results =
                    executeMap(runtime, map, (MapExecutionContextInternal) ec, inputFile, countNum,
                        noInfoResults, outFileName);
            }
        }

        // No results when nothing was executed
        if (results != null && results.getOverallSeverity() > IStatus.OK
            && (!noInfoResults || results.getOverallSeverity() > IStatus.INFO)) {
            // Uses the same filter as executeMap, so the last status is printed twice when it
            // passes.
            System.out.println(Messages.CommandLineRuntime_Results);
            System.out.println(results.toString());
        }

        // printOutput is always true when the writer exists, so the collected output is printed
        // once all runs finish.
        if (_outputWriter != null) {
            _outputWriter.close();
            String output = _outputWriter.toString();
            if (printOutput) {
                System.out.println(output);
            }
        }
    }

    /**
     * Each option is registered under its short name with no long form. The boolean argument says
     * whether it takes a value, and setArgName labels that value in the usage text.
     */
    @Override
    protected void setupOptions() {
        super.setupOptions();

        Option option = new Option(OPT_MAP, null, true, Messages.CommandLineRuntime_mapPathName);
        option.setArgName("path");
        _options.addOption(option);

        option =
            new Option(OPT_IN_FILE, null, true, Messages.CommandLineRuntime_inputUrlOrFilename);
        option.setArgName("filePath or URL");
        _options.addOption(option);

        option =
            new Option(OPT_OUT_FILE, null, true, Messages.CommandLineRuntime_outputUrlOrFilename);
        option.setArgName("filePath or URL");
        _options.addOption(option);

        option =
            new Option(OPT_TIMES, null, true, Messages.CommandLineRuntime_numberOfTimesExecute);
        option.setArgName("number");
        _options.addOption(option);

        option = new Option(OPT_MAX_THREADS, null, true, Messages.CommandLineRuntime_maxThreads);
        option.setArgName("number");
        _options.addOption(option);

        option = new Option(OPT_SERVER, null, false, Messages.CommandLineRuntime_runAsServer);
        _options.addOption(option);

        option =
            new Option(OPT_IN_ISDIR, null, false, Messages.CommandLineRuntime_inputIsDirectory);
        _options.addOption(option);

        option = new Option(OPT_OUT_FORMAT, null, true, Messages.CommandLineRuntime_outputPretty);
        option.setArgName("format");
        _options.addOption(option);

        option =
            new Option(OPT_OUT_STDOUT, null, false,
                Messages.CommandLineRuntime_ouputToStandardOutput);
        _options.addOption(option);

        option =
            new Option(OPT_OUT_AUTO_FILE, null, false,
                Messages.CommandLineRuntime_outputToInputBasedFilename);
        _options.addOption(option);

        option =
            new Option(OPT_NO_INFO_RESULTS, null, false,
                Messages.CommandLineRuntime_suppressInformationalResults);
        _options.addOption(option);

        option = new Option(OPT_STATS, null, false, Messages.CommandLineRuntime_ShowTiming);
        _options.addOption(option);
    }

    @Override
    protected void createRuntime() {
        createTransformRuntime(0, 10);
    }

    /**
     * The constructor hands the arguments to process, and the exit status left afterwards becomes
     * the process exit code.
     */
    public static void main(String[] args) {
        // handle the arguments; the platform's threads are no daemons, so the program exits
        System.exit(new CommandLineRuntime(args).getExitStatus());
    }
}
