package seltato;

/**
 * The SET of signed attributes of a new SignerInfo. Its DER encoding is what gets signed.
 */
public class SignedAttributesBuilder extends Asn1Sequence {

	public SignedAttributesBuilder() {
		super(false);
	}
}
