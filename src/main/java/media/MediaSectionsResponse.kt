/*
 * Top-level page: a title plus its ordered media sections.
 */
package media

import com.google.gson.annotations.SerializedName

data class MediaSectionsResponse (
    @SerializedName("title")
    var title: String,
    @SerializedName("sections")
    var sections: List<MediaSectionResponse>
)
