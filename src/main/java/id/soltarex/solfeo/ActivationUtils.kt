/*
 * Derives a per-device activation check from the device's ANDROID_ID and keeps the entered code
 * and a separate activated flag in the "app_preferences" shared preferences. Verification
 * recomputes the expected code from the device key on each call; the boolean flag is only written
 * by its own setters and by clearActivation.
 */
package id.soltarex.solfeo

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest

private const val PREFS = "app_preferences"
private const val KEY_ACTIVATION_CODE = "activation_code"
private const val KEY_IS_ACTIVATED = "isActivated"

// === HASH ===
fun getDeviceUniqueKey(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    return generateHash(androidId + "solfeo_controler")
}

/**
 * Returns the first 8 characters of the Base64 (no line wrap) encoding of the input's SHA-256
 * digest; a 32-byte digest encodes to 44 characters, so the substring is always in range.
 */
fun generateHash(input: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
    return Base64.encodeToString(bytes, Base64.NO_WRAP).substring(0, 8)
}

// === KODE AKTIVASI ===
fun generateActivationCode(context: Context): String {
    // getDeviceUniqueKey already returns exactly 8 characters, so this returns the same string.
    return getDeviceUniqueKey(context).substring(0, 8)
}

fun verifyActivationCode(context: Context, enteredCode: String): Boolean {
    // The expected code is itself a generateHash result, so it is 8 characters, and the comparison
    // is exact and case-sensitive.
    val expectedCode = generateHash(
        generateActivationCode(context) + generateHash("ACTIVATION_SALT_PLACEHOLDER")
    )
    return enteredCode == expectedCode
}

// === PENYIMPANAN KODE ===
fun saveActivationCode(context: Context, code: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_ACTIVATION_CODE, code)
        .apply()
}

fun getStoredActivationCode(context: Context): String? {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_ACTIVATION_CODE, null)
}

fun clearActivation(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .remove(KEY_ACTIVATION_CODE)
        .putBoolean(KEY_IS_ACTIVATED, false)
        .apply()
}

// === STATUS ===
fun saveActivationStatus(context: Context, isActivated: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_IS_ACTIVATED, isActivated)
        .apply()
}

fun isActivated(context: Context): Boolean {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_IS_ACTIVATED, false)
}

// === VALIDASI LANGSUNG ===
fun loadAndValidateActivation(context: Context): Boolean {
    // Returns false when no code was saved; the stored activated flag is not consulted.
    val stored = getStoredActivationCode(context) ?: return false
    return verifyActivationCode(context, stored)
}
