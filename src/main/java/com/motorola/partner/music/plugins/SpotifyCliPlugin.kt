/*
 * Shared protocol between the client delegate and the data provider. Commands travel as
 * method-name strings inside a Bundle. Data updates carry an integer result code under
 * EXTRA_RESULT with an optional Parcelable under EXTRA_DATA, published on one of two content URIs.
 */
package com.motorola.partner.music.plugins

import android.net.Uri

object SpotifyCliPlugin {

    const val EXTRA_RESULT = "result"
    const val EXTRA_DATA = "data"

    /**
     * The provider writes only SUCCESS, LOADING or ERROR. The delegate reads a missing key as NONE
     * and treats NONE and ERROR alike.
     */
    const val RESULT_NONE = 0
    const val RESULT_SUCCESS = 1
    const val RESULT_LOADING = 2
    const val RESULT_ERROR = -1

    const val ACTION_CONNECT = "CONNECT"
    const val ACTION_DISCONNECT = "DISCONNECT"

    const val ACTION_PLAYBACK = "PLAYBACK"
    const val EXTRA_PLAYBACK_ACTION = "playback_action"
    const val ACTION_PLAYBACK_PLAY = "PLAYBACK_ACTION_PLAY"
    const val ACTION_PLAYBACK_PAUSE = "PLAYBACK_ACTION_PAUSE"
    const val ACTION_PLAYBACK_SKIP_NEXT = "PLAYBACK_SKIP_NEXT"
    const val ACTION_PLAYBACK_SKIP_PREVIOUS = "PLAYBACK_SKIP_PREVIOUS"

    const val ACTION_PLAY_MEDIA = "PLAY_MEDIA"
    const val EXTRA_MEDIA_ITEM = "mediaItem"

    const val ACTION_LAUNCH_NOW_PLAYING = "LAUNCH_NOW_PLAYING"
    const val ACTION_LAUNCH_SUBSCRIPTION = "LAUNCH_SUBSCRIPTION"

    const val EXTRA_MEDIA_APP_PKG = "mediaAppPkg"

    /**
     * Both data URIs are this base with one path segment appended, and each one names its own
     * notification channel.
     */
    private val BASE_URI = Uri.parse("content://com.motorola.partner.music")
    val PLAYBACK_URI: Uri = BASE_URI.buildUpon().appendPath("playback").build()
    val RECOMMENDATION_URI: Uri = BASE_URI.buildUpon().appendPath("recommendation").build()
}
