// Stand-in for Flutter's engine, which is not served: the members the plugin calls, with
// messages handed over in process instead of encoded for Dart.
package io.flutter.plugin.common

import android.content.Intent

/** Routes by channel name: what the host sends on a channel reaches the handler set on it. */
class BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    fun setHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Dart's invokeMethod; a channel without a handler answers notImplemented. */
    fun invoke(channel: String, call: MethodCall, result: MethodChannel.Result) =
        (handlers[channel] as? MethodChannel.MethodCallHandler)?.onMethodCall(call, result) ?: result.notImplemented()

    /** Dart's receiveBroadcastStream().listen. */
    fun listen(channel: String, events: EventChannel.EventSink) =
        (handlers[channel] as EventChannel.StreamHandler).onListen(null, events)
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setHandler(name, handler)
}

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
