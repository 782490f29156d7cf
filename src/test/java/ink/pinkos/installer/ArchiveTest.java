/*
 * Tests the backup and restore flow from both sides. The test plays the installer page over the
 * message channel: it opens a reader, streams a known 16 MiB flash image in chunks and answers the
 * app's buttons. It then checks the zip the app writes into a stub document folder, the manifest
 * inside that zip and the list of recent backups. For restores, it reads the image back in chunks
 * and compares it with the original. The last test runs the archive rules directly: bad transfers
 * and malformed zips must each be refused with their own message.
 */
package ink.pinkos.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DocumentStore;
import stubs.Reader;

public class ArchiveTest extends PageSide {
    /**
     * The test image, FlashArchives.SIZE bytes long; the manifest check in the first test expects
     * this to be 16777216, which is 256 chunks of 65536 bytes.
     */
    private static final byte[] FLASH = new byte[FlashArchives.SIZE];
    private static final String MAC = "aabbccddeeff";
    private Uri tree;

    static {
        // Adding i >> 12 makes each 4096-byte block differ, because i * 7 alone repeats its low
        // byte every 256 bytes. For example, byte 0 is 0 and byte 4096 is 28672 + 1, whose low
        // byte is 1. So a chunk that is dropped, repeated or written at the wrong offset changes
        // the image.
        for (int i = 0; i < FLASH.length; i++) FLASH[i] = (byte) (i * 7 + (i >> 12));
    }

    @Before public void store() {
        // Each test gets a fresh folder named Backups in the stub store, and its tree URI stands
        // in for the folder the user picks.
        tree = DocumentStore.register("Backups");
    }

    /**
     * The file behind a document in that folder, so tests can read, delete or plant files there
     * without going through the app.
     */
    private File document(String name) { return new File(activity.getFilesDir(), "documents/Backups/" + name); }

    /** Answers the open picker with a document, as the system would. */
    private void pick(String action, Uri chosen) {
        // Takes the next activity the app started for a result, so the picker must already have
        // been launched; the assert catches a file picker opened where a folder picker was
        // expected.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(chosen));
        // Runs the main looper so the app's result handler has reacted before the caller looks at
        // the screen.
        idle();
    }

    /** Types into the edit dialog of a row and saves; gives what the field kept. */
    private String edit(String row, String text) {
        // The row opens a dialog whose first child is the text field.
        tap(row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        input.setText(text);
        positive();
        // Reads the field back after saving, so a caller can see any length limit. Typing 30
        // copies of a four-character name (120 characters) leaves 80.
        return input.getText().toString();
    }

    /** Starts a tool from home; the page picks and opens the reader and reports it ready. */
    private void tool(String tile) throws Exception {
        // The home screen is set to idle before the tile is tapped.
        ui("state", "phase", "idle");
        tap(tile);
        assertEquals("toolConnect {}", action());
        // This reader is numbered 2 and is already permitted. The app reports it as device 1002,
        // which is the number the open request below uses.
        Reader.plug(2, 0x1001, true);
        pickFirst();
        // Opening at 921600 baud must return a session value rather than an error.
        assertTrue(ask("open", "device", 1002, "baudRate", 921600).has("value"));
        ui("toolReady", "mac", MAC);
    }

    /** The page's part of a backup: the flash in 256 chunks, then the saved receipt. */
    private JSONObject transfer() throws Exception {
        JSONObject record = archive();
        ui("saved", "receipt", record);
        return record;
    }

    private JSONObject archive() throws Exception {
        // The MAC must be lowercase hex; the same address in capitals is refused in the last test.
        assertFalse(ask("beginArchive", "mac", MAC).has("error"));
        // Sends the image as 256 base64 chunks of 65536 bytes, in order.
        for (int at = 0; at < FLASH.length; at += 65536)
            ask("backupChunk", "data", Base64.encodeToString(FLASH, at, 65536, Base64.NO_WRAP));
        // The record carries the file name, its uri and a meta object that includes the sha256.
        return ask("finishArchive").getJSONObject("value");
    }

    /** Writes a zip of these entries (name, then bytes or manifest) into the folder; gives its URI. */
    private Uri zip(String name, Object... entries) throws Exception {
        // Entries come in pairs of name and content. A byte array is written unchanged; anything
        // else, such as a manifest JSONObject, is written as its UTF-8 text.
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(document(name)))) {
            for (int i = 0; i < entries.length; i += 2) {
                output.putNextEntry(new ZipEntry((String) entries[i]));
                output.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1]
                        : entries[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return DocumentStore.document("Backups/" + name);
    }

    private static JSONObject manifest(String mac) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(FLASH)) hex.append(String.format("%02x", value));
        return json("format", 1, "chip", "esp32s31", "bytes", FLASH.length, "mac", mac, "system", "", "note", "",
                "sha256", hex.toString());
    }

    /** What inspecting this document reports, or null when it is accepted. */
    private String refusal(Uri document, String name) {
        // Inspection signals refusal by throwing, and the message is what the user would be shown.
        try { activity.archives.inspect(document, name); return null; }
        catch (Exception refused) { return refused.getMessage(); }
    }

    private static JSONObject entries(File zip, ByteArrayOutputStream flash) throws Exception {
        JSONObject manifest = null;
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            // Entry order is kept. The manifest is parsed from backup.json, and every other entry
            // is appended to flash, so a split image would join back together. The result is null
            // if the zip has no backup.json.
            for (ZipEntry entry; (entry = input.getNextEntry()) != null;) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                input.transferTo(bytes);
                if (entry.getName().equals("backup.json")) manifest = new JSONObject(bytes.toString("UTF-8"));
                else bytes.writeTo(flash);
            }
        }
        return manifest;
    }

    @Test public void backupSavesAVerifiedArchiveInTheChosenFolder() throws Exception {
        tool("备份到手机");
        assertTrue(screen().contains("ESP32-S31 · " + MAC));
        tap("保存位置");
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
        assertTrue(screen().contains("保存位置\nBackups"));
        // The 120 typed characters are cut to 80.
        assertEquals(80, edit("系统名称", "原厂系统".repeat(30)).length());
        edit("系统名称", "原厂系统 2.1");
        edit("备份备注 · 选填", "刷机前留底");
        tap("开始整片备份");
        assertEquals("backup {}", action());
        JSONObject record = transfer();
        // The name is a prefix, then the last four MAC digits in capitals (EEFF from
        // aabbccddeeff), then groups of eight, six and three digits.
        assertTrue(record.getString("name").matches("E4Plus-EEFF-\\d{8}-\\d{6}-\\d{3}\\.zip"));
        ByteArrayOutputStream flash = new ByteArrayOutputStream();
        JSONObject manifest = entries(document(record.getString("name")), flash);
        // The image entry must hold exactly the bytes that were streamed.
        assertArrayEquals(FLASH, flash.toByteArray());
        assertEquals("1 esp32s31 16777216 aabbccddeeff 原厂系统 2.1 刷机前留底", manifest.getInt("format") + " "
                + manifest.getString("chip") + " " + manifest.getInt("bytes") + " " + manifest.getString("mac") + " "
                + manifest.getString("system") + " " + manifest.getString("note"));
        assertEquals(64, manifest.getString("sha256").length());
        assertTrue(screen().contains("备份已保存") && screen().contains(record.getString("name") + "\n原厂系统 2.1\n备份备注\n刷机前留底"));
        // The new archive heads the recent list.
        assertEquals(record.getString("uri"), activity.archives.recent().getJSONObject(0).getString("uri"));
    }

    @Test public void noteEditReplacesTheArchiveUnderItsName() throws Exception {
        tool("备份到手机");
        tap("保存位置");
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
        tap("开始整片备份");
        String name = transfer().getString("name");
        edit("备份备注", "已升级前备份");
        await("备份已保存");
        assertTrue(screen().contains("备份备注\n已升级前备份"));
        // After the note changes, the folder still holds only the one file, under the same name.
        assertEquals("[" + name + "]", Arrays.toString(document("").list()));
        assertEquals("已升级前备份", entries(document(name), new ByteArrayOutputStream()).getString("note"));
        JSONObject recent = activity.archives.recent().getJSONObject(0);
        // The recent entry keeps the name but carries the new note in its meta.
        assertEquals(name + " 已升级前备份", recent.getString("name") + " " + recent.getJSONObject("meta").getString("note"));
        assertEquals(1, activity.archives.recent().length());
    }

    @Test public void restoreSendsTheCheckedBackupToThePage() throws Exception {
        // The folder is set directly and the archive is made before the tool starts, so the
        // restore list already offers it.
        activity.archiveTree = tree;
        JSONObject record = archive();
        tool("从备份恢复");
        tap(record.getString("name"));
        await("核对恢复信息");
        assertTrue(screen().contains("完整备份包 · " + MAC));
        tap("确认覆盖范围");
        // The restore button stays disabled until the overwrite box is checked.
        assertFalse(find("覆盖并恢复").isEnabled());
        ((CheckBox) find("我确认覆盖当前设备的全部 16 MiB")).setChecked(true);
        tap("覆盖并恢复");
        String sha256 = record.getJSONObject("meta").getString("sha256");
        // A backup with a manifest is sent with unknownSource false and its own MAC as the target.
        assertEquals("restore " + json("overwrite", true, "target", MAC, "sha256", sha256, "unknownSource", false), action());
        assertEquals(sha256, ask("imageInfo").getJSONObject("value").getString("sha256"));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The page pulls the image by offset in 65536-byte steps, and each chunk arrives base64
        // encoded.
        for (int at = 0; at < FLASH.length; at += 65536)
            image.write(Base64.decode(ask("imageChunk", "at", at).getString("value"), Base64.DEFAULT));
        assertArrayEquals(FLASH, image.toByteArray());
        ui("restored");
        assertTrue(screen().contains("整片恢复完成"));
    }

    @Test public void restoreChecksTheChosenFile() throws Exception {
        activity.archiveTree = tree;
        String gone = archive().getString("name");
        // Deleting the file leaves a recent entry that can no longer be opened.
        assertTrue(document(gone).delete());
        tool("从备份恢复");
        // A bare image of the right size with no manifest, used as a raw image.
        Files.write(document("old.bin").toPath(), FLASH);
        // A recent backup that can no longer be read offers another file, which has no record to edit.
        tap(gone);
        await("无法恢复此文件");
        positive();
        pick(Intent.ACTION_OPEN_DOCUMENT, DocumentStore.document("Backups/old.bin"));
        await("核对恢复信息");
        assertTrue(screen().contains("old.bin\n裸镜像 · 来源未知"));
        // The note placeholder's row is not clickable, since a raw image has no record to hold a
        // note.
        assertFalse(((View) find("暂无备注").getParent().getParent()).isClickable());
        tap("确认覆盖范围");
        ((CheckBox) find("我确认覆盖当前设备的全部 16 MiB")).setChecked(true);
        // A raw image also needs the second, source check box before restore is allowed.
        assertFalse(find("覆盖并恢复").isEnabled());
        ((CheckBox) find("裸镜像没有来源记录，我已核对它适用于此设备")).setChecked(true);
        tap("覆盖并恢复");
        assertTrue(action().contains("\"unknownSource\":true"));
        ui("toolReady", "mac", MAC);
        tap("选择备份文件");
        // A well-formed backup whose manifest names a different MAC is refused before any
        // overwrite step is offered.
        pick(Intent.ACTION_OPEN_DOCUMENT, zip("other.zip", "backup.json", manifest("001122334455"), "flash.bin", FLASH));
        await("此备份来自其他设备");
        assertNull(find("确认覆盖范围"));
        tap("重新选择文件");
        // A 100-byte raw file is too short to restore.
        Files.write(document("short.bin").toPath(), new byte[100]);
        pick(Intent.ACTION_OPEN_DOCUMENT, DocumentStore.document("Backups/short.bin"));
        await("无法恢复此文件");
    }

    @Test public void archiveRulesRefuseBadTransfersAndFiles() throws Exception {
        assertTrue(ask("beginArchive", "mac", "AABBCCDDEEFF").getString("error").endsWith(" 设备标识无效"));
        ask("beginArchive", "mac", MAC);
        // 65537 bytes is one more than a chunk may hold.
        assertTrue(ask("backupChunk", "data", Base64.encodeToString(new byte[65537], Base64.NO_WRAP)).getString("error").endsWith("备份数据越界"));
        // Finishing after a single short chunk fails, and the error message joins the general
        // storage text with the reason.
        assertEquals("无法读写备份文件，请检查存储空间和文件夹权限。 备份尚未完成", ask("finishArchive").getString("error"));
        ask("abortBackup");
        // After an abort, even a 3-byte chunk is refused.
        assertTrue(ask("backupChunk", "data", "AAAA").getString("error").endsWith("备份数据越界"));
        // No image has been chosen yet, so image reads are refused.
        assertTrue(ask("imageChunk", "at", 0).getString("error").endsWith("请重新选择备份"));
        JSONObject good = manifest(MAC);
        // A third entry beyond the manifest and image is refused.
        assertEquals("备份包有未知或重复项目", refusal(zip("extra.zip", "backup.json", good, "flash.bin", FLASH, "notes.txt", "x"), "a.zip"));
        // ZipOutputStream refuses a repeated name, so the second one is renamed in the written bytes.
        Uri twice = zip("twice.zip", "backup.json", good, "backup.jso~", good);
        // ISO-8859-1 maps each byte to one character and back, so only the name bytes change. The
        // replacement has the same length, so every offset in the zip still holds.
        String bytes = new String(Files.readAllBytes(document("twice.zip").toPath()), StandardCharsets.ISO_8859_1);
        Files.write(document("twice.zip").toPath(), bytes.replace("backup.jso~", "backup.json").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("备份包有未知或重复项目", refusal(twice, "a.zip"));
        assertEquals("备份清单、设备或容量不匹配", refusal(zip("format.zip", "backup.json",
                new JSONObject(good.toString()).put("format", 2), "flash.bin", FLASH), "a.zip"));
        assertEquals("备份包 SHA-256 校验失败", refusal(zip("hash.zip", "backup.json",
                new JSONObject(good.toString()).put("sha256", "0".repeat(64)), "flash.bin", FLASH), "a.zip"));
        assertEquals("备份镜像不完整", refusal(zip("cut.zip", "backup.json", good, "flash.bin", new byte[10]), "a.zip"));
        assertNull(refusal(zip("good.zip", "backup.json", good, "flash.bin", FLASH), "a.zip"));
        // After good.zip is accepted, reads start to work, but only at in-range multiples of
        // 65536. A negative offset, offset 1 and the offset at the image's end are all refused.
        for (int at : new int[] {-65536, 1, FlashArchives.SIZE})
            assertTrue(ask("imageChunk", "at", at).getString("error").endsWith("镜像读取越界"));
        // The last full chunk starts at SIZE - 65536 and is accepted.
        assertTrue(ask("imageChunk", "at", FlashArchives.SIZE - 65536).has("value"));
    }
}
