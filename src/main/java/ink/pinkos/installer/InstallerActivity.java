/*
 * Runs the installer: a full-screen native screen from InstallerScreen sits over a 1×1 WebView
 * that loads the flashing page, and the two talk over a Web Message Channel that is set up once
 * that page has loaded. Page requests arrive as JSON in dispatch, which handles UI events, device
 * picking and download checks itself and hands serial and archive work to two single-thread
 * executors, one for reads and one for everything else. Each request's id is echoed back by reply
 * with either a value or an error name. USB broadcasts feed back into the pick state and the page,
 * and folder and image choices return through onActivityResult.
 */
package ink.pinkos.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the flashing web page in a hidden WebView and serves its serial-port
 * and backup-archive requests natively over a Web Message Channel.
 */
public final class InstallerActivity extends Activity {
    /**
     * Action of the private broadcast that carries the USB permission answer; the receiver is
     * registered as not exported and the PendingIntent names this package.
     */
    private static final String PERMISSION = "ink.pinkos.installer.USB_PERMISSION";
    /**
     * Request codes that onActivityResult tells apart; results with any other code are passed
     * over.
     */
    private static final int SELECT_FOLDER = 47;
    private static final int SELECT_IMAGE = 48;

    private WebView page;
    private UsbManager usb;
    private SerialHost serial;
    private WebMessagePort bridge;
    /**
     * Device chosen in the picker while its permission is pending; finishPick always clears it.
     */
    private UsbDevice requested;
    /**
     * Id of the pick request still waiting for an answer, or 0 when none is pending.
     */
    private int picking;
    /**
     * Both pools run one task at a time. commands keeps opens, writes, archive steps and file
     * inspection in order, while reads takes only read requests, so a blocking read does not hold
     * back a write or close.
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor();
    private final ExecutorService reads = Executors.newSingleThreadExecutor();

    private InstallerScreen screen;
    FlashArchives archives;
    /**
     * Persisted document-tree grant where finishArchive writes; systemName and note are passed
     * along with it.
     */
    Uri archiveTree;
    String systemName = "";
    String note = "";

    /**
     * Handles two broadcasts. The permission answer completes the pending pick. A detach makes
     * SerialHost drop the device, ends the pick if that device was the one requested, and tells
     * the page the detached device id.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (PERMISSION.equals(intent.getAction())) {
                finishPick();
                return;
            }
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            serial.detach(device);
            if (device.equals(requested)) finishPick();
            try {
                send(new JSONObject().put("detached", device.getDeviceId()));
            } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        }
    };

    /**
     * Order matters here: serial and the receiver exist before the page can send requests, and the
     * client is set before loadUrl so that onPageFinished sees the first load.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        usb = getSystemService(UsbManager.class);
        serial = new SerialHost(usb);
        registerUsbReceiver();

        page = makePage();
        page.setWebViewClient(new InstallerPages(getAssets(), false) {
            @Override public void onPageFinished(WebView view, String address) {
                // Only the installer page gets a channel, and only once; later loads of the same
                // address keep the existing bridge.
                if (!"https://installer-host.example/android-client/index.html".equals(address) || bridge != null) return;
                // ports[0] stays native and ports[1] goes to the page inside the "pinkos-usb"
                // message, targeted at the host origin so a page from another origin does not
                // receive the port.
                WebMessagePort[] ports = view.createWebMessageChannel();
                bridge = ports[0];
                bridge.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override public void onMessage(WebMessagePort ignored, WebMessage message) {
                        dispatch(message.getData());
                    }
                });
                view.postWebMessage(new WebMessage("pinkos-usb", new WebMessagePort[]{ports[1]}),
                        Uri.parse("https://installer-host.example"));
            }
        });
        archives = new FlashArchives(this);
        // Restores a folder grant saved by onActivityResult; an empty string means no folder has
        // been chosen yet.
        String grant = getPreferences(MODE_PRIVATE).getString("folder", "");
        if (!grant.isEmpty()) archiveTree = Uri.parse(grant);
        screen = new InstallerScreen(this);
        FrameLayout host = new FrameLayout(this);
        // The WebView is kept at 1×1 pixels, out of accessibility and unfocusable, so it works
        // unseen; the native screen added after it draws on top.
        page.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        page.setFocusable(false);
        host.addView(page, 1, 1);
        host.addView(screen.root);
        // Pads the host by the system bar insets so that content under the status and navigation
        // bars stays clear.
        host.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        host.setBackgroundColor(screen.paper);
        // Dark system-bar icons are requested only when the screen's theme is not dark.
        getWindow().getDecorView().setSystemUiVisibility(screen.dark ? 0 :
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setStatusBarColor(screen.paper);
        getWindow().setNavigationBarColor(screen.paper);
        setContentView(host);
        page.loadUrl("https://installer-host.example/android-client/index.html");
    }

    /**
     * Builds a WebView with scripts and DOM storage on, and file, content and mixed-content
     * loading off. Both the hidden page and the verification dialog use it.
     */
    private WebView makePage() {
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.setWebChromeClient(new WebChromeClient());
        return view;
    }

    /**
     * Callers run on executor threads, so the post is moved to the UI thread. The message is
     * dropped if the channel is not set up yet or the activity is finishing.
     */
    private void send(final JSONObject message) {
        runOnUiThread(() -> {
            if (bridge != null && !isFinishing()) bridge.postMessage(new WebMessage(message.toString()));
        });
    }

    /**
     * A non-null name sends {id, error}; otherwise the value is sent. org.json drops a key whose
     * value is null, so reply(5, null, null) sends just {"id":5}.
     */
    private void reply(final int id, final Object value, final String name) {
        try {
            JSONObject message = new JSONObject().put("id", id);
            if (name != null) message.put("error", name);
            else message.put("value", value);
            send(message);
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Text that is not valid JSON is ignored and gets no reply. A missing id reads as 0, and a
     * missing op reads as empty, which reaches the default case and is answered with
     * NotSupportedError. ui, pick and verifyDownload touch views or dialogs, so they are handled
     * here rather than on a pool.
     */
    private void dispatch(final String text) {
        final JSONObject request;
        try { request = new JSONObject(text); }
        catch (JSONException ignored) { return; }
        final int id = request.optInt("id");
        final String operation = request.optString("op");
        if ("ui".equals(operation)) {
            screen.event(request.optJSONObject("event"));
            return;
        }
        if ("pick".equals(operation)) {
            choose(id, request.optInt("expectedDevice", -1));
            return;
        }
        if ("verifyDownload".equals(operation)) {
            verify(id, request.optString("type"));
            return;
        }
        // Read requests go to their own pool so that a pending read cannot delay a write, signal
        // change or close.
        ExecutorService pool = operation.equals("read") ? reads : commands;
        pool.execute(() -> {
            Object value = null;
            try {
                switch (operation) {
                case "ports": value = serial.ports(); break;
                case "open": value = serial.open(request.getInt("device"), request.getInt("baudRate")); break;
                case "signals": serial.signals(request); break;
                case "read": value = serial.read(request); break;
                case "write": serial.write(request); break;
                case "close": serial.end(request.getInt("session")); break;
                case "beginArchive": archives.begin(request.getString("mac")); break;
                case "finishArchive": value = archives.finish(archiveTree, systemName, note); break;
                case "imageInfo": value = archives.info(); break;
                case "imageChunk": value = archives.chunk(request.getInt("at")); break;
                case "backupChunk": archives.append(Base64.decode(request.getString("data"), Base64.DEFAULT)); break;
                case "abortBackup": archives.close(); break;
                default: throw new IOException("NotSupportedError");
                }
                reply(id, value, null);
            } catch (Exception failure) {
                String detail = failure.getMessage();
                if (operation.endsWith("Archive") || operation.startsWith("image") || operation.equals("backupChunk")) {
                    reply(id, null, "无法读写备份文件，请检查存储空间和文件夹权限。"
                            + (detail == null ? "" : (" " + detail)));
                } else {
                    reply(id, null, detail != null && detail.matches("NotAllowedError|InvalidStateError|NotFoundError|NotSupportedError") ? detail : "NetworkError");
                }
            }
        });
    }

    /**
     * Only one pick may be pending at a time. An expectedDevice of 0 or more narrows the list to
     * that device id. An empty list shows a help dialog and answers NotFoundError at once;
     * otherwise the id is held in picking and finishPick answers it later.
     */
    private void choose(final int id, int expectedDevice) {
        if (picking != 0) { reply(id, null, "InvalidStateError"); return; }
        List<UsbDevice> candidates = serial.candidates();
        if (expectedDevice >= 0)
            candidates.removeIf(device -> device.getDeviceId() != expectedDevice);
        if (candidates.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("未找到阅读器")
                    .setMessage("请开启手机 OTG，使用可传数据的 USB 线连接 E-Ink4 Plus，再重新选择。")
                    .setPositiveButton("知道了", null)
                    .show();
            reply(id, null, "NotFoundError");
            return;
        }
        picking = id;
        String[] labels = new String[candidates.size()];
        for (int i = 0; i < labels.length; i++) {
            UsbDevice device = candidates.get(i);
            // Locale.ROOT keeps the digits ASCII. For vendor 4660, product 22136 and device 1002,
            // the label ends "1234:5678 · #1002".
            labels[i] = String.format(Locale.ROOT, "Espressif USB · %04X:%04X · #%d",
                    device.getVendorId(), device.getProductId(), device.getDeviceId());
        }
        // Cancelling the list calls finishPick with no requested device, which replies
        // NotFoundError.
        new AlertDialog.Builder(this)
                .setTitle("选择 USB 设备")
                .setItems(labels, (dialog, index) -> {
                    requested = candidates.get(index);
                    // When permission is already held the pick completes at once; otherwise the
                    // answer comes back as the PERMISSION broadcast, which the receiver turns into
                    // finishPick.
                    if (usb.hasPermission(requested)) { finishPick(); return; }
                    usb.requestPermission(requested, PendingIntent.getBroadcast(this, 0,
                            new Intent(PERMISSION).setPackage(getPackageName()),
                            PendingIntent.FLAG_IMMUTABLE));
                })
                .setOnCancelListener(dialog -> finishPick())
                .show();
    }

    /**
     * Answers the pending pick. With no device it replies NotFoundError. Otherwise the device is
     * opened through SerialHost.select, the screen is kept on, and the device info is returned.
     * Any exception shows a toast and replies NotAllowedError. The finally block clears both
     * fields, so the next pick can start and late broadcasts stop at the first check.
     */
    private void finishPick() {
        if (picking == 0) return;
        try {
            if (requested == null) {
                reply(picking, null, "NotFoundError");
            } else {
                JSONObject info = serial.select(requested);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                reply(picking, info, null);
            }
        } catch (Exception failure) {
            Toast.makeText(this, "USB 授权失败，请重新连接并允许访问。", Toast.LENGTH_LONG).show();
            reply(picking, null, "NotAllowedError");
        } finally {
            requested = null;
            picking = 0;
        }
    }

    /**
     * Not exported, so other apps cannot send it the permission action.
     */
    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter(PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * A folder choice takes a persistable read/write grant before it is saved, so the stored URI
     * keeps working after a restart and onCreate can restore it. An image choice is inspected in
     * the background. Failures go to the screen.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != SELECT_FOLDER && code != SELECT_IMAGE) return;
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri selected = data.getData();
        try {
            if (code == SELECT_FOLDER) {
                int mask = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                getContentResolver().takePersistableUriPermission(selected, mask);
                archiveTree = selected;
                getPreferences(MODE_PRIVATE).edit().putString("folder", selected.toString()).apply();
                screen.draw();
            } else {
                inspect(selected, null);
            }
        } catch (Exception failure) {
            screen.problem(failure);
        }
    }

    /**
     * Shows a dialog holding a second WebView that loads the verify page for the given type, then
     * waits for it to navigate to the success or failure address. Cancel replies AbortError. Every
     * dismissal, whether from a result or from cancel, stops and destroys that WebView.
     */
    private void verify(final int id, String type) {
        if (!type.equals("resources") && !type.equals("firmware")) {
            reply(id, null, "NotSupportedError");
            return;
        }
        WebView child = makePage();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("安装包下载验证")
                .setView(child)
                .setNegativeButton("取消", (ignored, choice) -> ignored.cancel())
                .create();
        dialog.setOnCancelListener(ignored -> reply(id, null, "AbortError"));
        dialog.setOnDismissListener(ignored -> { child.stopLoading(); child.destroy(); });
        child.setWebViewClient(new InstallerPages(getAssets(), true) {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe loads are allowed only over https. Every main-frame navigation is
                // blocked, and only the two result addresses produce a reply.
                if (!request.isForMainFrame()) return !"https".equals(request.getUrl().getScheme());
                String address = request.getUrl().toString();
                if (address.equals("https://installer-host.example/android-verify/success")
                        || address.equals("https://installer-host.example/android-verify/failure")) {
                    reply(id, null, address.endsWith("/success") ? null : "NetworkError");
                    dialog.dismiss();
                }
                return true;
            }
        });
        dialog.show();
        child.loadUrl("https://installer-host.example/android-verify/verify.html#" + type);
    }

    @Override public void onBackPressed() {
        // A false result from screen.back means it had nothing to go back to; only then is exit
        // confirmed.
        if (!screen.back()) confirmExit();
    }

    /**
     * Pushes a native-screen action to the page as {action, args}; unlike reply, it carries no id.
     */
    void action(String name, JSONObject details) {
        try { send(new JSONObject().put("action", name).put("args", details)); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    void folder() {
        // The chosen tree comes back in onActivityResult under SELECT_FOLDER.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), SELECT_FOLDER);
    }

    void openImage() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), SELECT_IMAGE);
    }

    /**
     * Queued on commands behind any pending archive work. When no name is given, the display name
     * is read from the provider, with a default label if that fails. The result or error is shown
     * on the UI thread.
     */
    void inspect(final Uri source, final String knownName) {
        screen.waitFor("正在校验备份文件");
        commands.execute(() -> {
            try {
                String name = knownName;
                if (name == null) {
                    Cursor cursor = getContentResolver().query(source, new String[]{OpenableColumns.DISPLAY_NAME},
                            null, null, null);
                    try { if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0); }
                    finally { if (cursor != null) cursor.close(); }
                }
                if (name == null) name = "备份文件";
                final JSONObject manifest = archives.inspect(source, name);
                final String readableName = name;
                runOnUiThread(() -> screen.inspected(readableName, manifest));
            } catch (Exception failure) {
                runOnUiThread(() -> screen.fileFailure(failure));
            }
        });
    }

    void editNote(final JSONObject image, final String text) {
        screen.waitFor("正在保存备注");
        // Runs on commands so the note change is ordered with other archive work; the screen is
        // updated on the UI thread.
        commands.execute(() -> {
            try {
                final JSONObject updated = archives.updateNote(image, text);
                runOnUiThread(() -> screen.saved(updated));
            } catch (Exception failure) {
                runOnUiThread(() -> screen.editFailure(image, failure));
            }
        });
    }

    void clearImage() {
        // Close errors are ignored; the close runs on commands so it comes after queued archive
        // steps.
        commands.execute(() -> {
            try { archives.close(); } catch (IOException ignored) { }
        });
    }

    /**
     * recreate passes through onDestroy, which frees the serial host, the channel and the archive
     * before a fresh instance starts.
     */
    void resetInstaller() { recreate(); }

    private void confirmExit() {
        new AlertDialog.Builder(this)
                .setTitle("退出安装器？")
                .setMessage("正在进行的连接和传输会中断。")
                .setNegativeButton("继续使用", null)
                .setPositiveButton("退出", (dialog, choice) -> finish())
                .show();
    }

    /**
     * The receiver is removed before the serial host is shut down. Reads are interrupted at once,
     * but the archive close is queued on commands, and shutdown lets queued tasks finish, so
     * pending archive steps complete before the archive is closed.
     */
    @Override protected void onDestroy() {
        unregisterReceiver(receiver);
        if (bridge != null) { bridge.close(); bridge = null; }
        serial.shutdown();
        reads.shutdownNow();
        commands.execute(() -> { try { archives.close(); } catch (IOException ignored) { } });
        commands.shutdown();
        page.destroy();
        super.onDestroy();
    }

}
