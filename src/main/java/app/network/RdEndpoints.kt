/*
 * Supplies the encrypted URL parts for rdServer and leaves every URL builder to CipherEndpoints.
 * Its host, apiPath and fallbackPath match DevEndpoints, but buildApiUrl here omits the path.
 */
package app.network

class RdEndpoints() : CipherEndpoints() {

    private val host = "Om/WgDAKG9uo4x3wMi/XSn3z7dQYCMmY/kUQ5rGTjDASxWRFk0HJOTaUGoE9owDY"
    /**
     * The only part whose ciphertext differs from DevEndpoints.
     */
    private val path = "BXOQv704Wi85g2z9Z0NcEFhMiHbmnfWOJmV+l7UCC1U="
    private val apiPath = "bq6L9M3qVQO16VTmBDnmSA=="
    private val apiPathAlt = "bq6L9M3qVQO16VTmBDnmSA=="
    private val fallbackPath = "mziYVVeJkDlziuWBqIqNBZSNZAlMVvT4Remjgo2OdZY="

    override fun getHost(): String = host

    override fun getPath(): String = path

    override fun getAltPath(): String = apiPathAlt

    override fun getApiPath(): String = apiPath

    override fun getFallbackPath(): String = fallbackPath
}
