/*
 * Connects to the Spotify media browser service, walks its browse tree down to the first level of
 * playable items, and mirrors the current playback into state flows. connect() finds the service
 * through PackageManager and builds a MediaBrowserCompat. Once it connects, the connection
 * callback creates a MediaControllerCompat, registers the controller callback and subscribes to
 * the browse root. The subscription callback follows browsable first children until it reaches
 * playable items, maps them into a MediaSection in childrenState, and may also set playbackState.
 * The controller callbacks map metadata and state into playbackState, and childrenFlow and
 * playbackFlow expose the connection error whenever connectionState holds one.
 */
package spotify.media

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.os.UserHandle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log
import b4.MediaBrowserRepository
import com.motorola.partner.music.provider.MediaCacheHelper
import common.Logger
import common.MediaProviderUris
import common.PluginResult
import errors.MediaNotFoundError
import errors.ServiceError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import launcher.PackageListener
import model.MediaApp
import model.MediaItem
import model.MediaSection
import model.MediaSource
import model.PlaybackActions
import model.PlaybackState

/**
 * Holds at most one MediaBrowserCompat and one MediaControllerCompat at a time; connect() replaces
 * them and disconnect() clears them.
 */
class SpotifyMediaBrowserManager (
    private val context: Context,
) {

    val launcherApps = context.getSystemService(LauncherApps::class.java)

    private val packageManager = context.packageManager

    /**
     * Stays null until connect() finds a MediaBrowserService declared by com.spotify.music, and
     * disconnect() resets it to null.
     */
    val mediaAppState = MutableStateFlow<MediaApp?>(null)

    /**
     * Every connect() resets this to LoadingResult. It becomes Loaded(true) once the root
     * subscription is made, or an Error on a missing app, a failed or suspended connection, or an
     * IllegalStateException while subscribing.
     */
    private val connectionState = MutableStateFlow<PluginResult<Boolean>>(PluginResult.LoadingResult)

    /**
     * The callbacks read this field rather than keeping their own reference, so they always act on
     * whichever browser is current.
     */
    private var mediaBrowser: MediaBrowserCompat? = null

    private val connectionCallback: MediaBrowserCompat.ConnectionCallback =
        object : MediaBrowserCompat.ConnectionCallback() {
            // Runs after mediaBrowser.connect() succeeds. It pushes the controller's current state
            // and metadata through controllerCallback by hand, so playbackState is filled without
            // waiting for the first change event.
            override fun onConnected() {
                Logger.d(TAG, "onConnected")
                if (mediaBrowser?.isConnected == true) {
                    try {
                        val controller = MediaControllerCompat(context, mediaBrowser!!.sessionToken)
                        // Set before the callbacks below, which read the current controller
                        mediaController = controller
                        controller.registerCallback(controllerCallback)
                        controllerCallback.onPlaybackStateChanged(controller.playbackState)
                        controllerCallback.onMetadataChanged(controller.metadata)
                    } catch (e: RemoteException) {
                        Logger.e(TAG, e.message, e)
                    }
                }

                // A RemoteException while building the controller does not stop the root
                // subscription. Only an IllegalStateException from root or subscribe turns
                // connectionState into an Error.
                try {
                    mediaBrowser?.let {
                        // The subscribed id is remembered so that browseCallback can unsubscribe
                        // from it when it moves one level down.
                        browseRootId = it.root
                        it.subscribe(it.root, browseCallback)
                    }
                    connectionState.value = PluginResult.Loaded(true)
                } catch (e: IllegalStateException) {
                    connectionState.value = PluginResult.Error(e)
                }
            }

            override fun onConnectionFailed() {
                Logger.d(TAG, "onConnectionFailed")
                connectionState.value = PluginResult.Error(Exception("Connection failed"))
            }

            override fun onConnectionSuspended() {
                Logger.d(TAG, "onConnectionSuspended")
                connectionState.value = PluginResult.Error(Exception("Connection suspended"))
                // The mediaBrowser field stays set after this, so a later connect() disconnects it
                // again and replaces it.
                mediaBrowser?.disconnect()
            }
        }

    /**
     * Holds the title of the last browsable node entered and is used as the section title. It
     * starts as "Spotify" and is not reset between connections.
     */
    private var browseTitle: String? = "Spotify"

    private var browseRootId: String? = null

    private val childrenState = MutableStateFlow<PluginResult<MediaSection?>>(PluginResult.LoadingResult)

    /**
     * While connectionState is an Error, this emits that error; otherwise it follows
     * childrenState. flatMapLatest drops the previous inner flow each time connectionState
     * changes.
     */
    val childrenFlow = connectionState.flatMapLatest {
        when (it) {
            is PluginResult.Error -> flowOf(it)
            else -> childrenState
        }
    }

    private val browseCallback: MediaBrowserCompat.SubscriptionCallback =
        object : MediaBrowserCompat.SubscriptionCallback() {
            // Only the first child decides the path. For example, if the root returns a browsable
            // "Home" with id h, browseTitle becomes "Home", the root is unsubscribed and h is
            // subscribed with this same callback. That repeats the check one level down until a
            // level whose first child is not browsable.
            override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
                Logger.log(TAG, "onChildrenLoaded: ${children.size}, $parentId")
                children.forEach {
                    Logger.log(TAG, "onChildrenLoaded: id: ${it.description.mediaId}, child: ${it.description.title}, isBrowsable: ${(it.flags and MediaBrowserCompat.MediaItem.FLAG_BROWSABLE) != 0}")
                }

                // An empty child list at any level ends the descent with EmptyResult.
                val firstItem = children.firstOrNull()
                if (firstItem != null) {
                    if (firstItem.flags and MediaBrowserCompat.MediaItem.FLAG_BROWSABLE != 0) {
                        Logger.d(TAG, "onChildrenLoaded: Not playable")

                        val description = firstItem.description
                        description.title?.let {
                            browseTitle = it.toString()
                        }

                        // Unsubscribing the previous node keeps only one subscription active at a
                        // time.
                        mediaBrowser?.let {
                            val parentId = browseRootId
                            if (parentId != null) {
                                it.unsubscribe(parentId)
                            }

                            val mediaId = description.mediaId
                            if (mediaId != null) {
                                browseRootId = mediaId
                                it.subscribe(mediaId, this)
                            }
                        }
                    } else {
                        // Every mapped item shares one isPlayable flag. It is false only when the
                        // controller reports STATE_ERROR; a missing controller or a null state
                        // counts as playable.
                        val controllerState = mediaController?.playbackState
                        val isPlayable = controllerState?.state != PlaybackStateCompat.STATE_ERROR
                        val mediaItems = children
                            .mapNotNull { item ->
                                val description = item.description
                                val mediaId = description.mediaId
                                val mediaUri = description.mediaUri
                                val title = description.title
                                val iconUri = description.iconUri
                                // Children without a media id, a media uri, an icon uri or a
                                // non-empty title are dropped with a warning, so the list may
                                // shrink or end up empty.
                                if (mediaId != null && mediaUri != null && iconUri != null && !TextUtils.isEmpty(title)) {
                                    Logger.log(ITEM_MAPPER_TAG, "description: $description")
                                    Logger.log(ITEM_MAPPER_TAG, "description: ${description.extras}")
                                    // Icons are served through the local provider, which maps them back to the remote uri
                                    val localUri = iconUri.buildUpon()
                                        .authority(MediaProviderUris.DASH_PROVIDER_URI.authority)
                                        .build()
                                    MediaCacheHelper.registerUri(localUri, iconUri)
                                    // Browse descriptions supply only an id, a title and an icon
                                    // here, so artist and albumName stay empty.
                                    MediaItem(
                                        id = mediaId,
                                        title = title.toString(),
                                        artist = "",
                                        albumName = "",
                                        source = MediaSource(localUri = localUri, targetUri = iconUri),
                                        isPlayable = isPlayable,
                                    )
                                } else {
                                    Logger.w(
                                        ITEM_MAPPER_TAG,
                                        "Required fields not found: id: ${description.mediaId}, mediaUri: $mediaUri, iconUri: $iconUri, title: $title"
                                    )
                                    null
                                }
                            }

                        // If every child was dropped, the result is EmptyResult and playbackState
                        // is left unchanged.
                        if (mediaItems.isEmpty()) {
                            Logger.d(TAG, "onChildrenLoaded: MediaItem list is empty")
                            childrenState.value = PluginResult.EmptyResult
                        } else {
                            // Only STATE_ERROR and STATE_NONE cause a write to playbackState here,
                            // and both use the first mapped item. Any other state is left to
                            // controllerCallback.
                            val stateCode = controllerState?.state
                            if (stateCode == PlaybackStateCompat.STATE_ERROR) {
                                    // actions = -1 sets every bit of the Long, so every action
                                    // check against it passes.
                                    PlaybackState(
                                        mediaItem = mediaItems.first(),
                                        state = PlaybackStateCompat.STATE_ERROR,
                                        actions = -1,
                                        type = 2,
                                    ).let {
                                        Logger.d(TAG, "playback failed, maybe subscription")
                                        Logger.d(TAG, "playback: $it")
                                        playbackState.value = PluginResult.Loaded(it)
                                    }
                            } else if (stateCode == PlaybackStateCompat.STATE_NONE) {
                                // Offers play-shown-item, skip-to-next and seek, so the first
                                // browsed item can be shown ready to play before anything has
                                // played.
                                PlaybackState(
                                    mediaItem = mediaItems.first(),
                                    state = PlaybackStateCompat.STATE_NONE,
                                    actions = MediaBrowserRepository.ACTION_PLAY_SHOWN_ITEM or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                                            PlaybackStateCompat.ACTION_SEEK_TO,
                                    type = 4,
                                ).let {
                                    Logger.d(TAG, "playback is empty, but no errors.")
                                    Logger.d(TAG, "playback: $it")
                                    playbackState.value = PluginResult.Loaded(it)
                                }
                            }

                            // The section is always unlocked and carries the current browseTitle.
                            // It is published after any playbackState write above.
                            MediaSection(
                                title = browseTitle,
                                items = mediaItems,
                                isLocked = false,
                            ).let {
                                Logger.log(TAG, "onChildrenLoaded: ${it.items.size}, ${it.title}")
                                it.items.forEach {
                                    Logger.log(TAG, "onChildrenLoaded: mediaItem: ${it.title}")
                                }
                                childrenState.value = PluginResult.Loaded(it)
                            }
                        }
                    }
                } else {
                    Logger.d(TAG, "onChildrenLoaded: Not found")
                    childrenState.value = PluginResult.EmptyResult
                }
            }

            // A failed subscription reports ServiceError through childrenState, while
            // connectionState stays Loaded.
            override fun onError(parentId: String) {
                Logger.d(TAG, "onError: $parentId")
                childrenState.value = PluginResult.Error(ServiceError())
            }
        }

    /**
     * This is written from two places: by browseCallback for the STATE_ERROR and STATE_NONE cases,
     * and by updatePlaybackState for every other state.
     */
    val playbackState = MutableStateFlow<PluginResult<PlaybackState?>>(PluginResult.LoadingResult)

    /**
     * Uses the same switch as childrenFlow: the connection error while there is one, otherwise the
     * live playbackState.
     */
    val playbackFlow = connectionState.flatMapLatest {
        Logger.d(TAG, "playbackFlow: $it")
        when (it) {
            is PluginResult.Error -> flowOf(it)
            else -> playbackState
        }
    }

    /**
     * onConnected sets this and disconnect() nulls it. connect() only unregisters the callback
     * from it, leaving the old reference in place until the next onConnected.
     */
    var mediaController: MediaControllerCompat? = null

    /**
     * Each handler reads the other half from the controller, so every update combines the latest
     * metadata with the latest state.
     */
    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onSessionDestroyed() {
            Logger.d(TAG, "onSessionDestroyed")
            // A destroyed session triggers a full teardown. Nothing reconnects until connect() is
            // called or the package is added again.
            disconnect()
        }

        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
            Logger.d(TAG, "onPlaybackStateChanged")
            val metadata = mediaController?.metadata
            Logger.log(TAG, "onPlaybackStateChanged: metadata: $metadata, state: $playbackState")
            updatePlaybackState(metadata = metadata, state = playbackState)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Logger.d(TAG, "onMetadataChanged")
            val state = mediaController?.playbackState
            Logger.log(TAG, "onMetadataChanged: metadata: $metadata, state: $state")
            updatePlaybackState(metadata = metadata, state = mediaController?.playbackState)
        }

    }

    val packageListener = object : PackageListener() {
        // Events for any package other than com.spotify.music are ignored.
        override fun onPackageAdded(packageName: String?, user: UserHandle?) {
            Logger.d(TAG, "onPackageAdded")
            if ("com.spotify.music" == packageName) {
                // Reconnects unless a browser is already connected, including when there is no
                // browser yet or the app's removal dropped it.
                if (mediaBrowser?.isConnected != true) {
                    connect()
                }
            }
        }

        override fun onPackageRemoved(packageName: String?, user: UserHandle?) {
            Logger.d(TAG, "onPackageRemoved")
            if ("com.spotify.music" == packageName) {
                // When the browser is not connected, nothing changes, and mediaAppState keeps its
                // value.
                if (mediaBrowser?.isConnected == true) {
                    disconnect()
                }
            }
        }
    }

    /**
     * A null state, a STATE_ERROR state or null metadata produces a null result; then only
     * "playback is null" is logged and playbackState keeps its previous value.
     */
    private fun updatePlaybackState(metadata: MediaMetadataCompat?, state: PlaybackStateCompat?) {
        state
            ?.takeIf { it.state != PlaybackStateCompat.STATE_ERROR }
            ?.let { state ->
                metadata?.let {
                    val id = it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                    val title = it.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                    val artist = it.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                    val album = it.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
                    val albumArtUri = it.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
                    val advertisement = it.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT)
                    // getLong returns 0 when the advertisement key is absent, so such tracks get
                    // type 1.
                    val type =
                        if (advertisement > 0) PlaybackState.TYPE_ADVERTISEMENT else 1
                    var actions = state.actions
                    Logger.log(PLAYBACK_MAPPER_TAG, "id: $id, title: $title, artist: $artist, album: $album, albumUri: $albumArtUri, advertisement: $advertisement, actions: $actions")
                    // Spotify's custom actions are folded into the action bitmask as extra high
                    // bits. For example, actions 0x6 plus an ADD_TO_COLLECTION custom action gives
                    // 0x10000006.
                    state.customActions.forEach {
                        if (it.action == "ADD_TO_COLLECTION") {
                            actions = actions or PLAYBACK_STATE_ACTION_ADD_TO_COLLECTION
                        }
                        if (it.action == "REMOVE_FROM_COLLECTION") {
                            actions = actions or PLAYBACK_STATE_ACTION_REMOVE_FROM_COLLECTION
                        }
                    }

                    // The per-action debug lines are written only when verbose logging is enabled
                    // for the mapper tag.
                    if (Log.isLoggable(PLAYBACK_MAPPER_TAG, Log.VERBOSE)) {
                        PlaybackActions.ALL.forEach {
                            if (actions and it != 0L) {
                                Logger.d(PLAYBACK_MAPPER_TAG, "action: $it")
                            }
                        }
                    }

                    // Id, title and album art uri are required, while artist and album may be
                    // missing. The art uri gets the same authority swap and cache registration as
                    // the browse icons.
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(albumArtUri)) {
                        val targetUri = Uri.parse(albumArtUri)
                        val localUri = targetUri.buildUpon()
                            .authority(MediaProviderUris.DASH_PROVIDER_URI.authority)
                            .build()
                        MediaCacheHelper.registerUri(localUri, targetUri)
                        MediaItem(
                            id = id,
                            title = if (type ==PlaybackState.TYPE_ADVERTISEMENT) artist else title,
                            artist =  if (type ==PlaybackState.TYPE_ADVERTISEMENT) title else artist,
                            albumName = album,
                            source = MediaSource(localUri = localUri, targetUri = targetUri),
                            isPlayable = true,
                        ).let {
                            PlaybackState(
                                mediaItem = it,
                                state = state.state,
                                actions = actions,
                                type = type,
                            )
                        }
                    } else {
                        Logger.w(PLAYBACK_MAPPER_TAG, "id: $id, title:$title and albumUri:$albumArtUri are required playback fields")
                        null
                    }
                }
            }
            ?.let {
                Logger.d(TAG, "playback: $it")
                playbackState.value = PluginResult.Loaded(it)
            } ?: run {
                Logger.d(TAG, "playback: playback is null")
            }
    }

    /**
     * Can be called again at any time. Each call resets connectionState to LoadingResult, looks
     * the service up again and rebuilds the browser.
     */
    fun connect() {
        connectionState.value = PluginResult.LoadingResult

        mediaAppState.value = "com.spotify.music".let {
            Logger.d(TAG, "getMusicMediaApp: $it")

            // Looks for services that handle the MediaBrowserService action and takes the first
            // one declared by com.spotify.music.
            Intent("android.media.browse.MediaBrowserService")
                .let {
                    packageManager.queryIntentServices(it, PackageManager.GET_RESOLVED_FILTER)
                }.firstOrNull {
                    it.serviceInfo.packageName == "com.spotify.music"
                }?.let {
                    MediaApp(serviceInfo = it.serviceInfo, packageManager = packageManager)
                } ?: run {
                    Logger.d(TAG, "getMusicMediaApp: media app not found")
                    null
                }
        }
        // When no service is found, connectionState becomes Error(MediaNotFoundError) and any
        // existing browser is left as it is.
        if (mediaAppState.value == null) {
            Logger.d(TAG, "Media not found")
            connectionState.value = PluginResult.Error(MediaNotFoundError())
        } else {
            // These extras go to the service as root hints. The SUGGESTED key is the standard
            // suggested-root hint for MediaBrowserService.
            val extras = Bundle()
            extras.putBoolean("android.service.media.extra.SUGGESTED", true)
            extras.putString("com.spotify.music.extra.SUGGESTED_TYPE", "default")
            // Each call builds a new browser; the old one and its controller callback are let go
            // first, so a stale session cannot keep pushing updates into playbackState.
            mediaBrowser?.disconnect()
            mediaController?.unregisterCallback(controllerCallback)
            mediaBrowser = MediaBrowserCompat(
                    context,
                    mediaAppState.value!!.componentName,
                    connectionCallback,
                    extras
                )
            // Connecting is asynchronous; the result arrives in connectionCallback.
            mediaBrowser?.connect()
        }
    }

    /**
     * Clears mediaAppState, the controller and the browser, but does not touch connectionState,
     * childrenState or playbackState, so both flows keep their last values.
     */
    fun disconnect() {
        mediaBrowser?.let {
            Logger.d(TAG, "isConnected: ${it.isConnected}")
            if (it.isConnected) {
                it.disconnect()
            }
        }

        mediaAppState.value = null

        mediaController?.unregisterCallback(controllerCallback)
        mediaController = null

        mediaBrowser = null
    }

    companion object {
        private const val TAG = "CliSpotifyMediaBrowserManager"
        private const val ITEM_MAPPER_TAG = "CliMusicItemMapper"
        private const val PLAYBACK_MAPPER_TAG = "CliSpotifyPlaybackMapper"
        /**
         * These two bits are ORed into the action bitmask when the matching custom actions are
         * present, alongside the standard PlaybackStateCompat action bits.
         */
        const val PLAYBACK_STATE_ACTION_ADD_TO_COLLECTION = 0x10000000L
        const val PLAYBACK_STATE_ACTION_REMOVE_FROM_COLLECTION = 0x20000000L
    }
}
