/*
 * Hands push SDK notification callbacks to EmasPush: shown ones with their extras map, opened ones
 * with their JSON extras parsed to a map, empty if unreadable.
 */
package com.dortarix.markets

import android.content.Context
import com.alibaba.sdk.android.push.MessageReceiver

class PushReceiver : MessageReceiver() {
    override fun onNotification(context: Context, title: String?, summary: String?,
                                extraMap: Map<String, String>) {
        EmasPush.deliverShown(extraMap)
    }

    override fun onNotificationOpened(context: Context, title: String?, summary: String?,
                                      extraMap: String?) {
        EmasPush.deliverOpen(EmasPush.extFromJson(extraMap))
    }
}
