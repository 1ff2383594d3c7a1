/*
 * Image entry of a media item, holding its type and URL text.
 */
package media

import com.google.gson.annotations.SerializedName

data class MediaImageResponse (
    @SerializedName("type")
    val type: String,
    @SerializedName("url")
    val url: String
)
