package io.toxicity.rsa.api.key.validator.example

import io.toxicity.rsa.api.key.validator.RsaApiKeyMessage

/**
 * A caller of the library: validates an RSA API key with the caller's own public keys.
 *
 * Arguments: <rsaApiKey> <b64ProdPubKey> [<b64DevPubKey>]
 * */
fun main(args: Array<String>) {
    // The production public key is required and the development public key is optional.
    if (args.size !in 2..3) {
        println("Usage: <rsaApiKey> <b64ProdPubKey> [<b64DevPubKey>]")
        return
    }

    try {
        // When no third argument is given, the dev key argument is null.
        val message = RsaApiKeyMessage.Validator.validate(args[0], args[1], args.getOrNull(2))
        println(message)
        println("isExpired=${message.isExpired()}")
    } catch (e: IllegalArgumentException) {
        println("${e::class.simpleName}: ${e.message}")
    }
}
