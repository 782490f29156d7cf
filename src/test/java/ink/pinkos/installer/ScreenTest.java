/*
 * Tests the installer's native screens. The test posts the page's UI events (state, consent,
 * failure, notice, exited) and taps the resulting views, then checks the action messages the
 * screens send back and the toasts shown for refused steps. The tests cover firmware choice, the
 * install path from connect to completion, errors and recovery, help settings, and how the back
 * button behaves in each view.
 */
package ink.pinkos.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.RadioButton;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreenTest extends PageSide {
    private void state(Object... fields) throws Exception {
        // Two stable releases, where b (1.2.0) is current and selected, followed by the given
        // phase fields.
        JSONArray entries = new JSONArray()
                .put(json("id", "a", "firmware_version", "1.1.0", "preview", false, "published_at", "2026-01-02T00:00:00Z"))
                .put(json("id", "b", "firmware_version", "1.2.0", "preview", false, "published_at", "2026-03-04T00:00:00Z", "current", true));
        post(json("op", "ui", "event", json(fields).put("kind", "state").put("entries", entries)
                .put("available", true).put("selected", "b").put("version", "1.2.0")));
    }

    @Test public void firmwareChoiceSelectsAVersionOfTheLane() throws Exception {
        state("phase", "idle");
        assertTrue(screen().contains("稳定版 · 1.2.0"));
        tap("固件版本");
        tap("稳定版");
        String versions = screen();
        // The newer release is listed above the older one.
        assertTrue(versions.indexOf("1.2.0") < versions.indexOf("1.1.0"));
        // A release row's label is its version, with a marker on the current one, then its publish
        // date on a second line.
        RadioButton current = (RadioButton) find("  1.2.0    推荐\n  2026-03-04");
        assertTrue(current.isChecked());
        tap("  1.1.0\n  2026-01-02");
        tap("使用此版本");
        // Choosing the older row sends its id, not its version.
        assertEquals("select {\"id\":\"a\"}", action());
        tap("固件版本");
        tap("预发版");
        tap("重新获取版本");
        assertEquals("refresh {}", action());
    }

    @Test public void installRunsFromConnectToCompletion() throws Exception {
        tap("连接并安装 PinkOS");
        // Before any state has arrived, the install button only shows a toast.
        assertEquals("安装组件正在准备", ShadowToast.getTextOfLatestToast());
        state("phase", "idle");
        // Continuing requires confirming a dialog before resume is sent.
        tap("继续初始化");
        positive();
        assertEquals("resume {}", action());
        tap("连接并安装 PinkOS");
        positive();
        assertEquals("connect {}", action());
        state("phase", "connected", "mode", "reinstall");
        // Reinstall mode warns that internal flash will be erased.
        assertTrue(screen().contains("检查安装方案\n") && screen().contains("需清空内部 Flash"));
        tap("检查并确认");
        assertEquals("install {}", action());
        ui("consent", "mode", "upgrade", "version", "1.2.0");
        tap("确认并安装");
        // Confirming without ticking the check box sends nothing and shows a toast instead.
        assertEquals("请先确认本次变更", ShadowToast.getTextOfLatestToast());
        ((CheckBox) find("已了解本次变更，将保持设备供电与连接")).setChecked(true);
        tap("确认并安装");
        assertEquals("consent {\"accepted\":true}", action());
        state("phase", "flashing", "percent", 40, "canPause", true, "label", "写入固件");
        // Progress shows the percent and the step label.
        assertTrue(screen().contains("40%\n") && screen().contains("写入固件\n进行中"));
        tap("暂停资源传输");
        assertEquals("pause {}", action());
        state("phase", "complete");
        tap("完成");
        // Finishing from the complete phase closes the activity.
        assertTrue(activity.isDestroyed());
    }

    @Test public void refusalsFailuresAndRecovery() throws Exception {
        state("phase", "connected", "mode", "upgrade");
        // Upgrade mode says device data is kept.
        assertTrue(screen().contains("保留设备数据"));
        ui("consent", "mode", "upgrade", "version", "1.2.0");
        tap("取消");
        assertEquals("consent {\"accepted\":false}", action());
        tap("断开连接");
        assertEquals("cancel {}", action());
        state("phase", "error", "diagnostic", "写入失败 0x107");
        assertTrue(screen().contains("操作未完成\n写入失败 0x107"));
        tap("重新连接并重试");
        assertEquals("recover {}", action());
        ui("notice", "message", "网络较慢");
        assertEquals("网络较慢", ShadowToast.getTextOfLatestToast());
        // A failed select shows a fixed toast and ignores the page's message, while a failed
        // install shows its message on screen.
        ui("failure", "action", "select", "message", "x");
        assertEquals("版本加载失败，请重试", ShadowToast.getTextOfLatestToast());
        ui("failure", "action", "install", "message", "USB 断开");
        assertTrue(screen().contains("操作未完成\nUSB 断开\n请检查连接后重试。"));
        ui("endInstall");
        assertTrue(activity.isDestroyed());
    }

    @Test public void helpSetsTheSpeedOnlyWhileIdle() throws Exception {
        state("phase", "idle");
        tap("使用帮助");
        tap("连接速度");
        // The second speed item sends 115200 baud.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("speed {\"baud\":115200}", action());
        state("phase", "flashing", "percent", 3);
        tap("使用帮助");
        tap("连接速度");
        // While flashing, the speed setting is refused with a toast.
        assertEquals("请先结束当前连接", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backLeavesEachViewItsWay() throws Exception {
        state("phase", "idle");
        tap("备份到手机");
        assertEquals("toolConnect {}", action());
        ui("toolReady", "mac", "aabbccddeeff");
        // Back from a tool asks the page to exit the tool. A second back before the page answers
        // only shows a toast to wait.
        activity.onBackPressed();
        assertEquals("toolExit {}", action());
        activity.onBackPressed();
        assertEquals("请等待当前操作完成", ShadowToast.getTextOfLatestToast());
        ui("exited");
        // Once the page reports exited, the home screen is back.
        assertTrue(screen().contains("阅读器管理"));
        state("phase", "connected");
        // Back while connected cancels the connection; back while idle asks before the installer
        // exits.
        activity.onBackPressed();
        assertEquals("cancel {}", action());
        state("phase", "idle");
        activity.onBackPressed();
        assertEquals("退出安装器？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        tap("退出");
        assertTrue(activity.isFinishing());
    }
}
