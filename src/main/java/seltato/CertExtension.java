/*
 * Wraps a certificate extension with its value parsed once as ASN.1. The static create picks a
 * subclass for each known identifier. toString prints the URI names found anywhere in nested
 * sequences, or falls back to the identifier and the parsed value.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Certificate extension with its parsed value.
 */
public class CertExtension extends Extension {
	protected final Asn1Object parsedValue;

	public CertExtension(AlgorithmId oid, boolean critical, byte[] value) throws ParseException {
		super(oid, critical, value);
		// Parsing happens in the constructor, so a malformed value fails with ParseException
		// before any subclass can read parsedValue.
		this.parsedValue = Asn1Parser.parse(value);
	}

	/**
		Creates the extension class that fits the identifier.
	*/
	static CertExtension create(AlgorithmId oid, boolean critical, byte[] value) throws ParseException {
		// The checks run in order and the first matching identifier wins; any other identifier
		// gets the plain class.
		if (oid.matches(AlgorithmId.BASIC_CONSTRAINTS_OID)) return new BasicConstraintsExtension(oid, critical, value);
		if (oid.matches(AlgorithmId.SUBJECT_KEY_IDENTIFIER)) return new KeyIdentifier(oid, critical, value);
		if (oid.matches(AlgorithmId.AUTHORITY_KEY_IDENTIFIER)) return new AuthorityKeyIdentifier(oid, critical, value);
		if (oid.matches(AlgorithmId.AUTHORITY_INFO_ACCESS_OID)) return new AuthorityInfoAccessExtension(oid, critical, value);
		if (oid.matches(AlgorithmId.CERT_GENERATION_DATE)) return new GenerationDate(oid, critical, value);
		return new CertExtension(oid, critical, value);
	}

	/**
		Returns the uniformResourceIdentifier names [6] of the value, joined by ", ",
		or the identifier and the value if there are none.
	*/
	@Override
	public String toString() {
		List<String> uris = new ArrayList<>();
		collectUris(parsedValue, uris);
		if (uris.isEmpty()) {
			return getOid() + " " + parsedValue;
		}
		return String.join(", ", uris);
	}

	static void collectUris(Asn1Object obj, List<String> uris) {
		// Only sequences are descended into, depth first, so the URIs keep their encoding order;
		// 0x86 is the context-specific primitive tag [6].
		if (obj instanceof Asn1Sequence) {
			for (Asn1Object item : (Asn1Sequence) obj) {
				collectUris(item, uris);
			}
		} else if (obj instanceof Asn1TaggedBytes && ((Asn1TaggedBytes) obj).getIdentifier() == 0x86) {
			uris.add(new String(obj.getEncoded(), java.nio.charset.StandardCharsets.ISO_8859_1));
		}
	}
}
