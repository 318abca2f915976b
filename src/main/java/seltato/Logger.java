package seltato;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>A super-simple logging engine.</p>
 */
public class Logger {

    private PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);

    private boolean echoToConsole = true;

    private CompositeLogHandler handler = null;

    /**
     * Lower numbers are more severe. A record is logged when its level is at most this value, so
     * 20 passes 0, 10 and 20 but drops 40, 50 and 60.
     */
    private int level = 20;

    private LogConfig config = null;

    /**
     * The singleton instance of this class. Initialized after logging has started and
     * reset after this instance has been closed.
     */
    private volatile static Logger instance = null;

    /**
     * @return the currently running singleton instance of the <code>Logger</code>
     */
    public static synchronized Logger getInstance() {
        if (null == instance) {
            System.out.println("Automatically creating a log object.");
            // Without a config the handler has no targets, so this Logger logs to the console
            // only.
            instance = new Logger(null, null, 20);
        }
        return instance;
    }

    /**
     * Initializes the logging system with the given <code>config</code> and
     * closes a previously running instance.
     *
     * @param config
     *            informs about the folder to use for log files, the log level
     *            and whether to log to the console, too
     * @param aFolder
     *            the folder for log-files
     * @param logLevel
     *            handed to the config to determine the log level; ignored
     *            without a config
     */
    public Logger(LogConfig config, File aFolder, int logLevel) {
        super();
        this.config = config;
        // adjust values before combining them with arguments
        applyConfig(this.config, logLevel);
        // Now it is save to start logging
        handler = new CompositeLogHandler(this.config, aFolder);

        synchronized (getClass()) {
            if (null != instance) {
                Logger current = instance;
                // Goes through getInstance(), still the old instance, so this message lands in the
                // old log before it closes.
                Logger.logInfo("Closing this log object, because a new log object is being started.");
                // close() clears the instance field; the next line sets it to this Logger.
                current.close();
            }
            instance = this;
        }
    }

    /**
     * Configures the log level and console echo from <code>aConfig</code>.
     *
     * @param aConfig
     *            the configuration, may be <code>null</code>
     * @param alevel
     *            handed to <code>aConfig</code> to determine the log level
     */
    private final void applyConfig(LogConfig aConfig, int alevel) {
        if (null != aConfig) {
            level = aConfig.levelFor(alevel);
            echoToConsole = aConfig.isEchoToConsole();
        }
    }

    /**
     * Formats a Date using the pattern "dd.MM.yyyy HH:mm:ss:SSS". Falls back
     * to {@link Date#toString()} if formatting fails.
     *
     * @param aDate
     *            to format
     * @return the formatted date
     */
    protected static String formatDate(Date aDate) {
        try {
            return (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS")).format(aDate);
        } catch (Exception ex) {
            log("SimpleDateFormat: " + ex.getMessage(), 0);
            return aDate.toString();
        }
    }

    /**
     * Hook for publishing <code>aRecord</code> to further targets; does
     * nothing here. Override this method in a derived class in order to add
     * new ways of publishing log records.
     *
     * @param aRecord
     *            to publish
     */
    protected void publish(LogRecord aRecord) {
        // override this in a derived class in order to
        // add new ways of publishing log records
    }

    /**
     * Logs <code>message</code> at the given <code>level</code>.
     *
     * @param message
     *            to log
     * @param level
     *            at which to log
     */
    public static void log(String message, int level) {
        // Every static log call goes to the current singleton and creates one if none exists.
        getInstance().logAt(message, level);
    }

    /**
     * Logs <code>aMessage</code> at log level 20.
     *
     * @param aMessage
     *            to log
     */
    public static void logMessage(String aMessage) {
        getInstance().logAt(aMessage, 20);
    }

    /**
     * Logs <code>aMessage</code> followed by the version as "error level" at log level 0.
     *
     * @param aMessage
     *            to log
     */
    public static void logErrorWithVersion(String aMessage) {
        // Level 0 gets the "ERROR: " prefix in formatRecord.
        getInstance().logAt(appendVersion(aMessage), 0);
    }

    /**
     * Logs <code>aMessage</code> as "warning level" at log level 10.
     *
     * @param aMessage
     *            to log
     */
    public static void logWarning(String aMessage) {
        getInstance().logAt(aMessage, 10);
    }

    /**
     * Logs <code>aMessage</code> at log level 20, which is what
     * {@link #logMessage(String)} does also.
     *
     * @param aMessage
     *            to log
     */
    public static void logInfo(String aMessage) {
        getInstance().logAt(aMessage, 20);
    }

    /**
     * Logs <code>aMessage</code> at log level 40.
     *
     * @param aMessage
     *            to log
     */
    public static void logError(String aMessage) {
        getInstance().logAt(aMessage, 40);
    }

    /**
     * Logs <code>aMessage</code> at log level 50.
     *
     * @param aMessage
     *            to log
     */
    public static void logCritical(String aMessage) {
        getInstance().logAt(aMessage, 50);
    }

    /**
     * Logs <code>aMessage</code> at log level 60.
     *
     * @param aMessage
     *            to log
     */
    public static void logTrace(String aMessage) {
        getInstance().logAt(aMessage, 60);
    }

    /**
     * Appends this artifact's version to <code>aMessage</code>.
     *
     * @param aMessage
     *            to extend
     *
     * @return <code>aMessage</code>, followed by " (Version <i>version</i>)"
     */
    protected static String appendVersion(String aMessage) {
        return aMessage + " (Version " + AbstractVersionInfo.getVersion() + ")";
    }

    /**
     * Logs <code>aMessage</code> at log level <code>someLevel</code> via
     * {@link #publishIfEnabled(LogRecord, int) publishIfEnabled} if
     * <code>someLevel</code> is smaller than or equal to <code>level</code>.
     *
     * @param aMessage
     *            to log
     * @param someLevel
     *            at which to log
     *
     * @return the formatted message, or <code>null</code> if it was not logged
     */
    public String logAt(String aMessage, int someLevel) {
        String formatted = null;
        // Checked again in publishIfEnabled, because that method is public and can be called
        // directly.
        if (someLevel <= level) {
            LogRecord record = new LogRecord(someLevel, aMessage, Thread.currentThread().getName());
            // The hook runs before console and handler output, for every record that passes the
            // level.
            publish(record);
            formatted = publishIfEnabled(record, someLevel);
        }
        return formatted;
    }

    public String publishIfEnabled(final LogRecord aRecord, int someLevel) {
        String formatted = null;
        if (someLevel <= level) {
            formatted = formatRecord(aRecord);
            // records from the log worker threads are not echoed to the console
            if (this.echoToConsole && (null == handler || !handler.isInternalRecord(aRecord))) {
                out.println(formatted);
            }
            if (null != handler) {
                // Fans out to the targets; FileLogHandler only queues the record, so file writing
                // happens later on its worker thread.
                handler.publish(aRecord);
            }
        }
        return formatted;
    }

    /**
     * Formats <code>record</code> as date, thread name, an optional level
     * prefix and the sanitized message.
     *
     * @param record
     *            the record to format
     *
     * @return the formatted string for printing to the console or to a file
     */
    protected static String formatRecord(final LogRecord record) {
        StringBuilder result = new StringBuilder(formatDate(record.getDate())).append(" ")
                        .append(record.getThreadName()).append(": ");
        // add a prefix label, so we can easily see which of the
        // messages is an error or warning
        if (!record.isPlain()) {
            // Only levels 0 and 10 get a prefix, and plain records never do.
            switch (record.getLogLevel()) {
                case 0:
                    result.append("ERROR: ");
                    break;
                case 10:
                    result.append("WARNING: ");
                    break;
                default:
                    // ignored
            }
        }
        result.append(StringUtil.sanitize(record.getMessage()));
        return result.toString();
    }

    /**
     * Logs a throwable with its stack trace.
     *
     * @param aThrowable
     *            the throwable to log
     */
    public static void logThrowable(Throwable aThrowable) {
        CharArrayWriter writer = new CharArrayWriter();
        aThrowable.printStackTrace(new PrintWriter(writer));
        if (aThrowable instanceof LogException) {
            // Details sit between the throwable text and its stack trace. Both branches log at
            // level 20, not as errors.
            logMessage(aThrowable + "\n" + ((LogException)aThrowable).getDetails() + "\n"
                            + writer.toString());
        } else {
            logMessage(aThrowable + " " + writer.toString());
        }
    }

    /**
     * Logs a message with the stack trace of a throwable.
     *
     * @param aThrowable
     *            the throwable whose stack trace is logged
     * @param aMessage
     *            the message to associate with the throwable
     */
    public static void logThrowableWithMessage(Throwable aThrowable, String aMessage) {
        CharArrayWriter writer = new CharArrayWriter();
        aThrowable.printStackTrace(new PrintWriter(writer));
        if (aThrowable instanceof LogException) {
            logMessage(aMessage + "\n" + ((LogException)aThrowable).getDetails() + "\n"
                            + writer.toString());
        } else {
            logMessage(aMessage + " " + writer.toString());
        }
    }

    /**
     * Stops the logging to a file or to Logstash and releases the singleton
     * instance.
     */
    public void close() {
        if (handler != null) {
            handler.close();
        }
        // After this, logAt still prints to the console if echo is on, but nothing reaches the
        // targets.
        handler = null;
        config = null;
        synchronized (getClass()) {
            // The next static log call then creates a new console-only Logger.
            instance = null;
        }
    }

    /**
     * Closes and releases this class' singleton instance.
     */
    public synchronized static void shutdown() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
    }

}
