package stubs.card;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.smartcardio.CommandAPDU;

/**
 * Stands in for the operating system of a signature card. Configuration, per reader (prefix "reader.i."):
 * name, atr (hex), profile (esign | pkcs15 | ua), imageId (hex, esign), iccsn (hex), pin, pinRetries (3),
 * pinPerSignature (false), present (true), keyStore and keyStorePassword (PKCS#12: its key serves the key references
 * 82/83/84, its certificate is EF C000 of the application).
 * <p>
 * Files: MF 3F00 with EF.GDO 2F02 (tag 5A, the ICCSN); the application DF selected by the AID of the profile, with
 * EF C000 (not in ua). Commands: SELECT, READ BINARY, READ RECORD, GET DATA 0046, VERIFY 0081, MSE SET DST/CT/AT,
 * PSO COMPUTE DIGITAL SIGNATURE, PSO DECIPHER, INTERNAL AUTHENTICATE.
 */
public class SimCardOs {

	private static final int SW_OK = 0x9000;
	private static final int MF = 0x3F00, GDO = 0x2F02, CERT_EF = 0xC000;

	private final String readerName;
	private final byte[] atr;
	private final String profile;
	private final byte[] aid;
	private final byte[] imageId;
	private final byte[] gdo;
	private final String pin;
	private final int pinRetries;
	private final boolean pinPerSignature;
	private final boolean present;
	private final PrivateKey key;
	private final byte[] certificate;

	private int pinCounter;
	private int signatureCount;
	/** security state */
	private boolean inApplication, pinVerified;
	private int currentEf = -1;
	private int dstKey = -1, ctKey = -1, atKey = -1;

	SimCardOs(Properties cfg, String prefix) {
		HexFormat hex = HexFormat.of();
		readerName = cfg.getProperty(prefix + "name");
		atr = hex.parseHex(cfg.getProperty(prefix + "atr"));
		profile = cfg.getProperty(prefix + "profile", "esign");
		aid = hex.parseHex("esign".equals(profile) ? "A000000167455349474E" : "pkcs15".equals(profile) ? "A000000063504B43532D3135" : "E82B0601040181C31F0201");
		imageId = hex.parseHex(cfg.getProperty(prefix + "imageId", ""));
		byte[] iccsn = hex.parseHex(cfg.getProperty(prefix + "iccsn", "80276001010000000001"));
		gdo = new byte[2 + iccsn.length];
		gdo[0] = 0x5A;
		gdo[1] = (byte) iccsn.length;
		System.arraycopy(iccsn, 0, gdo, 2, iccsn.length);
		pin = cfg.getProperty(prefix + "pin", "123456");
		pinRetries = Integer.parseInt(cfg.getProperty(prefix + "pinRetries", "3"));
		pinCounter = pinRetries;
		pinPerSignature = Boolean.parseBoolean(cfg.getProperty(prefix + "pinPerSignature", "false"));
		present = Boolean.parseBoolean(cfg.getProperty(prefix + "present", "true"));
		String file = cfg.getProperty(prefix + "keyStore");
		PrivateKey k = null; byte[] c = null;
		if (null != file) try (InputStream in = new FileInputStream(file)) {
			char[] pw = cfg.getProperty(prefix + "keyStorePassword", "").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pw);
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
				String alias = e.nextElement();
				if (ks.isKeyEntry(alias)) { k = (PrivateKey) ks.getKey(alias, pw); c = ks.getCertificate(alias).getEncoded(); break; }
			}
		}
		catch (IOException ex) { throw new UncheckedIOException(ex); }
		catch (Exception ex) { throw new IllegalArgumentException("Cannot read the key store " + file, ex); }
		key = k;
		certificate = c;
	}

	String getReaderName() { return readerName; }
	byte[] getAtr() { return atr.clone(); }
	boolean isPresent() { return present; }

	/** @return the number of PSO COMPUTE DIGITAL SIGNATURE commands that signed */
	public synchronized int getSignatureCount() { return signatureCount; }

	/** Power on or reset: the security state is cleared, the MF is selected. */
	synchronized void reset() {
		inApplication = false;
		pinVerified = false;
		currentEf = -1;
		dstKey = ctKey = atKey = -1;
	}

	/** @return the response APDU (data and SW) to the command APDU */
	synchronized byte[] process(byte[] apdu) {
		CommandAPDU cmd = new CommandAPDU(apdu);
		byte[] data = cmd.getData();
		int p1 = cmd.getP1(), p2 = cmd.getP2();
		try {
			switch (cmd.getINS()) {
			case 0xA4: return select(p1, data);
			case 0xB0: return readBinary((p1 & 0x7F) << 8 | p2, cmd.getNe());
			case 0xB2: return sw(-1 == currentEf ? 0x6986 : 0x6981);
			case 0xCA: return p1 == 0 && p2 == 0x46 && "esign".equals(profile) ? answer(imageId) : sw(0x6A88);
			case 0x20: return verify(p2, data);
			case 0x22: return manageSecurityEnvironment(p1, p2, data);
			case 0x2A:
				if (p1 == 0x9E && p2 == 0x9A) return sign(dstKey, data, true);
				if (p1 == 0x80 && p2 == 0x86) return decipher(data);
				return sw(0x6A86);
			case 0x88: return sign(atKey, data, false);
			default: return sw(0x6D00);
			}
		}
		catch (java.security.GeneralSecurityException ex) { return sw(0x6A80); }
	}

	private static byte[] sw(int sw) { return new byte[] {(byte) (sw >> 8), (byte) sw}; }

	private static byte[] answer(byte[] data) { return answer(data, SW_OK); }

	private static byte[] answer(byte[] data, int sw) {
		byte[] rsp = Arrays.copyOf(data, data.length + 2);
		rsp[data.length] = (byte) (sw >> 8);
		rsp[data.length + 1] = (byte) sw;
		return rsp;
	}

	private byte[] select(int p1, byte[] data) {
		if (p1 == 4) {
			if (!Arrays.equals(aid, data)) return sw(0x6A82);
			enterDf(true);
			return sw(SW_OK);
		}
		if ((p1 != 0 && p1 != 2) || data.length != 2) return sw(0x6A86);
		int fid = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
		if (p1 == 0 && fid == MF) {
			enterDf(false);
			return sw(SW_OK);
		}
		if (!inApplication && fid == GDO || inApplication && fid == CERT_EF && !"ua".equals(profile)) {
			currentEf = fid;
			return sw(SW_OK);
		}
		return sw(0x6A82);
	}

	/** Changing the DF ends the DF-local PIN state. */
	private void enterDf(boolean application) {
		if (application != inApplication) pinVerified = false;
		inApplication = application;
		currentEf = -1;
	}

	private byte[] readBinary(int offset, int ne) {
		if (-1 == currentEf) return sw(0x6986);
		byte[] file = currentEf == GDO ? gdo : null == certificate ? new byte[0] : certificate;
		if (offset >= file.length) return sw(0x6B00);
		int n = Math.min(ne, file.length - offset);
		return answer(Arrays.copyOfRange(file, offset, offset + n), n < ne ? 0x6282 : SW_OK);
	}

	private byte[] verify(int p2, byte[] data) {
		if (p2 != 0x81 || !inApplication) return sw(0x6A88);
		if (0 == pinCounter) return sw(0x6983);
		if (0 == data.length) return sw(pinVerified ? SW_OK : 0x63C0 | pinCounter);
		String entered;
		if (data.length == 8 && (data[0] & 0xF0) == 0x20) {
			String digits = HexFormat.of().formatHex(data, 1, 8);
			entered = digits.substring(0, Math.min(data[0] & 0x0F, 14));
		}
		else entered = new String(data, StandardCharsets.US_ASCII);
		if (pin.equals(entered)) {
			pinCounter = pinRetries;
			pinVerified = true;
			return sw(SW_OK);
		}
		pinCounter--;
		pinVerified = false;
		return sw(0x63C0 | pinCounter);
	}

	private byte[] manageSecurityEnvironment(int p1, int p2, byte[] data) {
		if (p1 != 0x41 || data.length != 3 || data[0] != (byte) 0x84 || data[1] != 1) return sw(0x6A80);
		int ref = data[2] & 0xFF;
		if (ref < 0x82 || ref > 0x84 || null == key) return sw(0x6A88);
		switch (p2) {
		case 0xB6: dstKey = ref; break;
		case 0xB8: ctKey = ref; break;
		case 0xA4: atKey = ref; break;
		default: return sw(0x6A86);
		}
		return sw(SW_OK);
	}

	/** PSO CDS (counted) or INTERNAL AUTHENTICATE: NONEwithRSA over the data. */
	private byte[] sign(int keyRef, byte[] data, boolean counted) throws java.security.GeneralSecurityException {
		if (!pinVerified) return sw(0x6982);
		if (-1 == keyRef) return sw(0x6985);
		Signature s = Signature.getInstance("NONEwithRSA");
		s.initSign(key);
		s.update(data);
		byte[] signature = s.sign();
		if (counted) {
			signatureCount++;
			if (pinPerSignature) pinVerified = false;
		}
		return answer(signature);
	}

	/** PSO DECIPHER: padding indicator 00, then the RSA cryptogram (PKCS#1). */
	private byte[] decipher(byte[] data) throws java.security.GeneralSecurityException {
		if (!pinVerified) return sw(0x6982);
		if (-1 == ctKey) return sw(0x6985);
		if (0 == data.length || 0 != data[0]) return sw(0x6A80);
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, key);
		return answer(c.doFinal(data, 1, data.length - 1));
	}
}
