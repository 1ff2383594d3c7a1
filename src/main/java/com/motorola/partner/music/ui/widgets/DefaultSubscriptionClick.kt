/*
 * No-op click handler that PlayerView holds as subscriptionClickListener until a real one is
 * assigned.
 */
package com.motorola.partner.music.ui.widgets

object DefaultSubscriptionClick : () -> Unit {
  override fun invoke() = Unit
}
