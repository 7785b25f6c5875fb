/*
 * Keeps the account session JSON in private SharedPreferences as one Base64 string, encrypted with
 * AES-GCM under an AndroidKeyStore key or a key passed to the constructor. save encrypts with a
 * fresh IV and stores the IV followed by the ciphertext; load splits them and decrypts. load
 * returns an empty object on any failure, while save and clear throw. The methods that read and
 * write are synchronized, so the compare-then-clear methods cannot interleave with another call on
 * the same instance.
 */
package ru.dradarix.velasmina;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AccountSessionStore {
    private static final String PREFS = "velasmina_account_secure";
    private static final String VALUE = "session";
    private static final String ALIAS = "velasmina.account.session.v1";
    private final SharedPreferences preferences;
    /**
     * When non-null, this key replaces the keystore key for both encryption and decryption.
     */
    private final SecretKey suppliedKey;

    AccountSessionStore(Context context) {
        this(context, null);
    }

    AccountSessionStore(Context context, SecretKey key) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        suppliedKey = key;
    }

    synchronized JSONObject load() {
        String encoded = preferences.getString(VALUE, "");
        if (encoded == null || encoded.isEmpty()) return new JSONObject();
        try {
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            // Assumes a 12-byte IV at the front, matching the IV-then-ciphertext layout that save
            // writes.
            byte[] iv = Arrays.copyOfRange(bytes, 0, 12);
            byte[] encrypted = Arrays.copyOfRange(bytes, 12, bytes.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With a 128-bit tag, a wrong key or altered bytes make doFinal fail, and the record
            // reads as empty.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new JSONObject(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // A corrupted or inaccessible record is treated as no active session.
            return new JSONObject();
        }
    }

    synchronized void save(JSONObject session) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher creates one, which is read back afterwards with
            // getIV.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(
                session.toString().getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            // commit is synchronous; a false result becomes an exception, which the catch below
            // wraps again.
            if (!preferences.edit()
                .putString(VALUE, Base64.encodeToString(combined, Base64.NO_WRAP))
                .commit()) {
                throw new IllegalStateException("Account session commit failed");
            }
        } catch (Exception error) {
            throw new IllegalStateException("Не удалось защитить данные аккаунта", error);
        }
    }

    synchronized void clear() {
        // Clears every key in this preferences file, not only the session value.
        if (!preferences.edit().clear().commit()) {
            throw new IllegalStateException("Не удалось завершить локальный вход");
        }
    }

    /**
     * Clears only when the stored refresh token equals the given one; a null or empty token never
     * matches. Returns whether it cleared.
     */
    synchronized boolean clearIfRefreshToken(String expectedToken) {
        if (expectedToken == null || expectedToken.isEmpty()
            || !expectedToken.equals(load().optString("refreshToken"))) return false;
        clear();
        return true;
    }

    /**
     * Same compare-then-clear, matched on the stored user's id; a missing user object means no
     * match.
     */
    synchronized boolean clearIfUserId(String expectedUserId) {
        if (expectedUserId == null || expectedUserId.isEmpty()) return false;
        JSONObject user = load().optJSONObject("user");
        if (user == null || !expectedUserId.equals(user.optString("id"))) return false;
        clear();
        return true;
    }

    /**
     * Not synchronized itself, but load is; it is true when a non-empty refreshToken is stored.
     */
    boolean signedIn() {
        return !load().optString("refreshToken").isEmpty();
    }

    private SecretKey key() throws Exception {
        if (suppliedKey != null) return suppliedKey;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The existing alias is reused, so records saved in earlier runs can still be decrypted.
        if (store.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // A 256-bit AES key for GCM with no padding, allowed to both encrypt and decrypt.
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }
}
