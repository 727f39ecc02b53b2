package app.network

/**
 * Builds the service URLs for one server environment.
 */
interface Endpoints {
    fun buildRootUrl(): String
    fun buildPathUrl(): String
    fun buildApiUrl(): String
}
