package com.obnovel.mongol_video_cut

import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.Collections
import org.robolectric.Shadows.shadowOf

/** The platform side's answer to a method call, as the Dart side gets it. */
sealed interface Reply {
    data class Success(val value: Any?) : Reply {
        override fun toString() = "success $value"
    }

    data class Error(val code: String?, val message: String?, val details: Any?) : Reply {
        override fun toString() = "error $code ${message?.lineSequence()?.first()}"
    }

    object NotImplemented : Reply {
        override fun toString() = "notImplemented"
    }
}

/** A method call that the platform side sent to the Dart side with invokeMethod. */
data class DartEvent(val channel: String, val method: String, val arguments: Any?)

/**
 * Flutter's Dart side, played on a FlutterActivity's engine: it sends method calls to the platform
 * channels, keeps the events that they send back, and creates platform views.
 */
class DartSide(private val activity: FlutterActivity) {
    private val engine = activity.flutterEngine
    private val messenger = engine.dartExecutor.binaryMessenger
    val events: MutableList<DartEvent> = Collections.synchronizedList(mutableListOf())

    /** Told of each event as it comes, on the thread that sent it. */
    var onEvent: (DartEvent) -> Unit = {}

    init {
        messenger.setDartListener { channel, method, arguments ->
            val event = DartEvent(channel, method, arguments)
            events += event
            onEvent(event)
        }
    }

    /** Sends a call; [onReply] gets the reply whenever the platform side gives it. */
    fun send(channel: String, method: String, arguments: Any? = null, onReply: (Reply) -> Unit) {
        messenger.send(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = onReply(Reply.Success(result))

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                onReply(Reply.Error(errorCode, errorMessage, errorDetails))

            override fun notImplemented() = onReply(Reply.NotImplemented)
        })
    }

    /** Sends a call, runs what is due on the main looper, and returns the reply. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        send(channel, method, arguments) { reply = it }
        shadowOf(Looper.getMainLooper()).idle()
        return reply ?: throw AssertionError("no reply to $channel $method")
    }

    /** Creates a platform view through the engine's registry, as an AndroidView widget does. */
    fun createView(viewType: String, viewId: Int = 0, args: Any? = null): PlatformView {
        val factory = engine.platformViewsController.registry.getFactory(viewType)
            ?: throw AssertionError("no view factory for $viewType")
        return factory.create(activity, viewId, args)
    }
}
