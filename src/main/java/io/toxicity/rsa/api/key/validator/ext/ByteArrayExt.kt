package io.toxicity.rsa.api.key.validator.ext

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verifies a SHA256withRSA [signature] of this [ByteArray] using the
 * X.509 encoded public key [pubKey].
 *
 * @return true if the signature is valid
 */
internal inline fun ByteArray.verifyRsaSignature(signature: ByteArray, pubKey: ByteArray): Boolean {
	// Throws rather than returning false when pubKey is not a valid X.509 RSA key; callers must
	// handle the exception.
	val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(pubKey))
	val sig = Signature.getInstance("SHA256withRSA")
	sig.initVerify(key)
	sig.update(this)
	// A malformed signature may throw instead of returning false.
	return sig.verify(signature)
}
