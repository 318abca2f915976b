/*
 * Loads a PKCS#12 key file into memory when constructed and keeps the first private key found, the
 * certificate chain of that key's alias, and any extra certificates from the key material. The
 * signing, authentication and decryption methods all use that key through the JCA. The password
 * given at construction also serves as the PIN. Certificate and identity queries read entry 0 of
 * the chain, which is the key's own certificate.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;

/** A soft key: the first private key of a PKCS#12 key file, used like a signature card. The PIN is the password. */
public class SoftKeyStore extends SignerBase
{
	private final String password;
	private final SecureRandom random;
	private final PrivateKey privateKey;
	private final List<X509Certificate> chain = new ArrayList<X509Certificate>();

	/** @throws CardException with code 603 for a wrong password, or if the key file cannot be read */
	public SoftKeyStore(KeyMaterial keyMaterial, String password, SecureRandom random) throws CardException {
		super(null);
		this.password = password;
		this.random = random;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// A wrong password comes out of KeyStore.load as an IOException caused by
			// UnrecoverableKeyException and is mapped to code 603, the code verifySignaturePin
			// also uses. Other read errors are rethrown and then wrapped by the outer catch.
			try { ks.load(new ByteArrayInputStream(keyMaterial.getKeyFile()), null == password ? null : password.toCharArray()); }
			catch (java.io.IOException ex) {
				if (ex.getCause() instanceof UnrecoverableKeyException) throw new CardException(603, "Wrong password for the key file");
				throw ex; }
			PrivateKey key = null;
			// The loop skips certificate-only entries and stops after the first key entry, so only
			// that alias's chain is collected.
			for (Enumeration<String> aliases = ks.aliases(); null == key && aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (!ks.isKeyEntry(alias)) continue;
				key = (PrivateKey) ks.getKey(alias, null == password ? null : password.toCharArray());
				for (java.security.cert.Certificate c : ks.getCertificateChain(alias)) chain.add((X509Certificate) c);
			}
			if (null == key) throw new CardException("Cannot read the key file: no private key in it");
			privateKey = key;
			// Extra certificates are appended after the key's chain, so they never displace entry
			// 0. One byte array may hold several certificates.
			if (null != keyMaterial.getExtraCertificates()) for (byte[] extra : keyMaterial.getExtraCertificates())
				for (java.security.cert.Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(extra)))
					chain.add((X509Certificate) c);
		}
		catch (CardException ex) { throw ex; }
		catch (Exception ex) { throw new CardException("Cannot read the key file: " + ex); }
	}

	/** @return the certificate of the key */
	public CertificateHolder getCertificate() throws CardException {
		try { return new CertificateHolder(readCertificate()); }
		catch (ParseException ex) { throw new CardException("Cannot parse the certificate of the key file: " + ex.getMessage()); }
	}

	/** Checks the PIN (UTF-8) against the password. */
	@Override
	public void verifySignaturePin(byte[] pin) throws CardException {
		// The PIN bytes are decoded as UTF-8 and must equal the password exactly. With a null
		// password every PIN is refused.
		if (!new String(pin, StandardCharsets.UTF_8).equals(password)) throw new CardException(603, "Wrong password for the key file");
	}

	/** @param pin the password, or null if it has been checked already */
	@Override
	public byte[] signHash(byte[] secAttr, byte[] hash, KeyReference key, boolean isEcc, byte[] pin) throws CardException {
		// A null PIN skips the check, for callers that have verified it already.
		if (null != pin) verifySignaturePin(pin);
		// The chosen algorithm is only used to build the DigestInfo on the RSA path.
		int alg = selectHashAlgorithm(hash, secAttr);
		try {
			boolean rsa = "RSA".equals(privateKey.getAlgorithm());
			// RSA signs a DigestInfo wrapped around the given hash with raw NONEwithRSA, so the
			// hash is not digested again. Any other key type signs the bare hash as ECDSA, and the
			// result is r and s in fixed-length form rather than DER.
			Signature s = Signature.getInstance(rsa ? "NONEwithRSA" : "NONEwithECDSAinP1363Format");
			s.initSign(privateKey, random);
			s.update(rsa ? CardBaseImpl.digestInfo(alg, hash) : hash);
			return s.sign();
		}
		catch (Exception ex) { throw new CardException(ErrorMessages.getMessage(13000022) + ": " + ex); }
	}

	@Override
	public byte[] signHashWithPin(byte[] secAttr, byte[] hash, KeyReference key, boolean isEcc, PinEntry pin) throws CardException {
		// The PinEntry characters are re-encoded as UTF-8, matching the decoding in
		// verifySignaturePin.
		return signHash(secAttr, hash, key, isEcc, null == pin ? null : new String(pin.getPin()).getBytes(StandardCharsets.UTF_8));
	}

	/** The authentication signature over the data. */
	@Override
	public byte[] decryptData(byte[] data) throws CardException {
		try {
			// A raw RSA signature over the data as given, with no hashing and no DigestInfo.
			Signature s = Signature.getInstance("NONEwithRSA");
			s.initSign(privateKey, random);
			s.update(data);
			return s.sign();
		}
		catch (Exception ex) { throw new CardException("Authentication signature failed: " + ex); }
	}

	/** Decrypts the cryptogram (RSA, PKCS#1 padding). */
	@Override
	public byte[] hashData(byte[] cryptogram) throws CardException {
		try {
			// PKCS#1 v1.5 decryption with the private key.
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, privateKey);
			return c.doFinal(cryptogram);
		}
		catch (Exception ex) { throw new CardException("Decryption failed: " + ex); }
	}

	@Override
	public byte[] readCertificate() throws CardException {
		// readPublicKey returns these same certificate bytes.
		try { return chain.get(0).getEncoded(); }
		catch (Exception ex) { throw new CardException("Cannot encode the certificate: " + ex.getMessage()); }
	}

	@Override
	public byte[] readPublicKey() throws CardException { return readCertificate(); }

	@Override
	public byte[][] getCertificateChain() throws CardException {
		// The result keeps the collected order: the key's chain first, then the extra
		// certificates.
		byte[][] result = new byte[chain.size()][];
		try { for (int i = 0; i < result.length; i++) result[i] = chain.get(i).getEncoded(); }
		catch (Exception ex) { throw new CardException("Cannot encode the certificate chain: " + ex.getMessage()); }
		return result;
	}

	@Override
	public boolean isAvailable() { return true; }

	@Override
	public String getReaderName() { return "Soft key"; }

	/** @return the minimum PIN length */
	@Override
	public int getMinPinLength() { return 0; }

	/** @return the maximum PIN length */
	@Override
	public int getMaxPinLength() { return Integer.MAX_VALUE; }

	@Override
	public CardStatus getCardStatus() { return null; }

	/** @return the serial number of the certificate in hex */
	@Override
	public String getSerialNumber() { return chain.get(0).getSerialNumber().toString(16); }

	/** @return the subject of the certificate */
	@Override
	public String getCardName() { return chain.get(0).getSubjectX500Principal().getName(); }

	@Override
	public String getCardVersion() { return "PKCS#12"; }

	@Override
	public byte[] getAtr() { return null; }
}
