/*
 * Robolectric tests drive EmasPush through the real app. MainApplication starts it from the
 * manifest, and MainActivity is built only when a test first touches dart. The messenger from the
 * stubs plays Dart, calling the emas_push handler and recording what is sent back. Notifications
 * go in as broadcasts that PushReceiver turns into EmasPush calls. Because EmasPush state outlives
 * a test, settle clears the channel and any held notification, and restart reruns registration
 * with fresh metadata or a new process name.
 */
package com.dortarix.markets

import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.os.Bundle
import android.os.Looper
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import io.flutter.plugin.common.BinaryMessenger
import java.time.Duration
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** The app as Robolectric starts it from its manifest, with MainActivity's Dart side at hand. */
@RunWith(RobolectricTestRunner::class)
abstract class AppWithDart {
    val app = RuntimeEnvironment.getApplication()
    val looper = shadowOf(Looper.getMainLooper())
    // Lazy, so a test that never reads activity or dart runs with no MainActivity and so with no
    // channel.
    val activity by lazy { start() }
    val dart by lazy { activity.get().flutterEngine!!.dartExecutor.binaryMessenger }

    fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    // EmasPush keeps its state between tests: the start's registration answers, the rest is cleared.
    @Before fun settle() { looper.idle(); EmasPush.channel = null; EmasPush.takePending() }

    // Collects each reply in order, and an empty list means the handler has not answered yet.
    // Idling the looper runs anything the call posted.
    fun BinaryMessenger.calls(method: String) = ArrayList<Any?>().also { r -> call("emas_push", method) { r.add(it) }; looper.idle() }

    // The broadcast reaches PushReceiver only once the looper idles.
    fun notify(ext: String, opened: Boolean) { MessageReceiver.send(app, ext, opened); looper.idle() }
}

class EmasPushTest : AppWithDart() {
    /**
     * Replaces the whole metaData bundle, so entries from an earlier call are gone.
     */
    private fun meta(vararg entries: Pair<String, String>) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { entries.forEach { putString(it.first, it.second) } }
    }

    /**
     * Clearing deviceId first shows whether this new registration sets it again, and idle runs the
     * register callback the stub posts.
     */
    private fun restart() { EmasPush.deviceId = null; app.onCreate(); looper.idle() }

    @Test fun registrationGivesDeviceIdAndVendorsSetInMetaDataInMainProcessOnly() {
        // Checked before the app is marked debuggable: the level set at startup is -1 there and 2
        // after.
        assertEquals(-1, PushServiceFactory.getCloudPushService().logLevel)
        meta("com.huawei.hms.client.appid" to "appid=1", "birun.emas.xiaomi_id" to "2",
            "birun.emas.xiaomi_key" to "3", "birun.emas.oppo_key" to "no secret")
        app.applicationInfo.flags = app.applicationInfo.flags or FLAG_DEBUGGABLE
        restart()
        val svc = PushServiceFactory.getCloudPushService()
        // Expects only huawei and xiaomi registered from these entries, and the id the stub's
        // register handed out.
        assertEquals(listOf(svc.deviceId!!, 2, "huawei,xiaomi"), listOf(EmasPush.deviceId, svc.logLevel, EmasPush.status(app)["vendors_registered"]))
        // In a process other than the main one, a restart leaves the device id unset.
        ShadowApplication.setProcessName("com.dortarix.markets:channel")
        restart()
        assertNull(EmasPush.deviceId)
    }

    @Test fun deviceIdFromDartAnswersAtTimeoutOnRegistrationOnceOrAtOnce() {
        EmasPush.deviceId = null
        val early = dart.calls("deviceId")
        // The first call gets null once its 5 second wait runs out.
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(listOf(null), early)
        val late = dart.calls("deviceId")
        // With no id yet, this call stays unanswered until registration succeeds and then gets
        // that id; a later call answers at once.
        assertEquals(0, late.size)
        restart()
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals(listOf(EmasPush.deviceId!!), late)
        assertEquals(late, dart.calls("deviceId"))
    }

    @Test fun statusFromDartTargetsHuaweiOnHonorPhoneWithoutHonorCredentials() {
        // An Honor maker with only the Huawei app id set maps to the huawei vendor, with an empty
        // vendors_registered.
        ShadowBuild.setManufacturer("HONOR")
        meta("com.huawei.hms.client.appid" to "appid=1")
        assertEquals(listOf(mapOf("device_id" to EmasPush.deviceId, "error" to null, "vendor" to "huawei",
            "vendors_registered" to "", "manufacturer" to "HONOR")), dart.calls("status"))
        // Any other method name gets notImplemented.
        assertEquals(listOf(BinaryMessenger.NOT_IMPLEMENTED), dart.calls("unknown"))
    }

    @Test fun notificationOpenedGoesToDartOrIsHeldForTakePending() {
        // Reading dart starts MainActivity, so the channel is live for the first open.
        val live = dart
        notify("""{"payload":"p1","n":1}""", opened = true)
        assertEquals("onOpen {payload=p1, n=1}", live.sent.single().toString())
        // After destroy the channel is cleared, so opens are held. A later one with kind replaces
        // an earlier one, one with neither payload nor kind is not kept, and takePending empties
        // the hold.
        activity.pause().stop().destroy()
        notify("""{"kind":"old"}""", opened = true)
        notify("""{"kind":"news"}""", opened = true)
        notify("""{"title":"neither payload nor kind"}""", opened = true)
        val next = start().get().flutterEngine!!.dartExecutor.binaryMessenger
        assertEquals(listOf(mapOf("kind" to "news"), null), next.calls("takePending") + next.calls("takePending"))
        // Held opens are never sent on the new activity's channel; only the first open reached
        // Dart.
        assertEquals(1, live.sent.size + next.sent.size)
    }

    @Test fun notificationShownGoesToDartAndIsDroppedWithoutChannel() {
        // Sent before dart is read, so no channel exists and the shown notification is not held
        // for takePending.
        notify("""{"payload":"early"}""", opened = false)
        assertEquals(listOf(null), dart.calls("takePending"))
        notify("""{"kind":"k"}""", opened = false)
        assertEquals("onNotification {kind=k}", dart.sent.single().toString())
    }

    @Test fun vendorFollowsMakerOrBrandWhenCredentialsAreSetPastPrefix() {
        meta("com.huawei.hms.client.appid" to "appid=1", "com.hihonor.push.app_id" to "2",
            "birun.emas.xiaomi_id" to "3", "birun.emas.oppo_key" to "4", "com.vivo.push.app_id" to "5")
        // A known manufacturer decides, and for an unknown one the brand does: Redmi and POCO
        // count as xiaomi, OnePlus and realme as oppo, iQOO as vivo, samsung as none.
        ShadowBuild.setManufacturer("OPPO")
        assertEquals("oppo", EmasPush.vendor(app))
        ShadowBuild.setManufacturer("maker")
        val brands = "HUAWEI HONOR Xiaomi Redmi POCO OnePlus realme vivo iQOO samsung".split(" ")
        assertEquals("huawei honor xiaomi xiaomi xiaomi oppo oppo vivo vivo ",
            brands.joinToString(" ") { ShadowBuild.setBrand(it); EmasPush.vendor(app) })
        // An id with nothing after its prefix counts as unset, so Honor finds no vendor.
        meta("com.huawei.hms.client.appid" to "appid=", "com.hihonor.push.app_id" to "id=")
        ShadowBuild.setBrand("HONOR")
        assertEquals("", EmasPush.vendor(app))
    }

    @Test fun extFromJsonGivesTextValuesAndEmptyForBadInput() {
        assertEquals(mapOf("a" to "1", "b" to "x"), EmasPush.extFromJson("""{"a":1,"b":"x"}"""))
        // Null, blank, broken and non-object JSON all give an empty map.
        for (bad in listOf(null, " ", "{", "[1]")) assertEquals(mapOf<String, String>(), EmasPush.extFromJson(bad))
    }
}

/** Plays the Dart side, with the ext JSON objects in -Dext (see README); `mvn test` leaves it out. */
class Example : AppWithDart() {
    /**
     * The first ext is opened before MainActivity starts, so takePending prints it. Then each ext
     * is shown and opened with the channel live, and every message sent to Dart is printed.
     */
    @Test fun run() {
        val exts = JSONArray(System.getProperty("ext"))
        notify(exts.getString(0), opened = true)
        for (method in listOf("deviceId", "status", "takePending")) println("$method -> ${dart.calls(method).single()}")
        for (i in 0 until exts.length()) {
            notify(exts.getString(i), opened = false)
            notify(exts.getString(i), opened = true)
        }
        dart.sent.forEach { println("to Dart: $it") }
    }
}
