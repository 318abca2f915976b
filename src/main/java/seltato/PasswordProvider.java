/*
 * Declares a source of a password string, a check of a candidate password, and key bytes.
 */
package seltato;

import java.text.ParseException;

public interface PasswordProvider {
	public String getPassword() throws ParseException;
	public boolean verifyPassword(String pw);

	public byte[] getKey();
}
