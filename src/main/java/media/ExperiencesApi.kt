package media

import e5.f_2

interface ExperiencesApi {
    /**
     * The path segment is sent exactly as written, percent-encoding included.
     */
    @f_2("/unauthenticated/CghNb3Rvcm9sYRIEUmF6cg%3D%3D/v1/unauthenticated-experiences")
    suspend fun fetchExperiences() : ExperiencesResponse
}
