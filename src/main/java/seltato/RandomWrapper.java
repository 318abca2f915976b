package seltato;

import java.util.Random;

/** A Random that takes its values from another Random. */
public class RandomWrapper extends Random {

	private static final long serialVersionUID = 1L;

	private final Random source;

	public RandomWrapper(Random source) {
		this.source = source;
	}

	@Override
	public void nextBytes(byte[] bytes) {
		source.nextBytes(bytes);
	}

	@Override
	protected int next(int bits) {
		// Uses the high-order bits of one source int. With bits = 32 the shift is 0 and the whole
		// value is returned.
		return source.nextInt() >>> (32 - bits);
	}
}
