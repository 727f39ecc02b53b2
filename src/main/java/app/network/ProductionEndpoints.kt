/*
 * Supplies the encrypted URL parts for productionServer and productionCorpServer. apiPath and
 * apiPathAlt hold equal ciphertext, so alt and API path shortcuts build the same URL.
 */
package app.network

class ProductionEndpoints : CipherEndpoints() {
    private val host = "NC/QiMbocn5fXQTam2MFA29Q1i+5/t+Q+7FD7YXYuCAtNn8qQvZiRpyja5l82gtb"
    private val path = "eyX6ARI1DwWjxIwD4F65Kg=="
    private val apiPath = "YxdVqHVA26ATJunFaQt7BQ=="
    private val apiPathAlt = "YxdVqHVA26ATJunFaQt7BQ=="
    private val fallbackPath = "6AKjNNmjfM/N//IBWPZA/Q=="

    override fun getHost(): String = host

    override fun getPath(): String = path

    override fun getAltPath(): String = apiPathAlt

    override fun getApiPath(): String = apiPath

    override fun getFallbackPath(): String = fallbackPath

    /**
     * Puts the path between the host and the fallback part, which the base builder leaves out.
     */
    override fun buildApiUrl(): String = decrypt(host) + decrypt(path) + decrypt(getFallbackPath())
}
