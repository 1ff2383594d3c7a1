// Stand-in for the plug-in host, the phone's cover-screen program that can't be had here. It
// loads the plug-in and its remote service by the class names in its own constants (PLUGIN,
// SERVICE), opens a channel to the service, and shows the panel in its own window: onCreate, onCreateView,
// onViewCreated, then onPluginShown / onPluginHidden.
package standin.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.motorola.plugin.sdk.channel.ClientId
import com.motorola.plugin.sdk.channel.RemoteService
import com.motorola.plugins.ext.BaseViewTypePlugin
import org.robolectric.Robolectric
import standin.device.CoverPhone

class PluginHost(val application: Application) {
    val window: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val service: RemoteService
    val plugin: BaseViewTypePlugin
    val panel: View

    init {
        @Suppress("UNCHECKED_CAST")
        val serviceType = Class.forName(SERVICE) as Class<out Service>
        service = Robolectric.buildService(serviceType).create().get() as RemoteService
        val channel = (service.onBind(Intent()) as RemoteService.ChannelBinder)
            .openChannel(ClientId("cover-screen-host"))
        plugin = Class.forName(PLUGIN).getDeclaredConstructor().newInstance() as BaseViewTypePlugin
        val container = FrameLayout(window)
        window.setContentView(container)
        plugin.onCreate(window, application, channel)
        panel = plugin.onCreateView(LayoutInflater.from(window), container, null)
        container.addView(panel)
        plugin.onViewCreated(panel, null)
        plugin.onPluginShown()
        CoverPhone.settle()
    }

    companion object {
        const val PLUGIN = "com.motorola.partner.music.plugins.StandardSpotifyCliPlugin"
        const val SERVICE = "com.motorola.partner.music.plugins.SpotifyCliPluginService"
    }
}
