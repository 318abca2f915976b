/*
 * Models a CMS SignedData whose fields mirror the sequence items: changes go to the fields, and
 * rebuild rewrites the items in the required order. Parsing takes the items over and lifts
 * certificates, CRLs and SignerInfos into fields. verifySignature finds the signer certificate,
 * digests the content and checks the messageDigest attribute. It then verifies the signature with
 * a JDK Signature from createSignature and checks dates, revocation and the chain, gathering
 * problems into the caller's list.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * CMS SignedData: SEQUENCE { version, digestAlgorithms SET, encapContentInfo, certificates [0] IMPLICIT OPTIONAL,
 * crls [1] IMPLICIT OPTIONAL, signerInfos SET }.
 */
public class SignedDataContent extends Asn1Sequence {
	private Asn1Integer version;
	private AlgorithmList digestAlgorithms;
	private ContentInfo encapsulatedContent;
	/**
	 * Holds bare certificates; rebuild wraps them in the implicit [0] only when there is at least
	 * one.
	 */
	private Asn1Sequence certificates = new Asn1Sequence(false);
	private TaggedObject crls;
	private Asn1Sequence signerInfos = new Asn1Sequence(false);

	/**
		Creates a new SignedData without certificates and signers.
	*/
	public SignedDataContent(AlgorithmList digestAlgorithms, ContentInfo encapsulatedContent) {
		super(true);
		this.version = new Asn1Integer(BigInteger.ONE);
		this.digestAlgorithms = digestAlgorithms;
		this.encapsulatedContent = encapsulatedContent;
		rebuild();
	}

	SignedDataContent(Asn1Sequence parsed) throws IOException, ParseException {
		super(true);
		// Takes over the parsed sequence's item list, so the set calls below change that list in
		// place.
		items = parsed.items;
		// Version, digestAlgorithms, encapContentInfo and signerInfos are required, so four items
		// is the least.
		if (size() < 4) {
			throw new ParseException("SignedData has too few items.", 0);
		}
		version = (Asn1Integer) get(0);
		digestAlgorithms = new AlgorithmList((Asn1Sequence) get(1));
		set(digestAlgorithms, 1);
		encapsulatedContent = new ContentInfo((Asn1Sequence) get(2));
		set(encapsulatedContent, 2);
		// Items between the content and the last one are the optional tagged parts; tag 0 holds
		// certificates, and any other tag is kept as the CRLs.
		for (int i = 3; i < size() - 1; i++) {
			TaggedObject tagged = (TaggedObject) get(i);
			if (tagged.getTagNo() == 0) {
				for (Asn1Object cert : tagged) {
					certificates.add(cert);
				}
			} else {
				crls = tagged;
			}
		}
		// The last item is always taken as signerInfos, and each of its entries is parsed into a
		// SignerInfo.
		Asn1Sequence parsedSignerInfos = (Asn1Sequence) get(size() - 1);
		for (Asn1Object signerInfo : parsedSignerInfos) {
			signerInfos.add(new SignerInfo((Asn1Sequence) signerInfo));
		}
		set(signerInfos, size() - 1);
	}

	//refills the items from the fields
	private void rebuild() {
		// Every change calls this so the encoding follows the field order; the version stays the
		// one that was set or parsed.
		items.clear();
		add(version);
		add(digestAlgorithms);
		add(encapsulatedContent);
		if (certificates.size() > 0) {
			add(new TaggedObject(certificates, 0, true));
		}
		if (null != crls) {
			add(crls);
		}
		add(signerInfos);
	}

	/**
		Adds a certificate unless an equal one is present.
	*/
	public void addCertificate(Certificate certificate) throws ParseException {
		// Parsing the encoding gives an object that compares with the parsed certificates; a
		// duplicate returns without rebuilding.
		Asn1Object cert = Asn1Parser.parse(certificate.getEncoded());
		for (Asn1Object present : certificates) {
			if (present.equals(cert)) {
				return;
			}
		}
		certificates.add(cert);
		rebuild();
	}

	/**
		Adds the certificate of a signer.
	*/
	public void addSigner(CertificateHolder certHolder) throws ParseException {
		addCertificate(certHolder);
	}

	public void addSignerInfo(SignerInfo signerInfo) {
		signerInfos.add(signerInfo);
		rebuild();
	}

	public AlgorithmList getDigestAlgorithms() {
		return digestAlgorithms;
	}

	public ContentInfo getEncapsulatedContent() {
		return encapsulatedContent;
	}

	public SignerInfo getSignerInfo(int index) throws ParseException {
		if (index < 0 || index >= signerInfos.size()) {
			throw new ParseException("No SignerInfo with index " + index + ".", index);
		}
		return (SignerInfo) signerInfos.get(index);
	}

	public int getSignerInfoCount() {
		return signerInfos.size();
	}

	/**
		Returns the X.509 certificates carried in this SignedData.
	*/
	List<CertificateHolder> getCertificates() {
		List<CertificateHolder> list = new ArrayList<>();
		for (Asn1Object cert : certificates) {
			// Only plain sequences count as certificates here; other choices are skipped, and a
			// certificate that fails to parse is logged and left out rather than failing the call.
			if (cert.getClass() == Asn1Sequence.class) {
				try {
					list.add(new CertificateHolder(cert.getEncodedBytes()));
				} catch (ParseException pe) {
					Logger.logThrowable(pe);
				}
			}
		}
		return list;
	}

	/**
		Computes the digest of data: with the given digest algorithm, or else with the key reference.
	*/
	public static byte[] computeDigest(KeyReference keyRef, byte[] data, AlgorithmId digestAlgorithm) throws IOException {
		if (null == data) {
			throw new IOException("No data to digest");
		}
		// An explicit algorithm wins and is looked up by the text of its AlgorithmId; the key
		// reference's own digest is used only when no algorithm is given.
		if (null != digestAlgorithm) {
			try {
				return MessageDigest.getInstance(digestAlgorithm.toString()).digest(data);
			} catch (NoSuchAlgorithmException e) {
				throw new IOException("Unknown digest algorithm " + digestAlgorithm, e);
			}
		}
		keyRef.update(data);
		return keyRef.digest();
	}

	/**
		Verifies the signature of one signer.
		@param digest the digest of the content, used if this SignedData has no content; may be null.
		@param validator if not null, the certificate chain of the signer is validated.
		@return true if no error was found.
	*/
	public boolean verifySignature(int index, byte[] digest, CertificateChainValidator validator, Date date,
			boolean checkRevocation, boolean requireQualified, boolean rsaPss, Vector<VerificationError> errorSink)
					throws IOException, ParseException, VerificationException {
		SignerInfo signerInfo = getSignerInfo(index);
		CertificateHolder signer = null;
		// The first carried certificate that the signer identifier names is used; finding none is
		// a thrown failure, not a collected error.
		for (CertificateHolder cert : getCertificates()) {
			if (signerInfo.isSignerCertificate(cert)) {
				signer = cert;
				break;
			}
		}
		if (null == signer) {
			throw new VerificationException("The certificate of the signer " + signerInfo.getSignerIdentity() + " is not contained.");
		}
		Vector<VerificationError> errors = new Vector<>();
		AlgorithmId digestAlgorithm = signerInfo.getDigestAlgorithm().getAlgorithmOid();
		byte[] content = encapsulatedContent.getContentBytes();
		// Attached content overrides the digest passed in. With detached content the caller's
		// digest is used, and if that is null the comparison below is skipped.
		if (null != content) {
			digest = computeDigest(null, content, digestAlgorithm);
		}

		byte[] signedBytes;
		if (signerInfo.hasSignedAttributes()) {
			Asn1Sequence values = signerInfo.getSignedAttributeValues(AlgorithmId.MESSAGE_DIGEST_OID);
			if (null == values || values.size() != 1 || !(values.get(0) instanceof Asn1OctetString)) {
				throw new VerificationException("The signed attributes have no message digest.");
			}
			byte[] messageDigest = ((Asn1OctetString) values.get(0)).getOctets();
			if (null != digest && !Arrays.equals(digest, messageDigest)) {
				errors.add(new VerificationError("The message digest does not match the signed content."));
			}
			// The signature covers the signed attributes encoded as a SET, not the content itself.
			signedBytes = signerInfo.getSignedAttributesBytes();
		}
		else {
			if (null == content) {
				throw new VerificationException("A signature without signed attributes needs the content.");
			}
			signedBytes = content;
		}

		// Any JDK failure to build or run the verifier becomes a collected error, so the date,
		// revocation and chain checks still run.
		try {
			Signature signature = createSignature(signer.getPublicKey(), digestAlgorithm,
					signerInfo.getSignatureAlgorithm(), rsaPss);
			signature.initVerify(signer.getPublicKey());
			signature.update(signedBytes);
			if (!signature.verify(signerInfo.getSignature())) {
				errors.add(new VerificationError("The signature value does not match the signed data."));
			}
		} catch (GeneralSecurityException e) {
			errors.add(new VerificationError("The signature cannot be verified: " + e.getMessage()));
		}

		// A null date skips the validity check; otherwise the signer certificate must be valid at
		// that date.
		if (null != date && (date.before(signer.getNotBefore()) || date.after(signer.getNotAfter()))) {
			errors.add(new VerificationError(ErrorMessages.format(90000100, new String[] {signer.getName(),
					"" + signer.getNotBefore(), "" + signer.getNotAfter(), "" + date})));
		}
		if (checkRevocation && signer.isRevoked()) {
			errors.add(new VerificationError(ErrorMessages.format(90000111, signer.getName())));
		}
		if (null != validator) {
			Vector<String> messages = new Vector<>();
			Vector<String> certStrs = new Vector<>();
			// Any result other than 1 turns each of the validator's messages into an error.
			if (1 != validator.validateCertificateChain(signer, date, messages, certStrs, !checkRevocation, false,
					requireQualified, false)) {
				for (String message : messages) {
					errors.add(new VerificationError(message));
				}
			}
		}
		// Errors reach the sink only here, so a thrown exception leaves it unchanged; the method
		// returns true only when this call found no errors.
		errorSink.addAll(errors);
		return errors.isEmpty();
	}

	//the JDK signature for the signer's key, digest and signature algorithm
	private static Signature createSignature(PublicKey key, AlgorithmId digestAlgorithm, AlgorithmSpec signatureSpec,
			boolean rsaPss) throws GeneralSecurityException, IOException {
		AlgorithmId signatureAlgorithm = signatureSpec.getAlgorithmOid();
		Object[] row = null;
		// In the DIGESTS rows, column 1 is the digest OID, columns 2 to 4 are the RSA, EC and DSA
		// signature OIDs, and column 5 is the salt length. Because the loop does not break, the
		// last matching row is used.
		for (Object[] r : AlgorithmId.DIGESTS) {
			if (digestAlgorithm.matches((byte[]) r[1])) {
				row = r;
			}
		}
		// PSS is used when the caller asks for it or the signature algorithm names it, whatever
		// the key type.
		if (rsaPss || signatureAlgorithm.matches(AlgorithmId.RSA_PSS_OID)) {
			if (null == row) {
				throw new NoSuchAlgorithmException("No PSS digest " + digestAlgorithm);
			}
			// Puts "SHA-" before column 0 from its fourth character on; for example, a row name
			// SHA256 gives SHA-256.
			String digestName = "SHA-" + ((String) row[0]).substring(3);
			Signature signature = Signature.getInstance("RSASSA-PSS");
			// Parameters given with the signature algorithm win. Otherwise PSS uses the same
			// digest for MGF1, the row's salt length and trailer field 1.
			if (signatureSpec.size() > 1 && signatureSpec.get(1) instanceof Asn1Sequence) {
				// the signature's own RSASSA-PSS-params
				AlgorithmParameters parameters = AlgorithmParameters.getInstance("RSASSA-PSS");
				parameters.init(signatureSpec.get(1).getEncodedBytes());
				signature.setParameter(parameters.getParameterSpec(PSSParameterSpec.class));
			} else {
				signature.setParameter(new PSSParameterSpec(digestName, "MGF1", new MGF1ParameterSpec(digestName),
						((Integer) row[5]).intValue(), 1));
			}
			return signature;
		}
		// Unknown digests fall back to the signature algorithm's own name.
		if (null == row) {
			return Signature.getInstance(signatureAlgorithm.toString());
		}
		// Otherwise the signature name is chosen by the key algorithm and the digest; other key
		// types use the signature algorithm as given.
		switch (key.getAlgorithm()) {
			case "RSA": return Signature.getInstance(new AlgorithmId((byte[]) row[2]).toString());
			case "EC": return Signature.getInstance(new AlgorithmId((byte[]) row[3]).toString());
			case "DSA": return Signature.getInstance(new AlgorithmId((byte[]) row[4]).toString());
			default: return Signature.getInstance(signatureAlgorithm.toString());
		}
	}
}
