// Stand-in for the Alibaba Cloud push SDK. register plays the push server:
// a new device id, or a failure for a blank app key or secret.
package com.alibaba.sdk.android.push.noonesdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.sdk.android.push.CommonCallback
import java.util.UUID

class PushInitConfig(val appKey: String, val appSecret: String) {
    class Builder {
        private var key = ""
        private var secret = ""
        /**
         * The app is ignored here; the SDK's builder keeps it for init.
         */
        fun application(app: Application) = this
        fun appKey(appKey: String) = apply { key = appKey }
        fun appSecret(appSecret: String) = apply { secret = appSecret }
        fun build() = PushInitConfig(key, secret)
    }
}

class CloudPushService(private val config: PushInitConfig) {
    var deviceId: String? = null
        private set
    var logLevel = 0
        private set

    fun setLogLevel(level: Int) { logLevel = level }

    /**
     * Empty here; the SDK sets the icon used for push notifications.
     */
    fun setNotificationSmallIcon(iconId: Int) {}

    fun register(context: Context, callback: CommonCallback) = Handler(Looper.getMainLooper()).post {
        if (config.appKey.isBlank() || config.appSecret.isBlank()) {
            callback.onFailed("InvalidAppKey", "app key or secret is blank")
        } else {
            deviceId = UUID.randomUUID().toString().replace("-", "")
            callback.onSuccess(deviceId)
        }
    }
}

object PushServiceFactory {
    private var service: CloudPushService? = null

    fun init(config: PushInitConfig) { service = CloudPushService(config) }

    fun getCloudPushService() = service!!
}
