// Stand-in for the plug-in SDK: told when the remote service publishes data under a URI.
package com.motorola.plugin.sdk.channel

import android.net.Uri
import android.os.Bundle

fun interface IDataSetChangedCallback {
    fun onDataSetChanged(uri: Uri, extras: Bundle)
}
