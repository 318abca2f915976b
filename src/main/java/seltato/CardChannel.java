package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.smartcardio.CommandAPDU;

/** The channel to a card in a reader: ISO 7816-4 APDUs over javax.smartcardio. SW 9000 is success,
 * other status words give a {@link CardStatusException} unless a method says otherwise. */
public class CardChannel
{
	private final javax.smartcardio.Card card;
	private final javax.smartcardio.CardChannel channel;
	private final String readerName;
	private byte[] iccsn;
	private boolean open = true;

	/** Takes the basic channel and reads the ICCSN from EF.GDO, if there is one. */
	public CardChannel(javax.smartcardio.Card card, String readerName) {
		this.card = card;
		this.readerName = readerName;
		this.channel = card.getBasicChannel();
		try {
			// SELECT the MF 3F00, then EF 2F02 under it. P2 0C asks for no response data, so
			// neither command has an Le byte.
			if (0x9000 == sw(transmit(new byte[] {0, (byte) 0xA4, 0, 0x0C, 2, 0x3F, 0}))
					&& 0x9000 == sw(transmit(new byte[] {0, (byte) 0xA4, 2, 0x0C, 2, 0x2F, 2}))) {
				byte[] gdo = readData(0, 0);
				// The ICCSN is taken only from a TLV with tag 5A and a one-byte length that fits
				// in what was read; otherwise iccsn stays null.
				if (gdo.length > 2 && 0x5A == gdo[0] && gdo.length >= 2 + (gdo[1] & 0xFF))
					iccsn = Arrays.copyOfRange(gdo, 2, 2 + (gdo[1] & 0xFF));
			}
		}
		catch (CardException ex) { Logger.logWarning("Cannot read the ICCSN of the card in " + readerName + ": " + ex.getMessage()); }
	}

	/**
	 * Status word as one number: for example, 90 00 gives 0x9000.
	 */
	private static int sw(byte[] rsp) { return (rsp[rsp.length - 2] & 0xFF) << 8 | (rsp[rsp.length - 1] & 0xFF); }

	/** @return the response without the status word
	 * @throws CardStatusException if the status word is not one of the accepted ones */
	private static byte[] data(byte[] rsp, String errorText, int... accepted) throws CardStatusException {
		int sw = sw(rsp);
		// 9000 is always accepted; the accepted list adds further success codes.
		if (0x9000 != sw && Arrays.stream(accepted).noneMatch(a -> a == sw))
			throw new CardStatusException(rsp[rsp.length - 2], rsp[rsp.length - 1], errorText);
		return Arrays.copyOf(rsp, rsp.length - 2);
	}

	/** @return data and status word */
	public byte[] transmit(byte[] apdu) throws CardException {
		try { return channel.transmit(new CommandAPDU(apdu)).getBytes(); }
		catch (javax.smartcardio.CardException | IllegalArgumentException ex) {
			throw new CardException("Card communication in " + readerName + " failed: " + ex.getMessage()); }
	}

	private static CommandAPDU toCommand(byte[] headerAndData, int ne, boolean hasData) {
		// The data starts after the Lc byte at index 4. The Lc byte itself is not used, because
		// CommandAPDU computes it again.
		byte[] data = hasData && headerAndData.length > 5 ? Arrays.copyOfRange(headerAndData, 5, headerAndData.length) : null;
		return new CommandAPDU(headerAndData[0], headerAndData[1], headerAndData[2], headerAndData[3], data, ne);
	}

	/** Sends the header (CLA INS P1 P2), with the data after the Lc byte if hasData, expecting ne bytes. */
	public byte[] transmitWithLength(byte[] headerAndData, int ne, boolean hasData) throws CardException {
		return transmit(toCommand(headerAndData, ne, hasData).getBytes());
	}

	/** @return the encoding of the header and data as command APDU */
	static byte[] packCommand(byte[] headerAndData) throws CardException {
		return toCommand(headerAndData, 0, true).getBytes();
	}

	/** Transmits the command and stores the response, null on failure. */
	void send(ApduCommand command) {
		// Failures are not thrown here; the caller sees a null response instead.
		try { command.setResponse(transmit(command.getBytes())); }
		catch (CardException ex) { command.setResponse(null); }
	}

	/** SELECT by file ID.
	 * @param nullIfMissing if true, a missing file (6A82) gives null
	 * @return the data of the response */
	public byte[] selectFile(int fid, byte p1, byte p2, boolean isDf, boolean nullIfMissing) throws CardStatusException, CardException {
		byte[] cmd = new byte[] {0, (byte) 0xA4, p1, p2, 2, (byte) (fid >> 8), (byte) fid, 0};
		// With P2 0C no response is expected, so the trailing Le byte is cut off, giving a 7-byte
		// case-3 APDU.
		byte[] rsp = transmit(0x0C == p2 ? Arrays.copyOf(cmd, 7) : cmd);
		if (nullIfMissing && 0x6A82 == sw(rsp)) return null;
		return data(rsp, "Cannot select the file " + String.format("%04X", fid & 0xFFFF));
	}

	/** Selects the EF and reads it up to the end of its DER content, or up to the end of the file. */
	public byte[] readFile(int fid) throws CardStatusException, CardException {
		// P1 2 selects an EF under the current DF.
		selectFile(fid, (byte) 2, (byte) 0x0C, false, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int total = -1;
		// total stays -1 until the DER header gives the length of the content.
		while (total < 0 || out.size() < total) {
			int ne = total < 0 ? 256 : Math.min(256, total - out.size());
			// Bit 8 of P1 is kept clear, because setting it would make P1 a short EF identifier.
			// Offsets therefore have to stay below 32768.
			byte[] rsp = transmit(new CommandAPDU(0, 0xB0, out.size() >> 8 & 0x7F, out.size() & 0xFF, ne).getBytes());
			// 6B00 (offset outside the EF) is taken as the end of the file.
			if (0x6B00 == sw(rsp)) break;
			byte[] chunk = data(rsp, "Cannot read the file " + String.format("%04X", fid & 0xFFFF), 0x6282);
			out.write(chunk, 0, chunk.length);
			byte[] head = out.toByteArray();
			// Only a SEQUENCE with a long-form length is measured. For example, 30 82 05 10 gives
			// n = 2 and total = 4 + 0x0510 = 1300. A short-form length leaves total at -1, so
			// reading goes on until a short chunk arrives.
			if (total < 0 && head.length >= 2 && 0x30 == head[0] && 0x80 == (head[1] & 0xF0)) {
				int n = head[1] & 0x0F;
				if (head.length >= 2 + n) {
					total = 2 + n;
					for (int i = 0; i < n; i++) total += (head[2 + i] & 0xFF) << 8 * (n - 1 - i);
				}
			}
			// 6282 or a chunk shorter than requested means the end of the file.
			if (0x6282 == sw(rsp) || chunk.length < ne) break;
		}
		return out.toByteArray();
	}

	/** READ BINARY of the current EF. 6282 (end of file reached) counts as success.
	 * @param maxLen the number of bytes to read, 0 for 256 */
	public byte[] readData(int offset, int maxLen) throws CardStatusException, CardException {
		// As in readFile, the offset must be below 32768, and maxLen at most 256.
		byte[] rsp = transmit(new CommandAPDU(0, 0xB0, offset >> 8 & 0x7F, offset & 0xFF, 0 == maxLen ? 256 : maxLen).getBytes());
		return data(rsp, "Cannot read at offset " + offset, 0x6282);
	}

	/** READ RECORD of the current EF. */
	public byte[] readRecord(int recNo, int len) throws CardStatusException, CardException {
		// P2 4 addresses the record by the number in P1 within the current EF.
		return data(transmit(new CommandAPDU(0, 0xB2, recNo, 4, 0 == len ? 256 : len).getBytes()), "Cannot read the record " + recNo);
	}

	/** @param stopAtEnd if true, a missing record (6A83) ends the reading
	 * @return the records first to last, concatenated */
	public byte[] readRecords(int first, int last, boolean stopAtEnd) throws CardStatusException, CardException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int recNo = first; recNo <= last; recNo++) {
			byte[] rsp = transmit(new CommandAPDU(0, 0xB2, recNo, 4, 256).getBytes());
			// 6A83 (record not found) ends the loop only with stopAtEnd; otherwise it throws like
			// any other error.
			if (stopAtEnd && 0x6A83 == sw(rsp)) break;
			byte[] rec = data(rsp, "Cannot read the record " + recNo);
			out.write(rec, 0, rec.length);
		}
		return out.toByteArray();
	}

	byte[] readRecordsSecure(int first, int last, boolean stopAtEnd) throws CardStatusException, CardException {
		throw new CardException("Secure messaging is not available");
	}

	byte[] readDataSecure(int offset, int maxLen) throws CardStatusException, CardException {
		throw new CardException("Secure messaging is not available");
	}

	/** Sends the header (e.g. VERIFY) with the PIN of the entry as data.
	 * @param encoding 1 ASCII, 2 ISO 9564 format-2 PIN block
	 * @return data and status word
	 * @throws CardException if the PIN is too short or too long or has a non-digit in a format-2 block */
	public byte[] processBlock(byte[] header4, int minLen, byte encoding, int offset, int maxLen, PinEntry pin) throws CardException {
		char[] digits = pin.getPin();
		if (digits.length < minLen) throw new CardException(1034, ErrorMessages.getMessage(13000015) + ": " + minLen);
		if (digits.length > maxLen) throw new CardException(1035, ErrorMessages.getMessage(13000016) + ": " + maxLen);
		byte[] data;
		if (2 == encoding) {
			// A format-2 block has a control nibble of 2, a length nibble, BCD digits, and F
			// filler. For example, 123456 gives 26 12 34 56 FF FF FF FF. maxLen must not exceed 14
			// here, as 14 digits fill the seven bytes after the control byte.
			data = new byte[8];
			Arrays.fill(data, (byte) 0xFF);
			data[0] = (byte) (0x20 | digits.length);
			for (int i = 0; i < digits.length; i++) {
				int d = digits[i] - '0';
				if (d < 0 || d > 9) throw new CardException(603, ErrorMessages.getMessage(13000064));
				// Even positions fill the high nibble and odd ones the low nibble, so the F filler
				// stays after an odd-length PIN.
				data[1 + i / 2] = (byte) (0 == i % 2 ? d << 4 | (data[1 + i / 2] & 0x0F) : (data[1 + i / 2] & 0xF0) | d);
			}
		}
		else data = new String(digits).getBytes(StandardCharsets.US_ASCII);
		// No Le is sent. The raw response including the status word is returned for the caller to
		// check.
		return transmit(new CommandAPDU(header4[0], header4[1], header4[2], header4[3], data).getBytes());
	}

	/** GET DATA of the pre-issuing data object '46': the image ID of a Starcos card. */
	public byte[] readImageId() throws CardStatusException, CardException {
		// With Le 0, up to 256 bytes may be returned.
		return data(transmit(new byte[] {0, (byte) 0xCA, 0, 0x46, 0}), "Cannot read the image ID");
	}

	public byte[] getAtr() { return card.getATR().getBytes(); }

	/** @return the reader name */
	public String getCardName() { return readerName; }

	/** @return the historical bytes of the ATR in hex */
	public String getCardVersion() { return HexFormat.of().withUpperCase().formatHex(card.getATR().getHistoricalBytes()); }

	/** @return the ICCSN in hex, or null */
	public String getSerialNumber() { return null == iccsn ? null : HexFormat.of().withUpperCase().formatHex(iccsn); }

	/** @return the ICCSN in hex, or null */
	public String getCardLabel() { return getSerialNumber(); }

	public CardStatus getCardStatus() { return new CardStatus(false); }

	public boolean isSessionOpen() { return open; }

	/** Disconnects the card with a reset. */
	public void close() throws CardException {
		// The session counts as closed even when the disconnect fails.
		open = false;
		// true resets the card, which ends any PIN status on it.
		try { card.disconnect(true); }
		catch (javax.smartcardio.CardException ex) { throw new CardException("Cannot disconnect the card in " + readerName + ": " + ex.getMessage()); }
	}
}
