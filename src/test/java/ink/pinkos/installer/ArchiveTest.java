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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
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
    private static final byte[] FLASH = new byte[FlashArchives.SIZE];
    private static final String MAC = "aabbccddeeff";
    private Uri tree;

    static {
        for (int i = 0; i < FLASH.length; i++) FLASH[i] = (byte) (i * 7 + (i >> 12));
    }

    @Before public void store() {
        tree = DocumentStore.register("Backups");
    }

    private File document(String name) { return new File(activity.getFilesDir(), "documents/Backups/" + name); }

    /** Answers the open picker with a document, as the system would. */
    private void pick(String action, Uri chosen) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(chosen));
        idle();
    }

    /** Types into the edit dialog of a row and saves; gives what the field kept. */
    private String edit(String row, String text) {
        tap(row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return input.getText().toString();
    }

    /** Starts a tool from home; the page picks and opens the reader and reports it ready. */
    private void tool(String tile) throws Exception {
        ui("state", "phase", "idle");
        tap(tile);
        assertEquals("toolConnect {}", action());
        Reader.plug(2, 0x1001, true);
        post(json("id", 1, "op", "pick"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answer(1);
        assertTrue(ask("open", "device", 1002, "baudRate", 921600).has("value"));
        ui("toolReady", "mac", MAC);
    }

    /** The page's part of a backup: the flash in 256 chunks, then the saved receipt. */
    private JSONObject transfer() throws Exception {
        assertFalse(ask("beginArchive", "mac", MAC).has("error"));
        for (int at = 0; at < FLASH.length; at += 65536)
            ask("backupChunk", "data", Base64.encodeToString(FLASH, at, 65536, Base64.NO_WRAP));
        JSONObject record = ask("finishArchive").getJSONObject("value");
        ui("saved", "receipt", record);
        return record;
    }

    private static JSONObject entries(File zip, ByteArrayOutputStream flash) throws Exception {
        JSONObject manifest = null;
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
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
        assertEquals(80, edit("系统名称", "原厂系统".repeat(30)).length());
        edit("系统名称", "原厂系统 2.1");
        edit("备份备注 · 选填", "刷机前留底");
        tap("开始整片备份");
        assertEquals("backup {}", action());
        JSONObject record = transfer();
        assertTrue(record.getString("name").matches("E4Plus-EEFF-\\d{8}-\\d{6}-\\d{3}\\.zip"));
        ByteArrayOutputStream flash = new ByteArrayOutputStream();
        JSONObject manifest = entries(document(record.getString("name")), flash);
        assertArrayEquals(FLASH, flash.toByteArray());
        assertEquals("1 esp32s31 16777216 aabbccddeeff 原厂系统 2.1 刷机前留底", manifest.getInt("format") + " "
                + manifest.getString("chip") + " " + manifest.getInt("bytes") + " " + manifest.getString("mac") + " "
                + manifest.getString("system") + " " + manifest.getString("note"));
        assertEquals(64, manifest.getString("sha256").length());
        assertTrue(screen().contains("备份已保存") && screen().contains(record.getString("name") + "\n原厂系统 2.1\n备份备注\n刷机前留底"));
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
        assertEquals("[" + name + "]", java.util.Arrays.toString(document("").list()));
        assertEquals("已升级前备份", entries(document(name), new ByteArrayOutputStream()).getString("note"));
        JSONObject recent = activity.archives.recent().getJSONObject(0);
        assertEquals(name + " 已升级前备份", recent.getString("name") + " " + recent.getJSONObject("meta").getString("note"));
        assertEquals(1, activity.archives.recent().length());
    }
}
