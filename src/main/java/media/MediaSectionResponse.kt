/*
 * A titled section holding its list of media items.
 */
package media

import com.google.gson.annotations.SerializedName

data class MediaSectionResponse (
    @SerializedName("title")
    var title: String,
    @SerializedName("items")
    var items: List<MediaItemResponse>
)
