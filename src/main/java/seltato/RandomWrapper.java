package seltato;

import java.util.Random;

/** A Random that takes its values from another Random. */
public class RandomWrapper extends Random {

	private static final long serialVersionUID = 1L;

	private final Random r;

	public RandomWrapper(Random r) {
		this.r = r;
	}

	@Override
	public void nextBytes(byte[] bytes) {
		r.nextBytes(bytes);
	}

	@Override
	protected int next(int bits) {
		return r.nextInt() >>> (32 - bits);
	}
}
