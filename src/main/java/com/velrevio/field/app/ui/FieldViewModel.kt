/*
 * Holds the field app's UI state as Compose mutable state and moves between screens through a
 * simple back stack. Most actions set loading or error fields at once, then launch a
 * viewModelScope coroutine that calls Repo, DraftStore or SessionStore and writes the result back
 * into state. A visit form goes through newDraft, which also starts locate, then photo and field
 * edits, then submit; on a network failure submit saves the draft to DraftStore. The offline box
 * then retries it through resume, flush or fixDraftLocation. The locating flag and locFailCount
 * are shared by the form's locate and the box's location fix, so these requests do not overlap and
 * their failures add up together.
 */
package com.velrevio.field.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velrevio.field.app.data.ApiException
import com.velrevio.field.app.data.Draft
import com.velrevio.field.app.data.DraftStore
import com.velrevio.field.app.data.FieldLogVO
import com.velrevio.field.app.data.MemberVO
import com.velrevio.field.app.data.Repo
import com.velrevio.field.app.data.SessionStore
import com.velrevio.field.app.data.SummaryVO
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * 单 ViewModel + 屏幕状态机。列表分页、搜索、提交、定位、补传、设置。
 */
class FieldViewModel(app: Application) : AndroidViewModel(app) {

    /** 当前屏幕 */
    var screen by mutableStateOf<Screen>(if (SessionStore.isLoggedIn()) Screen.MyLogs(false) else Screen.Login)
        private set

    /** 返回栈 */
    private val backStack = ArrayDeque<Screen>()

    /**
     * A target equal (by ==) to the current screen is ignored, so tapping the same entry twice
     * pushes no duplicate history entry.
     */
    fun go(target: Screen) {
        if (target == screen) return
        backStack.addLast(screen)
        screen = target
    }

    fun back() {
        // With nothing to pop, back lands on the personal list MyLogs(false) instead of leaving
        // the screen unchanged.
        screen = if (backStack.isEmpty()) Screen.MyLogs(false) else backStack.removeLast()
    }

    /** 清空返回栈并跳转 */
    fun resetTo(target: Screen) {
        // Clearing first means back from the new screen cannot return to anything shown before the
        // reset.
        backStack.clear()
        screen = target
    }

    // ---- 登录 ----
    var loginLoading by mutableStateOf(false); internal set
    var loginError by mutableStateOf<String?>(null); internal set

    fun login(username: String, password: String, onSuccess: () -> Unit) {
        // Blank input is rejected locally: no loading flag is set and no coroutine starts.
        if (username.isBlank() || password.isBlank()) {
            loginError = "请输入账号和密码"; return
        }
        // The flags are set before launching so the UI shows progress at once; their internal
        // setters let LoginAction, which receives this view model, update them.
        loginLoading = true; loginError = null
        viewModelScope.launch {
            LoginAction(username, password, onSuccess, this@FieldViewModel).run()
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Repo.logout runs while the session still exists; only then are the session and every
            // stored draft cleared, so unsent offline drafts are lost on logout.
            Repo.logout()
            SessionStore.clear()
            DraftStore.clearAll(ctx)
            resetTo(Screen.Login)
        }
    }

    fun isManager(): Boolean = SessionStore.isManager()

    // ---- 个人中心统计 ----
    data class ProfileStats(
        val total: Int = 0,
        val today: Int = 0,
        val todayPlaces: Int = 0,
        val loading: Boolean = true,
        val failed: Boolean = false,
    )

    var profileStats by mutableStateOf(ProfileStats()); private set
    private var statsInFlight = false

    /** 拉全部总数 + 今日条数/地点数；异步，失败置 failed，不阻塞其他入口 */
    fun loadProfileStats() {
        // A call made while a request is running returns at once; the finally block resets the
        // guard, so a failure does not block later calls.
        if (statsInFlight) return
        statsInFlight = true
        profileStats = profileStats.copy(loading = true, failed = false)
        viewModelScope.launch {
            try {
                // Page size 1 is enough because only totalInt is read from this response.
                val all = Repo.myLogs("all", null, null, 1, 1)
                val today = Repo.myLogs("today", null, null, 1, 50)
                // Places are counted only from the at most 50 records returned. Addresses null,
                // "", " A " and "A" trim to A and A after blanks are dropped, so distinct gives 1.
                val places = today.records.orEmpty()
                    .mapNotNull { it.address?.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .size
                profileStats = ProfileStats(
                    total = all.totalInt,
                    today = today.totalInt,
                    todayPlaces = places,
                    loading = false,
                    failed = false,
                )
            } catch (e: Exception) {
                // On failure the previous counts stay and only loading and failed change.
                profileStats = profileStats.copy(loading = false, failed = true)
            } finally {
                statsInFlight = false
            }
        }
    }

    // ---- 筛选态 ----
    /** 团队下属过滤 */
    var teamFilterUserId by mutableStateOf<String?>(null); private set
    var teamFilterName by mutableStateOf<String?>(null); private set

    /**
     * Passing null for both clears the member filter.
     */
    fun applyMemberFilter(userId: String?, name: String?) {
        teamFilterUserId = userId
        teamFilterName = name
    }

    // ---- 列表共用 ----
    var listKeyword by mutableStateOf(""); private set
    fun setKeyword(k: String) { listKeyword = k }

    var myState by mutableStateOf(ListUiState()); internal set
    var teamState by mutableStateOf(ListUiState()); internal set

    fun loadMy(all: Boolean, append: Boolean = false, keyword: String = listKeyword) {
        // Appending asks for the page after the one already held; otherwise paging restarts at 1.
        // Loading is set before doLoadMy runs, and doLoadMy applies the result.
        val page = if (append) myState.page + 1 else 1
        myState = myState.copy(loading = true, error = null)
        viewModelScope.launch { doLoadMy(all, keyword, page, append, this@FieldViewModel) }
    }

    fun loadTeam(all: Boolean, userId: String? = null, append: Boolean = false, keyword: String = listKeyword) {
        val page = if (append) teamState.page + 1 else 1
        // This mirrors loadMy but uses teamState and an optional member userId.
        teamState = teamState.copy(loading = true, error = null)
        viewModelScope.launch { doLoadTeam(all, keyword, userId, page, append, this@FieldViewModel) }
    }

    /** 拜访详情 */
    var detail by mutableStateOf<FieldLogVO?>(null); internal set
    var detailLoading by mutableStateOf(false); private set

    fun loadDetail(id: String) {
        // The previous detail stays visible until the result arrives; any failure sets detail to
        // null.
        detailLoading = true
        viewModelScope.launch {
            runCatching { Repo.detail(id) }
                .onSuccess { detail = it }
                .onFailure { detail = null }
            detailLoading = false
        }
    }

    /** 删除探访 */
    fun deleteLog(id: String, onDone: () -> Unit) {
        viewModelScope.launch {
            performDeleteLog(id, this@FieldViewModel, onDone)
        }
    }

    // ---- 个人摘要 ----
    var summary by mutableStateOf<SummaryVO?>(null); internal set

    fun loadSummary(date: String? = null) {
        viewModelScope.launch { doLoadSummary(date, this@FieldViewModel) }
    }

    // ---- 团队成员 ----
    var members by mutableStateOf<List<MemberVO>>(emptyList()); internal set

    fun loadMembers(date: String? = null) {
        viewModelScope.launch { doLoadMembers(date, this@FieldViewModel) }
    }

    // ---- 填写探访（草稿 + 定位 + 拍照 + 提交）----
    private val ctx get() = getApplication<Application>()

    /**
     * A null draft means no form is open; updateDraft, locate and photo actions then leave it
     * null.
     */
    var draft by mutableStateOf<Draft?>(null); private set
    var locating by mutableStateOf(false); private set
    var locError by mutableStateOf<String?>(null); private set
    /** 连续失败次数；成功归零。≥3 提示到开阔处 */
    var locFailCount by mutableStateOf(0); private set
    var submitLoading by mutableStateOf(false); private set
    var submitError by mutableStateOf<String?>(null); internal set

    /** 新建草稿（自动生成 clientLogId 与拍摄时间） */
    fun newDraft() {
        // Each new draft gets a fresh clientLogId, which later keys its offline copy in
        // DraftStore.
        draft = Draft(
            clientLogId = Repo.newClientLogId(),
            workTime = Repo.nowText(),
            createdAt = Repo.nowText(),
        )
        // Resetting locating lets the locate() call below pass its guard even while an earlier
        // location request is still pending.
        locating = false
        locError = null; locFailCount = 0; submitError = null; lastSubmit = null
        locate()
    }

    fun updateDraft(block: (Draft) -> Draft) {
        draft = draft?.let(block)
    }

    /** 抓取 GPS；座标不依赖地址逆地理。地址若因网络/权限为空则 draft 留空，不阻塞提交 */
    fun locate() {
        // Repeated taps while a request runs are ignored.
        if (locating) return
        locating = true; locError = null
        viewModelScope.launch {
            val r = Repo.locate(ctx)
            // The merge keeps old values when the new fix lacks them: a blank address keeps the
            // draft's address, and null coordinates or accuracy keep the old ones. Source and time
            // are overwritten in every case.
            draft = draft?.copy(
                address = r.address?.takeIf { it.isNotBlank() } ?: draft?.address.orEmpty(),
                longitude = r.longitude ?: draft?.longitude,
                latitude = r.latitude ?: draft?.latitude,
                locationSource = r.source,
                locationAccuracy = r.accuracy ?: draft?.locationAccuracy,
                locationTime = r.timeText,
            )
            // 仅 hasCoordinate 才算定位成功
            if (r.hasCoordinate) {
                locFailCount = 0
                locError = null
            } else {
                locFailCount++
                var msg = r.error ?: "定位失败"
                // Example: on the third failure in a row the count reaches 3, and the open-area
                // hint replaces r.error.
                if (locFailCount >= LOC_FAIL_HINT_THRESHOLD) {
                    msg = "已连续 ${locFailCount} 次定位失败，请到开阔处重试"
                }
                locError = msg
            }
            // Locating is cleared before reverse geocoding, so a slow address lookup does not hold
            // back retries.
            locating = false
            // 座标已到手后再取地址；失败不回退
            val lat = r.latitude
            val lng = r.longitude
            // The address is looked up only when coordinates arrived and the draft still has no
            // address.
            if (lat != null && lng != null && draft?.address.isNullOrBlank()) {
                // Lookup errors are swallowed. The address is checked again inside because the
                // user may have typed one while the lookup ran.
                runCatching { Repo.reverseGeo(lng, lat) }.getOrNull()?.address?.takeIf { it.isNotBlank() }?.let { addr ->
                    draft = draft?.let { d -> if (d.address.isBlank()) d.copy(address = addr) else d }
                }
            }
        }
    }

    /** 接收拍照结果文件，压缩后加入草稿图列表 */
    fun attachPhoto(rawFile: File) {
        viewModelScope.launch {
            // The raw file is deleted only after compression has produced the output file.
            val out = Repo.compressPhoto(ctx, rawFile)
            runCatching { rawFile.delete() }
            // If draft is null, the safe call skips the copy, so draft!! is never reached. The
            // list keeps its first nine paths, so a photo appended after nine is dropped.
            draft = draft?.copy(localPhotos = (draft!!.localPhotos + out.absolutePath).take(9))
        }
    }

    fun removePhoto(path: String) {
        // The file is deleted only when a draft exists; entries are removed by exact path match.
        draft = draft?.let { d ->
            runCatching { File(path).delete() }
            d.copy(localPhotos = d.localPhotos.filter { it != path })
        }
    }

    /** 提交。网络异常 → 转离线草稿；失败均提示；成功 → 清草稿。 */
    var lastSubmit by mutableStateOf<FieldLogVO?>(null); private set

    fun submit(onSuccess: () -> Unit) {
        val d = draft ?: return
        // A validation message is shown without starting a request.
        validate(d)?.let { submitError = it; return }
        submitLoading = true; submitError = null
        viewModelScope.launch {
            try {
                val created = Repo.submitDraft(ctx, d)
                lastSubmit = created
                // Removing by clientLogId also deletes the stored copy when the form was opened
                // from the draft box.
                DraftStore.remove(ctx, d.clientLogId)
                draft = null
                onSuccess()
            } catch (e: Exception) {
                // Only an ApiException with a negative code counts as a network failure, and only
                // then, or when the upload was cancelled, is the draft saved to the offline box. Any
                // other error leaves the draft in memory, unsaved, with just the message shown.
                val isNetwork = e is ApiException && e.code < 0 || e is CancellationException
                if (isNetwork) DraftStore.save(ctx, d)
                // The draft stays in memory in both failure cases, so the user can correct it and
                // submit again.
                submitError = e.message ?: "提交失败"
            } finally {
                submitLoading = false
            }
        }
    }

    /** 校验，返回错误文案或 null（合法座标 + ≥1 张图 + 字数） */
    private fun validate(d: Draft): String? {
        // Lengths count characters after trimming, so "  A  " has length 1 and fails. The checks
        // run in order, and the first failure's message is returned.
        if (d.companyName.trim().length !in 2..60) return "公司名称需 2~60 个字"
        if (d.contactName.trim().length !in 2..20) return "联系人需 2~20 个字"
        if (d.companyBusiness.trim().length !in 2..80) return "主营业务需 2~80 个字"
        if (d.workDone.trim().length !in 10..500) return "做了什么事需 10~500 个字"
        if (d.nextAction.trim().length !in 2..200) return "下一步跟进需 2~200 个字"
        // Either a local photo or an already uploaded URL meets the photo rule.
        if (d.localPhotos.isEmpty() && d.uploadedUrls.isEmpty()) return "请至少拍摄 1 张现场照片"
        if (d.longitude == null || d.latitude == null) return "尚未取得定位，无法提交；请到开阔处点「重新定位」"
        return null
    }

    // ---- 离线草稿箱 ----
    var drafts by mutableStateOf<List<Draft>>(emptyList()); private set
    var flushMessage by mutableStateOf<String?>(null); private set
    /** 草稿箱内补交定位反馈 */
    var draftFixMessage by mutableStateOf<String?>(null); private set

    /**
     * This reads the store directly on the calling thread and replaces the list.
     */
    fun refreshDrafts() { drafts = DraftStore.list(ctx) }

    fun deleteDraft(clientLogId: String) {
        DraftStore.remove(ctx, clientLogId); refreshDrafts()
    }

    /** 为无坐标草稿补录当前定位，成功则保存并立即补传一条 */
    fun fixDraftLocation(clientLogId: String) {
        // This shares the form's locating flag, so a form locate and a draft fix cannot run at the
        // same time.
        if (locating) return
        locating = true; draftFixMessage = null
        viewModelScope.launch {
            val r = Repo.locate(ctx)
            if (!r.hasCoordinate) {
                locating = false
                // A failure here adds to the same count the form uses, so failures in both places
                // reach the threshold together.
                locFailCount++
                draftFixMessage = if (locFailCount >= LOC_FAIL_HINT_THRESHOLD) {
                    "已连续 ${locFailCount} 次定位失败，请到开阔处重试"
                } else {
                    r.error ?: "定位失败"
                }
                return@launch
            }
            locFailCount = 0
            // The draft is read fresh from the store; if it is gone, the fix stops quietly.
            val d = DraftStore.list(ctx).firstOrNull { it.clientLogId == clientLogId } ?: run {
                locating = false; return@launch
            }
            // 同 locate()：地址为空时逆地理补
            var fixedAddress: String? = r.address
            if (fixedAddress.isNullOrBlank() && r.latitude != null && r.longitude != null) {
                fixedAddress = runCatching { Repo.reverseGeo(r.longitude, r.latitude) }.getOrNull()?.address
            }
            val fixed = d.copy(
                address = fixedAddress?.ifBlank { null } ?: d.address,
                longitude = r.longitude,
                latitude = r.latitude,
                locationSource = r.source,
                locationAccuracy = r.accuracy ?: d.locationAccuracy,
                locationTime = r.timeText,
            )
            // The fixed draft is saved before the upload, so the new location is kept even if the
            // upload fails.
            DraftStore.save(ctx, fixed)
            refreshDrafts()
            locating = false
            val ok = runCatching { Repo.submitDraft(ctx, fixed) }.isSuccess
            if (ok) {
                // The entry leaves the box only after a successful upload; a failure leaves the
                // saved, fixed draft for a later retry.
                DraftStore.remove(ctx, clientLogId)
                refreshDrafts()
                draftFixMessage = "位置已补齐，已补传 1 条"
            } else {
                draftFixMessage = "位置已补齐，补传失败，联网后再点「一键补传」"
            }
        }
    }

    /** 重试上传一条草稿；成功则移出草稿箱 */
    fun resume(d: Draft) {
        viewModelScope.launch {
            // On failure the draft stays stored, and the exception message, if any, is shown.
            val r = runCatching { Repo.submitDraft(ctx, d) }
            if (r.isSuccess) DraftStore.remove(ctx, d.clientLogId)
            refreshDrafts()
            flushMessage = if (r.isSuccess) "已补传 1 条" else r.exceptionOrNull()?.message ?: "补传失败"
        }
    }

    /** 在填写页打开一条草稿，提交成功后按 clientLogId 移出草稿箱 */
    fun openForm(d: Draft) {
        // The draft is loaded as-is and not saved; its clientLogId stays the same, so a later
        // successful submit removes the box entry.
        draft = d; submitError = null
        go(Screen.Add)
    }

    fun flush() {
        viewModelScope.launch {
            // A result of zero shows the "nothing to upload" message, whether the box was empty or
            // no upload succeeded.
            val n = Repo.flushDrafts(ctx)
            refreshDrafts()
            flushMessage = if (n > 0) "已补传 ${n} 条" else "没有可补传的草稿"
        }
    }

    /**
     * The store is read on every access; this is not Compose state, so it does not itself trigger
     * recomposition.
     */
    val draftCount: Int get() = DraftStore.count(ctx)

    // ---- 设置 ----
    var serverUrl by mutableStateOf(SessionStore.baseUrl); private set

    fun saveServerUrl(url: String) {
        // serverUrl is read back from SessionStore rather than copied from the argument, so it
        // shows the stored value.
        SessionStore.baseUrl = url
        serverUrl = SessionStore.baseUrl
    }

    // ---- 分页辅助 ----
    /** 总页数（至少 1 页） */
    fun visiblePages(total: Int, size: Int = 10): Int = if (total > 0) ((total + size - 1) / size) else 1

    /** 连续定位失败提示阈值 */
    companion object {
        /**
         * The count reaches 3 on the third consecutive failure; both locate and fixDraftLocation
         * compare against this limit.
         */
        const val LOC_FAIL_HINT_THRESHOLD = 3
    }
}
