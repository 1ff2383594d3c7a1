package common

import android.net.Uri

/** The two authorities that CliMediaProvider serves. */
object MediaProviderUris {
    /** Artwork of the music app, mapped back to its own URI. */
    val DASH_PROVIDER_URI: Uri = Uri.parse("content://com.motorola.partner.music.dash")

    /** Artwork copied into the app's media_cache directory. */
    val CONTENT_CACHE_URI: Uri = Uri.parse("content://com.motorola.partner.music.cache")
}
