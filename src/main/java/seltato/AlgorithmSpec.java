package seltato;

/**
 * AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 */
public class AlgorithmSpec extends Asn1Sequence {

	/**
	 * Creates an algorithm identifier; null parameters are left out.
	 */
	public AlgorithmSpec(AlgorithmId algorithm, Asn1Encodable parameters) {
		super(true);
		add(algorithm);
		if (null != parameters) {
			add((Asn1Object) parameters);
		}
	}

	/**
	 * Creates an algorithm identifier from a parsed sequence.
	 */
	public AlgorithmSpec(Asn1Sequence parsed) {
		super(true);
		items = parsed.items;
	}

	public AlgorithmId getAlgorithmOid() {
		return (AlgorithmId) get(0);
	}
}
