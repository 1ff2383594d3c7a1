package app.main

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment
import h0.e_2
import h0.s_2
import m.h_2

/**
 * Serves as its own LifecycleOwner by driving a LifecycleRegistry, with events reported through an
 * injected ReportFragment.
 */
open class LifecycleActivity : Activity(), LifecycleOwner, e_2 {
    init {
        // Extra-data map; created but not kept
        h_2<Any, Any>()
    }

    @JvmField
    val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    @SuppressLint("RestrictedApi")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adds the fragment that forwards activity lifecycle callbacks to lifecycleRegistry;
        // without it the registry never advances past its initial state.
        ReportFragment.injectIfNeededIn(this)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        // Moves the registry back to CREATED before state is saved, so observers stop acting while
        // the saved state is written.
        lifecycleRegistry.markState(Lifecycle.State.CREATED)
        super.onSaveInstanceState(outState)
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override fun dispatchKeyEvent(event: KeyEvent): Boolean = run {
        if (window.decorView != null) {
            // The view helper's static map is only read, not used
            s_2.a
        }
        // Goes through i so the e_2 path reaches the platform dispatch directly.
        i(event)
    }

    final override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean = run {
        if (window.decorView != null) {
            // The view helper's static map is only read, not used
            s_2.a
        }
        super.dispatchKeyShortcutEvent(event)
    }

    /**
     * Calls Activity's own dispatchKeyEvent, skipping the override above, so calling it from there
     * cannot recurse.
     */
    final override fun i(event: KeyEvent): Boolean = super.dispatchKeyEvent(event)
}
