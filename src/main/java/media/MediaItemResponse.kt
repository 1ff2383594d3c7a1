/*
 * One titled media entry with its image, filled by Gson.
 */
package media

import com.google.gson.annotations.SerializedName

data class MediaItemResponse (
    @SerializedName("title")
    var title: String,
    @SerializedName("image")
    var image: MediaImageResponse
)
