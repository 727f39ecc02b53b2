package app.connectivity

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import app.network.EndpointsFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

object ConnectivityHelper {

    /**
     * Returns true only when the request answers with HTTP 200; any IOException yields false.
     */
    suspend fun isInternetAvailable(timeoutInMs: Int) = withContext(Dispatchers.IO) {
        var success: Boolean
        try {
            val url = URL(EndpointsFactory.serverSetting() ?: "http://www.google.com") // the server setting, where it is set
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                setRequestProperty("User-Agent", "Test")
                setRequestProperty("Connection", "close")
                // Only the connect phase is bounded by timeoutInMs; no read timeout is set.
                connectTimeout = timeoutInMs
                connect()
            }
            success = connection.responseCode == 200
        } catch (e: IOException) {
            success = false
            Timber.e(e)
        }
        success
    }
}
