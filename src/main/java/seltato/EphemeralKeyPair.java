/*
 * Wraps a JDK key pair and hands out its two halves typed as elliptic-curve keys.
 */
package seltato;

import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * EC key pair used once.
 */
public class EphemeralKeyPair {
	private final KeyPair keyPair;

	public EphemeralKeyPair(KeyPair keyPair) {
		this.keyPair = keyPair;
	}

	/**
	 * The cast throws ClassCastException if the wrapped pair holds non-EC keys.
	 */
	public ECPublicKey getPublicKey() {
		return (ECPublicKey) keyPair.getPublic();
	}

	public ECPrivateKey getPrivateKey() {
		return (ECPrivateKey) keyPair.getPrivate();
	}
}
