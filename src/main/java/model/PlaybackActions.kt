package model

import b4.MediaBrowserRepository
import spotify.media.SpotifyMediaBrowserManager

/**
 * (0..22) gives 23 flags, from 1 up to 1 shl 22 = 4,194,304. With the five private flags, ALL
 * holds 28 entries.
 */
object PlaybackActions {
    /**
     * Every action flag a playback may carry: PlaybackStateCompat's (1 shl 0 to 1 shl 22) and the
     * private ones the player sends (seek forward, seek back, add to and remove from the
     * collection, play the shown item).
     */
    val ALL: List<Long> = (0..22).map { 1L shl it } +
        listOf(
            MediaBrowserRepository.ACTION_SEEK_FORWARD,
            MediaBrowserRepository.ACTION_SEEK_BACK,
            SpotifyMediaBrowserManager.PLAYBACK_STATE_ACTION_ADD_TO_COLLECTION,
            SpotifyMediaBrowserManager.PLAYBACK_STATE_ACTION_REMOVE_FROM_COLLECTION,
            MediaBrowserRepository.ACTION_PLAY_SHOWN_ITEM,
        )
}
