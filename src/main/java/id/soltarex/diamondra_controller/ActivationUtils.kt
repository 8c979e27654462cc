/*
 * Derives a ten-character activation code from the device's ANDROID_ID and the registration code
 * that matches it, and keeps activation data in private SharedPreferences. Both codes come from
 * fnv1a64, and verifyRegistrationCode rebuilds the expected registration code for the current
 * device before comparing. A stored code therefore validates only on the device it was made for.
 * loadAndValidateActivation checks that stored code and never reads the separate isActivated flag.
 */
package id.soltarex.diamondra_controller

import android.content.Context
import android.provider.Settings
import java.util.Locale

/**
 * Activation utilities for Diamondra Controller.
 */

private const val APP_ID = "3A"
private const val SECRET_KEY = "YOUR_SECRET_KEY"
private const val PREFS_NAME = "diamondra_controller_prefs"
private const val KEY_ACTIVATION_CODE = "activation_code"
private const val KEY_IS_ACTIVATED = "isActivated"

/**
 * Each UTF-8 byte is xored in as an unsigned 0..255 value and then multiplied; Long multiplication
 * wraps on overflow, keeping 64 bits of state. An empty string returns the starting value.
 */
fun fnv1a64(data: String): Long {
    val FNV_OFFSET_BASIS = -0x340d631b7bdddcdbL
    val FNV_PRIME = 0x100000001b3L

    var hash = FNV_OFFSET_BASIS
    val bytes = data.toByteArray(Charsets.UTF_8)
    for (b in bytes) {
        hash = hash xor (b.toLong() and 0xFF)
        hash = hash * FNV_PRIME
    }
    return hash
}

fun generateActivationCode(context: Context): String {
    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    val hash = fnv1a64(deviceId!!)
    val hashHex = java.lang.Long.toUnsignedString(hash, 16).uppercase().padStart(16, '0')
    // The result is "3A" plus the first eight of 16 unsigned hex digits. Padding keeps leading
    // zeros, so hex "ABC" becomes thirteen zeros plus "ABC".
    return "$APP_ID${hashHex.substring(0, 8)}".uppercase()
}

fun generateRegistrationCode(codeActivation: String): String {
    val cleanCode = codeActivation.replace("-", "").replace(" ", "").uppercase()
    // Dashes and spaces are ignored, and any other length yields an empty string.
    if (cleanCode.length != 10) return ""

    val appId = cleanCode.substring(0, 2)
    val uniquePart = cleanCode.substring(2, 10)
    val combined = uniquePart + SECRET_KEY
    val hash = fnv1a64(combined)
    // Yields 16 characters: the input's first two plus 14 hex digits, and a full 16-digit hash
    // keeps only its first 14.
    val hashHex = java.lang.Long.toUnsignedString(hash, 16).uppercase().padStart(14, '0')
    return "$appId${hashHex.substring(0, 14)}".uppercase()
}

fun verifyRegistrationCode(context: Context, enteredCode: String): Boolean {
    val cleanCode = enteredCode.replace("-", "").replace(" ", "").uppercase()
    val activationCode = generateActivationCode(context)
    val expectedCode = generateRegistrationCode(activationCode)
    return cleanCode == expectedCode
}

fun saveActivationCode(context: Context, code: String) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.edit().putString(KEY_ACTIVATION_CODE, code).apply()
}

fun getStoredActivationCode(context: Context): String? {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    return prefs.getString(KEY_ACTIVATION_CODE, null)
}

fun clearActivation(context: Context) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.edit()
        .remove(KEY_ACTIVATION_CODE)
        .putBoolean(KEY_IS_ACTIVATED, false)
        .apply()
}

fun saveActivationStatus(context: Context, isActivated: Boolean) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.edit().putBoolean(KEY_IS_ACTIVATED, isActivated).apply()
}

fun isActivated(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    return prefs.getBoolean(KEY_IS_ACTIVATED, false)
}

fun loadAndValidateActivation(context: Context): Boolean {
    val savedCode = getStoredActivationCode(context)
    if (savedCode == null) return false
    return verifyRegistrationCode(context, savedCode)
}
