/*
 * Runs the device VPN. onStartCommand builds a tun interface and hands its raw descriptor to the
 * native library loaded in the companion; on success the service posts a foreground notification
 * and reports STATE_STARTED through VpnManager. Stopping comes from onDestroy or from a
 * MSG_COMMAND/COMMAND_STOP broadcast caught by the private Receiver. Both paths end in stopVpn,
 * which reports STATE_STOPPED and stops the service. The native tunnelIsRunning flag is the shared
 * state that makes repeated starts and stops return early. The rest of the class gathers device
 * and build facts, derives a device ID that it passes to native code, hashes strings and opens an
 * APK installer.
 */
package com.sylatro.craft

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.content.res.AssetManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

class VpnService : android.net.VpnService() {
    /**
     * Returns 0 on success; startVpn treats any other value as failure and skips the notification
     * and the state message.
     */
    external fun startTunnel(am: AssetManager, tunFd: Int): Int
    external fun stopTunnel(): Int

    /**
     * Set in onCreate; reading it earlier throws, which getOldUuid catches and turns into an empty
     * result.
     */
    private lateinit var prefs: SharedPreferences

    companion object {
        init {
            // Runs once when the companion is first used, so every external function here and in
            // the instance has its library loaded before it is called.
            System.loadLibrary("aox")
        }
        external fun passDeviceId(devId: String)
        external fun tunnelIsRunning() : Boolean
    }

    /**
     * Assigned in onCreate and unregistered in onDestroy; the same instance must be used for both
     * calls.
     */
    private lateinit var receiver : Receiver 

    fun startVpn(tunFd: Int) {
        Log.i("com.sylatro.craft", "VpnService.startVpn, enter")
        // Guards against a second tunnel when onStartCommand or another caller reaches here while
        // one is already up.
        if (tunnelIsRunning()) {
            Log.i("com.sylatro.craft", "VpnService.startVpn,  vpn repeat start")
            return
        }

        val rc = startTunnel(assets, tunFd)
        if (rc != 0) {
            Log.e("com.sylatro.craft", "VpnService.startVpn, vpn start failed")
            return
        }

        // Calls startForeground, so the service becomes foreground only after the native tunnel
        // has started successfully.
        showNotification()
        Log.i("com.sylatro.craft", "VpnService.startVpn, send start state to tile service")
        VpnManager.sendIntMsg2UI(this, Constants.EVENT_STATES, Constants.STATE_STARTED)
    }

    private fun stopVpn() {
        Log.i("com.sylatro.craft", "VpnService.stopVpn, called")
        if (!tunnelIsRunning()) {
            Log.i("com.sylatro.craft", "VpnService.stopVpn, vpn repeat stop")
            return
        }

        // A native failure while stopping is printed but does not block the stopped-state message
        // or stopSelf.
        try {
            stopTunnel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.i("com.sylatro.craft", "VpnService.stopVpn, send stopped state to tile service")
        VpnManager.sendIntMsg2UI(this, Constants.EVENT_STATES, Constants.STATE_STOPPED)
        stopSelf()
    }

    override fun onCreate() {
        Log.i("com.sylatro.craft", "VpnService.onCreate, called")
        super.onCreate()
        // The request carries NOT_VPN, so the callback follows the underlying physical network
        // rather than this VPN; any failure to register only loses those log lines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // The first use of connectivity here triggers its lazy lookup, which needs the
                // context attached by this point.
                connectivity.requestNetwork(defaultNetworkRequest, defaultNetworkCallback)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        prefs = applicationContext.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
        Log.i("com.sylatro.craft", "VpnService.onCreate, register receiver")
        receiver = Receiver(this)
        val intentFilter = IntentFilter(Constants.BROADCAST_ACTION_SERVICE)
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(Intent.ACTION_USER_PRESENT)
        // Both branches register the receiver as not exported, so only broadcasts from this app
        // reach it; below Android 13 ContextCompat supplies the flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        }
    }

    override fun onDestroy() {
        Log.i("com.sylatro.craft", "VpnService.onDestory")
        try {
            // Unregistering first means no stop command can arrive from Receiver while teardown is
            // under way.
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            Log.d("com.sylatro.craft", e.toString())
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                connectivity.unregisterNetworkCallback(defaultNetworkCallback)
            } catch (e: Exception) {
            }
        }
        // Stops the tunnel when the service dies by any route; if the tunnel is already down,
        // stopVpn just logs and returns.
        stopVpn()
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.d("com.sylatro.craft", "VpnService.onRevoke")
        super.onRevoke()
    }

    override fun onLowMemory() {
        Log.d("com.sylatro.craft", "VpnService.onLowMemory")
        super.onLowMemory()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("com.sylatro.craft", "VpnService.onStartCommand")
        // START_STICKY lets the system restart the service, and this check keeps such a restart
        // from building a second tun device.
        if (tunnelIsRunning()) {
            Log.i("com.sylatro.craft", "VpnService.onStartCommand, tun device has already been created")
            return START_STICKY
        }

        // 创建tun设备
        val builder: Builder = Builder()
            .setSession("aoxvpn")
            .setMtu(1500)
            .addAddress("10.255.0.1", 30)
            .addDnsServer("1.1.1.1")
            .addRoute("0.0.0.0", 0)
        // Returns null when the app has no VPN permission, which leaves the tunnel unstarted but
        // still returns START_STICKY.
        val vpnInterface = builder.establish()
        if (vpnInterface != null) {
            // detachFd hands ownership of the descriptor to native code; the ParcelFileDescriptor
            // no longer closes it.
            val fd = vpnInterface.detachFd()
            Log.i("com.sylatro.craft", "aox create tun device success and call startTunnel")
            startVpn(fd)
        } else {
            Log.i("com.sylatro.craft", "aox create tun device failed")
        }
        return START_STICKY
    }

    // 保护socket，防止流量再次进入tun设备
    fun protectFd(fd: Int): Boolean {
        // Returns false and logs when protect fails; callers receive the same boolean.
        val result = protect(fd)
        if (!result) {
            Log.i("com.sylatro.craft", "VpnService.protectFd, protect fd failed")
            return false
        }
        return true
    }

    // 显示通知栏
    fun showNotification() {
        val intent = Intent(this, MainActivity::class.java)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        // The immutable flag is added from Android M upward; FLAG_UPDATE_CURRENT refreshes extras
        // on an existing PendingIntent with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        val pendingIntent = PendingIntent.getActivity(this, 1, intent, flags)
        var notificationChannelId = "" // 通知频道id
        // android 8.0以上需要特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below Android O the empty id is passed to the builder, which has no channels to
            // apply it to there.
            notificationChannelId = createNotificationChannel()
        }
        //通知栏的布局
        val notification = NotificationCompat.Builder(this,notificationChannelId)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(resources.getString(R.string.title)+": "+resources.getString(R.string.notify))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .build()
        // From Android 14 startForeground must name a foreground service type; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification)
        } else {
            startForeground(1, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val notificationChannelId = "AOX_CHANNEL"
        val channelName = "Aox Background Service"
        val chan = NotificationChannel(notificationChannelId,
            channelName, NotificationManager.IMPORTANCE_HIGH)
        chan.lightColor = Color.DKGRAY
        chan.importance = NotificationManager.IMPORTANCE_NONE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        // Creating a channel with an id that already exists does not add a second channel, so
        // repeated calls from showNotification are harmless.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(chan)
        return notificationChannelId
    }

    /**
     * Lazy so that getSystemService runs only after the base context exists, not during
     * construction.
     */
    private val connectivity by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    @get:RequiresApi(Build.VERSION_CODES.P) private val defaultNetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
    }
    @get:RequiresApi(Build.VERSION_CODES.P)
    private val defaultNetworkCallback by lazy { DefaultNetworkCallback() }

    /**
     * Turns an ID into UUID form from its hex digits: lowercase, dashes removed, only the last 32
     * characters kept. "123e4567-e89b-12d3-a456-426614174000" becomes 32 hex digits; the first 16
     * form the high bits and the last 16 the low bits, which gives the same UUID back. A 16-digit
     * "0123456789abcdef" becomes "00000000-0000-0000-0123-456789abcdef". Fewer than 16 digits, any
     * non-hex character (the parse throws and is caught), or all-zero low bits yield "".
     */
    private fun formatId(id: String?): String{
        try {
            Log.d("com.sylatro.craft", "MainActivity.formatId: id=$id")
            if (id == null || TextUtils.isEmpty(id)) {
                return ""
            }
            var idStr = id.lowercase(Locale.getDefault()).replace("-", "")
            Log.d("com.sylatro.craft", "MainActivity.formatId: idStr=$idStr")
            if (idStr.length > 32) {
                idStr = idStr.substring(idStr.length-32, idStr.length)
            }
            if (idStr.length > 16) {
                // With 17 to 32 digits the high part holds 1 to 16 digits, so it always fits an
                // unsigned 64-bit value; toLong keeps the bit pattern.
                val mostSigBits = idStr.substring(0, idStr.length-16).toULong(16).toLong()
                val leastSigBits = idStr.substring(idStr.length-16, idStr.length).toULong(16).toLong()
                if (leastSigBits != 0L) {
                    return UUID(mostSigBits, leastSigBits).toString().lowercase(Locale.getDefault())
                }
            } else if (idStr.length == 16) {
                val leastSigBits = idStr.toULong(16).toLong()
                if (leastSigBits != 0L) {
                    return UUID(0, leastSigBits).toString().lowercase(Locale.getDefault())
                }
            }
        } catch (e: Exception) {
            Log.d("com.sylatro.craft", "MainActivity.formatId error: $e")
        }
        return ""
    }

    fun getDeviceIdCustom() {
        // Hands the chosen ID to native code, either at once or later from the IGetter callback.
        getDeviceIdV2 { devId -> passDeviceId(devId) }
    }

    /**
     * Tries sources in order: the unique ID, then OAID (asynchronous), then Widevine and Android
     * IDs, then a random UUID. Each source is passed through formatId, so an empty result moves on
     * to the next source.
     */
    private fun getDeviceIdV2(callback: (String) -> Unit) {
        try {
            val imei = formatId(DeviceID.getUniqueID(this))
            if (!TextUtils.isEmpty(imei)) {
                Log.d("com.sylatro.craft", "MainActivity.getDeviceIdV2: type=imei, id=$imei")
                callback(imei)
                return
            }
        } catch (e: Exception) {
        }
        try {
            DeviceID.getOAID(this, object : IGetter {
                override fun onOAIDGetComplete(result: String) {
                    val oaid = formatId(result)
                    if (!TextUtils.isEmpty(oaid)) {
                        Log.d("com.sylatro.craft", "MainActivity.getDeviceIdV2: type=oaid, id=$oaid")
                        callback(oaid)
                        return
                    }
                    tryOtherIds()
                }
                override fun onOAIDGetError(error: Exception) {
                    tryOtherIds()
                }
                fun tryOtherIds() {
                    var id: String
                    val widevineId = formatId(DeviceID.getWidevineID())
                    val androidId = formatId(DeviceID.getAndroidID(this@VpnService))
                    if (!TextUtils.isEmpty(widevineId) && !TextUtils.isEmpty(androidId)) {
                        // The SHA-1 hex has 40 digits; formatId keeps the last 32 and turns them
                        // into a UUID string.
                        id = formatId(sha1(widevineId + androidId))
                        Log.d("com.sylatro.craft", "MainActivity.getDeviceIdV2: type=widevine+android, id=$id")
                        callback(id)
                    } else if (!TextUtils.isEmpty(widevineId)) {
                        id = widevineId
                        Log.d("com.sylatro.craft", "MainActivity.getDeviceIdV2: type=widevine, id=$id")
                        callback(id)
                    } else if (!TextUtils.isEmpty(androidId)) {
                        id = androidId
                        Log.d("com.sylatro.craft", "MainActivity.getDeviceIdV2: type=android, id=$id")
                        callback(id)
                    } else {
                        id = UUID.randomUUID().toString().lowercase()
                        Log.d("com.sylatro.craft", "MainActivity.getDeviceIdV2: type=random, id=$id")
                        callback(id)
                    }
                }
            })
        } catch (e: Exception) {
            // Used when DeviceID.getOAID itself throws, so the caller still receives an ID.
            val id = UUID.randomUUID().toString().lowercase()
            Log.d("com.sylatro.craft", "MainActivity.getDeviceIdV2: type=random, id=$id")
            callback(id)
        }
    }

    fun sha1(input: String) = hashString("SHA-1", input)
    fun md5(input: String) = hashString("MD5", input)
    private fun hashString(type: String, input: String): String {
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits; negative bytes are shown unsigned, so SHA-1
        // yields 40 characters and MD5 yields 32.
        return bytes.joinToString("") {
            "%02x".format(it)
        }
    }

    private fun update(path: String): Boolean {
        return installApk(path)
    }

    /**
     * Returns false if the file is missing or no activity handles the install intent. NEW_TASK is
     * needed because a service context starts the activity, and the read grant lets the installer
     * open the content URI.
     */
    fun installApk(path: String): Boolean {
        val file = File(path)
        if (file.exists()) {
            val intent = Intent(Intent.ACTION_VIEW)
            val context = this.applicationContext
            intent.setDataAndType(uriFromFile(context, file), "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                context.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Log.e("TAG", "Error in opening the file!")
            }
        }
        return false
    }

    fun uriFromFile(context: Context, file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context,
                "com.sylatro.craft.provider",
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

    fun getSdkInt(): Int {
        return Build.VERSION.SDK_INT
    }

    fun getManufacturer(): String {
        return Build.MANUFACTURER
    }

    fun getModel(): String {
        return Build.MODEL
    }

    fun getDeviceName(): String {
        try {
            // Reads the Bluetooth device name from secure settings; a null or empty value or any
            // exception gives "".
            val deviceName = Settings.Secure.getString(contentResolver, "bluetooth_name")
            if (deviceName != null && deviceName != "") {
                return deviceName
            }
        } catch (e: Exception) {
            // ignore
        }
        return ""
    }

    fun getOsVersion(): String {
        // Packs the build facts into one string, "M:<manufacturer>,m:<model>,v:<release>,s:<sdk
        // int>".
        return "M:${Build.MANUFACTURER},m:${Build.MODEL},v:${Build.VERSION.RELEASE},s:${Build.VERSION.SDK_INT}"
    }

    fun getInstaller(): String {
        try {
            // Null when the installing package is unknown, for example after a sideload; that case
            // and any exception give "".
            val name = packageManager.getInstallerPackageName(packageName)
            if (name != null) {
                Log.i("com.sylatro.craft", "MainActivity.getInstaller, installer package name $name")
                return name
            }
        } catch (e: Exception) {
            // ignore
        }
        Log.i("com.sylatro.craft", "MainActivity.getInstaller, installer package name is empty")
        return ""
    }

    fun getAppId(): String {
        return "com.sylatro.craft"
    }

    fun getDebugMode(): Boolean {
        return false
    }

    fun getFlavor(): String {
        return "official"
    }

    fun getAppVersion(): String {
        return "5.4.0"
    }

    fun getViewVersion(): String {
        return "3.10.0"
    }

    fun getOldUuid(): String {
        try {
            // Returns "" if the key is absent, empty, or prefs has not yet been set.
            val ret = prefs.getString("flutter.uuid_v2", "")
            if (ret != null && ret != "") {
                return ret
            }
        } catch (e: Exception) {
            // ignore
        }
        return ""
    }

    fun stopTunnnel(): Boolean {
        Log.i("com.sylatro.craft", "MainActivity.stopTunnel, send stop command to vpn service")
        // Sends the same MSG_COMMAND/COMMAND_STOP pair that Receiver acts on; it returns true
        // whether or not a tunnel was running.
        VpnManager.sendMsg2Service(this, Constants.MSG_COMMAND, Constants.COMMAND_STOP)
        Log.i("com.sylatro.craft", "MainActivity.stopTunnel, send stop command to vpn service ok")
        return true
    }

    /**
     * Holds the service so a stop command can reach its private stopVpn.
     */
    private class Receiver(var service: VpnService): BroadcastReceiver()  {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            Log.d("com.sylatro.craft", "VpnService.Receiver.onReceive")
            // A missing intent or extra gives null or 0, neither of which matches MSG_COMMAND, so
            // such broadcasts fall through to the action check.
            val key = intent?.getIntExtra("key", 0)
            if (key == Constants.MSG_COMMAND) {
                when (intent?.getIntExtra("value", 0)) {
                    Constants.COMMAND_RELOAD -> Log.i("com.sylatro.craft", "VpnService.Receiver.onReceive, unexpected reload command")
                    Constants.COMMAND_STOP -> {
                        Log.i("com.sylatro.craft", "VpnService.Receiver.onReceive, recv stop vpn command")
                        service.stopVpn()
                    }
                    // A command broadcast without a value reads as 0 and is ignored.
                    0 ->  {}
                }
            }
            // Checked separately from the command extras; screen events are only logged, and
            // ACTION_USER_PRESENT, though registered, has no branch.
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> Log.d("com.sylatro.craft", "SCREEN_ON, start querying stats")
                Intent.ACTION_SCREEN_OFF -> Log.d("com.sylatro.craft", "SCREEN_OFF, stop querying stats")
            }
        }
    }
}
