/*
 * Supplies the encrypted URL parts for dinamicServer, qaServer and rdServerAlpha, and overrides
 * two builders so each adds the path after the host. When the server setting is on, every part
 * except the host decrypts to empty, so both builders reduce to the server base.
 */
package app.network

class DevEndpoints : CipherEndpoints() {

    private val host = "Om/WgDAKG9uo4x3wMi/XSn3z7dQYCMmY/kUQ5rGTjDASxWRFk0HJOTaUGoE9owDY"
    private val path = "t0LoH7gfmDDdWsA+Nhlb6Q=="
    private val apiPath = "bq6L9M3qVQO16VTmBDnmSA=="
    /**
     * Holds the same ciphertext as apiPath, so alt and API path URLs get the same middle part.
     */
    private val apiPathAlt = "bq6L9M3qVQO16VTmBDnmSA=="
    private val fallbackPath = "mziYVVeJkDlziuWBqIqNBZSNZAlMVvT4Remjgo2OdZY="

    /**
     * Read only by buildPathUrl, which appends it after host and path.
     */
    private val suffix = "XPM/B5h2SwtkQvEWpPaTQQ=="

    override fun getHost(): String = host

    override fun getPath(): String = path

    override fun getAltPath(): String = apiPathAlt

    override fun getApiPath(): String = apiPath

    override fun getFallbackPath(): String = fallbackPath

    override fun buildPathUrl(): String = decrypt(host) + decrypt(path) + decrypt(suffix)

    /**
     * The base builder joins the host directly to the fallback path; this one puts the path
     * between them.
     */
    override fun buildApiUrl(): String = decrypt(host) + decrypt(path) + decrypt(fallbackPath)
}
