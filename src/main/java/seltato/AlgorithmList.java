/*
 * Holds AlgorithmSpec items in an unordered SET; the package-private constructor wraps each parsed
 * item, so get can cast without checking.
 */
package seltato;

/**
 * SET OF AlgorithmIdentifier.
 */
public class AlgorithmList extends Asn1Sequence {

	public AlgorithmList() {
		super(false);
	}

	AlgorithmList(Asn1Sequence parsed) {
		super(false);
		for (Asn1Object item : parsed) {
			add(new AlgorithmSpec((Asn1Sequence) item));
		}
	}

	@Override
	public AlgorithmSpec get(int index) {
		return (AlgorithmSpec) super.get(index);
	}
}
