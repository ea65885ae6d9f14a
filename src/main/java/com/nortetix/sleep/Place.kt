/*
 * Keeps the last known coordinates and city in shared preferences and reports them to the server.
 * It also provides a Compose hook that requests coarse location permission at most once per run.
 * sync() takes a cached fix from the network provider, falling back to GPS, saves it and sends it
 * to User.setLocation together with the stored city.
 */
package com.nortetix.sleep

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** 位置与同步 */
object Place {
    /**
     * The preferences are fetched again on every access, so Session.app must be initialized before
     * any of these properties is used.
     */
    private val sp get() = Session.app.getSharedPreferences("jy", Context.MODE_PRIVATE)
    var lng: String
        get() = sp.getString("lng", "") ?: ""
        set(v) { sp.edit().putString("lng", v).apply() }
    var lat: String
        get() = sp.getString("lat", "") ?: ""
        set(v) { sp.edit().putString("lat", v).apply() }
    var city: String
        get() = sp.getString("city", "") ?: ""
        set(v) { sp.edit().putString("city", v).apply() }
    /** 本次运行是否已请求过定位权限 */
    var asked = false

    /** 取最近一次定位并提交服务器（User.setLocation） */
    @SuppressLint("MissingPermission")
    fun sync() {
        // Returns silently when the location service is unavailable.
        val lm = Session.app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // runCatching absorbs a SecurityException when permission is missing, so control falls
        // through to GPS and then to null.
        val last: Location? = runCatching { lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
            ?: runCatching { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
        last ?: return
        // city is never updated here, so whatever value is already stored is sent, and province is
        // always empty.
        lng = last.longitude.toString(); lat = last.latitude.toString()
        // Network or server failures are swallowed, while the coordinates stay saved locally.
        runCatching { Api.get("User.setLocation", mapOf("lng" to lng, "lat" to lat, "city" to city, "province" to "")) }
    }
}

/** 依赖定位的页面首次需要位置时调用：未授权且本次运行未问过时请求定位权限，授权后执行 onGranted。 */
@Composable
internal fun rememberLocationAsk(onGranted: () -> Unit): () -> Unit {
    val context = LocalContext.current
    // The callback runs onGranted only when permission is granted; a denial does nothing.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok -> if (ok) onGranted() }
    return {
        // When permission is already granted, or was already requested this run, the returned
        // lambda does nothing and onGranted is not called.
        if (!Place.asked && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The flag is set before launching, so repeated calls while the dialog is open do not
            // launch it again.
            Place.asked = true
            perm.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }
}
