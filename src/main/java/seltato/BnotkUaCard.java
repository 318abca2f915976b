package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The BNotK UA card.
 * <p>
 * The card cannot sign document hashes itself, it can only do TLS client authentication at the
 * BNotK remote signature service, which then signs the hashes.
 */
public class BnotkUaCard extends SignerBase implements TokenHolder, SmartCardToken, CardInfo {

	/**
	 * Set only after a successful PIN verification. isReady reports this flag.
	 */
	private boolean pinVerified = false;
	private ServerSettings tlsContextProvider;
	private String idToken;
	private EphemeralKeyPair ephemeralKey;
	private byte[] ephemeralPublicKey;
	private String wrappedKeyId;
	
	/**
	 * Constructor.
	 * @param cardHandle the card object
	 */
	protected BnotkUaCard(CardChannel cardHandle) throws CardStatusException, CardException {
		super(cardHandle);
		selectApplet();
		throw new CardException("Bitte kontaktieren Sie Beispielsoft, um die Musterklient-Edition mit Unterstützung der BNotK-Fernsignatur zu erhalten.");
	}
	
	@Override
	protected void selectMasterFile() throws CardStatusException, CardException {
		// This is not possible on this card.
		Logger.logInfo("Select master file not possible and not necessary on BNotK UA card.");
	}

	protected void selectApplet() throws CardStatusException, CardException {
		byte[] cmd = new byte[] {
				(byte) 0x00,	// CLA
				(byte) 0xA4,	// INS
				0x04, 	// P1: DF
				0x0C,	// P2: no FCI
				0x0B,	// Lc
				// data: application ID
				(byte) 0xE8, 0x2B, 0x06,
				0x01, 0x04,
				0x01,
				(byte) 0x81, (byte) 0xC3,
				0x1F, 0x02, 0x01
		};
		// The AID is selected with P2 0x0C, so no FCI is returned and only the status word is
		// checked.
		byte[] rsp = transceive(cmd);
		if (rsp[rsp.length - 2] != (byte) 0x90 || rsp[rsp.length - 1] != 0) {
			throw new CardStatusException(rsp[rsp.length - 2], rsp[rsp.length - 1], "Cannot select the BNotK UA application.");
		}
	}

	@Override
	public byte[] signHash(byte[] desiredSecAttr, byte[] hash, KeyReference key, boolean isECC, byte[] doc) throws CardStatusException, CardException {
		throw new CardException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
	}

	@Override
	public byte[] signHashWithPinAndFlag(byte[] desiredSecAttr, byte[] hash, KeyReference key, boolean isECC, boolean forHBCI, PinEntry pinEntry) throws CardStatusException, CardException {
		throw new CardException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
	}

	@Override
	public byte[] signHashWithPin(byte[] desiredSecAttr, byte[] hash, KeyReference key, boolean isECC, PinEntry pinEntry) throws CardStatusException, CardException {
		throw new CardException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
	}

	/**
	 * Decryption is routed through the hash-signing command with key reference 1.
	 */
	@Override
	public byte[] decryptData(byte[] data) throws CardStatusException, CardException {
		return signHash(data, 1);
	}

	@Override
	public void verifySignaturePin(byte[] pin) throws CardStatusException, CardException {
		throw new CardException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
	}
	
	@Override
	public void verifyPinEntry(PinEntry pinEntry) throws CardStatusException, CardException {
		throw new CardException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
	}
	
	/**
	 * Only logs a warning; the PIN stays verified on the card and pinVerified is left unchanged.
	 */
	@Override
	public void resetPinState() throws CardStatusException, CardException {
		Logger.logWarning("PIN cannot be set to not-verified state on BNotK UA card.");
	}

	@Override
	public byte[] readCertificate() throws CardStatusException, CardException {
		return readPublicKey();
	}

	@Override
	public byte[] readPublicKey() throws CardStatusException, CardException {
		return readCertificateFile(0xce01);
	}

	/**
	 * Returns the contents of a certificate file.
	 * @param fid the 2-byte file ID
	 * @return the DER-encoded data of the file
	 * @throws CardException if the file does not contain DER or reading fails
	 * @throws CardStatusException if the card replied with an error SW
	 */
	private final byte[] readCertificateFile(int fid) throws CardException, CardStatusException {
		// 1. erst mal den DER-length-Header komplett einlesen
		byte[] bufferBytes = this.readRecord(fid,  0);
		// Only a SEQUENCE with a two-byte long-form length (30 82) is accepted. Short or other
		// length encodings are rejected, and so is a first chunk shorter than the 4 header bytes.
		if ( (bufferBytes.length < 4) || (bufferBytes[0] != (byte) 0x30) || (bufferBytes[1] != (byte) 0x82) ) {
			throw new CardException("The cert EF does not contain DER: " + HexUtils.encode(bufferBytes));
		}
		// The total size is the 4 header bytes plus the encoded length. For example, 30 82 05 1A
		// gives 4 + 0x051A = 1310 bytes.
		int bytesToRead	= 4 + ((bufferBytes[2] & 0xff) << 8) + (bufferBytes[3] & 0xff);
		int bytesRead = bufferBytes.length;
		ByteArrayOutputStream	buffer = new ByteArrayOutputStream();
		try {
			buffer.write(bufferBytes);
			// 2. den Rest lesen
			while (bytesRead < bytesToRead) {
				// Each further chunk is read from the offset reached so far. The last chunk may
				// take the result past the DER length, and those extra bytes are returned as well.
				bufferBytes = readRecord(fid, bytesRead);
				bytesRead += bufferBytes.length;
				buffer.write(bufferBytes);
			}
		} catch (IOException e) {
			throw new CardException("IOEx in getCertificateFromImplicitlySelectedFile BNotK UA: " + e.getMessage());
		}
		return buffer.toByteArray();
	}
	
	protected void verifyPinBytes(byte[] pinBytes, byte ref /* KeyRef */) throws CardStatusException, CardException {
		// Lengths outside 6..15 are rejected before any APDU is sent, so no retry counter is used
		// up.
		if (pinBytes.length < this.getMinPinLength())
			throw new CardException(1034, ErrorMessages.getMessage(13000015) + ": " + this.getMinPinLength());
		if (pinBytes.length > this.getMaxPinLength())
			throw new CardException(1035, ErrorMessages.getMessage(13000016) + ": " + this.getMaxPinLength());

		byte[] verifyCmd = new byte[5 + pinBytes.length];
		verifyCmd[0] = (byte) 0x00; // CLA
		verifyCmd[1] = (byte) 0x20; // INS
		verifyCmd[2] = (byte) 0x00; // P1
		verifyCmd[3] = ref; // P2: Key Ref.
		verifyCmd[4] = (byte) pinBytes.length; // Lc
		System.arraycopy(pinBytes, 0, verifyCmd, 5, pinBytes.length);
		byte[] rsp = transceive(verifyCmd);
		int rsp1 = (int) rsp[rsp.length - 2] & 0xff;
		int rsp2 = (int) rsp[rsp.length - 1] & 0xff;
		if ( (rsp1 == 0x90) && (rsp2 == 0) ) {
			// Works
		} else if (0x63 == rsp1) {
			// A 63 Cx reply carries the remaining tries in its low nibble. For example, 63 C2
			// means 2 tries are left.
			final int ctrValue = rsp2 & 0x0f;
			throw new CardException(603, 
					ErrorMessages.formatMessage(13000017, "" + ctrValue), ctrValue);
		} else if ( (rsp1 == 0x69) && (rsp2 == 0x83) ) {
			throw new CardException(603, ErrorMessages.getMessage(12000006));
		} else if ( (rsp1 == 0x69) && (rsp2 == 0x84) ) {
//			Objekt geblockt
			throw new CardException(611, "Signatur-PIN: " + ErrorMessages.getMessage(12000012));
		} else {
			throw new CardStatusException(rsp1, rsp2, ErrorMessages.getMessage(13000012));
		}
	}
	
	/**
	 * Unlike verifyPinBytes, the PIN is entered through the PIN entry, so the APDU has no data
	 * field.
	 */
	protected void verifyPinEntry(byte ref /* KeyRef */, PinEntry pinEntry) throws CardStatusException, CardException {
		byte[] verifyCmd = new byte[4];
		verifyCmd[0] = (byte) 0x00; // CLA
		verifyCmd[1] = (byte) 0x20; // INS
		verifyCmd[2] = (byte) 0x00; // P1
		verifyCmd[3] = ref; // P2: Key Ref.
		// The 6 and 15 passed here match getMinPinLength and getMaxPinLength.
		byte[] rsp = processBlockWithMode(verifyCmd, 6, 
				(byte) 1, 0, 15, pinEntry);
		int rsp1 = (int) rsp[rsp.length - 2] & 0xff;
		int rsp2 = (int) rsp[rsp.length - 1] & 0xff;
		if ( (rsp1 == 0x90) && (rsp2 == 0) ) {
			// Works
		} else if (0x63 == rsp1) {
			final int ctrValue = rsp2 & 0x0f;
			throw new CardException(603, 
					ErrorMessages.formatMessage(13000017, "" + ctrValue), ctrValue);
		} else if ( (rsp1 == 0x6a) && (rsp2 == 0x80) ) {
			throw new CardException(603, ErrorMessages.getMessage(13000012));
		} else if ( (rsp1 == 0x69) && (rsp2 == 0x83) ) {
			throw new CardException(603, ErrorMessages.getMessage(12000006));
		} else if ( (rsp1 == 0x69) && (rsp2 == 0x84) ) {
//			Objekt geblockt
			throw new CardException(611, "Signatur-PIN: " + ErrorMessages.getMessage(12000012));
		} else {
			throw new CardStatusException(rsp1, rsp2, ErrorMessages.getMessage(13000012));
		}
	}
	
	/**
	 * Signs an already hashed document.
	 * @param docHashDigest an ASN.1 sequence containing the hash OID and the document hash, or the plain hash
	 * @param keyReference the key reference
	 * @return the signature
	 * @throws CardStatusException if the card replied with an error SW
	 * @throws CardException if the communication with the card failed
	 */
	protected byte[] signHash(byte[] docHashDigest, int keyReference) throws CardStatusException, CardException {
		byte[] hash;
		// A DigestInfo is unwrapped to the bare hash. If decoding fails, the input is sent
		// unchanged as the hash.
		try {
			hash = SecurityUtil.decodeDigestInfo(docHashDigest, null).getDigest();
		} catch (Exception e) {
			// The digest may not contain the hash algorithm OID.
			Logger.logWarning("No hash OID found in digest for BNotK UA card. Will use the digest as hash directly.");
			hash = docHashDigest;
		}
		// The command carries the key reference in P1 and the hash (without digest OID) in
		// extended length coding, followed by a zero extended Le.
		byte[] generalAuthenticateCmd = new byte[2 /* CLA and INS */ + 5 /* P1-P2 plus extended Lc */ +
		                                       hash.length + 2 /* 2 bytes of Le */];
		generalAuthenticateCmd[0] = (byte) 0x80; // CLA
		generalAuthenticateCmd[1] = (byte) 0x68; // INS
		generalAuthenticateCmd[2] = (byte) keyReference;
		generalAuthenticateCmd[3] = (byte) 0x30; // P2
		generalAuthenticateCmd[4] = 0; // Empty byte for extended length coding
		generalAuthenticateCmd[5] = (byte) (hash.length >> 8); // Extended Lc, high byte 
		generalAuthenticateCmd[6] = (byte) (hash.length & 0xff); // Extended Lc, low byte
		System.arraycopy(hash, 0, generalAuthenticateCmd, 7, hash.length);
		// An extended Le of 00 00 accepts a response of any length up to 65536 bytes.
		generalAuthenticateCmd[7 + hash.length] = 0; // Extended Le, high byte
		generalAuthenticateCmd[7 + hash.length + 1] = 0; // Extended Le, low byte
		
		byte[] answer = transceive(generalAuthenticateCmd);
		if ( (answer[answer.length - 2] != (byte) 0x90) || (answer[answer.length - 1] != (byte) 0) ) {
			throw new CardStatusException(answer[answer.length - 2], answer[answer.length - 1], ErrorMessages.getMessage(13000022));
		}
		
		// The trailing 2-byte status word is stripped, so only the signature is returned.
		byte[] result = new byte[answer.length - 2];
		System.arraycopy(answer, 0, result, 0, answer.length - 2);
		return result;
	}
	
	/**
	 * Decryption is not supported with this card.
	 * @param inputData the encrypted data
	 * @param keyReference the key reference
	 * @return never returns
	 * @throws CardException always
	 */
	protected byte[] decryptData(byte[] inputData, int keyReference) throws CardStatusException, CardException {
		throw new CardException("decrypt not implemented yet with BNotK UA card");
	}

	@Override
	public byte[] hashData(byte[] data) throws CardStatusException, CardException {
		return decryptData(data, 0x82);
	}

	@Override
	public int getMinPinLength() {
		return 6;
	}

	@Override
	public int getMaxPinLength() {
		return 15;
	}

	@Override
	public int getSlotCount() {
		return 6;
	}

	@Override
	public int getFlags() {
		return 0x0f;
	}

	/**
	 * The status word is packed into one int, so 69 83 becomes 0x6983. Any other status, including
	 * a retry-counter reply, counts as valid.
	 */
	private final boolean isPinValid(byte ref) throws CardException, CardStatusException {
		final int rsp = readPinStatus(ref);
		return rsp != 0x6983 && rsp != 0x6984;
	}

	@Override
	public boolean isSignaturePinValid() throws CardStatusException, CardException {
		return isPinValid((byte) 0x81);
	}

	@Override
	public void authenticate(byte[] password) throws CardException, CardStatusException {
		if (password.length < getMinPinLength()) {
			throw new CardException(611, getLabel() + ": " + ErrorMessages.getMessage(12000012));
		}
		verifyPinBytes(password, (byte) 0x81);
		// Success!
		pinVerified = true;
	}
	
	@Override
	public boolean verifyPin(PinEntry pinEntry) throws CardException, CardStatusException {
		verifyPinEntry((byte) 0x81, pinEntry);
		pinVerified = true;
		return true;
	}
	
	@Override
	public boolean isReady() {
		return pinVerified;
	}
	
	/**
	 * Sends a VERIFY command without PIN to query the PIN status.
	 * @param keyRef the PIN reference
	 * @return the status word of the card's response
	 * @throws CardException if SC transmission fails
	 */
	private final int readPinStatus(byte keyRef) throws CardException {
		// A VERIFY without a data field only queries the PIN status, so it does not use up a try.
		byte[] verifyCmd = new byte[4];
		verifyCmd[0] = (byte) 0x00; // CLA
		verifyCmd[1] = (byte) 0x20; // INS
		verifyCmd[2] = (byte) 0x00; // P1
		verifyCmd[3] = keyRef; // P2: Key Ref.
	
		byte[] rsp = transceive(verifyCmd);

		int rsp1 = (int) rsp[rsp.length - 2] & 0xff;
		int rsp2 = (int) rsp[rsp.length - 1] & 0xff;
		return rsp1 << 8 | rsp2;
	}
	
	@Override
	public String getLabel() {
		return "PIN";
	}
	
	@Override
	public int getBlockSize() {
		return 80;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public String getReaderName() {
		return "BNotK UA";
	}
	
	/**
	 * Sets the provider of the TLS client context for the HTTPS requests to the BNotK services.
	 * @param tlsContextProvider the TLS client context provider
	 */
	public void setTlsContextProvider(ServerSettings tlsContextProvider) {
		this.tlsContextProvider = tlsContextProvider;
	}
	
	/**
	 * All four session values must be set before signing. If any is missing, a
	 * NullPointerException is thrown instead of a SignUnitException.
	 */
	public void signHashes(SignatureItem[] docHashesAndSig, KeyReference key, Random random) throws SignUnitException {
		if (null == idToken) {
			throw new NullPointerException("The BNotK ID token is still null. Cannot sign.");
		}
		if (null == ephemeralKey) {
			throw new NullPointerException("Our ephemeral secp521r1 key is still null. Cannot sign at BNotK.");
		}
		if (null == ephemeralPublicKey) {
			throw new NullPointerException("Our public ephemeral secp521r1 key is still null. Cannot sign at BNotK.");
		}
		if (null == wrappedKeyId) {
			throw new NullPointerException("The BNotK HSM wrapped key ID is still null. Cannot sign at BNotK.");
		}

		// 1. Extend the BNotK ID token with the public part of our ephemeral key
		final Asn1Sequence idTokenSubSad = fetchExtendedIdToken(idToken, ephemeralPublicKey);

		// 2. Call the BNotK signature service in batches of at most 100 hashes.

		final int maxBatchSize = 100;
		// For example, 250 items are sent as batches of 100, 100 and 50. The loop ends once no
		// items are left.
		int offset = 0;
		while (true) {
			final int batchSize = Math.min(maxBatchSize, docHashesAndSig.length - offset);
			if (batchSize < 1) {
				break;
			}
			signBatch(idTokenSubSad, wrappedKeyId, ephemeralKey, docHashesAndSig, offset, batchSize, key, random);
			offset += batchSize;
		}
	}

	/**
	 * Extends the BNotK ID token with an ephemeral public key at the BNotK login service.
	 * @param idToken the ID token to extend
	 * @param sadPublicKey an ephemeral public secp521r1 key
	 * @return the extended BNotK ID token
	 * @throws SignUnitException if the request fails or the response is no ASN.1 sequence
	 */
	private final Asn1Sequence fetchExtendedIdToken(String idToken, byte[] sadPublicKey) throws SignUnitException {
		final String url = "https://login.bnotk.de/auth/realms/RemoteSignature/id-token/sad";

		Map<String, Object> extendParameters = new HashMap<String, Object>();
		extendParameters.put("idToken", idToken);
		extendParameters.put("sadPublicKey", Base64Util.encode(sadPublicKey));
		// The body is JSON holding the ID token and the Base64 encoding of the raw ephemeral
		// public key.
		final byte[] body = JsonWriter.toJson(extendParameters).getBytes(StandardCharsets.UTF_8);

		// The TLS check comes after the body is built but before any network access.
		if (null == tlsContextProvider) {
			throw new SignUnitException(false, "Could not send a message to the BNotK at " + url + " since no TLS client context provider has been set.");
		}
		final String method = "POST";
		final Map<String, String> headers = null;
		final String contentType = "application/json";
		final boolean isBinary = false;
		final boolean followRedirects = true;
		final int connectTimeout = 0;
		// Integer.MAX_VALUE as read timeout means the request effectively waits without a time
		// limit.
		final int readTimeout = Integer.MAX_VALUE;
		final ProxyConfig proxyConfig = null;
		final boolean includeHeadersInResult = false;
		final HttpResponse res;
		try {
			res = HttpRequester.send(url, method, headers, body, contentType, isBinary, followRedirects,
					tlsContextProvider.getTlsClientContext(), connectTimeout, readTimeout, proxyConfig, includeHeadersInResult);
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new SignUnitException(false, "BNotK extend ID token request at " + url + " failed: " + e.getMessage());
		}
		final byte[] result = res.getBody();
		try {
			// The reply must be a DER ASN.1 sequence. Its raw bytes go into the error message when
			// parsing fails.
			return (Asn1Sequence) Asn1Parser.parse(result);
		} catch (ParseException e) {
			Logger.logThrowable(e);
			throw new SignUnitException(false, "The received extended BNotK ID token " + HexUtils.encode(result) + " is no DER encoded ASN.1 sequence: " + e.getMessage());
		}
	}

	/**
	 * Sends one batch of hashes to the BNotK signature service and stores the returned signatures.
	 * @param idTokenSubSad the extended BNotK ID token
	 * @param hsmKeyId the BNotK HSM wrapped key ID
	 * @param ephemeralKey the ephemeral key pair that signs the request
	 * @param docHashesAndSig the hashes to sign, receiving the signatures
	 * @param offset of the first hash in <code>docHashesAndSig</code> that shall be signed in this batch
	 * @param length of the batch
	 * @param key the key reference
	 * @param random RNG for signature creation
	 * @throws SignUnitException if the signature via the BNotK remote signature service failed
	 */
	private final void signBatch(Asn1Sequence idTokenSubSad, String hsmKeyId,
			EphemeralKeyPair ephemeralKey, 
			SignatureItem[] docHashesAndSig, int offset, int length,
			KeyReference key, Random random) throws SignUnitException {

		// Build the request: SEQUENCE { SEQUENCE { idTokenSubSad, hsmKeyId, key reference, SEQUENCE OF hashes },
		//                               [0] signature of the first SEQUENCE }
		final Asn1Sequence partialRequest = new Asn1Sequence(true);
		partialRequest.add(idTokenSubSad);
		partialRequest.add(new Asn1StringValue(hsmKeyId));
		// The key ID is sent as a context-tagged element.
		partialRequest.add(new Asn1ContextTagged(key.getKeyId(), null));
		final Asn1Sequence hashes = new Asn1Sequence(true);
		partialRequest.add(hashes);
		// Hashes are added in array order. The returned signatures are matched back by that same
		// position.
		for (int i = offset; i < (offset + length); i++) {
			final SignatureItem sigItem = docHashesAndSig[i];
			hashes.add(new Asn1OctetString(sigItem.getHash()));
		}
		Logger.logInfo("Sending " + hashes.size() + " hashes to the BNotK remote signature service.");

		// Sign the request with the ephemeral key and check the own signature
		final EcdsaSigner ecdsa = new EcdsaSigner(ephemeralKey.getPublicKey().getParams());
		final byte[] sigBytes;
		try {
			final Sha256Hash hasher = new Sha256Hash();
			// The ephemeral key signs the SHA-256 digest of the DER encoding of the inner
			// sequence, so that sequence must not change after this step.
			hasher.update(partialRequest.getEncoded());
			final byte[] partialRequestDigest = hasher.digest();
			final EcdsaSignature signature = ecdsa.sign(ephemeralKey.getPrivateKey(), partialRequestDigest, random);
			sigBytes = signature.getEncoded();
			// The signature is verified locally before it is sent. A faulty signature therefore
			// fails here rather than at the remote service.
			if (! ecdsa.verify((Asn1Sequence)Asn1Parser.parse(sigBytes), partialRequestDigest, ephemeralKey.getPublicKey())) {
				throw new CardException("Could not verify my own ephemeral key's signature for the BNotK SAD.");
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new SignUnitException(false, "ECDSA signature of BNotK signature authentication data failed: " + e.getMessage());
		}

		// Build the final request
		Asn1Sequence completeRequest = new Asn1Sequence(true);
		completeRequest.add(partialRequest);
		// The outer sequence holds the signed inner sequence followed by the signature, tagged
		// [0].
		completeRequest.add(new Asn1TaggedBytes((byte) 0, sigBytes));
		final byte[] requestBody = completeRequest.getEncoded();
		
		// Send this request to the BNotK signature service
		final String url = "https://eid.bnotk.de/ServerSigningApplication/api/signing";
		final String method = "POST";
		final Map<String, String> headers = null;
		final String contentType = "application/octet-stream";
		final boolean isBinary = false;
		// Unlike the token request, redirects are not followed for the signing request.
		final boolean followRedirects = false;
		final int connectTimeout = 0;
		final int readTimeout = Integer.MAX_VALUE;
		final ProxyConfig proxyConfig = null;
		final boolean includeHeadersInResult = false;

		if (null == tlsContextProvider) {
			throw new SignUnitException(false, "Could not send a signature request to the BNotK at " + url + " since no TLS client context provider has been set.");
		}
		final HttpResponse res;
		String resultString;
		try {
			res = HttpRequester.send(url, method, headers, requestBody, contentType, isBinary, followRedirects,
					tlsContextProvider.getTlsClientContext(), connectTimeout, readTimeout, proxyConfig, includeHeadersInResult);
			// This is null until the body is decoded, so an encoding error reports a null response
			// text.
			resultString = null;
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new SignUnitException(false, "BNotK signature request at " + url + " failed: " + e.getMessage());
		}
		// Process the BNotK signature service's response
		try {
			final String charset = res.getCharset();
			resultString = new String(res.getBody(), charset == null ? "UTF-8" : charset);
			// Expected response is a JSON object with an 'array' of Base64-encoded signatures.
			final JsonObject parsedJson = JsonParser.parse(resultString);
			final JsonArray signatureArray = parsedJson.getArray("array");
			
			if (null == signatureArray) {
				throw new SignUnitException(false, "Missing signature 'array' in the BNotK signature response from " + url + ": " + resultString);
			}
			// The count must match exactly. Otherwise the positional assignment below would pair
			// signatures with the wrong hashes.
			if (signatureArray.size() != length) {
				throw new SignUnitException(false, "The 'array' in the BNotK signature response at " + url +
						" contains " + signatureArray.size() + " entries but we had sent " + length +
						" hashes to be signed there. Response: " + resultString);
			}
			Logger.logInfo("The BNotK remote signature service has returned " + signatureArray.size() + " signatures.");
			// Now assign each signature value in the signature array to a hash
			
			for (int i = 0, j = offset; j < (offset + length); i++, j++) {
				final SignatureItem sigItem = docHashesAndSig[j];
				sigItem.setSignature(Base64Util.decode(((JsonValue) signatureArray.get(i)).asText()));
			}
		} catch (JsonParseException e) {
			final String msg = "Unparseable response for the BNotK signature request at " + url + ": " + resultString;
			Logger.logErrorWithVersion(msg);
			Logger.logThrowable(e);
			throw new SignUnitException(false, msg + ": " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			final String msg = "Unsupported encoding of the BNotK signature response at " + url + ": " + resultString;
			Logger.logErrorWithVersion(msg);
			Logger.logThrowable(e);
			throw new SignUnitException(false, msg + ": " + e.getMessage());
		}
	}
	
	
}
