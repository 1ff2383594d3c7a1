/*
 * Full playback panel. setPlayback writes the titles, sound bar state, artwork and panel mode,
 * then rebinds the three control buttons from the playback's action bit mask. Each button's click
 * passes its bound action flag to the callback given through setPlaybackCallback. Title, preview
 * and subscription clicks go to the two listener properties. Button bindings are rebuilt on every
 * setPlayback, so the buttons follow the latest actions.
 */
package com.motorola.partner.music.ui.widgets

import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import app.artwork.CornerOutlineProvider
import b4.MediaBrowserRepository
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.motorola.partner.music.R
import model.PlaybackState
import spotify.media.SpotifyMediaBrowserManager

class PlayerView
@JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

	private val previewImage: ImageView

	private val titleView: TextView

	private val subtitleView: TextView

	private val startButton: ImageButton

	private val middleButton: ImageButton

	private val endButton: ImageButton

	private val soundBarView: SoundBarView

	private val controlsView: View

	private val subscriptionView: View

	// Receives the action flag of whichever control button is clicked; the lambdas in bindButton
	// read this field at click time, so a callback set later still applies to buttons bound
	// earlier.
	private var positionCallback: (
		Long
	) -> Unit = DefaultPositionCallback

	var subscriptionClickListener: () -> Unit = DefaultSubscriptionClick

	var playbackClickListener: () -> Unit = DefaultPlaybackClick

	// Only checked for null in setPlayback to decide whether artwork is loaded; Glide itself uses
	// the view's own context.
	var pluginContext: Context? = null

	init {

		val inflater = LayoutInflater.from(context)

		inflater.inflate(R.layout.include_panel_playback, this, true)

		// Clicks call playbackClickListener through a lambda that reads the property each time, so
		// reassigning it after construction takes effect.
		findViewById<View>(R.id.playback_titles).setOnClickListener { playbackClickListener.invoke() }
		previewImage = findViewById(R.id.playback_preview)
		previewImage.apply {
			clipToOutline = true
			outlineProvider = CornerOutlineProvider(context, CornerOutlineProvider.OutlineShape.SQUARE)
			setOnClickListener { playbackClickListener.invoke() }
		}

		titleView = findViewById(R.id.title)

		subtitleView = findViewById(R.id.subtitle)

		startButton = findViewById(R.id.playback_button_start)

		middleButton = findViewById(R.id.playback_button_middle)

		endButton = findViewById(R.id.playback_button_end)

		soundBarView = findViewById(R.id.ic_now_playing)

		controlsView = findViewById(R.id.playback_controls)

		subscriptionView = findViewById(R.id.playback_subscription)

		findViewById<Button>(R.id.playback_subscription_button).setOnClickListener { subscriptionClickListener.invoke() }
	}

	// Binds the three buttons to the action flags the playback offers.
	private fun setUpButtons(
		actions: Long
	) {
		val hasFavorite = actions.hasAction(PlaybackStateCompat.ACTION_SET_RATING)
		val hasAddToCollection = actions.hasAction(SpotifyMediaBrowserManager.PLAYBACK_STATE_ACTION_ADD_TO_COLLECTION)
		val hasSkipToNext = actions.hasAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
		val hasSeekInterval = actions.hasAction(PlaybackStateCompat.ACTION_SEEK_TO)
		val hasPause = actions.hasAction(PlaybackStateCompat.ACTION_PAUSE)
		val hasPlayMix = actions.hasAction(MediaBrowserRepository.ACTION_PLAY_SHOWN_ITEM)

		// Buttons are re-enabled first because an earlier call may have disabled the start or end
		// button; without this they would stay disabled after the actions change.
		listOf(startButton, middleButton, endButton)
			.forEach { it.isEnabled = true }

		if (hasPause) {
			middleButton.bindButton(R.drawable.ic_playback_pause, PlaybackStateCompat.ACTION_PAUSE)
		} else {
			// Play sends ACTION_PLAY_SHOWN_ITEM when the playback offers it, else ACTION_PLAY.
			val actionFlag =
				if (hasPlayMix) MediaBrowserRepository.ACTION_PLAY_SHOWN_ITEM else PlaybackStateCompat.ACTION_PLAY
			middleButton.bindButton(R.drawable.ic_playback_play, actionFlag)
		}

		// Seek mode needs seeking offered and skipping not offered. For example, actions of
		// ACTION_SEEK_TO or ACTION_PAUSE give pause in the middle and seek back and forward at the
		// sides, while adding ACTION_SKIP_TO_NEXT switches to the collection and next layout.
		if (hasSeekInterval && !hasSkipToNext) {
			startButton.bindButton(
				R.drawable.ic_playback_seek_minus,
				MediaBrowserRepository.ACTION_SEEK_BACK
			)
			endButton.bindButton(
				R.drawable.ic_playback_seek_plus,
				MediaBrowserRepository.ACTION_SEEK_FORWARD
			)
		} else {
			if (hasFavorite) {
				// With add-to-collection also offered the button adds to the collection; without it,
				// it removes from the collection.
				if (hasAddToCollection) {
					startButton.bindButton(
						R.drawable.ic_playback_add_collection,
						SpotifyMediaBrowserManager.PLAYBACK_STATE_ACTION_ADD_TO_COLLECTION
					)
				} else {
					startButton.bindButton(
						R.drawable.ic_playback_remove_collection,
						SpotifyMediaBrowserManager.PLAYBACK_STATE_ACTION_REMOVE_FROM_COLLECTION
					)
				}
			} else {
				// Without a rating action the start button still gets an icon and a flag but is
				// left disabled.
				startButton.bindButton(
					R.drawable.ic_playback_add_collection,
					SpotifyMediaBrowserManager.PLAYBACK_STATE_ACTION_REMOVE_FROM_COLLECTION
				)
				startButton.isEnabled = false
			}

			endButton.bindButton(R.drawable.ic_playback_next, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)

			// Next stays bound to ACTION_SKIP_TO_NEXT but is disabled when that action is missing.
			if (!hasSkipToNext) {
				endButton.isEnabled = false
			}
		}
	}

	// Each call replaces both the drawable and the click listener, so repeated setPlayback calls
	// do not stack listeners.
	private fun ImageButton.bindButton(
		@DrawableRes drawableId: Int,
		actionFlag: Long
	) {
		setImageDrawable(resources.getDrawable(drawableId))
		setOnClickListener { positionCallback(actionFlag) }
	}

	// True if any bit of flag is set in the mask. For example, a mask of 6 with flag 2 gives 6 and
	// 2 = 2, so true; a flag of 0 always gives false.
	private fun Long.hasAction(
		flag: Long
	) = (this and flag) != 0L

	fun setPlayback(
		playback: PlaybackState
	) {
		val mediaItem = playback.mediaItem
		val title = mediaItem.title

		titleView.text = title
		subtitleView.text = mediaItem.artist

		if (playback.state == PlaybackStateCompat.STATE_PLAYING) {
			soundBarView.animatedDrawable.start()
		} else {
			soundBarView.animatedDrawable.stop()
		}

		// Type 2 shows the subscription panel in place of the controls; any other type shows the
		// controls.
		when (playback.type) {
			2 -> {
				subscriptionView.visibility = View.VISIBLE
				controlsView.visibility = View.GONE
			}
			else -> {
				subscriptionView.visibility = View.GONE
				controlsView.visibility = View.VISIBLE
			}
		}

		if (pluginContext != null) {
			val imageUrl = mediaItem.source.localUri
			Glide.with(context)
				.load(imageUrl)
				.apply(RequestOptions().override(previewImage.width))
				.centerCrop()
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(previewImage)
		}

		// Buttons are rebound even when the controls are hidden, so they are ready when a later
		// playback shows them.
		setUpButtons(playback.actions)
	}

	fun setPlaybackCallback(
		callback: (Long) -> Unit
	) {
		positionCallback = callback
	}

	private companion object {

		const val DEFAULT_STATE = 0

	}
}
