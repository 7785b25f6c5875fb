/*
 * Keeps one JSON document of profile, settings and list sections in SharedPreferences, sealed with
 * AES-GCM under an Android Keystore key or an injected key. The constructor decrypts it once into
 * root, and the accessors and mutators work on that in-memory tree, with each mutator
 * re-encrypting and committing the whole document through save. A stored blob that fails to
 * decrypt or parse is replaced in memory by a fresh document and flagged, and save refuses to run
 * until clearAll or an import clears the flag. Backups use a separate password-derived key and a
 * text prefix, and imports keep the account binding already on the device.
 */
package ru.dradarix.velasmina;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SecureStore {

    /**
     * Name of the preference file; changing it makes the store read a different, empty file.
     */
    private static final String PREFS = "velasmina_secure_v1";
    /**
     * Alias of the Keystore key; changing it makes localKey generate a new key, so the existing
     * blob no longer decrypts and load flags it unreadable.
     */
    private static final String KEY_ALIAS = "velasmina.local.aes.v1";
    private static final String BLOB = "encrypted_document";
    /**
     * Prefix that exportBackup prepends and importBackup requires before the Base64 payload.
     */
    private static final String BACKUP_MAGIC = "VELASMINA1:";

    private final SharedPreferences prefs;
    /**
     * When non-null, localKey returns it instead of using the Keystore; only the package-private
     * constructor can set it.
     */
    private final SecretKey injectedLocalKey;
    private JSONObject root;
    /**
     * Set when a stored blob exists but cannot be decrypted or parsed; while true, save throws, so
     * the stored ciphertext is not overwritten by the fresh placeholder document.
     */
    private boolean unreadableDocument;

    public SecureStore(Context context) {
        this(context, null);
    }

    /**
     * load runs here, so a supplied key must already be able to decrypt whatever blob is stored.
     */
    SecureStore(Context context, SecretKey localKey) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        injectedLocalKey = localKey;
        root = load();
    }

    /**
     * Builds a schema-3 document with a random installationId, an empty linkedAccountId, default
     * profile and settings, and an empty array for every name in sections().
     */
    private JSONObject fresh() {
        JSONObject next = new JSONObject();
        try {
            next.put("schemaVersion", 3);
            next.put("installationId", UUID.randomUUID().toString());
            next.put("linkedAccountId", "");
            next.put("createdAt", Instant.now().toString());
            next.put("profile", new JSONObject()
                .put("name", "")
                .put("birthDate", "")
                .put("theme", "system")
                .put("accent", "champagne")
                .put("largeFont", false)
                .put("reduceMotion", false)
                .put("expressiveImages", true)
                .put("homeCoverEnabled", false)
                .put("healthMode", "cycle")
                .put("cycleEnabled", true)
                .put("cycleLength", 28)
                .put("periodLength", 5)
                .put("onboarded", false)
                .put("pinHash", "")
                .put("lockEnabled", false)
                .put("biometricEnabled", false)
                .put("galleryLockEnabled", false)
                .put("galleryPinHash", "")
                .put("galleryBiometricEnabled", false)
                .put("photoPlan", "tenderness")
                .put("todayCards", "sleep,water,mood")
                .put("monthlyBudget", ""));
            next.put("settings", new JSONObject().put("notifications", true).put("compactCalendar", false));
            for (String s : sections()) next.put(s, new JSONArray());
        } catch (JSONException error) {
            // Rethrown unchecked so that fresh needs no throws clause.
            throw new IllegalStateException(error);
        }
        return next;
    }

    /**
     * Returns a new array on each call; both fresh and migrate iterate it, so a name added here is
     * created for new installs and backfilled into loaded documents.
     */
    private static String[] sections() {
        return new String[] {
            "events", "cycleLogs", "healthLogs", "pregnancyLogs", "babyLogs", "habits",
            "goals", "diary", "beauty", "family", "shopping", "finance",
            "photoAlbums", "photos"
        };
    }

    private JSONObject load() {
        String encoded = prefs.getString(BLOB, null);
        // A missing or empty blob gives a fresh document without setting the unreadable flag, so
        // the first save can write it.
        if (encoded == null || encoded.isEmpty()) return fresh();
        try {
            // Stored layout: 12-byte IV followed by the GCM ciphertext
            byte[] packed = Base64.decode(encoded, Base64.NO_WRAP);
            byte[] iv = new byte[12];
            System.arraycopy(packed, 0, iv, 0, 12);
            byte[] sealed = new byte[packed.length - 12];
            System.arraycopy(packed, 12, sealed, 0, sealed.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits; doFinal checks the tag and throws if the key or
            // the ciphertext does not match.
            cipher.init(Cipher.DECRYPT_MODE, localKey(), new GCMParameterSpec(128, iv));
            JSONObject loaded = new JSONObject(new String(
                cipher.doFinal(sealed),
                StandardCharsets.UTF_8
            ));
            migrate(loaded);
            return loaded;
        } catch (Exception ignored) {
            unreadableDocument = true;
            return fresh();
        }
    }

    /**
     * Adds missing top-level objects, section arrays and profile fields, leaving existing values
     * as they are, then stamps schemaVersion 3; it runs on stored documents and on imports alike.
     */
    private void migrate(JSONObject loaded) throws JSONException {
        // fresh() builds a whole new document, with a new UUID, only to borrow its default profile
        // or settings.
        if (!loaded.has("profile")) loaded.put("profile", fresh().getJSONObject("profile"));
        if (!loaded.has("settings")) loaded.put("settings", fresh().getJSONObject("settings"));
        for (String s : sections()) if (!loaded.has(s)) loaded.put(s, new JSONArray());
        JSONObject profile = loaded.getJSONObject("profile");
        if (!profile.has("galleryLockEnabled")) profile.put("galleryLockEnabled", false);
        if (!profile.has("galleryPinHash")) profile.put("galleryPinHash", "");
        if (!profile.has("galleryBiometricEnabled")) profile.put("galleryBiometricEnabled", false);
        if (!profile.has("photoPlan")) profile.put("photoPlan", "tenderness");
        if (!profile.has("accent")) profile.put("accent", "champagne");
        if (!profile.has("largeFont")) profile.put("largeFont", false);
        if (!profile.has("reduceMotion")) profile.put("reduceMotion", false);
        if (!profile.has("expressiveImages")) profile.put("expressiveImages", true);
        if (!profile.has("homeCoverEnabled")) profile.put("homeCoverEnabled", false);
        loaded.put("schemaVersion", 3);
    }

    /**
     * Creates the Keystore key on first use; keyStore.load(null) must run before AndroidKeyStore
     * can be queried.
     */
    private SecretKey localKey() throws Exception {
        if (injectedLocalKey != null) return injectedLocalKey;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return ((SecretKey) keyStore.getKey(KEY_ALIAS, null));
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    /**
     * Re-encrypts the whole root with a new IV and writes Base64 of IV followed by ciphertext
     * under BLOB, using a synchronous commit whose false result becomes an exception.
     */
    public synchronized void save() {
        if (unreadableDocument) {
            throw new IllegalStateException(
                "Локальные данные временно недоступны. Исходный зашифрованный документ сохранён."
            );
        }
        try {
            // updatedAt is set before encryption, so the in-memory root keeps the new timestamp
            // even if the write fails.
            root.put("updatedAt", Instant.now().toString());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, localKey());
            byte[] iv = cipher.getIV();
            // load reads exactly 12 bytes of IV from the front, so any other length would make the
            // stored blob unreadable.
            if (iv == null || iv.length != 12) {
                throw new IllegalStateException("Unexpected AES-GCM IV");
            }
            byte[] sealed = cipher.doFinal(root.toString().getBytes(StandardCharsets.UTF_8));
            byte[] packed = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, packed, 0, iv.length);
            System.arraycopy(sealed, 0, packed, iv.length, sealed.length);
            if (!prefs.edit().putString(
                BLOB,
                Base64.encodeToString(packed, Base64.NO_WRAP)
            ).commit()) {
                throw new IllegalStateException("Local storage commit failed");
            }
        } catch (Exception error) {
            // Also wraps the two IllegalStateExceptions raised inside the try, so callers get one
            // message with the original as its cause.
            throw new IllegalStateException("Unable to encrypt local data", error);
        }
    }

    /**
     * profile and settings return the live objects inside root; changes made through them are
     * stored only by a later save.
     */
    public synchronized JSONObject profile() { return root.optJSONObject("profile"); }
    public synchronized boolean isReadable() { return !unreadableDocument; }
    public synchronized JSONObject settings() { return root.optJSONObject("settings"); }

    /**
     * A non-blank id may be linked when no account is linked yet or when the same id is already
     * linked; while the document is unreadable every id is refused.
     */
    public synchronized boolean canLinkAccount(String accountId) {
        if (unreadableDocument || accountId == null || accountId.trim().isEmpty()) return false;
        String linked = root.optString("linkedAccountId", "");
        return linked.isEmpty() || linked.equals(accountId);
    }

    public synchronized boolean linkAccount(String accountId) {
        if (!canLinkAccount(accountId)) return false;
        // Linking the already linked id returns true without writing.
        if (accountId.equals(root.optString("linkedAccountId", ""))) return true;
        try {
            root.put("linkedAccountId", accountId);
            save();
            return true;
        } catch (JSONException error) {
            throw new IllegalStateException("Не удалось связать локальные данные с аккаунтом", error);
        }
    }

    /**
     * Returns the live array from root, so put on it changes the document; for a name with no
     * array, a new empty array not attached to root is returned.
     */
    public synchronized JSONArray list(String section) {
        JSONArray array = root.optJSONArray(section);
        return array == null ? new JSONArray() : array;
    }

    /**
     * Changes the caller's object: assigns a random id if it has none, keeps an existing
     * createdAt, sets updatedAt and syncState "local", then appends and saves. Example:
     * {"title":"x"} added at 10:00 gets a UUID id, createdAt and updatedAt both 10:00, and
     * syncState "local".
     */
    public synchronized JSONObject add(String section, JSONObject value) {
        try {
            String now = Instant.now().toString();
            if (!value.has("id")) value.put("id", UUID.randomUUID().toString());
            value.put("createdAt", value.optString("createdAt", now));
            value.put("updatedAt", now);
            value.put("syncState", "local");
            list(section).put(value);
            save();
            return value;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Replaces the first element whose id equals value's id and saves; with no match the value is
     * appended through add. A value without an id reads as "" and so matches an element whose id
     * is also missing or empty.
     */
    public synchronized void update(String section, JSONObject value) {
        JSONArray array = list(section);
        String id = value.optString("id");
        try {
            value.put("updatedAt", Instant.now().toString());
            value.put("syncState", "local");
            for (int i = 0; i < array.length(); i += 1) {
                if (id.equals(array.optJSONObject(i).optString("id"))) {
                    array.put(i, value);
                    save();
                    return;
                }
            }
            // add sets updatedAt and syncState again and saves, so no separate save is needed
            // here.
            add(section, value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    public synchronized void delete(String section, String id) {
        JSONArray array = list(section);
        // Walks backwards so that removing index i does not shift elements still to be checked;
        // every element with the id is removed, and save runs even when nothing matched.
        for (int i = array.length() - 1; i >= 0; i -= 1) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) array.remove(i);
        }
        save();
    }

    /**
     * Discards all data, including linkedAccountId and installationId, clears the unreadable flag
     * and overwrites the stored blob.
     */
    public synchronized void clearAll() {
        root = fresh();
        unreadableDocument = false;
        save();
    }

    /**
     * Uses a new random 16-byte salt and 12-byte IV for each export with a key from backupKey, and
     * returns BACKUP_MAGIC plus Base64 of salt, IV and ciphertext; root is neither changed nor
     * saved.
     */
    public synchronized String exportBackup(char[] password) {
        try {
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(iv);
            SecretKey key = backupKey(password, salt);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(root.toString().getBytes(StandardCharsets.UTF_8));
            // Backup layout: 16-byte salt, 12-byte IV, then the GCM ciphertext
            byte[] packed = new byte[salt.length + iv.length + sealed.length];
            System.arraycopy(salt, 0, packed, 0, salt.length);
            System.arraycopy(iv, 0, packed, salt.length, iv.length);
            System.arraycopy(sealed, 0, packed, salt.length + iv.length, sealed.length);
            return BACKUP_MAGIC + Base64.encodeToString(packed, Base64.NO_WRAP);
        } catch (Exception error) {
            throw new IllegalStateException("Backup encryption failed", error);
        }
    }

    public synchronized void importBackup(String backup, char[] password) {
        if (backup == null || !backup.startsWith(BACKUP_MAGIC)) {
            throw new IllegalArgumentException("Неизвестный формат копии");
        }
        try {
            byte[] packed = Base64.decode(
                backup.substring(BACKUP_MAGIC.length()),
                Base64.NO_WRAP
            );
            // 45 is the 16-byte salt, the 12-byte IV, the 16-byte GCM tag and at least one byte of
            // ciphertext; shorter payloads are rejected before any copying.
            if (packed.length < 45) throw new IllegalArgumentException("Повреждённая копия");
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            // 28 is salt plus IV; the remainder holds the ciphertext followed by its tag.
            byte[] sealed = new byte[packed.length - 28];
            System.arraycopy(packed, 0, salt, 0, 16);
            System.arraycopy(packed, 16, iv, 0, 12);
            System.arraycopy(packed, 28, sealed, 0, sealed.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, backupKey(password, salt), new GCMParameterSpec(128, iv));
            JSONObject next = new JSONObject(new String(
                cipher.doFinal(sealed),
                StandardCharsets.UTF_8
            ));
            // A missing schemaVersion reads as 0 and is rejected, as is any version above 3.
            int schema = next.optInt("schemaVersion", 0);
            if (schema < 1 || schema > 3) {
                throw new IllegalArgumentException("Неподдерживаемая версия копии");
            }
            migrate(next);
            // Runs while root still holds the current document, so the comparison uses the account
            // bound on this device.
            preserveAccountBinding(next);
            root = next;
            unreadableDocument = false;
            save();
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalArgumentException("Неверный пароль или повреждённая копия", error);
        }
    }

    private SecretKey backupKey(char[] password, byte[] salt) throws Exception {
        // 120,000 PBKDF2-HMAC-SHA256 iterations producing 256 bits, so the AES key is 32 bytes;
        // export and import share these values, so earlier backups decrypt only while they stay
        // the same.
        PBEKeySpec spec = new PBEKeySpec(password, salt, 120_000, 256);
        byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(spec)
            .getEncoded();
        // Clears the spec's internal copy of the password; the caller's char array is left as it
        // was.
        spec.clearPassword();
        return new SecretKeySpec(encoded, "AES");
    }

    /**
     * Plain, unencrypted JSON text of root, in the form importDocument accepts.
     */
    synchronized String exportDocument() {
        return root.toString();
    }

    /**
     * Applies the same schema check, migration and account rules as importBackup, without the
     * password layer.
     */
    synchronized void importDocument(String document) {
        try {
            JSONObject next = new JSONObject(document);
            int schema = next.optInt("schemaVersion", 0);
            if (schema < 1 || schema > 3) {
                throw new IllegalArgumentException("Неподдерживаемая версия копии");
            }
            migrate(next);
            preserveAccountBinding(next);
            root = next;
            unreadableDocument = false;
            save();
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalArgumentException("Повреждённые данные резервной копии", error);
        }
    }

    /**
     * Different non-empty ids on the two sides are rejected; a linked device with an unlinked
     * incoming document copies its own id into it; an unlinked device keeps the incoming id.
     * Example: current "a" with incoming "" gives "a"; current "a" with incoming "b" throws.
     */
    private void preserveAccountBinding(JSONObject incoming) throws JSONException {
        String currentAccount = root.optString("linkedAccountId", "");
        String backupAccount = incoming.optString("linkedAccountId", "");
        if (!currentAccount.isEmpty()
            && !backupAccount.isEmpty()
            && !currentAccount.equals(backupAccount)) {
            throw new IllegalArgumentException("Резервная копия принадлежит другому аккаунту");
        }
        if (!currentAccount.isEmpty() && backupAccount.isEmpty()) {
            incoming.put("linkedAccountId", currentAccount);
        }
    }
}
