// Stand-in for the plug-in SDK: the host's interface for a music panel plug-in.
package com.motorola.plugins

interface SpotifyPanelPlugin
