/*
 * Keeps up to three recent accounts in private shared preferences as a JSON array of id, username
 * and token, with the token encrypted by an AES-GCM key held in the Android keystore. remember
 * puts the newest row first and cuts the list to the limit, list and token read rows back, and
 * forget drops one. Storage that cannot be read counts as empty, and a crypto failure makes
 * remember store nothing and token return null.
 */
package com.solvovel.app.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class SavedAccountStore(context: Context) {
    private val prefs = context.getSharedPreferences("quick_accounts", Context.MODE_PRIVATE)
    private val alias = "pdd_quick_v1"
    private val max = 3

    fun list(): List<SavedAccount> = rows().map { SavedAccount(it.optInt("id"), it.optString("username")) }.take(max)

    fun token(id: Int): String? =
        rows().firstOrNull { it.optInt("id") == id }?.optString("enc")?.let {
            runCatching { decrypt(it) }.getOrNull()
        }

    fun remember(id: Int, username: String, token: String) {
        // If encryption fails the method returns before touching storage, so any older row for
        // this id stays unchanged.
        val enc = runCatching { encrypt(token) }.getOrNull() ?: return
        // Dropping the id first keeps ids unique: with [1,2,3] stored, remembering 2 gives [2,1,3]
        // and remembering 4 gives [4,1,2].
        val next = rows().filterNot { it.optInt("id") == id }.toMutableList()
        next.add(0, JSONObject().put("id", id).put("username", username).put("enc", enc))
        save(next.take(max))
    }

    fun forget(id: Int) = save(rows().filterNot { it.optInt("id") == id })

    /**
     * A missing entry, malformed JSON or a non-object element makes the whole list read as empty
     * instead of throwing.
     */
    private fun rows(): List<JSONObject> = runCatching {
        val arr = JSONArray(prefs.getString("list", "[]"))
        (0 until arr.length()).map { arr.getJSONObject(it) }
    }.getOrElse { emptyList() }

    private fun save(items: List<JSONObject>) = prefs.edit().putString("list", JSONArray(items).toString()).apply()

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        key.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return key.generateKey()
    }

    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The cipher picks a fresh IV at init, and it is stored in front of the ciphertext so
        // decrypt can split it off.
        val encrypted = cipher.iv + cipher.doFinal(plain.toByteArray())
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    private fun decrypt(data: String): String {
        val value = Base64.decode(data, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes hold the GCM IV, the rest is the ciphertext.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, value, 0, 12))
        return String(cipher.doFinal(value, 12, value.size - 12))
    }
}
