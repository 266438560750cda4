// Stand-in for the Huawei push channel: registers nothing.
package com.alibaba.sdk.android.push.huawei

import android.app.Application

object HuaWeiRegister {
    /**
     * The SDK's call sets up Huawei's channel.
     */
    fun register(app: Application) {}
}
