/*
 * Shows a player and a horizontal row of recommended media inside the layout inflated by the base
 * class. Once onViewCreated binds the views, setMediaItems fills the list shared with the adapter,
 * setPlayback updates the player and recolours the background from the artwork, and showLoading
 * switches between a shimmer placeholder and the row. Clicks on recommendations and player
 * controls go to pluginDataDelegate. doOnDetach drops the background helper and shimmer and
 * empties the list.
 */
package com.motorola.partner.music.plugins.views

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.artwork.ArtworkPaletteLoader
import app.artwork.BackgroundTransition
import app.recommendation.PanelAdapter
import app.recommendation.SpacingItemDecoration
import com.facebook.shimmer.ShimmerFrameLayout
import com.motorola.partner.music.R
import com.motorola.partner.music.plugins.SpotifyPluginDataDelegate
import com.motorola.partner.music.ui.widgets.PlayerView
import common.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.MediaItem
import model.PlaybackState

/**
 *  View Holder for browser application experience.
 *
 */

class MediaBrowserViewHolder(
    pluginContext: Context,
    private val pluginDataDelegate: SpotifyPluginDataDelegate
) : PluginViewHolder(pluginContext, R.layout.plugin_view_browser) {
    /**
     * Bound in onViewCreated, so before the first attach setPlayback only starts the colour load.
     */
    private var playerView: PlayerView? = null

    private var recyclerShimmerView: ShimmerFrameLayout? = null
    private var recyclerView: RecyclerView? = null
    /**
     * The adapter holds this same instance, so it is changed in place and never reassigned.
     */
    private val recommendationList = ArrayList<MediaItem>()
    private var recyclerAdapter =
        PanelAdapter(
            pluginContext,
            recommendationList,
            onItemClicked = { mediaItem ->
                Logger.d("CliSpotifyPanelPlugin", "play media: $mediaItem")
                if (mediaItem.isPlayable) {
                    // Only playable items start playback.
                    pluginDataDelegate.playMedia(mediaItem)
                } else {
                    // Any item that is not playable opens the subscription flow instead.
                    pluginDataDelegate.launchSubscription()
                }
            }
        )

    /**
     * Cleared on detach, so a colour load still running from setPlayback skips its animation
     * through the safe call.
     */
    var backgroundTransitionHolder: BackgroundTransition? = null

    /**
     * Read on every player click, so a new value takes effect without rebinding.
     */
    var playerViewClickListener: () -> Unit = {}
    /**
     * Copied into playerView only inside setPlayback, so a change applies at the next setPlayback
     * call.
     */
    var subscriptionClickListener: () -> Unit = {}

    override fun doOnDetach() {
        backgroundTransitionHolder = null
        recyclerShimmerView = null
        // An empty list lets showLoading act again after the view is inflated anew.
        recommendationList.clear()
    }

    override fun onViewCreated(view: View) {
        backgroundTransitionHolder = BackgroundTransition(view)
        recyclerShimmerView = view.findViewById(R.id.shimmer)
        recyclerView =
            view.findViewById<RecyclerView?>(R.id.recommendation)?.apply {
                adapter = recyclerAdapter
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                addItemDecoration(SpacingItemDecoration(context))
            }

        playerView = view.findViewById<PlayerView?>(R.id.player).apply {
            this?.pluginContext = this@MediaBrowserViewHolder.pluginContext
            this?.setPlaybackCallback { action ->
                pluginDataDelegate.playbackAction(action)
            }
            this?.playbackClickListener = {
                playerViewClickListener.invoke()
            }
        }
    }

    fun setMediaItems(items: List<MediaItem>) {
        recommendationList.clear()
        recommendationList.addAll(items)
        // The whole list is replaced, so the adapter refreshes everything.
        recyclerAdapter.notifyDataSetChanged()
    }

    fun setPlayback(lifecycleScope: LifecycleCoroutineScope, playback: PlaybackState) {
        Logger.d(TAG, "playback: $playback")
        Logger.d(TAG, "playback: $playerView")

        val mediaItem = playback.mediaItem
        // Palette extraction runs on the Default dispatcher, and the result is applied back in the
        // lifecycle scope.
        lifecycleScope.launch {
            val themeColor = withContext(Dispatchers.Default) {
                ArtworkPaletteLoader(pluginContext, mediaItem.source.localUri).load()
            }
            backgroundTransitionHolder?.setColorAnimated(themeColor)
        }

        playerView?.apply {
            setPlayback(playback)
            this.subscriptionClickListener = this@MediaBrowserViewHolder.subscriptionClickListener
        }
    }

    fun showLoading(show: Boolean) {
        // Once items are shown, loading requests are ignored, so the shimmer never hides a filled
        // row.
        if (!recommendationList.isEmpty()) {
            return
        }
        if (show) {
            recyclerView?.visibility = View.GONE
            recyclerShimmerView?.apply {
                visibility = View.VISIBLE
                startShimmer()
            }
        } else {
            recyclerView?.visibility = View.VISIBLE
            recyclerShimmerView?.apply {
                visibility = View.GONE
                stopShimmer()
            }
        }
    }
}
