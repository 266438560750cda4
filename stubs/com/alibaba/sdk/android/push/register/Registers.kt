// Stand-ins for the Xiaomi, OPPO and vivo push channels: they register nothing.
package com.alibaba.sdk.android.push.register

import android.app.Application

object MiPushRegister {
    /**
     * In the SDK these register vendor channels.
     */
    fun register(app: Application, appId: String, appKey: String) {}
}

object OppoRegister {
    fun register(app: Application, appKey: String, appSecret: String) {}
}

object VivoRegister {
    fun register(app: Application) {}
}
