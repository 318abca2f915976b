package seltato;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Thread-based logging to files. The folder and file name are taken from the
 * {@link LogConfig} if given there, else the folder given to the constructor
 * and the file name "log.txt" are used. If
 * {@link LogConfig#isDailyRollover()} is <code>true</code> then a new file is
 * opened when the day changes and the filename is augmented with
 * a date that either only consists of the current day-of-month zero-padded to
 * two digits or consists of yyyyMMdd (iff
 * {@link LogConfig#isFullDateNames()} is true). Optionally the previous file
 * is zipped.
 */
public class FileLogHandler extends CompositeLogHandler implements Runnable {

    /** Line separator appended after each record. */
    private final String lineSeparator = StringUtil.lineSeparator();

    /**
     * New log records are written to this internal structure. The constructor starts an internal thread that pulls
     * messages from here via {@link #dequeue()}.
     */
    private LinkedList<LogRecord> queue = new LinkedList<LogRecord>();

    /**
     * Flag whether to write logs to a file.
     *
     * @see #applyConfig(LogConfig)
     */
    private boolean enabled = false;
    /**
     * Name of the log file.
     *
     * @see #applyConfig(LogConfig)
     */
    private String fileName = "log.txt";

    /**
     * The value of the constructor's folder parameter, overwritten by the configured folder, if present.
     *
     * @see #applyConfig(LogConfig)
     * @see File#File(String)
     */
    private File directory = null;

    private boolean dailyRollover = false;
    private boolean fullDateNames = false;
    private boolean zipOnRollover = false;

    /**
     * When the current file was opened; used to detect a change of day for {@link #dailyRollover}.
     *
     * @see #rotateIfNeeded()
     */
    private Date openedAt = new Date();

    /**
     * Set only by close(); dequeue() still hands out queued records after that, so they are
     * written before the stream closes.
     */
    private volatile boolean stopped = false;

    private File currentFile;
    private OutputStream stream = null;

    /**
     * Its entries are written after the continuation line whenever a file is reopened on rollover.
     */
    private HashMap<String, String> metadata = new HashMap<String, String>();

    private static final String THREAD_WORKER_PREFIX = "LogfileMgr-";

    /**
     * Starts and configures this instance.
     *
     * @param config
     *            for logging, may be <code>null</code>
     * @param aFolder
     *            the folder for log files unless the config gives one
     **/
    public FileLogHandler(LogConfig config, File aFolder) {
        super();
        // Set before applyConfig so that a folder from the config overrides this one.
        directory = aFolder;
        // postpone changes until config is processed
        applyConfig(config);
        // The file is opened before the worker starts, so the stream exists before the first
        // write. When disabled the stream stays null, and run() never writes.
        if (enabled) {
            openFile();
        }
        Thread worker = new Thread(this);
        // The prefix lets isInternalRecord recognise records logged from this thread.
        worker.setName(THREAD_WORKER_PREFIX + ThreadUtil.getThreadId(worker) + ">" + ThreadUtil.getCurrentId());
        // A daemon thread does not keep the JVM alive; records still queued at exit are not
        // written unless close() ran first.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Takes over the settings from <code>config</code>.
     *
     * @param config
     *            the configuration, may be <code>null</code>
     */
    private final void applyConfig(LogConfig config) {
        if (null != config) {
            enabled = config.isFileLogging();
            fileName = config.getFileName();
            String aPath = config.getDirectory();
            if (null != aPath) {
                directory = new File(aPath);
            }
            dailyRollover = config.isDailyRollover();
            fullDateNames = config.isFullDateNames();
            zipOnRollover = config.isZipOnRollover();
        }
    }

    /** @return the internal {@link FileLogHandler#directory} */
    @Override
    public File getFile() {
        return directory;
    }

    /**
     * Opens the current log file, deleting it first if it is not from today. On
     * reopening, a continuation line and the metadata are written first.
     */
    private final void openFile() {
        // closeStream() leaves the field set, so after the first open this is true, which marks a
        // rollover reopen.
        boolean reopen = (stream != null);
        if (dailyRollover) {
            currentFile = computeFileForToday();
            // Reset before writeRecord below; otherwise its rotateIfNeeded call would see the old
            // day and rotate again.
            openedAt = new Date();
        } else {
            currentFile = new File(directory, fileName);
        }
        // A same-named file from another day is removed, e.g. "log07.txt" left over from the 7th
        // of a previous month.
        deleteIfStale(currentFile);
        try {
            // appending parameter
            stream = new FileOutputStream(currentFile.getAbsolutePath(), !reopen);
            if (stream == null) {
                throw new IOException("problems opening logfile " + currentFile.getAbsolutePath());
            }
            if (reopen) { // a re-opening: add continuation line and metadata
                byte[] continued = (Logger.formatDate(new Date())
                                + " continued..."
                                + lineSeparator).getBytes(StandardCharsets.UTF_8)
                ;
                stream.write(continued);
                if (null != getMetadata()) {
                    // The entry with this key, compared ignoring case, is held back in the loop
                    // and written last.
                    String lastKey = "secPKILicence";
                    for (String key : getMetadata().keySet()) {
                        if (!key.equalsIgnoreCase(lastKey)) {
                            String value = getMetadata().get(key);
                            byte[] meta =
                                            (Logger.formatDate(new Date()) + value + lineSeparator)
                            .getBytes(StandardCharsets.UTF_8);
                            ;
                            stream.write(meta);
                        } else {
                            lastKey = key;
                        }
                    }
                    String value = getMetadata().get(lastKey);
                    byte[] voersion = (Logger.formatDate(new Date())
                                    + value
                                    + lineSeparator).getBytes(StandardCharsets.UTF_8)
                    ;
                    // The held-back line is written only if such an entry exists.
                    if (null != value) { // no line without the entry
                        stream.write(voersion);
                    }
                }
            }
            System.out.println("open logfile " + currentFile.getAbsolutePath());
        } catch (IOException ex) {
            /*
             * I/O errors should not prevent the main program
             * from working; file logging is disabled instead.
             */
            enabled = false;
            System.err.println("Problems opening logfile " + currentFile.getAbsolutePath() + ": " + ex.getMessage());
            return;
        }
        // Only the first file gets the banner; rollover files start with the continuation line.
        // Every file gets the Java version.
        if (!reopen) {
            writeRecord(startBanner());
        }
        writeRecord(javaVersionRecord());
    }

    /**
     * @param aFile
     *            delete if it is not from today
     */
    protected void deleteIfStale(File aFile) {
        if (aFile.exists()) {
            Calendar today = Calendar.getInstance();
            today.setTime(new Date());
            Calendar modDate = Calendar.getInstance();
            modDate.setTime(new Date(aFile.lastModified()));
            // The calendar date is compared in the default time zone, against the file's
            // last-modified time.
            boolean sameDay = today.get(Calendar.YEAR) == modDate.get(Calendar.YEAR) &&
                            today.get(Calendar.MONTH) == modDate.get(Calendar.MONTH) &&
                            today.get(Calendar.DAY_OF_MONTH) == modDate.get(Calendar.DAY_OF_MONTH);
            if (!sameDay) {
                aFile.delete();
            }
        }
    }

    /** Queues <code>aRecord</code> for the worker thread. */
    @Override
    protected synchronized void publish(LogRecord aRecord) {
        // Called from any logging thread; notify wakes the single worker waiting in dequeue().
        queue.addLast(aRecord); // for FIFO
        this.notify();
    }

    /**
     * Waits until a record is queued or this handler is stopped.
     *
     * @return the removed oldest {@link LogRecord}, or <code>null</code> once stopped and the queue is empty
     */
    private final synchronized LogRecord dequeue() {
        // Rechecks after every wake-up, because wait() can also return spuriously or on interrupt.
        while (queue.isEmpty()) {
            if (stopped) {
                return null;
            }
            try {
                // An interrupt is only reported; the loop waits again and the worker keeps
                // running.
                wait(); //Object.wait() in order to prevent active waiting
            } catch (InterruptedException ex) {
                System.out.println("InterruptedException by wait() in removefirst of LogMgr");
            }
        }
        return queue.removeFirst();
    }

    private final void writeRecord(LogRecord aRecord) {
        // Checked before every write, so the first record after the day changes already goes to
        // the new file.
        rotateIfNeeded();
        byte[] message = Logger.formatRecord(aRecord).getBytes(StandardCharsets.UTF_8);
        try {
            stream.write(message);
            stream.write(lineSeparator.getBytes(StandardCharsets.UTF_8));
            stream.flush();
        } catch (IOException ex) {
            /*
             * I/O errors should not prevent the program
             * from working.
             */
            System.err.println("Error writing to log file: " + ex.getMessage());
        }
    }

    /**
     * Rotates to a new file if the day of month changed since the current file was opened.
     *
     * @see #deleteIfStale(File)
     */
    private final void rotateIfNeeded() {
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(openedAt);
        Calendar current = Calendar.getInstance();
        current.setTime(new Date());
        // Only the day of month of the open time and of now is compared.
        if (dailyRollover && startTime.get(Calendar.DAY_OF_MONTH) != current.get(Calendar.DAY_OF_MONTH)) {
            // Kept before openFile() replaces currentFile; it is zipped on its own thread once the
            // new file is open.
            File previousFile = currentFile;
            closeStream();
            openFile();
            if (zipOnRollover) {
                new LogZipper(previousFile).start();
            }
        }
    }

    /** Stops the worker loop of {@link #run()}. */
    @Override
    protected synchronized void close() {
        // Only signals the worker. The worker closes the stream itself after draining the queue,
        // so only that thread writes and closes it.
        stopped = true;
        this.notifyAll();
    }

    private final void closeStream() {
        if (stream != null) {
            try {
                stream.flush();
                stream.close();
            } catch (IOException e) {
                System.err.println("Error closing the log file: " + e.getMessage());
            }
        }
    }

    /**
     * @return the file for today: {@link #fileName} with either the full date
     *         yyyyMMdd (if {@link FileLogHandler#fullDateNames}) or the day of
     *         month inserted before its extension
     */
    private final File computeFileForToday() {
        Date today = new Date();
        String datePostFix = new SimpleDateFormat("yyyyMMdd").format(today);
        int day = 0;
        if (fullDateNames) {
            day = Integer.valueOf(datePostFix);
        } else {
            // day of month only
            day = Integer.valueOf(datePostFix.substring(6));
        }
        return fileFor(day);
    }

    /**
     * @param aDay day of month or full date as yyyyMMdd
     * @return the file named by {@link #fileNameFor(int)} in
     *         {@link FileLogHandler#directory}
     */
    protected File fileFor(int aDay) {
        return new File(directory, fileNameFor(aDay));
    }

    /**
     * Builds the filename for the given day.
     *
     * @param aDay day of month or full date as yyyyMMdd
     * @return the filename derived from the
     *         {@link #fileName} where <code>aDay</code> is inserted right
     *         before the period of the file extension
     */
    protected String fileNameFor(int aDay) {
        if (this.fileName == null) {
            throw new NullPointerException("log filename is null");
        }
        // pad to at least two digits
        String day = Integer.toString(aDay);
        // Example: "log.txt" with day 7 gives "log07.txt". An eight-digit full date is not padded.
        if (day.length() < 2) {
            day = "0" + day;
        }
        // Only the last period counts: "app.log.txt" with day 7 gives "app.log07.txt"; "log"
        // without a period gives "log07".
        int extPos = fileName.lastIndexOf(".");
        String partAfter = fileName.substring(extPos + 1);
        String rolledFileName;
        if (extPos == -1) {
            // a file name without extension
            rolledFileName = fileName + day;
        } else {
            rolledFileName = fileName.substring(0, extPos) + day + "." + partAfter;
        }
        return rolledFileName;
    }

    /**
     * Pulls next message from {@link #queue} until {@link #stopped}.
     */
    @Override
    public void run() {
        LogRecord record;
        while (true) {
            record = dequeue();
            // A null comes only once stopped and the queue is empty, so no record is lost by
            // breaking here.
            if (record == null) { // only returned once stopped
                break;
            }
            if (!isInternalRecord(record)) {
                // skip records logged by the worker threads themselves
                if (enabled) {
                    writeRecord(record);
                }
            }

        }
        closeStream();
        System.out.println("Logging to file stopped");
    }

    public HashMap<String, String> getMetadata() {
        return this.metadata;
    }

}
