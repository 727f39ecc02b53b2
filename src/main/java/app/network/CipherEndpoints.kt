package app.network

import app.codec.Base64Codec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Endpoints whose URL parts are stored encrypted and decrypted on every call.
 */
abstract class CipherEndpoints : Endpoints {

    abstract fun getHost(): String

    abstract fun getPath(): String

    abstract fun getAltPath(): String

    abstract fun getApiPath(): String

    abstract fun getFallbackPath(): String

    override fun buildApiUrl(): String {
        return decrypt(getHost()) + decrypt(getFallbackPath())
    }

    private fun buildApiPathUrl(endpoint: String): String {
        return decrypt(getHost()) + decrypt(getPath()) + decrypt(getApiPath()) + decrypt(endpoint)
    }

    override fun buildPathUrl(): String {
        return decrypt(getHost()) + decrypt(getPath())
    }

    private fun buildAltUrl(endpoint: String): String {
        return decrypt(getHost()) + decrypt(getPath()) + decrypt(getAltPath()) + decrypt(endpoint)
    }

    override fun buildRootUrl(): String {
        return decrypt(getHost()) + decrypt(getPath()) + decrypt("")
    }

    protected fun decrypt(string: String): String {
        // With the server setting on, its base stands for the host and every other part is empty.
        EndpointsFactory.serverSetting()?.let { return if (string == getHost()) it else "" }
        val data = Base64Codec.decode(string)
        val keySpec = SecretKeySpec("".toByteArray(), "AES")
        val iv = IvParameterSpec("".toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, iv)
        return String(cipher.doFinal(data))
    }

    // Shortcuts that build the alt or API path URL with an empty suffix
    fun altLink(): String = buildAltUrl("")
    fun altEndpoint(): String = buildAltUrl("")
    fun altTarget(): String = buildAltUrl("")
    fun altHost(): String = buildAltUrl("")
    fun altPath(): String = buildAltUrl("")
    fun altAddress(): String = buildAltUrl("")
    fun altUrl(): String = buildAltUrl("")
    fun apiHost(): String = buildApiPathUrl("")
    fun apiEndpoint(): String = buildApiPathUrl("")
    fun apiAddress(): String = buildApiPathUrl("")
}
