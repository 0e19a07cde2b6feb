/*
 * Hosts a local HTML game in a full-screen WebView behind a consent screen, a device check and a
 * login gate. onCreate shows the privacy screen until the "agreed" preference is stored, then
 * startGame runs compatProblem and either goes on to startGameReal or first asks through
 * showUnsupportedDialog. startGameReal initialises GameHykb, builds the WebView with its page
 * clients and the HYKB_SDK JavaScript bridge, lays the gate view over it and schedules checkGate.
 * A login from doGateLogin, or an existing login state found by checkGate, leads to
 * verifyAntiThenOpen, which polls the anti-addiction state and then calls either showAntiBlocked
 * or openGate; onResume repeats the check once the gate is open. The main-thread Handler ui, the
 * gate views and the gateOpened flag are shared by all these steps.
 */
package com.renribex.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MainActivity extends Activity {

    /**
     * Log tag passed to every android.util.Log call in this class.
     */
    private static final String TAG = "html2apk";

    // ============ 基础开关 ============
    private static final boolean LANDSCAPE          = true;
    private static final boolean AUX_ENABLED        = false;
    private static final boolean SELF_CHECK         = false;
    private static final boolean CHECK_UPDATE_ON_START = false;

    // ============ 好游快爆 ============
    private static final String GAME_ID   = "45404";

    // ============ 兼容性最低要求 ============
    private static final int MIN_API    = 26;
    private static final int MIN_RAM_MB = 0;
    private static final int MIN_CHROME = 70;   // WebView 内核 Chrome 主版本号下限
    private static final boolean ALLOW_FORCE = true;
    private static boolean compatForceRun;      // 为 true 时跳过兼容检测
    private static final int LOGIN_TTL_DAYS = 0;

    private static final boolean HW_ACCEL = true;
    /**
     * When false, needSoftwareRender returns false at once, so applyRenderMode gives every device
     * the hardware layer.
     */
    private static final boolean COMPAT_ON          = true;

    // ====== 厂商特例：匹配到这些关键字的机型自动降级为软件渲染 ======
    private static final String SW_MODELS =
        "rog,asus,redmagic,red magic,nubia,blackshark,black shark,shark,legion,y900,rog phone,ai24,asus_ai";
    /**
     * Set by onShowFileChooser and held until onActivityResult answers request 1001; it is
     * answered once and then set to null, so a later chooser starts from a clean state.
     */
    private ValueCallback<Uri[]> filePathCallback;
    // =======================================================================

    private WebView web;
    /**
     * Content view built by startGameReal: the WebView fills it first and the gate is added after
     * it, so the gate draws on top and takes the touches.
     */
    private FrameLayout root;
    private View gate;               // 登录门禁层（未放行前盖在 WebView 上）
    /**
     * Main-thread handler used for every delayed step (gate check, anti-addiction poll, resume
     * check); onDestroy empties its queue.
     */
    private Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 未同意隐私政策前不初始化 SDK
        if (!privacyAgreed()) {
            // Returning here leaves the SDK and WebView untouched; only the Agree button, through
            // startGame, moves on.
            showPrivacy();
            return;
        }
        startGame();
    }

    /**
     * Preferences file that holds the "agreed" flag written by the Agree button.
     */
    private static final String PREF = "privacy";
    /**
     * A failed read counts as not agreed, so the consent screen is shown again instead of the game
     * starting.
     */
    private boolean privacyAgreed() {
        try { return getSharedPreferences(PREF, MODE_PRIVATE).getBoolean("agreed", false); } catch (Throwable e) { return false; }
    }
    /** 隐私政策弹窗（同意后再初始化 SDK） */
    private void showPrivacy() {
        // 自适应：按屏幕宽高选缩放倍率（极窄屏 / 普通 / 平板 用不同的字号与边距）
        float dp = 2.0f; float sw = 400f; float sc = 1.0f; int pad = 60;
        // The defaults (density 2.0, 400dp) select the standard layout if the display metrics
        // cannot be read.
        try {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            dp = dm.density;
            // Smallest side in dp, so portrait and landscape give the same branch. Example:
            // 1080x2400 px at density 2.75 gives 1080 / 2.75 ≈ 392.7dp, which falls in the
            // under-400 branch: sc 0.90, pad 40.
            sw = Math.min(dm.widthPixels, dm.heightPixels) / dm.density;
            if (sw < 300) { sc = 0.72f; pad = 20; }      // 极窄屏: 缩小 + 窄边距
            else if (sw < 340) { sc = 0.80f; pad = 28; } // 窄屏
            else if (sw < 400) { sc = 0.90f; pad = 40; } // 较窄
            else { sc = 1.0f; pad = 60; }                // 普通/平板: 标准
        } catch (Throwable ignore) {}

        // Vertical column: the scrolling text area takes the leftover height and the button bar
        // stays below it.
        android.widget.LinearLayout col = new android.widget.LinearLayout(this);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFF000000);

        // 可滚动内容区（内容多时防止按钮挤出屏幕）
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        android.widget.LinearLayout.LayoutParams svp =
            new android.widget.LinearLayout.LayoutParams(-1, 0);
        // Height 0 with weight 1 makes the scroll view take only what the bar leaves, so long
        // policy text scrolls instead of pushing the buttons off screen.
        svp.weight = 1;
        sv.setLayoutParams(svp);
        // Lets short content stretch to the full scroll area height.
        sv.setFillViewport(true);

        android.widget.LinearLayout body = new android.widget.LinearLayout(this);
        body.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Padding is in pixels; the small bottom value keeps the text close to the button bar.
        body.setPadding(pad, pad, pad, 8);

        TextView t = new TextView(this);
        t.setText("隐私政策");
        t.setTextColor(0xFFFFFFFF);
        // setTextSize(float) is in sp, so the factor scales it: at sc 0.90 the title is 18sp.
        t.setTextSize(20 * sc);
        t.setGravity(android.view.Gravity.CENTER);
        body.addView(t);

        TextView msg = new TextView(this);
        msg.setTextColor(0xFFBBBBBB);
        msg.setTextSize(13 * sc);
        // Top padding is in pixels: at sc 0.90 it is (int)(21.6) = 21 px.
        msg.setPadding(0, (int)(24 * sc), 0, 0);
        String policy = "欢迎使用本游戏。\n\n" +
            "在您开始使用前，请仔细阅读并同意《隐私政策》。\n\n" +
            "为向您提供账号登录、实名认证与防沉迷等服务，本游戏接入了第三方 SDK（好游快爆）。" +
            "在您点击「同意」后，这些 SDK 才会初始化，并可能收集必要的设备标识信息（如 GAID、OAID）及网络状态，" +
            "用于账号识别与合规校验。\n\n" +
            "我们不会在您同意之前收集上述信息。\n\n" +
            "点击「同意」即表示您已充分理解并接受该政策；若您不同意，将无法使用账号登录及相关服务。";
        msg.setText(policy);
        body.addView(msg);
        sv.addView(body);
        col.addView(sv);

        // 底部两按钮固定（不滚动）；极窄屏(<340dp)改成竖排避免挤
        android.widget.LinearLayout bar = new android.widget.LinearLayout(this);
        // Under 340dp the two buttons stack vertically; otherwise they share one row.
        if (sw < 340) bar.setOrientation(android.widget.LinearLayout.VERTICAL);
        else          bar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        bar.setPadding(pad, 10, pad, pad);
        bar.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, -2));

        // 按钮高度 52dp
        int btnH = (int)(52 * dp);

        Button no = new Button(this);
        no.setText("不同意并退出");
        no.setBackgroundColor(0xFF555555); no.setTextColor(0xFFFFFFFF);
        no.setAllCaps(false); no.setTextSize(14 * sc);
        // Both setters are used because TextView's setMinHeight and View's setMinimumHeight keep
        // separate minimums; together the button cannot shrink below btnH.
        no.setMinHeight(btnH); no.setMinimumHeight(btnH);
        no.setPadding(8, 8, 8, 8);
        // Nothing is stored, so the next launch shows the consent screen again.
        no.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        // Stacked: full width, fixed height. In a row: width 0 with weight 1, so both buttons
        // split the width equally.
        android.widget.LinearLayout.LayoutParams nlp = sw < 340
            ? new android.widget.LinearLayout.LayoutParams(-1, btnH)
            : new android.widget.LinearLayout.LayoutParams(0, btnH, 1);
        // Gap between the two buttons when they sit side by side.
        if (sw >= 340) nlp.rightMargin = 10;
        bar.addView(no, nlp);

        Button yes = new Button(this);
        yes.setText("同意");
        yes.setBackgroundColor(0xFFFF6A00); yes.setTextColor(0xFFFFFFFF);
        yes.setAllCaps(false); yes.setTextSize(16 * sc);
        yes.setMinHeight(btnH); yes.setMinimumHeight(btnH);
        yes.setPadding(8, 8, 8, 8);
        yes.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // apply() writes in the background and a failure is swallowed; startGame runs anyway,
            // so a lost write only means the screen appears again on the next launch.
            try { getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean("agreed", true).apply(); } catch (Throwable e) {}
            startGame();
        } });
        android.widget.LinearLayout.LayoutParams ylp = sw < 340
            ? new android.widget.LinearLayout.LayoutParams(-1, btnH)
            : new android.widget.LinearLayout.LayoutParams(0, btnH, 1);
        // Gap between the buttons when they are stacked.
        if (sw < 340) ylp.topMargin = 10;
        bar.addView(yes, ylp);

        // 最窄屏(<340dp)按钮文字稍短
        if (sw < 340) {
            // Shorter label so the stacked button stays on one line.
            no.setText("不同意");
        }

        col.addView(bar);
        // Replaced later by startGameReal's own setContentView(root).
        setContentView(col);
    }

    // ---- 兼容性检测 ----

    /** 读取 WebView 内核版本（Chrome 主版本号），失败返回 -1=视为正常 */
    private int chromeMajor() {
        // Parses the major version after "Chrome/" in the default user agent. Example: "...
        // Chrome/118.0.5993.80 ..." puts s just past the slash, the digit loop stops at the dot,
        // and 118 is returned.
        try {
            String ua = WebSettings.getDefaultUserAgent(this);
            if (ua == null) return -1;
            int i = ua.indexOf("Chrome/");
            if (i < 0) return -1;          // 读不到 Chrome/ 时不拦
            // 7 is the length of "Chrome/", so s points at the first version digit.
            int s = i + 7, e = s;
            while (e < ua.length() && ua.charAt(e) >= '0' && ua.charAt(e) <= '9') e++;
            // No digits after the token gives -1, which compatProblem treats as a pass.
            if (e == s) return -1;
            // An over-long digit run makes parseInt throw; the catch turns that into -1 as well.
            return Integer.parseInt(ua.substring(s, e));
        } catch (Throwable t) { return -1; }
    }

    /** 总内存（MB），失败返回 -1=视为正常(不拦) */
    private int totalRamMb() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // totalMem is in bytes; dividing by 1 MiB gives whole megabytes, e.g. 4,294,967,296
            // bytes gives 4096.
            return (int)(mi.totalMem / (1024L * 1024L));
        } catch (Throwable t) { return -1; }
    }

    /** 检测当前机型是否满足最低要求, 返回不满足原因(null=满足) */
    private String compatProblem() {
        if (compatForceRun) return null;
        // 只按 WebView 内核版本拦截；读不到版本时放行
        int chrome = chromeMajor();
        // The chrome > 0 test lets the -1 "unknown" result pass. Example with MIN_CHROME 70:
        // version 69 returns the reason text, version 70 passes.
        if (chrome > 0 && chrome < MIN_CHROME) {
            return "浏览器内核过低（当前 Chrome " + chrome + "，需要 " + MIN_CHROME + " 及以上）";
        }
        totalRamMb();
        return null;
    }

    /** 弹出不支持提示; onforce 非 null 时附"仍要尝试"按钮 */
    private void showUnsupportedDialog(final String reason, final Runnable onforce) {
        String msg = "原因：" + reason + "\n\n" +
                "本游戏含较大体积的资源与较新的脚本特性，在过旧的设备上会出现加载中断、白屏或闪退。" +
                "\n\n建议更换系统较新的设备游玩。";
        try {
            // Not cancelable, so the player must choose one of the buttons.
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("无法运行本游戏")
                .setMessage(msg)
                .setCancelable(false);
            // The force button appears only when a Runnable is given.
            if (onforce != null) b.setNegativeButton("仍要尝试", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    d.dismiss();
                    android.util.Log.w(TAG, "玩家选择强制运行（可能白屏/闪退）");
                    onforce.run();
                }});
            b.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                // Exit closes the activity without starting the SDK or the WebView.
                @Override public void onClick(DialogInterface d, int w) { d.dismiss(); finish(); }});
            b.show();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "兼容提示失败", t);
            // If the dialog cannot be shown there is no way to force a start, so the activity
            // closes.
            finish();
        }
    }

    private void startGame() {
        // 兼容性检测：机型不满足最低要求时先提示，玩家可选择仍要尝试
        String bad = compatProblem();
        if (bad != null) {
            android.util.Log.w(TAG, "设备不满足最低要求: " + bad);
            // The force path calls startGameReal directly, so the check is not run a second time.
            showUnsupportedDialog(bad, new Runnable() { @Override public void run() { startGameReal(); } });
            return;
        }
        startGameReal();
    }

    private void startGameReal() {
        // 好游快爆 SDK 初始化
        android.util.Log.i(TAG, "好游快爆 SDK 初始化中... gameId=" + GAME_ID);
        // The init result is only logged; the flow continues either way and checkGate later uses
        // isSdkFound to decide what the gate shows.
        android.util.Log.i(TAG, "init => " + GameHykb.init(this, GAME_ID, LANDSCAPE));
        try {
            // A failure here is caught so that the page still loads.
            android.util.Log.i(TAG, "fcm => " + GameHykb.initFcm(this, GAME_ID, LANDSCAPE));
        } catch (Throwable t) {
            android.util.Log.w(TAG, "fcm init skip: " + t);
        }
        // WebView 基础（加载 file:///android_asset/index.html）
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        web = new WebView(this);
        // Added first so the gate added later covers it.
        root.addView(web, new FrameLayout.LayoutParams(-1,-1));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);           // 必须：游戏页需要跑 JS
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setUseWideViewPort(false);            // 关 viewport：按设备宽度渲染
        s.setLoadWithOverviewMode(false);
        s.setSupportZoom(false);                // 关缩放
        s.setBuiltInZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE); // 禁缓存
        s.setDefaultTextEncodingName("UTF-8");
        // chromeMajor reads WebSettings.getDefaultUserAgent, not this string, so the appended
        // marker has no effect on the version check.
        s.setUserAgentString(s.getUserAgentString() + " html2apk/HYKB");
        // 按机型选择硬件加速或软件渲染
        applyRenderMode();
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 建 WebViewClient
        web.setWebViewClient(new WebViewClient(){
            // Runs after every page load finishes, so the window.__hykbReady flag is set again
            // after each navigation.
            @Override public void onPageFinished(WebView v, String u){
                // 通知网页 SDK 就绪
                try{ web.evaluateJavascript("javascript:(function(){try{window.__hykbReady=1;}catch(e){}})()", null);}catch(Throwable t){}
            }
        });
        // 让网页的 alert/confirm/prompt 能弹
        web.setWebChromeClient(new WebChromeClient(){
            // <input type=file> 必须处理，否则点了没反应（安卓 WebView 默认不处理文件选择）
            @Override public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams params){
                // Stored before the intent is launched so onActivityResult can answer it; the
                // catch below answers it with null if the launch fails.
                filePathCallback = cb;
                try{
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    // 网页 accept 的第一个 MIME 类型作为过滤；为空或为扩展名（如 .jpg）时放行全部文件
                    String[] acc = params.getAcceptTypes();
                    String filter = (acc != null && acc.length > 0) ? acc[0] : null;
                    if (filter == null || filter.length()==0 || filter.startsWith(".")) filter = "*/*";
                    i.setType(filter);
                    if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    // Request code 1001 must match the check in onActivityResult, or the callback
                    // is never answered.
                    startActivityForResult(Intent.createChooser(i, ""), 1001);
                    return true;
                }catch(Throwable t){
                    if (filePathCallback != null){ filePathCallback.onReceiveValue(null); filePathCallback=null; }
                    return false;
                }
            }
            // Returning true means the app shows its own dialog; if that fails, r.confirm() is
            // still called so the page script does not stay blocked.
            @Override public boolean onJsAlert(WebView v, String u, String m, final JsResult r){
                try{ new AlertDialog.Builder(MainActivity.this).setTitle("").setMessage(m)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){r.confirm();}})
                    .setCancelable(false).show(); }catch(Throwable t){ r.confirm(); }
                return true;
            }
            // OK confirms and Cancel cancels; if no dialog can be shown the result is cancel, so
            // the page's confirm() gets false.
            @Override public boolean onJsConfirm(WebView v, String u, String m, final JsResult r){
                try{ new AlertDialog.Builder(MainActivity.this).setTitle("").setMessage(m)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){r.confirm();}})
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){r.cancel();}})
                    .setCancelable(false).show(); }catch(Throwable t){ r.cancel(); }
                return true;
            }
            // Shows a one-line field prefilled with the default and the cursor at its end; OK
            // returns the typed text, while Cancel or a failure cancels.
            @Override public boolean onJsPrompt(WebView v, String u, String m, String def, final JsPromptResult r){
                try{
                    final EditText et = new EditText(MainActivity.this);
                    et.setSingleLine(true);
                    if (def != null){ et.setText(def); et.setSelection(def.length()); }
                    new AlertDialog.Builder(MainActivity.this).setTitle("").setMessage(m).setView(et)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){r.confirm(et.getText().toString());}})
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){r.cancel();}})
                        .setCancelable(false).show();
                }catch(Throwable t){ r.cancel(); }
                return true;
            }
        });
        // JS bridge：注入给网页调用
        web.addJavascriptInterface(new HykbBridge(), "HYKB_SDK");

        // 登录门禁：未放行前显示登录层，放行后撤掉
        gate = buildGate();
        // Full-size layer over the WebView; it stays until openGate removes it.
        root.addView(gate, new FrameLayout.LayoutParams(-1,-1));

        setContentView(root);

        // 全屏
        try{
            // Hides the status bar; the flags below also hide the navigation bar in sticky
            // immersive mode.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
        }catch(Throwable t){}

        // 加载本地游戏页
        web.loadUrl("file:///android_asset/index.html");

        // 稍后检查 SDK 与登录状态，决定是否放行
        ui.postDelayed(new Runnable(){public void run(){ checkGate(); }}, 800);
    }

    // ---- 登录门禁：未登录前盖在 WebView 上 ----
    private TextView gateDiag, gateTip;
    /**
     * Set by buildGate; a rebuilt gate replaces these references with its own views.
     */
    private Button   gateBtn;

    /**
     * Each call creates new gateTip and gateBtn views and stores them in the fields, so the newest
     * gate is the one the other methods update.
     */
    private View buildGate(){
        LinearLayoutBox box = new LinearLayoutBox(this);
        box.v.setBackgroundColor(0xFF000000);
        box.v.setGravity(Gravity.CENTER);
        box.v.setPadding(40,40,40,40);

        gateTip = new TextView(this);
        gateTip.setTextColor(0xFFCCCCCC);
        gateTip.setTextSize(15);
        gateTip.setGravity(Gravity.CENTER);
        gateTip.setText("请先使用好游快爆账号登录\n（登录即完成实名认证与防沉迷校验）");
        box.add(gateTip);

        gateBtn = new Button(this);
        gateBtn.setText("好游快爆登录");
        gateBtn.setBackgroundColor(0xFFFF6A00);
        gateBtn.setTextColor(0xFFFFFFFF);
        gateBtn.setAllCaps(false);
        gateBtn.setTextSize(16);
        gateBtn.setPadding(60,24,60,24);
        gateBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ doGateLogin(); }});
        // 自适应: 窄屏缩小字号，保证按钮文字完整显示不被截断
        try {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            float sw = Math.min(dm.widthPixels, dm.heightPixels) / dm.density;
            // Under 340dp the button text drops to 14sp so the label is not cut off.
            gateBtn.setTextSize(sw < 340 ? 14 : 16);
            // 按钮高度 52dp
            int bh = (int)(52 * dm.density);
            gateBtn.setMinHeight(bh); gateBtn.setMinimumHeight(bh);
        } catch (Throwable ignore) {}
        box.add(gateBtn);
        // 整层可点：按钮可用时点任意位置都触发登录
        box.v.setClickable(true);
        box.v.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // The button is disabled during "登录中…" and "校验中…", so taps on the layer do not start a
            // second login while one is running.
            if (gateBtn != null && gateBtn.isEnabled()) doGateLogin();
        }});
        return box.v;
    }

    /** 刷新诊断信息（gateDiag 存在时） */
    private void refreshDiag(){
        // Builds a text block from device fields, the render mode and GameHykb's last init and
        // login info; it does nothing while gateDiag is null.
        if (gateDiag == null) return;
        try{
            StringBuilder sb = new StringBuilder();
            sb.append("=== 好游快爆 SDK 诊断 ===\n");
            sb.append("机型: ").append(android.os.Build.BRAND).append(" ").append(android.os.Build.MODEL).append(" (").append(android.os.Build.DEVICE).append(")\n");
            sb.append("安卓: ").append(android.os.Build.VERSION.RELEASE).append(" API ").append(android.os.Build.VERSION.SDK_INT).append("\n");
            sb.append("渲染: ").append(needSoftwareRender() ? "软件渲染" : "硬件加速").append("\n");
            sb.append("SDK已找到: ").append(GameHykb.isSdkFound()).append("\n");
            sb.append("gameId: ").append(GAME_ID).append("\n\n");
            sb.append("[初始化]\n").append(GameHykb.lastInitInfo()).append("\n\n");
            sb.append("[登录]\n").append(GameHykb.lastLoginInfo()).append("\n");
            gateDiag.setText(sb.toString());
        }catch(Throwable t){}
    }

    private void checkGate(){
        // Without the SDK the button is hidden and the gate stays up with the packaging hint; this
        // path does not retry.
        if (!GameHykb.isSdkFound()){
            gateTip.setText("未检测到好游快爆 SDK\n请把 common.aar / login.aar / anti.aar\n放进『放SDK的AAR到这里』后重新打包");
            gateBtn.setVisibility(View.GONE);
            return;
        }

        // 先用 getLoginState 判断是否已登录
        String st = null;
        try { st = GameHykb.getLoginState(this); } catch (Throwable t){}
        // A state counts as logged in only if it is longer than 2 characters and contains
        // "openid"; for example "{}" fails the length test.
        boolean loginOk = st != null && st.length()>2 && st.contains("openid");
        if (loginOk) {
            android.util.Log.i(TAG, "已登录，校验防沉迷状态后放行");
            markLoginOk();          // 记下登录成功时间
            verifyAntiThenOpen();   // 走防沉迷校验再决定打开
            return;
        }
        // Not logged in: the gate stays up and waits for a tap on the login button or the layer.
        gate.setVisibility(View.VISIBLE);
    }

    /**
     * 静默登录重试：每 500ms 查一次登录态，共 6 次；取到则校验防沉迷后放行，
     * 仍未取到则调用登录。
     */
    private void trySilentLogin(final int attempt) {
        if (attempt >= 6) {
            android.util.Log.i(TAG, "静默未取到登录态 —— 自动调用登录（已授权过会静默成功）");
            doGateLogin();
            return;
        }
        ui.postDelayed(new Runnable(){public void run(){
            if (gateOpened) return;
            String s = null;
            try { s = GameHykb.getLoginState(MainActivity.this); } catch(Throwable t){}
            if (s != null && s.contains("openid")) {
                android.util.Log.i(TAG, "静默重试第 " + attempt + " 次取到登录态（玩家无需操作）");
                markLoginOk();
                verifyAntiThenOpen();
            } else {
                trySilentLogin(attempt + 1);
            }
        }}, 500);
    }

    /** 记下登录成功的时间 */
    private void markLoginOk() {
        try {
            // Stores the wall-clock time in milliseconds under "login_ok_at" in the "hykb"
            // preferences file, which also holds "user".
            getSharedPreferences("hykb", MODE_PRIVATE).edit()
                    .putLong("login_ok_at", System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignore) {}
    }

    /** 登录成功后走防沉迷状态校验，通过再放行，受限则按原因展示 */
    private void verifyAntiThenOpen() {
        // Disabling the button also stops layer taps from starting a login during the check.
        if (gateBtn != null) { gateBtn.setEnabled(false); gateBtn.setText("校验中…"); }
        if (gateTip != null) gateTip.setText("正在校验实名与防沉迷状态…");
        // Start time for the 4000 ms window measured inside the poll.
        final long start = System.currentTimeMillis();
        // Polls every 250 ms. A block reported at any poll wins immediately. The gate opens only
        // once more than 4000 ms have passed with no block, so a clean pass takes about 4.0 to
        // 4.25 s. Only onDestroy cancels a running poll, so a second call starts a second poll; openGate
        // tolerates this through gateOpened.
        final Runnable poll = new Runnable(){ @Override public void run(){
            if (GameHykb.isAntiBlocked()) {
                android.util.Log.w(TAG, "防沉迷受限 code=" + GameHykb.lastAntiCode() + " —— 拦截");
                // The block path does not repost the poll, so polling ends at the first block.
                showAntiBlocked(GameHykb.lastAntiCode());
            } else if (System.currentTimeMillis() - start > 4000) {
                android.util.Log.i(TAG, "防沉迷校验通过（无限制码），放行");
                openGate();
            } else {
                ui.postDelayed(this, 250);
            }
        }};
        // First check runs 250 ms after the call, not at once.
        ui.postDelayed(poll, 250);
    }

    /**
     * 防沉迷拦截：显示门禁层，按限制码提示原因，仅留"重新登录"
     */
    private void showAntiBlocked(final int code){
        // Runs on the main thread because it replaces text, visibility and listeners on the gate
        // views.
        runOnUiThread(new Runnable(){public void run(){
            // After openGate, gate is null and removed from root, so a new one is built and placed
            // over the WebView; this also rebinds gateTip and gateBtn.
            if (gate == null){ gate = buildGate(); root.addView(gate, new FrameLayout.LayoutParams(-1,-1)); }
            gate.setVisibility(View.VISIBLE);
            String tip;
            // Known codes get their own message; any other code falls through to the final
            // real-name message.
            if      (code == 1030) tip = "当前时段限制，无法进入游戏";
            else if (code == 1050) tip = "当日可玩时长已用完";
            else if (code == 1100) tip = "年龄限制，无法进入游戏";
            else if (code == 9002) tip = "您关闭了实名认证窗口\n完成实名认证后才能进入游戏";
            else if (code == 1000) tip = "防沉迷凭证无效，请重新登录";
            else if (code == 1001) tip = "账号已切换，请重新登录";
            else                   tip = "未完成实名认证，无法进入游戏";
            gateTip.setText(tip);
            gateBtn.setEnabled(true);
            gateBtn.setText("重新登录");
            // Re-login goes through doGateLogin, which clears the old code first. gateOpened stays
            // true, so a later openGate only removes the gate and does not run afterLoginTasks
            // again.
            gateBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ doGateLogin(); }});
        }});
    }

    // 简单小工具：往垂直 box 里加控件
    private static class LinearLayoutBox {
        /**
         * Vertical LinearLayout that receives the views passed to add.
         */
        android.widget.LinearLayout v;
        LinearLayoutBox(Context c){ v=new android.widget.LinearLayout(c); v.setOrientation(android.widget.LinearLayout.VERTICAL); }
        void add(View x){
            // Each child wraps its content, is centered, and sits 24 px below the previous one.
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(-2,-2);
            lp.topMargin = 24;
            lp.gravity = Gravity.CENTER;
            v.addView(x, lp);
        }
    }

    private void doGateLogin(){
        GameHykb.resetAnti();   // 新一次登录：清掉上次的防沉迷码，否则重新登录后立刻再被拦
        GameHykb.noteLogin(">>> 按钮点击已触发，正在调用 SDK login…");
        // Disabling the button keeps a second tap, on it or on the layer, from starting another
        // login.
        if (gateBtn != null){ gateBtn.setEnabled(false); gateBtn.setText("登录中…"); }
        if (gateTip != null) gateTip.setText("正在呼起好游快爆…");
        refreshDiag();
        GameHykb.doLogin(this, new GameHykb.Callback(){
            @Override public void onResult(int code, String msg, String data){
                // Code 0 is success; data is the login payload.
                if (code == 0) {
                    // 存下登录态到 SharedPreferences
                    try {
                        // Saved as "user", which HykbBridge.getUser later returns to the page.
                        getSharedPreferences("hykb", MODE_PRIVATE).edit().putString("user", data).apply();
                    } catch (Throwable ignore) {}
                    markLoginOk();
                    gateTip.setText("登录成功");
                    refreshDiag();
                    verifyAntiThenOpen();
                } else if ("WAITING".equals(msg)) {
                    // 等待客户端授权：3 秒后再查一次登录态
                    refreshDiag();
                    // Waits 3 seconds for the player to confirm in the client, then checks the
                    // login state a single time.
                    gateTip.setText("请在好游快爆客户端确认授权…");
                    ui.postDelayed(new Runnable(){public void run(){
                        // 用 getLoginState 读（跟门禁判定同一入口），存到 SharedPreferences
                        String s = GameHykb.getLoginState(MainActivity.this);
                        // Uses the same "openid" test as the rest of the gate; on success the
                        // state string itself is saved as "user".
                        if (s != null && s.contains("openid")) {
                            try { getSharedPreferences("hykb", MODE_PRIVATE).edit().putString("user", s).apply(); } catch (Throwable ignore) {}
                            markLoginOk();
                            verifyAntiThenOpen();
                        } else { refreshDiag(); gateBtn.setEnabled(true); gateBtn.setText("好游快爆登录"); gateTip.setText("登录未完成，请重试\n（需安装好游快爆APP）"); }
                    }}, 3000);
                } else {
                    // Any other code re-enables the button so the player can try again, and shows
                    // the message from the SDK.
                    refreshDiag();
                    gateBtn.setEnabled(true);
                    gateBtn.setText("好游快爆登录");
                    gateTip.setText("登录失败："+msg+"\n请确认已安装好游快爆APP");
                }
            }
        });
    }

    /**
     * 是否强制软件渲染：设备信息中含 SW_MODELS 任一关键字即是
     */
    private boolean needSoftwareRender(){
        // Returns true if any SW_MODELS keyword appears in the joined device fields.
        if (!COMPAT_ON) return false;
        StringBuilder sb = new StringBuilder();
        sb.append(Build.BRAND).append(" ").append(Build.MODEL).append(" ")
          .append(Build.DEVICE).append(" ").append(Build.PRODUCT).append(" ")
          .append(Build.BOARD).append(" ").append(Build.HARDWARE).append(" ")
          .append(Build.MANUFACTURER);
        // Lowercasing the fields and the keywords makes the match case-insensitive.
        String all = sb.toString().toLowerCase();
        for (String tk : SW_MODELS.split(",")){
            // trim keeps keywords such as multi-word entries exact; empty tokens from stray commas
            // are skipped by the length test.
            tk = tk.trim().toLowerCase();
            // This is a substring test, so a keyword also matches inside longer words in any of
            // the joined fields.
            if (tk.length()>0 && all.contains(tk)) return true;
        }
        return false;
    }

    /**
     * 应用渲染模式：命中 SW_MODELS 的机型走软件渲染，其余走硬件加速
     */
    private void applyRenderMode(){
        // Does nothing until startGameReal has created the WebView.
        if (web == null) return;
        boolean sw = needSoftwareRender();
        try {
            // Software layer for matched devices, hardware layer for the rest; a failure is only
            // logged and the WebView keeps its default layer.
            web.setLayerType(sw ? android.view.View.LAYER_TYPE_SOFTWARE
                                : android.view.View.LAYER_TYPE_HARDWARE, null);
            android.util.Log.i(TAG, "渲染模式: " + (sw ? "软件渲染（已对该机型降级）" : "硬件加速"));
        } catch (Throwable t) {
            android.util.Log.w(TAG, "设置渲染模式失败", t);
        }
    }

    /**
     * Set to true only by the first openGate and never set back in this class; onResume checks it
     * before its re-checks.
     */
    private boolean gateOpened = false;   // 门禁是否已放行（只走一次入口）

    /**
     * Posts to the main thread so that view changes from a poll or callback happen there.
     */
    private void openGate(){
        // 在 UI 线程修改 View
        runOnUiThread(new Runnable(){public void run(){
            // 撤掉门禁：detach view + 置 null，否则它盖在 WebView 上挡住点击
            if (gate != null) {
                gate.setVisibility(View.GONE);
                android.view.ViewGroup gp = (android.view.ViewGroup) gate.getParent();
                // Removing the view, not just hiding it, lets touches reach the WebView; gate set
                // to null tells showAntiBlocked to rebuild.
                if (gp != null) gp.removeView(gate);
                gate = null;
            }
            if (gateOpened) return;   // 已放行过：只收门禁不重走入口
            gateOpened = true;
            android.util.Log.i(TAG, "闸门已放行");
            // Runs once per activity instance, guarded by gateOpened above.
            afterLoginTasks();
        }});
    }

    private void afterLoginTasks(){
        ui.postDelayed(new Runnable(){public void run(){
            android.util.Log.i(TAG, "强更=关（设置里可开）");
        }}, 1200);
    }

    /**
     * 更新提示：原生弹「有新版本上线」+「暂不更新」+「前往更新」按钮，
     * 点「前往更新」跳到好游快爆的更新页。
     */
    private volatile boolean updateShown = false;
    /**
     * Set before the dialog is built and cleared only on failure, so a shown dialog appears at
     * most once per activity and a failed one can be retried.
     */
    private void showUpdateDialog(){
        if (updateShown) return; updateShown = true;
        try{
            final android.app.Dialog d = new android.app.Dialog(this);
            d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            android.widget.LinearLayout col = new android.widget.LinearLayout(this);
            col.setOrientation(android.widget.LinearLayout.VERTICAL);
            col.setBackgroundColor(0xFFF5F5F5);
            col.setGravity(Gravity.CENTER);
            col.setPadding(60,50,60,40);

            TextView t = new TextView(this);
            t.setText("有新版本上线"); t.setTextColor(0xFF222222); t.setTextSize(18); t.setGravity(Gravity.CENTER);
            col.addView(t);

            TextView msg = new TextView(this);
            msg.setText("前往好游快爆可更新到最新版本\n（也可以稍后再更新）");
            msg.setTextColor(0xFF666666); msg.setTextSize(14); msg.setGravity(Gravity.CENTER);
            msg.setPadding(0,28,0,36);
            col.addView(msg);

            android.widget.LinearLayout row = new android.widget.LinearLayout(this);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);

            Button later = new Button(this);
            later.setText("暂不更新"); later.setAllCaps(false); later.setTextSize(15);
            later.setPadding(50,18,50,18);
            // Only closes the dialog.
            later.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ d.dismiss(); }});
            row.addView(later);

            Button go = new Button(this);
            go.setText("前往更新"); go.setBackgroundColor(0xFFFF6A00); go.setTextColor(0xFFFFFFFF);
            go.setAllCaps(false); go.setTextSize(15); go.setPadding(50,18,50,18);
            android.widget.LinearLayout.LayoutParams rp = new android.widget.LinearLayout.LayoutParams(-2,-2);
            rp.leftMargin = 24;
            row.addView(go, rp);
            go.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                // Closes the dialog, then asks GameHykb to open the update page for GAME_ID.
                d.dismiss(); GameHykb.openUpdatePage(MainActivity.this, GAME_ID);}});

            col.addView(row);
            d.setContentView(col);
            // Back or an outside tap also dismisses it, same as "暂不更新".
            d.setCancelable(true);
            d.show();
            android.util.Log.i(TAG, "已弹出更新提示");
        }catch(Throwable t){ updateShown=false; android.util.Log.w(TAG, "更新弹窗失败", t); }
    }

    /**
     * Prepares text for a single-quoted JS string. null gives "". Backslashes are doubled first so
     * the ones added before quotes are not doubled again: it's becomes it\'s. Line breaks become
     * spaces because a quoted string cannot hold a raw newline.
     */
    private static String esc(String s){
        if (s == null) return "";
        return s.replace("\\","\\\\").replace("'","\\'").replace("\n"," ").replace("\r"," ");
    }

    @Override protected void onActivityResult(int req, int res, Intent data){
        if (req == 1001){
            // No pending page callback, so there is nothing to answer.
            if (filePathCallback == null) return;
            Uri[] r = null;
            // 多选/单选都回传给网页（网页 input multiple 靠它）
            if (res == RESULT_OK){
                // 1) 单选：data.getDataString()
                String dstr = null;
                // A single pick comes back as the data URI.
                if (data != null) dstr = data.getDataString();
                if (dstr != null){
                    r = new Uri[]{ Uri.parse(dstr) };
                }else if (data != null && data.getClipData() != null){
                    // 2) 多选：ClipData
                    int n = data.getClipData().getItemCount();
                    r = new Uri[n];
                    for(int i=0;i<n;i++) r[i] = data.getClipData().getItemAt(i).getUri();
                }
            }
            // Cancel or an empty result sends null, which tells the page nothing was chosen.
            filePathCallback.onReceiveValue(r);
            filePathCallback = null;
            return;
        }
        // Other request codes go to the default handling.
        super.onActivityResult(req, res, data);
    }

    @Override public void onBackPressed(){
        // The back key walks the WebView history first and closes the activity only when there is
        // no page to go back to.
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
    /**
     * Pauses the WebView before the activity pauses.
     */
    @Override protected void onPause(){ if (web!=null) web.onPause(); super.onPause(); }
    @Override protected void onResume(){
        super.onResume();
        // Resumes the WebView, then schedules a re-check 500 ms later.
        if (web!=null) web.onResume();
        // 回到前台：重新校验登录/防沉迷状态
        ui.postDelayed(new Runnable(){ public void run(){
            // Before the gate opens, the login flow itself handles these checks, so the re-check
            // is skipped.
            if (web == null || !gateOpened) return;
            if (GameHykb.isAntiBlocked()) {
                // 防沉迷受限 → 重新拦截
                android.util.Log.w(TAG, "回到前台发现防沉迷限制 code=" + GameHykb.lastAntiCode() + " —— 重新拦截");
                // A block code seen on return brings the gate back with the matching message.
                showAntiBlocked(GameHykb.lastAntiCode());
                return;
            }
            // 登录态是否还有效：查 SDK 当前登录状态
            String s = null;
            try { s = GameHykb.getLoginState(MainActivity.this); } catch (Throwable t){}
            if (s == null || !s.contains("openid")) {
                android.util.Log.w(TAG, "回到前台发现登录态已失效 —— 重新登录");
                // An invalid login reuses code 1001, which shows the "account switched, please log
                // in again" message.
                showAntiBlocked(1001);
            }
        }}, 500);
    }

    @Override protected void onDestroy(){
        // Set to null so bridge callbacks that arrive later find no page and skip their
        // JavaScript.
        if (web!=null){ web.destroy(); web=null; }
        // Drops every pending task on ui, including the gate check and the anti-addiction poll.
        ui.removeCallbacksAndMessages(null);   // 门禁检查、防沉迷轮询等排队任务不再跑
        super.onDestroy();
    }

    private boolean isLoginStillValid() {
        return false;
    }

    // =====================================================================
    // 给网页用的 bridge，所有回调 {code,msg,data}
    // =====================================================================
    public class HykbBridge {
        // 登录：网页传回调名，登录结果通过该回调回传给 JS
        @JavascriptInterface
        public void login(final String cb){
            // Methods marked @JavascriptInterface are called on a WebView background thread, so
            // the SDK login is moved to the main thread.
            runOnUiThread(new Runnable(){ public void run(){
                GameHykb.doLogin(MainActivity.this, new GameHykb.Callback(){
                    @Override public void onResult(int code, String msg, String data){
                        // cb and msg are escaped; data is inserted as raw JS, so it must be a
                        // literal such as JSON. Example: cb "onLogin", code 0, msg "ok", data
                        // {"openid":"x"} gives
                        // window['onLogin']({code:0,msg:'ok',data:{"openid":"x"}}).
                        final String js = "javascript:(function(){try{window['"+esc(cb)+"']({code:"+code+",msg:'"+esc(msg)+"',data:"+(data==null?"null":data)+"});}catch(e){}})()";
                        // web is null once the activity is destroyed: the answer has no page to reach.
                        if (web != null) web.post(new Runnable(){ public void run(){ if (web != null) web.evaluateJavascript(js, null); }});
                    }
                });
            }});
        }
        // 获取用户信息：从 SharedPreferences 取出登录回调的数据
        @JavascriptInterface
        public String getUser(){
            // Returns "" when nothing has been saved or the read fails.
            String user = "";
            try { user = getSharedPreferences("hykb", MODE_PRIVATE).getString("user", ""); } catch (Throwable ignore) {}
            return user;
        }
        // 登录状态
        @JavascriptInterface
        public String getLoginState(){
            // A null state is returned to the page as "".
            String s = GameHykb.getLoginState(MainActivity.this);
            return s == null ? "" : s;
        }
        // 退出登录
        @JavascriptInterface
        public void logout(){ runOnUiThread(new Runnable(){public void run(){ GameHykb.doLogout(MainActivity.this); }}); }
        // SDK 初始化结果诊断
        @JavascriptInterface
        public String getDiag(){ return GameHykb.lastInitInfo(); }
        // 打开好游快爆的更新页
        @JavascriptInterface
        public void openUpdate(){ runOnUiThread(new Runnable(){public void run(){ GameHykb.openUpdatePage(MainActivity.this, GAME_ID); }}); }
        // 弹出更新提示
        @JavascriptInterface
        public void checkUpdate(){ runOnUiThread(new Runnable(){public void run(){
            // Runs on the main thread; updateShown limits it to one dialog.
            showUpdateDialog();
        }}); }
        // 返回APP环境信息（供网页判 inApp）
        @JavascriptInterface
        public String getEnv(){ return "{\"inApp\":true,\"sdk\":\"hykb\",\"gameId\":\""+GAME_ID+"\"}"; }
    }
}
