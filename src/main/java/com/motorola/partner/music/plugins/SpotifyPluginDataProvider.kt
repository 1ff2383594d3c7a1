/*
 * Server side of the same channel. It encodes a PluginResult into result-code extras and notifies
 * the matching content URI, where the delegate's registered callback decodes it again.
 * Recommendations and playback share one encoder and differ only in the URI they publish to.
 */
package com.motorola.partner.music.plugins

import android.os.Bundle
import android.os.Parcelable
import com.motorola.partner.music.plugins.SpotifyCliPlugin.EXTRA_DATA
import com.motorola.partner.music.plugins.SpotifyCliPlugin.EXTRA_RESULT
import com.motorola.partner.music.plugins.SpotifyCliPlugin.PLAYBACK_URI
import com.motorola.partner.music.plugins.SpotifyCliPlugin.RECOMMENDATION_URI
import com.motorola.partner.music.plugins.SpotifyCliPlugin.RESULT_ERROR
import com.motorola.partner.music.plugins.SpotifyCliPlugin.RESULT_LOADING
import com.motorola.partner.music.plugins.SpotifyCliPlugin.RESULT_SUCCESS
import com.motorola.plugin.sdk.channel.RemoteService
import model.MediaSection
import model.PlaybackState
import common.PluginResult

class SpotifyPluginDataProvider(private val remoteService: RemoteService) {

    /**
     * Example: Loaded(state) writes result 1 and the state under "data", and LoadingResult writes
     * 2 with no data. Any other result writes -1, which the delegate reports as EmptyResult.
     */
    private fun <T : Parcelable> buildExtras(extras: Bundle, result: PluginResult<T>): Bundle {
        return extras.apply {
            when (result) {
                is PluginResult.Loaded -> {
                    putInt(EXTRA_RESULT, RESULT_SUCCESS)
                    putParcelable(EXTRA_DATA, result.value)
                }
                is PluginResult.LoadingResult -> putInt(EXTRA_RESULT, RESULT_LOADING)
                else -> putInt(EXTRA_RESULT, RESULT_ERROR)
            }
        }
    }

    fun publishRecommendations(recommendations: PluginResult<MediaSection>) {
        // A fresh Bundle for each publish, so a payload from an earlier call cannot carry over
        // into a Loading or error notification.
        val extras = buildExtras(Bundle(), recommendations)
        // Only listeners registered on the recommendation URI are notified; playback listeners do
        // not see this update.
        remoteService.notifyDataChanged(arrayOf(RECOMMENDATION_URI), extras)
    }

    fun publishPlayback(playback: PluginResult<PlaybackState>) {
        val extras = buildExtras(Bundle(), playback)
        remoteService.notifyDataChanged(arrayOf(PLAYBACK_URI), extras)
    }
}
