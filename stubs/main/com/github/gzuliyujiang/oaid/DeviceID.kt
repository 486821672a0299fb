// Stand-in for the OAID library's DeviceID (the library is not served here): it reads the device
// identifiers that the host has. No vendor OAID service exists on this host.
package com.github.gzuliyujiang.oaid

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaDrm
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.UUID

object DeviceID {
    private val WIDEVINE_UUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)

    /** IMEI, else MEID, where the app may read the phone state; else "". */
    fun getUniqueID(context: Context): String {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return ""
        }
        return try {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephony.imei.takeUnless { it.isNullOrEmpty() } ?: telephony.meid ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getOAID(context: Context, getter: IGetter) {
        getter.onOAIDGetError(UnsupportedOperationException("no OAID service on ${context.packageName}'s host"))
    }

    /** Widevine's device unique id in hex, "" where the host has none. */
    fun getWidevineID(): String {
        return try {
            val drm = MediaDrm(WIDEVINE_UUID)
            try {
                drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID).joinToString("") { "%02x".format(it) }
            } finally {
                drm.close()
            }
        } catch (e: Exception) {
            ""
        }
    }

    fun getAndroidID(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
