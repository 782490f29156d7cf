/*
 * Stages a full flash image received in chunks, saves it as a zip with a JSON manifest in a
 * user-chosen document tree, and reads archives or bare images back for restore. The receive path
 * is begin, then append repeated until exactly SIZE bytes, then finish, which writes the zip,
 * re-reads it through inspect and records it in a recent list kept in shared preferences. inspect
 * extracts an archive to a temporary file in the staging directory and makes it the current image,
 * which info and chunk then serve. The fields raw and image hold that current state, and close,
 * begin and inspect each discard it first.
 */
package ink.pinkos.installer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-flash archive storage. 整片镜像备份。
 *
 * Stages a complete 16 MiB ESP32 image in the cache and stores it as a zip archive together with
 * a small manifest. 在缓存中暂存完整的 16 MiB ESP32 镜像，并与少量清单一起保存为 zip 备份。
 */
final class FlashArchives implements Closeable {
    /**
     * Exact byte length every image must have; append, finish, writeArchive, inspect and chunk all
     * check against it.
     */
    static final int SIZE = 16 * 1024 * 1024;
    private final Context context;
    private final ContentResolver resolver;
    private final File staging;
    /**
     * Non-null only between begin and a successful finish or close; append rejects data while it
     * is null.
     */
    private OutputStream receiving;
    private File raw;
    /**
     * Bytes written since begin, capped at SIZE by append, so the int cannot overflow.
     */
    private int count;
    private String sourceMac;
    private JSONObject image;

    FlashArchives(Context context) {
        this.context = context;
        resolver = context.getContentResolver();
        staging = new File(context.getCacheDir(), "flash-staging");
        // Deletes every file left in the staging directory, since temp files from an earlier
        // instance are no longer referenced; listFiles returns null if the directory could not be
        // created.
        if (!staging.isDirectory()) staging.mkdirs();
        File[] stale = staging.listFiles();
        if (stale != null) for (File old : stale) old.delete();
    }

    /**
     * Every validation failure in this class surfaces to callers as a plain IOException.
     */
    static IOException invalid(String message) { return new IOException(message); }

    /**
     * Returns the number of bytes copied but throws as soon as the running total passes maximum,
     * so callers detect short input by comparing the result and long input by the exception.
     */
    private static long copy(InputStream input, OutputStream output, long maximum) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
            total += read;
            if (total > maximum) throw invalid("文件长度超出允许范围");
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, two per byte.
     */
    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value));
        return result.toString();
    }

    void begin(String mac) throws Exception {
        // Discards any previous receive or loaded image, including its temp file, before starting
        // over.
        close();
        // Only 12 lowercase hex characters are accepted, matching the check inspect applies to
        // stored manifests.
        if (!mac.matches("[0-9a-f]{12}")) throw invalid("设备标识无效");
        sourceMac = mac;
        raw = File.createTempFile("reader-", ".bin", staging);
        receiving = new BufferedOutputStream(new FileOutputStream(raw));
        count = 0;
    }

    void append(byte[] data) throws IOException {
        // Each call may add at most 64 KiB, and the total may never pass SIZE.
        if (receiving == null || data.length > 64 * 1024 || count + data.length > SIZE) throw invalid("备份数据越界");
        receiving.write(data);
        count += data.length;
    }

    JSONObject finish(Uri folder, String displayName, String note) throws Exception {
        // If this throws, receiving stays open and the caller may keep appending or call close.
        if (receiving == null || count != SIZE || folder == null) throw invalid("备份尚未完成");
        // Closing flushes the buffered stream so that hash reads every received byte.
        receiving.close();
        receiving = null;
        JSONObject manifest = new JSONObject().put("format", 1).put("chip", "esp32s31")
                .put("bytes", SIZE).put("mac", sourceMac).put("created", Instant.now().toString())
                .put("system", displayName).put("note", note).put("sha256", hash(raw));
        // Uses the last four MAC hex digits in upper case and the creation time in the device time
        // zone, e.g. mac a1b2c3d4e5f6 gives a name starting with the suffix E5F6 followed by
        // yyyyMMdd-HHmmss-SSS.
        String fileName = "E4Plus-" + sourceMac.substring(8).toUpperCase(Locale.ROOT)
                + "-" + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneId.systemDefault())
                    .format(Instant.parse(manifest.getString("created"))) + ".zip";
        Uri tree = DocumentsContract.buildDocumentUriUsingTree(folder,
            DocumentsContract.getTreeDocumentId(folder));
        Uri uri = DocumentsContract.createDocument(resolver, tree, "application/zip", fileName);
        if (uri == null) throw invalid("无法在这个目录创建备份");
        try {
            writeArchive(uri, manifest);
            // Reads the saved document back; inspect also replaces raw and image with the
            // re-extracted copy, deleting the received file.
            inspect(uri, fileName);
            if (!image.getString("sha256").equals(manifest.getString("sha256")))
                throw invalid("保存后的备份摘要不一致");
            JSONObject record = new JSONObject().put("name", fileName).put("uri", uri.toString())
                .put("tree", folder.toString()).put("meta", image);
            remember(record, null);
            return record;
        } catch (Exception saving) {
            // Any failure after the document exists removes the partial document before
            // rethrowing, so no unverified archive is left behind.
            try { DocumentsContract.deleteDocument(resolver, uri); } catch (Exception ignored) {}
            throw saving;
        }
    }

    private void writeArchive(Uri uri, JSONObject manifest) throws Exception {
        // Mode wt truncates the target, and openOutputStream can return null, hence
        // requireNonNull.
        try (OutputStream leaf = resolver.openOutputStream(uri, "wt");
             ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(
                 Objects.requireNonNull(leaf)));
             InputStream input = new FileInputStream(raw)) {
            output.setLevel(Deflater.BEST_SPEED);
            // The manifest entry is written before flash.bin, though inspect accepts the two
            // entries in either order.
            output.putNextEntry(new ZipEntry("backup.json"));
            output.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            output.closeEntry();
            output.putNextEntry(new ZipEntry("flash.bin"));
            if (copy(input, output, SIZE) != SIZE) throw invalid("镜像长度不符");
            output.closeEntry();
        }
    }

    /**
     * Loads a bare image or a zip archive into a new staging file and makes it the current image;
     * any failure leaves no current image, because close runs first.
     */
    JSONObject inspect(Uri location, String displayName) throws Exception {
        close();
        File decompressed = File.createTempFile("restore-", ".bin", staging);
        // Names ending in .bin are treated as raw images with no manifest; anything else is read
        // as a zip.
        boolean bare = displayName.toLowerCase(Locale.ROOT).endsWith(".bin");
        try {
            JSONObject manifest = new JSONObject();
            try (InputStream stream = resolver.openInputStream(location);
                 BufferedInputStream buffered = new BufferedInputStream(Objects.requireNonNull(stream));
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(decompressed))) {
                if (bare) {
                    if (copy(buffered, output, SIZE) != SIZE) throw invalid("裸镜像必须恰好为 16 MiB");
                } else {
                    boolean foundFlash = false, foundJson = false;
                    try (ZipInputStream input = new ZipInputStream(buffered)) {
                        for (ZipEntry entry; (entry = input.getNextEntry()) != null;) {
                            // Each known entry is accepted once; a repeated or unknown entry
                            // rejects the whole archive.
                            if (entry.getName().equals("flash.bin") && !foundFlash) {
                                if (copy(input, output, SIZE) != SIZE) throw invalid("备份镜像不完整");
                                foundFlash = true;
                            } else if (entry.getName().equals("backup.json") && !foundJson) {
                                ByteArrayOutputStream json = new ByteArrayOutputStream();
                                // Caps the manifest at 8192 bytes; a larger one throws from copy.
                                copy(input, json, 8192);
                                manifest = new JSONObject(json.toString("UTF-8"));
                                foundJson = true;
                            } else throw invalid("备份包有未知或重复项目");
                        }
                    }
                    if (!foundFlash || !foundJson || manifest.optInt("format") != 1
                            || !"esp32s31".equals(manifest.optString("chip"))
                            || manifest.optInt("bytes") != SIZE
                            || !manifest.optString("mac").matches("[0-9a-f]{12}")
                            || manifest.optString("note").length() > 120
                            || manifest.optString("system").length() > 80)
                        throw invalid("备份清单、设备或容量不匹配");
                }
            }
            String actual = hash(decompressed);
            // Bare images have no stored digest, so only archives are checked against the
            // manifest.
            if (!bare && !actual.equals(manifest.optString("sha256")))
                throw invalid("备份包 SHA-256 校验失败");
            // The computed digest is written back, so a bare image gets a manifest holding only
            // sha256 and legacy set to true.
            manifest.put("sha256", actual).put("legacy", bare);
            raw = decompressed;
            image = manifest;
            return manifest;
        } finally {
            // Drop the staged copy unless it became the current image.
            if (raw != decompressed) decompressed.delete();
        }
    }

    JSONObject info() throws IOException {
        // Fails after close, after a failed inspect, or before anything was loaded.
        if (image == null || raw == null) throw invalid("请重新选择备份");
        return image;
    }

    String chunk(int offset) throws Exception {
        info();
        // Offsets must be 64 KiB aligned within the image, giving 256 valid values from 0 to
        // 16711680.
        if (offset < 0 || offset > SIZE - 65536 || offset % 65536 != 0) throw invalid("镜像读取越界");
        byte[] data = new byte[65536];
        try (RandomAccessFile file = new RandomAccessFile(raw, "r")) {
            file.seek(offset);
            file.readFully(data);
        }
        // A 65536-byte block encodes to 87384 Base64 characters on one line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    JSONArray recent() {
        // A missing or unparsable stored list yields an empty array instead of an error.
        try { return new JSONArray(context.getSharedPreferences("archive", Context.MODE_PRIVATE)
            .getString("recent", "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * Puts record first and keeps at most 29 older entries, skipping any whose uri equals
     * replaced; with replaced null, nothing is skipped.
     */
    private void remember(JSONObject record, String replaced) throws Exception {
        JSONArray next = new JSONArray().put(record);
        JSONArray old = recent();
        for (int i = 0; i < old.length() && next.length() < 30; i++) {
            JSONObject item = old.getJSONObject(i);
            if (!item.getString("uri").equals(replaced)) next.put(item);
        }
        context.getSharedPreferences("archive", Context.MODE_PRIVATE).edit()
            .putString("recent", next.toString()).apply();
    }

    JSONObject updateNote(JSONObject record, String note) throws Exception {
        Uri oldUri = Uri.parse(record.getString("uri"));
        Uri folder = Uri.parse(record.getString("tree"));
        String name = record.getString("name");
        // Loads and validates the old archive; its raw file becomes the source for the rewritten
        // archive.
        JSONObject manifest = inspect(oldUri, name);
        manifest.put("note", note);
        Uri tree = DocumentsContract.buildDocumentUriUsingTree(folder,
            DocumentsContract.getTreeDocumentId(folder));
        // Writes under a temporary revised- name first, so the old archive stays intact until the
        // new one has passed verification.
        Uri replacement = DocumentsContract.createDocument(resolver, tree, "application/zip", "revised-" + name);
        if (replacement == null) throw invalid("无法保存新备注");
        // Re-inspecting rejects a note longer than 120 characters, which deletes the replacement
        // and leaves the old archive untouched.
        try { writeArchive(replacement, manifest); inspect(replacement, name); }
        catch (Exception failed) {
            try { DocumentsContract.deleteDocument(resolver, replacement); } catch (Exception ignored) {}
            throw failed;
        }
        JSONObject updated = new JSONObject(record.toString()).put("uri", replacement.toString())
            .put("name", "revised-" + name).put("meta", image);
        // Records the replacement in place of the old entry before the old document is deleted.
        remember(updated, oldUri.toString());
        boolean removed = false;
        try {
            removed = DocumentsContract.deleteDocument(resolver, oldUri);
        } catch (Exception ignored) {
            // Keep the new verified archive if this provider cannot remove the old one. 若旧文件无法删除，保留新的已校验备份。
        }
        if (removed) {
            try {
                // Only once the old document is gone can the replacement take back the original
                // name.
                Uri renamed = DocumentsContract.renameDocument(resolver, replacement, name);
                if (renamed != null) {
                    updated.put("uri", renamed.toString()).put("name", name);
                    remember(updated, replacement.toString());
                }
            } catch (Exception ignored) {
                // Keep the verified replacement if the provider cannot restore its visible name. 供应商拒绝恢复文件名时保留已校验副本。
            }
        }
        return updated;
    }

    /**
     * The finally block resets all state and deletes the staged file even if closing the stream
     * throws.
     */
    @Override public void close() throws IOException {
        try {
            if (receiving != null) receiving.close();
        } finally {
            receiving = null;
            if (raw != null) raw.delete();
            raw = null;
            image = null;
        }
    }
}
