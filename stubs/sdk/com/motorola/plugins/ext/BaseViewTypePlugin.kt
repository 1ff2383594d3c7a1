// Stand-in for the plug-in SDK's view plug-in base class: the host calls onCreate, onCreateView,
// onViewCreated, then onPluginShown / onPluginHidden as the panel shows and hides.
package com.motorola.plugins.ext

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.motorola.plugin.sdk.channel.IRemoteChannel

abstract class BaseViewTypePlugin {
    open fun onCreate(hostContext: Context, pluginContext: Context, remoteChannel: IRemoteChannel) {}

    abstract fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View

    open fun onViewCreated(view: View, savedInstanceState: Bundle?) {}

    open fun onPluginShown() {}

    open fun onPluginHidden() {}

    open fun onDestroy() {}
}
