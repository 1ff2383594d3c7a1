package model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * What the player shows: the item, its PlaybackStateCompat state, the action flags and the type
 * (1 a track, 2 a subscription is needed, 4 nothing plays yet, [TYPE_ADVERTISEMENT]).
 */
@Parcelize
data class PlaybackState(
    val mediaItem: MediaItem,
    val state: Int,
    val actions: Long,
    val type: Int,
) : Parcelable {
    companion object {
        /**
         * Only this type has a named constant here; the others are compared as plain numbers.
         */
        const val TYPE_ADVERTISEMENT = 3
    }
}
