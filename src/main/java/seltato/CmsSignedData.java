package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**	
	The <code>CmsSignedData</code> class implements a PKCS7/CMS signed data object.
 	
	@see SignerInfo 
*/
public class CmsSignedData extends ContentInfo implements ContentSource {
	/**
		Creates a new signed data object.
	*/
	public CmsSignedData(byte[] encodedDataToSign, AlgorithmId contentType) throws ParseException, IOException {
		// The outer ContentInfo is typed as signed data and starts empty. The SignedData structure
		// is added to contentSequence below, tagged [0].
		super(new AlgorithmId(AlgorithmId.SIGNED_DATA_OID), null);
		// A null content type means the encapsulated content is typed as plain data.
		if (null == contentType) contentType = new AlgorithmId(AlgorithmId.DATA_OID);
		// Null data leaves the encapsulated content without an octet string. A pregenerated digest
		// is accepted by sign() only in that case.
		ContentInfo encapsulatedContent = new ContentInfo(contentType, 
				null != encodedDataToSign ? new Asn1OctetString(encodedDataToSign) : null);

		// The digest algorithm list starts empty. sign() adds each signer's digest algorithm once.
		AlgorithmList digestAlgorithms = new AlgorithmList();
		SignedDataContent signedDataContent = new SignedDataContent(digestAlgorithms, encapsulatedContent);

		contentSequence.add(new TaggedObject(signedDataContent, 0, false));
		
		// This sets signedData through the same parse path used for encoded input. It also rejects
		// anything that is not signed data.
		parseSignedData();		
	}

	/**
		Creates a new instance from an <code>InputStream</code>. The
		<code>InputStream</code> must return a DER encoded signed data object.
	*/
	public CmsSignedData(InputStream inputStream) throws IOException, ParseException {
		super(inputStream);
		parseSignedData();
	}
	
	/**
		Creates a new instance from a byte array that contains 
		an DER encoded signed data object.
	*/
	public CmsSignedData(byte[] data) throws IOException, ParseException {
		this(new ByteArrayInputStream(data));
	}
	
	/**
	 * Adds a certificate to this signed data object.
	 * Nothing is added if the certificate is null.
	 * @param certificate the certificate to be added.
	 * @param id not used.
	 * @throws ParseException if the certificate cannot be added.
	 */
	public void addCertificates(Certificate certificate, int id) throws ParseException {
		// A null certificate is ignored, and the id argument is never read.
		if (null != certificate) {
			signedData.addCertificate(certificate);
		}
	}
	
	/**
	 * Adds a signer to this signed data object.
	 * @param certHolder the CertificateHolder of the signer.
	 * @throws ParseException if the signer cannot be added.
	 */
	public void addSigner(CertificateHolder certHolder) throws ParseException {
		signedData.addSigner(certHolder);
	}
	
	/**
		Returns the SignerInfo with the given index of this ASN.1 object.
	*/
	public SignerInfo getSignerInfo(int index) throws ParseException {
		return signedData.getSignerInfo(index);
	}
	
	/**
		Returns the counter of SignerInfo objects.
	*/
	public int getSignerInfoCount() {
		return signedData.getSignerInfoCount();
	}
		
	/**
		Returns a string that identifies the signer of this object.
		@param index the number of the SignerInfo.
	*/
	public String getSignerIdentity(int index) throws ParseException {
		return signedData.getSignerInfo(index).getSignerIdentity();
	}

	/**
		Returns the signature of the signer of this object.
		@param index the number of the SignerInfo.
	*/
	public byte[] getSignerSignature(int index) throws ParseException {
		return signedData.getSignerInfo(index).getSignature();
	}

	/**
		Tests if a certification path can be built and returns an array of strings 
		with the URLs to retrieve the CRL or OCSP responses.
		@param signer the certificate of the signer.
		@param certificates a list of attribute certificates. 
	 * @return an array of strings with the URLs to retrieve the CRL or OCSP responses.
	*/
	public static String[] getAccessUrls(CertificateHolder signer, Enumeration<AttributeCertificate> certificates) {
		// The signer's URLs come first, and the result is null if the signer yields none. URLs
		// from attribute certificates are appended in enumeration order.
		String[] urls = getAccessUrls(signer);
		if (null == certificates) return urls;

		while (certificates.hasMoreElements()) {
			String[] certs = getAccessUrls(certificates.nextElement());
			// Certificates that return null add nothing, so the result stays null only if no
			// certificate yields URLs.
			if (null != certs) {
				if (null == urls) urls = certs;
				else urls = ByteArrayUtil.concat(urls, certs);
			}
		}
		return urls;
	}

	/**
		Tests if a certification path can be built and returns an array of strings 
		with the URLs to retrieve the CRL or OCSP responses.
		@param certificate the certificate that shall be validated.
		@return an array of strings with the URLs of the CAs or null if no URLs can be found
		and the certificate is no CA certificate.
	*/
	public static String[] getAccessUrls(Certificate certificate) {
		// pathFound becomes true if any basic constraints extension marks a CA, or if any URL is
		// collected at all.
		boolean pathFound = false;
		Vector urls = new Vector();
		// Any exception here, including a failed cast, is logged and swallowed. URLs collected
		// before the failure are still returned.
		try {
			CertExtension[] extensions = certificate.getExtensions(new AlgorithmId(AlgorithmId.BASIC_CONSTRAINTS_OID));
			if (null != extensions) {
				for (int i=0; i<extensions.length; i++) {
					pathFound |= ((BasicConstraintsExtension)extensions[i]).isCa();
				}
			}
			
			extensions =  certificate.getExtensions(new AlgorithmId(AlgorithmId.CRL_DISTRIBUTION_POINTS_OID));
			if (null != extensions) {
				for (int i=0; i<extensions.length; i++) {
					urls.add(extensions[i].toString());
				}
			}
			
			extensions =  certificate.getExtensions(new AlgorithmId(AlgorithmId.FRESHEST_CRL_OID));
			if (null != extensions) {
				for (int i=0; i<extensions.length; i++) {
					urls.add(extensions[i].toString());
				}
			}

			extensions =  certificate.getExtensions(new AlgorithmId(AlgorithmId.AUTHORITY_INFO_ACCESS_OID));
			if (null != extensions) {
				for (int i=0; i<extensions.length; i++) {
					// Authority info access entries without an access location are skipped. The
					// other extensions contribute their toString() text.
					AccessLocation location = ((AuthorityInfoAccessExtension)extensions[i]).getAccessLocation();
					if (null != location) urls.add(location.toString());
				}
			}

			extensions = certificate.getExtensions(new AlgorithmId(AlgorithmId.SUBJECT_INFO_ACCESS_OID));
			if (null != extensions) {
				for (int i=0; i<extensions.length; i++) {
					urls.add(extensions[i].toString());
				}
			}
		}
		catch (Exception e) {
			Logger.logThrowable(e);
		}
		// A CA certificate without URLs gets an empty array. A non-CA certificate without URLs
		// gets null.
		if (!urls.isEmpty()) pathFound = true;
		if (!pathFound) return null;
		
		return (String[])urls.toArray(new String[urls.size()]);
	}

	/**
		Returns the content of the signed data object.
	*/
	public byte[] getContent() throws IOException {
		return signedData.getEncapsulatedContent().getContentBytes();
	}

	/**
		Returns true if the signer object contains data. 
	*/
	public boolean hasContent() {
		return null != signedData.getEncapsulatedContent().getContentValue();
	}
	
	/**
		Checks if the content type of the encapsulated content of this SignedData object matches the given byte array.
		@param contentTypeOid the encoded object identifier to compare with.
		@exception ParseException if the content type does not match.
	*/
	protected void verifyContentType(byte[] contentTypeOid) throws ParseException {
		AlgorithmId contentType = signedData.getEncapsulatedContent().getContentType();
		if (!contentType.matches(contentTypeOid)) {
			throw new ParseException(ErrorMessages.getMessage(90000112) + contentType,
					0);
		}
	}

	/**
		Creates a SignerInfo with signed attributes that can be used to create a CMS signature.
	*/
	public SignerInfo sign(boolean computeDigest, byte[] pregeneratedDigest, KeyReference keyRef, boolean rsaPss,
			CertificateHolder subject, boolean includeCertificates, Date signingTime,
			AttributeCertificate[] attributeCertificates, String claimedRole, boolean includeCommitmentIndications,
			CertificateHolder counterSignerCert, String attrName, String attrValue)
					throws IOException, ParseException {

		// The subject certificate is required because it supplies the signer identifier and the
		// signing certificate attribute.
		if (null == subject) throw new IOException("Subject missing.");

		byte[] data = getContent();

		byte[] digest = pregeneratedDigest;
		// A pregenerated digest is allowed only for detached content. Otherwise the digest is
		// computed over the content with the digest algorithm of keyRef.
		if (null != digest) {
			if (null != data) {
				throw new ParseException("Do not set messageHash if digested data are set.", 0);
			}
		}
		else {
			digest = SignedDataContent.computeDigest(keyRef, data, null);
		}
			
		// Counter signer certificates are added to SignedData further down, whatever this flag
		// says.
		if (includeCertificates) signedData.addCertificate(subject);

		IssuerAndSerialNumber subjectIdentifier = new IssuerAndSerialNumber(subject.getIssuer(),
				subject.getSerialNumber());
		// The digest algorithm is encoded with NULL parameters.
		AlgorithmSpec digestAlgorithm = new AlgorithmSpec(keyRef.getDigestAlgorithm(), new Asn1Null());
			
		// set digest algorithm
		boolean found = false;
		AlgorithmList digestAlgorithms = signedData.getDigestAlgorithms();
		// Matching uses equals(), so several signers with the same digest algorithm list it only
		// once.
		for (int i=0; i<digestAlgorithms.size(); i++) {
			if (digestAlgorithms.get(i).equals(digestAlgorithm)) { found = true; break; }
		}
		if (!found) digestAlgorithms.add(digestAlgorithm);
		
		// add signed attributes
		SignedAttributesBuilder signedAttributes = null;
		SignatureAttribute attr = null;
		byte[] dataToSign = null;
		// With signed attributes the signature covers their encoding, and the content digest
		// enters only through the message digest attribute. Without them the raw content is signed
		// and signedAttributes stays null.
		if (computeDigest) {
			signedAttributes = new SignedAttributesBuilder();
				
			// content type attribute
			Asn1Sequence values = new Asn1Sequence(false);
			// The content type attribute repeats the encapsulated content type, which is what
			// verifyContentType compares against.
			values.add(new AlgorithmId(signedData.getEncapsulatedContent().getContentType().getOidBytes()));
			signedAttributes.add(new SignatureAttribute(new AlgorithmId(AlgorithmId.CONTENT_TYPE_OID), values));

			// message digest attribute with the hash of the signed content
			values = new Asn1Sequence(false);
			values.add(new Asn1OctetString(digest));
			signedAttributes.add(new SignatureAttribute(new AlgorithmId(AlgorithmId.MESSAGE_DIGEST_OID), values));
				
			// add signingTime if defined
			if (null != signingTime) {
				values = new Asn1Sequence(false);
				values.add(new Asn1Time(signingTime, false));
				signedAttributes.add(new SignatureAttribute(new AlgorithmId(AlgorithmId.SIGNING_TIME_OID), values));
			}

			// add signingCertificate attribute that links a subject to its certificate
			signedAttributes.add(new SigningCertificateAttribute(new Certificate[] { subject }));

			// add Attribute Certificate attribute if defined
			if (null != attributeCertificates && attributeCertificates.length > 0) {
				attr = new AttributeCertificateAttribute(attributeCertificates);
				signedAttributes.add(attr);
			}

			// The commitment type value is one sequence holding two entries, each with a single
			// OID: proof of origin and proof of approval.
			if (includeCommitmentIndications) {
				values = new Asn1Sequence(false);
				Asn1Sequence cts = new Asn1Sequence(true);
				values.add(cts);
				Asn1Sequence sqc = new Asn1Sequence(true);
				sqc.add(new AlgorithmId(AlgorithmId.PROOF_OF_ORIGIN_OID));
				cts.add(sqc);

				Asn1Sequence sqc2 = new Asn1Sequence(true);
				sqc2.add(new AlgorithmId(AlgorithmId.PROOF_OF_APPROVAL_OID));
				cts.add(sqc2);
				
				signedAttributes.add(
					new SignatureAttribute(new AlgorithmId(AlgorithmId.COMMITMENT_TYPE_OID), values));
			}

			if (null != counterSignerCert) {
				values = new Asn1Sequence(false);
				IssuerAndSerialNumber counterSigner = new IssuerAndSerialNumber(counterSignerCert.getIssuer(),
					counterSignerCert.getSerialNumber());
				// The counter signer is identified by issuer and serial number, tagged [0].
				values.add(new TaggedObject(counterSigner, 0, true));
				signedAttributes
						.add(new SignatureAttribute(new AlgorithmId(AlgorithmId.COUNTER_SIGNATURE_OID), values));
				// add counter signer certificates to SignedData, not to SignerInfo
				signedData.addCertificate(counterSignerCert);
			}

			if (null != claimedRole) {
				values = new Asn1Sequence(false);
				values.add(new Asn1StringValue(claimedRole));
				signedAttributes.add(new SignatureAttribute(new AlgorithmId(AlgorithmId.CLAIMED_ROLE_OID), values));
			}

			// A custom attribute is added only when both name and value are given.
			if (attrName != null && attrValue != null) {
				signedAttributes.add(new CustomAttribute(attrName, attrValue));
			}
				
			dataToSign = signedAttributes.getEncodedBytes();
		}
		else dataToSign = data;
			
		Asn1Encodable signatureParams = null;
		byte[] signatureOid = null;

		// If the subject has public key info, the signature OID comes from keyRef and the
		// parameters carry the subject key algorithm OID. Otherwise the OID is chosen by key
		// reference type, with NULL parameters.
		SubjectPublicKeyInfo subjectKeyInfo = subject.getSubjectPublicKeyInfo();
		if (subjectKeyInfo != null) {
			signatureOid = keyRef.getSignatureAlgorithmInfo().getOidBytes();
			signatureParams = new AlgorithmId(subjectKeyInfo.getAlgorithm().getOidBytes());
		}
		else {
			// Every key reference that is not RSA gets the DSA signature OID.
			if (keyRef instanceof RsaKeyReference) {
				signatureOid = AlgorithmId.RSA_SIGNATURE_OID;
			}
			else if (keyRef instanceof DsaKeyReference) {
				signatureOid = AlgorithmId.DSA_SIGNATURE_OID;	
			}
			else {
				signatureOid = AlgorithmId.DSA_SIGNATURE_OID;	
			}
			signatureParams = new Asn1Null();
		}
		
		AlgorithmSpec signatureAlgorithm;
		// RSA-PSS replaces the algorithm chosen above. The salt length equals the hash length
		// reported by keyRef.
		if (rsaPss) {
			int saltLength = keyRef.getHashLength();
			signatureAlgorithm = new AlgorithmSpec(new AlgorithmId(AlgorithmId.RSA_PSS_OID),
					new RsaPssParams(keyRef.getDigestAlgorithm(), saltLength));
		}
		else {
			signatureAlgorithm = new AlgorithmSpec(new AlgorithmId(signatureOid), signatureParams);
		}
		// The SignerInfo is version 1 with an empty signature value. addSignature fills the value
		// in later.
		SignerInfo signerInfo = new SignerInfo(1, subjectIdentifier, digestAlgorithm, signedAttributes,
				signatureAlgorithm, new Asn1OctetString(new byte[0]), null);

		// The stored digest is the hash of dataToSign, which is the value an external signer must
		// sign. When attributes are used, this is not the content digest.
		signerInfo.setDigest(SignedDataContent.computeDigest(keyRef, dataToSign, null));
		
		return signerInfo;
	}
		
	/**
	 * Adds a signature value to a SignerInfo and adds the SignerInfo to this signed data object.
	 * @param signerInfo the SignerInfo. Method
	 *    {@link #sign(boolean, byte[], KeyReference, boolean, CertificateHolder, boolean, Date, AttributeCertificate[], String, boolean, CertificateHolder, String, String)}
	 *    must have set the digest.
	 * @param unsignedSignatureValue the signature value that shall be added to the SignerInfo
	 * @exception ParseException if the signature cannot be encoded or added.
	 */
	public void addSignature(SignerInfo signerInfo, byte[] unsignedSignatureValue) throws ParseException 
	{
		// Raw ECDSA values are converted to DER before they are stored. Other algorithms pass
		// through unchanged.
		byte[] encodedSignature = encodeEcdsaSignature(signerInfo, unsignedSignatureValue);
		signerInfo.setSignatureValue(new Asn1OctetString(encodedSignature));

		// The SignedData is wrapped again so the encoded ContentInfo includes the new SignerInfo.
		signedData.addSignerInfo(signerInfo);
		// update SignedData in ContentInfo with signed digest
		contentSequence.set(new TaggedObject(signedData, 0, false), 1);
	}
		
	/**
	 * Encodes ECDSA signatures, leaves other signatures untouched.
	 * @param signerInfo the SignerInfo that holds the signature algorithm.
	 * @param signatureValue the raw signature value.
	 * @return the encoded signature.
	 * @throws ParseException if the signature cannot be encoded.
	 */
	public static byte[] encodeEcdsaSignature(SignerInfo signerInfo, byte[] signatureValue) throws ParseException {
		AlgorithmId signatureAlgorithm = signerInfo.getSignatureAlgorithm().getAlgorithmOid();
		if (signatureAlgorithm.matches(AlgorithmId.ECDSA_SHA1_OID) || signatureAlgorithm.matches(AlgorithmId.ECDSA_SHA224_OID) ||
			signatureAlgorithm.matches(AlgorithmId.ECDSA_SHA256_OID) || signatureAlgorithm.matches(AlgorithmId.ECDSA_SHA384_OID) ||
			signatureAlgorithm.matches(AlgorithmId.ECDSA_SHA512_OID) || signatureAlgorithm.matches(AlgorithmId.ECDSA_SHA3_224_OID) ||
			signatureAlgorithm.matches(AlgorithmId.ECDSA_SHA3_256_OID) || signatureAlgorithm.matches(AlgorithmId.ECDSA_SHA3_384_OID) ||
			signatureAlgorithm.matches(AlgorithmId.ECDSA_SHA3_512_OID)){
			
			// The raw value is r followed by s, both of equal length. For example, 64 bytes gives
			// a 32-byte r and a 32-byte s.
			int keyLengthInBytes = signatureValue.length/2;

			byte[] r = new byte[keyLengthInBytes];
			System.arraycopy(signatureValue, 0, r, 0, keyLengthInBytes);

			byte[] s = new byte[keyLengthInBytes];
			System.arraycopy(signatureValue, keyLengthInBytes, s, 0, keyLengthInBytes);
	
			Asn1Sequence seq = new Asn1Sequence(true);
			// Signum 1 reads r and s as unsigned, so a leading high bit does not make them
			// negative.
			seq.add(new Asn1Integer(new BigInteger(1, r)));
			seq.add(new Asn1Integer(new BigInteger(1, s)));

			signatureValue = seq.getEncodedBytes();
		}
		return signatureValue;
	}

	/**
		Verifies the signature of this signed data object.
		@param digest if the content of the signed data object does not contain data, that must not be null
	*/
	public boolean verifySignature(int signatureIndex, byte[] digest, Date now, boolean checkRevocation,
			Vector<VerificationError> errorSink) throws IOException, ParseException, VerificationException {

		// No chain validator is passed, and the digest is required when the content is detached.
		return signedData.verifySignature(signatureIndex, digest, null, now, checkRevocation, false, false, errorSink);
	}

	public boolean verifySignatureWithoutContent(int signatureIndex, Date signatureDate,
			CertificateChainValidator validator, boolean check, boolean rsaPss, Vector<VerificationError> errorSink)
					throws IOException, ParseException, VerificationException {

		// With no digest, verification relies on the signed attributes and the given validator.
		return signedData.verifySignature(signatureIndex, null, validator, signatureDate, check, false, rsaPss, errorSink);
	}

	protected void parseSignedData() throws IOException, ParseException {
		super.parseContentInfo();
		
		// Parsed input whose outer content type is not signed data is rejected here.
		if (!getContentType().matches(AlgorithmId.SIGNED_DATA_OID)) {
			throw new ParseException("Content type of Signed Data must be signed data.", 0);
		}
		signedData = (SignedDataContent)getContentObject();
	}

	// the SignedData object
	protected SignedDataContent signedData = null;

}
