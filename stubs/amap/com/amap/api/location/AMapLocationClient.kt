// Stand-in for the map vendor's location SDK, which can't be had here: only the members that
// LocationProvider calls. It has no positioning engine, so a started client reports a failed fix
// and LocationProvider falls back to the system's last-known location. The app reaches it only
// when a real key is configured in the manifest.
package com.amap.api.location

import android.content.Context

class AMapLocationClient(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var listener: AMapLocationListener? = null
    private var started = false

    fun setLocationOption(option: AMapLocationClientOption) {}

    fun setLocationListener(l: AMapLocationListener) { listener = l }

    fun startLocation() {
        started = true
        listener?.onLocationChanged(AMapLocation().apply { errorCode = 1; errorInfo = "定位 SDK 替身：此处没有定位引擎" })
    }

    fun stopLocation() { started = false }

    fun onDestroy() { stopLocation(); listener = null }

    companion object {
        @JvmStatic fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {}
        @JvmStatic fun updatePrivacyAgree(context: Context, isAgree: Boolean) {}
    }
}

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation?)
}

class AMapLocation {
    var address: String? = null
    var province: String? = null
    var city: String? = null
    var district: String? = null
    var street: String? = null
    var poiName: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var accuracy: Float = 0f
    var locationType: Int = 0
    var time: Long = 0
    var errorCode: Int = 0
    var errorInfo: String? = null
}

class AMapLocationClientOption {
    enum class AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    var locationMode: AMapLocationMode = AMapLocationMode.Hight_Accuracy
    var isOnceLocation: Boolean = false
    var isOnceLocationLatest: Boolean = false
    var isNeedAddress: Boolean = true
    var isMockEnable: Boolean = false
    var isLocationCacheEnable: Boolean = true
    var httpTimeOut: Long = 30_000L
}
