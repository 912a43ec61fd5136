/*
 * Stores a remembered username and password in private SharedPreferences, each encrypted with
 * AES/GCM under a 256-bit Android Keystore key. init must run first, because every member reads
 * the lateinit prefs. save encrypts and writes only while remember is true, and savedUsername and
 * savedPassword decode and decrypt. Each stored value is Base64 of the IV followed by the
 * ciphertext and tag. Any decode or decrypt failure clears both values, so later reads return
 * null.
 */
package com.velrevio.field.app.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// 记住密码存储：用 Android Keystore(AES/GCM) 加密，再落 SharedPreferences。
object CredentialStore {
    private const val TAG = "CredentialStore"
    private const val PREF_FILE = "miorafield_credential"
    private const val KEY_ALIAS = "miorafield_cred_key"
    private const val K_USERNAME = "enc_username"
    private const val K_PASSWORD = "enc_password"
    private const val K_REMEMBER = "remember"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    /**
     * decrypt splits off this many bytes as the IV, so it must match the length of the IV that the
     * cipher reports in encrypt.
     */
    private const val GCM_IV_BYTES = 12
    private const val GCM_TAG_BITS = 128

    private lateinit var prefs: SharedPreferences
    fun init(ctx: Context) {
        if (!::prefs.isInitialized) {
            prefs = ctx.applicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        }
    }

    private val p get() = prefs

    var remember: Boolean
        get() = p.getBoolean(K_REMEMBER, false)
        set(v) { p.edit().putBoolean(K_REMEMBER, v).apply(); if (!v) clear() }

    fun save(username: String, password: String) {
        if (!remember) return
        val encU = encrypt(username)
        val encP = encrypt(password)
        // The new pair is written only when both encryptions succeed, so a failure never stores
        // just one of them.
        if (encU == null || encP == null) {
            // Keystore 失败时不保存明文账号密码；退化为"本次登录不记住"。
            Log.w(TAG, "保存账号密码失败：Keystore 加密不可用")
            return
        }
        p.edit().putString(K_USERNAME, encU).putString(K_PASSWORD, encP).apply()
    }

    fun savedUsername(): String? = decrypt(p.getString(K_USERNAME, null))
    fun savedPassword(): String? = decrypt(p.getString(K_PASSWORD, null))
    fun clear() { p.edit().remove(K_USERNAME).remove(K_PASSWORD).apply() }

    private fun secretKey(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }

    private fun encrypt(plain: String): String? = try {
        val c = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, secretKey()) }
        // The cipher chooses its own IV, which is prepended here. A 5-byte username with a 12-byte
        // IV gives 12 + 5 + 16 tag bytes, which is 33 bytes or 44 Base64 characters.
        val out = c.iv + c.doFinal(plain.toByteArray(Charsets.UTF_8))
        Base64.encodeToString(out, Base64.NO_WRAP)
    } catch (e: Exception) {
        Log.w(TAG, "加密失败", e)
        null
    }

    private fun decrypt(b64: String?): String? {
        if (b64.isNullOrBlank()) return null
        return try {
            val all = Base64.decode(b64, Base64.NO_WRAP)
            // A value of 12 bytes or fewer has no ciphertext or tag after the IV, so it is treated
            // as corrupt and both credentials are cleared.
            if (all.size <= GCM_IV_BYTES) { clear(); return null }
            val iv = all.copyOfRange(0, GCM_IV_BYTES)
            val body = all.copyOfRange(GCM_IV_BYTES, all.size)
            val c = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
            }
            val plain = c.doFinal(body)
            String(plain, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "解密失败，已清除本地凭据", e)
            // 解密失败时清除本地凭据。
            clear()
            null
        }
    }
}
