/*
 * Builds every installer, backup and restore screen in code as one view tree under root, and
 * rebuilds it whenever the screen changes. The view field names the current screen. draw() clears
 * root and fills a scrolling page and a fixed footer for that screen, and go() is the only place
 * the screen changes. User actions leave through command() to the activity. Results come back
 * through event() and a few package-level callbacks, which update state, mac, image or record and
 * then navigate. The tool field separates the install flow (empty) from a backup or restore
 * session, which decides both how events are handled and what back does.
 */
package ink.pinkos.installer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native views for the installer, backup and restore screens. */
final class InstallerScreen {
  /**
   * Owner of every view built here, and the receiver of every command, picker request and archive
   * operation.
   */
  final InstallerActivity activity;
  /**
   * Night mode is read once at construction, so the palette fields below keep their values until a
   * new screen object is made.
   */
  final boolean dark;
  final int paper;
  final int ink;
  final int muted;
  final int rose;
  final int tint;
  final int white;
  final int line;
  final int red;
  final int onRose;
  final int chipColor;
  /**
   * The only view handed to the activity; draw() empties it and rebuilds its children each time.
   */
  final LinearLayout root;
  /**
   * Recreated by every draw(). heading, section, body and block append to page, and button usually
   * to footer, so they only make sense while draw() is building a screen.
   */
  private LinearLayout page;
  private LinearLayout footer;
  /**
   * At most one bottom sheet is tracked; sheet() dismisses the previous one before showing a new
   * one.
   */
  private Dialog sheet;

  /**
   * Last "state" event from the activity. It is empty until the first one arrives, so phase()
   * reports "idle" and entries() is empty.
   */
  private JSONObject state = new JSONObject();
  /**
   * Screen key read by draw(). Any key without its own case, such as "progress", falls through to
   * the progress screen.
   */
  private String view = "home";
  /**
   * Empty during the install flow, "backup" or "restore" while a whole-flash tool session runs. It
   * picks the progress steps, the headings and how events and back are handled.
   */
  private String tool = "";
  /**
   * Device identifier from a toolReady event, or copied from state when a tool starts from the
   * plan. Restore compares it with a backup's mac.
   */
  private String mac = "";
  private String file = "";
  /**
   * -1 means no measured value yet. waitFor sets it so the progress bar stays indeterminate.
   */
  private int percent;
  private String label = "";
  /**
   * Stays false until the first state event; startInstall and beginTool refuse to start before
   * then.
   */
  private boolean ready;
  /**
   * True when a tool was opened from the plan screen over an install connection that is already
   * open, so exit returns to the plan instead of home.
   */
  private boolean fromPlan;
  private String failure = "";
  /**
   * Metadata of the image being checked or restored. It must be set before the check, overwrite
   * and restored screens draw, because they read it without a null test.
   */
  private JSONObject image;
  /**
   * Saved backup receipt or recent-list item. It is null when the image came from the file picker,
   * and that turns off note editing on the check screen.
   */
  private JSONObject record;

  InstallerScreen(InstallerActivity activity) {
    this.activity = activity;
    dark =
        (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    paper = dark ? 0xff211a1f : 0xfffcf8f8;
    ink = dark ? 0xfff6eaf0 : 0xff271d24;
    muted = dark ? 0xffd0bdc7 : 0xff685c64;
    rose = dark ? 0xffffb1cd : 0xff93405f;
    tint = dark ? 0xff402e36 : 0xfff3dde5;
    white = dark ? 0xff30282d : 0xffffffff;
    line = dark ? 0xff493d44 : 0xffe9dfe3;
    red = dark ? 0xffffb4a8 : 0xff993a31;
    onRose = dark ? 0xff421326 : 0xffffffff;
    chipColor = dark ? 0xff49303d : 0xfffbf1f5;
    // Built after all palette fields are assigned, because draw() reads them.
    root = column();
    root.setBackgroundColor(paper);
    draw();
  }

  /**
   * Rounds dp to whole pixels with the screen density; for example 50 dp at density 2.75 is 137.5,
   * which rounds to 138 px.
   */
  private int px(float dp) {
    return Math.round(dp * activity.getResources().getDisplayMetrics().density);
  }

  private LinearLayout column() {
    LinearLayout value = new LinearLayout(activity);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }

  private LinearLayout bar() {
    LinearLayout value = new LinearLayout(activity);
    value.setGravity(Gravity.CENTER_VERTICAL);
    return value;
  }

  private void pad(View value, int horizontal, int vertical) {
    value.setPadding(px(horizontal), px(vertical), px(horizontal), px(vertical));
  }

  private GradientDrawable bg(int color, int radius) {
    GradientDrawable value = new GradientDrawable();
    value.setColor(color);
    value.setCornerRadius(px(radius));
    return value;
  }

  private void card(View value, int color, int radius) {
    value.setBackground(bg(color, radius));
  }

  /**
   * Puts a ripple over the same rounded background that card() would draw, and makes the view
   * focusable so it can be reached without touch.
   */
  private void clickable(View value, int color, int radius, Runnable run) {
    value.setBackground(
        new RippleDrawable(ColorStateList.valueOf(0x2493405f), bg(color, radius), null));
    value.setOnClickListener(ignored -> run.run());
    value.setFocusable(true);
  }

  private TextView text(String value, int size, int color, boolean medium) {
    TextView out = new TextView(activity);
    out.setText(value);
    out.setTextSize(size);
    out.setTextColor(color);
    out.setIncludeFontPadding(false);
    if (medium) out.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return out;
  }

  /**
   * Vertical spacer 1 px wide; gap() below is its horizontal counterpart.
   */
  private void space(LinearLayout target, int height) {
    target.addView(new View(activity), new LinearLayout.LayoutParams(1, px(height)));
  }

  private void gap(LinearLayout target, int width) {
    target.addView(new View(activity), new LinearLayout.LayoutParams(px(width), 1));
  }

  /**
   * Zero width with weight 1 makes the view take whatever width a horizontal bar has left, which
   * pushes trailing icons to the right edge.
   */
  private void flex(LinearLayout target, View value) {
    target.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  }

  private void icon(LinearLayout target, String name, int color, int size) {
    target.addView(new Mark(activity, name, color), new LinearLayout.LayoutParams(
        px(size), px(size)));
  }

  private void command(String action) {
    command(action, new JSONObject());
  }

  /**
   * Every user action reaches the activity here as a name plus a JSON payload.
   */
  private void command(String action, JSONObject payload) {
    activity.action(action, payload);
  }

  /**
   * Takes alternating key and value arguments; each even position must be a String. An odd count
   * fails with an index error, and a JSONException is rethrown unchecked. For example obj("baud",
   * 921600) gives {"baud":921600}.
   */
  private JSONObject obj(Object... values) {
    JSONObject out = new JSONObject();
    try {
      for (int index = 0; index < values.length; index += 2) {
        out.put((String) values[index], values[index + 1]);
      }
      return out;
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
  }

  private void msg(String value) {
    Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
  }

  /**
   * Text colour is chosen by comparing the fill with white: white buttons get rose text, while
   * rose and red buttons get onRose text. Each button is 50 dp tall and adds a 6 dp spacer after
   * itself.
   */
  private TextView button(LinearLayout target, String label, int color, Runnable run) {
    TextView out = text(label, 15, color == white ? rose : onRose, true);
    out.setGravity(Gravity.CENTER);
    clickable(out, color, 26, run);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, px(50));
    target.addView(out, params);
    space(target, 6);
    return out;
  }

  /**
   * Alpha is dimmed as well, because a disabled plain TextView would otherwise look the same as an
   * enabled one.
   */
  private void enabled(View value, boolean active) {
    value.setEnabled(active);
    value.setAlpha(active ? 1f : 0.48f);
  }

  /**
   * When run is null the row is a static card without the trailing chevron; an empty subtitle
   * leaves out both its text and the spacer above it.
   */
  private void row(
      LinearLayout target, String icon, String title, String subtitle, Runnable run) {
    LinearLayout value = bar();
    pad(value, 14, 12);
    value.setMinimumHeight(px(61));
    if (run != null) clickable(value, white, 16, run);
    else card(value, white, 16);
    icon(value, icon, rose, 21);
    gap(value, 14);
    LinearLayout copy = column();
    copy.addView(text(title, 15, ink, true));
    if (!subtitle.isEmpty()) {
      space(copy, 3);
      copy.addView(text(subtitle, 12, muted, false));
    }
    flex(value, copy);
    if (run != null) {
      gap(value, 5);
      icon(value, "next", muted, 16);
    }
    target.addView(value);
    space(target, 2);
  }

  private void heading(String value) {
    page.addView(text(value, 30, ink, true));
    space(page, 14);
  }

  private void section(String value) {
    space(page, 15);
    page.addView(text(value, 13, muted, true));
    space(page, 7);
  }

  private void body(String value) {
    TextView out = text(value, 15, muted, false);
    out.setLineSpacing(px(2), 1f);
    page.addView(out);
    space(page, 10);
  }

  private void block(String eyebrow, String title, String body, int color) {
    LinearLayout value = column();
    pad(value, 18, 16);
    card(value, color, 20);
    value.addView(text(eyebrow, 13, muted, true));
    space(value, 7);
    value.addView(text(title, 26, ink, true));
    space(value, 6);
    value.addView(text(body, 13, muted, false));
    page.addView(value);
  }

  /**
   * Home shows the brand mark, and other screens show a back control wired to the activity's back
   * handling. The help dialog is reachable from every screen and is also the only way into the
   * speed picker.
   */
  private void top() {
    LinearLayout value = bar();
    pad(value, 19, 0);
    if (view.equals("home")) {
      ImageView logo = new ImageView(activity);
      logo.setImageResource(R.drawable.brand);
      value.addView(logo, new LinearLayout.LayoutParams(px(27), px(27)));
      gap(value, 8);
      flex(value, text("PinkOS", 20, ink, true));
    } else {
      FrameLayout back = iconAction("back", "返回", activity::onBackPressed);
      value.addView(back, new LinearLayout.LayoutParams(px(44), px(44)));
      flex(value, text("PinkOS 安装器", 16, muted, true));
    }
    FrameLayout help = iconAction("help", "使用帮助", () -> new AlertDialog
        .Builder(activity)
        .setTitle("连接阅读器")
        .setMessage("在手机上开启 OTG，用可传数据的 USB 线直连 Metalio E-Ink4 Plus，"
            + "并允许访问。请保持安装器在前台、阅读器供电稳定。整片备份和恢复可离线使用。")
        .setNeutralButton("连接速度", (ignored, choice) -> speed())
        .setPositiveButton("知道了", null)
        .show());
    value.addView(help, new LinearLayout.LayoutParams(px(44), px(44)));
    root.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(52)));
  }

  private void speed() {
    // The serial speed may only change while nothing is connected: no tool session and an idle
    // install phase.
    if (!tool.isEmpty() || !phase().equals("idle")) {
      msg("请先结束当前连接");
      return;
    }
    // Preselects the second item only when the stored rate is exactly 115200; a missing or other
    // value selects the first.
    int selected = state.optInt("baudRate", 921600) == 115200 ? 1 : 0;
    new AlertDialog.Builder(activity)
        .setTitle("串口波特率")
        .setSingleChoiceItems(new String[] {
            "921600 · 默认", "115200 · 兼容"
        }, selected, (dialog, choice) -> {
          // The choice is sent right away and the dialog closes without a confirm step.
          command("speed", obj("baud", choice == 0 ? 921600 : 115200));
          dialog.dismiss();
        })
        .show();
  }

  private FrameLayout iconAction(String name, String description, Runnable run) {
    FrameLayout value = new FrameLayout(activity);
    value.setContentDescription(description);
    value.addView(new Mark(activity, name, muted), new FrameLayout.LayoutParams(
        px(21), px(21), Gravity.CENTER));
    clickable(value, paper, 24, run);
    return value;
  }

  /**
   * Rebuilds the whole tree from the current fields: top bar, then a scrolling page, then a
   * footer, then the content for the current screen. Handlers read fields when they run, so
   * repeated draws do not need to keep old views.
   */
  void draw() {
    root.removeAllViews();
    top();
    ScrollView scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    page = column();
    pad(page, 20, 7);
    scroll.addView(page);
    // Height 0 with weight 1 lets the scroll area fill the space between the top bar and the
    // footer, so footer buttons stay on screen.
    root.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    footer = column();
    pad(footer, 20, 5);
    root.addView(footer, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    switch (view) {
      case "plan":
        plan();
        break;
      case "backup":
        backup();
        break;
      case "restore":
        restore();
        break;
      case "check":
        check();
        break;
      case "saved":
      case "restored":
      case "installed":
        result();
        break;
      case "failed":
        heading("操作未完成");
        body(failure);
        // A retry is offered only for install failures whose phase is still "error", not for tool
        // failures.
        if (tool.isEmpty() && phase().equals("error")) {
          button(footer, "重新连接并重试", rose, () -> command("recover"));
        }
        button(footer, fromPlan ? "返回安装方案" : "返回首页", white, () -> {
          // When a tool was active or the installer is idle, the tool state is cleared locally;
          // otherwise the whole install flow is reset through the activity.
          if (!tool.isEmpty() || phase().equals("idle")) exitTool();
          else activity.resetInstaller();
        });
        break;
      case "home":
        home();
        break;
      default:
        progress();
        break;
    }
  }

  /**
   * Falls back to "idle" when no state has arrived or it has no phase.
   */
  private String phase() {
    return state.optString("phase", "idle");
  }

  /**
   * The single navigation step: set the key, then redraw.
   */
  private void go(String next) {
    view = next;
    draw();
  }

  private void hero(boolean connected) {
    LinearLayout value = bar();
    pad(value, 17, 8);
    card(value, tint, 22);
    LinearLayout copy = column();
    TextView chip = text(connected ? "●  USB 已连接" : "○  等待 USB 连接", 11, rose, true);
    pad(chip, 8, 4);
    card(chip, chipColor, 12);
    copy.addView(chip, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    space(copy, 9);
    copy.addView(text("Metalio\nE-Ink4 Plus", 24, ink, true));
    space(copy, 5);
    copy.addView(text("ESP32-S31 · 16 MiB", 12, muted, false));
    flex(value, copy);
    value.addView(new Mark(activity, "reader", ink), new LinearLayout.LayoutParams(
        px(108), px(123)));
    page.addView(value);
  }

  /**
   * A missing list becomes an empty array, so callers can loop without a null check.
   */
  private JSONArray entries() {
    JSONArray value = state.optJSONArray("entries");
    return value == null ? new JSONArray() : value;
  }

  /**
   * Returns an empty object when nothing matches the selected id, so callers test has("id") rather
   * than null.
   */
  private JSONObject selected() {
    for (int index = 0; index < entries().length(); index += 1) {
      JSONObject entry = entries().optJSONObject(index);
      if (entry.optString("id").equals(state.optString("selected"))) return entry;
    }
    return new JSONObject();
  }

  private String lane(JSONObject entry) {
    return entry.optBoolean("preview") ? "预发版" : "稳定版";
  }

  /**
   * The hero always shows as disconnected here. The version row shows the selected lane and
   * version, and otherwise says whether entries are still loading, based on ready.
   */
  private void home() {
    heading("阅读器管理");
    hero(false);
    section("安装设置");
    JSONObject current = selected();
    row(
        page,
        "layers",
        "固件版本",
        current.has("id")
            ? lane(current) + " · " + current.optString("firmware_version")
            : ready ? "查看可选版本" : "正在读取版本",
        this::channels);
    row(
        page,
        "undo",
        "继续初始化",
        "已刷入固件，继续准备系统资源",
        () -> startInstall(true));
    section("整片 Flash 工具");
    LinearLayout pair = bar();
    tile(pair, "backup", "备份到手机");
    gap(pair, 9);
    tile(pair, "restore", "从备份恢复");
    page.addView(pair);
    button(
        footer,
        "连接并安装 PinkOS",
        rose,
        () -> startInstall(false));
  }

  /**
   * The action name is both the icon name and the tool name passed to beginTool.
   */
  private void tile(LinearLayout target, String action, String label) {
    LinearLayout value = column();
    card(value, white, 18);
    pad(value, 14, 12);
    LinearLayout head = bar();
    icon(head, action, rose, 22);
    flex(head, new View(activity));
    icon(head, "up", muted, 15);
    value.addView(head);
    space(value, 10);
    value.addView(text(label, 15, ink, true));
    clickable(value, white, 18, () -> beginTool(action));
    flex(target, value);
  }

  /**
   * Three guards run in order: ready, then loading, then an available selected entry. Only the
   * last one asks for a refresh. A confirm dialog then sends "resume" or "connect".
   */
  private void startInstall(boolean resume) {
    if (!ready) {
      msg("安装组件正在准备");
      return;
    }
    if (state.optBoolean("loading")) {
      msg("正在读取固件版本");
      return;
    }
    if (!state.optBoolean("available") || !selected().has("id")) {
      command("refresh");
      msg("正在重新获取固件，请确认网络连接后重试");
      return;
    }
    warn(
        "连接 Metalio E-Ink4 Plus",
        "请确认阅读器型号，并保持 USB 连接至操作完成。",
        resume ? "连接并继续初始化" : "连接并检查",
        () -> command(resume ? "resume" : "connect"));
  }

  /**
   * Clears all per-session data, including the name and note held on the activity. From the plan
   * the device is already connected, so the mac comes from state and the backup screen opens at
   * once. Otherwise a progress screen waits for the toolReady event, which sets mac and opens the
   * tool's screen.
   */
  private void beginTool(String action) {
    if (!ready) {
      msg("安装组件正在准备");
      return;
    }
    tool = action;
    fromPlan = view.equals("plan");
    image = null;
    record = null;
    activity.note = "";
    activity.systemName = "";
    if (fromPlan) {
      mac = state.optString("mac");
      go("backup");
      return;
    }
    waitFor("选择 USB 阅读器");
    command("toolConnect");
  }

  /**
   * Bottom-anchored dialog with a transparent window, so the rounded card shows. It returns the
   * content column for callers to append to.
   */
  private LinearLayout sheet(String title, String detail) {
    if (sheet != null) sheet.dismiss();
    sheet = new Dialog(activity);
    LinearLayout value = column();
    pad(value, 20, 15);
    card(value, paper, 24);
    // An empty 1sp TextView filled with the line colour serves as the 40 × 4 dp handle bar.
    TextView handle = text("", 1, muted, false);
    card(handle, line, 4);
    LinearLayout.LayoutParams handleParams =
        new LinearLayout.LayoutParams(px(40), px(4));
    handleParams.gravity = Gravity.CENTER_HORIZONTAL;
    value.addView(handle, handleParams);
    space(value, 17);
    value.addView(text(title, 23, ink, true));
    if (!detail.isEmpty()) {
      space(value, 6);
      value.addView(text(detail, 14, muted, false));
    }
    space(value, 16);
    sheet.setContentView(value);
    Window window = sheet.getWindow();
    window.setBackgroundDrawableResource(android.R.color.transparent);
    window.setGravity(Gravity.BOTTOM);
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    sheet.show();
    return value;
  }

  private void channels() {
    LinearLayout value = sheet("选择发布渠道", "选择渠道后查看该渠道的固件版本。");
    row(value, "layers", "稳定版", "正式发布的固件，适合日常使用", () -> versions(false));
    row(value, "layers", "预发版", "提前体验新功能，可能存在已知问题", () -> versions(true));
  }

  /**
   * Callback that receives the trimmed text from edit().
   */
  private interface Submit { void accept(String value); }

  /**
   * Keeps only entries whose preview flag matches the chosen channel and sorts them newest first
   * by comparing published_at as plain strings.
   */
  private void versions(boolean preview) {
    LinearLayout value = sheet((preview ? "预发版" : "稳定版") + "固件", "选择一个版本用于本次安装。");
    ArrayList<JSONObject> filtered = new ArrayList<>();
    for (int index = 0; index < entries().length(); index += 1) {
      JSONObject entry = entries().optJSONObject(index);
      if (entry.optBoolean("preview") == preview) filtered.add(entry);
    }
    filtered.sort(Comparator.comparing(
        (JSONObject item) -> item.optString("published_at")).reversed());
    if (filtered.isEmpty()) {
      value.addView(text("此渠道暂无可选版本", 16, muted, false));
      space(value, 10);
      button(value, "重新获取版本", white, () -> {
        sheet.dismiss();
        command("refresh");
      });
      return;
    }
    ScrollView scroll = new ScrollView(activity);
    RadioGroup group = new RadioGroup(activity);
    scroll.addView(group);
    // Height is the smaller of 64 dp per entry and half the screen; for example 3 entries at
    // density 2 give 384 px, against 1200 px on a 2400 px screen.
    value.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        Math.min(px(filtered.size() * 64),
            activity.getResources().getDisplayMetrics().heightPixels / 2)));
    // One-element array so the listeners can change the pending id; an empty id means nothing has
    // been picked.
    String[] pending = new String[] {""};
    for (JSONObject entry : filtered) {
      RadioButton option = new RadioButton(activity);
      option.setButtonTintList(ColorStateList.valueOf(rose));
      option.setTextColor(ink);
      String date = entry.optString("published_at");
      // Keeps up to the first ten characters of published_at; shorter values stay whole.
      date = date.substring(0, Math.min(10, date.length()));
      option.setText("  " + entry.optString("firmware_version")
          + (entry.optBoolean("current") ? "    推荐" : "") + "\n  " + date);
      group.addView(option, new RadioGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, px(62)));
      String id = entry.optString("id");
      option.setOnCheckedChangeListener((view, checked) -> {
        if (checked) pending[0] = id;
      });
      if (id.equals(state.optString("selected"))) option.setChecked(true);
    }
    space(value, 10);
    TextView use = button(value, "使用此版本", rose, () -> {
      sheet.dismiss();
      command("select", obj("id", pending[0]));
    });
    enabled(use, !pending[0].isEmpty());
    // After the initial state, the confirm button is enabled whenever any option is checked.
    group.setOnCheckedChangeListener((view, checked) -> enabled(use, checked != -1));
    button(value, "返回发布渠道", white, this::channels);
  }

  /**
   * Shown after the connected phase. The "reinstall" mode switches both rows to erase wording, and
   * the backup row opens a backup over the existing connection.
   */
  private void plan() {
    heading("检查安装方案");
    hero(true);
    section("本次安装");
    boolean erase = state.optString("mode").equals("reinstall");
    row(
        page,
        "layers",
        "PinkOS " + state.optString("version"),
        erase ? "完整重装" : "保留配置升级",
        null);
    row(
        page,
        "check",
        erase ? "需清空内部 Flash" : "保留设备数据",
        erase
            ? "将清除设备内部设置和登录信息，SD 卡保留"
            : "保留设备许可、网络配置和 SD 卡文件",
        null);
    row(
        page,
        "backup",
        "先备份整片 Flash",
        "保存当前系统及全部内部分区",
        () -> beginTool("backup"));
    // The install command leads to a "consent" event, which opens installConsent.
    button(footer, "检查并确认", rose, () -> command("install"));
    button(footer, "断开连接", white, () -> command("cancel"));
  }

  /**
   * Name and note live on the activity, so they survive redraws of this screen. Starting requires
   * a folder; without one the button opens the folder picker instead.
   */
  private void backup() {
    heading("整片 Flash 备份");
    body("逐字节保存阅读器的内部存储，可备份原厂、PinkOS 和第三方系统。");
    block("读取范围", "16 MiB", "0x000000 – 0xFFFFFF · 包含全部分区与空白区", tint);
    section("备份信息");
    row(page, "layers", "Metalio E-Ink4 Plus", "ESP32-S31 · " + mac, null);
    row(
        page,
        "tag",
        "系统名称",
        activity.systemName.isEmpty() ? "未填写，可手动命名" : activity.systemName,
        () -> edit("系统名称", activity.systemName, 80, value -> {
          activity.systemName = value;
          draw();
        }));
    row(
        page,
        "folder",
        "保存位置",
        activity.archiveTree == null
            ? "选择手机上的文件夹"
            : DocumentsContract.getTreeDocumentId(activity.archiveTree),
        activity::folder);
    section("识别这份备份");
    row(
        page,
        "note",
        "备份备注 · 选填",
        activity.note.isEmpty() ? "例如：原厂系统，刷机前留底" : activity.note,
        () -> edit("备份备注", activity.note, 120, value -> {
          activity.note = value;
          draw();
        }));
    button(
        footer,
        "开始整片备份",
        rose,
        () -> {
          if (activity.archiveTree == null) activity.folder();
          else {
            waitFor("读取全部 16 MiB");
            command("backup");
          }
        });
  }

  /**
   * Recent entries without a meta object are skipped. Tapping one keeps it as record, so its note
   * can be edited on the check screen, and asks the activity to inspect its uri.
   */
  private void restore() {
    heading("从备份恢复");
    body("选择完整备份包或 16 MiB 裸镜像，先核对来源与目标设备。");
    row(
        page,
        "restore",
        "选择备份文件",
        "ZIP 完整备份包 · BIN 裸镜像",
        this::chooseImage);
    block("目标阅读器", "Metalio E-Ink4 Plus", "ESP32-S31 · 16 MiB · " + mac, tint);
    section("最近的备份");
    JSONArray recent = activity.archives.recent();
    if (recent.length() == 0) body("保存在这台手机上的备份会显示在这里。");
    for (int index = 0; index < recent.length(); index += 1) {
      JSONObject item = recent.optJSONObject(index);
      JSONObject meta = item.optJSONObject("meta");
      if (meta == null) continue;
      row(
          page,
          "backup",
          item.optString("name"),
          meta.optString("system") + "  " + meta.optString("note"),
          () -> {
            record = item;
            activity.inspect(Uri.parse(item.optString("uri")), item.optString("name"));
          });
    }
  }

  /**
   * A picked file is not a saved record, so record is cleared and the check screen will not offer
   * note editing.
   */
  private void chooseImage() {
    record = null;
    activity.openImage();
  }

  /**
   * Called with an inspected image's name and metadata; opens the check screen, which reads both.
   */
  void inspected(String name, JSONObject value) {
    file = name;
    image = value;
    go("check");
  }

  private void check() {
    heading("核对恢复信息");
    block("目标设备", "Metalio E-Ink4 Plus", "ESP32-S31 · 16 MiB · " + mac, tint);
    section("所选镜像");
    row(
        page,
        "backup",
        file,
        image.optBoolean("legacy")
            ? "裸镜像 · 来源未知"
            : "完整备份包 · " + image.optString("mac"),
        null);
    row(page, "layers", "原系统", system(image), null);
    row(
        page,
        "note",
        "备份备注",
        note(image),
        record == null ? null : () -> edit("编辑备份备注",
            image.optString("note"), 120, value -> activity.editNote(record, value)));
    row(
        page,
        "check",
        image.optBoolean("legacy") ? "已计算本次 SHA-256" : "镜像 SHA-256 与备份记录一致",
        image.optString("sha256"),
        null);
    // Raw images have no source, so they skip the mac test, while backup packages must match the
    // current mac exactly. On a mismatch only the reselect button is shown.
    boolean compatible = image.optBoolean("legacy")
        || mac.equals(image.optString("mac"));
    body(compatible
        ? "恢复将覆盖内部全部 16 MiB，包括系统、登录和设备配置。SD 卡文件保留。"
        : "此备份来自其他设备，无法恢复到当前阅读器。");
    if (compatible) button(footer, "确认覆盖范围", rose, this::overwrite);
    button(footer, "重新选择文件", white, this::chooseImage);
  }

  private String system(JSONObject value) {
    return value.optString("system").isEmpty() ? "系统未知" : value.optString("system");
  }

  private String note(JSONObject value) {
    return value.optString("note").isEmpty() ? "暂无备注" : value.optString("note");
  }

  /**
   * Raw images need an extra source checkbox. The restore button stays dimmed until the boxes are
   * checked, and its handler checks them again before sending.
   */
  private void overwrite() {
    boolean unknown = image.optBoolean("legacy");
    LinearLayout value = sheet(
        "覆盖整片 Flash？",
        "目标 " + mac + " · " + file + "\n原设备内部数据将全部替换。写入期间请保持 USB 连接与供电。");
    CheckBox allow = new CheckBox(activity);
    if (unknown) {
      allow.setText("裸镜像没有来源记录，我已核对它适用于此设备");
      value.addView(allow);
    }
    CheckBox acknowledge = new CheckBox(activity);
    acknowledge.setText("我确认覆盖当前设备的全部 16 MiB");
    value.addView(acknowledge);
    space(value, 12);
    TextView use = button(value, "覆盖并恢复", red, () -> {
      if (!acknowledge.isChecked() || (unknown && !allow.isChecked())) {
        msg("请先核对并勾选确认项");
        return;
      }
      sheet.dismiss();
      waitFor("检查恢复镜像");
      // The payload repeats the confirmations so the activity receives what the user agreed to,
      // plus the expected digest and target.
      command("restore", obj(
          "overwrite", acknowledge.isChecked(),
          "target", mac,
          "sha256", image.optString("sha256"),
          "unknownSource", unknown && allow.isChecked()));
    });
    enabled(use, false);
    // One listener serves both boxes. The source box is wired even when it is not shown; it then
    // stays unchecked and is ignored because unknown is false.
    CompoundButton.OnCheckedChangeListener listener =
        (view, checked) -> enabled(use, acknowledge.isChecked()
            && (!unknown || allow.isChecked()));
    acknowledge.setOnCheckedChangeListener(listener);
    allow.setOnCheckedChangeListener(listener);
    button(value, "取消", white, () -> sheet.dismiss());
  }

  /**
   * The length filter caps input at maxLength and the counter follows every change. Saving passes
   * trimmed text, and cancel calls nothing.
   */
  private void edit(String title, String initial, int maxLength, Submit save) {
    EditText input = new EditText(activity);
    input.setText(initial);
    input.setSelection(initial.length());
    input.setMinLines(2);
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    LinearLayout value = column();
    pad(value, 22, 4);
    value.addView(input);
    TextView count = text("", 12, muted, false);
    value.addView(count);
    count.setText(initial.length() + " / " + maxLength);
    input.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence value, int start, int removed, int added) {}

          @Override
          public void onTextChanged(CharSequence value, int start, int removed, int added) {
            count.setText(value.length() + " / " + maxLength);
          }

          @Override
          public void afterTextChanged(Editable value) {}
        });
    new AlertDialog.Builder(activity)
        .setTitle(title)
        .setView(value)
        .setNegativeButton("取消", null)
        .setPositiveButton("保存", (dialog, choice) ->
            save.accept(input.getText().toString().trim()))
        .show();
  }

  private void warn(String title, String message, String positive, Runnable run) {
    new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton("取消", null)
        .setPositiveButton(positive, (dialog, choice) -> run.run())
        .show();
  }

  /**
   * Any dismissal, whether by cancel, back or an outside tap, reports consent as refused. The
   * accept path removes that listener before dismissing, so exactly one answer, true, is sent.
   */
  private void installConsent(JSONObject value) {
    boolean erase = value.optString("mode").equals("reinstall");
    LinearLayout target = sheet(
        erase ? "完整重装将清空 Flash" : "烧录固件，保留配置",
        lane(selected()) + " · " + value.optString("version") + "\n"
            + (selected().optBoolean("preview")
                ? "预发固件可能存在尚未修复的稳定性问题。\n" : "")
            + (erase
                ? "固件、登录信息、Wi-Fi 和设备许可将被清除。"
                : "设备许可、登录和网络配置会保留。") + " SD 卡文件保留。");
    CheckBox acknowledge = new CheckBox(activity);
    acknowledge.setText("已了解本次变更，将保持设备供电与连接");
    target.addView(acknowledge);
    sheet.setOnDismissListener(ignored -> command("consent", obj("accepted", false)));
    button(
        target,
        "确认并安装",
        erase ? red : rose,
        () -> {
          if (!acknowledge.isChecked()) {
            msg("请先确认本次变更");
            return;
          }
          sheet.setOnDismissListener(null);
          sheet.dismiss();
          command("consent", obj("accepted", true));
        });
    button(target, "取消", white, () -> sheet.dismiss());
  }

  /**
   * Percent -1 keeps the bar indeterminate until a real value arrives. The label also marks the
   * current step on tool progress screens.
   */
  void waitFor(String value) {
    percent = -1;
    label = value;
    go("progress");
  }

  /**
   * In the install flow, percent counts only while flashing or sending fonts and templates; in a
   * tool session any non-negative percent counts. For example phase "erasing" with percent 40
   * shows an indeterminate bar and "please wait".
   */
  private void progress() {
    heading(tool.equals("restore") ? "正在恢复" : tool.equals("backup") ? "正在备份" : "正在安装");
    String current = phase();
    boolean firmware = tool.isEmpty() && current.equals("flashing");
    boolean assets = tool.isEmpty()
        && (current.equals("fonts") || current.equals("templates"));
    boolean measured = percent >= 0 && (firmware || assets || !tool.isEmpty());
    block(
        firmware ? "固件写入进度" : "当前阶段",
        firmware ? percent + "%" : label,
        firmware
            ? (percent == 100 ? "正在校验已写入的固件" : "正在向阅读器写入固件")
            : measured ? percent + "%" : "请稍候",
        tint);
    space(page, 12);
    ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    bar.setContentDescription(firmware ? "固件写入进度" : label);
    bar.setIndeterminate(!measured);
    if (measured) bar.setProgress(percent);
    bar.setProgressTintList(ColorStateList.valueOf(rose));
    page.addView(bar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, px(8)));
    section("操作进度");
    // Pausing is offered only in the install flow and only when the state allows it.
    if (tool.isEmpty() && state.optBoolean("canPause")) {
      button(footer, "暂停资源传输", white, () ->
          command("pause"));
    }
    String[] steps;
    int active;
    if (tool.equals("backup")) {
      steps = new String[] {"读取全部 16 MiB", "核对设备与镜像摘要", "保存备份包与备注"};
    } else if (tool.equals("restore")) {
      steps = new String[] {"检查恢复镜像", "擦除目标 Flash", "写入全部 16 MiB", "整片回读校验"};
    } else {
      steps = new String[] {"检查设备与安装包", "写入固件", "准备资源传输", "校验全部资源", "确认正常开机"};
    }
    if (tool.isEmpty()) {
      // Map the installer phase onto the five visible install steps.
      String[] stages = {
          "checking", "erasing", "flashing", "waiting", "signing", "initializing",
          "recovering", "usb", "fonts", "templates", "verify", "reboot", "booting"
      };
      int stage = Arrays.asList(stages).indexOf(phase());
      // Maps the phase's position in the list onto the five install steps. An unknown phase (stage
      // -1) and "checking" give step 0. "erasing" and "flashing" give 1. "waiting" through
      // "templates" (3–9) give 2, "verify" gives 3, and "reboot" or "booting" give 4.
      active = stage <= 0 ? 0 : stage <= 2 ? 1 : stage <= 9 ? 2 : stage == 10 ? 3 : 4;
      // Steps before the active index read as done, the active one as in progress, and later ones
      // as waiting.
      for (int index = 0; index < steps.length; index += 1) {
        row(page, index == active ? "next" : "check", steps[index],
            index < active ? "已完成" : index == active ? "进行中" : "等待",
            null);
      }
    } else {
      // Tool steps are matched to the label by text. Steps before the matching one read as done,
      // and when the label matches no step every row reads as waiting. For example, a label equal
      // to the third restore step marks the first two as done.
      boolean beforeCurrent = true;
      for (String step : steps) {
        boolean currentStep = step.equals(label);
        if (currentStep) beforeCurrent = false;
        row(
            page,
            currentStep ? "next" : "check",
            step,
            currentStep ? "进行中"
                : beforeCurrent && Arrays.asList(steps).contains(label) ? "已完成" : "等待",
            null);
      }
      space(page, 10);
      body("请保持阅读器供电、USB 连接及应用在前台。");
    }
  }

  /**
   * A receipt that arrives during a restore session is inspected again, which opens the check
   * screen; otherwise the saved screen shows it.
   */
  void saved(JSONObject value) {
    record = value;
    if (tool.equals("restore")) inspected(value.optString("name"), value.optJSONObject("meta"));
    else go("saved");
  }

  /**
   * Backup results read the receipt's meta, and restore results read the inspected image. The
   * install result shows no image rows and resets the installer when finished.
   */
  private void result() {
    boolean backup = view.equals("saved");
    boolean restore = view.equals("restored");
    heading(backup ? "备份已保存" : restore ? "整片恢复完成" : "安装完成");
    block(
        "已完成校验",
        backup ? "16 MiB 已完整保存" : restore ? "16 MiB 回读一致" : "阅读器已正常开机",
        backup
            ? "设备与备份镜像一致，备注已随包保存。"
            : restore ? "请检查阅读器原系统的开机画面。" : "固件及配套资源已就绪。",
        tint);
    if (backup || restore) {
      JSONObject value = backup ? record.optJSONObject("meta") : image;
      section(backup ? "保存在手机" : "已恢复的镜像");
      row(
          page,
          "backup",
          backup ? record.optString("name") : file,
          system(value),
          null);
      row(
          page,
          "note",
          "备份备注",
          note(value),
          backup
              ? () -> edit("编辑备份备注", value.optString("note"), 120,
              editedNote -> activity.editNote(record, editedNote))
              : null);
    }
    button(
        footer,
        fromPlan ? "返回安装方案" : "完成",
        rose,
        () -> {
          if (backup || restore) exitTool();
          else activity.resetInstaller();
        });
  }

  /**
   * Falls back to a generic message when the exception has no localized text.
   */
  void problem(Exception error) {
    msg(error.getLocalizedMessage() == null ? "操作失败，请重试" : error.getLocalizedMessage());
  }

  /**
   * Goes back to the restore screen first so the dialog appears over it, and offers to pick
   * another file.
   */
  void fileFailure(Exception error) {
    go("restore");
    new AlertDialog.Builder(activity)
        .setTitle("无法恢复此文件")
        .setMessage(error.getMessage())
        .setPositiveButton("重新选择", (dialog, choice) -> chooseImage())
        .setNegativeButton("返回", null)
        .show();
  }

  /**
   * Redraws the screen where the note was edited, then shows the error.
   */
  void editFailure(JSONObject value, Exception error) {
    if (tool.equals("restore")) go("restore");
    else saved(value);
    problem(error);
  }

  /**
   * fromPlan is read before it is cleared because it decides whether to return to the plan or to
   * home.
   */
  private void exitTool() {
    boolean inPlan = fromPlan;
    fromPlan = false;
    tool = "";
    mac = "";
    image = null;
    record = null;
    activity.clearImage();
    go(inPlan ? "plan" : "home");
  }

  /**
   * Returns false only on home, leaving the press to the caller. Progress blocks leaving, and the
   * plan sends cancel. A failed screen falls through to the tool exit logic below only while a
   * tool is active.
   */
  boolean back() {
    switch (view) {
      case "home":
        return false;
      case "progress":
        msg("请等待当前操作完成");
        return true;
      case "plan":
        command("cancel");
        return true;
      case "check":
        go("restore");
        return true;
      case "installed":
        activity.resetInstaller();
        return true;
      case "failed":
        if (tool.isEmpty()) {
          activity.resetInstaller();
          return true;
        }
        break;
      default:
        break;
    }
    // A standalone session on the backup or restore screen must disconnect first, so it sends
    // toolExit and waits for the "exited" event. Other cases, such as result screens or a session
    // started from the plan, clear local state at once.
    if (!fromPlan
        && (view.equals("backup") || view.equals("restore"))) {
      waitFor("正在断开连接");
      command("toolExit");
    } else {
      exitTool();
    }
    return true;
  }

  /**
   * Events are dropped once the activity is finishing, so no views are built for a closing screen.
   */
  void event(JSONObject event) {
    if (event == null || activity.isFinishing()) return;
    switch (event.optString("kind")) {
      case "state":
        // True for the first state, or when the selected id or version changes; used below to
        // decide whether home needs a redraw.
        boolean changed = !ready
            || !state.optString("selected").equals(event.optString("selected"))
            || !state.optString("version").equals(event.optString("version"));
        state = event;
        ready = true;
        // During a tool session, state only matters when the session came from the plan and the
        // install connection fails; other phases are left to tool events.
        if (!tool.isEmpty()) {
          if (fromPlan && phase().equals("error")) {
            fromPlan = false;
            tool = "";
            failure = state.optString("diagnostic");
            go("failed");
          }
        } else {
          switch (phase()) {
            case "connected":
              go("plan");
              break;
            case "complete":
              go("installed");
              break;
            case "error":
              failure = event.optString("diagnostic");
              go("failed");
              break;
            case "idle":
              // An idle state leaves the plan screen for home, and redraws home only when the
              // version data it shows has changed.
              if (view.equals("plan") || (view.equals("home") && changed)) {
                go("home");
              }
              break;
            // Any other phase counts as install progress and takes its label and percent from the
            // event.
            default:
              label = event.optString("label");
              percent = event.optInt("percent");
              go("progress");
              break;
          }
        }
        break;
      case "toolReady":
        mac = event.optString("mac");
        go(tool);
        break;
      case "progress":
        label = event.optString("label");
        percent = event.optInt("percent");
        go("progress");
        break;
      case "saved":
        saved(event.optJSONObject("receipt"));
        break;
      case "restored":
        go("restored");
        break;
      case "endInstall":
        activity.resetInstaller();
        break;
      case "exited":
        exitTool();
        break;
      case "notice":
        msg(event.optString("message"));
        break;
      case "consent":
        installConsent(event);
        break;
      case "failure":
        // A toolConnect failure containing NotFoundError ends the session quietly; a failed select
        // only shows a toast and keeps the current screen.
        if (event.optString("action").equals("toolConnect")
            && event.optString("message").contains("NotFoundError")) {
          exitTool();
        } else if (event.optString("action").equals("select")) {
          msg("版本加载失败，请重试");
        } else {
          failure = event.optString("message")
              + "\n"
              + (tool.equals("restore")
                  ? "请重新连接原设备，核对镜像后从头恢复。"
                  : "请检查连接后重试。");
          go("failed");
        }
        break;
      default:
        break;
    }
  }
}
