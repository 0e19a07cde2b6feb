/*
 * Connects the app to an external login, anti-addiction and forced-update SDK using only
 * reflection, so the app still runs when those classes are missing. Each entry point (init,
 * initFcm, doLogin, initAux) loads the first class that resolves from a list of candidate names.
 * It then scans that class's declared static methods by name, fills arguments by parameter type,
 * and tries overloads until one succeeds, building a readable trace that is logged and kept in a
 * volatile field. SDK callbacks arrive through dynamic proxies of listener interfaces. Login
 * callbacks store the user and its JSON form in shared static fields, which getLoginState, doLogin
 * and doLogout read or clear. init should run before doLogin, because init stores the game id that
 * doLogin passes to String parameters.
 */
package com.renribex.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

/**
 * 快爆 SDK 接入（登录 + 防沉迷 + 强制更新）。
 * 通过反射适配不同版本 SDK 的类名与方法重载。
 */
public class GameHykb {

    /**
     * Receives the outcome of doLogin. Code 0 comes with "OK" and the user JSON. Code -1 means the
     * class or a callable login method was missing. Code -2 with "WAITING" means no user was
     * available once the delay ran out.
     */
    public interface Callback { void onResult(int code, String msg, String userJson); }

    private static final String TAG = "GameHykb";
    /**
     * findClass tries these candidate names in order and uses the first one that loads.
     */
    private static final String[] LOGIN_CLS = {
            "com.m3839.sdk.login.HykbLogin", "com.m3839.sdk.HykbLogin" };
    private static final String[] FCM_CLS = {
            "com.m3839.sdk.single.UnionFcmSDK", "com.m3839.sdk.single.UnionFcmSdk" };
    /**
     * initFcm loads the first entry and then searches that class's nested classes for one named
     * Builder.
     */
    private static final String[] FCM_PARAM = {
            "com.m3839.sdk.single.UnionFcmParam", "com.m3839.sdk.single.UnionFcmParam$Builder" };
    /**
     * Read by makeInitListener to build the proxy that init passes to listener-typed parameters.
     */
    private static final String[] INIT_LISTENER = {
            "com.m3839.sdk.login.listener.HykbV2InitListener",
            "com.m3839.sdk.login.listener.HykbInitListener" };
    private static final String[] USER_LISTENER = {
            "com.m3839.sdk.login.listener.HykbUserListener" };
    private static final String[] ANTI_LISTENER = {
            "com.m3839.sdk.login.listener.HykbAntiListener" };
    private static final String[] FCM_LISTENER = {
            "com.m3839.sdk.single.UnionV2FcmListener", "com.m3839.sdk.single.UnionFcmListener" };

    /**
     * Trace of the most recent init call; lastInitInfo returns it.
     */
    private static volatile String lastInfo = "(未初始化)";
    /**
     * Set true only after an initSdk/init overload returns without throwing. Every call to init
     * resets it first, and doLogin only reports it in its trace.
     */
    private static volatile boolean inited = false;
    private static volatile boolean sdkFound = false;
    /**
     * Written by the login and anti-addiction proxies and by doLogin, and cleared by doLogout.
     * Because getLoginState returns cachedJson first when it is set, it skips querying the SDK.
     */
    private static volatile Object cachedUser = null;
    private static volatile String cachedJson = null;

    public static String lastInitInfo() { return lastInfo; }
    public static boolean isSdkFound() { return sdkFound; }

    /**
     * Any Throwable from Class.forName, including linkage errors, counts as "absent". The method
     * returns null only when no candidate loads.
     */
    private static Class<?> findClass(String[] names) {
        for (String n : names) { try { return Class.forName(n); } catch (Throwable ignore) {} }
        return null;
    }

    /**
     * 初始化快爆 SDK（枚举 initSdk / init 重载逐个尝试）。
     * @param gameId  快爆游戏ID（设置.txt 的“游戏ID”）
     */
    public static String init(Activity act, String gameId, boolean landscape) {
        StringBuilder sb = new StringBuilder();
        // Both flags are reset before validation, so a failed re-init cannot leave the previous
        // call's true values behind.
        inited = false; sdkFound = false;
        // A null or empty id returns early, before any SDK class is touched.
        if (gameId == null || gameId.length() == 0) {
            lastInfo = "gameId 为空 —— 请在 设置.txt 填写『游戏ID』（快爆开发者平台创建游戏后获得）";
            Log.w(TAG, lastInfo); return lastInfo;
        }
        // The id is stored before the class lookup, so doLogin gets it even when the login class
        // is missing here.
        lastGameId = gameId;   // doLogin 填给 login 的 String 参数
        Class<?> c = findClass(LOGIN_CLS);
        if (c == null) {
            lastInfo = "!! 没找到 com.m3839.sdk.login.HykbLogin\n   请确认已把 common.aar / login.aar / anti.aar 放进『放SDK的AAR到这里』\n";
            Log.w(TAG, lastInfo); return lastInfo;
        }
        sdkFound = true;
        sb.append("登录类命中: ").append(c.getName()).append("\n");
        // Landscape maps to 0 and portrait to 1. initAux and initFcm use the same mapping.
        int orientation = landscape ? 0 : 1;

        // 1) setDebug 打开调试日志（可选）
        try { invokeStatic(c, "setDebug", new Object[]{ Boolean.TRUE }); } catch (Throwable ignore) {}

        // 2) 枚举 initSdk 全部重载，按参数类型逐个填参尝试
        boolean ok = false;
        // Makes up to two passes. Pass 0 uses the mapped orientation, and pass 1 runs only if no
        // overload succeeded, using the opposite value. For example, with landscape=true, pass 0
        // sends 0 and pass 1 sends 1.
        for (int pass = 0; pass < 2 && !ok; pass++) {
            int o = pass == 0 ? orientation : (landscape ? 1 : 0);
            // Builds a fresh init-listener proxy for each pass. It is null when no listener
            // interface loads, and listener parameters then receive null.
            Object listener = makeInitListener(c, sb);
            for (Method m : c.getDeclaredMethods()) {
                String n = m.getName();
                if (!("initSdk".equals(n) || "init".equals(n))) continue;
                if (!Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] pt = m.getParameterTypes();
                // Only overloads with at least three parameters whose first parameter accepts an
                // Activity are tried; the Activity always goes in slot 0.
                if (pt.length < 3 || !Activity.class.isAssignableFrom(pt[0])) continue;
                try {
                    Object[] args = new Object[pt.length];
                    args[0] = act;
                    for (int i = 1; i < pt.length; i++) {
                        Class<?> p = pt[i];
                        // The remaining slots are filled by type: String gets gameId, int gets the
                        // pass orientation, boolean gets true, and a type the proxy implements
                        // gets the listener; anything else gets null. For example,
                        // initSdk(Activity, String, int, Listener) is called as (act, gameId, 0,
                        // proxy) on pass 0 in landscape.
                        if (p == String.class) args[i] = gameId;
                        else if (p == int.class) args[i] = o;
                        else if (p == boolean.class) args[i] = Boolean.TRUE;
                        else if (listener != null && p.isAssignableFrom(listener.getClass())) args[i] = listener;
                        else args[i] = null;
                    }
                    // Lets reflection call overloads that are not public.
                    m.setAccessible(true);
                    m.invoke(null, args);
                    sb.append(">>> initSdk 调用成功: ").append(n).append(sig(pt))
                            .append("  orientation=").append(o).append("\n");
                    // The break ends the method scan, and setting ok ends the pass loop, so at
                    // most one overload is invoked successfully.
                    ok = true; inited = true; break;
                } catch (Throwable t) {
                    // When the failure is an InvocationTargetException, getCause() is the
                    // exception the SDK itself threw.
                    sb.append(n).append(sig(pt)).append(" 失败: ").append(t.getCause()).append("\n");
                }
            }
        }
        if (!inited) sb.append("!! 所有 initSdk 重载均失败\n");

        // 3) 注册用户回调 + 防沉迷回调
        try {
            // The listener is registered whether or not an init overload succeeded. A missing
            // interface silently skips registration.
            Class<?> ul = findClass(USER_LISTENER);
            if (ul != null) {
                Object p = Proxy.newProxyInstance(ul.getClassLoader(), new Class<?>[]{ul},
                        new InvocationHandler() {
                            public Object invoke(Object proxy, Method m, Object[] args) {
                                String n = m.getName();
                                try {
                                    // The first argument is taken as the user. It is cached, and
                                    // the log goes through safeForLog so token fields are left
                                    // out.
                                    if ("onLoginSucceed".equals(n)) {
                                        Object user = args != null && args.length > 0 ? args[0] : null;
                                        cachedUser = user; cachedJson = userToJson(user);
                                        Log.i(TAG, "登录成功: " + safeForLog(cachedJson));
                                    } else if ("onLoginFailed".equals(n)) {
                                        // A failure is only logged; any previously cached user
                                        // stays in place.
                                        Log.w(TAG, "登录失败 code=" + args[0] + " msg=" + args[1]);
                                    } else if ("onSwitchUser".equals(n)) {
                                        Object user = args != null && args.length > 0 ? args[0] : null;
                                        // Overwrites the cache even when the new user is null;
                                        // userToJson(null) gives "{}", and getLoginState then
                                        // returns that.
                                        cachedUser = user; cachedJson = userToJson(user);
                                    }
                                } catch (Throwable ignore) {}
                                return null;
                            } });
                // invokeStatic resolves setUserListener by name, argument count and type
                // compatibility with the proxy.
                invokeStatic(c, "setUserListener", new Object[]{ p });
                sb.append("已注册用户回调\n");
            }
        } catch (Throwable t) { sb.append("注册用户回调失败: ").append(t).append("\n"); }
        try {
            Class<?> al = findClass(ANTI_LISTENER);
            if (al != null) {
                Object p = Proxy.newProxyInstance(al.getClassLoader(), new Class<?>[]{al},
                        new InvocationHandler() { public Object invoke(Object proxy, Method m, Object[] args) {
                            // Every method of the anti-addiction interface counts as an event. The
                            // code is the first argument when it is a Number, otherwise -1. The
                            // message is the second argument when it is a String, otherwise empty.
                            try { int code = (args != null && args.length > 0 && args[0] instanceof Number) ? ((Number) args[0]).intValue() : -1;
                                String msg = (args != null && args.length > 1 && args[1] instanceof String) ? (String) args[1] : "";
                                // Stores the code and the epoch-millisecond time, which
                                // isAntiBlocked, lastAntiCode and lastAntiTime read later.
                                lastAntiCode = code; lastAntiTime = System.currentTimeMillis();
                                Log.i(TAG, "防沉迷事件 code=" + code + " msg=" + msg + (isAntiBlocked()?"  [需拦截]":"")); }
                            catch (Throwable ignore) {}
                            return null; } });
                invokeStatic(c, "setAntiListener", new Object[]{ p });
                sb.append("已注册防沉迷回调\n");
            }
        } catch (Throwable t) { sb.append("注册防沉迷回调失败: ").append(t).append("\n"); }

        lastInfo = sb.toString();
        Log.i(TAG, "init result\n" + lastInfo);
        return lastInfo;
    }

    /**
     * 平台防沉迷 single.aar 独立接入。
     * 注意：快爆登录模块已经自带防沉迷，无需另接本模块。
     */
    public static String initFcm(Activity act, String gameId, boolean landscape) {
        // Works independently of init: it leaves inited, sdkFound and lastInfo untouched and
        // reports only through its return value.
        StringBuilder sb = new StringBuilder();
        Class<?> c = findClass(FCM_CLS);
        if (c == null) {
            return sb.append("未接入 single.aar（平台防沉迷独立模块）—— 登录模块已自带防沉迷，可忽略\n").toString();
        }
        sb.append("发现平台防沉迷类: ").append(c.getName()).append("\n");
        try { invokeStatic(c, "setDebug", new Object[]{ Boolean.TRUE }); } catch (Throwable ignore) {}

        // 构造 UnionFcmParam（Builder 模式）
        Object param = null;
        try {
            // Throws if the first parameter-class name does not load; the catch below then records
            // the error and param stays null.
            Class<?> fp = Class.forName(FCM_PARAM[0]);
            Class<?> builderCls = null;
            for (Class<?> b : fp.getDeclaredClasses()) if (b.getSimpleName().equals("Builder")) { builderCls = b; break; }
            if (builderCls != null) {
                // The builder needs a no-argument constructor. Each setter below is tried on its
                // own, so a missing setter is skipped, but a failing build() leaves param null.
                Object b = builderCls.getDeclaredConstructor().newInstance();
                try { builderCls.getMethod("setGameId", String.class).invoke(b, gameId); } catch (Throwable ignore) {}
                try { builderCls.getMethod("setOrientation", int.class).invoke(b, landscape ? 0 : 1); } catch (Throwable ignore) {}
                try { param = builderCls.getMethod("build").invoke(b); } catch (Throwable ignore) {}
            }
        } catch (Throwable t) { sb.append("构造防沉迷参数失败: ").append(t).append("\n"); }
        // Without a built parameter object no init overload is attempted, because slot 1 of every
        // attempt needs it.
        if (param == null) return sb.append("!! 防沉迷参数构造失败\n").toString();

        Class<?> ll = findClass(FCM_LISTENER);
        Object listener = null;
        // When no listener interface loads, listener stays null and is still passed in slot 2.
        if (ll != null) listener = Proxy.newProxyInstance(ll.getClassLoader(), new Class<?>[]{ll},
                new InvocationHandler() { public Object invoke(Object proxy, Method m, Object[] args) {
                    String n = m.getName();
                    try {
                        if ("onSucceed".equals(n)) {
                            Object user = args != null && args.length > 0 ? args[0] : null;
                            // If the success callback brings no user, the user is fetched from the
                            // anti-addiction class's own getUser.
                            if (user == null) { try { user = getFcmUser(); } catch (Throwable ig) {} }
                            cachedUser = user; cachedJson = userToJson(user);
                            Log.i(TAG, "防沉迷/登录成功: " + safeForLog(cachedJson));
                        } else if ("onFailed".equals(n) || "onFcm".equals(n)) {
                            Log.w(TAG, "防沉迷回调 code=" + args[0] + " msg=" + args[1]);
                        }
                    } catch (Throwable ignore) {}
                    return null; } });

        // Method names here are matched exactly and case-sensitively ("init" or "initSDK"), unlike
        // the name set init checks.
        for (Method m : c.getDeclaredMethods()) {
            String n = m.getName();
            if (!("init".equals(n) || "initSDK".equals(n))) continue;
            if (!Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] pt = m.getParameterTypes();
            // The first three slots are fixed as Activity, param and listener, and any extra slots
            // stay null. With no type checks, a mismatch throws inside invoke, gets logged, and
            // the scan continues.
            if (pt.length < 3) continue;
            try {
                Object[] args = new Object[pt.length];
                args[0] = act; args[1] = param; args[2] = listener;
                m.setAccessible(true); m.invoke(null, args);
                sb.append(">>> 防沉迷 init 成功: ").append(n).append(sig(pt)).append("\n");
                // Returns at the first overload that succeeds.
                return sb.toString();
            } catch (Throwable t) {
                sb.append(n).append(sig(pt)).append(" 失败: ").append(t.getCause()).append("\n");
            }
        }
        return sb.append("!! 防沉迷 init 全部失败\n").toString();
    }

    // =======================================================================
    // 登录（反射探测 login 类方法，再用 getUser 取用户）
    // =======================================================================

    /** 仅供内部使用：构造登录回调代理（任意回调接口）。 */
    private static Object makeLoginCallback(final Class<?> cls) {
        // A null result makes doLogin skip the overload that needed this callback.
        if (cls == null) return null;
        try {
            return Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{ cls },
                    new InvocationHandler() { public Object invoke(Object proxy, Method m, Object[] args) {
                        String n = m.getName();
                        try {
                            // Method names are matched case-insensitively by substring in this
                            // order: "succeed", then "fail" or "error", then "switch". For
                            // example, onLoginSucceed takes the first branch and onSwitchUser the
                            // third.
                            if (n != null && n.toLowerCase().contains("succeed")) {
                                Object user = args != null && args.length > 0 ? args[0] : null;
                                // Unlike the user listener in init, a null user never overwrites
                                // the cache here.
                                if (user != null) { cachedUser = user; cachedJson = userToJson(user); }
                                Log.i(TAG, "登录回调成功: " + safeForLog(cachedJson));
                            } else if (n != null && (n.toLowerCase().contains("fail") || n.toLowerCase().contains("error"))) {
                                Log.w(TAG, "登录回调失败: " + (args != null && args.length > 0 ? args[0] : ""));
                            } else if (n != null && n.toLowerCase().contains("switch")) {
                                Object user = args != null && args.length > 0 ? args[0] : null;
                                if (user != null) { cachedUser = user; cachedJson = userToJson(user); }
                            }
                        } catch (Throwable ignore) {}
                        return null; } });
        } catch (Throwable t) { return null; }
    }

    /**
     * Trace of the latest login attempt. doLogin rewrites it both right away and after the delayed
     * user lookup.
     */
    private static volatile String lastLoginInfo = "(未调用)";

    /**
     * Stays "" until init receives a non-empty game id. doLogin passes it to String parameters.
     */
    private static String lastGameId = "";
    public static String lastLoginInfo() { return lastLoginInfo; }
    /**
     * Prepends, so the newest note comes first and older text is kept below it.
     */
    public static void noteLogin(String s){ lastLoginInfo = s + "\n" + lastLoginInfo; }

    /**
     * 打开快爆登录：反射调用登录类里的 login 系方法，
     * 2.5 秒后用 getUser() / getUser(Activity) 取用户，再回调 cb。
     */
    public static void doLogin(final Activity act, final Callback cb) {
        // sb holds the class name, init flag and method listing, and callLog holds the call
        // attempts. callLog is appended after the listing so the trace reads in that order.
        StringBuilder sb = new StringBuilder();
        final StringBuilder callLog = new StringBuilder();
        Class<?> c = findClass(LOGIN_CLS);
        if (c == null) {
            lastLoginInfo = "未找到登录类 com.m3839.sdk.login.HykbLogin\n请把 common.aar / login.aar 放进『放SDK的AAR到这里』后重新打包";
            Log.w(TAG, lastLoginInfo);
            // For early failures cb runs synchronously on the calling thread, not through the
            // delayed handler.
            if (cb != null) cb.onResult(-1, "SDK_NOT_FOUND", "{}");
            return;
        }
        sb.append("登录类: ").append(c.getName()).append("\n");

        // 是否已初始化
        sb.append("已初始化: ").append(inited).append("\n");

        // 1) 列出类内所有方法
        sb.append("类内方法:\n");
        boolean called = false;
        String lastError = null;
        try {
            // Lists every declared method, static or not, purely as a diagnostic in the trace.
            for (Method m : c.getDeclaredMethods()) {
                String nm = m.getName();
                sb.append("  ").append(Modifier.isStatic(m.getModifiers()) ? "static " : "")
                  .append(nm).append(sig(m.getParameterTypes())).append("\n");
            }
        } catch (Throwable ignore) {}
        // 2) 按方法名（忽略大小写）找 login / loginSdk / startLogin / openLogin / doLogin / loginV2 并尝试调用
        try {
            // Only static methods are tried, and only when the lower-cased name is one of the six
            // listed.
            for (Method m : c.getDeclaredMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                String nm = m.getName().toLowerCase();
                if (!(nm.equals("login") || nm.equals("loginsdk") || nm.equals("startlogin")
                        || nm.equals("openlogin") || nm.equals("dologin") || nm.equals("loginv2"))) continue;
                // 构造一种可行参数
                Class<?>[] pt = m.getParameterTypes();
                // Overloads with more than three parameters are skipped without a trace line.
                if (pt.length > 3) continue;
                Object[] args = new Object[pt.length];
                boolean ok = true;
                for (int i = 0; i < pt.length; i++) {
                    Class<?> p = pt[i];
                    // Activity is checked before Context because an Activity is also a Context;
                    // both receive act. Interface types get a fresh callback proxy, String gets
                    // lastGameId, int gets 0, boolean gets true, and any other type rules the
                    // overload out. For example, login(Activity, SomeListener) becomes (act,
                    // proxy).
                    if (Activity.class.isAssignableFrom(p)) args[i] = act;
                    else if (Context.class.isAssignableFrom(p)) args[i] = act;
                    else if (p.isInterface()) { args[i] = makeLoginCallback(p); if (args[i]==null){ok=false;break;} }
                    else if (p == String.class) args[i] = lastGameId;
                    else if (p == int.class) args[i] = 0;
                    else if (p == boolean.class) args[i] = Boolean.TRUE;
                    else { ok=false; break; }
                }
                if (!ok) { callLog.append("跳过(参数无法构造) ").append(m.getName()).append(sig(pt)).append("\n"); continue; }
                try {
                    m.setAccessible(true);
                    m.invoke(null, args);
                    called = true;
                    callLog.append(">>> 调用成功: ").append(m.getName()).append(sig(pt)).append("\n");
                    // Stops at the first overload that returns without throwing.
                    break;
                } catch (Throwable t) {
                    // Keeps only the cause from the latest failing attempt; it becomes the
                    // callback message if nothing succeeds.
                    lastError = String.valueOf(t.getCause());
                    callLog.append(m.getName()).append(sig(pt)).append(" 抛错: ").append(lastError).append("\n");
                }
            }
        } catch (Throwable t) { lastError = String.valueOf(t); callLog.append("遍历方法失败: ").append(lastError).append("\n"); }
        sb.append("调用尝试:\n").append(callLog);
        if (!called) {
            lastLoginInfo = "login 未能成功调用\n" + sb.toString();
            Log.w(TAG, lastLoginInfo);
            // The message is "NO_LOGIN_METHOD" only when no candidate threw, meaning none matched
            // or all were skipped.
            if (cb != null) cb.onResult(-1, lastError == null ? "NO_LOGIN_METHOD" : lastError, "{}");
            return;
        }
        lastLoginInfo = sb.toString();
        Log.i(TAG, "login 已调用，等待回调\n" + sb);
        // 稍等 2.5s 再取 getUser。
        // Posting to the main looper makes cb run on the main thread 2500 ms after the login call,
        // whether or not the SDK has answered.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                Object user = null;
                // Tries getUser() first and falls back to getUser(Activity). invokeStatic throws
                // when no static overload with that argument count exists.
                try { user = invokeStatic(c, "getUser", new Object[0]); } catch (Throwable t) {
                    // 有些接入 getUser(Activity)
                    try { user = invokeStatic(c, "getUser", new Object[]{ act }); } catch (Throwable t2) {}
                }
                try {
                    // Priority order: a user returned now, then cachedJson set by any callback
                    // (this login or an earlier one), then code -2.
                    if (user != null) {
                        cachedUser = user; cachedJson = userToJson(user);
                        lastLoginInfo = sb.toString() + "\n>>> 已取得用户: " + cachedJson;
                        if (cb != null) cb.onResult(0, "OK", cachedJson);
                    } else if (cachedJson != null) {
                        lastLoginInfo = sb.toString() + "\n>>> 回调已填充用户";
                        if (cb != null) cb.onResult(0, "OK", cachedJson);
                    } else {
                        lastLoginInfo = sb.toString() + "\n>>> 2.5 秒内未拿到用户（可能未安装好游快爆APP / 未授权）";
                        if (cb != null) cb.onResult(-2, "WAITING", "{}");
                    }
                } catch (Throwable t) {
                    // If building or delivering the result throws, the method still reports the
                    // cached JSON when there is one, otherwise WAITING.
                    if (cachedJson != null && cb != null) cb.onResult(0, "OK", cachedJson);
                    else if (cb != null) cb.onResult(-2, "WAITING", "{}");
                }
            } }, 2500);
    }
    /** 查询当前登录状态（返回用户 JSON；取不到用户时返回 null）。 */
    public static String getLoginState(Activity act) {
        // The cache wins. Otherwise it tries the login class's getUser(), then the anti-addiction
        // getUser(), and caches the first non-null user; it returns null when all of these fail.
        if (cachedJson != null) return cachedJson;
        Class<?> c = findClass(LOGIN_CLS);
        if (c != null) {
            try { Object u = invokeStatic(c, "getUser", new Object[0]);
                  if (u != null) { cachedUser = u; cachedJson = userToJson(u); return cachedJson; }
            } catch (Throwable ignore) {}
        }
        try { Object u = getFcmUser();
              if (u != null) { cachedUser = u; cachedJson = userToJson(u); return cachedJson; }
        } catch (Throwable ignore) {}
        return null;
    }
    /** 退出登录。 */
    public static void doLogout(Activity act) {
        // The cache is cleared before any SDK call, so the local state is logged out even when no
        // class or logout method is found.
        cachedUser = null; cachedJson = null;
        Class<?> c = findClass(LOGIN_CLS);
        if (c != null) {
            for (Method m : c.getDeclaredMethods()) {
                String n = m.getName().toLowerCase();
                // Takes the first declared method whose lower-cased name contains "logout" or
                // "quit". It passes act when the method has exactly one parameter and nothing
                // otherwise. A method that throws, including a non-static one called on a null
                // receiver, is skipped and the scan continues; the first success returns.
                if (n.contains("logout") || n.contains("quit")) {
                    try { m.setAccessible(true); m.invoke(null, m.getParameterCount()==1 ? new Object[]{act} : new Object[0]); return; }
                    catch (Throwable ignore) {}
                }
            }
        }
    }

    /**
     * Returns null when the anti-addiction class is absent, and throws when it has no static
     * zero-argument getUser.
     */
    private static Object getFcmUser() throws Exception {
        Class<?> c = findClass(FCM_CLS); if (c == null) return null;
        return invokeStatic(c, "getUser", new Object[0]);
    }

    // ---- reflection helpers ----

    private static Object makeInitListener(Class<?> c, StringBuilder sb) {
        // When no interface loads, the trace notes it and null is returned; init then passes null
        // to listener parameters.
        Class<?> il = findClass(INIT_LISTENER);
        if (il == null) { sb.append("初始化回调类未找到（不影响调用）\n"); return null; }
        return Proxy.newProxyInstance(il.getClassLoader(), new Class<?>[]{ il },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        String n = m.getName();
                        try {
                            if ("onSucceed".equals(n)) Log.i(TAG, "快爆 SDK 初始化成功");
                            else if ("onFailed".equals(n)) Log.w(TAG, "快爆 SDK 初始化失败 code=" + args[0] + " msg=" + args[1]);
                        } catch (Throwable ignore) {}
                        return null;
                    } });
    }

    /**
     * The first scan needs a static method with the same name and argument count, where every
     * non-null argument fits its non-primitive parameter. Primitive parameters are not checked, so
     * Boolean.TRUE matches setDebug(boolean). The second scan accepts the first static overload by
     * name and count alone. Exceptions from the target propagate to the caller.
     */
    private static Object invokeStatic(Class<?> cls, String name, Object[] args) throws Exception {
        // 优先找参数类型兼容的
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            if (!Modifier.isStatic(m.getModifiers())) continue;
            if (m.getParameterTypes().length != args.length) continue;
            Class<?>[] pt = m.getParameterTypes();
            boolean match = true;
            for (int i = 0; i < pt.length; i++)
                if (args[i] != null && !pt[i].isPrimitive() && !pt[i].isAssignableFrom(args[i].getClass())) { match = false; break; }
            if (!match) continue;
            m.setAccessible(true); return m.invoke(null, args);
        }
        // 放宽：只按名字 + 参数个数
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())
                    && m.getParameterTypes().length == args.length) {
                m.setAccessible(true); return m.invoke(null, args);
            }
        }
        // Callers in this class catch this, so a missing method becomes a trace line or a
        // fallback.
        throw new NoSuchMethodException(name);
    }

    private static String userToJson(Object user) {
        JSONObject o = new JSONObject();
        // A null user always gives "{}", which callers treat as "no user data".
        if (user == null) return "{}";
        // These getters are read first, so their values claim their keys. The key is the getter
        // name without "get"; for example, getUserId becomes "UserId".
        String[] getters = {"getUserId", "getUid", "getNick", "getNickName", "getNickname",
                "getName", "getType", "getAccessToken", "getToken", "getAgeStage"};
        for (String g : getters) {
            try {
                Method m = user.getClass().getMethod(g);
                Object v = m.invoke(user);
                if (v != null) {
                    String key = g.substring(3);
                    // The first value stored under a key is kept and later ones are ignored.
                    if (!o.has(key)) o.put(key, String.valueOf(v));
                }
            } catch (Throwable ignore) {}
        }
        // Then every public zero-argument getter is added, skipping getClass and Class-typed
        // values, and each value is stored as a string.
        for (Method m : user.getClass().getMethods()) {
            if (m.getParameterCount() != 0) continue;
            String mn = m.getName();
            if (!mn.startsWith("get")) continue;
            if ("getClass".equals(mn)) continue;
            try { Object v = m.invoke(user); if (v == null || v instanceof Class) continue;
                String key = mn.substring(3); if (!o.has(key)) o.put(key, String.valueOf(v)); }
            catch (Throwable ignore) {}
        }
        // Adds the aliases "openid" and "nickname" from the first source found. For example, a
        // user with only getUid() returning 123 gives {"Uid":"123","openid":"123"}.
        try {
            if (!o.has("openid") && o.has("UserId"))  o.put("openid", o.get("UserId"));
            if (!o.has("openid") && o.has("Uid"))     o.put("openid", o.get("Uid"));
            if (!o.has("nickname") && o.has("Nick"))     o.put("nickname", o.get("Nick"));
            if (!o.has("nickname") && o.has("NickName")) o.put("nickname", o.get("NickName"));
        } catch (Throwable ignore) {}
        return o.toString();
    }

    /** 写日志用：去掉用户 JSON 里的登录令牌。 */
    private static String safeForLog(String json) {
        // A null input gives the text "null". The two removed keys are the ones userToJson builds
        // from getAccessToken and getToken.
        if (json == null) return "null";
        try {
            JSONObject o = new JSONObject(json);
            o.remove("AccessToken");
            o.remove("Token");
            return o.toString();
        } catch (Throwable t) {
            // Text that does not parse is replaced by "{}", so unparsed input never reaches the
            // log.
            return "{}";
        }
    }

    /**
     * Epoch milliseconds of the last anti-addiction event; 0 means none has been seen or it was
     * reset.
     */
    private static volatile long lastAntiTime = 0;
    public static long lastAntiTime() { return lastAntiTime; }
    private static volatile int lastAntiCode = -1;
    /** 最后一次防沉迷事件码（-1=未收到）。 */
    public static int lastAntiCode() { return lastAntiCode; }
    /** 是否命中需拦截的防沉迷事件码。 */
    public static boolean isAntiBlocked() {
        // A negative code, including the -1 reset value, is never blocking; any other code blocks
        // only if it is in this fixed set.
        int c = lastAntiCode; if (c < 0) return false;
        return c == 1030 || c == 1050 || c == 1100 || c == 2005 || c == 1000 || c == 9002 || c == 1001;
    }
    /**
     * Returns both values to the "nothing received" state, so isAntiBlocked reports false until
     * the next event.
     */
    public static void resetAnti() { lastAntiCode = -1; lastAntiTime = 0; }

    /**
     * Builds a trace signature from simple type names, for example "(Activity, String, int)".
     */
    private static String sig(Class<?>[] pt) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < pt.length; i++) { if (i>0) sb.append(", "); sb.append(pt[i].getSimpleName()); }
        return sb.append(")").toString();
    }

    // =======================================================================
    // 强制更新
    // =======================================================================

    private static volatile String auxInfo = "(未调用)";
    private static volatile String updateInfo = "(未调用)";

    public static String lastAuxInfo() { return auxInfo; }

    /**
     * 强制更新初始化：反射调用强更 SDK 的 init 重载。
     * @param gameId 快爆游戏ID
     */
    public static String initAux(Activity act, String gameId, boolean landscape) {
        StringBuilder sb = new StringBuilder();
        // The trace starts with the game id and the mapped orientation (0 for landscape, 1 for
        // portrait).
        sb.append("gameId=").append(gameId).append(" orient=").append(landscape ? 0:1).append("\n");
        Class<?> c = findClass(AUX_CLS);
        if (c == null) {
            auxInfo = sb.append("!! 未找到强更 SDK 类（hykb-auxs.aar 可能没放进 libs）——跳过强更\n").toString();
            Log.w(TAG, auxInfo); return auxInfo;
        }
        sb.append("命中类: ").append(c.getName()).append("\n");
        // 构造强更回调代理
        Object auxListener = null;
        // The callback interface is optional; without it, listener parameters receive null.
        Class<?> al = findClass(AUX_LISTENER);
        if (al != null) {
            sb.append("回调接口: ").append(al.getName()).append("\n");
            try {
                auxListener = Proxy.newProxyInstance(al.getClassLoader(), new Class<?>[]{al},
                        new InvocationHandler() { public Object invoke(Object proxy, Method m, Object[] a) {
                            // Every callback method is logged. A Number in the first argument is
                            // also logged as a failure code.
                            Log.i(TAG, "强更回调: " + m.getName());
                            if (a != null && a.length > 0 && a[0] instanceof Number) Log.w(TAG, "强更失败 code=" + ((Number)a[0]).intValue());
                            return null; } });
            } catch (Throwable t) { sb.append("构造回调代理失败: ").append(t).append("\n"); }
        } else {
            sb.append("!! 未找到强更回调接口类\n");
        }
        // 枚举 init 重载填参：第一个=act, String=gameId, int=朝向, boolean=true, 回调接口=代理
        boolean ok = false;
        for (Method m : c.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) continue;
            // The name is matched case-insensitively, and only static overloads with at least two
            // parameters whose first takes an Activity or Context are tried.
            if (!m.getName().equalsIgnoreCase("init")) continue;
            Class<?>[] pt = m.getParameterTypes();
            if (pt.length < 2) continue;
            boolean hasAct = Activity.class.isAssignableFrom(pt[0]) || Context.class.isAssignableFrom(pt[0]);
            if (!hasAct) continue;
            try {
                Object[] args = new Object[pt.length];
                for (int i = 0; i < pt.length; i++) {
                    Class<?> p = pt[i];
                    // Slot 0 is always act. Unlike init, boxed Integer and Boolean parameters are
                    // filled too, and a parameter whose type the callback interface can be
                    // assigned to receives the proxy.
                    if (i == 0) args[i] = act;
                    else if (p == String.class) args[i] = gameId;
                    else if (p == int.class || p == Integer.class) args[i] = landscape ? 0 : 1;
                    else if (p == boolean.class || p == Boolean.class) args[i] = Boolean.TRUE;
                    else if (auxListener != null && p.isAssignableFrom(al)) args[i] = auxListener;
                    else args[i] = null;
                }
                m.setAccessible(true);
                m.invoke(null, args);
                ok = true;
                sb.append(">>> init 成功: ").append(m.getName()).append(sig(pt)).append("\n");
                // Stops at the first overload that succeeds; ok stays false only if every
                // candidate threw.
                break;
            } catch (Throwable t) {
                sb.append(m.getName()).append(sig(pt)).append(" 失败: ").append(t.getCause()).append("\n");
            }
        }
        if (!ok) sb.append("!! 所有 init 重载均失败\n");
        auxInfo = sb.toString(); Log.i(TAG, "initAux\n" + auxInfo); return auxInfo;
    }

    // =======================================================================
    // 调起快爆「游戏详情页」更新
    // =======================================================================
    public static String lastUpdateInfo() { return updateInfo; }

    /** 组装 hykb:// 协议 URL（游戏详情页）。 */
    public static String updateUrl(String gameId) {
        // gameId is appended unencoded, so a null id produces the literal text "null" in the URL.
        return "hykb://openTopic?type=gamedetail&gameId=" + gameId;
    }

    /**
     * 用 hykb:// 协议调起快爆游戏详情页；失败时改用网页兜底。
     */
    public static boolean openUpdatePage(Activity act, String gameId) {
        boolean ok = false;
        StringBuilder sb = new StringBuilder();
        try {
            String url = updateUrl(gameId);
            sb.append("协议: ").append(url).append("\n");
            // The BROWSABLE category and NEW_TASK flag go on the view intent for the custom-scheme
            // detail URL.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no installed app handles the scheme, startActivity throws, which triggers the
            // web fallback.
            act.startActivity(i);
            sb.append(">>> 已唤起快爆游戏详情页\n");
            ok = true;
        } catch (Throwable t) {
            sb.append("唤起失败: ").append(t).append("\n");
            try {
                // The fallback opens a fixed web page in the browser instead of the app's detail
                // page.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.3839.com/"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
                sb.append(">>> 已改用网页兜底\n");
            } catch (Throwable t2) { sb.append("网页兜底也失败: ").append(t2).append("\n"); }
        }
        updateInfo = sb.toString(); Log.i(TAG, "openUpdatePage\n" + updateInfo);
        // Returns true only when the scheme intent started; a successful web fallback still
        // returns false.
        return ok;
    }

    // 强更 SDK 类名与回调接口
    private static final String[] AUX_CLS = {
            "com.m3839.sdk.auxs.HykbAuxSDK", "com.m3839.sdk.auxs.HyKbAuxSDK",
            "com.m3839.sdk.auxs.HykbAuxSdk", "com.m3839.sdk.auxs.HyKbAuxSdk",
            "com.m3839.dsk.auxs.HykbAuxSDK", "com.m3839.dsk.auxs.HyKbAuxSDK",
            "com.m3839.sdk.auxs.AuxSDK", "com.m3839.sdk.auxs.HykbAux",
            "com.m3839.sdk.auxs.AuxsSDK" };
    /**
     * initAux tries these names in order; the first that loads becomes the callback interface for
     * the init proxy.
     */
    private static final String[] AUX_LISTENER = {
            "com.m3839.dsk.auxs.listener.HykbV2AuxInitListener",
            "com.m3839.sdk.auxs.listener.HykbV2AuxInitListener",
            "com.m3839.sdk.auxs.listener.HyKbV2AuxInitListener",
            "com.m3839.sdk.auxs.listener.HykbAuxInitListener",
            "com.m3839.sdk.auxs.listener.HykbV2AuxListener",
            "com.m3839.sdk.auxs.listener.HykbAuxListener" };
}
