/*
 * Gson-mapped root of the API response, holding its experience list.
 */
package media

import com.google.gson.annotations.SerializedName

data class SpotifyMediaBrowserResponse(
    @SerializedName("unauthenticated_experiences")
    val experience: List<MediaSectionsResponse>
)
