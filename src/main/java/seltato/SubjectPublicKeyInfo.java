package seltato;

import java.text.ParseException;

/**
 * SubjectPublicKeyInfo: SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING }.
 */
public class SubjectPublicKeyInfo {
	private final AlgorithmId algorithm;

	public SubjectPublicKeyInfo(byte[] spkiDer) throws ParseException {
		Asn1Sequence spki = (Asn1Sequence) Asn1Parser.parse(spkiDer);
		algorithm = (AlgorithmId) ((Asn1Sequence) spki.get(0)).get(0);
	}

	/**
		Returns the key algorithm.
	*/
	public AlgorithmId getAlgorithm() {
		return algorithm;
	}
}
