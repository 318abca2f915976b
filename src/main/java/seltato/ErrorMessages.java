package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Error texts by code, from the catalogue seltato/ErrorMessages.properties. {n} is replaced by argument n.
 */
public final class ErrorMessages {
	private static final Properties MESSAGES = new Properties();

	static {
		try (InputStream in = ErrorMessages.class.getResourceAsStream("ErrorMessages.properties")) {
			if (null != in) {
				MESSAGES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the error messages: " + e.getMessage());
		}
	}

	private ErrorMessages() {
	}

	/**
		Returns the text of a code, "Error code" if there is none.
	*/
	public static String get(int code) {
		return MESSAGES.getProperty(Integer.toString(code), "Error " + code);
	}

	public static String getMessage(int code) {
		return get(code);
	}

	public static String getText(int code) {
		return get(code);
	}

	/**
		Returns the text of a code with {n} replaced by args[n].
	*/
	public static String format(int code, String... args) {
		String text = get(code);
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}

	public static String formatMessage(int code, String arg) {
		return format(code, arg);
	}
}
