/*
 * Resolves the device position as a LocResult, trying a one-shot AMap SDK fix first and falling
 * back to the system's newest last-known fix. locate checks permission, runs locateByAmap under a
 * 15 s timeout, then lastKnown, and passes any result with coordinates through withAddressFallback
 * so that a missing address is filled by the system Geocoder. The permission, switch,
 * settings-screen and key helpers keep no state and can be called on their own before locate.
 * Failures come back as a LocResult with source "FAILED" rather than as exceptions.
 */
package com.velrevio.field.app.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 定位服务。
 * 优先高德（含逆地理编码得到地址文字）；高德失败时降级系统上次位置，并用系统 Geocoder 补地址。
 */
object LocationProvider {

    /** 高德定位超时，15s。 */
    private const val TIMEOUT_MS = 15_000L

    /**
     * Either fine or coarse permission is enough, so a coarse-only grant still passes and fixes
     * may be approximate.
     */
    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** 系统定位总开关是否打开。 */
    fun isLocationEnabled(ctx: Context): Boolean = try {
        // On API 28+ the single master switch is read; on older versions location counts as on if
        // the GPS or the network provider is enabled, and any exception, such as a missing
        // service, gives false.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (Build.VERSION.SDK_INT >= 28) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (e: Exception) {
        false
    }

    fun openLocationSettings(ctx: Context) {
        // NEW_TASK lets a non-Activity context start the screen; runCatching drops failures such
        // as no activity handling the intent.
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /** 应用详情页（打开后可去"权限"管理开定位权限）。 */
    fun openAppPermissionSettings(ctx: Context) {
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", ctx.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /** 高德 Key 是否已配置（meta-data 中非空且不是占位值）。 */
    fun amapKeyConfigured(ctx: Context): Boolean = try {
        val ai = ctx.packageManager.getApplicationInfo(
            ctx.packageName,
            PackageManager.GET_META_DATA,
        )
        // Missing meta-data or a missing key becomes an empty string, which counts as not
        // configured, as does a key containing "PLACEHOLDER".
        val key = ai.metaData?.getString("com.amap.api.v2.apikey") ?: ""
        key.isNotBlank() && !key.contains("PLACEHOLDER")
    } catch (e: Exception) {
        false
    }

    /**
     * 主入口：返回带坐标的 LocResult，或 source 为 "FAILED" 的失败 LocResult。
     * preferAmap=true 先走高德（带地址）；false 直接走系统上次位置。
     */
    suspend fun locate(ctx: Context, preferAmap: Boolean = true): LocResult = withContext(Dispatchers.IO) {
        // Permission is checked before any provider is touched; error code 12 marks this case.
        if (!hasPermission(ctx)) {
            return@withContext LocResult(
                source = "FAILED",
                errorCode = 12,
                error = "未授予定位权限，请到系统设置开启",
            )
        }
        // 1. 高德优先；高德失败不立刻返回，先留作最后兜底
        var lastError: LocResult? = null
        // AMap is skipped when preferAmap is false or no key is set. After 15 s withTimeoutOrNull
        // returns null and cancels locateByAmap, which releases the client through
        // invokeOnCancellation, and lastError stays null.
        if (preferAmap && amapKeyConfigured(ctx)) {
            val amapResult = withTimeoutOrNull(TIMEOUT_MS) { locateByAmap(ctx) }
            if (amapResult != null && amapResult.hasCoordinate) return@withContext withAddressFallback(ctx, amapResult)
            // An AMap failure is kept rather than returned, so its own code and message are
            // reported if the system fallback also yields nothing.
            lastError = amapResult
        }
        // 2. 系统 last-known 兜底
        val lastKnown = lastKnown(ctx)
        // Without a usable last-known fix the result is lastError if AMap failed, or else a
        // generic timeout result with code 0.
        if (lastKnown != null && lastKnown.hasCoordinate) return@withContext withAddressFallback(ctx, lastKnown)
        // 3. 彻底失败：返回高德原始错误，无则通用超时提示
        lastError ?: LocResult(source = "FAILED", errorCode = 0, error = "定位超时，请稍后重试")
    }

    /** 若结果有坐标但无地址文字，用系统 Geocoder 补一层地址。 */
    private fun withAddressFallback(ctx: Context, r: LocResult): LocResult {
        // A result that already has an address, or has no coordinates, is returned unchanged; the
        // !! below rely on hasCoordinate having been true.
        if (!r.address.isNullOrBlank() || !r.hasCoordinate) return r
        val addr = systemGeocode(ctx, r.latitude!!, r.longitude!!)
        return if (addr.isNullOrBlank()) r else r.copy(address = addr)
    }

    /**
     * 系统 Geocoder 反查地址，按国家/省/市/区/街道/门牌拼接。
     * `Geocoder.isPresent()` 为假（无 backend）或出现异常时返回 null。
     */
    private fun systemGeocode(ctx: Context, lat: Double, lng: Double): String? = try {
        // The synchronous lookup may block, which is acceptable because locate runs on
        // Dispatchers.IO. Trimmed parts are joined without separators, e.g. "中国", "广东省", "深圳市" and
        // nulls give "中国广东省深圳市".
        if (!Geocoder.isPresent()) {
            null
        } else {
            @Suppress("DEPRECATION")
            val list = Geocoder(ctx, Locale.CHINA).getFromLocation(lat, lng, 1)
            list?.firstOrNull()?.let { a ->
                listOf(a.countryName, a.adminArea, a.locality, a.subLocality, a.thoroughfare, a.subThoroughfare)
                    .mapNotNull { it?.trim().orEmpty().ifEmpty { null } }
                    .joinToString("").ifBlank { null }
            }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * 高德 SDK 给出的地址字段可能是 "[]" 或空白；过滤掉这些噪声。
     * 优先用 getAddress()（SDK 已拼好），为空时按 province/city/district/street/poiName 顺序拼接。
     */
    private fun normalizeAddress(loc: AMapLocation): String? {
        // A non-blank SDK address is used as is; otherwise the components are joined, "[]" and
        // empty parts are dropped, and an all-empty join gives null.
        val raw = loc.address?.trim().orEmpty()
        if (raw.isNotEmpty()) return raw
        return listOf(loc.province, loc.city, loc.district, loc.street, loc.poiName)
            .mapNotNull { it?.trim() }
            .filter { it.isNotEmpty() && it != "[]" }
            .joinToString("")
            .ifBlank { null }
    }

    /**
     * Turns the callback-based AMap client into a suspend call that resumes once with a LocResult;
     * the privacy calls run before the client is constructed.
     */
    private suspend fun locateByAmap(ctx: Context): LocResult =
        suspendCancellableCoroutine { cont ->
            var client: AMapLocationClient? = null
            try {
                AMapLocationClient.updatePrivacyShow(ctx, true, true)
                AMapLocationClient.updatePrivacyAgree(ctx, true)
                // The application context is passed so the client holds no reference to an
                // Activity.
                val c = AMapLocationClient(ctx.applicationContext)
                client = c
                val option = AMapLocationClientOption().apply {
                    locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                    isOnceLocation = true              // 单次定位：拿到一个点就回调并自动停
                    isOnceLocationLatest = true        // 单次定位取最近的定位结果
                    isNeedAddress = true               // 要地址文字
                    isMockEnable = false
                    isLocationCacheEnable = false      // 要实时位置，不读旧缓存
                    // The SDK's network timeout equals the outer 15 s timeout in locate.
                    httpTimeOut = TIMEOUT_MS
                }
                c.setLocationOption(option)
                // A zero errorCode becomes a success; a fix time of 0 or less is replaced by the
                // current time, and a missing errorInfo by a message carrying the code.
                c.setLocationListener { loc: AMapLocation? ->
                    val r = when {
                        loc == null ->
                            LocResult(source = "FAILED", errorCode = -1, error = "定位返回为空")
                        loc.errorCode == 0 ->
                            LocResult(
                                latitude = loc.latitude,
                                longitude = loc.longitude,
                                address = normalizeAddress(loc),
                                accuracy = loc.accuracy.toDouble(),
                                source = mapSource(loc.locationType),
                                locatedAt = if (loc.time > 0) loc.time else System.currentTimeMillis(),
                                errorCode = 0,
                            )
                        else ->
                            LocResult(
                                source = "FAILED",
                                errorCode = loc.errorCode,
                                error = loc.errorInfo ?: "定位失败(${loc.errorCode})",
                            )
                    }
                    // The client is stopped and destroyed before resuming; the isActive check
                    // keeps a late callback from resuming a cancelled or already resumed
                    // continuation.
                    runCatching { client?.stopLocation() }
                    runCatching { client?.onDestroy() }
                    if (cont.isActive) cont.resume(r)
                }
                c.startLocation()
                // Cancellation, including the timeout in locate, also stops and destroys the
                // client.
                cont.invokeOnCancellation {
                    runCatching { client?.stopLocation() }
                    runCatching { client?.onDestroy() }
                }
            } catch (e: Exception) {
                // Setup exceptions are reported as code -2 with the exception message or a default
                // text.
                runCatching { client?.onDestroy() }
                if (cont.isActive) cont.resume(
                    LocResult(
                        source = "FAILED",
                        errorCode = -2, // 客户端异常
                        error = e.message ?: "定位初始化失败",
                    ),
                )
            }
        }

    /** 高德 locationType 映射为来源：1 为 GPS，2/4/7 视作缓存位置，其余为网络定位。 */
    private fun mapSource(locationType: Int): String = when (locationType) {
        // For example type 1 gives "GPS", 4 gives "LAST_KNOWN" and 5 gives "NETWORK".
        1 -> "GPS"
        2, 4, 7 -> "LAST_KNOWN"
        else -> "NETWORK"
    }

    /**
     * 系统定位 last-known 兜底：取 GPS/NETWORK/PASSIVE 三层中**时间最近**的坐标。
     * 不发起新的定位请求；无可用位置或位置超过 30 分钟时返回 null。
     */
    private fun lastKnown(ctx: Context): LocResult? {
        if (!hasPermission(ctx)) return null
        return try {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val candidates = listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER,
            ).mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
            // The newest fix by time wins, and no candidates gives null. A fix taken 31 minutes
            // ago is 1,860,000 ms old, which exceeds 1,800,000, so it also gives null.
            val newest = candidates.maxByOrNull { it.time } ?: return null
            // 超过 30 分钟的 last-known 不再使用
            if (System.currentTimeMillis() - newest.time > 30 * 60 * 1000L) return null
            // error carries an informational note even though errorCode is 0, so success is judged
            // by coordinates and code, not by error being null.
            LocResult(
                latitude = newest.latitude,
                longitude = newest.longitude,
                address = null,                       // 地址由 withAddressFallback 补
                accuracy = if (newest.hasAccuracy()) newest.accuracy.toDouble() else null,
                source = "LAST_KNOWN",
                locatedAt = newest.time,
                errorCode = 0,
                error = "使用系统上次位置",
            )
        } catch (e: Exception) {
            // Any exception gives null, so locate falls through to its final failure result.
            null
        }
    }
}
