/*
 * Probes network reachability on the IO dispatcher by opening an HTTP connection to the configured
 * server, or a fixed fallback address when none is set, and returns true only for a 200 response.
 * Any IOException is logged through Timber and yields false, and an opened connection is
 * disconnected in every case.
 */
package app.connectivity

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import app.network.EndpointsFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

object ConnectivityHelper {

    suspend fun isInternetAvailable(timeoutInMs: Int) = withContext(Dispatchers.IO) {
        var success: Boolean
        try {
            // A malformed server setting throws MalformedURLException, which is an IOException, so
            // it lands in the catch and the result is false.
            val url = URL(EndpointsFactory.serverSetting() ?: "http://www.google.com") // the server setting, where it is set
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.apply {
                    setRequestProperty("User-Agent", "Test")
                    setRequestProperty("Connection", "close")
                    // Both the connect and read phases are bounded by timeoutInMs.
                    connectTimeout = timeoutInMs
                    readTimeout = timeoutInMs
                    connect()
                }
                // Reading responseCode sends the request; any other status, for example 204 or
                // 500, counts as unavailable.
                success = connection.responseCode == 200
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            success = false
            Timber.e(e)
        }
        success
    }
}
