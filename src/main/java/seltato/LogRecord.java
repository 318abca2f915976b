package seltato;

import java.util.Date;

/**
 * holds data from a log record: thread name, level, message and
 * the ids of the objects affected by the logged action
 */

public class LogRecord
{
  private static final long serialVersionUID = 20210930001L;

  private String threadName;
  private String message;
  private Integer logLevel;

  /**
   * The timestamp is taken when the record is constructed, not when it is published or sent.
   */
  private Date dateCreated = new Date();
  /**
   * These ids are null unless assigned. LogstashHandler leaves null fields out of the JSON it
   * sends.
   */
  private Long actionCodeTypeId;
  private Long userIdId;
  private Long dataProcessId;

  /**
   * Up to two affected objects are tracked, each as an id plus a business object name.
   */
  private Long idAffected;
  private String boAffected;
  private Long idAffected2;
  private String boAffected2;

  private Long orgId;
  private Long secStatus;

  private boolean internal = false;
  private boolean plain = false;

  /**
   * creates a new log record
   * @param theLogLevel    logging level
   * @param theMessage     message
   * @param theThreadName  name of current thread
   */
  public LogRecord(Integer theLogLevel, String theMessage, String theThreadName)
  {
    // Values are stored as given. A null level, message or thread name is allowed and is omitted
    // when sent to Logstash.
    logLevel = theLogLevel;
    message = theMessage;
    threadName = theThreadName;
  }
  
  /**
   * gets timestamp
   * @return timestamp
   */
  public Date getDate()
  {
    return dateCreated;
  }

  /**
   * gets action code type
   * @return action code type
   */
  public Long getActionCodeTypeId()
  {
    return actionCodeTypeId;
  }

  /**
   * gets the user
   * @return user
   */
  public Long getUserIdId()
  {
    return userIdId;
  }

  /**
   * gets data processor
   * @return data processor
   */
  public Long getDataProcessId()
  {
    return this.dataProcessId;
  }

  /**
   * gets message
   * @return message
   */
  public String getMessage()
  {
    return message;
  }

  /**
   * gets log level
   * @return log level
   */
  public Integer getLogLevel()
  {
    return logLevel;
  }

  /**
   * gets thread name
   * @return thread name
   */
  public String getThreadName()
  {
    return threadName;
  }

  /**
   * gets ID of the affected object
   * @return ID of the affected object
   */
  public Long getIdAffected(){
    return idAffected;
  }

  /**
   * gets the business object affected by the action
   * @return the business object affected by the action
   */
  public String getBoAffected(){
    return boAffected;
  }

  /**
   * gets ID of the second affected object
   * @return ID of the second affected object
   */
  public Long getIdAffected2(){
    return idAffected2;
  }

  /**
   * gets the second business object affected by the action
   * @return the second business object affected by the action
   */
  public String getBoAffected2(){
    return boAffected2;
  }

  /**
   * gets org unit
   * @return org unit
   */
  public Long getOrgId() {
    return orgId;
  }

  /**
   * gets secstatus
   * @return secstatus
   */
  public Long getSecStatus(){
    return secStatus;
  }


  public boolean isInternal() {
    return internal;
  }

  public boolean isPlain() {
    return plain;
  }
}
