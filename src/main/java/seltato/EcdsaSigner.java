/*
 * Signs and checks digests that are already computed, using the JDK's ECDSA, and produces and
 * accepts DER signatures.
 */
package seltato;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.Random;

/**
 * Signs and verifies digests with ECDSA.
 */
public class EcdsaSigner {
	public EcdsaSigner(ECParameterSpec params) {
	}

	public EcdsaSignature sign(PrivateKey key, byte[] digest, Random random) throws GeneralSecurityException {
		// NONEwithECDSA applies no hash of its own, so the caller's digest bytes are signed as
		// given.
		Signature signer = Signature.getInstance("NONEwithECDSA");
		// A plain Random is not passed on; the provider then picks its own secure randomness.
		if (random instanceof SecureRandom) {
			signer.initSign(key, (SecureRandom) random);
		} else {
			signer.initSign(key);
		}
		signer.update(digest);
		return new EcdsaSignature(signer.sign());
	}

	public boolean verify(Asn1Sequence signature, byte[] digest, ECPublicKey key) throws GeneralSecurityException {
		Signature verifier = Signature.getInstance("NONEwithECDSA");
		verifier.initVerify(key);
		verifier.update(digest);
		// The JDK expects the DER SEQUENCE of r and s here.
		return verifier.verify(signature.getEncodedBytes());
	}
}
