/*
 * Tests RsaApiKeyMessage parsing and signature validation. Each test builds a newline-separated
 * key=value message and signs it with SHA256withRSA, using one of two 2048-bit key pairs generated
 * at startup. It then joins the Base64 message and the Base64 signature with ':' and passes the
 * result to Validator.validate, along with the Base64 public keys. Other tests call fromString,
 * isExpired, equality and toString on parsed messages.
 */
package io.toxicity.rsa.api.key.validator

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

class RsaApiKeyMessageTest {

    /**
     * Key pairs are generated once and shared by every test. prodPub and devPub hold the Base64 of
     * each public key's default encoding.
     */
    private companion object {
        const val UUID = "ABCD-EFGH-JKMN-PQRS-TVWX-YZ01"
        val prod: KeyPair = newKeyPair()
        val dev: KeyPair = newKeyPair()
        val prodPub: String = Base64.getEncoder().encodeToString(prod.public.encoded)
        val devPub: String = Base64.getEncoder().encodeToString(dev.public.encoded)

        fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

        /**
         * With its defaults this gives a five-line message that fromString accepts, so a test can
         * change one field to get a dev variant or a single bad line.
         */
        fun message(
            isDevKey: String = "false",
            packageName: String = "com.my.package",
            type: String = "PUSH",
            expiration: String = "NEVER",
            uuid: String = UUID,
        ): String = "isDevKey=$isDevKey\npackageName=$packageName\ntype=$type\nexpiration=$expiration\nuuid=$uuid"

        /** Builds an RSA API key as a caller's server would. */
        fun apiKey(message: String, signer: KeyPair): String {
            // The signature covers the message's UTF-8 bytes, the same bytes that are
            // Base64-encoded into the key's first part.
            val bytes = message.encodeToByteArray()
            val signature = Signature.getInstance("SHA256withRSA").apply {
                initSign(signer.private)
                update(bytes)
            }.sign()
            // The standard Base64 alphabet has no ':', so a key built here holds exactly one ':'.
            return Base64.getEncoder().encodeToString(bytes) + ":" + Base64.getEncoder().encodeToString(signature)
        }
    }

    @Test
    fun validateVerifiesWithTheProductionOrDevelopmentKey() {
        val prodText = message()
        assertEquals(RsaApiKeyMessage.fromString(prodText), RsaApiKeyMessage.Validator.validate(apiKey(prodText, prod), prodPub, devPub))

        val devText = message(isDevKey = "true")
        assertTrue(RsaApiKeyMessage.Validator.validate(apiKey(devText, dev), prodPub, devPub).isDevKey)
    }

    @Test
    fun validateRejectsBadKeys() {
        val devKey = apiKey(message(isDevKey = "true"), dev)
        // A key signed by the dev key fails with DevKeyException when no dev public key is given.
        assertThrows(DevKeyException::class.java) { RsaApiKeyMessage.Validator.validate(devKey, prodPub, null) }

        val rejected = listOf(
            apiKey(message(), dev),                          // prod message signed by another key
            apiKey(message(isDevKey = "true"), prod),        // dev message not signed by the dev key
            apiKey(message(), prod).replace(":", ""),        // no ':'
            apiKey(message(), prod) + ":AAAA",               // two ':'
            "not base64!:" + apiKey(message(), prod).substringAfter(':'),
        )
        for (key in rejected) {
            val e = assertThrows(IllegalArgumentException::class.java) { RsaApiKeyMessage.Validator.validate(key, prodPub, devPub) }
            // assertThrows also accepts subclasses, so this line requires each key to fail with
            // exactly IllegalArgumentException and not a subclass such as DevKeyException.
            assertEquals(IllegalArgumentException::class.java, e.javaClass, key)
        }
    }

    @Test
    fun fromStringParsesEachLine() {
        val msg = RsaApiKeyMessage.fromString(message(isDevKey = "true", type = "MESSAGE", expiration = "2030-01-31 23:59:59 UTC"))
        assertTrue(msg.isDevKey)
        assertEquals("com.my.package", msg.packageName)
        assertEquals(RsaApiKeyMessage.Type.MESSAGE, msg.type)
        assertEquals("2030-01-31 23:59:59 UTC", msg.expiration)
        assertEquals(UUID, msg.uuid)
    }

    @Test
    fun fromStringRejectsBadLines() {
        val bad = listOf(
            message(isDevKey = "yes"),
            message(packageName = ""),
            message(type = "push"),
            message(expiration = "2030-01-31T23:59:59Z"),
            message(uuid = UUID.replaceFirst("-", "")),
            message(uuid = UUID.replace('A', 'I')),
            message().lines().take(4).joinToString("\n"),
        )
        for (text in bad) {
            assertThrows(IllegalArgumentException::class.java, { RsaApiKeyMessage.fromString(text) }, text)
        }
    }

    @Test
    fun isExpiredComparesWithTheUtcClock() {
        // These dates are far in the past or future, so the results do not depend on when the test
        // runs; "NEVER" never expires.
        assertTrue(RsaApiKeyMessage.fromString(message(expiration = "2000-01-01 00:00:00 UTC")).isExpired())
        assertFalse(RsaApiKeyMessage.fromString(message(expiration = "2999-12-31 23:59:59 UTC")).isExpired())
        assertFalse(RsaApiKeyMessage.fromString(message(expiration = "NEVER")).isExpired())
    }

    @Test
    fun messageIsAValue() {
        val a = RsaApiKeyMessage.fromString(message())
        val b = RsaApiKeyMessage.fromString(message())
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        assertNotEquals(a, RsaApiKeyMessage.fromString(message(type = "MESSAGE")))

        val text = a.toString()
        // toString must show every field as key=value.
        for (field in listOf("isDevKey=false", "packageName=com.my.package", "type=PUSH", "expiration=NEVER", "uuid=$UUID")) {
            assertTrue(text.contains(field), text)
        }
    }
}
