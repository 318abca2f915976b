package seltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A basic thread performing compression of daily logs.
 */
public class LogZipper extends Thread {
    private File file;

    /**
     * Creates a new thread compressing the <code>file</code> on start.
     *
     * @param aFile to compress
     */
    public LogZipper(File aFile) {
        super();
        file = aFile;
    }

    /**
     * Zips the file and deletes the original afterwards.
     */
    @Override
    public void run() {
        InputStream logSource = null;
        OutputStream zipTarget = null;
        boolean zipClosed = false;
        try {
            // This thread has no log-worker name prefix, so its messages are filed and echoed like
            // any other record.
            Logger.logError("Zipping yesterday's log file " + file.getAbsolutePath());
            logSource = new FileInputStream(file);
            // Written next to the original with ".gz" appended, e.g. "log07.txt.gz"; an existing
            // file of that name is overwritten.
            zipTarget = new GZIPOutputStream(new FileOutputStream(file.getAbsolutePath() + ".gz"));
            StreamUtil.copy(logSource, zipTarget);
        } catch (Exception compressionEx) {
            Logger.logErrorWithVersion("Could not zip yesterday's log file " + file.getAbsolutePath() + ": "
                            + compressionEx.getMessage());
            // The finally block still runs before this return and closes both streams.
            return; // keep the original file if zipping failed
        } finally {
            try {
                if (null != logSource) {
                    logSource.close();
                }
            } catch (IOException closingEx) {
                Logger.logErrorWithVersion("Could not close yesterday's log file " + file.getAbsolutePath()
                        + " after zipping it: " + closingEx.getMessage());
            }
            try {
                if (null != zipTarget) {
                    // Closing writes the gzip trailer; only after a successful close is the
                    // archive complete.
                    zipTarget.close();
                    zipClosed = true;
                }
            } catch (IOException closingEx) {
                Logger.logErrorWithVersion("Could not close the zipped yesterday's log file "
                        + file.getAbsolutePath() + ".gz: " + closingEx.getMessage());
            }
        }
        if (!zipClosed) {
            // The original is deleted only if the archive was finished.
            return; // keep the original file if the zipped file could not be finished
        }
        Logger.logError("Deleting yesterday's log file " + file.getAbsolutePath()
                + " since the zipping has finished.");
        file.delete();
    }

}
