/*
 * Stores photos as AES/GCM-encrypted files in a no-backup app directory, one original (.vph) and
 * one thumbnail (.vpt) per validated record id. Every write goes through storeEncrypted, which
 * encrypts into a ".pending" file and renames it onto the target. Imports and covers first write
 * both files under a random staging id, then installPair moves them onto the real id, backing up
 * any previous pair and restoring it on failure. Reads go through openPlain, which parses the IV
 * header and returns a decrypting stream for BitmapFactory or copy. The key is the injected
 * SecretKey if present, otherwise an Android Keystore key created on first use.
 */
package ru.dradarix.velasmina;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Локально зашифрованное файловое хранилище фотографий.
 *
 * <p>Файл имеет вид [1 байт длины IV][IV][шифротекст AES/GCM]. Если ключ не передан явно,
 * он создаётся и хранится в Android Keystore.
 */
public final class PhotoVault {
    /**
     * localKey looks the AES key up under this alias and generates it if absent, so files written
     * under one alias cannot be decrypted under another.
     */
    private static final String KEY_ALIAS = "velasmina.photos.aes.v1";
    /**
     * Target for the longer side of a thumbnail, used both as the sampling target on import and as
     * the scaling bound for covers.
     */
    private static final int MAX_THUMBNAIL = 640;
    /**
     * Reserved record id for the personal cover; it matches the safeId pattern, which is why
     * importPhoto must reject it explicitly.
     */
    public static final String HOME_COVER_ID = "__home_cover__";
    private final Context context;
    /**
     * When non-null, this key is used for every encrypt and decrypt and the Keystore is never
     * touched; only the package-private constructor can set it.
     */
    private final SecretKey injectedKey;
    private final File directory;

    /**
     * Metadata returned after an import or cover save; byteCount is the number of plaintext bytes
     * stored for the original, and width and height are the original's pixel size.
     */
    public static final class ImportedPhoto {
        public final String displayName;
        public final String mimeType;
        public final long byteCount;
        public final int width;
        public final int height;

        ImportedPhoto(String displayName, String mimeType, long byteCount, int width, int height) {
            this.displayName = displayName;
            this.mimeType = mimeType;
            this.byteCount = byteCount;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Writes plaintext into the encrypting stream and returns the plaintext byte count, which
     * storeEncrypted passes back unchanged.
     */
    private interface PlainWriter {
        long write(OutputStream output) throws Exception;
    }

    public PhotoVault(Context context) {
        this(context, null);
    }

    /**
     * Keeps the application context so no shorter-lived context is retained; the directory is
     * created eagerly and construction fails with IllegalStateException if it cannot be.
     */
    PhotoVault(Context context, SecretKey injectedKey) {
        this.context = context.getApplicationContext();
        this.injectedKey = injectedKey;
        directory = new File(this.context.getNoBackupFilesDir(), "moments");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Не удалось создать защищённое хранилище фотографий");
        }
    }

    public ImportedPhoto importPhoto(Uri uri, String recordId) throws Exception {
        // The id is checked before the URI is opened, so a malformed id throws with nothing
        // written.
        String id = safeId(recordId);
        if (HOME_COVER_ID.equals(id)) {
            throw new IllegalArgumentException("Идентификатор зарезервирован для личной обложки");
        }
        // "import_" plus 32 hex digits gives 39 characters, inside safeId's 8 to 80 range; the
        // random part keeps parallel imports from sharing staging files.
        String stagingId = "import_" + UUID.randomUUID().toString().replace("-", "");
        try {
            long byteCount;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("Не удалось открыть выбранную фотографию");
                // The picked file is encrypted byte for byte without re-encoding, so byteCount is
                // the size of the source data.
                byteCount = storePlainBytes(stagingId, false, input);
            }
            if (byteCount <= 0L) throw new IOException("Файл фотографии пуст");
            // Decrypts the staged original once just to read its dimensions; zero or negative
            // sizes mean BitmapFactory did not recognise the format.
            BitmapFactory.Options bounds = readBounds(stagingId, false);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException("Формат изображения не поддерживается");
            }
            // Example: a 4000x3000 original with target 640 gets sample 8 (4000, 2000, 1000, then
            // 500), giving a thumbnail of about 500x375.
            Bitmap bitmap = decodeEncrypted(stagingId, false, sampleFor(bounds, MAX_THUMBNAIL));
            if (bitmap == null) throw new IOException("Не удалось создать безопасную миниатюру");
            try {
                storeBitmap(stagingId, true, bitmap, thumbnailFormat(), 86);
            } finally {
                bitmap.recycle();
            }
            // Runs only after both staged files exist; on failure installPair restores any
            // previous photo under id.
            installPair(stagingId, id);
            return new ImportedPhoto(displayName(uri),
                    value(context.getContentResolver().getType(uri), "image/*"),
                    byteCount, bounds.outWidth, bounds.outHeight);
        } finally {
            // After a successful install the staged files were renamed away, so this finds
            // nothing; after a failure it removes whatever staging files remain.
            delete(stagingId);
        }
    }

    /** Загружает локальную миниатюру. */
    public Bitmap loadThumbnail(String recordId) {
        try (InputStream input = openPlain(recordId, true)) {
            // Any failure, including a missing file, a wrong key or a failed GCM tag check while
            // reading, yields null.
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            return null;
        }
    }

    /** Дешифрует оригинал, уменьшая его так, чтобы большая сторона не превышала заданный размер. */
    public Bitmap loadDisplayImage(String recordId, int maxPixels) {
        // A target of zero or less would make sampleFor keep doubling until its overflow guard
        // stops it, so it is rejected up front.
        if (maxPixels <= 0) return null;
        try {
            // The original is decrypted twice: once for its bounds, once for the sampled decode.
            BitmapFactory.Options bounds = readBounds(recordId, false);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            return decodeEncrypted(recordId, false, sampleFor(bounds, maxPixels));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Сохраняет личную обложку как локальный зашифрованный ресурс. */
    public ImportedPhoto saveHomeCover(Bitmap source) throws Exception {
        if (source == null || source.isRecycled() || source.getWidth() <= 0 || source.getHeight() <= 0) {
            throw new IllegalArgumentException("Изображение обложки недоступно");
        }
        String stagingId = "cover_" + UUID.randomUUID().toString().replace("-", "");
        try {
            // The cover original is re-encoded as JPEG at quality 94, so byteCount is the
            // compressed size, not the bitmap's memory size.
            long byteCount = storeBitmap(stagingId, false, source, Bitmap.CompressFormat.JPEG, 94);
            Bitmap thumb = scaledThumbnail(source);
            try {
                storeBitmap(stagingId, true, thumb, thumbnailFormat(), 86);
            } finally {
                // scaledThumbnail returns the source itself when it is already small enough;
                // recycling it then would destroy the caller's bitmap.
                if (thumb != source) thumb.recycle();
            }
            // Any existing cover pair is kept as a backup until both new files are in place.
            installPair(stagingId, HOME_COVER_ID);
            return new ImportedPhoto("Личная обложка", "image/jpeg", byteCount, source.getWidth(), source.getHeight());
        } finally {
            delete(stagingId);
        }
    }

    public boolean hasHomeCover() {
        return hasOriginal(HOME_COVER_ID);
    }

    public Bitmap loadHomeCover(int maxPixels) {
        return loadDisplayImage(HOME_COVER_ID, maxPixels);
    }

    public void deleteHomeCover() {
        delete(HOME_COVER_ID);
    }

    /** Копирует расшифрованный оригинал в переданный поток. */
    public void exportOriginal(String recordId, OutputStream output) throws Exception {
        // Only the decrypting input is closed here; the caller keeps ownership of output and must
        // flush and close it.
        if (output == null) throw new IllegalArgumentException("Не выбран файл для экспорта");
        try (InputStream input = openPlain(recordId, false)) {
            copy(input, output);
        }
    }

    /**
     * Deletion results are ignored, so removing an absent record is a no-op, while an invalid id
     * still throws from safeId.
     */
    public void delete(String recordId) {
        file(recordId, false).delete();
        file(recordId, true).delete();
    }

    /**
     * Удаляет исключительно собственные файлы зашифрованной галереи.
     *
     * <p>Путь канонизируется относительно собственного каталога приложения, а шаблон допускает только
     * внутренние фотографии и незавершённые pending-файлы. Удаляются лишь обычные файлы, лежащие
     * непосредственно в каталоге хранилища.
     */
    public int clearAll() {
        File[] entries = directory.listFiles();
        // listFiles returns null when the directory is missing or unreadable, which counts as
        // nothing deleted.
        if (entries == null) return 0;
        try {
            String root = directory.getCanonicalPath();
            int deleted = 0;
            for (File entry : entries) {
                // Same character rule as safeId plus an extension and optional ".pending", so
                // staging, rollback and pending files are removed too and foreign files are
                // skipped.
                if (!entry.getName().matches("[A-Za-z0-9_-]{8,80}\\.(?:vph|vpt)(?:\\.pending)?")) continue;
                File canonical = entry.getCanonicalFile();
                File parent = canonical.getParentFile();
                // Canonical resolution skips entries whose real location is outside the vault
                // directory, such as links, and anything that is not a regular file.
                if (parent == null || !root.equals(parent.getCanonicalPath()) || !canonical.isFile()) continue;
                // The first failed delete ends the loop; files removed before it stay removed and
                // the error surfaces as IllegalStateException.
                if (!canonical.delete()) throw new IOException("Не удалось удалить защищённый файл галереи");
                deleted++;
            }
            return deleted;
        } catch (IOException e) {
            throw new IllegalStateException("Не удалось полностью очистить защищённую галерею", e);
        }
    }

    public boolean hasOriginal(String recordId) {
        // Checks existence only; the file is not decrypted or validated.
        return file(recordId, false).isFile();
    }

    public boolean hasThumbnail(String recordId) {
        return file(recordId, true).isFile();
    }

    /** Дешифрует локальный файл в переданный поток. */
    void copyPlainTo(String recordId, boolean thumbnail, OutputStream output) throws Exception {
        try (InputStream input = openPlain(recordId, thumbnail)) {
            copy(input, output);
        }
    }

    /** Шифрует данные из потока в локальный файл. */
    void storePlain(String recordId, boolean thumbnail, InputStream input) throws Exception {
        // Same as storePlainBytes with the byte count discarded.
        storePlainBytes(recordId, thumbnail, input);
    }

    private long storePlainBytes(String recordId, boolean thumbnail, InputStream input) throws Exception {
        return storeEncrypted(recordId, thumbnail, output -> copyCounted(input, output));
    }

    private long storeBitmap(String recordId, boolean thumbnail, Bitmap bitmap,
                             Bitmap.CompressFormat format, int quality) throws Exception {
        return storeEncrypted(recordId, thumbnail, output -> {
            // compress reports no size, so the wrapper sits above the cipher stream and counts
            // compressed plaintext bytes.
            CountingOutputStream counting = new CountingOutputStream(output);
            if (!bitmap.compress(format, quality, counting)) {
                throw new IOException("Не удалось сохранить изображение");
            }
            counting.flush();
            return counting.count;
        });
    }

    private long storeEncrypted(String recordId, boolean thumbnail, PlainWriter writer) throws Exception {
        File target = file(recordId, thumbnail);
        // Example: record "abc12345" original is written as "abc12345.vph.pending" and renamed to
        // "abc12345.vph" only after encryption completes.
        File pending = new File(directory, target.getName() + ".pending");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied; the cipher generates a fresh random one, which the Keystore key
        // requires since it is built with randomized encryption.
        cipher.init(Cipher.ENCRYPT_MODE, localKey());
        byte[] iv = cipher.getIV();
        try (FileOutputStream raw = new FileOutputStream(pending)) {
            // One byte holds the IV length, followed by the IV itself; openPlain reads the same
            // header and accepts lengths 12 to 32.
            raw.write(iv.length);
            raw.write(iv);
            long byteCount;
            // Closing the cipher stream finishes encryption and appends the GCM tag, so the
            // pending file is complete only after this block ends.
            try (CipherOutputStream encrypted = new CipherOutputStream(new BufferedOutputStream(raw), cipher)) {
                byteCount = writer.write(encrypted);
            }
            // If the old target cannot be removed, the pending file is discarded and the old
            // target stays in place.
            if (target.exists() && !target.delete()) {
                pending.delete();
                throw new IOException("Не удалось обновить фотографию");
            }
            if (!pending.renameTo(target)) {
                pending.delete();
                throw new IOException("Не удалось сохранить фотографию");
            }
            return byteCount;
        } catch (Exception e) {
            // Any failure, including one thrown by the writer, removes the pending file before the
            // exception is rethrown unchanged.
            pending.delete();
            throw e;
        }
    }

    /**
     * Переименовывает staged-оригинал или миниатюру к окончательному идентификатору.
     *
     * <p>Существующий файл предварительно перемещается во временный backup. Возвращаемое значение
     * является rollback-идентификатором (или {@code null}, если заменять было нечего); его следует
     * передать в {@link #finishInstall(String, boolean)} или {@link #rollbackInstall(String, String, boolean)}.
     * Идентификаторы проверяются через {@link #file(String, boolean)}.
     */
    String installStaged(String sourceRecordId, String targetRecordId, boolean thumbnail) throws IOException {
        File source = file(sourceRecordId, thumbnail);
        if (!source.isFile()) throw new IOException("В архиве отсутствует файл фотографии");
        File target = file(targetRecordId, thumbnail);
        String backupId = null;
        if (target.isFile()) {
            // "rollback_" plus 32 hex digits gives 41 characters, valid under safeId.
            backupId = "rollback_" + UUID.randomUUID().toString().replace("-", "");
            if (!target.renameTo(file(backupId, thumbnail))) {
                throw new IOException("Не удалось подготовить восстановление фотографии");
            }
        }
        if (!source.renameTo(target)) {
            // The backup is moved back best-effort; the result of that rename is not checked.
            if (backupId != null) file(backupId, thumbnail).renameTo(target);
            throw new IOException("Не удалось восстановить фотографию");
        }
        return backupId;
    }

    /** Удаляет backup после успешной установки. */
    void finishInstall(String backupId, boolean thumbnail) {
        if (backupId != null) file(backupId, thumbnail).delete();
    }

    /** Удаляет установленный файл и возвращает на его место предыдущий backup, если он был. */
    void rollbackInstall(String targetRecordId, String backupId, boolean thumbnail) {
        file(targetRecordId, thumbnail).delete();
        // Removes the newly installed file first so the backup can be renamed onto the freed name.
        if (backupId != null) file(backupId, thumbnail).renameTo(file(targetRecordId, thumbnail));
    }

    InputStream openPlain(String recordId, boolean thumbnail) throws Exception {
        FileInputStream raw = new FileInputStream(file(recordId, thumbnail));
        // read() returns -1 on an empty file, which also fails the range check.
        int ivSize = raw.read();
        if (ivSize < 12 || ivSize > 32) {
            raw.close();
            throw new IOException("Повреждённый файл фотографии");
        }
        byte[] iv = new byte[ivSize];
        int total = 0;
        // A single read may return fewer bytes than asked, so reading repeats until the IV is full
        // or the stream ends.
        while (total < ivSize) {
            int read = raw.read(iv, total, ivSize - total);
            if (read < 0) break;
            total += read;
        }
        if (total != ivSize) {
            raw.close();
            throw new IOException("Повреждённый файл фотографии");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The GCM tag is checked while the stream is read. A wrong key or an altered file shows up
        // as a read failure, not at this point. The caller owns the returned stream and must close
        // it; a failing key lookup closes it here.
        try {
            // 128 tag bits match the tag length produced on encryption by GCM's default.
            cipher.init(Cipher.DECRYPT_MODE, localKey(), new GCMParameterSpec(128, iv));
        } catch (Exception error) {
            raw.close();
            throw error;
        }
        return new CipherInputStream(new BufferedInputStream(raw), cipher);
    }

    private BitmapFactory.Options readBounds(String recordId, boolean thumbnail) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no bitmap is
        // allocated.
        options.inJustDecodeBounds = true;
        try (InputStream input = openPlain(recordId, thumbnail)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        return options;
    }

    private Bitmap decodeEncrypted(String recordId, boolean thumbnail, int sampleSize) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Clamps to at least 1 so a zero or negative sample never reaches BitmapFactory.
        options.inSampleSize = Math.max(1, sampleSize);
        try (InputStream input = openPlain(recordId, thumbnail)) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    /**
     * The original is installed before the thumbnail and backups are deleted only after both
     * succeed; if the thumbnail step fails, installStaged has already restored the old thumbnail
     * and the rollback here restores the old original.
     */
    private void installPair(String sourceRecordId, String targetRecordId) throws IOException {
        String photoBackup = null;
        String thumbBackup = null;
        boolean photoInstalled = false;
        boolean thumbInstalled = false;
        try {
            photoBackup = installStaged(sourceRecordId, targetRecordId, false);
            photoInstalled = true;
            thumbBackup = installStaged(sourceRecordId, targetRecordId, true);
            thumbInstalled = true;
            finishInstall(photoBackup, false);
            finishInstall(thumbBackup, true);
        } catch (IOException e) {
            if (thumbInstalled) rollbackInstall(targetRecordId, thumbBackup, true);
            if (photoInstalled) rollbackInstall(targetRecordId, photoBackup, false);
            throw e;
        }
    }

    private static Bitmap scaledThumbnail(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int longest = Math.max(width, height);
        // Example: 1920x1080 scales by 640/1920 to 640x360, while 600x400 is returned as is.
        if (longest <= MAX_THUMBNAIL) return source;
        float scale = MAX_THUMBNAIL / (float) longest;
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * Doubles the sample until the longer side divided by it fits the target; example 1000x800
     * with target 640 returns 2 (500 fits), and the second condition stops doubling before the int
     * overflows.
     */
    static int sampleFor(BitmapFactory.Options options, int targetSize) {
        int sampleSize = 1;
        while (Math.max(options.outWidth / sampleSize, options.outHeight / sampleSize) > targetSize
                && sampleSize <= Integer.MAX_VALUE / 2) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap.CompressFormat thumbnailFormat() {
        // WEBP_LOSSY exists only from API 30, so older devices fall back to JPEG.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.JPEG;
    }

    private File file(String recordId, boolean thumbnail) {
        // Every record path is built here, so each id passes safeId; the suffix separates
        // originals (.vph) from thumbnails (.vpt).
        return new File(directory, safeId(recordId) + (thumbnail ? ".vpt" : ".vph"));
    }

    private String safeId(String recordId) {
        // Only 8 to 80 ASCII letters, digits, underscores or hyphens are allowed, so no id can
        // contain a path separator or a dot.
        if (recordId == null || !recordId.matches("[A-Za-z0-9_-]{8,80}")) {
            throw new IllegalArgumentException("Некорректный идентификатор фотографии");
        }
        return recordId;
    }

    /**
     * Each call reloads the Keystore; the first call without a stored key generates an AES key
     * limited to GCM without padding for encrypt and decrypt.
     */
    private SecretKey localKey() throws Exception {
        if (injectedKey != null) return injectedKey;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A blank or missing name, a null cursor or any query error all fall back to
            // "Фотография".
            if (cursor != null && cursor.moveToFirst()) return value(cursor.getString(0), "Фотография");
        } catch (Exception ignored) {
        }
        return "Фотография";
    }

    private static String value(String text, String fallback) {
        // Whitespace-only text counts as empty, but non-blank text is returned untrimmed.
        return text == null || text.trim().isEmpty() ? fallback : text;
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        copyCounted(input, output);
    }

    private static long copyCounted(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) != -1) {
            // A zero-length read is skipped without counting; only -1 ends the copy.
            if (read == 0) continue;
            output.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Counts bytes passed through to the destination; close is not overridden, so closing the
     * destination stays with the enclosing code.
     */
    private static final class CountingOutputStream extends OutputStream {
        private final OutputStream destination;
        long count;

        CountingOutputStream(OutputStream destination) {
            this.destination = destination;
        }

        @Override public void write(int oneByte) throws IOException {
            destination.write(oneByte);
            count++;
        }

        @Override public void write(byte[] buffer, int offset, int length) throws IOException {
            destination.write(buffer, offset, length);
            count += length;
        }

        @Override public void flush() throws IOException {
            destination.flush();
        }
    }
}
