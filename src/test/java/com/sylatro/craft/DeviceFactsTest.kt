/*
 * Checks, under Robolectric, the host facts that MainActivity and VpnService hand out: the device
 * id passed to libaox, the APK install intent and the plain getters. Each test first sets up the
 * host through the application's shadow, Settings.Secure, TelephonyManager or shared preferences.
 * Only then does it build a fresh activity or service, so the values are read after they are set.
 * Device ids are read back from the "aox" log, not from a return value, so the order of the two
 * calls decides which logged id belongs to which component.
 */
package com.sylatro.craft

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.telephony.TelephonyManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DeviceFactsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun activity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun service() = Robolectric.buildService(VpnService::class.java).create().get()

    /**
     * READ_PHONE_STATE is granted first, because code that checks it, as DeviceID.getUniqueID
     * does, returns "" without reading the IMEI. A null argument stands for a host that has no
     * such id.
     */
    private fun hostIds(imei: String?, androidId: String?) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei(imei)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    }

    /** The ids that libaox was handed by MainActivity, then by VpnService. */
    private fun passedIds(): List<String> {
        // The activity's call comes first, so after takeLast(2) the list reads activity id, then
        // service id. ShadowLog keeps every earlier line of the test, which is why only the last
        // two matches count.
        activity().getDeviceIdCustom()
        service().getDeviceIdCustom()
        return ShadowLog.getLogsForTag("aox").map { it.msg }.filter { it.startsWith("passDeviceId: ") }
            .takeLast(2).map { it.removePrefix("passDeviceId: ") }
    }

    @Test
    fun deviceIdFromAndroidIdReachesEngine() {
        hostIds(null, "0123456789ABCDEF")
        // Android id 0123456789ABCDEF is lowercased and fills the last 16 hex digits, with the
        // upper half all zero. The activity's form differs from the service's only in its first
        // digit: d instead of 0.
        assertEquals(listOf("d0000000-0000-0000-0123-456789abcdef", "00000000-0000-0000-0123-456789abcdef"), passedIds())
    }

    @Test
    fun deviceIdRulesAndFallbackOrder() {
        val androidIdForm = listOf("d0000000-0000-0000-0123-456789abcdef", "00000000-0000-0000-0123-456789abcdef")
        // A unique id comes first; beyond 32 hex digits only the last 32 count.
        hostIds("ffffffff0123456789abcdef0123456789abcdef", "0123456789abcdef")
        // Of the 40 digits, the last 32 are 0123456789abcdef0123456789abcdef, split 8-4-4-4-12, so
        // the leading ffffffff is dropped. The activity again puts d in place of the first digit.
        assertEquals(listOf("d1234567-89ab-cdef-0123-456789abcdef", "01234567-89ab-cdef-0123-456789abcdef"), passedIds())
        // Fewer than 16 digits, not hex, or a zero low half: the unique id gives nothing.
        for (imei in listOf("490154203237518", "0123456789abcdeg", "0123456789abcdef0000000000000000")) {
            hostIds(imei, "0123456789abcdef")
            // The IMEI is given as the assertion message, so a failure names which of the three
            // inputs wrongly fell back.
            assertEquals(imei, androidIdForm, passedIds())
        }
        // Nothing on the host: a random UUID.
        hostIds(null, null)
        // Destructuring needs exactly the two logged ids, in activity, then service, order.
        val (fromActivity, fromService) = passedIds()
        val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        // Putting 0 back in place of the leading d lets the same lowercase UUID pattern check the
        // activity's form.
        assertTrue(fromActivity, fromActivity.startsWith("d") && uuid.matches("0" + fromActivity.substring(1)))
        assertTrue(fromService, uuid.matches(fromService))
    }

    @Test
    fun installApkOpensInstallerWithProviderUri() {
        val apk = File(app.filesDir, "update.apk").apply { writeText("apk") }
        // A file in filesDir maps to the files segment under the com.sylatro.craft.provider
        // authority, and installApk answers true.
        assertTrue(activity().installApk(apk.path))
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.sylatro.craft.provider/files/update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        // NEW_TASK lets the intent start from a context that is not an activity, and the read
        // grant lets the installer open the content URI.
        assertTrue(install.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        assertTrue(service().installApk(File(app.cacheDir, "update.apk").apply { writeText("apk") }.path))
        // From the service, a cacheDir file resolves to the cache segment instead.
        assertEquals("content://com.sylatro.craft.provider/cache/update.apk", shadowOf(app).nextStartedActivity.data.toString())
    }

    @Test
    fun installApkRefusesMissingFile() {
        val missing = File(app.filesDir, "missing.apk").path
        assertFalse(activity().installApk(missing))
        assertFalse(service().installApk(missing))
        // For a file that does not exist, neither call starts anything.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun gettersAnswerFromHost() {
        Settings.Secure.putString(app.contentResolver, "bluetooth_name", "Phone")
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.uuid_v2", "old-uuid").commit()
        val activity = activity()
        val service = service()

        // Only the field layout and s:35 are fixed; M, m and v may hold anything, but both
        // components must give the same string.
        assertTrue(Regex("M:.*,m:.*,v:.*,s:35").matches(activity.getOsVersion()))
        assertEquals(activity.getOsVersion(), service.getOsVersion())
        listOf(activity::getDeviceName, service::getDeviceName).forEach { assertEquals("Phone", it()) }
        listOf(activity::getInstaller, service::getInstaller).forEach { assertEquals("com.android.vending", it()) }
        listOf(activity::getOldUuid, service::getOldUuid).forEach { assertEquals("old-uuid", it()) }
        // The "abc" digests are the standard SHA-1 and MD5 test values, in lowercase hex.
        listOf(activity::sha1, service::sha1).forEach { assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", it("abc")) }
        listOf(activity::md5, service::md5).forEach { assertEquals("900150983cd24fb0d6963f7d28e17f72", it("abc")) }
    }

    @Test
    fun gettersAnswerEmptyWhereHostHasNothing() {
        val activity = activity()
        val service = service()
        // With no bluetooth_name, installer or stored uuid on the host, each getter answers ""
        // rather than null.
        listOf(activity::getDeviceName, activity::getInstaller, activity::getOldUuid,
            service::getDeviceName, service::getInstaller, service::getOldUuid).forEach { assertEquals("", it()) }
    }
}
