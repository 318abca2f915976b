package seltato;

/**
 * Certificate extension: identifier, criticality and the value (the contents of extnValue).
 */
public class Extension {
	private final AlgorithmId oid;
	private final boolean critical;
	private final byte[] value;

	public Extension(AlgorithmId oid, boolean critical, byte[] value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}

	public AlgorithmId getOid() {
		return oid;
	}

	public boolean isCritical() {
		return critical;
	}

	public byte[] getValue() {
		return value;
	}
}
