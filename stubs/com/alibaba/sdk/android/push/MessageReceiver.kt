// Stand-in for the Alibaba Cloud push SDK. MessageReceiver turns the notification broadcast
// (shown or opened) into callbacks; the Honor channel registers nothing.
package com.alibaba.sdk.android.push

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

interface CommonCallback {
    fun onSuccess(resp: String?)
    fun onFailed(code: String?, msg: String?)
}

object HonorRegister {
    /**
     * The SDK's HonorRegister sets up Honor's push channel.
     */
    fun register(app: Application) {}
}

abstract class MessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title")
        val summary = intent.getStringExtra("summary")
        val ext = intent.getStringExtra("ext")
        if (intent.getBooleanExtra("opened", false)) return onNotificationOpened(context, title, summary, ext)
        val o = JSONObject(ext ?: "{}")
        onNotification(context, title, summary, o.keys().asSequence().associateWith { o.getString(it) })
    }

    protected open fun onNotification(context: Context, title: String?, summary: String?, extraMap: Map<String, String>) {}

    protected open fun onNotificationOpened(context: Context, title: String?, summary: String?, extraMap: String?) {}

    companion object {
        fun send(context: Context, ext: String, opened: Boolean) = context.sendBroadcast(
            Intent("com.alibaba.sdk.android.push.NOTIFICATION").setPackage(context.packageName).putExtra("ext", ext).putExtra("opened", opened))
    }
}
