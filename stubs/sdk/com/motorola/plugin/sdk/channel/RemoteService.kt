// Stand-in for the plug-in SDK's remote service (the SDK is not served by any registry). A host
// binds it and opens channels on the binder; requests and published data cross a channel as
// parcelled copies of their Bundles, as they would cross processes.
package com.motorola.plugin.sdk.channel

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel

abstract class RemoteService : Service() {
    private val channels = mutableListOf<Channel>()

    /** Replies to the plug-in that sent a request. */
    fun interface RemoteAppResolutionCallback {
        fun onReplyToRemoteApp(reply: Bundle)
    }

    open fun onConnected(clientId: ClientId) {}

    open fun onDisconnected(clientId: ClientId) {}

    abstract fun onRemoteRequest(
        requestInfo: RemoteChannelRequestInfo,
        replyCallback: RemoteAppResolutionCallback
    )

    /** Hands [extras] to every channel's callbacks registered for one of [uris]. */
    fun notifyDataChanged(uris: Array<Uri>, extras: Bundle) {
        channels.toList().forEach { channel ->
            uris.forEach { channel.dataSetChangedRegistry.dispatch(it, copy(extras)) }
        }
    }

    override fun onBind(intent: Intent?): IBinder = ChannelBinder()

    inner class ChannelBinder : Binder() {
        fun openChannel(clientId: ClientId): Channel =
            Channel().also {
                channels += it
                onConnected(clientId)
            }
    }

    inner class Channel : IRemoteChannel {
        override val dataSetChangedRegistry = IRemoteChannel.DataSetChangedRegistry()

        override fun transfer(extras: Bundle, callback: (Bundle) -> Unit) {
            onRemoteRequest(RemoteChannelRequestInfo(copy(extras))) { reply ->
                callback(copy(reply))
            }
        }
    }

    private fun copy(bundle: Bundle): Bundle {
        val parcel = Parcel.obtain()
        try {
            parcel.writeBundle(bundle)
            parcel.setDataPosition(0)
            return parcel.readBundle(javaClass.classLoader)!!
        } finally {
            parcel.recycle()
        }
    }
}
