/*
 * Renders the employee login screen: a gradient brand header, then a card with account and
 * password fields, a remember-credentials checkbox, the view model's error text, a login button
 * and a location-services hint. The fields and the checkbox live in local Compose state, seeded
 * from CredentialStore and SessionStore. On submit, the view model receives the trimmed account
 * and the password, and it supplies loginError and loginLoading back to the screen. Saving
 * credentials happens inside the callback handed to vm.login, so the view model decides when, or
 * whether, it runs.
 */
package com.velrevio.field.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrevio.field.app.data.CredentialStore
import com.velrevio.field.app.data.SessionStore
import com.velrevio.field.app.location.LocationProvider
import com.velrevio.field.app.ui.theme.FieldColors

/** 登录页：渐变品牌头 + 账号/密码。 */
@Composable
fun LoginScreen(vm: FieldViewModel) {
    val ctx = LocalContext.current
    // 外勤定位必需。定位服务没开时提示并引导去系统设置开启。
    var locationDisabled by remember { mutableStateOf(!LocationProvider.isLocationEnabled(ctx)) }
    var rememberPassword by remember { mutableStateOf(CredentialStore.remember) }
    // Account prefill tries the saved account first, then the session's username, then an empty
    // string, so the field never holds null.
    var username by remember { mutableStateOf(CredentialStore.savedUsername() ?: SessionStore.username ?: "") }
    // The password has no session fallback, so without a saved one the field starts empty.
    var password by remember { mutableStateOf(CredentialStore.savedPassword() ?: "") }

    // Vertical scrolling keeps the card and the footer reachable when the content is taller than
    // the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .background(FieldColors.bg)
            .verticalScroll(rememberScrollState())
    ) {
        // 顶部品牌区（渐变 + 标题）
        Box(
            Modifier
                .fillMaxWidth()
                .height(190.dp)
                .background(Brush.verticalGradient(listOf(FieldColors.brandDark, FieldColors.brand)))
        ) {
            // The 46dp top padding sits inside the fixed 190dp header, so the icon, the title and
            // the tagline must fit in the remaining height.
            Column(Modifier.padding(start = 24.dp, end = 24.dp, top = 46.dp)) {
                Box(
                    Modifier.size(44.dp).clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Rounded.LocationOn, null, tint = Color.White) }
                Spacer(Modifier.height(14.dp))
                Text("云启外勤", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(
                    "YUNQI FIELD · 现场拍照 + 定位留痕",
                    color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp
                )
            }
        }
        // 卡片上移，盖在品牌区底部之上
        SectionCard(Modifier.padding(horizontal = 16.dp).offset(y = (-26).dp), radius = 18) {
            Text("员工登录", color = FieldColors.ink, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            Text(
                "账号由管理员在后台分配，忘记密码请联系管理员",
                color = FieldColors.inkSoft, style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(16.dp))
            FieldInput(
                label = "账号", value = username, onValueChange = { username = it },
                placeholder = "请输入账号", singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text)
            )
            Spacer(Modifier.height(14.dp))
            FieldInput(
                label = "密码", value = password, onValueChange = { password = it },
                placeholder = "请输入密码", singleLine = true, isPassword = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = rememberPassword,
                    onCheckedChange = { rememberPassword = it },
                    colors = CheckboxDefaults.colors(checkedColor = FieldColors.brand)
                )
                // The label toggles the same state as the checkbox, so tapping either the box or
                // the text flips the remember choice.
                Text(
                    "记住账号密码",
                    color = FieldColors.ink,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.clickable { rememberPassword = !rememberPassword }
                )
            }
            // The error shows only when it is non-null and non-blank, and its spacer sits inside
            // the same let, so no empty gap is left when there is no error.
            vm.loginError?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = FieldColors.warn, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(14.dp))
            BigButton("登录", primary = true, loading = vm.loginLoading) {
                // Only the account is trimmed, and the trimmed value is used both for login and
                // for saving, while the password is passed exactly as typed.
                val u = username.trim()
                // The callback reads rememberPassword and password when it runs, not when the
                // button is tapped, whereas u is fixed at tap time.
                vm.login(u, password) {
                    // The flag is written before the branch, and an unchecked box clears the
                    // stored credentials, so turning the option off also removes a previously
                    // saved password.
                    CredentialStore.remember = rememberPassword
                    if (rememberPassword) {
                        CredentialStore.save(u, password)
                    } else {
                        CredentialStore.clear()
                    }
                }
            }
            // Tapping anywhere on the hint row hands the context to
            // LocationProvider.openLocationSettings to open the system location settings.
            if (locationDisabled) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(FieldColors.softBlue)
                        .clickable { LocationProvider.openLocationSettings(ctx) }
                        .padding(horizontal = 10.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Rounded.LocationOn, null, tint = FieldColors.accent, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.size(6.dp))
                    Text(
                        "手机定位服务未开启，点击打开（外勤记录需要定位）",
                        color = FieldColors.ink, style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        // offset only shifts where the card is drawn, not its layout slot, so the card still
        // reserves its full height below the header. This spacer therefore adds to the 26dp left
        // free by the upward shift.
        Spacer(Modifier.height(18.dp))
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "职业健康 · 外勤随访 · 异业联盟",
                color = FieldColors.inkSoft.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
