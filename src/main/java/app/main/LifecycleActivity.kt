/*
 * Adds a lifecycle source to a plain platform activity by keeping its own LifecycleRegistry and
 * exposing it as the owner's lifecycle. The library's reporting hook moves the registry through
 * its states, and saving state marks it CREATED early. Key events go straight to the platform
 * dispatch through the Component path.
 */
package app.main

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment
import androidx.core.view.KeyEventDispatcher

open class LifecycleActivity : Activity(), LifecycleOwner, KeyEventDispatcher.Component {
    @JvmField
    val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    @SuppressLint("RestrictedApi")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attaches the library hook that forwards this activity's lifecycle events into
        // lifecycleRegistry; without it the registry stays in its first state.
        ReportFragment.injectIfNeededIn(this)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        // Marked before the platform saves state, so observers see the activity as no longer
        // started from that point on.
        lifecycleRegistry.markState(Lifecycle.State.CREATED)
        super.onSaveInstanceState(outState)
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override fun dispatchKeyEvent(event: KeyEvent): Boolean = run {
        // Goes through superDispatchKeyEvent so the Component path reaches the platform dispatch
        // directly.
        superDispatchKeyEvent(event)
    }

    final override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean = run {
        super.dispatchKeyShortcutEvent(event)
    }

    /**
     * Calls the platform dispatch, skipping this class's own dispatchKeyEvent override.
     */
    final override fun superDispatchKeyEvent(event: KeyEvent): Boolean = super.dispatchKeyEvent(event)
}
