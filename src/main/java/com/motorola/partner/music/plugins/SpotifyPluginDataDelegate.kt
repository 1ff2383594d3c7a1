/*
 * Client side of the plugin channel. Each command builds a Bundle whose method extra holds one of
 * the SpotifyCliPlugin action strings and sends it through remoteChannel.transfer. Updates arrive
 * through two callbacks, each registered on its own content URI, which turn the result code into a
 * PluginResult for a single OnPluginDataChanged listener. Call registerCallback before expecting
 * updates, and unregisterCallback to stop them and drop the listener.
 */
package com.motorola.partner.music.plugins

import android.os.Bundle
import com.motorola.partner.music.plugins.SpotifyCliPlugin.ACTION_CONNECT
import com.motorola.partner.music.plugins.SpotifyCliPlugin.ACTION_DISCONNECT
import com.motorola.partner.music.plugins.SpotifyCliPlugin.ACTION_LAUNCH_NOW_PLAYING
import com.motorola.partner.music.plugins.SpotifyCliPlugin.ACTION_LAUNCH_SUBSCRIPTION
import com.motorola.partner.music.plugins.SpotifyCliPlugin.ACTION_PLAYBACK
import com.motorola.partner.music.plugins.SpotifyCliPlugin.ACTION_PLAY_MEDIA
import com.motorola.partner.music.plugins.SpotifyCliPlugin.EXTRA_DATA
import com.motorola.partner.music.plugins.SpotifyCliPlugin.EXTRA_RESULT
import com.motorola.partner.music.plugins.SpotifyCliPlugin.RESULT_LOADING
import com.motorola.partner.music.plugins.SpotifyCliPlugin.RESULT_NONE
import com.motorola.partner.music.plugins.SpotifyCliPlugin.RESULT_SUCCESS
import com.motorola.plugin.sdk.channel.IDataSetChangedCallback
import com.motorola.plugin.sdk.channel.IRemoteChannel
import model.MediaItem
import model.MediaSection
import model.PlaybackState
import common.PluginResult

class SpotifyPluginDataDelegate(private val remoteChannel: IRemoteChannel) {

    interface OnPluginDataChanged {
        fun onRecommendationDataChanged(recommendation: PluginResult<MediaSection>)
        fun onPlaybackDataChanged(playback: PluginResult<PlaybackState>)
        fun onPanelError(e: Exception)
    }

    /**
     * Only one listener is held; a later registerCallback replaces it, and while it is null
     * incoming updates are silently dropped.
     */
    private var callback: OnPluginDataChanged? = null

    fun connect() {
        val extras = Bundle().apply {
            putString("com.motorola.plugin.extra.METHOD", ACTION_CONNECT)
        }
        // The reply of the transfer is ignored.
        remoteChannel.transfer(extras) { }
    }

    fun disconnect() {
        disconnect {}
    }

    /**
     * The given callback runs from the transfer's reply, so callers can act after the other side
     * has handled the disconnect.
     */
    fun disconnect(callback: () -> Unit) {
        val extras = Bundle().apply {
            putString("com.motorola.plugin.extra.METHOD", ACTION_DISCONNECT)
        }
        remoteChannel.transfer(extras) { callback() }
    }

    fun playbackAction(action: Long) {
        val extras = Bundle().apply {
            putString("com.motorola.plugin.extra.METHOD", ACTION_PLAYBACK)
            // The Long is passed through unchanged; its meaning is decided by the receiving side.
            putLong(SpotifyCliPlugin.EXTRA_PLAYBACK_ACTION, action)
        }
        remoteChannel.transfer(extras) { }
    }

    fun playMedia(mediaItem: MediaItem) {
        val extras = Bundle().apply {
            putString("com.motorola.plugin.extra.METHOD", ACTION_PLAY_MEDIA)
            // The MediaItem is sent as a Parcelable, so it must survive parceling across the
            // channel.
            putParcelable(SpotifyCliPlugin.EXTRA_MEDIA_ITEM, mediaItem)
        }
        remoteChannel.transfer(extras) { }
    }

    fun launchMediaApp() {
        val extras = Bundle().apply {
            putString("com.motorola.plugin.extra.METHOD", ACTION_LAUNCH_NOW_PLAYING)
        }
        remoteChannel.transfer(extras) { }
    }

    fun launchSubscription() {
        val extras = Bundle().apply {
            putString("com.motorola.plugin.extra.METHOD", ACTION_LAUNCH_SUBSCRIPTION)
        }
        remoteChannel.transfer(extras) { }
    }

    /**
     * Held in a field so that the same instance given to register can later be passed to
     * unregister.
     */
    private val recommendationDataCallback =
        IDataSetChangedCallback { _, extras ->
            when (extras.getInt(EXTRA_RESULT, RESULT_NONE)) {
                // Example: a Bundle with result 1 and a MediaSection under "data" becomes
                // Loaded(section). If that section is missing, the !! throws.
                RESULT_SUCCESS -> {
                    val data = extras.getParcelable<MediaSection>(EXTRA_DATA)!!
                    callback?.onRecommendationDataChanged(PluginResult.Loaded(data))
                }
                RESULT_LOADING -> callback?.onRecommendationDataChanged(PluginResult.LoadingResult)
                else -> callback?.onRecommendationDataChanged(PluginResult.EmptyResult)
            }
        }

    /**
     * Mirrors the recommendation decoding, but for PlaybackState updates on the playback URI.
     */
    private val playbackDataCallback =
        IDataSetChangedCallback { _, extras ->
            when (extras.getInt(EXTRA_RESULT, RESULT_NONE)) {
                RESULT_SUCCESS -> {
                    val data = extras.getParcelable<PlaybackState>(EXTRA_DATA)!!
                    callback?.onPlaybackDataChanged(PluginResult.Loaded(data))
                }
                RESULT_LOADING -> callback?.onPlaybackDataChanged(PluginResult.LoadingResult)
                else -> callback?.onPlaybackDataChanged(PluginResult.EmptyResult)
            }
        }

    fun registerCallback(callback: OnPluginDataChanged) {
        // The listener is set before registering, so a notification delivered right after
        // registration is not lost to a null callback.
        this.callback = callback
        remoteChannel.dataSetChangedRegistry.register(
            recommendationDataCallback,
            SpotifyCliPlugin.RECOMMENDATION_URI
        )
        remoteChannel.dataSetChangedRegistry.register(
            playbackDataCallback,
            SpotifyCliPlugin.PLAYBACK_URI
        )
    }

    fun unregisterCallback() {
        // Clearing the listener first means any update that is still being delivered is ignored.
        this.callback = null
        remoteChannel.dataSetChangedRegistry.unregister(recommendationDataCallback)
        remoteChannel.dataSetChangedRegistry.unregister(playbackDataCallback)
    }
}
