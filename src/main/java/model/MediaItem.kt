/*
 * Parcelable data for one media item: a nullable id and titles, an artwork source and a playable
 * flag.
 */
package model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MediaItem(
    val id: String?,
    val title: String?,
    val artist: String? = null,
    val albumName: String? = null,
    val source: MediaSource,
    val isPlayable: Boolean,
) : Parcelable
