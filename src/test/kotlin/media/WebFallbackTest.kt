/*
 * Tests the repository when the music app is missing, so results come from the web API served out
 * of stubs/data/web. With the server up, playback gives a subscription item in an error state. The
 * section gives six unplayable items, whose art is copied into the media cache and served back
 * through the provider. Without the server, both results stay errors until a network callback
 * arrives while the server is up. NewProcess empties the singletons before each test, and
 * RepositoryResults gathers the flows' latest values.
 */
package media

import android.net.ConnectivityManager
import android.support.v4.media.session.PlaybackStateCompat
import com.sun.net.httpserver.HttpServer
import common.PluginResult
import errors.MediaBrowserError
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import standin.device.CoverPhone
import standin.web.ExperiencesServer
import testing.NewProcess
import testing.RepositoryResults
import java.io.File
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class WebFallbackTest {
    /**
     * Before each test this clears the repository and cache-helper singletons and tears down
     * Glide, so state from one test does not reach the next.
     */
    @get:Rule
    val process = NewProcess()

    private val application = RuntimeEnvironment.getApplication()
    private val results = RepositoryResults()
    private var server: HttpServer? = null

    /**
     * The collectors are cancelled before the server stops. server is null in tests that never
     * start it.
     */
    @After
    fun stop() {
        results.close()
        server?.stop(0)
    }

    private fun startServer() {
        server = ExperiencesServer.start(ExperiencesServer.PORT, Path.of("stubs/data/web"))
    }

    @Test
    fun withoutTheAppTheWebApiGivesASubscriptionTileAndCachedArt() {
        startServer()
        results.connect(application)
        // A null or Error result fails the test here with a ClassCastException.
        val subscription = (results.playback as PluginResult.Loaded).value
        assertEquals("Try Premium", subscription.mediaItem.title)
        assertEquals(2, subscription.type)
        assertEquals(PlaybackStateCompat.STATE_ERROR, subscription.state)
        val loaded = (results.section as PluginResult.Loaded).value
        assertEquals("Start listening", loaded.title)
        assertEquals(6, loaded.items.size)
        assertFalse(loaded.items.any { it.isPlayable })
        // The art is expected to be downloaded into the cache by the time the looper has settled
        // during connect.
        val cached = File(application.cacheDir, "media_cache/recommendation_1")
        assertArrayEquals(File("stubs/data/web/images/2.png").readBytes(), cached.readBytes())
        // The item's localUri points at the provider, not the web, and must give the same bytes as
        // the cached file.
        val art = application.contentResolver.openInputStream(loaded.items[0].source.localUri)!!
        assertArrayEquals(cached.readBytes(), art.use { it.readBytes() })
    }

    @Test
    fun aFailedFetchIsAnErrorUntilTheNetworkComesBack() {
        // No server is running, so the first fetch fails.
        results.connect(application)
        assertTrue((results.section as PluginResult.Error).error is MediaBrowserError)
        // The Robolectric shadow holds every callback registered with ConnectivityManager. Calling
        // onAvailable on each one imitates the network returning, and settle lets the retry
        // finish.
        val connectivity = shadowOf(application.getSystemService(ConnectivityManager::class.java))
        fun networkBack() {
            connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
            CoverPhone.settle()
        }
        // The server is still down, so the retry fails too, and so does the playback.
        networkBack()
        assertTrue(results.section is PluginResult.Error)
        assertTrue(results.playback is PluginResult.Error)
        // Only after the server starts does the next network callback lead to a successful fetch.
        startServer()
        networkBack()
        assertEquals(6, (results.section as PluginResult.Loaded).value.items.size)
    }
}
