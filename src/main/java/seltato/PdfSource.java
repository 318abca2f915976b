package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * A source of a PDF document.
 */
public interface PdfSource {
	String getProducer();
	void setPassword(String password);
	int getPermissions();
	byte[] toBytes() throws ParseException, IOException;
	void finish();
}
