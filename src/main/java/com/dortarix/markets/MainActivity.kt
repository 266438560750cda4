/*
 * Connects each Flutter engine to EmasPush over the emas_push method channel, answering Dart's
 * requests for the device id, status and a held notification. EmasPush.channel points at the live
 * channel only between engine setup and cleanup.
 */
package com.dortarix.markets

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val ch = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "emas_push")
        EmasPush.channel = ch
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "deviceId" -> EmasPush.awaitDeviceId(5000) { result.success(it) }
                "status" -> result.success(EmasPush.status(this))
                "takePending" -> result.success(EmasPush.takePending())
                else -> result.notImplemented()
            }
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Cleared before super, so nothing goes to Dart through a dying engine.
        EmasPush.channel = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
