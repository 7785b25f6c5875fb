/*
 * Writes and restores a password-protected backup. The file holds an ASCII header, a 16-byte salt
 * and a 12-byte IV in the clear, followed by a ZIP of photo files and document.json encrypted with
 * AES-GCM under a key derived from the password and salt. exportArchive copies the store's
 * document and each photo that still has an original into the ZIP. importArchive hands input
 * without the header to the store's legacy import; otherwise it unpacks photos under temporary
 * staging ids and checks the document. Only then does it replace the store document and install
 * the photos, undoing both if any step fails, and it deletes old photos the restored document no
 * longer lists.
 */
package ru.dradarix.velasmina;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VaultBackup {
    private static final byte[] MAGIC = "VELASMINA2\n".getBytes(StandardCharsets.US_ASCII);

    private VaultBackup() {
    }

    public static void exportArchive(OutputStream output, char[] password, SecureStore store, PhotoVault photoVault) throws Exception {
        // A fresh salt and IV are drawn for each export; under GCM an IV must not repeat with the
        // same key, and the salt makes the derived key differ per archive.
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(iv);
        // The header goes out unencrypted before the cipher stream, in the order importArchive
        // reads it back: magic, salt, IV.
        output.write(MAGIC);
        output.write(salt);
        output.write(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
        // Closing the ZIP closes the cipher stream, which appends the 128-bit GCM tag, and it also
        // closes the caller's output stream.
        try (ZipOutputStream zip = new ZipOutputStream(new CipherOutputStream(new BufferedOutputStream(output), cipher))) {
            // The photo list of this document is replaced below by only the records whose
            // originals were written.
            JSONObject document = new JSONObject(store.exportDocument());
            JSONArray photos = store.list("photos");
            JSONArray exported = new JSONArray();
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.optJSONObject(i);
                if (photo == null) continue;
                String id = photo.optString("id");
                // A record whose original is missing stays out of the copy with its thumbnail,
                // because importArchive rejects any photo record whose original is absent.
                if (!photoVault.hasOriginal(id)) continue;
                exported.put(photo);
                // Entry names follow photos/<id>.original and photos/<id>.thumb, the pattern
                // importArchive parses.
                zip.putNextEntry(new ZipEntry("photos/" + id + ".original"));
                photoVault.copyPlainTo(id, false, zip);
                zip.closeEntry();
                if (photoVault.hasThumbnail(id)) {
                    zip.putNextEntry(new ZipEntry("photos/" + id + ".thumb"));
                    photoVault.copyPlainTo(id, true, zip);
                    zip.closeEntry();
                }
            }
            document.put("photos", exported);
            // document.json is written last, after the loop has decided which photo records it
            // lists.
            put(zip, "document.json", new ByteArrayInputStream(document.toString().getBytes(StandardCharsets.UTF_8)));
            zip.finish();
        }
    }

    public static Result importArchive(InputStream raw, char[] password, SecureStore store, PhotoVault photoVault) throws Exception {
        BufferedInputStream input = new BufferedInputStream(raw);
        // Marking before the header read lets reset rewind to the start when the bytes are not the
        // magic; an input shorter than the 11-byte magic fails in readExactly instead.
        input.mark(MAGIC.length + 1);
        byte[] header = readExactly(input, MAGIC.length);
        if (!Arrays.equals(header, MAGIC)) {
            input.reset();
            byte[] legacy = readAll(input);
            store.importBackup(new String(legacy, StandardCharsets.UTF_8), password);
            // Legacy restores report 0 photos and set the legacy flag.
            return new Result(0, true);
        }
        byte[] salt = readExactly(input, 16);
        byte[] iv = readExactly(input, 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
        String document = null;
        int photos = 0;
        List<StagedPhoto> staged = new ArrayList<>();
        Set<String> entryNames = new HashSet<>();
        // Entries are decrypted as they are streamed, in archive order; names that match neither
        // document.json nor a photo pattern are skipped by closeEntry.
        try (ZipInputStream zip = new ZipInputStream(new CipherInputStream(input, cipher))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Repeated names are rejected, so the same id and kind can never be staged twice.
                if (!entryNames.add(name)) throw new IOException("Архив содержит повторяющиеся файлы");
                if ("document.json".equals(name)) document = new String(readAll(zip), StandardCharsets.UTF_8);
                else if (name.startsWith("photos/") && (name.endsWith(".original") || name.endsWith(".thumb"))) {
                    boolean thumb = name.endsWith(".thumb");
                    int suffix = thumb ? ".thumb".length() : ".original".length();
                    // The id lies between the prefix and the suffix: photos/abc12345.thumb gives
                    // abc12345.
                    String id = name.substring("photos/".length(), name.length() - suffix);
                    // Only 8 to 80 letters, digits, underscores or hyphens pass, which keeps
                    // slashes and dots out of ids; photos/x.original fails with an id of length 1.
                    if (!id.matches("[A-Za-z0-9_-]{8,80}")) throw new IOException("Некорректный идентификатор в архиве");
                    // Each file is stored under a random restore_ id, so nothing already in the
                    // vault is touched until installation.
                    String stagingId = "restore_" + UUID.randomUUID().toString().replace("-", "");
                    photoVault.storePlain(stagingId, thumb, zip);
                    staged.add(new StagedPhoto(id, stagingId, thumb));
                    // Only originals count toward Result.photos.
                    if (!thumb) photos++;
                }
                zip.closeEntry();
            }
        } catch (Exception e) {
            cleanupStaging(photoVault, staged);
            throw new IllegalArgumentException("Неверный пароль или повреждённая копия", e);
        }
        if (document == null) {
            cleanupStaging(photoVault, staged);
            throw new IllegalArgumentException("В копии отсутствуют данные профиля");
        }
        JSONObject restoredDocument;
        try {
            restoredDocument = new JSONObject(document);
            // A missing schemaVersion reads as 0 and is rejected like any value outside 1 to 3.
            int schemaVersion = restoredDocument.optInt("schemaVersion", 0);
            if (schemaVersion < 1 || schemaVersion > 3) throw new IllegalArgumentException("Неподдерживаемая версия копии");
            // Every photo record must have a staged original, while thumbnails are optional.
            Set<String> stagedOriginals = new HashSet<>();
            for (StagedPhoto stagedPhoto : staged) {
                if (!stagedPhoto.thumbnail) stagedOriginals.add(stagedPhoto.targetId);
            }
            JSONArray photoRecords = restoredDocument.optJSONArray("photos");
            if (photoRecords != null) {
                for (int i = 0; i < photoRecords.length(); i++) {
                    JSONObject photo = photoRecords.optJSONObject(i);
                    if (photo != null && !stagedOriginals.contains(photo.optString("id"))) {
                        throw new IllegalArgumentException("В копии отсутствует оригинал фотографии");
                    }
                }
            }
        } catch (Exception e) {
            cleanupStaging(photoVault, staged);
            throw new IllegalArgumentException("Повреждённые данные резервной копии", e);
        }

        // The current document is kept so it can be re-imported if installing the backup fails.
        String previousDocument = store.exportDocument();
        List<StagedPhoto> installed = new ArrayList<>();
        try {
            store.importDocument(document);
            for (StagedPhoto stagedPhoto : staged) {
                // The returned backupId is kept so the photo can later go to rollbackInstall or
                // finishInstall.
                stagedPhoto.backupId = photoVault.installStaged(stagedPhoto.stagingId, stagedPhoto.targetId, stagedPhoto.thumbnail);
                installed.add(stagedPhoto);
            }
        } catch (Exception transactionFailure) {
            try {
                // A failure to restore the old document is ignored, so photo rollback and staging
                // cleanup still run.
                store.importDocument(previousDocument);
            } catch (Exception ignored) {}
            // Installed photos are rolled back in the reverse order of installation.
            for (int i = installed.size() - 1; i >= 0; i--) {
                StagedPhoto stagedPhoto = installed.get(i);
                photoVault.rollbackInstall(stagedPhoto.targetId, stagedPhoto.backupId, stagedPhoto.thumbnail);
            }
            cleanupStaging(photoVault, staged);
            throw new IllegalArgumentException("Не удалось безопасно восстановить резервную копию", transactionFailure);
        }
        // finishInstall runs only after the document and every photo are in place.
        for (StagedPhoto stagedPhoto : installed) {
            photoVault.finishInstall(stagedPhoto.backupId, stagedPhoto.thumbnail);
        }
        // This runs after the commit and swallows its own errors, so a failed cleanup never undoes
        // the restore.
        removePhotosMissingFromRestored(previousDocument, restoredDocument, photoVault);
        return new Result(photos, false);
    }

    private static void cleanupStaging(PhotoVault photoVault, List<StagedPhoto> staged) {
        for (StagedPhoto stagedPhoto : staged) {
            photoVault.delete(stagedPhoto.stagingId);
        }
    }

    /**
     * Deletes from the vault each photo of the previous document that the restored one does not
     * list: previous ids {a, b} and restored {b} delete only a. A previous document without a
     * photos array leaves the vault unchanged.
     */
    private static void removePhotosMissingFromRestored(String previousDocument,
                                                        JSONObject restoredDocument,
                                                        PhotoVault photoVault) {
        try {
            Set<String> restoredPhotoIds = new HashSet<>();
            JSONArray restoredPhotos = restoredDocument.optJSONArray("photos");
            if (restoredPhotos != null) {
                for (int index = 0; index < restoredPhotos.length(); index++) {
                    JSONObject photo = restoredPhotos.optJSONObject(index);
                    if (photo != null) restoredPhotoIds.add(photo.optString("id"));
                }
            }
            JSONObject previous = new JSONObject(previousDocument);
            JSONArray previousPhotos = previous.optJSONArray("photos");
            if (previousPhotos == null) return;
            for (int index = 0; index < previousPhotos.length(); index++) {
                JSONObject photo = previousPhotos.optJSONObject(index);
                if (photo != null && !restoredPhotoIds.contains(photo.optString("id"))) {
                    photoVault.delete(photo.optString("id"));
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Copies source into a new entry and closes source even when copying fails.
     */
    private static void put(ZipOutputStream zip, String name, InputStream source) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream closeable = source) { copy(closeable, zip); }
        zip.closeEntry();
    }

    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA256 over 180,000 iterations; clearPassword
     * wipes the spec's own copy, not the caller's array.
     */
    private static SecretKey key(char[] password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password, salt, 180_000, 256);
        byte[] material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        spec.clearPassword();
        return new SecretKeySpec(material, "AES");
    }
    private static byte[] readExactly(InputStream input, int length) throws IOException {
        byte[] result = new byte[length];
        int offset = 0;
        // A read may return fewer bytes than asked, so this loops until the buffer is full and
        // throws if the stream ends first.
        while (offset < result.length) {
            int read = input.read(result, offset, result.length - offset);
            if (read < 0) throw new IOException("Неполный заголовок архива");
            offset += read;
        }
        return result;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    /**
     * Copies in 64 KiB chunks until read returns -1, and closes neither stream.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
    }

    /**
     * photos counts the originals in the archive, and legacy is true when the input had no header
     * and went through the store's legacy import.
     */
    public static final class Result {
        public final int photos;
        public final boolean legacy;
        Result(int photos, boolean legacy) { this.photos = photos; this.legacy = legacy; }
    }

    /**
     * Links a file staged under stagingId to the archive id it will be installed as; backupId
     * stays null until installStaged returns.
     */
    private static final class StagedPhoto {
        final String targetId;
        final String stagingId;
        final boolean thumbnail;
        String backupId;

        StagedPhoto(String targetId, String stagingId, boolean thumbnail) {
            this.targetId = targetId;
            this.stagingId = stagingId;
            this.thumbnail = thumbnail;
        }
    }
}
