/*
 * No-op click handler that PlayerView holds as playbackClickListener until a real one is assigned.
 */
package com.motorola.partner.music.ui.widgets

object DefaultPlaybackClick : () -> Unit {
  override fun invoke() = Unit
}
