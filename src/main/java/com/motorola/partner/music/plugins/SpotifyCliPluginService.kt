/*
 * Bridges a shared MediaBrowserRepository to remote plugin clients, with the service acting as its
 * own LifecycleOwner whose state is moved by hand. A CONNECT request starts the foreground
 * notification, connects the repository and moves the lifecycle to RESUMED. That starts the
 * collectors set up in onCreate, which forward playback and recommendations to
 * SpotifyPluginDataProvider. DISCONNECT pauses the lifecycle, which cancels those collectors. Each
 * remote request is dispatched by its method string and then answered with an empty Bundle.
 */
package com.motorola.partner.music.plugins

import model.MediaItem
import model.PlaybackState

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import b4.MediaBrowserRepository

import common.Logger
import common.PluginResult

import com.motorola.partner.music.R
import com.motorola.partner.music.service.CliSpotifyLauncherJobService
import com.motorola.partner.music.ui.activities.FlipOpenContinueActivity
import com.motorola.plugin.sdk.annotations.Requires
import com.motorola.plugin.sdk.channel.ClientId
import com.motorola.plugin.sdk.channel.RemoteChannelRequestInfo
import com.motorola.plugin.sdk.channel.RemoteService

import kotlinx.coroutines.launch

import v3.LinkOpener

@Requires(target = RemoteService::class, version = 3101)
internal class SpotifyCliPluginService : RemoteService(), LifecycleOwner {
    /**
     * Lifecycle events are raised only by the handleLifecycleEvent calls in this class, and
     * lifecycleScope and repeatOnLifecycle follow this registry.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: LifecycleRegistry
        get() = lifecycleRegistry

    /**
     * Assigned in onCreate, so it must run before requests or onDestroy touch it.
     */
    private lateinit var mediaBrowserRepository: MediaBrowserRepository
    private val pluginDataProvider = SpotifyPluginDataProvider(this)
    /**
     * Holds the last Loaded playback value and is reset to null on any other PluginResult, so
     * LAUNCH_NOW_PLAYING does nothing until a Loaded result arrives.
     */
    private var currentPlayback: PlaybackState? = null

    override fun onCreate() {
        super.onCreate()
        Logger.d(TAG, "onCreate")
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        mediaBrowserRepository = MediaBrowserRepository.getInstance(this)
        lifecycleScope.launch {
            // The block runs only while the state is RESUMED, which is reached after CONNECT.
            // ON_PAUSE cancels both child collectors, and a later ON_RESUME starts them again from
            // scratch.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    mediaBrowserRepository.playbackFlow.collect { playback ->
                        Logger.d(TAG, "playback: $playback")
                        pluginDataProvider.publishPlayback(playback)
                        currentPlayback = (playback as? PluginResult.Loaded)?.value
                    }
                }
                launch {
                    mediaBrowserRepository.recommendationFlow.collect { recommendations ->
                        Logger.d(TAG, "recommendations: $recommendations")
                        pluginDataProvider.publishRecommendations(recommendations)
                    }
                }
            }
        }
    }

    override fun onConnected(clientId: ClientId) {
        super.onConnected(clientId)
        Logger.d(TAG, "onConnected")
    }

    override fun onDisconnected(clientId: ClientId) {
        super.onDisconnected(clientId)
        Logger.d(TAG, "onDisconnected")
    }

    override fun onDestroy() {
        Logger.d(TAG, "onDestroy")
        mediaBrowserRepository.disconnect(connectionTag)
        super.onDestroy()
        // Moving to DESTROYED cancels lifecycleScope, including any request coroutines that have
        // not yet run.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    override fun onRemoteRequest(
        requestInfo: RemoteChannelRequestInfo,
        replyCallback: RemoteAppResolutionCallback
    ) {
        lifecycleScope.launch {
            Logger.d(TAG, "onRemoteRequest: ${requestInfo.bundle}")
            val bundle = requestInfo.bundle
            // A missing method key yields "stub", which, like any unknown value, matches no
            // branch, so only the empty reply is sent.
            val method = bundle.getString("com.motorola.plugin.extra.METHOD", "stub")
            when (method) {
                "CONNECT" -> connectMediaService()
                "DISCONNECT" -> disconnectMediaService()
                "LAUNCH_NOW_PLAYING" -> launchNowPlaying()
                "PLAY_MEDIA" -> playMedia(bundle)
                "LAUNCH_SUBSCRIPTION" -> launchSubscription()
                "PLAYBACK" -> postPlaybackAction(bundle)
            }
            // None of the handlers suspend, so the reply is sent as soon as the chosen action has
            // returned.
            replyCallback.onReplyToRemoteApp(Bundle())
        }
    }

    private fun connectMediaService() {
        val notificationManager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL,
            getString(R.string.hello_moto),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // disables notification sounds
        channel.setSound(null, null)
        // disables notification vibrations
        channel.enableVibration(false)
        // This runs on every CONNECT, and creating a channel with an existing id does not add a
        // second one.
        notificationManager.createNotificationChannel(channel)
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_spotify)
            .setContentTitle(getString(R.string.plugin_name))
        // The service enters the foreground before the repository connects.
        startForeground(NOTIFICATION_ID, notificationBuilder.build())
        mediaBrowserRepository.connect(connectionTag)
        // Moving from CREATED to RESUMED passes through STARTED and triggers the repeatOnLifecycle
        // block in onCreate.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    private fun disconnectMediaService() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        mediaBrowserRepository.disconnect(connectionTag)
        // This drops the state to STARTED, below RESUMED, which stops the collectors while the
        // service keeps running.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    private fun launchNowPlaying() {
        val playback = currentPlayback ?: return
        LinkOpener.open(this, playback.mediaItem.id)
    }

    private fun launchSubscription() {
        // The connection counts as live whenever the repository's remote connection state holds
        // any non-null value.
        val isConnected =
            mediaBrowserRepository.remoteConnectionState.value != null
        // Both branches launch the same activity and differ only in the job code they schedule:
        // 3001 when connected and 3003 otherwise.
        if (isConnected) {
            FlipOpenContinueActivity.FlipOpenLauncher.launch(this)
            CliSpotifyLauncherJobService.Scheduler.schedule(
                this, 3001, null
            )
        } else {
            FlipOpenContinueActivity.FlipOpenLauncher.launch(this)
            CliSpotifyLauncherJobService.Scheduler.schedule(
                this, 3003, null
            )
        }
    }

    private fun playMedia(bundle: Bundle) {
        // This returns null when the key is absent or holds another type, and in that case nothing
        // is played.
        val item = bundle.getParcelable("mediaItem", MediaItem::class.java)
        Logger.log(TAG, "play media: $item")
        if (item != null) mediaBrowserRepository.playMediaItem(item)
    }

    private fun postPlaybackAction(bundle: Bundle) {
        // When the key is absent, -1 is forwarded to the repository unchanged.
        val action = bundle.getLong("playback_action", -1)
        mediaBrowserRepository.sendPlaybackAction(action)
    }

    companion object {
        const val TAG = "CliSpotifyPanelService"
        /**
         * The same tag is passed to both connect and disconnect.
         */
        private val connectionTag = SpotifyCliPluginService::class.java.name
        const val NOTIFICATION_ID = 60001
        const val NOTIFICATION_CHANNEL = "foreground"
    }
}
