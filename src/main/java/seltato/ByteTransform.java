package seltato;

/**
 * Implementations decide what each value of what means.
 */
public interface ByteTransform {
	/** @param bytes the byte data
	 * @param what how to transform the bytes
	 * @return the transformed bytes
	 * @throws CardException */
	public byte[] transformBytes(byte[] bytes, byte what) throws CardException;
}
