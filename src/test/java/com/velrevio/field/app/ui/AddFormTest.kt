/*
 * Drives the visit form through FieldViewModel without a UI. It checks that validation messages
 * come in a fixed order, that locating fills the draft, and that submit keeps a draft offline only
 * on a network failure. Each test calls newDraft, waits until locating ends, edits the draft with
 * updateDraft and calls submit. It then reads submitError, submitLoading or DraftStore.
 */
package com.velrevio.field.app.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velrevio.field.app.FieldAppRule
import com.velrevio.field.app.lastKnownFix
import com.velrevio.field.app.fullDraft
import com.velrevio.field.app.photoFile
import com.velrevio.field.app.data.Draft
import com.velrevio.field.app.data.DraftStore
import com.velrevio.field.app.data.SessionStore
import com.velrevio.field.app.waitFor
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddFormTest {
    @get:Rule val app = FieldAppRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so the view model is built inside the test body after FieldAppRule has prepared the
     * app, not when the class is constructed.
     */
    private val vm by lazy { FieldViewModel(ctx) }

    private fun photo() = photoFile().path

    /**
     * Applies one more change to the current draft and submits. submitError is read straight after
     * submit returns, which works because validation errors are set before submit returns.
     */
    private fun submitError(change: (Draft) -> Draft): String? {
        vm.updateDraft(change)
        vm.submit {}
        return vm.submitError
    }

    private fun validDraft() {
        vm.newDraft()
        waitFor { !vm.locating }
        vm.updateDraft { fullDraft("示例服务站") }
    }

    /**
     * Each step fixes the field that failed last, so each message shows that its rule runs after
     * all the ones above it. Note that " 站 " is three characters with its spaces but still fails,
     * so the check counts the name without them. The contact is one character over at 21, and the
     * work text has nine characters. No fix is seeded, so location fails last.
     */
    @Test fun eachRuleIsCheckedInItsOrder() {
        vm.newDraft()
        waitFor { !vm.locating }
        assertEquals("公司名称需 2~60 个字", submitError { it.copy(companyName = " 站 ") })
        assertEquals("联系人需 2~20 个字", submitError { it.copy(companyName = "示例服务站", contactName = "王".repeat(21)) })
        assertEquals("主营业务需 2~80 个字", submitError { it.copy(contactName = "王院长") })
        assertEquals("做了什么事需 10~500 个字", submitError { it.copy(companyBusiness = "社区医疗", workDone = "九个字的工作内容呀") })
        assertEquals("下一步跟进需 2~200 个字", submitError { it.copy(workDone = "补充宣传折页，确认义诊") })
        assertEquals("请至少拍摄 1 张现场照片", submitError { it.copy(nextAction = "回访") })
        assertEquals("尚未取得定位，无法提交；请到开阔处点「重新定位」", submitError { it.copy(localPhotos = listOf(photo())) })
    }

    /**
     * The address is filled after locating, so the wait is on the address. With the rule's server,
     * the address contains the seeded longitude.
     */
    @Test fun locatingFillsCoordinatesSourceAndTheServersAddress() {
        lastKnownFix()
        app.signIn("zhangsan")
        vm.newDraft()
        waitFor { vm.draft!!.address.isNotBlank() }
        val d = vm.draft!!
        assertEquals(31.23, d.latitude!!, 0.0)
        assertEquals("LAST_KNOWN", d.locationSource)
        assertTrue(d.address, d.address.contains("121.47"))
    }

    @Test fun aNetworkFailureKeepsTheDraftOffline() {
        validDraft()
        // Points the session at a closed port after the draft is valid. Submit then fails with the
        // network message, and this draft, matched by clientLogId, is the only one left in
        // DraftStore.
        SessionStore.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        vm.submit {}
        waitFor { !vm.submitLoading }
        assertEquals("网络不可用，请检查网络后重试", vm.submitError)
        assertEquals(listOf(vm.draft!!.clientLogId), DraftStore.list(ctx).map { it.clientLogId })
    }

    /**
     * The server refuses this submit. Unlike a network failure, a refusal shows an error but
     * leaves DraftStore empty.
     */
    @Test fun aServerRefusalDoesNotKeepADraft() {
        validDraft()
        vm.submit {}
        waitFor { !vm.submitLoading }
        assertTrue(vm.submitError!!.isNotBlank())
        assertTrue(DraftStore.list(ctx).isEmpty())
    }
}
