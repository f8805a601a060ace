/*
 * Encrypts login credentials, named secrets and a PIN with AES-GCM keys held in the Android
 * Keystore, and stores each result in one private SharedPreferences file as Base64 IV and
 * ciphertext joined by a colon. Each group uses its own keystore alias, and key() creates that key
 * on its first use. The PIN key needs user authentication, so PIN storage is split: callers get a
 * cipher from pinEncryptCipher or pinDecryptCipher, authenticate it, then pass it to savePin or
 * readPin.
 */
package com.zendador.usbipdcpp.vault

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 本机密钥库加密存储: Android Keystore AES-GCM 密钥加密数据,
 * 持久化到 SharedPreferences(仅存密文). 绝不记录/打印明文.
 */
class Vault(context: Context) {
    private val prefs = context.getSharedPreferences("sb_vault", Context.MODE_PRIVATE)
    private val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun hasLogin(): Boolean = prefs.contains(K_LOGIN)

    /** 保存 用户+密码(加密存, 免登录用). */
    fun saveLogin(user: String, password: String) {
        // No IV is passed, so the cipher makes a fresh one for each encryption, which is then read
        // back through cipher.iv.
        val cipher = Cipher.getInstance(AES).apply { init(Cipher.ENCRYPT_MODE, key(ALIAS_LOGIN)) }
        // loadLogin splits at the first newline, so the password itself may contain newlines.
        val ct = cipher.doFinal((user + "\n" + password).toByteArray(Charsets.UTF_8))
        prefs.edit().putString(K_LOGIN, pack(cipher.iv, ct)).apply()
        // The user name is also kept unencrypted, so loginUser can read it without the keystore.
        prefs.edit().putString(K_LOGIN_USER, user).apply()
    }

    fun loginUser(): String? = prefs.getString(K_LOGIN_USER, null)

    /** 返回 (user, password) 或 null. */
    fun loadLogin(): Pair<String, String>? {
        val packed = prefs.getString(K_LOGIN, null) ?: return null
        val (iv, ct) = unpack(packed)
        val cipher = Cipher.getInstance(AES).apply {
            // 128 is the GCM tag length in bits; doFinal throws if the ciphertext was altered or
            // the key changed.
            init(Cipher.DECRYPT_MODE, key(ALIAS_LOGIN), GCMParameterSpec(128, iv))
        }
        val plain = String(cipher.doFinal(ct), Charsets.UTF_8)
        val parts = plain.split("\n", limit = 2)
        // Null only when the text has no newline; decryption errors propagate, unlike in
        // loadSecret.
        return if (parts.size == 2) parts[0] to parts[1] else null
    }

    fun clearLogin() {
        prefs.edit().remove(K_LOGIN).remove(K_LOGIN_USER).apply()
        // Keystore errors are ignored so the preferences are cleared regardless; the next
        // saveLogin generates a new key.
        try { ks.deleteEntry(ALIAS_LOGIN) } catch (_: Throwable) {}
    }

    // Secrets 保险柜: 用密钥库 AES-GCM 加密存按名称区分的机密.
    fun hasSecret(name: String): Boolean = prefs.contains("secret_" + name)

    /**
     * All secrets share one key; the name only forms the preference key, e.g. "api" is stored
     * under "secret_api".
     */
    fun saveSecret(name: String, value: String) {
        val cipher = Cipher.getInstance(AES).apply { init(Cipher.ENCRYPT_MODE, key(ALIAS_SECRETS)) }
        val ct = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        prefs.edit().putString("secret_" + name, pack(cipher.iv, ct)).apply()
    }

    /**
     * Any failure, such as bad Base64 or a failed tag check, yields null, the same as an absent
     * secret.
     */
    fun loadSecret(name: String): String? = try {
        val packed = prefs.getString("secret_" + name, null)
        if (packed == null) null else {
            val (iv, ct) = unpack(packed)
            val cipher = Cipher.getInstance(AES).apply {
                init(Cipher.DECRYPT_MODE, key(ALIAS_SECRETS), GCMParameterSpec(128, iv))
            }
            String(cipher.doFinal(ct), Charsets.UTF_8)
        }
    } catch (e: Throwable) { null }

    fun clearSecret(name: String) { prefs.edit().remove("secret_" + name).apply() }

    // --- PIN 门禁保险柜: 独立的密钥库密钥, 每次使用都需认证, 生物识别录入变更后失效.
    // 内容为加密存的 PIN 明文.
    fun hasPin(): Boolean = prefs.contains(K_PIN)

    /** 保存 PIN 的时刻(ms); 0=从未. */
    fun pinConsentAt(): Long = prefs.getLong(K_PIN_CONSENT, 0L)

    /** 建一个用于存 PIN 的 AES-GCM 加密 Cipher. */
    fun pinEncryptCipher(): Cipher = Cipher.getInstance(AES).apply {
        // This cipher must be authenticated by the user before doFinal succeeds.
        init(Cipher.ENCRYPT_MODE, key(ALIAS_PIN, authRequired = true))
    }

    /** 用认证后的 Cipher 加密 PIN 明文写入. */
    fun savePin(authedCipher: Cipher, pin: String) {
        val ct = authedCipher.doFinal(pin.toByteArray(Charsets.UTF_8))
        // The ciphertext and the time are written in one edit, so pinConsentAt becomes nonzero
        // once a PIN is saved.
        prefs.edit().putString(K_PIN, pack(authedCipher.iv, ct))
            .putLong(K_PIN_CONSENT, System.currentTimeMillis()).apply()
    }

    /** 建一个用于解读 PIN 的 AES-GCM Cipher; 无已存 PIN 或出错时返回 null. */
    fun pinDecryptCipher(): Cipher? = try {
        // Only the IV is needed to build the cipher; readPin reads the ciphertext again.
        prefs.getString(K_PIN, null)?.let { packed ->
            val (iv, _) = unpack(packed)
            Cipher.getInstance(AES).apply {
                init(Cipher.DECRYPT_MODE, key(ALIAS_PIN, authRequired = true), GCMParameterSpec(128, iv))
            }
        }
    } catch (e: Throwable) { null }

    /** 用认证后的 Cipher 回读 PIN 明文. */
    fun readPin(authedCipher: Cipher): String {
        // Throws if no PIN is stored, e.g. when clearPin ran after pinDecryptCipher.
        val packed = prefs.getString(K_PIN, null)!!
        val (_, ct) = unpack(packed)
        return String(authedCipher.doFinal(ct), Charsets.UTF_8)
    }

    fun clearPin() {
        prefs.edit().remove(K_PIN).remove(K_PIN_CONSENT).apply()
        try { ks.deleteEntry(ALIAS_PIN) } catch (_: Throwable) {}
    }

    /**
     * Returns the existing key or generates a 256-bit one; authRequired matters only at creation,
     * so an existing key keeps its original settings.
     */
    private fun key(alias: String, authRequired: Boolean = false): SecretKey {
        (ks.getKey(alias, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .apply {
                // PIN 门禁密钥: 需认证(生物识别或设备凭据)方可用; 无时长=每次使用都要认证; 生物识别录入变更即失效.
                if (authRequired) {
                    setUserAuthenticationRequired(true)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Timeout 0 makes each operation need its own authentication, by strong
                        // biometric or device credential.
                        setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
                    } else {
                        // Before Android 11, a validity of -1 likewise requires authentication for
                        // each use.
                        @Suppress("DEPRECATION") setUserAuthenticationValidityDurationSeconds(-1)
                    }
                    // Enrolling a new biometric invalidates the key; later init calls throw, which
                    // pinDecryptCipher turns into null.
                    setInvalidatedByBiometricEnrollment(true)
                }
            }.build()
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(spec)
        return gen.generateKey()
    }

    private fun pack(iv: ByteArray, ct: ByteArray): String =
        Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP)

    private fun unpack(s: String): Pair<ByteArray, ByteArray> {
        // Base64 output has no colon, so the first colon always separates the IV from the
        // ciphertext.
        val p = s.split(":", limit = 2)
        return Base64.decode(p[0], Base64.NO_WRAP) to Base64.decode(p[1], Base64.NO_WRAP)
    }

    private companion object {
        const val AES = "AES/GCM/NoPadding"
        const val ALIAS_LOGIN = "sb_vault_login"
        const val ALIAS_PIN = "sb_vault_pin"      // PIN 门禁密钥: 每次使用需认证.
        const val K_LOGIN = "login"
        const val K_LOGIN_USER = "login_user"
        const val K_PIN = "pin"                    // 加密存的 PIN 明文
        const val K_PIN_CONSENT = "pin_consent_at" // 保存 PIN 的时间戳(ms); 0=从未
        const val ALIAS_SECRETS = "sb_vault_secrets"
    }
}
