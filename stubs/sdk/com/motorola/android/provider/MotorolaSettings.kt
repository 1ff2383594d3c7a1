// Stand-in for the device's settings provider: its global settings live under Android's global
// settings here, so a change to one (such as lid_state) notifies the same URI.
package com.motorola.android.provider

import android.net.Uri
import android.provider.Settings

object MotorolaSettings {
    object Global {
        fun getUriFor(name: String): Uri = Settings.Global.getUriFor(name)
    }
}
