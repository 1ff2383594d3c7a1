// Stand-in for the Spotify app's media browser service, which can't be had here. Its root holds
// one browsable playlist with the tracks of stubs/data/spotify/catalog.json; its media session
// really plays, pauses, skips, seeks, plays a chosen track and keeps a collection, and publishes
// each change as the app would. A track without art is listed as such (the panel drops it).
package standin.spotify

import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.media.session.MediaSession
import androidx.media.MediaBrowserServiceCompat
import org.json.JSONObject
import standin.device.MediaSessionService
import java.io.File

/**
 * Reads a playlist and its tracks from catalog.json in DATA_DIR at onCreate, lists the playlist
 * under the root and its tracks under the playlist, and drives a media session whose callbacks
 * change the current index, state and position before republishing. The position is stored with
 * the clock time of the last publish and moves on from it only while playing. A track without art
 * gets a null icon and art URI.
 */
class MusicAppService : MediaBrowserServiceCompat() {
    private class Track(val id: String, val title: String, val artist: String, val album: String, val art: Uri?)

    lateinit var session: MediaSessionCompat
    private lateinit var playlistId: String
    private lateinit var playlistTitle: String
    private lateinit var tracks: List<Track>
    val collection = mutableSetOf<String>()
    private var current = 0
    private var state = PlaybackStateCompat.STATE_NONE
    private var position = 0L
    private var positionTime = 0L

    override fun onCreate() {
        super.onCreate()
        val catalog = JSONObject(File(DATA_DIR, "catalog.json").readText())
        val playlist = catalog.getJSONObject("playlist")
        playlistId = playlist.getString("id")
        playlistTitle = playlist.getString("title")
        val items = catalog.getJSONArray("tracks")
        tracks = (0 until items.length()).map { items.getJSONObject(it) }.map {
            val art = it.optString("art").takeIf(String::isNotEmpty)
            Track(
                it.getString("id"), it.getString("title"), it.getString("artist"),
                it.getString("album"),
                art?.let { path -> Uri.parse("content://${ArtProvider.AUTHORITY}/$path") },
            )
        }
        session = MediaSessionCompat(this, "standin")
        MediaSessionService.register(session.mediaSession as MediaSession)
        session.setCallback(Controls())
        session.isActive = true
        sessionToken = session.sessionToken
        publishState()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
        BrowserRoot(ROOT_ID, null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {
        result.sendResult(
            when (parentId) {
                ROOT_ID -> mutableListOf(
                    MediaItem(description(playlistId, playlistTitle, null), MediaItem.FLAG_BROWSABLE)
                )
                playlistId -> tracks.map {
                    MediaItem(description(it.id, it.title, it.art), MediaItem.FLAG_PLAYABLE)
                }.toMutableList()
                else -> null
            }
        )
    }

    /** The subscription has lapsed: the session reports STATE_ERROR. */
    fun failPlayback() {
        state = PlaybackStateCompat.STATE_ERROR
        publishState()
    }

    private fun description(id: String, title: String, icon: Uri?) =
        MediaDescriptionCompat.Builder().setMediaId(id).setTitle(title)
            .setMediaUri(Uri.parse(id)).setIconUri(icon).build()

    /** Where the track is now: playing moves it on with the clock. */
    private fun currentPosition(): Long {
        val elapsed = SystemClock.elapsedRealtime() - positionTime
        val moved = if (state == PlaybackStateCompat.STATE_PLAYING) position + elapsed else position
        return moved.coerceAtMost(TRACK_LENGTH_MS)
    }

    private fun play(index: Int) {
        position = if (index != current) 0 else currentPosition()
        current = index
        state = PlaybackStateCompat.STATE_PLAYING
        val track = tracks[current]
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.id)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.album)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, track.art?.toString())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TRACK_LENGTH_MS)
                .build()
        )
        publishState()
    }

    private fun publishState() {
        val hasNext = current < tracks.size - 1
        var actions = PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_SET_RATING or
            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
            if (state == PlaybackStateCompat.STATE_PLAYING) PlaybackStateCompat.ACTION_PAUSE else PlaybackStateCompat.ACTION_PLAY
        if (hasNext) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        val collectionAction =
            if (tracks[current].id in collection) "REMOVE_FROM_COLLECTION" else "ADD_TO_COLLECTION"
        positionTime = SystemClock.elapsedRealtime()
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(state, position, 1f)
                .setActions(actions)
                .addCustomAction(collectionAction, collectionAction, android.R.drawable.star_on)
                .build()
        )
    }

    private inner class Controls : MediaSessionCompat.Callback() {
        override fun onPlay() = play(current)

        override fun onPause() {
            position = currentPosition()
            state = PlaybackStateCompat.STATE_PAUSED
            publishState()
        }

        override fun onSkipToNext() {
            if (current < tracks.size - 1) play(current + 1)
        }

        override fun onSeekTo(pos: Long) {
            position = pos.coerceIn(0, TRACK_LENGTH_MS)
            publishState()
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            val index = tracks.indexOfFirst { it.id == mediaId }
            if (index >= 0) play(index)
        }

        override fun onCustomAction(action: String?, extras: Bundle?) {
            val id = tracks[current].id
            when (action) {
                "ADD_TO_COLLECTION" -> collection += id
                "REMOVE_FROM_COLLECTION" -> collection -= id
            }
            publishState()
        }
    }

    companion object {
        const val PACKAGE = "com.spotify.music"
        const val ROOT_ID = "root"
        /**
         * Every track reports this one duration, and the position stops at it while the state
         * stays playing, with nothing moving on to the next track; the real app reports each
         * track's own length.
         */
        const val TRACK_LENGTH_MS = 180_000L
        val DATA_DIR = File("stubs/data/spotify")
    }
}
