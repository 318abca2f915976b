package seltato;

/**
 * An exception carrying details that {@link Logger#logThrowable(Throwable)} logs with it.
 */
public class LogException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String details;

    public LogException(String message, String details) {
        super(message);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
