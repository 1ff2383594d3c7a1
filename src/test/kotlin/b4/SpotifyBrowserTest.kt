package b4

import android.support.v4.media.session.PlaybackStateCompat
import com.motorola.partner.music.provider.MediaCacheHelper
import common.MediaProviderUris
import common.PluginResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.device.CoverPhone
import standin.spotify.MusicApp
import testing.NewProcess
import testing.RepositoryResults

@RunWith(RobolectricTestRunner::class)
class SpotifyBrowserTest {
    @get:Rule
    val process = NewProcess()

    private val application = RuntimeEnvironment.getApplication()
    private val results = RepositoryResults()

    @After
    fun stop() = results.close()

    /**
     * The cast fails the test whenever the latest playback is loading, empty or an error.
     */
    private fun shown() = (results.playback as PluginResult.Loaded).value

    @Test
    fun browsesTheFirstPlaylistAndFollowsTheSession() {
        val musicApp = MusicApp.install(application)
        val repository = results.connect(application)
        val loaded = (results.section as PluginResult.Loaded).value
        assertEquals("Your daily mix", loaded.title)
        assertEquals(listOf("Morning Drive", "City Lights", "Slow Tide", "Paper Planes", "Last Call"), loaded.items.map { it.title })
        assertNotNull(repository.remoteConnectionState.value)
        // Type 4 is the playback before anything plays, as listed in PlaybackState's types.
        assertEquals(4, shown().type)

        // 0x40000000 equals the repository's ACTION_PLAY_SHOWN_ITEM, so this plays the id of the
        // item shown in the current playback.
        repository.sendPlaybackAction(0x40000000L)
        CoverPhone.settle()
        val source = shown().mediaItem.source
        assertEquals(MediaProviderUris.DASH_PROVIDER_URI.authority, source.localUri.authority)
        // The shown artwork lives on the dash authority, and the cache helper maps its local URI
        // back to the target URI.
        assertEquals(source.targetUri, MediaCacheHelper.Holder.get(application).getOriginalUri(source.localUri))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, shown().state)
        // Flag 0x10000000 is offered on the playing track. Sending it adds the track to the
        // collection, and afterwards only 0x20000000 of the two bits in 0x30000000 is set.
        assertTrue(shown().actions and 0x10000000L != 0L)

        repository.sendPlaybackAction(0x10000000L)
        CoverPhone.settle()
        assertEquals(setOf("spotify:track:standin1"), musicApp.collection)
        assertEquals(0x20000000L, shown().actions and 0x30000000L)
        repository.sendPlaybackAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        CoverPhone.settle()
        assertEquals("City Lights", shown().mediaItem.title)

        // The app is updated: its process ends, the package goes and comes back.
        MusicApp.uninstall(application)
        CoverPhone.settle()
        assertTrue(results.section is PluginResult.Error)
        MusicApp.install(application)
        CoverPhone.settle()
        assertTrue(results.section is PluginResult.Loaded)

        // With the last holder gone, the manager disconnects and the remote service state goes
        // back to null.
        repository.disconnect("test")
        assertNull(repository.remoteConnectionState.value)
    }
}
