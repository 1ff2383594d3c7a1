// Stand-in for the plug-in SDK: names the client at the other end of a remote channel.
package com.motorola.plugin.sdk.channel

data class ClientId(val name: String)
