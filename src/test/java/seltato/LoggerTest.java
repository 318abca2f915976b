package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LogstashStub;

class LoggerTest {

    @TempDir
    File dir;

    private final String thread = Thread.currentThread().getName();

    @AfterEach
    void shutdown() {
        Logger.shutdown();
    }

    /** Shuts the logger down and waits for its worker threads, which drain their queues before they end. */
    private static void shutdownAndJoin() throws InterruptedException {
        Logger.shutdown();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("LogfileMgr-") || t.getName().startsWith("LogstashMgr-")) {
                t.join(5000);
            }
        }
    }

    private Properties props(String... keysAndValues) {
        Properties props = new Properties();
        props.setProperty("log.console", "false");
        props.setProperty("log.file.directory", dir.getPath());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return props;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    void logsToConsoleUpToTheConfiguredLevel() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            new Logger(null, null, 20);
            Logger.logWarning("disk low");
            Logger.logTrace("not shown");
            Logger.logErrorWithVersion("boom");
            Logger.logThrowable(new LogException("m", "d"));
        } finally {
            System.setOut(stdout);
        }
        String[] lines = console.toString(StandardCharsets.UTF_8).split("\n");
        assertTrue(lines[0].matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d:\\d{3} " + thread
                        + ": WARNING: disk low"), lines[0]);
        assertTrue(lines[1].endsWith(": ERROR: boom (Version " + AbstractVersionInfo.getVersion() + ")"), lines[1]);
        assertFalse(AbstractVersionInfo.getVersion().matches("unknown|.*\\$.*"));
        assertTrue(lines[2].endsWith(": seltato.LogException: m"), lines[2]);
        assertEquals("d", lines[3]);

        Logger logger = new Logger(new LogConfig(props("log.level", "10")), null, 60);
        assertNull(logger.logAt("info", 20));
        assertTrue(logger.logAt("a\u0001b\tc", 10).endsWith(thread + ": WARNING: a?b\tc"));
        Logger closed = new Logger(null, null, 20);
        closed.close();
        assertTrue(closed.logAt("after close", 20).endsWith(thread + ": after close"));
    }

    @Test
    void logsToFileAndReplacesAStaleFile() throws Exception {
        File log = new File(dir, "log.txt");
        Files.writeString(log.toPath(), "old content");
        log.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);

        new Logger(new LogConfig(props("log.file", "true")), null, 20);
        Logger.logInfo("hello file");
        Logger.logErrorWithVersion("bad thing");
        Logger.logCritical("not written");
        shutdownAndJoin();

        String text = Files.readString(log.toPath());
        assertFalse(text.contains("old content"));
        assertTrue(text.contains("START LOGGING"));
        assertTrue(text.contains("Java version is " + System.getProperty("java.version")));
        assertTrue(text.contains("Log messages to folder '" + dir.getPath() + " and Do not log messages to Logstash."
                        + " Log level 20."));
        assertTrue(text.contains(thread + ": hello file"));
        assertTrue(text.contains(thread + ": ERROR: bad thing (Version "));
        assertFalse(text.contains("not written"));
    }

    @Test
    void namesTheDailyFileBeforeTheExtension() throws Exception {
        String[][] cases = {{"log.txt", "5", "log05.txt"}, {"app", "17", "app17"}};
        for (String[] c : cases) {
            FileLogHandler handler = new FileLogHandler(new LogConfig(props("log.file.name", c[0])), dir);
            handler.close();
            assertEquals(c[2], handler.fileNameFor(Integer.parseInt(c[1])));
        }
        new Logger(new LogConfig(props("log.file", "true", "log.file.dailyRollover", "true",
                        "log.file.fullDateNames", "true")), null, 20);
        shutdownAndJoin();
        assertTrue(new File(dir, "log" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt").exists());
    }

    @Test
    void rollsOverAtANewDayAndZipsYesterdaysFile() throws Exception {
        Logger logger = new Logger(new LogConfig(props("log.file", "true", "log.level", "60",
                        "log.file.dailyRollover", "true", "log.file.zipOnRollover", "true")), null, 20);
        FileLogHandler fh = (FileLogHandler)field(CompositeLogHandler.class, "fileHandler")
                        .get(field(Logger.class, "handler").get(logger));
        Calendar day = Calendar.getInstance();
        File today = fh.fileFor(day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_MONTH, -1);
        File yesterday = fh.fileFor(day.get(Calendar.DAY_OF_MONTH));
        Files.writeString(yesterday.toPath(), "yesterday's lines");
        synchronized (fh) {
            field(FileLogHandler.class, "openedAt").set(fh, day.getTime());
            field(FileLogHandler.class, "currentFile").set(fh, yesterday);
        }
        Logger.logInfo("after midnight");
        File gz = new File(yesterday.getPath() + ".gz");
        for (long end = System.currentTimeMillis() + 5000; yesterday.exists() && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        shutdownAndJoin();

        assertFalse(yesterday.exists());
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(gz.toPath())))) {
            assertEquals("yesterday's lines", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String text = Files.readString(today.toPath());
        assertTrue(text.contains(" continued..."));
        assertTrue(text.contains(thread + ": after midnight"));
        assertFalse(text.contains("START LOGGING"));
    }

    @Test
    void keepsTheLogFileWhenTheZipCannotBeFinished() throws Exception {
        File log = new File(dir, "log11.txt");
        File gz = new File(dir, "log11.txt.gz");
        // named pipes stand in for the disk: the archive's reader goes away after the header, as a full disk would
        assertEquals(0, new ProcessBuilder("mkfifo", log.getPath(), gz.getPath()).start().waitFor());
        LogZipper zipper = new LogZipper(log);
        zipper.start();
        try (var source = Files.newOutputStream(log.toPath())) {
            try (var archive = Files.newInputStream(gz.toPath())) {
                assertEquals(10, archive.readNBytes(10).length); // the gzip header
            }
            source.write("yesterday's lines".getBytes(StandardCharsets.UTF_8));
        }
        zipper.join(5000);
        assertFalse(zipper.isAlive());
        assertTrue(log.exists());
    }

    @Test
    void sendsEachRecordAsJsonToLogstash() throws Exception {
        try (LogstashStub stub = LogstashStub.start(0)) {
            new Logger(new LogConfig(props("log.logstash.url", stub.getUrl())), null, 20);
            Logger.logWarning("to \"logstash\"\n\tline2");
            shutdownAndJoin();

            assertEquals(2, stub.getReceived().size());
            assertTrue(stub.getReceived().get(0).contains("\"logLevel\":50"));
            String body = stub.getReceived().get(1);
            assertTrue(body.contains("\"message\":\"to \\\"logstash\\\"\\n\\tline2\""), body);
            assertTrue(body.contains("\"logLevel\":10"));
            assertTrue(body.contains("\"threadName\":\"" + thread + "\""));
            assertTrue(body.matches(".*\"dateCreated\":\\d{13}[,}].*"));
            for (String json : stub.getReceived()) {
                JsonParser.parse(json);
            }
        }
    }

    @Test
    void goesOnLoggingWhenLogstashDoesNotAnswer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PrintStream stderr = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true, "UTF-8"));
        try {
            new Logger(new LogConfig(props("log.logstash.url", "http://127.0.0.1:" + port + "/")), null, 20);
            Logger.logWarning("lost");
            shutdownAndJoin();
        } finally {
            System.setErr(stderr);
        }
        assertEquals(2, errors.toString(StandardCharsets.UTF_8)
                        .split("Could not send a log message to Logstash at http://127.0.0.1:" + port, -1).length - 1);
    }
}
