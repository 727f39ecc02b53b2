/*
 * Supplies the encrypted URL parts for productionColServer. getApiPath hands out apiPathAlt, while
 * the private apiPath is read only by the root and path builders. So the apiHost-style shortcuts
 * and buildPathUrl use different middle parts.
 */
package app.network

class ProductionColEndpoints() : CipherEndpoints() {

    private val host = "MzrqJnzv6rt469Mn3YmvzJwS/YJDXqdlkcPaAq9GSf7N+JQUU4iCCVJz/jfvmW28"
    private val path = "bDGvJIoOPD8RhNVty6KWaA=="
    private val apiPath = "RwSwgdV19TWI0SLHfpPSeg=="
    private val apiPathAlt = "YxdVqHVA26ATJunFaQt7BQ=="
    /**
     * Separate from apiPathAlt, and returned by getAltPath for the alt shortcuts.
     */
    private val altPath = "zPxkUUNJw4AZUsO0ibp0Vg=="
    private val fallbackPath = "Bm3IKQA6YRCAhxL9OnPs7CBnNYB5cpvpTmZlSa9qo60="

    override fun getHost(): String = host

    override fun getPath(): String = path

    override fun getAltPath(): String = altPath

    override fun getApiPath(): String = apiPathAlt

    override fun getFallbackPath(): String = fallbackPath

    /**
     * Extends buildPathUrl's result with one more encrypted part, given inline rather than as a
     * field.
     */
    override fun buildRootUrl(): String = decrypt(host) + decrypt(path) + decrypt(apiPath) + decrypt("p4hwGG3qMLuwZvpLcVBBEYgAeMjdj/Y95PP/YM00bTA=")

    override fun buildPathUrl(): String = decrypt(host) + decrypt(path) + decrypt(apiPath)

    // The host loses its last character before the fallback path is appended
    override fun buildApiUrl(): String = decrypt(host).dropLast(1) + decrypt(fallbackPath)
}
