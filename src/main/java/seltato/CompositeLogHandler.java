package seltato;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Distributes published log records to all attached log targets (Logstash
 * and log files).
 */
public class CompositeLogHandler {

    /** Used by derived log targets. */
    protected CompositeLogHandler() {
        super();
    }

    /** The attached log targets. */
    private CompositeLogHandler[] children = new CompositeLogHandler[0];

    /**
     * Initializes this instance with 
     * the given <code>config</code>
     *
     * @param config informs about the folder to use for log files, the log level
     *        and whether to log to Logstash and to files
     * @param aFolder the folder for log-files
     */
    public CompositeLogHandler(LogConfig config, File aFolder) {
        super();
        if (null != config) {
            List<CompositeLogHandler> targets = new ArrayList<CompositeLogHandler>();
            if (null != config.getLogstashUrl()) {
                targets.add(new LogstashHandler(config));
            }
            if (config.isFileLogging()) {
                // Assigned before the status message below, because getFile() reads this field to
                // name the folder.
                fileHandler = new FileLogHandler(config, aFolder);
                targets.add(fileHandler);
            }
            // Built once here and never changed afterwards, so publish and close iterate without
            // locking.
            children = targets.toArray(new CompositeLogHandler[targets.size()]);
            // Write one status message
            LogRecord status = new LogRecord(50,
                            (config.isFileLogging() ? "L" : "Do not l")
                            + "og messages to folder '" + getFile() + " and "
                            + (null != config.getLogstashUrl() ? "" : "Do not ")
                            + "log messages to Logstash. Log level "
                            + config.levelFor(20) + ".",
                            Thread.currentThread().getName());
            // The status line goes straight to standard output in UTF-8, whatever the Logger's
            // console setting.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out,
                                            StandardCharsets.UTF_8), true);
            out.println(Logger.formatRecord(status));
            // Also handed to the targets; FileLogHandler only queues it for its worker thread.
            publish(status);
        }
    }

    /** A banner record written at the top of a new logfile. */
    protected static LogRecord startBanner() {
        return new LogRecord(20, "**************** START LOGGING ****************",
                        Thread.currentThread().getName());
    }

    /** A record stating the Java version. */
    protected static LogRecord javaVersionRecord() {
        return new LogRecord(20,
                        "Java version is " + System.getProperty("java.version")
                        , Thread.currentThread().getName());
    }

    /** @return <code>null</code> if no {@link FileLogHandler} was created at initialization time of this instance */
    public File getFile() {
        // FileLogHandler.getFile() returns its folder, so this is the folder and not a single log
        // file.
        return (fileHandler == null ? null : fileHandler.getFile());
    }

    private FileLogHandler fileHandler;

    /**
     * Publishes <code>aRecord</code> to all currently attached
     * targets for log messages.
     *
     * @param aRecord to log
     */
    protected void publish(LogRecord aRecord) {
        for (CompositeLogHandler target : children) {
            target.publish(aRecord);
        }
    }

    /** Stops each of all attached log targets. */
    protected void close() {
        for (CompositeLogHandler target : children) {
            target.close();
        }
    }

    /**
     * @param rec to check
     * @return <code>true</code> if <code>rec</code> was created on one of the log worker threads
     */
    protected boolean isInternalRecord(LogRecord rec) {
        String name = rec.getThreadName();
        // Relies on the worker thread name prefixes; renaming a worker thread stops its records
        // from being recognised here.
        return name.startsWith("LogstashMgr-")
                        || name.startsWith("LogfileMgr-");
    }

}
