/*
 * Retrofit endpoint that fetches the experiences listing in one suspended GET.
 */
package media

import retrofit2.http.GET

interface ExperiencesApi {
    @GET("/unauthenticated/CghNb3Rvcm9sYRIEUmF6cg%3D%3D/v1/unauthenticated-experiences")
    suspend fun fetchExperiences() : SpotifyMediaBrowserResponse
}
