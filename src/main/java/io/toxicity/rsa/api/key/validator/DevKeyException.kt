/*
 * Thrown by RsaApiKeyMessage.Validator.validate when a development-key message arrives without a
 * development public key, and it extends IllegalArgumentException.
 */
package io.toxicity.rsa.api.key.validator

public class DevKeyException: IllegalArgumentException {
    public constructor(): super()
    public constructor(message: String?): super(message)
    public constructor(message: String?, cause: Throwable?): super(message, cause)
    public constructor(cause: Throwable?): super(cause)
}
