/*
 * Compact now-playing row that inflates its own layout. setPlayback then fills the title and
 * artist, loads the cover image with Glide and starts or stops the sound bar animation from the
 * playback state. setPlayback can be called repeatedly; each call overwrites the previous values.
 */
package com.motorola.partner.music.ui.widgets

import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.motorola.partner.music.R
import model.PlaybackState

class PlaySnippetView
@JvmOverloads
constructor(
  context: Context, attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

  private val titleView: TextView

  private val subtitleView: TextView

  private val coverView: MediaView

  private val soundBarView: SoundBarView

  init {
    // attachToRoot is true, so the layout's views become children of this view and the
    // findViewById calls below find them.
    LayoutInflater.from(context).inflate(R.layout.include_snippet_view, this, true)

    titleView = findViewById(R.id.media_title)
    subtitleView = findViewById(R.id.media_subtitle)
    coverView = findViewById(R.id.media_cover)
    soundBarView = findViewById(R.id.sound_bar)
  }

  fun setPlayback(
    playback: PlaybackState
  ) {
    val mediaItem = playback.mediaItem
    val imageUrl = mediaItem.source.localUri

    titleView.text = mediaItem.title
    subtitleView.text = mediaItem.artist

    Glide.with(this)
      .load(imageUrl)
      .apply(RequestOptions().override(coverView.width))
      .centerCrop()
      .into(coverView)

    // Playing starts the sound bar animation; any other state stops it.
    if (playback.state == PlaybackStateCompat.STATE_PLAYING) {
      soundBarView.animatedDrawable.start()
    } else {
      soundBarView.animatedDrawable.stop()
    }
  }
}
