/*
 * A Robolectric test that moves a LifecycleActivity subclass through create, start, resume, pause
 * and destroy, and checks its lifecycle state after each step. It also checks that a key-down
 * dispatched to the activity reaches onKeyDown.
 */
package app.main

import android.os.Bundle
import android.view.KeyEvent
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleActivityTest {
    /**
     * Records every key-down code and consumes it, so the test can see which keys arrived.
     */
    class KeyActivity : LifecycleActivity() {
        val keys = mutableListOf<Int>()

        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
            keys += keyCode
            return true
        }
    }

    @Test
    fun itsLifecycleFollowsTheActivityAndKeyEventsReachIt() {
        val controller = Robolectric.buildActivity(KeyActivity::class.java).create()
        val activity = controller.get()
        assertEquals(Lifecycle.State.CREATED, activity.lifecycle.currentState)
        controller.start()
        assertEquals(Lifecycle.State.STARTED, activity.lifecycle.currentState)
        controller.resume()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        // After pause and saving state, the test expects CREATED rather than STARTED.
        controller.pause().saveInstanceState(Bundle())
        assertEquals(Lifecycle.State.CREATED, activity.lifecycle.currentState)

        // The key is dispatched while the activity is paused, so the test also shows that key
        // events reach onKeyDown outside the resumed state.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY), activity.keys)
        controller.stop().destroy()
        assertEquals(Lifecycle.State.DESTROYED, activity.lifecycle.currentState)
    }
}
