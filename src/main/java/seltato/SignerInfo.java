package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;

/**
 * CMS SignerInfo: SEQUENCE { version, sid, digestAlgorithm, signedAttrs [0] IMPLICIT OPTIONAL,
 * signatureAlgorithm, signature OCTET STRING, unsignedAttrs [1] IMPLICIT OPTIONAL }.
 */
public class SignerInfo extends Asn1Sequence {
	//the attribute list of signedAttrs, null if there are none
	private Asn1Sequence signedAttributes;
	//the digest that has to be signed
	private byte[] digest;

	public SignerInfo(int version, IssuerAndSerialNumber signerIdentifier, AlgorithmSpec digestAlgorithm,
			SignedAttributesBuilder signedAttributes, AlgorithmSpec signatureAlgorithm, Asn1OctetString signature,
			Asn1Sequence unsignedAttributes) {
		super(true);
		add(new Asn1Integer(BigInteger.valueOf(version)));
		add(signerIdentifier);
		add(digestAlgorithm);
		if (null != signedAttributes) {
			add(new TaggedObject(signedAttributes, 0, true));
		}
		this.signedAttributes = signedAttributes;
		add(signatureAlgorithm);
		add(signature);
		if (null != unsignedAttributes) {
			add(new TaggedObject(unsignedAttributes, 1, true));
		}
	}

	SignerInfo(Asn1Sequence parsed) throws ParseException {
		super(true);
		items = parsed.items;
		if (size() < 5) {
			throw new ParseException("SignerInfo has too few items.", 0);
		}
		if (get(1).getClass() == Asn1Sequence.class) {
			set(new IssuerAndSerialNumber((Asn1Sequence) get(1)), 1);
		}
		set(new AlgorithmSpec((Asn1Sequence) get(2)), 2);
		if (get(3) instanceof TaggedObject) {
			signedAttributes = (TaggedObject) get(3);
			typeAttributes(signedAttributes);
		}
		set(new AlgorithmSpec((Asn1Sequence) get(signatureAlgorithmIndex())), signatureAlgorithmIndex());
		if (get(size() - 1) instanceof TaggedObject && size() - 1 > signatureAlgorithmIndex() + 1) {
			typeAttributes((TaggedObject) get(size() - 1));
		}
	}

	//turns the parsed attributes into SignatureAttribute objects
	private static void typeAttributes(Asn1Sequence attributes) throws ParseException {
		for (int i = 0; i < attributes.size(); i++) {
			attributes.set(SignatureAttribute.of((Asn1Sequence) attributes.get(i)), i);
		}
	}

	private int signatureAlgorithmIndex() {
		return null == signedAttributes ? 3 : 4;
	}

	public AlgorithmSpec getDigestAlgorithm() {
		return (AlgorithmSpec) get(2);
	}

	public AlgorithmSpec getSignatureAlgorithm() {
		return (AlgorithmSpec) get(signatureAlgorithmIndex());
	}

	public void setDigest(byte[] digest) {
		this.digest = digest;
	}

	/**
		Returns the digest that has to be signed before {@link CmsSignedData#addSignature(SignerInfo, byte[])}.
	*/
	public byte[] getDigest() {
		return digest;
	}

	public void setSignatureValue(Asn1OctetString signature) {
		set(signature, signatureAlgorithmIndex() + 1);
	}

	public byte[] getSignature() {
		return get(signatureAlgorithmIndex() + 1).getEncoded();
	}

	/**
		Returns a text that identifies the signer.
	*/
	public String getSignerIdentity() {
		Asn1Object sid = get(1);
		if (sid instanceof Asn1TaggedBytes) {
			return "subjectKeyIdentifier " + HexUtils.encode(sid.getEncoded());
		}
		return sid.toString();
	}

	/**
		Tests if the certificate is the one the signer identifier names.
	*/
	boolean isSignerCertificate(CertificateHolder cert) {
		Asn1Object sid = get(1);
		if (sid instanceof IssuerAndSerialNumber) {
			IssuerAndSerialNumber isn = (IssuerAndSerialNumber) sid;
			return isn.getIssuer().equals(cert.getIssuer()) && isn.getSerialNumber().equals(cert.getSerialNumber());
		}
		return Arrays.equals(sid.getEncoded(), cert.getSubjectKeyId());
	}

	boolean hasSignedAttributes() {
		return null != signedAttributes;
	}

	/**
		Returns the DER of the signed attributes as a SET, the bytes that are signed.
	*/
	byte[] getSignedAttributesBytes() {
		byte[] bytes = get(3).getEncodedBytes();
		bytes[0] = 0x31;
		return bytes;
	}

	/**
		Returns the values of a signed attribute, null if there is none.
	*/
	Asn1Sequence getSignedAttributeValues(byte[] type) {
		if (null != signedAttributes) {
			for (Asn1Object attribute : signedAttributes) {
				SignatureAttribute attr = (SignatureAttribute) attribute;
				if (attr.getAttrType().matches(type)) {
					return attr.getValues();
				}
			}
		}
		return null;
	}
}
