/*
 * Parses a five-line, newline-separated key message into an immutable value and, through
 * Validator, checks an RSA API key of the form base64(message):base64(signature).
 * Validator.validate splits the key, base64-decodes the message and passes the text to fromString.
 * It then uses the parsed isDevKey flag to choose the development or production public key, and
 * only after that verifies the SHA256withRSA signature over the decoded message bytes. The
 * constructor is private, so every instance comes from fromString and has an expiration that is
 * either NEVER or parseable with DATE_FORMAT, which isExpired relies on.
 */
package io.toxicity.rsa.api.key.validator

import io.matthewnelson.component.base64.decodeBase64ToArray
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * @property [isDevKey] Specifies if the key used to generate this RSA API Key was for
 * development purposes.
 *
 * @property [packageName] The package name the RSA API Key was generated for.
 *
 * @property [type] Represents what RSA API Key type is being used.
 *
 * @property [expiration] The date the key expires in UTC time. Format is `yyyy-MM-dd HH:mm:ss UTC`.
 * If [isExpired] is being used, the comparison uses [java.util.Calendar] **UTC Time Zone** date.
 *
 * @property [uuid] The uuid of the RSA API Key.
 * */
public class RsaApiKeyMessage private constructor(
    @JvmField public val isDevKey: Boolean,
    @JvmField public val packageName: String,
    @JvmField public val type: Type,
    @JvmField public val expiration: String,
    @JvmField public val uuid: String
) {

    /**
     * Parsed from the third message line by exact, case-sensitive name.
     */
    @Suppress("UNUSED")
    public enum class Type {
        PUSH,
        MESSAGE
    }

    /**
     * Compares the [expiration] with the [java.util.Calendar] **UTC Time Zone**
     * date.
     *
     * @return [Boolean] representing if [expiration] date is before the current **UTC Time Zone** date
     * */
    public fun isExpired(): Boolean {
        // NEVER never expires; any other value already parsed under DATE_FORMAT in fromString, the
        // only path that builds an instance.
        return if (expiration == EXPIRATION_NEVER) {
            false
        } else {
            val tz = TimeZone.getTimeZone(UTC)
            // A new formatter per call, pinned to UTC and Locale.US, so no formatter state is
            // shared between threads and the default time zone or locale does not change the
            // result.
            val sdf = SimpleDateFormat(DATE_FORMAT, Locale.US).apply { timeZone = tz }
            val expirationDate = sdf.parse(expiration)
            val now = Calendar.getInstance(tz).time

            // Example: an expiration of 2020-01-01 00:00:00 UTC lies before any later instant, so
            // this returns true; an expiration equal to now is not before it and returns false.
            expirationDate.before(now)
        }
    }

    override fun equals(other: Any?): Boolean {
        // Value equality over all five fields, the same set hashCode uses.
        return  other is RsaApiKeyMessage &&
                other.isDevKey == isDevKey &&
                other.packageName == packageName &&
                other.type == type &&
                other.expiration == expiration &&
                other.uuid == uuid
    }

    override fun hashCode(): Int {
        // 17/31 accumulation over the same five fields as equals, so equal messages hash equally.
        var result = 17
        result = 31 * result + isDevKey.hashCode()
        result = 31 * result + packageName.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + expiration.hashCode()
        result = 31 * result + uuid.hashCode()
        return result
    }

    /**
     * A formatted representation of this message.
     * */
    override fun toString(): String {
        // trimIndent drops the blank first and last lines and the common eight-space indent,
        // giving "RsaApiKeyMessage(" followed by one field per line indented four spaces and a
        // closing ")"; this output is not in the format fromString reads.
        return """
        RsaApiKeyMessage(
            $ARG_IS_DEV_KEY$isDevKey,
            $ARG_PACKAGE_NAME$packageName,
            $ARG_TYPE$type,
            $ARG_EXPIRATION$expiration,
            $ARG_UUID$uuid
        )
    """.trimIndent()
    }

    /**
     * Decodes a RSA API Key, verifies the message's signature with the production or
     * development public key, and returns the decoded [RsaApiKeyMessage].
     * */
    @Suppress("NAME_SHADOWING")
    public object Validator {
        /**
         * Standard JCA names: SHA256withRSA for Signature and RSA for KeyFactory.
         */
        public const val ALGO_SIGNATURE: String = "SHA256withRSA"
        public const val ALGO_KEYS: String = "RSA"
        /**
         * Separates the base64 message from the base64 signature; standard base64 output contains
         * no colon.
         */
        public const val DELIMITER: Char = ':'

        /**
         * @throws [DevKeyException] if the decoded [RsaApiKeyMessage] has [isDevKey] == true, and
         * [b64DevRsaPubKey] was not provided
         * */
        @Throws(IllegalArgumentException::class)
        @JvmStatic
        public fun validate(rsaApiKey: String, b64ProdRsaPubKey: String, b64DevRsaPubKey: String?): RsaApiKeyMessage {
            // split has no limit, so a key with no colon or with two or more colons yields a part
            // count other than two and is rejected.
            val splits = rsaApiKey.split(DELIMITER)
            require(splits.size == 2) { "Failed to split provided rsaApiKey into message and signature" }

            // decodeBase64ToArray returns null for input it cannot decode; require turns that into
            // IllegalArgumentException.
            val message = splits[0].toCharArray().decodeBase64ToArray().let { decoded ->
                require(decoded != null) { "Failed to base64 decode message" }
                decoded
            }

            // The message is parsed before its signature is checked, so a malformed message fails
            // with a parsing error even when its signature is also bad.
            val apiKeyMessage = fromString(message.decodeToString())

            // A null development key means development keys are refused: a message with
            // isDevKey=true then throws DevKeyException before any signature work.
            val pubKey = if (apiKeyMessage.isDevKey == true) {
                if (b64DevRsaPubKey == null) {
                    throw DevKeyException("Development Keys do not work in production. A production key must be used.")
                }
                b64DevRsaPubKey
            } else {
                b64ProdRsaPubKey
            }

            // The signature covers the decoded message bytes, not the base64 text; a false result
            // becomes IllegalArgumentException.
            require(verifySignature(message, pubKey, splits[1])) {
                "Failed to verify message's signature"
            }

            return apiKeyMessage
        }

        @Throws(IllegalArgumentException::class)
        private fun verifySignature(message: ByteArray, b64RsaPubKey: String, b64MessageSignature: String): Boolean {
            // Both base64 decodes run outside the try, so their failures surface with their own
            // messages rather than the generic wrap below.
            val sig = b64MessageSignature.toCharArray().decodeBase64ToArray().let { decoded ->
                require(decoded != null) { "Failed to decode signature" }
                decoded
            }

            val pubBytes = b64RsaPubKey.toCharArray().decodeBase64ToArray().let { decoded ->
                require(decoded != null) { "Failed to decode rsa public key" }
                decoded
            }

            return try {
                // pubBytes must be an X.509 SubjectPublicKeyInfo encoding. Any JCA failure here or
                // in initVerify or verify, such as an invalid key spec or improperly encoded
                // signature bytes, is rethrown as IllegalArgumentException with the cause kept; a
                // well-formed signature that does not match returns false instead.
                val key = KeyFactory
                    .getInstance(ALGO_KEYS)
                    .generatePublic(X509EncodedKeySpec(pubBytes))
                val sign = Signature.getInstance(ALGO_SIGNATURE)
                sign.initVerify(key)
                sign.update(message)
                sign.verify(sig)
            } catch (e: Exception) {
                throw IllegalArgumentException("Failed to verify message signature", e)
            }
        }
    }

    @Suppress("NAME_SHADOWING")
    public companion object {
        /**
         * Field prefixes read by fromString and printed by toString.
         */
        public const val ARG_IS_DEV_KEY: String = "isDevKey="
        public const val ARG_PACKAGE_NAME: String = "packageName="
        public const val ARG_TYPE: String = "type="
        public const val ARG_EXPIRATION: String = "expiration="
        public const val ARG_UUID: String = "uuid="

        /**
         * Sentinel expiration that skips date parsing in fromString and makes isExpired return
         * false.
         */
        public const val EXPIRATION_NEVER: String = "NEVER"

        public const val UTC: String = "UTC"
        /**
         * The quoted literals make the space and trailing " UTC" fixed text, e.g. 2030-06-15
         * 08:30:00 UTC.
         */
        public const val DATE_FORMAT: String = "yyyy-MM-dd' 'HH:mm:ss' $UTC'"

        /**
         * Generates a new [RsaApiKeyMessage] from a given [message].
         *
         * @throws [IllegalArgumentException] if any failures to serialize the [message] into a new
         * [RsaApiKeyMessage].
         *
         * @param message The `"isDevKey={Boolean}\npackageName={String}\ntype={PUSH|MESSAGE}\nexpiration={yyyy-MM-dd' 'HH:mm:ss' UTC'|NEVER}\nuuid={String}"`
         *
         * Example:
         * `"isDevKey=false\npackageName=com.my.package\ntype=PUSH\nexpiration=NEVER\nuuid=ABCD-ABCD-ABCD-ABCD-ABCD-ABCD"`
         * */
        @Throws(IllegalArgumentException::class)
        @JvmStatic
        public fun fromString(message: String): RsaApiKeyMessage {
            // lines() splits on \n, \r\n or \r; fields are read by position 0 to 4, so their order
            // matters and any lines after the fifth are ignored.
            message.lines().let { lines ->
                val isDevKey = lines
                    .getOrNull(0)
                    .let { line ->
                        require(line != null) { "Failed to determine $ARG_IS_DEV_KEY value" }
                        // substringAfter returns the whole line when the prefix is absent, so a
                        // bare "false" line is accepted; toBooleanStrictOrNull accepts only
                        // exactly "true" or "false", so "True" or an empty value is rejected.
                        line.substringAfter(ARG_IS_DEV_KEY)
                            .toBooleanStrictOrNull()
                            .let { devKey ->
                                require(devKey != null) { "Failed to determine $ARG_IS_DEV_KEY value from $line" }
                                devKey
                            }
                    }

                val packageName = lines
                    .getOrNull(1)
                    .let { line ->
                        require(line != null) { "Failed to determine $ARG_PACKAGE_NAME value" }
                        // Only emptiness is checked here; the name has no other validation.
                        line.substringAfter(ARG_PACKAGE_NAME).let { name ->
                            require(name.isNotEmpty()) { "Package name cannot be empty" }
                            name
                        }
                    }

                val type = lines
                    .getOrNull(2)
                    .let { line ->
                        require(line != null) { "Failed to determine $ARG_TYPE value" }
                        line.substringAfter(ARG_TYPE).let { t ->
                            try {
                                // valueOf is exact and case-sensitive: PUSH passes, while push
                                // throws and is rewrapped with the offending text.
                                Type.valueOf(t)
                            } catch (e: Exception) {
                                throw IllegalArgumentException("Failed to determine $ARG_TYPE value from $t", e)
                            }
                        }
                    }

                val expiration = lines
                    .getOrNull(3)
                    .let { line ->
                        require(line != null) { "Failed to determine $ARG_EXPIRATION value" }
                        line.substringAfter(ARG_EXPIRATION).let { expiration ->
                            if (expiration == EXPIRATION_NEVER) {
                                expiration
                            } else {
                                // sdf.parse throws ParseException when the text does not match
                                // DATE_FORMAT, and the catch rewraps it; this check is what lets
                                // isExpired parse any stored value other than NEVER.
                                try {
                                    val tz = TimeZone.getTimeZone(UTC)
                                    val sdf = SimpleDateFormat(DATE_FORMAT, Locale.US).apply { timeZone = tz }
                                    val expirationDate = sdf.parse(expiration)
                                    val now = Calendar.getInstance(tz).time

                                    // Only the date format is checked here; an expired date still passes
                                    expirationDate.before(now)

                                    expiration
                                } catch (e: Exception) {
                                    throw IllegalArgumentException("Failed to determine $ARG_EXPIRATION from $expiration", e)
                                }
                            }
                        }
                    }

                val uuid = lines
                    .getOrNull(4)
                    .let { line ->
                        require(line != null) { "Failed to determine $ARG_UUID value" }
                        // Example: ABCD-ABCD-ABCD-ABCD-ABCD-ABCD is 29 characters and removing
                        // dashes leaves 24, so exactly five dashes must be present, though their
                        // positions are not checked. The other characters must come from the
                        // listed uppercase set, which omits I, L, O and U.
                        line.substringAfter(ARG_UUID).let { uuid ->
                            require(
                                uuid.length == 29 &&
                                        uuid
                                            .replace("-", "")
                                            .matches("[0123456789ABCDEFGHJKMNPQRSTVWXYZ]{24}".toRegex())
                            ) {
                                "Failed to determine $ARG_UUID from $uuid"
                            }

                            uuid
                        }
                    }

                // Reached only when all five fields parsed; this is the only call to the private
                // constructor in the class.
                return RsaApiKeyMessage(isDevKey, packageName, type, expiration, uuid)
            }
        }
    }
}
