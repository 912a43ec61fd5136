/*
 * Wraps the field-log server API in suspend calls that turn every failure into ApiException, and
 * builds, submits and flushes local drafts. Submitting a draft uploads its local photos, fills a
 * missing address by reverse geocoding, creates the log and then deletes the local photo files.
 * flushDrafts repeats that for each stored draft that has coordinates and removes a draft from
 * DraftStore only after it succeeds. Log reads pass through fixPhotoUrls, and shared formatters
 * stamp new drafts.
 */
package com.velrevio.field.app.data

import android.content.Context
import android.os.Build
import com.velrevio.field.app.location.LocResult
import com.velrevio.field.app.location.LocationProvider
import com.velrevio.field.app.util.ImageUtils
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 数据仓库：封装网络调用（统一异常语义）、草稿提交（先传图后建日志）、本地图片压缩。
 */
object Repo {

    /**
     * Every failure leaves here as ApiException. A non-OK reply keeps the server's code.
     * IOException becomes -1 and any other exception becomes -2. Cancellation is rethrown as is.
     * A successful reply with no data returns null.
     */
    private suspend fun <T> call(block: suspend () -> ApiResp<T>): T? {
        try {
            val r = block()
            if (!r.isOk) throw ApiException(r.code, r.msg ?: "请求失败")
            return r.data
        } catch (e: ApiException) {
            // ApiException has to be caught before the general Exception branch, or the catch-all
            // below would rewrap it as code -2.
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            throw ApiException(-1, "网络不可用，请检查网络后重试")
        } catch (e: Exception) {
            throw ApiException(-2, e.message ?: "请求异常")
        }
    }

    // ===== 基础能力 =====
    suspend fun login(username: String, password: String): LoginData? =
        call { ApiClient.api.login(LoginReq(username, password)) }

    suspend fun me(): EmployeeData? = call { ApiClient.api.me() }

    suspend fun logout() {
        // runCatching swallows every exception and the reply is never passed through call(), so
        // logout never fails for the caller, even on a non-OK reply.
        runCatching { ApiClient.api.logout() }
    }

    suspend fun reverseGeo(longitude: Double, latitude: Double): GeoData? =
        call { ApiClient.api.reverseGeo(longitude, latitude) }

    /** 上传一张图片 */
    suspend fun uploadImage(ctx: Context, file: File): UploadData? {
        // The form field "file" and the JPEG media type are sent for every file, whatever its
        // extension.
        val part = MultipartBody.Part.createFormData(
            "file", file.name,
            file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        )
        return call { ApiClient.api.uploadImage(part) }
    }

    /**
     * 提交草稿：逐张上传未上传的图片 → 拿坐标与地址 → 调用创建日志接口。
     * 任一环节失败抛 ApiException。
     */
    suspend fun submitDraft(ctx: Context, draft: Draft): FieldLogVO {
        // 先上传图片（已上传的复用 URL）
        val urls = ArrayList<String>(draft.uploadedUrls)
        // Previously uploaded URLs go into the list first, and new uploads are appended after
        // them; paths whose file no longer exists are skipped without error.
        draft.localPhotos.filter { it !in draft.uploadedUrls }.forEach { path ->
            val f = File(path)
            if (f.exists()) {
                // A successful reply with no data counts as a failure (-3), but data whose url is
                // null is skipped silently.
                val up = uploadImage(ctx, f) ?: throw ApiException(-3, "照片上传失败，请稍后再试")
                up.url?.let { urls.add(it) }
            }
        }
        // If every local file is missing and nothing was uploaded before, submission stops here
        // with 400.
        if (urls.isEmpty()) throw ApiException(400, "请至少上传一张现场照片")

        val lon = draft.longitude
        val lat = draft.latitude
        var address = draft.address
        // 没有地址但有坐标时，按坐标反查地址
        if (address.isBlank() && lon != null && lat != null) {
            // A reverseGeo failure propagates and aborts the submission; a blank result leaves the
            // address blank, and it is sent as null.
            val geo = reverseGeo(lon, lat)
            if (!geo?.address.isNullOrBlank()) address = geo?.address ?: ""
        }

        // A blank phone or address is sent as null, the coordinate system is always "GCJ02", and
        // the device text reads like "MANUFACTURER MODEL / Android RELEASE".
        val req = CreateLogReq(
            draft.clientLogId, draft.workTime,
            draft.companyName.trim(), draft.contactName.trim(),
            draft.companyBusiness.trim(), draft.contactPhone.trim().takeIf { it.isNotBlank() },
            draft.workDone.trim(), draft.nextAction.trim(),
            address.takeIf { it.isNotBlank() },
            lon, lat, "GCJ02",
            draft.locationSource, draft.locationAccuracy,
            draft.locationTime, urls,
            "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}"
        )
        // The URLs gathered here are not stored back into the draft, so a failure at this step
        // means a retry uploads the photos again.
        val vo = call { ApiClient.api.createLog(req) } ?: throw ApiException(500, "提交失败，请稍后重试")
        // 提交成功后清理本地图片
        draft.localPhotos.forEach { runCatching { File(it).delete() } }
        return vo
    }

    /** 把带坐标的待上传草稿逐条提交，返回成功条数 */
    suspend fun flushDrafts(ctx: Context): Int {
        var ok = 0
        for (d in DraftStore.list(ctx)) {
            // Drafts without coordinates are left in the store untouched.
            if (d.longitude == null || d.latitude == null) continue
            // Non-cancellation failures are swallowed so one bad draft does not stop the rest;
            // with three drafts, one lacking coordinates and one failing, the result is 1.
            runCatching { submitDraft(ctx, d) }.onSuccess {
                DraftStore.remove(ctx, d.clientLogId); ok++
            }.onFailure { if (it is CancellationException) throw it }
        }
        return ok
    }

    // ===== 日报 =====
    suspend fun myLogs(scope: String, date: String?, keyword: String?, page: Int, size: Int = 10): PageData<FieldLogVO> {
        // A null page from the server becomes an empty PageData instead of an error.
        val d = call { ApiClient.api.myLogs(scope, date, keyword, page, size) } ?: PageData()
        return fixPhotoUrls(d)
    }

    suspend fun teamLogs(date: String?, keyword: String?, userId: String?, page: Int, size: Int = 10): PageData<FieldLogVO> {
        val d = call { ApiClient.api.teamLogs(date, keyword, userId, page, size) } ?: PageData()
        return fixPhotoUrls(d)
    }

    suspend fun detail(id: String): FieldLogVO? = call { ApiClient.api.logDetail(id) }?.let { fixPhotoUrls(it) }

    private fun fixPhotoUrls(page: PageData<FieldLogVO>): PageData<FieldLogVO> =
        page.copy(records = page.records?.map { fixPhotoUrls(it) })

    /** 修正日志里的照片 URL，无法修正的丢弃 */
    private fun fixPhotoUrls(vo: FieldLogVO): FieldLogVO {
        val photos = vo.photos
        if (photos.isNullOrEmpty()) return vo
        // Photos that ImageUrl.fix maps to null are dropped, so the returned list can be shorter
        // than the server's.
        return vo.copy(photos = photos.mapNotNull { ImageUrl.fix(it) })
    }

    /**
     * The result is discarded, so only the thrown ApiException tells the caller anything.
     */
    suspend fun delete(id: String) { call { ApiClient.api.deleteLog(id) } }

    // ===== 管理端 =====
    suspend fun summary(date: String?): SummaryVO? = call { ApiClient.api.teamSummary(date) }
    suspend fun members(date: String?): List<MemberVO> = call { ApiClient.api.members(date) } ?: emptyList()

    // ===== 版本 =====
    suspend fun version(): AppVersionVO? = call { ApiClient.api.appVersion() }

    // ===== 定位 =====
    suspend fun locate(ctx: Context): LocResult = LocationProvider.locate(ctx)

    /**
     * Gives 32 hex characters, because the UUID's four dashes are removed.
     */
    fun newClientLogId(): String = UUID.randomUUID().toString().replace("-", "")

    /** 新建一条草稿，绑定定位结果，并生成唯一 clientLogId */
    fun newDraft(loc: LocResult): Draft {
        val id = newClientLogId()
        // A null address becomes "", which later makes submitDraft's isBlank check trigger reverse
        // geocoding; workTime and createdAt come from two separate clock reads.
        return Draft(
            clientLogId = id,
            workTime = timeFmt.format(Date()),
            address = loc.address ?: "",
            longitude = loc.longitude,
            latitude = loc.latitude,
            locationSource = loc.source,
            locationAccuracy = loc.accuracy,
            locationTime = loc.timeText,
            createdAt = nowText()
        )
    }

    /** 压缩照片到目标目录并返回文件 */
    fun compressPhoto(ctx: Context, src: File): File {
        val dest = ImageUtils.newPhotoFile(ctx)
        return ImageUtils.compress(src, dest)
    }

    private val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /**
     * Both use the device's default time zone and Locale.CHINA digits.
     */
    fun nowText(): String = timeFmt.format(Date())
    fun today(): String = dateFmt.format(Date())
}
