/*
 * Stores role PINs and local API settings in a single Preferences DataStore and checks entered
 * PINs against them. PINs are hashed with PBKDF2 using one salt shared by both roles, which the
 * first setPin call creates and later calls reuse. verifyPin reads a snapshot, tries the admin
 * hash before the operator hash, and rewrites a matched hash that lacks the PBKDF2 prefix in the
 * new form. The API flag and key sit beside the PINs: enabling creates a key if none exists, and
 * regenerateApiKey replaces it.
 */
package com.lorrozo.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The one DataStore holding the app settings (PINs, local API), in the "settings" file.
 */
private val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

@Singleton
class AppSettings @Inject constructor(
    @ApplicationContext private val context: Context
) {
    // Only the admin hash decides whether a PIN is set; an operator PIN on its own does not make
    // isPinRequired true.
    val hasAdminPin: Flow<Boolean> = context.settingsStore.data.map { it[Keys.ADMIN_PIN_HASH] != null }
    val apiEnabled: Flow<Boolean> = context.settingsStore.data.map { it[Keys.API_ENABLED] ?: false }
    val apiKey: Flow<String?> = context.settingsStore.data.map { it[Keys.API_KEY] }

    suspend fun setPin(role: Role, pin: String?) {
        // Null clears the role's PIN; otherwise the PIN needs 4 to 6 characters that Char.isDigit
        // accepts.
        require(pin == null || (pin.length in 4..6 && pin.all { it.isDigit() })) { "PIN must be 4-6 digits" }
        context.settingsStore.edit { prefs ->
            val salt = prefs[Keys.PIN_SALT] ?: newSalt().also { prefs[Keys.PIN_SALT] = it }
            val key = if (role == Role.ADMIN) Keys.ADMIN_PIN_HASH else Keys.OPERATOR_PIN_HASH
            if (pin == null) {
                prefs.remove(key)
            } else {
                prefs[key] = hash(salt, pin)
            }
        }
    }

    // With no salt stored, setPin has never run and every input gives NONE; if both roles share a
    // PIN, the admin branch wins.
    suspend fun verifyPin(pin: String): Role {
        val prefs = context.settingsStore.data.first()
        val salt = prefs[Keys.PIN_SALT] ?: return Role.NONE
        return when {
            matches(salt, pin, prefs[Keys.ADMIN_PIN_HASH]) -> {
                // This write happens in its own edit after the snapshot read above.
                upgradeLegacyHash(Role.ADMIN, salt, pin, prefs[Keys.ADMIN_PIN_HASH])
                Role.ADMIN
            }
            matches(salt, pin, prefs[Keys.OPERATOR_PIN_HASH]) -> {
                upgradeLegacyHash(Role.OPERATOR, salt, pin, prefs[Keys.OPERATOR_PIN_HASH])
                Role.OPERATOR
            }
            else -> Role.NONE
        }
    }

    suspend fun isPinRequired(): Boolean = context.settingsStore.data.first()[Keys.ADMIN_PIN_HASH] != null

    suspend fun setApiEnabled(enabled: Boolean) {
        context.settingsStore.edit {
            it[Keys.API_ENABLED] = enabled
            // Disabling keeps the key, so enabling again reuses it.
            if (enabled && it[Keys.API_KEY] == null) it[Keys.API_KEY] = newApiKey()
        }
    }

    suspend fun regenerateApiKey(): String {
        val key = newApiKey()
        // Replaces any existing key whether or not the API is enabled.
        context.settingsStore.edit { it[Keys.API_KEY] = key }
        return key
    }

    private fun newSalt(): String = SecureRandom().let { rng ->
        ByteArray(16).also(rng::nextBytes)
    }.toHex()

    // 20 random bytes become 40 hex characters.
    internal fun newApiKey(): String = SecureRandom().let { rng ->
        ByteArray(20).also(rng::nextBytes)
    }.toHex()

    // The result is the prefix followed by 64 hex characters, since 256 bits give 32 bytes.
    internal fun hash(salt: String, pin: String): String {
        val saltBytes = salt.hexToBytes()
        val keyLengthBits = 256

        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), saltBytes, PIN_ITERATIONS, keyLengthBits))
            .encoded
            .toHex()
            .let { "$HASH_PREFIX$it" }
    }

    // Stored hashes without the PBKDF2 prefix are legacy salted SHA-256 digests.
    private fun matches(salt: String, pin: String, stored: String?): Boolean {
        // A role whose PIN was cleared never matches any input.
        if (stored == null) return false
        val expected = when {
            stored.startsWith(HASH_PREFIX) -> hash(salt, pin)
            else -> legacyHash(salt, pin)
        }
        // The strings are compared as bytes in full; different lengths never match.
        return MessageDigest.isEqual(expected.toByteArray(), stored.toByteArray())
    }

    // Re-stores a legacy hash as PBKDF2 once the PIN has been verified.
    private suspend fun upgradeLegacyHash(role: Role, salt: String, pin: String, stored: String?) {
        // Missing or already prefixed hashes are skipped, so only the first match after an upgrade
        // writes.
        if (stored == null || stored.startsWith(HASH_PREFIX)) return
        val key = if (role == Role.ADMIN) Keys.ADMIN_PIN_HASH else Keys.OPERATOR_PIN_HASH
        context.settingsStore.edit { it[key] = hash(salt, pin) }
    }

    private fun legacyHash(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256")
        .digest((salt + pin).toByteArray())
        .toHex()

    // Each byte gives two lowercase hex digits, for example 10 becomes "0a".
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    // Expects an even length; "0aff" parses pair by pair to the bytes 10 and -1.
    private fun String.hexToBytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private object Keys {
        val ADMIN_PIN_HASH = stringPreferencesKey("admin_pin_hash")
        val OPERATOR_PIN_HASH = stringPreferencesKey("operator_pin_hash")
        val PIN_SALT = stringPreferencesKey("pin_salt")
        val API_ENABLED = booleanPreferencesKey("api_enabled")
        val API_KEY = stringPreferencesKey("api_key")
    }

    private companion object {
        /**
         * The prefix marks PBKDF2 hashes, which matches uses to pick the hashing routine.
         */
        const val HASH_PREFIX = "pbkdf2-sha256:"
        const val PIN_ITERATIONS = 120_000
    }
}
