// Stand-in for the device's media session service, which Robolectric leaves out (its session and
// controller binders do nothing). It joins one framework MediaSession to the MediaControllers made
// from its token in this process: controller commands (play, pause, seekTo, ...) reach the
// session's callback, and the session's playback state and metadata reach the controllers'
// callbacks. SessionMediaController (robolectric.properties) lets MediaController run its own code.
package standin.device

import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Process
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implements

object MediaSessionService {
    /** Routes [session]'s binders through this service; call before controllers are made. */
    fun register(session: MediaSession) {
        val callbacks = mutableListOf<ISessionControllerCallback>()
        var playbackState: PlaybackState? = null
        var metadata: MediaMetadata? = null
        val controllerBinder = Binder()
        val controller = proxy<ISessionController> { method, args ->
            when (method.name) {
                "asBinder" -> controllerBinder
                "registerCallback" -> callbacks.add(args[1] as ISessionControllerCallback)
                "unregisterCallback" -> callbacks.remove(args[0])
                "getPlaybackState" -> playbackState
                "getMetadata" -> metadata
                else -> dispatch(session, method.name, args)
            }
        }
        val sessionBinder = Binder()
        val binder = proxy<ISession> { method, args ->
            when (method.name) {
                "asBinder" -> sessionBinder
                "getController" -> controller
                "setPlaybackState" -> {
                    playbackState = args[0] as PlaybackState?
                    callbacks.toList().forEach { it.onPlaybackStateChanged(playbackState) }
                }
                "setMetadata" -> {
                    metadata = args[0] as MediaMetadata?
                    callbacks.toList().forEach { it.onMetadataChanged(metadata) }
                }
                "destroySession" -> callbacks.toList().forEach { it.onSessionDestroyed() }
                else -> null
            }
        }
        setField(MediaSession::class.java, session, "mBinder", binder)
        setField(MediaSession.Token::class.java, session.sessionToken, "mBinder", controller)
    }

    /** Hands a controller command, such as play(packageName), to the session's dispatchPlay. */
    private fun dispatch(session: MediaSession, name: String, args: Array<Any?>): Any? {
        val command = name.removePrefix("send").replaceFirstChar { it.uppercase() }
        val target = MediaSession::class.java.declaredMethods.firstOrNull {
            it.name == "dispatch$command" && it.parameterCount == args.size
        } ?: return null
        val caller = MediaSessionManager.RemoteUserInfo(
            args[0] as String, Process.myPid(), Process.myUid()
        )
        target.isAccessible = true
        return target.invoke(session, caller, *args.drop(1).toTypedArray())
    }

    private inline fun <reified T> proxy(crossinline handle: (Method, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            val type = method.returnType
            handle(method, args ?: emptyArray()).takeIf { type != Void.TYPE }
                ?: if (type.isPrimitive && type != Void.TYPE) defaultOf(type) else null
        } as T

    private fun defaultOf(type: Class<*>): Any =
        java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0)

    private fun setField(type: Class<*>, target: Any, name: String, value: Any) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    }
}

/** Lets MediaController run its own code, which talks to the session through its token. */
@Implements(MediaController::class)
class SessionMediaController
