package com.valtano.base;

import java.io.File;
import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.osgi.util.NLS;

import com.valtano.utillog.Log;

/**
 * The base of a program run from the command line: it reads the options (Apache commons-cli),
 * starts the Equinox platform when it does not run yet (with the workspace of the -data option),
 * makes the runtime, processes the command and reports errors and the exit status.
 * <p>
 * {@link #error(String)} reports a usage error with the help text and ends the command;
 * {@link #error(String, Throwable)} reports a failure and ends the command;
 * {@link #warning(String)} reports and goes on. The exit status of the last command is 0 when it
 * ran, 1 when it failed and 2 for a usage error.
 */
public abstract class BaseCommandLine implements AppRuntime.ErrorHandler
{
    private static final Log _log = LoggerSupport.makeLogger();

    public static final String OPT_HELP    = "help";
    public static final String OPT_LICENSE = "license";
    /** The workspace folder; read here to start the platform, declared by the subclass. */
    public static final String DATA_ARG    = "-data";

    public static final int    EXIT_OK    = 0;
    public static final int    EXIT_ERROR = 1;
    public static final int    EXIT_USAGE = 2;

    protected Options    _options;
    protected CommandLine _cl;
    protected File       _licenseFile;
    protected AppRuntime _runtime;
    protected String     _version;
    /** How often the command's work was done (for example the runs of a map). */
    protected int        _timesExecuted;
    protected int        _exitStatus;

    /** Ends the processing of a command after an error has been reported. */
    public static class CommandLineException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        protected final int _status;

        public CommandLineException(String message, int status, Throwable cause)
        {
            super(message, cause);
            _status = status;
        }

        public int getStatus()
        {
            return _status;
        }
    }

    /** The name of the product, for the help text. */
    protected abstract String getProductName();

    /** How the command is started, for the help text. */
    protected abstract String getCommandName();

    /** Makes the runtime (_runtime). */
    protected abstract void createRuntime();

    /** Does the command's work with the options read (_cl). */
    protected abstract void processCommandLine(String[] args) throws Exception;

    /** Declares the options; subclasses add theirs after calling this. */
    protected void setupOptions()
    {
        Option option = new Option(OPT_HELP, null, false, Messages.BaseCommandLine_Help);
        _options.addOption(option);

        option = new Option(OPT_LICENSE, null, true, Messages.BaseCommandLine_LicenseFile);
        option.setArgName("file");
        _options.addOption(option);
    }

    /**
     * Processes one command: returns the exit status (also kept, see getExitStatus). The
     * platform is started when it does not run; it is shut down at the end when it was started
     * here.
     */
    public int process(String[] args)
    {
        // Null arguments are read as no arguments.
        if (args == null)
        {
            args = new String[0];
        }
        boolean startedHere = false;
        try
        {
            // The options are made anew for each command, so repeated calls of process do not add
            // the same option twice.
            _options = new Options();
            setupOptions();
            try
            {
                _cl = new GnuParser().parse(_options, args);
            }
            catch (ParseException ex)
            {
                // error always throws CommandLineException with status 2, so _cl is never used
                // unset after a parse failure.
                error(ex.getMessage());
            }

            // Help returns before the platform starts, so the finally block has nothing to shut
            // down.
            if (_cl.hasOption(OPT_HELP))
            {
                printHelp();
                _exitStatus = EXIT_OK;
                return _exitStatus;
            }

            if (_cl.hasOption(OPT_LICENSE))
            {
                _licenseFile = new File(_cl.getOptionValue(OPT_LICENSE));
                if (!_licenseFile.isFile())
                {
                    // A missing license file ends the command with status 1 and no help text.
                    error(NLS.bind(Messages.BaseCommandLine_LicenseFileNotFound, _licenseFile),
                        false);
                }
            }

            if (!EquinoxHost.isRunning())
            {
                try
                {
                    EquinoxHost.start(getWorkspace(args));
                    // This is set only after the start succeeded, so the finally block shuts down
                    // only a platform this call started.
                    startedHere = true;
                }
                catch (Exception ex)
                {
                    error(NLS.bind(Messages.BaseCommandLine_CannotStartPlatform, ex), ex);
                }
            }

            // The runtime is kept only while the platform ran before this call. When the platform
            // was started here, closeRuntime clears _runtime, so the next command makes a new one.
            if (_runtime == null)
            {
                createRuntime();
                initialProcessCommandLine(args);
            }
            else
            {
                callProcessCommandLine(args);
            }
            // This is reached only when no error was thrown. Warnings do not change the status.
            _exitStatus = EXIT_OK;
        }
        catch (CommandLineException ex)
        {
            // The status comes from error(): 2 for a usage error, 1 otherwise.
            _exitStatus = ex.getStatus();
        }
        catch (Throwable ex)
        {
            // Any other failure, including an Error, gives status 1 and is logged with its stack
            // trace.
            _exitStatus = EXIT_ERROR;
            System.err.println(Messages.BaseCommandLine_Error + ex);
            _log.error("Command failed", ex);
        }
        finally
        {
            if (startedHere)
            {
                // The runtime is closed before the platform shuts down.
                closeRuntime();
                try
                {
                    EquinoxHost.shutdown();
                }
                catch (Exception ex)
                {
                    _log.error("Shutting down the platform", ex);
                }
            }
        }
        return _exitStatus;
    }

    /** The workspace folder: the -data argument, else "workspace" in the current folder. */
    protected File getWorkspace(String[] args)
    {
        // The loop stops one before the end, so a trailing "-data" with no value is ignored and
        // the default is used. {"-data", "ws"} gives the folder "ws". The raw arguments are
        // scanned because the platform starts before the subclass reads its options.
        for (int i = 0; i < args.length - 1; i++)
        {
            if (args[i].equals(DATA_ARG))
            {
                return new File(args[i + 1]);
            }
        }
        return new File(System.getProperty("user.dir"), "workspace");
    }

    /** The first command processed with a new runtime. */
    protected void initialProcessCommandLine(String[] args) throws Exception
    {
        processCommandLine(args);
    }

    /** A later command, with the runtime of an earlier one. */
    protected void callProcessCommandLine(String[] args) throws Exception
    {
        processCommandLine(args);
    }

    protected void closeRuntime()
    {
        if (_runtime != null)
        {
            try
            {
                _runtime.close();
            }
            catch (RuntimeException ex)
            {
                _log.error("Closing the runtime", ex);
            }
            // The runtime is cleared even when closing failed, so it is never closed twice or
            // reused.
            _runtime = null;
        }
    }

    public AppRuntime getRuntime()
    {
        return _runtime;
    }

    public int getExitStatus()
    {
        return _exitStatus;
    }

    public int getTimesExecuted()
    {
        return _timesExecuted;
    }

    // ------------------------------------------------------------------ help, errors

    public void printHelp()
    {
        // The writer is flushed, not closed, because closing it would close System.out.
        PrintWriter pw = new PrintWriter(System.out);
        String header = getProductName() + (_version != null ? " " + Messages.BaseCommandLine_Version
            + " " + _version : "");
        pw.println(header);
        new HelpFormatter().printHelp(pw, HelpFormatter.DEFAULT_WIDTH, getCommandName(), null,
            _options, HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null, true);
        pw.flush();
    }

    /** A usage error: reported with the help text; the command ends. */
    protected void error(String message)
    {
        error(message, true);
    }

    /** An error, with or without the help text; the command ends. */
    protected void error(String message, boolean showHelp)
    {
        System.err.println(Messages.BaseCommandLine_Error + message);
        // _options is null before the first process call, and there is no help to print then.
        if (showHelp && _options != null)
        {
            printHelp();
        }
        throw new CommandLineException(message, showHelp ? EXIT_USAGE : EXIT_ERROR, null);
    }

    /** A failure with its cause; the command ends. */
    protected void error(String message, Throwable ex)
    {
        System.err.println(Messages.BaseCommandLine_Error + message
            + (ex != null && ex.getMessage() != null ? ": " + ex.getMessage() : ""));
        _log.error(message, ex);
        throw new CommandLineException(message, EXIT_ERROR, ex);
    }

    protected void warning(String message)
    {
        warning(message, null);
    }

    protected void warning(String message, Throwable ex)
    {
        System.err.println(Messages.BaseCommandLine_Warning + message
            + (ex != null && ex.getMessage() != null ? ": " + ex.getMessage() : ""));
        // The message is always printed, but it is logged only when there is a cause.
        if (ex != null)
        {
            _log.warn(message, ex);
        }
    }

    /** Errors of the runtime (it has no editor) are written to the error stream. */
    public void showError(String message, Throwable ex)
    {
        System.err.println(Messages.BaseCommandLine_Error + message
            + (ex != null && ex.getMessage() != null ? ": " + ex.getMessage() : ""));
        if (ex != null)
        {
            _log.error(message, ex);
        }
    }
}
