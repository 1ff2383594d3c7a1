/*
 * Parcelable data for a titled list of media items, with a locked flag.
 */
package model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MediaSection(
    val title: String?,
    val items: List<MediaItem>,
    val isLocked: Boolean,
) : Parcelable
