package seltato;

/**
 * Further options of an HTTP request sent by {@link HttpSender}; none so far.
 */
public class HttpOptions {
}
