/*
 * OkHttp interceptor that passes each request on unchanged, then reports whether the response came
 * from the network or the cache. It returns the response as received.
 */
package media

import okhttp3.Interceptor
import okhttp3.Response

class NetworkCacheLogger : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // A cached response revalidated with the server has both parts set; network is checked
        // first, so that case counts as network. With neither part set, nothing is logged.
        if (response.networkResponse != null)
            logDebug("CliSpotifyAPIClient", "Response from network")
        else if (response.cacheResponse != null)
            logDebug("CliSpotifyAPIClient", "Response from cache")

        return response
    }

    // Logging produces no output
    private fun logDebug(tag: String, msg: String) {
    }
}
