/*
 * Sets up the cloud push service, registers the device only in the app's main process, and
 * registers each vendor channel whose credentials are in manifest meta-data. The register
 * callbacks set deviceId or lastError and then flush, which hands the current ID to every callback
 * queued by awaitDeviceId on the main thread. Notification opens and shows go to Flutter through
 * channel on the main looper. An open that arrives before channel is set waits in pendingOpen
 * until takePending reads it. vendor and meta choose the target vendor from the device brand and
 * the manifest values.
 */
package com.dortarix.markets

import io.flutter.plugin.common.MethodChannel

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process

import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.HonorRegister
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.alibaba.sdk.android.push.register.OppoRegister
import com.alibaba.sdk.android.push.register.VivoRegister

import org.json.JSONObject

/**
 * 阿里云 EMAS 推送 + 厂商通道。
 * 厂商凭据走 Manifest meta-data，缺=跳过。
 * 原生侧自注册华为/荣耀/小米/OPPO/vivo。
 */
object EmasPush {
    private const val APP_KEY = "YOUR_APP_KEY"
    private const val APP_SECRET = "YOUR_APP_SECRET"

    /**
     * Null until registration succeeds. An empty SDK ID is also stored as null, so awaitDeviceId
     * keeps treating it as not ready.
     */
    @Volatile var deviceId: String? = null
    @Volatile var lastError: String? = null
    /**
     * Comma-joined names of vendors whose register call returned without throwing, for example
     * "huawei,xiaomi". It is reported by status.
     */
    private var vendorRegistered = ""

    // channel 未就绪时暂存一次 onOpen，由 takePending 取走。
    private var pendingOpen: Map<String, String>? = null
    var channel: MethodChannel? = null

    private val main = Handler(Looper.getMainLooper())
    /**
     * Callbacks waiting for deviceId. All access is inside synchronized(waiting) because the SDK
     * callbacks and the main looper both touch the list.
     */
    private val waiting = ArrayList<(String?) -> Unit>()

    fun init(app: Application) {
        try {
            PushServiceFactory.init(PushInitConfig.Builder()
                .application(app).appKey(APP_KEY).appSecret(APP_SECRET).build())
            val svc = PushServiceFactory.getCloudPushService()
            // 按是否可调试包选 SDK 日志级别。
            svc.setLogLevel(if ((app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                2 else -1)
            // 只在主进程注册推送。
            if (!isMainProcess(app)) return
            // 系统通知栏小图标。
            svc.setNotificationSmallIcon(R.drawable.ic_stat_notify)
            svc.register(app, object : CommonCallback {
                override fun onSuccess(resp: String?) {
                    val id = svc.deviceId
                    deviceId = if (id.isNullOrEmpty()) null else id
                    lastError = null
                    // Flushing on both success and failure releases the waiters right away. On
                    // failure they receive the current deviceId, usually null.
                    flush()
                }
                override fun onFailed(code: String?, msg: String?) {
                    lastError = "${code}:${msg}"
                    flush()
                }
            })
            registerVendors(app)
        } catch (t: Throwable) {
            // Catching Throwable keeps a failed init from crashing the app. Only the exception
            // class name is recorded, and deviceId stays null.
            lastError = "init:${t.javaClass.simpleName}"
        }
    }

    // 各厂商仅在 Manifest 配了对应 meta 才注册——缺=跳过。
    private fun registerVendors(app: Application) {
        // Each vendor has its own try block, so one vendor throwing does not stop the others. A
        // vendor that throws is left out of the list.
        val ok = ArrayList<String>()
        try {
            if (meta(app, "com.huawei.hms.client.appid").isNotEmpty()) {
                HuaWeiRegister.register(app); ok.add("huawei")
            }
        } catch (e: Throwable) {}
        try {
            if (meta(app, "com.hihonor.push.app_id").isNotEmpty()) {
                HonorRegister.register(app); ok.add("honor")
            }
        } catch (e: Throwable) {}
        try {
            val id = meta(app, "birun.emas.xiaomi_id")
            val key = meta(app, "birun.emas.xiaomi_key")
            if (id.isNotEmpty() && key.isNotEmpty()) {
                MiPushRegister.register(app, id, key); ok.add("xiaomi")
            }
        } catch (e: Throwable) {}
        try {
            val key = meta(app, "birun.emas.oppo_key")
            val sec = meta(app, "birun.emas.oppo_secret")
            if (key.isNotEmpty() && sec.isNotEmpty()) {
                OppoRegister.register(app, key, sec); ok.add("oppo")
            }
        } catch (e: Throwable) {}
        try {
            // vivo needs both keys to be present, but only app is passed to its register call.
            if (meta(app, "com.vivo.push.app_id").isNotEmpty() &&
                meta(app, "com.vivo.push.api_key").isNotEmpty()) {
                VivoRegister.register(app); ok.add("vivo")
            }
        } catch (e: Throwable) {}
        vendorRegistered = ok.joinToString(",")
    }

    // 判断当前是否主进程；出错时按主进程处理。
    private fun isMainProcess(ctx: Context): Boolean {
        return try {
            // On older APIs the process is found by pid. A null process list or no matching entry
            // yields null, which fails the comparison and means not main.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() == ctx.packageName
            else {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val name = am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
                name == ctx.packageName
            }
        } catch (e: Exception) { true }
    }

    private fun flush() {
        val id = deviceId
        val cbs: List<(String?) -> Unit>
        // The list is copied and cleared under the lock, then run later on the main looper. Each
        // callback waiting at this point runs once with the id read above.
        synchronized(waiting) { cbs = waiting.toList(); waiting.clear() }
        main.post { cbs.forEach { it(id) } }
    }

    // deviceId 异步产生：就绪立即回调，否则等注册回调或超时（超时回当前 deviceId，可能为 null）。
    fun awaitDeviceId(timeoutMs: Long, cb: (String?) -> Unit) {
        // Fast path: cb runs at once on the caller's thread, not on the main looper.
        deviceId?.let { cb(it); return }
        var done = false
        // done makes cb run at most once, whichever comes first. With timeoutMs 5000 and a flush
        // at 300 ms, cb gets the ID at 300 ms and the timeout call is ignored.
        val once: (String?) -> Unit = { if (!done) { done = true; cb(it) } }
        synchronized(waiting) { waiting.add(once) }
        main.postDelayed({
            // Removal stops an abandoned waiter from staying in the list until a later flush.
            synchronized(waiting) { waiting.remove(once) }
            once(deviceId)
        }, timeoutMs)
    }

    /**
     * vendor is worked out again on each call, while the other fields read the stored state.
     */
    fun status(ctx: Context): Map<String, Any?> = mapOf(
        "device_id" to deviceId,
        "error" to lastError,
        "vendor" to vendor(ctx),
        "vendors_registered" to vendorRegistered,
        "manufacturer" to (Build.MANUFACTURER ?: ""),
    )

    // channel 就绪即直投 onOpen，否则暂存等 takePending。
    fun deliverOpen(ext: Map<String, String>) {
        // Extras with neither payload nor kind are dropped.
        if (ext["payload"].isNullOrEmpty() && ext["kind"].isNullOrEmpty()) return
        main.post {
            val ch = channel
            // Only the latest pending open is kept, so a second open before channel is set
            // replaces the first.
            if (ch != null) ch.invokeMethod("onOpen", ext)
            else pendingOpen = ext
        }
    }

    fun takePending(): Map<String, String>? {
        // Reading and clearing together means a pending open is handed out once.
        val p = pendingOpen; pendingOpen = null; return p
    }

    fun deliverShown(ext: Map<String, String>) {
        // Unlike opens, shown events are not buffered and are lost while channel is null.
        main.post { channel?.invokeMethod("onNotification", ext) }
    }

    // JSON 对象字符串 → Map<String,String>；空或解析失败返回空 Map。
    fun extFromJson(s: String?): Map<String, String> {
        if (s.isNullOrBlank()) return emptyMap()
        return try {
            val o = JSONObject(s)
            val m = HashMap<String, String>()
            val it = o.keys()
            while (it.hasNext()) {
                // Values that are not strings become their toString form, so nested objects become
                // JSON text.
                val k = it.next(); m[k] = o.opt(k)?.toString() ?: ""
            }
            m
        } catch (e: Exception) { emptyMap() }
    }

    /** 按厂商+品牌判定目标推送厂商；需 Manifest 配了对应凭据，否则返回空。
     *  荣耀机型无荣耀凭据时可回落华为通道。 */
    fun vendor(ctx: Context): String {
        val brand = brand()
        // Order matters: a Honor device first checks the Honor credential and then falls back to
        // Huawei. With brand "honor honor" and only the Huawei appid, the result is "huawei".
        // These checks need only one key each, while registerVendors needs both keys for Xiaomi,
        // OPPO and vivo.
        return when {
            "huawei" in brand && meta(ctx, "com.huawei.hms.client.appid").isNotEmpty() -> "huawei"
            "honor" in brand && meta(ctx, "com.hihonor.push.app_id").isNotEmpty() -> "honor"
            "honor" in brand && meta(ctx, "com.huawei.hms.client.appid").isNotEmpty() -> "huawei"
            ("xiaomi" in brand || "redmi" in brand || "poco" in brand) &&
                meta(ctx, "birun.emas.xiaomi_id").isNotEmpty() -> "xiaomi"
            ("oppo" in brand || "oneplus" in brand || "realme" in brand) &&
                meta(ctx, "birun.emas.oppo_key").isNotEmpty() -> "oppo"
            ("vivo" in brand || "iqoo" in brand) &&
                meta(ctx, "com.vivo.push.app_id").isNotEmpty() -> "vivo"
            else -> ""
        }
    }

    /**
     * Manufacturer and brand are joined and lowercased, and vendor matches substrings, so "HONOR"
     * in either field gives "honor".
     */
    private fun brand(): String =
        "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()

    // Manifest meta-data 值，去掉开头的 "appid=" / "id=" 前缀；取不到返回空。
    private fun meta(ctx: Context, key: String): String = try {
        val ai = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        val raw = ai.metaData?.get(key)?.toString()?.trim() ?: ""
        // Example: a stored "appid=12345" becomes "12345". Non-string values such as numbers go
        // through toString first.
        raw.removePrefix("appid=").removePrefix("id=").trim()
    } catch (e: Exception) { "" }
}
