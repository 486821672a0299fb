/*
 * Hosts the Flutter UI and links it to a native library, the app's VPN service and device facts.
 * Initializing the class loads the "aox" library. onCreate opens the Flutter preferences file,
 * starts the native manager with the app's assets and sets up Facebook app events, and onDestroy
 * stops the manager. Starting the tunnel goes through VPN consent (startTunnel, then
 * onActivityResult) before start() launches the service, while stopping sends a command message.
 * Device IDs are tried in falling priority, put into UUID form by formatId and handed to native
 * code through passDeviceId.
 */
package com.sylatro.craft

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

class MainActivity: FlutterFragmentActivity() {

    /**
     * Set in onCreate. If getOldUuid runs earlier, the lateinit access throws and its catch
     * returns "".
     */
    private lateinit var prefs: SharedPreferences

    companion object {
        /**
         * Implemented in the aox library. It receives the final ID built in getDeviceIdCustom.
         */
        external fun passDeviceId(devId: String)

        /**
         * Companion init code runs when MainActivity is initialized, so the library is loaded
         * before onCreate calls startManager.
         */
        init {
            Log.i(Constants.AOX_PACKAGE, "MainActivity.init load aox library")
            // Load the shared library
            System.loadLibrary("aox")
        }
    }

    /**
     * Receives the app's AssetManager. It is paired with stopManager in onDestroy.
     */
    external fun startManager(am: AssetManager)
    external fun stopManager(): Int

    @RequiresApi(Build.VERSION_CODES.O)
    fun startTunnel(): Boolean {
        Log.i(Constants.AOX_PACKAGE, "MainActivity.startTunnel, called")
        // prepare returns a consent Intent while the user has not approved this app as a VPN, and
        // null once it has.
        val intentPrepare = android.net.VpnService.prepare(this)
        if (intentPrepare != null) {
            Log.d(Constants.AOX_PACKAGE, "MainActivity.startTunnel, vpn prepare")
            // Request code 0 is the value onActivityResult checks. Returning false means the
            // tunnel has not started; it starts later only if the user approves.
            startActivityForResult(intentPrepare, 0)
            return false
        } else {
            Log.d(Constants.AOX_PACKAGE, "MainActivity.startTunnel, vpn start")
            start()
        }
        return true
    }

    fun stopTunnnel(): Boolean {
        Log.i(Constants.AOX_PACKAGE, "MainActivity.stopTunnel, send stop command to vpn service")
        // The result reflects only that this call returned; the service's actual state is not
        // checked.
        VpnManager.sendMsg2Service(this, Constants.MSG_COMMAND, Constants.COMMAND_STOP)
        Log.i(Constants.AOX_PACKAGE, "MainActivity.stopTunnel, send stop command to vpn service ok")
        return true
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Log.i(Constants.AOX_PACKAGE, "MainActivity.configureFlutterEngine, Called")
        // Plugins are registered before callFlutterMethod sets up the channel.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        super.configureFlutterEngine(flutterEngine)
        callFlutterMethod()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(Constants.AOX_PACKAGE, "MainActivity.onCreate, Called")
        super.onCreate(savedInstanceState)

        prefs = this.applicationContext.getSharedPreferences(
            Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)

        // Runs on every onCreate, so a recreated activity starts the manager again after onDestroy
        // stopped it.
        startManager(assets)

        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id))
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(application)
        // Logged on each onCreate, including when the activity is recreated.
        AppEventsLogger.newLogger(this).logEvent("App Launched")
    }

    private fun callFlutterMethod() {
        try {
            // The channel is named after the package. The !! throws when no engine is attached,
            // and the catch below reports that instead of crashing.
            val channel = MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger!!, Constants.AOX_PACKAGE)
            channel.setMethodCallHandler { methodCall, result ->
                if (methodCall.method == "getFlavor"){
                    result.success(getFlavor())
                }else{
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            println("Error${e.printStackTrace()}")
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an approved consent request with code 0 starts the service. A denial leaves the
        // tunnel off and nothing is reported to Flutter.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            start()
        }
    }

    override fun onDestroy() {
        Log.i(Constants.AOX_PACKAGE, "MainActivity::onDestroy, called")
        try {
            // Native failures are swallowed so super.onDestroy still runs. The returned Int is
            // ignored.
            stopManager()
        } catch (ignore: Exception) {
        }
        super.onDestroy()
    }

    private fun start() {
        val intent = Intent(applicationContext, VpnService::class.java)
        // On API 26 and up a service started from here must use startForegroundService, and the
        // service must then call startForeground promptly. Both branches log under the same label.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            val ret = startForegroundService(intent)
            Log.d(Constants.AOX_PACKAGE, "MainActivity.start::startForegroundService = $ret")
        } else {
            val ret = startService(intent)
            Log.d(Constants.AOX_PACKAGE, "MainActivity.start::startForegroundService = $ret")
        }
    }

    /**
     * Turns an ID into lowercase UUID text, or "" when that fails. Dashes are removed and only the
     * last 32 characters are kept; the last 16 become the low 64 bits and anything before them the
     * high bits. Example: "00000000000000FF" gives "00000000-0000-0000-0000-0000000000ff", and a
     * dashed UUID comes back unchanged apart from case. Input shorter than 16 characters, non-hex
     * input or an all-zero low half gives "".
     */
    private fun formatId(id: String?): String {
        try {
            Log.d(Constants.AOX_PACKAGE, "MainActivity.formatId: id=${id}")
            if (id == null || id.isEmpty()) {
                return ""
            }
            var idStr = id.lowercase(Locale.getDefault()).replace("-", "")
            Log.d(Constants.AOX_PACKAGE, "MainActivity.formatId: idStr=${idStr}")
            // For a 40-character SHA-1 hex string, this keeps its last 32 characters.
            if (idStr.length > 32) {
                idStr = idStr.substring(idStr.length-32, idStr.length)
            }
            if (idStr.length > 16) {
                val hi = idStr.substring(0, idStr.length-16).toULong(16)
                val lo = idStr.substring(idStr.length-16, idStr.length).toULong(16)
                if (lo == 0uL) {
                    return ""
                }
                // toLong keeps the bit pattern, so halves above Long.MAX_VALUE become negative but
                // print back as the same hex.
                return UUID(hi.toLong(), lo.toLong()).toString().lowercase(Locale.getDefault())
            } else if (idStr.length == 16) {
                val lo = idStr.toULong(16)
                if (lo == 0uL) {
                    return ""
                }
                return UUID(0, lo.toLong()).toString().lowercase(Locale.getDefault())
            }
        } catch (e: Exception) {
            Log.d(Constants.AOX_PACKAGE, "MainActivity.formatId error: $e")
        }
        return ""
    }

    /**
     * Builds the ID sent to native code. An empty ID is replaced by a random UUID, then the first
     * character is swapped for "d", so "3f2a..." becomes "df2a...". This may happen inside the
     * OAID getter's callbacks rather than before this method returns.
     */
    fun getDeviceIdCustom() {
        fun callback(id:String) {
            var devid = id
            if (devid.isEmpty()) {
                devid = UUID.randomUUID().toString().lowercase()
                Log.w(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdCustom, devid can not be empty")
            }
            // substring(1, …) needs a non-empty string, which the check above ensures.
            val newDevId = "d${devid.substring(1, devid.length)}"
            passDeviceId(newDevId)
        }
        getDeviceIdV2(::callback)
    }

    /**
     * Tries sources in order: unique ID, then OAID, then Widevine and Android IDs, then a random
     * UUID. Only the first step is called directly; the later steps run from the OAID getter's
     * completion or error callbacks.
     */
    private fun getDeviceIdV2(callback: (String) -> Unit) {
        var devid = ""

        // 尝试获取IMEI或MEID（优先级最高）
        try {
            devid = formatId(DeviceID.getUniqueID(this))
            if (!TextUtils.isEmpty(devid)) {
                Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=imei, id=$devid")
                // Calling the callback here ends the method, so the OAID lookup is skipped.
                return callback(devid)
            }
        } catch (ignore: Exception) {}

        // 尝试获取OAID（次优先级）
        try {
            DeviceID.getOAID(this, object : IGetter {
                override fun onOAIDGetComplete(result: String) {
                    val oaid = formatId(result)
                    if (!TextUtils.isEmpty(oaid)) {
                        Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=oaid, id=$oaid")
                        callback(oaid)
                        return
                    }

                    tryOtherIds()
                }

                override fun onOAIDGetError(error: Exception) {
                    tryOtherIds()
                }

                fun tryOtherIds() {
                    // 回退：Widevine ID 与 Android ID
                    val widevineId = formatId(DeviceID.getWidevineID())
                    val androidId = formatId(DeviceID.getAndroidID(this@MainActivity))

                    // When both IDs exist, their concatenation is SHA-1 hashed to 40 hex
                    // characters. formatId then keeps the last 32, giving one UUID that depends on
                    // both IDs.
                    when {
                        !TextUtils.isEmpty(widevineId) && !TextUtils.isEmpty(androidId) -> {
                            // 优先使用SHA1(Widevine+Android)
                            val devid = formatId(sha1(widevineId + androidId))
                            Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=widevine+android, id=$devid")
                            callback(devid)
                        }
                        !TextUtils.isEmpty(widevineId) -> {
                            Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=widevine, id=$widevineId")
                            callback(widevineId)
                        }
                        !TextUtils.isEmpty(androidId) -> {
                            Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=android, id=$androidId")
                            callback(androidId)
                        }
                        else -> {
                            // 如果所有ID都无效，生成随机ID
                            devid = UUID.randomUUID().toString().lowercase(Locale.ROOT)
                            Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=random, id=$devid")
                            callback(devid)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // 如果异常，至少尝试生成随机ID
            devid = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=random, id=$devid")
            callback(devid)
        }
    }

    fun sha1(input: String): String {
        return hashString("SHA-1", input)
    }

    fun md5(input: String): String {
        return hashString("MD5", input)
    }

    /**
     * Digests the UTF-8 bytes of the input and writes two lowercase hex digits per byte. That
     * gives 40 characters for SHA-1 and 32 for MD5.
     */
    private fun hashString(type: String, input: String): String {
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())

        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun update(path: String): Boolean {
        return installApk(path)
    }

    /**
     * Returns false when the file is missing or no app handles the install intent. True only means
     * the installer screen was launched, not that installation finished.
     */
    fun installApk(path: String): Boolean {
        val file = File(path)
        if(!file.exists()) { return false }
        val promptInstall = Intent(Intent.ACTION_VIEW)
            .setDataAndType(
                uriFromFile(applicationContext, file),
                "application/vnd.android.package-archive"
            )
        // NEW_TASK is required because the activity is started from the application context.
        // READ_URI_PERMISSION lets the installer open the content URI.
        promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            applicationContext.startActivity(promptInstall)
            return true
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Log.e("TAG", "Error in opening the file!")
            return false
        } // if user doesn't have an app
    }

    fun uriFromFile(context: Context, file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context,
                Constants.AOX_PACKAGE + ".provider",
                file
            )
        } else {
            Uri.fromFile(file)
        }
    }

    fun getVersion(): String {
        return Build.VERSION.RELEASE
    }

    fun getSdk(): String {
        return Build.VERSION.SDK
    }

    fun getManufacturer(): String {
        return Build.MANUFACTURER
    }

    fun getModel(): String {
        return Build.MODEL
    }

    fun getDeviceName():String {
        return try {
            // Reads the "bluetooth_name" secure setting. Null, an empty value and a read failure
            // all return "".
            val name = Settings.Secure.getString(this.contentResolver, "bluetooth_name")
            if (name != null && name != "") name else ""
        } catch (exception: Exception) {
            ""
        }
    }

    fun getOsVersion(): String {
        // Example shape: "M:<manufacturer>,m:<model>,v:13,s:33" on an Android 13 device.
        return "M:${Build.MANUFACTURER},m:${Build.MODEL},v:${Build.VERSION.RELEASE},s:${Build.VERSION.SDK_INT}"
    }

    fun getInstaller():String {
          try {
                // When no installer is recorded (null) or the call throws, the method logs and
                // returns "".
                val name = packageManager.getInstallerPackageName(this.packageName)
                if (name != null) {
                    Log.i(Constants.AOX_PACKAGE, "MainActivity.getInstaller, installer package name $name")
                    return name
                }
          } catch (exception: Exception) {
          }
          Log.i(Constants.AOX_PACKAGE, "MainActivity.getInstaller, installer package name is empty")
          return ""
    }

    fun getOldUuid():String {
        return try {
            // The Flutter shared_preferences plugin stores keys in this file with the "flutter."
            // prefix, so this reads the value Dart saved as "uuid_v2".
            val name = prefs.getString("flutter.uuid_v2","")
            if (name != null && name != "") name else ""
        } catch (exception: Exception) {
            ""
        }
    }

    /**
     * A fixed value, and the only getter answered over the method channel.
     */
    fun getFlavor(): String {
        return "official"
    }

    /**
     * A fixed string, not read from the package manager or build info.
     */
    fun getAppId():String {
        return "com.sylatro.craft"
    }

    fun getAppVersion():String {
        return "5.4.0"
    }

    /**
     * Returns false whatever the build type.
     */
    fun getDebugMode(): Boolean {
        return false
    }

    fun getViewVersion(): String {
        return "3.10.0"
    }
}
