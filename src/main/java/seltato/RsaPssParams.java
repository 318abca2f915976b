/*
 * Builds RSASSA-PSS parameters in which the same hash AlgorithmSpec, with a NULL parameter, serves
 * both as the digest in [0] and as the MGF1 parameter in [1].
 */
package seltato;

import java.math.BigInteger;

/**
 * RSASSA-PSS-params: SEQUENCE { [0] hashAlgorithm, [1] maskGenAlgorithm MGF1(hash), [2] saltLength }.
 */
public class RsaPssParams extends Asn1Sequence {

	public RsaPssParams(AlgorithmId digestAlgorithm, int saltLength) {
		super(true);
		AlgorithmSpec hash = new AlgorithmSpec(digestAlgorithm, new Asn1Null());
		add(new TaggedObject(hash, 0, false));
		add(new TaggedObject(new AlgorithmSpec(new AlgorithmId(AlgorithmId.MGF1_OID), hash), 1, false));
		add(new TaggedObject(new Asn1Integer(BigInteger.valueOf(saltLength)), 2, false));
	}
}
