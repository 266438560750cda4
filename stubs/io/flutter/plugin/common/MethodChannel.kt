// Stand-in for Flutter's platform channel. BinaryMessenger plays the Dart side:
// it calls a channel's handler as Dart would, and records each call sent to Dart.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    override fun toString() = "$method $arguments"
}

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val sent = ArrayList<MethodCall>()

    fun call(channel: String, method: String, reply: (Any?) -> Unit) =
        handlers[channel]!!.onMethodCall(MethodCall(method, null), object : MethodChannel.Result {
            override fun success(result: Any?) = reply(result)
            override fun notImplemented() = reply(NOT_IMPLEMENTED)
        })

    companion object {
        const val NOT_IMPLEMENTED = "(not implemented)"
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error(...); this one has only success and notImplemented.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) { messenger.handlers[name] = handler }

    fun invokeMethod(method: String, arguments: Any?) { messenger.sent.add(MethodCall(method, arguments)) }
}
