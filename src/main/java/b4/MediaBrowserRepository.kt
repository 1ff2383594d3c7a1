/*
 * Gives the process one music data source and picks where each stream reads from. Playback and
 * recommendations come from the media browser manager. Whenever the manager emits an Error holding
 * MediaNotFoundError, flatMapLatest moves that stream to the web client's matching flow, and it
 * moves back on the manager's next other result. Connection is counted by tag, so the manager
 * connects with the first holder and disconnects with the last. Player buttons arrive as action
 * flags, which sendPlaybackAction maps onto the session's transport controls. Instances come only
 * from getInstance, which keeps one, built on the application context.
 */
package b4

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import common.PluginResult
import errors.MediaNotFoundError
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import media.MediaBrowserClient
import model.MediaApp
import model.MediaItem
import model.MediaSection
import model.PlaybackState
import spotify.media.SpotifyMediaBrowserManager

/**
 * The music data of the whole process: the music app's media browser service through
 * SpotifyMediaBrowserManager, or the media web API through MediaBrowserClient while the app is
 * absent.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MediaBrowserRepository private constructor(private val context: Context) {
    private val manager = SpotifyMediaBrowserManager(context)
    /**
     * Lazy, so the web client is only built the first time a stream needs it.
     */
    private val webClient by lazy { MediaBrowserClient(context) }
    /**
     * A set, so a tag connected twice is held once and needs only one disconnect.
     */
    private val holders = mutableSetOf<String>()

    /** Non-null while the music app's media browser service is found. */
    val remoteConnectionState: StateFlow<MediaApp?> = manager.mediaAppState

    /**
     * Each new manager result cancels the previous inner flow. For example,
     * Error(MediaNotFoundError) switches to webClient.connectionState, and a later Loaded(null)
     * becomes flowOf(EmptyResult).
     */
    val playbackFlow: Flow<PluginResult<PlaybackState>> =
        manager.playbackFlow.flatMapLatest {
            if (it.isMediaNotFound()) webClient.connectionState else flowOf(it.withValue())
        }

    /**
     * Same switching as playbackFlow, but an absent service falls back to the web client's media
     * browser state.
     */
    val recommendationFlow: Flow<PluginResult<MediaSection>> =
        manager.childrenFlow.flatMapLatest {
            if (it.isMediaNotFound()) webClient.mediaBrowserState else flowOf(it.withValue())
        }

    /** The first holder connects the manager; later ones share its connection. */
    fun connect(tag: String) {
        // Only the move from zero to one holder registers the package listener and connects.
        // connect("a") then connect("b") connects once, and a second connect("a") does nothing.
        if (holders.add(tag) && holders.size == 1) {
            manager.launcherApps?.registerCallback(manager.packageListener)
            manager.connect()
        }
    }

    /** The last holder leaving disconnects the manager. */
    fun disconnect(tag: String) {
        // Removing an unknown tag does nothing. Only the move from one holder to none disconnects,
        // and the listener is unregistered after the disconnect, in the reverse order of connect.
        if (holders.remove(tag) && holders.isEmpty()) {
            manager.disconnect()
            manager.launcherApps?.unregisterCallback(manager.packageListener)
        }
    }

    fun playMediaItem(item: MediaItem) {
        // Nothing happens while the manager has no media controller.
        manager.mediaController?.transportControls?.playFromMediaId(item.id, null)
    }

    /** Sends one of the action flags that the player's buttons carry. */
    fun sendPlaybackAction(action: Long) {
        // Without a controller every action is dropped. A flag matching no branch below is also
        // ignored.
        val controller = manager.mediaController ?: return
        val controls = controller.transportControls
        when (action) {
            PlaybackStateCompat.ACTION_PAUSE -> controls.pause()
            PlaybackStateCompat.ACTION_PLAY -> controls.play()
            // Replays the id of the item in the manager's current playback, but only when that
            // playback is Loaded and its item has an id.
            ACTION_PLAY_SHOWN_ITEM ->
                (manager.playbackState.value as? PluginResult.Loaded)?.value?.mediaItem?.id
                    ?.let { controls.playFromMediaId(it, null) }
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT -> controls.skipToNext()
            SpotifyMediaBrowserManager.PLAYBACK_STATE_ACTION_ADD_TO_COLLECTION ->
                controls.sendCustomAction("ADD_TO_COLLECTION", null)
            SpotifyMediaBrowserManager.PLAYBACK_STATE_ACTION_REMOVE_FROM_COLLECTION ->
                controls.sendCustomAction("REMOVE_FROM_COLLECTION", null)
            ACTION_SEEK_BACK -> seekBy(controller, -SEEK_STEP_MS)
            ACTION_SEEK_FORWARD -> seekBy(controller, SEEK_STEP_MS)
        }
    }

    private fun seekBy(controller: MediaControllerCompat, step: Long) {
        // With no playback state the seek is skipped. The target is clamped at 0, so a position of
        // 10,000 with a step of -15,000 seeks to 0, not to -5,000.
        val position = controller.playbackState?.position ?: return
        controller.transportControls.seekTo(maxOf(0L, position + step))
    }

    /**
     * True only for an Error whose exception is MediaNotFoundError. Any other error passes through
     * to the stream unchanged.
     */
    private fun PluginResult<*>.isMediaNotFound() =
        this is PluginResult.Error && error is MediaNotFoundError

    /**
     * Narrows a nullable loaded value: Loaded(null) becomes EmptyResult, Loaded(x) is rewrapped
     * non-null, and every other state is returned as it is.
     */
    private fun <T : Any> PluginResult<T?>.withValue(): PluginResult<T> = when (this) {
        is PluginResult.Loaded -> value?.let { PluginResult.Loaded(it) } ?: PluginResult.EmptyResult
        is PluginResult.Error -> this
        PluginResult.LoadingResult -> PluginResult.LoadingResult
        PluginResult.EmptyResult -> PluginResult.EmptyResult
    }

    companion object {
        /**
         * Action flags of this app, handled by sendPlaybackAction next to PlaybackStateCompat's
         * own flags.
         */
        const val ACTION_SEEK_FORWARD = 0x4000000L
        const val ACTION_SEEK_BACK = 0x8000000L
        const val ACTION_PLAY_SHOWN_ITEM = 0x40000000L
        /**
         * Each seek moves 15 seconds forward or back.
         */
        private const val SEEK_STEP_MS = 15_000L

        /**
         * The held context is the application context passed in by getInstance.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: MediaBrowserRepository? = null

        /**
         * The first null check runs without locking. The second, inside synchronized, makes sure
         * two racing threads still create only one instance.
         */
        fun getInstance(context: Context): MediaBrowserRepository =
            instance ?: synchronized(this) {
                instance ?: MediaBrowserRepository(context.applicationContext).also { instance = it }
            }
    }
}
