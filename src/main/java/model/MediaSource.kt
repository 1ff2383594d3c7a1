package model

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Artwork of a media item: the URI that CliMediaProvider serves and the one it maps to. */
@Parcelize
data class MediaSource(val localUri: Uri, val targetUri: Uri) : Parcelable
