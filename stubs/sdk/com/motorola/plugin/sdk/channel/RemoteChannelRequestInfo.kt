// Stand-in for the plug-in SDK: one request that a plug-in sent over its channel.
package com.motorola.plugin.sdk.channel

import android.os.Bundle

class RemoteChannelRequestInfo(val bundle: Bundle)
