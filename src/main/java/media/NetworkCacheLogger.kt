package media

import m4.e0_2
import m4.v_2
import r4.g_2

class NetworkCacheLogger : v_2 {
    override fun a(chain: g_2): e0_2 {
        // Continues the chain unchanged; this interceptor only observes the response.
        val response = chain.c(chain.e)
        // A network response takes precedence, so a conditional hit served over the network is
        // logged as network.
        if (response.j != null)
            logDebug("CliSpotifyAPIClient", "Response from network")
        else if (response.k != null)
            logDebug("CliSpotifyAPIClient", "Response from cache")

        return response
    }

    // Logging produces no output
    private fun logDebug(tag: String, msg: String) {
    }
}
