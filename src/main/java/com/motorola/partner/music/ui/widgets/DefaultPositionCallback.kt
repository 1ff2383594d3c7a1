/*
 * No-op callback that ignores the action flag; it is PlayerView's positionCallback until
 * setPlaybackCallback replaces it.
 */
package com.motorola.partner.music.ui.widgets

object DefaultPositionCallback : (Long) -> Unit {
  override fun invoke(
    flag: Long
  ) = Unit
}
