/*
 * A Robolectric end-to-end test of the plugin's bound service. A client channel is opened on the
 * service's binder, and a SpotifyPluginDataDelegate on that channel records every recommendation
 * and playback result it receives. The test checks that connecting starts the foreground
 * notification and loads the playlist, and that play and action requests reach the music app. It
 * also checks that after disconnecting, the foreground stops and changes made directly on the
 * session no longer reach the delegate.
 */
package com.motorola.partner.music.plugins

import android.content.Intent
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.motorola.partner.music.R
import com.motorola.plugin.sdk.channel.ClientId
import com.motorola.plugin.sdk.channel.RemoteService
import common.PluginResult
import model.MediaSection
import model.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.device.CoverPhone
import standin.spotify.MusicApp
import testing.NewProcess

@RunWith(RobolectricTestRunner::class)
class RemoteServiceTest {
    @get:Rule
    val process = NewProcess()

    /**
     * Results are kept in the order they arrive, so the first and last can be checked.
     */
    private val playbacks = mutableListOf<PluginResult<PlaybackState>>()
    private val sections = mutableListOf<PluginResult<MediaSection>>()

    @Test
    fun requestsReachTheMusicAppAndResultsComeBackWhileConnected() {
        val application = RuntimeEnvironment.getApplication()
        val musicApp = MusicApp.install(application)
        val service = Robolectric.buildService(SpotifyCliPluginService::class.java).create().get()
        // Opens a channel on the service's binder for a client named test.
        val channel = (service.onBind(Intent()) as RemoteService.ChannelBinder).openChannel(ClientId("test"))
        val delegate = SpotifyPluginDataDelegate(channel)
        delegate.registerCallback(object : SpotifyPluginDataDelegate.OnPluginDataChanged {
            override fun onRecommendationDataChanged(recommendation: PluginResult<MediaSection>) {
                sections += recommendation
            }

            override fun onPlaybackDataChanged(playback: PluginResult<PlaybackState>) {
                playbacks += playback
            }

            override fun onPanelError(e: Exception) {}
        })

        // The notification check below relies on connect having started the service in the
        // foreground.
        delegate.connect()
        CoverPhone.settle()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(application.getString(R.string.plugin_name), shadowOf(notification).contentTitle)
        // The first recommendation result published is LoadingResult, and the latest holds the
        // five-item playlist.
        assertEquals(PluginResult.LoadingResult, sections.first())
        val section = (sections.last() as PluginResult.Loaded).value
        assertEquals(5, section.items.size)

        delegate.playMedia(section.items[1])
        CoverPhone.settle()
        assertEquals("City Lights", (playbacks.last() as PluginResult.Loaded).value.mediaItem.title)
        // 2L is PlaybackStateCompat.ACTION_PAUSE, and the published state then reads 2,
        // STATE_PAUSED.
        delegate.playbackAction(2L)
        CoverPhone.settle()
        assertEquals(2, (playbacks.last() as PluginResult.Loaded).value.state)

        delegate.disconnect()
        CoverPhone.settle()
        assertTrue(shadowOf(service).isForegroundStopped)
        // The count is taken before playing through an outside controller. The session starts
        // playing, but the unchanged count shows that nothing more was published after the
        // disconnect.
        val published = playbacks.size
        val headset = MediaControllerCompat(application, musicApp.sessionToken!!)
        headset.transportControls.play()
        CoverPhone.settle()
        assertEquals(PlaybackStateCompat.STATE_PLAYING, headset.playbackState.state)
        assertEquals(published, playbacks.size)
    }
}
