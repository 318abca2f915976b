/*
 * Sends log records to a Logstash URL as JSON over HTTP POST, using a single daemon thread that
 * the constructor starts. publish appends each record to a queue under this object's lock and
 * wakes the thread. takeRecord blocks until a record is available or the handler is closed. run
 * sends every record that isInternalRecord does not filter out, and returns once takeRecord yields
 * null.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class LogstashHandler extends CompositeLogHandler implements Runnable
{
  private volatile boolean closed = false;
  private LinkedList<LogRecord> queue = new LinkedList<>();
  private String url;

  public LogstashHandler(LogConfig config)
  {
    // we only do async logging to logstash
    url = config.getLogstashUrl();
    Thread processor = new Thread(this);
    processor.setName("LogstashMgr-" + ThreadUtil.getThreadId(processor) + ">" + ThreadUtil.getCurrentId());
    // A daemon thread does not keep the JVM running at exit.
    processor.setDaemon(true);
    processor.start();
  }

  // records are queued and sent by the processor thread
  @Override
  protected synchronized void publish( LogRecord logRecord )
  {
    queue.addLast( logRecord );
    // This wakes the processor thread if it is waiting in takeRecord.
    notify();
  }

  private final synchronized LogRecord takeRecord()
  {
    // The loop re-checks the queue after every wake-up. closed is tested only when the queue is
    // empty, so records queued before close are still returned and sent.
    while( queue.isEmpty() )
    {
      if( closed ) return null;
      // An interrupt is printed and then ignored, so the thread keeps waiting.
      try{ this.wait(); }
      catch( InterruptedException ie ){
        System.out.println("InterruptedException by wait() in removefirst of LogstashMgr");
      }
    }
    return queue.removeFirst();
  }

  private final void sendRecord(LogRecord logRecord) {
    HashMap<String,String> requestHeaders = new HashMap<>();
    // With a range of 0 to Integer.MAX_VALUE, any response code is accepted.
    int minResponseCodeToAccept = 0;
    int maxResponseCodeToAccept = Integer.MAX_VALUE;
    boolean followRedirects = true;
    String contentType = "application/json";
    boolean useCaches = false;
    boolean logServerError = false;
    HttpOptions httpOptions = null;

    // compose object / JSON from logRecord fields
    Map<String,Object> json = new HashMap<>();
    // Only non-null fields become JSON keys. A missing value leaves out its key rather than
    // sending null.
    String threadName = logRecord.getThreadName();
    if (null != threadName) {
      json.put("threadName", threadName);
    }
    String logMessage = logRecord.getMessage();
    if (null != logMessage) {
      json.put("message", logMessage);
    }
    Integer logLevel = logRecord.getLogLevel();
    if (null != logLevel) {
      json.put("logLevel", logLevel);
    }
    Date timeStamp = logRecord.getDate();
    if (null != timeStamp) {
      json.put("dateCreated", timeStamp);
    }
    Long actionCodeType = logRecord.getActionCodeTypeId();
    if (null != actionCodeType) {
      json.put("actionCodeTypeId", actionCodeType);
    }
    Long user = logRecord.getUserIdId();
    if (null != user) {
      json.put("userIdId", user);
    }
    Long dataProcess = logRecord.getDataProcessId();
    if (null != dataProcess) {
      json.put("dataProcessId", dataProcess);
    }
    Long idAffected = logRecord.getIdAffected();
    if (null != idAffected) {
      json.put("idAffected", idAffected);
    }
    String boAffected = logRecord.getBoAffected();
    if (null != boAffected) {
      json.put("boAffected", boAffected);
    }
    Long idAffected2 = logRecord.getIdAffected2();
    if (null != idAffected2) {
      json.put("idAffected2", idAffected2);
    }
    String boAffected2 = logRecord.getBoAffected2();
    if (null != boAffected2) {
      json.put("boAffected2", boAffected2);
    }
    Long org = logRecord.getOrgId();
    if (null != org) {
      json.put("orgId", org);
    }
    Long secStatus = logRecord.getSecStatus();
    if (null != secStatus) {
      json.put("secStatus", secStatus);
    }

    // The JSON text is sent as UTF-8 bytes.
    byte[] payload = JsonWriter.toJson(json).getBytes(StandardCharsets.UTF_8);
    try {
      HttpSender.send(url, "POST", requestHeaders, payload, contentType, useCaches, followRedirects,
          SettingsProvider.getInstance().getTimeout(),
          minResponseCodeToAccept, maxResponseCodeToAccept, httpOptions, logServerError);
    } catch (Exception e)
    {
      // On failure the record is dropped after printing the error, and run moves on to the next
      // record without retrying.
      Thread.dumpStack();
      System.err.println("Could not send a log message to Logstash at " + url + ": " + e.getMessage());
    }
  }

  @Override
  protected synchronized void close()
  {
    closed = true;
    // notifyAll lets a waiting takeRecord see closed and return null once the queue is empty.
    notifyAll();
  }

  @Override
  public void run() {
    while (true) {
      LogRecord record = takeRecord();
      if( record == null ) {
        System.out.println("Logging to Logstash stopped");
        return;
      }

      // Records for which isInternalRecord is true are consumed but never sent.
      if (!isInternalRecord(record)) {
        sendRecord(record);
      }
    }
  }

}
