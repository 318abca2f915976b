package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ErrorMessagesTest {

	@Test
	void catalogueTextsWithArguments() {
		assertEquals("Wrong PIN; 2 tries left.", ErrorMessages.formatMessage(13000017, "2"));
		assertEquals("\"CN=X\" is no CA certificate.", ErrorMessages.format(90000107, "CN=X"));
		assertEquals("Error 42", ErrorMessages.getText(42));
	}
}
