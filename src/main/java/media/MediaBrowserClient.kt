/*
 * Fetches recommended items from a remote API, caches each item's image under a local content URI,
 * and publishes the results through two state flows. `retryState` drives `mediaBrowserState`, and
 * each distinct value starts a fresh fetch when the flow is collected. A failed fetch writes
 * `Error` into both `retryState` and `connectionState`. The default-network callback, registered
 * during construction, later resets both to `LoadingResult`, which triggers another fetch. On
 * success, the first item becomes the playback state in `connectionState` and the remaining items
 * form the emitted section.
 */
package media

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import com.motorola.partner.music.provider.MediaCacheHelper

import common.Logger
import common.MediaProviderUris
import common.PluginResult

import errors.MediaBrowserError

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

import model.MediaItem
import model.MediaSection
import model.MediaSource
import model.PlaybackState

class MediaBrowserClient(private val context: Context) {
    /**
     * May be null, in which case `init` skips callback registration and no automatic retry ever
     * happens.
     */
    private val connectivityManager: ConnectivityManager? =
        context.getSystemService(ConnectivityManager::class.java)
    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            // Setting `retryState` to a new value is what makes `mediaBrowserState` fetch again. A
            // state that is already loaded is left alone, so later network changes do not refetch.
            override fun onAvailable(network: Network) {
                val currentState = retryState.value
                // Retry only when nothing was loaded yet or the last attempt failed
                if (currentState is PluginResult.EmptyResult || currentState is PluginResult.Error) {
                    _connectionState.value = PluginResult.LoadingResult
                    retryState.value = PluginResult.LoadingResult
                }
            }

            override fun onLost(network: Network) {
            }

            override fun onUnavailable() {
            }
        }
    /**
     * Written from three places: the network callback sets `LoadingResult`, a failed fetch sets
     * `Error`, and `buildPlaylist` sets `Loaded`.
     */
    private val _connectionState: MutableStateFlow<PluginResult<PlaybackState>> =
        MutableStateFlow(value = PluginResult.EmptyResult)
    private val api: ExperiencesApi

    val connectionState: StateFlow<PluginResult<PlaybackState>> = _connectionState
    /**
     * Starts as `EmptyResult`, which is not an `Error`, so the first collection of
     * `mediaBrowserState` fetches straight away.
     */
    val retryState: MutableStateFlow<PluginResult<Unit>> =
        MutableStateFlow(value = PluginResult.EmptyResult)
    /**
     * Each new retryState value cancels any fetch still running and starts a new one. StateFlow
     * drops equal values, so assigning the same state again does not refetch. A failed fetch
     * leaves an error there for the network callback's retry; that error is passed on, not fetched.
     */
    val mediaBrowserState: Flow<PluginResult<MediaSection>> = retryState.transformLatest {
        if (it is PluginResult.Error) {
            emit(it)
            return@transformLatest
        }
        // `LoadingResult` goes out before the network call, so collectors see progress until
        // either the section or an error follows.
        emitAll(flow {
            try {
                emit(PluginResult.LoadingResult)
                val response = api.fetchExperiences()
                Logger.log(TAG, "api: $response")
                emit(buildPlaylist(response))
            } catch (e: Exception) {
                // Logged only when verbose logging is enabled for this tag or for "CliMusic".
                if (Log.isLoggable(
                        TAG,
                        Log.VERBOSE
                    ) || Log.isLoggable("CliMusic", Log.VERBOSE)
                ) Log.e(TAG, e.message, e)
                emit(PluginResult.Error(MediaBrowserError()))
                _connectionState.value = PluginResult.Error(MediaBrowserError())
                // The new `retryState` value makes `transformLatest` cancel this block.
                retryState.value = PluginResult.Error(MediaBrowserError())
            }
        })
    }

    /**
     * Field initializers run first, so both state flows already exist here. The callback is
     * registered last because Android may call `onAvailable` at once for the current default
     * network.
     */
    init {
        api = ExperiencesApiInstantiator(
            context
        ).get()
        connectivityManager?.registerDefaultNetworkCallback(networkCallback)
    }

    /**
     * An empty experience list or empty playlist makes `first()` throw. The fetch's catch block
     * turns that into `Error`.
     */
    private suspend fun buildPlaylist(response: SpotifyMediaBrowserResponse): PluginResult<MediaSection> {
        val experience = response.experience.first()
        val title = experience.title
        val items = experience.sections.map { it.items }.flatten()
        val cacheHelper = MediaCacheHelper.Holder.get(context)
        // Only the first 11 items are used. For example, 15 items give `item_0` as the playback
        // item and `item_1` through `item_10` as the section's 10 items.
        val playlist = items.take(11).mapIndexed { i, it ->
            val url = Uri.parse(it.image.url)
            // The path depends only on the index, so every fetch reuses the same
            // `recommendation_0` to `recommendation_10` URIs.
            val contentUri = MediaProviderUris.CONTENT_CACHE_URI.buildUpon()
                .apply {
                    this.appendPath("recommendation_$i")
                }.build()
            cacheHelper.apply {
                MediaCacheHelper.registerUri(contentUri, url)
                this.copyToCache(contentUri, url)
            }

            MediaItem(
                id = "item_$i",
                title = it.title,
                source = MediaSource(localUri = contentUri, targetUri = url),
                isPlayable = false,
            )
        }
        val playbackState = PlaybackState(
            mediaItem = playlist.first(),
            state = PlaybackStateCompat.STATE_ERROR,
            actions = -1,
            type = 2,
        )
        Logger.log(TAG, "playback: $playbackState")
        // This is set before the section is returned, so `connectionState` is `Loaded` before
        // `mediaBrowserState` emits.
        _connectionState.value = PluginResult.Loaded(playbackState)
        val mediaSection = MediaSection(
            title = title,
            items = playlist.drop(1),
            isLocked = true
        )
        Logger.log(TAG, "mapped: $mediaSection")
        return PluginResult.Loaded(mediaSection)
    }

    companion object {
        private const val TAG = "CliSpotifyMediaBrowserAPI"
    }
}
