package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * AuthorityInfoAccess: SEQUENCE OF AccessDescription { accessMethod OBJECT IDENTIFIER, accessLocation GeneralName }.
 */
public class AuthorityInfoAccessExtension extends CertExtension {

	public AuthorityInfoAccessExtension(AlgorithmId oid, boolean critical, byte[] value) throws ParseException {
		super(oid, critical, value);
	}

	/**
		Returns the location of the OCSP responder, null if there is none.
	*/
	public AccessLocation getAccessLocation() {
		for (Asn1Object item : (Asn1Sequence) parsedValue) {
			Asn1Sequence description = (Asn1Sequence) item;
			Asn1Object location = description.get(1);
			if (((AlgorithmId) description.get(0)).matches(AlgorithmId.OCSP_ACCESS_OID)
					&& location instanceof Asn1TaggedBytes && ((Asn1TaggedBytes) location).getIdentifier() == 0x86) {
				return new AccessLocation(new String(location.getEncoded(), StandardCharsets.ISO_8859_1));
			}
		}
		return null;
	}
}
