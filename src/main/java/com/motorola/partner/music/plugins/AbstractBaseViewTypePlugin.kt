/*
 * Bridges the plugin host's callbacks into an AndroidX lifecycle, so lifecycle-aware components
 * can observe the plugin. Creation moves it to CREATED, and being shown moves it through STARTED
 * to RESUMED. Being hidden steps it back through PAUSE and STOP to CREATED, and destruction ends
 * it in DESTROYED.
 */
package com.motorola.partner.music.plugins

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.motorola.plugin.sdk.channel.IRemoteChannel
import com.motorola.plugins.ext.BaseViewTypePlugin

abstract class AbstractBaseViewTypePlugin : BaseViewTypePlugin(), LifecycleOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)

    override fun onCreate(hostContext: Context, pluginContext: Context, remoteChannel: IRemoteChannel) {
        super.onCreate(hostContext, pluginContext, remoteChannel)
        // The registry starts at INITIALIZED, and ON_CREATE is sent only after the base class has
        // set itself up with the host and plugin contexts.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onDestroy() {
        // The registry reaches DESTROYED before the base class's own teardown runs, so observers
        // are released first.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    override fun onPluginHidden() {
        super.onPluginHidden()
        // Events are sent in order: ON_PAUSE leaves RESUMED, then ON_STOP drops to CREATED.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onPluginShown() {
        super.onPluginShown()
        // ON_START must come before ON_RESUME so observers see STARTED and then RESUMED in
        // sequence.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override val lifecycle: LifecycleRegistry
        get() = lifecycleRegistry
}
