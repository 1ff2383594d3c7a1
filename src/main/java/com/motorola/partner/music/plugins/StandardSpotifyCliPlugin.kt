/*
 * Runs a Spotify panel plugin that shows recommendations and playback from a data delegate, or an
 * error view when a recommendation result fails. onCreate builds the delegate and both view
 * holders and registers this plugin for data callbacks; onViewCreated then points both holders at
 * the same panel container. Showing the panel connects the delegate and hiding disconnects it, so
 * results arrive only while visible. Recommendation results pick which holder is attached,
 * playback results update the player and decide whether a tap may open the immersive activity.
 */
package com.motorola.partner.music.plugins

import model.MediaSection
import model.PlaybackState
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import app.artwork.CornerOutlineProvider
import com.motorola.partner.music.CliMusicActivity
import com.motorola.partner.music.R
import com.motorola.partner.music.plugins.views.MediaBrowserErrorViewHolder
import com.motorola.partner.music.plugins.views.MediaBrowserViewHolder
import com.motorola.plugin.sdk.annotations.Requires
import com.motorola.plugin.sdk.channel.IRemoteChannel
import com.motorola.plugins.SpotifyPanelPlugin
import common.Logger
import common.PluginResult

@Requires(target = SpotifyPanelPlugin::class, version = 1)
class StandardSpotifyCliPlugin : AbstractBaseViewTypePlugin(), SpotifyPanelPlugin,
    SpotifyPluginDataDelegate.OnPluginDataChanged {

    companion object {
        const val TAG = "CliSpotifyPanelPlugin"
    }

    /**
     * Assigned in onCreate; onViewCreated and the callbacks depend on these, so reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var pluginContext: Context
    private lateinit var pluginRemoteChannel: IRemoteChannel
    private lateinit var pluginDataDelegate: SpotifyPluginDataDelegate
    private lateinit var mediaBrowserView: MediaBrowserViewHolder
    private lateinit var mediaBrowserErrorView: MediaBrowserErrorViewHolder

    /**
     * Assigned in onViewCreated, not onCreate.
     */
    private lateinit var containerView: View
    private lateinit var spotifyButton: View

    // Whether tapping the player view may open the immersive activity;
    // true only while the last loaded playback state is not paused
    private var playbackIsPlayable: Boolean = false

    override fun onCreate(
        hostContext: Context,
        localContext: Context,
        remoteChannel: IRemoteChannel
    ) {
        super.onCreate(hostContext, localContext, remoteChannel)

        pluginContext = localContext
        pluginRemoteChannel = remoteChannel

        // Registering this plugin routes the delegate's results into onRecommendationDataChanged
        // and onPlaybackDataChanged.
        pluginDataDelegate = SpotifyPluginDataDelegate(remoteChannel).also {
            it.registerCallback(this)
        }

        mediaBrowserView = MediaBrowserViewHolder(pluginContext, pluginDataDelegate).also {
            // The flag is read at tap time, so a tap during a paused or failed playback state does
            // nothing.
            it.playerViewClickListener = {
                if (playbackIsPlayable) {
                    launchImmersiveMode()
                }
            }
            it.subscriptionClickListener = {
                pluginDataDelegate.launchSubscription()
            }
        }
        mediaBrowserErrorView = MediaBrowserErrorViewHolder(pluginContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater!!.inflate(R.layout.plugin_spotify, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        containerView = view.findViewById(R.id.panel_container)
        containerView.apply {
            // Together with the square outline provider, children are clipped to the container's
            // outline.
            clipToOutline = true
            outlineProvider = CornerOutlineProvider(context, CornerOutlineProvider.OutlineShape.SQUARE)
        }

        mediaBrowserView.apply {
            // The browser is attached at once; the error holder only gets its target and is
            // attached later, when a recommendation result fails.
            setTargetView(containerView)
            attachView()
        }

        mediaBrowserErrorView.setTargetView(containerView)

        spotifyButton = view.findViewById(R.id.spotify_button)
        spotifyButton.setOnClickListener {
            pluginDataDelegate.launchMediaApp()
        }
    }

    override fun onDestroy() {
        // Stops delegate callbacks into this plugin after destruction.
        pluginDataDelegate.unregisterCallback()
    }

    override fun onPluginShown() {
        super.onPluginShown()
        Logger.log(TAG, "onPluginShown")
        // Pairs with disconnect in onPluginHidden.
        pluginDataDelegate.connect()
    }

    override fun onPluginHidden() {
        super.onPluginHidden()
        Logger.log(TAG, "onPluginHidden")
        pluginDataDelegate.disconnect()
    }

    override fun onRecommendationDataChanged(result: PluginResult<MediaSection>) {
        Logger.log(TAG, "recommendation: $result")
        when (result) {
            is PluginResult.Loaded -> {
                mediaBrowserView.apply {
                    // Attached again on every loaded or loading result, since an earlier failure
                    // may have attached the error view in the same container.
                    attachView()
                    showLoading(false)
                    setMediaItems(result.value.items)
                }
            }
            is PluginResult.LoadingResult -> {
                mediaBrowserView.apply {
                    attachView()
                    showLoading(true)
                }
            }
            else -> {
                mediaBrowserErrorView.attachView()
            }
        }
    }

    override fun onPlaybackDataChanged(result: PluginResult<PlaybackState>) {
        Logger.log(TAG, "playback: $result")
        when (result) {
            is PluginResult.Loaded -> {
                mediaBrowserView.setPlayback(lifecycleScope, result.value)
                // A paused state blocks the immersive launch; any other loaded state allows it.
                playbackIsPlayable = result.value.state != PlaybackStateCompat.STATE_PAUSED
            }
            else -> {
                // Any non-loaded playback result blocks the immersive launch until a non-paused
                // state loads.
                playbackIsPlayable = false
            }
        }
    }

    /**
     * Panel errors are ignored.
     */
    override fun onPanelError(e: Exception) {}

    private fun launchImmersiveMode() {
        // The activity starts only inside the block passed to disconnect, after the delegate is
        // asked to drop its connection; FLAG_ACTIVITY_NEW_TASK lets a context that is not an
        // Activity start it.
        pluginDataDelegate.disconnect {
            val intent = Intent(pluginContext, CliMusicActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            pluginContext.startActivity(intent)
        }
    }
}
