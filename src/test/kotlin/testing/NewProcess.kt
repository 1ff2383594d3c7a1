package testing

import b4.MediaBrowserRepository
import com.bumptech.glide.Glide
import com.motorola.partner.music.provider.MediaCacheHelper
import org.junit.rules.ExternalResource

/**
 * Each test runs as a new app process: the app's process-wide singletons, which Robolectric keeps
 * from test to test, start empty.
 */
class NewProcess : ExternalResource() {
    override fun before() {
        // The app's getInstance returns what these static fields hold, so they are cleared by
        // reflection. If a field is renamed, getDeclaredField throws NoSuchFieldException.
        listOf(
            MediaBrowserRepository::class.java.getDeclaredField("instance"),
            MediaCacheHelper.Holder::class.java.getDeclaredField("instance"),
        ).forEach { it.isAccessible = true; it.set(null, null) }
        // Glide keeps its own singleton, which is dropped as well.
        Glide.tearDown()
    }
}
