// Stand-in for the plug-in SDK: the plug-in's end of the channel to its remote service.
package com.motorola.plugin.sdk.channel

import android.net.Uri
import android.os.Bundle

interface IRemoteChannel {
    val dataSetChangedRegistry: DataSetChangedRegistry

    /** Sends [extras] to the remote service; [callback] gets its reply. */
    fun transfer(extras: Bundle, callback: (Bundle) -> Unit)

    /** The callbacks registered for the URIs that the remote service publishes under. */
    class DataSetChangedRegistry {
        private val callbacks = mutableListOf<Pair<IDataSetChangedCallback, Uri>>()

        fun register(callback: IDataSetChangedCallback, uri: Uri) {
            callbacks += callback to uri
        }

        fun unregister(callback: IDataSetChangedCallback) {
            callbacks.removeAll { it.first == callback }
        }

        internal fun dispatch(uri: Uri, extras: Bundle) {
            callbacks.filter { it.second == uri }.forEach { it.first.onDataSetChanged(uri, extras) }
        }
    }
}
